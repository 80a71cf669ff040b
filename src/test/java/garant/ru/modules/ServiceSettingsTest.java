/*
 * Checks the service tab's settings end to end. Each test starts the app on a fresh device through
 * Host and changes a setting through its page as a user would. It then verifies the effect on
 * screen or through SettingsManager and DBManager. openChoice walks from the books screen to one
 * setting's choice page, documentTextSize opens the codex and measures a known paragraph, and
 * assertContentsMatch filters the contents dialog. Because the document view keeps its state,
 * tests go back to the books tab and reopen the codex to see a change; tearDown clears the static
 * managers between tests.
 */
package garant.ru.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.manager.SettingsManager;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchResultObject;

import launch.Host;

import lib.garant.ru.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    /**
     * Title tapped on the books screen to open the document.
     */
    private static final String CODEX = "Кодекс о договорах и обязательствах";
    /**
     * Base row key for the codex: the number shifted left 32 bits, to which small offsets are
     * added in the list-size test.
     */
    private static final long CODEX_KEY = 100001L << 32;

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /** From the books screen: the service tab, its settings page, then the choice page of one setting. */
    private void openChoice(String setting) throws Exception {
        // Expects the books screen; from another screen the service button may not be shown, and
        // find then throws.
        host.click("#service_btn");
        host.click("Настройки");
        host.click(setting);
    }

    private float documentTextSize() throws Exception {
        host.click(CODEX);
        // Waits for the paragraph's text so its TextView exists before its size is read; asserting
        // the wait makes a missing paragraph fail here rather than inside find.
        assertTrue(host.waitFor(30, () -> host.texts().contains("Договором признается соглашение")));
        // Text size in pixels, compared as a ratio between two font settings.
        return ((TextView) host.find("Договором признается соглашение")).getTextSize();
    }

    @Test
    public void bigFontShowsTheDocumentTextLarger() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // The size at the default font is the baseline for the ratio checked at the end.
        float normal = documentTextSize();
        // Back from the document to the books screen, where openChoice must start.
        host.back();
        openChoice("Размер шрифта");
        host.click("Крупный");
        // After a value is chosen, the settings page shows a line with the setting and its new
        // value; the screen's texts serve as the failure message.
        assertTrue(host.texts(), host.texts().contains("Размер шрифта: Крупный"));
        host.back();
        host.click("#books_btn");
        // Large text is 18/14 of normal: a normal size of 28 px should become 36 px, within 0.01.
        assertEquals(normal * 18 / 14, documentTextSize(), 0.01);
    }

    @Test
    public void autoRotationIsAppliedAtOnceAndAtTheNextStart() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        // Auto rotation is on by default, leaving orientation to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        host.click("#service_btn");
        host.click("Настройки");
        // This setting toggles on tap without a choice page, and the activity switches to portrait
        // at once.
        host.click("Автоповорот экрана");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        // restart keeps storage and preferences but recreates the process, so portrait here shows
        // the setting was stored and applied again at start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.restart(GarantActivity.class).getRequestedOrientation());
    }

    /** Types text into the contents dialog's filter and counts the rows it leaves. */
    private void assertContentsMatch(String text, int expected) throws Exception {
        host.click("#doc_view_contents_btn");
        // The filter field appears only once the contents dialog has loaded.
        assertTrue(host.waitFor(30, () -> host.findOrNull("#content_edittext") != null));
        ((EditText) host.find("#content_edittext")).setText(text);
        RecyclerView list = (RecyclerView) host.find("#content_recyclerview");
        // The wait's result is ignored so that the assertion below reports the actual count, with
        // the filter text as its message.
        host.waitFor(5, () -> list.getAdapter().getItemCount() == expected);
        assertEquals(text, expected, list.getAdapter().getItemCount());
        // Closing the dialog lets the next call open it again.
        host.click("#content_cancel_btn");
    }

    @Test
    public void contentsSearchModeDecidesWhatTheContentsFilterMatches() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        host.click(CODEX);
        // "Глава 2. Заключение договора" and its three articles, whose description is that title
        assertContentsMatch("ключ", 4);
        // Back from the document so the service tab can be reached.
        host.back();
        openChoice("Поиск в оглавлении");
        // Word-start mode matches only at the start of a word. «ключ» inside «Заключение» no
        // longer matches, while «заключ» does.
        host.click("С начала слова");
        host.back();
        host.click("#books_btn");
        host.click(CODEX);
        assertContentsMatch("ключ", 0);
        assertContentsMatch("заключ", 4);
    }

    @Test
    public void listSizesLimitTheRecentDocumentsAndTheSavedSearches() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DBManager db = DBManager.getInstance();
        for (int i = 0; i < 12; i++) {
            // Nine recent keys from the codex base and three from the next book's base. For
            // example, i = 9 gives (100002 << 32) + 594 + 0.
            long key = i < 9 ? CODEX_KEY + 298 + i : (100002L << 32) + 594 + i - 9;
            RecentObject recent = new RecentObject(Long.toString(key), "0.0");
            // The row id is the key itself.
            recent.rowID = key;
            db.addRecentToDB(recent);
            SearchResultObject search = new SearchResultObject();
            search.searchQuery = "запрос " + i;
            db.addSearchToDB(search);
        }
        // Of twelve added, five recent documents come back under the default limit, while all
        // twelve searches stay within the default search limit of 25.
        assertEquals(5, db.getRecentFromDB().size());
        assertEquals(12, db.getSearchesFromDB().size());

        openChoice("Недавние документы");
        host.click("10");
        host.click("История поиска");
        host.click("10");
        // Ten recent rows come back after the limit is raised, so the rows beyond five were kept
        // and the limit applies on reading; the searches return ten of twelve.
        assertEquals(10, db.getRecentFromDB().size());
        assertEquals(10, db.getSearchesFromDB().size());
        // Newest first: the last query added heads the list.
        assertEquals("запрос 11", db.getSearchesFromDB().get(0).searchQuery);
    }

    @Test
    public void resetAsksAndRestoresEveryDefault() throws Exception {
        Host.device(true, 800000);
        GarantActivity a = host.start(GarantActivity.class);
        SettingsManager prefs = SettingsManager.getInstance();
        // Non-default values are set directly so the reset has something to undo.
        prefs.setFont(SettingsManager.FONT_SIZE.SMALL);
        prefs.setSearchOptions(SettingsManager.SEARCH_IN_CONTENTS.WORD_START);
        prefs.setRecentSize(25);
        prefs.setSearchListSize(50);
        host.click("#service_btn");
        host.click("Настройки");
        host.click("Автоповорот экрана");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        host.click("Сбросить настройки");
        // Answering no changes nothing: recent size stays 25 and rotation stays off.
        host.click("Нет");
        assertEquals(25, prefs.getRecentSize());
        assertFalse(prefs.getAutoOrientation());

        host.click("Сбросить настройки");
        host.click("Да");
        // Yes restores every default, including auto rotation, which the activity applies at once.
        assertEquals(SettingsManager.FONT_SIZE.NORMAL, prefs.getFontSize());
        assertEquals(SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE, prefs.getSearchOptions());
        assertEquals(5, prefs.getRecentSize());
        assertEquals(25, prefs.getSearchListSize());
        assertTrue(prefs.getAutoOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        String texts = host.texts();
        // The settings page is redrawn with the defaults as setting-and-value lines.
        assertTrue(texts, texts.contains("Размер шрифта: Обычный") && texts.contains("История поиска: 25"));
    }

    @Test
    public void backWalksFromAChoiceToTheSettingsAndToTheServicePage() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        openChoice("Недавние документы");
        // The radio group marks the choice page of the setting.
        assertTrue(host.shown(R.id.rg_settings_any));
        host.back();
        assertTrue(host.shown(R.id.btn_settings_font));
        host.back();
        assertTrue(host.shown(R.id.tv_service_version));
        host.click("Настройки");
        host.click("История поиска");
        // The on-screen back buttons walk the same path as the back key.
        host.click("#btn_settings_any_back");
        host.click("#btn_settings_back");
        assertTrue(host.shown(R.id.tv_service_version));
        host.click("#books_btn");
        assertTrue(host.shown(R.id.booksListView));
        // The walk ends on the books list with the activity still running.
        assertFalse(host.activity().isFinishing());
    }
}
