/*
 * Cuts a string at each exact occurrence of a separator found with indexOf, optionally trimming
 * the pieces and dropping empty ones.
 */
package StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at a literal separator (not a regular expression).
 */
public class StringSplit {

    private StringSplit() {
    }

    /**
     * Same as split(s, separator, false, false): every piece, empty ones included, untrimmed.
     */
    public static List<String> split(String s, String separator) {
        return split(s, separator, false, false);
    }

    /**
     * @param s the string; null gives an empty list
     * @param separator the literal separator
     * @param trim trim each piece
     * @param omitEmpty leave out pieces that are empty (after trimming, when trimming)
     * @return a new mutable list of the pieces in order
     */
    public static List<String> split(String s, String separator, boolean trim, boolean omitEmpty) {
        List<String> pieces = new ArrayList<String>();
        if (s == null) {
            return pieces;
        }
        int start = 0;
        while (true) {
            // An empty separator never matches, so the whole string becomes one piece.
            int end = separator.isEmpty() ? -1 : s.indexOf(separator, start);
            // Pieces are cut from left to right: "a,,b" split at "," gives [a, , b], and "a,"
            // gives [a, ], because the tail after the last separator is always a piece.
            String piece = end < 0 ? s.substring(start) : s.substring(start, end);
            if (trim) {
                piece = piece.trim();
            }
            if (!(omitEmpty && piece.isEmpty())) {
                pieces.add(piece);
            }
            if (end < 0) {
                return pieces;
            }
            // Skipping the whole separator length keeps the rest of a multi-character separator
            // out of the next piece.
            start = end + separator.length();
        }
    }
}
