/*
 * Installs and keeps current a local store of documents, each tracked by an integer id whose
 * status lives in an in-memory map saved through LocalPersistence under "doclist". A first install
 * copies bundled zip archives and dictionaries out of the app assets, unzips each archive into the
 * work directory and prepares it with LibPlist routines on a worker pool, posting percentage
 * progress on the EventBus. Later updates ask the document store which ids changed, mark them
 * OUTDATED, and downloadDocument fetches each one with a resumable HTTP POST, rebuilds it in the
 * temp directory and swaps it into the work directory while holding updateLock. Every status
 * change goes through setDocumentStatus, which posts a DocEvent; callers then call
 * saveDocsStatuses to persist it. init must run before anything that persists or reads
 * preferences, and setDirectories must run before any install or download, because both use the
 * fields they set.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import garant.ru.LibPlist;
import garant.ru.cloudserviceapi.CloudServiceApi;
import garant.ru.event.DocEvent;
import garant.ru.event.DocEventProgress;
import garant.ru.event.DocsInstallEventProgress;
import garant.ru.exception.FileStorageException;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtDocument;
import garant.ru.object.RecentObject;
import garant.ru.services.DownloadService;
import garant.ru.utils.FileUtilsExt;
import garant.ru.utils.LocalPersistence;
import garant.ru.utils.NetworkThreadControl;
import garant.ru.web.HttpStatisticsClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import utils.reznic.net.Utils;

/**
 * Process-wide singleton reached through getInstance. Public state-changing methods that touch the
 * status map are synchronized on this instance, while the long install and download routines run
 * unsynchronized on caller or pool threads and go through those methods.
 */
public class DocumentUpdater
{
	private static final String TAG = DocumentUpdater.class.getName();

	/**
	 * Set by init. Persistence, preferences and service starts all read it;
	 * isCloudServiceReachable reports false while it is still null.
	 */
	private Context context = null;

	/**
	 * Built as APP_PATH + "DocumentsBin/", so it ends with a slash; downloadDocument appends a
	 * document id directly to it, and other code adds an extra "/".
	 */
	public String workDocsDirectory;
	/**
	 * Asset folder of zipped documents, reused as a folder name under APP_PATH where those assets
	 * are copied during install.
	 */
	private String bundleArchivedDocsDirectory;
	/**
	 * Staging area where downloadDocument saves, unzips and prepares a document before renaming
	 * its folder into workDocsDirectory.
	 */
	public String tempDocsDirectory;
	/**
	 * Asset folder of dictionaries, copied to APP_PATH + "Dicts/" during install;
	 * getDictsDirectory returns that copy.
	 */
	private String bundleDictsDirectory;

	/**
	 * Preferences file holding the server timestamp that getUpdatedDocsRequest sends, so each poll
	 * asks only for changes since the last answer.
	 */
	private static final String PREFS_NAME = "DocumentUpdaterPrefs";
	/**
	 * Stored as a string and placed unquoted into the JSON request; resetTimestamp writes "0".
	 */
	private static final String PREFS_TIMESTAMP_KEY = "DocumentUpdaterPrefs.timestamp";

	/**
	 * Held in downloadDocument only while the old work folder is deleted and the prepared one
	 * renamed in; lockUpdate and unlockUpdate let other code hold the same lock while it reads a
	 * work folder.
	 */
	private Lock updateLock = new ReentrantLock();
	/**
	 * Read by getUpdatedDocs only when it is about to queue a poll; a poll already queued still
	 * runs.
	 */
	public AtomicBoolean updateDisabled = new AtomicBoolean(false);

	/**
	 * Status kept per document id; getStatusCode exposes a fixed integer for each value.
	 */
	public enum DocumentStatus
	{
		INSTALL(0),
		INSTALL_ERROR(1),
		ACTUAL(2),
		ACTUAL_NOT_OPENED(3),
		OUTDATED(4),
		IN_UPDATE(5),
		UPDATE_ERROR(6),
		UNEXIST(7);

		private int statusCode;

		DocumentStatus(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public int getStatusCode() { return statusCode; }

		/**
		 * Readable means a prepared copy exists on disk: every status except INSTALL,
		 * INSTALL_ERROR and UNEXIST.
		 */
		public static boolean isReadable(DocumentStatus docStatus) { return docStatus == ACTUAL || docStatus == ACTUAL_NOT_OPENED || docStatus == OUTDATED || docStatus == IN_UPDATE || docStatus == UPDATE_ERROR; }
		/**
		 * Only OUTDATED and UPDATE_ERROR qualify; getDocsForUpdate and setUpdatedStatusIfNeed use
		 * this test to choose what to download.
		 */
		public static boolean isUpdatable(DocumentStatus docStatus) { return docStatus == OUTDATED || docStatus == UPDATE_ERROR; }
		/**
		 * Excludes IN_UPDATE, so a server report for a document already downloading does not flip
		 * it back to OUTDATED, and excludes the install states and UNEXIST.
		 */
		public static boolean isOutdatable(DocumentStatus docStatus) { return docStatus == ACTUAL || docStatus == ACTUAL_NOT_OPENED || docStatus == OUTDATED || docStatus == UPDATE_ERROR; }
	}

	/**
	 * Document id to status. An id absent from the map reads as UNEXIST. loadDocsStatuses may swap
	 * in a whole new map read from disk.
	 */
	private Map<Integer, DocumentStatus> mDocsList = new HashMap<Integer, DocumentStatus>();
	/**
	 * Ids fully prepared during a bundle install, saved per version as "installedDocs" + version
	 * so a repeated install of that version skips them.
	 */
	private Set<Integer> mSuccessfullyInstaledDocsList = new HashSet<Integer>();

	private static DocumentUpdater instance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DocumentUpdater getInstance()
	{
		if (instance == null)
			instance = new DocumentUpdater();
		return instance;
	}

	/**
	 * Attempt limit for downloadDocument; when its retryCount reaches this value the download ends
	 * with UPDATE_ERROR.
	 */
	private static final int MAX_TRY_COUNT = 20;

	/**
	 * Last install percentage posted, in the 0 to 100 range used by postInstallProgress, read by
	 * getInstallProgress.
	 */
	private int mProgress;

	/**
	 * Five-thread pool that runs the background polls queued by getUpdatedDocs.
	 */
	private ThreadPoolExecutor mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
	/**
	 * Gate for network work: onPause and onResume toggle pausing, and connectivity changes toggle
	 * connected; download and poll loops wait on it before each request.
	 */
	private NetworkThreadControl mBackgroundConnectionLock = new NetworkThreadControl();

	/**
	 * Only stores the context; it must be called before any method that persists statuses, reads
	 * preferences or starts services.
	 */
	public void init(Context context)
	{
		Log.d(TAG, "init");

		try
		{
			this.context = context;
		}
		catch (Exception e)
		{
			Utils.LOG.e(this.getClass(), e, e.getMessage());
		}
	}

	/**
	 * Calls only setDirectories; statuses are loaded separately by validateDocsStatuses or
	 * loadDocsStatuses. An exception is logged, leaving the directory fields unset.
	 */
	public void InitializeDirsAndStatuses()
	{
		try
		{
				this.setDirectories();
		}
		catch (Exception e)
		{
			Utils.LOG.e(this.getClass(), e, e.getMessage());
		}
	}

	public void onPause()
	{
		this.mBackgroundConnectionLock.pause();
	}

	public void onResume()
	{
		this.mBackgroundConnectionLock.resume();
	}

	/**
	 * Feeds the current reachability into the connection gate so waiting loops resume or keep
	 * blocking.
	 */
	public void onNetworkStateChanched()
	{
		if (isCloudServiceReachable(this.context))
			this.mBackgroundConnectionLock.onConnected();
		else
			this.mBackgroundConnectionLock.onDisconnected();
	}

	/**
	 * APP_PATH from DBManager must already be valid; both working folders are created if absent,
	 * while the two bundle names are relative asset folder names.
	 */
	public void setDirectories()
	{

			this.workDocsDirectory = DBManager.getInstance().APP_PATH + "DocumentsBin/";
			FileUtilsExt.createFolder(this.workDocsDirectory);

			this.tempDocsDirectory = DBManager.getInstance().APP_PATH + "DocumentsTemp/";
			FileUtilsExt.createFolder(this.tempDocsDirectory);

		bundleArchivedDocsDirectory = "ArchivedDocs";
		bundleDictsDirectory = "Dicts";

	}

	public String getDictsDirectory()
	{
		return DBManager.getInstance().APP_PATH + bundleDictsDirectory + "/";
	}

	/**
	 * Meant for start-up: a document left IN_UPDATE by an interrupted run becomes UPDATE_ERROR so
	 * it counts as updatable again. The value is changed through the entry, so no DocEvent is
	 * posted, and the result is then saved.
	 */
	public synchronized void validateDocsStatuses()
	{
		try
		{
			Utils.LOG.d(this.getClass(), "Start validateDocsStatuses");
			// Replaces the in-memory map with the saved one when a file exists.
			this.loadDocsStatuses();
			for (Map.Entry<Integer, DocumentStatus> entry : this.mDocsList.entrySet())
			{
				if (entry.getValue() == DocumentStatus.IN_UPDATE)
					entry.setValue(DocumentStatus.UPDATE_ERROR);
			}
			this.saveDocsStatuses();
			Utils.LOG.d(this.getClass(), "Stop validateDocsStatuses");
		}
		catch (Exception e)
		{
			Utils.LOG.e(this.getClass(), e, e.getMessage());
		}
	}

	public synchronized long getDocsCountWithStatus(DocumentStatus status)
	{
		long count = 0;

		for (Map.Entry<Integer, DocumentStatus> entry : this.mDocsList.entrySet())
		{
			if (entry.getValue() == status)
				count++;
		}

		return count;
	}

	/**
	 * The first 15 percent belongs to the copy stage and the remaining 85 is shared by ACTUAL
	 * documents, e.g. 10 ACTUAL of 40 gives 15 + 10 * 85 / 40 = 36.25, posted as 36.
	 */
	public synchronized void postInstallProgressForDocsCount(int totalDocsCount)
	{
		Float progress = Float.valueOf(15.0f + getDocsCountWithStatus(DocumentUpdater.DocumentStatus.ACTUAL) * 85.0f / totalDocsCount);
		postInstallProgress(progress.intValue());
	}

	/**
	 * Returns a map from status to count; statuses held by no document are absent rather than
	 * zero.
	 */
	public synchronized Map getStatusesCount()
	{
		Map<DocumentStatus, Long> statusesToCount = new HashMap<DocumentStatus, Long>();

		for (Map.Entry<Integer, DocumentStatus> entry : this.mDocsList.entrySet())
		{
			DocumentStatus status = entry.getValue();

			if (statusesToCount.containsKey(status))
			{
				Long count = statusesToCount.get(status);
				count += Long.valueOf(1);
				statusesToCount.put(status, count);
			}
			else
			{
				statusesToCount.put(status, Long.valueOf(1));
			}
		}

		return statusesToCount;
	}

	/**
	 * Changes only memory and posts a DocEvent whose payload maps the id to its new status;
	 * callers persist with saveDocsStatuses.
	 */
	public synchronized void setDocumentStatus(Integer docId, DocumentStatus status)
	{
		this.mDocsList.put(docId, status);

		Map userData = new HashMap();
		userData.put(docId, status);

		EventBus.getDefault().post(new DocEvent(userData));
	}

	/**
	 * Posts download progress without touching the map; the payload carries "key" with the id, the
	 * id mapped to IN_UPDATE, and "progress" as a fraction between 0 and 1.
	 */
	public void postDocumentProgress(Integer docId, Float progress)
	{
		Map userData = new HashMap();
		userData.put("key", docId);
		userData.put(docId, DocumentStatus.IN_UPDATE);
		userData.put("progress", progress);
		EventBus.getDefault().post(new DocEventProgress(userData));
	}

	public synchronized int getInstallProgress()
	{
		return this.mProgress;
	}

	private synchronized void setInstallProgress(Integer progress)
	{
		this.mProgress = progress.intValue();
	}

	/**
	 * Stores the value for getInstallProgress and posts it in a DocsInstallEventProgress under
	 * "progress".
	 */
	private void postInstallProgress(Integer progress)
	{
		this.setInstallProgress(progress);

		Map userData = new HashMap();
		userData.put("progress", progress);
		EventBus.getDefault().post(new DocsInstallEventProgress(userData));
	}

	/**
	 * Check and set happen under the instance monitor, so only one of two concurrent callers sees
	 * true for an OUTDATED or UPDATE_ERROR document. The change is not persisted here.
	 */
	public synchronized boolean setUpdatedStatusIfNeed(Integer docId)
	{
		DocumentStatus status = this.getDocumentStatus(docId);

		if (DocumentStatus.isUpdatable(status))
		{
			this.setDocumentStatus(docId, DocumentStatus.IN_UPDATE);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true and marks OUTDATED only for ACTUAL, ACTUAL_NOT_OPENED, OUTDATED or
	 * UPDATE_ERROR; the change is not persisted here.
	 */
	public synchronized boolean setOutdatedStatusIfNeed(Integer docId)
	{
		DocumentStatus status = this.getDocumentStatus(docId);

		if (DocumentStatus.isOutdatable(status))
		{
			this.setDocumentStatus(docId, DocumentStatus.OUTDATED);
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized DocumentStatus getDocumentStatus(Integer docId)
	{
		// Unknown ids report UNEXIST instead of null, so callers can compare without null checks.
		return this.mDocsList.containsKey(docId) ? this.mDocsList.get(docId) : DocumentStatus.UNEXIST;
	}

	/**
	 * Returns a new list of ids whose status is OUTDATED or UPDATE_ERROR, taken while holding the
	 * monitor.
	 */
	public synchronized List<Integer> getDocsForUpdate()
	{
		List<Integer> docsForUpdate = new LinkedList<Integer>();

		for (Map.Entry<Integer, DocumentStatus> entry : this.mDocsList.entrySet())
		{
			if (DocumentStatus.isUpdatable(entry.getValue()))
				docsForUpdate.add(entry.getKey());
		}

		return docsForUpdate;
	}

	public synchronized Set<Integer> getDocsList()
	{
		// The key set of a HashMap is a live view, so later status changes show through it and
		// removing from it removes map entries.
		return this.mDocsList == null ? new HashSet<Integer>() : this.mDocsList.keySet();
	}

	/**
	 * Clears every status and immediately writes the empty map, so a restart after this point sees
	 * no documents.
	 */
	public synchronized void removeAllDocsStatuses()
	{
		Utils.LOG.d(this.getClass(), "Start removeAllDocsStatuses");
		this.mDocsList.clear();
		LocalPersistence.witeObjectToFile(this.context, this.mDocsList, "doclist");
		Utils.LOG.d(this.getClass(), "Stop removeAllDocsStatuses");
	}

	public synchronized void saveDocsStatuses()
	{
		LocalPersistence.witeObjectToFile(this.context, this.mDocsList, "doclist");
	}

	@SuppressWarnings("unchecked")
	public synchronized void loadDocsStatuses()
	{
		Utils.LOG.d(this.getClass(), "Start loadDocsStatuses");

		// When no saved file is returned the current map is kept unchanged.
		Map doclist = (Map) LocalPersistence.readObjectFromFile(this.context, "doclist");

		if (doclist != null)
			this.mDocsList = doclist;

		Utils.LOG.d(this.getClass(), "Stop loadDocsStatuses");
	}

	/**
	 * Loads the per-version set of finished ids; without a saved set the current set is kept.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void loadInstalledDocsForVersion(int version)
	{
		Set installedDocslist = (Set) LocalPersistence.readObjectFromFile(this.context, "installedDocs" + version);

		if (installedDocslist != null)
			this.mSuccessfullyInstaledDocsList = installedDocslist;
	}

	public synchronized void saveInstalledDocsForVersion(int version)
	{
		LocalPersistence.witeObjectToFile(this.context, this.mSuccessfullyInstaledDocsList, "installedDocs" + version);
	}

	/**
	 * Saves after every addition so that an interrupted install keeps every document finished so
	 * far.
	 */
	public synchronized void addDocToInstalledList(Integer doc, int version)
	{
		this.mSuccessfullyInstaledDocsList.add(doc);
		this.saveInstalledDocsForVersion(version);
	}

	public synchronized int installedDocsCount()
	{
		return mSuccessfullyInstaledDocsList == null ? 0 : mSuccessfullyInstaledDocsList.size();
	}

	public synchronized boolean isDocInstalled(Integer doc)
	{
		return mSuccessfullyInstaledDocsList != null ? mSuccessfullyInstaledDocsList.contains(doc) : false;
	}

	/**
	 * Reentrant lock: each lockUpdate needs a matching unlockUpdate on the same thread, as
	 * downloadDocument does in a finally block.
	 */
	public void lockUpdate()
	{
		updateLock.lock();
	}

	public void unlockUpdate()
	{
		updateLock.unlock();
	}


	/**
	 * Sums available() of each asset stream in the folder as its size. A missing or empty folder
	 * raises IOException, which is swallowed, so the result is 0; a failure partway returns the
	 * sum reached so far.
	 */
	private long calculateSizeOfZipDocs(Context context, String bundleArchivedDocsDirectory)
	{
		AssetManager assManager = context.getAssets();
		long totalDocsSize = 0;

		try
		{
			String files[] = assManager.list(bundleArchivedDocsDirectory);
			if (files == null || files.length == 0)
			{
				throw new IOException();
			}
			for (String assetName : files)
			{
				InputStream istr = assManager.open(bundleArchivedDocsDirectory + "/" + assetName);
				long size = istr.available();
				istr.close();
				totalDocsSize += size;
			}
		}
		catch (IOException e)
		{
		}
		return totalDocsSize;
	}

	/**
	 * Estimates space needed to unpack and prepare every archive in fList. For each zip it adds
	 * the uncompressed size of all entries plus twice the .evht entry, the .idx entry and the
	 * .evhtd entry, with .evht and .idx each raised to at least 200 KiB. Any exception is logged
	 * and the sum reached so far is returned.
	 */
	private long calculateSizeForInstall(File[] fList)
	{
		long totalSize = 0;
		try
		{
			for (int i = 0; i < fList.length; i++)
			{
				File file = fList[i];
				ZipFile zipFile = new ZipFile(file);
				long evhtSingleEntrySize = 0;
				long evhtSingleIdxEntrySize = 0;
				long evhtdSingleEntrySize = 0;
				long zipEntrySize = 0;
				for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements(); )
				{
					ZipEntry entry = (ZipEntry)e.nextElement();
					// When an archive holds several entries with the same suffix, only the last
					// one seen is kept for the extra reserve.
					long size = entry.getSize();
					zipEntrySize += size;
					String name = entry.getName();
					if (name.endsWith(".evht"))
						evhtSingleEntrySize = size;
					else if (name.endsWith(".idx"))
					{
						evhtSingleIdxEntrySize = size;
					}
					else if (name.endsWith(".evhtd"))
					{
						evhtdSingleEntrySize = size;
					}
				}
				zipFile.close();


				//reserve space for the unpacked entries and the generated index databases
				long minSize = 200 * 1024;
				// Example: entries totalling 5 MiB with a 1 MiB .evht, a 100 KiB .idx and a 2 MiB
				// .evhtd give 5 MiB + 2 MiB + 200 KiB + 2 MiB.
				totalSize += zipEntrySize;
				if (evhtSingleEntrySize < minSize)
					evhtSingleEntrySize = minSize;
				totalSize += 2 * evhtSingleEntrySize;
				if (evhtSingleIdxEntrySize < minSize)
					evhtSingleIdxEntrySize = minSize;
				totalSize += evhtSingleIdxEntrySize;
				totalSize += evhtdSingleEntrySize;
			}
		}
		catch (Exception e)
		{
			Utils.LOG.e(this.getClass(), e, "Error on check available space");
		}
		return totalSize;
	}

	/**
	 * Callbacks fired after each of the three stages of prepareDocument, used by downloadDocument
	 * to post 0.85, 0.9 and 1.0.
	 */
	interface DocPreparationProgress
	{
		public void onBodyProcess();
		public void onCutHeaderProcess();
		public void onIdxProcess();
	}

	/**
	 * Expects docsStorageDir/docName/ to hold docName.evhtd, docName.evht and docName.idx. It
	 * builds the NODEFLAGS and NODEIDX stores from the .evhtd, runs cutHeader on the .evht, then
	 * turns the .idx into SEARCHIDX, returning -1, -2 or -3 for the failing stage and otherwise
	 * the transformIndex result. The .idx and .evhtd files are deleted only after all three stages
	 * succeed; progress may be null.
	 */
	public long prepareDocument(String docsStorageDir, String docName, DocPreparationProgress progress)
	{
		long res;
		long startTime;

		//build node flags and node index tables from the document body
		String evhtdFilePath = docsStorageDir + "/" + docName + "/" + docName +".evhtd";

		String DBNodePath1 = docsStorageDir + "/" + docName + "/" + docName + "NODEFLAGS";
		FileUtilsExt.createFolder(docsStorageDir + "/" + docName + "/", docName + "NODEFLAGS");

		String DBNodePath2 = docsStorageDir + "/" + docName + "/" + docName + "NODEIDX";
		FileUtilsExt.createFolder(docsStorageDir + "/" + docName + "/", docName + "NODEIDX");
		startTime = System.currentTimeMillis();
		// Negative results from each LibPlist call are treated as failure; the elapsed time is
		// logged either way.
		res = LibPlist.buildIndexToNodeFlagsData(evhtdFilePath, DBNodePath1, DBNodePath2);
		if (res < 0)
		{
			Utils.LOG.d("unpackDocumentsFromBundle buildIndexToNodeFlagsData failed! for"+ docName +" in time: "+ (System.currentTimeMillis() - startTime));
			return -1;
		}
		Utils.LOG.d("unpackDocumentsFromBundle buildIndexToNodeFlagsData build for"+ docName +" in time: "+ (System.currentTimeMillis() - startTime));

		if (progress != null)
			progress.onBodyProcess();

		//cut header
		startTime = System.currentTimeMillis();
		String evhtFilePath = docsStorageDir + "/" + docName + "/" + docName + ".evht";
		res = LibPlist.cutHeader(evhtFilePath);
		if (res < 0)
		{
			Utils.LOG.d("unpackDocumentsFromBundle cutHeader failed! for" + docName + " in time: " + (System.currentTimeMillis() - startTime));
			return -2;
		}
		Utils.LOG.d("unpackDocumentsFromBundle cutHeader build for" + docName + " in time: " + (System.currentTimeMillis() - startTime));

		if (progress != null)
			progress.onCutHeaderProcess();

		//transform search index
		String idxFilePath = docsStorageDir + "/" + docName + "/" + docName + "SEARCHIDX";
		FileUtilsExt.createFolder(docsStorageDir + "/" + docName + "/", docName + "SEARCHIDX");
		startTime = System.currentTimeMillis();
		String fullSearchIdxPath = docsStorageDir + "/" + docName + "/" + docName + ".idx";
		res = LibPlist.transformIndex(fullSearchIdxPath, idxFilePath);
		if (res < 0)
		{
			Utils.LOG.d("unpackDocumentsFromBundle transformIndex build failed! for" + docName + " in time: " + (System.currentTimeMillis() - startTime));
			return -3;
		}
		Utils.LOG.d("unpackDocumentsFromBundle transformIndex build for" + docName + " in time: " + (System.currentTimeMillis() - startTime));

		if (progress != null)
			progress.onIdxProcess();


		//delete idx and evhtd
		FileUtilsExt.deleteRecursive(new File(fullSearchIdxPath));
		// Both source files are removed once their derived stores exist, leaving the .evht and the
		// generated folders.
		FileUtilsExt.deleteRecursive(new File(evhtdFilePath));

		return res;
	}

	/**
	 * Installs every bundled document: checks free space, copies dictionaries and archives out of
	 * assets, unzips archives one at a time on this thread and prepares them in parallel, then
	 * waits for all preparations. Failure codes are appended to errorMessageBox and false is
	 * returned; true means no document ended as INSTALL_ERROR. Blocking work, so it must run off
	 * the main thread.
	 */
	public boolean unpackDocumentsFromBundle(StringBuilder errorMessageBox, final int version)
	{
		Utils.LOG.d(this.getClass(),"Start unpackDocumentsFromBundle");

		long availableSize;
		try
		{
			// Free space is read from external storage, using the long-returning StatFs methods
			// where the API level provides them.
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				availableSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			else
				availableSize = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		catch (Exception e)
		{
			errorMessageBox.append("installerror:");
			errorMessageBox.append("<availableSize:StatFsException>");
			return false;
		}

		// Each check subtracts what it reserves, so later checks compare against what is left,
		// e.g. 1000 MB free, 300 MB of archives and 50 MB of dictionaries leave 650 MB for the
		// unpack estimate.
		long archDocsSize = calculateSizeOfZipDocs(this.context, bundleArchivedDocsDirectory);
		if (availableSize <= archDocsSize)
		{
			errorMessageBox.append("diskfull");
			return false;
		}
		availableSize -= archDocsSize;

			long dictsDocsSize = calculateSizeOfZipDocs(this.context, bundleDictsDirectory);
			if (availableSize <= dictsDocsSize)
			{
				errorMessageBox.append("diskfull");
				return false;
			}
			availableSize -= dictsDocsSize;


		// All statuses are wiped before copying so that each document is registered again by the
		// loop below.
		this.removeAllDocsStatuses();

		Utils.LOG.d(this.getClass(),"Start copy dicts");
			String dictsPath = DBManager.getInstance().APP_PATH + bundleDictsDirectory;
			File dictsDirectory = new File(dictsPath);

			// Old dictionaries are removed first so the copy leaves no leftovers from an earlier
			// bundle.
			FileUtilsExt.deleteRecursive(dictsDirectory);

			FileUtilsExt.copyAsset(this.context, bundleDictsDirectory, DBManager.getInstance().APP_PATH);
		Utils.LOG.d(this.getClass(),"Stop copy dicts");

		postInstallProgress(5);

		Utils.LOG.d(this.getClass(),"Start copy archived docs");
			try
			{
				String archivedDocsPath = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory;
				File archivedDocsDirectory = new File(archivedDocsPath);
				// The old copy is first renamed to a unique "TIME" + millis name so the fresh copy
				// can use the original path at once; if the rename fails it is deleted in place
				// instead.
				if (archivedDocsDirectory.exists())
				{
					String deleteArchivePath = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory + "TIME" + System.currentTimeMillis();
					File deletingArchive = new File(deleteArchivePath);
					if (archivedDocsDirectory.renameTo(deletingArchive))
						FileUtilsExt.deleteRecursive(deletingArchive);
					else
					{
						reportInstallError("ArchiveRename");
						FileUtilsExt.deleteRecursive(archivedDocsDirectory);
					}
				}

				FileUtilsExt.copyAsset(this.context, bundleArchivedDocsDirectory, DBManager.getInstance().APP_PATH);
			}
			catch (Exception e)
			{
				// Copy failures are only reported here; the file count comparison below is what
				// stops the install when the copy is incomplete.
				reportExceptionWithGeneralMessage("archCopy", e);
			}

		Utils.LOG.d(this.getClass(), "Stop copy archived docs");
		postInstallProgress(15);

		String archivedDocsPath = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory;
		File archivedDocsDirectory = new File(archivedDocsPath);
		// listFiles returns null when the folder does not exist, which the count check treats as a
		// copy error.
		final File[] fList = archivedDocsDirectory.listFiles();

		int archivedDocsCount = 0;
		try
		{
			//Count archived docs in assets to verify the copy
			AssetManager copyingAssManager = this.context.getAssets();
			String filesToCopy[] = copyingAssManager.list(bundleArchivedDocsDirectory);
			if (filesToCopy != null)
				archivedDocsCount = filesToCopy.length;
		}
		catch (Exception e)
		{
			errorMessageBox.append("copyerror");
			return false;
		}

		// The number of copied archives must equal the number of asset entries, otherwise
		// "copyerror" is returned.
		if(fList == null || fList.length != archivedDocsCount)
		{
			Utils.LOG.d(this.getClass(), "Archived docs havn't been copied!!");
			errorMessageBox.append("copyerror");
			return false;
		}

		long archNeedSize = calculateSizeForInstall(fList);
		if (availableSize <= archNeedSize)
		{
			errorMessageBox.append("diskfull");
			return false;
		}

		long startUnpackTime = System.currentTimeMillis();

		Collection<Future<?>> futures = new LinkedList<Future<?>>();
		// Local seven-thread pool separate from mPool, so preparations here do not compete with
		// background polls.
		final ExecutorService taskExecutor = Executors.newFixedThreadPool(7);

		long res = 0;
		// Restores documents finished by an earlier run of the same version and posts their share
		// at once, e.g. 8 of 40 already done gives 15 + 8 * 85 / 40 = 32.
		loadInstalledDocsForVersion(version);
		int installedCount = installedDocsCount();
		if(fList.length != 0)
		{
			Float progress = Float.valueOf(15.0f + installedCount * 85.0f / fList.length);

			postInstallProgress(progress.intValue());
		}

		int unzipErrorCount = 0;

		final int totalDocsCount = fList.length;

		for (int i = 0; i < fList.length; i++)
		{
			Utils.LOG.d(this.getClass(),"Try to unzip file:", fList[i].getName());

			final String docName = FilenameUtils.getBaseName(fList[i].getName());
			// Archive names must be integer ids; a name that does not parse throws out of this
			// method.
			final Integer docKey = Integer.parseInt(docName);

			// Documents finished by an earlier run of this version are marked ACTUAL without being
			// unpacked again.
			if (isDocInstalled(docKey))
			{
				Utils.LOG.d(this.getClass(),"Document was skiped becaus previous install:" + docName);
				setDocumentStatus(docKey, DocumentStatus.ACTUAL);
				saveDocsStatuses();
				continue;
			}

			// INSTALL is saved before work starts, so an interrupted install leaves a visible
			// non-readable status.
			setDocumentStatus(docKey, DocumentStatus.INSTALL);
			saveDocsStatuses();

			long startUzipTime;

			try
			{
				// An existing work folder for this id is cleared the same way as the archive
				// folder, by renaming to a unique name and then deleting.
				String movingDocPath = workDocsDirectory + "/" + FilenameUtils.getBaseName(fList[i].getName());
				File movingDocument = new File(movingDocPath);
				if (movingDocument.exists())
				{
					String deleteDocPath = workDocsDirectory + "/" + FilenameUtils.getBaseName(fList[i].getName()) + "TIME" + System.currentTimeMillis();
					File deleteDocument = new File(deleteDocPath);
					if (movingDocument.renameTo(deleteDocument))
						FileUtilsExt.deleteRecursive(deleteDocument);
					else
					{
						reportInstallError("DocRename");
						FileUtilsExt.deleteRecursive(movingDocument);
					}
				}
			}
			catch (Exception e)
			{
				reportExceptionWithGeneralMessage("DocRename", e);
			}

			startUzipTime = System.currentTimeMillis();
			String fl = null;
			try
			{
				fl = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory + "/" + fList[i].getName();
				// The archive must unpack into a folder named after the id, since prepareDocument
				// looks for workDocsDirectory/docName/docName.* files.
				res = FileUtilsExt.unzip(fl, workDocsDirectory);
			}
			catch (Exception e)
			{
				res = -1;
				reportExceptionWithGeneralMessage("unzip", e);
			}

			Utils.LOG.d("unpackDocumentsFromBundle unzip for" + DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory + "/" + fList[i].getName() + " in time: " + (System.currentTimeMillis()- startUzipTime));

			// A failed unzip marks INSTALL_ERROR, counts toward unzipErrorCount and skips
			// preparation for this document.
			if (res < 0)
			{
				Utils.LOG.d("unpackDocumentsFromBundle couldn't unzip file:" + DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory + "/" + fList[i].getName());
				unzipErrorCount++;
				setDocumentStatus(docKey, DocumentStatus.INSTALL_ERROR);
				saveDocsStatuses();
				continue;
			}
			else
			{
				// The copied archive is deleted once unpacked, freeing space for the following
				// documents.
				String docPath = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory + "/" + fList[i].getName();
				File documentDirectory = new File(docPath);
				FileUtilsExt.deleteRecursive(documentDirectory);
			}

		// Runs on the local pool; status changes go through synchronized methods, so concurrent
		// workers do not corrupt the map. An exception is only logged, leaving the document at
		// INSTALL rather than INSTALL_ERROR.
		Future<?> f = taskExecutor.submit(new Runnable()
				{
					public void run()
					{
						try
						{
							long nodePrepRes = prepareDocument(workDocsDirectory, docName, null);

							if (nodePrepRes < 0)
							{
								setDocumentStatus(docKey, DocumentStatus.INSTALL_ERROR);
								saveDocsStatuses();
							}
							else
							{
								setDocumentStatus(docKey, DocumentStatus.ACTUAL);
								saveDocsStatuses();

								// Added to the per-version installed set only after preparation
								// succeeded, so a rerun repeats failed documents.
								addDocToInstalledList(docKey, version);

								postInstallProgressForDocsCount(totalDocsCount);
							}
						}
						catch (Exception e)
						{
							Utils.LOG.e(this.getClass(), e, "Error on prepare document:" + docName);
						}
					}
				});

			futures.add(f);
		}

		//Wait for document preparation threads
		for(Future<?> fut : futures)
		{
			try
			{
				// get blocks until the task ends; failures are printed and the wait moves on to
				// the next future.
				fut.get();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}
		// Shutdown lets the pool threads exit now that every submitted task has finished.
		taskExecutor.shutdown();

		List<Integer> errorList = new ArrayList<Integer>();
		// Every document whose unzip or preparation failed is INSTALL_ERROR by now, so collecting
		// them decides success.
		for (Map.Entry<Integer, DocumentStatus> entry : this.mDocsList.entrySet())
		{
			if (entry.getValue() == DocumentStatus.INSTALL_ERROR)
				errorList.add(entry.getKey());
		}

		if (errorList.size() > 0)
		{
			// Free space is measured again so the error text can include a size bucket.
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				availableSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			else
				availableSize = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();

			errorMessageBox.append("installerror:");

			// Unzip failures are split into all archives failing and only some failing;
			// preparation failures are those beyond the unzip count, e.g. 10 archives, 2 unzip
			// failures and 3 errors in all produce "<partialUnzipError><prepareDocError>".
			if (unzipErrorCount > 0)
			{
				if (unzipErrorCount == fList.length)
				{
					errorMessageBox.append("<fullUnzipError>");
					reportInstallError("fullUnzipError");
				}
				else
				{
					errorMessageBox.append("<partialUnzipError>");
					reportInstallError("partialUnzipError");
				}
			}
			if (errorList.size() > unzipErrorCount)
			{
				errorMessageBox.append("<prepareDocError>");
				reportInstallError("prepareDocError");
			}
			// Buckets are whole multiples of 100 MiB; a non-positive reading is reported as a
			// calculation error.
			if (availableSize > 0)
			{
				if (availableSize < (100 * 1024 * 1024))
					errorMessageBox.append("<availableSize:less100MB>");
				else if (availableSize < (200 * 1024 * 1024))
					errorMessageBox.append("<availableSize:less200MB>");
				else if (availableSize < (300 * 1024 * 1024))
					errorMessageBox.append("<availableSize:less300MB>");
				else if (availableSize >= (300 * 1024 * 1024))
					errorMessageBox.append("<availableSize:more300MB>");
			}
			else
				errorMessageBox.append("<availableSize:calcError>");

			return false;
		}

		// Only on full success is the copied archive folder removed, along with any archives left
		// in it.
		String docPath = DBManager.getInstance().APP_PATH + bundleArchivedDocsDirectory;
		File documentDirectory = new File(docPath);
		FileUtilsExt.deleteRecursive(documentDirectory);

		Utils.LOG.d(this.getClass(),"Stop unpackDocumentsFromBundle " + (System.currentTimeMillis() - startUnpackTime));
		return true;
	}

	/**
	 * Copies one response stream into fileName, appending when continueMode is true, and posts
	 * progress about every 2% of capacityData. Progress is halved because download covers only the
	 * first half of the scale, e.g. 400,000 bytes saved before plus 100,000 now of 1,000,000 posts
	 * 0.25. The returned pair holds the success flag and the total bytes saved so far, even after
	 * a failure, so the caller can resume from there.
	 */
	private Pair<Boolean, Long> writeHttpResponseBodyToDisk(InputStream inStream, int capacityData, int downloadedData, boolean continueMode, String fileName, long docId, int retryCount)
	{
		boolean writingSucceed = false;
		long fileSizeDownloaded = 0;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			try
			{
				byte[] fileReader = new byte[4096];
				long fileSize = capacityData;

				inputStream = inStream;
				File outputFileName = new File(fileName);

				outputStream = new FileOutputStream(outputFileName, continueMode);

				// With capacityData under 50 the threshold is 0, so every chunk posts progress.
				int min2updateSize = (int)(fileSize / 50.0f); //2% to update download progress

				int totalSize2update = 0;

				while (true)
				{
					int read = inputStream.read(fileReader);

					if (read == -1)
					{
						outputStream.flush();
						writingSucceed = true;
						break;
					}

					outputStream.write(fileReader, 0, read);
					fileSizeDownloaded += read;
					totalSize2update += read;

					if (totalSize2update >= min2updateSize)
					{
						totalSize2update = 0;

						postDocumentProgress((int)docId, Float.valueOf((float)(downloadedData + fileSizeDownloaded) / fileSize / 2.0f));
					}
				}
			}
			catch (IOException e)
			{
				Log.d(TAG, "writeResponseBodyToDisk " + docId + "message:" + e.getMessage() + " localized:" + e.getLocalizedMessage());

				// On the last allowed attempt the failure is also reported with the document id.
				if (retryCount == MAX_TRY_COUNT)
					reportExceptionWithMessage("MaxTryCountLimitReahed", (int)docId, e);
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
					inputStream.close();

				if (outputStream != null)
					outputStream.close();
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, e.getMessage() + " localized:" + e.getLocalizedMessage());
			writingSucceed = false;
		}

		// Success is set only when end of stream was reached and the output was flushed; a failure
		// while closing the streams turns it back to false.
		if(writingSucceed)
			return new ImmutablePair<Boolean, Long>(Boolean.valueOf(true), downloadedData + fileSizeDownloaded);
		else
			return new ImmutablePair<Boolean, Long>(Boolean.valueOf(false), downloadedData + fileSizeDownloaded);
	}

	/**
	 * Saves a Retrofit body to fileName and succeeds only when the bytes read equal contentLength,
	 * so an unknown length of -1 counts as failure. Progress is posted after every chunk on the
	 * same half scale, and the body is closed in every case.
	 */
	private boolean writeResponseBodyToDisk(ResponseBody body, String fileName, long docId)
	{
		boolean writingSucceed;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			try
			{
				byte[] fileReader = new byte[4096];
				long fileSize = body.contentLength();

				Utils.LOG.d(this.getClass(),"writeResponseBodyToDisk doc:" + docId + " received length:" + fileSize);

				long fileSizeDownloaded = 0;
				inputStream = body.byteStream();
				File outputFileName = new File(fileName);
				outputStream = new FileOutputStream(outputFileName);

				while (true)
				{
					int read = inputStream.read(fileReader);

					if (read == -1)
					{
						if(fileSizeDownloaded != fileSize)
						{
							writingSucceed = false;
							Log.d(TAG, "Couldn't read whole file from network server");
							break;
						}
						outputStream.flush();
						writingSucceed = true;
						break;
					}

					outputStream.write(fileReader, 0, read);

					fileSizeDownloaded += read;
					postDocumentProgress((int) docId, Float.valueOf((float) fileSizeDownloaded / fileSize / 2.0f));
				}
			}
			catch (IOException e)
			{
				writingSucceed = false;
				Log.d(TAG, "writeResponseBodyToDisk " + docId + "message:" + e.getMessage() + " localized:" + e.getLocalizedMessage());

				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
					inputStream.close();

				if (outputStream != null)
					outputStream.close();

				body.close();
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, e.getMessage() + " localized:" + e.getLocalizedMessage());
			writingSucceed = false;
		}

		return writingSucceed;
	}

	/**
	 * Checks only that an active network is connected or connecting; it does not contact any
	 * server.
	 */
	public boolean isCloudServiceReachable(Context ctx)
	{
		boolean downloadPermission = false;

		if (ctx != null)
		{
			ConnectivityManager cm;
			cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
				downloadPermission = true;
		}
		return downloadPermission;
	}

	private void reportOnlineUpdateEvent(String key, String attributeName)
	{
		Map<String, Object> eventAttributes = new HashMap<>();
		eventAttributes.put(key, attributeName);
	}
	private void reportError(String eventName, String docStr)
	{
		Map<String, Object> eventAttributes = new HashMap<>();
		eventAttributes.put(eventName, docStr);
	}

	private void reportInstallError(String eventName)
	{
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("install", eventName);
	}
	private void reportException(final int docId, final Exception e)
	{
	}
	private void reportExceptionWithMessage(String message, final int docId, final Exception e)
	{
	}

	private void reportExceptionWithGeneralMessage(String message, final Exception e)
	{
	}

	/**
	 * Blocking download of one document; it sleeps while waiting, so it must run off the main
	 * thread. It marks IN_UPDATE, posts the loadDoc: request with resume support until the JSON
	 * payload is saved, extracts the zip, unzips and prepares it in the temp directory, swaps the
	 * folder into the work directory under updateLock, then marks ACTUAL and returns true. Any
	 * failure marks UPDATE_ERROR and returns false.
	 */
	public boolean downloadDocument(final long docId)
	{
		try
		{
			// IN_UPDATE is persisted first, so getUpdatedDocs skips this document while it
			// downloads and a crash leaves a state validateDocsStatuses can repair.
			setDocumentStatus((int)docId, DocumentStatus.IN_UPDATE);
			saveDocsStatuses();

			//wait for appInstID can be obtained
			while (StatisticsManager.getInstance().getAppInstallId() == null)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// Interrupted while waiting for the install id, the method returns with the
					// status still IN_UPDATE.
					return false;
				}
			}

			Map<String, Object> bodyData = new HashMap<>();
			bodyData.put("selector", "loadDoc:");

			List<Long> agrs = new ArrayList<>();
			agrs.add(Long.valueOf(docId));
			bodyData.put("arguments", agrs);

			Map<String, String> headerData = new HashMap<>();
			headerData.put("token", HttpStatisticsClient.mSecurityToken);
			headerData.put("Content-Type", "application/json");
			String appInstallId = StatisticsManager.getInstance().getAppInstallId();
			if (appInstallId == null)
				appInstallId = StatisticsManager.getInstance().getUnverifyedAppInstallId();
			if (appInstallId != null)
				headerData.put("appInst", appInstallId);


			boolean recallDocRequest = false;
			boolean writingSucceed = false;
			String docidStr = Long.toString(docId);
			// The raw JSON response is saved here and later turned into a zip next to it.
			String outFileName = tempDocsDirectory + "/" + docidStr + ".json";

			// Counts fresh attempts only; resumed attempts do not increase it, so a long download
			// resumed many times keeps its retry budget.
			int retryCount = 0;

			boolean continueMode = false;
			String requestId = null;
			String AGHTTPHeaderContinueData = "agContinueDataFrom";
			String AGHTTPHeaderRequestId = "agRequestId";
			int downloadedData = 0;
			int capacityData = 0;
			do
			{
				try
				{
					Log.d(TAG, "continue mode for docid " + docId + " flag: " + continueMode + " requestId: " + requestId + " downloaded data:" + downloadedData);

					if (recallDocRequest)
					{
						postDocumentProgress((int)docId, Float.valueOf(0.0f));

						// A resumable retry waits 500 ms, a retry that must start over waits 5 s;
						// progress is reset to 0 either way.
						if (requestId != null && downloadedData > 0)
							Thread.sleep(500);
						else
							Thread.sleep(5000);
					}

					// The gate is refreshed from current connectivity before waiting on it, so a
					// restored network releases the wait.
					if(isCloudServiceReachable(context))
						mBackgroundConnectionLock.onConnected();
					else
						mBackgroundConnectionLock.onDisconnected();

					mBackgroundConnectionLock.waitIfPausedAndDisconnected();

					String documentLoadUrl = HttpStatisticsClient.endpoint("https://docstore.example:8181", "AGDocStoreService");
					URL url = new URL(documentLoadUrl);
					HttpURLConnection httpURL = (HttpURLConnection)url.openConnection();
					// 60 s to connect and 180 s between reads before the attempt fails and
					// retries.
					int timeoutConnection = 60000;
					httpURL.setConnectTimeout(timeoutConnection);
					int timeoutSocket = 180000;
					httpURL.setReadTimeout(timeoutSocket);

					httpURL.setRequestMethod("POST");
					httpURL.setRequestProperty("Content-Type", "application/json");
					httpURL.setRequestProperty("token", HttpStatisticsClient.mSecurityToken);

					if (appInstallId != null)
						httpURL.setRequestProperty("appInst", appInstallId);

					// The id is numeric, so it goes into the JSON text without escaping.
					String postJSON = "{\"selector\":\"loadDoc:\",\"arguments\":[" + docId + "]}";
					String postStrLength = Integer.toString(postJSON.getBytes("UTF-8").length);
					httpURL.setRequestProperty("Content-Length", postStrLength);

					// Resume headers are sent only when an earlier response gave a request id and
					// some bytes are already on disk.
					if(requestId != null && downloadedData > 0)
					{
						httpURL.setRequestProperty(AGHTTPHeaderRequestId, requestId);
						httpURL.setRequestProperty(AGHTTPHeaderContinueData, String.valueOf(downloadedData));
					}

					httpURL.setDoInput(true);
					httpURL.setDoOutput(true);
					byte postData[] = postJSON.getBytes("UTF-8");

					OutputStream os = httpURL.getOutputStream();
					os.write(postData);       // write parameters
					os.close();

					// Any status other than 200 throws, and the catch below clears all resume
					// state so the next attempt starts over.
					int responseCode = httpURL.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK)
					{
						Log.d(TAG, "http response code is " + responseCode);
						httpURL.disconnect();
						throw new Exception("http response code is " + responseCode);
					}

					// A different request id from the server means a different response, so saved
					// bytes no longer count, e.g. 400,000 saved under one id becomes 0 under
					// another.
					String tempRequestId = httpURL.getHeaderField(AGHTTPHeaderRequestId);
					if(requestId != null && tempRequestId != null && !requestId.equalsIgnoreCase(tempRequestId))
						downloadedData = 0;
					requestId = tempRequestId;

					// When the server answers with the continue header, the remaining length plus
					// saved bytes must equal the full size, e.g. 600,000 + 400,000 for 1,000,000
					// passes, while 500,000 throws and the download restarts.
					boolean hasContinueHeader = httpURL.getHeaderField(AGHTTPHeaderContinueData) != null;
					if(requestId != null && hasContinueHeader)
					{
						continueMode = true;
						if (httpURL.getContentLength() + downloadedData != capacityData)
						{
							Log.d(TAG, "continue mode for docid " + docId + " throw 777 ");
							throw new Exception("Continue downloading error:" + 777);
						}
						Log.d(TAG, "continue mode for docid " + docId + " begin continue for requestId: " + requestId + " downloaded data:" + downloadedData + " capacityData:" + capacityData);
					}
					else
					{
						// For a fresh (non-continued) response, the full size comes from its
						// Content-Length. A length of -1 keeps the previous capacityData. The body
						// replaces whatever an earlier attempt left in the file.
						continueMode = false;
						if(httpURL.getContentLength() != -1)
							capacityData = httpURL.getContentLength();
						else
							Log.d(TAG, "continue mode for docid " + docId + "content length incorrect = -1");

						downloadedData = 0;
					}

					Log.d(TAG, "http response requestId is " + requestId);

					// Writes the body, appending in continue mode, and gets back the new total of
					// saved bytes for the next resume.
					Pair<Boolean, Long> pairResult = writeHttpResponseBodyToDisk(httpURL.getInputStream(), capacityData, downloadedData, continueMode, outFileName, docId, retryCount);
					writingSucceed = pairResult.getLeft();
					downloadedData = pairResult.getRight().intValue();
					httpURL.disconnect();

					// A failed write keeps requestId and downloadedData, so the next attempt can
					// ask the server to continue from that byte.
					recallDocRequest = writingSucceed ? false : true;

					if(!recallDocRequest)
					{
						// A complete stream must still add up to the expected size, otherwise the
						// attempt is treated as an error and starts over.
						if(downloadedData != capacityData)
						{
							Log.d(TAG, "continue mode for docid " + docId + "completed with incorrect length!");
							throw new Exception("Continue downloading finished with incorrect length:" + downloadedData + " for capacity:" + capacityData);
						}
						Log.d(TAG, "continue mode for docid " + docId + " successfully write: " + capacityData + " bytes to disk!");
					}

				}
				catch (Exception e)
				{
					// Any error throws away resume state, so the next attempt rewrites the file
					// from the start.
					recallDocRequest = true;
					continueMode = false;
					downloadedData = 0;
					capacityData = 0;
					requestId = null;

					if (retryCount == MAX_TRY_COUNT)
						reportExceptionWithMessage("MaxTryCountLimitReahed", (int)docId, e);

					Log.e(TAG, "Error while document request:" + e.getLocalizedMessage());
				}

				// Checked after each attempt; when 20 fresh attempts have raised the count to the
				// limit, the next attempt ends the method with UPDATE_ERROR.
				if (retryCount == MAX_TRY_COUNT)
				{
					Log.d(TAG, "downloadDocument() maximum retry count reached:" + MAX_TRY_COUNT + "for doc:" + docidStr);
					setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
					saveDocsStatuses();
					return false;
				}

				Log.d(TAG, "downloadDocument() retry:" + retryCount + " to load document:" + docidStr);
				if (!continueMode)
					retryCount++;

			}
			//while request needs recall
			while (recallDocRequest);


			if (!writingSucceed)
			{
				Log.d(TAG, "downloadDocument() responce couldn't be written!");
				setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
				saveDocsStatuses();
				reportError("downloadDocumentResponceWriteError", docidStr);
				return false;
			}

			Log.d(TAG, "downloadDocument() responce successfully written!");
			String outputFileName = tempDocsDirectory + "/" + Long.toString(docId) + ".zip";
			// Turns the saved JSON into a zip archive; the JSON file is deleted whatever the
			// result.
			long res = LibPlist.extractDataFromJson(outFileName, outputFileName);

			FileUtilsExt.deleteRecursive(new File(outFileName));

			// Progress past the download half goes 0.6 after extraction, 0.7 after unzip, then
			// 0.85, 0.9 and 1.0 from the preparation callbacks.
			postDocumentProgress((int)docId, Float.valueOf(0.6f));

			if (res < 0)
			{
				Utils.LOG.d(TAG, "downloadDocument() coudn't extarct zip to file:" + outputFileName);
				setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
				saveDocsStatuses();
				reportError("downloadDocumentJsonErrorCode" + res, docidStr);
				return false;
			}
			Utils.LOG.d(TAG, "downloadDocument() successfully extarct zip to file:" + outputFileName);

			// The archive must unpack into a folder named after the id inside the temp directory,
			// because prepareDocument and the rename below use that path.
			res = LibPlist.unzip(outputFileName, tempDocsDirectory);

			postDocumentProgress((int)docId, Float.valueOf(0.7f));

			if (res < 0)
			{
				Utils.LOG.d(TAG, "downloadDocument() couldn't unzip file:" + outputFileName);
				setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
				saveDocsStatuses();
				reportError("downloadDocumentUnzipErrorCode" + res, docidStr);
				return false;
			}
			Utils.LOG.d(TAG, "downloadDocument() successfully unzip file:" + outputFileName);
			FileUtilsExt.deleteRecursive(new File(outputFileName));

			//Prepare Doc from temp folder
			res = prepareDocument(tempDocsDirectory, docidStr, new DocPreparationProgress() {
				@Override
				public void onBodyProcess() {
					postDocumentProgress((int)docId, Float.valueOf(0.85f));
				}
				@Override
				public void onCutHeaderProcess() {
					postDocumentProgress((int)docId, Float.valueOf(0.9f));
				}
				@Override
				public void onIdxProcess() {
					postDocumentProgress((int)docId, Float.valueOf(1.0f));
				}
			});

			if (res < 0)
			{
				Utils.LOG.d(TAG, "downloadDocument() prepareDocument:" + docidStr);
				setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
				saveDocsStatuses();
				reportError("downloadDocumentPrepareErrorCode" + res, docidStr);
				return false;
			}
			Utils.LOG.d(TAG, "downloadDocument() successfully prepareDocument:" + docidStr);

			// The old work folder is deleted and the prepared one renamed in while holding
			// updateLock, so code holding the same lock never sees the folder half replaced;
			// finally releases the lock even if deletion throws.
			lockUpdate();
			boolean docMoveStatus = false;
			try
			{
				// Paths are joined without a separator, relying on both directory fields ending
				// with a slash.
				File prepairedDocDir = new File(tempDocsDirectory + docidStr);
				File workDocDir = new File(workDocsDirectory + docidStr);

				FileUtilsExt.deleteRecursive(workDocDir);
				Utils.LOG.d(TAG, "downloadDocument() delete folder:" + workDocDir);
				docMoveStatus = prepairedDocDir.renameTo(workDocDir);
				Utils.LOG.d(TAG, "downloadDocument() folder:" + prepairedDocDir + " was renamed to:" + workDocDir);
			}
			finally
			{
				unlockUpdate();
			}
			if (docMoveStatus != true)
			{
				setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
				saveDocsStatuses();
				reportError("downloadDocumentMoveError", docidStr);
				Utils.LOG.d(TAG, "downloadDocument() couldn't rename folder:" + tempDocsDirectory + docidStr + " to folder:" + workDocsDirectory + docidStr);
				return false;
			}

			Utils.LOG.d(TAG, "downloadDocument() try to resetUpdated doc:" + docId);

			// Tells DocumentManager the document was replaced before its status returns to ACTUAL.
			DocumentManager.getInstance().resetUpdated(docId);

			Utils.LOG.d(TAG, "downloadDocument() finish resetUpdated doc:" + docId);

			setDocumentStatus((int)docId, DocumentStatus.ACTUAL);
			saveDocsStatuses();


			Utils.LOG.d(TAG, "downloadDocument() complete:" + docidStr);

			return true;
		}
		catch (Exception e)
		{
			// Any unexpected exception in the whole flow ends as UPDATE_ERROR with the status
			// persisted, so the document stays updatable.
			setDocumentStatus((int)docId, DocumentStatus.UPDATE_ERROR);
			saveDocsStatuses();
			reportException((int)docId, e);
			Utils.LOG.d(TAG, "downloadDocument() exception on document:" + docId + " message:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Sends the hints request asynchronously and returns true at once, before any response
	 * arrives; the callbacks only log.
	 */
	public boolean downloadHins(final long docId)
	{
		Map<String, Object> bodyData = new HashMap<>();
		Map<String, String> req = new HashMap<>();
		req.put("context", "ндс");
		bodyData.put("request", req);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://hints.example")
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		CloudServiceApi cloudServiceApi = retrofit.create(CloudServiceApi.class);
		Call<ResponseBody> call = cloudServiceApi.getHints(bodyData);

		call.enqueue(new Callback<ResponseBody>()
		{
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				if (response.isSuccessful())
				{

				}
				else
				{
					Log.d(TAG, "server contact failed");
				}
			}

			@Override public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				Log.e(TAG, "error");
			}
		});

		return true;
	}

	/**
	 * Runs the request synchronously on the calling thread and returns true whether or not the
	 * response was successful; an IOException from execute propagates to the caller.
	 */
	public boolean downloadSourceDocument(long docId) throws IOException
	{
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://sourcedocs.example")
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		CloudServiceApi cloudServiceApi = retrofit.create(CloudServiceApi.class);

		String docUrl = "/cgi-bin/getdoc.bat?" + Long.toString(docId);

		Call<ResponseBody> call = cloudServiceApi.getDocSource(docUrl);

		Response<ResponseBody> response = call.execute();
		if (response.isSuccessful())
		{
		}
		else
		{
			Log.d(TAG, "server contact failed");
		}
		return true;
	}

	/**
	 * Writing "0" makes the next poll ask for every change since zero; commit writes
	 * synchronously.
	 */
	public void resetTimestamp()
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_TIMESTAMP_KEY, "0");
		editor.commit();
	}

	/**
	 * This runs asynchronously on mPool and does nothing while updateDisabled is set. "updated"
	 * must be an array of [docId, compDate] pairs, and entries of any other length are skipped.
	 * Documents that are IN_UPDATE or UNEXIST are ignored. The others are marked OUTDATED, and a
	 * download starts only over Wi-Fi. Any exception is logged and ends the run, skipping the
	 * remaining entries and the timestamp save.
	 */
	public void getUpdatedDocs()
	{
		if (!this.updateDisabled.get())
		{
			this.mPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Blocks until the server gives an answer or null, so this pool thread
						// waits through every retry.
						JSONObject result = getUpdatedDocsRequest();
						if (result != null)
						{
							if (result.has("updated"))
							{
								Object updatedDocs = result.get("updated");
								if (updatedDocs instanceof JSONArray)
								{
									JSONArray docs = (JSONArray) updatedDocs;
									long count = docs.length();
									long rejectedCount = 0;
									long updateCount = 0;

									for (int i = 0; i < count; i++)
									{
										Object docWithRev = docs.get(i);
										if (docWithRev instanceof JSONArray)
										{
											JSONArray docWithRevList = (JSONArray) docWithRev;
											// Only [docId, compDate] pairs are handled; longer or
											// shorter entries are skipped without being counted.
											if (docWithRevList.length() != 2)
											{
												continue;
											}

											// The element must be an Integer; any other value
											// throws ClassCastException, ending this run per the
											// note above.
											Integer docId = (Integer) docWithRevList.get(0);
											DocumentStatus status = getDocumentStatus(docId);
											// Documents already downloading or never installed are
											// left alone.
											if (status == DocumentStatus.IN_UPDATE || status == DocumentStatus.UNEXIST)
											{
												continue;
											}

											EvhtDocument doc = DocumentManager.getInstance().docByKey((long) docId);
											Long compDate = doc.compDate();
											Integer newCompDate = (Integer) docWithRevList.get(1);

											// Rejected when the server date is not newer than the
											// local one, e.g. local 500 and server 500 are
											// rejected while server 501 marks the document
											// outdated; a missing date on either side always
											// counts as newer.
											if (compDate != null && newCompDate != null && newCompDate <= compDate)
											{
												rejectedCount++;
												continue;
											}
											updateCount++;
											// The return value is not checked, so the Wi-Fi
											// download below starts even when the status was not
											// changed.
											setOutdatedStatusIfNeed(docId);

											// background update starts only over wifi
											ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
											NetworkInfo networkInfo = cm.getActiveNetworkInfo();
											if ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
											{
												// The document id travels as the intent action for
												// DownloadService.
												Intent intent = new Intent(context, DownloadService.class);
												intent.setAction(docId.toString());
												context.startService(intent);
											}
										}
									}

									// Reports whether the list asked for updates or every entry
									// was rejected; a list of only skipped entries reports
									// nothing.
									if (count > 0)
									{
										if (updateCount > 0)
											reportOnlineUpdateEvent("getUpdatedDocs", "hasToUpdate");
										else if (rejectedCount > 0)
											reportOnlineUpdateEvent("getUpdatedDocs", "allRejected");
									}
								}
							}

							// Statuses are saved even when the answer had no "updated" list.
							saveDocsStatuses();
							if (result.has("timestamp"))
							{
								// A string timestamp is stored as given; a Double becomes a plain
								// decimal with 16 significant digits, e.g. 1.5E9 becomes
								// "1500000000". Any other type stores null, which removes the key,
								// so the next poll sends "0".
								Object timestamp = result.get("timestamp");
								String strTimeStamp = null;
								if (timestamp instanceof String)
								{
									strTimeStamp = (String) timestamp;
								}
								else if (timestamp instanceof Double)
								{
									Double doubleTimeStamp = (Double)timestamp;
									strTimeStamp = (new BigDecimal(doubleTimeStamp, MathContext.DECIMAL64)).toPlainString();
								}
								SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString(PREFS_TIMESTAMP_KEY, strTimeStamp);
								editor.commit();
							}
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "Error while handling updated documents:" + e.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Posts loadUpdatedDocs: with the saved timestamp and returns the "returnValue" object of a
	 * successful answer, otherwise null. Non-200 answers and exceptions retry after 5 s with no
	 * limit; retryCount is only logged, so the loop ends only once a 200 answer has been handled.
	 */
	private JSONObject getUpdatedDocsRequest()
	{
		Map<String, String> headerData = new HashMap<>();
		headerData.put("token", HttpStatisticsClient.mSecurityToken);
		headerData.put("Content-Type", "application/json");
		String appInstallId = null;

		//wait for appInstID can be obtained
		while (StatisticsManager.getInstance().getAppInstallId() == null)
		{
			// Interruption while waiting for the install id is the one case that ends with null
			// before any request.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		appInstallId = StatisticsManager.getInstance().getAppInstallId();
		if (appInstallId == null)
			appInstallId = StatisticsManager.getInstance().getUnverifyedAppInstallId();
		if (appInstallId != null)
			headerData.put("appInst", appInstallId);

		boolean recallDocRequest = false;
		int retryCount = 0;
		do
		{
			HttpURLConnection httpURL = null;

			try
			{
				if (recallDocRequest)
				{
					Thread.sleep(5000);
				}

				// Refreshes the gate from current connectivity, then blocks while paused or
				// offline.
				onNetworkStateChanched();
				mBackgroundConnectionLock.waitIfPausedOrDisconnected();

				String documentLoadUrl = HttpStatisticsClient.endpoint("https://docstore.example:8181", "AGDocStoreService");
				URL url = new URL(documentLoadUrl);
				httpURL = (HttpURLConnection) url.openConnection();
				int timeoutConnection = 60000;
				httpURL.setConnectTimeout(timeoutConnection);
				int timeoutSocket = 180000;
				httpURL.setReadTimeout(timeoutSocket);

				httpURL.setRequestMethod("POST");
				httpURL.setRequestProperty("Content-Type", "application/json");
				httpURL.setRequestProperty("token", HttpStatisticsClient.mSecurityToken);

				if (appInstallId != null)
					httpURL.setRequestProperty("appInst", appInstallId);

				// A missing timestamp becomes "0"; the stored text is placed unquoted into the
				// JSON array, so it must be a valid JSON number.
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				String timestamp = settings.getString(PREFS_TIMESTAMP_KEY, null);
				if (timestamp == null)
					timestamp = "0";

				String postJSON = "{\"selector\":\"loadUpdatedDocs:\",\"arguments\":[" + timestamp + "]}";
				String postStrLength = Integer.toString(postJSON.getBytes("UTF-8").length);
				httpURL.setRequestProperty("Content-Length", postStrLength);

				httpURL.setDoInput(true);
				httpURL.setDoOutput(true);
				byte postData[] = postJSON.getBytes("UTF-8");

				OutputStream os = httpURL.getOutputStream();
				os.write(postData);       // write parameters
				os.close();

				int responseCode = httpURL.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					recallDocRequest = false;
					InputStream in = httpURL.getInputStream();

					long streamLength = in.available();
					if (streamLength > Integer.MAX_VALUE)
					{
						Log.e(TAG, "File is too large:" + streamLength);
						return null;
					}

					StringBuilder sb = new StringBuilder();
					// Lines are joined without separators, which still leaves a valid JSON text.
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					String line;

					while ((line = rd.readLine()) != null)
					{
						sb.append(line);
					}
					in.close();

					String responce = sb.toString();
					Log.d(TAG, "HTTP Responce:" + responce);


					JSONObject jsonResponce = null;

					try
					{
						// A parse failure is logged and then returns null below instead of
						// retrying.
						jsonResponce = new JSONObject(responce);
					}
					catch (java.lang.Throwable e)
					{
						Log.e(TAG, "Couldn't parse responce date and create JSON");
					}

					if (jsonResponce == null)
					{
						Log.e(TAG, "JSON Responce is NULL");
						return null;
					}

					if (jsonResponce.has("error"))
					{
						// optString returns a string and not null for a present key, so an "error"
						// or "exception" key alone ends the request with null.
						String returnedError = jsonResponce.optString("error");
						if (returnedError != null)
						{
							Log.e(TAG, "Error in result:" + returnedError);
							return null;
						}
					}

					if (jsonResponce.has("exception"))
					{
						String returnedException = jsonResponce.optString("exception");
						if (returnedException != null)
						{
							Log.e(TAG, "Exception in result:" + returnedException);
							return null;
						}
					}

					// A 200 answer without success true and an object returnValue ends the loop
					// with null, since recallDocRequest stays false.
					if (jsonResponce.has("success"))
					{
						if (jsonResponce.getBoolean("success"))
						{
							if (jsonResponce.has("returnValue"))
							{
								Object returnValue = jsonResponce.get("returnValue");
								if (returnValue instanceof JSONObject)
								{
									return (JSONObject) returnValue;
								}
								else
								{
									Log.e(TAG, "Error in result: returnValue is not JSONObject");
								}
							}
							else
							{
								Log.e(TAG, "Error in result: no returnValue field");
							}
						}
						else
						{
							Log.e(TAG, "Error while handling request on server, success false");
						}
					}
					else
					{
						Log.e(TAG, "Error in answer, no success field");
					}
				}
				else
				{
					recallDocRequest = true;
					Log.d(TAG, "http response code is " + httpURL.getResponseCode());
				}
			}
			catch (Exception e)
			{
				recallDocRequest = true;
				Log.d(TAG, "Error while updated documents request");
			}

			Log.d(TAG, "downloadDocument() retry:" + retryCount + " to get updated documents list:");
			retryCount++;

		}
		//while request needs recall
		while (recallDocRequest);

		return null;
	}


	/**
	 * Runs once per version bump: when the stored DB version is below
	 * update_bookmarks_version_code, bookmarks and recents pointing at a document id that no
	 * longer exists are moved to id + 100000 if that document is ACTUAL, keeping the node part of
	 * the key, and rebound to the first deepest leaf of that node. Entries that cannot be moved
	 * are removed.
	 */
	public void updateLocalStoredInformation(int update_bookmarks_version_code)
	{
		DBManager.getInstance().checkWorkDBUserTables();

		DBManager.getInstance().checkWorkDBStructure();
		int workDBVersion = DBManager.getInstance().getDBVersion();

		if(workDBVersion < update_bookmarks_version_code)
		{
			Utils.LOG.d(this.getClass(), "Started to update db version from:" + workDBVersion + " to:" + update_bookmarks_version_code);
			try
			{
				//Bookmarks update
				ArrayList<BookmarkObject> bookmarks = DBManager.getInstance().getBookmarksFromDB();
				for (Iterator i = bookmarks.iterator(); i.hasNext(); i.hasNext())
				{
					BookmarkObject bookmark = (BookmarkObject) i.next();
					// The high 32 bits of rowID are the document id and the low 32 bits the node,
					// e.g. (1234 << 32) | 56 gives document 1234 and node 56.
					long docId = bookmark.rowID >> 32;

					DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus((int)docId);
					// Bookmarks whose document still exists under its own id are left unchanged.
					if (status != DocumentUpdater.DocumentStatus.UNEXIST)
						continue;

					try
					{
						//the document is looked up under its shifted id
						docId = (bookmark.rowID >> 32) + 100000;
						status = DocumentUpdater.getInstance().getDocumentStatus((int)docId);
						if (status != DocumentUpdater.DocumentStatus.ACTUAL)
						{
							Utils.LOG.d(this.getClass(), "Find unexisted bookmark for unexisted doc with key:" + bookmark.rowID);
							DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
							continue;
						}

						//calculate node key inside the shifted document
						long nodeKey = docId << 32;
						// With the example above, the new key is (101234 << 32) | 56, keeping the
						// node number inside the shifted document.
						nodeKey = nodeKey | (bookmark.rowID & 0x00000000FFFFFFFFL);

						try
						{
							// No header under the shifted key means the node is gone, so the
							// bookmark is dropped.
							DocumentState header = DocumentManager.getInstance().loadByKey(nodeKey);
							if (header == null)
							{
								Utils.LOG.d(this.getClass(), "Find unexisted bookmark with key:" + bookmark.rowID);
								DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
							}
							else
							{
								//Now find paragraph in document tree at which updating bookmark
								DocumentState firstBindParanode = header.findFirstDeepestLeaf();

								// A node with no leaf below it is used itself as the anchor.
								if (firstBindParanode == null)
									firstBindParanode = header;

								BookmarkObject newBookmark = new BookmarkObject();
								newBookmark.rowID = firstBindParanode.rowID;
								newBookmark.title = bookmark.title;
								newBookmark.desc = bookmark.desc;
								newBookmark.scrollY = bookmark.scrollY;
								newBookmark.paragraf = Long.toString(firstBindParanode.rowID);
								newBookmark.paragrafOffset = bookmark.paragrafOffset;

								// The row id changes, so the old row is removed and a new row
								// added rather than updated.
								DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
								DBManager.getInstance().addBookmarkToDB(newBookmark);
							}
						}
						catch (FileStorageException e)
						{
							// A storage failure while loading the node drops the bookmark instead
							// of keeping a dangling one.
							DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
						}
					}
					catch (Exception e)
					{
						// Other failures are reported per bookmark, and the loop moves on to the
						// next one.
						reportExceptionWithMessage("UpdateBookmarkInDoc", (int)docId, e);
					}
				}

				//Recent update
				ArrayList<RecentObject> recents = DBManager.getInstance().getRecentFromDB();
				for (Iterator i = recents.iterator(); i.hasNext(); i.hasNext())
				{
					RecentObject recent = (RecentObject) i.next();
					// Same remapping as for bookmarks, applied to recent entries, which carry no
					// description field.
					long docId = recent.rowID >> 32;

					DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus((int)docId);
					if (status != DocumentUpdater.DocumentStatus.UNEXIST)
						continue;

					try
					{
						//the document is looked up under its shifted id
						docId = (recent.rowID >> 32) + 100000;
						status = DocumentUpdater.getInstance().getDocumentStatus((int)docId);
						if (status != DocumentUpdater.DocumentStatus.ACTUAL)
						{
							Utils.LOG.d(this.getClass(), "Find unexisted recent with key:" + recent.rowID);
							DBManager.getInstance().removeRecentFromDB(recent.rowID);
							continue;
						}

						//calculate node key inside the shifted document
						long nodeKey = docId << 32;
						nodeKey = nodeKey | (recent.rowID & 0x00000000FFFFFFFFL);

						try
						{
							DocumentState header = DocumentManager.getInstance().loadByKey(nodeKey);
							if (header == null)
							{
								Utils.LOG.d(this.getClass(), "Find unexisted recent with key:" + recent.rowID);
								DBManager.getInstance().removeRecentFromDB(recent.rowID);
							}
							else
							{
								//Now find paragraph in document tree at which updating recent
								DocumentState firstBindParanode = header.findFirstDeepestLeaf();

								if (firstBindParanode == null)
									firstBindParanode = header;

								RecentObject newRecent = new RecentObject();
								newRecent.rowID = firstBindParanode.rowID;
								newRecent.title = recent.title;
								newRecent.scrollY = recent.scrollY;
								newRecent.paragraf = Long.toString(firstBindParanode.rowID);
								newRecent.paragrafOffset = recent.paragrafOffset;

								DBManager.getInstance().removeRecentFromDB(recent.rowID);
								DBManager.getInstance().addRecentToDB(newRecent);
							}
						}
						catch (FileStorageException e)
						{
							DBManager.getInstance().removeRecentFromDB(recent.rowID);
						}
					}
					catch (Exception e)
					{
						reportExceptionWithMessage("UpdateRecentInDoc", (int)docId, e);
					}
				}
			}
			catch(Exception e)
			{
				Utils.LOG.e(this.getClass(), e, "update db version " + e.getMessage());
			}
			finally
			{
				// The version is written even after an exception, so the migration is not
				// attempted again for this version.
				DBManager.getInstance().setDBVersion(update_bookmarks_version_code);
				Utils.LOG.d(this.getClass(),"db version successfully updated to version: " + update_bookmarks_version_code);
			}
		}
	}

	/**
	 * Starts one DownloadService request per OUTDATED or UPDATE_ERROR document, with the id as the
	 * intent action; unlike getUpdatedDocs it does not check for Wi-Fi.
	 */
	public void updateAllDocuments()
	{
		List<Integer> docsForUpdate = getDocsForUpdate();
		for (Integer docId : docsForUpdate)
		{
			Intent intent = new Intent(this.context, DownloadService.class);
			intent.setAction(docId.toString());
			this.context.startService(intent);
		}
	}

}
