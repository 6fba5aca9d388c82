/*
 * Tints a CheckBox green when it can be clicked and gray when it cannot, and sets its clickability
 * to match.
 */
package com.fenrelia.ermsmessenger.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.CheckBox;

import com.fenrelia.ermsmessenger.R;

public class CheckBoxFormatter {

    public void setCheckBoxColor(Context context, CheckBox checkBox, boolean isCheckBoxClickable) {

        // ColorStateList uses the first state set that matches, and the empty set matches any
        // state, so it covers unchecked boxes.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {}
        };

        int[] colors = new int[2];

        // Both entries get the same color, so checked and unchecked look alike and only the
        // clickable flag changes the tint.
        if (isCheckBoxClickable) {
            colors[0] = ContextCompat.getColor(context, R.color.log_in_green);
            colors[1] = ContextCompat.getColor(context, R.color.log_in_green);
        } else {
            colors[0] = ContextCompat.getColor(context, R.color.erms_login_gray);
            colors[1] = ContextCompat.getColor(context, R.color.erms_login_gray);
        }

        ColorStateList ermsColors = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(checkBox, ermsColors);
        checkBox.setClickable(isCheckBoxClickable);

    }

}
