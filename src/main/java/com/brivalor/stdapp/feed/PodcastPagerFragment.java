package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * The station's podcasts (args "feeds_url": the station's PodcastUrls).
 */
public class PodcastPagerFragment extends FeedPagerFragment {
    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        return PodcastFragment.class;
    }
}
