/*
 * Saves incoming SOP instances into the local storage database in batches, one batch stream per
 * series directory. installNewSop builds an InternalStoreItem, records the SOP in the incoming
 * series tracker and queues it in the SeriesUpdateHandler for its series directory. Each handler
 * runs a repeating task on one shared Timer that drains its queue and passes it in batches of at
 * most 50 to updateLocalStorage. updateLocalStorage locks the series directory, renames each
 * received file to its SOP file, stores the renamed items, installs previews on success and sends
 * one add event per item. Handlers that stay idle past their expiry stop their task and are
 * dropped from the set.
 */
package com.syrobex.viewer.dicomscp;

import FileUtilities.DirectoryLock;
import FileUtilities.FileOperations;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;
import com.syrobex.viewer.dicomstorage.database.DicomStorageMapperException;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;
import com.syrobex.viewer.dicomstorage.database.DicomStorageSaveItem;
import com.syrobex.viewer.dicomstorage.event.AddSopInstanceEvent;
import com.syrobex.viewer.dicomstorage.event.DicomStorageSeriesError;
import com.syrobex.viewer.dicomstorage.preview.PreviewFileOperations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * Saves dicom items into the local storage database in batches to reduce the number of transactions and attempt to keep
 * all the sops of a given series together. This object is thread safe.
 **/
public class DicomStorageUpdater
{

	/**
	 * The only instance; the private constructor keeps callers on getInstance().
	 */
	private static final DicomStorageUpdater mLocalStorageUpdater = new DicomStorageUpdater();
	/**
	 * Static sink that sends each batch from saveInBatches to updateLocalStorage, shared by the
	 * timer tasks of every handler.
	 */
	private static final DicomStorageUpdateInterface DICOM_STORAGE = new DicomStorageUpdateInterface()
	{
		@Override
		public void save( List items )
		{
			updateLocalStorage( items );
		}
	};

	/**
	 * One Timer thread runs the tasks of all series handlers, so saves for different series run
	 * one after another, never at the same time.
	 */
	private static final Timer mDatabaseUpdateTimer = new Timer( "DicomStorageUpdaterTimer" ); // NOPMD

	/**
	 * Owns one SeriesUpdateHandler per series directory; its methods are synchronized because
	 * installNewSop can be called from several threads.
	 */
	private final SeriesHandlerSet mSeriesHandlerSet = new SeriesHandlerSet();

	/**
	 * The static save path reads this through getInstance(), so a tracker set with
	 * setIncomingSeriesTracker is the one that successful saves update.
	 */
	private IncomingSeriesTracker mIncomingSeriesTracker = new IncomingSeriesTracker();

	private DicomStorageUpdater()
	{
	}

	public static DicomStorageUpdater getInstance()
	{
		return mLocalStorageUpdater;
	}

	/**
	 * @param newDicomFile
	 *            The actual file object that contains the dicom data.
	 * @param previewLocation
	 *            The preview file, or the directory (the spool) that holds it as SOP.png.
	 * @throws DicomException
	 * @throws DicomStorageMapperException
	 */
	public void installNewSop( DicomObject dicomObject, File newDicomFile, File seriesDirectory, File previewLocation )
		throws DicomException, DicomStorageMapperException
	{
		// Built before anything is queued, so a DicomException here leaves the tracker and the
		// handlers unchanged.
		InternalStoreItem storeItem = getInternalStoreItem( dicomObject, newDicomFile, seriesDirectory, previewLocation );
		SeriesUpdateHandler seriesUpdateHandler = mSeriesHandlerSet.getSeriesHandler( seriesDirectory );
		// Tracked before it is queued, so a save on the timer cannot remove it before it is added.
		mIncomingSeriesTracker.addNewSop( storeItem.getAddSopInstanceEvent().getStudyInstanceUid(), storeItem
			.getAddSopInstanceEvent().getSeriesInstanceUid(), storeItem.getAddSopInstanceEvent().getSopInstanceUid() );
		seriesUpdateHandler.handleNewSopInstance( storeItem );
		// Runs on every install, so expired handlers are removed only when some series receives a
		// new SOP.
		mSeriesHandlerSet.cleanupSeriesHandlers();
	}

	/**
	 * Bundles the save item, the add event (source "DicomScp") and the resolved preview file for
	 * one SOP with its series directory.
	 */
	private InternalStoreItem getInternalStoreItem( DicomObject newDicomObject, File newDicomFile, File seriesDirectory,
		File previewLocation )
		throws DicomException
	{
		DicomStorageSaveItem saveItem = DicomStorageRepository.getDicomStorageSaveItem( newDicomObject, seriesDirectory );
		AddSopInstanceEvent dicomStorageEvent = DicomStorageUtilities.constructAddSopInstanceEvent( newDicomObject, "DicomScp" );
		File actualPreviewFile = PreviewFileOperations.getNewPreviewFile( newDicomObject, previewLocation );
		return new InternalStoreItem( dicomStorageEvent, saveItem, newDicomFile, actualPreviewFile, seriesDirectory );
	}

	/**
	 * Update the database and notify the client that the data has arrived
	 * 
	 * @param items
	 *            A list of InternalStoreItems of the same series directory
	 **/
	@SuppressWarnings("unchecked")
	static void updateLocalStorage( final List items )
	{
		// A null or empty batch does nothing and sends no events.
		if( items == null || items.isEmpty() )
		{
			return;
		}
		// The whole batch uses the first item's directory; callers pass items from one series
		// directory only.
		File seriesDirectory = ( (InternalStoreItem)items.get( 0 ) ).getSeriesDirectory();
		if( !seriesDirectory.exists() )
		{
			// A missing directory drops the batch: no database write, no error and no add events.
			DebugManager.getDefault()
				.printWarning( "Unable to update DicomStorage for unexisting series directory: " + seriesDirectory );
			return;
		}

		DirectoryLock seriesDirectoryLock = null;
		try
		{
			// A null lock is still processed; prepareForStorage then skips the direct rename and
			// uses the new-file name for every item.
			seriesDirectoryLock = DirectoryLock.tryLock( seriesDirectory, "DicomScp.installNewSeriesFiles" );
		}
		catch( IOException e )
		{
			DebugManager.getDefault().printException( "Problems trying to aquire series directory lock "
				+ seriesDirectory, e );
			// Failing to get the lock also returns before any add events are sent.
			return;
		}
		List storableItems;
		try
		{
			storableItems = DicomStorageUpdater.prepareForStorage( items, seriesDirectory, seriesDirectoryLock );
			saveIntoDatabase( seriesDirectory, storableItems );
		}
		catch( Throwable t )
		{
			// Any failure, including one from saveIntoDatabase, is reported as one series error
			// naming every item of the batch, even items already renamed.
			sendErrorToClient( items, t.getMessage() );
		}
		finally
		{
			if( seriesDirectoryLock != null )
			{
				seriesDirectoryLock.release();
			}
			// Add events go out for every item once the lock step has been passed, whether the
			// save worked or failed.
			sendAddSopInstanceEvents( items );
		}
	}

	/**
	 * Reports one series error built from the first item, with the SOP UIDs of all items as the
	 * affected list; nothing is sent for an empty list.
	 */
	private static void sendErrorToClient( List items, String details )
	{
		DicomStorageSeriesError dicomStorageSeriesError = null;

		List<String> affectedSopList = new ArrayList<String>();

		for( Iterator iter = items.iterator(); iter.hasNext(); )
		{
			InternalStoreItem storeItem = (InternalStoreItem)iter.next();

			String sopInstanceUID = storeItem.getAddSopInstanceEvent().getSopInstanceUid();

			if( dicomStorageSeriesError == null )
			{
				// we create it only if needed.
				dicomStorageSeriesError = DicomScpUtilities.getDicomStorageSeriesError( storeItem,
					"Error while saving SOPs. Details: " + details );
			}
			affectedSopList.add( sopInstanceUID );
		}

		if( dicomStorageSeriesError != null )
		{
			dicomStorageSeriesError.setAffectedSopList( affectedSopList );
			SignalThread.sendError( dicomStorageSeriesError );
		}
	}

	private static void saveIntoDatabase( File seriesDirectory, List storableItems )
	{
		// Starts true so that if storeItemList throws, the finally block still moves the stored
		// files to their new-file names.
		boolean renameDcmToDcmNew = true;
		// Copies the list because CollectionUtils.transform replaces elements in place; the copy
		// then holds DicomStorageSaveItems while storableItems keeps the InternalStoreItems.
		List<DicomStorageSaveItem> dicomStorageSaveItems = new ArrayList( storableItems );

		CollectionUtils.transform( dicomStorageSaveItems, new Transformer()
		{
			@Override
			public Object transform( Object input )
			{
				return ( (InternalStoreItem)input ).getSaveItem();
			}
		} );

		try
		{
			DicomStorageRepository storage = DicomStorageRepository.getInstance();
			// A true result from storeItemList marks success; false or an exception leads to the
			// rename branch.
			renameDcmToDcmNew = !storage.storeItemList( dicomStorageSaveItems, seriesDirectory );
		}
		finally
		{
			if( renameDcmToDcmNew )
			{
				renameDcmToDcmDotNew( seriesDirectory, storableItems );
			}
			else
			{
				// Only on success are the SOPs untracked and their previews installed.
				removeSopsFromIncomingSeriesTracker( storableItems );
				List<PreviewFileOperations.PreviewInstallItem> previewItems = createPreviewInstallItemList( storableItems );
				PreviewFileOperations.installPreviewFiles( seriesDirectory, previewItems );
			}
		}
	}

	private static List<PreviewFileOperations.PreviewInstallItem> createPreviewInstallItemList(
		List<InternalStoreItem> storableItems )
	{
		List<PreviewFileOperations.PreviewInstallItem> itemsToInstall =
			new ArrayList<PreviewFileOperations.PreviewInstallItem>();
		for( InternalStoreItem item : storableItems )
		{
			// Items without a preview file are skipped rather than installed.
			File previewFile = item.getPreviewFile();
			if( previewFile == null )
			{
				continue;
			}
			String sopInstanceUID = item.getAddSopInstanceEvent().getSopInstanceUid();
			itemsToInstall.add( new PreviewFileOperations.PreviewInstallItem( sopInstanceUID, previewFile ) );
		}

		return itemsToInstall;
	}

	/**
	 * Only the last item's series UID is passed, so every item is taken to share one series; an
	 * empty list returns before the tracker is touched.
	 */
	private static void removeSopsFromIncomingSeriesTracker( List<InternalStoreItem> storableItems )
	{
		if( storableItems.isEmpty() )
		{
			return;
		}
		Set<String> sopInstanceUids = new HashSet<String>();
		String seriesInstanceUid = null;
		for( InternalStoreItem item : storableItems )
		{
			seriesInstanceUid = item.getAddSopInstanceEvent().getSeriesInstanceUid();

			sopInstanceUids.add( item.getAddSopInstanceEvent().getSopInstanceUid() );
		}
		DicomStorageUpdater.getInstance().getIncomingSeriesTracker()
			.removeSopsForSeries( seriesInstanceUid, sopInstanceUids );
	}

	IncomingSeriesTracker getIncomingSeriesTracker()
	{
		return mIncomingSeriesTracker;
	}

	void setIncomingSeriesTracker( IncomingSeriesTracker incomingSeriesTracker )
	{
		mIncomingSeriesTracker = incomingSeriesTracker;
	}

	/**
	 * Used after a failed store: each SOP file is moved to its new-file name, and a missing file
	 * or failed rename is only logged.
	 */
	private static void renameDcmToDcmDotNew( File seriesDirectory, List dicomStorageItems )
	{
		for( Iterator iter = dicomStorageItems.iterator(); iter.hasNext(); )
		{
			InternalStoreItem storeItem = (InternalStoreItem)iter.next();

			String sopInstanceUID = storeItem.getAddSopInstanceEvent().getSopInstanceUid();

			File originalSopInstance = DicomFileOperations.getSopInstanceFile( seriesDirectory, sopInstanceUID );
			File newSopInstanceFile = DicomFileOperations.getNewSopInstanceFile( seriesDirectory, sopInstanceUID );

			if( !originalSopInstance.exists() || !FileOperations.forceRename( originalSopInstance, newSopInstanceFile ) )
			{
				DebugManager.getDefault().printError(
					"Cannot rename " + originalSopInstance + " to " + newSopInstanceFile );
			}
		}
	}

	/**
	 * Returns only the items whose received file was moved straight to its SOP file name. Example:
	 * items A and B with a lock, A renames and B does not; A is returned, B is moved to its
	 * new-file name with a RenameRequest scheduled, and if that move also fails B is listed in the
	 * series error.
	 */
	private static List prepareForStorage( List storeItems, File seriesDirectory, DirectoryLock lock )
	{
		List storableItems = new ArrayList();

		DicomStorageSeriesError dicomStorageSeriesError = null;
		List<String> badSopList = new ArrayList<String>();
		for( Iterator iter = storeItems.iterator(); iter.hasNext(); )
		{
			InternalStoreItem storeItem = (InternalStoreItem)iter.next();

			File newDicomFile = storeItem.getDicomFile();
			AddSopInstanceEvent event = storeItem.getAddSopInstanceEvent();
			String studyInstanceUID = event.getStudyInstanceUid();
			String seriesInstanceUID = event.getSeriesInstanceUid();
			String sopInstanceUID = event.getSopInstanceUid();
			File newSopInstanceFile = DicomFileOperations.getSopInstanceFile( seriesDirectory, sopInstanceUID );

			// Needs the directory lock; without it no item is returned and none reaches the
			// database.
			if( lock != null && FileOperations.forceRename( newDicomFile, newSopInstanceFile ) )
			{
				storableItems.add( storeItem ); // so only the renamed ones get put into the database
				continue;
			}
			newSopInstanceFile = DicomFileOperations.getNewSopInstanceFile( seriesDirectory, sopInstanceUID );
			// A file already at its new-file name counts as moved and needs no rename.
			if( newDicomFile.equals( newSopInstanceFile )
				|| FileOperations.forceRename( newDicomFile, newSopInstanceFile ) )
			{
				RenameRequest renameRequest = new RenameRequest( studyInstanceUID, seriesInstanceUID );
				// The background scheduler retries the move for the study and series after the
				// request's retry period.
				DicomScp.getBackgroundTaskScheduler().schedule( renameRequest, renameRequest.getRetryPeriod() );
			}
			else
			{
				DebugManager.getDefault()
					.printError( "Cannot rename file " + newDicomFile + " to " + newSopInstanceFile );

				// One error per batch, built from the first failing item, lists every SOP that
				// could not be moved.
				if( dicomStorageSeriesError == null )
				{
					// we create it only if needed
					dicomStorageSeriesError = DicomScpUtilities.getDicomStorageSeriesError( storeItem,
						"Cannot rename file " + newDicomFile + " to " + newSopInstanceFile );
				}
				badSopList.add( sopInstanceUID );
			}
		}
		if( dicomStorageSeriesError != null )
		{
			dicomStorageSeriesError.setAffectedSopList( badSopList );
			SignalThread.sendError( dicomStorageSeriesError );
		}
		return storableItems;
	}

	/**
	 * Sends each item's add event in list order.
	 */
	private static void sendAddSopInstanceEvents( List items )
	{
		for( Iterator iter = items.iterator(); iter.hasNext(); )
		{
			InternalStoreItem storeItem = (InternalStoreItem)iter.next();

			SignalThread.sendEvent( storeItem.getAddSopInstanceEvent() );
		}
	}

	/**
	 * Splits items into consecutive sublist views of at most MAX_UPDATE_ITEMS. Example: 120 items
	 * give saves of [0,50), [50,100) and [100,120); an empty list saves nothing.
	 */
	static void saveInBatches( List items, DicomStorageUpdateInterface dicomStorage )
	{
		int itemListLength = items.size();
		for( int currentIndex = 0; currentIndex < itemListLength; )
		{
			int remaining = itemListLength - currentIndex;
			int length = Math.min( SeriesUpdateHandler.MAX_UPDATE_ITEMS, remaining );

			currentIndex += length;

			List sublist = items.subList( currentIndex - length, currentIndex );

			dicomStorage.save( sublist );
		}
	}

	private static class SeriesHandlerSet
	{
		/*
		 * Map of Key: File of the series directory. Value: The event handler that handles insert time for
		 * dicom storage.
		 */
		private final Map mSeriesUpdateHandlerMap = new HashMap();

		@SuppressWarnings("unchecked")
		private synchronized SeriesUpdateHandler getSeriesHandler( File seriesDirectory )
		{
			// Keys compare by File equality, so the same directory path always maps to the same
			// handler.
			if( !mSeriesUpdateHandlerMap.containsKey( seriesDirectory ) )
			{
				mSeriesUpdateHandlerMap.put( seriesDirectory, new SeriesUpdateHandler() );
			}

			return (SeriesUpdateHandler)mSeriesUpdateHandlerMap.get( seriesDirectory );
		}

		/**
		 * Drops handlers with no add for more than EXPIRY_DELTA; a new SOP for that directory then
		 * gets a fresh handler.
		 */
		private synchronized void cleanupSeriesHandlers()
		{
			for( Iterator iterator = mSeriesUpdateHandlerMap.entrySet().iterator(); iterator.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				SeriesUpdateHandler handler = (SeriesUpdateHandler)entry.getValue();
				if( handler.isExpired() )
				{
					iterator.remove();
				}
			}
		}
	}

	private static class SeriesUpdateHandler
	{

		/**
		 * Each task runs 50 ms after scheduling and then 500 ms after the previous run ends.
		 */
		private static final int UPDATE_INTERVAL = 500;
		private static final int INITIAL_DELAY = 50;
		/*
		 * EXPIRY_DELTA is 19x the update interval.
		 */
		private static final long EXPIRY_DELTA = 19 * UPDATE_INTERVAL;
		/**
		 * Upper bound on the items in one updateLocalStorage call.
		 */
		private static final int MAX_UPDATE_ITEMS = 50;

		/**
		 * Keyed by SOP instance UID, so a SOP received again before the next tick replaces its
		 * pending item.
		 */
		private final Map mWorkItems = new HashMap();
		/**
		 * Kept so checkForFinish can cancel the task that is running.
		 */
		private volatile TimerTask mCurrentTimerTask;
		private volatile boolean mIsTimerTaskScheduled = false;
		private volatile long mLastAddTime;

		/**
		 * Expired means no add for more than 19 * 500 = 9500 ms.
		 */
		public boolean isExpired()
		{
			return ( System.currentTimeMillis() - mLastAddTime ) > EXPIRY_DELTA;
		}

		public void handleNewSopInstance( InternalStoreItem storeItem )
		{
			// The item is queued before the task is scheduled, so the first run already finds it.
			addNewSopItem( storeItem );
			scheduleTimerTaskIfNeeded();
		}

		private synchronized void addNewSopItem( InternalStoreItem storeItem )
		{
			mLastAddTime = System.currentTimeMillis();
			mWorkItems.put( storeItem.getAddSopInstanceEvent().getSopInstanceUid(), storeItem );
		}

		private void saveCurrentList()
		{
			List currentWorkItemList = getWorkItemList();
			if( currentWorkItemList.isEmpty() )
			{
				// Expiry is checked outside the lock; checkForFinish checks the queue again under
				// the lock before stopping.
				checkForFinish( isExpired() );
				return;
			}
			saveInBatches( currentWorkItemList, DICOM_STORAGE );

		}

		private synchronized void checkForFinish( boolean expired )
		{
			// A SOP added since the tick found no work keeps the timer, which is still scheduled for it.
			if( !expired || !mWorkItems.isEmpty() )
			{
				return;
			}

			// Cancelling and clearing the flag lets the next handleNewSopInstance schedule a fresh
			// task.
			mCurrentTimerTask.cancel();
			mIsTimerTaskScheduled = false;
		}

		@SuppressWarnings("unchecked")
		private synchronized List getWorkItemList()
		{
			// Copying and clearing in one synchronized step sends items added during a save to the
			// next run, never losing or repeating them.
			ArrayList workItemList = new ArrayList( mWorkItems.values() );
			mWorkItems.clear();
			return workItemList;
		}

		private synchronized void scheduleTimerTaskIfNeeded()
		{
			// At most one repeating task per handler, however many SOPs arrive.
			if( mIsTimerTaskScheduled )
			{
				return;
			}
			mIsTimerTaskScheduled = true;

			mCurrentTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						saveCurrentList();
					}
					catch( Throwable e )
					{
						DebugManager.getDefault().printException( "Unable to update local storage", e );
					}
				}
			};

			// Timer.schedule with a period runs at a fixed delay, so a slow save pushes back the
			// next run instead of stacking runs.
			mDatabaseUpdateTimer.schedule( mCurrentTimerTask, INITIAL_DELAY, UPDATE_INTERVAL );
		}
	}

	/**
	 * Holds one received SOP between install and save; all fields are final and set once.
	 */
	static class InternalStoreItem
	{
		private final AddSopInstanceEvent mAddSopInstanceEvent;
		private final File mDicomFile;
		/**
		 * May be null, in which case no preview is installed for this SOP.
		 */
		private final File mPreviewFile;
		private final File mSeriesDirectory;
		private final DicomStorageSaveItem mSaveItem;

		InternalStoreItem( AddSopInstanceEvent addSopInstanceEvent, DicomStorageSaveItem saveItem, File dicomFile,
			File previewFile, File seriesDirectory )
		{
			mAddSopInstanceEvent = addSopInstanceEvent;
			mSaveItem = saveItem;
			mDicomFile = dicomFile;
			mPreviewFile = previewFile;
			mSeriesDirectory = seriesDirectory;
		}

		AddSopInstanceEvent getAddSopInstanceEvent()
		{
			return mAddSopInstanceEvent;
		}

		private File getDicomFile()
		{
			return mDicomFile;
		}

		private File getPreviewFile()
		{
			return mPreviewFile;
		}

		private File getSeriesDirectory()
		{
			return mSeriesDirectory;
		}

		DicomStorageSaveItem getSaveItem()
		{
			return mSaveItem;
		}
	}

	/**
	 * saveInBatches takes its sink as a parameter, so any implementation of this interface can
	 * receive the batches.
	 */
	static interface DicomStorageUpdateInterface
	{
		void save( List items );
	}
}
