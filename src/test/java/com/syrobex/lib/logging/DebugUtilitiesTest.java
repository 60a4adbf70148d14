/*
 * Checks that DebugUtilities writes through the Debug that DebugManager holds as its default. Each
 * line carries its level and a component built from the Debug's name plus a suffix. The test
 * installs a Debug that writes to a temporary file and logs through the static helpers and an
 * Instrumentor. It then closes the Debug so the file is complete, and reads the lines back.
 */
package com.syrobex.lib.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugUtilitiesTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Clears the default after each test so that a closed Debug is not left in place for later
     * tests.
     */
    @After
    public void restoreDefault() {
        DebugManager.setDefault(null);
    }

    @Test
    public void messagesGoToTheThreadsLogWithItsComponent() throws Exception {
        File logFile = new File(mTemp.getRoot(), "thread.log");
        Debug debug = new Debug("Scp", logFile.getPath(), null);
        DebugManager.setDefault(debug);

        // The call returns the unchanged name, yet every line below carries Scp_Store, so later
        // output uses the customized component.
        assertEquals("Scp", DebugUtilities.customizeComponent(debug, "Store"));
        DebugUtilities.printError("failed %d times", 2);
        assertTrue(DebugUtilities.printTrace("traced"));
        // Debug-level output is dropped without the DEBUG key, which is why exactly three lines
        // are expected.
        DebugUtilities.printDebug("not printed without the DEBUG key");
        DebugUtilities.Instrumentor instrumentor = new DebugUtilities.Instrumentor();
        // The line ends with the milliseconds elapsed since the Instrumentor was created, matched
        // below as any number.
        instrumentor.printTimingTraceAndReset("Did something");
        debug.close();

        List<String> lines = Files.readAllLines(logFile.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" ERROR Scp_Store failed 2 times"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" TRACE Scp_Store traced"));
        assertTrue(lines.get(2), lines.get(2).matches(".* TRACE Scp_Store Did something: \\d+ ms"));

        // The customized copy appends the simple class name of the given object to the current
        // component and keeps writing to the same file.
        Debug custom = DebugUtilities.getDebugWithCustomizedComponent(debug, this);
        assertEquals("Scp_Store_DebugUtilitiesTest", custom.getComponentName());
        assertEquals(debug.getFilename(), custom.getFilename());
    }
}
