/*
 * Handles a styled tag the way its parent does, then adds a highlight. If the tag's class
 * attribute equals "HL" or "HLFirst", ignoring case, a yellow HighLightSpan covering start to end
 * is pushed onto the span stack. For "HLFirst" the span is marked as the first one to show. A
 * missing, empty or other class gets only the parent's styling.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.spans.HighLightSpan;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public class SpanHLHandler extends StyledTextHandler {
	
	public SpanHLHandler() {
		super();
	}

	public SpanHLHandler( Style style ) {
		super(style);
	}
	
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, 
			Style useStyle, SpanStack stack) {

		super.handleTagNode(node, builder, start, end, useStyle, stack);

		String className = node.getAttributeByName("class");
		
		if ( className != null && className.length()>0 ) {
			if (className.equalsIgnoreCase("HL"))
			{
				HighLightSpan highlightspan = new HighLightSpan();
				stack.pushSpan(highlightspan, start, end);
			}
			if (className.equalsIgnoreCase("HLFirst"))
			{
				HighLightSpan highlightspan = new HighLightSpan(true);
				stack.pushSpan(highlightspan, start, end);
			}
		}
	
	}
	
}
