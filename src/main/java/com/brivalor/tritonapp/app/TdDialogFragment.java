package com.brivalor.tritonapp.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * Base dialog that wraps a subclass-supplied content view in a Dialog_BaseTheme dialog and fills
 * the title from getTitleResourceId().
 */
public abstract class TdDialogFragment extends DialogFragment {
    public final static String ARG_LAYOUT_ID = "LayoutId";

    public TdDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_BaseTheme);

        // Set the content view that will contain the content provided by the sub-class
        View contentView = onCreateContentView(getActivity().getLayoutInflater());
        // The title is set before setContentView so the view already carries its text when the
        // dialog first shows it.
        updateTitle(contentView);
        dialog.setContentView(contentView);

        return dialog;
    }

    /**
     * Get the resource ID that points to the dialog's title.
     */
    public abstract int getTitleResourceId();

    /**
     * Create the content of the dialog.
     *
     * @param inflater The layout inflater that can be used to inflate the layout.
     * @return The view containing the content of the dialog.
     */
    public abstract View onCreateContentView(LayoutInflater inflater);

    /**
     * Explicitly set the text of the title.
     */
    private void updateTitle(View contentView) {
        final int titleResId = getTitleResourceId();
        // A title ID of zero or less means no title; the text view with android.R.id.title is
        // optional in the layout.
        if (contentView != null && titleResId > 0) {
            TextView view = contentView.findViewById(android.R.id.title);
            if (view != null)
                view.setText(titleResId);
        }
    }
}
