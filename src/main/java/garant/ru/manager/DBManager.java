/*
 * Gives the app one access point to two SQLite files kept in a work folder on external storage.
 * The content database at DB_PATH holds TableDocumentState rows that form a tree: each row names
 * its parent in ZKParent and its sibling order in ZIndex. The work database at WORK_DB_PATH holds
 * bookmarks, recent documents, saved searches and a version number. The first getInstance call
 * resolves both paths. Every public database method opens its file, reads or writes through a
 * cursor or ContentValues, and closes the file again before it returns, so no connection stays
 * open between calls. Content reads hold both the object's monitor and lock, and helpers such as
 * getDocByKey re-enter both monitors from inside them, which Java allows on the same thread.
 */
package garant.ru.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtProxyNode;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchResultObject;
import garant.ru.utils.Const;
import garant.ru.view.DocumentView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * A lazily created singleton with a private constructor, so every caller shares one pair of
 * database handles and one pair of caches.
 */
public class DBManager {

	/**
	 * Column names in the work database. The docId, date, scrolly, paraf and parafOffset names are
	 * shared by the Bookmarks and recent tables, and COL_BOOKMARKS_DATE also names the date column
	 * of the search table.
	 */
	private final static String COL_BOOKMARKS_DESC = "desc";
	private final static String COL_BOOKMARKS_IDS = "ids";
	private final static String COL_BOOKMARKS_DATE = "date";
	private final static String COL_BOOKMARKS_TITLE = "title";
	private final static String COL_BOOKMARKS_ID = "docId";
	private final static String COL_BOOKMARKS_SCROLL_Y = "scrolly";
	private final static String COL_BOOKMARKS_PARAGRAF = "paraf";
	private final static String COL_BOOKMARKS_PARAGRAF_OFFSET = "parafOffset";
	private final static String COL_SEARCH_QUERY = "query";
	private final static String COL_SEARCH_COUNTER = "documentsCount";
	private final static String COL_VERSION_NUM = "version";

	/**
	 * TABLE_NAME and TABLE_LINK_NAME are read from the content database; the other four tables
	 * live in the work database.
	 */
	private final static String TABLE_NAME = "TableDocumentState";
	private final static String TABLE_LINK_NAME = "TableContentLinkState";
	private final static String TABLE_BOOKMARKS_NAME = "Bookmarks";
	private final static String TABLE_RECENT_NAME = "recent";
	private final static String TABLE_SEARCH_NAME = "search";
	private final static String TABLE_DB_VERSION_NAME = "dbversion";

	/**
	 * USER_NAME also serves as the name column of sqlite_master in the two table checks.
	 */
	public final static String ID = "id";
	public final static String USER_NAME = "name";
	public final static String AVATAR_PATH = "path";
	public final static String AVATAR_VERSION = "version";

	/**
	 * Positions 0 to 3 follow the order ID, USER_NAME, AVATAR_PATH, AVATAR_VERSION.
	 */
	public static final int ID_COLUMN_INDEX = 0;
	public static final int NAME_COLUMN_INDEX = 1;
	public static final int PATH_COLUMN_INDEX = 2;
	public static final int VERSION_COLUMN_INDEX = 3;

	public static String WORK_FOLDER = "garant.ru";
	public static String DB_FILE_NAME = "CommonGuideDB";
	public static String NO_MEDIA_FILE_NAME = ".nomedia";

	/**
	 * Set by createWorkFolder. Before the first getInstance, DB_PATH and APP_PATH are empty and
	 * WORK_DB_PATH is a bare file name.
	 */
	public static String DB_PATH = "";
	public static String APP_PATH = "";
	public static String WORK_DB_PATH = "garantWork.db";

	private static DBManager instance;
	/**
	 * db is the content database and workDB the work database; each is opened for a single call
	 * and closed again.
	 */
	private SQLiteDatabase db = null;
	private SQLiteDatabase workDB = null;
	/**
	 * Guards content-database access together with the object's own monitor; nested calls on the
	 * same thread re-enter both.
	 */
	private final Object lock = new Object();

	/**
	 * Filled by the two Cached lookups, keyed by parent row id and by row id respectively, and
	 * emptied only by clearCache.
	 */
	private Map<Long, List<DocumentState>> childsMap = new HashMap<Long, List<DocumentState>>();
	private Map<Long, DocumentState> documentsMap = new HashMap<Long, DocumentState>();

	public static enum STATE {
		INIT, OPENED, CLOSED, ERROR
	};

	/**
	 * Path resolution happens here, so the static path fields are correct only once an instance
	 * has been built.
	 */
	private DBManager() {
		createWorkFolder();
		Utils.LOG.d(getClass(), "DB_PATH " + DB_PATH);
	}

	public static DBManager getInstance() {
		if (instance == null) {
			instance = new DBManager();
		}
		return instance;
	}

	/**
	 * Drops the singleton so the next getInstance builds a fresh one and recomputes the paths.
	 * This instance's handles are closed, but its caches go with it, unused.
	 */
	public void clear() {
		instance = null;
		closeDB();
		closeWorkDB();
	}

	/**
	 * Deletes depth first: children are removed before their directory, because File.delete cannot
	 * remove a non-empty directory.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Creates one level under APP_PATH. mkdir does not create missing parents, so APP_PATH must
	 * already exist.
	 */
	public void createFolder(String subFolder) {
		File subFolderFile = new File(APP_PATH, subFolder);
		if (!subFolderFile.exists()) {
			Utils.LOG.d(getClass(), "make folder: " + subFolderFile.getAbsolutePath());
			subFolderFile.mkdir();
		}
	}

	private void createWorkFolder() {
		String state = Environment.getExternalStorageState();

		File startDir = null;
		// contains rather than equals also accepts the read-only state, whose string begins with
		// the mounted value.
		if (state.contains(Environment.MEDIA_MOUNTED)) {
			startDir = Environment.getExternalStorageDirectory();
		}

		// With startDir still null, the folder resolves relative to the process working directory.
		File appFolder = new File(startDir, DBManager.WORK_FOLDER);
		if (appFolder.exists() == false) {
			Utils.LOG.d(getClass(), "make folder: " + appFolder.getAbsolutePath());
			// The empty database file is created only together with a new folder; an existing
			// folder that lacks the file is left as it is.
			appFolder.mkdir();
			File dbFile = new File(appFolder, DBManager.DB_FILE_NAME);
			Utils.LOG.d(getClass(), dbFile.toString());
			if (dbFile.exists() == false) {
				try {
					dbFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The .nomedia marker tells the platform media scanner to skip the folder. It is checked
		// on every construction, not only when the folder is new.
		File noMediaMarker = new File(appFolder, DBManager.NO_MEDIA_FILE_NAME);
		if (noMediaMarker.exists() == false) {
			try {
				noMediaMarker.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// APP_PATH ends with a slash so that callers can append names directly; WORK_DB_PATH
		// replaces its bare default with a file in the same folder.
		APP_PATH = appFolder.getAbsolutePath()+"/";
		DB_PATH = appFolder.getAbsolutePath()+"/"+DB_FILE_NAME;
		WORK_DB_PATH = appFolder.getAbsolutePath()+"/work.db";
	}

	/**
	 * Returns the children of rowID in ZIndex order, each built by initFromCursor. It returns
	 * null, never an empty set, when nothing matches.
	 */
	public synchronized Set<DocumentState> loadChildByParent(long rowID, int limit) {
		Set<DocumentState> rez = new LinkedHashSet<DocumentState>();
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };
		Cursor cursor = null;
		synchronized (lock) {
			openDB();
			String sLimit = null;
			// A limit of zero or less leaves the LIMIT clause out, so every child is returned.
			if (limit > 0) {
				sLimit = String.valueOf(limit);
			}
			cursor = db.query(TABLE_NAME, rows, "ZKParent=" + rowID, null, null, null, "ZIndex", sLimit);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					rez.add(initFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
		}
		if (rez.isEmpty()) {
			rez = null;
		}
		return rez;
	}

	/**
	 * Finds the sibling just before documentState in ZIndex order by scanning the parent's
	 * children until its own row id turns up. For siblings A, B, C in that order, asking for C
	 * stops the cursor on C, steps back to B and returns B. Asking for A, or for a node not among
	 * the siblings, returns null.
	 */
	public synchronized DocumentState loadPreviousNeighbor(DocumentState documentState) {
		DocumentState doc = null;
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };
		Cursor cursor = null;
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_NAME, rows, "ZKParent=" + documentState.parentRowID, null, null, null, "ZIndex");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					long rowId = Utils.stringToLong(cursor.getString(0), -1);
					if (rowId == documentState.rowID) {
						if (cursor.moveToPrevious()) {
							doc = initFromCursor(cursor);
						}
						// the first node has no previous neighbor
						break;
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
		}
		return doc;
	}

	/**
	 * Works like loadChildByParent, but drops rows whose ZFormat has bit value 8 set.
	 */
	public synchronized Set<DocumentState> loadVisibleRootDoc(long rowID, int limit) {
		Set<DocumentState> rez = new LinkedHashSet<DocumentState>();
		Cursor cursor = null;
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };

		synchronized (lock) {
			openDB();
			String sLimit = null;
			if (limit > 0) {
				sLimit = String.valueOf(limit);
			}
			cursor = db.query(TABLE_NAME, rows, "ZKParent=" + rowID + " AND ZFormat & 8 = 0", null, null, null, "ZIndex", sLimit);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					rez.add(initFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
		}
		if (rez.isEmpty()) {
			rez = null;
		}
		return rez;
	}

	public Set<DocumentState> loadChildByParent(long rowID) {
		return loadChildByParent(rowID, 0);
	}

	public ArrayList<DocumentState> loadAllParents() {
		// Top-level nodes are those whose ZKParent is 0; a null result from the lookup becomes an
		// empty list here.
		Set<DocumentState> docs = loadChildByParent(0);
		ArrayList<DocumentState> rez = new ArrayList<DocumentState>();
		if (docs == null) {
			return rez;
		}
		Iterator<DocumentState> iterator = docs.iterator();
		while (iterator.hasNext()) {
			rez.add(iterator.next());
		}
		return rez;
	}

	/**
	 * Cached form of loadChildByParentOnlyRowid. The key is parentID alone, so a cached list keeps
	 * the exclusions of the added set passed by the call that filled it.
	 */
	public List<DocumentState> loadChildByParentOnlyRowidCached(long parentID, Set<Long> added) {
		List<DocumentState> list = null;

		Long key = new Long(parentID);
		if (childsMap.containsKey(key)) {
			list = childsMap.get(key);
		} else {
			list = loadChildByParentOnlyRowid(parentID, added);
			// Only non-null lists are stored, so a parent with no rows left is queried again on
			// every call.
			if (list != null) {
				childsMap.put(key, list);
			}
		}

		return list;
	}

	/**
	 * Cached form of getDocByKey. Missing rows are not cached and are looked up again each time.
	 */
	public DocumentState getDocByKeyCached(long parentID) {
		DocumentState document = null;
		Long key = new Long(parentID);
		if (documentsMap.containsKey(key)) {
			document = documentsMap.get(key);
		} else {
			document = getDocByKey(parentID);
			if (document != null) {
				documentsMap.put(key, document);
			}
		}

		return document;
	}

	public void clearCache() {
		childsMap.clear();
		documentsMap.clear();
	}

	/**
	 * Builds lightweight nodes with only row id, parent, index and title set, skipping ids already
	 * in added. added must be non-null, and the result is null when nothing remains.
	 */
	public synchronized List<DocumentState> loadChildByParentOnlyRowid(long parentID, Set<Long> added) {
		List<DocumentState> res = new ArrayList<DocumentState>();
		String[] rows = new String[] { "ROWID,ZKParent,ZIndex,ZTitle" };
		Cursor cursor = null;
		// Stamps startQueryTime, which finishQuery measures against.
		startQuery();
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_NAME, rows, "ZKParent=" + parentID, null, null, null, "ZIndex");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					long rowID = Utils.stringToLong(cursor.getString(0), -1);
					if (!added.contains(rowID)) {
						DocumentState line = new DocumentState();
						line.rowID = rowID;
						line.parentRowID = Utils.stringToLong(cursor.getString(1), -1);
						line.index = cursor.getInt(2);
						line.title = cursor.getString(3);
						res.add(line);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
		}

		if (res.isEmpty()) {
			res = null;
		}
		return res;
	}

	/**
	 * Reads the '|'-separated ZLinksList of one link row. Entity links become full nodes whose
	 * description is prefixed with their root's title. External links become one entry that
	 * carries only an externalUrl. The result is null when nothing is found.
	 */
	public synchronized List<DocumentState> getMultiLinks(long rowID) {
		List<DocumentState> res = new ArrayList<DocumentState>();

		String[] rows = new String[] { "ZLinksList" };
		Cursor cursor = null;
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_LINK_NAME, rows, "ROWID=" + rowID, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				ArrayList<String[]> externalLinks = new ArrayList<String[]>();
				List<DocumentState> tres = new ArrayList<DocumentState>();
				do {
					String links = cursor.getString(0);
					StringTokenizer token = new StringTokenizer(links, "|");
					while (token.hasMoreElements()) {
						String link = token.nextToken();
						Utils.LOG.d(getClass(), "link: " + link);
						if (link.startsWith("entity://")) {
							long rID = Utils.stringToLong(link.replace("entity://", ""), -1);
							if (rID != -1) {
								DocumentState doc = new DocumentState();
								doc.rowID = rID;
								tres.add(doc);
							}
						} else {
							if (link.startsWith("external://")) {
								// parseUrlData splits the remainder on ':'; the first two parts
								// are used when the multilink URL is built.
								externalLinks.add(DocumentView.parseUrlData(link.replace("external://", ""), ":"));
							}
						}
					}
				} while (cursor.moveToNext());
				// substracting title
				if (tres.size() > 0) {
					for (DocumentState state : tres) {
						// getDocByKey re-enters both monitors and opens and closes db itself.
						// Entity ids with no content row are left out of the result.
						DocumentState tdoc = getDocByKey(state.rowID);
						if (tdoc == null) {
							continue;
						}
						DocumentState root = getRootDoc(tdoc);
						tdoc.title = tdoc.title().trim();
						// For a root titled "Code" and a description "Art. 5", this gives
						// "(Code)\nArt. 5".
						tdoc.shortDescription = "(" + root.title().trim() + ")\n" + tdoc.shortDescription().trim();
						res.add(tdoc);
					}
				}
				// substracting external link
				if (externalLinks.isEmpty() == false) {
					// Two or more external links collapse into one multilink entry. The pairs
					// {"10","2"} and {"11","7"} give the ids "10.2,11.7".
					if (externalLinks.size() >= 2) {
						StringBuilder ids = new StringBuilder();
						int size = externalLinks.size();
						int i = 0;
						for (String[] ar : externalLinks) {
							ids.append(ar[0]).append(".").append(ar[1]);
							if (i + 1 < size) {
								ids.append(",");
							}
							i++;
						}
						DocumentState doc = new DocumentState();
						doc.externalUrl = Const.EXTERNAL_DOC_URL + "/multilink?ids=" + ids;
						doc.hasExternal = true;
						doc.title = null;
						res.add(doc);
					} else {
						DocumentState doc = new DocumentState();
						// A single external link is turned into its URL by DocumentView instead.
						doc.externalUrl = DocumentView.getExternalUrl(externalLinks.get(0));
						doc.hasExternal = true;
						doc.title = null;
						res.add(doc);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
		}

		// Entity entries are fetched a second time to copy the title and text. External entries
		// are skipped because their externalUrl is set.
		for (DocumentState dd : res) {
			if (dd.externalUrl == null && dd.rowID != 0) {
				DocumentState doc = getDocByKey(dd.rowID);
				dd.title = doc.title();
				dd.text = doc.text;
			}
		}

		if (res.isEmpty()) {
			res = null;
		}
		return res;
	}

	/**
	 * Joins the ids for an SQL IN list: {3, 7, 9} gives "3, 7, 9", and an empty array gives an
	 * empty string.
	 */
	private String getWhereStat2(long[] ids) {
		StringBuilder buf = new StringBuilder("");
		int ind = 0;
		final int num = ids.length;
		for (Long id : ids) {
			buf.append(id);
			if ((ind + 1) < num) {
				buf.append(", ");
			}
			ind++;
		}
		return buf.toString();
	}

	/**
	 * Loads every visible node of the document that contains root in a single range query, then
	 * sets haveChildren from the same rows and fills blank descriptions from ancestors.
	 */
	public synchronized ArrayList<DocumentState> loadAllVisibleNodesInDocument(DocumentState root) {
		Cursor cursor = null;
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };

		long start = root.rowID;
		long mask = 0xFFFFFFFFL;
		// Setting the low 32 bits spans every id that shares root's upper half. For root.rowID
		// 12884901888 (3 shifted left by 32), end is 17179869183, so every node whose
		// getCodexIdent is 3 and whose id is at least start is included.
		long end = start | mask;
		// Rows titled 'inner_text' and rows whose ZFormat has bit value 2 set are excluded from
		// the range.
		String where = "ROWID>=" + start + " AND ROWID <=" + end + " AND ZTitle<>'inner_text' AND ZFormat & 2 = 0";

		ArrayList<DocumentState> rez = new ArrayList<DocumentState>();
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_NAME, rows, where, null, null, null, "ZIndex");
			Set<Long> parentsSet = new HashSet<Long>();
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					DocumentState node = initFromCursor(cursor);
					// Only nodes with ZFormat bit 4 clear and a non-empty title mark their parent
					// as having children.
					if (node != null && (node.zFormat & 4) == 0 && node.title().length() > 0) {
						parentsSet.add(node.parentRowID);
					}
					rez.add(node);
				} while (cursor.moveToNext());
			}
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
			// A node has children exactly when some counted node in the range names it as its
			// parent; no further query is needed.
			for (DocumentState doc : rez) {
				doc.haveChildren = parentsSet.contains(doc.rowID);
			}
			// Closed before the ancestor lookups, because getParentDoc opens and closes db on its
			// own.
			closeDB();

			for (DocumentState doc : rez) {
				// substracting shortdesc
				if (StringUtils.isBlank(doc.shortDescription()) && doc.parentRowID != 0) {
					DocumentState parentDoc = getParentDoc(doc);
					doc.shortDescription = parentDoc.shortDescription();
					if (StringUtils.isBlank(doc.shortDescription()) && parentDoc.parentRowID != 0) {
						DocumentState grandParentDoc = getParentDoc(parentDoc);
						doc.shortDescription = grandParentDoc.shortDescription();
					}
				}
			}
		}

		return rez;
	}

	/**
	 * Walks up from rowID until a node whose zFormat equals 2 exactly. If none is found before a
	 * lookup returns null, for example after reaching parent 0 when no row 0 exists, the node at
	 * rowID is returned instead. With a chain 7 → 5 → 0 where node 5 has zFormat 2, the result is
	 * node 5.
	 */
	public DocumentState getStatiaFromDoc(long rowID) {
		long currentRowID = rowID;
		DocumentState doc = null;
		do {
			doc = getDocByKey(currentRowID);
			if (doc != null) {
				if (doc.zFormat == 2) {
					return doc;
				}
				currentRowID = doc.parentRowID;
			}
		} while (doc != null);
		doc = getDocByKey(rowID);
		return doc;
	}

	/**
	 * Reads db without opening it, so the caller must already have db open and must hold lock. It
	 * is stricter than the query in loadAllVisibleNodesByParent because it also excludes
	 * 'inner_text' titles.
	 */
	private boolean haveChildren(DocumentState root) {
		Cursor cursor;
		boolean result = false;
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };

		String where = "ZKParent=" + root.rowID + " AND ZFormat & 2 = 0 AND ZTitle <> 'inner_text' AND ZFormat & 4 = 0 AND ZTitle <> ''";

		cursor = db.query(TABLE_NAME, rows, where, null, null, null, "ZIndex");

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns the direct children of root that have ZFormat bits 4 and 2 clear and a non-empty
	 * title, in ZIndex order. Each child then gets one more query to set haveChildren.
	 */
	public synchronized ArrayList<DocumentState> loadAllVisibleNodesByParent(DocumentState root) {
		Cursor cursor = null;
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };

		ArrayList<DocumentState> rez = new ArrayList<DocumentState>();
		synchronized (lock) {
			openDB();

			String where = "ZKParent=" + root.rowID + " AND ZFormat & 4 = 0 AND ZTitle <> '' AND ZFormat & 2 = 0";

			cursor = db.query(TABLE_NAME, rows, where, null, null, null, "ZIndex");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					rez.add(initFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}

			// Must run before closeDB, because haveChildren queries db without opening it.
			for (DocumentState doc : rez) {
				doc.haveChildren = haveChildren(doc);
			}

			closeDB();
		}

		return rez;
	}

	/**
	 * Relies on the ten-column projection used by its callers: cursor positions 0 to 9 must be
	 * ROWID through ZFormat in that order.
	 */
	private DocumentState initFromCursor(Cursor cursor) {
		DocumentState line = new DocumentState();
		line.rowID = Utils.stringToLong(cursor.getString(0), -1);
		line.parentRowID = Utils.stringToLong(cursor.getString(1), -1);
		line.shortDescription = cursor.getString(2);
		line.title = cursor.getString(3);
		// Any non-zero ZHasText counts as true; a value that does not parse falls back to 0, which
		// means false.
		line.hasText = Utils.stringToInt(cursor.getString(4), 0) != 0;
		line.zCreationDate = cursor.getLong(5);
		line.zChangeDate = cursor.getLong(6);
		line.index = cursor.getInt(7);
		line.zNodeType = cursor.getInt(8);
		line.zFormat = cursor.getInt(9);
		return line;
	}

	/**
	 * Returns the upper 32 bits of a row id: (3 shifted left by 32) plus 17 gives 3.
	 */
	public static long getCodexIdent(long rowID) {
		return (rowID >> 32);
	}

	/**
	 * ROWID matches at most one row, so the loop keeps that row; the result is null when the id is
	 * absent. Nearly every tree walk in this class is built on this call.
	 */
	public synchronized DocumentState getDocByKey(long key) {
		String[] rows = new String[] { "ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText,ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat" };
		DocumentState line = null;
		Cursor cursor = null;
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_NAME, rows, "ROWID=" + key, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					line = initFromCursor(cursor);
				} while (cursor.moveToNext());
			}
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
			closeDB();
			return line;
		}
	}

	/**
	 * Returns only rowID and index for the given ids, sorted by ZIndex; ids with no row are simply
	 * absent.
	 */
	public synchronized ArrayList<DocumentState> getDocList(long keys[]) {
		Cursor cursor = null;
		String[] rows = new String[] { "ROWID, ZIndex" };
		ArrayList<DocumentState> lines = new ArrayList<DocumentState>();
		synchronized (lock) {
			openDB();
			cursor = db.query(TABLE_NAME, rows, "ROWID IN (" + getWhereStat2(keys) + ")", null, null, null, "ZIndex");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					DocumentState line = new DocumentState();
					line.rowID = cursor.getLong(0);
					line.index = cursor.getInt(1);
					lines.add(line);
				} while (cursor.moveToNext());
			}
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
			closeDB();
			return lines;
		}
	}
	
	/**
	 * Work-database schema. Its column names must stay in step with the COL_ constants that are
	 * used to read and write them.
	 */
	private final static String sql_SEARCH_TABLE    = "CREATE TABLE search(query TEXT,date INTEGER,documentsCount INTEGER)";
	private final static String sql_BOOKMARK_TABLE  = "CREATE TABLE Bookmarks (docId INTEGER,title STRING,scrolly INTEGER,date INTEGER,ids STRING,desc STRING,paraf STRING,parafOffset STRING)";
	private final static String sql_RECENT_TABLE    = "CREATE TABLE recent(docId INTEGER,date INTEGER,scrolly INTEGER,paraf STRING,parafOffset STRING)";
	private final static String sql_VERSION_TABLE   = "CREATE TABLE dbversion(version INTEGER DEFAULT 0)";

	/**
	 * Opens the existing work database. If that fails, it creates the database and all four
	 * tables.
	 */
	private synchronized void openWorkDB() {
		try {						
			if (workDB != null && workDB.isOpen()) {
				Utils.LOG.w(getClass(), "openWorkDB is open!!!");
			} else {				
				// Without a create flag, opening fails when the file is missing. That sends
				// control to the catch, which builds a new database.
				workDB = SQLiteDatabase.openDatabase(DBManager.WORK_DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}

		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, "open()");
			
			//create WORK DB
			workDB = SQLiteDatabase.openOrCreateDatabase(DBManager.WORK_DB_PATH, null);

			Utils.LOG.d(getClass(), "sql_SEARCH_TABLE " + sql_SEARCH_TABLE);
			Utils.LOG.d(getClass(), "sql_BOOKMARK_TABLE " + sql_BOOKMARK_TABLE);
			Utils.LOG.d(getClass(), "sql_RECENT_TABLE " + sql_RECENT_TABLE);
			Utils.LOG.d(getClass(), "sql_VERSION_TABLE " + sql_VERSION_TABLE);

			
			workDB.execSQL(sql_SEARCH_TABLE);
			workDB.execSQL(sql_BOOKMARK_TABLE);
			workDB.execSQL(sql_RECENT_TABLE);
			workDB.execSQL(sql_VERSION_TABLE);
		}
	}

	/**
	 * Check user tables in db and create the missing ones
	 */
	public synchronized void checkWorkDBUserTables() {
		// Any failure, including a null cursor, is swallowed, and the work database is closed in
		// finally either way.
		Cursor cursor = null;
		try {
			openWorkDB();
			final String[] rows = new String[] { USER_NAME };
			Map<String, String> userTables = new HashMap<String, String>(); 
			userTables.put(TABLE_BOOKMARKS_NAME,sql_BOOKMARK_TABLE);
			userTables.put(TABLE_RECENT_NAME,sql_RECENT_TABLE);
			userTables.put(TABLE_SEARCH_NAME,sql_SEARCH_TABLE);
			
			for 
			( Map.Entry<String, String> table: userTables.entrySet()){
				// A table counts as present when sqlite_master has a row of type 'table' with that
				// name. Zero rows cause the stored CREATE statement to run.
				final String whereClause = "type='table' AND name='" + table.getKey() + "'";
				cursor = workDB.query("sqlite_master", rows, whereClause, null, null, null, null);
				if (cursor != null) {					
					if (cursor.getCount() == 0) {						
						cursor.close();
						workDB.execSQL(table.getValue());
					}
					
				} else {
					throw new Throwable("Couldn't access to sqlite_master table during check table procedure");
				}
				if (cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}				 
			}
			

		} catch (Throwable ex) {

		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
			closeWorkDB();
		}
	}

	/**
	 * Create the db version table if it is missing
	 */
	public synchronized void checkWorkDBStructure() {
		// Adds the dbversion table to work databases that lack it. It returns early when the table
		// exists, and finally still closes the database.
		Cursor cursor = null;
		try {
			openWorkDB();
			final String[] rows = new String[] { USER_NAME };
			final String whereClause = "type='table' AND name='" + TABLE_DB_VERSION_NAME + "'";
			cursor = workDB.query("sqlite_master", rows, whereClause, null, null, null, null);
			if (cursor == null || cursor.getCount() > 0) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}

			if (cursor.getCount() == 0) {
				final String sql_VERSION_TABLE = "CREATE TABLE " + TABLE_DB_VERSION_NAME + "(version INTEGER DEFAULT 0)";
				workDB.execSQL(sql_VERSION_TABLE);
			}

		} catch (Throwable ex) {

		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
			closeWorkDB();
		}
	}

	/**
	 * Returns 0 when dbversion has no rows; otherwise it returns the value in the last row the
	 * cursor yields.
	 */
	public synchronized int getDBVersion() {
		int i = 0;
		openWorkDB();
		final String[] rows = new String[] { COL_VERSION_NUM };
		Cursor cur = workDB.query(TABLE_DB_VERSION_NAME, rows, null, null, null, null, null);
		if (cur != null && cur.getCount() == 0) {
			cur.close();
			closeWorkDB();
			return i;
		}

		cur.moveToFirst();
		do {
			i = cur.getInt(cur.getColumnIndex(COL_VERSION_NUM));

		} while (cur.moveToNext());
		if (cur != null) {
			cur.close();
		}
		closeWorkDB();
		return i;
	}

	public synchronized void setDBVersion(int dbVersion) {
		openWorkDB();
		try {
			// dbversion has no unique column, so REPLACE finds no conflict and each call adds a
			// row.
			String updateSql = "INSERT OR REPLACE INTO " + DBManager.TABLE_DB_VERSION_NAME + " ( version) VALUES (" + dbVersion + ")";
			workDB.execSQL(updateSql);
		} catch (Throwable ex) {

		}
		closeWorkDB();
		return;
	}

	/**
	 * Remove search from DB
	 */
	public synchronized int removeSearchFromDB(SearchResultObject obj) {
		if (obj == null) {
			Utils.LOG.w(getClass(), "Object is null can not remove null from dataBase");
			return 0;
		}
		int i = 0;
		openWorkDB();
		try {
			i = workDB.delete(TABLE_SEARCH_NAME, COL_SEARCH_QUERY + "=?", new String[] { String.valueOf(obj.searchQuery) });
		} catch (Throwable e) {

		}
		closeWorkDB();
		return i;
	}

	/**
	 * Add bookmark
	 */
	public synchronized void addBookmarkToDB(BookmarkObject obj) {
		if (obj == null) {
			Utils.LOG.w(getClass(), "Object is null can not add null to dataBase");
			return;
		}
		Utils.LOG.d(getClass(), "+addBookmarkToDB: " + obj);

		getBookmarksFromDB();
		openWorkDB();

		try {

			ContentValues cv = new ContentValues();
			cv.put(COL_BOOKMARKS_ID, obj.rowID);
			cv.put(COL_BOOKMARKS_TITLE, obj.title());
			cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
			cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
			cv.put(COL_BOOKMARKS_IDS, obj.getIDS());
			cv.put(COL_BOOKMARKS_DESC, obj.shortDescription());
			// A paragraf of "123" is stored as "rowid_123"; the read methods strip the prefix
			// again.
			cv.put(COL_BOOKMARKS_PARAGRAF, String.valueOf(new StringBuilder(obj.paragraf).insert(0, "rowid_")));
			cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);
			workDB.insert(TABLE_BOOKMARKS_NAME, null, cv);

		} catch (Throwable e) {

		}
		closeWorkDB();
	}

	/**
	 * Matches on docId, so every bookmark of that node receives these values. obj.date is kept as
	 * given.
	 */
	public synchronized void updateBookmark(BookmarkObject obj) {
		if (obj == null) {
			Utils.LOG.w(getClass(), "updateBookmark Object is null can not update null in dataBase");
			return;
		}

		openWorkDB();
		Utils.LOG.d(getClass(), "updateBookmark " + obj.rowID);

		try {

			ContentValues cv = new ContentValues();
			cv.put(COL_BOOKMARKS_ID, obj.rowID);
			cv.put(COL_BOOKMARKS_TITLE, obj.title());
			cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
			cv.put(COL_BOOKMARKS_DATE, obj.date);
			cv.put(COL_BOOKMARKS_IDS, obj.getIDS());
			cv.put(COL_BOOKMARKS_DESC, obj.shortDescription());
			cv.put(COL_BOOKMARKS_PARAGRAF, String.valueOf(new StringBuilder(obj.paragraf).insert(0, "rowid_")));			
			cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);
			
			workDB.update(TABLE_BOOKMARKS_NAME, cv, COL_BOOKMARKS_ID + "=?", new String[] { String.valueOf(obj.rowID) });

		} catch (Throwable e) {

		}
		closeWorkDB();
	}

	/**
	 * Deletes all bookmarks of one node id and returns the count, which is 0 if the delete failed.
	 */
	public synchronized int removeBookmarkFromDB(long rowID) {
		int rez = 0;
		openWorkDB();
		try {
			rez = workDB.delete(TABLE_BOOKMARKS_NAME, COL_BOOKMARKS_ID + " =?", new String[] { String.valueOf(rowID) });
		} catch (Throwable e) {

		}
		if (rez > 0) {
			Utils.LOG.d(getClass(), "remove Bookmark " + rowID);
		}
		closeWorkDB();
		return rez;
	}

	public synchronized int removeAllBookmarks() {
		openWorkDB();
		// The where clause "1" matches every row, and delete returns how many rows were removed.
		int rez = workDB.delete(TABLE_BOOKMARKS_NAME, "1", null);
		Utils.LOG.d(getClass(), "Removed bookmarks count: " + rez);
		closeWorkDB();
		return rez;
	}

	/**
	 * Returns bookmarks newest first, with the "rowid_" prefix removed from paragraf. Any failure
	 * while reading leaves the list with what was read so far.
	 */
	public synchronized ArrayList<BookmarkObject> getBookmarksFromDB() {
		openWorkDB();
		ArrayList<BookmarkObject> rez = new ArrayList<BookmarkObject>();
		Cursor cur;
		final String[] rows = new String[] { COL_BOOKMARKS_ID, COL_BOOKMARKS_SCROLL_Y, COL_BOOKMARKS_TITLE, COL_BOOKMARKS_DATE, COL_BOOKMARKS_IDS, COL_BOOKMARKS_DESC, COL_BOOKMARKS_PARAGRAF, COL_BOOKMARKS_PARAGRAF_OFFSET };
		try {
			cur = workDB.query(TABLE_BOOKMARKS_NAME, rows, null, null, null, null, COL_BOOKMARKS_DATE + " DESC");
			if (cur == null || cur.getCount() == 0) {
				if (cur != null) {
					cur.close();
				}
				closeWorkDB();
				return rez;
			}

			cur.moveToFirst();
			do {
				BookmarkObject obj = new BookmarkObject();
				obj.scrollY = cur.getInt(cur.getColumnIndex(COL_BOOKMARKS_SCROLL_Y));
				obj.rowID = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_ID));
				obj.title = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_TITLE));
				obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));
				obj.parceIDS(cur.getString(cur.getColumnIndex(COL_BOOKMARKS_IDS)));
				obj.desc = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_DESC));
				obj.paragraf = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF)).replace("rowid_", "");
				obj.paragrafOffset = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF_OFFSET));
				Utils.LOG.d(getClass(), ">>> bookmarks " + obj.toString());
				rez.add(obj);
			} while (cur.moveToNext());
			if (cur != null) {
				cur.close();
			}
		} catch (Throwable e) {

		}
		closeWorkDB();
		return rez;
	}

	/**
	 * Saves a search, or refreshes the stored row when a query differing only in letter case is
	 * already there.
	 */
	public synchronized void addSearchToDB(SearchResultObject obj) {
		if (obj == null){
			Utils.LOG.w(getClass(), "Object is null can not add null to dataBase");
			return;			
		}		
		// Only the newest getSearchListSize searches are compared, so an older match further back
		// is inserted again as a new row.
		ArrayList<SearchResultObject> all = getSearchesFromDB();
		for (SearchResultObject ss : all) {
			if (obj.searchQuery.equalsIgnoreCase(ss.searchQuery)) {
				// The stored row keeps its own letter case, so it is updated by that query.
				ss.counter = obj.counter;
				// An update keeps obj.date, while a fresh insert below uses the current time.
				ss.date = obj.date;
				updateSearchInDB(ss);
				return;
			}
		}
		openWorkDB();
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_SEARCH_QUERY, obj.searchQuery);
			cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
			cv.put(COL_SEARCH_COUNTER, obj.counter);
			workDB.insert(TABLE_SEARCH_NAME, null, cv);
		} catch (Throwable e) {

		}
		closeWorkDB();
	}

	/**
	 * Rewrites counter and date for rows whose query equals obj.searchQuery exactly, and returns
	 * the count.
	 */
	public synchronized int updateSearchInDB(SearchResultObject obj) {
		if (obj == null){
			Utils.LOG.w(getClass(), "Object is null can not update null in dataBase");
			return 0;			
		}			
		openWorkDB();
		int i = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_SEARCH_COUNTER, obj.counter);
			cv.put(COL_BOOKMARKS_DATE, obj.date);
			cv.put(COL_SEARCH_QUERY, obj.searchQuery);
			i = workDB.update(TABLE_SEARCH_NAME, cv, COL_SEARCH_QUERY + "=?", new String[] { String.valueOf(obj.searchQuery) });
		} catch (Throwable e) {
			
		}
		closeWorkDB();
		return i;
	}

	public synchronized ArrayList<SearchResultObject> getSearchesFromDB() {
		openWorkDB();
		ArrayList<SearchResultObject> rez = new ArrayList<SearchResultObject>();
		Cursor cur;
		final String[] rows = new String[] { COL_SEARCH_COUNTER, COL_BOOKMARKS_DATE, COL_SEARCH_QUERY };
		Utils.LOG.d(getClass(), "search list size: " + SettingsManager.getInstance().getSearchListSize());
		try {
			
			// Newest first, capped at the size from SettingsManager.
			cur = workDB.query(TABLE_SEARCH_NAME, rows, null, null, null, null, COL_BOOKMARKS_DATE + " DESC", String.valueOf(SettingsManager.getInstance().getSearchListSize()));
			cur.moveToFirst();
			if (cur == null || cur.getCount() == 0) {
				if (cur != null) {
					cur.close();
				}
				closeWorkDB();
				return rez;
			}
			do {
				SearchResultObject obj = new SearchResultObject();
				obj.counter = cur.getInt(cur.getColumnIndex(COL_SEARCH_COUNTER));
				obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));
				obj.searchQuery = cur.getString(cur.getColumnIndex(COL_SEARCH_QUERY));
				rez.add(obj);
			} while (cur.moveToNext());
			if (cur != null) {
				cur.close();
			}
		} catch (Throwable e) {

		}
		closeWorkDB();
		return rez;
	}

	/**
	 * Deleting first keeps one row per node id, and the new current-time date moves that node to
	 * the top of the list.
	 */
	public synchronized void addRecentToDB(RecentObject obj) {
		if (obj == null) {
			Utils.LOG.w(getClass(), "Object is null can not add null to dataBase");
			return;
		}
		removeRecentFromDB(obj.rowID);
		openWorkDB();
		Utils.LOG.d(getClass(), "addRecentToDB " + obj.rowID);
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_BOOKMARKS_ID, obj.rowID);
			cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
			cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
			cv.put(COL_BOOKMARKS_PARAGRAF, String.valueOf(new StringBuilder(obj.paragraf).insert(0, "rowid_")));			
			cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);
			workDB.insert(TABLE_RECENT_NAME, null, cv);

		} catch (Throwable e) {

		}
		closeWorkDB();
	}

	/**
	 * Reads up to getRecentSize recents newest first, then attaches a proxy node from
	 * DocumentManager to each recent whose document still exists.
	 */
	public synchronized ArrayList<RecentObject> getRecentFromDB() {
		openWorkDB();
		ArrayList<RecentObject> rez = new ArrayList<RecentObject>();
		Cursor cur;
		try {
			final String[] rows = new String[] { COL_BOOKMARKS_ID, COL_BOOKMARKS_DATE, COL_BOOKMARKS_SCROLL_Y,COL_BOOKMARKS_PARAGRAF,COL_BOOKMARKS_PARAGRAF_OFFSET };
			cur = workDB.query(TABLE_RECENT_NAME, rows, null, null, null, null, COL_BOOKMARKS_DATE + " DESC", String.valueOf(SettingsManager.getInstance().getRecentSize()));
			if (cur != null && cur.getCount() == 0) {
				cur.close();
				closeWorkDB();
				return rez;
			}
			cur.moveToFirst();

			do {
				RecentObject obj = new RecentObject();				
				obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));
				obj.rowID = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_ID));
				obj.scrollY = cur.getInt(cur.getColumnIndex(COL_BOOKMARKS_SCROLL_Y));
				obj.paragraf = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF)).replace("rowid_", "");
				obj.paragrafOffset = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF_OFFSET));
				rez.add(obj);
			} while (cur.moveToNext());
			if (cur != null) {
				cur.close();
			}
		} catch (Throwable e) {

		}
		closeWorkDB();

		Map<Long, RecentObject> nodeIdToRecent = new HashMap<Long, RecentObject>();

		Utils.LOG.d(getClass(), "getRecentFromDB start collect recents title");

		List<Long> nodeIdLsit = new ArrayList<Long>();
		for (RecentObject o : rez) {
			// The upper 32 bits of a node id select the document whose status is checked.
			long docId = o.rowID >> 32;
			DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus((int) docId);
			if (status != DocumentUpdater.DocumentStatus.UNEXIST) {
				if (!nodeIdToRecent.containsKey(o.rowID)) {
					// The map removes duplicate node ids, so each proxy is requested once.
					nodeIdToRecent.put(o.rowID, o);
				}
			}
		}
		nodeIdLsit.addAll(nodeIdToRecent.keySet());
		List<DocumentState> proxies = null;
		DocumentUpdater.getInstance().lockUpdate();
		// Update locking wraps the proxy build, and finally releases it even if makeProxyList
		// throws.
		try {
			proxies = DocumentManager.getInstance().makeProxyList(nodeIdLsit);
		} finally {
			DocumentUpdater.getInstance().unlockUpdate();
		}

		for (RecentObject o : rez) {
			for (DocumentState proxy : proxies) {
				// Recents whose document status is UNEXIST get no proxy but stay in the returned
				// list.
				if (proxy.rowID == o.rowID) {
					o.setProxy((EvhtProxyNode) proxy);
				}
			}
		}
		Utils.LOG.d(getClass(), "getRecentFromDB stop collect recents title");
		return rez;
	}

	public synchronized int removeRecentFromDB(long rowID) {
		int rez = 0;
		openWorkDB();
		try {
			rez = workDB.delete(TABLE_RECENT_NAME, COL_BOOKMARKS_ID + " =?", new String[] { String.valueOf(rowID) });
			if (rez > 0) {
				Utils.LOG.d(getClass(), "remove recent " + rowID);
			}
		} catch (Throwable e) {

		}
		closeWorkDB();
		return rez;
	}

	public synchronized int removeAllRecents() {
		openWorkDB();
		int rez = workDB.delete(TABLE_RECENT_NAME, "1", null);
		Utils.LOG.d(getClass(), "Removed recents count: " + rez);
		closeWorkDB();
		return rez;
	}

	/**
	 * Walks up one query per level until a node whose parentRowID is 0, and returns that top-level
	 * node.
	 */
	public synchronized DocumentState getRootDoc(DocumentState doc) {
		DocumentState par = getDocByKey(doc.rowID);
		while (par.parentRowID != 0) {
			par = getDocByKey(par.parentRowID);
		}
		return par;
	}

	public synchronized DocumentState getParentDoc(DocumentState doc) {
		// Reloads doc by its row id, then returns the row of its parent.
		DocumentState par = getDocByKey(doc.rowID);
		par = getDocByKey(par.parentRowID);
		return par;
	}
	
	/**
	 * Walks up while ZFormat bit 4 is set and returns the first ancestor, or the node itself, with
	 * that bit clear. It returns null only when rowID has no row.
	 */
	public synchronized DocumentState getDocWithoutINNER_TEXT(long rowID ){
		DocumentState doc = null;
		DocumentState par = getDocByKey(rowID);
		if (par!=null){
			while ((par.zFormat&4)>0) {
				par = getDocByKey(par.parentRowID);
			}
			doc = par; 
		}
		
		return doc;
	}

	
	/**
	 * Walks up while the title is empty and returns the first node with a non-empty title, or null
	 * when rowID has no row.
	 */
	public synchronized DocumentState getNearestParentDoc(long rowID ){
		DocumentState doc = null;
		DocumentState par = getDocByKey(rowID);
		if (par!=null){
			while ("".equalsIgnoreCase(par.title())) {
				par = getDocByKey(par.parentRowID);
			}
			doc = par; 
		}
		
		return doc;
	}
	
	/**
	 * Close errors are logged and not rethrown.
	 */
	private synchronized void closeWorkDB() {
		try {
			if (workDB != null && workDB.isOpen()) {
				workDB.close();
			}
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, "DBManager.closeWorkDB()");
		}
	}

	/**
	 * If opening fails, the error is only logged and db keeps its previous value.
	 */
	private synchronized void openDB() {
		try {
			if (db != null && db.isOpen()) {
				Utils.LOG.w(getClass(), ">>> db is open!!!!");
			} else {
				db = SQLiteDatabase.openDatabase(DB_PATH, null, 20);
			}

		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, "openDB()");

		}
	}

	/**
	 * Returns true when db is null, which includes after every closeDB.
	 */
	public boolean isClosed() {
		return (db == null) || !db.isOpen();
	}

	private synchronized void closeDB() {
		try {
			if (db != null && db.isOpen()) {
				db.close();
				// Nulling the handle here means isClosed reports true after a normal close.
				db = null;
			}
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, "DBManager.close()");
		}
	}

	/**
	 * Start time, in milliseconds, of the latest timed query.
	 */
	long startQueryTime;

	private void startQuery() {
		startQueryTime = System.currentTimeMillis();
	}

	private void finishQuery() {
		Utils.LOG.d(getClass(), "query time: " + (System.currentTimeMillis() - startQueryTime) + " ms");
	}
}
