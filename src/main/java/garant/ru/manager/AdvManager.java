/*
 * Singleton that decides when a rotating banner may appear, keeps its progress in private
 * SharedPreferences and drives one registered IAdvVisibilityHandler. init must run first: it
 * builds the banner list, fixes the campaign start, reads the host and port, and restores stored
 * state. showAdvIfNeed shows the banner only while the show flag is on, the handler agrees, the
 * campaign window and the one-day gap hold, and an asynchronous host check has succeeded; a timer
 * then hides it after one minute. Closing, a second link or the end of the window completes the
 * campaign, until a newer campaign version resets it.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import garant.ru.GarantActivity;
import garant.ru.web.HttpStatisticsClient;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jedi.tuple.Tuple2;

import lib.garant.ru.R;

import utils.reznic.net.Utils;

public class AdvManager {
    /**
     * Implementations use showAdv to toggle the banner view, and needToShow lets a screen veto a
     * show.
     */
    public interface IAdvVisibilityHandler {
        void showAdv(boolean show);
        boolean needToShow();
    }

    /**
     * One day is 86,400,000 ms, so the campaign lasts 2,678,400,000 ms.
     */
    private final long kIntervalDate  = 24 * 60 * 60 * 1000L;
    private final long kAdvCampaignDuration  = 31 * kIntervalDate;

    private GarantActivity context = null;
    private int mAdvLinkCount = 0;
    private boolean mAdvCompleted = false;
    /**
     * Holds the GMT millis of the last link open, or 0 if there is none; only onLink records a new
     * time, so closing or auto-hide never starts the one-day pause.
     */
    private long mLastShownDate = 0;
    /**
     * Showing needs this flag on; the hide timer, onLink and onClose clear it.
     */
    private boolean mShowAdv = false;
    private IAdvVisibilityHandler mAdvHandler = null;
    private Timer mHideTimer = null;
    private final long kHideAdvDelay = 60 * 1000;
    private int mPort;
    private String mHost;
    /**
     * The check flag makes showCondition start only one async host check per showAdv(true); the
     * availability flag gates the actual show.
     */
    private boolean mAdvHostWasCheckedOnce = false;
    private boolean mAdvHostAvailable = false;
    private long mAdvCampaignStartDate = Long.MAX_VALUE;

    private static AdvManager instance = null;
    private static final String TAG = AdvManager.class.getName();

    private static final String PREFS_NAME = "AdvPrefs";
    private static final String IS_ADV_COMPLETED = "advCompleted";
    private static final String ADV_LINK_COUNT = "advLinkCount";
    private static final String ADV_LAST_SHOWN_DATE = "advLastShownDate";
    private static final String ADV_INDEX = "advIndex";
    private static final String SESSION_FOR_INDEX = "sessionForIndex";
    private static final String ADV_CAMPAIGN_VERSION = "advCampaignVersion";

    /**
     * Each entry pairs (GIF, placeholder) drawable ids with the link opened on tap; ADV_INDEX
     * selects one entry.
     */
    private List<Tuple2<Tuple2<Integer, Integer>, String>> mAdvResourceList;

    public AdvManager() {
    }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static AdvManager getInstance() {
        if (instance == null) {
            instance = new AdvManager();
        }
        return instance;
    }

    /**
     * Call this before anything that uses context or the list; a failure is logged and leaves the
     * remaining fields unset.
     */
    public void init(GarantActivity context) {
        Log.d(TAG, "init");
        try {
            mAdvResourceList = new ArrayList<Tuple2<Tuple2<Integer, Integer>, String>>();
            mAdvResourceList.add(new Tuple2<>(new Tuple2<>(R.drawable.arseniy, R.drawable.arseniy_placeholder),
                                              "http://www.charity.example/children/child_one/?utm_source=app&utm_medium=banner&utm_campaign=campaign_one"));
            mAdvResourceList.add(new Tuple2<>(new Tuple2<>(R.drawable.liza, R.drawable.liza_placeholder),
                                              "http://www.charity.example/children/child_two/?utm_source=app&utm_medium=banner&utm_campaign=campaign_two"));
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.set(2017, 4, 4, 0, 0, 0);
            mAdvCampaignStartDate = cal.getTimeInMillis();
            this.context = context;
            mHost = context.getResources().getString(R.string.adv_host);
            mPort = context.getResources().getInteger(R.integer.adv_host_port);
            loadStoredAdvInfo();
        } catch (Exception ex) {
            Utils.LOG.e(getClass(), ex, ex.getMessage());
        }
    }

    /**
     * Clears the progress and rotation keys and fields, but keeps the campaign version.
     */
    private void reset(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(IS_ADV_COMPLETED);
        editor.remove(ADV_LINK_COUNT);
        editor.remove(ADV_LAST_SHOWN_DATE);
        editor.remove(ADV_INDEX);
        editor.remove(SESSION_FOR_INDEX);
        editor.commit();
        mAdvCompleted = false;
        mAdvLinkCount = 0;
        mLastShownDate = 0;
    }

    /**
     * Requires init. Example: with stored version 1 and resource version 2, state resets once and
     * 2 is stored; later calls do nothing. An absent stored version counts as 0.
     */
    public void checkAdvCampaignVersion(){
        int advCampaignVersion = context.getResources().getInteger(R.integer.adv_campaign_version);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int savedAdvCampaignVersion = settings.getInt(ADV_CAMPAIGN_VERSION, 0);
        if (advCampaignVersion > savedAdvCampaignVersion){
            reset();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(ADV_CAMPAIGN_VERSION, advCampaignVersion);
            editor.commit();
        }
    }

    public void installVisibilityHandler(IAdvVisibilityHandler handler){
        mAdvHandler = handler;
    }

    /**
     * Once the campaign is completed, the link count and last date are not restored.
     */
    public void loadStoredAdvInfo() {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            mAdvCompleted = settings.getBoolean(IS_ADV_COMPLETED, false);
            if (!mAdvCompleted) {
                mAdvLinkCount = settings.getInt(ADV_LINK_COUNT, 0);
                mLastShownDate= settings.getLong(ADV_LAST_SHOWN_DATE, 0);
            }
            Log.d(TAG, "Try to restore Adv info:completed flag <"+mAdvCompleted+
                    ">, link count <"+mAdvLinkCount+">, lastshowndate <"+mLastShownDate+">");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning showing on forgets the last host check, so the next showCondition checks again.
     */
    public void showAdv(boolean show){
        mShowAdv = show;
        if (mShowAdv){
            mAdvHostWasCheckedOnce = false;
            mAdvHostAvailable = false;
        }
    }

    /**
     * This call blocks, so it is only called from the background task. It needs a
     * connected-or-connecting network and a reachable host and port; any failure is logged and
     * returns false.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                if (HttpStatisticsClient.getHostAvailability(mHost, mPort)) {
                    result = true;
                } else {
                    throw new Exception("AdvManager: Host <"+mHost+"> doesn't available on port:" + mPort);
                }
            } else {
                throw new Exception("AdvManager: No Internet Connection!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Inside the window and more than a day after the last link, the first call starts the host
     * check and returns false. If the host answers, onPostExecute calls showAdvIfNeedImpl again
     * and this returns true. Example: after a link at T, calls before T plus 86,400,000 ms return
     * false. Once past the window's end, the campaign completes.
     */
    private boolean showCondition() {
        if (mAdvCompleted) {
            return false;
        }
        boolean resolt = false;
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        long currentTime = cal.getTimeInMillis();
        if (currentTime > mLastShownDate && currentTime > mAdvCampaignStartDate &&
            currentTime < mAdvCampaignStartDate + kAdvCampaignDuration) {
            if (currentTime - mLastShownDate > kIntervalDate){
                // the host is checked asynchronously once; on success showing is retried
                if (mAdvHostWasCheckedOnce == false){
                    mAdvHostWasCheckedOnce = true;
                    new AsyncTask<Void, Void, Void>(){
                        private boolean isNetworkAvailable = false;

                        @Override
                        protected Void doInBackground(Void... params) {
                            isNetworkAvailable = isNetworkAvailable();
                            Log.d(TAG, "AdvManager check host availability result:"+isNetworkAvailable);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // A failed check is not retried until showAdv(true) clears the check
                            // flag.
                            if (isNetworkAvailable) {
                                mAdvHostAvailable = true;
                                showAdvIfNeedImpl();
                            }
                        }
                    }.execute();
                } else {
                    resolt = true;
                }
            }
        } else if (currentTime >= mAdvCampaignStartDate + kAdvCampaignDuration){
            completeAdv();
        }
        return resolt;
    }

    /**
     * Starts the one-minute hide timer only if none is running, advances the rotation once per
     * session, and shows the banner through the handler, which showAdvIfNeedImpl has already
     * checked for null.
     */
    private void showAdvAndStartTimer(){
        try {
            SharedPreferences settings;
            int sessionForIndex;
            int advIndex;
            SharedPreferences.Editor editor;
            boolean bFirst =  false;
            if (mHideTimer == null) {
                bFirst = true;
                mHideTimer = new Timer();
                mHideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs off the UI thread, so the hide is posted to it; dropping
                        // the timer lets the next show start a new one.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mShowAdv = false;
                                if (mAdvHandler != null) {
                                    mAdvHandler.showAdv(false);
                                }
                                stopTimer();
                            }
                        });
                    }
                }, kHideAdvDelay);
            }
            settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sessionForIndex = settings.getInt(SESSION_FOR_INDEX, -1);
            int  cSession = SessionManager.getInstance().getSessionNum();
            // The default of -1 makes the first session advance. Example with two banners: stored
            // 0 becomes 1, and the next session wraps back to 0.
            if (cSession != sessionForIndex) {
                advIndex = settings.getInt(ADV_INDEX, 0);
                advIndex++;
                if (advIndex >= mAdvResourceList.size()) {
                    advIndex = 0;
                }
                editor = settings.edit();
                editor.putInt(ADV_INDEX, advIndex);
                editor.putInt(SESSION_FOR_INDEX, cSession);
                editor.commit();
            }
            mAdvHandler.showAdv(true);
            if (bFirst) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Events", "show_banner");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The conditions are checked in order, so showCondition, which may start the host check, runs
     * only when the handler and the flag allow a show.
     */
    private void showAdvIfNeedImpl(){
        if (mAdvHandler != null && mShowAdv && mAdvHandler.needToShow() && showCondition()) {
            if (mAdvHostAvailable) {
                showAdvAndStartTimer();
            }
        }
    }

    /**
     * A null handler is ignored, and the previous handler is kept.
     */
    public void showAdvIfNeed(IAdvVisibilityHandler handler){
        if (handler != null){
            mAdvHandler = handler;
            showAdvIfNeedImpl();
        }
    }

    /**
     * Reads the stored index on each call, so it follows the rotation done in
     * showAdvAndStartTimer.
     */
    public Tuple2<Integer, Integer> getAdvDrawable(){
        int currentIndex = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(ADV_INDEX, 0);
        return (currentIndex < mAdvResourceList.size()) ? mAdvResourceList.get(currentIndex).a() : null;
    }

    private void stopTimer(){
        if (mHideTimer != null){
            mHideTimer.cancel();
            mHideTimer = null;
        }
    }

    /**
     * The flag is persisted, so showCondition refuses every show until a newer campaign version
     * resets it.
     */
    private void completeAdv() {
        try {
            mAdvCompleted = true;
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(IS_ADV_COMPLETED, true);
            editor.commit();
            Log.d(TAG, "Adv was completed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the current link, stores the time and an incremented count, then stops showing and the
     * timer. Example: the first link gives count 1 and a one-day pause, and the second gives 2 and
     * completes the campaign. An out-of-range index does nothing.
     */
    public void onLink(){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        try {
            int currentIndex = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(ADV_INDEX, 0);
            if (currentIndex < mAdvResourceList.size()) {
                context.startOnlineVersion(mAdvResourceList.get(currentIndex).b());
                try {
                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("Events", "open_banner");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                mLastShownDate = cal.getTimeInMillis();
                settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = settings.edit();
                editor.putLong(ADV_LAST_SHOWN_DATE, mLastShownDate);
                editor.putInt(ADV_LINK_COUNT, ++mAdvLinkCount);
                editor.commit();
                mShowAdv = false;
                stopTimer();
                if (mAdvLinkCount > 1) {
                    completeAdv();
                }
            }
        } catch  (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closing completes the campaign at once, whatever the link count.
     */
    public void onClose(){
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Events", "close_banner");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mShowAdv = false;
        stopTimer();
        completeAdv();
    }
}
