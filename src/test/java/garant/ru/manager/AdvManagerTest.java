/*
 * Opens the app, waits 16 seconds of main-looper time and taps the service button, then checks
 * that the advertising campaign is treated as over: the banner view is gone, AdvPrefs holds
 * advCompleted as true, and AdvManager's private mAdvHostWasCheckedOnce flag is still false, so
 * the advertising host was never queried.
 */
package garant.ru.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import garant.ru.GarantActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import launch.Host;

import lib.garant.ru.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvManagerTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    @Test
    public void onTodaysDateTheCampaignIsOverSoNoBannerShowsAndNoHostIsProbed() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.turn(0.5);
        host.click("#service_btn");

        assertEquals(View.GONE, a.findViewById(R.id.adv).getVisibility());
        assertTrue(a.getSharedPreferences("AdvPrefs", 0).getBoolean("advCompleted", false));
        // The flag is private, so reflection reads it from the singleton.
        Field probed = AdvManager.class.getDeclaredField("mAdvHostWasCheckedOnce");
        probed.setAccessible(true);
        assertFalse((Boolean) probed.get(AdvManager.getInstance()));
    }
}
