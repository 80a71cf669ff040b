/*
 * Drives the document screen's in-text search under Robolectric through the shared Host. Each test
 * opens the codex, either by tapping its title or by loading a node with openAt, then search types
 * a query and presses the search button, and step moves between hits. The helpers read the
 * BookView's first child text as a Spanned and inspect its HighLightSpan marks to see which hit is
 * shown first and how many are marked. The enabled state of the next and previous buttons tells
 * where in the hit sequence the screen is. Each test starts on a fresh device, and tearDown clears
 * the static managers so tests do not share state.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DataManager;
import garant.ru.manager.DocumentManager;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.htmlspanner.spans.HighLightSpan;
import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The document screen's search bar over «Кодекс о договорах и обязательствах» (100001). */
@RunWith(RobolectricTestRunner.class)
public class SearchInDocumentTest {

    /**
     * One Host per test instance; it holds the activity controller that every helper below reaches
     * through.
     */
    private final Host host = new Host();
    private GarantActivity activity;

    @Before
    public void start() throws Exception {
        // A fresh device deletes storage left by earlier tests, so the app sets itself up from
        // scratch.
        Host.device(true, 800000);
        activity = host.start(GarantActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the managers' singletons so the next test's activity builds them anew instead of
        // reusing this test's selected document and search state.
        Host.newProcess();
    }

    private BookView book() {
        return (BookView) activity.findViewById(R.id.bookView);
    }

    private Spanned text() {
        // The book view's first child is taken as the TextView holding the loaded text; the cast
        // fails if the layout puts something else there.
        return (Spanned) ((TextView) book().getChildAt(0)).getText();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void openAt(long node) throws Exception {
        // The document is selected in DataManager before the view change so that the document view
        // opens on this node.
        DataManager.getInstance().selectedDoc = DocumentManager.getInstance().loadByKey(node);
        activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
        // Waits up to 30 seconds for the book to finish laying out non-empty text; a false result
        // fails the test here rather than later on an empty page.
        assertTrue(host.waitFor(30, () -> book().getState() == BookView.STATE.VIEW && text().length() > 0));
    }

    /** Runs the query from the search bar and waits for the hit to show. */
    private void search(String query) throws Exception {
        // The standard bar's search button opens the search bar whose edit text is filled next.
        host.click("#doc_view_search_btn");
        ((EditText) host.find("#doc_view_search_edittext")).setText(query);
        // Clearing toasts first means any toast seen by the wait below comes from this search,
        // such as the nothing-found message.
        ShadowToast.reset();
        host.click("#doc_view_searchbar_search_btn");
        // Either outcome ends the wait: a toast when nothing is found, or the result bar with
        // loaded text when a hit is shown.
        assertTrue(host.waitFor(30, () -> ShadowToast.getLatestToast() != null || shownHit()));
    }

    private void step(String button) throws Exception {
        host.click(button);
        assertTrue(host.waitFor(30, this::shownHit));
    }

    /** The result bar is up and the text around the hit is loaded. */
    private boolean shownHit() {
        // All three must hold: the next button marks the result bar, VIEW state means layout is
        // done, and a hidden progress bar means no page is still loading.
        return host.shown(R.id.doc_view_search_next_btn) && book().getState() == BookView.STATE.VIEW
                && !host.shown(R.id.doc_view_progressBar);
    }

    /** The first-hit highlight with the text after it, or null when no hit is marked first. */
    private String firstHit() {
        Spanned t = text();
        // Only the span flagged first-to-show counts, and 12 characters after it are added to tell
        // hits apart. For example, a hit on «Оферта» yields «Оферта и акцепт…», clipped at the
        // text's end.
        for (HighLightSpan h : t.getSpans(0, t.length(), HighLightSpan.class))
            if (h.isFirstToShow())
                return t.subSequence(t.getSpanStart(h), Math.min(t.length(), t.getSpanEnd(h) + 12)).toString();
        return null;
    }

    private int highlights() {
        // Counts every highlight in the loaded text, not only those visible on screen.
        return text().getSpans(0, text().length(), HighLightSpan.class).length;
    }

    @Test
    public void aWordInSeveralParagraphsIsHighlightedAndSteppedThrough() throws Exception {
        host.click("Кодекс о договорах и обязательствах");
        assertTrue(host.waitFor(30, () -> host.findOrNull("Договор исполняется") != null));
        search("оферта");
        assertTrue(firstHit(), firstHit().startsWith("Оферта и акцепт"));
        // The highlight count need not match the number of steps: five are marked, yet one step
        // below already disables next.
        assertEquals(5, highlights());
        assertTrue(view(R.id.doc_view_search_next_btn).isEnabled());
        assertFalse(view(R.id.doc_view_search_prev_btn).isEnabled());

        step("#doc_view_search_next_btn");
        assertTrue(firstHit(), firstHit().startsWith("Оферта, принятая"));
        assertFalse(view(R.id.doc_view_search_next_btn).isEnabled());
        assertTrue(view(R.id.doc_view_search_prev_btn).isEnabled());

        step("#doc_view_search_prev_btn");
        assertTrue(firstHit(), firstHit().startsWith("Оферта и акцепт"));
        assertFalse(view(R.id.doc_view_search_prev_btn).isEnabled());
    }

    @Test
    public void theSearchStartsAtTheParagraphOnScreenAndCancelClearsIt() throws Exception {
        openAt(429501024567303L);   // Статья 3, after the hits of «договор» in Глава 1
        search("договор");
        // Both buttons are enabled at the first shown hit because matches also lie before the
        // paragraph the search started from.
        assertTrue(firstHit(), firstHit().startsWith("договора\n\nДоговор за"));
        assertTrue(view(R.id.doc_view_search_next_btn).isEnabled());
        assertTrue(view(R.id.doc_view_search_prev_btn).isEnabled());

        // Cancel removes every highlight and swaps the search bar back for the standard bar.
        host.click("#doc_view_search_cancel_btn");
        assertEquals(0, highlights());
        assertTrue(host.shown(R.id.doc_view_standart_bar));
        assertFalse(host.shown(R.id.doc_view_search_bar));
    }

    @Test
    public void aWordAbsentFromTheDocumentGivesTheNothingFoundToast() throws Exception {
        openAt(429501024567296L);
        search("подпись");
        assertEquals("Ничего не найдено", ShadowToast.getTextOfLatestToast());
        assertEquals(0, highlights());
        // After a miss the search bar stays open with its search button, so the query can be
        // edited.
        assertTrue(host.shown(R.id.doc_view_searchbar_search_btn));
    }
}
