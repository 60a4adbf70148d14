/*
 * Stand-in (not the real library): part of a small replacement for the Java binding of the
 * commercial JPEG 2000 codec that KduExpandJpeg2kDecoder is written against. It only reads the
 * codestream's SIZ marker segment (ISO/IEC 15444-1, annex A.5.1); it decodes nothing.
 */
package kdu_jni;

/**
 * Stands in for the binding's rectangle; only its size is kept.
 */
public class Kdu_dims {
    private final Kdu_coords mSize = new Kdu_coords();

    /**
     * @return the size, a live view that {@link Kdu_codestream#Get_dims} fills
     */
    public Kdu_coords Access_size() {
        return mSize;
    }
}
