/*
 * Wraps a format string that String.format applies with the root locale.
 */
package StringUtilities;

import java.util.Locale;

/**
 * A reusable printf-style format with one argument, e.g. new PrintfFormat("%.3f").sprintf(1.5)
 * gives "1.500". Numbers always use '.' as the decimal separator.
 */
public class PrintfFormat {

    private final String mFormat;

    public PrintfFormat(String format) {
        mFormat = format;
    }

    public String sprintf(double value) {
        // A format that needs more than one argument throws MissingFormatArgumentException here.
        return String.format(Locale.ROOT, mFormat, value);
    }
}
