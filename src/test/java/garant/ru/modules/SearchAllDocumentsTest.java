/*
 * Robolectric tests of searching all documents, from the books field and from the search tab.
 * search() types a query into the given field, fires the keyboard's search action and waits for
 * the results list; count() reads the results' count label and savedQueries() the queries stored
 * in the database. The tests check the hits, the highlight in an opened hit, back navigation,
 * rerunning and deleting stored queries, and how the results view recovers without a current
 * search object.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.htmlspanner.spans.HighLightSpan;
import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search over all documents: from the books field and the search tab to the results and a hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllDocumentsTest {

    private final Host host = new Host();
    private GarantActivity activity;

    @Before
    public void start() throws Exception {
        Host.device(true, 800000);
        activity = host.start(GarantActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private void search(String field, String query) throws Exception {
        EditText input = (EditText) host.find(field);
        input.setText(query);
        // Fires IME_ACTION_SEARCH on the field itself, as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.waitFor(30, () -> host.shown(R.id.lv_search_result)));
        host.turn(0.5);
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.tv_search_result_count)).getText().toString();
    }

    private List<String> savedQueries() {
        List<String> queries = new ArrayList<>();
        for (SearchResultObject s : DBManager.getInstance().getSearchesFromDB())
            queries.add(s.searchQuery);
        return queries;
    }

    @Test
    public void aWordInBothDocumentsListsTwoHitsAndOpensOneHighlighted() throws Exception {
        search("#menu_searchBooks", "договор");
        assertEquals("Найдено: 2", count());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_search_result)).getCount());
        assertTrue(host.texts(), host.texts().contains("Федеральный закон «Об электронных договорах»"));

        host.click("Федеральный закон «Об электронных договорах»");
        assertTrue(host.waitFor(30, () -> host.findOrNull("Договор, подписанный") != null));
        BookView book = (BookView) activity.findViewById(R.id.bookView);
        Spanned text = (Spanned) ((TextView) book.getChildAt(0)).getText();
        // A hit opened from the results has more than one highlighted span; the one flagged as
        // first to show covers "ДОГОВОРАХ", so the match ignores case and takes longer word forms.
        HighLightSpan[] hits = text.getSpans(0, text.length(), HighLightSpan.class);
        assertTrue(hits.length > 1);
        HighLightSpan first = null;
        for (HighLightSpan h : hits)
            if (h.isFirstToShow())
                first = h;
        assertEquals("ДОГОВОРАХ", text.subSequence(text.getSpanStart(first), text.getSpanEnd(first)).toString());

        host.back();
        assertTrue(host.shown(R.id.lv_search_result));
        host.back();
        assertTrue(host.shown(R.id.booksListView));
        // Back twice leads through the results to the books list, and the query is stored once.
        assertEquals(List.of("договор"), savedQueries());
    }

    @Test
    public void theSearchTabStoresQueriesRerunsOneAndDeletesOneByItsContextMenu() throws Exception {
        host.click("#search_btn");
        search("#search_query_edittext", "подпись");
        assertEquals("Найдено: 1", count());
        assertTrue(host.texts(), host.texts().contains(
                "[search_row_desc] Глава 1. Общие положения (Федеральный закон «Об электронных договорах»)"));
        host.back();
        assertTrue(host.shown(R.id.lv_search));
        search("#search_query_edittext", "самолет");
        assertEquals("Ничего не найдено", count());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_search_result)).getCount());
        host.back();
        // Stored queries come back newest first, and a search without hits is stored too.
        assertEquals(List.of("самолет", "подпись"), savedQueries());

        // Tapping a stored query reruns it, shown by the results' query label taking that text.
        host.click("подпись");
        assertTrue(host.waitFor(30, () -> "подпись".equals(
                ((TextView) activity.findViewById(R.id.tv_search_result_query)).getText().toString())));
        assertEquals("Найдено: 1", count());
        host.back();

        ListView list = (ListView) activity.findViewById(R.id.lv_search);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu for the row at position 1 and picks its first item, "Удалить",
        // which deletes that row from both the database and the list.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1));
        assertEquals("Удалить", menu.getItem(0).getTitle().toString());
        assertEquals(1002, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        host.turn(0.3);
        assertEquals(List.of("подпись"), savedQueries());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutASearchObjectTheResultsViewRerunsTheNewestStoredSearch() throws Exception {
        search("#menu_searchBooks", "оферта");
        host.back();
        // With no current search object, opening the results view must rerun the newest stored
        // search and set the object again.
        GarantActivity.curHistory.searchObject = null;
        activity.changeView(GarantActivity.CURRENT_VIEW.SEARCH_RESULT, false);
        assertTrue(host.waitFor(30, () -> GarantActivity.curHistory.searchObject != null));
        host.turn(0.5);
        assertEquals("Найдено: 1", count());
        assertTrue(host.texts(), host.texts().contains("Статья 4. Оферта и акцепт"));
        host.back();
        assertTrue(host.shown(R.id.booksListView));
        // Back from that view leads to the books list, with no results screen left in between.
        assertNull(host.findOrNull("Результаты поиска"));
    }
}
