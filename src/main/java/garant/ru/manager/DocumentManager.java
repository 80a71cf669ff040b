/*
 * Keeps one shared instance that caches EvhtDocument objects by document id and builds
 * DocumentState lists for the main menu, multi-links, proxy lists and full-text search. Node keys
 * pack the document id into the upper 32 bits and the node or sub id into the lower 32, so several
 * methods recover the document with key >> 32 before going through docByKey. The set of documents
 * and their readability come from DocumentUpdater, and text search goes through NativeLib. The
 * cache from lemma to document ids lives until any resetUpdated call clears it.
 */
package garant.ru.manager;

import android.util.Log;

import garant.ru.GarantActivity;
import garant.ru.NativeLib;
import garant.ru.exception.FileStorageException;
import garant.ru.manager.DocumentUpdater.DocumentStatus;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtDocument;
import garant.ru.object.EvhtProxyNode;
import garant.ru.object.EvhtProxyNodeCached;
import garant.ru.utils.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.reznic.net.Utils;

public class DocumentManager {

	private static final String TAG = DocumentManager.class.getName();

	/**
	 * Expects a two-element list of [document id, sub id]. For [100123, 5] it returns
	 * EXTERNAL_DOC_URL + "/document?id=123&sub=5".
	 */
	public static String getExternalUrl(List<Long> docSub) {
		long id = docSub.get(0) - 100000;

		return Const.EXTERNAL_DOC_URL + "/document?id=" + id + "&sub="
				+ docSub.get(1);
	}

	/**
	 * Filled lazily by docByKey under the instance lock. No entry is ever removed from it.
	 */
	private Map<Long, EvhtDocument> mCachedDocs = new HashMap<Long, EvhtDocument>();

	private static DocumentManager instance;

	private Object[] mInstalledDocsList;

	// lemma -> sorted ids of the documents containing it
	private Map<String, long[]> mListsForLemmas = new HashMap<String, long[]>();

	/**
	 * The lock on the class makes concurrent first calls share one instance.
	 */
	public static synchronized DocumentManager getInstance() {
		if (instance == null) {
			instance = new DocumentManager();
		}

		return instance;
	}

	public void init(GarantActivity context) {
		Log.d(TAG, "init");
	}

	/**
	 * Takes a bare document id, not a packed node key. It never returns null, because a missing
	 * document is created and cached, so later calls get the same object.
	 */
	public synchronized EvhtDocument docByKey(Long key) {
		EvhtDocument doc;
		if (mCachedDocs.containsKey(key)) {
			doc = mCachedDocs.get(key);
		} else {
			doc = new EvhtDocument(key);
			mCachedDocs.put(key, doc);
		}

		return doc;
	}

	/**
	 * переинициализация полей documentState в EvhtDocument
	 * 
	 * @param docId
	 */
	public void resetUpdated(Long docId) {
		EvhtDocument doc = null;
		synchronized (this) {
			if (mCachedDocs.containsKey(docId)) {
				doc = mCachedDocs.get(docId);
			}
			// Clears the cache for every lemma, not just for docId, because any document's update
			// can change which documents contain a lemma.
			mListsForLemmas.clear();
		}
		if (doc != null) {
			// Runs after the manager lock is released, so the document's own reset does not hold
			// it.
			doc.resetUpdated();
		}
	}

	public DocumentState loadByKey(long key) throws FileStorageException {
		DocumentState node = null;
		// For a key of (100123L << 32) | 7, this gives document 100123.
		long docId = key >> 32;
		EvhtDocument doc = docByKey(docId);
		if (doc != null) {
			node = doc.loadByKey(key);
		}

		return node;
	}

	public ArrayList<DocumentState> loadListForMainMenu() {
		Set<Integer> docSet = DocumentUpdater.getInstance().getDocsList();
		ArrayList<DocumentState> mDocuments = new ArrayList<DocumentState>(
				docSet.size());
		for (int doc : docSet) {
			DocumentStatus status = DocumentUpdater.getInstance()
					.getDocumentStatus(doc);

			// Only readable documents are listed. The format bit 0x0002 also excludes a document,
			// and one whose format read fails is skipped without notice.
			if (DocumentStatus.isReadable(status)) {
				EvhtDocument evhtDocument = docByKey((long) doc);
				try {
					long format = evhtDocument.getFormat();

					if ((format & 0x0002) == 0)
						mDocuments.add(evhtDocument);

				} catch (FileStorageException e) {
				}
			}
		}

		return mDocuments;
	}

	public long[] listForLemma(String lemma) {
		long[] result = null;

		// Only a found entry returns under the lock. The scan below runs unlocked, so two threads
		// may compute the same lemma, and the later put replaces the earlier one.
		synchronized (this) {
			if (mListsForLemmas.containsKey(lemma)) {
				result = mListsForLemmas.get(lemma);
				return result;
			}
		}

		Set<Integer> docSet = DocumentUpdater.getInstance().getDocsList();
		List<EvhtDocument> mDocuments = new ArrayList<EvhtDocument>();
		for (int doc : docSet) {
			DocumentStatus status = DocumentUpdater.getInstance()
					.getDocumentStatus(doc);

			if (DocumentStatus.isReadable(status)) {
				EvhtDocument evhtDocument = docByKey((long) doc);
				long[] positins = evhtDocument.positionsForLemma(lemma);
				if (positins != null && positins.length > 0) {
					mDocuments.add(evhtDocument);
				}
			}
		}

		// If no document matches, the result is null and nothing is cached, so the next call for
		// that lemma scans again.
		if (mDocuments.size() > 0) {
			result = new long[mDocuments.size()];
			for (int i = 0; i < mDocuments.size(); ++i) {
				result[i] = mDocuments.get(i).getDocId();
			}

			Arrays.sort(result);

			synchronized (this) {
				mListsForLemmas.put(lemma, result);
			}
		}

		return result;
	}

	/**
	 * key chooses the document whose multi-link list is read, and docId is passed through to
	 * multy. A Long item becomes a proxy node keyed directly. A two-element list of [doc, sub]
	 * becomes either a proxy node or, if that document is not installed, an external link. Lists
	 * of any other size are dropped.
	 */
	public ArrayList<DocumentState> multyForDoc(long key, long docId) {
		ArrayList<DocumentState> result = null;

		EvhtDocument evhtDocument = docByKey(key);

		if (evhtDocument != null) {
			List<Object> multyNids = evhtDocument.multy(docId);
			List<DocumentState> mDocuments = new ArrayList<DocumentState>();
			ArrayList<List<Long>> externalUrls = new ArrayList<List<Long>>();
			for (Object multyNid : multyNids) {
				if (multyNid instanceof Long) {
					Utils.LOG.d(getClass(), "multyForDoc " + multyNid);

					EvhtProxyNode evhtProxyNode = EvhtProxyNode
							.makeWithCacheKey((Long) multyNid, null);
					mDocuments.add(evhtProxyNode);
				} else if (multyNid instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					List<Long> nids = (List<Long>) multyNid;
					if (nids.size() == 2) {

						// documents not installed locally are opened by external link
						if (DocumentUpdater.getInstance().getDocumentStatus(
								nids.get(0).intValue()) == DocumentStatus.UNEXIST) {
							externalUrls.add(nids);
						} else {
							long id = nids.get(0);
							// [100123, 5] becomes the packed key (100123 << 32) | 5.
							id = ((id << 32) | nids.get(1));
							EvhtProxyNode evhtProxyNode = EvhtProxyNode
									.makeWithCacheKey(id, null);
							if (evhtProxyNode != null) {
								mDocuments.add(evhtProxyNode);
							}
						}

						Utils.LOG.d(getClass(),
								"multyForDoc docId " + nids.get(0));
						Utils.LOG.d(getClass(),
								"multyForDoc subId " + nids.get(1));
					}
				}
			}

			if (!externalUrls.isEmpty()) {
				// All external targets merge into one entry. For [[100123,5],[100456,0]] the URL
				// ends in "/multilink?ids=123.5,456.0".
				if (externalUrls.size() > 1) {
					StringBuilder mIds = new StringBuilder();
					int n = externalUrls.size();
					for (int i = 0; i < n; ++i) {
						List<Long> ar = externalUrls.get(i);
						long id = ar.get(0) - 100000;
						mIds.append(id);
						mIds.append(".").append(ar.get(1));

						if (i + 1 < n)
							mIds.append(",");
					}

					DocumentState multyListDoc = new DocumentState();
					multyListDoc.externalUrl = Const.EXTERNAL_DOC_URL
							+ "/multilink?ids=" + mIds;
					multyListDoc.hasExternal = true;
					multyListDoc.title = null;
					mDocuments.add(multyListDoc);
				} else {
					DocumentState multiDoc = new DocumentState();
					multiDoc.externalUrl = getExternalUrl(externalUrls.get(0));
					multiDoc.hasExternal = true;
					multiDoc.title = null;
					mDocuments.add(multiDoc);
				}

			}

			// The cast holds because mDocuments was created as an ArrayList.
			result = (ArrayList<DocumentState>) mDocuments;
		}

		return result;
	}

	/**
	 * Groups node keys by the document in their upper 32 bits, so each EvhtDocument builds its
	 * proxies once. Order is kept within a document, but the order of the documents follows
	 * HashMap iteration, not the input.
	 */
	public List<DocumentState> makeProxyList(List<Long> list) {
		Map<Long, List<Long>> docToNodeMap = new HashMap<Long, List<Long>>();
		for (Long nodeKey : list) {
			long docId = nodeKey >> 32;
			List<Long> nodeListInDoc;
			if (docToNodeMap.containsKey(docId)) {
				nodeListInDoc = docToNodeMap.get(docId);
			} else {
				nodeListInDoc = new ArrayList<Long>();
				docToNodeMap.put(docId, nodeListInDoc);
			}

			nodeListInDoc.add(nodeKey);
		}

		List<DocumentState> res = new ArrayList<DocumentState>();
		Iterator<Map.Entry<Long, List<Long>>> it = docToNodeMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Long, List<Long>> pair = it.next();
			Long docId = pair.getKey();
			List<Long> nodeListInDoc = pair.getValue();

			EvhtDocument evhtDocument = docByKey(docId);

			if (evhtDocument != null) {
				res.addAll(evhtDocument.makeProxyList(nodeListInDoc));
			}

		}

		return res;
	}

	public List<DocumentState> fullTextSearch(String searchText) {
		List<DocumentState> res = new ArrayList<DocumentState>();

		long[] docsWithPos = NativeLib.FtsSearch(DBManager.DB_PATH, searchText);
		if (docsWithPos != null) {
			// pairs of (docId, position)
			for (int i = 0; i < docsWithPos.length; i += 2) {
				long key = (docsWithPos[i]) << 32;
				long pos = docsWithPos[i + 1];
				EvhtDocument doc = docByKey(docsWithPos[i]);
				if (doc != null) {
					long index = doc.nodeIndexForPos(pos);
					EvhtProxyNodeCached evhtProxyNode = (EvhtProxyNodeCached) EvhtProxyNode
							.makeSearchProxy(docsWithPos[i], pos);
					evhtProxyNode.title = doc.nodeTitleByIndex(index, null);
					evhtProxyNode.shortDescription = doc.nodeDescrByIndex(
							index, null);
					if (!evhtProxyNode.title().equalsIgnoreCase(doc.title()))
						evhtProxyNode.shortDescription += "\n(" + doc.title()
								+ ")";
					res.add(evhtProxyNode);
				}
			}
		}
		return res;
	}

	public List<DocumentState> fullTextSearchInDoc(String searchText, long docId) {
		long[] resultPositions = NativeLib.getPositions(searchText, docId);

		List<DocumentState> searchList = new ArrayList<DocumentState>();

		if (resultPositions != null && resultPositions.length > 0) {
			EvhtDocument doc = docByKey(docId);

			if (doc != null) {
				long[] nodeIndexes = doc
						.nodeIndexesForPositions(resultPositions);

				// nodeIndexes holds pairs: the even slot is stored as the proxy's index, and the
				// following odd slot is passed to makeSearchProxy.
				for (int i = 0; i < nodeIndexes.length; i++) {
					if (i % 2 == 0) {
						EvhtProxyNodeCached evhtProxyNode = (EvhtProxyNodeCached) EvhtProxyNode
								.makeSearchProxy(docId, nodeIndexes[i + 1]);
						if (evhtProxyNode != null){
							evhtProxyNode.index = nodeIndexes[i];
							searchList.add(evhtProxyNode);
						}

					}
				}

			}
		}

		return searchList;
	}

	public long[] getPositions(String searchText, long docId) {
		return NativeLib.getPositions(searchText, docId);
	}
	
	/**
	 * Holds DocumentUpdater's update lock for both the load and the descent. The finally block
	 * releases it on the early returns and on a thrown FileStorageException too. It returns 0 when
	 * the node cannot be loaded or has no leaf.
	 */
	public long findFirstDeepestLeaf(long node) throws FileStorageException {
		long res = 0;

		DocumentUpdater.getInstance().lockUpdate();

		try {
			DocumentState documentState = DocumentManager.getInstance().loadByKey(
					node);
			if (documentState == null) {
				return res;
			}

			documentState = documentState.findFirstDeepestLeaf();
			if (documentState == null) {
				return res;
			}

			res = documentState.getNodeId();
		} finally {
			DocumentUpdater.getInstance().unlockUpdate();
		}

		return res;
	}
}
