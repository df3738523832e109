package com.brivalor.tritonapp.feed;

import android.content.Context;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.parser.Parser;

/**
 * List of the items of one feed, read from its RSS at the data URL; a click selects the item in
 * the parent pager.
 */
public abstract class FeedItemRecyclerFragment extends RecyclerFragment {

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // The adapter is built on the fragment's own item list.
        return new FeedAdapter(getItemLayout(), getItems());
    }


    @Override
    protected Parser createParser(Context context) {
        return new FeedParser(context);
    }


    @Override
    public void onDataParseSuccess(Parser parser) {
        // The cast holds because createParser always returns a FeedParser.
        setItems(((FeedParser) parser).getItems());
    }
}
