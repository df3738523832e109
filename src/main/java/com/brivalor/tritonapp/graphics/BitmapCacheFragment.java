/*
 * Holds a BitmapCache in a UI-less fragment retained across configuration changes, so a recreated
 * activity gets the same cache back through findOrCreateRetainFragment.
 */
package com.brivalor.tritonapp.graphics;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivalor.util.Log;

public class BitmapCacheFragment extends Fragment {
    private static final String TAG = Log.makeTag("BitmapCacheFragment");

    /**
     * Null until a caller assigns it; it outlives recreation only because the fragment instance is
     * retained.
     */
    public BitmapCache mRetainedCache;


    public static BitmapCacheFragment findOrCreateRetainFragment(FragmentManager fm) {
        BitmapCacheFragment fragment = (BitmapCacheFragment)fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = new BitmapCacheFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
