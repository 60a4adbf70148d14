/*
 * Serves one accepted DICOM network connection on its own low-priority thread. run first
 * negotiates the association, then loops reading messages and answering echo and store commands.
 * The loop ends when the peer releases or aborts, when a non-data message arrives, or when an
 * unsupported command makes this side abort. Negotiation records the accepted transfer syntax for
 * each presentation context, and store handling later uses it to parse the incoming data set into
 * the series spool directory. Byte and disk-time counts from each stored instance add up to a rate
 * summary that is logged when the socket closes.
 */
package com.syrobex.viewer.dicomscp;

import StringUtilities.PrintfFormat;
import StringUtilities.StringCheck;

import TimeUtilities.StopWatch;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.IllegalValueException;
import com.archimed.dicom.UIDEntry;
import com.archimed.dicom.UnknownUIDException;
import com.archimed.dicom.network.Abort;
import com.archimed.dicom.network.Acknowledge;
import com.archimed.dicom.network.AssociationIO;
import com.archimed.dicom.network.Command;
import com.archimed.dicom.network.Dimse;
import com.archimed.dicom.network.DimseUtil;
import com.archimed.dicom.network.PresentationContext;
import com.archimed.dicom.network.Reject;
import com.archimed.dicom.network.ReleaseResponse;
import com.archimed.dicom.network.Request;
import com.archimed.dicom.network.Response;
import com.archimed.dicom.network.ResponsePolicy;
import com.archimed.dicom.network.ULServiceMessage;
import com.google.common.collect.Lists;
import com.syrobex.lib.logging.Debug;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.database.DicomStorageMapperException;
import com.syrobex.viewer.dicomstorage.event.DicomStorageAssociationError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DicomServiceThread extends Thread {

    private static final int DICOM_SUCCESS_STATUS = 0;
    private static final int DICOM_OUT_OF_RESOURCES_STATUS = 0xA700;
    private static final int DICOM_CANNOT_UNDERSTAND = 0xC000;
    /**
     * Caps the PDU length this side reads, and is also advertised to the peer when the association
     * is acknowledged.
     */
    private static final int MAX_PDU = 16384;
    private static final String TIMER_KEY = "Association";
    /**
     * Transfer syntax constants offered during negotiation; isTransferSyntaxSupported checks
     * against them when a failed association is explained.
     */
    private static final int[] TRANSFER_SYNTAXES = { //
    8193, //
            8196 };

    /**
     * Extra SOP classes that getAllAcceptedAbstractSyntaxes appends after the built-in constants.
     */
    private static final CustomSOPClassEntries.CustomSOPClass[] CUSTOM_ACCEPTED_ABSTRACT_SYNTAXES = { //
    CustomSOPClassEntries.BREAST_TOMOSYNTHESIS_IMAGE_STORAGE //
    };

    /**
     * The 33 built-in abstract syntax constants accepted in negotiation. When no custom class
     * contributes a key, this array itself is returned, so callers must not modify what they get
     * back.
     */
    private static final int[] ACCEPTED_ABSTRACT_SYNTAXES = { //
    4097, 4118, 4178, 4179, 4176, 4177, 4119, 4121, 4131, 4122, //
            4159, 4128, 4129, 4157, 4120, 4185, 4123, 4153, 4154, 4155, //
            4156, 4151, 4152, 4165, 4161, 4162, 4163, 4164, 4166, 4167, //
            4168, 4186, 4187 //
    };

    private final DicomFileOperations mFileOperations = new DicomFileOperations();
    private final Socket mSocket;
    /**
     * The raw socket output stream that AssociationIO writes into. It is assigned in
     * setupAssociation and flushed after every PDU this class writes, so no handler may run before
     * setupAssociation.
     */
    private OutputStream mOutput;
    /**
     * Set only by initializeIdentifiedDebug; run closes it at the end only if it was set.
     */
    private Debug mIdentifiedDebug = null;
    private String mRemoteAeTitle;
    /**
     * Totals across all instances installed on this connection, used by logConnectionStats; a
     * failed store adds nothing.
     */
    private long mBytesWrittenToDisk = 0;
    private long mDiskWriteTimeMillis = 0;
    private StopWatch mConnectionStopWatch = new StopWatch();
    /**
     * One pool shared by every store request on this connection, handed to each
     * StreamDicomObjectProducer.
     */
    private final ByteBufferPool mBufferPool = new ByteBufferPool();
    /**
     * Maps presentation context ID to the accepted transfer syntax constant. It is filled once
     * from the acknowledged association and read for each store request.
     */
    private HashMap<Integer, Integer> mTransferSyntaxes = new HashMap<Integer, Integer>();

    /**
     * Each new connection thread runs at minimum priority and reloads the SCP configuration before
     * the thread starts.
     */
    public DicomServiceThread(Socket socket) throws IOException {
        setPriority(Thread.MIN_PRIORITY);
        mSocket = socket;
        DicomScp.reloadConfiguration();
    }

    @Override
    public void run() {
        // Timing covers the whole connection, negotiation included; the finally block stops it
        // before the stats are logged.
        mConnectionStopWatch.start();
        try {
            AssociationIO io = setupAssociation();
            // Fetched after setupAssociation, so it is the per-caller log installed during
            // negotiation rather than the global one.
            Debug theDebug = getIdentifiedDebug();
            // A null association means the response was not an acknowledgement; the finally block
            // still closes the socket and logs stats.
            if (io == null) {
                return;
            }

            while (true) {
                // Each request is timed separately under the shared key, and the inner finally
                // prints "Finished" even when the loop returns.
                theDebug.startTimer(TIMER_KEY, "Processing next request");
                try {
                    Dimse fullCommand = getNextCommand(io);
                    // Null covers a release request, a peer abort and any unexpected message type;
                    // each one ends the connection.
                    if (fullCommand == null) {
                        return;
                    }

                    Command command = fullCommand.getCommand();
                    if (command == null) {
                        return;
                    }
                    int commandType = command.getCommandType();
                    theDebug.printElapsedTime(TIMER_KEY, "Received next command: " + Integer.toHexString(commandType) + DimseUtil.getCommandName(commandType));

                    // 0x0030 is C-ECHO-RQ, 0x0001 is C-STORE-RQ
                    if (commandType == 48) {
                        handleEchoRequest(io, fullCommand);
                    } else if (commandType == 1) {
                        handleStoreRequest(io, fullCommand);
                    } else {
                        // Any command other than echo or store makes this side abort the
                        // association as service user, which ends it.
                        handleUnknownRequest(io, command);
                        return;
                    }
                } finally {
                    theDebug.printElapsedTime(TIMER_KEY, "Finished");
                }
            }
        } catch (Throwable t) {
            // Any failure ends the connection and is reported once under this key, including a
            // first PDU that is not an association request.
            DicomScp.notifyMajorOnlyOnce("Error while servicing connection " + getClientAddress(), t, "DICOM_SCP_7");
        } finally {
            try {
                getIdentifiedDebug().printTrace("Closing connection to " + getClientAddress());
                mSocket.close();
            } catch (IOException e) {
                DicomScp.notifyMajorOnlyOnce("Error closing connection " + getClientAddress(), e, "DICOM_SCP_7");
            }
            mConnectionStopWatch.stop();
            logConnectionStats();
            if (mIdentifiedDebug != null) {
                mIdentifiedDebug.close();
            }
        }
    }

    private void logConnectionStats() {
        PrintfFormat pf = new PrintfFormat("%.3f");
        // Example: 52428800 bytes is 50 MB. Over a 10 s connection with 2 s of disk time, that
        // prints 5.000 MB/s and 25.000 MB/s.
        double mb = mBytesWrittenToDisk / 1024d / 1024d;
        // The stopwatch's cumulative time is treated as milliseconds here.
        double totalTime = mConnectionStopWatch.getCumulativeTime() / 1000d;
        double diskTime = mDiskWriteTimeMillis / 1000d;

        String rateStats = "";
        // Rates are left out when either duration is zero, so no infinite or NaN figures are
        // printed.
        if (diskTime > 0 && totalTime > 0) {
            rateStats = " at " + pf.sprintf(mb / totalTime) + " MB/s. " + //
                    "Wrote to spool at " + pf.sprintf(mb / diskTime) + " MB/s.";
        }
        getIdentifiedDebug().printTrace("Received " + pf.sprintf(mb) + " MB of data" + rateStats);
    }

    private void handleUnknownRequest(AssociationIO io, Command command) throws IllegalValueException, IOException, IllegalArgumentException, DicomException {
        getIdentifiedDebug().printError("Unexpected command received (type " + Integer.toHexString(command.getCommandType()) + "). Aborting.");
        io.write(new Abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED));
        // The abort goes through the same socket stream, so flushing pushes it out before run
        // returns and closes the socket.
        mOutput.flush();
    }

    private void handleEchoRequest(AssociationIO io, Dimse dimse) throws DicomException, IllegalValueException, IOException {
        getIdentifiedDebug().printTrace("Handling echo request.");
        // The echo reply reuses the request's presentation context ID and carries no data set.
        Command command = Command.createCEchoRes(dimse.getCommand(), DICOM_SUCCESS_STATUS);
        io.write(new Dimse(dimse.getPresentationContextId(), command, null));
        mOutput.flush();
    }

    private void handleStoreRequest(AssociationIO io, Dimse dimse) throws DicomException, IOException {
        Debug identifiedDebug = getIdentifiedDebug();
        identifiedDebug.printElapsedTime(TIMER_KEY, "Handling store request");

        // Status stays success unless processing throws. A response is sent in every case, so one
        // failed instance does not end the association.
        int status = DICOM_SUCCESS_STATUS;
        String instanceUid = dimse.getCommand().getAffectedSOPInstance();
        try {
            processIntoSeriesDirectory(dimse);
        } catch (DicomException ex) {
            // A parse or content failure is answered with 0xC000 and signalled with error code 11.
            status = DICOM_CANNOT_UNDERSTAND;
            identifiedDebug.printException("Unable to process into series directory", ex);
            SignalThread.sendError(new DicomStorageAssociationError("DicomScp", "Error receiving images from " + mRemoteAeTitle + ". Details: " + ex.getMessage(), mRemoteAeTitle,
                    getClientAddress(), instanceUid, 11));
        } catch (Throwable th) {
            // Any other failure, such as an I/O or storage mapper error, is answered with 0xA700
            // and signalled with error code 12.
            status = DICOM_OUT_OF_RESOURCES_STATUS;
            DicomScp.notifyMajorOnlyOnce("Error saving SOP instance " + instanceUid, th, "DICOM_SCP_8");
            SignalThread.sendError(new DicomStorageAssociationError("DicomScp", "Error receiving images from " + mRemoteAeTitle + ". Details: " + th.getMessage(), mRemoteAeTitle,
                    getClientAddress(), instanceUid, 12));
        }

        Command command = Command.createCStoreRes(dimse.getCommand(), status);
        Dimse responseDimse = new Dimse(dimse.getPresentationContextId(), command, null);
        identifiedDebug.printDebug("Sending store response: " + (status == DICOM_SUCCESS_STATUS ? "success" : "out of resources"));
        io.write(responseDimse);
        mOutput.flush();
    }

    private void processIntoSeriesDirectory(Dimse dimse) throws IOException, DicomException, DicomStorageMapperException {
        InputStream dataSetInputStream = dimse.getDataSetInputStream();
        try {
            // A new provider and processor are built for each instance; only the file operations
            // and buffer pool carry over between requests.
            DataProcessor.DicomFileProvider fileProvider = new DataProcessor.SeriesDirectoryFileProvider(mFileOperations);
            DataProcessor processor = new DataProcessor(fileProvider, mRemoteAeTitle);

            int presentationContextId = dimse.getPresentationContextId();
            // The transfer syntax comes from the presentation context the store arrived on, as
            // recorded in setupAssociation.
            Integer transferSyntax = mTransferSyntaxes.get(presentationContextId);
            if (transferSyntax == null) {
                getIdentifiedDebug().printWarning("Using default ImplicitVRLittleEndian since the dimse's presentation context: " + presentationContextId + " does not have any associated transfer syntax.");
                // This fallback is the syntax that the warning above names.
                transferSyntax = 8193;
            }

            // Parses the data set stream into the processor, which writes the file; the header is
            // read from the processor only after parsing.
            new StreamDicomObjectProducer(dataSetInputStream, mBufferPool, transferSyntax).processDicomObject(processor);
            DicomObject dicomObject = processor.getDicomHeader();

            File dicomFile = fileProvider.getFile(dicomObject);
            File seriesDirectory = mFileOperations.getSeriesDirectory(dicomObject);
            // The file path and series directory are both derived from the parsed header before
            // the instance is installed under the base spool directory.
            DicomStorageUpdater.getInstance().installNewSop(dicomObject, dicomFile, seriesDirectory, mFileOperations.getBaseSpoolDirectory());

            // Reached only after installation succeeds, so failed instances do not count toward
            // the rate stats.
            mBytesWrittenToDisk += processor.getBytesWritten();
            mDiskWriteTimeMillis += processor.getDiskWriteTimeMillis();
        } finally {
            // The data set stream is closed whether parsing and installation succeed or fail.
            dataSetInputStream.close();
        }
    }

    private Dimse getNextCommand(AssociationIO io) throws IOException, IllegalValueException, DicomException, UnknownUIDException {
        Debug theDebug = getIdentifiedDebug();

        // Receive the command for the DICOM service, await all input from the network
        ULServiceMessage message = io.read();
        int messageType = message.getMessageType();

        // 1005: release request, 1007: abort, 1004: data
        if (messageType == 1005) {
            theDebug.printTrace("Received release request.");
            io.write(new ReleaseResponse());
            mOutput.flush();
            return null;
        } else if (messageType == 1007) {
            theDebug.printTrace("Association aborted by peer.");
            return null;
        } else if (messageType != 1004) {
            theDebug.printError("Unexpected message received from peer: " + messageType);
            return null;
        }

        // This cast is valid only because every non-data message type has already returned.
        return (Dimse) message;
    }

    private AssociationIO setupAssociation() throws IOException, DicomException, IllegalValueException {

        // The timer starts on the global log, because the per-caller log does not exist yet;
        // logAssociationResponse later prints its elapsed time there.
        DebugManager.getGlobalDefault().startTimer(TIMER_KEY);
        mOutput = mSocket.getOutputStream();
        AssociationIO io = new AssociationIO(new BufferedInputStream(mSocket.getInputStream()), mOutput);
        io.setMaxPduLength(MAX_PDU);
        // The first PDU must be an association request. Any other message makes the cast throw,
        // and run then reports the failure and closes the socket.
        Request request = (Request) io.read(); // Throws Exception if request is
        // invalid!

        // Use a debug log identified by the caller
        mRemoteAeTitle = request.getCallingTitle();
        // A blank calling AE title falls back to the client IP, which then names the per-caller
        // log and the error reports.
        String callingTitle = StringCheck.isStringBlank(mRemoteAeTitle) ? getClientAddress() : mRemoteAeTitle;
        String associationInfo = "Received association request from " + callingTitle + " " + mSocket.getInetAddress().getHostName() + "/" + getClientAddress();
        DebugManager.getGlobalDefault().printTrace(associationInfo);

        // This must come before the logging below, so the request is recorded in the caller's own
        // log.
        initializeIdentifiedDebug(callingTitle);

        Debug theDebug = getIdentifiedDebug();
        theDebug.printTrace(associationInfo);
        theDebug.printTrace("Request:\n" + request);

        // Send a response to the Service-User for the DICOM service request,
        Response response = ResponsePolicy.prepareResponse(request,
                null, null, getAllAcceptedAbstractSyntaxes(),
                TRANSFER_SYNTAXES, true);

        // Advertise an explicit maximum PDU size
        if (response instanceof Acknowledge) {
            ((Acknowledge) response).setMaxPduSize(MAX_PDU);
        }

        // The response is flushed to the peer before anything is logged about it.
        io.write(response);
        mOutput.flush();

        logAssociationResponse(theDebug, request, response);

        boolean establishmentSucceeded = response instanceof Acknowledge;
        if (establishmentSucceeded) {
            Acknowledge association = (Acknowledge) response;
            // Each acknowledged presentation context records its accepted transfer syntax, keyed
            // by context ID, for later store requests.
            for (int i = 0; i < association.getPresentationContexts(); i++) {
                PresentationContext context = association.getPresentationContext(i);
                mTransferSyntaxes.put(context.getID(), context.getAcceptedTS().getConstant());
            }
        } else {

            String errorMessage = getRejectErrorMessage(callingTitle, request, response);
            // A failed negotiation is signalled with error code 10, and "unknown" stands in for
            // the instance UID because no instance was received.
            SignalThread.sendError(new DicomStorageAssociationError("DicomScp", errorMessage, callingTitle, getClientAddress(), "unknown",
                    10));
        }

        return establishmentSucceeded ? io : null;
    }

    private String getRejectErrorMessage(String callingTitle, Request request, Response response) {
        // Each entry reads like "[uid:name - supported]". Transfer syntax entries from all
        // presentation contexts go into one list.
        StringBuffer abstractSyntaxText = new StringBuffer("Request abstract syntaxes: ");
        StringBuffer transferSyntaxText = new StringBuffer("Proposed transfer syntaxes: ");

        for (int i = 0; i < request.getPresentationContexts(); i++) {
            PresentationContext context = request.getPresentationContext(i);
            UIDEntry abstractSyntax = context.getAbstractSyntax();
            abstractSyntaxText.append("[").append(abstractSyntax.toString()).append(":").append(abstractSyntax.getName()).append(" - ");
            abstractSyntaxText.append(isAbstractSyntaxSupported(abstractSyntax) ? "supported" : "not supported").append("]");

            @SuppressWarnings("unchecked")
            List<UIDEntry> proposedTransferSyntaxes = context.getProposedTS();
            for (Iterator<UIDEntry> iter = proposedTransferSyntaxes.iterator(); iter.hasNext();) {
                UIDEntry transferSyntax = iter.next();
                transferSyntaxText.append("[").append(transferSyntax.toString()).append(":").append(transferSyntax.getName()).append(" - ");
                transferSyntaxText.append(isTransferSyntaxSupported(transferSyntax) ? "supported" : "not supported").append("]");
            }
        }
        // Any non-acknowledging response other than a Reject is labelled with this second word.
        String causeOfAssociationFailure = response instanceof Reject ? "rejected" : "aborded";
        StringBuffer message = new StringBuffer();
        message.append("The association from ").append(callingTitle).append(" was ").append(causeOfAssociationFailure).append(".\n\t");
        message.append(transferSyntaxText).append("\n\t");
        message.append(abstractSyntaxText);
        return message.toString();
    }

    private boolean isAbstractSyntaxSupported(UIDEntry abstractSyntax) {
        // The combined list is rebuilt on every call and scanned linearly by constant.
        int[] allAbstractSyntax = getAllAcceptedAbstractSyntaxes();

        for (int i = 0; i < allAbstractSyntax.length; i++) {
            if (abstractSyntax.getConstant() == allAbstractSyntax[i]) {
                return true;
            }
        }

        return false;
    }

    private boolean isTransferSyntaxSupported(UIDEntry transferSyntax) {
        for (int i = 0; i < TRANSFER_SYNTAXES.length; i++) {
            if (transferSyntax.getConstant() == TRANSFER_SYNTAXES[i]) {
                return true;
            }
        }

        return false;

    }

    private void logAssociationResponse(Debug theDebug, Request request, Response response) {
        theDebug.printTrace("Sent association response:\n" + response);

        DebugManager.getGlobalDefault().printElapsedTime(TIMER_KEY, "Sent association response");

        if (!(response instanceof Acknowledge)) {

            // Reuses the failure text with a placeholder calling title, because this trace goes to
            // the caller's own log.
            StringBuilder message = new StringBuilder(getRejectErrorMessage("this calling AE_TITLE", request, response));
            message.append(" It MAY have to do with the transfer syntaxes proposed ");
            message.append("by the other party or to an unsupported abstract transfer syntax.");

            theDebug.printTrace(message.toString());
        }
    }

    private void initializeIdentifiedDebug(String identity) {
        // The log is identified by the calling title, or by the client IP when the title is blank.
        mIdentifiedDebug = DebugManager.getGlobalDefault().getIdentifiedDebug(identity);
        // if this file needs a rotation
        if (DicomScp.needDebugRotation(new File(mIdentifiedDebug.getFilename()))) {
            // move the existing log aside
            mIdentifiedDebug.printTrace("About to rotate thread log file");
            // The current log file is moved aside when DicomScp decides it needs rotation; the
            // trace above is written before the move.
            mIdentifiedDebug.moveExistingFile(true);
        }
        // After this, getIdentifiedDebug returns this log for the rest of the connection.
        DebugManager.setDefault(mIdentifiedDebug);
    }

    private String getClientAddress() {
        return mSocket.getInetAddress().getHostAddress();
    }

    private Debug getIdentifiedDebug() {
        // Returns the DebugManager default; before initializeIdentifiedDebug runs, that is
        // whatever default was already set.
        return DebugManager.getDefault();
    }

    private static int[] getAllAcceptedAbstractSyntaxes() {
        List<Integer> customAbstractSyntaxes = getCustomAcceptedAbstractSyntaxes();
        if (!customAbstractSyntaxes.isEmpty()) {
            // Example: the 33 built-in constants plus one custom key give a 34-entry array with
            // the custom key last.
            int[] all = new int[ACCEPTED_ABSTRACT_SYNTAXES.length + customAbstractSyntaxes.size()];
            System.arraycopy(ACCEPTED_ABSTRACT_SYNTAXES, 0, all, 0, ACCEPTED_ABSTRACT_SYNTAXES.length);
            for (int i = 0; i < customAbstractSyntaxes.size(); i++) {
                all[ACCEPTED_ABSTRACT_SYNTAXES.length + i] = customAbstractSyntaxes.get(i);
            }
            return all;
        } else {
            // otherwise, save time and memory by just returning the array
            return ACCEPTED_ABSTRACT_SYNTAXES;
        }
    }

    private static List<Integer> getCustomAcceptedAbstractSyntaxes() {
        // Keys keep the order of CUSTOM_ACCEPTED_ABSTRACT_SYNTAXES.
        final List<Integer> customAbstractSyntaxes = Lists.newArrayList();
        for (CustomSOPClassEntries.CustomSOPClass sopClass : CUSTOM_ACCEPTED_ABSTRACT_SYNTAXES) {
            final int value = sopClass.getKey();
            if (value != -1) {
                // -1 marks a class without a usable key
                customAbstractSyntaxes.add(value);
            }
        }
        return customAbstractSyntaxes;
    }
}
