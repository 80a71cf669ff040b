/*
 * Shows recently opened items as single-line rows holding only a title. getView reuses recycled
 * rows through a ViewHolder kept in the view's tag and fills the title from getItem, which reads
 * the list given to the constructor and yields null for positions past its end.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.RecentObject;

import java.util.ArrayList;

import lib.garant.ru.R;

public class RecentAdapter extends ArrayAdapter<RecentObject> {

	class ViewHolder {
		public TextView title;
	}

	private GarantActivity context;
	private ArrayList<RecentObject> list;

	public RecentAdapter(GarantActivity context, int textViewResourceId, ArrayList<RecentObject> list) {
		super(context, textViewResourceId, list);
		this.context = context;
		this.list = list;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a freshly inflated row gets its ViewHolder here; a recycled one already carries it
		// as its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.books_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_recent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecentObject obj = getItem(position);
		if (obj != null) {
			holder.title.setText(obj.title());
		}

		return convertView;
	}
	
	@Override
	public RecentObject getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}
}
