package com.brivalor.tritonapp.feed;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * A podcast or news feed; two feeds are the same when their "Id" is.
 */
public abstract class FeedBundle extends TdBundle {
}
