package com.fenrelia.ermsmessenger.utility;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Gives the action bar height of the activity's theme in pixels, or 0 when the theme sets none.
 */
public class ActionBarHeight {
    public static int getActionBarHeight(Activity activity) {
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
