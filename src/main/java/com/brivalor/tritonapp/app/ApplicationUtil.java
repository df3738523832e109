/*
 * Static helpers read this app's identity from the PackageManager (label, theme, icon, version,
 * launcher activity), choose a locale, save a view screenshot, identify the installer and build
 * store URLs. Most lookups catch exceptions, pass them to Assert.fail and return a fallback such
 * as null, 0 or "unknown". createLauncherActivityIntent finds the launcher activity through
 * getLauncherActivityInfo and builds an explicit MAIN/LAUNCHER intent for it.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Abstract so that it is only used through its static members.
 */
public abstract class ApplicationUtil {
    private static final String TAG = Log.makeTag("ApplicationUtil");
    /**
     * Shared by every call to getLauncherActivityInfo; because intent categories form a set,
     * adding the launcher category again leaves it unchanged.
     */
    private static final Intent LAUNCHER_INTENT = new Intent(Intent.ACTION_MAIN);
    /**
     * getAppLocale keeps only a device locale whose language code is in this list.
     */
    public static final String[] SUPPORTED_LANGS = {"en", "es", "fr", "pt"};

    public static final int APP_STORE_UNKNOWN = 0;
    public static final int APP_STORE_GOOGLE_PLAY = 1;


    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getName(Context context) {
        String name = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                name = context.getPackageManager().getApplicationLabel(appInfo).toString();
            }
        } catch (Exception e) {
            Assert.fail(e);
        }
        return name;
    }

    /**
     * For example, fr_CA has language "fr" and is returned unchanged, while de_DE matches nothing
     * and gives English.
     */
    public static Locale getAppLocale(final Context context) {
        // Force the language on supported languages only.
        final Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null) {
            final String language = locale.getLanguage();
            for (String curLanguage : SUPPORTED_LANGS) {
                if (curLanguage.equals(language)) {
                    return locale;
                }
            }
        }

        // Also used when the configuration has no locale.
        return new Locale("en");
    }

    public static int getTheme(Context context) {
        // Stays 0, meaning no theme resource, when the lookup throws.
        int themeId = 0;
        try {
            String pkgName = context.getPackageName();
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            themeId = pkgInfo.applicationInfo.theme;
        } catch (Exception e) {
            Assert.fail(e);
        }
        return themeId;
    }

    public static Drawable getIconDrawable(Context context) {
        Drawable drawable = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                drawable = context.getPackageManager().getApplicationIcon(appInfo);
            }
        } catch (Exception e) {
            Assert.fail(e);
        }
        return drawable;
    }

    public static Bitmap getIconBitmap(Context context) {
        // An icon that is not a BitmapDrawable, such as an adaptive or vector icon, is drawn into
        // a bitmap of its size. Throws NullPointerException if it is null.
        Drawable drawable = getIconDrawable(context);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // For example, a 108x108 adaptive icon is drawn into a 108x108 ARGB_8888 bitmap covering
        // the whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getVersionName(Context context) {
        // Kept only if the lookup throws; the debug suffix is still added, giving "unknown.debug".
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (Exception e) {
            Assert.fail(e);
        }

        // Add a suffix to the version name indicating that this APK is for internal use.
        if (Debug.isDebugMode()) {
            // For example, "1.2.0" becomes "1.2.0.debug".
            versionName += ".debug";
        }

        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught here, and the result stays 0.
            Assert.fail(e);
        }
        return versionCode;
    }

    public static ActivityInfo getLauncherActivityInfo(Context context) {
        String pkgName = context.getPackageName();
        LAUNCHER_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
        // The query lists launcher activities from every installed app, so the loop keeps the
        // first one from this package.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(LAUNCHER_INTENT, 0);

        for (ResolveInfo info : resInfo) {
            ActivityInfo activityInfo = info.activityInfo;

            if (activityInfo.packageName.equals(pkgName)) {
                return activityInfo;
            }
        }

        // Reached only when no launcher activity in this package is found.
        Assert.fail();
        return null;
    }

    /**
     * Creates a launcher intent.
     */
    public static Intent createLauncherActivityIntent(Context context) {
        Intent launchIntent = null;

        try {
            context = context.getApplicationContext();
            ActivityInfo activityInfo = getLauncherActivityInfo(context);

            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setClassName takes the package from this context, so the intent names this app's
            // launcher activity explicitly.
            launchIntent.setClassName(context, activityInfo.name);

        } catch (Exception e) {
            // A null result from getLauncherActivityInfo makes activityInfo.name throw, and that
            // is caught here, so the method returns null.
            Assert.fail(TAG + " - createLauncherActivityIntent()", e);
            launchIntent = null;
        }

        return launchIntent;
    }

    /**
     * Does nothing for a null view; any failure while capturing or writing is passed to
     * Assert.fail.
     */
    public static void takeScreenShots(View v, String folderName, String pictureName) {
        if (v == null)
            return;

        Bitmap bitmap;

        try {
            v.setDrawingCacheEnabled(true);
            // The cache is copied into a new bitmap because disabling the drawing cache on the
            // next line destroys it.
            bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            Context context = v.getContext();
            // The image goes to <external cache dir>/<folderName>/<pictureName>.png. A null
            // external cache dir throws here and is caught below.
            String dirPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + folderName;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only the last level, which works because the cache dir above it
                // already exists.
                dir.mkdir();
            }

            String imgPath = dirPath + File.separator + pictureName + ".png";
            File img = new File(imgPath);

            OutputStream fout;

            fout = new FileOutputStream(img);
            try {
                // PNG is lossless, so the quality value 90 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                fout.close();
            }

        } catch (Exception e) {
            Assert.fail(e);
        }
    }

    public static int getAppStore(Context context) {
        if (context != null) {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // For example, an installer of com.android.vending gives APP_STORE_GOOGLE_PLAY; a null
            // installer or any other prefix falls through to APP_STORE_UNKNOWN with a warning.
            if (installerPackageName != null && installerPackageName.startsWith("com.android")) {
                return APP_STORE_GOOGLE_PLAY;
            }
        }

        Log.w(TAG, "Unknown app store.");
        return APP_STORE_UNKNOWN;
    }

    /**
     * @param packageName Application package name
     * @return Url used by the Google Play store
     */
    public static String getGooglePlayAppUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static String getGooglePlayAppUrl(Context context) {
        return getGooglePlayAppUrl(getPackageName(context));
    }

    public static String getGooglePlayUrl(String packageName) {
        // Web form of the same store page, for use in a browser.
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String getGooglePlayUrl(Context context) {
        return getGooglePlayUrl(getPackageName(context));
    }
}
