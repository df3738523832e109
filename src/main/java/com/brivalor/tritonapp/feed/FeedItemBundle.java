package com.brivalor.tritonapp.feed;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * An item of a podcast or news feed; two items are the same when their "Id" is.
 */
public abstract class FeedItemBundle extends TdBundle {
}
