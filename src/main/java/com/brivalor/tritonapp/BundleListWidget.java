/*
 * List widget that keeps a backing list of item bundles (mItems) and a display list
 * (mItemsWithSections) built from it by sorting and inserting section header bundles. The adapter
 * reads the display list, so every index that comes from the list view or the adapter refers to
 * it, not to mItems. Items come from arguments or saved state, or are loaded by an optional Parser
 * from mDataUrl; a failed parse empties the list, and other results go to subclass hooks. After
 * each change to mItems, refreshList must run to rebuild the display list and notify the adapter.
 * A parent fragment that implements OnListItemSelectedListener receives selections and puts the
 * list in single-choice mode.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.app.ListWidget;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.data.SortBundle;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Base class that simplifies the creation of a ListWidget and ArrayAdapter.
 */
public abstract class BundleListWidget extends ListWidget {
    /**
     * Argument keys. ARG_STR_SELECTED_ITEM_ID is read as a string id first and then as an int
     * index in initSelection.
     */
    public static final String ARG_STR_SELECTED_ITEM_ID = "SelectedItemId";
    public static final String ARG_BUNDLE_SELECTED_ITEM = "SelectedItem";
    public static final String ARG_STR_DATA_URL = "DataUrl";
    public static final String ARG_ITEMS = "Bundles";
    public static final String ARG_SORTBUNDLE = "SortBundle";
    /**
     * mItems is the backing data. mItemsWithSections is final and is handed to the adapter, so it
     * is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Bundle> mItems;
    private final ArrayList<Bundle> mItemsWithSections = new ArrayList<Bundle>();
    /**
     * Passed to the comparator each time the list is sorted.
     */
    private HashSet<String> mOnTopItemIds;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnListItemSelectedListener mListItemSelectedListener;
    private TdBundle.Comparator mComparator;

    private Parser mDataParser;
    private String mDataUrl;
    private Bundle mSortBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so items loaded at runtime and a changed sort are
        // kept across recreation.
        Bundle args = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (args != null) {
            mItems = args.getParcelableArrayList(ARG_ITEMS);
            mDataUrl = args.getString(ARG_STR_DATA_URL);
            mSortBundle = args.getBundle(ARG_SORTBUNDLE);
        }

        // After this, mItems is never null, and later code relies on that.
        if (mItems == null)
            mItems = new ArrayList<Bundle>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment parent = getParentFragment();
        // Only a parent fragment can become the listener, not the activity.
        if (parent instanceof OnListItemSelectedListener)
            mListItemSelectedListener = (OnListItemSelectedListener) parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshListData();
                }
            });
        }

        // The listener was set in onAttach, which runs before this, so single-choice mode can be
        // applied as soon as the view exists.
        updateListChoiceMode();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The comparator must exist before the refreshList below, which sorts with it.
        mComparator = createListComparator();

        BundleArrayAdapter adapter = createBundleArrayAdapter(getActivity(), getItemLayout(), mItemsWithSections);
        // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
        adapter.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());

        adapter.setSectionResource(getListSectionLayoutId());
        setListAdapter(adapter);

        // Click on item's button
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbsListView listView = getAbsListView();
                if (listView != null) {
                    int idx = getListItemIdx(view);
                    listView.performItemClick(getListItemRoot(view), idx, idx);
                }
            }
        });

        // Click on share button
        adapter.setOnItemShareClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AbsListView listView = getAbsListView();
                if (listView != null) {
                    int idx = getListItemIdx(view);
                    Bundle itemData = mItemsWithSections.get(idx);
                    onListItemShareClick(listView, view, idx, itemData);
                }
            }
        });

        // The parser is created once per view. onDestroyView releases and clears it, so a
        // recreated view passes this assert.
        Assert.assertNull(mDataParser);
        mDataParser = createListDataParser(getActivity());
        if (mDataParser != null) {
            mDataParser.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {
                    onListDataParseSuccess(parser);
                }

                @Override
                public void onParseFailed(Parser parser, int errorCode) {
                    // A failed parse empties the list, which also stops the loading indicator,
                    // before the subclass hook runs.
                    setItems(null);
                    onListDataParseFailed(parser, errorCode);
                }

                @Override
                public void onParseCancelled(Parser parser) {
                    onListDataParseCancelled(parser);
                }
            });
        }

        // With no items yet, loading starts; items that came from arguments or saved state are
        // shown at once and the loading indicator is turned off.
        if (mItems.isEmpty()) {
            refreshListData();

        } else {
            refreshList();
            setListLoading(false);
        }

        // A selection from the arguments is applied only after the items above are in place.
        initSelection(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the items means a recreated fragment shows them without reloading.
        outState.putParcelableArrayList(ARG_ITEMS, mItems);
        outState.putString(ARG_STR_DATA_URL, mDataUrl);
        outState.putBundle(ARG_SORTBUNDLE, mSortBundle);
    }

    @Override
    public void onDestroyView() {
        if (mDataParser != null) {
            mDataParser.release();
            mDataParser = null;
        }

        mSwipeRefreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        mListItemSelectedListener = null;
        super.onDetach();
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        if (widgetBundle != null) {
            ArrayList<Bundle> items = widgetBundle.getParcelableArrayList(ARG_ITEMS);
            String dataUrl = widgetBundle.getString(ARG_STR_DATA_URL);
            // Shown when it has inline items or a non-empty data URL to load them from.
            return (items != null && !items.isEmpty()) || !TextUtils.isEmpty(dataUrl);
        } else {
            return false;
        }
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, long id) {
        // The idx is positionned in function of the items with section, not the original collection.
        Bundle data = mItemsWithSections.get(idx);
        onListItemClick(listView, view, idx, data);
    }

    @Override
    public void setListLoading(boolean loading) {
        super.setListLoading(loading);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(loading);
        }
    }

    /**
     * Defines the list's items.
     * This method replaces the actual list's content.
     */
    public void setItems(ArrayList<Bundle> items) {
        // The existing list is refilled rather than replaced, because refreshList and getItems
        // work on this same instance.
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }

        refreshList();
        // Any items set here, even none, end the loading state.
        setListLoading(false);
    }

    /**
     * Add an item to the list.
     */
    public void addItem(Bundle item) {
        if (mItems != null && item != null) {
            mItems.add(item);
            refreshList();
        }
    }

    /**
     * Remove an item from the list.
     */
    public void removeItem(Bundle item) {
        if (mItems != null && item != null) {
            // The lookup matches by object first and then by "Id", and the index it returns is in
            // the display list.
            int itemIdx = getListItemIdx(item);
            if (itemIdx != LIST_INVALID_IDX) {
                // The index refers to the list with sections, so remove the matching bundle itself.
                mItems.remove(mItemsWithSections.get(itemIdx));
                refreshList();
            }
        }
    }

    public boolean hasSections() {
        return (getListSectionLayoutId() != 0);
    }

    public HashSet<String> getOnTopItemIds() {
        return mOnTopItemIds;
    }

    public void setOnTopItemIds(HashSet<String> onTopItemIds) {
        this.mOnTopItemIds = onTopItemIds;
    }

    protected void initListComparator(TdBundle.Comparator comparator) {
        if (comparator != null) {
            comparator.setSortBundle(mSortBundle);
            comparator.setOnTopItemIds(getOnTopItemIds());
        }
    }

    /**
     * Force a refresh of the screen while preserving the backing dataset.
     */
    public void refreshList() {
        // Rebuild order: clear the display list, let subclasses refresh the on-top ids, sort
        // mItems, rebuild with section headers, then notify the adapter.
        mItemsWithSections.clear();

        updateOnTopItemIds();

        // Sort list
        if (mComparator != null && mSortBundle != null) {
            initListComparator(mComparator);
            Collections.sort(mItems, mComparator);
        }

        // Generate the sections
        if (hasSections()) {
            // Example with labels A, A, B: the display list becomes [header A, item1, item2,
            // header B, item3]. A null label adds no header and keeps previousSection, so A, null,
            // A yields only one header.
            String previousSection = null;
            for (Bundle item : mItems) {
                String sectionLabel = getItemSectionLabel(item);

                if ((sectionLabel != null) && !sectionLabel.equals(previousSection)) {
                    Bundle sectionBundle = new Bundle();
                    sectionBundle.putString("Text1", sectionLabel);
                    ListSectionBundle.normalize(sectionBundle);
                    mItemsWithSections.add(sectionBundle);
                    previousSection = sectionLabel;
                }
                mItemsWithSections.add(item);
            }

        } else {
            mItemsWithSections.addAll(mItems);
        }

        // Update UI
        BundleArrayAdapter adapter = getBundleArrayAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Choice mode is reapplied because the adapter contents changed.
        updateListChoiceMode();
    }

    public Bundle getSortBundle() {
        return mSortBundle;
    }

    public void sortList(Bundle sortBundle) {
        // The list is re-sorted only when the new sort differs according to SortBundle.equals.
        if (!SortBundle.equals(mSortBundle, sortBundle)) {
            mSortBundle = sortBundle;
            refreshList();
        }
    }

    protected abstract BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items);

    /**
     * Defaults: no comparator, no parser, no section labels and no section layout, which together
     * give an unsorted flat list.
     */
    protected TdBundle.Comparator createListComparator() {
        return null;
    }

    public BundleArrayAdapter getBundleArrayAdapter() {
        return (BundleArrayAdapter) getListAdapter();
    }

    protected Parser createListDataParser(Context context) {
        return null;
    }

    protected String getItemSectionLabel(Bundle data) {
        return null;
    }

    /**
     * A layout id of 0 turns sections off in hasSections.
     */
    protected int getListSectionLayoutId() {
        return 0;
    }

    public void onListDataParseSuccess(Parser parser) {
    }

    public void onListDataParseFailed(Parser parser, int errorCode) {
    }

    public void onListDataParseCancelled(Parser parser) {
    }

    public void updateOnTopItemIds() {
    }

    /**
     * Called when the share button in an item is clicked.
     */
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle data) {
    }

    /**
     * Notifiy an item was selected.
     */
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle data) {
        // Selections are reported only when there is a listener and the list allows choice;
        // updateListChoiceMode sets single choice whenever a listener exists.
        if (mListItemSelectedListener != null && getListChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
            mListItemSelectedListener.onListItemSelected(this, data, idx);
        }
    }

    /**
     * Load the list items.
     */
    protected void refreshListData() {
        // Without a parser or a data URL nothing can be loaded, so the list is emptied, which also
        // stops the loading indicator.
        if (mDataParser != null && !TextUtils.isEmpty(mDataUrl)) {
            mDataParser.setUrl(mDataUrl);
            mDataParser.parseAsync();

        } else {
            setItems(null);
        }
    }

    public ArrayList<Bundle> getItems() {
        return mItems;
    }

    public final void setSelectedItem(Bundle dataBundle) {
        setListSelectedIdx(getListItemIdx(dataBundle));
    }

    public final void setSelectedItem(String id) {
        setListSelectedIdx(getListItemIdxFromId(id));
    }

    private void initSelection(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are used only on first creation and only when items are already present; items
        // that arrive later from the parser get no initial selection here.
        if (args != null && savedInstanceState == null && !mItems.isEmpty()) {
            Bundle selectedItem = args.getBundle(ARG_BUNDLE_SELECTED_ITEM);
            if (selectedItem != null) {
                setSelectedItem(selectedItem);
                return;
            }

            // The selected item bundle is tried first, then a string id, then an int index under
            // the same key.
            String selectedItemId = args.getString(ARG_STR_SELECTED_ITEM_ID);
            if (!TextUtils.isEmpty(selectedItemId)) {
                setSelectedItem(selectedItemId);
                return;
            }

            // If that key holds a string, Bundle.getInt returns the LIST_INVALID_IDX default, so
            // no index is applied.
            int selectedIdx = args.getInt(ARG_STR_SELECTED_ITEM_ID, LIST_INVALID_IDX);
            if (selectedIdx != LIST_INVALID_IDX) {
                setListSelectedIdx(selectedIdx);
            }
        }
    }

    private static Bundle getListItem(View itemView) {
        if (itemView != null) {
            try {
                // Each row's ViewHolder is stored as its view tag. A tag of another type triggers
                // Assert.fail, and the method then returns null.
                ViewHolder holder = (ViewHolder) itemView.getTag();
                if (holder != null)
                    return holder.getBundle();
                else
                    return null;
            } catch (ClassCastException e) {
                Assert.fail("BundleListWidget", e);
            }
        }
        return null;
    }

    protected void updateListChoiceMode() {
        if (mListItemSelectedListener != null) {
            setListChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
    }

    private int getListItemIdx(View itemView) {
        return getListItemIdx(getListItem(itemView));
    }

    /**
     * Looks for the same object first, then falls back to matching the "Id" string; returns
     * LIST_INVALID_IDX when neither matches.
     */
    private int getListItemIdx(Bundle data) {
        if (data == null)
            return LIST_INVALID_IDX;

        int dataListSize = mItemsWithSections.size();
        for (int i = 0; i < dataListSize; ++i) {
            // This first pass compares by reference, so the exact bundle held in the list wins
            // over any copy with the same "Id".
            if (mItemsWithSections.get(i) == data) {
                return i;
            }
        }

        // The fallback matches by the "Id" string. For a bundle with no "Id" the lookup returns
        // LIST_INVALID_IDX.
        return getListItemIdxFromId(data.getString("Id"));
    }

    private int getListItemIdxFromId(String id) {
        if (id == null)
            return LIST_INVALID_IDX;

        int dataListSize = mItemsWithSections.size();
        for (int i = 0; i < dataListSize; ++i) {
            Bundle iterData = mItemsWithSections.get(i);
            if (iterData != null && id.equals(iterData.getString("Id"))) {
                return i;
            }
        }

        return LIST_INVALID_IDX;
    }

    private static View getListItemRoot(View itemView) {
        if (itemView == null)
            return null;

        // Walks up the parents until it reaches the view whose parent is the list view, which is
        // the row that performItemClick expects.
        ViewParent parent = itemView.getParent();
        if (parent instanceof AbsListView) {
            return itemView;

        } else {
            return getListItemRoot((View) parent);
        }
    }

    public interface OnListItemSelectedListener {
        void onListItemSelected(BundleListWidget widget, Bundle data, int itemIdx);
    }
}
