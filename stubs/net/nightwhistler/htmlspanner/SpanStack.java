/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * Spans collected while the HTML is walked; they are set on the text once it is complete.
 */
public class SpanStack {

    private final List<Object> spans = new ArrayList<Object>();
    private final List<int[]> ranges = new ArrayList<int[]>();

    public void pushSpan(Object span, int start, int end) {
        if (end > start) {
            spans.add(span);
            ranges.add(new int[]{start, end});
        }
    }

    /**
     * Sets every pushed span, in push order, cutting ranges to the builder's length.
     */
    public void applySpans(SpannableStringBuilder builder) {
        int length = builder.length();
        for (int i = 0; i < spans.size(); i++) {
            int start = ranges.get(i)[0];
            int end = Math.min(ranges.get(i)[1], length);
            if (start < end) {
                builder.setSpan(spans.get(i), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
