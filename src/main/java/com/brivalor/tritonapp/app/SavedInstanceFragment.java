package com.brivalor.tritonapp.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.UUID;

/**
 * Fragment that saves its state during a configuration change to allow the app to use the same data after the change.
 */
public class SavedInstanceFragment extends Fragment {
    private static final String TAG = "SavedInstanceFragment";
    private static final String SAVE_KEY = "SavedInstanceFragment.Key";
    /**
     * Static, so the data survives the fragment itself being recreated. Each activity's data is
     * kept under its own key, which putKey leaves in that activity's saved state.
     */
    private static final HashMap<String, Bundle> sInstanceBundles = new HashMap<>();
    private String mKey;


    /**
     * Save a bundle. When save action has been call, bundle will be accessible until call to pick action. If pick
     * action isn't called before, bundle will be available after other save call.
     */
    public SavedInstanceFragment pushData(Bundle data) {
        if (mKey == null) {
            mKey = UUID.randomUUID().toString();
        }

        Bundle instanceBundle = sInstanceBundles.get(mKey);
        if (instanceBundle == null) {
            // The first push keeps the caller's bundle itself, so later pushes also write into
            // that caller object.
            sInstanceBundles.put(mKey, data);

        } else {
            // On a key that already exists, the later push wins.
            instanceBundle.putAll(data);
        }

        return this;
    }

    /**
     * Put the key of the pushed data in the activity's outgoing state, for popData.
     */
    public void putKey(Bundle outState) {
        outState.putString(SAVE_KEY, mKey);
    }

    /**
     * Get bundle available if so and clean data.
     *
     * @param savedInstanceState the activity's restored state, holding the key put by putKey
     * @return the bundle if available, else null
     */
    public Bundle popData(Bundle savedInstanceState) {
        return savedInstanceState == null ? null : sInstanceBundles.remove(savedInstanceState.getString(SAVE_KEY));
    }

    public static final SavedInstanceFragment getInstance(FragmentManager fragmentManager) {
        SavedInstanceFragment fragment = (SavedInstanceFragment) fragmentManager
                .findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = new SavedInstanceFragment();

            fragmentManager.beginTransaction()
                    .add(fragment, TAG)
                    .commitAllowingStateLoss();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

    }

    public Bundle getInstanceBundle(){
        return sInstanceBundles.get(mKey);
    }
}
