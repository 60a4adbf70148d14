/*
 * Joins arguments into a shell-like command line with quoting, or joins any values with a
 * separator.
 */
package StringUtilities;

/**
 * Joins values into one string.
 */
public class StringJoin {

    private StringJoin() {
    }

    /**
     * Joins the arguments with spaces, quoting an argument that is empty or holds whitespace or a
     * quote, so that the result reads as the command line would be typed.
     */
    public static String commandLineJoin(String... args) {
        StringBuilder sb = new StringBuilder();
        if (args == null) {
            return "";
        }
        for (String arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (arg == null) {
                // A null argument is shown as an empty pair of quotes.
                sb.append("\"\"");
            } else if (arg.isEmpty() || arg.matches(".*[\\s\"].*")) {
                sb.append('"').append(arg.replace("\"", "\\\"")).append('"');
            } else {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the string forms of the values (null as "null") with the separator between them.
     */
    public static String arrayJoin(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // StringBuilder.append writes a null element as "null".
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
