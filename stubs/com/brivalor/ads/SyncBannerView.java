/*
 * Stand-in for the companion (sync) banner view of the maker's ad SDK (com.brivalor.ads), which is
 * not served by any registry. It is a plain ad-service stand-in: an ad cue point loads no banner
 * and ends in onBannerError; the view stays hidden.
 */
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {

    private boolean mResumed;

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    /**
     * Takes the player's cue point; only an "ad" cue point asks for a banner. Null is accepted.
     */
    public void loadCuePoint(Bundle cuePoint) {
        if (mResumed && (cuePoint != null) && "ad".equals(cuePoint.getString("cue_type"))) {
            postError(ERROR_NO_AD);
        }
    }
}
