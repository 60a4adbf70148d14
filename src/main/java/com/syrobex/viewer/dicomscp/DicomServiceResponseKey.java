/*
 * Names the keys used in message bodies, each with the exact string written on the wire. Because
 * toString returns that string, getKey() and toString() give the same value, for example
 * "Filename" for FILENAME_KEY.
 */
package com.syrobex.viewer.dicomscp;

public enum DicomServiceResponseKey {
    STARTUP_TIME("startupTime"),
    CURRENT_TIME("currentTime"),
    DATABASE_REBUILD_STATUS("databaseRebuildStatus"),
    CODE_KEY("code"),
    COUNT_KEY("count"),
    PACS_KEY("pacsKey"),
    SERIES_INSTANCE_UID_KEY("SeriesInstanceUid"),
    STUDY_INSTANCE_UID_KEY("studyInstanceUid"),
    ACCESSION_NUMBER_KEY("accessionNumber"),
    FILENAME_KEY("Filename"),
    DICOM_SCP_SERVER_STATUS("DicomScpServerStatus");

    private final String mKey;

    DicomServiceResponseKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
