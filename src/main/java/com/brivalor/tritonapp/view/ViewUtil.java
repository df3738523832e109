/*
 * Hides an activity's soft keyboard. The window token comes from the focused view, or from the
 * decor view when nothing has focus.
 */
package com.brivalor.tritonapp.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View helpers.
 */
public class ViewUtil {

    /**
     * Hide the soft keyboard of an activity.
     */
    public static void hideKeyboard(Activity activity) {
        // A null activity, for example a fragment already detached, is a no-op.
        if (activity == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still gives the token of the activity's window.
            view = activity.getWindow().getDecorView();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case nothing is hidden.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
