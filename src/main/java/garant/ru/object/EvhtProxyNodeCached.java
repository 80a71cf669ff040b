/*
 * Proxy node that stores its title and short description in the inherited fields after the first
 * successful lookup and passes an opaque cache key to every document query. Lookups use the node
 * index when it is positive and fall back to the row key. A node with neither a positive index nor
 * a positive node id keeps a null value and retries on every call.
 */
package garant.ru.object;

import garant.ru.exception.FileStorageException;
import garant.ru.manager.DocumentManager;

public class EvhtProxyNodeCached extends EvhtProxyNode {
    /**
     * Passed through to the document's lookup methods; this class never inspects it.
     */
    private Object cacheKey = null;

    public EvhtProxyNodeCached(long rowkey, long index, Object cacheKey) {
        super(rowkey, index);
        this.cacheKey = cacheKey;
    }

    public EvhtProxyNodeCached(long rowkey, Object cacheKey) {
        super(rowkey);
        this.cacheKey = cacheKey;
    }

    @Override
    public String title() {
        if (title == null) {
            long docID = getDocId();
            EvhtDocument doc = DocumentManager.getInstance().docByKey(docID);

            // Calling getIndex and getNodeId instead of reading the fields lets the search
            // subclass resolve them lazily.
            long idx = getIndex();
            if (idx > 0) {
                title = doc.nodeTitleByIndex(idx, this.cacheKey);
            } else {
                if (getNodeId() > 0) {
                    try {
                        title = doc.nodeTitleByKey(getNodeId(), this.cacheKey);
                    } catch (FileStorageException fe) {
                        title = fe.getLocalizedMessage();
                    }
                }
            }
        }

        return title;
    }

    @Override
    public String shortDescription() {
        if (shortDescription == null) {
            long docID = getDocId();
            EvhtDocument doc = DocumentManager.getInstance().docByKey(docID);

            long idx = getIndex();
            if (idx > 0) {
                shortDescription = doc.nodeDescrByIndex(idx, this.cacheKey);
            } else {
                if (getNodeId() > 0) {
                    try {
                        // As with the title, a storage failure's message is stored and returned as
                        // the description.
                        shortDescription = doc.nodeDescrByKey(getNodeId(), this.cacheKey);
                    } catch (FileStorageException fe) {
                        shortDescription = fe.getLocalizedMessage();
                    }
                }
            }
        }

        return shortDescription;
    }

    @Override
    public long getFormat() {

        long docID = getDocId();
        long format = 0;

        EvhtDocument doc = DocumentManager.getInstance().docByKey(docID);

        // Through getIndex(), so a search proxy resolves its index first.
        format = doc.getFormatByIndex(getIndex());



        return format;
    }
}
