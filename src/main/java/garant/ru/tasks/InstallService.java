/*
 * Performs the version-triggered document unpack as an IntentService and reports the outcome by
 * broadcast. IntentService runs each intent on its worker thread one at a time. When the stored
 * "versionCode" differs from the package's, the service takes a partial wake lock, goes to the
 * foreground with a notification, unpacks, saves the new code, resets the updater timestamp and
 * fetches updated documents. On any path without an exception it then refreshes local stored
 * information with the bookmarks version code from the intent. Finally it clears CopyDBTask's
 * marker file, undoes the foreground state and wake lock only if the update started, and
 * broadcasts the result.
 */
package garant.ru.tasks;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import garant.ru.manager.DocumentUpdater;

public class InstallService extends IntentService {

    final String LOG_TAG = "InstallService";
    /**
     * Set in onCreate, which runs before onHandleIntent, so it is ready when intents are handled.
     */
    private Context mContext;
    /**
     * Extra key under which callers pass the bookmarks version code.
     */
    public static String kBookmarksVersionCodeExtra = "bookmarksVersionCodeExtra";

    public InstallService() {
        super("InstallService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate InstallService");
        mContext = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(LOG_TAG, "InstallService start");

        // Defaults to 0 when the sender did not set the extra.
        int bookmarksVersionCodeExtra = intent.getIntExtra(kBookmarksVersionCodeExtra, 0);

        PowerManager pm;
        PowerManager.WakeLock wakeLock;
        String error = null;
        // true, если сервис переведён в foreground и взят wakelock
        boolean updateStarted = false;

        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off; it is created per
        // intent but acquired only on the update path.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

        try {
                SharedPreferences prefs =
                        mContext.getSharedPreferences("APPVERINFO", Context.MODE_PRIVATE);
                int appVerCode = prefs.getInt("versionCode", 0);
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

                if (appVerCode != pInfo.versionCode) {
                    // это «обновление базы данных» или установка
                    updateStarted = true;
                    try {
                        wakeLock.acquire();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "InstallService couldn't acquire wakelock!");
                    }

                    Notification.Builder builderThread = new Notification.Builder(this).setContentTitle("Готовится База…");
                    Notification notificationThread;
                    // Notification.Builder.build() exists from API 16 (Jelly Bean); older releases
                    // use getNotification().
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notificationThread = builderThread.getNotification();
                    } else {
                        notificationThread = builderThread.build();
                    }
                    // Foreground state with notification id 777 lowers the chance the system kills
                    // the service during a long unpack.
                    startForeground(777, notificationThread);

                    Log.d(LOG_TAG, "Start unpackDocumentsFromBundle");
                    StringBuilder builderErrorMessage = new StringBuilder();
                    if(!DocumentUpdater.getInstance().unpackDocumentsFromBundle(builderErrorMessage, pInfo.versionCode)){
                        if (builderErrorMessage.toString().length() == 0) {
                            throw new Exception(builderErrorMessage.toString());
                        } else {
                            throw new Exception(builderErrorMessage.toString());
                        }
                    }

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("versionCode", pInfo.versionCode);
                    edit.commit();

                    // The "error" extra carries "updateSuccess" after a successful unpack, so
                    // receivers tell success by this value.
                    error = "updateSuccess";

                    // Runs only after a successful unpack and a saved version code.
                    DocumentUpdater.getInstance().resetTimestamp();
                    DocumentUpdater.getInstance().getUpdatedDocs();

                    Log.d(LOG_TAG, "Stop unpackDocumentsFromBundle");
                }

                // Also runs when the versions already match, passing the bookmarks code from the
                // intent.
                DocumentUpdater.getInstance().updateLocalStoredInformation(bookmarksVersionCodeExtra);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unpackDocumentsFromBundle()" + e.getLocalizedMessage());
            // A message-less exception leaves error null, so the broadcast then has no extra, as
            // in a run with no update.
            error = e.getMessage();
        } finally {
            Log.d(LOG_TAG, "deleteLock()");
            // Removes the marker file used by CopyDBTask on success and failure alike.
            CopyDBTask.deleteLock();
        }

        if (updateStarted)
        {
            // true also removes the notification shown by startForeground.
            stopForeground(true);

            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "InstallService couldn't release wakelock!");
            }
        }

        // посыл бродкаста о завершении
        Intent broadcastIntent = new Intent();
        // Receivers filter on this action string.
        broadcastIntent.setAction("garant.ru.tasks.installservice.message");
        if (error!=null) {
            broadcastIntent.putExtra("error",error);
        }


        // Sent as a normal system broadcast through the application context.
        getApplicationContext().sendBroadcast(broadcastIntent);
        Log.d(LOG_TAG, "InstallService end with error message:" + error);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy InstallService");
    }
}
