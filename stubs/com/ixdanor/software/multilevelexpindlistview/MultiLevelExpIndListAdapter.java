/*
 * Stand-in for the outside list library com.ixdanor.software.multilevelexpindlistview, which no
 * registry serves: a small working replacement written from its callers in this project
 * (ContentAdapter, DocViewModule, DocumentState).
 */
package com.ixdanor.software.multilevelexpindlistview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter over a flat list of the visible items of a tree. Items are added in
 * tree order (a parent, then its descendants); toggleGroup hides or shows the descendants of one
 * item. Subclasses create and bind the view holders.
 */
public abstract class MultiLevelExpIndListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** An item of the tree. isGroup is true while the item is collapsed. */
    public interface ExpIndData {
        List<? extends ExpIndData> getChildren();

        boolean isGroup();

        void setIsGroup(boolean value);

        void setGroupSize(int groupSize);
    }

    private final List<ExpIndData> mData = new ArrayList<ExpIndData>();

    public MultiLevelExpIndListAdapter() {
        super();
    }

    public ExpIndData getItemAt(int position) {
        return mData.get(position);
    }

    public ExpIndData get(int position) {
        return getItemAt(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void add(ExpIndData item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    public void addAll(List<? extends ExpIndData> items) {
        int start = mData.size();
        mData.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Collapses an expanded item (its descendants leave the list, it becomes a group of that many
     * hidden rows) or expands a collapsed one (its children come back, and the children of those
     * that are themselves expanded).
     */
    public void toggleGroup(int position) {
        ExpIndData item = mData.get(position);
        int removed = removeDescendants(position, item);
        if (item.isGroup()) {
            item.setIsGroup(false);
            item.setGroupSize(0);
            List<ExpIndData> visible = new ArrayList<ExpIndData>();
            collectVisible(item, visible);
            mData.addAll(position + 1, visible);
            notifyItemRangeInserted(position + 1, visible.size());
        } else {
            item.setIsGroup(true);
            item.setGroupSize(removed);
        }
        notifyItemChanged(position);
    }

    /** Removes the rows right after position that belong to the subtree of item. */
    private int removeDescendants(int position, ExpIndData item) {
        Map<ExpIndData, Boolean> subtree = new IdentityHashMap<ExpIndData, Boolean>();
        collectAll(item, subtree);
        int count = 0;
        while (position + 1 < mData.size() && subtree.containsKey(mData.get(position + 1))) {
            mData.remove(position + 1);
            count++;
        }
        if (count > 0) {
            notifyItemRangeRemoved(position + 1, count);
        }
        return count;
    }

    private static void collectAll(ExpIndData item, Map<ExpIndData, Boolean> out) {
        List<? extends ExpIndData> children = item.getChildren();
        if (children != null) {
            for (ExpIndData child : children) {
                out.put(child, Boolean.TRUE);
                collectAll(child, out);
            }
        }
    }

    private static void collectVisible(ExpIndData item, List<ExpIndData> out) {
        List<? extends ExpIndData> children = item.getChildren();
        if (children != null) {
            for (ExpIndData child : children) {
                out.add(child);
                if (!child.isGroup()) {
                    collectVisible(child, out);
                }
            }
        }
    }
}
