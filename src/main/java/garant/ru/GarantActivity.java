/*
 * Hosts the whole reader UI in a single activity. On creation it registers module creators with
 * CreationDispatcher, records display metrics in Params and initialises the singleton managers.
 * Each resume with all permissions granted restores the saved view from SettingsManager, then
 * either shows it at once or starts InstallService and waits for its broadcast. changeView is the
 * hub: it tears down the outgoing module, records navigation in the static curHistory and creates
 * or reuses the module for the target view, keeping currentView and currentModule in step. onPause
 * saves the view and open document and clears in-memory managers, so onResume must rebuild from
 * saved settings.
 */
package garant.ru;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import garant.ru.event.DocEvent;
import garant.ru.event.DocsInstallEventProgress;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;
import garant.ru.manager.AdvManager;
import garant.ru.manager.CoversManager;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.manager.SessionManager;
import garant.ru.manager.SettingsManager;
import garant.ru.manager.StatisticsManager;
import garant.ru.modules.BookmarkModule;
import garant.ru.modules.BookmarkModuleCreator;
import garant.ru.modules.CreationDispatcher;
import garant.ru.modules.DocViewModule;
import garant.ru.modules.DocViewModuleCreator;
import garant.ru.modules.MainModuleCreator;
import garant.ru.modules.SearchModule;
import garant.ru.modules.SearchModuleCreator;
import garant.ru.modules.SearchResultModule;
import garant.ru.modules.SearchResultModuleCreator;
import garant.ru.modules.ServiceModule;
import garant.ru.object.BookmarkObject;
import garant.ru.object.CurrentViewHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchObject;
import garant.ru.object.SearchResultObject;
import garant.ru.tasks.CopyDBTask;
import garant.ru.tasks.InstallService;
import garant.ru.tasks.SearchTask;
import garant.ru.utils.Const;
import garant.ru.utils.FreeAccessAlert;
import garant.ru.utils.Params;
import garant.ru.utils.ratecontrol.FiveStarsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.PlatformUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

import utils.reznic.net.Utils;

/**
 * Класс работы с акивити.
 * 
 */
public class GarantActivity extends RoboActivity implements ISearchResponder {

    /**
     * Static handle to this activity, assigned in onCreate and again in every granted onResume.
     * Modules, dialog listeners and delayed runnables reach the activity through it, so it always
     * refers to the most recently created or resumed instance.
     */
    public static GarantActivity            instance;
    /**
     * Once the user confirms the GO_TO_LINK dialog, later link requests open the URL directly
     * without asking. The flag is reset to false in onCreate only when external storage is
     * mounted.
     */
    public static boolean                   showLink          = false;
    /**
     * Confirmation flag for GO_TO_WEB, kept apart from showLink so that confirming one kind of
     * request does not skip the dialog for the other. It is reset in onCreate like showLink.
     */
    public static boolean                   showGoToWeb       = false;
    /**
     * Static navigation history shared with the modules. changeView pushes the outgoing view onto
     * it, and the back key and getViewFromHistory pop from it. It also holds the last search
     * result object, and it is cleared in onCreate and on every granted resume.
     */
    public static CurrentViewHistory        curHistory        = new CurrentViewHistory();
    /**
     * Singleton holding the selected document and the main menu list parents. It is cleared in
     * onPause, so the selected document must be restored from prefs on the next resume.
     */
    public DataManager                      dataManager;
    /**
     * Set in onCreate only when storage is mounted, and again on every granted resume. Searches
     * and bookmark deletions go through it, and onPause calls clear() on it.
     */
    public DBManager                        dbManager;
    /**
     * Persisted user settings and saved view state. It stays null when storage was missing at
     * creation, so onResume and onPause create it lazily before use.
     */
    public SettingsManager                  prefs;
    /** менеджер отображения содержимого документа */
    protected ModuleView                    contentModule;
    /**
     * Created on the first visit to MENU_BOOKMARKS and reused afterwards. The context menu deletes
     * entries through its adapter, and leaving the bookmarks view calls onStop on it.
     */
    private BookmarkModule                  bookmarksModule;
    /**
     * Unlike the bookmarks and search modules, a new instance is created every time the books view
     * is shown, and the previous instance is dropped.
     */
    protected ModuleView                    booksModule;
    /**
     * Created and initialised once, on the first DOC_VIEW with a selected document, and reused
     * afterwards. changeView calls onDestroy on it when leaving DOC_VIEW and onShow when entering,
     * and onPause reads its history to persist it.
     */
    private DocViewModule                   docViewManager;
    /**
     * Created lazily on the first MENU_SEARCH and reused afterwards. Context menu group 1002
     * removes saved searches through its adapter.
     */
    private SearchModule                    searchModule;
    /**
     * Built directly with its constructor in the MENU_SERVICE case, not through
     * CreationDispatcher. The back key in both settings views delegates to it when it exists.
     */
    private ServiceModule                   serviceModule;
    
    /**
     * The view currently on screen, or null between onPause and the next changeView. The back key,
     * configuration changes, EventBus handlers and recent-list updates all test it for null before
     * acting.
     */
    protected CURRENT_VIEW currentView       = null;
    /**
     * The module most recently shown by changeView. It receives DocEvent messages, advertising
     * reloads after rotation and the delayed per-module advertising call.
     */
    private ModuleView                      currentModule     = null;

    /**
     * Rebuilt on each configuration change, so Params always reflects the display size for the
     * current orientation.
     */
    private DisplayMetrics                  metrics;
    /**
     * Screen-dim wake lock. It stays null when storage was missing at creation, which is why
     * onResume and onPause check it before calling acquire or release.
     */
    private PowerManager.WakeLock           wl;
    /**
     * Spinner dialog created lazily and reused. It is used for every task except INSTALL and
     * COPY_DB, which replace the content view with a full-screen loading layout instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Bar from the progress layout, repointed every time that layout is inflated. It is visible
     * only on the INSTALL screen, and install progress events update it only while it is visible.
     */
    private ProgressBar progressBar    = null;
    /**
     * Set when startOnlineVersion launches an external viewer. onResume reads it to skip the
     * install check when returning to document view, then clears it.
     */
    private boolean                         isOnlineActivityHasStarted = false;
    /**
     * Delay in milliseconds before the next free-access alert is shown. newSessionStartAfterCount
     * resets it to 60 000, and each alert scheduled afterwards adds another 60 000.
     */
    private long                            alertTimeout      = 0;                                              /*
                                                                                                                 * milliseconds
                                                                                                                 */
    private final int PERMISSION_ALL = 1;
    /**
     * onResume proceeds only when every entry is granted. Otherwise it keeps the loading screen up
     * and, while shouldShowRequest allows, asks for all of them under request code PERMISSION_ALL.
     */
    String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE
    };
    /**
     * Starts true. After a denial it stays true only if the system reports that a rationale should
     * be shown for at least one requested permission. When false, onResume stops asking, and the
     * activity remains on the loading screen.
     */
    private boolean shouldShowRequest = true;

    static {
        // Runs once when the class loads, before any instance exists. It makes RoboGuice use
        // reflection instead of generated annotation databases.
        RoboGuice.setUseAnnotationDatabases(false);
    }

	public GarantActivity() {
		super();
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Flurry analytics is initialised with a key from resources. The session is later opened
		// in onStart and closed in onStop.
		FlurryAgent.setLogEnabled(true);
		String flurry_key = getString(R.string.flurry_key);
		Utils.LOG.d(getClass(), "Flurry key:" + flurry_key);
		FlurryAgent.init(this, flurry_key);
		// init logger
		Utils.LOG.setAndroid(true);

        DBManager.WORK_FOLDER = getString(R.string.app_work_folder);
        DBManager.getInstance();
		Utils.LOG.d(getClass(), "deleteLock()");
        CopyDBTask.deleteLock();

        GarantActivity.instance = this;
        // Each creator is keyed by its view. changeView and the back key look creators up from
        // CreationDispatcher, so registration has to happen before the first changeView, which
        // comes through onResume.
        CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_BOOKS,
                new MainModuleCreator());
        CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.DOC_VIEW,
                new DocViewModuleCreator());
        CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_BOOKMARKS,
                new BookmarkModuleCreator());
        CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_SEARCH,
                new SearchModuleCreator());
        CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT,
                new SearchResultModuleCreator());
        dataManager = DataManager.getInstance();

        if (!isFlashCard()) {
            showDialogNoSD();
        } else {
            prefs = new SettingsManager(this);
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Params holds process-wide screen values read elsewhere. Portrait is derived from the
            // resources configuration at creation, and onConfigurationChanged refreshes all of
            // these except screenDPI.
            Params.screenDPI = metrics.density;
            Params.screenW = metrics.widthPixels;
            Params.screenH = metrics.heightPixels;
            Params.screenDensityDPI = metrics.densityDpi;
            Params.screenIsPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // Scale factor relative to a 320-pixel-wide baseline. onConfigurationChanged
            // recomputes it from the new width.
            Params.coef = Params.screenW / 320;
            Utils.LOG.d(getClass(), Params.print());

            // Applies the saved auto-orientation setting. The RESET_SETTINGS dialog reapplies it
            // after restoring the defaults.
            if (prefs.getAutoOrientation())
        		ServiceModule.enableRotation(this);
            else
        		ServiceModule.disableRotation(this);

            // Each newly created activity asks again before opening external links or the web
            // version.
            showLink = false;
            showGoToWeb = false;
            curHistory.clear();
            dbManager = DBManager.getInstance();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The screen is kept on, dimmed, from onCreate until onPause releases the lock;
            // onResume takes it again.
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "garant");
            wl.acquire();
            // The managers are initialised after the wake lock is taken. DocumentUpdater
            // directories are set up here and again in onRequestPermissionsResult once storage
            // permission is granted.
            StatisticsManager.getInstance().init(this);
            SessionManager.getInstance().init(this);
            AdvManager.getInstance().init(this);
            
            DocumentUpdater.getInstance().InitializeDirsAndStatuses();
            DocumentManager.getInstance().init(this);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.LOG.w("On start activity");

        FlurryAgent.onStartSession(this);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        // Unregisters before super.onStop, so no event is delivered to the subscriber methods
        // while the activity is stopping.
        EventBus.getDefault().unregister(this);

        super.onStop();
        Utils.LOG.w("On stop activity");

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onLowMemory() {
        Utils.LOG.w("Low memory detected!");
    }

    /**
     * Returns the package versionName, or an empty string if the package lookup fails.
     */
    public String getSoftwareVersion() {
        String s = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            s = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    /** Скрывает клавиатуру */
    public void hideKeyboard(final IBinder token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager mgr = (InputMethodManager) GarantActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(token, 0);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
     * hideKeyboard.
     */
    public void showKeyboard(View token) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(token,
                InputMethodManager.SHOW_FORCED);
    }

    public void sendStatisticEvents(final String paramName, final String paramValue) {
        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put(paramName, paramValue);
    }

    /**
     * Acts only when num is a multiple of 4: session counts 4, 8 and 12 may show the alert, while
     * 6 does nothing. The alert is scheduled after alertTimeout, which then grows by one minute.
     * It is skipped if the activity is already finishing when the delay ends, since showing a
     * dialog on a finishing activity would fail.
     */
    protected void showFreeAccesAlert(final int num) {
        if (num % 4 == 0) {
            final FreeAccessAlert freeAccessAlert = new FreeAccessAlert(this);
            if (freeAccessAlert.needToShow()) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            freeAccessAlert.showAlert();
                        } else {
                            Utils.LOG.d(getClass(), "showFreeAccesAlert when activity is finishing");
                        }
                        
                    }

                }, alertTimeout);
                alertTimeout += 1000 * 60;
            }
        }
    }

    /**
     * Called through the SessionManager callback registered in onResume. Timing example:
     * alertTimeout is set to 60 000, and if num is 8 and the free-access alert is due,
     * showFreeAccesAlert raises it to 120 000. The alert then appears after one minute and the
     * rating dialog after two. Otherwise the rating dialog appears after one minute.
     */
    void newSessionStartAfterCount(int num) {
        Utils.LOG.d(getClass(), "newSessionStartAfterCount <" + num + ">");
        alertTimeout = 1000 * 60; /* 60 seconds */
        showFreeAccesAlert(num);

        final FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(GarantActivity.this,
                "feedback@support.example");

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // isFinishing() is evaluated when the runnable runs, one delay after scheduling,
                // so it reflects the activity's state at the moment the dialog would appear.
                fiveStarsDialog.setRateText(getString(R.string.rate_message))
                        .setTitle(getString(R.string.rate_title)).setForceMode(false)
                        .setUpperBound(4)
                        .setPositiveButtonCaption(getString(R.string.rate_ok_button_caption))
                        .setNegativeButtonCaption(getString(R.string.rate_nutral_button_caption))
                        .showAfter(6, isFinishing());
            }
        }, alertTimeout);
        // The advertising campaign version is checked immediately. Showing advertising waits for
        // the delayed runnable below.
        AdvManager.getInstance().checkAdvCampaignVersion();
        
        //Покажем рекламу на 15 секунд позже
        // Advertising starts 15 seconds after the session begins. The extra per-module call is
        // skipped while a document is open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdvManager.getInstance().showAdv(true);
                if (currentModule != null) {
                	if (!(currentModule instanceof DocViewModule)) 
                		AdvManager.getInstance().showAdvIfNeed(currentModule);
                }
                
            }
        }, 15000);
        
        
    }

    /**
     * Returns false at the first permission not granted. It returns true when every entry is
     * granted, and also when the context or the array is null or the array is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the first result is examined, which corresponds to WRITE_EXTERNAL_STORAGE in
     * PERMISSIONS order. The system permission dialog pauses the activity, so onResume runs again
     * afterwards and re-checks the full list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DocumentUpdater.getInstance().InitializeDirsAndStatuses();
                } else {
                    Toast.makeText(this, "Для установки и обновления документов нужны соответствующие разрешения!", Toast.LENGTH_LONG).show();
                    // Cleared first, then set again if the system says a rationale should be shown
                    // for any denied permission. If the user chose never to be asked, no
                    // permission qualifies, and onResume stops requesting.
                    shouldShowRequest = false;
                    for(String permission:permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            shouldShowRequest = true;
                        }
                    }
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.LOG.d(getClass(), "onResume()");
        // Takes the wake lock again after onPause released it. wl is null when storage was missing
        // at creation.
        if (wl != null && !wl.isHeld())
            wl.acquire();

        if (!hasPermissions(this, PERMISSIONS)) {
            // COPY_DB shows the full-screen loading layout, not a dialog. If permission is
            // permanently denied, the activity stays on that layout.
            showProgressDialog(TASK.COPY_DB);
            if (shouldShowRequest)
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else{
            // Paired with stopApp and DocumentUpdater.onPause in onPause.
            StatisticsManager.getInstance().startApp();
            DocumentUpdater.getInstance().onResume();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            }

            // Resource strings are copied into static fields on every resume, so other code reads
            // them without needing a Context.
            DBManager.WORK_FOLDER = getString(R.string.app_work_folder);
            Const.EXTERNAL_DOC_URL = getString(R.string.external_doc_url);
            Const.dateNow = getString(R.string.now);
            Const.dateLater = getString(R.string.now2);

            dbManager = DBManager.getInstance();
            curHistory.clear();

            instance = this;

            // prefs is still null when storage was missing during onCreate.
            if (prefs == null)
                prefs = new SettingsManager(this);
            // onPause saves only DOC_VIEW, MENU_BOOKS, or nothing when the view was MENU_CONTENT.
            // Search, bookmarks and service screens therefore reopen as the books screen.
            currentView = prefs.getCurrentView();
            // With no saved view the books screen becomes the default, and any saved document
            // history is discarded so that no stale document is restored later.
            if (currentView == null) {
                currentView = CURRENT_VIEW.MENU_BOOKS;

                curHistory.clear();

                if (prefs != null) {
                    prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
                    prefs.setDocHistory(null);
                }
            }

            // The saved document is restored only when DataManager has none selected. A rowID of 0
            // counts as no document, so selectedDoc stays null and changeView falls back to the
            // books screen.
            if ((currentView != null) && (currentView == CURRENT_VIEW.DOC_VIEW)
                    && (dataManager.selectedDoc == null)) {
                DocumentState doc = new DocumentState();
                prefs.getDoc(doc, curHistory);
                if ((doc != null) && (doc.rowID != 0)) {
                    dataManager.selectedDoc = doc;
                }

            }
            if ((currentView != null) && (currentView == CURRENT_VIEW.MENU_CONTENT)) {
                restoreContentHistory();
            }

            //If online version has started from doc view - when return from it to doc view - update title
            if ((currentView != null) && (currentView == CURRENT_VIEW.DOC_VIEW) && getOnlineActivityHasStarted()) {
                InitMainPageItems();
            }
            boolean isInstallationServiceRunning = false;
            // True only when the saved view is DOC_VIEW and an external viewer was launched before
            // the pause. In that case showMain is skipped, so no loading screen or install check
            // runs and the views set before the pause remain.
            boolean isNeedToResetTasks = (currentView != null && currentView == GarantActivity.CURRENT_VIEW.DOC_VIEW && getOnlineActivityHasStarted());
            // showMain returns false when installation is already complete and true when the
            // install path was taken, whether or not the service had to be started.
            if (!isNeedToResetTasks) isInstallationServiceRunning = showMain();
            setIsOnlineActivityHasStarted(false);
            final boolean isInstallationNotComplete = isInstallationServiceRunning;
            final GarantActivity activity = this;
            // The callback fires when SessionManager decides that a new session has started. The
            // document update check is skipped while installation is pending.
            SessionManager.getInstance().onResume(new SessionManager.INewSessionHandler() {
                @Override
                public void newSessionStartAfterCount(int num) {
                    activity.newSessionStartAfterCount(num);
                    //if not started installation or not installation service running start updateservice
                    if(!isInstallationNotComplete) {
                        DocumentUpdater.getInstance().getUpdatedDocs();
                    }
                }
            });
        }

    }

    /**
     * Shown when storage is missing at creation, and also for any unrecognised result string from
     * the install service.
     */
    private void showDialogNoSD() {
        Toast.makeText(GarantActivity.instance, getString(R.string.no_sd_card), Toast.LENGTH_LONG)
                .show();
    }

    private void showDialogDiskFull() {
        showDialog(DIALOG_TYPE.DISK_FULL, null);
    }

    private void showDialogInstallError() {
        showDialog(DIALOG_TYPE.INSTAL_ERROR, null);
    }

    private void showDialogCopyError() {
        showDialog(DIALOG_TYPE.COPY_ERROR, null);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. The flag is set only if startActivity
     * does not throw. If no app can handle the URL, the exception is caught and the flag stays
     * unchanged.
     */
    public void startOnlineVersion(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            GarantActivity.instance.startActivity(intent);
            setIsOnlineActivityHasStarted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The url argument of showDialog is used only by GO_TO_WEB and GO_TO_LINK; the other types are
     * passed null.
     */
    public static enum DIALOG_TYPE {
        RESET_SETTINGS, GO_TO_WEB, GO_TO_LINK, DISK_FULL, INSTAL_ERROR, COPY_ERROR
    }

    /**
     * Builds and shows a dialog for the given type. The two external-link types skip the dialog
     * entirely once their confirmation flag is set.
     */
    public void showDialog(DIALOG_TYPE type, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (type) {

            // The positive button restores the defaults: auto-orientation on, standard font and
            // search options, 5 recent items and 25 search results. It then reapplies rotation
            // from the stored value, which enables rotation because the setting was just set to
            // true.
            case RESET_SETTINGS: {
                builder.setMessage(getResources().getString(R.string.reset_message))
                        .setCancelable(true)
                        .setPositiveButton(
                                getResources().getString(R.string.reset_positive_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        prefs.setAutoOrientation(true);
                                        prefs.setFont(Const.STANDART_SETTINGS_FONT);
                                        prefs.setSearchOptions(Const.STANDART_SETTINGS_SEARCH_OPTION);
                                        prefs.setRecentSize(5);
                                        prefs.setSearchListSize(25);
                                		if (prefs.getAutoOrientation())
                                    		ServiceModule.enableRotation(GarantActivity.instance);
                                		else
                                    		ServiceModule.disableRotation(GarantActivity.instance);
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.reset_negative_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The dialog is cancelled only when the activity is not
                                        // finishing, which avoids touching the window of an
                                        // activity being torn down.
                                        if (!GarantActivity.instance.isFinishing())
                                            dialog.cancel();                                                                                
                                    }
                                });
                builder.create().show();

                break;
            }

            // If the user already confirmed once, the URL opens at once. Otherwise confirming sets
            // showGoToWeb, so later requests skip the dialog until the next onCreate.
            case GO_TO_WEB:
                if (showGoToWeb) {
                    startOnlineVersion(url);
                } else {
                    builder.setMessage(getResources().getString(R.string.to_web_message))
                            .setCancelable(true)
                            .setPositiveButton(
                                    getResources().getString(R.string.to_web_positive_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            showGoToWeb = true;
                                            startOnlineVersion(url);
                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getString(R.string.to_web_negative_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (!GarantActivity.instance.isFinishing())
                                                dialog.cancel();
                                            
                                        }
                                    });
                    builder.create().show();
                }
                break;

            // Same flow as GO_TO_WEB, with the same message strings but its own flag. Confirming
            // one does not confirm the other.
            case GO_TO_LINK:
                if (showLink) {
                    startOnlineVersion(url);
                } else {
                    builder.setMessage(getResources().getString(R.string.to_web_message))
                            .setCancelable(true)
                            .setPositiveButton(
                                    getResources().getString(R.string.to_web_positive_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            showLink = true;
                                            startOnlineVersion(url);
                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getString(R.string.to_web_negative_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (!GarantActivity.instance.isFinishing())
                                                dialog.cancel();
                                           
                                        }
                                    });
                    builder.create().show();
                }
                break;

            // The three error types show a message with a single OK button and change no state.
            // They are reached from showViewFromResult.
            case DISK_FULL:
                builder.setMessage(getResources().getString(R.string.disk_full)).setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!GarantActivity.instance.isFinishing())
                                    dialog.cancel();                                
                            }
                        });
                builder.create().show();

                break;

            case INSTAL_ERROR:
                builder.setMessage(getResources().getString(R.string.install_error))
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!GarantActivity.instance.isFinishing())
                                    dialog.cancel();
                            }
                        });
                builder.create().show();

                break;

            case COPY_ERROR:
                builder.setMessage(getResources().getString(R.string.copy_error))
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!GarantActivity.instance.isFinishing())
                                    dialog.cancel();
                            }
                        });
                builder.create().show();

                break;
        }
    }

    private boolean isFlashCard() {
        // startsWith() also matches the read-only mounted state ("mounted_ro"), so read-only media
        // count as present; "unmounted" does not.
        return Environment.getExternalStorageState().startsWith(
                Environment.MEDIA_MOUNTED);

    }

    @Override
    protected void onSaveInstanceState(Bundle saver) {
        Utils.LOG.d(getClass(), "onSaveInstanceState()");
        super.onSaveInstanceState(saver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle reader) {
        super.onRestoreInstanceState(reader);
        Utils.LOG.d(getClass(), "onRestoreInstanceState() " + reader);
    }

    /** Задает значения для основной страницы */
    public void InitMainPageItems() {
        dataManager.parents.clear();
        Utils.LOG.d(getClass(), "loadListForMainMenu start");

        dataManager.parents = DocumentManager.getInstance().loadListForMainMenu();

        Utils.LOG.d(getClass(), "loadListForMainMenu stop");

        // sort the list
        Collections.sort(dataManager.parents, new Comparator<DocumentState>() {
            // Example: lhs "Tax" and rhs "civil" become ["tax", "civil"], which sorts to ["civil",
            // "tax"]. The lowercase lhs is not the first entry, so the comparator returns 1 and
            // "civil" is ordered first.
            public int compare(DocumentState lhs, DocumentState rhs) {
                if ((lhs.title() != null) && (rhs.title() != null)) {

                    String[] sortedTitles = {lhs.title().toLowerCase(), rhs.title().toLowerCase()};
                    Arrays.sort(sortedTitles);

                    // Titles are compared without regard to case; titles equal but for case are
                    // equal. Entries with a null title come after all others.
                    return sortedTitles[0].equals(sortedTitles[1]) ? 0 : lhs.title().toLowerCase().equals(sortedTitles[0]) ? -1 : 1;

                } else {
                    // Example: a null lhs title with a non-null rhs gives 1 - 0 = 1, putting lhs
                    // later. Two null titles give 0.
                    return (lhs.title() == null ? 1 : 0) - (rhs.title() == null ? 1 : 0);
                }
            }

        });
        initMainItemsImagesPath();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.LOG.d(getClass(), "|||onConfigurationChanged()");
        if (currentView != null && currentView == CURRENT_VIEW.DOC_VIEW) {
            if (docViewManager != null)
                docViewManager.onConfigurationChanged();
        }

        if (currentView != null && currentModule != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentModule.reloadAdv();
                }
            }, 100);
        }

        Params.orientation = newConfig.orientation;
        Params.screenIsPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width, height and density are queried again for the new configuration.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Params.screenW = metrics.widthPixels;
        Params.screenH = metrics.heightPixels;
        Params.screenDensityDPI = metrics.densityDpi;
        Params.coef = Params.screenW / 320;
        Utils.LOG.d(getClass(), Params.print());
        reloadProgressDialogBackground();
    }

    /**
     * Lets showMain register the receiver at most once per resume and lets onPause unregister it
     * only when it is registered. Unregistering a receiver that is not registered throws an
     * IllegalArgumentException.
     */
    boolean mIsReceiverRegistered = false;
    /**
     * Created once and reused across register and unregister cycles.
     */
    InstallServiceReceiver mReceiver = null;

    /**
     * Returns false when the version code stored in the APPVERINFO preferences equals the
     * package's current versionCode. In that case the initial view is posted and installation is
     * treated as complete; this method only reads that value. Otherwise it shows the install
     * progress screen, starts InstallService unless it is already running, and returns true. The
     * service reports the result through InstallServiceReceiver.
     */
    public boolean showMain() {
        Utils.LOG.d(getClass(), "showMain");
            //show progress while checking local doc db
            if (!mIsReceiverRegistered) {
                if (mReceiver == null)
                    mReceiver = new InstallServiceReceiver();
                registerReceiver(mReceiver,
                        new IntentFilter("garant.ru.tasks.installservice.message"));
                mIsReceiverRegistered = true;
            }
            // The loading layout is shown first. It is replaced by the INSTALL layout with a
            // progress bar if the version check fails.
            showProgressDialog(TASK.COPY_DB);

            Utils.LOG.d(GarantActivity.class, "onResume start check!");
             SharedPreferences prefs = getSharedPreferences("APPVERINFO", Context.MODE_PRIVATE);
             // Defaults to 0 when nothing is stored, so a first launch takes the install path
             // unless the package versionCode is itself 0.
             int savedVersionCode = prefs.getInt("versionCode", 0);
             try {
             PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
             Utils.LOG.d(GarantActivity.class, "onResume finish check!");
             if (savedVersionCode == pInfo.versionCode) {
                //Install complete
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                       showViewFromResult(null);
                    }
                });
                return false;
            }
             } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
             }
             // Shows the full-screen INSTALL layout with the updater's current progress. A
             // negative value is shown as 0.
             showProgressDialog(TASK.INSTALL,
                     DocumentUpdater.getInstance().getInstallProgress());

             /** Проверка на запуск сервиса установки */
            boolean isInstallServiceRunning = false;
             ActivityManager manager = (ActivityManager) getSystemService(
                     Context.ACTIVITY_SERVICE);
             // Scans running services and matches InstallService by class name, so a second
             // instance is not started while an install is in progress.
             for (ActivityManager.RunningServiceInfo service : manager
                     .getRunningServices(Integer.MAX_VALUE)) {

                 if (InstallService.class.getName().equals(service.service.getClassName())) {
                     isInstallServiceRunning = true;

                }
             }

            //if install servse not running
            if (!isInstallServiceRunning) {
                Utils.LOG.d(GarantActivity.class, "InstallService try to start!");
                Intent intent = new Intent(GarantActivity.this, InstallService.class);
                // The same resource value is compared with the database version in
                // updateLocalStoredInformation.
                int update_bookmarks_version_code = getResources().getInteger(R.integer.update_bookmarks_version_code);
                intent.putExtra(InstallService.kBookmarksVersionCodeExtra,update_bookmarks_version_code);
                startService(intent);

            } else {
                Utils.LOG.d(GarantActivity.class, "InstallService unpack already running!");
            }
        return true;
    }

    /** Каким должен быть основной интерфейс */
    public void showInitialView() {
        Utils.LOG.d(getClass(), "currentView " + currentView);
        InitMainPageItems();

        if (currentView == null) {
            changeView(CURRENT_VIEW.MENU_BOOKS, true);
        } else {
            changeView(currentView, true);
        }
        dismissProgressDialog();
    }

    /**
     * Maps the install result string to a screen, always on the UI thread because it is also
     * called from the broadcast receiver. Examples: null shows the initial view, and
     * "UpdateSuccess" resets history first because the check ignores case. "fileislocked" does
     * nothing and leaves the loading screen. "installerror: 3" opens the install error dialog, but
     * "InstallError" falls through to the no-storage toast, because startsWith is case-sensitive.
     */
    public void showViewFromResult(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.LOG.d(GarantActivity.class, "onFinishLoading " + error);
                if (error == null) {                    
                    showInitialView();
                } else if ("updateSuccess".equalsIgnoreCase(error)) {
                    Utils.LOG.d(getClass(), "Start resetHistory");
                    resetHistory();
                    Utils.LOG.d(getClass(), "Stop resetHistory");
                    showInitialView();
                } else if ("fileislocked".equalsIgnoreCase(error)) {
                 //TODO:Включить ошибку
                } else if ("diskfull".equalsIgnoreCase(error)) {
                    showDialogDiskFull();
                } else if (error.startsWith("installerror")) {
                    showDialogInstallError();
                } else if ("copyerror".equalsIgnoreCase(error)) {
                    showDialogCopyError();
                }else {
                    showDialogNoSD();
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    Utils.LOG.d(getClass(), "KEYCODE_BACK currentView " + currentView + " prevs:  "
                            + curHistory.getPreviousNotRemove());
                    if (currentView == null)
                        return true;
                    switch (currentView) {
                        case DOC_VIEW:
                            if (docViewManager != null) {
                                docViewManager.onBackPressed();
                            }
                            return true;
                        case MENU_SERVICE_SETTINGS:
                            if (serviceModule != null) {
                                serviceModule.goBackToService();
                            }
                            return true;
                        case MENU_SERVICE_SETTINGS_ANY:
                            if (serviceModule != null) {
                                serviceModule.goBackToSettings();
                            }
                            return true;

                        case MENU_SEARCH:
                        case MENU_BOOKMARKS:
                            // Passes up=true, so the view being left is not pushed back onto
                            // history. If history is empty, changeView receives null and shows the
                            // books screen.
                            changeView(curHistory.getPrevious(), true);
                            return true;
                        case SEARCH_RESULT:
                             // Shows a freshly created search-result module with the stored
                             // result, then changes to the previous view, which replaces it as the
                             // current module.
                             final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                             .getModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT);
                            final SearchResultModule srm = (SearchResultModule) viewCreator
                            .createModuleView(instance);
                             srm.setObject(curHistory.searchObject);
                             srm.onShow();
                             changeView(curHistory.getPrevious(), true);
                             return true;
                        // The content module handles back navigation itself.
                        case MENU_CONTENT:
                            if (contentModule != null)
                                contentModule.onBack();
                            return true;
                        default:
                            break;
                    }
                break;
            }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the install receiver and stops the statistics, session and updater managers. It
     * then saves state: for DOC_VIEW the view, the document history JSON and the current node, and
     * for views other than DOC_VIEW and MENU_CONTENT the books view. Finally it clears
     * currentView, the data and DB managers and releases the wake lock, all before super.onPause.
     */
    protected void onPause() {
        Utils.LOG.d(getClass(), "onPause");
        if(mIsReceiverRegistered && mReceiver != null) {
            unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
        StatisticsManager.getInstance().stopApp();
        SessionManager.getInstance().onPause();
        DocumentUpdater.getInstance().onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
        }

        if (prefs == null)
            prefs = new SettingsManager(this);
        if (currentView == CURRENT_VIEW.DOC_VIEW) {
            prefs.setCurentView(currentView);
            if (docViewManager != null) {
                // The document history JSON is written first. It is then replaced by null when no
                // current node is available, so the next resume does not restore a partial state.
                prefs.setDocHistory(docViewManager.history.toJSONString());
                DocumentState doc = docViewManager.getCurrentNodeForHistory();
                if (doc != null)
                    prefs.setDoc(doc, curHistory);
                else
                    prefs.setDocHistory(null);
            } else
                prefs.setDocHistory(null);
        } else {
            if (currentView == CURRENT_VIEW.MENU_CONTENT) {
                saveContentHistory();
            } else
                prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
        }
        // With currentView null, the back key, EventBus handlers and configuration handling do
        // nothing until the next resume sets a view.
        currentView = null;
        if (dataManager != null)
            dataManager.clear();

        if (dbManager != null) {
            dbManager.clear();
        }
        try {
            // Releases only a held lock, because releasing a lock that is not held throws. Any
            // exception is logged, not propagated.
            if (wl != null && wl.isHeld())
                wl.release();
        } catch (Exception e) {
            Utils.logE(getClass(), e, "onStop()");
        }
        super.onPause();

    }

    protected void onDestroy() {
        Utils.LOG.d(getClass(), "onDestroy");

        super.onDestroy();
    }

    /** Установка заднего фона экрана загрузки */
    public void setProgressBackground() {
        setContentView(R.layout.progress);
        ImageView splashView = (ImageView)findViewById(R.id.splashView);
        if(splashView!= null && splashView.getVisibility()== View.VISIBLE)
            splashView.setImageDrawable(getResources().getDrawable(R.drawable.progress_fon));
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
    }

    /** Установка заднего фона экрана загрузки */
    public void setProgressBackgroundWithProgress(int progress) {
        setContentView(R.layout.progress);
        ImageView splashView = (ImageView)findViewById(R.id.splashView);
        if(splashView != null && splashView.getVisibility()==View.VISIBLE)
            splashView.setImageDrawable(getResources().getDrawable(R.drawable.progress_fon));
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        if (progress < 0) progress = 0;
        progressBar.setProgress(progress);
    }
    /**
     * INSTALL and COPY_DB use the full-screen loading layout. Every other task uses the spinner
     * dialog.
     */
    public enum TASK {

        COVER, LOADING, COPY_DB, SEARCH, CONTENT_BUILDING,  INSTALL
    }

    /** Показывает диалог при долгих процессах */
    public void showProgressDialog(TASK task) {
        showProgressDialog(task,-1);
    }


    /**
     * Any shown spinner is dismissed first, so at most one is visible. Nothing is shown when the
     * activity is finishing. The spinner cannot be cancelled by the user and stays up until
     * dismissProgressDialog is called. SEARCH gets its own message, and the remaining spinner
     * tasks share the generic wait text.
     */
    public void showProgressDialog(TASK task, int progress) {
    	dismissProgressDialog();
        if (GarantActivity.instance.isFinishing()) {
            Utils.LOG.w(getClass(), "instance isFinishing");
            
        } else if (task == TASK.INSTALL) {
            setProgressBackgroundWithProgress(progress);
        } else if (task == TASK.COPY_DB) {
            setProgressBackground();
        } else {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(instance);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
            }

            synchronized (progressDialog) {
                switch (task) {
                    case COPY_DB:
                        progressDialog.setMessage(GarantActivity.instance
                                .getString(R.string.wait_db));
                        break;

                    case SEARCH:
                        progressDialog.setMessage(GarantActivity.instance
                                .getString(R.string.wait_search));
                        break;                    

                    default:
                        progressDialog
                                .setMessage(GarantActivity.instance.getString(R.string.wait));
                        break;
                }
                if (GarantActivity.instance.isFinishing()) {
                    Utils.LOG.w(getClass(), "instance isFinishing");
                } else {
                    
                    progressDialog.show();
                }
            }
        }
    }

    /** Убирает диалог для долгих процессов */
    public void dismissProgressDialog() {
        Utils.LOG.d(getClass(), "dismissProgressDialog");
        if (progressDialog != null && progressDialog.isShowing()) {
            if ((GarantActivity.instance == null) || GarantActivity.instance.isFinishing()) {
                Utils.LOG.w(getClass(), "activity is null");

            } else {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Reloads the splash drawable after a configuration change, so the resource for the new
     * configuration is used. It does nothing when the loading layout is not on screen.
     */
    public void reloadProgressDialogBackground() {
        ImageView splashView = (ImageView)findViewById(R.id.splashView);
        if(splashView!= null && splashView.getVisibility() == View.VISIBLE)
            splashView.setImageDrawable(getResources().getDrawable(R.drawable.progress_fon));

    }

    /**
     * This activity is passed to SearchTask as the ISearchResponder, so the task calls
     * onStartSearch and onFinishSearch back here. The query is prepared for searching across all
     * documents before execution.
     */
    public void startSearch(String query) {
        SearchTask task = new SearchTask(query, this);
        PlatformUtil.executeTask(task, task.prepareQueryForAllDocs(query));
    }

    // Implementation ISearchResponder

    @Override
    public void onStartSearch() {
        showProgressDialog(TASK.SEARCH);
    }

    @Override
    public void onFinishSearch(SearchObject rez) {
        curHistory.searchObject = rez;
        if (rez != null)
            dbManager.addSearchToDB(rez.obj);

        changeView(CURRENT_VIEW.SEARCH_RESULT, currentView == CURRENT_VIEW.SEARCH_RESULT);
        dismissProgressDialog();
    }

    /**
     * The numeric values, 1 to 9, identify views in saved settings; getViewByLong maps them back.
     */
    public enum CURRENT_VIEW {
        /** Вызов стартового экрана с оглавлениями */
        MENU_BOOKS(1), /** Вызов закладок */
        MENU_BOOKMARKS(2), /** Вызов поиска */
        MENU_SEARCH(3), /** Вызов настроечного экрана */
        MENU_SERVICE(4), /** Вызов отображения документа */
        DOC_VIEW(5), /** Вызов настроечного экрана */
        MENU_SERVICE_SETTINGS(6), /** Вызов настроечного экрана */
        MENU_SERVICE_SETTINGS_ANY(7), /** Вызов поиска */
        SEARCH_RESULT(8), /** Оглавление документа */
        MENU_CONTENT(9);

        public long value;

        CURRENT_VIEW(long value) {
            this.value = value;
        }

        /**
         * Example: 5 gives DOC_VIEW, while an unknown number such as 42 falls back to MENU_BOOKS.
         */
        public static CURRENT_VIEW getViewByLong(Long value) {
            for (CURRENT_VIEW v : values()) {
                if (v.value == value.intValue())
                    return v;
            }
            return MENU_BOOKS;
        }

    }

    /**
     * Сделать активной какую то вьюшку
     * 
     * @param view
     */
    public void changeView(CURRENT_VIEW view, boolean up) {
        Utils.LOG.d(getClass(), "changeView to " + view);
        // поставим предидущее

        if (currentView != null) {
            switch (currentView) {

                case DOC_VIEW:
                    if (docViewManager != null) {
                        docViewManager.onDestroy();
                    }
                    break;
                case MENU_SERVICE_SETTINGS:
                case MENU_SERVICE_SETTINGS_ANY:
                case MENU_SEARCH:
                    break;

                case MENU_BOOKMARKS:
                    if (bookmarksModule != null)
                        bookmarksModule.onStop();
                    break;

                default:
                    break;
            }
        }
        // A null target shows a new books module with the keyboard hidden. No history entry is
        // added.
        if (view == null) {

            final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                    .getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
            booksModule = viewCreator.createModuleView(instance);
            currentModule = booksModule;
            booksModule.onShow();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            currentView = CURRENT_VIEW.MENU_BOOKS;
        } else {
            if ( (view!=null) && (view!=CURRENT_VIEW.MENU_BOOKS)
                    && (!up)) {
                curHistory.addHistory(currentView);
            }
            // ставим текущее
            switch (view) {

                case DOC_VIEW: {

                    if (dataManager.selectedDoc != null) {

                        if (currentView != CURRENT_VIEW.DOC_VIEW) {
                            // rowID keeps the document id in its high 32 bits and the node id in
                            // its low 32 bits. Example: (7L << 32) | 15 gives docId 7. This block
                            // runs only when entering the document view from a different view.
                            long docId = (dataManager.selectedDoc.rowID  >> 32); 
                            if (docId == 0 && dataManager.selectedDoc.rowID != 0) {
                                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                                eventAttributes.put("InvalidHandle", Long.toString(dataManager.selectedDoc.rowID));
                            }
                            else {
                               sendStatisticEvents( "OnDocument", String.valueOf(docId)); 
                            }
                        }
                        currentView = CURRENT_VIEW.DOC_VIEW;
                        // The document module is created and initialised only once, and later
                        // visits only call onShow.
                        if (docViewManager == null) {
                            final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                    .getModuleViewCreator(CURRENT_VIEW.DOC_VIEW);
                            docViewManager = (DocViewModule) viewCreator
                                    .createModuleView(instance);

                            docViewManager.init();
                        }
                        docViewManager.onShow();
                        currentModule = docViewManager;
                    } else {
                        // Without a selected document the books module is shown, and currentView
                        // is set to MENU_BOOKS at the end of this method.
                        final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                .getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
                        booksModule = viewCreator.createModuleView(instance);
                        booksModule.onShow();
                        currentModule = booksModule;
                        view = CURRENT_VIEW.MENU_BOOKS;
                    }
                    break;
                }

                // The settings views only update currentView. Back navigation for them goes
                // through serviceModule.
                case MENU_SERVICE_SETTINGS:
                case MENU_SERVICE_SETTINGS_ANY:
                    break;

                case MENU_BOOKMARKS: {
                    if (bookmarksModule == null) {
                        final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                .getModuleViewCreator(CURRENT_VIEW.MENU_BOOKMARKS);
                        bookmarksModule = (BookmarkModule) viewCreator.createModuleView(instance);
                    }
                    bookmarksModule.onShow();
                    currentModule = bookmarksModule;
                    break;
                }

                case MENU_SEARCH: {

                    if (searchModule == null) {
                        final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                .getModuleViewCreator(CURRENT_VIEW.MENU_SEARCH);
                        searchModule = (SearchModule) viewCreator.createModuleView(instance);
                    }
                    searchModule.onShow();
                    currentModule = searchModule;
                    break;
                }

                case SEARCH_RESULT: {

                    // With no result in memory, for example after a resume cleared history, the
                    // newest saved search is run again if one exists. currentView becomes
                    // SEARCH_RESULT below, so onFinishSearch calls changeView with up=true and
                    // then shows the results module with the new result.
                    if (curHistory.searchObject == null) {

                        ArrayList<SearchResultObject> obj = dbManager.getSearchesFromDB();

                        if (!obj.isEmpty()) {
                            // Takes the first entry returned by the database as the newest search.
                            SearchResultObject newestSearch = obj.get(0);
                            startSearch(newestSearch.searchQuery);
                        }
                    } else {
                        final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                .getModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT);
                        final SearchResultModule srm = (SearchResultModule) viewCreator
                                .createModuleView(instance);
                        srm.setObject(curHistory.searchObject);
                        srm.onShow();
                        currentModule = srm;
                    }
                    break;
                }
                case MENU_CONTENT:

                    if (contentModule == null) {
                        final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                                .getModuleViewCreator(CURRENT_VIEW.MENU_CONTENT);
                        contentModule = viewCreator.createModuleView(instance);
                    }
                    contentModule.onShow();
                    currentModule = contentModule;
                    break;

                // Created with its constructor on first use and reused afterwards.
                case MENU_SERVICE:                    
                    if (serviceModule == null) {
                        serviceModule = new ServiceModule(instance);
                    }
                    serviceModule.onShow();
                    currentModule = serviceModule;
                    break;

                // Handles MENU_BOOKS and any other unmatched view by creating a new books module
                // with the keyboard hidden.
                default:
                    final ModuleViewCreator viewCreator = CreationDispatcher.getInstance()
                            .getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
                    booksModule = viewCreator.createModuleView(instance);
                    booksModule.onShow();
                    currentModule = booksModule;
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    break;
            }
            // Records the target, or MENU_BOOKS if DOC_VIEW had to fall back because no document
            // was selected.
            currentView = view;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.lv_bookmarks) {
            menu.add(1001, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                    getString(R.string.delete));
        } else if (v.getId() == R.id.lv_search) {
            menu.add(1002, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                    getString(R.string.delete));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getGroupId() == 1001) {

            if (bookmarksModule != null) {
                BookmarkObject bookmark = bookmarksModule.adapter.getItem(item.getItemId());
                dbManager.removeBookmarkFromDB(bookmark.rowID);
                bookmarksModule.adapter.remove(bookmark);
                bookmarksModule.adapter.notifyDataSetChanged();
                return true;
            }
        } else if (item.getGroupId() == 1002) {
            if (searchModule != null) {
                SearchResultObject bookmark = searchModule.adapter.getItem(item.getItemId());

                dbManager.removeSearchFromDB(bookmark);

                searchModule.adapter.remove(bookmark);
                searchModule.adapter.notifyDataSetChanged();

                return true;
            }

        }
        return super.onContextItemSelected(item);
    }

    /** Перезагружает список для Recent */
    public void notifyRecentUpdated() {
        if ((currentView == CURRENT_VIEW.MENU_BOOKS) && (booksModule != null)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    booksModule.notifyUpdateList();
                }
            });
        }
    }

    // задаем пути для обложек
    public void initMainItemsImagesPath() {
    	// Sets cover image paths on the current main menu list. InitMainPageItems calls it after
    	// the list is sorted.
    	CoversManager.initPath(dataManager.parents);
    }

    /**
     * Pops the previous view from history, using MENU_BOOKS when history is empty.
     */
    public CURRENT_VIEW getViewFromHistory() {
        CURRENT_VIEW v = curHistory.getPrevious();
        if (v == null)
            v = CURRENT_VIEW.MENU_BOOKS;
        return v;

    }

    public void clearHistory() {
    }

    public void saveContentHistory() {
    }
    public void restoreContentHistory() {
    }

    public boolean getOnlineActivityHasStarted() {
        return isOnlineActivityHasStarted;
    }

    public void setIsOnlineActivityHasStarted(boolean isOnlineActivityHasStarted) {
        this.isOnlineActivityHasStarted = isOnlineActivityHasStarted;
    }
    
    /**
     * Resets both saved and in-memory state, so the next resume opens the books screen without
     * restoring a document.
     */
    private void resetHistory() {
        prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
        currentView = CURRENT_VIEW.MENU_BOOKS;
        curHistory.clear();
        prefs.setDocHistory(null);
    }
    
    public void resetHistoryInformation() {
        resetHistory();
    }

    /**
     * First checks the work database's user tables and structure. When the stored database version
     * is below the resource value, it migrates every bookmark and recent entry to new keys. The
     * finally block records the new version even after an exception, so the migration runs at most
     * once per version.
     */
    public void updateLocalStoredInformation() {
        DBManager.getInstance().checkWorkDBUserTables();
        DBManager.getInstance().checkWorkDBStructure();
        int workDBVersion = DBManager.getInstance().getDBVersion();
        int update_bookmarks_version_code = getResources().getInteger(R.integer.update_bookmarks_version_code);
        if(workDBVersion < update_bookmarks_version_code) {
            Utils.LOG.d(this.getClass(), "Started to update db version from:" + workDBVersion + " to:"+update_bookmarks_version_code);
            try {
                //TODO:Should we reset history if bookmarks will be converted?
                resetHistory();
                ArrayList<BookmarkObject> bookmarks = DBManager.getInstance().getBookmarksFromDB();
                for (BookmarkObject bookmark: bookmarks) {
                    // Key conversion example: old rowID (3L << 32) | 42 gives docId 100003, and
                    // the new node key is (100003L << 32) | 42. The entry is replaced by one
                    // pointing to the first deepest leaf of that node, or to the node itself if it
                    // has no leaf.
                    long docId = 100000 + (bookmark.rowID >> 32);
                    // Entries whose document is not ACTUAL, or whose node cannot be loaded, are
                    // deleted instead of converted.
                    if (DocumentUpdater.getInstance().getDocumentStatus((int) docId) == DocumentUpdater.DocumentStatus.ACTUAL) {
                        // Called before loadByKey; its return value is not used.
                        DocumentManager.getInstance().docByKey(docId);
                        long docNodeId = docId << 32 | (bookmark.rowID & 0x00000000FFFFFFFFL);
                        DocumentState currentState = DocumentManager.getInstance().loadByKey(docNodeId);
                        if (currentState != null) {
                            DocumentState leaf = currentState.findFirstDeepestLeaf();
                            if (leaf == null) leaf = currentState;
                            BookmarkObject newBookmark = new BookmarkObject();
                            newBookmark.rowID = leaf.rowID;
                            newBookmark.title = bookmark.title;
                            newBookmark.desc = bookmark.desc;
                            newBookmark.scrollY = bookmark.scrollY;
                            newBookmark.paragraf = Long.toString(leaf.rowID);
                            newBookmark.paragrafOffset = bookmark.paragrafOffset;
                            // The old row is removed before the converted row is added, and the
                            // title, description, scroll position and paragraph offset are copied
                            // over.
                            DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
                            DBManager.getInstance().addBookmarkToDB(newBookmark);
                        }
                        else {
                            Utils.LOG.d(this.getClass(), "Find unexisted bookmark with key:" + bookmark.rowID);
                            DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
                        }

                    }
                    else {
                        Utils.LOG.d(this.getClass(), "Find unexisted bookmark for unexisted doc with key:" + bookmark.rowID);
                        DBManager.getInstance().removeBookmarkFromDB(bookmark.rowID);
                    }
                }

                // Recent entries go through the same key conversion as bookmarks. There is no
                // description field to copy.
                ArrayList<RecentObject> recents = DBManager.getInstance().getRecentFromDB();
                for (RecentObject recent: recents) {
                    long docId = 100000 + (recent.rowID >> 32);
                    if (DocumentUpdater.getInstance().getDocumentStatus((int) docId) == DocumentUpdater.DocumentStatus.ACTUAL) {
                        DocumentManager.getInstance().docByKey(docId);
                        long docNodeId = docId << 32 | (recent.rowID & 0x00000000FFFFFFFFL);
                        DocumentState currentState = DocumentManager.getInstance().loadByKey(docNodeId);
                        if (currentState != null) {
                            DocumentState leaf = currentState.findFirstDeepestLeaf();
                            if (leaf == null) leaf = currentState;
                            RecentObject newRecent = new RecentObject();
                            newRecent.rowID = leaf.rowID;
                            newRecent.title = recent.title;
                            newRecent.scrollY = recent.scrollY;
                            newRecent.paragraf = Long.toString(leaf.rowID);
                            newRecent.paragrafOffset = recent.paragrafOffset;
                            DBManager.getInstance().removeRecentFromDB(recent.rowID);
                            DBManager.getInstance().addRecentToDB(newRecent);
                        }
                        else {
                            Utils.LOG.d(this.getClass(), "Find unexisted recent with key:" + recent.rowID);
                            DBManager.getInstance().removeRecentFromDB(recent.rowID);
                        }
                    }
                    else {
                        Utils.LOG.d(this.getClass(), "Find unexisted recent with key:" + recent.rowID);
                        DBManager.getInstance().removeRecentFromDB(recent.rowID);
                    }
                }

            }
            catch (Exception e) {
                Utils.LOG.e(this.getClass(), e, "update db version " + e.getMessage());
            }
            finally {
                DBManager.getInstance().setDBVersion(update_bookmarks_version_code);
                Utils.LOG.d(this.getClass(), "db version successfully updated to version: " + update_bookmarks_version_code);
            }

        }
    }
    
    /**
     * Keeps the document id in the high 32 bits and clears the node part, then repeatedly descends
     * to the first child until none remain. It returns that leaf's rowID, or the bare document key
     * when there are no children. Example: (5L << 32) | 9 starts from 5L << 32.
     */
    private long convertNode(long oldNode)
    {
        long doc = oldNode >> 32 << 32;
        DocumentState state = new DocumentState();
        state.rowID = doc;
        DocumentState result = state;
        List<DocumentState> childs = dbManager.loadChildByParentOnlyRowidCached(state.rowID, new HashSet<>());
        while (childs != null && childs.size() > 0) {
            result = childs.get(0);
            childs = dbManager.loadChildByParentOnlyRowidCached(result.rowID, new HashSet<>());
        }
        return result.rowID;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DocEvent event){
        if (currentView != null && currentModule != null) {
            currentModule.onMessageEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DocsInstallEventProgress event){
        Utils.LOG.d(GarantActivity.class, "DocsInstallEventProgress onMessageEvent:" + event.userData.get("progress"));
        if (event.userData != null && event.userData.containsKey("progress")) {
            Integer progress = (Integer)event.userData.get("progress");
            if (progressBar!= null && progressBar.getVisibility() != View.GONE && progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setProgress(progress.intValue());
            }
        }
    }

    /**
     * Inner class, so it can call showViewFromResult on the enclosing activity. showMain registers
     * it and onPause unregisters it. A missing intent, a different action or a missing error extra
     * all give null, which is treated as a successful install.
     */
    public class InstallServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LOG.d(InstallServiceReceiver.class, "InstallService onReceive notofication");
            String error = null;
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("garant.ru.tasks.installservice.message")) {
                        error = intent.getStringExtra("error");
                    }
                }
            }

            showViewFromResult(error);
        }

    }


}
