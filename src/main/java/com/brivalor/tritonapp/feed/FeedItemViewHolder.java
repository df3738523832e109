package com.brivalor.tritonapp.feed;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Displays a feed or a feed item (keys listed in {@link FeedParser}); the layout holds any subset
 * of its views, so it serves the list rows as well as the item card.
 */
public class FeedItemViewHolder extends ViewHolder {
    public FeedItemViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The "Image" key holds the image bundle that FeedParser builds for every item or copies
        // from its channel.
        addNestedViewHolder(new ImageViewHolder(rootView, R.id.tritonApp_feedItemViewHolder_imageView, false), "Image");
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(         R.id.tritonApp_feedItemViewHolder_textView_title, "Title");
        addTextViewUpdater(         R.id.tritonApp_feedItemViewHolder_textView_feedTitle, "FeedTitle");
        // These keys are the ones FeedParser writes: the Timestamp, plus the raw PubDate with its
        // PubDateFormat.
        addFullDateTextViewUpdater( R.id.tritonApp_feedItemViewHolder_textView_date, "Timestamp", "PubDate", "PubDateFormat");
        addDurationTextViewUpdater( R.id.tritonApp_feedItemViewHolder_textView_duration, "Duration");
        // Both keys are listed for the same text view.
        addHtmlTextViewUpdater(     R.id.tritonApp_feedItemViewHolder_textView_text, "Text", "Description");
        addTextViewUpdater(         R.id.tritonApp_feedItemViewHolder_textView_link, "LinkUrl");

        // Buttons
        setSelectButtonId(          R.id.tritonApp_feedItemViewHolder_button_select);
        addShareButtonViewUpdater(  R.id.tritonApp_feedItemViewHolder_button_share);
    }


    @Override
    protected String makeTag() {
        return "FeedItemViewHolder";
    }
}
