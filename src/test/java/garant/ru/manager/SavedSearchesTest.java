/*
 * Stores search queries through DBManager and reads back the list the search tab shows. add()
 * gives each query the current time and sleeps so that times differ; saved() returns the stored
 * queries in the order getSearchesFromDB gives them. The tests check that a query differing only
 * in case is not stored twice and that the list size set in SettingsManager limits what is read.
 */
package garant.ru.manager;

import static org.junit.Assert.assertEquals;

import garant.ru.GarantActivity;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved searches list behind the search tab. */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest {

    private final Host host = new Host();
    private DBManager db;

    @Before
    public void start() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        db = DBManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private void add(String query) throws Exception {
        SearchResultObject s = new SearchResultObject();
        s.searchQuery = query;
        s.date = System.currentTimeMillis();
        db.addSearchToDB(s);
        Thread.sleep(5);   // distinct dates, newest first
    }

    /**
     * Keeps only the query text, in the order the database returns, so the assertions check both
     * content and order.
     */
    private List<String> saved() {
        List<String> queries = new ArrayList<>();
        for (SearchResultObject s : db.getSearchesFromDB())
            queries.add(s.searchQuery);
        return queries;
    }

    @Test
    public void aQueryDifferingOnlyByCaseIsNotStoredTwice() throws Exception {
        add("договор");
        add("ДОГОВОР");
        add("Подпись");
        // «ДОГОВОР» adds no second entry and the first spelling stays; «Подпись», stored last,
        // comes first.
        assertEquals(List.of("Подпись", "договор"), saved());
    }

    @Test
    public void theListShowsTheNewestQueriesUpToTheSetSize() throws Exception {
        SettingsManager.getInstance().setSearchListSize(2);
        add("договор");
        add("оферта");
        add("подпись");
        // With a size of 2 only the two newest of the three queries are listed.
        assertEquals(List.of("подпись", "оферта"), saved());
        SettingsManager.getInstance().setSearchListSize(25);
        // Raising the size shows «договор» again, so the limit applies when the list is read and
        // older rows are not deleted.
        assertEquals(List.of("подпись", "оферта", "договор"), saved());
    }
}
