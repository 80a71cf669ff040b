/*
 * Collects app-usage statistics in memory, persists them to SharedPreferences and sends them
 * through HttpStatisticsClient. One shared instance keeps a queue of pending packs, whose last
 * element is normally the current session pack, and a representation pack holding every field
 * value captured so far, so fillStartData adds only fields that changed. The expected order is
 * init with a Context, then startApp, which prepares a session pack and launches the background
 * tasks. sendRequestInfoCycle uploads the queue and keeps the install and session ids the server
 * returns, and stopApp pauses the shared ThreadControl and schedules the stop signal, which stamps
 * an end time and tries a final upload. The methods that build or send packs synchronize on the
 * manager itself, while the load done by init runs unlocked.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import garant.ru.tasks.PrepareStatPacksTask;
import garant.ru.tasks.StatisticTask;
import garant.ru.tasks.StopSignalTask;
import garant.ru.utils.ThreadControl;
import garant.ru.utils.openUdid.OpenUDID_manager;
import garant.ru.web.HttpStatisticsClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.nightwhistler.pageturner.PlatformUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.reznic.net.Utils;

public class StatisticsManager {
    /**
     * Lazily created shared instance returned by getInstance; all statistics state lives on it.
     */
    private static StatisticsManager instance;

    private static final String TAG = StatisticsManager.class.getName();
    /**
     * Preference file holding the install id and the two serialized packs, under the keys below.
     */
    private static final String PREFS_NAME = "StatisticsPrefs";
    private static final String APP_INSTALL_ID = "AppInstallId";
    private static final String REPRESENTATION_PACK_NAME = "RepresentationPack";
    private static final String UNSENDED_PACKS_NAME = "UnsendedPacks";
    /**
     * Static task created at most once by startApp; StopRegInfoTask cancels it, but nothing here
     * resets it to null, so after cancellation startApp does not start another.
     */
    private static StatisticTask statisticsTask = null;
    /**
     * Static ThreadControl shared with the tasks through getTreadControl; startApp resumes it and
     * stopApp pauses it.
     */
    private static ThreadControl tControl = new ThreadControl();

    private Context context = null;
    /**
     * Pack filled for the running session; prepareSessionPack appends this same map to
     * mUnsendedPacks, so changes made through this reference also change the queued entry.
     */
    private Map<String, Object> mCurrentSessionPack = new HashMap<String, Object>();
    /**
     * Union of every field captured so far, persisted between runs; fillStartData compares against
     * it to put only new or changed device fields into the session pack, and its emptiness marks a
     * first, full report.
     */
    private Map<String, Object> mRepresentationPack = new HashMap<String, Object>();
    /**
     * Queue of packs not yet acknowledged by the server, persisted by storeStoredPacks and cleared
     * only after an ok response or replaced by a resend answer.
     */
    private ArrayList<Map<String, Object>> mUnsendedPacks = new ArrayList<Map<String, Object>>();

    /**
     * Install id received from the server in sendRequestInfoCycle; null until a response carries
     * appInst.
     */
    private String mAppInstallId = null;
    /**
     * Session id from the same response; sendStopSignal parses it as a base-10 long and clears it
     * after the stop upload attempt.
     */
    private String mSessionId = null;
    /**
     * Guards startApp and stopApp so a repeated call without the opposite call does nothing.
     */
    private boolean isActive = false;

    public static StatisticsManager getInstance() {
        if (instance == null) {
            Log.d(TAG, "CREATE NEW StatisticsManager");
            instance = new StatisticsManager();
        }
        return instance;
    }

    /**
     * Must run before any method that reads context; it keeps the Context and replaces the
     * in-memory packs with the persisted ones, and a failure is only logged.
     */
    public void init(Context context) {
        Log.d(TAG, "init");
        try {
            this.context = context;
            loadStoredPacks();
        } catch (Exception e) {
            Utils.LOG.e(getClass(), e, e.getMessage());
        }
    }

    public ThreadControl getTreadControl() {
        return tControl;
    }

    public String getAppInstallId() {
        return mAppInstallId;
    }

    /**
     * Reads the id last saved to preferences, which may come from an earlier run, whereas
     * getAppInstallId holds only an id received in this process; needs init to have set the
     * context.
     */
    public String getUnverifyedAppInstallId() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(APP_INSTALL_ID, null);
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Below Lollipop, asks Google Play Services to install or update the security provider used
     * for network connections; returns false if that throws, and true otherwise, including always
     * on newer versions.
     */
    private boolean patchNetworkConnection() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(context.getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                Log.d("SecurityException", "Google Play Services Repairable.");
                return false;
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e("SecurityException", "Google Play Services not available.");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Does its work only while inactive. A failed provider patch disables document updates, the
     * OpenUDID sync is started before fillStartData polls for it, and the session pack is prepared
     * under the lock before the background tasks start.
     */
    public void startApp() {
        try {
            if (!isActive) {
                isActive = true;
                Log.d(TAG, "startApp start async StatisticsTask!");
                boolean updateAvailable = patchNetworkConnection();
                DocumentUpdater.getInstance().updateDisabled.set(!updateAvailable);

                OpenUDID_manager.sync(context);
                synchronized (this) {
                    prepareSessionPack();
                }
                tControl.resume();

                PlatformUtil.executeTask(new PrepareStatPacksTask(this));
                // PrepareStatPacksTask runs on every start, while the StatisticTask is created
                // only when the static field is still null.
                if (statisticsTask == null) {
                    Log.d(TAG, "startApp CREATE NEW StatisticsTask!");
                    statisticsTask = new StatisticTask(this);
                    PlatformUtil.executeTask(statisticsTask);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the queue itself, not a copy, so callers that change the result change
     * mUnsendedPacks. Null means nothing to send: an empty queue or a single empty pack such as a
     * freshly prepared session pack; two packs, even both empty, are returned.
     */
    private ArrayList<Map<String, Object>> regDataToSend() {
        return mUnsendedPacks.size() <= 1 && (mUnsendedPacks.isEmpty() || mUnsendedPacks.get(0).isEmpty()) ? null : mUnsendedPacks;
    }

    /**
     * After an acknowledged upload, empties the queue, persists that, and starts a new session
     * pack so later data has a place to go.
     */
    private void regDataCompletelySended() {
        mUnsendedPacks.clear();
        storeStoredPacks();
        prepareSessionPack();
    }

    private void prepareSessionPack() {
        try {
            // Allocates only when the queue is empty or its last pack already holds data; if the
            // last pack is empty nothing changes, so repeated calls add at most one empty pack.
            if (mUnsendedPacks.isEmpty() || !mUnsendedPacks.get(mUnsendedPacks.size() - 1).isEmpty()) {
                Log.d(TAG, "Allocate new map for current session pack and appen to unsended:<" + mUnsendedPacks + ">");
                mCurrentSessionPack = new HashMap<String, Object>();
                mUnsendedPacks.add(mCurrentSessionPack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the pending queue while holding the lock, then reads the last response outside it.
     * Returns false when the server answers stop or newVersionRequired, and true otherwise,
     * including when nothing is queued, no response arrives or parsing fails.
     */
    public boolean sendRequestInfoCycle() {
        JSONObject responceObject = null;
        synchronized (this) {
            ArrayList<Map<String, Object>> regDataToSend = regDataToSend();
            if (regDataToSend == null) {
                return true;
            }
            Log.d(TAG, "Try to send reg data");
            boolean reTry = false;
            do {
                reTry = false;
                JSONObject responce = new HttpStatisticsClient(context, "AGAppRegistrationService").sendSyncRequest("reg:", regDataToSend);

                // No response leaves the queue intact for a later attempt.
                if (responce == null) return true;
                responceObject = responce;
                try {
                    if (responceObject.has("ok") && Boolean.parseBoolean(responceObject.getString("ok"))) {
                        Log.d(TAG, "Responce code ok:" + responceObject.getString("ok"));
                        regDataCompletelySended();
                    } else {
                        if (responceObject.has("resend") && Boolean.parseBoolean(responceObject.getString("resend"))) {
                            Log.d(TAG, "Receive RESEND responce:" + responceObject.getString("resend"));
                            // Because regDataToSend is mUnsendedPacks, a resend answer replaces
                            // the whole pending queue with the representation pack alone, and the
                            // request is repeated with it.
                            regDataToSend.clear();
                            regDataToSend.add(mRepresentationPack);
                            reTry = true;
                        }
                        // A stop flag returns false even when resend was also set, so no retry
                        // happens.
                        if (responceObject.has("stop") && Boolean.parseBoolean(responceObject.getString("stop"))) {
                            Log.d(TAG, "Receive STOP responce:" + responceObject.getString("stop"));
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    // A parse error ends the loop, since reTry is reset at the top of each pass,
                    // and the last response is still examined below.
                    e.printStackTrace();
                }
            } while (reTry);
        }


        try {
            // responceObject is non-null here because a null response returned earlier.
            // newVersionRequired wins; otherwise an appInst value sets the install id, reads the
            // session id (a missing session key throws and is logged) and saves the install id to
            // preferences.
            if (responceObject.has("newVersionRequired") && Boolean.parseBoolean(responceObject.getString("newVersionRequired"))) {
                Log.d(TAG, "Receive NEW_VERSION_REQUARED responce:" + responceObject.getString("newVersionRequired"));
                return false;
            } else if (responceObject.has("appInst")) {
                mAppInstallId = responceObject.getString("appInst");
                if (mAppInstallId != null) {
                    mSessionId = responceObject.getString("session");

                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(APP_INSTALL_ID, mAppInstallId);
                    editor.commit();
                }
            }
            Log.d(TAG, "AppInstId: " + mAppInstallId + " " + "sessionID " + mSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stamps the current session pack with the end time and, when known, the session id, persists
     * it, and sends the queue once if both ids are known; only an ok answer clears the queue.
     */
    public void sendStopSignal() {
        try {
            synchronized (this) {
                Log.d("stopApp", "stopApp try to get current time");
                long stopTime = getGetTimeSimceReferenceDateMac();
                Log.d("stopApp", "stopApp try to set END current time to mCurrentSessionPack");
                mCurrentSessionPack.put("end", stopTime);
                if (mSessionId != null) {
                    // A non-numeric session id throws here; the outer catch logs it and skips the
                    // store, the upload and the clearing of mSessionId.
                    long session = Long.parseLong(mSessionId, 10);
                    mCurrentSessionPack.put("session", session);
                }
                Log.d("stopApp", "stopApp storeStoredPacks");
                // Persisted before the network call so the end stamp is kept even when the upload
                // fails.
                storeStoredPacks();
                Log.d("stopApp", "stopApp try send request");
                if (mAppInstallId != null && mSessionId != null) {
                    HttpStatisticsClient httpClient = new HttpStatisticsClient(context, "GAppRegistrationService");
                    ArrayList<Map<String, Object>> regDataToSend = regDataToSend();
                    JSONObject responceObject = null;
                    JSONObject responce = httpClient.sendSyncRequest("reg:", regDataToSend);
                    if (responce != null) {
                        responceObject = responce;
                        try {
                            if (responceObject.has("ok") && Boolean.parseBoolean(responceObject.getString("ok"))) {
                                Log.d(TAG, "Responce code ok:" + responceObject.getString("ok"));
                                regDataCompletelySended();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mSessionId = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Pauses the shared ThreadControl and hands this manager to a StopSignalTask; the isActive
     * flag makes a second call before startApp do nothing.
     */
    public void stopApp() {
        Log.d(TAG, "stopApp");
        try {
            if (isActive) {
                tControl.pause();
                isActive = false;
                PlatformUtil.executeTask(new StopSignalTask(this));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Needs startApp to have created the task first; the field stays set after cancel.
     */
    public void StopRegInfoTask() {
        Log.d(TAG, "Try to stop statistics task");
        statisticsTask.cancel(true);
    }

    /**
     * Left-pads the id with zeros to 32 characters and splits the first 32 into 8-4-4-4-12 groups
     * joined by hyphens; characters past 32 are dropped. For example abc becomes 29 zeros plus
     * abc, giving 00000000-0000-0000-0000-000000000abc; null returns null.
     */
    public String getFormatedUdid(String udid) {
        if (udid == null)
            return null;
        StringBuilder sb = new StringBuilder();
        char[] array = new char[32 - Math.min(32, udid.length())];

        Arrays.fill(array, '0');
        sb.insert(0, new String(array));
        sb.append(udid);

        udid = sb.toString();
        sb.setLength(0);
        // Always true after the padding above, so every non-null input is grouped.
        if (udid.length() >= 32) {
            sb.append(udid.substring(0, 8));
            sb.append("-");
            sb.append(udid.substring(8, 12));
            sb.append("-");
            sb.append(udid.substring(12, 16));
            sb.append("-");
            sb.append(udid.substring(16, 20));
            sb.append("-");
            sb.append(udid.substring(20, 32));
            udid = sb.toString();
        }
        return udid;
    }

    //  alerts Id's list sended from service
    public void putUserDataToSend(String key, ArrayList<String> params) {
        // The parameter list is wrapped as one JSON array inside another under
        // alertWithId:response and queued as its own pack after the session pack, then persisted
        // at once; a JSON error is logged and the pack is still queued.
        synchronized (this) {
            JSONArray jParamsList = new JSONArray();
            JSONArray jParams = new JSONArray(params);
            JSONObject alertData = new JSONObject();
            try {
                jParamsList.put(jParams);
                alertData.put("alertWithId:response", jParamsList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, Object> userData = new HashMap<String, Object>();
            userData.put("userData", alertData);
            mUnsendedPacks.add(userData);
            storeStoredPacks();
        }
    }

    /**
     * Fills the current session pack with the start time and device facts, merges it into the
     * representation pack and persists both; returns null when init has not set a context.
     */
    public Map<String, Object> fillStartData() {
        synchronized (this) {
            if (context == null)
                return null;
            // An empty representation pack means nothing was recorded yet, so the pack is marked
            // full; after the merge below it is no longer empty.
            if (mRepresentationPack.isEmpty()) {
                mCurrentSessionPack.put("full", true);
            }

            long time = getGetTimeSimceReferenceDateMac();
            mCurrentSessionPack.put("start", time);

            String packageName = context.getApplicationContext().getPackageName();
            // Each device field is added only when missing from the representation pack or
            // different from its stored value, so unchanged fields are not resent.
            if (!mRepresentationPack.containsKey("bundleId") || !mRepresentationPack.get("bundleId").equals(packageName)) {
                mCurrentSessionPack.put("bundleId", packageName);
            }

            try {
                PackageInfo pinfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
                int versionCode = pinfo.versionCode;
                // The version code is compared and stored as a string so equals matches the string
                // restored from JSON; an Integer would never equal it.
                if (!mRepresentationPack.containsKey("appVer") || !mRepresentationPack.get("appVer").equals(Integer.toString(versionCode))) {
                    mCurrentSessionPack.put("appVer", Integer.toString(versionCode));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String devModel = manufacturer + " " + model;
            if (!mRepresentationPack.containsKey("devModel") || !mRepresentationPack.get("devModel").equals(devModel)) {
                mCurrentSessionPack.put("devModel", devModel);
            }
            // A fixed placeholder, so after the first report this field is not added again.
            String deviceUserName = "not available";
            if (!mRepresentationPack.containsKey("devName") || !mRepresentationPack.get("devName").equals(deviceUserName)) {
                mCurrentSessionPack.put("devName", deviceUserName);
            }
            String osVer = Integer.toString(Build.VERSION.SDK_INT);
            if (osVer != null && (!mRepresentationPack.containsKey("osVer") || !mRepresentationPack.get("osVer").equals(osVer))) {
                mCurrentSessionPack.put("osVer", osVer);
            }
            String osType = "Android";
            if (osType != null && (!mRepresentationPack.containsKey("osType") || !mRepresentationPack.get("osType").equals(osType))) {
                mCurrentSessionPack.put("osType", osType);
            }
            TimeZone tz = TimeZone.getDefault();
            String timeZone = tz.getID();
            if (timeZone != null && (!mRepresentationPack.containsKey("tz") || !mRepresentationPack.get("tz").equals(timeZone))) {
                mCurrentSessionPack.put("tz", timeZone);
            }

            String displayedLanguage = Locale.getDefault().getDisplayLanguage();
            if (displayedLanguage != null && (!mRepresentationPack.containsKey("lang") || !mRepresentationPack.get("lang").equals(displayedLanguage))) {
                mCurrentSessionPack.put("lang", displayedLanguage);
            }

            // Each pass sleeps 100 ms; count-- runs after the isInitialized check, so an already
            // initialized manager ends the loop at once. An interrupt is logged and polling goes
            // on.
            int count = 10;    //max 1 second waiting

            while (!OpenUDID_manager.isInitialized() && count-- > 0) {
                Log.d(TAG, "Wait for OpenUDID_manager initialization..");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String vndId;
            if (OpenUDID_manager.isInitialized()) {
                vndId = getFormatedUdid(OpenUDID_manager.getOpenUDID());
                Log.d(TAG, "OpenUDID_manager was successfully initialized: UDID" + vndId);
            } else {
                // Falls back to the platform ANDROID_ID when OpenUDID is still not ready; either
                // value is padded and grouped by getFormatedUdid.
                vndId = getFormatedUdid(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                Log.d(TAG, "OpenUDID_manager wasn't initialized: ANDROID_ID" + vndId);
            }

            if (vndId != null && (!mRepresentationPack.containsKey("vnd") || !mRepresentationPack.get("vnd").equals(vndId))) {
                mCurrentSessionPack.put("vnd", vndId);
            }

            // The same formatted id is reported under both vnd and oudid.
            String openUdid = vndId;
            if (openUdid != null && (!mRepresentationPack.containsKey("oudid") || !mRepresentationPack.get("oudid").equals(openUdid))) {
                mCurrentSessionPack.put("oudid", openUdid);
            }
            // Merging makes the representation pack reflect every field ever captured, including
            // start and full, which the checks above compare against next time.
            mRepresentationPack.putAll(mCurrentSessionPack);
            storeStoredPacks();
        }
        // Returned outside the lock; callers get the live pack that the queue also holds.
        return mCurrentSessionPack;
    }

    /**
     * Writes the representation pack as one JSON string and the queue as JSON objects joined by |,
     * both in a single commit; errors are only logged.
     */
    public void storeStoredPacks() {
        try {
            JSONObject jsonRepresentationPack = new JSONObject(mRepresentationPack);
            String serializedJsonRepresentationPack = jsonRepresentationPack.toString();

            Iterator<Map<String, Object>> iter = mUnsendedPacks.iterator();

            StringBuilder stringBuilder = new StringBuilder();
            String unsendedPaksSerialized;

            JSONObject jsonUnsendedPack;
            String serializedJsonUnsendedPack;

            while (iter.hasNext()) {
                Map<String, Object> currentMap = iter.next();
                jsonUnsendedPack = new JSONObject(currentMap);
                serializedJsonUnsendedPack = jsonUnsendedPack.toString();

                // The separator is added only between packs, so two packs give {..}|{..} and an
                // empty queue stores an empty string; loadStoredPacks splits on the same
                // character.
                stringBuilder.append(serializedJsonUnsendedPack).append(iter.hasNext() ? "|" : "");
            }

            unsendedPaksSerialized = stringBuilder.toString();

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Log.d(TAG, "Try to store REPRESENTATION_PACK:<" + serializedJsonRepresentationPack + ">");
            editor.putString(REPRESENTATION_PACK_NAME, serializedJsonRepresentationPack);
            Log.d(TAG, "Try to store UNSENDED_PACKS_NAME:<" + unsendedPaksSerialized + ">");
            editor.putString(UNSENDED_PACKS_NAME, unsendedPaksSerialized);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both packs before restoring, so a missing key leaves them empty; values come back as
     * JSON types, nested objects as JSONObject. A parse error stops the restore part way and is
     * only logged.
     */
    public void loadStoredPacks() {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String serializedJsonRepresentationPack = settings.getString(REPRESENTATION_PACK_NAME, null);
            Log.d(TAG, "Try to restore REPRESENTATION_PACK:<" + serializedJsonRepresentationPack + ">");
            mRepresentationPack.clear();
            if (serializedJsonRepresentationPack != null) {
                JSONObject jsonObject = new JSONObject(serializedJsonRepresentationPack);
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    mRepresentationPack.put(key, jsonObject.get(key));
                }
            }

            String unsendedPaksJsonSerialized = settings.getString(UNSENDED_PACKS_NAME, null);
            Log.d(TAG, "Try to restore UNSENDED_PACKS:<" + unsendedPaksJsonSerialized + ">");
            mUnsendedPacks.clear();
            if (unsendedPaksJsonSerialized != null) {
                String[] unsendedPacksList = unsendedPaksJsonSerialized.split("\\|");
                JSONObject jsonObject = null;
                Iterator<?> keys = null;
                String key = null;
                for (String unsendedpack : unsendedPacksList) {
                    // Skips the empty piece that splitting an empty stored queue produces.
                    if (unsendedpack.length() > 0) {
                        jsonObject = new JSONObject(unsendedpack);
                        keys = jsonObject.keys();
                        Map<String, Object> currentUnsendedPack = new HashMap<String, Object>();
                        while (keys.hasNext()) {
                            key = (String) keys.next();
                            currentUnsendedPack.put(key, jsonObject.get(key));
                        }
                        mUnsendedPacks.add(currentUnsendedPack);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whole seconds elapsed since a fixed reference moment at midnight GMT.
     */
    public long getGetTimeSimceReferenceDateMac() {
        GregorianCalendar referenceDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        long currentTime = referenceDate.getTimeInMillis();
        // set leaves the millisecond field at its current value, so it cancels out in the
        // subtraction and the difference is an exact multiple of 1000.
        referenceDate.set(2001, Calendar.JANUARY, 1, 0, 0, 0);
        long referenceTime = referenceDate.getTimeInMillis();
        // With equal millisecond parts the division is exact, for example 86,400,000 ms gives
        // 86400.
        return (long) ((currentTime - referenceTime) / 1000.0);
    }
}
