/*
 * Lightweight handle on a document node that finds its document through DocumentManager, using the
 * id in the upper 32 bits of the row key, rather than holding a document reference. The static
 * factories first ask DocumentUpdater for the document status and return null when it is UNEXIST,
 * so callers must handle a null result. Otherwise they build a plain proxy, a caching proxy or a
 * search proxy. Here the title and description are looked up again on every call.
 */
package garant.ru.object;

import garant.ru.exception.FileStorageException;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;

public class EvhtProxyNode extends EvhtNodePrim {
    public static EvhtProxyNode make(long rowKey) {
        DocumentUpdater du = DocumentUpdater.getInstance();
        EvhtProxyNode proxyNode = null;
        // For example, the row key 0x0000000500000003 shifts to 5, and the int cast keeps the low
        // 32 bits of that value.
        int docID = (int)(rowKey >> 32);
        if (du.getDocumentStatus(docID) != DocumentUpdater.DocumentStatus.UNEXIST) {
            proxyNode = new EvhtProxyNode(rowKey);
        }

        return proxyNode;
    }

    public static EvhtProxyNode makeWithCacheKey(long rowKey, long index, Object cacheKey) {
        DocumentUpdater du = DocumentUpdater.getInstance();
        EvhtProxyNode proxyNode = null;
        int docID = (int)(rowKey >> 32);
        if (du.getDocumentStatus(docID) != DocumentUpdater.DocumentStatus.UNEXIST) {
            proxyNode = new EvhtProxyNodeCached(rowKey, index, cacheKey);
        }

        return proxyNode;
    }

    public static EvhtProxyNode makeWithCacheKey(long rowKey, Object cacheKey) {
        DocumentUpdater du = DocumentUpdater.getInstance();
        EvhtProxyNode proxyNode = null;
        int docID = (int)(rowKey >> 32);
        if (du.getDocumentStatus(docID) != DocumentUpdater.DocumentStatus.UNEXIST) {
            proxyNode = new EvhtProxyNodeCached(rowKey, cacheKey);
        }

        return proxyNode;
    }

    /**
     * Unlike the other factories, this takes the document id directly rather than a packed row
     * key; the search node works out its index from the position later.
     */
    public static EvhtProxyNode makeSearchProxy(long documentId, long pos) {
        DocumentUpdater du = DocumentUpdater.getInstance();
        EvhtProxyNode proxyNode = null;

        if (du.getDocumentStatus((int)documentId) != DocumentUpdater.DocumentStatus.UNEXIST) {
            proxyNode = new EvhtSearchProxyNode(documentId, pos);
        }

        return proxyNode;
    }

    public EvhtProxyNode(long rowKey) {
		super(rowKey);
	}
	public EvhtProxyNode(long rowKey, long index) {
		super(rowKey, index);
	}

    @Override
	public String title() {
        long docID = (this.rowID >> 32);

		EvhtDocument doc = DocumentManager.getInstance().docByKey(docID);

        String nodeTitle = null;

        // A storage failure becomes the returned title instead of an exception.
        try {
            nodeTitle = doc.nodeTitleByKey(rowID);
        } catch (FileStorageException fe) {
            nodeTitle = fe.getLocalizedMessage();
        }

        return nodeTitle;
	}

    @Override
	public String shortDescription() {
        long docID = (this.rowID >> 32);
        String nodeDescription = null;

        EvhtDocument doc = DocumentManager.getInstance().docByKey(docID);

        try {
            nodeDescription = doc.nodeDescrByKey(rowID);
        } catch (FileStorageException fe) {
            nodeDescription = fe.getLocalizedMessage();
        }

        return nodeDescription;
	}


    /**
     * Only the cached subclass supplies a format, so calling this on a plain proxy fails with an
     * AssertionError.
     */
    public long getFormat() {
        throw new AssertionError("assert");
    }

}
