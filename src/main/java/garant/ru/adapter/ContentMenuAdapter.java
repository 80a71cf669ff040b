/*
 * Lists DocumentState entries as indented title/description rows and filters them by a typed
 * query. The constructor copies the given items into originalList, and every filter pass works
 * from that copy, so widening a query can bring back entries an earlier pass removed.
 * publishResults replaces the adapter's own items with the matches, which getView then reads
 * through getItem. The search mode is read from SettingsManager once, in the constructor, so a
 * later change of that setting affects only adapters built afterwards.
 */
package garant.ru.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import garant.ru.manager.SettingsManager;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import java.util.ArrayList;
import java.util.List;

import lib.garant.ru.R;

public class ContentMenuAdapter extends ArrayAdapter<DocumentState> {

    private Context context;
    private List<DocumentState> originalList = new ArrayList<DocumentState>();
    private List<DocumentState> value = new ArrayList<DocumentState>();
    /**
     * Chooses which line is bold: the title when true, the description when false.
     */
    private boolean isContentMenu = false;

    public ContentMenuAdapter(Context context, int textViewResourceId, List<DocumentState> objects, boolean isContentMenu) {
        super(context, textViewResourceId, objects);
        this.context = context;
        originalList.clear();
        originalList.addAll(objects);
        value.clear();
        value.addAll(objects);
        searchOption = SettingsManager.getInstance().getSearchOptions();
        this.isContentMenu = isContentMenu;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every getFilter call returns the same filter.
        if (mFilter == null) {
            mFilter = new MyArrayFilter();
        }
        return mFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.dialog_content_menu_line, null);
        }

        DocumentState doc = getItem(position);
        // Recycled rows are reset to white so each row starts from the same background.
        v.setBackgroundColor(Color.WHITE);

        if (doc != null) {
            TextView title = (TextView) v.findViewById(R.id.line_title);
            TextView desc = (TextView) v.findViewById(R.id.line_desc);

            if (title != null) {
                // Entries with children are indented less than leaves; with Params.screenDPI of
                // 2.0 that is 10 px against 30 px.
                if (doc.haveChildren) {
                    title.setPadding((int)(5*Params.screenDPI), 0, 0, 0);
                } else {
                    title.setPadding((int)(15*Params.screenDPI), 0, 0, 0);
                }
                if (isContentMenu) {
                    title.setTypeface(null, Typeface.BOLD);
                } else {
                    title.setTypeface(null, Typeface.NORMAL);
                }
                title.setText(doc.title());
            }
            if (desc != null) {
                if (doc.haveChildren) {
                    desc.setPadding((int)(5*Params.screenDPI), 0, 0, 0);
                } else {
                    desc.setPadding((int)(15*Params.screenDPI), 0, 0, 0);
                }
                if (isContentMenu) {
                    desc.setTypeface(null, Typeface.NORMAL);
                } else {
                    desc.setTypeface(null, Typeface.BOLD);
                }
                desc.setText(doc.shortDescription());
            }
        }
        return v;
    }

    private final Object mLock = new Object();
    private MyArrayFilter mFilter;
	private SettingsManager.SEARCH_IN_CONTENTS searchOption = SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE;

    private class MyArrayFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults results = new FilterResults();

            if (text != null && text.length() != 0) {

                // Only the query is lowercased here; each title and description is lowercased and
                // trimmed inside the loop, so matching ignores case.
                String prefixString = text.toString().toLowerCase();

                final ArrayList<DocumentState> values;
                // The copy is taken under mLock so the loop below walks a snapshot rather than
                // originalList itself.
                synchronized (mLock) {
                    values = new ArrayList<DocumentState>();
                    values.addAll(originalList);
                }

                int count = values.size();
                final ArrayList<DocumentState> newValues = new ArrayList<DocumentState>();

                for (int i = 0; i < count; i++) {
				DocumentState value = values.get(i);
				boolean found = false;
				String titleText = value.title().toLowerCase().trim();
				// In word-start mode the title is split on single spaces and some word must begin
				// with the query: for "tax", "income taxes" matches through "taxes" but "syntax
				// rules" does not, while ANY_PLACE accepts both as substrings. A query containing
				// a space cannot match a single word in this mode.
				if (searchOption != SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE) {
					// Do not allow a match somewhere in the middle of a word of the original text. 
					for (String s: titleText.split(" ")) {
                        	if (s.startsWith(prefixString)) {
                        		newValues.add(value);
					found = true;
						break;
					}
				}
				}
				else if (titleText.indexOf(prefixString) != -1) {
					newValues.add(value);
					found = true;
				}
				// The description is checked only when the title did not match, so an entry is
				// added at most once per pass.
				if (!found) {
                		String descriptionText = value.shortDescription().toLowerCase().trim();
					if (searchOption != SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE) {
						for (String s: descriptionText.split(" ")) {
		                				if (s.startsWith(prefixString)) {
                        			newValues.add(value);
                        			break;
							}
						}
					} else {
						if (descriptionText.indexOf(prefixString) != -1) {
							newValues.add(value);
						}
					}
				}
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                // add all objects
                synchronized (mLock) {
                    final ArrayList<DocumentState> values = new ArrayList<DocumentState>();
                    values.addAll(originalList);

                    results.values = values;
                    results.count = values.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear and add change the adapter's own item list, which getItem and getView read;
            // the full set stays in originalList.
            clear();
            ArrayList<DocumentState> filtered = (ArrayList<DocumentState>) results.values;
            for (DocumentState documentState : filtered) {
                add(documentState);
            }
            // With no matches the list is told its data is invalid rather than merely changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
