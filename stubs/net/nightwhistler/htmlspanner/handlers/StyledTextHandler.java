/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/**
 * Handler for one tag, called by HtmlSpanner after the tag's content is in the builder
 * (start..end). The base applies nothing; subclasses push their spans onto the stack.
 */
public class StyledTextHandler {

    private final Style style;

    public StyledTextHandler() {
        this(null);
    }

    public StyledTextHandler(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
            Style useStyle, SpanStack stack) {
    }
}
