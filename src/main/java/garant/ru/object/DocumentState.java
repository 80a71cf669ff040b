/*
 * Represents one document node: its database row, text and metadata, plus reading state such as
 * the ordered row ids already loaded, scroll position and links to a bookmark or recent entry. It
 * is also an item of a multi-level expandable list: addChild builds the tree and sets indentation,
 * and the adapter sets the group flags. DocumentHistory and BookmarkObject read and copy the
 * loaded ids, and clone makes a separate snapshot of the main fields.
 */
package garant.ru.object;

import android.graphics.Bitmap;

import com.ixdanor.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentState implements MultiLevelExpIndListAdapter.ExpIndData {

    public long index;
    public long parentRowID;
    public long lastRowID;
    public DocumentState parentObject = null;
    public long rowID;
    public String externalUrl;
    public String shortDescription;
    public String title;
    public String text;
    public boolean hasText;
    public long zCreationDate;
    public long zChangeDate;
    public int zNodeType;
    public int zFormat;
    public String bitmapPath;
    public Bitmap normalBitmap;
    public int scroolY;

    /**
     * Loaded row ids in display order. The addRowID methods keep them free of duplicates, while
     * addAllIds appends them as given.
     */
    private List<Long> addedRowID = new ArrayList<>();

    public boolean haveChildren = false;
    public boolean hasExternal = false;

    public boolean loadedStart = false;
    public boolean loadedEnd = false;
    public boolean isDocumentEndLoaded = false;

    public BookmarkObject bookmark = null;
    public RecentObject recent = null;

    public String historyBtnText;

    /**
     * Every constructor creates the empty child list and starts at indentation 0, so a node is a
     * root until addChild places it.
     */
    public DocumentState(long rowId) {
        this.rowID = rowId;
        mChildren = new ArrayList<DocumentState>();
        setIndentation(0);
    }

    public DocumentState() {
        mChildren = new ArrayList<DocumentState>();
        setIndentation(0);
    }

    public DocumentState(long rowId, long index) {
        this.index = index;
        this.rowID = rowId;
        mChildren = new ArrayList<DocumentState>();
        setIndentation(0);
    }

    public String shortDescription() {
        return shortDescription;
    }

    public String title() {
        return title;

    }

    public String getText() {
        throw new AssertionError("assert");
    }

    public long getIndex() {
        throw new AssertionError("assert");
    }

    public long getNodeId() {
        return rowID;
    }

    public long getParentNodeId() {
        return 0;
    }

    public long getDocId() {
        throw new AssertionError("assert");
    }

    public DocumentState nextLeaf() {
        throw new AssertionError("assert");
    }

    public DocumentState prevLeaf() {
        throw new AssertionError("assert");
    }

    public DocumentState findFirstDeepestLeaf() {
        throw new AssertionError("assert");
    }

    /**
     * Variables and Methods for Adapter
     **/
    private List<DocumentState> mChildren;
    /**
     * Depth in the list, set only through addChild.
     */
    private int mIndentation;
    private boolean mIsGroup;
    private int mGroupSize;


    @Override
    public List<? extends MultiLevelExpIndListAdapter.ExpIndData> getChildren() {
        return mChildren;
    }

    @Override
    public boolean isGroup() {
        return mIsGroup;
    }

    @Override
    public void setIsGroup(boolean value) {
        mIsGroup = value;
    }

    @Override
    public void setGroupSize(int groupSize) {
        mGroupSize = groupSize;
    }

    public int getGroupSize() {
        return mGroupSize;
    }

    /**
     * The child's depth is the parent's current depth plus one, so a root's child gets 1 and its
     * grandchild 2. Build trees from the top down, because a later change to a parent's depth does
     * not reach children already added.
     */
    public void addChild(DocumentState child) {
        mChildren.add(child);
        child.setIndentation(getIndentation() + 1);
    }

    public int getIndentation() {
        return mIndentation;
    }

    private void setIndentation(int indentation) {
        mIndentation = indentation;
    }

    /**
     * Linear scan comparing by unboxed value. A duplicate returns false and leaves lastRowID as it
     * was; otherwise the id is appended and becomes lastRowID.
     */
    public boolean addRowIDBottom(long rowID) {
        for (Long r : addedRowID) {
            if (r == rowID) {
                return false;
            }
        }
        this.lastRowID = rowID;
        return addedRowID.add(rowID);
    }

    /**
     * Same duplicate rule, but the id goes to the front: with [5, 6], adding 4 gives [4, 5, 6] and
     * lastRowID 4. So lastRowID is the most recently added id, not the list's last element.
     */
    public boolean addRowIDTop(long rowID) {
        for (Long r : addedRowID) {
            if (r == rowID) {
                return false;
            }
        }
        this.lastRowID = rowID;
        addedRowID.add(0, rowID);
        return true;
    }


    /**
     * Frees the large strings only; ids, children and bitmap stay.
     */
    public void dispose() {
        shortDescription = null;
        title = null;
        text = null;
    }


    /**
     * Identity is the row id alone, so two states of the same row are equal whatever their text,
     * scroll or ids.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o instanceof DocumentState) {
                DocumentState doc = (DocumentState) o;
                return doc.rowID == rowID;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change this state.
     */
    public List<Long> getAddedRowID() {
        return addedRowID;
    }

    /**
     * A new set, so order and any duplicates are lost, and changes to it do not touch this state.
     */
    public Set<Long> getAddedRowIDSet() {
        return new HashSet<Long>(addedRowID);
    }


    /**
     * Copies the id list into a new list but shares parentObject and the bitmap by reference.
     * Children, bookmark, recent, historyBtnText, externalUrl, the group flags and the loading
     * flags other than isDocumentEndLoaded are not copied. The copy starts with no children at
     * indentation 0.
     */
    public DocumentState clone() {
        DocumentState doc = new DocumentState();

        if (!this.addedRowID.isEmpty()) {
            doc.addedRowID.addAll(this.addedRowID);
        }

        doc.isDocumentEndLoaded = this.isDocumentEndLoaded;
        doc.bitmapPath = this.bitmapPath;
        doc.normalBitmap = this.normalBitmap;
        doc.hasText = this.hasText;
        doc.index = this.index;
        doc.lastRowID = this.lastRowID;
        doc.parentRowID = this.parentRowID;
        doc.parentObject = this.parentObject;
        doc.rowID = this.rowID;
        doc.scroolY = this.scroolY;
        doc.shortDescription = this.shortDescription;
        doc.text = this.text;
        doc.title = this.title;
        doc.zChangeDate = this.zChangeDate;
        doc.zCreationDate = this.zCreationDate;
        doc.zFormat = this.zFormat;
        doc.zNodeType = this.zNodeType;

        return doc;
    }

    public String toStringShort() {
        StringBuilder buf = new StringBuilder();
        buf.append("rowID[").append(rowID);
        buf.append("] parent[").append(parentRowID);
        buf.append("] title[").append(title);
        buf.append("]");
        return buf.toString();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("rowID[").append(rowID);
        buf.append("] parent[").append(parentRowID);
        buf.append("] title[").append(title);
        buf.append("] shortDesc[").append(shortDescription);
        buf.append("] text[").append(text);
        buf.append("] hasText[").append(hasText);
        buf.append("] zIndex[").append(index);
        buf.append("] zCreationDate[").append(zCreationDate);
        buf.append("] zChangeDate[").append(zChangeDate);
        buf.append("] zNodeType[").append(zNodeType);
        buf.append("] zFormat[").append(zFormat);
        buf.append("] scrollY[").append(scroolY);
        buf.append("] externalUrl[").append(externalUrl);
        buf.append("] addedRowID[").append(addedRowID);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Drops the text and loaded ids but keeps title, description and lastRowID.
     */
    public void clear() {
        text = null;
        hasText = false;
        if (addedRowID != null) {
            addedRowID.clear();
        }
    }

    /**
     * No duplicate check, and lastRowID is left unchanged. DocumentHistory uses this when
     * restoring saved ids.
     */
    public void addAllIds(List<Long> rowIds) {
        addedRowID.addAll(rowIds);
    }
}
