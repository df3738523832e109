package com.brivalor.stdapp;

import androidx.fragment.app.Fragment;

/**
 * Debug page of the UI test, listed in the debug widgets.
 */
public class UiTestFragment extends Fragment {
}
