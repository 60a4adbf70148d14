/*
 * Lists the control messages the DICOM service accepts, each tied to the string that names it on
 * the wire. Each constant registers itself with EnumInstanceMap under that string as it is
 * constructed. That registration lets getMessageType and contains resolve incoming text to a
 * constant.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.tools.lib.EnumInstanceMap;
import com.syrobex.viewer.control.ControlProtocolMessageType;

public enum DicomServiceMessageType implements ControlProtocolMessageType {
    SHUTDOWN("shutdown"),
    RESTART("restart"),
    REINSTALL_LATER("reinstallLater"),
    UNINSTALL("uninstall"),
    STATUS("status"),
    REBUILD_DATABASE("rebuildDatabase"),
    STORE_SCU("storescu"),
    IMPORT_DICOMDIR("importDicomdir"),
    RELOAD_CONFIG("reloadConfiguration"),
    INSTANCE_COUNT_QUERY_BY_PACSKEY("instanceCountQueryByPacsKey"),
    INSTANCE_COUNT_QUERY_BY_STUDYUID("instanceCountQueryByStudyUid"),
    INSTANCE_COUNT_QUERY_BY_ACCESSION_NUMBER("instanceCountQueryByAccessionNumber"),
    UNKNOWN_MESSAGE("unknownMessage");

    private final String mMessage;

    DicomServiceMessageType(String message) {
        mMessage = message;
        EnumInstanceMap.register(mMessage, this);
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * A string counts as known only when the lookup yields a non-null constant.
     */
    public static boolean contains(String messageString) {
        return getMessageType(messageString) != null;
    }

    public static DicomServiceMessageType getMessageType(String messageString) {
        return EnumInstanceMap.lookup(DicomServiceMessageType.class, messageString);
    }

    /**
     * Returns the wire string rather than the constant name, so STORE_SCU prints as "storescu".
     */
    @Override
    public String toString() {
        return getMessage();
    }

}
