/*
 * Foreground service that downloads documents on a five-thread pool; each start intent names its
 * document by a numeric action string. DocumentUpdater is first asked to mark the document as
 * updating. If it refuses, the request is logged and dropped; otherwise statuses are saved and the
 * download is submitted. Half a second after each task ends, a main-thread callback removes it
 * from the task map and stops the service once every remaining task is done. Because START_STICKY
 * is returned, the system may restart the service with a null intent, which is logged and ignored.
 */
package garant.ru.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import garant.ru.manager.DocumentUpdater;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadService extends Service {
    String LOG_TAG = DownloadService.class.getName();
    private ThreadPoolExecutor mPool;
    private Handler  mHandler;

    Map<Integer, Future <?>> mTaskMap = new HashMap<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        // The cast depends on newFixedThreadPool returning a ThreadPoolExecutor.
        mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        // Created in onCreate on the main thread, so posted callbacks run on the main looper, the
        // same thread that fills mTaskMap.
        mHandler = new Handler();
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("test");

        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        // Runs in the foreground so the process keeps going during downloads; 777 is the
        // notification's id.
        startForeground(777, notification);

    }

    public void checkIsMain(String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(LOG_TAG, "main thread!" + tag);
        } else {
            Log.d(LOG_TAG, "Not main thread!" + tag);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        // the intent action carries the id of the document to download
        if (intent == null || intent.getAction() == null) {
            Log.e(LOG_TAG, "onStartCommand invalid srguments");
        } else {
            String action = intent.getAction();
            try {
                // A non-numeric action throws NumberFormatException, which is logged, and nothing
                // is downloaded.
                long docId = Long.parseLong(action);
                downloadDocument(docId);
            } catch(NumberFormatException e) {
                Log.e(LOG_TAG, "onStartCommand" + e.getLocalizedMessage());
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        mPool.shutdown();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    private void downloadDocument(final long docId) {

        // A false result means the document is already scheduled, so nothing is submitted.
        if (DocumentUpdater.getInstance().setUpdatedStatusIfNeed((int)docId)) {

            DocumentUpdater.getInstance().saveDocsStatuses();
            Future f = mPool.submit(new Runnable() {
                @Override
                public void run() {
                    // Download exceptions are caught so the cleanup callback below is still
                    // posted.
                    try {
                        DocumentUpdater.getInstance().downloadDocument(docId);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "downloadDocument" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // on the main thread: drop the finished task and stop once all tasks are done
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTaskMap.containsKey((int)docId)) {
                                mTaskMap.remove((int) docId);
                            }

                            // Stays true only if each remaining future reports done; an empty map
                            // also stops the service.
                            boolean stopSelf = true;
                            for (Map.Entry<Integer, Future<?>> entry : mTaskMap.entrySet()) {

                                stopSelf &= entry.getValue().isDone();
                            }

                            if (stopSelf) {
                                stopSelf();
                            }

                        }
                    }, 500);
                }
            });


            // The callback runs on the main thread, which is busy in this method until it returns,
            // so this put always happens before the callback removes the entry, even when the task
            // finishes at once.
            mTaskMap.put((int)docId, f);
        } else {
            Log.e(LOG_TAG, "downloadDocument " + docId + "already schedulled to updated");
        }
    }
}
