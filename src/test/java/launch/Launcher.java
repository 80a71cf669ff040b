package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import garant.ru.GarantActivity;

import gartaro.ru.GartaRoActivity;
import gartaro.ru.StudentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: starts the activity under Robolectric and does only what a device and its
 * user do (mounted storage with free space, permissions granted when asked, started services run,
 * loopers turned), then follows the steps given in -Dsteps (";"-separated), saving a screenshot of
 * each screen in target/screens and printing the texts on it.
 *
 * Steps: click:TEXT | click:#id | longclick:TEXT | menu:TEXT (context menu item) | type:#id=TEXT |
 * search:#id (IME search action) | back | pause (pause and resume) | wait:SECONDS (the clock
 * runs on) | shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private ActivityController<? extends GarantActivity> controller;
    private int shotNumber = 0;
    private android.view.ContextMenu contextMenu;

    @Test
    public void garant() throws Exception {
        run(GarantActivity.class);
    }

    @Test
    @Config(application = StudentApplication.class)
    public void gartaro() throws Exception {
        run(GartaRoActivity.class);
    }

    private void run(Class<? extends GarantActivity> activityClass) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 800000, 800000);
        controller = Robolectric.buildActivity(activityClass).setup();
        turn(2);
        grantAskedPermissions();
        waitFor(60, () -> screenHas(lib.garant.ru.R.id.booksListView));
        shot("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty())
                step(step.trim());
        }
    }

    private void step(String step) throws Exception {
        System.out.println("== step " + step);
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) {
            find(arg).performClick();
        } else if (step.startsWith("longclick:")) {
            // The system's part of a long press on a list row: build the context menu and let
            // the activity fill it.
            View row = find(arg);
            while (!(row.getParent() instanceof AdapterView))
                row = (View) row.getParent();
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            contextMenu = new com.android.internal.view.menu.ContextMenuBuilder(activity());
            activity().onCreateContextMenu(contextMenu, list,
                    new AdapterView.AdapterContextMenuInfo(row, pos, list.getItemIdAtPosition(pos)));
            for (int i = 0; i < contextMenu.size(); i++)
                System.out.println("context menu: " + contextMenu.getItem(i).getTitle());
        } else if (step.startsWith("menu:")) {
            for (int i = 0; i < contextMenu.size(); i++)
                if (contextMenu.getItem(i).getTitle().toString().contains(arg))
                    activity().onContextItemSelected(contextMenu.getItem(i));
        } else if (step.startsWith("type:")) {
            String[] kv = arg.split("=", 2);
            ((EditText) find(kv[0])).setText(kv[1]);
        } else if (step.startsWith("search:")) {
            ((EditText) find(arg)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else if (step.equals("back")) {
            activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("pause")) {
            controller.pause().stop();
            turn(1);
            controller.start().resume();
        } else if (step.startsWith("wait:")) {
            long end = System.currentTimeMillis() + Long.parseLong(arg) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                startServices();
                Thread.sleep(100);
            }
        }
        turn(2);
        shot(step.replaceAll("[^\\p{L}0-9]+", "_"));
    }

    private GarantActivity activity() {
        return controller.get();
    }

    /** Runs the main looper, started services and background work for the given seconds. */
    private void turn(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Condition {
        boolean met();
    }

    private void waitFor(int seconds, Condition c) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.met() && System.currentTimeMillis() < end)
            turn(0.2);
    }

    /** A user accepting the permission request: grant what was asked and tell the activity. */
    private void grantAskedPermissions() throws Exception {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity())
                .getLastRequestedPermission();
        if (request == null)
            return;
        shadowOf((Application) activity().getApplicationContext()).grantPermissions(request.requestedPermissions);
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        turn(1);
    }

    /** Runs the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Application app = (Application) activity().getApplicationContext();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("starting service " + cls.getName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    private boolean screenHas(int id) {
        View v = activity().findViewById(id);
        return v != null && v.isShown();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                roots.add(d.getWindow().getDecorView());
        return roots;
    }

    private View find(String what) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), what);
            if (v != null)
                return v;
        }
        throw new IllegalStateException("nothing on screen matches " + what);
    }

    private View find(View v, String what) {
        if (!v.isShown())
            return null;
        if (what.startsWith("#")) {
            if (v.getId() > 0 && what.substring(1).equals(idName(v)))
                return v;
        } else if (v instanceof TextView && ((TextView) v).getText().toString().contains(what)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), what);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private void texts(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty())
                out.append("  [").append(idName(v)).append("] ").append(t.replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                texts(g.getChildAt(i), out);
        }
    }

    private void shot(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        List<View> roots = roots();
        StringBuilder out = new StringBuilder();
        for (View root : roots)
            texts(root, out);
        if (ShadowToast.getLatestToast() != null)
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        View top = roots.get(roots.size() - 1);
        File file = new File(dir, String.format("%02d-%s.png", shotNumber++, name));
        if (top.getWidth() > 0 && top.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new Canvas(bitmap));
            try (FileOutputStream os = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        System.out.println("== screen " + file + "\n" + out);
    }
}
