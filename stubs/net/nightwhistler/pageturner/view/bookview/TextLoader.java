/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.google.inject.Singleton;

import garant.ru.exception.FileStorageException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.handlers.SpanHLHandler;
import net.nightwhistler.pageturner.entity.Book;
import net.nightwhistler.pageturner.entity.Resource;

/**
 * Shared by DocViewModule (injected) and BookView (from the same injector). It keeps the opened
 * books, one per start node, until invalidateCachedText, and turns their HTML into styled text.
 */
@Singleton
public class TextLoader {

    private static final Pattern FIRST_ROW = Pattern.compile("<tr[\\s>]", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIRST_TABLE = Pattern.compile("<table[\\s>]", Pattern.CASE_INSENSITIVE);

    private final Map<String, Book> books = new HashMap<String, Book>();
    private final HtmlSpanner spanner = new HtmlSpanner();
    private Context context;

    public TextLoader() {
        spanner.registerHandler("span", new SpanHLHandler());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public synchronized void invalidateCachedText() {
        books.clear();
    }

    /**
     * The resource that loads text around the node with this decimal id.
     */
    public synchronized Resource getResource(String nodeId) throws FileStorageException {
        Book book = books.get(nodeId);
        if (book == null) {
            book = new Book(nodeId);
            books.put(nodeId, book);
        }
        return book.getSpine().getResource(0);
    }

    /**
     * A piece loaded below a table that began in the previous piece starts with bare rows; they
     * get their own table so that htmlcleaner keeps them.
     */
    public SpannableStringBuilder getText(String html) {
        if (html != null) {
            Matcher row = FIRST_ROW.matcher(html);
            if (row.find()) {
                Matcher table = FIRST_TABLE.matcher(html);
                if (!table.find() || table.start() > row.start()) {
                    html = html.substring(0, row.start()) + "<table>" + html.substring(row.start());
                }
            }
        }
        return spanner.fromHtml(html);
    }
}
