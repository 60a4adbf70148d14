/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard (part 6 UID registry) only. The constants are the stand-in's own numbering, fixed by
 * the numbers the project's code names: 4097 and up are SOP classes, 8193 and up transfer syntaxes.
 */
package com.archimed.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * The table of UIDs the toolkit knows, looked up by constant or by UID string.
 */
public final class UID {
    /** Constants from this one up are transfer syntaxes. */
    public static final int FIRST_TRANSFER_SYNTAX = 8193;

    private static final Map<Integer, UIDEntry> BY_CONSTANT = new HashMap<Integer, UIDEntry>();
    private static final Map<String, UIDEntry> BY_VALUE = new HashMap<String, UIDEntry>();

    static {
        // transfer syntaxes
        add(8193, "1.2.840.10008.1.2", "Implicit VR Little Endian");
        add(8194, "1.2.840.10008.1.2.1", "Explicit VR Little Endian");
        add(8195, "1.2.840.10008.1.2.2", "Explicit VR Big Endian");
        add(8196, "1.2.840.10008.1.2.4.90", "JPEG 2000 Image Compression (Lossless Only)");
        add(8197, "1.2.840.10008.1.2.4.91", "JPEG 2000 Image Compression");

        // verification and storage SOP classes
        add(4097, "1.2.840.10008.1.1", "Verification SOP Class");
        add(4118, "1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage");
        add(4119, "1.2.840.10008.5.1.4.1.1.2", "CT Image Storage");
        add(4120, "1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage");
        add(4121, "1.2.840.10008.5.1.4.1.1.4", "MR Image Storage");
        add(4122, "1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage");
        add(4123, "1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage");
        add(4128, "1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage");
        add(4129, "1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage");
        add(4131, "1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage");
        add(4151, "1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage");
        add(4152, "1.2.840.10008.5.1.4.1.1.130", "Enhanced PET Image Storage");
        add(4153, "1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage");
        add(4154, "1.2.840.10008.5.1.4.1.1.481.2", "RT Dose Storage");
        add(4155, "1.2.840.10008.5.1.4.1.1.481.3", "RT Structure Set Storage");
        add(4156, "1.2.840.10008.5.1.4.1.1.481.5", "RT Plan Storage");
        add(4157, "1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage");
        add(4159, "1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage");
        add(4161, "1.2.840.10008.5.1.4.1.1.77.1.1", "VL Endoscopic Image Storage");
        add(4162, "1.2.840.10008.5.1.4.1.1.77.1.2", "VL Microscopic Image Storage");
        add(4163, "1.2.840.10008.5.1.4.1.1.77.1.3", "VL Slide-Coordinates Microscopic Image Storage");
        add(4164, "1.2.840.10008.5.1.4.1.1.77.1.4", "VL Photographic Image Storage");
        add(4165, "1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage");
        add(4166, "1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage");
        add(4167, "1.2.840.10008.5.1.4.1.1.88.11", "Basic Text SR Storage");
        add(4168, "1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage");
        add(4176, "1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation");
        add(4177, "1.2.840.10008.5.1.4.1.1.1.2.1", "Digital Mammography X-Ray Image Storage - For Processing");
        add(4178, "1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation");
        add(4179, "1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing");
        add(4185, "1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage");
        add(4186, "1.2.840.10008.5.1.4.1.1.88.50", "Mammography CAD SR Storage");
        add(4187, "1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage");
        add(4201, "1.2.840.10008.5.1.4.1.1.66.1", "Spatial Registration Storage");
        add(4210, "1.2.840.10008.5.1.4.1.1.13.1.3", "Breast Tomosynthesis Image Storage");
    }

    private UID() {
    }

    private static void add(int constant, String value, String name) {
        UIDEntry entry = new UIDEntry(constant, value, name);
        BY_CONSTANT.put(constant, entry);
        BY_VALUE.put(value, entry);
    }

    /**
     * The entry of a UID string (trailing spaces and the NUL padding of a UI value are ignored).
     * @throws UnknownUIDException when the table does not hold the UID
     */
    public static UIDEntry getUIDEntry(String uid) throws UnknownUIDException {
        UIDEntry entry = uid == null ? null : BY_VALUE.get(trimUid(uid));
        if (entry == null) {
            throw new UnknownUIDException("Unknown UID [" + uid + "]");
        }
        return entry;
    }

    /**
     * The entry of a constant.
     * @throws IllegalValueException when the table holds no such constant
     */
    public static UIDEntry getUIDEntry(int constant) throws IllegalValueException {
        UIDEntry entry = BY_CONSTANT.get(constant);
        if (entry == null) {
            throw new IllegalValueException("Unknown UID constant " + constant);
        }
        return entry;
    }

    static String trimUid(String uid) {
        int end = uid.length();
        while (end > 0 && (uid.charAt(end - 1) == 0 || uid.charAt(end - 1) == ' ')) {
            end--;
        }
        int start = 0;
        while (start < end && uid.charAt(start) == ' ') {
            start++;
        }
        return uid.substring(start, end);
    }
}
