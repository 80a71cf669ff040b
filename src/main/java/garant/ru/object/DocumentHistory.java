/*
 * Keeps a back-navigation stack of DocumentState entries, oldest first. addHistory pushes,
 * getPrevious pops, and getPreviousTitle peeks at the entry getPrevious would return. toJSONString
 * saves row id, button text and added ids with a position index, and the String constructor
 * rebuilds the stack from that text.
 */
package garant.ru.object;

import garant.ru.manager.DBManager;
import garant.ru.manager.SettingsManager;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.reznic.net.Utils;

public class DocumentHistory {

    private LinkedList<DocumentState> history = new LinkedList<DocumentState>();

    public DocumentHistory(String historyJson) {

        if (historyJson != null) {
            try {

                JSONArray obj = new JSONArray(historyJson);
                int num = obj.length();

                // restore entries in the order given by their "pos" value
                for (int i = 0; i < num; i++) {
                    for (int j = 0; j < num; j++) {
                        JSONObject item = obj.getJSONObject(j);
                        if (item.getInt("pos") == i) {
                            {
                                // Only rowid, title and added ids are saved, so restored entries
                                // keep zFormat 0 and every other field at its default.
                                DocumentState doc = new DocumentState();
                                doc.rowID = item.getLong("rowid");
                                doc.historyBtnText = item.getString("title");
                                doc.addAllIds(SettingsManager.decodeLongToString(item.getString("addedid")));
                                addHistory(doc);
                            }
                            break;
                        }
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addHistory(DocumentState path) {
        history.add(path);
        Utils.logI(getClass(), "addHistory" + toString());
    }

    public DocumentState getPrevious() {
        return history.isEmpty() ? null : history.removeLast();
    }

    public String getPreviousTitle() {
        if (history.isEmpty()) {
            return "";
        }

        // When zFormat has the bit of value 4 set, the title is read from the database for that
        // row; otherwise the stored button text is used.
        DocumentState d = history.getLast();
        if ((d.zFormat & 4) > 0) {
            return DBManager.getInstance().getDocWithoutINNER_TEXT(d.rowID).title();
        } else {
            return history.getLast().historyBtnText;
        }
    }

    public boolean isHistory() {
        return !history.isEmpty();
    }

    public int getSize() {
        return history.size();
    }

    public String toJSONString() {
        try {
            JSONArray ar = new JSONArray();
            int num = 0;

            for (DocumentState h : history) {
                JSONObject obj = new JSONObject();

                // pos follows list order from the oldest entry, which is the order the restoring
                // constructor rebuilds.
                obj.put("pos", num);
                obj.put("rowid", h.rowID);
                obj.put("title", h.historyBtnText);
                obj.put("addedid", SettingsManager.encodeLongToString(h.getAddedRowID()));
                ar.put(obj);
                num++;
            }
            return ar.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON failed.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("\n");
        if (!history.isEmpty()) {
            // The prefix gains one dash per entry, giving "=", "=-", "=--" down the stack.
            String space = "=";
            for (DocumentState d : history) {
                buf.append(space).append(d.rowID).append(" ").append(d.historyBtnText).append("\n");
                space = space + "-";
            }
        }
        return buf.toString();
    }

    public void clear() {
        history.clear();
    }
}
