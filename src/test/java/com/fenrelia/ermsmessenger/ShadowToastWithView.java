package com.fenrelia.ermsmessenger;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText leaves the toast without a view; Android gives a text toast one for
 * an app that targets SDK 29, and the app styles that view. This shadow gives it a TextView.
 */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
