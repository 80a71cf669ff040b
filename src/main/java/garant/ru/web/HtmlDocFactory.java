/*
 * Builds an HTML page string for a web view from a header template, stacked top fragments,
 * appended bottom fragments and a fixed closing tag. prepareHTML turns the template into workHtml
 * by putting in the current font size and a bookmark list, and every setter calls it again because
 * workHtml is a snapshot. initPage clears the fragments before a new page. addTop and addBottom
 * fill the page, and getHtml joins header, top fragments, bottom text and closing tags in that
 * order.
 */
package garant.ru.web;

import android.annotation.SuppressLint;
import android.content.Context;

import garant.ru.object.BookmarkObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import utils.reznic.net.Utils;

@SuppressLint("NewApi")
public class HtmlDocFactory {

	private static final String HTML_BOT = "</body></html>";
	private ArrayList<String> top = new ArrayList<String>();
	private StringBuilder bottom = new StringBuilder();
	private String workHtml;
	private int fontSize = 14;
	private Set<String> bookmarks;
	private static String cssTable = null;
	private static final String HTML = "<html><head><link type=\"text/css\" href=\"BaseWeb.css\">"
			+ "<script language=\"javascript\" src=\"BaseWeb.js\"></script>"
			+ "<meta name=\"viewport\" content=\"width=320 initial-scale=1.0 maximum-scale=1.0 user-scalable=0\"/>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
			+ "</head><body STYLE=\"font-size:%fpx\" onLoad=\"findBookmarks('%bookmarks%');\">";

	public HtmlDocFactory(int fontSize, Set<String> bookmarks, Context context) {
		this.fontSize = fontSize;
		this.bookmarks = bookmarks;
		prepareHTML();
	}

	/**
	 * Reads the stylesheet asset once into a static cache shared by all instances, then replaces
	 * every "csstable" marker in workHtml with it. If reading fails or the file is empty, the
	 * markers are removed and a log line is written.
	 */
	private void loadAndInjectCss(Context context) {
		try {
			if (cssTable == null) {
				InputStream in = context.getAssets().open("BaseWeb.css");
				int size = in.available();
				byte[] buffer = new byte[size];
				in.read(buffer);
				in.close();
				cssTable = new String(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (cssTable != null && cssTable.length() > 0) {
			workHtml = workHtml.replace("csstable", cssTable);
		} else {
			workHtml = workHtml.replace("csstable", "");
			Utils.LOG.d(getClass(),
					"Couldn't load css styles from BaseWeb.css!");

		}
	}

	private void prepareHTML() {
		// Fills in the font size first, then the bookmarks. For example, size 16 and bookmarks {a,
		// b} give STYLE="font-size:16px" and findBookmarks('a|b').
		workHtml = HTML.replaceFirst("%f", String.valueOf(fontSize));
		if (bookmarks != null && !bookmarks.isEmpty()) {
			StringBuilder buf = new StringBuilder();
			int i = 0;
			for (String string : bookmarks) {
				buf.append(string);
				if (i + 1 < bookmarks.size()) {
					buf.append("|");
				}
				i++;
			}
			workHtml = workHtml.replaceFirst("%bookmarks%", buf.toString());
		} else {
			// A null or empty set still needs a placeholder in the template, so "mock" is used.
			workHtml = workHtml.replaceFirst("%bookmarks%", "mock");
		}
	}

	public void setFontSize(int newSize) {
		fontSize = newSize;
		prepareHTML();
	}

	/**
	 * Needs a non-null set from the constructor. The caller's own set is changed in place.
	 */
	public void addBookmark(String doc) {
		bookmarks.add(doc);
		prepareHTML();
	}

	/**
	 * Replaces the whole set with each bookmark's paragraf value.
	 */
	public void addAllBookmarks(ArrayList<BookmarkObject> bookmarks) {
		this.bookmarks.clear();
		for (BookmarkObject bookmarkObject : bookmarks) {
			this.bookmarks.add(bookmarkObject.paragraf);
		}
		prepareHTML();
	}

	public void initPage() {
		top.clear();
		bottom.setLength(0);
		prepareHTML();

	}

	public void addTop(String stroka, long index) {
		// Inserts at the front, so fragments come out in reverse call order: addTop(A) then
		// addTop(B) renders B before A.
		top.add(0, stroka);
	}

	public void addBottom(String stroka, long index) {
		bottom.append(stroka);
	}

	public String getHtml() {
		// This is only the starting capacity; the builder grows for longer pages.
		StringBuilder htmlBuf = new StringBuilder(7368);

		htmlBuf.append(workHtml);
		for (String topStr : top) {
			htmlBuf.append(topStr);
		}
		htmlBuf.append(bottom);
		htmlBuf.append(HTML_BOT);
		return htmlBuf.toString();
	}

}
