/*
 * Runs the external dcmsend program to send a list of files to a DICOM peer. The executable path
 * is resolved once, when the class loads: first from the dcmsend_path system property, and
 * otherwise, on Linux, from the output of "which dcmsend". sendFiles hands ServicesUtils.runCmd a
 * callback that appends the network options and then as many file names as fit on the command
 * line. That count is what sendFiles returns, so files beyond the limit are left out of this call.
 */
package ZentaLia.Services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;
import com.syrobex.lib.logging.DebugUtilities;
import com.syrobex.lib.process.CommandLauncher;
import com.syrobex.tools.lib.PlatformUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DcmSendLauncher {

    private static final String DCMSEND = "dcmsend";

    /**
     * Maps known dcmsend exit codes to messages for runCmd's error text; any other non-zero code
     * is reported as the bare number.
     */
    private static final ImmutableMap<Integer, String> EXIT_CODES = getExitCodes();
    /**
     * Set during class initialisation, so a dcmsend_path property set after the class is loaded is
     * never seen.
     */
    private static final Optional<String> DCM_SEND_CMD = getDcmSendCmd();

    /**
     * Throws IllegalArgumentException for an empty list and IllegalStateException when no
     * executable was found. The result is the number of files placed on the command line, which
     * can be fewer than filesToSend.size().
     */
    public static int sendFiles(DicomConnectionParameters connParams, ImmutableList<File> filesToSend) throws IOException {
        Preconditions.checkArgument(!filesToSend.isEmpty(), "No files to send");
        Preconditions.checkState(DCM_SEND_CMD.isPresent(), String.format("%s binary is not present", DCMSEND));

        // A mutable holder is needed because the launcher callback cannot assign a local variable;
        // runCmd calls it before launching, so the value is set by the time it is read.
        final AtomicInteger sentCnt = new AtomicInteger(0);
        ServicesUtils.runCmd(DCMSEND, parameterAppender(connParams, filesToSend, sentCnt), EXIT_CODES, DCM_SEND_CMD.get());
        return sentCnt.get();
    }

    public static Optional<String> detectDcmSend() throws IOException {

        // The system property wins. Otherwise "which" runs with an empty exit-code map, so a
        // non-zero exit becomes an IOException carrying the raw code.
        Optional<String> result = Optional.ofNullable(System.getProperty(ServicesUtils.PROPERTY_DCMSEND_PATH));
        if (!result.isPresent() && PlatformUtilities.isLinux()) {
            result = Optional.of(ServicesUtils.runCmd(DCMSEND, ServicesUtils.NO_PARAMS, ImmutableMap.of(), "which", DCMSEND));
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        // Optional.get() throws NoSuchElementException here if detection found nothing.
        System.out.println("Detected dcmsend application: [" + DCM_SEND_CMD.get() + "]");
        DicomConnectionParameters connection = new DicomConnectionParameters( "localhost", 5000, "calledAe", "callingAe");
        ImmutableList<File> files = ImmutableList.copyOf(Lists.newArrayList("test1", "Test2").stream()
                                                                 .map(File::new)
                                                                 .collect(Collectors.toList()));
        System.out.println("Number of files sent: " + sendFiles(connection, files));

    }

    /**
     * Turns a detection IOException into an empty Optional, so class initialisation does not fail
     * and sendFiles reports the problem later through checkState.
     */
    private static Optional<String> getDcmSendCmd() {
        Optional<String> command = Optional.empty();
        try {
            command = detectDcmSend();
        } catch (IOException e) {
            DebugUtilities.printError(e.getMessage());
        }
        if (command.isPresent()) {
            DebugUtilities.printTrace("Using dcmsend executable: %s", command.get());
        } else {
            DebugUtilities.printError("dcmsend executable is not configured");
        }
        return command;
    }

    private static ImmutableMap<Integer, String> getExitCodes() {
        ImmutableMap.Builder<Integer, String> builder = ImmutableMap.builder();
        builder.put(1, "Command Line syntax error");
        builder.put(21, "No input files");
        builder.put(22, "Invalid input file");
        builder.put(23, "No valid input files");
        builder.put(43, "Cannot write report file");
        builder.put(60, "Cannot initialize network");
        builder.put(61, "Cannot negotiate association");
        builder.put(62, "Cannot send request");
        builder.put(65, "Cannot add presentation context");
        return builder.build();
    }

    /**
     * Network options are appended before the file names, so the file names come last on the
     * command line.
     */
    private static Function<CommandLauncher, Void> parameterAppender(DicomConnectionParameters connParams,
            ImmutableList<File> filesToSend, AtomicInteger sentCnt) {

        return launcher -> {
            ServicesUtils.appendNetworkOptions(launcher, connParams);
            final int filesAppended = ServicesUtils.appendFilenames(filesToSend, ServicesUtils.filenameAppender(launcher));
            sentCnt.set(filesAppended);
            return null;
        };
    }

}
