package garant.ru.tasks;

import android.os.AsyncTask;

import garant.ru.manager.StatisticsManager;

/** Sends the end of the session off the UI thread. */
public class StopSignalTask extends AsyncTask<Void, Void, Void> {

    private final StatisticsManager manager;

    public StopSignalTask(StatisticsManager manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        manager.sendStopSignal();
        return null;
    }
}
