package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Log;

/**
 * Helper class to manage fragments.
 */
public class FragmentUtil {
    // Arguments
    public final static String ARG_STR_ID = "Id";
    public final static String ARG_STR_CLASS = "Class";
    public final static String ARG_INT_LABEL = "Label";


    /**
     * Display a widget in a dialog.
     */
    @Deprecated
    public static void showWidgetInDialog(Fragment fragment, Bundle fragmentInfo) {
        FragmentManager fragmentMgr = fragment.getChildFragmentManager();
        // Prevents stacking a second dialog while one with this tag is still attached.
        if (fragmentMgr.findFragmentByTag("WidgetDialogFragment") != null) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("Style", DialogFragment.STYLE_NO_TITLE);
        args.putInt("Theme", ApplicationUtil.getTheme(fragment.getActivity()));
        args.putBundle("FragmentUtil", fragmentInfo);

        WidgetDialogFragment dlg = new WidgetDialogFragment();
        dlg.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
        fragmentTransaction.addToBackStack("WidgetDialogFragment");
        dlg.show(fragmentTransaction, "WidgetDialogFragment");
    }

    /**
     * Determines if the given Widget should be shown in the interface, considering the cameFrom screen and the current
     * screen.
     *
     * @param fragment    Fragment instance
     * @param cameFrom    Parent screen bundle
     * @param curScreen   Current screen bundle
     * @param fragmentArg Fragment bundle
     * @return True if the Fragment should be shown, false otherwise
     */
    public static boolean shouldBeDisplayed(Fragment fragment, Bundle cameFrom, Bundle curScreen, Bundle fragmentArg) {
        // Fragments that are not Widgets are always shown, and a null fragment never is.
        return fragment != null && (!(fragment instanceof Widget) || ((Widget) fragment).shouldBeDisplayed(cameFrom, curScreen, fragmentArg));

    }

    /**
     * Determines if a widget should be shown, considering the cameFrom screen and the current screen.
     *
     * @param context   Context to instantiate the widget, if needed
     * @param widget    Widget to consider
     * @param cameFrom  Parent screen bundle
     * @param curScreen Current screen bundle
     * @return True if the Widget should be shown, false otherwise
     */
    public static boolean shouldBeDisplayed(Context context, Bundle widget, Bundle cameFrom, Bundle curScreen) {
        Fragment fragment = instantiateFromBundle(context, widget);
        return FragmentUtil.shouldBeDisplayed(fragment, cameFrom, curScreen, widget);
    }

    /**
     * Instantiate a Fragment from a bundle..
     *
     * @param context        Context to instantiate the fragment
     * @param fragmentBundle Fragment bundle
     * @return Fragment instance
     */
    public static Fragment instantiateFromBundle(Context context, Bundle fragmentBundle) {
        if (fragmentBundle == null) {
            Log.w("Widget", "Cannot instantiate null fragment.");
            return null;
        }

        Fragment fragment = null;
        String fragmentClass = fragmentBundle.getString(ARG_STR_CLASS);
        try {
            // The bundle is copied so the fragment's arguments do not share the caller's bundle.
            fragment = Fragment.instantiate(context, fragmentClass, new Bundle(fragmentBundle));
        } catch (Fragment.InstantiationException ignored) {
            Log.w("Widget", "Cannot instantiate fragment class: " + fragmentClass);
        }

        return fragment;
    }

    /**
     * Ajoute un id par defaut au bundle passe en parametre.
     */
    public static void normalize(Context context, Bundle bundle) {
        if (context != null && bundle != null) {
            String className = bundle.getString(ARG_STR_CLASS);
            // A missing label reads as 0, so the default id is built from "0".
            TdBundle.putDefaultId(bundle, className, String.valueOf(bundle.getInt(ARG_INT_LABEL)));
        }
    }
}
