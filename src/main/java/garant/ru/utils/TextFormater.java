/*
 * Turns a tree of document nodes, held as maps with "type", "Text", "children" and attribute keys,
 * into an HTML fragment. getFormatedText stores the neighbour flags and the block id in fields,
 * wraps the output in a block div when the flags call for it, and starts a depth-first walk in
 * handleNode. handleNode writes a node's opening tag, its text (through the highlighter when one
 * is set), its children and then its closing tag, and opens and closes tables around runs of row
 * children. The fields carry state through the recursion and from one call to the next, so calls
 * on one instance are not independent.
 */
package garant.ru.utils;

import java.util.List;
import java.util.Map;

public class TextFormater {

    /**
     * Optional; when null, a node's raw "Text" is written without highlighting.
     */
    private TextHighLighter mTextHighLighter = null;

    private boolean isTableOpened = false;
    /**
     * Depth of the current handleNode call: raised on entry and lowered on exit, so it is back to
     * 0 after each top-level call.
     */
    private long nestedLevel = 0;
    private long firstRowLevel = -1;
    private long lastRowLevel = -1;
    boolean hasRowOnNextTop;
    boolean hasRowOnPrevBottom;
    /**
     * Id of the block being formatted, taken from the root node's "id"; it keeps the previous
     * call's value when the root has none.
     */
    long currentBlockId = 0;
    /**
     * Value of currentBlockId when the last table was opened; if the two differ when that table
     * closes, the div is closed and reopened under the current id.
     */
    long blockIdForTableStart = 0;

    public TextFormater(TextHighLighter textHighLighter) {
        mTextHighLighter = textHighLighter;
    }

    /**
     * Recursive worker: each opening tag it writes for a row, cell or comment paragraph is matched
     * by a closing tag written after the node's text and children.
     */
    private void handleNode(Map<Object,Object> node, StringBuilder strBuilder, boolean fromFirstLeaf){

        nestedLevel++;
        if(node.containsKey("type")) {
            Long type = (Long) node.get("type");
            // Type ids are compared with enum ordinals; the Long unboxes for the comparison, and a
            // value that is not a Long fails at the cast above.
            if(   type == EvdData.TypeID.id_TableRow.ordinal() || type == EvdData.TypeID.id_SBSRow.ordinal()){
                strBuilder.append("<tr>");
            }
            else if( type == EvdData.TypeID.id_TableCell.ordinal() || type == EvdData.TypeID.id_SBSCell.ordinal()) {
                String strWidth = null;
                if (node.containsKey("width")) {
                    Long width = (Long) node.get("width");
                    strWidth = "width=" + width.toString();
                }
                String strMerge = null;
                if (node.containsKey("mergestatus")) {
                    Long mergestatus = (Long) node.get("mergestatus");
                    strMerge = "mergestatus=" + mergestatus.toString();
                }
                strBuilder.append("<td");
                // Side-by-side cells get class SBS; width and mergestatus are written as unquoted
                // attributes, e.g. width=120.
                if(type == EvdData.TypeID.id_SBSCell.ordinal()) {
                    strBuilder.append(" class=SBS");
                }
                if (strWidth != null && strWidth.length() > 0) {
                    strBuilder.append(" " + strWidth);
                }
                if (strMerge != null && strMerge.length() > 0) {
                    strBuilder.append(" " + strMerge);
                }
                strBuilder.append(">");
            } else if(type == EvdData.TypeID.id_CommentPara.ordinal()){
                if(node.containsKey("class")){
                    Long classId = (Long)node.get("class");
                    // Negative class ids use the same name as their absolute value, e.g. -3 and 3
                    // both pick StandardNames[3]; ids past the end of the table get no div or
                    // image.
                    long posInStandaartStyle = Math.abs(classId);
                    String strClassName = null;
                    if(posInStandaartStyle >= 0 && posInStandaartStyle < StylesStandartNames.StandardNames.length)
                        strClassName = StylesStandartNames.StandardNames[(int)posInStandaartStyle];

                    if(strClassName != null) {
                        strBuilder.append("<div class=" + strClassName + ">");
                        strBuilder.append("<p class=\"headerimage\"><img src=\"assets:" + strClassName + ".png\"></img></p>");
                    }
                }


            }
        }


        // With a highlighter set, it alone supplies the text, and it returns null when the node
        // has no "Text".
        String textToAppend = null;
        if(mTextHighLighter != null) {
            textToAppend  = mTextHighLighter.highLightTextPara(node);
        } else if(node.containsKey("Text")) {
            textToAppend = (String) node.get("Text");
        }

        if(textToAppend != null && textToAppend.length() > 0)
            strBuilder.append(textToAppend);

        if(node.containsKey("children")) {
            List children = (List)node.get("children");

            // Each children list starts from the flag passed in for the previous block, so rows
            // continuing from the block above do not reopen a table.
            boolean prevIsRow = hasRowOnPrevBottom;
            boolean isCurrentRowSbs = false;

            // Stays -1 until a row child is seen in this list; nestedLevel is at least 1 here, so
            // >= 0 just means a row has appeared.
            long currentRowLevel = -1;

            for(int i = 0; i < children.size(); i++) {
                if (children.get(i) instanceof Map) {

                    Map<Object, Object> child =  (Map<Object, Object>) children.get(i);
                    boolean currentRowNode = false;

                    if(child.containsKey("type")) {
                        Long type = (Long) child.get("type");
                        if (type == EvdData.TypeID.id_TableRow.ordinal() || type == EvdData.TypeID.id_SBSRow.ordinal()) {
                            currentRowLevel = nestedLevel;
                            currentRowNode = true;
                            if (type == EvdData.TypeID.id_SBSRow.ordinal()) {
                                isCurrentRowSbs = true;
                                // A side-by-side row first in the list always opens a fresh table,
                                // even when the previous block ended with rows.
                                if (i == 0)
                                    prevIsRow = false;
                            }
                        }
                    }

                    // Example: children [para, row, row, para] with no row above give para,
                    // <table>, row, row, </table>, para: the table opens at the first row and
                    // closes at the first non-row after it.
                    if(currentRowNode == false && prevIsRow == true && currentRowLevel >= 0) {
                            strBuilder.append("</table>");
                            if(blockIdForTableStart != currentBlockId)
                                strBuilder.append("</div><div id=\"" + currentBlockId + "\">");
                    }

                    //открываем таблицу
                    if(currentRowNode == true && prevIsRow == false && currentRowLevel >= 0) {
                            blockIdForTableStart = currentBlockId;

                            strBuilder.append("<table>");
                    }

                    handleNode(child, strBuilder, i == 0 ? fromFirstLeaf : false);

                    //закрываем таблицу
                    if(currentRowNode == true && i == children.size() -1) {
                        // A last row leaves the table open for the next block only when no
                        // side-by-side row was seen in this list and the next block starts with a
                        // row.
                        if ((isCurrentRowSbs || (isCurrentRowSbs == false && hasRowOnNextTop == false)) && currentRowLevel >= 0)
                            strBuilder.append("</table>");
                    }

                    prevIsRow = currentRowNode;
                }
            }
        }

        if(node.containsKey("type")) {
            Long type = (Long) node.get("type");
            if (type == EvdData.TypeID.id_TableRow.ordinal() || type == EvdData.TypeID.id_SBSRow.ordinal()) {
                strBuilder.append("</tr>");
            }
            else if( type == EvdData.TypeID.id_TableCell.ordinal() || type == EvdData.TypeID.id_SBSCell.ordinal())
                strBuilder.append("</td>");
            else if(type == EvdData.TypeID.id_CommentPara.ordinal()){
                if(node.containsKey("class")){
                    Long classId = (Long)node.get("class");
                    long posInStandaartStyle = Math.abs(classId);
                    // Same range check as the opening branch, so a </div> is written only where a
                    // <div> was.
                    if(posInStandaartStyle >= 0 && posInStandaartStyle < StylesStandartNames.StandardNames.length)
                        strBuilder.append("</div>");
                }
            }

        }

        nestedLevel--;
    }


    public String getFormatedText(Map<Object, Object> nodeData, boolean hasRowOnPrevBottom, boolean hasRowOnNextTop, boolean hasRowOnBottom, boolean hasRowOnTop) {

        this.hasRowOnPrevBottom = hasRowOnPrevBottom;
        this.hasRowOnNextTop = hasRowOnNextTop;
        StringBuilder strBuilder = new StringBuilder();

        if(nodeData.containsKey("id")) {
            currentBlockId = (Long) nodeData.get("id");
        }
        // The div is opened unless the block both starts with a row and follows a block ending in
        // one; then the earlier block's div and table stay open.
        if(hasRowOnTop == false || hasRowOnPrevBottom == false)
            strBuilder.insert(0, "<div id=\"" + currentBlockId + "\">");

        if (hasRowOnPrevBottom == true)
            lastRowLevel = Long.MAX_VALUE;

        handleNode(nodeData, strBuilder, true);

        // Mirrors the opening check: the div stays open only when this block ends with a row and
        // the next block starts with one.
        if(hasRowOnBottom == false || hasRowOnNextTop == false)
            strBuilder.append("</div>");
        return strBuilder.toString();
    }


}
