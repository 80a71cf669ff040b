/*
 * Yellow background span with one extra flag, false unless the constructor sets it, that marks it
 * as the first highlight to show.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

public class HighLightSpan extends BackgroundColorSpan {

	private boolean firstToShow = false;
	
	public HighLightSpan() {
		super(Color.YELLOW);
	}
	
	public HighLightSpan(boolean first) {
		super(Color.YELLOW);
		firstToShow = first;
	}

	public boolean isFirstToShow() {
		return firstToShow;
	}
	
}
