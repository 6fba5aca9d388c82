/*
 * Hides the on-screen keyboard for whichever view has focus in the given activity. Any exception
 * from the input method service is logged and not rethrown, so callers never need to guard the
 * call.
 */
package com.fenrelia.ermsmessenger.utility;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import timber.log.Timber;

public class HideKeyboard {

    /**
     * @param activity The parent activity
     */
    public static void hideSoftKeyBoard(@NonNull Activity activity) {
        // Hiding needs the focused view's window token; with no focused view the method does
        // nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Both branches send the same hide request and differ only in the log message, which
            // records whether an editor was taking input.
            if (inputManager.isAcceptingText()) {
                try {
                    // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
                    inputManager.hideSoftInputFromWindow(
                            view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                } catch (Exception e) {
                    Throwable ex = new RuntimeException(e);
                    Timber.e(ex, "Hide Keyboard Error while accepting data");
                }
            } else {
                try {
                    inputManager.hideSoftInputFromWindow(
                            view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                } catch (Exception e) {
                    Throwable ex = new RuntimeException(e);
                    Timber.e(ex, "Hide Keyboard Error while NOT accepting data");
                }
            }
        }
    }

}
