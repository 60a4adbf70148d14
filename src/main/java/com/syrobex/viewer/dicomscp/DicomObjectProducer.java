/*
 * A single-method source: processDicomObject drives the given consumer through exactly one DICOM
 * object.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.DicomException;

import java.io.IOException;

/**
 * A source of one DICOM object, handed to a consumer as its header and then frame by frame.
 */
public interface DicomObjectProducer {
    void processDicomObject(DicomObjectConsumer consumer) throws DicomException, IOException;
}
