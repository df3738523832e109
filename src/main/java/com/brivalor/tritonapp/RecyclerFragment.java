/*
 * Shows a list of Bundle items in a RecyclerView and switches between a loading view, an empty
 * view and the list as the data changes. Items come from saved state or arguments in onCreate,
 * from setItems, or from an optional Parser that a subclass supplies through createParser.
 * requestItemsUpdate points that parser at the current data URL, and the listener installed in
 * onActivityCreated ends the loading state when the parse finishes. Each change to mItems is
 * followed by notifyDataSetChanged on the adapter. Adapter clicks are forwarded to an
 * OnItemClickListener, which is taken from the parent fragment on attach when the parent
 * implements it.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class RecyclerFragment extends Fragment implements Widget, RecyclerAdapter.OnItemClickListener {
    /**
     * These keys are used for the fragment arguments and for saved state, and shouldBeDisplayed
     * reads the first two from a widget bundle.
     */
    public static final String ARG_DATA_URL = "data_url";
    public static final String ARG_ITEMS = "items";
    public static final String ARG_SELECTED_ITEM = "selected_item";
    /**
     * Created in onActivityCreated and null before that point, so setItems does nothing until
     * then.
     */
    private RecyclerAdapter<?> mAdapter;
    private String mDataUrl;
    private View mEmptyView;
    private Animation mHideAnimation;
    /**
     * Applied only when items already exist at onActivityCreated; after a fetch the selection is
     * not restored.
     */
    private Bundle mInitialSelectedItem;
    /**
     * Created empty in onCreate and never replaced; it is only cleared and refilled.
     */
    protected ArrayList<Bundle> mItems;
    private boolean mLoading;
    private View mLoadingView;
    private OnItemClickListener mOnItemClickListener;
    private Parser mParser;
    private RecyclerView mRecyclerView;
    private Animation mShowAnimation;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItems = new ArrayList<>();

        // Saved state takes priority, so a recreated fragment restores its own list and URL
        // instead of reading the original arguments again.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            mDataUrl = savedInstanceState.getString(ARG_DATA_URL);
            mInitialSelectedItem = savedInstanceState.getBundle(ARG_SELECTED_ITEM);

            ArrayList<Bundle> savedItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            // A null or empty list leaves mItems empty, and onActivityCreated then starts a fetch.
            if (savedItems != null && !savedItems.isEmpty()) {
                for (Bundle item : savedItems)
                    mItems.add(item);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment parent = getParentFragment();
        // Only a parent fragment is picked up here, and it replaces any listener set earlier
        // through setOnItemClickListener.
        if (parent instanceof OnItemClickListener) {
            setOnItemClickListener((OnItemClickListener) parent);
        }
    }

    @Override
    public void onDetach() {

        // The identity comparison clears the listener only when it came from the parent, so a
        // listener set by other code is kept.
        if (mOnItemClickListener == getParentFragment()) {
            mOnItemClickListener = null;
        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any of the child views below may be missing; hideView, showView and the swipe check all
        // skip null views.
        View view = inflater.inflate(getLayout(), container, false);

        // Get child views
        mEmptyView = view.findViewById(R.id.tritonApp_recyclerFragment_view_empty);
        mLoadingView = view.findViewById(R.id.tritonApp_recyclerFragment_view_loading);
        mRecyclerView = view.findViewById(R.id.tritonApp_recyclerFragment_recyclerView);


        // Add support for swipe-to-refresh (optional)
        mSwipeRefreshLayout = view.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull gesture refetches the data, and setLoading(false) later stops the
                    // refresh indicator.
                    requestItemsUpdate();
                }
            });
        }

        // The fragment starts out loading. On first creation the animations are not loaded yet, so
        // this switch happens without a fade.
        setLoading(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = createAdapter();
        // The hosting activity must be a MainActivity, or this cast throws.
        mAdapter.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        mAdapter.setOnItemClickListener(this);

        // Animations
        mShowAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mHideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        // Setup layout manager and adapter for mRecyclerView
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = createLayoutManager();
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Parser
        mParser = createParser(getActivity());
        // When the parser is null, requestItemsUpdate only shows the loading view, and the
        // fragment stays in that state until setItems is called.
        if (mParser != null) {
            mParser.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {

                    // The subclass hook runs before setLoading(false), so items it adds here
                    // decide whether the list or the empty view appears.
                    onDataParseSuccess(parser);

                    setLoading(false);
                }

                @Override
                public void onParseFailed(Parser parser, int errorType) {

                    onDataParseFailed(parser, errorType);

                    // Remove existing items if any
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();

                    setLoading(false);
                }

                @Override
                public void onParseCancelled(Parser parser) {

                    onDataParseCancelled(parser);

                    setLoading(false);
                }
            });
        }


        // Items to display
        if (mItems.isEmpty()) {
            requestItemsUpdate();
        } else {
            mAdapter.selectItem(mInitialSelectedItem);
            setLoading(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(ARG_ITEMS, mItems);
        outState.putString(ARG_DATA_URL, mDataUrl);
        // Before onActivityCreated there is no adapter, so no selection is saved and the next
        // onCreate reads null for it.
        if( mAdapter != null ) {
            outState.putBundle(ARG_SELECTED_ITEM, mAdapter.getSelectedItem());
        }
    }

    @Override
    public void onDestroyView() {

        // The parser lives with the view and is recreated by the next onActivityCreated. A
        // requestItemsUpdate call in between only shows the loading state.
        if (mParser != null) {
            mParser.release();
            mParser = null;
        }

        // After these are cleared, setLoading only updates mLoading, because the view helpers skip
        // null views.
        mEmptyView = null;
        mLoadingView = null;
        mSwipeRefreshLayout = null;
        mRecyclerView = null;

        super.onDestroyView();
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        boolean shouldBeDisplayed = false;

        if (widgetBundle != null) {
            ArrayList<Bundle> items = widgetBundle.getParcelableArrayList(ARG_ITEMS);
            String url = widgetBundle.getString(ARG_DATA_URL);
            // The result is true when the bundle holds a non-empty item list or a non-empty URL.
            // For example, an empty list and a URL of "" give false, and a null bundle also gives
            // false.
            shouldBeDisplayed = ((items != null) && !items.isEmpty()) || !TextUtils.isEmpty(url);
        }

        return shouldBeDisplayed;
    }

    @Override
    public void onItemClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // Passes this fragment as the sender. The click is dropped when no listener is set.
            mOnItemClickListener.onItemClick(this, viewHolder);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Return the RecyclerView.
     *
     * @return Recycler view.
     */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDataUrl(String dataUrl) {
        // TextUtils.equals treats two nulls as equal, so setting the same URL again, or null
        // twice, does not refetch.
        if (!TextUtils.equals(mDataUrl, dataUrl)) {
            mDataUrl = dataUrl;
            requestItemsUpdate();
        }
    }

    /**
     * The result arrives asynchronously through the parser listener, which calls setLoading(false)
     * on success, failure or cancel.
     */
    public void requestItemsUpdate() {
        setLoading(true);

        if (mParser != null) {
            mParser.setUrl(mDataUrl);
            mParser.parseAsync();
        }
    }

    /**
     * Show a progress indicator and disable actions.
     *
     * @param isLoading True to show a progress indicator.
     */
    public void setLoading(boolean isLoading) {
        mLoading = isLoading;

        if (mLoading) {

            // Show loading view
            hideView(mRecyclerView);
            hideView(mEmptyView);
            showView(mLoadingView);

        } else // NOT Loading
        {
            hideView(mLoadingView);

            // Once loading ends, an empty mItems shows the empty view; otherwise the list is
            // shown.
            if (mItems.isEmpty()) {
                // Show empty view
                hideView(mRecyclerView);
                showView(mEmptyView);
            } else {
                // Show recycler view
                hideView(mEmptyView);
                showView(mRecyclerView);
            }
        }

        // Only clears the refresh indicator. SwipeRefreshLayout shows it itself during the pull
        // gesture.
        if (mSwipeRefreshLayout != null && !isLoading)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Return the state of the loading flag.
     *
     * @return true if the list is in loading state
     */
    public boolean isLoading() {
        return mLoading;
    }

    //----------------------------------------------------------------------------------------------

    public RecyclerAdapter<?> getAdapter() {
        return mAdapter;
    }

    public ArrayList<Bundle> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<Bundle> items) {
        // Ignored until the adapter exists in onActivityCreated, so items passed earlier are not
        // kept.
        if (mAdapter == null) {
            return;
        }

        mAdapter.clearSelection();

        mItems.clear();

        // A null list clears the items, which leads to the empty view.
        if (items != null) {
            for (Bundle item : items)
                mItems.add(item);
        }

        mAdapter.notifyDataSetChanged();

        setLoading(false);
    }

    //----------------------------------------------------------------------------------------------

    protected abstract RecyclerAdapter<?> createAdapter();

    protected abstract int getItemLayout();

    protected abstract int getLayout();

    protected RecyclerView.LayoutManager createLayoutManager() {
        // Gives a vertical list by default; subclasses override this for other arrangements.
        return new LinearLayoutManager(getActivity());
    }

    protected Parser createParser(Context context) {
        // Returning null by default means the fragment never fetches data and relies on arguments,
        // saved state or setItems.
        return null;
    }

    //----------------------------------------------------------------------------------------------

    private void showView(View viewToShow) {
        // Animates only when the visibility actually changes, so repeated setLoading calls do not
        // restart the fade.
        if (viewToShow != null && viewToShow.getVisibility() != View.VISIBLE) {

            if (mShowAnimation != null) {
                viewToShow.startAnimation(mShowAnimation);
            }

            viewToShow.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View viewToHide) {
        // Uses INVISIBLE rather than GONE, so hidden views keep their layout space.
        if (viewToHide != null && viewToHide.getVisibility() != View.INVISIBLE) {

            if (mHideAnimation != null) {
                viewToHide.startAnimation(mHideAnimation);
            }

            viewToHide.setVisibility(View.INVISIBLE);
        }
    }

    //----------------------------------------------------------------------------------------------

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * These hooks do nothing by default. The parser listener calls them before the loading state
     * ends.
     */
    public void onDataParseSuccess(Parser parser) {
    }

    public void onDataParseFailed(Parser parser, int errorType) {
    }

    public void onDataParseCancelled(Parser parser) {
    }

    //----------------------------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------------------------

    public interface OnItemClickListener {
        /**
         * The sender argument lets one listener serve several fragments.
         */
        void onItemClick(RecyclerFragment sender, ViewHolder viewHolder);
    }
}
