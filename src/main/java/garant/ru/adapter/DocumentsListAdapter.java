/*
 * Shows DocumentState entries as rows with a status indicator, a bold title and a plain
 * description. getView inflates documents_list_line only when no view is recycled and stores a
 * ViewHolder as the view's tag; on every call it then gives the holder's DocStatusView the
 * document's id and the status that the shared DocumentUpdater reports for that id. Titles and
 * descriptions are indented less for entries that have children.
 */
package garant.ru.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.manager.DocumentUpdater;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;
import garant.ru.view.DocStatusView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

public class DocumentsListAdapter extends ArrayAdapter<DocumentState> {

    private Context context;
    private List<DocumentState> originalList = new ArrayList<DocumentState>();

    public DocumentsListAdapter(Context context, int textViewResourceId, List<DocumentState> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        originalList.clear();
        originalList.addAll(objects);
    }

    /**
     * Static, so holders keep no reference to the adapter; one is attached to each inflated row
     * and reused whenever that row is recycled.
     */
    static class ViewHolder {
        DocStatusView docStatusView;
        TextView title;
        TextView desc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.documents_list_line, null);

            ViewHolder holder = new ViewHolder();
            holder.docStatusView = (DocStatusView) v.findViewById(R.id.doc_status_view);
            holder.title = (TextView) v.findViewById(R.id.line_title);
            holder.desc = (TextView) v.findViewById(R.id.line_desc);
            v.setTag(holder);
        }

        DocumentState doc = getItem(position);
        v.setBackgroundColor(Color.WHITE);

        if (doc != null) {
            // The document id is narrowed to int both for the status lookup and for the view, so
            // both use the same key.
            int docId = (int) doc.getDocId();
            ViewHolder holder = (ViewHolder) v.getTag();
            DocStatusView docStatusView = holder.docStatusView;
            docStatusView.setDocId((int) doc.getDocId());
            DocumentUpdater.DocumentStatus status = DocumentUpdater.getInstance().getDocumentStatus(docId);

            // A fresh one-entry map pairing the document id with its status is built on every
            // bind; for id 42 it holds just 42 mapped to that document's current status.
            Map userData = new HashMap<Integer, Object>();
            userData.put(docId, status);
            docStatusView.setUserData(userData);

            TextView title = holder.title;
            TextView desc = holder.desc;

            if (title != null) {
                // 5 dp for entries with children, 15 dp for leaves, scaled by Params.screenDPI; at
                // 1.5 that gives 7 px and 22 px once the int cast truncates 7.5 and 22.5.
                if (doc.haveChildren) {
                    title.setPadding((int)(5* Params.screenDPI), 0, 0, 0);
                } else {
                    title.setPadding((int)(15* Params.screenDPI), 0, 0, 0);
                }
                title.setTypeface(null, Typeface.BOLD);
                title.setText(doc.title());
            }
            if (desc != null) {
                if (doc.haveChildren) {
                    desc.setPadding((int)(5* Params.screenDPI), 0, 0, 0);
                } else {
                    desc.setPadding((int)(15*Params.screenDPI), 0, 0, 0);
                }
                desc.setTypeface(null, Typeface.NORMAL);
                desc.setText(doc.shortDescription());
            }
        }
        return v;
    }
}
