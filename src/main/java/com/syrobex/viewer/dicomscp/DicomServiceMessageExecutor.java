/*
 * Maps each control protocol message type to a handler object and runs the matching handler for an
 * incoming message. Each handler is created in a static field, and its constructor stores it in
 * the shared executors map under its message type while the class initializes, so the table is
 * filled before the static execute method can use it. The static execute looks up the handler,
 * falling back to the UNKNOWN_MESSAGE handler, and returns the response that handler builds. The
 * shutdown and restart handlers instead print their response to the writer and end the JVM. Every
 * response goes through createResponseMessage, which puts the status code first and then the body
 * entries.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.lib.logging.DebugManager;
import com.syrobex.lib.process.CommandLauncher;
import com.syrobex.tools.lib.backgroundthread.BackgroundTask;
import com.syrobex.viewer.control.ControlProtocolMessageType;
import com.syrobex.viewer.control.ControlProtocolResponseKey;
import com.syrobex.viewer.control.ControlProtocolResponseMessage;
import com.syrobex.viewer.control.MessageMapUtils;
import com.syrobex.viewer.dicomstorage.DataDir;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.database.DicomStorageMapperException;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;
import com.syrobex.viewer.storescu.StoreImportedSeries;
import com.syrobex.viewer.storescu.StoreScuController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents and executes control protocol messages sent to the DICOM service.
 * @see DicomServiceMessageType
 */
public abstract class DicomServiceMessageExecutor {
    /**
     * These values are passed to System.exit, and they differ so that the process exit status
     * alone tells a restart request apart from a shutdown.
     */
    public static final int EXIT_CODE_FOR_SHUTDOWN = 0;
    public static final int EXIT_CODE_FOR_RESTART = 2;

    /**
     * The constructor fills this registry, so it must stay declared above the executor fields.
     * Static initializers run in textual order, and a later declaration would still be null when
     * the first executor calls put. Keys are DicomServiceMessageType constants, so a second
     * handler created for the same type would replace the first one.
     */
    static Map executors = new HashMap();

    /**
     * Registration is a side effect of construction, so creating an executor is enough to change
     * which handler serves that type.
     */
    protected DicomServiceMessageExecutor(DicomServiceMessageType messageType) {
        executors.put(messageType, this);
    }

    private static DicomServiceMessageExecutor shutdownExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.SHUTDOWN) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            // The response is written straight to the writer because System.exit on the next line
            // never returns, so no caller would ever receive a returned message.
            createResponseMessage(DicomServiceStatusCode.OK, "shutting down").printMessage(writer);
            System.exit(EXIT_CODE_FOR_SHUTDOWN);
            // Always returns null because the application exits here.
            return null;
        }
    };

    private static DicomServiceMessageExecutor restartExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.RESTART) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            // As with shutdown, the reply must be printed before exiting, this time with the
            // restart exit status.
            createResponseMessage(DicomServiceStatusCode.OK, "restarting").printMessage(writer);
            System.exit(EXIT_CODE_FOR_RESTART);
            // Always returns null because the application exits here.
            return null;
        }
    };

    private static DicomServiceMessageExecutor reinstallLaterExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.REINSTALL_LATER) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            if (restartLater()) {
                return createResponseMessage(DicomServiceStatusCode.OK, "restarting later");
            }
            return createResponseMessage(DicomServiceStatusCode.ERROR, "unable to restart later");
        }

        // Launches the restarter executable from the installation directory through
        // runFromTemporaryLocation and reports true as soon as that call returns without an
        // IOException. It does not wait for the restarter to finish.
        private boolean restartLater() {
            boolean result = true;
            try {
                DicomScp.runFromTemporaryLocation(DicomScp.getInstallationDirectory(),
                        "DicomServiceRestarter.exe", null);
            } catch (IOException e) {
                DebugManager.getGlobalDefault().printException("Unable to launch the restarter", e);
                result = false;
            }
            return result;
        }
    };

    private static DicomServiceMessageExecutor uninstallExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.UNINSTALL) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            if (uninstall()) {
                return createResponseMessage(DicomServiceStatusCode.OK, "uninstall");
            }
            return createResponseMessage(DicomServiceStatusCode.ERROR, "unable to uninstall");
        }

        // Runs wrapper.exe from the installation directory with the arguments "-r wrapper.conf"
        // and blocks until that process exits. The result is false when launching throws
        // IOException or the wait is interrupted.
        private boolean uninstall() {
            boolean result = true;
            File wrapper = new File(DicomScp.getInstallationDirectory(), "wrapper.exe");
            try {
                CommandLauncher wrapperRun = new CommandLauncher("wrapper", wrapper.getAbsolutePath());
                wrapperRun.appendParameter("-r");
                wrapperRun.appendParameter("wrapper.conf");
                wrapperRun.launch().waitFor();
            } catch (IOException e) {
                DebugManager.getGlobalDefault().printException("Unable to uninstall DicomService", e);
                result = false;
            } catch (InterruptedException e) {
                result = false;
            }
            return result;
        }
    };

    private static DicomServiceMessageExecutor statusExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.STATUS) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            // All values are strings, and both times come out as decimal millisecond counts. This
            // HashMap gives the entries no fixed order; only the code key is later placed first.
            Map responseMap = new HashMap();
            responseMap.put(DicomServiceResponseKey.STARTUP_TIME.toString(), Long.toString(DicomScp.getServiceStartupTime()));
            responseMap.put(DicomServiceResponseKey.CURRENT_TIME.toString(), Long.toString(System.currentTimeMillis()));
            String databaseRebuildStatus = getDatabaseRebuildStatus();
            // When the repository reports null, the rebuild status entry is left out entirely
            // rather than sent as an empty value.
            if (databaseRebuildStatus != null) {
                responseMap.put(DicomServiceResponseKey.DATABASE_REBUILD_STATUS.toString(), databaseRebuildStatus);
            }
            responseMap.put(DicomServiceResponseKey.DICOM_SCP_SERVER_STATUS.toString(), DicomScp.getDicomScpServerStatus().toString());
            return createResponseMessage(DicomServiceStatusCode.OK, responseMap);
        }

        private String getDatabaseRebuildStatus() {
            return DicomStorageRepository.getInstance().getRebuildDatabaseStatus();
        }
    };

    private static DicomServiceMessageExecutor rebuildDatabaseExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.REBUILD_DATABASE) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            if (rebuildDatabase()) {
                return createResponseMessage(DicomServiceStatusCode.OK, "rebuild database");
            }
            return createResponseMessage(DicomServiceStatusCode.ERROR, "unable to rebuild database");
        }

        private boolean rebuildDatabase() {
            // Configuration is reloaded before the DICOM directory is fetched, and the reload's
            // own success flag is ignored here. The rebuild runs only for an existing, readable
            // directory; otherwise the method returns false without touching the repository.
            DicomScp.reloadConfiguration();
            File dicomDir = DataDir.getInstance().getViewerDicomDir();
            boolean result = false;
            if (dicomDir.isDirectory() && dicomDir.canRead()) {
                result = DicomStorageRepository.getInstance().rebuildDatabase(dicomDir);
            }
            return result;
        }
    };

    private static DicomServiceMessageExecutor storeScuExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.STORE_SCU) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            // The response is OK whenever process() returns normally.
            StoreScuController.process();
            return createResponseMessage(DicomServiceStatusCode.OK, "Store SCU");
        }
    };

    private static DicomServiceMessageExecutor importDicomdirExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.IMPORT_DICOMDIR) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            try {
                scheduleFileImports(map);
                return createResponseMessage(DicomServiceStatusCode.OK, "importing data");
            } catch (IOException e) {
                DebugManager.getDefault().printError("Problem importing data into local database");
                return createResponseMessage(DicomServiceStatusCode.ERROR, "problem importing data into local database");
            }
        }

        // Reads the series UID and filename lists from the message body and schedules one
        // background task per filename, all sharing a single DicomFileOperations. It then
        // schedules one StoreImportedSeries task for all UIDs when that list is non-empty. The
        // tasks are only queued, so the OK response means they were scheduled, not that the import
        // finished. If an IOException stops the loop, tasks already queued stay queued. For
        // example, two filenames and three UIDs give three scheduled tasks, with the store task
        // queued after both file tasks.
        private void scheduleFileImports(Map map) throws IOException {
            List seriesInstanceUidList = MessageMapUtils.getMessageBodyList(map, DicomServiceResponseKey.SERIES_INSTANCE_UID_KEY.toString());
            List filenames = MessageMapUtils.getMessageBodyList(map, DicomServiceResponseKey.FILENAME_KEY.toString());
            DicomFileOperations fileOps = new DicomFileOperations();
            for (Iterator fileIterator = filenames.iterator(); fileIterator.hasNext();) {
                String file = (String) fileIterator.next();
                BackgroundTask backgroundTask = DataProcessor.createDataProcessingTask(new File(file), fileOps, false);
                DicomScp.getBackgroundTaskScheduler().schedule(backgroundTask);
            }

            if (!seriesInstanceUidList.isEmpty()) {
                StoreImportedSeries storeImportedSeries = new StoreImportedSeries(seriesInstanceUidList);
                DicomScp.getBackgroundTaskScheduler().schedule(storeImportedSeries);
            }
        }
    };

    private static DicomServiceMessageExecutor reloadConfigExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.RELOAD_CONFIG) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
           // On success, the message text is the type's wire name "reloadConfiguration", which
           // comes from its toString.
           if (DicomScp.reloadConfiguration()) {
               return createResponseMessage(DicomServiceStatusCode.OK, DicomServiceMessageType.RELOAD_CONFIG.toString());
           }
           return createResponseMessage(DicomServiceStatusCode.ERROR, "Error reloading configuration");
        }
    };

    /**
     * Each instance count executor pairs a message type with the body key that holds its list of
     * values and a query that passes that list to the matching DicomStorageRepository method. It
     * also carries a message describing an empty list.
     */
    private static DicomServiceMessageExecutor pacsKeyInstanceCountExecutor
            = new InstanceCountQueryMessageExecutor(DicomServiceMessageType.INSTANCE_COUNT_QUERY_BY_PACSKEY,
                                                    DicomServiceResponseKey.PACS_KEY,
                                                    createInstanceCountByPacsKeyRepositoryQuery(),
                                                    "Got instanceCountQueryByPacsKey with an empty list of PACS keys.");

    private static DicomServiceMessageExecutor studyUidInstanceCountExecutor
            = new InstanceCountQueryMessageExecutor(DicomServiceMessageType.INSTANCE_COUNT_QUERY_BY_STUDYUID,
                                                    DicomServiceResponseKey.STUDY_INSTANCE_UID_KEY,
                                                    createInstanceCountByStudyUidRepositoryQuery(),
                                                    "Got instanceCountQueryByStudyUid with an empty list of study instance uids.");

    private static DicomServiceMessageExecutor accessionNumberInstanceCountExecutor
        = new InstanceCountQueryMessageExecutor(DicomServiceMessageType.INSTANCE_COUNT_QUERY_BY_ACCESSION_NUMBER,
                                                DicomServiceResponseKey.ACCESSION_NUMBER_KEY,
                                                createInstanceCountByAccessionNumberRepositoryQuery(),
                                                "Got instanceCountQueryByAccessionNumber with an empty list of accession numbers.");

    private static DicomServiceMessageExecutor unknownExecutor = new DicomServiceMessageExecutor(DicomServiceMessageType.UNKNOWN_MESSAGE) {
        @Override
        public ControlProtocolResponseMessage execute(Map map, PrintWriter writer) {
            return createResponseMessage(DicomServiceStatusCode.UNKNOWN, "unknown state");
        }
    };

    /**
     * Handlers are found by a map lookup, so any type that is not registered falls through to the
     * UNKNOWN_MESSAGE handler, which answers with the UNKNOWN status. That includes null and a
     * ControlProtocolMessageType from another enum. Unchecked exceptions thrown by a handler are
     * not caught here.
     */
    public static ControlProtocolResponseMessage execute(ControlProtocolMessageType messageType, Map bodyMap, PrintWriter writer) {
        DicomServiceMessageExecutor executor;
        if (executors.containsKey(messageType)) {
            executor = (DicomServiceMessageExecutor) executors.get(messageType);
        } else {
            executor = (DicomServiceMessageExecutor) executors.get(DicomServiceMessageType.UNKNOWN_MESSAGE);
        }
        return executor.execute(bodyMap, writer);
    }

    /**
     * Subclasses return the response to send. The handlers that end the process print their
     * response themselves and then return null.
     */
    protected abstract ControlProtocolResponseMessage execute(Map map, PrintWriter writer);

    /**
     * Wraps a single text under the MESSAGE_KEY key. For example, (UNKNOWN, "unknown state")
     * becomes a body with one message entry.
     */
    static ControlProtocolResponseMessage createResponseMessage(DicomServiceStatusCode statusCode, String message) {
        return createResponseMessage(statusCode, Collections.singletonMap(ControlProtocolResponseKey.MESSAGE_KEY.getKey(), message));
    }

    static ControlProtocolResponseMessage createResponseMessage(DicomServiceStatusCode statusCode, Map body) {
        // A LinkedHashMap sized for the body plus the code keeps the code entry first in iteration
        // order. If the body itself holds a "code" key, putAll overwrites the status value but the
        // entry stays first. For example, OK with {message: "uninstall"} gives {code: OK's code,
        // message: "uninstall"}.
        Map map = new LinkedHashMap(body.size() + 1);
        map.put(DicomServiceResponseKey.CODE_KEY.getKey(), statusCode.getCode());
        map.putAll(body);
        return new ControlProtocolResponseMessage(map);
    }

    /**
     * Each factory wraps one repository call, and the repository singleton is fetched on every
     * query rather than when the executor is built.
     */
    private static InstanceCountQueryMessageExecutor.RepositoryQuery createInstanceCountByPacsKeyRepositoryQuery() {
        return new InstanceCountQueryMessageExecutor.RepositoryQuery() {
            @Override
            public LinkedHashMap execute(List<String> pacsKeys) throws DicomStorageMapperException {
                return DicomStorageRepository.getInstance().getInstanceCountByPacsKeys(pacsKeys);
            }
        };
    }

    private static InstanceCountQueryMessageExecutor.RepositoryQuery createInstanceCountByStudyUidRepositoryQuery() {
        return new InstanceCountQueryMessageExecutor.RepositoryQuery() {
            @Override
            public LinkedHashMap execute(List<String> studyUids) throws DicomStorageMapperException {
                return DicomStorageRepository.getInstance().getInstanceCountByStudyUids(studyUids);
            }
        };
    }

    private static InstanceCountQueryMessageExecutor.RepositoryQuery createInstanceCountByAccessionNumberRepositoryQuery() {
        return new InstanceCountQueryMessageExecutor.RepositoryQuery() {
            @Override
            public LinkedHashMap execute(List<String> accessionNumbers) throws DicomStorageMapperException {
                return DicomStorageRepository.getInstance().getInstanceCountByAccessionNumbers(accessionNumbers);
            }
        };
    }
}
