package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

/**
 * Dialog that hosts a widget as a child fragment. Arguments: "Style" and "Theme" (see
 * DialogFragment.setStyle) and "FragmentUtil", the bundle of the widget to show.
 */
public class WidgetDialogFragment extends DialogFragment {
    private static final String TAG = Log.makeTag("WidgetDialogFragment");

    public static final String ARG_INT_STYLE = "Style";
    public static final String ARG_INT_THEME = "Theme";
    public static final String ARG_BUNDLE_WIDGET = "FragmentUtil";

    private static final String WIDGET_FRAGMENT_TAG = "Widget";


    /**
     * The framework re-creates dialog fragments through this public no-argument constructor.
     */
    public WidgetDialogFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // This runs before the dialog is built, as setStyle requires. Theme 0 keeps the
            // default theme of the style. Without arguments the DialogFragment defaults apply.
            setStyle(args.getInt(ARG_INT_STYLE, STYLE_NORMAL), args.getInt(ARG_INT_THEME, 0));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fixed id, so the child fragment finds its container again after a re-creation.
        FrameLayout widgetContainer = new FrameLayout(inflater.getContext());
        widgetContainer.setId(R.id.tritonApp_widgetDialog_container);
        return widgetContainer;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored child fragment is kept; only a first display instantiates the widget.
        if (getChildFragmentManager().findFragmentByTag(WIDGET_FRAGMENT_TAG) == null) {
            Bundle args = getArguments();
            // Without arguments, null is passed as the widget bundle.
            Fragment widget = FragmentUtil.instantiateFromBundle(getActivity(),
                    args == null ? null : args.getBundle(ARG_BUNDLE_WIDGET));
            if (widget != null) {
                // The tag is what the lookup above finds after a re-creation, so the widget is
                // never added twice.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.tritonApp_widgetDialog_container, widget, WIDGET_FRAGMENT_TAG)
                        .commit();
            } else {
                // The dialog then shows an empty container.
                Log.w(TAG, "No widget to show");
            }
        }
    }
}
