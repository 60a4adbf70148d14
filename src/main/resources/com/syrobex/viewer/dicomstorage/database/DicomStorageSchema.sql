-- Local storage database (H2): one row per stored SOP instance.
-- The PACS key is the Study ID (0020,0010); file is the absolute path of the instance's .dcm file.
CREATE TABLE IF NOT EXISTS dicom_instance (
    sop_instance_uid VARCHAR NOT NULL PRIMARY KEY,
    series_instance_uid VARCHAR NOT NULL,
    study_instance_uid VARCHAR NOT NULL,
    patient_id VARCHAR,
    accession_number VARCHAR,
    pacs_key VARCHAR,
    file_path VARCHAR NOT NULL
);
CREATE INDEX IF NOT EXISTS dicom_instance_series ON dicom_instance (series_instance_uid);
CREATE INDEX IF NOT EXISTS dicom_instance_study ON dicom_instance (study_instance_uid);
CREATE INDEX IF NOT EXISTS dicom_instance_accession ON dicom_instance (accession_number);
CREATE INDEX IF NOT EXISTS dicom_instance_pacs_key ON dicom_instance (pacs_key);
