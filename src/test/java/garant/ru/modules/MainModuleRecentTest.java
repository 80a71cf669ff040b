/*
 * Robolectric tests of the reading history: a document read shows in the books screen's history
 * tab and reopens at the place left, and the stored history keeps newest first, one row per node,
 * up to the recent size. The first test drives the app's screens, while the second writes history
 * rows straight through DBManager by way of read() and then reads them back both from the database
 * and from the history list.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.manager.SettingsManager;
import garant.ru.object.RecentObject;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainModuleRecentTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private String title() {
        // Title shown above the text of the open document.
        return ((TextView) host.activity().findViewById(R.id.doc_view_title_textview)).getText().toString();
    }

    private ArrayList<Object> place() {
        // Paragraph id and relative offset of the text on screen; the tests wait until it holds
        // both items.
        return ((BookView) host.activity().findViewById(R.id.bookView)).getDivIdAndRelativeOffset(false);
    }

    @Test
    public void documentReadIsListedInTheHistoryTabAndReopensWhereItWasLeft() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        host.click("Кодекс о договорах и обязательствах");
        host.click("#doc_view_contents_btn");
        host.click("Статья 3. Форма договора");
        // Waits for both the new title and a full two-item place, so the place is not read while
        // the document is still loading.
        assertTrue(host.waitFor(10, () -> title().startsWith("Статья 3") && place().size() == 2));
        ((BookView) host.activity().findViewById(R.id.bookView)).scrollBy(0, 40);
        host.turn(0.3);
        ArrayList<Object> left = place();
        host.back();

        host.click("#books_history_btn");
        assertTrue(host.shown(R.id.books_listview_recent));
        assertTrue(host.texts(), host.texts().contains(
                "[tv_recent] Статья 3. Форма договора Глава 2. Заключение договора Кодекс о договорах и обязательствах"));
        host.click("Статья 3. Форма договора");
        assertTrue(host.waitFor(10, () -> title().startsWith("Статья 3") && place().size() == 2));
        // Reopening from history restores both the paragraph and its offset exactly.
        assertEquals(left, place());
    }

    /**
     * Adds one history row for the node with offset "0.0", its rowID set to the node key, then
     * sleeps 5 ms.
     */
    private static void read(long node) throws Exception {
        RecentObject r = new RecentObject(Long.toString(node), "0.0");
        r.rowID = node;
        DBManager.getInstance().addRecentToDB(r);
        Thread.sleep(5);
    }

    @Test
    public void historyIsNewestFirstOncePerNodeAndLimitedByTheRecentSize() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        // With the recent size set to 2, only the two newest nodes are kept.
        SettingsManager.getInstance().setRecentSize(2);
        read(429501024567301L);
        read(429505319534596L);
        read(429501024567303L);
        read(429505319534596L);   // read again: moves to the top, no second row

        List<RecentObject> recent = DBManager.getInstance().getRecentFromDB();
        // Reads 301, 596, 303, 596 (by last digits) leave 596 on top, 303 second, and 301 dropped
        // by the size limit.
        assertEquals(2, recent.size());
        assertEquals(429505319534596L, recent.get(0).rowID);
        assertEquals(429501024567303L, recent.get(1).rowID);

        // The history tab is reached from the books menu, so the view is switched there first.
        a.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKS, true);
        host.click("#books_history_btn");
        ListView list = (ListView) a.findViewById(R.id.books_listview_recent);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((RecentObject) list.getAdapter().getItem(0)).title().startsWith("Статья 2. Основные понятия"));
    }
}
