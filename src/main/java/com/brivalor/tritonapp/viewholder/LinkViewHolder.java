package com.brivalor.tritonapp.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

/**
 * View holder of a link bundle {Id, Label, Url}: shows its "Label" text.
 */
public class LinkViewHolder extends ViewHolder {

    public LinkViewHolder(@NonNull View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("LinkViewHolder");
    }


    @Override
    protected void addNestedWidgets(@NonNull View rootView) {
        // Nothing to do.
    }


    @Override
    protected void addViewUpdaters() {
        // Only "Label" is shown; the link's "Id" and "Url" are not bound to any view here.
        addTextViewUpdater(R.id.tritonApp_linkViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_linkViewHolder_button_select);
    }
}
