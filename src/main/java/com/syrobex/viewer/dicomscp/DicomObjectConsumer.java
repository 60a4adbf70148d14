/*
 * Callbacks through which a DicomObjectProducer pushes one DICOM object into a consumer: the
 * header first, then the frames one at a time, then the finishing call, while the producer keeps
 * ownership of every frame buffer. Through getOffsetHint the consumer states the spare room it
 * wants ahead of each frame.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.io.IOException;

/**
 * Receives one DICOM object from a producer: startProcessing with the header, processNextImage
 * once per frame, and finishProcessing always, also after a failure.
 */
public interface DicomObjectConsumer {

    void startProcessing(DicomObject dicomHeader, int outputTransferSyntax) throws DicomException, IOException;

    /**
     * The image's buffers belong to the producer and may be reused once this returns.
     */
    void processNextImage(ImageData image) throws DicomException, IOException;

    void finishProcessing() throws DicomException, IOException;

    /**
     * How many bytes the consumer would like free in front of the pixel data of each frame buffer.
     */
    int getOffsetHint();
}
