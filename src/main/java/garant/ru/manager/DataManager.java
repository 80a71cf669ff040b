package garant.ru.manager;

import garant.ru.object.DocumentState;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;

/**
 * In-memory state shared by the screens.
 */
public class DataManager {

    private static DataManager instance = null;

    /** The node the document screen opens. */
    public DocumentState selectedDoc;
    /** The installed documents of the main menu. */
    public ArrayList<DocumentState> parents = new ArrayList<DocumentState>();
    /** A search to highlight in the next opened document; the document screen clears it. */
    public SearchResultObject searchObj;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** parents is kept, because the main menu refills it with clear() on the next showing. */
    public void clear() {
        selectedDoc = null;
        searchObj = null;
    }
}
