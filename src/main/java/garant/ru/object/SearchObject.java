/*
 * Mutable holder that bundles a search result with a document list, a set of ids, a flag for
 * navigating to results and a start index.
 */
package garant.ru.object;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchObject {
    public SearchResultObject obj;
    public ArrayList<DocumentState> docs;
    public HashSet<Long> ids;
    public boolean navigateToResults = true;
    public long startIndex = 0;
}
