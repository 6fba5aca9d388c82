/*
 * Shows a toast in the given activity with its own position, padding and blue or red background.
 * The vertical offset can include the action bar height from ActionBarHeight, and the padding
 * shrinks in steps as that height drops.
 */
package com.fenrelia.ermsmessenger.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.fenrelia.ermsmessenger.R;

public class CustomToastMessage {

    @SuppressLint("NewApi")
    public void displayCustomToastMessage(Activity activity, String theMessage, int offset, int gravity, int duration, boolean shouldCalculateActionBarHeight, boolean isBlueBackground) {

        final Toast toast = Toast.makeText(activity, theMessage, duration);
        View view = toast.getView();

        if (shouldCalculateActionBarHeight) {

            // The y offset is counted past the action bar, so a bar height of 112 and an offset of
            // 20 place the toast 132 pixels from the gravity edge.
            toast.setGravity(gravity, 0, ActionBarHeight.getActionBarHeight(activity) + offset);

        } else {

            toast.setGravity(gravity, 0, offset);
        }

        // padding scales with the action bar height
        if (ActionBarHeight.getActionBarHeight(activity) >= 100) {

            // A bar height of 100 or more gives 32 padding, 90 to 99 gives 26, and anything lower
            // gives 15.
            view.setPadding(32, 32, 32, 32); //size >= 100

        } else if (ActionBarHeight.getActionBarHeight(activity) >= 90) {

            view.setPadding(26, 26, 26, 26); //size >= 90

        } else {

            view.setPadding(15, 15, 15, 15); //size < 90
        }


        // SDK 21 and above go through ContextCompat and setBackground; older versions use
        // setBackgroundDrawable.
        if (Common.SDK_VERSION_CURRENT >= Common.SDK_VERSION_21) {

            if(isBlueBackground) {

                view.setBackground(ContextCompat.getDrawable(activity, R.drawable.custom_toast_background_blue));
            } else {

                view.setBackground(ContextCompat.getDrawable(activity, R.drawable.custom_toast_background_red));
            }

        } else {

            if(isBlueBackground) {

                view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.custom_toast_background_blue));
            } else {

                view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.custom_toast_background_red));
            }
        }

        // Shown last, so the position, padding and background are all set before the toast
        // appears.
        toast.show();
    }
}
