/*
 * Base type for the app's fragments, adding an empty back-press hook that subclasses may override.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public void onBackPressed() {

    }

}
