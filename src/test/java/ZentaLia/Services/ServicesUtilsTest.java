/*
 * Tests the ServicesUtils helpers that build and run command lines with CommandLauncher. It covers
 * the cap on command-line length when file names are appended, the order of the network options,
 * and how runCmd turns standard error output or a failed exit into an IOException.
 */
package ZentaLia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.base.Strings;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;
import com.syrobex.lib.process.CommandLauncher;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ServicesUtilsTest {

    private static final ImmutableMap<Integer, String> CODES = ImmutableMap.of(21, "No input files");

    @Test
    public void lengthCapKeepsALeadingRunOfTheNames() {
        CommandLauncher launcher = new CommandLauncher("test", "cmd");
        String longName = Strings.repeat("a", 10000);
        ImmutableList<File> files = ImmutableList.of(new File(longName), new File(longName), new File(longName),
            new File(longName), new File("b"));

        // Three long names fit; the fourth overflows and every later name, even a short one, is refused.
        assertEquals(3, ServicesUtils.appendFilenames(files, ServicesUtils.filenameAppender(launcher)));
        // The length is "cmd" plus, per accepted name, its characters and one separator: 3 + 3 *
        // 10001 = 30006.
        assertEquals("cmd".length() + 3 * (longName.length() + 1), launcher.getCommandLineLength());
    }

    @Test
    public void networkOptionsPrecedeTheHostAndPort() throws IOException {
        DicomConnectionParameters params = new DicomConnectionParameters("pacs", 104, "CALLED", "CALLING");
        // echo prints the arguments the callback added, so the returned line shows the option
        // order as dcmsend would get it.
        String line = ServicesUtils.runCmd("echo", launcher -> {
            ServicesUtils.appendNetworkOptions(launcher, params);
            return null;
        }, CODES, "echo");
        // The calling AE comes after -aet, the called AE after -aec, then -to 30, then host and
        // port.
        assertEquals("-aet CALLING -aec CALLED -to 30 pacs 104", line);

        try {
            ServicesUtils.appendNetworkOptions(new CommandLauncher("echo", "echo"),
                new DicomConnectionParameters("pacs", 104, " ", "CALLING"));
            fail("a blank AE title must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 20000)
    public void standardErrorOrAFailedExitBecomesAnIOException() throws IOException {
        // runCmd returns the output trimmed, so " out " plus a newline becomes "out".
        assertEquals("out", ServicesUtils.runCmd("sh", ServicesUtils.NO_PARAMS, CODES, "sh", "-c", "echo ' out '"));
        assertFailure("echo trouble >&2", "trouble");
        // more standard error than a pipe holds, written before standard output ends
        assertFailure("yes trouble | head -n 20000 >&2; echo out", "trouble");
        // A mapped code is shown by its text, an unmapped one by its number.
        assertFailure("exit 21", "exited with code: No input files");
        assertFailure("exit 7", "exited with code: 7");
    }

    /**
     * Passes only if runCmd throws an IOException whose message contains expectedText.
     */
    private static void assertFailure(String script, String expectedText) {
        try {
            ServicesUtils.runCmd("sh", ServicesUtils.NO_PARAMS, CODES, "sh", "-c", script);
            fail(script + " must fail");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expectedText));
        }
    }
}
