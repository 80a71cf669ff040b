/*
 * Shows search hits as rows with a document title and, under it, the document's short description.
 * getView inflates search_row only when no view is recycled, caches the row's TextViews in a
 * ViewHolder tag, and binds them from getItem, which reads the constructor's list and returns null
 * past its end.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.DocumentState;

import java.util.ArrayList;

import lib.garant.ru.R;

public class SearchResultAdapter extends ArrayAdapter<DocumentState> {
	class ViewHolder {
		public TextView title;
		public TextView codeks;
		public TextView paragraphTitle;
	}

	private GarantActivity context;
	private ArrayList<DocumentState> list;

	public SearchResultAdapter(GarantActivity context, int textViewResourceId, ArrayList<DocumentState> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.list = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_row, parent, false);
            holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.search_row_title);
			holder.codeks = (TextView) convertView.findViewById(R.id.search_row_desc);
            convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
        }

		DocumentState doc = getItem(position);

		if (doc != null) {
			holder.title.setText(doc.title());
			// The codeks field is bound to search_row_desc, so it carries the short description.
			holder.codeks.setText(doc.shortDescription());
		}

		return convertView;
	}

	@Override
	public DocumentState getItem(int position) {
		if (position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}
}
