/*
 * Runs the main books screen. onShow inflates the layout and wires a list of parent documents from
 * DataManager, a recent-documents list from DBManager, a search box and an update-all button, and
 * it switches between the two list panels. Picking an item stores a DocumentState in
 * DataManager.selectedDoc and asks the activity for the document view. The update status is worked
 * out off the UI thread from DocumentUpdater status keys, and it is refreshed again on each
 * DocEvent. onShow must run before notifyUpdateList, setEditTextFocus or onMessageEvent, because
 * the views and the adapter they use are assigned there.
 */
package garant.ru.modules;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.adapter.BooksAdapter;
import garant.ru.adapter.DocumentsListAdapter;
import garant.ru.adapter.RecentAdapter;
import garant.ru.event.DocEvent;
import garant.ru.interfaces.ICoverResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.CoversManager;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.manager.SettingsManager;
import garant.ru.object.CoverObject;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.PlatformUtil;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class MainModule extends ModuleView implements ICoverResponder {
	private DBManager dbManager;
	private RecentAdapter adapter;
	private Button codecsBtn;
	private Button historyBtn;
	private ListView booksListView;
	private EditText searchInput;
	/**
	 * Recent entries as last loaded from the database; replaced in notifyUpdateList.
	 */
	private ArrayList<RecentObject> list;
	private ArrayList<DocumentState> documents;
	private ListView recentLV;
	private DataManager dataManager;
	private BooksAdapter booksAdapter;
	private ArrayList<CoverObject> coverObjects;
	private CoversManager cm;
	private TextView updateStatusView;
	private Button updateAllButton;

	/**
	 * Only the activity and the two singletons are set here; every view reference is filled in
	 * later by onShow.
	 */
	public MainModule(GarantActivity instance) {
		activity = instance;
		dbManager = DBManager.getInstance();
		dataManager = DataManager.getInstance();
	}

	/**
	 * These four overrides give ModuleView the resource IDs of this module's tab-button image,
	 * active drawable, layout and text.
	 */
	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_book;
	}

	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.codex__active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.books_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_book;
	}

	@Override
	public void onShow() {
		// Setting the content view replaces the whole layout, so every view below is looked up
		// again and its listeners are reattached on each show.
		activity.setContentView(R.layout.books2);
		activateTabBarButton();
		setBookMarkButton();
		setSearchButton();
		setServiceButton();

		updateStatusView = (TextView) activity.findViewById(R.id.onlineupdate_status_view);
		updateAllButton = (Button) activity.findViewById(R.id.online_update_btn);
		updateAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DocumentUpdater.getInstance().updateAllDocuments();
			}
		});

		// Started early: the status result arrives later through onPostExecute, by which time the
		// two view fields above are set.
		refreshUpdateStatusView();

		final LinearLayout booksListViewLL = (LinearLayout) activity.findViewById(R.id.books_codecs_layout_main);
		booksListView = (ListView) activity.findViewById(R.id.booksListView);
		booksListView.setLongClickable(false);
		booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				DocumentsListAdapter adapter = (DocumentsListAdapter) parent.getAdapter();
				DocumentState item = adapter.getItem(position);
				// The chosen document goes into the shared DataManager, where the document view
				// reads it after changeView.
				dataManager.selectedDoc = item;

				int firstVisiblePosition = booksListView.getFirstVisiblePosition();
				// The scroll position is saved here and restored by setSelection further down on
				// the next onShow, so returning from a document keeps the list where it was.
				SettingsManager.getInstance().setItemPosition(firstVisiblePosition);

				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);

			}
		});

		// The parents are copied into a new list, so the adapter is not given DataManager's own
		// list.
		List<DocumentState> adapterLst = new ArrayList<DocumentState>();
		for (DocumentState doc : dataManager.parents) {
			adapterLst.add(doc);
		}
		DocumentsListAdapter documentsListAdapter = new DocumentsListAdapter(activity, 0,
				adapterLst);
		booksListView.setAdapter(documentsListAdapter);
		booksListView.setSelection(SettingsManager.getInstance().getItemPosition());

		final LinearLayout historyLayout = (LinearLayout) activity.findViewById(R.id.books_history_layout);
		codecsBtn = (Button) activity.findViewById(R.id.books_codecs_btn);
		codecsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				historyLayout.setVisibility(View.GONE);
				booksListViewLL.setVisibility(View.VISIBLE);
				codecsBtn.setSelected(true);
				historyBtn.setSelected(false);
			}

		});
		historyBtn = (Button) activity.findViewById(R.id.books_history_btn);
		historyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opening the history panel also refreshes the recent adapter so the list shows
				// its current contents.
				historyLayout.setVisibility(View.VISIBLE);
				booksListViewLL.setVisibility(View.GONE);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}

				});
				codecsBtn.setSelected(false);
				historyBtn.setSelected(true);
			}

		});
		searchInput = (EditText) activity.findViewById(R.id.menu_searchBooks);

		searchInput.setSelected(false);
		searchInput.clearFocus();


		recentLV = (ListView) activity.findViewById(R.id.books_listview_recent);
		list = dbManager.getRecentFromDB();
		adapter = new RecentAdapter(activity, R.layout.books_row,
				list);
		recentLV.setAdapter(adapter);
		recentLV.setLongClickable(false);
		recentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The keyboard is hidden before leaving the screen.
				activity.hideKeyboard(searchInput.getWindowToken());
				RecentObject ro = (RecentObject) parent.getAdapter().getItem(
						position);
				// A fresh DocumentState carrying only the row ID and the recent entry is built,
				// since a recent row is not backed by a parent DocumentState.
				DocumentState doc = new DocumentState();
				doc.rowID = ro.rowID;
				doc.recent = ro;
				activity.dataManager.selectedDoc = doc;

				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);

			}
		});
		adapter.notifyDataSetChanged();

		// The search button passes the text as it is; doSearch itself ignores blank input.
		Button bookSearch = (Button) activity.findViewById(R.id.book_search);
		bookSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doSearch(searchInput.getText().toString());
			}
		});
		Button goToWeb = (Button) activity.findViewById(R.id.menu_web_btn);
		goToWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.showDialog(GarantActivity.DIALOG_TYPE.GO_TO_WEB, activity.getString(R.string.site));
			}
		});
		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						boolean handled = false;
						// Only the keyboard's search action with non-blank text is consumed; any
						// other action returns false and falls through to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (StringUtils.isNotBlank(searchInput.getText().toString())) {
								doSearch(searchInput.getText().toString());
								handled = true;
							}
						}
						return handled;
					}
				});
		// By default the codecs panel is shown and selected, whichever panel was open before.
		historyLayout.setVisibility(View.GONE);
		booksListViewLL.setVisibility(View.VISIBLE);
		codecsBtn.setSelected(true);
		historyBtn.setSelected(false);
		super.onShow();
	}

	@Override
	public void notifyUpdateList() {
		// The same adapter instance is cleared and refilled, so recentLV keeps its adapter and
		// only its rows change.
		list = dbManager.getRecentFromDB();
		adapter.clear();
		for (RecentObject recent : list)
			adapter.add(recent);
		adapter.notifyDataSetChanged();
	}


	private void doSearch(String text) {
		if (!StringUtils.isBlank(text)) {
			SearchResultObject obj = new SearchResultObject();
			// The record gets a random counter and the current epoch millis as its date.
			obj.counter = Utils.getRandomInt(25);
			obj.date = System.currentTimeMillis();
			obj.searchQuery = text;
			// The search starts before the query is saved to the database, and the keyboard is
			// hidden last.
			activity.startSearch(obj.searchQuery);
			dbManager.updateSearchInDB(obj);
			activity.hideKeyboard(searchInput.getWindowToken());
		}
	}

	/**
	 * Cursor visibility and both focusable flags are switched together; focus is requested only
	 * when enabling, and disabling does not clear any focus already held.
	 */
	public void setEditTextFocus(boolean isFocused) {
		searchInput.setCursorVisible(isFocused);
		searchInput.setFocusable(isFocused);
		searchInput.setFocusableInTouchMode(isFocused);
		if (isFocused) {
			searchInput.requestFocus();
		}
	}

	@Override
	public void onCoverTaskStarted(GarantActivity.TASK task) {

	}

	@Override
	public void onCoverTaskFinished(ArrayList<DocumentState> list) {

	}

	@Override
	public void onCoverTaskUpdate(int progress) {
		// progress encodes the cover index and the document order within it (three per cover)
		int docOrder = progress % 3;
		int coverIndex = progress / 3;
		coverObjects.get(coverIndex).changeLoadedTo(CoverObject.LOADED_STATE.getStateByInt(docOrder));
		// The adapter refresh is posted to the UI thread, because this callback may arrive from a
		// worker.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				booksAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Only which status keys are present matters; the counts in the map are ignored. The checks
	 * run in a fixed order: install, update, error, outdated, then actual. For example, OUTDATED
	 * together with ACTUAL gives VISIBLE. An empty map, or one with none of these keys, returns
	 * null, which leaves the button as it was.
	 */
	private Integer getUpdateButtonVisibility(Map statuses) {
		if (DocumentUpdater.getInstance().updateDisabled.get()) {
			return View.GONE;
		}

		boolean isInInstall = statuses.containsKey(DocumentUpdater.DocumentStatus.INSTALL);
		boolean isInUpdate = statuses.containsKey(DocumentUpdater.DocumentStatus.IN_UPDATE);
		boolean isOutdated = statuses.containsKey(DocumentUpdater.DocumentStatus.OUTDATED);
		boolean isActual = statuses.containsKey(DocumentUpdater.DocumentStatus.ACTUAL);
		boolean isActualNotOpenedYet = statuses.containsKey(DocumentUpdater.DocumentStatus.ACTUAL_NOT_OPENED);
		boolean isInError = statuses.containsKey(DocumentUpdater.DocumentStatus.UPDATE_ERROR);

		Integer visibility = null;

		if (isInInstall) {
			visibility = View.GONE;
		} else if (isInUpdate) {
			visibility = View.GONE;
		} else if (isInError) {
			visibility = View.VISIBLE;
		} else if (isOutdated) {
			visibility = View.VISIBLE;
		} else if (isActual || isActualNotOpenedYet) {
			visibility = View.GONE;
		}

		return visibility;
	}

	private String getUpdateMessage(Map statuses) {
		String message = null;
		// When updates are disabled, a fixed message is returned at once, whatever the statuses
		// are.
		if (DocumentUpdater.getInstance().updateDisabled.get()) {
			message = "Автоматическое обновление не доступно..";
			return message;
		}

		boolean isInInstall = statuses.containsKey(DocumentUpdater.DocumentStatus.INSTALL);
		boolean isInUpdate = statuses.containsKey(DocumentUpdater.DocumentStatus.IN_UPDATE);
		boolean isOutdated = statuses.containsKey(DocumentUpdater.DocumentStatus.OUTDATED);
		boolean isActual = statuses.containsKey(DocumentUpdater.DocumentStatus.ACTUAL);
		boolean isActualNotOpenedYet = statuses.containsKey(DocumentUpdater.DocumentStatus.ACTUAL_NOT_OPENED);
		boolean isInError = statuses.containsKey(DocumentUpdater.DocumentStatus.UPDATE_ERROR);

		if (isInInstall) {
			message = "Устанавливается базовый комплект...";
		} else if (isInUpdate) {
			message = "Документы обновляются...";
		} else if (isInError) {
			message = "Есть ошибки при загрузке документов";
		} else if (isOutdated) {
			// With OUTDATED present, the first message is chosen if any ACTUAL or
			// ACTUAL_NOT_OPENED key is also present, and the second if not. For example, OUTDATED
			// alone gives the second.
			message = ((isActual || isActualNotOpenedYet)) ? "Некоторые документы устарели" : "Все документы устарели";
		} else if (isActual || isActualNotOpenedYet) {
			message = "Все документы актуальны";
		}

		return message;
	}

	private void refreshUpdateStatusView() {
		// Both are captured as finals for use inside the anonymous task.
		final GarantActivity activity = this.activity;
		final MainModule mainModule = MainModule.this;

		AsyncTask<Void, Void, Pair<String, Integer>> task = new AsyncTask<Void, Void, Pair<String, Integer>>() {
			@Override
			protected Pair<String, Integer> doInBackground(Void... voids) {
				// The status map is read and both results are derived in doInBackground, so only
				// the view updates run on the UI thread.
				Map statuses = DocumentUpdater.getInstance().getStatusesCount();
				String message = mainModule.getUpdateMessage(statuses);
				Integer visibility = mainModule.getUpdateButtonVisibility(statuses);
				return new Pair<String, Integer>(message, visibility);
			}

			@Override
			protected void onPostExecute(Pair<String, Integer> pairResult) {
				super.onPostExecute(pairResult);

				String statusText = pairResult.first;
				Integer visibility = pairResult.second;

				// Views are left alone if the activity is finishing. A null message or visibility
				// keeps the current text or button state.
				if (!activity.isFinishing()) {
					if (statusText != null) {
						updateStatusView.setText(statusText);
					}

					if (visibility != null) {
						updateAllButton.setVisibility(visibility);
					}
				}
			}
		};

		// PlatformUtil.executeTask launches the task with no arguments.
		PlatformUtil.executeTask(task, new Void[0]);
	}

	@Override
	public void onMessageEvent(DocEvent event) {
		refreshUpdateStatusView();
	}
}
