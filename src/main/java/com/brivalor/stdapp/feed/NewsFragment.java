/*
 * A feed item card whose share button shares the item with the NEWS share type.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.stdapp.ShareFragment;

/**
 * News item card.
 */
public class NewsFragment extends FeedItemCardFragment {
    @Override
    protected ShareFragment.ShareType getShareType() {
        return ShareFragment.ShareType.NEWS;
    }
}
