package garant.ru.tasks;

import android.os.AsyncTask;

import garant.ru.manager.StatisticsManager;

/**
 * Fills the session's start pack off the UI thread, since it may wait about a second for the
 * device id.
 */
public class PrepareStatPacksTask extends AsyncTask<Void, Void, Void> {

    private final StatisticsManager manager;

    public PrepareStatPacksTask(StatisticsManager manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        manager.fillStartData();
        return null;
    }
}
