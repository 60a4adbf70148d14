/*
 * Launches the external dcmsend program to send a list of files to a DICOM peer and reports how
 * many file names were put on its command line. The executable path is resolved once, when the
 * class loads. It comes from the dcmsend_path system property or, on Linux, from running "which
 * dcmsend". sendFiles then hands ServicesUtils.runCmd two things: a callback that appends network
 * options and file names, and a table mapping dcmsend exit codes to messages.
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
    * Initialized before DCM_SEND_CMD in static order; maps each listed nonzero dcmsend exit status
    * to a readable reason and is passed to runCmd with every send.
    */
   private static final ImmutableMap<Integer, String> EXIT_CODES = getExitCodes();
   /**
    * Resolved once per class load. If detection throws or finds nothing, it stays empty for the
    * life of the JVM and every sendFiles call fails its state check.
    */
   private static final Optional<String> DCM_SEND_CMD = getDcmSendCmd();

   public static int sendFiles(DicomConnectionParameters conParams, ImmutableList<File> files) throws IOException {
      Preconditions.checkArgument(!files.isEmpty(), "No files to send");
      Preconditions.checkState(DCM_SEND_CMD.isPresent(), String.format("%s binary is not present", DCMSEND));

      // A mutable holder is needed because the lambda built by parameterAppender can only capture
      // effectively final variables; the value stays 0 unless runCmd applies the appender.
      AtomicInteger numFilesSent = new AtomicInteger(0);
      ServicesUtils.runCmd(DCMSEND, parameterAppender(conParams, files, numFilesSent), EXIT_CODES, DCM_SEND_CMD.get());

      return numFilesSent.get();
   }

   public static Optional<String> detectDcmSend() throws IOException {
      // The system property takes priority. On platforms other than Linux, an absent property
      // yields an empty result.
      Optional<String> dcmSend = Optional.ofNullable(System.getProperty("dcmsend_path"));
      if (!dcmSend.isPresent() && PlatformUtilities.isLinux()) {
         // Wraps the string that runCmd returns for "which dcmsend", with an empty exit-code map.
         return Optional.of(ServicesUtils.runCmd(DCMSEND, ServicesUtils.NO_PARAMS, ImmutableMap.of(),
                 "which", "dcmsend"));
      }
      return dcmSend;
   }

   public static void main(String[] args) throws IOException {
      System.out.println("Detected dcmsend application: [" + DCM_SEND_CMD.get() + "]");
      DicomConnectionParameters conParams = new DicomConnectionParameters("localhost", 5000, "calledAe", "callingAe");
      ImmutableList<File> files = ImmutableList.copyOf(Lists.newArrayList("test1", "Test2").stream().map(File::new)
              .collect(Collectors.toList()));
      System.out.println("Number of files sent: " + sendFiles(conParams, files));
   }

   private static Optional<String> getDcmSendCmd() {
      Optional<String> executable = Optional.empty();
      try {
         // An IOException from detection is logged rather than thrown, because this runs inside a
         // static initializer.
         executable = detectDcmSend();
      } catch (IOException e) {
         DebugUtilities.printError(e.getMessage());
      }

      if (executable.isPresent()) {
         DebugUtilities.printTrace("Using dcmsend executable: %s", executable.get());
      } else {
         DebugUtilities.printError("dcmsend executable is not configured");
      }

      return executable;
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

   private static Function<CommandLauncher, Void> parameterAppender(DicomConnectionParameters conParams,
                                                                    ImmutableList<File> files, AtomicInteger numFilesSent) {
      return (commandLauncher) -> {
         ServicesUtils.appendNetworkOptions(commandLauncher, conParams);

         // The count returned by appendFilenames, not files.size(), is what sendFiles reports back
         // to its caller.
         int numAppended = ServicesUtils.appendFilenames(files, ServicesUtils.filenameAppender(commandLauncher));
         numFilesSent.set(numAppended);

         // Function requires a return value, and null is the only value a Void can hold.
         return null;
      };
   }

}
