/*
 * Loads the native search library and initializes it with DocumentUpdater's dictionary directory
 * on first use, so DocumentUpdater must be ready by then. The synchronized natives share the class
 * lock, so only one runs at a time.
 */
package garant.ru;

import garant.ru.manager.DocumentUpdater;

public class NativeLib {

	static {
		System.loadLibrary("search");
		InitSearchLib(DocumentUpdater.getInstance().getDictsDirectory());

	}

	public native static void InitSearchLib(String dictionaryDB);

	public synchronized native static long[] getPositions(String query, long ID);

	public synchronized native static String LoadDocumentBody(String queryHash, long ID);

	public synchronized native static String highlightPositions(String source_text, String openTag, String closeTag, String query, String queryHash, long[] plistNodes, long ID);

	public synchronized native static long[] FtsSearch(String dbFile, String query);
}
