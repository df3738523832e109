package com.brivalor.tritonapp.test;

import androidx.fragment.app.Fragment;

/**
 * Debug page of the token test, listed in the debug widgets.
 */
public class TokenTestFragment extends Fragment {
}
