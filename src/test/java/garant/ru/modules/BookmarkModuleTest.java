/*
 * Checks bookmarks through the UI: adding one with the star on a paragraph, finding it in the
 * bookmarks tab, reopening the document at the stored paragraph and offset, removing it with a
 * second tap on the star, and deleting one from the tab's context menu. openArticle3() opens
 * document 100001 at Статья 3 through its contents; title() and place() read the current heading
 * and reading position, and star() the bookmark button whose selected state reflects the current
 * paragraph.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.object.BookmarkObject;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkModuleTest {

    private static final long ARTICLE_3 = 429501024567303L;   // 100001 «Статья 3. Форма договора»

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /** Opens 100001 from the books screen and jumps to its Статья 3 through the contents. */
    private GarantActivity openArticle3() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        host.click("Кодекс о договорах и обязательствах");
        host.click("#doc_view_contents_btn");
        host.click("Статья 3. Форма договора");
        // The reading position has two elements once the text is laid out, so waiting for both
        // keeps the later checks from reading a half-loaded page.
        assertTrue(host.waitFor(10, () -> title().startsWith("Статья 3") && place().size() == 2));
        return a;
    }

    private String title() {
        return ((TextView) host.activity().findViewById(R.id.doc_view_title_textview)).getText().toString();
    }

    /**
     * Element 0 is the paragraph's node id as a string and element 1 the Float offset inside it,
     * as the assertions below read them.
     */
    private ArrayList<Object> place() {
        return ((BookView) host.activity().findViewById(R.id.bookView)).getDivIdAndRelativeOffset(false);
    }

    private View star() {
        return host.activity().findViewById(R.id.doc_view_favorite_btn);
    }

    @Test
    public void bookmarkedParagraphIsListedInTheTabAndOpensThereAtItsOffset() throws Exception {
        openArticle3();
        ((BookView) host.activity().findViewById(R.id.bookView)).scrollBy(0, 40);
        host.turn(0.3);
        ArrayList<Object> marked = place();
        assertEquals(String.valueOf(ARTICLE_3), marked.get(0));
        assertTrue(marked.toString(), (Float) marked.get(1) > 0f);
        host.click("#doc_view_favorite_btn");
        host.back();
        host.click("#bookmark_btn");
        // Row texts are prefixed with the id of the view holding them, so this names the bookmark
        // title view.
        assertTrue(host.texts(), host.texts().contains("[tv_bookmark_title] Статья 3. Форма договора"));

        host.click("Статья 3. Форма договора");
        assertTrue(host.waitFor(10, () -> title().startsWith("Статья 3") && place().size() == 2));
        // Opening the bookmark must restore both the paragraph and the offset saved above.
        assertEquals(marked, place());
        assertTrue(star().isSelected());
        // The back button is labelled with the tab the document was opened from.
        assertEquals("Закладки", ((TextView) host.find("#doc_view_back_btn")).getText().toString());
        host.back();
        assertTrue(host.shown(R.id.lv_bookmarks));
        // Back goes to the bookmarks tab first, then to the books list.
        host.back();
        assertTrue(host.shown(R.id.booksListView));
    }

    @Test
    public void theStarAddsThenRemovesTheBookmarkOfTheSameParagraph() throws Exception {
        openArticle3();
        assertFalse(star().isSelected());
        host.click("#doc_view_favorite_btn");
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast());
        assertTrue(star().isSelected());
        List<BookmarkObject> stored = DBManager.getInstance().getBookmarksFromDB();
        assertEquals(1, stored.size());
        // The stored row id and paragraph are both the node id of Статья 3.
        assertEquals(ARTICLE_3, stored.get(0).rowID);
        assertEquals(String.valueOf(ARTICLE_3), stored.get(0).paragraf);

        // A second tap on the same paragraph removes its bookmark instead of adding another.
        host.click("#doc_view_favorite_btn");
        assertEquals("Закладка удалена", ShadowToast.getTextOfLatestToast());
        assertFalse(star().isSelected());
        assertTrue(DBManager.getInstance().getBookmarksFromDB().isEmpty());
    }

    /**
     * Builds a bookmark whose paragraph is the node id as text, with the offset given as a string.
     */
    private static BookmarkObject bookmark(long node, String title, String offset) {
        BookmarkObject b = new BookmarkObject(node, 0);
        b.title = title;
        b.paragraf = Long.toString(node);
        b.paragrafOffset = offset;
        return b;
    }

    @Test
    public void tabListsNewestFirstAndTheContextMenuDeletesOne() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        DBManager db = DBManager.getInstance();
        db.addBookmarkToDB(bookmark(429501024567301L, "Свобода договора", "0.25"));
        // The pause gives the second bookmark a later time, so it is listed first.
        Thread.sleep(5);
        db.addBookmarkToDB(bookmark(429505319534596L, "Основные понятия", "0.5"));
        host.click("#bookmark_btn");

        ListView list = (ListView) a.findViewById(R.id.lv_bookmarks);
        assertEquals(2, list.getAdapter().getCount());
        BookmarkObject newest = (BookmarkObject) list.getAdapter().getItem(0);
        assertEquals(429505319534596L, newest.rowID);
        assertEquals("429505319534596", newest.paragraf);
        assertEquals("0.5", newest.paragrafOffset);

        // The system's part of a long press: the context menu the activity fills, then the choice.
        View row = host.find("Свобода договора");
        while (row.getParent() != list)
            row = (View) row.getParent();
        int pos = list.getPositionForView(row);
        // The activity fills the menu itself, as on a long press.
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, pos, list.getItemIdAtPosition(pos)));
        assertEquals("Удалить", menu.getItem(0).getTitle().toString());
        assertTrue(a.onContextItemSelected(menu.getItem(0)));
        // Letting time pass lets the list refresh before it is counted.
        host.turn(0.3);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, host.findOrNull("Свобода договора"));
        List<BookmarkObject> stored = db.getBookmarksFromDB();
        assertEquals(1, stored.size());
        // Only the bookmark not chosen is left in the database.
        assertEquals(429505319534596L, stored.get(0).rowID);
    }
}
