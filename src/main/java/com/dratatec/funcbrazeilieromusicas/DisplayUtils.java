package com.dratatec.funcbrazeilieromusicas;

import android.content.Context;

/**
 * Screen facts the track grid is laid out by, read from resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True on a tablet screen (smallest width 600dp or more, by the values-sw600dp resources). */
    static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /** The width in pixels that the whole grid aims at on a tablet. */
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
