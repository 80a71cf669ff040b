package garant.ru.tasks;

import android.os.AsyncTask;

import garant.ru.manager.StatisticsManager;

import utils.reznic.net.Utils;

/**
 * Sends the pending statistics packs for the whole life of the process: one round every few
 * seconds, waiting while the statistics are paused (the app is in the background). It ends when
 * the server says stop or a new version is required, or when the task is cancelled.
 */
public class StatisticTask extends AsyncTask<Void, Void, Void> {

    private static final long ROUND_PAUSE_MS = 5 * 1000;

    private final StatisticsManager manager;

    public StatisticTask(StatisticsManager manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            while (!isCancelled()) {
                manager.getTreadControl().waitIfPausedOrDisconnected();
                if (!manager.sendRequestInfoCycle()) {
                    Utils.LOG.d(getClass(), "statistics stopped by the server");
                    break;
                }
                Thread.sleep(ROUND_PAUSE_MS);
            }
        } catch (InterruptedException e) {
            Utils.LOG.d(getClass(), "statistics task interrupted");
        }
        return null;
    }
}
