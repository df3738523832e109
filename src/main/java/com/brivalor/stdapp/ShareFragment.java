package com.brivalor.stdapp;

import android.os.Bundle;

/**
 * Share dialog: lists the apps that take a text (ACTION_SEND) and sends them the text built for
 * the shared item.
 */
public class ShareFragment extends com.brivalor.tritonapp.share.ShareFragment {

    /**
     * Widget bundle of the dialog that shares a played song.
     */
    public static Bundle createSharePlayedSongBundle(Bundle media) {
        // Dialog arguments: the dialog class, MEDIA_SONG as the share type, and the played song as
        // the shared item.
        Bundle bundle = new Bundle();
        bundle.putString("Class", ShareFragment.class.getName());
        bundle.putSerializable(ARG_ENUM_SHARE_TYPE, ShareType.MEDIA_SONG);
        bundle.putBundle(ARG_BUNDLE_SHARED_ITEM, media);
        return bundle;
    }

    @Override
    protected int getLayout() {
        return R.layout.stdapp_mediarecycler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_share_item;
    }
}
