/*
 * Represents a document node as a row key plus a position index, and moves between neighbouring
 * nodes by index through the owning document. The upper 32 bits of the row key hold the document
 * id. To find a leaf, it loads the node at index plus or minus one and recurses while that node
 * has no text, so runs of text-less nodes are skipped. Title and short description come from the
 * owning document by node id; if storage fails, the exception message is returned in place of the
 * text.
 */
package garant.ru.object;

import garant.ru.exception.FileStorageException;

public class EvhtNodePrim extends DocumentState {
	public EvhtNodePrim(long rowKey) {
		super(rowKey);
	}
	public EvhtNodePrim(long rowKey, long index) {
		super(rowKey, index);
	}

	public DocumentState getDoc() {
        assert false;
		return null;
	}
	
	public long getNodeId() {
		return rowID;
	}
	
	/**
	 * Returns the next node with non-null text, or null once loadNodeByIndex finds no node; unlike
	 * findFirstDeepestLeaf, an empty but non-null text counts as a leaf here.
	 */
	public DocumentState nextLeaf() {
		DocumentState next = null;
		long p = getIndex();

		EvhtDocument doc = (EvhtDocument)getDoc();
		p ++;
		next = doc.loadNodeByIndex(p);
		if (next != null) {
			if (next.getText() == null) {
				next = next.nextLeaf();
			}
		}

		return next;
	}

	public DocumentState prevLeaf() {
		DocumentState prev = null;
		long p = getIndex();
		// At index 1 or below the backward walk stops and returns null instead of loading index 0.
		if (p <= 1) {
            prev = null;
        } else {
			EvhtDocument doc = (EvhtDocument)getDoc();
            p --;
			prev = doc.loadNodeByIndex(p);
            if (prev != null) {
                if (prev.getText() == null) {
                    prev = prev.prevLeaf();
                }
            }
        }
		return prev;
	}

	public DocumentState findFirstDeepestLeaf() {
        DocumentState doc = this;
		// Only a node with null or empty text descends to the next index; if no node follows, the
		// walk fails with an AssertionError.
		if (getText() == null || getText().length() == 0) {
            long p = getIndex();
            EvhtDocument root = (EvhtDocument)getDoc();
            p ++;
            DocumentState node = root.loadNodeByIndex(p);
            if (node != null) {
                if ((node.getText() != null) && (node.getText().length() != 0)) {
                    doc = node;
                } else {
                    doc = node.findFirstDeepestLeaf();
                }
            } else {
                throw new AssertionError("assert");
            }
        }
        return  doc;

	}

	// the upper 32 bits of the row id hold the document id
	public long getDocId() {
		return (rowID >> 32);
	}
	
	@Override
	public String title() {

		EvhtDocument doc = (EvhtDocument)getDoc();
        String res = null;

        try {
            res = doc.nodeTitleByKey(getNodeId());
        } catch (FileStorageException fe) {
            res = fe.getLocalizedMessage();
        }

        return res;
	}
	
	public long getIndex() {
		return (index);
	}

    @Override
	public String shortDescription() {
		
		EvhtDocument doc = (EvhtDocument)getDoc();

        String res = null;

        try {
            res = doc.nodeDescrByKey(getNodeId());
        } catch (FileStorageException fe) {
            res = fe.getLocalizedMessage();
        }

        return res;
	}
}
