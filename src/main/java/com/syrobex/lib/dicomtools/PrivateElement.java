/*
 * Reads and writes one flag byte per frame in a private element. The block holding the private
 * creator string is found by scanning (0029,0010) to (0029,00FF), and the element sits in that
 * block. Setting a flag first reserves a free block when none exists, then rewrites the whole
 * value with the one byte changed.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

/**
 * The project's private element of a DICOM header that keeps the image integrity flags: one byte
 * per frame, in a private block of group 0029 reserved under the private creator
 * {@value #PRIVATE_CREATOR} (DICOM part 5, 7.8).
 */
public class PrivateElement {
    private static final int GROUP = 0x0029;
    private static final String PRIVATE_CREATOR = "IMS IMAGE INTEGRITY";
    // the element's number within its private block (gggg,xx10)
    private static final int IMAGE_INTEGRITY_ELEMENT = 0x10;
    /**
     * Private creator elements live at 0010 to 00FF of the group, each reserving the element range
     * xx00 to xxFF.
     */
    private static final int FIRST_BLOCK = 0x10;
    private static final int LAST_BLOCK = 0xFF;

    private final int mTransferSyntax;
    private final int mFrameCount;

    /**
     * @param transferSyntax the header's transfer syntax: the value is an OB in explicit syntaxes, UN
     *        (as a reader sees it) in the implicit one
     * @param frameCount the number of flags kept
     */
    public PrivateElement(int transferSyntax, int frameCount) {
        mTransferSyntax = transferSyntax;
        mFrameCount = frameCount;
    }

    /**
     * @return the frame's flag (0 to 255), or Integer.MAX_VALUE when the header holds no flag for it
     */
    public int getImsImageIntegrity(DicomObject dicomHeader, int frame) throws DicomException {
        int block = findBlock(dicomHeader);
        if (block < 0) {
            // No creator found means the header holds no flags at all.
            return Integer.MAX_VALUE;
        }
        Object value = dicomHeader.getTag(GROUP, elementOf(block));
        if (!(value instanceof byte[]) || frame < 0 || frame >= ((byte[]) value).length) {
            return Integer.MAX_VALUE;
        }
        // Masked so the byte reads unsigned: a stored -1 gives 255.
        return ((byte[]) value)[frame] & 0xFF;
    }

    /**
     * Sets the frame's flag, adding the private creator and the element when the header lacks them.
     */
    public void setImsImageIntegrity(DicomObject dicomHeader, byte value, int frame) throws DicomException {
        // Checked against the frame count given to the constructor, not against the stored value's
        // length.
        if (frame < 0 || frame >= mFrameCount) {
            throw new DicomException("No frame " + frame + " of " + mFrameCount);
        }
        int block = findBlock(dicomHeader);
        if (block < 0) {
            block = reserveBlock(dicomHeader);
        }
        Object old = dicomHeader.getTag(GROUP, elementOf(block));
        // one byte per frame, padded to an even length
        byte[] flags = new byte[mFrameCount + (mFrameCount & 1)];
        if (old instanceof byte[]) {
            System.arraycopy((byte[]) old, 0, flags, 0, Math.min(((byte[]) old).length, flags.length));
        }
        flags[frame] = value;
        String vr = mTransferSyntax == JdtUtil.IMPLICIT_VR_LITTLE_ENDIAN ? "UN" : "OB";
        dicomHeader.setTag(GROUP, elementOf(block), vr, flags);
    }

    private static int elementOf(int block) {
        // The block number becomes the element's high byte: block 0x11 gives element 0x1110.
        return (block << 8) | IMAGE_INTEGRITY_ELEMENT;
    }

    private static int findBlock(DicomObject dicomHeader) {
        for (int block = FIRST_BLOCK; block <= LAST_BLOCK; block++) {
            // If more than one block holds the creator, the first match wins.
            if (PRIVATE_CREATOR.equals(dicomHeader.getTagS(GROUP, block))) {
                return block;
            }
        }
        return -1;
    }

    private static int reserveBlock(DicomObject dicomHeader) throws DicomException {
        for (int block = FIRST_BLOCK; block <= LAST_BLOCK; block++) {
            // A block with no creator element is free; the creator is written there as LO.
            if (dicomHeader.getTagVR(GROUP, block) == null) {
                dicomHeader.setTag(GROUP, block, "LO", PRIVATE_CREATOR);
                return block;
            }
        }
        throw new DicomException("No free private block in group " + Integer.toHexString(GROUP));
    }
}
