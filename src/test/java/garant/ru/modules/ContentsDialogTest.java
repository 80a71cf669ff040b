/*
 * Robolectric tests of the contents dialog of an opened code: which headings it lists, where a tap
 * on one lands, folding a chapter, closing, and filtering by typed text under the search setting.
 * Each test first calls openCodeAndContents, which starts the app, opens the code, waits for its
 * text to settle and opens the dialog. rows() reads titles straight from the dialog's adapter, so
 * a closed dialog simply yields an empty list. typed() replaces the filter text and gives the app
 * time to react before reading rows().
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdanor.software.ContentAdapter;

import garant.ru.GarantActivity;
import garant.ru.manager.SettingsManager;
import garant.ru.object.DocumentState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launch.Host;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentsDialogTest {

    /**
     * Key of the code's first node, with the document number in the upper 32 bits; CODE + 7 is the
     * node of the same document with sub-number 7, the paragraph the tap on article 3 should land
     * on.
     */
    private static final long CODE = 100001L << 32;
    /**
     * Every heading the dialog should list for the code, in order; list equality checks the order
     * too.
     */
    private static final List<String> ALL = Arrays.asList("Глава 1. Общие положения", "Статья 1. Понятие договора",
            "Статья 2. Свобода договора", "Глава 2. Заключение договора", "Статья 3. Форма договора",
            "Статья 4. Оферта и акцепт", "Статья 5. Исполнение договора");

    private final Host host = new Host();
    private BookView bookView;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one.
        Host.newProcess();
    }

    private void openCodeAndContents() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        host.click("Кодекс о договорах и обязательствах");
        bookView = (BookView) host.find("#bookView");
        // The contents button is only tapped once the book view reports STATE.VIEW; asserting
        // waitFor's result makes a document that never settles fail here.
        assertTrue(host.waitFor(20, () -> bookView.getState() == BookView.STATE.VIEW));
        openContents();
    }

    private void openContents() throws Exception {
        host.click("#doc_view_contents_btn");
        // The wait is on at least one row, not just on the dialog, because an empty list means the
        // rows have not been filled yet.
        assertTrue(host.waitFor(20, () -> rows().size() > 0));
    }

    /** The titles of the rows of the contents dialog's list, top first. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // findOrNull gives null once the dialog is closed, and then an empty list is returned
        // instead of throwing.
        View list = host.findOrNull("#content_recyclerview");
        if (list != null) {
            ContentAdapter adapter = (ContentAdapter) ((RecyclerView) list).getAdapter();
            // Every adapter item is cast to DocumentState, so an item of another type would throw
            // ClassCastException.
            for (int i = 0; i < adapter.getItemCount(); i++)
                titles.add(((DocumentState) adapter.getItemAt(i)).title());
        }
        return titles;
    }

    private List<String> typed(String query) throws Exception {
        ((EditText) host.find("#content_edittext")).setText(query);
        // host.turn(0.5) gives the app time to apply the new filter before the rows are read.
        host.turn(0.5);
        return rows();
    }

    @Test
    public void theContentsListTheVisibleHeadingsAndATapOpensOneAtTheTop() throws Exception {
        openCodeAndContents();
        assertEquals(ALL, rows());   // «Информация об изменениях» is hidden from the contents
        host.click("Статья 3. Форма договора");
        // A tap on a row closes the dialog, so its list view is gone.
        assertNull(host.findOrNull("#content_recyclerview"));
        assertTrue(host.waitFor(20, () -> bookView.getState() == BookView.STATE.VIEW));
        host.turn(0.5);
        // The paragraph on screen is node CODE + 7 with a relative offset near 0, so the heading
        // sits at the top of the view.
        assertEquals(String.valueOf(CODE + 7), bookView.getDivIdAndRelativeOffset(false).get(0));
        assertEquals(0f, (Float) bookView.getDivIdAndRelativeOffset(false).get(1), 0.01f);
        assertEquals("Статья 3. Форма договора", ((TextView) host.find("#doc_view_title_textview")).getText().toString());
    }

    @Test
    public void theArrowFoldsAndUnfoldsAChapterAndCancelCloses() throws Exception {
        openCodeAndContents();
        host.click("#collapse_button");
        // One press of the arrow hides the two articles under chapter 1 while chapter 2 keeps its
        // articles; a second press brings back ALL.
        assertEquals(Arrays.asList("Глава 1. Общие положения", "Глава 2. Заключение договора", "Статья 3. Форма договора",
                "Статья 4. Оферта и акцепт", "Статья 5. Исполнение договора"), rows());
        host.click("#collapse_button");
        assertEquals(ALL, rows());
        host.click("Отмена");
        assertNull(host.findOrNull("#content_recyclerview"));
    }

    @Test
    public void typingFiltersTitlesAndDescriptionsAnywhereOrAtWordStartsPerTheSetting() throws Exception {
        openCodeAndContents();
        // By default a query matches anywhere inside a word, so "ферт" finds only "Оферта".
        assertEquals(Arrays.asList("Статья 4. Оферта и акцепт"), typed("ферт"));
        // Matching ignores case, and articles 3 to 5 also match although their titles lack the
        // word.
        assertEquals(Arrays.asList("Глава 2. Заключение договора", "Статья 3. Форма договора",
                "Статья 4. Оферта и акцепт", "Статья 5. Исполнение договора"), typed("ЗАКЛЮЧ"));
        // An empty query brings back every row.
        assertEquals(ALL, typed(""));
        host.click("Отмена");

        SettingsManager.getInstance().setSearchOptions(SettingsManager.SEARCH_IN_CONTENTS.WORD_START);
        openContents();
        // Under WORD_START the same "ферт" finds nothing, since it does not begin a word, while
        // "оферт" does.
        assertEquals(Arrays.asList(), typed("ферт"));
        assertEquals(Arrays.asList("Статья 4. Оферта и акцепт"), typed("оферт"));
    }
}
