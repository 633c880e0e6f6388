/*
 * Hosts the lock screens in one container and picks the first one from the "Mode" intent extra:
 * mode 0 shows EditLockFragment, mode 1 shows a confirm-state LockFragment and hides the action
 * bar. The public set*Fragment methods each replace the container contents and push the change
 * onto the back stack. Lock fragments get the tag "lock", and the home and back handlers use that
 * tag to decide between popping the stack and finishing. In confirm mode, a successful unlock
 * reported by the fragment's listener returns RESULT_OK to the caller.
 */
package com.calvotro.daysmatter.ui.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.fragment.BaseFragment;
import com.calvotro.daysmatter.ui.fragment.EditLockFragment;
import com.calvotro.daysmatter.ui.fragment.LockFragment;

public class LockActivity extends BaseActivity{

    /**
     * Holds the fragment from the last set*Fragment call; the confirm methods cast it to
     * LockFragment to attach the listener.
     */
    BaseFragment currentFragment;
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        ButterKnife.inject(this);
        initToolbar();

        // A missing extra defaults to 1, so a plain launch opens the confirm screen.
        mode = getIntent().getIntExtra("Mode",1);

        initViews();
    }
    private void initViews(){
        if (mode == 1){
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }
        // Any mode other than 0 or 1 adds no fragment, leaving the container empty.
        switch (mode){
            case 0:
                setEditFragment();
                break;
            case 1:
                setConfirmFragment();
                break;
        }
    }
    public void setEditFragment(){
        currentFragment = new EditLockFragment();
        // Added without the "lock" tag, so the home and back handlers treat this screen as having
        // no lock fragment and finish the activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment)
                .addToBackStack(null)
                .commit();
    }
    public void setConfirmFragment(){
        currentFragment = LockFragment.newInstance(LockFragment.STATE_CONFIRM);
        ((LockFragment)currentFragment).setOnsetLockLintener(new LockFragment.OnSetLockListener() {
            @Override
            public void onLockSetted(boolean isSuccessed) {
                // A failed attempt leaves the confirm fragment showing and sets no result.
                if (isSuccessed){
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, currentFragment, "lock")
                .addToBackStack(null)
                .commit();
    }
    /**
     * Same transaction as the no-argument version, but the caller supplies the listener, so
     * success handling is up to the caller.
     */
    public void setConfirmFragment(LockFragment.OnSetLockListener listener){
        currentFragment = LockFragment.newInstance(LockFragment.STATE_CONFIRM);
        ((LockFragment)currentFragment).setOnsetLockLintener(listener);
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, currentFragment, "lock")
                .addToBackStack(null)
                .commit();
    }
    public void setNewLockFragment(){
        currentFragment = LockFragment.newInstance(LockFragment.STATE_SET);
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, currentFragment, "lock")
                .addToBackStack(null)
                .commit();
    }
    public void setChangeLockFragment(){
        currentFragment = LockFragment.newInstance(LockFragment.STATE_RESET);
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, currentFragment, "lock")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == android.R.id.home) {
            // In confirm mode this calls finish(), but execution still falls through to the tag
            // check below.
            if (mode == 1)
                finish();
            // If no "lock"-tagged fragment exists (for example, only the edit screen is showing),
            // home closes the activity. Otherwise it pops one back-stack entry.
            if(getFragmentManager().findFragmentByTag("lock")== null){
                finish();
            }else {
                getFragmentManager().popBackStack();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Confirm mode leaves the back key to the default handling.
        if (mode == 1)
            return super.onKeyDown(keyCode,event);
        else{
            if (keyCode == KeyEvent.KEYCODE_BACK){
                if(getFragmentManager().findFragmentByTag("lock")== null){
                    finish();
                }else {
                    getFragmentManager().popBackStack();
                }
                // Returning true consumes the back key, so the default back behaviour does not
                // also run.
                return true;
            }
            return super.onKeyDown(keyCode,event);
        }
    }
}
