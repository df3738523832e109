package com.brivalor.tritonapp.app;

import android.os.Bundle;

/**
 * A fragment that the app can show as a screen (main widget, menu entry, pager page or dialog).
 */
public interface Widget {
    /**
     * Tells if the widget has something to show for the given configuration.
     *
     * @param appConfig    The app config bundle.
     * @param station      The current station bundle (may be null).
     * @param widgetBundle The bundle describing the widget (its arguments).
     * @return True if the widget should be displayed.
     */
    boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle);
}
