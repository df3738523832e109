package com.brivalor.tritonapp.view;

import android.widget.Checkable;

/**
 * A checkable view that tells its listener whether a change came from the user.
 */
public interface TdCheckable extends Checkable {
    /**
     * @param listener A listener or null to remove the existing one.
     */
    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
