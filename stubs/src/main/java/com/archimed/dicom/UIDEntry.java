/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard (part 6 UID registry) only.
 */
package com.archimed.dicom;

/**
 * One UID known to the toolkit: its constant (the toolkit's own number, e.g. 8193 for Implicit VR
 * Little Endian), the UID string and a readable name. The public constructor also serves for UIDs
 * outside the table (constant -1), e.g. an unknown abstract syntax proposed in an association.
 */
public class UIDEntry {
    private final int mConstant;
    private final String mValue;
    private final String mName;

    public UIDEntry(int constant, String value, String name) {
        mConstant = constant;
        mValue = value;
        mName = name;
    }

    /** The toolkit's constant for this UID (-1 for a UID outside the table). */
    public int getConstant() {
        return mConstant;
    }

    /** The UID string, e.g. "1.2.840.10008.1.2". */
    public String getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    /** True for the transfer syntax constants (8193 and up). */
    public boolean isTransferSyntax() {
        return mConstant >= UID.FIRST_TRANSFER_SYNTAX;
    }

    /** The UID string. */
    @Override
    public String toString() {
        return mValue;
    }
}
