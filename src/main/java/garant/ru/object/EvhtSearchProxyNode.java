/*
 * Proxy for a search hit that starts with only a document id and a text position. On first request
 * the node index is computed from the position, and the row id from that index; zero in either
 * field means not yet resolved. Because the index comes from the position, lookups in the parent
 * class take the index branch.
 */
package garant.ru.object;

import garant.ru.interfaces.IEvhtFindedNode;
import garant.ru.manager.DocumentManager;

public class EvhtSearchProxyNode extends EvhtProxyNodeCached implements IEvhtFindedNode {
    private long docId;
    private long position;

    public EvhtSearchProxyNode(long docID, long position) {
        // Row key 0 and index 0 mark both values as unresolved; the cache key is a fixed boxed
        // zero.
        super(0, Integer.valueOf(0));
        this.docId = docID;
        this.position = position;
    }

    @Override
    public long getNodeId() {

        if (rowID == 0) {
            EvhtDocument doc = DocumentManager.getInstance().docByKey(docId);
            // If the document is missing, rowID stays 0 and is looked up again on the next call.
            if (doc != null) {
                EvhtNode n = doc.loadNodeByIndex(getIndex());
                rowID = n.getNodeId();
            }
        }
        return rowID;
    }

    @Override
    public long getIndex() {
        if (index == 0) {
            EvhtDocument doc = DocumentManager.getInstance().docByKey(docId);
            index = doc.nodeIndexForPos(position);
        }
        return index;
    }

    @Override
    public long getDocId() {
        return docId;
    }

    @Override
    public long getMaxRelevancyPos() {
        return position;
    }
}
