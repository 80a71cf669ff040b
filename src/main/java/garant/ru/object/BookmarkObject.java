/*
 * Holds one bookmark: a document row id, scroll position, creation time, title, description and
 * the extra row ids shown with it. The ids travel as a pipe-separated string through getIDS and
 * parceIDS, and title and description are filled lazily from the proxy after setProxy.
 */
package garant.ru.object;

import garant.ru.manager.DocumentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import utils.reznic.net.StringUtils;

public class BookmarkObject {

    public String paragraf;
    public String paragrafOffset;
    public long date;
    public String title;
    public String desc;
    public List<Long> ids = new ArrayList<>();
    public long rowID;
    public int scrollY;


    public BookmarkObject() {

    }

    public BookmarkObject(long rowId, int scrollValue) {
        date = System.currentTimeMillis();
        this.rowID = rowId;
        this.scrollY = scrollValue;
    }

    /**
     * Copies the document's added row ids into this list, so later changes to the document's list
     * do not reach the bookmark.
     */
    public BookmarkObject(DocumentState doc, int scrollValue) {
        date = System.currentTimeMillis();
        this.rowID = doc.rowID;
        this.title = doc.title();
        this.ids.addAll(doc.getAddedRowID());
        this.scrollY = scrollValue;
    }


    private EvhtProxyNode proxy;

    public void setProxy(EvhtProxyNode proxy) {
        this.proxy = proxy;
    }

    /**
     * Each id is followed by a separator, so [3, 7] becomes "3|7|" and an empty list gives "".
     */
    public String getIDS() {
        StringBuilder buf = new StringBuilder();
        for (Long id : ids) {
            buf.append(id).append("|");
        }
        return buf.toString();
    }

    /**
     * Replaces the current ids. StringTokenizer skips the empty piece after a trailing separator,
     * so "3|7|" reads back as [3, 7].
     */
    public void parceIDS(String sids) {
        ids.clear();
        StringTokenizer token = new StringTokenizer(sids, "|");
        while (token.hasMoreElements()) {
            String ss = (String) token.nextElement();
            ids.add(StringUtils.stringToLong(ss, 0L));
        }
    }

    @Override
    public String toString() {
        return rowID + " - " + title + " - " + paragraf + " - " + paragrafOffset;
    }

    public String title() {
        if (title == null && proxy != null) {
            title = proxy.title();
        }
        return title;
    }

    /**
     * Built once and then cached. Without a proxy it stays null unless desc was set directly. When
     * the proxy's title and description match ignoring case, only the bracketed root title is
     * kept.
     */
    public String shortDescription() {
        if (desc == null && proxy != null) {
            // the upper 32 bits of the row id hold the key of the root document
            String rootTitle = DocumentManager.getInstance().docByKey(rowID >> 32).title().trim();
            if (!proxy.title().equalsIgnoreCase(proxy.shortDescription())) {
                desc = "(" + rootTitle + ")\n" + proxy.shortDescription();
            } else {
                desc = "(" + rootTitle + ")";
            }
        }
        return desc;
    }

}
