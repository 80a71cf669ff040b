/*
 * Rebuilds the bookmarks screen each time it is shown. It sets the layout, marks its own tab,
 * wires the other tab buttons, and fills the list from DBManager. A tap hands a DocumentState to
 * DataManager and then switches to DOC_VIEW. The list is registered for the context menu in onShow
 * and unregistered in onStop, so these two calls must stay paired.
 */
package garant.ru.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import garant.ru.GarantActivity;
import garant.ru.adapter.BookmarkAdapter;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;

import lib.garant.ru.R;

/**
 * Bookmarks tab: the saved bookmarks, newest first. A tap opens the document at the bookmark; a
 * long press gives the activity's context menu (delete).
 */
public class BookmarkModule extends ModuleView {
	/**
	 * Replaced by a new adapter on every onShow.
	 */
	public BookmarkAdapter adapter;
	private ListView listView;

	public BookmarkModule(GarantActivity instance) {
		activity = instance;
	}

	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_bookmark;
	}

	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.bookmark__active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.bookmark_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_bookmark;
	}

	@Override
	public void onShow() {
		activity.setContentView(R.layout.bookmarks);
		activateTabBarButton();
		setMainMenuButton();
		setSearchButton();
		setServiceButton();

		listView = (ListView) activity.findViewById(R.id.lv_bookmarks);
		listView.setEmptyView(activity.findViewById(R.id.tv_bookmarks_empty));
		// Reloaded from the database on every showing, so a bookmark deleted elsewhere disappears
		// here.
		adapter = new BookmarkAdapter(activity, R.layout.bookmark_row, DBManager.getInstance().getBookmarksFromDB());
		listView.setAdapter(adapter);
		// Long press opens the activity's context menu; the activity handles the delete.
		activity.registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookmarkObject bookmark = adapter.getItem(position);
				if (bookmark == null) {
					return;
				}
				// The document screen scrolls to bookmark.rowID at bookmark.paragrafOffset.
				DocumentState doc = new DocumentState(bookmark.rowID);
				doc.bookmark = bookmark;
				// Must be set before changeView, because the document screen reads selectedDoc
				// when it opens.
				DataManager.getInstance().selectedDoc = doc;
				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
			}
		});
		super.onShow();
	}

	/** Called when the activity leaves this view. */
	public void onStop() {
		// The null check covers onStop running before onShow ever assigned the list.
		if (listView != null) {
			activity.unregisterForContextMenu(listView);
		}
	}
}
