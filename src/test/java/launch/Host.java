package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garant.ru.GarantActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the device, the system and the user do for the app under Robolectric: mounted external
 * storage with free space, permissions granted when asked, started services run, loopers turned.
 */
public class Host {

    public static final File STORAGE = new File("target/device-storage").getAbsoluteFile();

    public ActivityController<? extends GarantActivity> controller;

    /** Mounted storage with the given free 4 KiB blocks; a fresh device has it empty. */
    public static void device(boolean fresh, int freeBlocks) throws Exception {
        if (fresh)
            FileUtils.deleteDirectory(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(STORAGE, freeBlocks + 1000, freeBlocks, freeBlocks);
    }

    /** The app's static state as a new process has it (called after each test). */
    public static void newProcess() throws Exception {
        for (String name : new String[] {"modules.CreationDispatcher", "manager.StatisticsManager",
                "manager.DBManager", "manager.DataManager", "manager.SettingsManager", "manager.AdvManager",
                "manager.SessionManager", "manager.DocumentUpdater", "manager.DocumentManager"}) {
            java.lang.reflect.Field f = Class.forName("garant.ru." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The statistics loop of the old process ends with it.
        java.lang.reflect.Field task = garant.ru.manager.StatisticsManager.class.getDeclaredField("statisticsTask");
        task.setAccessible(true);
        if (task.get(null) != null)
            ((android.os.AsyncTask<?, ?, ?>) task.get(null)).cancel(true);
        task.set(null, null);
        GarantActivity.instance = null;
        GarantActivity.curHistory = new garant.ru.object.CurrentViewHistory();
    }

    /**
     * The user leaves the app, the system ends its process, and the user starts it again: the
     * storage and preferences stay, the application is created anew, then the activity.
     */
    public GarantActivity restart(Class<? extends GarantActivity> cls) throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
        controller = Robolectric.buildActivity(cls).setup();
        turn(1);
        return activity();
    }

    /** Starts the activity as the launcher does and waits until the books screen shows. */
    public GarantActivity start(Class<? extends GarantActivity> cls) throws Exception {
        controller = Robolectric.buildActivity(cls).setup();
        turn(1);
        grantAskedPermissions();
        waitFor(60, () -> shown(lib.garant.ru.R.id.booksListView));
        return activity();
    }

    public GarantActivity activity() {
        return controller.get();
    }

    /** Runs the main looper, started services and background work for the given seconds. */
    public void turn(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public boolean waitFor(int seconds, Condition c) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.met()) {
            if (System.currentTimeMillis() > end)
                return false;
            turn(0.1);
        }
        return true;
    }

    /** A user accepting the permission request: grant what was asked and tell the activity. */
    public void grantAskedPermissions() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null)
            return;
        shadowOf((Application) activity().getApplicationContext()).grantPermissions(request.requestedPermissions);
        controller.pause();
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        controller.resume();
        turn(0.5);
    }

    /** Runs the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    public void startServices() throws Exception {
        Application app = (Application) activity().getApplicationContext();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    public boolean shown(int id) {
        View v = activity().findViewById(id);
        return v != null && v.isShown();
    }

    public void back() throws Exception {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        turn(0.3);
    }

    /** Pauses and resumes the activity (the user leaves the app and comes back). */
    public void pauseResume() throws Exception {
        controller.pause().stop();
        turn(0.2);
        controller.restart().resume();
        turn(0.5);
    }

    /** A tap: on a link in a text it follows the link; else it reaches the nearest view that handles clicks, or the list holding the row. */
    public void click(String what) throws Exception {
        View v = find(what);
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) v).getText();
            int at = text.toString().indexOf(what);
            android.text.style.ClickableSpan[] links = text.getSpans(at, at + what.length(), android.text.style.ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(v);
                turn(0.5);
                return;
            }
        }
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View
                && !(v.getParent() instanceof android.widget.AdapterView))
            v = (View) v.getParent();
        if (v.getParent() instanceof android.widget.AdapterView && !v.hasOnClickListeners()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        turn(0.5);
    }

    /** The activity's window and the dialogs showing over it, bottom first. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                roots.add(d.getWindow().getDecorView());
        return roots;
    }

    /** The topmost shown view whose id name is what after "#", or whose text contains what. */
    public View find(String what) {
        View v = findOrNull(what);
        if (v == null)
            throw new IllegalStateException("nothing on screen matches " + what);
        return v;
    }

    public View findOrNull(String what) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), what);
            if (v != null)
                return v;
        }
        return null;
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

    public static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** The texts shown on screen, one per line, with their view id names. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots())
            texts(root, out);
        return out.toString();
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
}
