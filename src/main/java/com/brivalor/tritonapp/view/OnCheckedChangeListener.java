package com.brivalor.tritonapp.view;

import android.view.View;

/**
 * Listener of the checked state of a TdCheckable view.
 */
public interface OnCheckedChangeListener {
    /**
     * @param checkableView The view whose state changed.
     * @param isChecked     The new state.
     * @param fromUser      True when the change comes from a click of the user, false when it was
     *                      set from code.
     */
    void onCheckedChanged(View checkableView, boolean isChecked, boolean fromUser);
}
