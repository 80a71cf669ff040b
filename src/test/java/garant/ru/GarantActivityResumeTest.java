/*
 * Drives GarantActivity under Robolectric through the Host helper, which sets up the device,
 * starts the activity, clicks, waits and runs the pause and resume cycle. The main flow opens a
 * document from a bookmark written straight to the database, follows an in-text link, and compares
 * the reading position and back-button label before and after a pause and resume. The back button
 * is then used to check both levels of history: the document's own and the activity's view
 * history. The other tests check what the activity records or shows when there is no document or
 * no mounted storage.
 */
package garant.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import garant.ru.manager.DBManager;
import garant.ru.object.BookmarkObject;

import java.util.ArrayList;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarantActivityResumeTest {

    private static final long ARTICLE_2 = 429501024567301L;   // 100001 «Статья 2. Свобода договора»

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private String text(int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    private BookView bookView() {
        return (BookView) host.activity().findViewById(R.id.bookView);
    }

    @Test
    public void pauseInADocumentResumesAtTheSameParagraphWithItsBackHistory() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // Writing the bookmark directly gives the bookmarks tab exactly one entry to tap; paragraf
        // holds the paragraph key as decimal text and paragrafOffset "0.0" the top of it.
        BookmarkObject b = new BookmarkObject(ARTICLE_2, 0);
        b.title = "Статья 2. Свобода договора";
        b.paragraf = Long.toString(ARTICLE_2);
        b.paragrafOffset = "0.0";
        DBManager.getInstance().addBookmarkToDB(b);
        host.click("#bookmark_btn");
        host.click("Статья 2. Свобода договора");
        assertTrue(host.waitFor(10, () -> text(R.id.doc_view_title_textview).startsWith("Статья 2")));

        // The reader taps the link «статьей 5» (to Статья 5 of the same document).
        TextView textView = (TextView) bookView().getChildAt(0);
        Spanned shown = (Spanned) textView.getText();
        // The link is found among the shown text's URLSpans by its entity URL and clicked
        // directly, as a tap on it would.
        for (URLSpan link : shown.getSpans(0, shown.length(), URLSpan.class))
            if (link.getURL().equals("entity://429501024567305"))
                link.onClick(textView);
        // Done once the title has left Статья 2 and the BookView is back in its VIEW state, that
        // is, the linked article is shown.
        assertTrue(host.waitFor(10, () -> !text(R.id.doc_view_title_textview).startsWith("Статья 2")
                && bookView().getState() == BookView.STATE.VIEW));
        host.turn(0.3);
        // The div id and relative offset before the pause; the wait below passes only when the
        // resumed view reports the same list.
        ArrayList<Object> before = bookView().getDivIdAndRelativeOffset(false);
        String backLabel = text(R.id.doc_view_back_btn);
        // The label names the previous article, which shows the in-document history holds Статья
        // 2.
        assertEquals("Статья 2. ", backLabel);

        host.pauseResume();
        assertTrue(host.waitFor(10, () -> host.shown(R.id.bookView) && bookView().getState() == BookView.STATE.VIEW
                && bookView().getDivIdAndRelativeOffset(false).equals(before)));
        // An unchanged label after resume shows the in-document history survived the pause.
        assertEquals(backLabel, text(R.id.doc_view_back_btn));

        host.back();   // the in-document history: back to Статья 2
        assertTrue(host.waitFor(10, () -> text(R.id.doc_view_title_textview).startsWith("Статья 2")));
        // Element 0 of the position is the div id, the paragraph key as decimal text, so the
        // reader is back at the bookmarked paragraph.
        assertEquals(Long.toString(ARTICLE_2), bookView().getDivIdAndRelativeOffset(false).get(0));
        // With the in-document history now empty, the label names the activity's previous view.
        assertEquals("Закладки", text(R.id.doc_view_back_btn));
        host.back();   // the activity's view history: back to the bookmarks tab
        assertTrue(host.shown(R.id.lv_bookmarks));
    }

    @Test
    public void thePermissionRequestWithoutMountedStoragePausesWithoutACrash() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // setup() creates, starts and resumes the activity, then pause() runs; the test passes if
        // neither throws.
        Robolectric.buildActivity(GarantActivity.class).setup().pause();
    }

    @Test
    public void theDocumentViewWithoutADocumentIsRecordedAsTheBooksScreen() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        // With no selected document, a request for DOC_VIEW shows the books list and records
        // MENU_BOOKS as currentView instead of the document view.
        a.dataManager.selectedDoc = null;
        a.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
        assertTrue(host.shown(R.id.booksListView));
        assertEquals(GarantActivity.CURRENT_VIEW.MENU_BOOKS, a.currentView);
    }

    @Test
    public void pauseElsewhereResumesOnTheBooksScreen() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        host.click("#bookmark_btn");
        // The empty-bookmarks label confirms the bookmarks tab is shown before the pause.
        assertTrue(host.shown(R.id.tv_bookmarks_empty));
        host.pauseResume();
        // After resume the books screen is shown, not the bookmarks tab that was open before the
        // pause.
        assertTrue(host.waitFor(10, () -> host.shown(R.id.booksListView)));
        String texts = host.texts();
        assertTrue(texts, texts.contains("Кодекс о договорах и обязательствах")
                && texts.contains("Федеральный закон «Об электронных договорах»"));
    }
}
