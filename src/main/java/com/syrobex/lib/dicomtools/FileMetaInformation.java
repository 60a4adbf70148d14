/*
 * Builds the file meta information group for a DicomObject and reads the transfer syntax back from
 * it. The five-argument setFileMetaInformation fills any missing SOP class and instance UIDs from
 * the dataset and rejects the call if any of the four UIDs is still null. It then attaches a new
 * meta object holding the version bytes, the UIDs and the implementation version name.
 * getTransferSyntax maps the stored transfer syntax UID to the library's integer constant.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.UID;
import com.archimed.dicom.UIDEntry;
import com.archimed.dicom.UnknownUIDException;
import LoadBuild.PacsVersion;

public class FileMetaInformation {
    public static final byte[] FILE_META_INFORMATION_VERSION_1 = { 0x00, 0x01 };

    public static void setFileMetaInformation(DicomObject dicomObject, String transferSyntaxUid,
                                              String implementationClassUid)
            throws DicomException {
        // Passing nulls makes both SOP UIDs come from the dataset itself.
        setFileMetaInformation(dicomObject, null, null, transferSyntaxUid, implementationClassUid);
    }

    public static void setFileMetaInformation(DicomObject dicomObject, String sopClassUid, String sopInstanceUid,
                                              String transferSyntaxUid, String implementationClassUid)
            throws DicomException {

        // 62: SOP class UID
        if (sopClassUid == null) {
            sopClassUid = dicomObject.getS(62);
        }

        // 63: SOP instance UID
        if (sopInstanceUid == null) {
            sopInstanceUid = dicomObject.getS(63);
        }

        // Explicit arguments take precedence over dataset values. The message lists all four so
        // the null one can be seen.
        if (sopClassUid == null
                || sopInstanceUid == null
                || transferSyntaxUid == null
                || implementationClassUid == null) {
            throw new DicomException("Invalid meta information: SOP class UID = [" + sopClassUid
                    + "], SOP instance UID = [" + sopInstanceUid + "], transfer syntax UID = ["
                    + transferSyntaxUid + "], implementation class UID = ["
                    + implementationClassUid + "]");
        }

        // 28 to 33: file meta information version, media storage SOP class and instance UIDs,
        // transfer syntax UID, implementation class UID and implementation version name
        DicomObject fileMetaInformation = new DicomObject();
        fileMetaInformation.set(28, FILE_META_INFORMATION_VERSION_1);
        fileMetaInformation.set(29, sopClassUid);
        fileMetaInformation.set(30, sopInstanceUid);
        fileMetaInformation.set(31, transferSyntaxUid);
        fileMetaInformation.set(32, implementationClassUid);
        fileMetaInformation.set(33, getImplementationVersionName());
        dicomObject.setFileMetaInformation(fileMetaInformation);
    }

    static String getImplementationVersionName() {
        String name = PacsVersion.IMS_IMPLEMENTATION_VERSION_NAME;
        // The length is checked on every call rather than truncated, so an over-long constant
        // makes every meta information write fail with IllegalStateException.
        if (name.length() > 16) {
            throw new IllegalStateException(
                    "Implementation version name longer than 16 characters [" + name + "]");
        }
        return name;
    }

    public static int getTransferSyntax(DicomObject dobj) throws DicomException{
        DicomObject fmi = dobj.getFileMetaInformation();
        if(fmi == null){
            // A dataset with no meta information, or with meta information lacking a transfer
            // syntax, is treated as implicit VR little endian.
            return JdtUtil.IMPLICIT_VR_LITTLE_ENDIAN;
        }

        String transferSyntaxUid = fmi.getS(31);
        if(transferSyntaxUid == null){
            return JdtUtil.IMPLICIT_VR_LITTLE_ENDIAN;
        }

        try{
            UIDEntry entry = UID.getUIDEntry(transferSyntaxUid);
            return entry.getConstant();
        }catch(UnknownUIDException e){
            // The UnknownUIDException is not chained; only the UID text is kept in the message.
            throw new DicomException("Unknown transfer syntax uid "+ transferSyntaxUid);
        }
    }
}
