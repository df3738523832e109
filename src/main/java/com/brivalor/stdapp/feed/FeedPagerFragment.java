/*
 * Drives a three-page pager: page 0 lists the feeds, page 1 lists the items of the selected feed,
 * and page 2 shows the selected feed item. On first creation the feed URLs in the arguments become
 * feed bundles; otherwise the feeds and both selections come back from saved state.
 * onActivityCreated builds one argument bundle per page, and refreshDisplayedPages passes only the
 * pages that pass FragmentUtil.shouldBeDisplayed to the nested widget list. Item clicks from the
 * nested lists change mSelectedFeed or mSelectedFeedItem, write the new values into the page
 * bundles and any live nested widgets, then move the pager forward.
 */
package com.brivalor.stdapp.feed;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.brivalor.stdapp.R;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.feed.FeedBundle;
import com.brivalor.tritonapp.feed.FeedItemFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class FeedPagerFragment extends WidgetPagerWidget implements RecyclerFragment.OnItemClickListener {
    public static final String ARG_FEEDS_URL = "feeds_url";
    private static final String SAVE_FEEDS = "feeds";
    private static final String SAVE_SELECTED_FEED = "selected_feed";
    private static final String SAVE_SELECTED_FEED_ITEM = "selected_feed_item";
    /**
     * Page indices are fixed by this count: 0 is the feed list, 1 the feed items, 2 the single
     * item. The offscreen limit of PAGE_COUNT - 1 = 2 keeps all three pages alive.
     */
    private static final int PAGE_COUNT = 3;
    /**
     * Holds every page's argument bundle by index; mDisplayedPages keeps only the pages that pass
     * the display check, in the same order.
     */
    private final Bundle[] mPages = new Bundle[PAGE_COUNT];
    private final ArrayList<Bundle> mDisplayedPages = new ArrayList<>();
    private ArrayList<Bundle> mFeeds;
    private Bundle mSelectedFeed;
    private Bundle mSelectedFeedItem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state means first creation, so feeds are built from the arguments; on recreation
        // the saved values are used and the arguments are ignored.
        if (savedInstanceState == null) {
            extractArgs();

        } else {
            mFeeds = savedInstanceState.getParcelableArrayList(SAVE_FEEDS);
            mSelectedFeed = savedInstanceState.getBundle(SAVE_SELECTED_FEED);
            mSelectedFeedItem = savedInstanceState.getBundle(SAVE_SELECTED_FEED_ITEM);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewPager viewPager = getViewPager();
        if (viewPager != null)
            viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);

        // The three page bundles must exist before refreshDisplayedPages, because its update
        // helpers write into mPages[1] and mPages[2].
        createFeedRecyclerFragmentArgs();
        createFeedItemRecyclerFragmentArgs();
        createFeedItemArgs();
        refreshDisplayedPages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVE_FEEDS, mFeeds);
        outState.putBundle(SAVE_SELECTED_FEED, mSelectedFeed);
        outState.putBundle(SAVE_SELECTED_FEED_ITEM, mSelectedFeedItem);
    }

    @Override
    protected void onNestedWidgetListChanged() {
        // Do nothing.
    }

    @Override
    protected void onNestedWidgetSelected(int idx) {
        // Do nothing.
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // widgetBundle is read without a null check, so callers must always pass one.
        ArrayList<String> feedsUrl = widgetBundle.getStringArrayList(ARG_FEEDS_URL);
        // A missing or empty URL list hides the whole pager.
        return (feedsUrl != null && feedsUrl.size() > 0);
    }

    @Override
    public int getLayout() {
        return R.layout.stdapp_feed_pager;
    }

    @Override
    public void onItemClick(RecyclerFragment fragment, ViewHolder viewHolder) {
        // A null view holder gives a null item, which then becomes the new selection.
        Bundle itemBundle = viewHolder == null ? null : viewHolder.getBundle();

        // Any sender other than the feed list is treated as the item list. Picking a different
        // feed clears the selected item so page 2 cannot show an item from the previous feed;
        // re-clicking the same feed still moves to page 1.
        if (fragment instanceof FeedRecyclerFragment) {
            if (!FeedBundle.equals(mSelectedFeed, itemBundle)) {
                mSelectedFeed = itemBundle;
                mSelectedFeedItem = null;
                refreshDisplayedPages();
            }

            goToPage(1);

        } else {
            if (!FeedBundle.equals(mSelectedFeedItem, itemBundle)) {
                mSelectedFeedItem = itemBundle;
                refreshDisplayedPages();
            }

            goToLastPage();
        }
    }

    private void extractArgs() {
        Bundle args = getArguments();
        if (args != null) {
            // If the arguments carry no URL list, mFeeds stays empty; if there are no arguments at
            // all, mFeeds stays null.
            mFeeds = new ArrayList<Bundle>();
            ArrayList<String> feedsUrl = args.getStringArrayList(ARG_FEEDS_URL);
            if (feedsUrl != null) {
                for (String url : feedsUrl) {
                    Bundle bundle = new Bundle();
                    // Each URL serves as the feed's id, title and data URL.
                    bundle.putString("Id", url);
                    bundle.putString("Title", url);
                    bundle.putString("Url", url);
                    mFeeds.add(bundle);
                }
            }

            // With a single feed, it is selected right away so its items are shown
            // instead of the feed list.
            if (mFeeds.size() == 1) {
                mSelectedFeed = mFeeds.get(0);
            }
        }
    }

    private void createFeedRecyclerFragmentArgs() {
        mPages[0] = new Bundle();
        mPages[0].putParcelableArrayList("items", mFeeds);
        initFragmentArgs(mPages[0], FeedRecyclerFragment.class.getName());
    }

    private void createFeedItemRecyclerFragmentArgs() {
        // With no selected feed the data URL is null, which can hide the item list.
        String dataUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");
        mPages[1] = new Bundle();
        mPages[1].putString("data_url", dataUrl);
        initFragmentArgs(mPages[1], FeedItemRecyclerFragment.class.getName());
    }

    private void createFeedItemArgs() {
        mPages[2] = new Bundle();
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);
        initFragmentArgs(mPages[2], getFeedItemFragmentClass().getName());
    }

    /**
     * The fragment class name is used as both the page's id and its class, so each page class can
     * appear only once.
     */
    private static void initFragmentArgs(Bundle args, String className) {
        args.putString("Id", className);
        args.putString("Class", className);
    }

    private void refreshDisplayedPages() {
        updateFeedItemRecycler();
        updateFeedItem();

        mDisplayedPages.clear();
        for (int i = 0; i < PAGE_COUNT; i++) {
            // Pages are checked without app config or station. For example, with one feed the feed
            // list page fails its own check (it needs more than one item), so only the item pages
            // are shown.
            if (FragmentUtil.shouldBeDisplayed(getActivity(), mPages[i], null, null))
                mDisplayedPages.add(mPages[i]);
        }
        setNestedWidgetBundleList(mDisplayedPages);
    }

    private void updateFeedItemRecycler() {
        String dataUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");
        mPages[1].putString("data_url", dataUrl);

        // The nested widget may not exist yet; in that case only the bundle is updated, and it is
        // read when the widget is created.
        FeedItemRecyclerFragment widget = (FeedItemRecyclerFragment) findNestedWidget(mPages[1]);
        if (widget != null) {
            widget.setDataUrl(dataUrl);
        }
    }

    private void updateFeedItem() {
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);

        FeedItemFragment widget = (FeedItemFragment) findNestedWidget(mPages[2]);
        if (widget != null) {
            widget.setFeedItem(mSelectedFeedItem);
        }
    }

    protected abstract Class<? extends FeedItemFragment> getFeedItemFragmentClass();

}
