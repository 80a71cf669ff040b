/*
 * Robolectric tests of reading a document: opening it from the books screen, what its rendered
 * text keeps or drops, walking its nodes, keeping the place across rotation and reopening, and
 * loading more text around a part opened in the middle. open() taps a title and waits until the
 * book view has settled with non-empty text; text() reads the styled text of the view's first
 * child. The place on screen is read through getDivIdAndRelativeOffset as a paragraph id plus a
 * relative offset within it. Node keys hold the document number in the upper 32 bits and the
 * sub-number in the lower bits.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DataManager;
import garant.ru.manager.DocumentManager;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.utils.Params;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import lib.garant.ru.R;

import net.nightwhistler.pageturner.view.bookview.BookView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadDocumentTest {

    private static final long CODE = 100001L << 32;

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private BookView open(String title) throws Exception {
        host.click(title);
        BookView view = (BookView) host.find("#bookView");
        // Both STATE.VIEW and non-empty text are required, since the state alone can be reached
        // before any text is shown.
        assertTrue(host.waitFor(20, () -> view.getState() == BookView.STATE.VIEW && text(view).length() > 0));
        host.turn(0.5);
        return view;
    }

    private static Spanned text(BookView view) {
        return (Spanned) ((TextView) view.getChildAt(0)).getText();
    }

    @Test
    public void aDocumentOpensFromTheBooksScreenWithItsTitleAndTextAndBackReturns() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        open("Федеральный закон «Об электронных договорах»");
        assertEquals("Федеральный закон «Об электронных договорах»",
                ((TextView) host.find("#doc_view_title_textview")).getText().toString());
        assertNotNull(host.findOrNull("Договор, подписанный электронной подписью сторон, считается заключенным в письменной форме."));
        host.back();
        assertTrue(host.shown(R.id.booksListView));
    }

    @Test
    public void theTextKeepsHeadingsTableAndLinksAndLeavesOutHiddenParagraphs() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        Spanned text = text(open("Кодекс о договорах и обязательствах"));
        String s = text.toString();
        // Table rows are rendered as lines with " | " between cells.
        assertTrue(s, s.contains("Вид договора | Форма\nДоговор дарения | Устная или письменная"));
        assertTrue(s.contains("1. Договором признается соглашение"));
        // Paragraphs marked hidden are left out of the text, while "Информация об изменениях" is
        // hidden only from the contents.
        assertFalse(s.contains("Служебная отметка"));
        assertTrue(s.contains("Информация об изменениях"));   // hidden from the contents only
        int heading = s.indexOf("Статья 5. Исполнение договора");
        boolean bold = false;
        // A heading counts as bold if any StyleSpan over its first character has style BOLD.
        for (StyleSpan span : text.getSpans(heading, heading + 1, StyleSpan.class))
            bold |= span.getStyle() == Typeface.BOLD;
        assertTrue(bold);
        // Exactly one URLSpan covers the first character of the link text.
        assertEquals(1, text.getSpans(s.indexOf("статьей 5"), s.indexOf("статьей 5") + 1, android.text.style.URLSpan.class).length);
    }

    @Test
    public void statusViewsOfAScreenLeftBehindAreDroppedByTheEventBus() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // The status view of the books screen is kept before leaving it; afterwards that old view
        // must be off the event bus and the document screen's own one on it.
        android.view.View row = host.find("#doc_status_view");
        open("Кодекс о договорах и обязательствах");
        assertFalse(EventBus.getDefault().isRegistered(row));
        assertTrue(EventBus.getDefault().isRegistered(host.find("#doc_status_view")));
    }

    @Test
    public void leavesWalkTheNodesOfOneDocumentInOrderBothWays() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DocumentState first = DocumentManager.getInstance().loadByKey(CODE);
        DocumentState law = DocumentManager.getInstance().loadByKey((100002L << 32) + 4);
        // getDocId gives the upper 32 bits of the key, and shifting the node id right by 32 gives
        // the key of the document itself.
        assertEquals(100002L, law.getDocId());
        assertEquals("Федеральный закон «Об электронных договорах»",
                DocumentManager.getInstance().docByKey(law.getNodeId() >> 32).title());
        assertNull(first.prevLeaf());
        List<Long> down = new ArrayList<>();
        for (DocumentState n = first; n != null; n = n.nextLeaf())
            down.add(n.getNodeId());
        List<Long> expected = new ArrayList<>();
        // The code is expected to have eleven leaves, sub-numbers 0 to 10, in order.
        for (long sub = 0; sub <= 10; sub++)
            expected.add(CODE + sub);
        assertEquals(expected, down);
        List<Long> up = new ArrayList<>();
        for (DocumentState n = DocumentManager.getInstance().loadByKey(CODE + 10); n != null; n = n.prevLeaf())
            up.add(0, n.getNodeId());
        assertEquals(expected, up);
    }

    @Test
    public void theParagraphOnScreenAndItsOffsetSurviveRotationAndReopening() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        BookView view = open("Кодекс о договорах и обязательствах");
        TextView tv = (TextView) view.getChildAt(0);
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(tv.getText().toString().indexOf("Договор дарения"));
        // Scrolling 3 pixels past the line top puts the top of the view inside the paragraph, so
        // its offset lies strictly between the ends (0.1 to 0.9).
        view.scrollTo(0, tv.getTop() + tv.getTotalPaddingTop() + layout.getLineTop(line) + 3);
        host.turn(0.3);
        ArrayList<Object> at = view.getDivIdAndRelativeOffset(false);
        assertEquals(String.valueOf(CODE + 7), at.get(0));
        float offset = (Float) at.get(1);
        assertTrue(offset > 0.1f && offset < 0.9f);
        assertEquals("Статья 3. Форма договора", ((TextView) host.find("#doc_view_title_textview")).getText().toString());

        // Switching to landscape goes through a configuration change; afterwards Params.screenW
        // must follow the new width and the place must stay within 0.02.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange();
        host.turn(0.5);
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, Params.screenW);
        at = view.getDivIdAndRelativeOffset(false);
        assertEquals(String.valueOf(CODE + 7), at.get(0));
        assertEquals(offset, (Float) at.get(1), 0.02f);

        host.back();
        DocumentState doc = new DocumentState(CODE);
        // Reopens the code from a hand-built history entry holding the saved paragraph and offset,
        // as if the user came back to it.
        doc.recent = new RecentObject(String.valueOf(CODE + 7), String.valueOf(offset));
        DataManager.getInstance().selectedDoc = doc;
        a.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
        BookView reopened = (BookView) host.find("#bookView");
        assertTrue(host.waitFor(20, () -> reopened.getState() == BookView.STATE.VIEW && text(reopened).length() > 0));
        host.turn(0.5);
        at = reopened.getDivIdAndRelativeOffset(false);
        assertEquals(String.valueOf(CODE + 7), at.get(0));
        assertEquals(offset, (Float) at.get(1), 0.02f);
    }

    @Test
    public void scrollingALongDocumentOpenedInTheMiddleLoadsMoreTextBelowAndAbove() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // The long document is opened at chapter 4 via the contents filter, so its first and last
        // articles are not loaded yet.
        BookView view = open("Ярославские правила пользования библиотеками");
        host.click("#doc_view_contents_btn");
        ((EditText) host.find("#content_edittext")).setText("Глава 4");
        host.turn(0.5);
        host.click("Глава 4. Услуги библиотек");
        assertTrue(host.waitFor(20, () -> view.getState() == BookView.STATE.VIEW && text(view).toString().contains("Статья 19.")));
        host.turn(0.5);
        String middle = text(view).toString();
        assertFalse(middle.contains("Статья 1. ") || middle.contains("Статья 36."));
        String below = scrollUntilMoreLoads(view, 1);
        // Scrolling down appends, so the old text is a prefix of the new one; scrolling up
        // prepends, so it becomes a suffix.
        assertTrue(below.startsWith(middle) && below.contains("Статья 30."));
        String above = scrollUntilMoreLoads(view, -1);
        assertTrue(above.endsWith(below) && above.contains("Статья 10."));
    }

    /** Scrolls a screen at a time until more text loads, which leaves the paragraph on screen in place. */
    private String scrollUntilMoreLoads(BookView view, int direction) throws Exception {
        int length = text(view).length();
        for (int i = 0; i < 20; i++) {
            view.scrollBy(0, direction * view.getHeight());
            ArrayList<Object> at = view.getDivIdAndRelativeOffset(false);
            assertTrue(host.waitFor(20, () -> view.getState() == BookView.STATE.VIEW));
            host.turn(0.3);
            if (text(view).length() > length) {
                assertEquals(at.get(0), view.getDivIdAndRelativeOffset(false).get(0));
                assertEquals((Float) at.get(1), (Float) view.getDivIdAndRelativeOffset(false).get(1), 0.02f);
                return text(view).toString();
            }
        }
        fail("no more text loaded");
        return null;
    }
}
