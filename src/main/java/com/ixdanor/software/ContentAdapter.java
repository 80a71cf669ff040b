/*
 * Shows DocumentState rows in a RecyclerView through the multi-level expandable base adapter and
 * filters them by text. The constructor copies the documents into originalList and reads the
 * search mode once. onBindViewHolder fills each row's text, indent and expand arrow, and the arrow
 * calls toggleGroup on this adapter. DocsFilter copies originalList under mLock, matches titles
 * and then descriptions, and publishResults replaces the shown items, rebuilding a parent-child
 * tree through buildDataForContent when the query is empty.
 */
package com.ixdanor.software;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdanor.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import garant.ru.manager.SettingsManager;
import garant.ru.manager.SettingsManager.SEARCH_IN_CONTENTS;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

public class ContentAdapter extends MultiLevelExpIndListAdapter implements
		Filterable {

	public static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_CONTENT = 1;
	private final Context mContext;
	private final OnClickListener mListener;
	private final int mPaddingDP;
	// Reference to RecyclerView
	private RecyclerView mRecyclerView;
	private DocsFilter mFilter;
	private SEARCH_IN_CONTENTS searchOption = SEARCH_IN_CONTENTS.ANY_PLACE;
	/**
	 * Unfiltered copy of the constructor's documents; every filtering pass starts from this list,
	 * not from the shown items, so widening a query brings rows back.
	 */
	private List<DocumentState> originalList = new ArrayList<DocumentState>();
	private List<DocumentState> value = new ArrayList<DocumentState>();
	private boolean isContentMenu = false;

	public ContentAdapter(Context context, OnClickListener listener,
			List<DocumentState> objects, boolean isContentMenu) {
		super();
		mPaddingDP = 5;
		mContext = context;
		mListener = listener;

		originalList.clear();
		value.clear();
		if (objects != null) {
			originalList.addAll(objects);
			value.addAll(objects);
		}

		// Read from SettingsManager only here, so later setting changes do not reach an existing
		// adapter.
		searchOption = SettingsManager.getInstance().getSearchOptions();
		this.isContentMenu = isContentMenu;

	}

	@Override
	public Filter getFilter() {
		// Created on first request and then reused, so every caller gets the same DocsFilter.
		if (mFilter == null)
			mFilter = new DocsFilter();
		return mFilter;
	}

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mRecyclerView = recyclerView;
	}

	/**
	 * Guards the copies of originalList taken in performFiltering, which Filter runs off the main
	 * thread.
	 */
	private final Object mLock = new Object();

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		ViewHolder vh = null;
		View v;

		switch (viewType) {
			case VIEW_TYPE_ITEM:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_content_menu_line, parent, false);
				vh = new DocsAttrViewHolder(v, this);
				break;
			default:
				throw new IllegalStateException("unknown viewType");
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		int viewType = getItemViewType(position);

		switch (viewType) {
			case VIEW_TYPE_ITEM:
				DocsAttrViewHolder cvh = (DocsAttrViewHolder) viewHolder;
				DocumentState doc = (DocumentState) getItemAt(position);
				if (doc != null) {
					// The arrow shows only when the children flag is set and the child list is
					// non-empty; a flag with a null or empty list hides it as for a leaf.
					if (doc.haveChildren) {
						if(doc.getChildren() != null && doc.getChildren().size() > 0) {
							cvh.collapseButton.setVisibility(View.VISIBLE);
							if (doc.isGroup()) {
								// mContext must be an Activity, or this cast throws
								// ClassCastException during binding.
								cvh.collapseButton.setImageDrawable(((Activity) mContext).getResources().getDrawable(
										R.drawable.expandarrow));
							} else {
								cvh.collapseButton.setImageDrawable(((Activity) mContext).getResources().getDrawable(
										R.drawable.collapsearrow));
							}
						}else{
							cvh.collapseButton.setVisibility(View.GONE);
						}
					} else {
						cvh.collapseButton.setVisibility(View.GONE);
					}
					if (cvh.title != null) {
						cvh.title.setText(doc.title());

						// Parents get a left inset of 5 × Params.screenDPI and leaves 15 ×
						// screenDPI; with screenDPI 2 that is 10 and 30 pixels. The description
						// below follows the same rule.
						if(doc.haveChildren) {
							cvh.title.setPadding((int) (Params.screenDPI * 5), 0, 0, 0);
						}else{
							cvh.title.setPadding((int) (Params.screenDPI * 15), 0, 0, 0);
						}

						// The content menu shows the title bold and the description normal; other
						// lists swap the two weights.
						if (!isContentMenu) {
							cvh.title.setTypeface(null, Typeface.NORMAL);
						} else {
							cvh.title.setTypeface(null, Typeface.BOLD);
						}

						cvh.title.setText(doc.title());
					}
					if (cvh.descr != null) {

						cvh.descr.setText(doc.shortDescription());


						if(doc.haveChildren) {
							cvh.descr.setPadding((int) (Params.screenDPI * 5), 0, 0, 0);
						}else{
							cvh.descr.setPadding((int) (Params.screenDPI * 15), 0, 0, 0);
						}

						if (!isContentMenu) {
							cvh.descr.setTypeface(null, Typeface.BOLD);
						} else {
							cvh.descr.setTypeface(null, Typeface.NORMAL);
						}
						cvh.descr.setText(doc.shortDescription());
					}

				}
				break;
			default:
				throw new IllegalStateException("unknown viewType");
		}
	}


	@Override
	public int getItemViewType(int position) {
		return VIEW_TYPE_ITEM;
	}


	public static class DocsAttrViewHolder extends ViewHolder {
		public TextView title;
		public TextView descr;
		public ImageView collapseButton;
		private View view;
		private ContentAdapter mAdapter;

		public DocsAttrViewHolder(View itemView, ContentAdapter adapter) {
			super(itemView);
			view = itemView;
			title = (TextView) itemView.findViewById(R.id.line_title);
			descr = (TextView) itemView.findViewById(R.id.line_desc);
			collapseButton = (ImageView) itemView.findViewById(R.id.collapse_button);
			this.mAdapter = adapter;
			collapseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any Throwable from reading the position or from toggleGroup is swallowed, so
					// a failing toggle ends the tap without crashing.
					try {
						final int adapterPos = getAdapterPosition();
						if (adapterPos < mAdapter.getItemCount()) {
							mAdapter.toggleGroup(adapterPos);
						}
					}
					catch (Throwable ignored)
					{}
				}
			});
			// Taps elsewhere on the row go to the single listener given to the adapter's
			// constructor.
			itemView.setOnClickListener(adapter.mListener);
		}

		public void setPaddingLeft(int paddingLeft) {
			view.setPadding(paddingLeft, 0, 0, 0);
		}
	}

	private class DocsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// An empty or null query returns a copy of the whole original list, which
			// publishResults then rebuilds into a tree.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<DocumentState> list;
				synchronized (mLock) {
					list = new ArrayList<DocumentState>();
					list.addAll(originalList);
				}
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<DocumentState> values;
				synchronized (mLock) {
					values = new ArrayList<DocumentState>();
					values.addAll(originalList);
				}

				final int count = values.size();
				final ArrayList<DocumentState> newValues = new ArrayList<DocumentState>();

				for (int i = 0; i < count; i++) {
					final DocumentState value = values.get(i);
					String valueText = value.title().toLowerCase().trim();

					boolean added = false;
					// Outside ANY_PLACE a text matches only if one of its space-separated words
					// starts with the query; in ANY_PLACE any substring matches. For query "co",
					// title "Civil Code" matches in both modes via "code", but "Decor" matches
					// only in ANY_PLACE.
					if (searchOption != SEARCH_IN_CONTENTS.ANY_PLACE) {
						String[] split = valueText.split(" ");
						for (String word : split) {
							if (word.startsWith(prefixString)) {
								newValues.add(value);
								added = true;
								break;
							}
						}
					} else {
						if (valueText.indexOf(prefixString) != -1) {
							newValues.add(value);
							added = true;
						}
					}

					// The description is checked only when the title missed, so each document is
					// added at most once and keeps its original order.
					if (!added) {
						valueText = value.shortDescription().toLowerCase().trim();
						if (searchOption != SEARCH_IN_CONTENTS.ANY_PLACE) {
							String[] split = valueText.split(" ");
							for (String word : split) {
								if (word.startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						} else {
							if (valueText.indexOf(prefixString) != -1) {
								newValues.add(value);
							}
						}

					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Replaces the adapter's items with the result list through the base class's clear and
			// add.
			clear();
			ArrayList<DocumentState> docs = (ArrayList<DocumentState>) results.values;
			// Only the empty query rebuilds the hierarchy: the full list is cloned and linked into
			// parents and children first; filtered results are added flat.
			if (constraint.length() == 0) {
				ArrayList<DocumentState> temp = new ArrayList<DocumentState>(((ArrayList<DocumentState>) results.values).size());
				buildDataForContent(((ArrayList<DocumentState>) results.values), temp);
				docs = temp;
			}

			for (DocumentState documentState : docs) {
				add(documentState);
			}

			if (results.count > 0) {
				notifyDataSetChanged();
			}
		}
	}


	/**
	 * Clones each source document, keeping its row id, title, description, children flag and
	 * parent id, and appends the clones to temp. It then adds each clone whose parentRowID names a
	 * clone's rowID as that clone's child. Every clone stays in temp, linked or not, and the
	 * source documents are left as they are.
	 */
	public void buildDataForContent(List<DocumentState> source, List<DocumentState> temp){
		Log.d(getClass().getName(), "Start clone content tree");
		DocumentState docToContent;
		for (DocumentState doc : source) {
			docToContent = new DocumentState(doc.rowID);
			docToContent.title = doc.title();
			docToContent.shortDescription = doc.shortDescription();
			docToContent.haveChildren = doc.haveChildren;
			docToContent.parentRowID = doc.parentRowID;
			temp.add(docToContent);
		}
		Log.d(getClass().getName(), "End clone content tree");
		Map<Long, DocumentState> contentMap = new HashMap<>();

		Log.d(getClass().getName(), "Start build content tree");
		// When rowIDs repeat, only the first clone with that id enters the map, so children attach
		// to it.
		for (DocumentState doc : temp) {
			if (!contentMap.containsKey(doc.rowID)) {
				contentMap.put(doc.rowID, doc);
			}
		}
		DocumentState parent;
		// Example: clones with rowID 1 (parent 0) and rowID 2 (parent 1) give map keys 1 and 2;
		// clone 2 becomes a child of clone 1, while clone 1 has no parent in the map.
		for (DocumentState doc : temp) {
			if (contentMap.containsKey(doc.parentRowID)) {
				parent = contentMap.get(doc.parentRowID);
				parent.addChild(doc);
			}
		}
		Log.d(getClass().getName(), "End build content tree");
	}
}
