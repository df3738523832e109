/*
 * Drives a pager of nested widgets for one selected media item: a media list, the media widget,
 * artist biography, images and albums. Each page is described by a bundle built once in onCreate.
 * onListItemSelected stores the chosen media, writes it and its artist into every descriptor,
 * keeps only the pages FragmentUtil.shouldBeDisplayed accepts, and jumps to page 1. It then starts
 * an artist fetch, and a successful fetch triggers the same refresh again. A header with previous
 * and next buttons and the page label slides in on each page or list change and slides out after
 * three seconds. Subclasses supply the list widget class and may replace the media widget class.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;

import java.util.ArrayList;

public abstract class MediaInfoPagerWidget extends WidgetPagerWidget implements BundleListWidget.OnListItemSelectedListener {


    /**
     * 3 * 1000 = 3000 ms, the time between the header's last update and its slide-out.
     */
    private static final long VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3 * 1000;

    /**
     * Null until the first list selection; while it is null the header is never updated.
     */
    protected Bundle mSelectedMedia;
    /**
     * The full, ordered list of page descriptors. updateNestedWidgets hands the pager a filtered
     * copy, so a page hidden now can come back later.
     */
    private ArrayList<Bundle> mNestedWidgetBundles;

    /**
     * Created in onCreate and used only to post and cancel the header hide.
     */
    private Handler mHandler;

    private View mViewPagerHeader;
    private ImageView mViewPagerHeaderPreviousButton;
    private ImageView mViewPagerHeaderNextButton;
    private WidgetViewHolder mViewPagerHeaderWidgetViewHolder;

    private ArtistEnhancer mArtistEnhancer;
    /**
     * Created once and then reused, so that removeCallbacks can cancel a pending hide.
     */
    private Runnable mViewPagerHeaderHideRunnable;


    /**
     * The class whose page receives the whole selected media bundle and whose header label shows
     * title and artist.
     */
    protected Class<? extends MediaFragment> getMediaWidgetClass() {
        return MediaFragment.class;
    }

    protected abstract Class<? extends BundleListWidget> getMediaListWidgetClass();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        initNestedWidgets();
    }


    /**
     * The order of the adds fixes the page order: the list is index 0 and the media page is index
     * 1. goToPage(1) in onListItemSelected relies on this while the list page is displayed.
     */
    private void initNestedWidgets() {
        FragmentActivity activity = getActivity();
        mNestedWidgetBundles = new ArrayList<>();

        // Recent History / Search Results
        Bundle recentHistoryBundle = new Bundle();
        recentHistoryBundle.putString("Class", getMediaListWidgetClass().getName());
        recentHistoryBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(recentHistoryBundle);

        // Now Playing
        Bundle nowPlayingBundle = new Bundle();
        nowPlayingBundle.putString("Class", getMediaWidgetClass().getName());
        nowPlayingBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(nowPlayingBundle);

        // Biography
        Bundle biographyBundle = new Bundle();
        biographyBundle.putString("Class", BiographyFragment.class.getName());
        biographyBundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(biographyBundle);

        // Images
        Bundle imagesBundle = new Bundle();
        imagesBundle.putString("Class", ImageRecyclerFragment.class.getName());
        imagesBundle.putInt("Label", R.string.tritonApp_imageRecycler_label);
        mNestedWidgetBundles.add(imagesBundle);

        // Albums
        Bundle albumsBundle = new Bundle();
        albumsBundle.putString("Class", AlbumRecyclerFragment.class.getName());
        albumsBundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(albumsBundle);

        for (Bundle widgetBundle : mNestedWidgetBundles) {
            FragmentUtil.normalize(activity, widgetBundle);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Get a reference to some children views
        mViewPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);
        if (mViewPagerHeader != null) {
            // The holder is built on the whole pager view and later fills the header from the
            // selected page's descriptor.
            mViewPagerHeaderWidgetViewHolder = new WidgetViewHolder(view);

            // Setup click listeners
            mViewPagerHeaderPreviousButton = mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mViewPagerHeaderPreviousButton != null) {
                mViewPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreviousPage();
                    }
                });
            }

            mViewPagerHeaderNextButton = mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mViewPagerHeaderNextButton != null) {
                mViewPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToNextPage();
                    }
                });
            }
        }
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onListItemSelected and enhanceArtist use the enhancer without a null check, so
        // selections must come between here and onDestroyView.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                // Artist details have arrived, so the artist-dependent pages are refreshed and may
                // now pass shouldBeDisplayed; the page shown stays shown.
                int selectedPageIdx = getSelectedPageIdx();
                updateNestedWidgets();
                goToPage(selectedPageIdx);
            }

            @Override
            public void onParseCancelled(Parser parser) { }

            @Override
            public void onParseFailed(Parser parser, int reason) { }
        });
        // On a fresh start the pages are built right away; after a state restore this call is
        // skipped.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }

    @Override
    public void onDestroyView() {
        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onListItemSelected(BundleListWidget widget, Bundle bundle, int position) {
        // Any fetch for the previous artist is cancelled first, so its success callback cannot
        // refresh the pages for the new media.
        mArtistEnhancer.cancel();
        mSelectedMedia = bundle;
        updateNestedWidgets();
        goToPage(1);
        enhanceArtist();
    }

    protected void updateViewPagerHeader() {
        // With four pages, index 0 hides previous, index 3 hides next, and indices 1 and 2 show
        // both. INVISIBLE keeps each button's space in the layout.
        int currentPageIdx = getSelectedPageIdx();

        // Left button
        if (mViewPagerHeaderPreviousButton != null) {
            mViewPagerHeaderPreviousButton.setVisibility(currentPageIdx > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        // right button
        if (mViewPagerHeaderNextButton != null) {
            mViewPagerHeaderNextButton.setVisibility(currentPageIdx < getPageCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        // Update the widget view holder
        if (mViewPagerHeaderWidgetViewHolder != null) {
            Bundle pageWidgetBundle = getSelectedPageWidgetBundle();
            mViewPagerHeaderWidgetViewHolder.update(pageWidgetBundle);


            // Replace the label with the selected media's title and artist name
            if (pageWidgetBundle != null) {
                String widgetBundleClassName = pageWidgetBundle.getString("Class");

                if (getMediaWidgetClass().getName().equals(widgetBundleClassName) &&
                        mSelectedMedia != null && mViewPagerHeader != null) {
                    TextView label = mViewPagerHeader.findViewById(R.id.tritonApp_widgetViewHolder_textView_label);
                    // Title and artist name on two lines replace the label that the holder update
                    // above wrote for the media page.
                    String labelText = mSelectedMedia.getString("Title") + "\n" + MediaBundle.getArtistName(mSelectedMedia);
                    if (label != null) {
                        label.setText(labelText);
                    }
                }
            }
        }

        // Plays a show/hide animation
        if (mViewPagerHeader != null) {

            if (mViewPagerHeaderHideRunnable == null) {
                mViewPagerHeaderHideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the timer fires, since the header may already have
                        // been hidden.
                        if (mViewPagerHeader != null && mViewPagerHeader.getVisibility() != View.GONE) {
                            mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_out_bottom));
                            mViewPagerHeader.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // Define a timer to hide the pagerHeader after VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);
            // The slide-in plays only when the header is not already visible, so rapid page
            // changes do not replay it.
            if (mViewPagerHeader.getVisibility() != View.VISIBLE) {
                mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_in_top));
                mViewPagerHeader.setVisibility(View.VISIBLE);
            }

            mHandler.postDelayed(mViewPagerHeaderHideRunnable, VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }


    @Override
    protected void onNestedWidgetListChanged() {
        // Until a media item has been selected, list and page changes leave the header untouched.
        if (mSelectedMedia != null) {
            updateViewPagerHeader();
        }
    }


    @Override
    protected void onNestedWidgetSelected(int idx) {
        if (mSelectedMedia != null) {
            updateViewPagerHeader();
        }
    }


    /**
     * A fetch starts only when the artist has a URL and is not already enhanced, so reselecting an
     * enhanced artist sends no request and causes no refresh.
     */
    private void enhanceArtist() {
        Bundle artist = MediaBundle.getArtist(mSelectedMedia);
        if (artist != null) {
            mArtistEnhancer.setArtist(artist);
            if (mArtistEnhancer.getUrl() != null && !mArtistEnhancer.isAlreadyEnhanced()) {
                mArtistEnhancer.parseAsync();
            }
        }
    }


    /**
     * Writes the selected media into a descriptor according to its class name. The media page gets
     * the whole media bundle under Bundle and the biography gets the artist bundle. Albums and
     * images get the artist's Albums or Images list under items, which is null when there is no
     * artist. Other classes, such as the list page, are left unchanged.
     */
    private void updateWidget(Bundle widgetBundle) {
        if (widgetBundle == null) {
            return;
        }
        Bundle artist = MediaBundle.getArtist(mSelectedMedia);

        String widgetClassName = widgetBundle.getString("Class");


        if (getMediaWidgetClass() != null && widgetClassName.equals(getMediaWidgetClass().getName())) {
            widgetBundle.putBundle("Bundle", mSelectedMedia);

        } else if (widgetClassName.equals(BiographyFragment.class.getName())) {
            widgetBundle.putBundle("Bundle", artist);

        } else if (widgetClassName.equals(AlbumRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", artist != null ? artist.getParcelableArrayList("Albums") : null);

        } else if (widgetClassName.equals(ImageRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", artist != null ? artist.getParcelableArrayList("Images") : null);
        }
    }


    /**
     * Copies the data that updateWidget just wrote into a page fragment that already exists;
     * descriptors without a live fragment are skipped.
     */
    private void updateExistingWidget(Bundle widgetBundle) {
        if (widgetBundle == null)
            return;


        // Get the nested widget corresponding to this bundle
        Widget widget = findNestedWidget(widgetBundle);
        if (widget == null)
            return;

        // Update the widget content (Items varies from one artist to another)
        if (widget.getClass() == getMediaWidgetClass()) {
            ((MediaFragment) widget).setMediaBundle(mSelectedMedia);

        } else if (widget instanceof BiographyFragment) {
            // The local variable is reused to hold the artist bundle stored under Bundle.
            widgetBundle = widgetBundle.getBundle("Bundle");
            ((BiographyFragment) widget).setArtistBundle(widgetBundle);

        } else if (widget instanceof ImageRecyclerFragment) {
            ArrayList<Bundle> items = widgetBundle.getParcelableArrayList("items");
            ((ImageRecyclerFragment) widget).setItems(items);

        } else if (widget instanceof AlbumRecyclerFragment) {
            ArrayList<Bundle> items = widgetBundle.getParcelableArrayList("items");
            ((AlbumRecyclerFragment) widget).setItems(items);
        }
    }


    /**
     * Rebuilds the visible page list in descriptor order. Each descriptor is refreshed before the
     * display check, so the check sees the current artist data. For example, if an artist's Albums
     * list is null and shouldBeDisplayed rejects that page, the later pages each move down one
     * index.
     */
    protected void updateNestedWidgets() {
        ArrayList<Bundle> widgetBundleList = new ArrayList<>();

        // The activity must be the library MainActivity, otherwise this cast throws
        // ClassCastException.
        Bundle station = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getStation();
        Bundle appConfig = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getAppConfig();

        for (Bundle widgetBundle : mNestedWidgetBundles) {

            updateWidget(widgetBundle);

            // Hide widget if it does not make sense with the current content
            if (FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle), appConfig, station, widgetBundle)) {
                widgetBundleList.add(widgetBundle);
                updateExistingWidget(widgetBundle);
            }
        }
        setNestedWidgetBundleList(widgetBundleList);
    }
}
