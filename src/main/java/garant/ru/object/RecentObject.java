/*
 * Record of a recently viewed place: paragraph and offset strings, a date, a packed row id, a
 * stored title and a scroll position.
 */
package garant.ru.object;

import garant.ru.manager.DocumentManager;

public class RecentObject {
    public String paragraf;
    public String paragrafOffset;

    public long date;
    public long rowID;
    public String title;
    public int scrollY;

    public RecentObject() {}

    public RecentObject(String paragraf, String paragrafOffset) {
        this.paragraf = paragraf;
        this.paragrafOffset = paragrafOffset;
    }

    private EvhtProxyNode proxy;

    public void setProxy(EvhtProxyNode proxy) {
        this.proxy = proxy;
    }

    /**
     * With a proxy set, joins the node title, the node description and the title of the document
     * found from the upper 32 bits of rowID; null parts become empty strings. The document title
     * is left out when it equals the node title ignoring case. For example, "Art 1", "General",
     * "Code" gives "Art 1 General Code". Without a proxy, the stored title is returned.
     */
    public String title() {
        String res;

        if (proxy != null) {
            String pT = proxy.title();
            if (pT!= null) {
                pT = pT.trim();
            } else {
                pT = "";
            }

            String pD = proxy.shortDescription();
            if (pD != null) {
                pD = pD.trim();
            } else {
                pD = "";
            }

            String dT = DocumentManager.getInstance().docByKey((rowID >> 32)).title();
            if (dT != null) {
                dT = dT.trim();
            } else {
                dT = "";
            }

            if (pT.equalsIgnoreCase(dT)) {
                res = pT + " " + pD;
            } else {
                res = pT + " " + pD + " " + dT;
            }
        } else {
            res = title;
        }

        return res;
    }
}
