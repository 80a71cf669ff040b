/*
 * Checks when SessionManager counts a new session: on the first resume of a process and on a
 * resume after a pause of more than 30 minutes. The handler records each number passed to
 * newSessionStartAfterCount, and ShadowSystemClock moves time forward between onPause and
 * onResume. After Host.newProcess() a fresh manager must load the stored count of 2 and start
 * session 3 on its first resume.
 */
package garant.ru.manager;

import static org.junit.Assert.assertEquals;

import garant.ru.GarantActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launch.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Each session number reported to the handler, in order.
     */
    private final List<Integer> started = new ArrayList<Integer>();
    private final SessionManager.INewSessionHandler handler = new SessionManager.INewSessionHandler() {
        @Override
        public void newSessionStartAfterCount(int num) {
            started.add(num);
        }
    };

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    @Test
    public void aSessionStartsOnTheFirstResumeAndAfterAPauseOverHalfAnHour() throws Exception {
        // The activity is only built, not created; it is used as the context passed to init.
        GarantActivity activity = Robolectric.buildActivity(GarantActivity.class).get();
        SessionManager sessions = SessionManager.getInstance();
        sessions.init(activity);
        sessions.onResume(handler);
        // A second resume without a pause in between starts no session.
        sessions.onResume(handler);
        sessions.onPause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        // A pause of exactly 30 minutes is not enough, so the list still holds only 1.
        sessions.onResume(handler);
        assertEquals(List.of(1), started);

        sessions.onPause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // 31 minutes is over the limit, so session 2 starts.
        sessions.onResume(handler);
        assertEquals(List.of(1, 2), started);

        // a new process goes on from the stored count
        Host.newProcess();
        SessionManager.getInstance().init(activity);
        assertEquals(2, SessionManager.getInstance().getSessionNum());
        SessionManager.getInstance().onResume(handler);
        assertEquals(List.of(1, 2, 3), started);
    }
}
