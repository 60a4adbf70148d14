/*
 * Null-safe wrapper over String.trim, which removes characters up to U+0020 at both ends.
 */
package StringUtilities;

/**
 * Removes leading and trailing whitespace.
 */
public class StringStrip {

    private StringStrip() {
    }

    /**
     * @return the string without leading and trailing whitespace; null stays null.
     */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
