/*
 * Background thread that holds shared read locks on the service's uninstaller executable and its
 * wrapper.conf. About every five seconds it checks whether either of the two viewer files still
 * exists in the viewer directory. Once both are gone, it runs the uninstaller from a temporary
 * location, provided the executable exists, and then ends. Each Throwable counts as a failed
 * attempt, and on the fourth failure the thread sends a one-time major notification and exits.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class UninstallMonitorThread extends Thread {

	private static final String VIEWER_JAR = "Viewer.jar";
	private static final String ICVIEWER_LAUNCH_OCX = "ICViewerLaunch.ocx";
	private static final long SLEEP_TIME_MILLIS = 5000;

	private File mViewerJarFile;
	private File mICViewerLaunchOcxFile;
	private File mDicomServiceUninstallExeFile;
	private int mUninstallRetryCount;
	/**
	 * These stay open for the thread's lifetime because closing a file's channel releases its
	 * lock.
	 */
	private RandomAccessFile mDicomServiceUninstallExe;
	private RandomAccessFile mWrapperConf;

	private static final int MAX_UNINSTALL_RETRY_COUNT = 4;

	public UninstallMonitorThread() {
		super("UninstallMonitorThread");
		File cViewerDirectory = DicomStorageUtilities.getCViewerDirectory();
		mViewerJarFile = new File(cViewerDirectory, VIEWER_JAR);
		mICViewerLaunchOcxFile = new File(cViewerDirectory, ICVIEWER_LAUNCH_OCX);
		mDicomServiceUninstallExeFile = new File(DicomScp.getInstallationDirectory(),
				"DicomServiceUninstall.exe");
		mUninstallRetryCount = 0;
	}

	@Override
	public void run() {
		// Loops until an uninstall is triggered or the retry limit is reached.
		while (true) {
			try {
				lockUninstallFiles();

				if (!viewerPresent()) {
					DebugManager.getDefault().printTrace(
							"Files " + mViewerJarFile
							+ " and " + mICViewerLaunchOcxFile
							+ " are missing. Attempting uninstall.");
					triggerUninstall();
					return;
				}
			} catch (Throwable e) {
				DebugManager.getDefault().printException(
						"Error occurred in UninstallMonitorThread: " + e.toString(), e);

				// The count is never reset after a successful pass, so four failures at any point
				// in the thread's life end it.
				mUninstallRetryCount++;
				if (mUninstallRetryCount >= MAX_UNINSTALL_RETRY_COUNT) {

					DicomScp.notifyMajorOnlyOnce(
							"Attempted to uninstall " + mUninstallRetryCount + " times. Giving up.",
							e,
							"DICOM_SCP_11");
					return;
				}
			} finally {
				try {
					// The sleep sits in finally, so it also runs before the return statements
					// above and delays the thread's exit by five seconds.
					sleep(SLEEP_TIME_MILLIS);
				} catch (InterruptedException e) {
					// Fine. Just check to see if the viewer is still present.
				}
			}
		}
	}

	// Locks these two files so that they cannot be deleted.
	private void lockUninstallFiles() {
		// A field that stays null after a failed lock makes the next pass try again.
		if (mDicomServiceUninstallExe == null) {
			mDicomServiceUninstallExe = lockFile(mDicomServiceUninstallExeFile);
		}
		if (mWrapperConf == null) {
			mWrapperConf = lockFile(new File(DicomScp.getInstallationDirectory(), "wrapper.conf"));
		}
	}

	private RandomAccessFile lockFile(File file) {
		try {
			RandomAccessFile lockedFile = new RandomAccessFile(file, "r");
			// tryLock returns null instead of blocking when another holder prevents the lock, and
			// a shared lock is used because the file is opened read-only.
			FileLock fileLock = lockedFile.getChannel().tryLock(0, Long.MAX_VALUE, true);
			if (fileLock != null && fileLock.isValid()) {
				return lockedFile;
			} else {
				DebugManager.getDefault().printError("Unable to lock file " + file);
				lockedFile.close();
				return null;
			}
		} catch (IOException e) {
			DebugManager.getDefault().printException(
					getClass().getName() + ": Error locking file: " + e.toString(), e);
			return null;
		}
	}

	private boolean viewerPresent() {
		// The viewer counts as present while either file exists, so uninstall starts only when
		// both are missing.
		return mViewerJarFile.exists() || mICViewerLaunchOcxFile.exists();
	}

	private void triggerUninstall() throws IOException {
		if (!mDicomServiceUninstallExeFile.exists()) {
			DebugManager.getDefault().printTrace(
					getClass().getName() + ": " + mDicomServiceUninstallExeFile + " not found. Not performing uninstall.");
			return;
		}

		// The installation directory is passed to the uninstaller as its single argument.
		DicomScp.runFromTemporaryLocation(
				DicomScp.getInstallationDirectory(),
				"DicomServiceUninstall.exe",
				new String[]{DicomScp.getInstallationDirectory().getAbsolutePath()});
	}
}
