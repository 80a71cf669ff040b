/*
 * Wraps the native plist library for reading binary plist documents and an LMDB store. parseBPlist
 * must succeed first: it keeps the native handles that the node and caption getters pass to the
 * FromRoot natives, and release frees them. The LMDB methods likewise share the handle array
 * stored by lmdbOpenDB. The remaining static natives take file names and work without an instance.
 */
package garant.ru;

import java.util.List;
import java.util.Map;

public class LibPlist {

	private long[] pointers;
	private long documentRoot;
	private long alocatedData;
	public String fileName;

	static {
		// Loaded when the class is first used, before any native method can be called.
		System.loadLibrary("plist");
	}

	public long parseBPlist(String fileName) throws PlistException {
		// parse returns the document root at index 0 and the allocated data handle at index 1; the
		// whole array is kept because release passes it back.
		pointers = parse(fileName);
		this.documentRoot = pointers[0];
		this.alocatedData = pointers[1];
		this.fileName = fileName;
		// The fields are set before this check, so after a failed parse the object holds a zero
		// root.
		if (documentRoot != 0) {
			return documentRoot;
		} else {
			throw new PlistException("Invalid document handle");
		}
	}

	public String getNodeText(long index) {
		return getNodeTextFromRoot(documentRoot, index);
	}

	@SuppressWarnings("rawtypes")
	public Map getNodeData(String nodeName, long index) {
		return (Map) getNodeDataFromRoot(documentRoot, nodeName, index);
	}

	public long getNodeIndexById(String nodeName) {
		return getNodeIndexByIdFromRoot(documentRoot, nodeName);
	}

	@SuppressWarnings("rawtypes")
	public List getNodesByParent(String parentName) {
		return (List) getNodesByParentFromRoot(documentRoot, parentName);
	}

	@SuppressWarnings("rawtypes")
	public List getCaptionsByIndex(long parentIndex) {
		return (List) getCaptionsByIndexFromRoot(documentRoot, parentIndex);
	}

	public String getFileName() {
		return fileName;
	}

	public long release() {

		long result = 0;

		// Both handles must be non-zero; they are zeroed before the native release, so a second
		// call returns 0 without calling release again.
		if (documentRoot != 0 && alocatedData != 0) {
			alocatedData = 0;
			documentRoot = 0;
			result = release(pointers);
		}
		return result;
	}

	public boolean lmdbOpenDB(String path) {
		LMDBPointers = lmdbOpen(path);
		// Success means the first handle in the returned array is non-zero; lmdbCloseDB and the
		// getters reuse this array, so they need a prior open.
		return (LMDBPointers[0] != 0 ? true : false);
	}

	public void lmdbCloseDB() {
		lmdbClose(LMDBPointers);
	}

	public long lmdbGetLong(long key) {
		return lmdbGetLong(LMDBPointers, key);
	}

	/**
	 * Takes an int key but returns the native result as a long.
	 */
	public long lmdbGetInt(int key) {
		return lmdbGetInt(LMDBPointers, key);
	}

	/**
	 * An inner class, so it is created through a LibPlist instance, as parseBPlist does.
	 */
	public class PlistException extends Exception {
		public PlistException(String exception) {
			super(exception);
		}
	}

	// /////////////////////////////////////////////////////////////// native
	// methods /////////////////////////////////////////////////////////////////////////////

	public static native long[] parse(String fileName);

	public static native Object getMultyById(String fileName, String nodeName);

	public static native Object getNodeData(String fileName, String nodeName,
			long parent);

	public static native Object getNodesByParentFromRoot(long plistDoc,
			String parentName);

	public static native Object getNodeDataByKey(String fileName,
			String nodeKey);

	public static native Object getCaptionsByIndex(String fileName,
			long parentIndex);

	public static native Object getCaptionsByIndexFromRoot(long plistDoc,
			long parentIndex);

	public static native Object getNodeDataFromRoot(long plistDoc,
			String nodeName, long parent);

	public static native String getNodeText(String fileName, long index);

	public static native String getNodeTextFromRoot(long plistDoc, long index);

	public static native long getNodeIndexById(String fileName, String nodeName);

	public static native long getNodeIndexByIdFromRoot(long plistDoc,
			String nodeName);

	public static native long getIndexById(String fileName, String nodeName);

	public static native long[] getNodeIndexesForPositions(String fileName,
			long[] position);

	public static native long getNodeIndexForPos(String fileName, long position);

	public static native long release(long[] pointers);

	public static native long spliteBPlist(String fileName);

	public static native long buildNodeIdToIndex(String fileName,
			String direct);

	public static native long transformIndex(String fileName, String toFile);

	public static native long unzip(String zip, String fileName);

	public static native long[] getOffset(String docFile, String fileName);

	public static native long cutHeader(String plistFile);

	public static native long buildIndexToNodeFlagsData(String indexFile,
			String flagsFile, String toFile);

	public static native long extractDataFromJson(String docFile,
			String plistFile);

	// LMDB binding methods
	public static native long[] lmdbOpen(String path);

	public static native long lmdbClose(long[] LMDBPointers);

	public static native long lmdbGetLong(long[] LMDBPointers, long key);

	public static native long lmdbGetInt(long[] LMDBPointers, int key);

	public static native long lmdbGetNodeFlagByIndex(String plistName, long index);

	public static native Object getPosList(String plistName);

	private long[] LMDBPointers;
}
