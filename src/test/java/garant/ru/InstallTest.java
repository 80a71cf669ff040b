package garant.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.manager.DBManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.object.BookmarkObject;

import launch.Host;

import lib.garant.ru.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    @Test
    public void firstStartInstallsBundledDocumentsAndShowsThemSortedByTitle() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        ListView list = (ListView) a.findViewById(R.id.booksListView);
        assertEquals(2, list.getAdapter().getCount());
        String texts = host.texts();
        assertTrue(texts, texts.indexOf("Кодекс о договорах и обязательствах") < texts.indexOf("Федеральный закон"));
        assertEquals(DocumentUpdater.DocumentStatus.ACTUAL, DocumentUpdater.getInstance().getDocumentStatus(100001));
        assertTrue(Host.STORAGE.toPath().resolve("garant.ru/DocumentsBin/100002/100002SEARCHIDX/data.mdb").toFile().exists());
        assertFalse(((TextView) a.findViewById(R.id.onlineupdate_status_view)).getText().toString().isEmpty());
    }

    @Test
    public void restartOfTheSameVersionSkipsTheInstall() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        host.controller.pause().stop().destroy();
        Host.newProcess();
        Host second = new Host();
        second.controller = org.robolectric.Robolectric.buildActivity(GarantActivity.class).setup();
        second.turn(1);
        assertTrue(second.shown(R.id.booksListView));
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void noFreeSpaceShowsTheDiskFullDialog() throws Exception {
        Host.device(true, 10);
        host.controller = org.robolectric.Robolectric.buildActivity(GarantActivity.class).setup();
        host.turn(0.5);
        host.grantAskedPermissions();
        assertTrue(host.waitFor(30, () -> host.findOrNull("Недостаточно места") != null));
    }

    @Test
    public void oldBookmarksMoveToTheNewDocumentNumbersOncePerDbVersion() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DBManager db = DBManager.getInstance();
        db.setDBVersion(0);
        BookmarkObject old = new BookmarkObject();
        old.rowID = (1L << 32) | 9;   // document 1 in the old numbering, now 100001
        old.title = "Статья";
        old.paragraf = Long.toString(old.rowID);
        old.paragrafOffset = "0.0";
        db.addBookmarkToDB(old);
        DocumentUpdater.getInstance().updateLocalStoredInformation(1);
        BookmarkObject moved = db.getBookmarksFromDB().get(0);
        assertEquals(100001L, moved.rowID >> 32);
        assertNotNull(moved.paragraf);
        assertEquals(1, db.getDBVersion());
        db.addBookmarkToDB(old);
        DocumentUpdater.getInstance().updateLocalStoredInformation(1);
        assertEquals(2, db.getBookmarksFromDB().size());
    }
}
