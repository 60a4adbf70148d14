/*
 * Keeps a fixed registry of modality codes, each with a default SOP class UID, a projection
 * radiography flag and a flag for carrying images. All instances are created in the static block.
 * The constructor appends each one to mInstanceList, which getInstance searches by trimmed,
 * case-insensitive string, falling back to UNKNOWN. Static helpers also rank codes, compare them,
 * and decide whether a modality's series should be split into single-image datasets.
 */
package com.syrobex.lib.dicomtools;

import StringUtilities.StringStrip;

import com.archimed.dicom.IllegalValueException;
import com.archimed.dicom.UID;
import com.archimed.dicom.UIDEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Modality {
    /**
     * Must stay declared above the static block: static initializers run in text order, and the
     * constructor adds to this list while that block runs.
     */
    private static final List<Modality> mInstanceList = new ArrayList<>();

    private static final int NO_SOP_CLASS = -1;

    private static enum ModalityBuilderType { PROJECTION, IMAGE, NON_IMAGE }

    private static final ModalityBuilderType PROJECTION = ModalityBuilderType.PROJECTION;
    private static final ModalityBuilderType IMAGE = ModalityBuilderType.IMAGE;
    private static final ModalityBuilderType NON_IMAGE = ModalityBuilderType.NON_IMAGE;

    public static final Modality UNKNOWN;

    public static final Modality BD;
    public static final Modality CR;
    public static final Modality CT;
    public static final Modality DX;
    public static final Modality ES;
    public static final Modality KO;
    public static final Modality MG;
    public static final Modality MR;
    public static final Modality NM;
    public static final Modality OT;
    public static final Modality PR;
    public static final Modality PT;
    public static final Modality PX;
    public static final Modality RF;
    public static final Modality RTSTRUCT;
    public static final Modality RTPLAN;
    public static final Modality REG;
    public static final Modality SR;
    public static final Modality US;
    public static final Modality XA;

    public static ImmutableSet<Modality> SINGLE_IMAGE_DATASET_MODALITIES;

    private final String mModalityString;
    private final String mDefaultSopClassUid;
    private final boolean mProjectionRadiography;
    private final boolean mModalityWithImages;

    /**
     * getModalityHierarchyIndex returns a position in this list, or -1 for codes not listed, such
     * as PR and SR. ECG has a slot here but no Modality instance.
     */
    private static ImmutableList<String> MODALITY_HIERARCHY = ImmutableList.<String>of(
        "UNKNOWN", "REG", "RTPLAN", "RTSTRUCT", "OT", "KO", "ECG", "XA", "DX", "PX", "ES",
        "BD", "CR", "RF", "US", "MG", "CT", "MR", "PT", "NM"
    );

    public static int getModalityHierarchyIndex(String modalityString) {
        // The input is upper-cased, so "Unknown" gives 0 and "ct" gives 16.
        return MODALITY_HIERARCHY.indexOf(modalityString.toUpperCase());
    }

    private static Modality create(ModalityBuilderType type, String modalityString, int sopClassValue) {
        boolean isProjectionRadiography = false;
        boolean modalityHasImages = true;

        // PROJECTION sets both flags, IMAGE sets only the image flag, and NON_IMAGE sets neither.
        // Projection therefore always implies images, as the constructor's assertion also states.
        switch (type) {
            case PROJECTION:
                isProjectionRadiography = modalityHasImages = true;
                break;
            case IMAGE:
                isProjectionRadiography = false;
                modalityHasImages = true;
                break;
            case NON_IMAGE:
                isProjectionRadiography = false;
                modalityHasImages = false;
                break;
            default:
              throw new IllegalArgumentException("Unknown type: " + type);
        }
        return new Modality(modalityString, isProjectionRadiography, modalityHasImages, sopClassValue);
    }

    private Modality(String modalityString, boolean isProjectionRadiography, boolean isModalityWithImages, int sopClassValue) {
        assert(isProjectionRadiography && isModalityWithImages) || (!isProjectionRadiography) :
                "If its projection radiography, it better have images";

        mModalityString = modalityString;
        mDefaultSopClassUid = lookupSopClassUid(sopClassValue);
        mProjectionRadiography = isProjectionRadiography;
        mModalityWithImages = isModalityWithImages;

        // Instances register themselves in creation order, which is the order getInstance searches
        // and getAllModalities returns.
        mInstanceList.add(this);
    }

    private static String lookupSopClassUid(int sopClassValue) {
        try {
            UIDEntry entry = UID.getUIDEntry(sopClassValue);
            // An unknown value, whether reported as a null entry or as IllegalValueException,
            // yields a null default UID.
            if (entry == null) {
                return null;
            }
            return entry.getValue();
        } catch (IllegalValueException e) {
            return null;
        }
    }

    static {
        // Created first, so UNKNOWN is the first registry entry. Its string is "Unknown", so
        // getInstance("UNKNOWN") also finds it.
        UNKNOWN = create(NON_IMAGE, "Unknown", NO_SOP_CLASS);

        BD = create(IMAGE, "BD", 4123);
        CR = create(PROJECTION, "CR", 4118);
        CT = create(IMAGE, "CT", 4119);
        DX = create(PROJECTION, "DX", 4178);
        ES = create(IMAGE, "ES", 4161);
        KO = create(NON_IMAGE, "KO", 4187);
        MG = create(PROJECTION, "MG", 4176);
        MR = create(IMAGE, "MR", 4121);
        NM = create(IMAGE, "NM", 4131);
        OT = create(IMAGE, "OT", NO_SOP_CLASS);
        PR = create(NON_IMAGE, "PR", 4165);
        PT = create(IMAGE, "PT", 4151);
        // Uses the same SOP class value as DX, so PX and DX share a default SOP class UID.
        PX = create(PROJECTION, "PX", 4178);
        RF = create(PROJECTION, "RF", 4129);
        RTSTRUCT = create(NON_IMAGE, "RTSTRUCT", 4155);
        RTPLAN = create(NON_IMAGE, "RTPLAN", 4156);
        REG = create(NON_IMAGE, "REG", 4201);
        SR = create(NON_IMAGE, "SR", 4167);
        US = create(IMAGE, "US", 4122);
        XA = create(PROJECTION, "XA", 4128);

        // For these four modalities the splitting policy decides, instead of the projection flag.
        SINGLE_IMAGE_DATASET_MODALITIES = ImmutableSet.of(RF, XA, US, OT);
    }

    public String getModalityString() {
        return mModalityString;
    }

    public String getDefaultSopClassUid() {
        return mDefaultSopClassUid;
    }

    public boolean isProjectionRadiography() {
        return mProjectionRadiography;
    }

    public boolean isModalityWithImages() {
        return mModalityWithImages;
    }

    @Override
    public String toString() {
        return getModalityString();
    }

    public static Modality getInstance(String modalityString) {
        // The input is trimmed first, so " ct " finds CT. Anything unmatched, including an empty
        // string, returns UNKNOWN.
        modalityString = StringStrip.trim(modalityString);

        for (Modality mod: mInstanceList) {
            if (mod.getModalityString().equalsIgnoreCase(modalityString)) {
                return mod;
            }
        }

        return UNKNOWN;
    }

    public static List<Modality> getAllModalities() {
        // Returns a copy, so callers cannot change the registry.
        return new ArrayList<>(mInstanceList);
    }

    public static boolean wantsSingleImageDatasets(Modality modality, SeriesSplittingPolicy splittingPolicy) {
        // Example: XA and RF are projection modalities, but the policy decides for them. CR
        // returns true and CT returns false from the projection flag.
        if (SINGLE_IMAGE_DATASET_MODALITIES.contains(modality)) {
            return splittingPolicy.isSplitDatasets(modality);
        } else {
            return modality.isProjectionRadiography();
        }
    }

    public static boolean isSecondaryModality(Modality mod) {
        // Identity comparison works because each modality exists exactly once and getInstance
        // returns those same instances.
        return mod == OT || mod == UNKNOWN ? true : false;
    }

    public static Comparator<Modality> compareByModalityString() {
        return new Comparator<Modality>() {
            public int compare(Modality modality1, Modality modality2) {
                // Case-sensitive String ordering, so "Unknown" sorts after "US" but before "XA".
                return modality1.getModalityString().compareTo(modality2.getModalityString());
            }
        };
    }
}
