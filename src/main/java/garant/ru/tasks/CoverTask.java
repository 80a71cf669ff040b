/*
 * Fills each DocumentState's normalBitmap in place on a worker thread and reports to one
 * responder: onCoverTaskStarted before the work, onCoverTaskUpdate with each loaded index during
 * it, then onCoverTaskFinished with the same list. The list given to execute is the one handed
 * back, so the indices in the update calls match its positions.
 */
package garant.ru.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ICoverResponder;
import garant.ru.object.DocumentState;

import java.io.InputStream;
import java.util.ArrayList;

import utils.reznic.net.Utils;

/**
 * Decodes each document's cover from bitmapPath into normalBitmap: a file path when tempPath is
 * set, otherwise an asset path. The responder hears of each cover by its place in the list.
 */
public class CoverTask extends AsyncTask<ArrayList<DocumentState>, Void, ArrayList<DocumentState>> {

    private final ICoverResponder responder;
    private final Context context;
    private final boolean tempPath;

    public CoverTask(ICoverResponder responder, Context context, boolean tempPath) {
        this.responder = responder;
        this.context = context;
        this.tempPath = tempPath;
    }

    @Override
    protected void onPreExecute() {
        responder.onCoverTaskStarted(GarantActivity.TASK.COVER);
    }

    @Override
    protected ArrayList<DocumentState> doInBackground(ArrayList<DocumentState>... params) {
        ArrayList<DocumentState> list = params[0];
        // isCancelled is checked before each document, so a cancel stops between covers; after a
        // cancel AsyncTask runs onCancelled instead of onPostExecute, so the responder gets no
        // finished call.
        for (int i = 0; i < list.size() && !isCancelled(); i++) {
            DocumentState doc = list.get(i);
            try {
                if (tempPath) {
                    doc.normalBitmap = BitmapFactory.decodeFile(doc.bitmapPath);
                } else {
                    InputStream in = context.getAssets().open(doc.bitmapPath);
                    doc.normalBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                // This call is made on the worker thread, not the UI thread, and only when no
                // exception was thrown for this document, so a failed index gets no update.
                responder.onCoverTaskUpdate(i);
            } catch (Exception e) {
                // The failure is logged and the loop goes on with the next document.
                Utils.LOG.e(getClass(), e, "cover not loaded: " + doc.bitmapPath);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<DocumentState> list) {
        responder.onCoverTaskFinished(list);
    }
}
