/*
 * Stand-in for the player helpers of the maker's stream player SDK (com.brivalor.player), which is
 * not served by any registry. It hands on to androidx.mediarouter.
 */
package com.brivalor.player;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public final class PlayerUtil {

    private PlayerUtil() {
    }

    /**
     * Selects the routes that can play a stream remotely (cast devices).
     */
    public static MediaRouteSelector createRemotePlaybackRouteSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
    }
}
