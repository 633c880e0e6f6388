/*
 * Runs a drawn-pattern lock screen in one of three modes taken from the "state" argument. It can
 * confirm the stored pattern, set a new one by drawing it twice, or reset by confirming the old
 * pattern and then setting a new one. Each step installs a new completion listener on lockView:
 * listenForFirstDraw records a pattern, and listenForConfirm compares the next draw with the value
 * in password. A match stores the pattern, turns on "PreferenceLockEnabled" and reports to the
 * optional OnSetLockListener.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.views.LocusPassWordView;

public class LockFragment extends BaseFragment {
	public static final int STATE_CONFIRM = 0;
	public static final int STATE_SET = 1;
	public static final int STATE_RESET = 2;
	/**
	 * Missing arguments leave this at 0, which is STATE_CONFIRM.
	 */
	private int lockState;
	@InjectView(R.id.lock_view)
	LocusPassWordView lockView;
	@InjectView(R.id.lock_title)
	TextView lockTitle;
	/**
	 * The pattern the next draw must match. It is the view's stored pattern at setup and is
	 * replaced by the first draw when a new pattern is being set.
	 */
	private String password;
	SharedPreferences preferences;

	OnSetLockListener lockListener;

	public interface OnSetLockListener {
		void onLockSetted(boolean isSet);
	}

	public LockFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param state
	 *            one of {@value #STATE_CONFIRM}, {@value #STATE_SET} or {@value #STATE_RESET}
	 * @return A new instance of fragment LockFragment.
	 */
	public static LockFragment newInstance(int state) {
		LockFragment fragment = new LockFragment();
		Bundle args = new Bundle();
		args.putInt("state", state);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			lockState = getArguments().getInt("state");
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_lock, container, false);
		ButterKnife.inject(this, view);
		setupByState();
		return view;
	}

	private void setupByState() {
		password = lockView.getPassword();
		switch (lockState) {
		case STATE_CONFIRM:
			lockTitle.setText(getString(R.string.lock_draw_to_unlock));
			listenForConfirm();
			break;
		case STATE_SET:
			lockTitle.setText(getString(R.string.lock_draw_map));
			listenForFirstDraw();
			break;
		case STATE_RESET:
			lockTitle.setText(getString(R.string.lock_draw_old));
			listenForConfirm();
			break;
		}
	}

	private void listenForFirstDraw() {
		lockView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String firstPassword) {
				// First draw of a new pattern. The confirm listener installed next compares the
				// second draw with it.
				password = firstPassword;
				lockTitle.setText(getString(R.string.lock_draw_again));
				lockView.clearPassword(0);
				listenForConfirm();
			}
		});
	}

	private void listenForConfirm() {
		lockView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String confirm) {
				// Success path for all modes. In reset mode the old pattern is matched first, then
				// the state switches to STATE_SET and the next two draws define the new pattern.
				// The listener is therefore told true twice in a full reset.
				if (password.equals(confirm)) {
					lockView.resetPassWord(confirm);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("PreferenceLockEnabled", true);
					editor.apply();
					switch (lockState) {
					case STATE_CONFIRM:
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_ok),
								Toast.LENGTH_SHORT).show();
						break;
					case STATE_SET:
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_set_ok),
								Toast.LENGTH_SHORT).show();
						getFragmentManager().popBackStack();
						break;
					case STATE_RESET:
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_ok),
								Toast.LENGTH_SHORT).show();
						lockState = STATE_SET;
						lockTitle.setText(getString(R.string.lock_draw_new));
						listenForFirstDraw();
						break;
					}
					lockView.clearPassword(0);
					if (lockListener != null) {
						lockListener.onLockSetted(true);
					}
				} else {
					// A failed second draw while setting starts over from the first draw. In
					// confirm or reset mode the user retries against the same password.
					if (lockState == STATE_SET) {
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_set_failed),
								Toast.LENGTH_SHORT).show();
						listenForFirstDraw();
					} else {
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_failed),
								Toast.LENGTH_SHORT).show();
						listenForConfirm();
					}
					lockView.markError();
					lockView.clearPassword();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	/**
	 * Optional. When it is unset, successful matches are reported only by toasts.
	 */
	public void setOnsetLockLintener(OnSetLockListener lockListener) {
		this.lockListener = lockListener;
	}

}
