/*
 * Keeps one row per stored SOP instance in an embedded H2 database, whose location follows
 * data.dir each time a connection is opened. Every operation opens its own connection through
 * getConnection, which applies the schema once per database URL per process. Writes go through
 * mergeItems as one transaction per list. Rows are built from headers by createSaveItem, either as
 * files arrive or during a background rebuild that walks the STUDY/SERIES folders and records its
 * status per URL.
 */
package com.syrobex.viewer.dicomstorage.database;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.DicomReader;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DataDir;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;
import com.syrobex.viewer.dicomstorage.DiskCleanThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local storage database: an embedded H2 database in data.dir/database with one row per stored
 * SOP instance (schema in DicomStorageSchema.sql). The database follows the data.dir setting in
 * force when it is used.
 */
public class DicomStorageRepository
{
    public static final String REBUILD_RUNNING = "running";
    public static final String REBUILD_SUCCEEDED = "succeeded";
    public static final String REBUILD_FAILED = "failed";

    private static final String SCHEMA_RESOURCE = "DicomStorageSchema.sql";
    private static final String DATABASE_NAME = "dicomstorage";

    /**
     * With KEY (sop_instance_uid), a MERGE updates the existing row of the same SOP instance
     * instead of adding a second one, so storing or rebuilding twice leaves one row.
     */
    private static final String MERGE_INSTANCE = "MERGE INTO dicom_instance (sop_instance_uid, series_instance_uid, study_instance_uid, patient_id, accession_number, pacs_key, file_path) KEY (sop_instance_uid) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * Matches on the series UID and on the stored path starting with the series folder. A series
     * with the same UID under another folder keeps its rows.
     */
    private static final String DELETE_SERIES = "DELETE FROM dicom_instance WHERE series_instance_uid = ? AND LEFT(file_path, ?) = ?";
    private static final String DELETE_ALL = "DELETE FROM dicom_instance";
    private static final String COUNT_BY_PACS_KEY = "SELECT COUNT(*) FROM dicom_instance WHERE pacs_key = ?";
    private static final String COUNT_BY_STUDY_UID = "SELECT COUNT(*) FROM dicom_instance WHERE study_instance_uid = ?";
    private static final String COUNT_BY_ACCESSION_NUMBER = "SELECT COUNT(*) FROM dicom_instance WHERE accession_number = ?";

    private static final DicomStorageRepository INSTANCE = new DicomStorageRepository();

    /**
     * Database URLs whose schema has been applied in this process.
     */
    private final Set<String> mInitializedUrls = new HashSet<String>();
    /**
     * Rebuild status by database URL.
     */
    private final Map<String, String> mRebuildStatuses = new HashMap<String, String>();

    private DicomStorageRepository()
    {
    }

    public static DicomStorageRepository getInstance()
    {
        return INSTANCE;
    }

    /**
     * True when the database can be opened (it is created on first use).
     */
    public boolean isDatabaseRunning()
    {
        try (Connection connection = getConnection()) {
            // isValid(0) sets no timeout. Opening the connection has already created the database
            // and applied the schema if needed, so true also means the schema is in place.
            return connection.isValid(0);
        }
        catch (SQLException e) {
            DebugManager.getDefault().printException("Local storage database is not available", e);
            return false;
        }
    }

    /**
     * The row of a received header, its file being SOP.dcm in the series directory.
     * @throws DicomException when a UID is absent or not a valid UID
     */
    public static DicomStorageSaveItem getDicomStorageSaveItem(DicomObject dicomObject, File seriesDir) throws DicomException
    {
        String sopInstanceUid = DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SOP_INSTANCE_UID);
        // The row names the final SOP.dcm path, even while the received file may still be
        // SOP.dcm.new.
        return createSaveItem(dicomObject, DicomFileOperations.getSopInstanceFile(seriesDir, sopInstanceUid));
    }

    private static DicomStorageSaveItem createSaveItem(DicomObject dicomObject, File file) throws DicomException
    {
        // The SOP, series and study UIDs must be valid or this throws, while the patient ID,
        // accession number and study ID may be null. The file is stored as an absolute path so
        // that removeSeries can match it by folder prefix.
        return new DicomStorageSaveItem(DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SOP_INSTANCE_UID),
                                        DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SERIES_INSTANCE_UID),
                                        DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.STUDY_INSTANCE_UID),
                                        DicomStorageUtilities.getString(dicomObject, DicomStorageUtilities.PATIENT_ID),
                                        DicomStorageUtilities.getString(dicomObject, DicomStorageUtilities.ACCESSION_NUMBER),
                                        DicomStorageUtilities.getString(dicomObject, DicomStorageUtilities.STUDY_ID),
                                        file.getAbsoluteFile());
    }

    /**
     * Stores the rows of one series in one transaction; a SOP instance stored before is replaced.
     * @return false when the database could not store them (nothing is stored then)
     */
    public boolean storeItemList(List<DicomStorageSaveItem> items, File seriesDir)
    {
        try (Connection connection = getConnection()) {
            // mergeItems commits or rolls back the whole list, so a false result means none of
            // these rows changed.
            mergeItems(connection, items);
            return true;
        }
        catch (SQLException e) {
            DebugManager.getDefault().printException("Unable to store " + items.size() + " instances of " + seriesDir + " in the local storage database", e);
            return false;
        }
    }

    /**
     * Removes the rows of the files in a series directory.
     */
    public void removeSeries(File seriesDir) throws DicomStorageMapperException
    {
        // The trailing separator keeps .../1.2 from also matching .../1.23. Example:
        // /data/dicom/1.2/3.4 gives the prefix "/data/dicom/1.2/3.4/" of length 20, and only rows
        // whose first 20 path characters equal it are deleted.
        String prefix = seriesDir.getAbsolutePath() + File.separator;
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(DELETE_SERIES)) {
            statement.setString(1, seriesDir.getName());
            statement.setInt(2, prefix.length());
            statement.setString(3, prefix);
            statement.executeUpdate();
        }
        catch (SQLException e) {
            throw new DicomStorageMapperException("Unable to remove the series " + seriesDir + " from the local storage database", e);
        }
    }

    public LinkedHashMap<String, Integer> getInstanceCountByPacsKeys(List<String> pacsKeys) throws DicomStorageMapperException
    {
        return getInstanceCounts(COUNT_BY_PACS_KEY, pacsKeys);
    }

    public LinkedHashMap<String, Integer> getInstanceCountByStudyUids(List<String> studyUids) throws DicomStorageMapperException
    {
        return getInstanceCounts(COUNT_BY_STUDY_UID, studyUids);
    }

    public LinkedHashMap<String, Integer> getInstanceCountByAccessionNumbers(List<String> accessionNumbers) throws DicomStorageMapperException
    {
        return getInstanceCounts(COUNT_BY_ACCESSION_NUMBER, accessionNumbers);
    }

    /**
     * A count for every key, in the keys' order; 0 for a key without rows.
     */
    private LinkedHashMap<String, Integer> getInstanceCounts(String countQuery, List<String> keys) throws DicomStorageMapperException
    {
        // Entries follow the order of the keys, and a repeated key keeps a single entry at its
        // first position. An empty list returns an empty map without running a query.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(countQuery)) {
            for (String key : keys) {
                statement.setString(1, key);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // COUNT(*) always yields one row, so next() is not checked. A key without
                    // rows, or a null key, which matches nothing, gives 0.
                    resultSet.next();
                    counts.put(key, resultSet.getInt(1));
                }
            }
        }
        catch (SQLException e) {
            throw new DicomStorageMapperException("Unable to count instances in the local storage database", e);
        }
        return counts;
    }

    /**
     * Starts rebuilding the rows from the .dcm files under dicomDir/STUDY/SERIES in the background;
     * getRebuildDatabaseStatus tells its progress.
     * @return false when the database is not available or a rebuild is running already
     */
    public synchronized boolean rebuildDatabase(final File dicomDir)
    {
        // The URL is fixed here, so the status and the work stay with this database even if
        // data.dir changes during the rebuild.
        final String url = getDatabaseUrl();
        // The method is synchronized, so two concurrent calls cannot both pass this check and
        // start two rebuilds of one database.
        if (REBUILD_RUNNING.equals(getRebuildDatabaseStatus()) || !isDatabaseRunning()) {
            return false;
        }
        // The status is set before the thread starts, so a status query right after this call
        // already returns running.
        setRebuildStatus(url, REBUILD_RUNNING);
        Thread rebuildThread = new Thread("DatabaseRebuildThread")
        {
            @Override
            public void run()
            {
                setRebuildStatus(url, rebuild(url, dicomDir) ? REBUILD_SUCCEEDED : REBUILD_FAILED);
            }
        };
        // A daemon thread does not hold the process open, so process exit can cut a rebuild short.
        rebuildThread.setDaemon(true);
        rebuildThread.start();
        return true;
    }

    /**
     * Null until a rebuild of the current database is asked, then running, succeeded or failed.
     */
    public String getRebuildDatabaseStatus()
    {
        synchronized (mRebuildStatuses) {
            // The lookup uses the current data.dir, so after a change the status is null until a
            // rebuild of the new database is asked.
            return mRebuildStatuses.get(getDatabaseUrl());
        }
    }

    private void setRebuildStatus(String url, String status)
    {
        synchronized (mRebuildStatuses) {
            mRebuildStatuses.put(url, status);
        }
    }

    private boolean rebuild(String url, File dicomDir)
    {
        DebugManager.getDefault().printTrace("Rebuilding the local storage database from " + dicomDir);
        int instanceCount = 0;
        try (Connection connection = getConnection(url); Statement statement = connection.createStatement()) {
            // This runs in auto-commit mode before the per-series transactions. Once it succeeds
            // the old rows are gone, even if a later series fails and the status becomes failed.
            // Series merged before that failure stay stored.
            statement.executeUpdate(DELETE_ALL);
            for (File studyDir : listUidDirectories(dicomDir)) {
                for (File seriesDir : listUidDirectories(studyDir)) {
                    List<DicomStorageSaveItem> items = readSeries(seriesDir);
                    mergeItems(connection, items);
                    instanceCount += items.size();
                }
            }
        }
        catch (Throwable t) {
            DebugManager.getDefault().printException("Rebuilding the local storage database failed", t);
            return false;
        }
        DebugManager.getDefault().printTrace("Rebuilt the local storage database with " + instanceCount + " instances");
        return true;
    }

    private static File[] listUidDirectories(File dir)
    {
        // Only folders whose names isValidUid accepts are walked, and plain files are skipped.
        File[] dirs = dir.listFiles(file -> file.isDirectory() && DiskCleanThread.isValidUid(file.getName()));
        // listFiles returns null when dir cannot be listed, and that case is treated as empty.
        return dirs == null ? new File[0] : dirs;
    }

    /**
     * The rows of a series directory's .dcm files; a file that cannot be read is left out.
     */
    private static List<DicomStorageSaveItem> readSeries(File seriesDir)
    {
        List<DicomStorageSaveItem> items = new ArrayList<DicomStorageSaveItem>();
        // Only names ending in .dcm are read, so .dcm.new files and .png previews are left out.
        File[] files = seriesDir.listFiles(file -> file.isFile() && file.getName().endsWith(".dcm"));
        for (File file : files == null ? new File[0] : files) {
            try {
                items.add(createSaveItem(readHeader(file), file));
            }
            catch (IOException | DicomException e) {
                // An unreadable or UID-less file costs only its own row, and the rest of the
                // series is still stored.
                DebugManager.getDefault().printWarning("Rebuild leaves out " + file + ": " + e.getMessage());
            }
        }
        return items;
    }

    /**
     * The header of a Part 10 file, read up to its pixel data.
     */
    private static DicomObject readHeader(File file) throws IOException, DicomException
    {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            return new DicomReader().read(input, false);
        }
    }

    private static void mergeItems(Connection connection, List<DicomStorageSaveItem> items) throws SQLException
    {
        // Auto-commit is turned off so the batch commits as one unit, and the finally block turns
        // it back on for whatever the connection runs next.
        connection.setAutoCommit(false);
        try (PreparedStatement statement = connection.prepareStatement(MERGE_INSTANCE)) {
            for (DicomStorageSaveItem item : items) {
                statement.setString(1, item.getSopInstanceUid());
                statement.setString(2, item.getSeriesInstanceUid());
                statement.setString(3, item.getStudyInstanceUid());
                statement.setString(4, item.getPatientId());
                statement.setString(5, item.getAccessionNumber());
                statement.setString(6, item.getPacsKey());
                // The file was made absolute in createSaveItem, so the stored path starts with the
                // folder prefix that removeSeries builds.
                statement.setString(7, item.getFile().getPath());
                statement.addBatch();
            }
            // An empty list executes an empty batch and commits without changing anything.
            statement.executeBatch();
            connection.commit();
        }
        catch (SQLException e) {
            // The rollback drops every row of this list before the exception goes on to the
            // caller.
            connection.rollback();
            throw e;
        }
        finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * A connection to the database of the current data.dir, whose schema is applied on first use.
     * The database stays open until the process ends.
     */
    private Connection getConnection() throws SQLException
    {
        return getConnection(getDatabaseUrl());
    }

    private Connection getConnection(String url) throws SQLException
    {
        Connection connection = DriverManager.getConnection(url, "sa", "");
        // Holding the lock across applySchema keeps two threads from setting up one URL at once. A
        // URL is marked only after success, so a failed setup is tried again on the next
        // connection.
        synchronized (mInitializedUrls) {
            if (!mInitializedUrls.contains(url)) {
                try {
                    applySchema(connection);
                }
                catch (SQLException | IOException e) {
                    // The connection is closed here because the caller never receives it.
                    connection.close();
                    throw new SQLException("Unable to set up the local storage database " + url, e);
                }
                mInitializedUrls.add(url);
            }
        }
        return connection;
    }

    private static String getDatabaseUrl()
    {
        File databaseDir = DataDir.getInstance().getDatabaseDir();
        // DB_CLOSE_DELAY=-1 keeps the H2 database open until the JVM ends, instead of closing it
        // with its last connection. Example: data.dir /srv/data gives
        // jdbc:h2:file:/srv/data/database/dicomstorage;DB_CLOSE_DELAY=-1.
        return "jdbc:h2:file:" + new File(databaseDir, DATABASE_NAME).getAbsolutePath() + ";DB_CLOSE_DELAY=-1";
    }

    private static void applySchema(Connection connection) throws SQLException, IOException
    {
        String schema;
        try (InputStream input = DicomStorageRepository.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (input == null) {
                throw new IOException("Missing resource " + SCHEMA_RESOURCE);
            }
            schema = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement statement = connection.createStatement()) {
            // Whole lines starting with -- are dropped and the rest is split on ';'. A semicolon
            // inside a literal would therefore split a statement. The schema runs again on an
            // existing database in every new process, so its statements must succeed when the
            // tables already exist.
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                if (sql.trim().length() > 0) {
                    statement.execute(sql);
                }
            }
        }
    }
}
