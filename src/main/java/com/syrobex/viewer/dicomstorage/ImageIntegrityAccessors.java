/*
 * Reads and writes one integrity flag per image frame in a private DICOM header element: 1 marks a
 * frame intact and 0 marks it corrupted. The factory gives a no-op accessor for zero frames;
 * otherwise it builds the element from the header's transfer syntax and frame count and marks
 * every frame intact. isImageIntegral reads a single flag without an accessor and treats a missing
 * flag as intact.
 */
package com.syrobex.viewer.dicomstorage;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.PrivateElement;

public class ImageIntegrityAccessors
{
    public static interface ImageIntegrityAccessor
    {
        public abstract boolean getImageIntegrity(int frame) throws DicomException;

        public abstract void setImageIntegrity(int frame, boolean complete) throws DicomException;
    }

    private static final byte IMS_IMAGE_INTEGRITY_OK = 1;
    private static final byte IMS_IMAGE_INTEGRITY_CORRUPTED = 0;


    public static ImageIntegrityAccessor createImageIntegrityAccessor(DicomObject dicomHeader, int frameCount) throws DicomException
    {
        ImageIntegrityAccessor accessor;
        // With no frames there is nothing to store, so reads report intact and writes do nothing.
        if (frameCount == 0) {
            accessor = new NullImageIntegrityAccessor();
        }
        else {
            PrivateElement element = new PrivateElement(JdtUtil.getTransferSyntax(dicomHeader), frameCount);
            accessor = new ImageIntegrityAccessorImpl(element, dicomHeader);

            // Every frame starts out intact, so callers only need to mark frames that turn out
            // corrupted; a failed write aborts creation with a DicomException.
            for (int i = 0; i < frameCount; i++) {
                accessor.setImageIntegrity(i, true);
            }
        }
        return accessor;
    }

    private static class NullImageIntegrityAccessor implements ImageIntegrityAccessor
    {
        public boolean getImageIntegrity(int frame) throws DicomException
        {
            return true;
        }

        public void setImageIntegrity(int frame, boolean complete) throws DicomException
        {

        }
    }

    private static class ImageIntegrityAccessorImpl implements ImageIntegrityAccessor
    {
        private final PrivateElement mPrivateElement;
        private final DicomObject mDicomHeader;

        private ImageIntegrityAccessorImpl(PrivateElement element, DicomObject dicomHeader)
        {
            mPrivateElement = element;
            mDicomHeader = dicomHeader;
        }

        public boolean getImageIntegrity(int frame) throws DicomException
        {
            // Only a stored 1 reads as intact; 0 or any other value, including the missing-flag
            // value, reads as false.
            return mPrivateElement.getImsImageIntegrity(mDicomHeader, frame) == IMS_IMAGE_INTEGRITY_OK;
        }

        public void setImageIntegrity(int frame, boolean complete) throws DicomException
        {
            byte value = complete ? IMS_IMAGE_INTEGRITY_OK : IMS_IMAGE_INTEGRITY_CORRUPTED;
            mPrivateElement.setImsImageIntegrity(mDicomHeader, value, frame);
        }
    }


    public static boolean isImageIntegral(PrivateElement privateElement, DicomObject dicomHeader, final int frameIndex) throws DicomException
    {
        final int integrityFlag = privateElement.getImsImageIntegrity(dicomHeader, frameIndex);
        if (integrityFlag == Integer.MAX_VALUE) {
            // There's no Integrity flags in the DICOM header. Assume images are intact.
            return true;
        }
        // Any flag other than 1, such as 0, means the frame is not intact.
        return (integrityFlag == IMS_IMAGE_INTEGRITY_OK);
    }
}
