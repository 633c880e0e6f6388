package com.calvotro.daysmatter.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvotro.daysmatter.R;

/**
 * Last welcome page. Its button records that the first launch is done ("PreferenceFirstLaunch"
 * false in the default SharedPreferences, as MainActivity reads it) and closes the guide.
 */
public class Welcome2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome2, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @OnClick(R.id.button_enter)
    void onEnterClick() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("PreferenceFirstLaunch", false).apply();
        getActivity().finish();
    }
}
