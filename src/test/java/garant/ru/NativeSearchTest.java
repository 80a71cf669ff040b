/*
 * Checks the native search library against the installed sample documents: which documents a
 * full-text query returns, the positions of a word inside one document, how those positions become
 * in-document hits, and how highlightPositions wraps words of an HTML paragraph. install() starts
 * GarantActivity before each test, and tearDown() calls Host.newProcess() so the next test starts
 * afresh.
 */
package garant.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import garant.ru.manager.DBManager;
import garant.ru.manager.DocumentManager;
import garant.ru.object.DocumentState;
import garant.ru.object.EvhtProxyNode;

import java.util.ArrayList;
import java.util.List;

import launch.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search library's rules on the installed sample documents (native-spec §4). */
@RunWith(RobolectricTestRunner.class)
public class NativeSearchTest {

    private final Host host = new Host();

    @Before
    public void install() throws Exception {
        Host.device(true, 800000);
        host.start(GarantActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * FtsSearch returns a flat array read in steps of two; only the even indices are kept as
     * document numbers, so {100001, a, 100002, b} gives [100001, 100002], and a null result gives
     * an empty list.
     */
    private static List<Long> docs(String query) {
        long[] pairs = NativeLib.FtsSearch(DBManager.DB_PATH, query);
        List<Long> docs = new ArrayList<>();
        for (int i = 0; pairs != null && i < pairs.length; i += 2)
            docs.add(pairs[i]);
        return docs;
    }

    @Test
    public void ftsSearchFindsTheDocumentsHoldingEveryWordOfTheQuery() {
        assertEquals(List.of(100001L, 100002L), docs("договор"));
        assertEquals(List.of(100002L), docs("подпись"));
        // A query of several words needs every word: only 100002 holds both.
        assertEquals(List.of(100002L), docs("договор подпись"));
        // «оферта» occurs only in 100001 (its positions in 100002 are null below) and «подпись»
        // only in 100002, so no document holds both.
        assertEquals(List.of(), docs("оферта подпись"));
        assertEquals(List.of(), docs("самолет"));
    }

    @Test
    public void positionsIgnoreCaseAndMapWordFormsThroughTheDictionary() {
        long[] oferta = NativeLib.getPositions("оферта", 100001);
        assertArrayEquals(new long[] {115, 119, 133, 146, 163}, oferta);
        assertArrayEquals(oferta, NativeLib.getPositions("ОФЕРТА", 100001));
        assertArrayEquals(oferta, NativeLib.getPositions("офертой", 100001));
        // A document without the word gives null, not an empty array.
        assertNull(NativeLib.getPositions("оферта", 100002));
    }

    @Test
    public void inDocumentHitsAreTheFirstPositionOfEachParagraph() {
        // The five positions of «оферта» collapse into one hit per paragraph: two hits, at indexes
        // 9 and 10.
        List<DocumentState> hits = DocumentManager.getInstance().fullTextSearchInDoc("оферта", 100001);
        assertEquals(2, hits.size());
        assertEquals(9, hits.get(0).getIndex());
        assertEquals(10, hits.get(1).getIndex());
        assertEquals(429501024567304L, hits.get(0).getNodeId());
        assertEquals(0, DocumentManager.getInstance().fullTextSearchInDoc("самолет", 100001).size());
    }

    @Test
    public void aSearchHitHasTheFormatOfTheNodeItIsFoundIn() {
        // Word 170 lies in «Информация об изменениях», the node flagged hidden (2).
        assertEquals(2, EvhtProxyNode.makeSearchProxy(100001, 170).getFormat());
    }

    @Test
    public void highlightPositionsWrapsExactlyTheGivenWordsAndMarksTheFirstHit() {
        // Words count from 0 and tags or entities are not words: Оферта is 0, и is 1, акцепт is 2,
        // оферты is 3.
        String text = "<p class=\"TxtNormal\">Оферта &laquo;и&raquo; акцепт-оферты.</p>";
        String hl = "<span class=\"HL\">", first = "<span class=\"HLFirst\">";
        // With positions {0, 3} and first-hit position 3, word 0 gets the plain tags and word 3
        // gets the first-hit tags.
        assertEquals("<p class=\"TxtNormal\">" + hl + "Оферта</span> &laquo;и&raquo; акцепт-" + first
                + "оферты</span>.</p>",
                NativeLib.highlightPositions(text, hl, "</span>", first, "</span>", new long[] {0, 3}, 3));
        // Position 9 lies past the last word and -5 matches no position, so only акцепт is
        // wrapped, with plain tags.
        assertEquals("<p class=\"TxtNormal\">Оферта &laquo;и&raquo; " + hl + "акцепт</span>-оферты.</p>",
                NativeLib.highlightPositions(text, hl, "</span>", first, "</span>", new long[] {2, 9}, -5));
    }
}
