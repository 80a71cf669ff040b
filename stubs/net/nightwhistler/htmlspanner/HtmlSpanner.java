/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Turns the document HTML into styled text. htmlcleaner parses it; the walk writes paragraphs
 * separated by a blank line, table rows one per line with their cells separated by " | ",
 * links as URLSpan, basic styles for the paragraph classes, and an IdSpan over each
 * &lt;div id="..."&gt;. A handler registered for a tag is called after that tag's content is
 * written.
 */
public class HtmlSpanner {

    /**
     * Marks the text of a &lt;div id="..."&gt; (a document node); id is the attribute value.
     */
    public static class IdSpan {
        public final String id;

        public IdSpan(String id) {
            this.id = id;
        }
    }

    private static final String CELL_SEPARATOR = " | ";
    private static final int GRAY = 0xFF666666;

    /**
     * Images are dropped here along with head and script content. The library instead has a
     * default handler for img that loads the picture and puts it in the text.
     */
    private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList(
            "head", "script", "style", "title", "meta", "link", "img"));
    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "blockquote", "center", "pre"));
    private static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList(
            "hiddentext", "hiddenblocktext"));
    private static final Set<String> CENTERED = new HashSet<String>(Arrays.asList(
            "txtheader1", "txtheader2", "centeredtable"));
    private static final Set<String> BOLD = new HashSet<String>(Arrays.asList(
            "txtheader1", "txtheader2", "txtheader3", "txtheader4", "articleheader", "nodegroupheader",
            "enclosureheader", "headerforchangesinfo", "subheaderforchangesinfo", "controlsblockheader",
            "cloakheader"));
    private static final Set<String> NOTES = new HashSet<String>(Arrays.asList(
            "txtcomment", "normalnote", "techcomment", "usercomment", "versioninfo", "changesinfo",
            "textforchangesinfo", "footerforchangesinfo", "txtoutofdate", "notapplied"));

    private final HtmlCleaner cleaner;
    private final Map<String, StyledTextHandler> handlers = new HashMap<String, StyledTextHandler>();

    /** Cells written so far in the current row, and how deep the walk is inside cells. */
    private int cellsInRow;
    private int cellDepth;

    public HtmlSpanner() {
        cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setOmitComments(true);
        properties.setTranslateSpecialEntities(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setDeserializeEntities(true);
    }

    /**
     * A handler registered here runs after the built-in styling that applyTagStyle pushes for the
     * same tag, so both apply. In the library, registering a handler for a tag replaces that tag's
     * default handling.
     */
    public void registerHandler(String tagName, StyledTextHandler handler) {
        handlers.put(tagName, handler);
    }

    public synchronized SpannableStringBuilder fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        cellsInRow = 0;
        cellDepth = 0;
        TagNode root = cleaner.clean(html == null ? "" : html);
        walk(root, builder, stack);
        int end = builder.length();
        while (end > 0 && Character.isWhitespace(builder.charAt(end - 1)) && builder.charAt(end - 1) != '\u00A0') {
            end--;
        }
        builder.delete(end, builder.length());
        stack.applySpans(builder);
        return builder;
    }

    private void walk(TagNode node, SpannableStringBuilder builder, SpanStack stack) {
        String name = node.getName() == null ? "" : node.getName().toLowerCase();
        String className = node.getAttributeByName("class");
        String cls = className == null ? "" : className.trim().toLowerCase();
        if (SKIPPED.contains(name) || HIDDEN.contains(cls)) {
            return;
        }
        if ("br".equals(name)) {
            builder.append('\n');
            return;
        }

        boolean block = BLOCKS.contains(name);
        int savedCells = cellsInRow;
        if ("table".equals(name)) {
            breakLines(builder, 2);
        } else if ("tr".equals(name)) {
            breakLines(builder, 1);
            cellsInRow = 0;
        } else if ("td".equals(name) || "th".equals(name)) {
            if (cellsInRow > 0) {
                builder.append(CELL_SEPARATOR);
            }
            cellsInRow++;
            cellDepth++;
        } else if (block) {
            if (cellDepth > 0) {
                separateWords(builder);
            } else {
                breakLines(builder, 2);
            }
        }

        int start = builder.length();
        for (BaseToken child : node.getAllChildren()) {
            if (child instanceof ContentNode) {
                appendText(builder, ((ContentNode) child).getContent());
            } else if (child instanceof TagNode) {
                walk((TagNode) child, builder, stack);
            }
        }
        int end = builder.length();

        applyTagStyle(node, name, cls, start, end, stack);
        StyledTextHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, end, handler.getStyle(), stack);
        }

        if ("table".equals(name)) {
            breakLines(builder, 2);
        } else if ("tr".equals(name)) {
            cellsInRow = savedCells;
            breakLines(builder, 1);
        } else if ("td".equals(name) || "th".equals(name)) {
            cellDepth--;
        } else if (block && cellDepth == 0) {
            breakLines(builder, 2);
        }
    }

    private void applyTagStyle(TagNode node, String name, String cls, int start, int end, SpanStack stack) {
        if ("a".equals(name)) {
            String href = node.getAttributeByName("href");
            if (href != null && href.length() > 0) {
                stack.pushSpan(new URLSpan(href.trim()), start, end);
            }
        } else if ("b".equals(name) || "strong".equals(name) || "th".equals(name)) {
            stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
        } else if ("i".equals(name) || "em".equals(name)) {
            stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
        } else if ("u".equals(name)) {
            stack.pushSpan(new UnderlineSpan(), start, end);
        } else if ("s".equals(name) || "strike".equals(name)) {
            stack.pushSpan(new StrikethroughSpan(), start, end);
        } else if ("sup".equals(name)) {
            stack.pushSpan(new SuperscriptSpan(), start, end);
            stack.pushSpan(new RelativeSizeSpan(0.75f), start, end);
        } else if ("sub".equals(name)) {
            stack.pushSpan(new SubscriptSpan(), start, end);
            stack.pushSpan(new RelativeSizeSpan(0.75f), start, end);
        } else if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
            stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
        } else if ("div".equals(name)) {
            String id = node.getAttributeByName("id");
            if (id != null && id.length() > 0) {
                stack.pushSpan(new IdSpan(id.trim()), start, end);
            }
        }

        if (cls.length() > 0) {
            if (BOLD.contains(cls)) {
                stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
            }
            if ("txtheader1".equals(cls)) {
                stack.pushSpan(new RelativeSizeSpan(1.3f), start, end);
            } else if ("txtheader2".equals(cls)) {
                stack.pushSpan(new RelativeSizeSpan(1.15f), start, end);
            }
            if (CENTERED.contains(cls) && cellDepth == 0) {
                stack.pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end);
            }
            if (NOTES.contains(cls)) {
                stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
                stack.pushSpan(new ForegroundColorSpan(GRAY), start, end);
                stack.pushSpan(new RelativeSizeSpan(0.9f), start, end);
            }
            if ("underlinedtext".equals(cls)) {
                stack.pushSpan(new UnderlineSpan(), start, end);
            }
        }
    }

    /**
     * Appends text with runs of white space (not no-break spaces) made one space, and no space at
     * the start of a line.
     */
    private void appendText(SpannableStringBuilder builder, String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\u00A0' && Character.isWhitespace(c)) {
                int length = builder.length();
                if (length > 0 && builder.charAt(length - 1) != ' ' && builder.charAt(length - 1) != '\n') {
                    builder.append(' ');
                }
            } else {
                builder.append(c);
            }
        }
    }

    private void separateWords(SpannableStringBuilder builder) {
        int length = builder.length();
        if (length > 0 && !Character.isWhitespace(builder.charAt(length - 1))) {
            builder.append(' ');
        }
    }

    /**
     * Makes the text end with count line breaks (nothing at the very start).
     */
    private void breakLines(SpannableStringBuilder builder, int count) {
        int length = builder.length();
        if (length == 0) {
            return;
        }
        int present = 0;
        while (present < length && builder.charAt(length - 1 - present) == '\n') {
            present++;
        }
        for (int i = present; i < count; i++) {
            builder.append('\n');
        }
    }
}
