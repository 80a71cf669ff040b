/*
 * Shows the hits of one search, which setObject must supply before onShow. onShow sets the query
 * label, the hit count and the list. A tap puts the hit in DataManager.selectedDoc and the query
 * in DataManager.searchObj, then switches to DOC_VIEW, where the query is highlighted.
 */
package garant.ru.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.adapter.SearchResultAdapter;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DataManager;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;

import java.util.ArrayList;

import lib.garant.ru.R;

/**
 * Hits of a search over all documents. A tap opens the document at the hit with the query
 * highlighted.
 */
public class SearchResultModule extends ModuleView {
	private SearchObject searchObject;
	private SearchResultAdapter adapter;

	public SearchResultModule(GarantActivity instance) {
		activity = instance;
	}

	/**
	 * Must be called before onShow. Without it, the screen shows an empty list and the "nothing
	 * found" text.
	 */
	public void setObject(SearchObject searchObject) {
		this.searchObject = searchObject;
	}

	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_search;
	}

	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.search__active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.search_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_search;
	}

	@Override
	public void onShow() {
		activity.setContentView(R.layout.search_result);
		activateTabBarButton();
		setMainMenuButton();
		setBookMarkButton();
		setSearchButton();
		setServiceButton();

		// Starts as an empty list, so the adapter and the count still work when there is no result
		// object.
		ArrayList<DocumentState> docs = new ArrayList<DocumentState>();
		if (searchObject != null && searchObject.docs != null) {
			docs = searchObject.docs;
		}
		TextView query = (TextView) activity.findViewById(R.id.tv_search_result_query);
		// When the query is missing, the label keeps its layout text.
		if (searchObject != null && searchObject.obj != null && searchObject.obj.searchQuery != null) {
			query.setText(searchObject.obj.searchQuery);
		}
		TextView count = (TextView) activity.findViewById(R.id.tv_search_result_count);
		// An empty result shows search_nothing. Three hits, for example, format
		// search_result_count with 3.
		if (docs.isEmpty()) {
			count.setText(R.string.search_nothing);
		} else {
			count.setText(activity.getString(R.string.search_result_count, docs.size()));
		}

		ListView listView = (ListView) activity.findViewById(R.id.lv_search_result);
		adapter = new SearchResultAdapter(activity, R.layout.search_row, docs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DocumentState hit = adapter.getItem(position);
				if (hit == null) {
					return;
				}
				// A tap can only happen when docs came from searchObject, so searchObject is not
				// null here.
				DataManager.getInstance().selectedDoc = hit;
				// The document screen highlights this query and clears it after use.
				DataManager.getInstance().searchObj = searchObject.obj;
				// Both DataManager fields are set before the switch, because the document screen
				// reads them when it opens.
				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
			}
		});
		super.onShow();
	}
}
