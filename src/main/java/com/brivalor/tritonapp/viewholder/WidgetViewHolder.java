/*
 * ViewHolder for one widget row. It names its log tag, has no nested widgets, and registers one
 * updater that fills the label text view from the bundle's "Label" through the resource variant.
 * It also gives the id of the row's select button.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

/**
 * View holder of a widget bundle: shows its "Label" string resource.
 */
public class WidgetViewHolder extends ViewHolder {

    public WidgetViewHolder(@NonNull View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("WidgetViewHolder");
    }


    @Override
    protected void addNestedWidgets(@NonNull View rootView) {
        // Nothing to do.
    }


    @Override
    protected void addViewUpdaters() {
        // Unlike LinkViewHolder, which uses addTextViewUpdater, the label here goes through
        // addResourceTextViewUpdater.
        addResourceTextViewUpdater(R.id.tritonApp_widgetViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_widgetViewHolder_button_select);
    }
}
