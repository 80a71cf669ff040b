/*
 * Shows a two-button alert and remembers in the app's preferences whether the user took the offer;
 * callers ask needToShow before showAlert. Both buttons queue an "alertWithId:response" user
 * record for the statistics service on a separate thread. Only the positive button writes the
 * accepted flag, so after "Позже", or after the alert is dismissed with back, needToShow stays
 * true. A back dismissal runs neither listener, so it sends no answer.
 */
package garant.ru.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import garant.ru.GarantActivity;
import garant.ru.manager.StatisticsManager;

import java.util.ArrayList;

import lib.garant.ru.R;

/**
 * Offers the free internet version of the documents. "Сейчас" opens the site and ends the offer
 * for good; "Позже" only closes the alert. The answer is queued for the statistics service.
 */
public class FreeAccessAlert {

    private static final String PREFS_NAME = "FreeAccessAlertPrefs";
    private static final String ACCEPTED = "accepted";
    private static final String ALERT_ID = "freeAccess";

    private final GarantActivity activity;

    public FreeAccessAlert(GarantActivity activity) {
        this.activity = activity;
    }

    /**
     * On a fresh install the key is missing, so the default false makes the alert show.
     */
    public boolean needToShow() {
        return !prefs().getBoolean(ACCEPTED, false);
    }

    public void showAlert() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.internet_version)
                .setMessage(R.string.free_access_message)
                .setCancelable(true)
                .setPositiveButton(Const.dateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the site is opened, so the offer is over even
                        // if starting the online version fails.
                        prefs().edit().putBoolean(ACCEPTED, true).commit();
                        sendAnswer("now");
                        activity.startOnlineVersion(activity.getString(R.string.site));
                    }
                })
                .setNegativeButton(Const.dateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAnswer("later");
                    }
                })
                .show();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return activity.getSharedPreferences(PREFS_NAME, 0);
    }

    /** Off the UI thread: StatisticsManager holds its lock during a network round trip. */
    private void sendAnswer(final String answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The record's values are the alert id then the answer, for example {"freeAccess",
                // "now"}.
                ArrayList<String> params = new ArrayList<String>();
                params.add(ALERT_ID);
                params.add(answer);
                StatisticsManager.getInstance().putUserDataToSend("alertWithId:response", params);
            }
        }).start();
    }
}
