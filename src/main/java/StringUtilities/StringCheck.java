/*
 * Null-tolerant tests for empty and blank strings, plus a check that throws on blank input.
 */
package StringUtilities;

/**
 * Checks on strings that may be null.
 */
public class StringCheck {

    private StringCheck() {
    }

    /**
     * @return true when the string is null, empty or only whitespace.
     */
    public static boolean isStringBlank(String s) {
        // trim removes only characters up to U+0020, so a string of non-breaking spaces is not
        // blank.
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return true when the string is null or has no characters.
     */
    public static boolean isStringEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the string itself.
     * @throws IllegalArgumentException when the string is blank.
     */
    public static String checkStringNotBlank(String s) {
        if (isStringBlank(s)) {
            // The message quotes the input, so null shows as 'null'.
            throw new IllegalArgumentException("String must not be blank: '" + s + "'");
        }
        return s;
    }
}
