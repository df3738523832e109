/*
 * A feed item card whose share button shares the item with the PODCAST share type.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.stdapp.ShareFragment;

/**
 * Podcast episode card.
 */
public class PodcastFragment extends FeedItemCardFragment {
    @Override
    protected ShareFragment.ShareType getShareType() {
        return ShareFragment.ShareType.PODCAST;
    }
}
