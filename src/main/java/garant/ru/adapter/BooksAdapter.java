package garant.ru.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import garant.ru.object.DocumentState;

import java.util.List;

/** The cover shelf list of the books screen. */
public class BooksAdapter extends ArrayAdapter<DocumentState> {

    public BooksAdapter(Context context, int resource, List<DocumentState> objects) {
        super(context, resource, objects);
    }
}
