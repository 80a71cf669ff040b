/*
 * Mutable state of one search: the query, two origin flags, the matched documents, an array of
 * positions per id, a date and a counter. Only the positions map starts out non-null.
 */
package garant.ru.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchResultObject {
    public boolean isFromSearchList = false;
    public boolean isFindInDoc = false;
    public String searchQuery;
    public ArrayList<DocumentState> docs;
    public Map<Long, long[]> positions = new HashMap<Long, long[]>();
    public long date;
    public int counter;
}
