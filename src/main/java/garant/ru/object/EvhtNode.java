/*
 * Wraps one node's dict read from a document body file, together with its owning document, node id
 * and body index. Plain text joins the node's own Text with every descendant's Text in depth-first
 * order, then strips hidden paragraphs; formatted text goes through a TextFormater with the same
 * stripping. Table-row detection follows the first-child chain for the top edge and the last-child
 * chain for the bottom edge.
 */
package garant.ru.object;

import garant.ru.interfaces.IEvhtFormatedNode;
import garant.ru.utils.EvdData;
import garant.ru.utils.TextFormater;

import java.util.List;
import java.util.Map;

public class EvhtNode
        extends EvhtNodePrim implements IEvhtFormatedNode {

    // matches <p> elements with class HiddenBlockText or HiddenText
    private String regExHiddenTextClearing = "<p(?=\\s)(?=(?:[^>\"\\']|\"[^\"]*\"|\\'[^\\']*\\')*?(?<=\\s)(?:class)\\s*=\\s*([\"'])\\s*(?:HiddenBlockText|HiddenText)\\s*\\1)(?!\\s*/?>)\\s+(?:\".*?\"|\\'.*?\\'|[^>]*?)+>([\\s\\S]*?)</p>";

    private EvhtDocument mDoc;

    /**
     * Node dict from the body file, set once in the constructor; the accessors dereference it
     * without a null check.
     */
    private Map<Object, Object> mNodeData = null;

    private long mNodeIndex;

    public EvhtNode(EvhtDocument doc, long nodeId, long index, Map nodeData) {
        super(nodeId);
        mDoc = doc;
        mNodeIndex = index;
        mNodeData = nodeData;
    }

    public long getFormat() {
        if (mNodeData.containsKey("nodeflags")) {
            return (Long) mNodeData.get("nodeflags");
        }
        return 0;
    }

    public long getType() {
        throw new AssertionError("assert");
    }

    @Override
    public long getDocId() {
        return mDoc.getDocId();
    }

    @Override
    public long getIndex() {
        return mNodeIndex;
    }

    @Override
    public DocumentState getDoc() {
        return mDoc;
    }

    @Override
    public long getParentNodeId() {
        // A node without a parent entry reports 0.
        if (mNodeData.containsKey("parent")) {
            return (Long) mNodeData.get("parent");
        }
        return 0;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void handleChildrens(List nodeList, StringBuilder strBuilder) {
        // Each child's Text is appended before its own children are visited, giving pre-order
        // text.
        for (int i = 0; i < nodeList.size(); i++) {
            Map node = (Map) nodeList.get(i);
            if (node.containsKey("Text")) {
                String textToAppend = (String) node.get("Text");
                strBuilder.append(textToAppend);
            }
            if (node.containsKey("children")) {
                List children = (List) node.get("children");
                handleChildrens(children, strBuilder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getText() {
        StringBuilder strBuilder = new StringBuilder();

        if (mNodeData.containsKey("Text")) {
            String textToAppend = (String) mNodeData.get("Text");

            strBuilder.append(textToAppend);
        }
        if (mNodeData.containsKey("children")) {
            List childrens = (List) mNodeData.get("children");
            handleChildrens(childrens, strBuilder);
        }
        // Stripping runs on the joined text, so the pattern sees the markup of all descendants at
        // once.
        String hiddenTextCleared =
                strBuilder.toString().replaceAll(regExHiddenTextClearing, "");
        return hiddenTextCleared;
    }

    @Override
    public String getFormatedText(TextFormater textFormater,
            boolean hasRowOnPrevBottom, boolean hasRowOnNextTop) {
        // Argument order is the bottom-edge check (top false) followed by the top-edge check (top
        // true).
        String formattedtText =
                textFormater.getFormatedText(mNodeData, hasRowOnPrevBottom,
                        hasRowOnNextTop, checkRow(mNodeData, false),
                        checkRow(mNodeData, true));
        String clearedText =
                formattedtText.replaceAll(regExHiddenTextClearing, "");
        return clearedText;
    }

    @SuppressWarnings("unchecked")
    boolean checkRow(Map node, boolean top) {
        boolean hasRow = false;
        // A TableRow node returns true at once; otherwise only the first child (top) or last child
        // (bottom) is followed, e.g. a node whose last child's last child is a TableRow gives true
        // for the bottom edge.
        if (node.containsKey("type")) {
            Long type = (Long) (node.get("type"));
            if (type == EvdData.TypeID.id_TableRow.ordinal()) {
                return true;
            }
        }
        if (node.containsKey("children")) {
            @SuppressWarnings("rawtypes")
            List children = (List) node.get("children");
            // A node with no children entry or an empty list ends the chain with false.
            if (children.size() != 0) {
                Map childNode;
                if (top) {
                    childNode = (Map) children.get(0);
                } else {
                    int childrenCount = children.size();
                    childNode = (Map) children.get(childrenCount - 1);
                }

                hasRow = checkRow(childNode, top);
            }
        }
        return hasRow;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean hasRowOnTop() {
        return checkRow(mNodeData, true);
    }

    @Override
    public boolean hasRowOnBottom() {
        return checkRow(mNodeData, false);
    }

}
