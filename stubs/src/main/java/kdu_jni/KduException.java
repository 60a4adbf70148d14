/*
 * Stand-in (not the real library): part of a small replacement for the Java binding of the
 * commercial JPEG 2000 codec that KduExpandJpeg2kDecoder is written against. It only reads the
 * codestream's SIZ marker segment (ISO/IEC 15444-1, annex A.5.1); it decodes nothing.
 */
package kdu_jni;

/**
 * Stands in for the binding's exception: a codestream or file that cannot be read.
 */
public class KduException extends Exception {
    public KduException(String message) {
        super(message);
    }
}
