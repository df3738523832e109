package com.brivalor.tritonapp.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.LocaleUtil;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCheckable;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class is an evolution of the ViewHolder pattern to provide the following additional features:
 * - Automatic update of views provided by a bundle.
 * - Support of nested ViewHolders.
 * - Optional NPE enhancer that can complete the bundle used for the update.
 */
public abstract class ViewHolder extends RecyclerView.ViewHolder {

    protected Bundle mBundle;
    private BitmapCache mBitmapCache;
    private Parser mEnhancer;
    private EnhancerListener mEnhancerListener;
    private HashMap<String, ViewHolder> mNestedViewHolders;
    protected View mRootView;
    private int mSelectButtonId, mShareButtonId;

    private ArrayList<ViewUpdater<?>> mViewUpdaterList;


    public ViewHolder(View rootView) {
        this(rootView, false);
    }

    /**
     * Constructor
     *
     * @param rootView      View represented by the holder
     * @param enhancerFlag  Specify whether NPE enhancer should be used. Note that derived classes should override
     *                      createEnhancer() to setup a proper enhancer.
     */
    public ViewHolder(View rootView, boolean enhancerFlag) {
        // The base constructor runs before any field initializer of a subclass, so
        // addNestedWidgets, addViewUpdaters and createEnhancer must not rely on subclass fields
        // set in the subclass constructor.
        super(rootView);
        Assert.assertNotNull(rootView);

        mRootView = rootView;

        if (enhancerFlag) {
            initEnhancer();
        }

        // Add nested views
        addNestedWidgets(rootView);
        addViewUpdaters();

        // Clears every registered view once so a freshly bound holder shows no stale layout text;
        // with a null bundle the enhancer is not started.
        update(null);
    }


    /**
     * Release the ViewHolder instance.
     */
    public void release() {
        // Release the enhancer if any.
        releaseEnhancer();

        // Nested holders are released before the updaters and before mRootView is cleared, since
        // their release may still touch views.
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                mNestedViewHolders.get(key).release();
            }

            mNestedViewHolders.clear();
            mNestedViewHolders = null;
        }

        if (mViewUpdaterList != null) {
            for (ViewUpdater viewUpdater : mViewUpdaterList) {
                viewUpdater.release();
            }

            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }

        // After release getContext returns null and most methods that use mRootView will throw.
        mBitmapCache = null;
        mBundle = null;
        mRootView = null;
    }


    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }


    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;

        // Propagate the bitmap cache recursively.
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                mNestedViewHolders.get(key).setBitmapCache(bitmapCache);
            }
        }
    }


    public Bundle getBundle() {
        return mBundle;
    }


    /**
     * Get the context associated with the ViewHolder through the underlying root.
     *
     * @return The associated context. Null is returned if the ViewHolder is released.
     */
    public Context getContext() {
        return mRootView == null ? null : mRootView.getContext();
    }


    /**
     * Make the tag of the derived ViewHolder.
     *
     * @return The tag.
     */
    protected abstract String makeTag();


    /**
     * Add widgets that are nested view holders.
     *
     * @param rootView Root view of the ViewHolder
     */
    protected abstract void addNestedWidgets(@NonNull View rootView);


    /**
     * Add the view updaters required to update the views.
     */
    protected abstract void addViewUpdaters();


    /**
     * Order matters: the pending enhancer is cancelled before the new bundle is stored, nested
     * holders receive the sub-bundle stored under their tag (or null), then updaters run, and only
     * then is the enhancer started on the new data.
     */
    public void update(Bundle bundle) {
        // Cancel any pending enhancer update
        cancelEnhancer();

        mBundle = bundle;

        // Propagate the update to nested ViewHolders
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                // A nested holder with no matching sub-bundle is cleared with null rather than
                // left showing old data.
                mNestedViewHolders.get(key).update(bundle == null ? null : bundle.getBundle(key));
            }
        }

        // ViewUpdaters
        if (mViewUpdaterList != null) {
            for (ViewUpdater viewUpdater : mViewUpdaterList) {
                viewUpdater.update(bundle);
            }
        }

        // Optional update using the NPE enhancer to get details concerning the item.
        startEnhancer(bundle);
    }


    /**
     * Ids of zero or less are treated as unset, so calling this before the button id is assigned
     * does nothing.
     */
    public void setOnClickListener(int id, View.OnClickListener listener) {
        if (id > 0) {
            View buttonView = findViewById(id);
            if (buttonView != null) {
                buttonView.setOnClickListener(listener);
            }
        }
    }


    /**
     * Add the select button to the supported widgets.
     */
    public View setSelectButtonId(int selectButtonId) {
        mSelectButtonId = selectButtonId;
        return addButtonViewUpdater(selectButtonId);
    }


    /**
     * Must be provided by children that want to support the select button.
     *
     * @param listener A listener or null to remove an existing one.
     */
    public void setOnSelectClickListener(View.OnClickListener listener) {
        setOnClickListener(mSelectButtonId, listener);
    }


    /**
     * Set the checked state of the select button if it is checkable.
     *
     * @param selected The new checked state
     */
    public void setSelected(boolean selected) {
        // Unlike setOnClickListener this searches the whole root view, and it throws once the
        // holder is released because mRootView is null.
        View buttonView = mRootView.findViewById(mSelectButtonId);
        if (buttonView instanceof TdCheckable) {
            TdCheckable checkableButton = (TdCheckable) buttonView;
            checkableButton.setChecked(selected);
        }
    }


    /**
     * Add the share button to the supported widgets.
     */
    protected View addShareButtonViewUpdater(int shareButtonId) {
        mShareButtonId = shareButtonId;
        return addButtonViewUpdater(shareButtonId);
    }


    /**
     * Must be provided by children that want to support the shareButtonId.
     *
     * @param listener A listener or null to remove an existing one.
     */
    public void setOnShareClickListener(View.OnClickListener listener) {
        setOnClickListener(mShareButtonId, listener);
    }


    /**
     * Set the default value of a ImageViewHolder
     */
    protected void setDefaultImage(String imageViewKey, Bundle defaultImageBundle) {
        ImageViewHolder imageViewHolder = (ImageViewHolder) getNestedViewHolder(imageViewKey);
        if (imageViewHolder != null) {
            imageViewHolder.setDefaultImageBundle(defaultImageBundle);
        }
    }


    /**
     * Get the number of data holders in the view holder.
     *
     * @return  View count
     */
    public int getViewCount() {
        // View updaters
        int viewCount = mViewUpdaterList == null ? 0 : mViewUpdaterList.size();

        // Nested items
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                viewCount += mNestedViewHolders.get(key).getViewCount();
            }
        }

        return viewCount;
    }


    /**
     * Searches only views owned by updaters, this holder's first, then nested holders depth first;
     * a view with the id that has no updater is not found here.
     */
    public View findViewById(int id) {
        if (mViewUpdaterList != null) {
            // View updaters
            for (ViewUpdater viewUpdater : mViewUpdaterList) {
                if (viewUpdater.mView.getId() == id) {
                    return viewUpdater.mView;
                }
            }
        }

        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolders.get(key);
                View view = nestedViewHolder.findViewById(id);
                if (view != null) {
                    return view;
                }
            }
        }

        return null;
    }

    //===========================================================================================
    // NPE enhancer
    //===========================================================================================

    protected Parser createEnhancer(@NonNull Context context) {
        return null;
    }


    private void initEnhancer() {
        // Called from the constructor before any nested holders or updaters exist, so
        // createEnhancer sees only the root view's context.
        mEnhancer = createEnhancer(getContext());
        if (mEnhancer != null) {
            // Listen for enhancer
            mEnhancer.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(final Parser parser) {
                    // Update the UI with the bundle provided by the enhancer
                    update(mBundle);

                    // Propagate the event
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerSuccess(ViewHolder.this);
                    }
                }


                @Override
                public void onParseFailed(Parser parser, int errorCode) {
                    // Propagate the event
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerFailed(ViewHolder.this, errorCode);
                    }
                }


                @Override
                public void onParseCancelled(Parser parser) {
                    // Propagate the event
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerCancelled(ViewHolder.this);
                    }
                }
            });
        }
    }


    /**
     * The listener is dropped with the enhancer, so a holder must get setEnhancerListener again
     * only if the enhancer is re-created.
     */
    private void releaseEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.release();
        }
        mEnhancer = null;
        mEnhancerListener = null;
    }


    public boolean isEnhancerEnabled() {
        return mEnhancer != null;
    }


    public void setEnhancerListener(@Nullable EnhancerListener listener) {
        mEnhancerListener = listener;
    }


    private void cancelEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.cancel();
        }
    }


    private void startEnhancer(Bundle bundle) {
        // A bundle flagged "NpeDone" is not enhanced again, and no request is made when the
        // enhancer builds no URL from the bundle.
        if (mEnhancer != null && bundle != null && !bundle.getBoolean("NpeDone")) {
            mEnhancer.setDataBundle(bundle);
            if (mEnhancer.getUrl() != null) {
                mEnhancer.parseAsync();
            }
        }
    }

    //===========================================================================================
    // ViewUpdater registry
    //===========================================================================================

    /**
     * Associate a nested view holder to the given key.
     *
     * @param viewHolder View holder or null to ignore.
     * @param tag        Tag used to set the view holder
     */
    protected void addNestedViewHolder(@Nullable ViewHolder viewHolder, @NonNull String tag) {
        Assert.assertNotNull(tag);

        // An empty tag is ignored as if no holder were given.
        if (viewHolder != null && !TextUtils.isEmpty(tag)) {
            // If the ViewHolder does not have views, release it properly.
            if (viewHolder.getViewCount() == 0) {
                viewHolder.release();
            } else {
                if (mNestedViewHolders == null) {
                    mNestedViewHolders = new HashMap<>();
                }
                // Registering a second holder under the same tag replaces the first without
                // releasing it.
                mNestedViewHolders.put(tag, viewHolder);
            }
        }
    }


    /**
     * Get a nested view holder.
     *
     * @param tag Tag used to set the view holder
     * @return The element or null if not present.
     */
    protected ViewHolder getNestedViewHolder(String tag) {
        return mNestedViewHolders == null ? null : mNestedViewHolders.get(tag);
    }


    /**
     * Add a view updater that will be called during the update operations.
     *
     * @param updater View updater or null to ignore.
     */
    protected void addViewUpdater(@Nullable ViewUpdater<?> updater) {
        if (updater != null) {
            if (mViewUpdaterList == null) {
                mViewUpdaterList = new ArrayList<>();
            }
            mViewUpdaterList.add(updater);
        }
    }

    //===========================================================================================
    // ViewUpdater implementations
    //===========================================================================================

    /**
     * Add a simple button updater.
     *
     * @param buttonId   Button id
     */
    protected View addButtonViewUpdater(int buttonId) {
        View buttonView = mRootView.findViewById(buttonId);

        // Add the view updater
        if (buttonView != null) {
            // The button's tag points back to this holder so a click listener can find the holder
            // from the clicked view.
            buttonView.setTag(this);
            addViewUpdater(new ButtonViewUpdater(buttonView));
        }

        return buttonView;
    }


    /**
     * Add a city updater to the set of automatic updatable views.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addCityTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new CityTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a country updater to the set of automatic updatable views.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addCountryTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new CountryTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater to the set of automatic updatable views that display day of the week.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addDayOfWeekTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new DayOfWeekTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater to the set of auto updatable views that handle duration of the form MM:SS or
     * H:MM:SS depending on the elapsed time.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addDurationTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new DurationTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add an Integer percent view updater. The percent sign is automatically added.
     * Example : Integer 2 => String "2%"
     *
     * @param viewId       Widget id
     * @param bundleKey    Bundle key
     */
    protected TextView addIntPercentTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new IntPercentTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add an floatTextView updater to the set of auto updatable views.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addFloatTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new FloatTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater and let the formatting choice (12h or 24h) be done automatically
     * depending on the device settings.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addHourOfDayTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new HourOfDayTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater and let the formatting choice (12h or 24h) be done automatically
     * depending on the device settings.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addHourOfDayMinutesTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new HourOfDayMinutesTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a full date updater to the set of automatic updatable views. The raw time is convert to a long
     * using the provided time format.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addFullDateTextViewUpdater(int viewId, String bundleKey, String rawTimeKey,
                                                  String timeFormatKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new RawDateTextViewUpdater(view, bundleKey, rawTimeKey, timeFormatKey));
        }

        return view;
    }


    /**
     * Add an image widget.
     *
     * @param viewId    Widget id
     * @param bundleKey   Bundle key
     */
    protected ImageView addImageViewBitmapUpdater(int viewId, String bundleKey) {
        ImageView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new ImageViewBitmapUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add an image widget
     *
     * @param viewId      Widget id
     * @param bundleResIdKey     Bundle key
     */
    protected ImageView addImageViewResUpdater(int viewId, String bundleResIdKey) {
        ImageView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new ImageViewResUpdater(view, bundleResIdKey));
        }

        return view;
    }


    /**
     * Add an integerTextView updater to the set of auto updatable views.
     *
     * @param viewId       Widget id
     * @param bundleKey    Bundle key
     */
    protected TextView addIntegerTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new IntegerTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a language updater to the set of automatic updatable views.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addLanguageTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new LanguageTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a scrollView to the set of automatic updatable views.
     *
     * @param viewId Widget id
     */
    protected ScrollView addScrollViewUpdater(int viewId) {
        ScrollView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new ScrollViewUpdater(view));
        }

        return view;
    }


    /**
     * Add a stringArrayTextView updater to the set of auto updatable views.
     *
     * @param viewId       Widget id.
     * @param bundleKey    Bundle key.
     */
    protected TextView addStringArrayTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new StringArrayTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater to the set of auto updatable views.
     *
     * @param viewId     Widget id
     * @param bundleKey  Bundle key
     */
    protected TextView addTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new TextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater that displays the content of a raw resource.
     *
     * @param viewId     Widget id.
     * @param bundleKey  Bundle key.
     */
    protected TextView addRawTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new RawTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater that displays a string resource.
     *
     * @param viewId      Widget id.
     * @param bundleKey   Bundle key.
     */
    protected TextView addResourceTextViewUpdater(int viewId, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new ResourceTextViewUpdater(view, bundleKey));
        }

        return view;
    }


    /**
     * Add a textView updater that supports HTML content. The html content is converted with fromHtml only if
     * the bundleKey value is missing.
     *
     * @param viewId      Widget id.
     * @param bundleKey   Bundle key.
     * @param htmlKey     Key used to access the html value.
     */
    protected TextView addHtmlTextViewUpdater(int viewId, String bundleKey, String htmlKey) {
        TextView view = mRootView.findViewById(viewId);

        // Add the view updater
        if (view != null) {
            addViewUpdater(new HtmlTextViewUpdater(view, bundleKey, htmlKey));
        }

        return view;
    }

    //===========================================================================================
    // ViewUpdater dynamic items
    //===========================================================================================

    /**
     * Must be implemented by the dynamic child items.
     */
    public abstract static class ViewUpdater<V extends View> {
        protected V mView;

        public ViewUpdater(@NonNull V view) {
            mView = view;
        }


        /**
         * Release the resources hold by the ViewUpdater.
         */
        @CallSuper
        public void release() {
            mView = null;
        }


        protected Context getContext() {
            return mView == null ? null : mView.getContext();
        }


        /**
         * Update the view state using the given bundle.
         *
         * @param bundle Bundle providing the content.
         */
        public abstract void update(@Nullable Bundle bundle);
    }


    protected static class ButtonViewUpdater extends ViewUpdater<View> {

        ButtonViewUpdater(@NonNull View view) {
            super(view);
        }


        @Override
        public void release() {
            // Drops the click listener so the view no longer holds a listener that may refer back
            // to the holder.
            mView.setOnClickListener(null);
            super.release();
        }


        @Override
        public void update(Bundle bundle) {
        }
    }


    protected static class CityTextViewUpdater extends TextViewUpdater {
        private GetCityTask mGetCityTask;

        CityTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            // Reverse geocoding
            if (bundle != null) {
                // The lookup of an earlier bundle is cancelled, so its result can't overwrite the
                // text of this one.
                if (mGetCityTask != null) {
                    mGetCityTask.cancel(false);
                    mGetCityTask = null;
                }

                double[] latLng = bundle.getDoubleArray(mBundleKey);
                // A null bundle leaves the current city text unchanged, unlike a bundle missing
                // the key, which clears it.
                if (latLng == null) {
                    mView.setText(null);
                } else {
                    // The lookup runs off the UI thread
                    mGetCityTask = new GetCityTask(getContext());
                    mGetCityTask.execute(latLng[0], latLng[1]);
                }
            }
        }


        private class GetCityTask extends AsyncTask<Double, Void, String> {
            final Context mContext;


            public GetCityTask(@NonNull Context context) {
                super();
                mContext = context;
            }


            @Override
            protected String doInBackground(Double... params) {
                Debug.renameThread("GetCityTask");

                String city = null;
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                try {
                    // Takes up to five addresses and uses the first with a non-empty locality; if
                    // none has one the text is cleared.
                    List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 5);
                    if (addressList != null) {
                        for (Address address : addressList) {
                            String locality = address.getLocality();
                            if (!TextUtils.isEmpty(locality)) {
                                city = locality;
                                break;
                            }
                        }
                    }

                } catch (IOException e) {
                    Log.w("Geocoder", "Geocoder exception: " + e);
                } catch (Exception e) {
                    Assert.fail(e);
                }

                return city;
            }


            @Override
            protected void onPostExecute(String cityName) {
                // The updater may have been released while the lookup ran, in which case the
                // result is dropped.
                if (mView != null) {
                    mView.setText(cityName);
                }
            }
        }
    }


    protected static class CountryTextViewUpdater extends TextViewUpdater {

        CountryTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String country = bundle != null ?
                    LocaleUtil.getLocalizedCountry(bundle.getString(mBundleKey)) : null;

            mView.setText(country);
        }
    }


    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater {
        final Date mDate;
        /**
         * Shared by all instances and replaced by each constructor, so every instance formats with
         * the locale of the latest one built.
         */
        static SimpleDateFormat FORMAT;

        DayOfWeekTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(getContext()));
            mDate = new Date();
        }


        @Override
        public void update(Bundle bundle) {
            String dayOfWeek = null;
            long time;

            // Long.MIN_VALUE marks a missing key so that a real time of 0 still shows a day.
            if (bundle != null && (time = bundle.getLong(mBundleKey, Long.MIN_VALUE)) != Long.MIN_VALUE) {
                mDate.setTime(time);

                dayOfWeek = FORMAT.format(mDate);
            }

            mView.setText(dayOfWeek);
        }
    }


    protected static class DurationTextViewUpdater extends TextViewUpdater {
        private final StringBuilder mStringBuffer = new StringBuilder();

        DurationTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String durationString = null;
            int duration;

            // The value is in milliseconds and shown in whole seconds, e.g. 125000 gives "2:05"
            // and 3725000 gives "1:02:05"; Integer.MIN_VALUE marks a missing key.
            if (bundle != null && (duration = bundle.getInt(mBundleKey, Integer.MIN_VALUE)) != Integer.MIN_VALUE) {
                // The builder is reused across updates to avoid allocating one on each call.
                durationString = DateUtils.formatElapsedTime(mStringBuffer, duration / 1000);
            }

            mView.setText(durationString);
        }
    }


    protected static class IntPercentTextViewUpdater extends TextViewUpdater {

        IntPercentTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String intPercentText = null;
            int intValue;

            if (bundle != null && (intValue = bundle.getInt(mBundleKey, Integer.MIN_VALUE)) != Integer.MIN_VALUE) {
                // For example 42 is shown as "42%"; the string of an int is never empty, so the
                // sign is always added.
                intPercentText = String.valueOf(intValue);

                // Add a % sign
                if (!TextUtils.isEmpty(intPercentText)) {
                    intPercentText = intPercentText + "%";
                }
            }

            mView.setText(intPercentText);
        }
    }


    protected static class FloatTextViewUpdater extends TextViewUpdater {

        FloatTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            float floatValue;
            String floatText = null;

            // Float.MIN_VALUE is the smallest positive float, not the most negative one; a stored
            // value equal to it is shown as empty.
            if (bundle != null && (floatValue = bundle.getFloat(mBundleKey, Float.MIN_VALUE)) != Float.MIN_VALUE) {
                floatText = String.valueOf(floatValue);
            }

            mView.setText(floatText);
        }
    }


    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater {
        /**
         * The formats use the locale current when the class is first loaded, not the app locale
         * used by other date updaters.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());

        HourOfDayTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            String time;
            if (DateFormat.is24HourFormat(getContext())) {
                time = FORMAT_24H.format(mDate);
            } else {
                time = FORMAT_12H.format(mDate);
            }
            return time;
        }
    }


    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater {
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());

        HourOfDayMinutesTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            String time;
            if (DateFormat.is24HourFormat(getContext())) {
                time = FORMAT_24H.format(mDate);
            } else {
                time = FORMAT_12H.format(mDate);
            }
            return time;
        }
    }


    protected static class RawDateTextViewUpdater extends DateTextViewUpdater {
        private final String mRawTimeKey;
        private final String mTimeFormatKey;
        private String mTimeFormatTemplate;
        private java.text.DateFormat mParseDateFormat;
        private final java.text.DateFormat OUTPUT_DATE_FORMAT;


        RawDateTextViewUpdater(@NonNull TextView view, String bundleKey, String rawTimeKey, String timeFormatKey) {
            super(view, bundleKey);

            mRawTimeKey = rawTimeKey;
            mTimeFormatKey = timeFormatKey;
            // Uses the full date style of the app locale, so the output includes the weekday name.
            OUTPUT_DATE_FORMAT = SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL, ApplicationUtil.getAppLocale(getContext()));
        }


        @Override
        protected String getFormattedTime() {
            return OUTPUT_DATE_FORMAT.format(mDate);
        }


        @SuppressWarnings("SimpleDateFormat")
        @Override
        public void update(Bundle bundle) {
            // Parse the raw date
            if (bundle != null && bundle.getLong(mBundleKey) == 0) {
                String rawDate = bundle.getString(mRawTimeKey);
                if (rawDate != null) {
                    String newFormatTemplate = bundle.getString(mTimeFormatKey);

                    // Recreate the formatTemplate
                    if (!TextUtils.equals(mTimeFormatTemplate, newFormatTemplate)) {
                        mTimeFormatTemplate = newFormatTemplate;
                        // Parsing uses Locale.ENGLISH so month and day names in the raw text parse
                        // the same on any device locale; the parser is rebuilt only when the
                        // template changes.
                        mParseDateFormat = new SimpleDateFormat(newFormatTemplate, Locale.ENGLISH);
                    }

                    if (mParseDateFormat != null) {
                        try {
                            // SimpleDateFormat.parse throws ParseException on text it cannot
                            // match, which is reported through Assert.fail instead of showing a
                            // date.
                            long time = mParseDateFormat.parse(rawDate).getTime();
                            bundle.putLong(mBundleKey, time);

                        } catch (ParseException e) {
                            Assert.fail("RawDateTextViewUpdater", e);
                        }
                    }
                }
            }

            // Shows the time just parsed or one already in the bundle; if parsing failed the key
            // still reads as 0, which is present, so the epoch date is shown.
            super.update(bundle);
        }
    }


    protected static class ImageViewBitmapUpdater extends ViewUpdater<ImageView> {
        protected final String mBitmapBundleKey;


        public ImageViewBitmapUpdater(@NonNull ImageView view, String bitmapBundleKey) {
            super(view);

            mBitmapBundleKey = bitmapBundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            // Support for a simple bitmap provided by the bundle.
            Bitmap bmp = bundle != null ? (Bitmap) bundle.getParcelable(mBitmapBundleKey) : null;

            // Update the bitmap
            BitmapDrawable drawable = (BitmapDrawable) mView.getDrawable();
            Bitmap currentBmp = drawable == null ? null : drawable.getBitmap();
            // Skips setImageBitmap when the same bitmap object is already shown, avoiding a
            // redundant redraw.
            if (currentBmp != bmp) {
                mView.setImageBitmap(bmp);
            }
        }
    }


    protected static class ImageViewResUpdater extends ViewUpdater<ImageView> {
        protected final String mResIdKey;


        public ImageViewResUpdater(ImageView view, String resIdKey) {
            super(view);

            mResIdKey = resIdKey;
        }


        @Override
        public void update(Bundle bundle) {
            // A missing key or null bundle gives 0, which clears the image.
            int drawableResId = bundle == null ? 0 : bundle.getInt(mResIdKey);
            mView.setImageResource(drawableResId);
        }
    }


    protected static class IntegerTextViewUpdater extends TextViewUpdater {

        IntegerTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            int intValue;
            String intText = null;

            if (bundle != null && (intValue = bundle.getInt(mBundleKey, Integer.MIN_VALUE)) != Integer.MIN_VALUE) {
                intText = String.valueOf(intValue);
            }

            mView.setText(intText);
        }
    }


    protected static class LanguageTextViewUpdater extends TextViewUpdater {

        LanguageTextViewUpdater(@NonNull TextView languageTextView, String bundleKey) {
            super(languageTextView, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String language = bundle != null ?
                    LocaleUtil.getLocalizedLanguage(bundle.getString(mBundleKey)) : null;

            mView.setText(language);
        }
    }


    protected static class ScrollViewUpdater extends ViewUpdater<ScrollView> {
        private Bundle mBundle;


        ScrollViewUpdater(@NonNull ScrollView scrollView) {
            super(scrollView);
        }


        @Override
        public void update(Bundle bundle) {
            // Avoid update when it's the same data
            if (!TdBundle.equals(mBundle, bundle)) {
                mBundle = bundle;
                mView.scrollTo(0, 0);
            }
        }
    }


    protected static class StringArrayTextViewUpdater extends TextViewUpdater {

        StringArrayTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String text = null;
            ArrayList<String> stringList = bundle == null ? null : bundle.getStringArrayList(mBundleKey);

            // Empty and null entries are skipped without leaving extra separators, e.g. ["a", "",
            // "b"] gives "a, b"; an empty list clears the text.
            if (stringList != null && !stringList.isEmpty()) {
                StringBuilder strBuffer = new StringBuilder();

                boolean addSeparator = false;
                for (String string : stringList) {
                    if (!TextUtils.isEmpty(string)) {
                        if (addSeparator) {
                            strBuffer.append(", ");
                        }

                        addSeparator = true;
                        strBuffer.append(string);
                    }
                }

                text = strBuffer.toString();
            }

            mView.setText(text);
        }
    }


    public static class TextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;


        public TextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view);

            mBundleKey = bundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            String text = bundle != null ? bundle.getString(mBundleKey) : null;
            mView.setText(text);
        }
    }


    protected static class RawTextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;
        protected int mRawResId;


        public RawTextViewUpdater(TextView view, String bundleKey) {
            super(view);

            mBundleKey = bundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            int newRawResId = bundle == null ? 0 : bundle.getInt(mBundleKey);
            // Reads the raw resource only when its id changes; id 0, from a missing key, is passed
            // to the reader as well.
            if (mRawResId != newRawResId) {
                mRawResId = newRawResId;

                String rawContent = ResourcesUtil.readRawResourceContent(mView.getContext(), mRawResId);
                mView.setText(rawContent);
            }
        }
    }


    protected static class ResourceTextViewUpdater extends TextViewUpdater {

        ResourceTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            String resourceText = null;

            try {
                if (bundle != null) {
                    int stringResId = bundle.getInt(mBundleKey);
                    // An id of 0 means no string; an id that does not resolve is logged and the
                    // text cleared.
                    if (stringResId != 0) {
                        resourceText = mView.getResources().getString(stringResId);
                    }
                }

            } catch (Resources.NotFoundException e) {
                Log.w("ViewHolder", e, "ResourceTextViewUpdater issue");
            }

            mView.setText(resourceText);
        }
    }


    protected static class HtmlTextViewUpdater extends TextViewUpdater {
        private final String mHtmlKey;


        HtmlTextViewUpdater(TextView view, String bundleKey, String htmlKey) {
            super(view, bundleKey);
            mHtmlKey = htmlKey;
        }


        @Override
        public void update(Bundle bundle) {
            String text = null;

            if (bundle != null) {
                // Read the raw text
                text = bundle.getString(mBundleKey);
                if (text == null) {
                    // Fallback on htmlKey
                    String html = bundle.getString(mHtmlKey);
                    if (html != null) {
                        // Only the plain text of the HTML is kept, so markup such as links and
                        // styles is lost.
                        text = Html.fromHtml(html).toString();
                        // The converted text is written back into the bundle so later updates with
                        // the same bundle skip the conversion.
                        bundle.putString(mBundleKey, text);
                    }
                }
            }

            mView.setText(text);
        }
    }


    /**
     * This ViewUpdater can be used to handle a toggle button that marks a media as a favorite.
     */
    public static abstract class FavoriteButtonViewUpdater extends ViewUpdater<TdCompoundImageButton> {
        /**
         * This initializer runs after the ViewUpdater constructor but before the body below, so
         * createFavoriteDatabase sees mView set and must not depend on subclass fields; it must
         * not return null because the constructor reads its actions.
         */
        private FavoriteDatabase mDatabase = createFavoriteDatabase();
        private Bundle mItem;
        private BroadcastReceiver mFavoriteReceiver;

        public FavoriteButtonViewUpdater(TdCompoundImageButton favoriteButton) {
            super(favoriteButton);

            // User change the state of the button, update the database
            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View checkableView, boolean isChecked, boolean fromUser) {
                    // Only changes made by the user touch the database; changes from setChecked in
                    // update or the receiver do not write back.
                    if (fromUser && mDatabase != null) {
                        if (isChecked) {
                            mDatabase.addFavorite(mItem);
                        } else {
                            mDatabase.removeFavorite(mItem);
                        }
                    }
                }
            });


            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Check if the favorite receiver is for this button
                    Bundle item = intent.getBundleExtra("com.brivalor.extra.Bundle");
                    // Only broadcasts about the item this button shows change its state, so
                    // several buttons can share the same database actions.
                    if (TdBundle.equals(mItem, item) && mView != null) {
                        // Update the UI
                        boolean favorited = intent.getBooleanExtra("com.brivalor.extra.boolean.favorited", false);
                        mView.setChecked(favorited);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mDatabase.getActionItemAdded());
            intentFilter.addAction(mDatabase.getActionItemRemoved());
            // Registration is paired with the unregister in release; a button that is never
            // released keeps receiving broadcasts.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mFavoriteReceiver, intentFilter);
        }


        protected abstract FavoriteDatabase createFavoriteDatabase();


        @Override
        public void release() {
            if (mFavoriteReceiver != null) {
                // Unregisters before super.release clears mView, because getContext needs the
                // view.
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }

            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }

            super.release();
        }


        @Override
        public void update(Bundle item) {
            // Enable the button based on the presence of Id
            boolean enabled = item != null && !TextUtils.isEmpty(item.getString("Id"));
            if (mView.isEnabled() != enabled) {
                mView.setEnabled(enabled);
            }

            // Update the button state
            if (!MediaBundle.equals(mItem, item)) {
                mItem = item;

                // Update the state of the button
                boolean favorited = mDatabase.isFavorite(item);
                if (mView.isChecked() != favorited) {
                    mView.setChecked(favorited);
                }
            }
        }
    }


    protected abstract static class DateTextViewUpdater extends TextViewUpdater {
        final Date mDate;


        DateTextViewUpdater(@NonNull TextView view, String bundleKey) {
            super(view, bundleKey);

            mDate = new Date();
        }


        abstract protected String getFormattedTime();


        @Override
        public void update(Bundle bundle) {
            String time = null;
            long timeMillis;

            // Long.MIN_VALUE marks a missing key, so a time of 0 is still formatted.
            if (bundle != null && (timeMillis = bundle.getLong(mBundleKey, Long.MIN_VALUE)) != Long.MIN_VALUE) {
                mDate.setTime(timeMillis);
                time = getFormattedTime();
            }

            mView.setText(time);
        }
    }


    //===========================================================================================
    // EnhancerListener
    //===========================================================================================
    public interface EnhancerListener {
        void onEnhancerSuccess(ViewHolder viewHolder);

        void onEnhancerFailed(ViewHolder viewHolder, int errorCode);

        void onEnhancerCancelled(ViewHolder viewHolder);
    }
}
