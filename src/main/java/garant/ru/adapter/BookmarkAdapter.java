/*
 * Shows bookmarks as list rows, each with a title and short description taken from a
 * BookmarkObject. getView inflates a row only when the list offers no recycled view, caches its
 * two TextViews in a ViewHolder stored as the view's tag, then fills them from getItem, which
 * reads the same list passed to the constructor.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.BookmarkObject;

import java.util.ArrayList;

import lib.garant.ru.R;

public class BookmarkAdapter extends ArrayAdapter<BookmarkObject> {

	private GarantActivity context;
	private ArrayList<BookmarkObject> list;

	public BookmarkAdapter(GarantActivity context, int textViewResourceId, ArrayList<BookmarkObject> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.list = items;
	}

    class ViewHolder {
        public TextView title;
        public TextView desc;
    }

	/**
	 * A row inflated here always gets a ViewHolder tag, so the else branch can cast a recycled
	 * view's tag without a check.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bookmark_row, parent, false);
            holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_bookmark_title);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_bookmark_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		BookmarkObject bo = getItem(position);
		if (bo != null) {
			holder.title.setText(bo.title());
			holder.desc.setText(bo.shortDescription());
		}

		return convertView;
	}

	@Override
	public BookmarkObject getItem(int position) {
		if (position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}
}
