/*
 * Runs the app through a scripted session and records it instead of checking results. run prepares
 * a fresh device, starts the given activity through Host, takes a first screenshot and feeds each
 * non-empty step to step. step splits off the argument after the first colon, performs the action
 * through Host or directly on the activity, and turns the loopers for a second. It then calls
 * shot, which renders the topmost window to a numbered PNG and prints the screen's texts, the
 * latest toast and any VIEW intent started. longclick and menu share the contextMenu field, so a
 * menu step needs an earlier longclick.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import garant.ru.GarantActivity;

import gartaro.ru.GartaRoActivity;
import gartaro.ru.StudentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: starts the activity under Robolectric and does only what a device and its
 * user do (mounted storage with free space, permissions granted when asked, started services run,
 * loopers turned), then follows the steps given in -Dsteps (";"-separated), saving a screenshot of
 * each screen in target/screens and printing the texts on it.
 *
 * Steps: click:TEXT | click:#id | longclick:TEXT | menu:TEXT (context menu item) | type:#id=TEXT |
 * search:#id (IME search action) | back | pause (pause and resume) | restart (a new process, same
 * storage) | wait:SECONDS (the clock runs on) | scroll:N (the document text by N screens, up when
 * negative) | shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final Host host = new Host();
    /**
     * Holds the menu built by the last longclick step, for later menu steps.
     */
    private android.view.ContextMenu contextMenu;
    /**
     * Numbers screenshots in order, two digits wide so the files sort, as in 00-start.png.
     */
    private int shotNumber = 0;
    private Class<? extends GarantActivity> activityClass;

    @Test
    public void garant() throws Exception {
        run(GarantActivity.class);
    }

    /**
     * The same script runs against the second activity, with StudentApplication as the
     * application.
     */
    @Test
    @Config(application = StudentApplication.class)
    public void gartaro() throws Exception {
        run(GartaRoActivity.class);
    }

    private void run(Class<? extends GarantActivity> activityClass) throws Exception {
        this.activityClass = activityClass;
        Host.device(true, 800000);
        host.start(activityClass);
        shot("start");
        // With no property the split yields one empty step, which the check below skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty())
                step(step.trim());
        }
    }

    private void step(String step) throws Exception {
        System.out.println("== step " + step);
        // Everything after the first colon is the argument, so a later colon stays in it; steps
        // without a colon get an empty argument.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) {
            host.click(arg);
        } else if (step.startsWith("longclick:")) {
            // The system's part of a long press on a list row: build the context menu and let
            // the activity fill it.
            View row = host.find(arg);
            // Climbs from the matched view to the row directly under the list; a view outside any
            // list throws here.
            while (!(row.getParent() instanceof AdapterView))
                row = (View) row.getParent();
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            // A menu builder like the one the system creates on a long press; the activity's own
            // handler fills it.
            contextMenu = new com.android.internal.view.menu.ContextMenuBuilder(host.activity());
            host.activity().onCreateContextMenu(contextMenu, list,
                    new AdapterView.AdapterContextMenuInfo(row, pos, list.getItemIdAtPosition(pos)));
            for (int i = 0; i < contextMenu.size(); i++)
                System.out.println("context menu: " + contextMenu.getItem(i).getTitle());
        } else if (step.startsWith("menu:")) {
            // Every item whose title contains the argument is selected, not only the first;
            // without an earlier longclick contextMenu is null and this throws.
            for (int i = 0; i < contextMenu.size(); i++)
                if (contextMenu.getItem(i).getTitle().toString().contains(arg))
                    host.activity().onContextItemSelected(contextMenu.getItem(i));
        } else if (step.startsWith("type:")) {
            // Splits only at the first equals sign, so the typed text may itself contain one.
            String[] kv = arg.split("=", 2);
            ((EditText) host.find(kv[0])).setText(kv[1]);
        } else if (step.startsWith("search:")) {
            ((EditText) host.find(arg)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else if (step.equals("back")) {
            host.back();
        } else if (step.equals("pause")) {
            host.pauseResume();
        } else if (step.equals("restart")) {
            host.restart(activityClass);
        } else if (step.startsWith("scroll:")) {
            BookView view = (BookView) host.find("#bookView");
            int n = Integer.parseInt(arg);
            for (int i = 0; i < Math.abs(n); i++) {
                host.waitFor(20, () -> view.getState() == BookView.STATE.VIEW);
                // Each pass scrolls one full view height, with the sign setting the direction:
                // scroll:-2 moves up two screens, waiting for each page to settle first.
                view.scrollBy(0, Integer.signum(n) * view.getHeight());
                host.turn(0.3);
            }
            host.waitFor(20, () -> view.getState() == BookView.STATE.VIEW);
        } else if (step.startsWith("wait:")) {
            long end = System.currentTimeMillis() + Long.parseLong(arg) * 1000;
            while (System.currentTimeMillis() < end) {
                // Each pass moves the looper's clock 500 ms ahead while only about 100 ms of real
                // time passes, so delayed tasks fire within the waited seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                host.turn(0.1);
            }
        }
        // Lets posted work and services finish before the screen is recorded.
        host.turn(1);
        // Runs of characters other than letters and digits become one underscore, so
        // click:#books_btn names the file click_books_btn.
        shot(step.replaceAll("[^\\p{L}0-9]+", "_"));
    }

    private void shot(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        List<View> roots = host.roots();
        // The last root is the topmost dialog, or the activity window when no dialog shows.
        View top = roots.get(roots.size() - 1);
        File file = new File(dir, String.format("%02d-%s.png", shotNumber++, name));
        // A view with no size gets no image, but its texts are still printed.
        if (top.getWidth() > 0 && top.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new Canvas(bitmap));
            try (FileOutputStream os = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        String toast = ShadowToast.getLatestToast() != null ? "  toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "";
        // getNextStartedActivity consumes the intent, so each started activity is reported once.
        android.content.Intent started = shadowOf(host.activity()).getNextStartedActivity();
        String browser = started != null && android.content.Intent.ACTION_VIEW.equals(started.getAction())
                ? "  browser opened: " + started.getDataString() + "\n" : "";
        System.out.println("== screen " + file + " (requested orientation " + host.activity().getRequestedOrientation()
                + ")\n" + host.texts() + toast + browser);
    }
}
