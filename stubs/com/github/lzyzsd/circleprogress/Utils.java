/*
 * Stand-in for the outside widget library com.github.lzyzsd.circleprogress, which no registry
 * serves: a small working replacement written from its caller in this project (DocStatusView).
 */
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    /** Converts a size in dp to pixels for the screen density. */
    public static float dp2px(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
