/*
 * Robolectric tests of links inside the document text and of leaving for the web browser.
 * openCodeAt starts the app, opens the code and scrolls to a paragraph, and tap clicks and then
 * waits until the book view is hidden or settled. Checks read the paragraph on screen through
 * onScreen() and the back button's label, which names where back leads. Browser starts are seen
 * through Robolectric's record of started activities; start() clears that record, so
 * browserStarted only sees intents the test's own taps cause. For the browser, #button1 in the
 * confirmation is Android's positive dialog button and #button2 the negative one.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.DocumentState;
import garant.ru.utils.Const;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links in the document text and the way to the web (job 4). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static final String ASK = "Открыть ссылку в браузере?";
    /**
     * Node keys like the other tests' ones: CODE_ART2 and CODE_ART5 hold document number 100001 in
     * their upper 32 bits, and LAW_ART3 holds 100002.
     */
    private static final long CODE_ART2 = 429501024567301L;
    private static final long CODE_ART5 = 429501024567305L;
    private static final long LAW_ART3 = 429505319534598L;

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * Looked up again on every call, so it always reads the book view the activity shows right
     * now.
     */
    private BookView bookView() {
        return (BookView) host.activity().findViewById(R.id.bookView);
    }

    private long onScreen() {
        // The first item of getDivIdAndRelativeOffset is the id of the paragraph on screen as a
        // string; it is parsed to a long to compare with the node constants.
        return Long.parseLong((String) bookView().getDivIdAndRelativeOffset(false).get(0));
    }

    private String backLabel() {
        // The tests show the label cut to the first ten characters of the place back leads to,
        // such as "Кодекс о д" or "Статья 2. ".
        return ((Button) host.activity().findViewById(R.id.doc_view_back_btn)).getText().toString();
    }

    /** A tap on the text (a link in it, a document row, a button) and the document settling. */
    private void tap(String text) throws Exception {
        host.click(text);
        // The wait also passes when the book view is hidden, as when a tap opens a list or a
        // dialog instead of a document.
        assertTrue(host.waitFor(20, () -> !host.shown(R.id.bookView) || bookView().getState() == BookView.STATE.VIEW));
        host.turn(0.3);
    }

    /** A started app with the permission request it made already answered and forgotten. */
    private void start() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        shadowOf(host.activity()).clearNextStartedActivities();
    }

    /** Opens the code and scrolls its text to the paragraph holding the given words. */
    private void openCodeAt(String words) throws Exception {
        start();
        tap("Кодекс о договорах и обязательствах");
        TextView text = (TextView) bookView().getChildAt(0);
        Layout layout = text.getLayout();
        // Maps the character offset of the words to a layout line, then scrolls so that line's
        // top, plus the text's top padding, is at the top of the view.
        int line = layout.getLineForOffset(text.getText().toString().indexOf(words));
        bookView().scrollTo(0, layout.getLineTop(line) + text.getTotalPaddingTop());
        host.turn(0.3);
    }

    private Intent browserStarted() {
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        // Fails with a message when nothing was started; otherwise the intent must carry
        // ACTION_VIEW.
        assertNotNull("no browser started", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void linkToTheOtherDocumentOpensItAndBackReturnsToThePlace() throws Exception {
        openCodeAt("Статья 2. Свобода договора");
        assertEquals(CODE_ART2, onScreen());

        tap("Федеральным законом");
        // A link to the law replaces the code on screen with the law's article 3.
        assertEquals(LAW_ART3, onScreen());
        assertTrue(host.texts().contains("Договор, подписанный электронной подписью сторон"));
        assertEquals("Кодекс о д", backLabel());

        host.back();
        assertTrue(host.waitFor(20, () -> bookView().getState() == BookView.STATE.VIEW));
        host.turn(0.3);
        // Back returns to the same paragraph of the code, and the label falls back to the books
        // list, "Кодексы".
        assertEquals(CODE_ART2, onScreen());
        assertEquals("Кодексы", backLabel());
    }

    @Test
    public void backStepsThroughTheLinkHistoryThenLeavesToTheBooks() throws Exception {
        openCodeAt("Статья 2. Свобода договора");
        tap("статьей 5");
        // A link inside the same document is checked through getFileName, which holds the node key
        // of article 5.
        assertEquals(String.valueOf(CODE_ART5), bookView().getFileName());
        assertEquals("Статья 2. ", backLabel());   // the paragraph left, within the document

        tap("Федеральным законом");
        assertEquals(LAW_ART3, onScreen());
        assertEquals("Кодекс о д", backLabel());   // the document left

        tap("#doc_view_back_btn");
        // Back from the law lands somewhere in the code; only the document number in the upper 32
        // bits is checked, not the paragraph.
        assertEquals(100001L, onScreen() >> 32);
        assertEquals("Статья 2. ", backLabel());
        tap("#doc_view_back_btn");
        assertEquals(CODE_ART2, onScreen());
        assertEquals("Кодексы", backLabel());
        // With the link history used up, back leaves the document for the books list.
        host.back();
        assertTrue(host.shown(R.id.booksListView));
    }

    @Test
    public void multiLinkListsInstalledTargetsAndOneWebEntryForTheOthers() throws Exception {
        openCodeAt("Статья 4. Оферта и акцепт");
        tap("нормами о заключении договоров");
        ListView list = (ListView) host.find("#listView1");
        // Three entries: the two installed targets first, then one web entry for the targets not
        // installed.
        assertEquals(3, list.getCount());
        assertEquals(CODE_ART5, ((DocumentState) list.getItemAtPosition(0)).rowID);
        assertEquals(LAW_ART3, ((DocumentState) list.getItemAtPosition(1)).rowID);
        String web = Const.EXTERNAL_DOC_URL + "/multilink?ids=777.5,778.3";
        assertEquals(web, ((DocumentState) list.getItemAtPosition(2)).externalUrl);

        tap("Интернет-версия");
        assertNotNull(host.findOrNull(ASK));
        // The first tap only asks; no browser has started yet.
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
        tap("#button1");
        assertEquals(web, browserStarted().getDataString());

        // Picking an installed target closes the list and opens that document with the code as
        // back target.
        tap("Статья 3. Электронная форма договора");
        assertNull(host.findOrNull("#listView1"));
        assertEquals(LAW_ART3, onScreen());
        assertEquals("Кодекс о д", backLabel());
    }

    @Test
    public void externalLinkAsksUntilAcceptedThenOpensTheBrowserAndTheDocumentStays() throws Exception {
        openCodeAt("Комментарий. Отзыв оферты");
        long place = onScreen();

        tap("постановлением Правительства");
        // Declining closes the question and starts nothing.
        tap("#button2");
        assertNull(host.findOrNull(ASK));
        assertNull(shadowOf(host.activity()).getNextStartedActivity());

        tap("постановлением Правительства");
        tap("#button1");
        assertEquals(Const.EXTERNAL_DOC_URL + "/document?id=12345&sub=2", browserStarted().getDataString());

        tap("официальном сайте");
        assertNull(host.findOrNull(ASK));
        // Once accepted, an external link opens the browser without asking again.
        assertEquals("http://www.example.com/", browserStarted().getDataString());

        // The document stays on screen at the paragraph it showed before the links were tapped.
        host.pauseResume();   // back from the browser
        assertTrue(host.shown(R.id.bookView));
        assertEquals(place, onScreen());
    }

    @Test
    public void webButtonAsksUntilAcceptedThenOpensTheSite() throws Exception {
        start();
        // The address the web button should open comes from the app's own string resource.
        String site = host.activity().getString(R.string.site);

        tap("#menu_web_btn");
        tap("#button2");
        assertNull(shadowOf(host.activity()).getNextStartedActivity());

        tap("#menu_web_btn");
        assertNotNull(host.findOrNull(ASK));
        tap("#button1");
        assertEquals(site, browserStarted().getDataString());

        // After acceptance, the web button also opens the site without asking.
        tap("#menu_web_btn");
        assertNull(host.findOrNull(ASK));
        assertEquals(site, browserStarted().getDataString());
    }
}
