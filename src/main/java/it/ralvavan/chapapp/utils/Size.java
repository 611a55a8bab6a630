/*
 * Turns dp into whole pixels using the context's display density, rounded to the nearest pixel. At
 * density 2.0, 45 dp gives 90 px.
 */
package it.ralvavan.chapapp.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent sizes to pixels.
 */
public class Size {
    public static int getPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
