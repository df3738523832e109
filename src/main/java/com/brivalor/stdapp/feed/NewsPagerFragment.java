package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * The station's news (args "feeds_url": the station's NewsUrls).
 */
public class NewsPagerFragment extends FeedPagerFragment {
    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        return NewsFragment.class;
    }
}
