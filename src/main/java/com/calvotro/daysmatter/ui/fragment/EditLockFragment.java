/*
 * Shows the app-lock settings and keeps two switches in step with the PreferenceLockEnabled and
 * PreferenceLockWidgetEnabled preferences. onCreateView binds the views and creates the
 * preferences and presenter, and onResume then calls refreshSwitches to copy the stored flags into
 * the switches and attach their listeners. Turning the lock on hands over to LockActivity's
 * new-lock screen; turning it off first asks LockActivity for confirmation, then clears the flag
 * and finishes the activity. The widget switch writes its flag and refreshes all widgets.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.LockActivity;

public class EditLockFragment extends BaseFragment {

    SharedPreferences preferences;
    DatePresenter presenter;

    /**
     * Kept from onAttach so the confirmation callback can finish the activity the fragment was
     * attached to.
     */
    Activity activity;

    @InjectView(R.id.switch_enable_widget)
    SwitchCompat switchEnableWidget;
    @InjectView(R.id.switch_use)
    SwitchCompat switchUse;
    @InjectView(R.id.item_enable_widget)
    RelativeLayout itemEnableWidget;
    @InjectView(R.id.item_use)
    RelativeLayout itemUse;
    @InjectView(R.id.item_change)
    RelativeLayout itemChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_lock, container, false);
        ButterKnife.inject(this, view);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        presenter = new DatePresenter(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSwitches();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void refreshSwitches() {
        // The change row and the widget switch are shown only while a lock is set; with no lock
        // the widget flag is not shown at all.
        final boolean isSettedLock = preferences.getBoolean("PreferenceLockEnabled", false);
        boolean isWidgetLocked = preferences.getBoolean("PreferenceLockWidgetEnabled", false);
        switchUse.setChecked(isSettedLock);
        if (isSettedLock) {
            itemChange.setVisibility(View.VISIBLE);
            itemEnableWidget.setVisibility(View.VISIBLE);
            switchEnableWidget.setChecked(isWidgetLocked);
        } else {
            itemChange.setVisibility(View.GONE);
            itemEnableWidget.setVisibility(View.GONE);
        }

        // Listeners are attached after the stored states are copied in, so on the first pass the
        // setChecked calls do not trigger them.
        switchUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on writes no preference here; turning it off clears
                // PreferenceLockEnabled only after the confirmation reports success.
                if (isChecked) {
                    ((LockActivity) getActivity()).setNewLockFragment();
                } else {
                    ((LockActivity) getActivity()).setConfirmFragment(new LockFragment.OnSetLockListener() {
                        @Override
                        public void onLockSetted(boolean isSuccessed) {
                            if (isSuccessed) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("PreferenceLockEnabled", false);
                                editor.apply();
                                activity.finish();
                            }
                        }
                    });
                }
            }
        });

        switchEnableWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes the flag synchronously before the widgets are refreshed.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PreferenceLockWidgetEnabled", isChecked);
                editor.commit();
                presenter.refreshAllWidgets();
            }
        });
    }

    @OnClick(R.id.item_change)
    void onChangeClick () {
        ((LockActivity)getActivity()).setChangeLockFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the injected views when the view hierarchy is destroyed.
        ButterKnife.reset(this);
    }

    @OnClick(R.id.item_use)
    void onIsSettedItemClick() {
        // Row clicks toggle the switch, which runs the listener set in refreshSwitches just as a
        // direct tap would.
        switchUse.setChecked(!switchUse.isChecked());
    }

    @OnClick(R.id.item_enable_widget)
    void onIsEnableWidgetItemClick() {
        switchEnableWidget.setChecked(!switchEnableWidget.isChecked());
    }
}
