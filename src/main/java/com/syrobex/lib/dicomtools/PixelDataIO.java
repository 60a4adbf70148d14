/*
 * Selects the pixel data reader and writer implementation for a transfer syntax: encapsulated
 * syntaxes get an EncapsulatedPixelDataIOFactory and all others an UncompressedPixelDataIOFactory.
 * The factory opens a PixelDataReader or PixelDataWriter on a file at a given offset, and these
 * move frame buffers according to PixelFileMetrics.
 */
package com.syrobex.lib.dicomtools;

import com.syrobex.lib.dicomtools.metrics.PixelFileMetrics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PixelDataIO {
    public static PixelDataIOFactory createPixelDataIOFactory(int transferSyntax) {
        // Only classifies the syntax through JdtUtil and delegates, so both overloads choose
        // factories the same way.
        return createPixelDataIOFactory(JdtUtil.isEncapsulatedTransferSyntax(transferSyntax));
    }

    public static PixelDataIOFactory createPixelDataIOFactory(boolean isEncapsulatedTransferSyntax) {
        // A new factory is created on every call; nothing is cached.
        if (isEncapsulatedTransferSyntax) {
            return new EncapsulatedPixelDataIOFactory();
        } else {
            return new UncompressedPixelDataIOFactory();
        }
    }

    public interface PixelDataReader {
        public void readBufferFromFile(byte[] buffer, int frame, PixelFileMetrics metrics)
                throws IOException;
        public byte[] readFramePixelDataFully(PixelFileMetrics metrics)
                throws IOException;
        public void close() throws IOException;
        public File getFilename();
    }

    public interface PixelDataWriter {
        public void writeBufferToFile(byte[] buffer, int frame, int comp, PixelFileMetrics metrics)
                throws IOException;
        public void writeEncapsulatedImage(ByteBuffer buffer, EncapsulatedFrameOffsetInfo offsetInfo,
                PixelFileMetrics metrics)
                throws IOException;
        public void close() throws IOException;
    }

    public interface PixelDataIOFactory {
        public PixelDataReader getPixelDataReader(File file, PixelDataParameters parameters,
                int parseEndOffset, long pixelDataOffset) throws IOException;
        public PixelDataWriter getPixelDataWriter(File file, PixelDataParameters parameters,
                int sizeToWritePerFrame, long writingOffset) throws IOException;
    }
}
