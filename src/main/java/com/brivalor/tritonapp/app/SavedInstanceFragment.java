package com.brivalor.tritonapp.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment that saves its state during a configuration change to allow the app to use the same data after the change.
 */
public class SavedInstanceFragment extends Fragment {
    private static final String TAG = "SavedInstanceFragment";
    /**
     * Static, so the data is shared by every instance and also survives the fragment itself being
     * recreated.
     */
    private static Bundle mInstanceBundle;


    /**
     * Save a bundle. When save action has been call, bundle will be accessible until call to pick action. If pick
     * action isn't called before, bundle will be available after other save call.
     */
    public SavedInstanceFragment pushData(Bundle data) {
        if (mInstanceBundle == null) {
            // The first push keeps the caller's bundle itself, so later pushes also write into
            // that caller object.
            mInstanceBundle = data;

        } else {
            // On a key that already exists, the later push wins.
            mInstanceBundle.putAll(data);
        }

        return this;
    }

    /**
     * Get bundle available if so and clean data.
     *
     * @return the bundle if available, else null
     */
    public Bundle popData() {
        Bundle data = mInstanceBundle;
        mInstanceBundle = null;
        return data;
    }

    public static final SavedInstanceFragment getInstance(FragmentManager fragmentManager) {
        SavedInstanceFragment mSavedInstanceFragment = (SavedInstanceFragment) fragmentManager
                .findFragmentByTag(TAG);

        if (mSavedInstanceFragment == null) {
            mSavedInstanceFragment = new SavedInstanceFragment();

            fragmentManager.beginTransaction()
                    .add(mSavedInstanceFragment, TAG)
                    .commitAllowingStateLoss();
        }

        return mSavedInstanceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

    }

    public Bundle getmInstanceBundle(){
        return mInstanceBundle;
    }
}
