/*
 * Shows one document in a BookView and handles everything the reader does on that screen: moving
 * between nodes, searching inside the document, bookmarks, the contents dialog, link dialogs and
 * the back button. Node row IDs are longs whose upper 32 bits are taken (by >> 32) as the document
 * key. BookView keeps the current row ID as its decimal file name, and several methods parse it
 * back. Call init() before onShow(), because onShow() finds and wires every view and uses the
 * injected TextLoader. After that, BookView reports loading progress, link clicks and bookmark
 * visibility back through the callbacks this class implements, and goToNode() drives every later
 * navigation. Search state (searchResult, searchIndex) and the cached contents list (data) are
 * shared between the toolbar handlers, the background tasks and document-update events.
 */
package garant.ru.modules;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.ixdanor.software.ContentAdapter;

import garant.ru.GarantActivity;
import garant.ru.adapter.ContentMenuAdapter;
import garant.ru.event.DocEvent;
import garant.ru.exception.FileStorageException;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.manager.SettingsManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtDocument;
import garant.ru.object.EvhtProxyNode;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchObject;
import garant.ru.object.SearchResultObject;
import garant.ru.tasks.SearchTask;
import garant.ru.view.DocStatusView;
import garant.ru.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jedi.functional.FunctionalPrimitives;
import jedi.option.Option;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.PlatformUtil;
import net.nightwhistler.pageturner.dto.HighLight;
import net.nightwhistler.pageturner.entity.Book;
import net.nightwhistler.pageturner.view.NavGestureDetector;
import net.nightwhistler.pageturner.view.bookview.BookView;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;
import net.nightwhistler.pageturner.view.bookview.TextLoader;
import net.nightwhistler.pageturner.view.bookview.TextSelectionCallback;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * Acts as BookView's navigation-history updater, its reading listener and its text-selection
 * callback, so link clicks, loading progress and gestures all come back here; most reader
 * callbacks near the end are empty.
 */
public class DocViewModule extends ModuleView implements BookView.NavigationHistoryUpdater, BookViewListener,
        TextSelectionCallback {

    /**
     * Three toolbar states that changeView switches between: the normal bar, the search bar with
     * input, and the search bar with previous/next buttons.
     */
    private enum VIEW {
        NORMAL, SEARCH, SEARCH_RESULT
    }

    /**
     * Only stores the activity and the DataManager singleton; no views exist yet, so init() and
     * onShow() must run before any handler can fire. A null data means the contents list has not
     * been built.
     */
    public DocViewModule(GarantActivity activity) {
        this.activity = activity;

        this.dataManager = DataManager.getInstance();
        this.data = null;
        this.curentFavoriteParagraf.clear();
    }

    private HashSet<String> curentFavoriteParagraf = new HashSet<String>();
    private String curentFavoriteParagrafOnScreen = null;

    public DataManager dataManager;

    /**
     * Static, so it is tied to the looper of the thread that first loads this class; BookView
     * callbacks post through it to touch the progress bar and favorite button.
     */
    final static Handler mHandler = new Handler(Looper.myLooper());
    protected BookView bookView;

    private TextView title;

    /**
     * Filled in by RoboGuice in init(); onShow() and initNavInfo() use it to drop cached text
     * before a new node is shown.
     */
    @Inject
    private TextLoader textLoader;

    private DocStatusView docStatusView;
    public DocumentView webView;
    ProgressBar progress;
    /**
     * Cached list of visible nodes for the contents dialog. It is built once in the background by
     * showContentMenu and reset to null on an ACTUAL update event and in onDestroy.
     */
    private ArrayList<DocumentState> data;
    /**
     * Row ID at the top of the screen when the contents dialog was requested, or 0 when it could
     * not be read; the dialog scrolls to the matching entry.
     */
    private long contentMenuItemRowID;
    /**
     * Single dialog slot shared by the contents dialog and the multi-link dialog;
     * dismissContentDialog closes whichever one is in it.
     */
    private Dialog dialog;

    /**
     * In-document back stack, rebuilt from settings on each onShow and extended by addHistory when
     * a link is followed.
     */
    public DocumentHistory history;
    private Button backBtn;
    private ContentAdapter mAdapter = null;

    private ImageButton favorite;
    private ImageButton menu;

    Button searchCancelBtn;
    EditText searchInput;
    ImageButton searchNext;
    ImageButton searchPrev;
    Button searchBtn;

    RelativeLayout searchBar;
    RelativeLayout normalBar;

    /**
     * Position in searchResult.docs of the hit now shown; the next/previous handlers keep it
     * between 0 and size - 1.
     */
    int searchIndex;
    /**
     * Last search result that had at least one hit; empty results never replace it.
     */
    SearchObject searchResult;

    /**
     * Sets up the "Contents" toolbar button.
     */
    public void setContentButtonForToolBar() {
        // The contents button is looked up with a null check, so a layout without it still works;
        // clicks are ignored while BookView is loading.
        ImageButton contents = (ImageButton) this.activity.findViewById(R.id.doc_view_contents_btn);
        if (contents != null) {
            contents.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    if (bookView.getState() != BookView.STATE.LOADING) {
                        activity.sendStatisticEvents("Document", "OnContent");
                        showContentMenu();
                    }
                }
            });
            contents.setBackgroundDrawable(null);
        }
    }

    /**
     * Sets up the "Search" toolbar button.
     */
    public void setSearchButtonForToolBar() {
        // Opens the search bar unless a document is loading. The search itself starts only from
        // the search button or the keyboard action.
        ImageButton searchButton = (ImageButton) this.activity.findViewById(R.id.doc_view_search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (bookView.getState() != BookView.STATE.LOADING) {
                    changeView(VIEW.SEARCH);
                }
            }
        });

        searchButton.setBackgroundDrawable(null);
    }

    /**
     * Called by onShow right after the title view is found; it leaves the title as the layout
     * defines it.
     */
    public void setTitleProperties() {
        // do nothing
    }

    public void init() {
        RoboInjector injector = RoboGuice.getInjector(this.activity);
        injector.injectMembersWithoutViews(this);
    }

    @Override
    public void reloadAdv() {
    }

    @Override
    public void showAdv(boolean b) {

    }

    @Override
    public boolean needToShow() {
        return false;
    }

    /**
     * Reads the anchor at the current scroll position as [String div id, Float relative offset]
     * and turns it into a DocumentState with a RecentObject. For example, ["21474836482", 0.25f]
     * gives row ID 21474836482 with offset "0.25". It returns null when no anchor is found and
     * throws NumberFormatException if the div id is not numeric.
     */
    public DocumentState getCurrentNodeForHistory() {
        DocumentState doc = null;
        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
        if (data.size() != 0) {
            String paragraf = (String) data.get(0);
            Float relOffset = (Float) data.get(1);
            long rowId = Long.parseLong(paragraf);
            RecentObject recent = new RecentObject(paragraf, relOffset.toString());
            recent.rowID = rowId;
            doc = new DocumentState(rowId);
            doc.recent = recent;
        }

        return doc;
    }

    @Override
    public void onShow() {
        // Builds the whole screen for the selected document. The order matters: the layout is
        // inflated, then BookView is configured with its scroll targets, restored, and only then
        // are the toolbars wired.
        this.activity.hideKeyboard(null);

        // The history saved in settings is consumed once: it is loaded here and then the stored
        // copy is set to null, so a later show starts empty unless something saves it again.
        this.history = new DocumentHistory(SettingsManager.getInstance().getDocHistory());
        if (this.history != null) {
            Utils.LOG.d(getClass(), "" + this.history.toString());
            SettingsManager.getInstance().setDocHistory(null);
        }
        // Must come before every findViewById below, since all views belong to this layout.
        this.activity.setContentView(R.layout.document_view);
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.bookView = (BookView) this.activity.findViewById(R.id.bookView);

        this.bookView.init();


        // The selected node ID becomes BookView's file name as a decimal string; doSearch,
        // showContentMenu and onMessageEvent parse it back and shift it right by 32 to get the
        // document key.
        this.bookView.setFileName(String.valueOf(this.dataManager.selectedDoc.getNodeId()));

        this.bookView.setEnableScrolling(true);

        // Touches go to a NavGestureDetector that gets this module as its listener, so the swipe
        // and tap callbacks at the end of the class decide what gestures do.
        final GestureDetector gestureDetector = new GestureDetector(this.activity, new NavGestureDetector(this.bookView, this, metrics));
        this.bookView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        this.bookView.setTextSelectionCallback(this);
        // Stays 14 only if the font setting matches none of SMALL, NORMAL or BIG; otherwise it is
        // element 0, 1 or 2 of the font_size resource array.
        int font_size = 14;
        switch (SettingsManager.getInstance().getFontSize()) {
            case SMALL:
                font_size = this.activity.getResources().getIntArray(R.array.font_size)[0];
                break;
            case NORMAL:
                font_size = this.activity.getResources().getIntArray(R.array.font_size)[1];
                break;
            case BIG:
                font_size = this.activity.getResources().getIntArray(R.array.font_size)[2];
                break;
            default:
                break;
        }
        bookView.setTextSize(font_size);

        this.title = (TextView) this.activity.findViewById(R.id.doc_view_title_textview);
        setTitleProperties();

        // Drops text cached for a previously shown document before the new one is loaded.
        this.textLoader.invalidateCachedText();
        this.textLoader.setContext(this.activity);

        ArrayList<BookmarkObject> bookmarkList = DBManager.getInstance().getBookmarksFromDB();

        // Bookmarked row IDs from the database, with duplicates collapsed; BookView uses this set
        // to know which nodes carry a bookmark.
        Set<Long> bookmarksSet = new HashSet<Long>();
        for (BookmarkObject bookmark : bookmarkList) {
            if (!bookmarksSet.contains(bookmark.rowID)) {
                bookmarksSet.add(bookmark.rowID);
            }
        }
        this.bookView.setBookmarkIdList(bookmarksSet);
        // Scroll targets are set in turn from the bookmark, the recent entry and a pending search.
        // Each one present calls setInitialScrollData, and the search target is applied last.
        // Failures are swallowed, which leaves the earlier target in place.
        if (this.dataManager.selectedDoc.bookmark != null) {
            try {
                this.bookView.setInitialScrollData(this.dataManager.selectedDoc.bookmark.rowID,
                        Float.parseFloat(this.dataManager.selectedDoc.bookmark.paragrafOffset));
            } catch (FileStorageException e) {
            }
        }

        // A recent entry whose paragraph or offset does not parse is skipped silently by the broad
        // catch.
        if (this.dataManager.selectedDoc.recent != null) {
            long rowID = this.dataManager.selectedDoc.recent.rowID;
            try {
                long paragraf = Long.parseLong(this.dataManager.selectedDoc.recent.paragraf);
                float paragrafOffset = Float.parseFloat(this.dataManager.selectedDoc.recent.paragrafOffset);
                this.bookView.setInitialScrollData(paragraf, paragrafOffset);
            } catch (Exception e) {
            }

        }
        // A search started elsewhere is handed over once: its query is trimmed, it is wrapped in a
        // SearchObject for BookView, and DataManager.searchObj is cleared so the next show does
        // not apply it again. The view then scrolls to the selected node at offset 0.
        SearchResultObject so = DataManager.getInstance().searchObj;
        if (so != null) {
            SearchObject searchInfo = new SearchObject();
            DataManager.getInstance().searchObj.searchQuery = DataManager.getInstance().searchObj.searchQuery
                    .trim();
            searchInfo.obj = DataManager.getInstance().searchObj;
            searchInfo.docs = DataManager.getInstance().searchObj.docs;
            this.bookView.setSearchInfo(searchInfo);
            DataManager.getInstance().searchObj = null;
            try {
                this.bookView.setInitialScrollData(this.dataManager.selectedDoc.getNodeId(), 0f);
            } catch (FileStorageException e) {
            }
        }
        // Loads and shows the node with all settings made above, so every setInitialScrollData and
        // setSearchInfo call must come before it.
        this.bookView.restore();
        // The callback may arrive from BookView's own thread, so the change is posted to mHandler.
        // The runnable reads the favorite field when it runs, which is why it can be registered
        // before favorite is assigned further down.
        this.bookView.setBookmarkUiUpdaterInterface(new BookView.BookMarkUiUpdater() {
            @Override
            public void bookMarkVisibility(final boolean isVisible) {
                mHandler.post(new Runnable() {
                    public void run() {
                        favorite.setSelected(isVisible);
                    }
                });
            }
        });
        this.bookView.setProgressInterface(this);
        this.bookView.setNavigationHistoryUpdater(this);
        try {
            // The document key is the upper 32 bits of the node ID; for example, node 21474836482
            // gives document 5. Any failure while setting up the status view, such as a missing
            // view, is ignored.
            int docId = (int) (dataManager.selectedDoc.getNodeId() >> 32);
            DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus(docId);

            docStatusView = (DocStatusView) activity.findViewById(R.id.doc_status_view);
            Map<Integer, DocumentUpdater.DocumentStatus> userData = new HashMap<Integer, DocumentUpdater.DocumentStatus>();
            userData.put(docId, status);
            docStatusView.setDocId(docId);
            docStatusView.setIsActualStatusMustBeShown(false);
            docStatusView.setProgressColor("#FFFFFF");
            docStatusView.setProgressBackgroundColor("#999999");

            docStatusView.setUserData(userData);
        } catch (Exception ex) {
        }

        searchBar = (RelativeLayout) activity.findViewById(R.id.doc_view_search_bar);
        normalBar = (RelativeLayout) activity.findViewById(R.id.doc_view_standart_bar);
        searchCancelBtn = (Button) activity.findViewById(R.id.doc_view_search_cancel_btn);
        // setText("") fires the text watcher below, which switches to SEARCH. Calling
        // changeView(NORMAL) after it is what leaves the normal bar showing. Highlights are
        // cleared and the arrows re-enabled only when BookView is idle.
        searchCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                changeView(VIEW.NORMAL);
                activity.hideKeyboard(searchInput.getWindowToken());
                if (bookView.getState() == BookView.STATE.VIEW) {
                    bookView.clearHighlight();
                    searchNext.setEnabled(true);
                    searchPrev.setEnabled(true);
                }
            }
        });
        searchNext = (ImageButton) activity.findViewById(R.id.doc_view_search_next_btn);
        // Moves forward only in VIEW state and only while another hit exists; with 3 hits and
        // searchIndex 2 the click does nothing.
        searchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookView.getState() == BookView.STATE.VIEW) {
                    if (searchResult.docs.size() > searchIndex + 1) {
                        searchIndex++;
                        loadNextSearch();
                    }
                }
            }
        });

        searchPrev = (ImageButton) activity.findViewById(R.id.doc_view_search_prev_btn);
        // Moves back only in VIEW state and never below index 0.
        searchPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookView.getState() == BookView.STATE.VIEW) {
                    if (searchIndex > 0) {
                        searchIndex--;
                        loadNextSearch();
                    }
                }
            }
        });

        searchInput = (EditText) activity.findViewById(R.id.doc_view_search_edittext);
        // Runs the search from the keyboard's search action when the query is not blank. Returning
        // false while loading or for other actions lets the editor handle the key itself.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (bookView.getState() == BookView.STATE.LOADING) {
                    return false;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchInput.getText().toString();
                    if (StringUtils.isNotBlank(query)) {
                        doSearch(query);
                        return true;
                    }
                }
                return false;
            }
        });

        // Any edit returns the bar to SEARCH mode, which hides the previous/next buttons until a
        // new search finishes.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeView(VIEW.SEARCH);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchBtn = (Button) activity.findViewById(R.id.doc_view_searchbar_search_btn);
        // Same as the keyboard search action, but accepted only in VIEW state and blank queries
        // are ignored.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookView.getState() == BookView.STATE.VIEW) {
                    String query = searchInput.getText().toString();
                    if (StringUtils.isNotBlank(query)) {
                        doSearch(query);
                    }
                }
            }
        });

        menu = (ImageButton) this.activity.findViewById(R.id.doc_view_menu_btn);
        // Ignored while loading; otherwise the activity history is cleared, the current position
        // is saved as a recent entry, and the activity switches to the books menu.
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (bookView.getState() == BookView.STATE.LOADING) {
                    Utils.LOG.d(getClass(), "return " + bookView.getState());
                    return;
                }
                activity.clearHistory();
                updateRecent(GarantActivity.CURRENT_VIEW.MENU_BOOKS, true);
            }
        });

        setContentButtonForToolBar();

        //Favorite
        this.favorite = (ImageButton) this.activity.findViewById(R.id.doc_view_favorite_btn);
        // The selected state means a bookmark is visible on screen, so the click removes it;
        // otherwise it adds a bookmark at the current anchor.
        this.favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (favorite.isSelected()) {
                    // The visible bookmark comes back as an Option; when it is empty there is
                    // nothing to remove and only an error toast is shown.
                    Option<Long> rowId = DocViewModule.this.bookView.getVisibleBookmarkId();
                    if (FunctionalPrimitives.isEmpty(rowId)) {
                        Toast.makeText(activity, activity.getString(R.string.bookmarks_delete_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Utils.LOG.d(this.getClass(), "+++ remove bookmark: " + rowId.unsafeGet());

                    // The return value is the number of rows removed. At 0 the UI keeps the
                    // bookmark; otherwise BookView and the button are cleared.
                    int result = DBManager.getInstance().removeBookmarkFromDB(rowId.unsafeGet());
                    if (result == 0) {
                        Utils.LOG.d(this.getClass(), "+++ remove bookmark: couldn't remove bookmark from DB");
                        Toast.makeText(activity, activity.getString(R.string.bookmarks_delete_error), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        bookView.removeBookmark(rowId.unsafeGet());
                        updateBookmarkVisibility(false);
                        Toast.makeText(activity, activity.getString(R.string.bookmarks_deleted), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Always true in this branch because the favorite button is not selected here.
                    ArrayList<Object> data = DocViewModule.this.bookView.getDivIdAndRelativeOffset(!favorite.isSelected());
                    if (data.size() == 0) {
                        Utils.LOG.d(this.getClass(), "Couldn't find anchor div on current scroll pos");
                        return;
                    }
                    String paragraf = (String) data.get(0);
                    Float relOffset = (Float) data.get(1);
                    long rowId = Long.parseLong(paragraf);

                    // No bookmark is stored, nor shown, for a document whose status is UNEXIST.
                    if (DocumentUpdater.getInstance().getDocumentStatus((int) (rowId >> 32))
                            == DocumentUpdater.DocumentStatus.UNEXIST) {
                        return;
                    }

                    // The UI is marked before the database write, and the write is not checked.
                    updateBookmarkVisibility(true);

                    // The bookmark stores the anchor row ID with its paragraph and offset strings
                    // and a proxy keyed by that row ID. After the database insert, release is
                    // called on the EvhtDocument for the row ID's upper 32 bits.
                    BookmarkObject obj = new BookmarkObject(rowId, 0);
                    obj.paragraf = paragraf;
                    obj.paragrafOffset = relOffset.toString();
                    EvhtProxyNode proxy = EvhtProxyNode.makeWithCacheKey(rowId, obj);
                    obj.setProxy(proxy);
                    DBManager.getInstance().addBookmarkToDB(obj);
                    EvhtDocument doc = DocumentManager.getInstance().docByKey(rowId >> 32);
                    doc.release(obj);
                    Toast.makeText(activity, activity.getString(R.string.bookmarks_added), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setSearchButtonForToolBar();
        backBtn = (Button) activity.findViewById(R.id.doc_view_back_btn);
        // The toolbar back button takes the same path as the system back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts from the label for the activity's previous view and is replaced by the previous
        // history title when in-document history exists.
        setDefaultBackBtnText();
        this.progress = (ProgressBar) activity.findViewById(R.id.doc_view_progressBar);
        favorite.setBackgroundDrawable(null);
        menu.setBackgroundDrawable(null);

        // The favorite button starts unselected; BookView sets it through the BookMarkUiUpdater
        // when a bookmark becomes visible.
        this.updateBookmarkVisibility(false);

        this.bookView.requestFocus();

        if (history.isHistory()) {
            changeBackBtnText(this.history.getPreviousTitle());
        }

        changeView(VIEW.NORMAL);

    }

    /**
     * Keeps BookView's bookmark flag and the favorite button's selected state in step; every
     * navigation starts by clearing both.
     */
    private void updateBookmarkVisibility(boolean visible) {
        bookView.setBookmarkVisibility(visible);
        favorite.setSelected(visible);
    }

    /**
     * Reacts to a document-update event only when its user data has the currently shown document
     * with status ACTUAL. The target defaults to the document root, oldDocumentId << 32 at offset
     * 0, and stays on the current anchor node if the refreshed document still has it. For example,
     * file name 21474836482 gives document 5 and root 21474836480. Bookmarks are reloaded,
     * highlights and dialogs cleared, and data reset so the contents list is rebuilt. Any
     * exception is swallowed.
     */
    @Override
    public void onMessageEvent(DocEvent event) {
        try {
            long oldDocumentId = Long.parseLong(this.bookView.getFileName()) >> 32;
            long nodeToNavigate = oldDocumentId << 32;
            float offsetToNavigate = 0.0f;
            if (event.userData.containsKey((int) oldDocumentId)) {
                DocumentUpdater.DocumentStatus documentStatus =
                        (DocumentUpdater.DocumentStatus) event.userData.get((int) oldDocumentId);
                switch (documentStatus) {
                    case ACTUAL:
                        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
                        if (data.size() >= 2) {
                            String paragraf = (String) data.get(0);
                            Float relOffset = (Float) data.get(1);
                            long rowId = Long.parseLong(paragraf);

                            EvhtDocument doc = DocumentManager.getInstance().docByKey(oldDocumentId);
                            try {
                                // A false result or a FileStorageException both leave the target
                                // at the document root.
                                if (doc.checkNode(rowId)) {
                                    nodeToNavigate = rowId;
                                    offsetToNavigate = relOffset;
                                }
                            } catch (FileStorageException ex) {
                                Utils.LOG.d(this.getClass(), "Displayed Node not found in new document:" + rowId);
                            }
                        } else {
                            Utils.LOG.d(this.getClass(), "Couldn't find anchor div on current scroll pos");
                        }

                        ArrayList<BookmarkObject> bookmarkList = DBManager.getInstance().getBookmarksFromDB();
                        Set<Long> bookmarksSet = new HashSet<Long>();
                        for (BookmarkObject bookmark : bookmarkList) {
                            if (!bookmarksSet.contains(bookmark.rowID)){
                                bookmarksSet.add(bookmark.rowID);
                            }
                        }
                        this.bookView.setBookmarkIdList(bookmarksSet);
                        this.bookView.clearHighlight();
                        this.dismissContentDialog();
                        goToNode(nodeToNavigate, offsetToNavigate);
                        this.data = null;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Searches the current document from the anchor at the top of the screen and shows an error
     * toast when no anchor is found. The task is created and started on the UI thread. The
     * responder disables the arrows and shows a progress dialog on start, then either reports no
     * hits or moves to the chosen hit and switches the bar to SEARCH_RESULT.
     */
    private void doSearch(final String query) {

        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
        if (data != null && data.size() > 0) {
            final long startIndex = Long.parseLong((String) data.get(0));
            this.activity.runOnUiThread(new Runnable() {
                public void run() {

                    SearchTask task = new SearchTask(query, new ISearchResponder() {

                        @Override
                        public void onStartSearch() {
                            Utils.LOG.d(getClass(), "onStartSearch...");
                            searchNext.setEnabled(false);
                            searchPrev.setEnabled(false);
                            activity.hideKeyboard(searchInput.getWindowToken());
                            activity.showProgressDialog(GarantActivity.TASK.SEARCH);
                        }

                        @Override
                        public void onFinishSearch(SearchObject rez) {
                            Utils.LOG.d(getClass(), "onFinishSearch...");
                            if (rez == null || rez.docs.size() <= 0) {
                                activity.dismissProgressDialog();
                                Toast.makeText(activity, activity.getString(R.string.search_nothing),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                searchResult = rez;
                                // Picks the first hit whose index is at least rez.startIndex. For
                                // example, with startIndex 7 and hit indexes 3, 5 and 9 the loop
                                // stops at position 2. When no hit qualifies, searchIndex ends on
                                // the last position.
                                if (rez.startIndex > 0) {
                                    for (int i = 0; i < searchResult.docs.size(); i++) {
                                        searchIndex = i;
                                        if (searchResult.docs.get(i).getIndex() >= rez.startIndex) {
                                            Utils.LOG.d(getClass(), "find node " + "with index:"
                                                    + searchResult.docs.get(i).getIndex());
                                            break;
                                        } else {
                                            Utils.LOG.d(getClass(), "next ZIndex: " + searchResult.docs.get(i).getIndex());
                                        }
                                    }
                                }

                                loadNextSearch();
                                changeView(VIEW.SEARCH_RESULT);

                                activity.dismissProgressDialog();
                            }
                        }

                    });
                    // The query is prepared for the document key (file name >> 32) and the anchor
                    // row ID. Any failure while preparing or starting the task shows a fixed error
                    // toast instead.
                    try {
                        long docId = Long.parseLong(DocViewModule.this.bookView.getFileName());
                        docId = docId >> 32;
                        PlatformUtil.executeTask(task, new String[]{task.prepareQueryForDoc(query, docId,
                                startIndex)});
                    } catch (Exception ignored) {
                        Toast.makeText(activity, "Ошибка поиска", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(activity, activity.getString(R.string.search_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both arrows are disabled while the hit loads; onFinishLoading calls initPrevNextBtns to
     * enable them again according to the new position.
     */
    private void loadNextSearch() {
        searchPrev.setEnabled(false);
        searchNext.setEnabled(false);
        searchResult.navigateToResults = true;
        // Uses the search overload of goToNode, which passes this.searchResult to BookView and
        // leaves the title as it is.
        goToNode(searchResult.docs.get(searchIndex).getNodeId(), 0.0F,
                searchResult);
    }

    /**
     * Enables both arrows, then disables previous at index 0 and next at the last index. With 3
     * hits, index 0 turns off previous and index 2 turns off next; with a single hit both end up
     * off.
     */
    private void initPrevNextBtns() {
        if (searchNext != null && searchPrev != null) {

            searchPrev.setEnabled(true);
            searchNext.setEnabled(true);

            if (searchIndex == 0) {
                searchPrev.setEnabled(false);
            }

            if (searchResult != null) {
                if ((searchResult.docs != null) && ((searchIndex + 1) == this.searchResult.docs.size())) {
                    searchNext.setEnabled(false);
                }
            }
        }
    }

    /**
     * SEARCH shows the input and search button, hides the arrows, focuses the input and opens the
     * keyboard. SEARCH_RESULT shows the arrows and hides the search button but leaves the input as
     * it was.
     */
    public void changeView(VIEW name) {
        switch (name) {
            case NORMAL: {
                searchBar.setVisibility(View.GONE);
                normalBar.setVisibility(View.VISIBLE);
                break;
            }
            case SEARCH:
                searchBar.setVisibility(View.VISIBLE);
                normalBar.setVisibility(View.GONE);
                searchBtn.setVisibility(View.VISIBLE);
                searchNext.setVisibility(View.GONE);
                searchPrev.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                searchInput.findFocus();
                activity.showKeyboard(searchInput);
                break;
            case SEARCH_RESULT:
                searchBar.setVisibility(View.VISIBLE);
                normalBar.setVisibility(View.GONE);
                searchBtn.setVisibility(View.GONE);
                searchNext.setVisibility(View.VISIBLE);
                searchPrev.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Saves the current anchor as a recent entry stamped with the current time and tells the
     * activity. The view switch then runs on the UI thread whether or not an anchor was found, and
     * is skipped only when view is null.
     */
    private void updateRecent(final GarantActivity.CURRENT_VIEW view, final boolean history) {
        Utils.LOG.d(getClass(), "updateRecent " + view + " " + history);

        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
        if (data.size() != 0) {
            String paragraf = (String) data.get(0);
            Float relOffset = (Float) data.get(1);
            long rowId = Long.parseLong(paragraf);
            RecentObject ro = new RecentObject();
            ro.rowID = rowId;
            ro.date = System.currentTimeMillis();
            ro.paragraf = paragraf;
            ro.paragrafOffset = relOffset.toString();
            DBManager.getInstance().addRecentToDB(ro);
            this.activity.notifyRecentUpdated();
        } else {
            Utils.LOG.d(this.getClass(), "Couldn't find anchor div on current scroll pos");
        }

        if (view != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.changeView(view, history);
                }
            });
        }
    }

    /**
     * Always returns true, so the back key is consumed, including while loading, when it does
     * nothing. With in-document history it restores the previous state's saved paragraph and
     * offset, or its row ID at offset 0 when nothing was saved. Without history it saves a recent
     * entry and returns to the activity's previous view.
     */
    public boolean onBackPressed() {

        if (this.bookView.getState() == BookView.STATE.LOADING) {
            return true;
        }

        if (history.isHistory()) {

            // Если история не пуста - переходим к предыдущему документу из истории
            DocumentState prevDoc = history.getPrevious();
            Long rowId = prevDoc.rowID;
            Float offset = 0.0f;
            if (prevDoc.recent != null) {
                rowId = Long.parseLong(prevDoc.recent.paragraf);
                offset = Float.parseFloat(prevDoc.recent.paragrafOffset);
            }

            goToNode(rowId, offset);
            // After stepping back, the label shows the next older title, or the default text once
            // the history is empty.
            if (!history.isHistory()) {
                setDefaultBackBtnText();
            } else {
                changeBackBtnText(history.getPreviousTitle());
            }
        } else {
            GarantActivity.CURRENT_VIEW view = this.activity.getViewFromHistory();
            updateRecent(view, true);
        }
        return true;
    }

    /**
     * Labels are cut with StringUtils.trimToSize to a limit of 10 before being set.
     */
    protected void changeBackBtnText(String text) {
        text = StringUtils.trimToSize(text, 10);
        backBtn.setText(text);
        backBtn.invalidate();
    }

    /**
     * The default label depends on the activity's previous view: bookmarks gives the bookmark
     * title, search results gives "back", and anything else, or no previous view, gives the book
     * label.
     */
    protected void setDefaultBackBtnText() {
        if (GarantActivity.curHistory.getPreviousNotRemove() == null) {
            changeBackBtnText(activity.getString(R.string.book_button));
        } else {
            switch (GarantActivity.curHistory.getPreviousNotRemove()) {
                case MENU_BOOKMARKS:
                    changeBackBtnText(activity.getString(R.string.bookmark_title));
                    break;
                case SEARCH_RESULT:
                    changeBackBtnText(activity.getString(R.string.back));
                    break;
                default:
                    changeBackBtnText(activity.getString(R.string.book_button));
                    break;
            }
        }
    }

    /**
     * Dismisses only while the activity is alive; if it is finishing, the dialog reference is
     * kept.
     */
    private void dismissContentDialog() {
        if (dialog != null && dialog.isShowing()) {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.dialog.dismiss();
                this.dialog = null;
            }
        }
    }

    /**
     * Builds and shows the contents dialog from the node list. It returns early when the cached
     * field, not the parameter, is null, for example after a failed build. Any Throwable during
     * setup is swallowed, so no dialog appears.
     */
    private void showContentMenuView(ArrayList<DocumentState> data) {
        try {
            if (this.data == null) {
                return;
            }
            LayoutInflater inf = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inf.inflate(R.layout.dialog_content_menu, null);

            final RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.content_recyclerview);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
            recyclerView.setLayoutManager(layoutManager);

            Button cancel = (Button) v.findViewById(R.id.content_cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissContentDialog();
                }
            });


            this.mAdapter = new ContentAdapter(this.activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // each time when the user taps a list item, we need to
                    // get the items position
                    int itemPosition = recyclerView.getChildLayoutPosition(v);

                    // The tapped position is mapped through the adapter, which may be filtered.
                    // The chosen node is opened at offset 0 and the dialog is closed.
                    DocumentState selectedDoc = (DocumentState) mAdapter.get(itemPosition);
                    if (selectedDoc != null) {
                        selectedDoc.clear();
                        Utils.LOG.d(getClass(), "goToNode " + selectedDoc.rowID);
                        goToNode(selectedDoc.rowID, 0.0f);
                        dismissContentDialog();
                    }
                }
            }, data, true);
            recyclerView.setAdapter(this.mAdapter);
            this.mAdapter.addAll(data);
            if (this.contentMenuItemRowID > 0) {
                // Scrolls to the entry for the node that was at the top of the screen. If that
                // node is not listed, it uses the entry for its parent; for example, a sub-node of
                // a listed section lands on that section.
                DocumentState rdoc = DocumentManager.getInstance().loadByKey(contentMenuItemRowID);
                Utils.LOG.d(getClass(), "contentMenuItemRowID " + contentMenuItemRowID);
                int i = 0;
                int selectedPosition = -1;
                for (DocumentState doc : data) {
                    if (doc.rowID == rdoc.getNodeId()) {
                        selectedPosition = i;
                        break;
                    }
                    i += 1;
                }
                if (selectedPosition == -1) {
                    i = 0;
                    for (DocumentState doc : data) {
                        if (doc.rowID == rdoc.getParentNodeId()) {
                            selectedPosition = i;
                            break;
                        }
                        i += 1;
                    }
                }

                Utils.LOG.d(getClass(), "selectedPosition: " + selectedPosition);

                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(selectedPosition, 0);
            }
            EditText input = (EditText) v.findViewById(R.id.content_edittext);
            // Each keystroke in the dialog's input box filters the adapter with the typed text.
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // do nothing
                }
            });

            // The dialog is kept in the field so dismissContentDialog and onDestroy can close it;
            // it is shown only while the activity is not finishing.
            this.dialog = new Dialog(this.activity);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(v);

            this.dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            if (this.activity == null || this.activity.isFinishing()) {
                Utils.logW(this.getClass(), "showAlert(" + this.activity + ") or finishing");
            } else {
                this.dialog.show();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Closes any open dialog and shows a progress dialog only when the list still has to be built.
     * It records the anchor row ID (0 when absent or unparsable) and builds the list in the
     * background. The local data variable shadows the field, so the task reaches the cache through
     * DocViewModule.this.data.
     */
    public void showContentMenu() {
        this.dismissContentDialog();

        if (data == null) {
            this.activity.showProgressDialog(GarantActivity.TASK.CONTENT_BUILDING);
        }

        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
        if (data.size() > 0) {
            String paragraf = (String) data.get(0);
            try {
                long rowId = Long.parseLong(paragraf);
                Utils.LOG.d(this.getClass(), "saveDoc: " + rowId);
                this.contentMenuItemRowID = rowId;
            } catch (Throwable e) {
                this.contentMenuItemRowID = 0;
            }
        } else {
            this.contentMenuItemRowID = 0;
        }

        AsyncTask<Void, Void, ArrayList<DocumentState>> task = new AsyncTask<Void, Void, ArrayList<DocumentState>>() {
            @Override
            protected ArrayList<DocumentState> doInBackground(Void... params) {
                // The list is built only once under the DocumentUpdater lock, and the unlock in
                // finally runs even when the build throws. A failure leaves data null, so
                // showContentMenuView then shows nothing.
                if (DocViewModule.this.data == null) {
                    DocumentUpdater.getInstance().lockUpdate();
                    try {
                        DocViewModule.this.data = DocumentManager.getInstance().docByKey(
                                Long.parseLong(DocViewModule.this.bookView.getFileName()) >> 32)
                                .allVisibleNodesInDocument();
                    } catch (Throwable e) {
                    } finally {
                        DocumentUpdater.getInstance().unlockUpdate();
                    }
                }
                return DocViewModule.this.data;
            }

            @Override
            protected void onPostExecute(ArrayList<DocumentState> documentStates) {
                // The progress dialog is dismissed whether or not it was shown, and the contents
                // dialog opens only while the activity is alive.
                activity.dismissProgressDialog();

                if (DocViewModule.this.activity != null && !DocViewModule.this.activity.isFinishing()) {
                    showContentMenuView(documentStates);
                }
            }
        };
        PlatformUtil.executeTask(task);
    }

    @Override
    public void onStartLoading() {
        Utils.LOG.d(getClass(), "onStartLoading...");
        mHandler.post(new Runnable() {
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onFinishLoading(final Object error) {
        Utils.LOG.d(getClass(), "onFinishLoading " + error);
        mHandler.post(new Runnable() {
            public void run() {
                progress.setVisibility(View.GONE);
                initPrevNextBtns();
            }
        });
    }

    @Override
    public void goToUrl(final String url) {
        Utils.LOG.d(getClass(), "go to url: " + url);
        this.activity.showDialog(GarantActivity.DIALOG_TYPE.GO_TO_LINK, url);
    }

    @Override
    public void addHistory(DocumentState hist, DocumentState nextDoc) {
        DocumentState rootDoc = DocumentManager.getInstance().docByKey(hist.rowID >> 32);
        DocumentState nextRootDoc = DocumentManager.getInstance().docByKey(nextDoc.rowID >> 32);

        ArrayList<Object> data = this.bookView.getDivIdAndRelativeOffset(false);
        if (data.size() == 0) {
            Utils.LOG.d(this.getClass(), "Couldn't find anchor div on current scroll pos");
            return;
        }
        String paragraf = (String) data.get(0);
        Float relOffset = (Float) data.get(1);
        long rowId = Long.parseLong(paragraf);

        hist.recent = new RecentObject(paragraf, relOffset.toString());

        // Inside one document, the back label is the title of the anchor node, loaded under the
        // updater lock. Across documents it is the document title, and a statistics event is sent
        // with the target document key plus 100000, for example "100005" for document 5.
        if (rootDoc.rowID == nextRootDoc.rowID) {
            DocumentUpdater.getInstance().lockUpdate();
            try {
                DocumentState doc = DocumentManager.getInstance().loadByKey(rowId);
                if (doc != null) {
                    hist.historyBtnText = doc.title();
                }
            } catch (FileStorageException e) {
            } finally {
                DocumentUpdater.getInstance().unlockUpdate();
            }
            history.addHistory(hist);
            changeBackBtnText(hist.historyBtnText);
        } else {
            hist.historyBtnText = rootDoc.title();
            history.addHistory(hist);

            changeBackBtnText(hist.historyBtnText);

            long statId = (nextDoc.rowID >> 32) + 100000;
            this.activity.sendStatisticEvents("OnDocument", String.valueOf(statId));
        }
        // The link target always opens at offset 0, after the history entry is stored.
        goToNode(nextDoc.rowID, 0.0f);
    }

    public void onDestroy() {
        // Closes any dialog, drops the cached contents list and clears the activity's online flag.
        this.dismissContentDialog();
        Utils.LOG.d(this.getClass(), "onDestroy()");

        if (this.data != null) {
            this.data.clear();
            this.data = null;
        }

        this.activity.setIsOnlineActivityHasStarted(false);

    }

    @Override
    public void showMultiUrl(List<DocumentState> linksList) {

        this.dismissContentDialog();

        if (linksList != null && linksList.size() == 1 && linksList.get(0).hasExternal) {
            goToUrl(linksList.get(0).externalUrl);
        } else {
            LayoutInflater inf = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inf.inflate(R.layout.dialog_multi_links, null);

            ListView list = (ListView) v.findViewById(R.id.listView1);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (bookView.getState() == BookView.STATE.VIEW) {
                        ContentMenuAdapter adapter = (ContentMenuAdapter) parent.getAdapter();
                        DocumentState item = adapter.getItem(position);
                        if (item.hasExternal) {
                            Utils.LOG.d(this.getClass(), "selected externalUrl: " + item.externalUrl);
                            goToUrl(item.externalUrl);
                        } else {
                            dismissContentDialog();
                            item.clear();
                            addHistory(
                                    new DocumentState(Long.parseLong(DocViewModule.this.bookView.getFileName())),
                                    item);
                        }
                    }
                }
            });

            for (DocumentState documentState : linksList) {
                if (documentState.title() == null){
                    documentState.title = activity.getString(R.string.internet_version);
                }
            }

            ContentMenuAdapter adapter = new ContentMenuAdapter(this.activity, 0, linksList, false);
            list.setAdapter(adapter);

            this.dialog = new Dialog(this.activity);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(v);

            this.dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            if (this.activity == null || this.activity.isFinishing()) {
                Utils.logW(this.getClass(), "showAlert(" + this.activity + ") or finishing");
            } else {
                this.dialog.show();
            }
        }

    }

    @Override
    public void changeTitle(String title) {
        // The title "inner_text", compared without case, is shown as an empty title.
        if ("inner_text".equalsIgnoreCase(title)) {
            this.title.setText("");
        } else {
            this.title.setText(title);
        }
        alignTitle();
    }

    /**
     * Fixes the title at 16dip, one to two lines, with an ellipsis at the end.
     */
    private void alignTitle() {
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.title.setMaxLines(2);
        this.title.setMinLines(1);
        this.title.setEllipsize(TextUtils.TruncateAt.END);

        this.title.setVisibility(View.VISIBLE);
    }

    /**
     * Passes configuration changes on to BookView.
     */
    public void onConfigurationChanged() {
        if (progress != null) {
        }
        this.bookView.onConfigurationChanged();

    }

    /**
     * Points BookView at the new row ID and frees the old document's resources and cached text
     * before setting the scroll target. When the node cannot be loaded, the title shows a fixed
     * error message with the row ID.
     */
    private void initNavInfo(Long rowId, Float offset) {
        this.bookView.setFileName(String.valueOf(rowId));
        this.bookView.releaseResources();
        this.textLoader.invalidateCachedText();
        try {
            this.bookView.setInitialScrollData(rowId, offset);
        } catch (FileStorageException ex) {
            this.title.setText("Ошибка загрузки документа:" + rowId);
        }
    }

    /**
     * Updates the status view for the document key in the upper 32 bits of the next node.
     */
    private void refreshDocStatusView(long nextNode) {
        int docId = (int) (nextNode >> 32);
        DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus(docId);
        Map<Integer, DocumentUpdater.DocumentStatus> userData = new HashMap<Integer, DocumentUpdater.DocumentStatus>();
        userData.put(docId, status);
        this.docStatusView.setDocId(docId);
        this.docStatusView.setUserData(userData);
    }

    /**
     * Search navigation: like the plain overload but passes this.searchResult to BookView and
     * leaves the title unchanged.
     */
    private void goToNode(Long rowId, Float offset, SearchObject searchInfo) {
        this.updateBookmarkVisibility(false);
        this.initNavInfo(rowId, offset);
        this.bookView.setSearchInfo(this.searchResult);
        this.bookView.restore();
        this.refreshDocStatusView(rowId);
    }

    /**
     * Plain navigation: bookmark state is cleared first, then the node is loaded and restored, and
     * the title is set to the title of the document for the row ID's upper 32 bits.
     */
    private void goToNode(Long rowId, Float offset) {
        this.updateBookmarkVisibility(false);
        this.initNavInfo(rowId, offset);
        this.bookView.restore();
        this.changeTitle(DocumentManager.getInstance().docByKey(rowId >> 32).title());
        this.refreshDocStatusView(rowId);
    }

    /**
     * The reader lifecycle callbacks from here down to onHighLightClick do nothing in this module.
     */
    @Override public void bookOpened(Book book) {

    }

    @Override
    public void readingFile() {

    }

    @Override
    public void renderingText() {

    }

    @Override
    public void errorOnBookOpening(String errorMessage) {

    }

    @Override
    public void parseEntryStart(int entryNumber) {

    }

    @Override
    public void parseEntryComplete(String entryName) {

    }

    @Override
    public void progressUpdate(int progressPercentage, int lastCompletedPage, int totalPages) {

    }

    @Override
    public void onWordLongPressed(int startOffset, int endOffset, CharSequence word) {

    }

    @Override
    public void onHighLightClick(HighLight highLight) {

    }

    /**
     * Every swipe, edge-tap and edge-slide handler below returns false and does nothing else.
     */
    @Override
    public boolean onSwipeUp() {
        return false;
    }

    @Override
    public boolean onSwipeDown() {
        return false;
    }

    @Override
    public boolean onSwipeLeft() {
        return false;
    }

    @Override
    public boolean onSwipeRight() {
        return false;
    }

    @Override
    public boolean onTapLeftEdge() {
        return false;
    }

    @Override
    public boolean onTapRightEdge() {
        return false;
    }

    @Override
    public boolean onTapTopEdge() {
        return false;
    }

    @Override
    public boolean onTapBottomEdge() {
        return false;
    }

    @Override
    public boolean onLeftEdgeSlide(int pixels) {
        return false;
    }

    @Override
    public boolean onRightEdgeSlide(int pixels) {
        return false;
    }

    /**
     * Screen taps and page-number calculation events are ignored.
     */
    @Override
    public void onScreenTap() {

    }

    @Override
    public void onStartCalculatePageNumbers() {

    }

    @Override
    public void onCalculatePageNumbersComplete() {

    }

    /**
     * Dictionary and web lookups do nothing, and isDictionaryAvailable below reports false.
     */
    @Override
    public void lookupWikipedia(String query) {

    }

    @Override
    public void lookupWiktionary(String query) {

    }

    @Override
    public void lookupDictionary(String query) {

    }

    @Override
    public void lookupGoogle(String query) {

    }

    @Override
    public boolean isDictionaryAvailable() {
        return false;
    }

    /**
     * Highlighting and sharing selected text both do nothing here.
     */
    @Override
    public void highLight(int startOffset, int endOffset, String title){}

    @Override
    public void share(int startOffset, int endOffset, String title){}

}
