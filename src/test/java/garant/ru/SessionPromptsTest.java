/*
 * Counts app starts across new processes that share storage and checks which prompts each start
 * shows. session() starts or restarts the activity, lets 61 seconds of main-looper time pass,
 * records all text on screen, then dismisses every prompt. Six GarantActivity starts must show the
 * alert only at the fourth and the rating only at the sixth; two GartaRoActivity starts continue
 * the same count to 8 without the alert.
 */
package garant.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gartaro.ru.GartaRoActivity;

import java.time.Duration;

import launch.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionPromptsTest {

    private static final String ALERT = "Интернет-версия";
    private static final String RATING = "Оцените приложение";

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /** Starts the app again in a new process (same storage) and lets a minute and a bit pass. */
    private String session(Class<? extends GarantActivity> cls) throws Exception {
        // The first call starts the app; later calls restart it, so the session count keeps
        // growing from the stored value.
        if (host.controller == null) {
            host.start(cls);
        } else {
            host.restart(cls);
        }
        // Idling the main looper for 61 seconds runs any prompt posted with a delay of up to that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.turn(0.5);
        // The text is captured before the prompts are dismissed, so it includes them.
        String texts = host.texts();
        // the user puts the prompts off
        while (host.findOrNull("Позже") != null)
            host.click("Позже");
        return texts;
    }

    @Test
    public void theAlertComesAtTheFourthStartAndTheRatingAtTheSixthButNeverTheAlertInGartaRo() throws Exception {
        Host.device(true, 800000);
        for (int start = 1; start <= 6; start++) {
            String texts = session(GarantActivity.class);
            // Start 4 must show only the alert and start 6 only the rating; any other start
            // showing either fails with its number and screen text.
            assertEquals("start " + start + "\n" + texts, start == 4, texts.contains(ALERT));
            assertEquals("start " + start + "\n" + texts, start == 6, texts.contains(RATING));
        }
        assertEquals(6, garant.ru.manager.SessionManager.getInstance().getSessionNum());
        session(GartaRoActivity.class);
        String texts = session(GartaRoActivity.class);
        // The GartaRo starts share the stored count: 6 + 2 = 8.
        assertEquals(8, garant.ru.manager.SessionManager.getInstance().getSessionNum());
        assertFalse(texts, texts.contains(ALERT));
        assertTrue(host.shown(lib.garant.ru.R.id.booksListView));
        assertTrue(texts, texts.contains("Кодекс о договорах и обязательствах"));
    }
}
