/*
 * Base fragment widget that shows one Bundle through a ViewHolder made by the subclass. The bundle
 * is read from saved state or arguments under ARG_BUNDLE and is saved again with the instance
 * state. It is pushed to the holder once the activity is created and again on each setBundle call.
 * The holder lives only between onViewCreated and onDestroyView, so updates outside that span
 * change only the stored bundle.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public abstract class BundleFragment extends Fragment implements Widget {
    public static final String ARG_BUNDLE = "Bundle";
    private Bundle mBundle;
    private ViewHolder mViewHolder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a bundle replaced through setBundle outlives
        // recreation.
        Bundle argBundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (argBundle != null)
            mBundle = argBundle.getBundle(ARG_BUNDLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create the view holder
        mViewHolder = createViewHolder(view);

        // The share button is wired only when the subclass returns a holder; clicks go to the
        // onShareClick hook.
        if (mViewHolder != null) {
            mViewHolder.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClick();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first holder update waits until here, after both the bundle and the view exist.
        updateViewHolder();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(ARG_BUNDLE, mBundle);
    }

    @Override
    public void onDestroyView() {
        // The holder is released and cleared so that later updateViewHolder calls do nothing until
        // a new view is created.
        if (mViewHolder != null) {
            mViewHolder.release();
            mViewHolder = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // The widget is shown only when its arguments carry a bundle under ARG_BUNDLE.
        return (widgetBundle != null) && (widgetBundle.getBundle(ARG_BUNDLE) != null);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
        updateViewHolder();
    }

    protected abstract ViewHolder createViewHolder(View view);

    protected void onShareClick() {
        // Do nothing
    }

    public ViewHolder getViewHolder() {
        return mViewHolder;
    }

    protected void updateViewHolder() {
        if (mViewHolder != null) {
            mViewHolder.update(mBundle);
        }
    }
}
