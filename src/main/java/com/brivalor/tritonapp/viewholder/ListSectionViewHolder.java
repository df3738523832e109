package com.brivalor.tritonapp.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.util.Log;

/**
 * View holder of a list section row: shows its "Text1" in the view @android:id/text1.
 */
public class ListSectionViewHolder extends ViewHolder {

    public ListSectionViewHolder(@NonNull View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("ListSectionViewHolder");
    }


    @Override
    protected void addNestedWidgets(@NonNull View rootView) {
        // Nothing to do.
    }


    @Override
    protected void addViewUpdaters() {
        // This uses the platform text1 id, so a section layout built on a platform list item works
        // as it is. Only the text is bound.
        addTextViewUpdater(android.R.id.text1, ListSectionBundle.STR_TEXT1);
    }
}
