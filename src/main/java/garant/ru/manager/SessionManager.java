package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import garant.ru.GarantActivity;

import utils.reznic.net.Utils;

/**
 * Counts the user's sessions. A session starts on the first resume of the process and on a resume
 * after a pause longer than SESSION_TIMEOUT; the count is kept in preferences.
 */
public class SessionManager {

    public interface INewSessionHandler {
        void newSessionStartAfterCount(int num);
    }

    /** A pause longer than this starts a new session (milliseconds). */
    public static final long SESSION_TIMEOUT = 30 * 60 * 1000;

    private static final String PREFS_NAME = "SessionPrefs";
    private static final String SESSION_NUM = "sessionNum";

    private static SessionManager instance = null;

    private SharedPreferences settings;
    private int sessionNum = 0;
    /** elapsedRealtime of the last pause; -1 while not paused. */
    private long pauseTime = -1;
    private boolean started = false;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void init(GarantActivity context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sessionNum = settings.getInt(SESSION_NUM, 0);
    }

    public void onResume(INewSessionHandler handler) {
        long now = SystemClock.elapsedRealtime();
        if (!started || (pauseTime >= 0 && now - pauseTime > SESSION_TIMEOUT)) {
            started = true;
            sessionNum++;
            if (settings != null) {
                settings.edit().putInt(SESSION_NUM, sessionNum).commit();
            }
            Utils.LOG.d(getClass(), "new session " + sessionNum);
            if (handler != null) {
                handler.newSessionStartAfterCount(sessionNum);
            }
        }
        pauseTime = -1;
    }

    public void onPause() {
        pauseTime = SystemClock.elapsedRealtime();
    }

    public int getSessionNum() {
        return sessionNum;
    }
}
