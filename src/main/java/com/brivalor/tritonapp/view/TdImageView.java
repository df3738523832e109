/*
 * Shows one image picked from four sources in priority order: a main drawable loaded from a URL, a
 * main resource id, a default drawable loaded from a URL, and a default resource id. A URL is
 * first looked up in an optional BitmapCache at the requested size. On a miss, a BitmapDownloader
 * fetches it, and its completion callback stores the drawable and calls refreshUi. Image bundles
 * choose a URL variant from the view's requested size, which comes from its layout params or from
 * the display size capped at 2048. Pending downloads are cancelled on detach and started again on
 * attach for images still missing. A foreground ColorStateList tints the image through a MULTIPLY
 * color filter that follows drawable state, and skinning goes through SkinnableViewDelegate and
 * TritonApp.skin.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.net.BitmapDownloader;

/**
 * A skinnable ImageView
 */
public class TdImageView extends ImageView implements Skinnable {
    // Upper bound for the requested image size, whatever the display size
    private static final int MAX_TEXTURE_SIZE = 2048;
    /**
     * Display width in pixels capped at MAX_TEXTURE_SIZE, fixed at construction; a 1440-pixel-wide
     * screen gives 1440 and a 2560-pixel one gives 2048.
     */
    private final int MAX_REQ_WIDTH;
    private final int MAX_REQ_HEIGHT;

    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private ColorStateList mForegroundColor;

    // Main image
    private Drawable mMainDrawable;
    /**
     * 0 means no main resource; refreshUi uses it only while mMainDrawable is null.
     */
    private int mMainResource;
    /**
     * Download callbacks drop any result whose URL no longer equals this field.
     */
    private String mMainUrl;
    private BitmapDownloader.OnDownloadListener mMainDownloadListener;
    /**
     * Non-null while a main download has been started and not cancelled; onAttachedToWindow treats
     * null as "nothing running".
     */
    private BitmapDownloader mMainDownloader;
    /**
     * Passed to each new main BitmapDownloader; bundles supply it in milliseconds and default to
     * one hour.
     */
    private long mMainHttpCacheMaxAge;

    // Default image
    private Drawable mDefaultDrawable;
    private int mDefaultResource;
    private String mDefaultUrl;
    private BitmapDownloader.OnDownloadListener mDefaultDownloadListener;
    private BitmapDownloader mDefaultDownloader;
    private long mDefaultHttpCacheMaxAge;

    /**
     * Optional; while null, URLs skip the memory lookup and downloaders get a null cache.
     */
    private BitmapCache mBitmapCache;


    public TdImageView(Context context) {
        this(context, null);
    }


    public TdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Compute the max display size
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        MAX_REQ_WIDTH = Math.min(metrics.widthPixels, MAX_TEXTURE_SIZE);
        MAX_REQ_HEIGHT = Math.min(metrics.heightPixels, MAX_TEXTURE_SIZE);

        // Load custom stylable parameters
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TdImageView, defStyle, 0);
        // android:src becomes the default image, not the main one, so a main URL or resource set
        // later takes priority over it.
        int defaultResId = ta.getResourceId(R.styleable.TdImageView_android_src, 0);
        ColorStateList foregroundColor = ta.getColorStateList(R.styleable.TdImageView_android_colorForeground);
        ta.recycle();

        // Apply stylable param of the control
        if (defaultResId != 0) {
            setDefaultImageResource(defaultResId);
        }

        if (foregroundColor != null) {
            setForegroundColor(foregroundColor);
        }

        // Apply default skinnable parameters
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Auto "skin" this view
        if (isInEditMode() == false) {
            // The cast requires the application to be a TritonApp; edit mode is skipped because
            // the layout editor does not run the app's Application class.
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
        // Downloads cancelled by a detach start again for the images still missing.
        if (mMainDrawable == null && mMainDownloader == null) {
            startMainBitmapDownload();
        }
        // Only starts a download when a default URL is set; startDefaultBitmapDownload does
        // nothing for a null or empty URL.
        if (mDefaultDrawable == null && mDefaultDownloader == null) {
            startDefaultBitmapDownload();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        // Pending downloads are cancelled on detach so no callback updates a view that is off
        // screen; onAttachedToWindow starts them again.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        // Cancelling nulls both downloaders, which is what lets onAttachedToWindow restart them.
        cancelMainDownload();
        cancelDefaultDownload();
        super.onDetachedFromWindow();
    }


    @Override
    public int getMaxWidth() {
        return super.getMaxWidth();
    }


    @Override
    public int getMaxHeight() {
        return super.getMaxHeight();
    }


    /**
     * An explicit positive layout width in pixels wins; MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0
     * fall back to the capped maximum, so a 300-pixel width gives 300.
     */
    public int getReqWidth() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null && params.width > 0){
            return params.width;
        }
        else{
            return getMaxReqWidth();
        }
    }


    public int getReqHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null && params.height > 0){
            return params.height;
        }
        else{
            // Same value as getMaxReqHeight.
            return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
        }
    }


    /**
     * ImageView's maxWidth is Integer.MAX_VALUE unless set, so the display-based cap usually
     * decides.
     */
    public int getMaxReqWidth() {
        return Math.min(getMaxWidth(), MAX_REQ_WIDTH);
    }


    public int getMaxReqHeight() {
        return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
    }


    /**
     * The first non-empty source wins, so a default resource stays visible while a main URL
     * downloads, until the callback fills mMainDrawable.
     */
    private void refreshUi() {
        // 1) Main drawable
        if (mMainDrawable != null) {
            setImageDrawable(mMainDrawable);
        } else {
            // 2) Main resource
            if (mMainResource != 0) {
                setImageResource(mMainResource);
            } else {
                // 3) Default drawable
                if (mDefaultDrawable != null) {
                    setImageDrawable(mDefaultDrawable);
                } else {
                    // 4) Default resource
                    if (mDefaultResource != 0) {
                        setImageResource(mDefaultResource);
                    } else {
                        // 5) No source
                        setImageDrawable(null);
                    }
                }
            }
        }
    }


    /**
     * Picks by width when the view asks for less than the width cap, else by height when it asks
     * for less than the height cap. Otherwise it picks by the larger cap: match_parent on a
     * 1080x1920 screen fails both checks, and 1920 > 1080 selects the height-1920 variant.
     */
    private String getBestImageVariantUrl(Bundle imageBundle) {
        int reqWidth = getReqWidth();
        int reqHeight = getReqHeight();
        int maxReqWidth = getMaxReqWidth();
        int maxReqHeight = getMaxReqHeight();
        Bundle imageVariant;

        // ImageView has a size smaller than the maximum
        if (reqWidth < maxReqWidth) {
            imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, reqWidth);
        } else if (reqHeight < maxReqHeight) {
            imageVariant = ImageBundle.getImageVariantFromHeight(imageBundle, reqHeight);
        }
        // Otherwise use the largest maximum dimension
        else {
            if (maxReqWidth > maxReqHeight) {
                imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, maxReqWidth);
            } else {
                imageVariant = ImageBundle.getImageVariantFromHeight(imageBundle, maxReqHeight);
            }
        }

        // Returns null when no variant matches, which setMainImageUrl treats as clearing the main
        // URL.
        return imageVariant != null ? imageVariant.getString("Url") : null;
    }


    public void setMainImageResource(int resId) {
        if (mMainResource != resId) {
            mMainResource = resId;
            refreshUi();
        }
    }


    /**
     * Does nothing when the URL is unchanged (null equals null), so a new httpCacheMaxAge alone is
     * ignored.
     */
    public void setMainImageUrl(String imageUrl, long httpCacheMaxAge) {
        if (!TextUtils.equals(mMainUrl, imageUrl)) {
            mMainDrawable = null;
            cancelMainDownload();
            mMainUrl = imageUrl;
            mMainHttpCacheMaxAge = httpCacheMaxAge;
            if (mMainUrl == null) {
                refreshUi(); // Reset image
            } else {
                // Try from memory cache
                Bitmap fromMem = null;
                if (mBitmapCache != null) {
                    // The lookup key includes the requested size, so the same URL at another view
                    // size can miss.
                    fromMem = mBitmapCache.get(mMainUrl, getReqWidth(), getReqHeight());
                }

                if (fromMem != null) {
                    mMainDrawable = new BitmapDrawable(getResources(), fromMem);
                    refreshUi();
                } else {
                    // Clears any previous main drawable from screen so the resource or default
                    // image shows while loading.
                    refreshUi(); // Reset image
                    startMainBitmapDownload();
                }
            }
        }
    }


    /**
     * A null bundle clears both the main resource and URL; a missing "ResId" reads as 0, which
     * also clears it. A drawable loaded from the URL still outranks the resource in refreshUi.
     */
    public void setMainImageBundle(Bundle imageBundle) {
        int resId = 0;
        String imageUrl = null;
        long maxAge = DateUtils.HOUR_IN_MILLIS;

        if (imageBundle != null) {
            resId = imageBundle.getInt("ResId");
            maxAge = imageBundle.getLong("HttpCacheMaxAge", DateUtils.HOUR_IN_MILLIS);

            // Find the best Url
            imageUrl = getBestImageVariantUrl(imageBundle);
        }

        setMainImageResource(resId);
        setMainImageUrl(imageUrl, maxAge);
    }


    /**
     * Any running main download is cancelled first, so at most one is in flight; the listener is
     * created once and reused for later URLs.
     */
    private void startMainBitmapDownload() {
        cancelMainDownload();
        if (!TextUtils.isEmpty(mMainUrl)) {
            if (mMainDownloadListener == null) {
                mMainDownloadListener = new BitmapDownloader.OnDownloadListener() {
                    @Override
                    public void onDownloadCancelled(String url) {
                    }
                    @Override
                    public void onDownloadFailed(String url) {
                    }
                    @Override
                    public void onDownloadCompleted(String url, Bitmap bmp) {
                        // The URL check discards results for a URL replaced after the download
                        // began.
                        if (bmp != null && url != null && url.equals(mMainUrl)) {
                            // The main bitmap is rescaled to the current requested size; the
                            // default bitmap (below) is not.
                            bmp = BitmapUtil.scaleBitmap(bmp, getReqWidth(), getReqHeight());
                            mMainDrawable = new BitmapDrawable(getContext().getResources(), bmp);
                            refreshUi();
                        }
                    }
                };
            }

            mMainDownloader = new BitmapDownloader(mMainDownloadListener, mMainHttpCacheMaxAge);
            mMainDownloader.setBitmapCache(mBitmapCache);
            // Decoding is sampled for the size requested at start time, which a later layout
            // change does not update.
            mMainDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mMainDownloader, mMainUrl);
        }
    }


    private void cancelMainDownload() {
        if (mMainDownloader != null) {
            mMainDownloader.cancel(true);
            mMainDownloader = null;
        }
    }


    public void setDefaultImageResource(int resId) {
        if (mDefaultResource != resId) {
            mDefaultResource = resId;
            refreshUi();
        }
    }


    public void setDefaultImageUrl(String defaultUrl, long httpCacheMaxAge) {
        if (TextUtils.equals(mDefaultUrl, defaultUrl) == false) {
            mDefaultDrawable = null;
            cancelDefaultDownload();
            mDefaultUrl = defaultUrl;
            mDefaultHttpCacheMaxAge = httpCacheMaxAge;
            if (mDefaultUrl == null) {
                refreshUi();
            } else {
                // Try from memory cache.
                Bitmap fromMem = null;
                if (mBitmapCache != null) {
                    fromMem = mBitmapCache.get(mDefaultUrl, getReqWidth(), getReqHeight());
                }

                if (fromMem != null) {
                    mDefaultDrawable = new BitmapDrawable(getResources(), fromMem);
                    refreshUi();
                } else {
                    refreshUi();
                    startDefaultBitmapDownload();
                }
            }
        }
    }


    /**
     * Unlike setMainImageBundle, a null bundle changes nothing. A missing "ResId" (-1 sentinel)
     * keeps the current default resource, while a missing URL variant clears the default URL.
     */
    public void setDefaultImageBundle(Bundle params) {
        if (params == null) {
            return;
        }

        int resId = params.getInt("ResId", -1);
        if (resId != -1) {
            setDefaultImageResource(resId);
        }

        // Find the best url
        setDefaultImageUrl(getBestImageVariantUrl(params), params.getLong("HttpCacheMaxAge", DateUtils.HOUR_IN_MILLIS));
    }


    private void startDefaultBitmapDownload() {
        cancelDefaultDownload();
        if (TextUtils.isEmpty(mDefaultUrl) == false) {
            if (mDefaultDownloadListener == null) {
                mDefaultDownloadListener = new BitmapDownloader.OnDownloadListener() {
                    @Override
                    public void onDownloadCancelled(String url) {
                    }
                    @Override
                    public void onDownloadFailed(String url) {
                    }
                    @Override
                    public void onDownloadCompleted(String url, Bitmap bmp) {
                        if (bmp != null && url != null && url.equals(mDefaultUrl)) {
                            // Stored at the downloaded size, without the rescale the main image
                            // gets.
                            mDefaultDrawable = new BitmapDrawable(getContext().getResources(), bmp);
                            refreshUi();
                        }
                    }
                };
            }

            mDefaultDownloader = new BitmapDownloader(mDefaultDownloadListener, mDefaultHttpCacheMaxAge);
            mDefaultDownloader.setBitmapCache(mBitmapCache);
            mDefaultDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mDefaultDownloader, mDefaultUrl);
        }
    }


    private void cancelDefaultDownload() {
        if (mDefaultDownloader != null) {
            mDefaultDownloader.cancel(true);
            mDefaultDownloader = null;
        }
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        // Backed by the delegate rather than the view's own background state.
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return mForegroundColor;
    }


    /**
     * Null removes the tint entirely; any other list is applied for the current state at once.
     */
    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        mForegroundColor = foregroundColor;
        if (foregroundColor == null) {
            clearColorFilter();
        } else {
            updateStateColorFilter();
        }
    }


    @Override
    public void setForegroundColor(int foregroundColor) {
        setForegroundColor(ColorStateList.valueOf(foregroundColor));
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need a new filter when pressed/focused state changes.
        if (mForegroundColor != null && mForegroundColor.isStateful()) {
            updateStateColorFilter();
        }
    }


    private void updateStateColorFilter() {
        // Apply the new ColorStateList to a color filter
        int color = mForegroundColor.getColorForState(getDrawableState(), 0);
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }


    /**
     * Affects only later URL lookups and downloads, so it must be set before setMainImageUrl or
     * setDefaultImageUrl for cache hits.
     */
    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }
}
