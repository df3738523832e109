/*
 * Base fragment for widgets that show a ListView with a loading placeholder. Subclasses supply the
 * layout and an item layout. onCreateView looks up the list, list container, empty and loading
 * views by fixed ids, and any of them may be absent; it starts in the loading state with the list
 * container hidden. setListLoading switches between the two containers with fades, the adapter
 * field outlives view recreation, and item clicks are forwarded to onListItemClick.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;

public abstract class ListWidget extends Fragment implements Widget {
    /**
     * Marks no index; setListSelectedIdx treats any negative value as clearing the selection.
     */
    public final static int LIST_INVALID_IDX = -1;

    private View mListContainer;
    private View mLoadingContainer;
    private ListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Mirrors which container is visible, so setListLoading can skip calls that change nothing.
     */
    private boolean mLoading;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);

        // List view
        mListView = view.findViewById(R.id.tritonApp_listWidget_listView);
        if (mListView != null) {
            // The listener field forwards each click to onListItemClick, casting the parent to
            // AbsListView.
            mListView.setOnItemClickListener(mOnItemClickListener);
            // Lets focusable child views inside list items take focus.
            mListView.setItemsCanFocus(true);

            View view_empty = view.findViewById(R.id.tritonApp_listWidget_view_empty);
            if (view_empty != null) {
                // ListView shows this view in place of the list whenever the adapter is empty.
                mListView.setEmptyView(view_empty);
            }

            // An adapter set before this view existed, or kept from a destroyed view, is bound here.
            if (mListAdapter != null) {
                mListView.setAdapter(mListAdapter);
            }
        }

        mListContainer = view.findViewById(R.id.tritonApp_listWidget_view_listContainer);
        if (mListContainer != null) {
            mListContainer.setVisibility(View.GONE);
        }

        // Loading screen
        mLoadingContainer = view.findViewById(R.id.tritonApp_listWidget_view_loading);
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.VISIBLE);
        }
        // Resetting the flag to match the visible loading view matters after view recreation.
        // Without it, a stale false would make setListLoading(false) return early and leave the
        // list hidden.
        mLoading = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        if (mListView != null) {
            // Drops the listener and view references once the view is gone; the adapter field is
            // kept for the next onCreateView.
            mListView.setOnItemClickListener(null);
            mListView = null;
        }

        mListContainer = null;
        mLoadingContainer = null;

        super.onDestroyView();
    }

    public AbsListView getAbsListView() {
        return mListView;
    }

    protected abstract int getItemLayout();

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        // Skips the rebind when the adapter is unchanged. An adapter set before onCreateView is
        // kept in the field and bound to the new view by onCreateView.
        if (mListAdapter == adapter) {
            return;
        }

        mListAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    public void setListLoading(boolean isLoading) {
        // For example, setListLoading(false) while loading hides the loading view and shows the
        // list, and a second identical call returns at once without replaying the fades.
        if (mLoading == isLoading) return;
        mLoading = isLoading;

        if (mLoading) {
            hideContainer(mListContainer);
            showContainer(mLoadingContainer);

        } else {
            hideContainer(mLoadingContainer);
            showContainer(mListContainer);
        }
    }

    /**
     * This method will be invoked when an item in the listView is clicked.
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    protected abstract int getLayout();

    public int getListChoiceMode() {
        if (mListView != null) {
            return mListView.getChoiceMode();
        }

        // With no view, this returns a default rather than a mode read from a list.
        return AbsListView.CHOICE_MODE_SINGLE;
    }

    /**
     * @param choiceMode CHOICE_MODE_SINGLE (1) ou CHOICE_MODE_MULTIPLE (2)
     */
    public void setListChoiceMode(int choiceMode) {
        if (mListView != null) {
            mListView.setChoiceMode(choiceMode);
        }
    }

    public final void clearListSelection() {
        if (mListView != null) {
            mListView.clearChoices();
        }
    }

    public final void setListSelectedIdx(int idx) {
        // Calls made before onCreateView or after onDestroyView are ignored.
        if (mListView == null) return;

        if (idx < 0) {
            clearListSelection();

        } else {
            // For example, idx 3 checks the item at position 3, and idx -1 clears every choice
            // instead.
            mListView.setItemChecked(idx, true);
        }
    }

    private void showContainer(View container) {
        if (container != null) {
            // getActivity() supplies the context for loading the fade animation.
            container.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
            container.setVisibility(View.VISIBLE);
        }
    }

    private void hideContainer(View container) {
        if (container != null) {
            container.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
            container.setVisibility(View.GONE);
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // Runs subclass click handling through the overridable onListItemClick hook.
            onListItemClick((AbsListView) l, v, position, id);
        }
    };
}
