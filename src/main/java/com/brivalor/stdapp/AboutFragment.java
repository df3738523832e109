/*
 * Customises the shared About screen for this app by supplying its layout, its list of open-source
 * licences, and a share action that opens the app's own share dialog. The licence bundles built
 * here carry the Title and License keys that LicenseRecyclerFragment's rows read.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.share.ShareFragment.ShareType;

import java.util.ArrayList;

/**
 * About screen: version, rate and share the app, privacy policy, open-source licences, copyright.
 */
public class AboutFragment extends com.brivalor.tritonapp.about.AboutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_about, container, false);
    }

    @Override
    protected ArrayList<Bundle> createLicenses() {
        // Each entry pairs a group of libraries with the raw resource of its licence text; all
        // five here use the same Apache 2 text.
        ArrayList<Bundle> licenses = new ArrayList<>();
        licenses.add(createLicense("AndroidX AppCompat, Fragment, Core", R.raw.tritonapp_license_apache2));
        licenses.add(createLicense("AndroidX RecyclerView", R.raw.tritonapp_license_apache2));
        licenses.add(createLicense("AndroidX MediaRouter, Media", R.raw.tritonapp_license_apache2));
        licenses.add(createLicense("AndroidX SwipeRefreshLayout", R.raw.tritonapp_license_apache2));
        licenses.add(createLicense("AndroidX LocalBroadcastManager", R.raw.tritonapp_license_apache2));
        return licenses;
    }

    /**
     * Opens the share list of the application itself in a dialog.
     */
    @Override
    protected void onShareAppClick() {
        Bundle shareBundle = new Bundle();
        // ShareFragment here is this package's subclass, not the imported base class, so the
        // dialog uses the app's share layouts.
        shareBundle.putString("Class", ShareFragment.class.getName());
        shareBundle.putSerializable("ShareType", ShareType.APPLICATION);
        FragmentUtil.normalize(getActivity(), shareBundle);

        FragmentUtil.showWidgetInDialog(this, shareBundle);
    }

    private static Bundle createLicense(String title, int licenseRawResId) {
        Bundle license = new Bundle();
        // The title also serves as the Id, so two entries with the same title would share an Id.
        license.putString("Id", title);
        license.putString("Title", title);
        license.putInt("License", licenseRawResId);
        return license;
    }
}
