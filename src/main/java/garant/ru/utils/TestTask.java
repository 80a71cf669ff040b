/*
 * Runs one of a few fixed database or native search calls off the main thread, picked by the first
 * argument, and logs when it finishes.
 */
package garant.ru.utils;

import android.os.AsyncTask;

import garant.ru.NativeLib;
import garant.ru.manager.DBManager;

import utils.reznic.net.Utils;

public class TestTask extends AsyncTask <Integer, Void, String>{

    @Override
    protected String doInBackground(Integer... query) {
        // Only the first argument is read; values other than 0 to 4 match no case and the task
        // just returns.
        switch (query[0]) {
            case 0:
                DBManager.getInstance().getDocWithoutINNER_TEXT(51593741319798784L);
                Utils.LOG.d(getClass(), " getDocWithoutINNER_TEXT finish...");
                break;
            case 1:
                DBManager.getInstance().getDocByKey(51593741319798784L);
                Utils.LOG.d(getClass(), " getDocByKey             finish...");
                break;
            case 2:
                DBManager.getInstance().loadChildByParent(51593741319798784L);
                Utils.LOG.d(getClass(), " loadChildByParent       finish...");
                break;
            case 3:
                NativeLib.FtsSearch(DBManager.DB_PATH, "законодательство");
                Utils.LOG.d(getClass(), " FtsSearch               finish...");
                break;
            // Case 4 makes no call and only writes its log line.
            case 4:

                Utils.LOG.d(getClass(), " FtsQuickOffsets         finish...");
                break;
        }
        // The calls' results are dropped, so the task's result is always null.
        return null;
    }
}
