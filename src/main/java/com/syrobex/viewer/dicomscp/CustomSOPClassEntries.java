/*
 * Lists extra SOP classes by UID string and resolves each to the DICOM toolkit's integer constant
 * on demand.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.UID;
import com.archimed.dicom.UnknownUIDException;

/**
 * SOP classes accepted besides the toolkit's built-in list, named by their UIDs.
 */
public class CustomSOPClassEntries {

    public static final CustomSOPClass BREAST_TOMOSYNTHESIS_IMAGE_STORAGE = new CustomSOPClass("1.2.840.10008.5.1.4.1.1.13.1.3");

    private CustomSOPClassEntries() {
    }

    public static class CustomSOPClass {
        private final String mUid;

        /**
         * Package-private, so entries are made only within this package.
         */
        CustomSOPClass(String uid) {
            mUid = uid;
        }

        /**
         * The toolkit's constant for this class's UID, or -1 when the toolkit does not know it.
         */
        public int getKey() {
            try {
                // Looked up again on every call; an unknown UID gives -1 instead of an exception.
                return UID.getUIDEntry(mUid).getConstant();
            } catch (UnknownUIDException e) {
                return -1;
            }
        }
    }
}
