/*
 * Locates and installs the preview images of received instances. A preview waits in the spool as
 * SOP.png, getNewPreviewFile finds it for a header, and installPreviewFiles later moves each one
 * into its series directory under the same name. getPreviewFile builds that name for both places.
 */
package com.syrobex.viewer.dicomstorage.preview;

import FileUtilities.FileOperations;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;

import java.io.File;
import java.util.List;

/**
 * Previews are written to the spool as SOP.png and moved into the series directory, under the
 * same name, once their SOP instance is stored.
 */
public class PreviewFileOperations
{
    private static final String PREVIEW_EXTENSION = ".png";

    private PreviewFileOperations()
    {
    }

    /**
     * The header's preview: SOP.png in previewLocation when that is a directory (the spool), else
     * previewLocation itself; null when there is no such file.
     */
    public static File getNewPreviewFile(DicomObject dicomObject, File previewLocation) throws DicomException
    {
        if (previewLocation == null) {
            return null;
        }
        File previewFile = previewLocation;
        // A directory is taken as the spool and needs the header's SOP UID, which throws when
        // invalid. Any other location is used as the preview file itself, without reading the
        // header.
        if (previewLocation.isDirectory()) {
            String sopInstanceUid = DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SOP_INSTANCE_UID);
            previewFile = getPreviewFile(previewLocation, sopInstanceUid);
        }
        // The result is also null when the chosen file does not exist, so callers can skip
        // instances that have no preview.
        return previewFile.isFile() ? previewFile : null;
    }

    /**
     * The preview of the SOP instance in the directory (the spool or its series directory).
     */
    public static File getPreviewFile(File directory, String sopInstanceUid)
    {
        return new File(directory, sopInstanceUid + PREVIEW_EXTENSION);
    }

    public static void installPreviewFiles(File seriesDirectory, List<PreviewInstallItem> items)
    {
        for (PreviewInstallItem item : items) {
            File target = getPreviewFile(seriesDirectory, item.mSopInstanceUid);
            // A failed move is logged and the loop goes on, so one failure does not stop the other
            // previews.
            if (!FileOperations.forceRename(item.mPreviewFile, target)) {
                DebugManager.getDefault().printError("Cannot move preview " + item.mPreviewFile + " to " + target);
            }
        }
    }

    /**
     * Pairs a SOP instance UID with its spooled preview, and the outer class reads both fields
     * directly.
     */
    public static class PreviewInstallItem
    {
        private final String mSopInstanceUid;
        private final File mPreviewFile;

        public PreviewInstallItem(String sopInstanceUid, File previewFile)
        {
            mSopInstanceUid = sopInstanceUid;
            mPreviewFile = previewFile;
        }
    }
}
