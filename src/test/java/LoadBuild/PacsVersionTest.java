/*
 * Writes the version banner through a Debug that logs to a temporary file. It then checks that the
 * file holds exactly one line: two leading fields, the level ALWAYS, the name, and then the name
 * and PACS_VERSION between runs of "-*".
 */
package LoadBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrobex.lib.logging.Debug;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PacsVersionTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void versionBannerGoesToTheLog() throws Exception {
        File logFile = new File(mTemp.getRoot(), "service.log");
        Debug debug = new Debug("DicomScp", logFile.getPath(), null);
        PacsVersion.printVersion(debug, "DicomScp");
        debug.close();

        List<String> lines = Files.readAllLines(logFile.toPath());
        assertEquals(1, lines.size());
        // The two \S+ groups accept any two leading fields without spaces, so their contents are
        // not checked.
        assertTrue(lines.get(0), lines.get(0).matches("\\S+ \\S+ ALWAYS DicomScp -\\*-\\*-\\*-\\*-\\*- DicomScp .*"
            + PacsVersion.PACS_VERSION + " -\\*-\\*-\\*-\\*-\\*- "));
    }
}
