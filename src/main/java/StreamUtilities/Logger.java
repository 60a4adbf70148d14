/*
 * A line sink; each call receives one line without its line terminator.
 */
package StreamUtilities;

/**
 * Receives the lines a {@link StreamGobbler} reads.
 */
public interface Logger {
    void log(String line);
}
