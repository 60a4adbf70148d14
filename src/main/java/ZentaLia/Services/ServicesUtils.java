/*
 * Runs external commands through CommandLauncher and builds their argument lists. runCmd lets a
 * caller-supplied factory fill in parameters, launches the process, reads standard output on the
 * calling thread and standard error on its own thread, and fails on any standard error text or on
 * a non-zero exit code. filenameAppender and appendFilenames work together to add file names until
 * the command line would pass MAX_COMMAND_LENGTH. They return how many names fit.
 */
package ZentaLia.Services;

import StringUtilities.StringCheck;
import StringUtilities.StringJoin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;
import com.syrobex.lib.process.CommandLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class ServicesUtils {

    public static final String PROPERTY_DCMSEND_PATH = "dcmsend_path";
    /**
     * Parameter factory that appends nothing, for commands whose arguments are all in cmdArgs.
     */
    static final Function<CommandLauncher, Void> NO_PARAMS = launcher -> null;
    public static final int MAX_COMMAND_LENGTH = 32755;
    /**
     * Value an appender returns once it has stopped taking names.
     */
    private static final boolean DONE_APPENDING = true;
    static final int TIMEOUT = 30;

    /**
     * Stateful: after one name overflows, that name is removed and every later call returns true
     * without appending, so a fresh appender is needed for each launcher. For example, if the line
     * is at 32750 characters and a name would take it to 32760, that name is dropped and appending
     * stops.
     */
    static Function<String, Boolean> filenameAppender(CommandLauncher launcher) {
        AtomicBoolean done = new AtomicBoolean(false);
        return filename -> {
            if (done.get()) {
                return DONE_APPENDING;
            }
            launcher.appendParameter(filename);
            if (launcher.getCommandLineLength() > MAX_COMMAND_LENGTH) {
                launcher.removeLastParameter();
                done.set(true);
                return DONE_APPENDING;
            }
            return false;
        };
    }

    /**
     * parameterFactory runs before launch. Standard output and standard error are read at the same
     * time. Any standard error text fails the command, even with exit code 0.
     */
    static String runCmd(String commandName, Function<CommandLauncher, Void> parameterFactory,
            ImmutableMap<Integer, String> exitCodes, String... cmdArgs) throws IOException {
        int exitCode = 0;
        String cmdOut = "";
        String stderrMsg="";
        CommandLauncher launcher = new CommandLauncher(commandName, cmdArgs);
        parameterFactory.apply(launcher);
        Process process = launcher.launchProcess();
        // Closing standard input gives the command end-of-file at once if it reads from it.
        process.getOutputStream().close();
        // Standard error is read on its own thread, so a command that fills that pipe before it
        // ends its standard output cannot block.
        FutureTask<String> errorReader = new FutureTask<>(() -> readStream(process.getErrorStream()));
        new Thread(errorReader, commandName + " standard error").start();
        try {
            cmdOut = readStream(process.getInputStream());
        } catch (IOException e) {
            // If standard output cannot be read, the process is stopped before the error is passed
            // on.
            process.destroy();
            throw e;
        }
        while (true) {
        try {
                exitCode= process.waitFor();
                stderrMsg= errorReader.get();
                break;
            } catch (InterruptedException e) {
                continue;
            } catch (ExecutionException e) {
                // A failure in the standard error reader surfaces as an IOException carrying its
                // cause.
                throw new IOException(e.getCause());
            }
        }

        if(!StringCheck.isStringBlank(stderrMsg)){
            throw new IOException(MessageFormat.format("Command {0} stdandard error={1}",
                    StringJoin.commandLineJoin(cmdArgs), stderrMsg));
        }

        if (exitCode != 0) {
            String errorMsg = exitCodes.containsKey(exitCode) ? exitCodes.get(exitCode) : Integer.toString(exitCode);
            throw new IOException(MessageFormat.format("Command {0} exited with code: {1}",
                    StringJoin.commandLineJoin(cmdArgs), errorMsg));
        }
        // Surrounding whitespace, including the final newline from readStream, is removed.
        return cmdOut.trim();
    }

    // Returns the number of file names appended before the command line length limit was reached.
    static int appendFilenames(ImmutableList<File> filesToSend, Function<String, Boolean> filenameAppender) {
        // Each mapped name is passed to the appender in order, and only false results are counted.
        // For example, if 5 files are given and the third overflows, the results are false, false,
        // true, true, true and the count is 2.
        return filesToSend.stream()
              .map(file -> file.getPath())
              .map(filenameAppender)
              .filter(value -> !value)
              .map(value -> value ? 0 : 1)
              .reduce(0, (acc, e) -> acc + e);
    }

    /**
     * Appends, in this order, -aet with the calling AE title, -aec with the called AE title, -to
     * with TIMEOUT, then the host and port as positional arguments. Each AE title and the host go
     * through StringCheck.checkStringNotBlank first.
     */
    static void appendNetworkOptions(CommandLauncher launcher, DicomConnectionParameters connParams) {
        launcher.appendParameter("-aet");
        launcher.appendParameter(StringCheck.checkStringNotBlank(connParams.getCallingAe()));

        launcher.appendParameter("-aec");
        launcher.appendParameter(StringCheck.checkStringNotBlank(connParams.getCalledAe()));

        launcher.appendParameter("-to");
        launcher.appendParameter(Integer.toString(TIMEOUT));

        launcher.appendParameter(StringCheck.checkStringNotBlank(connParams.getHost()));

        launcher.appendParameter(Integer.toString(connParams.getPort()));
    }

    /**
     * Reads to end of stream and closes it, ending every line with "\n" whatever terminator the
     * command used. Bytes are decoded with the platform default charset.
     */
    static String readStream(InputStream is) throws IOException {
        if (null == is) {
            return "";
        }
        final StringBuffer sbProcess = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String line = null;
            while ((line = in.readLine()) != null) {
                sbProcess.append(line).append("\n");
            }
        }
        return sbProcess.toString();
    }

}
