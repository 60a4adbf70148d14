/*
 * Collects an executable and its arguments in a list that callers extend or shorten, then logs the
 * joined command line and starts it as an operating system process. Both launch methods go through
 * start, so every launch is logged; they differ only in where the process's streams go.
 */
package com.syrobex.lib.process;

import StringUtilities.StringJoin;

import com.syrobex.lib.logging.DebugManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a command line, parameter by parameter, and starts it as a process.
 */
public class CommandLauncher {

    private final String mName;
    private final List<String> mCommand;

    /**
     * @param name name of the command, used in the log
     * @param command the executable and its first parameters
     */
    public CommandLauncher(String name, String... command) {
        mName = name;
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
        // reject the add and remove below.
        mCommand = new ArrayList<String>(Arrays.asList(command));
    }

    public void appendParameter(String parameter) {
        mCommand.add(parameter);
    }

    public void removeLastParameter() {
        // Needs at least one element: on an empty list the index is -1 and ArrayList throws
        // IndexOutOfBoundsException.
        mCommand.remove(mCommand.size() - 1);
    }

    /**
     * @return the length of the command line as typed: the parameters joined by spaces, quoted
     *         where needed
     */
    public int getCommandLineLength() {
        return getCommandLine().length();
    }

    /**
     * Starts the process; the caller reads its standard output and standard error.
     */
    public Process launchProcess() throws IOException {
        // With all three streams piped, a caller that does not drain the output can leave the
        // process blocked on a full pipe.
        return start(new ProcessBuilder(mCommand));
    }

    /**
     * Starts the process with its standard output and standard error going to this program's.
     */
    public Process launch() throws IOException {
        // Standard input is set back to a pipe after inheritIO, so the caller can still write to
        // the process or close its input.
        return start(new ProcessBuilder(mCommand).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE));
    }

    private Process start(ProcessBuilder processBuilder) throws IOException {
        DebugManager.getDefault().printTrace("Launching " + mName + ": " + getCommandLine());
        return processBuilder.start();
    }

    private String getCommandLine() {
        return StringJoin.commandLineJoin(mCommand.toArray(new String[0]));
    }
}
