package com.calvotro.daysmatter.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotro.daysmatter.R;

/**
 * First welcome page. WelcomeActivity slides its layers slide1..slide5 at different speeds.
 */
public class Welcome1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome1, container, false);
    }
}
