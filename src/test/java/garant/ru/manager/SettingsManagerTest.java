/*
 * Checks that SettingsManager turns a list of longs into text and back unchanged, including
 * negative, zero and maximum values, and that empty and null input give empty results.
 */
package garant.ru.manager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SettingsManagerTest {

    @Test
    public void longListsSurviveEncodeAndDecode() {
        List<Long> ids = Arrays.asList(429501024567303L, -5L, 0L, Long.MAX_VALUE);
        String text = SettingsManager.encodeLongToString(ids);
        // Every value is followed by '|', the last one included.
        assertEquals("429501024567303|-5|0|" + Long.MAX_VALUE + "|", text);
        assertEquals(ids, SettingsManager.decodeLongToString(text));
        // An empty list encodes to an empty string, and both an empty string and null decode to an
        // empty list.
        assertEquals("", SettingsManager.encodeLongToString(Collections.<Long>emptyList()));
        assertEquals(Collections.emptyList(), SettingsManager.decodeLongToString(""));
        assertEquals(Collections.emptyList(), SettingsManager.decodeLongToString(null));
    }
}
