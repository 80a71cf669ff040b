/*
 * Tests the document install that runs on the first start and the stores it leaves behind. Most
 * tests start GarantActivity through Host and then query the DocumentUpdater, DocumentManager and
 * DBManager singletons directly. One test builds the older SQLite tables by hand before DBManager
 * reads them. Node keys put the document number in the high 32 bits and the node number in the low
 * 32, as the shifts and masks in these tests show; for example (100001L << 32) | 9 is node 9 of
 * document 100001.
 */
package garant.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.manager.DBManager;
import garant.ru.manager.DocumentManager;
import garant.ru.manager.DocumentUpdater;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtDocument;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import launch.Host;

import lib.garant.ru.R;

import org.apache.commons.io.FileUtils;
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
        // The list has three rows, one for each document the install put in place.
        assertEquals(3, list.getAdapter().getCount());
        String texts = host.texts();
        // Titles are sorted, so the Кодекс row comes before the Федеральный закон row in the shown
        // text.
        assertTrue(texts, texts.indexOf("Кодекс о договорах и обязательствах") < texts.indexOf("Федеральный закон"));
        assertEquals(DocumentUpdater.DocumentStatus.ACTUAL, DocumentUpdater.getInstance().getDocumentStatus(100001));
        // The install also built the search index of document 100002 under garant.ru/DocumentsBin
        // on the device storage.
        assertTrue(Host.STORAGE.toPath().resolve("garant.ru/DocumentsBin/100002/100002SEARCHIDX/data.mdb").toFile().exists());
        assertFalse(((TextView) a.findViewById(R.id.onlineupdate_status_view)).getText().toString().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void titlesEqualButForCaseKeepTheirInstalledOrder() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        List<Integer> ids = new ArrayList<>(DocumentUpdater.getInstance().getDocsList());
        String[] titles = {"Б", "а", "А"};
        Field header = EvhtDocument.class.getDeclaredField("mHeaderData");
        header.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            EvhtDocument d = DocumentManager.getInstance().docByKey((long) ids.get(i));
            // Each document's title is read once before its cached header entry "Name" is replaced
            // by reflection.
            d.title();
            ((Map<Object, Object>) header.get(d)).put("Name", titles[i]);
        }
        a.InitMainPageItems();
        List<Long> order = new ArrayList<>();
        for (DocumentState d : a.dataManager.parents)
            order.add(d.getDocId());
        // The titles Б, а and А go to ids 0, 1 and 2. The expected order is ids 1, 2, 0 (а, А, Б):
        // а and А are equal but for case, so they keep their installed order, and Б sorts last.
        assertEquals(List.of((long) ids.get(1), (long) ids.get(2), (long) ids.get(0)), order);
    }

    @Test
    public void restartOfTheSameVersionSkipsTheInstallAndListsTheDocuments() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // The second start must still list three documents.
        GarantActivity a = host.restart(GarantActivity.class);
        assertEquals(3, ((ListView) a.findViewById(R.id.booksListView)).getAdapter().getCount());
        Application app = (Application) RuntimeEnvironment.getApplication();
        // No service was started on the restart, so the install did not run again.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void preparedDocumentAnswersNodeIndexCaptionsAndVisibleNodes() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        EvhtDocument doc = DocumentManager.getInstance().docByKey(100001L);
        long article5 = (100001L << 32) | 9;
        assertTrue(doc.checkNode(article5));
        // Node 99 is not in document 100001, so checkNode rejects it.
        assertFalse(doc.checkNode((100001L << 32) | 99));
        assertEquals("Статья 5. Исполнение договора", doc.loadByKey(article5).title().trim());
        ArrayList<Long> visible = new ArrayList<>();
        // Masking with 0xFFFFFFFF keeps only the low 32 bits, the node number, of each visible
        // node's rowID.
        for (DocumentState node : doc.allVisibleNodesInDocument())
            visible.add(node.rowID & 0xFFFFFFFFL);
        assertEquals(Arrays.asList(2L, 3L, 5L, 6L, 7L, 8L, 9L), visible);   // node 10 is hidden
    }

    @Test
    public void prepareStepsReportTheStepThatFailed() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        File dir = new File(Host.STORAGE, "prepare");
        // Each pair names the file suffix to corrupt and the result expected from prepareDocument.
        // A broken .evhtd gives -1, a broken .evht gives -2 and a broken .idx gives -3, so the
        // code tells which step failed.
        String[][] broken = {{".evhtd", "-1"}, {".evht", "-2"}, {".idx", "-3"}};
        for (String[] b : broken) {
            // A fresh copy of the document is made each round, so only one file is broken at a
            // time.
            FileUtils.deleteDirectory(dir);
            FileUtils.copyDirectory(new File("src/main/docs/100001"), new File(dir, "100001"));
            FileUtils.writeStringToFile(new File(dir, "100001/100001" + b[0]), "broken", "UTF-8");
            assertEquals(Long.parseLong(b[1]),
                    DocumentUpdater.getInstance().prepareDocument(dir.getPath(), "100001", null));
        }
    }

    @Test
    public void installResultsShowTheirDialogs() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        // Each result string opens its own dialog: "installerror:unzip" the install error and
        // "copyerror" the copy error.
        a.showViewFromResult("installerror:unzip");
        host.turn(0.3);
        assertTrue(host.texts().contains("Ошибка установки документов"));
        a.showViewFromResult("copyerror");
        host.turn(0.3);
        assertTrue(host.texts().contains("Ошибка копирования документов"));
    }

    @Test
    public void noFreeSpaceShowsTheDiskFullDialog() throws Exception {
        // The test named for no free space passes 10 as the second device argument where the other
        // tests pass 800000.
        Host.device(true, 10);
        host.controller = org.robolectric.Robolectric.buildActivity(GarantActivity.class).setup();
        host.turn(0.5);
        // The disk-full dialog is only awaited after the permissions the activity asked for are
        // granted.
        host.grantAskedPermissions();
        assertTrue(host.waitFor(30, () -> host.findOrNull("Недостаточно места") != null));
    }

    @Test
    public void oldBookmarksMoveToTheNewDocumentNumbersOncePerDbVersion() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DBManager db = DBManager.getInstance();
        // Version 0 leaves the bookmark move pending. updateLocalStoredInformation(1) moves the
        // document-1 bookmark to document 100001 and stores version 1.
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
        // The database is already at version 1, so the second call leaves the re-added old
        // bookmark as it is. That gives two bookmarks: the moved one and the unmoved copy.
        DocumentUpdater.getInstance().updateLocalStoredInformation(1);
        assertEquals(2, db.getBookmarksFromDB().size());
    }

    @Test
    public void theLegacyDocumentDbAnswersLimitsTheRootNodeDanglingLinksAndTwoThreads() throws Exception {
        Host.device(true, 800000);
        DBManager db = DBManager.getInstance();
        long root = 1L << 32;
        // The older tables are created by hand at DBManager's own path; each ROWID is set
        // explicitly so the keys match root, root | 1 and root | 2.
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH, null);
        sql.execSQL("CREATE TABLE TableDocumentState(ZKParent INTEGER, ZShortDescription TEXT, ZTitle TEXT, ZHasText INTEGER,"
                + " ZCreationDate INTEGER, ZChangeDate INTEGER, ZIndex INTEGER, ZNodeType INTEGER, ZFormat INTEGER)");
        sql.execSQL("CREATE TABLE TableContentLinkState(ZLinksList TEXT)");
        String node = "INSERT INTO TableDocumentState(ROWID, ZKParent, ZShortDescription, ZTitle, ZIndex, ZFormat) VALUES (?, ?, ?, ?, ?, 0)";
        sql.execSQL(node, new Object[] {root, 0, "", "Кодекс", 0});   // the root has no short description
        sql.execSQL(node, new Object[] {root | 1, root, "Ст. 1", "Статья 1", 1});
        sql.execSQL(node, new Object[] {root | 2, root, "Ст. 2", "Статья 2", 2});
        // a link to a node the database does not have, and one to Статья 2
        sql.execSQL("INSERT INTO TableContentLinkState(ROWID, ZLinksList) VALUES (?, ?)",
                new Object[] {root | 1, "entity://" + (root | 9) + "|entity://" + (root | 2)});
        sql.close();

        // The root has two children but the result holds one, so the second argument caps the
        // count.
        assertEquals(1, db.loadChildByParent(root, 1).size());
        assertEquals(1, db.loadVisibleRootDoc(root, 1).size());
        // All three rows count as visible, the root among them even though its short description
        // is empty.
        assertEquals(3, db.loadAllVisibleNodesInDocument(db.getDocByKey(root)).size());
        // Of the two links stored for Статья 1, the one to node 9, which has no row, is dropped,
        // leaving only Статья 2.
        List<DocumentState> links = db.getMultiLinks(root | 1);
        assertEquals(1, links.size());
        assertEquals("Статья 2", links.get(0).title());

        // the rows-only walk and a node lookup on two threads at once both end
        Thread[] threads = {new Thread(() -> {
            for (int i = 0; i < 200; i++)
                db.loadChildByParentOnlyRowid(root, new HashSet<>());
        }), new Thread(() -> {
            for (int i = 0; i < 200; i++)
                db.getDocByKey(root | 1);
        })};
        // Daemon threads cannot keep the test JVM alive if one of them never ends.
        for (Thread t : threads) {
            t.setDaemon(true);
            t.start();
        }
        for (Thread t : threads)
            t.join(30000);
        // Each join waits at most 30 seconds, so a deadlock or an endless loop between the two
        // threads fails this assertion instead of hanging the test.
        assertFalse(threads[0].isAlive() || threads[1].isAlive());
    }
}
