/*
 * Shows the search tab. The query field and the search button both go through doSearch, which
 * trims the text and starts the search in the activity. The saved-query list is reloaded from
 * DBManager on every onShow. Tapping a saved query passes its text to doSearch again. The list is
 * registered for the activity's context menu, which handles deleting a query.
 */
package garant.ru.modules;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.object.SearchResultObject;

import lib.garant.ru.R;

import utils.reznic.net.StringUtils;

/**
 * Search tab: a query over all documents and the saved queries. A tap on a saved query runs it
 * again; a long press gives the activity's context menu (delete).
 */
public class SearchModule extends ModuleView {
	/**
	 * Replaced by a new adapter on every onShow.
	 */
	public ArrayAdapter<SearchResultObject> adapter;
	private EditText searchInput;

	public SearchModule(GarantActivity instance) {
		activity = instance;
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
		activity.setContentView(R.layout.search);
		activateTabBarButton();
		setMainMenuButton();
		setBookMarkButton();
		setServiceButton();

		searchInput = (EditText) activity.findViewById(R.id.search_query_edittext);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs a query. Returning true consumes it; any
				// other action returns false and falls through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					return doSearch(searchInput.getText().toString());
				}
				return false;
			}
		});
		Button searchBtn = (Button) activity.findViewById(R.id.search_query_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button ignores doSearch's result, so a blank query does nothing.
				doSearch(searchInput.getText().toString());
			}
		});

		ListView listView = (ListView) activity.findViewById(R.id.lv_search);
		listView.setEmptyView(activity.findViewById(R.id.tv_search_empty));
		// The text view id tells ArrayAdapter which view to fill. The getView override then
		// replaces the default toString text with the query itself.
		adapter = new ArrayAdapter<SearchResultObject>(activity, R.layout.search_history_row, R.id.tv_search_query,
				DBManager.getInstance().getSearchesFromDB()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.tv_search_query)).setText(getItem(position).searchQuery);
				return row;
			}
		};
		listView.setAdapter(adapter);
		// Long press gives the activity's context menu for deleting a saved query.
		activity.registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A saved query is run again through doSearch, so it is trimmed and stored again
				// like a typed one.
				doSearch(adapter.getItem(position).searchQuery);
			}
		});
		super.onShow();
	}

	/** Blank queries are ignored. The activity stores the query when the search finishes. */
	private boolean doSearch(String text) {
		if (StringUtils.isBlank(text)) {
			return false;
		}
		// The keyboard is hidden before the search starts, so it does not cover the screen that
		// follows.
		activity.hideKeyboard(searchInput.getWindowToken());
		// Leading and trailing spaces are dropped: "  tax " is searched as "tax".
		activity.startSearch(text.trim());
		return true;
	}
}
