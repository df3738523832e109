package com.brivalor.stdapp.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.stdapp.R;
import com.brivalor.stdapp.ShareFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * Card of a feed item: its text, link, image, play button (for an item with media) and share
 * button, which shares the item as {@link #getShareType()}.
 */
public abstract class FeedItemCardFragment extends FeedItemFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_feeditem, container, false);
    }


    @Override
    protected void onShareClick() {
        Bundle shareBundle = new Bundle();
        shareBundle.putString(FragmentUtil.ARG_STR_CLASS, ShareFragment.class.getName());
        // The subclass picks the share type, and the feed item itself is the shared item.
        shareBundle.putSerializable(ShareFragment.ARG_ENUM_SHARE_TYPE, getShareType());
        shareBundle.putBundle(ShareFragment.ARG_BUNDLE_SHARED_ITEM, getFeedItem());
        FragmentUtil.normalize(getActivity(), shareBundle);

        // The share list opens in a dialog over the card.
        FragmentUtil.showWidgetInDialog(this, shareBundle);
    }


    /**
     * This is the share type the dialog receives for this card's item, for example NEWS or
     * PODCAST.
     */
    protected abstract ShareFragment.ShareType getShareType();
}
