/*
 * Stand-in (not the real library): part of a small replacement for the Java binding of the
 * commercial JPEG 2000 codec that KduExpandJpeg2kDecoder is written against. It only reads the
 * codestream's SIZ marker segment (ISO/IEC 15444-1, annex A.5.1); it decodes nothing.
 */
package kdu_jni;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stands in for the binding's file source of a raw codestream (no JP2 boxes).
 */
public class Kdu_simple_file_source {
    private RandomAccessFile mFile;

    public Kdu_simple_file_source(String filename) throws KduException {
        try {
            mFile = new RandomAccessFile(filename, "r");
        } catch (IOException e) {
            throw new KduException("Cannot open " + filename + ": " + e.getMessage());
        }
    }

    public void Close() throws KduException {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                throw new KduException(e.getMessage());
            } finally {
                mFile = null;
            }
        }
    }

    /**
     * The real binding frees its native object here; the stand-in has none.
     */
    public void Native_destroy() {
    }

    RandomAccessFile getFile() throws KduException {
        if (mFile == null) {
            throw new KduException("Source is closed");
        }
        return mFile;
    }
}
