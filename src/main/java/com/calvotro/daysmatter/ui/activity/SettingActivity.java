/*
 * Shows one ListView whose content depends on the "ARG_PAGE_TYPE" extra set by the static
 * starters. Page type 0 fills it from a fixed array of item codes through MoreListAdapter. Page
 * type 1 retitles the toolbar and lists the entries from DatePresenter.getBackupList through
 * BackupListAdapter.
 */
package com.calvotro.daysmatter.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.adapter.BackupListAdapter;
import com.calvotro.daysmatter.ui.adapter.MoreListAdapter;

public class SettingActivity extends BaseActivity {

    /**
     * Sets page type 1, which opens the backup list instead of the settings list.
     */
    public static void startBackupEdit(Context context){
        Intent starter = new Intent(context, SettingActivity.class);
        starter.putExtra("ARG_PAGE_TYPE",1);
        context.startActivity(starter);
    }
    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        starter.putExtra("ARG_PAGE_TYPE", 0);
        context.startActivity(starter);
    }
    /**
     * Starts page type 0 for a result, so the caller gets onActivityResult with requestCode when
     * this activity finishes.
     */
    public static void start(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, SettingActivity.class);
        starter.putExtra("ARG_PAGE_TYPE", 0);
        activity.startActivityForResult(starter,requestCode);
    }

    int pageType;

    @InjectView(R.id.list_setting)
    ListView mListSetting;

    MoreListAdapter moreAdapter;
    BackupListAdapter backupAdapter;
    int[] settingItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ButterKnife.inject(this);
        initToolbar();

        initViews();
    }
    private void initViews(){
        // Reads the extras bundle directly, so the activity must be started with an intent that
        // carries extras, such as the one built by the starters.
        pageType = getIntent().getExtras().getInt("ARG_PAGE_TYPE");
        if (pageType==0) {
            // MoreListAdapter receives these codes in this order. The code 11 appears three times,
            // so the adapter must handle repeated codes.
            settingItems = new int[]{1, 2, 3, 4, 5, 6, 11, 12, 13, 14, 11, 7, 11, 8, 9, 10};
        } else {
            getSupportActionBar().setTitle(R.string.title_activity_edit_backup);
            backupAdapter = new BackupListAdapter(this, DatePresenter.getBackupList(this));
            mListSetting.setAdapter(backupAdapter);
            // Returning early means moreAdapter stays null on the backup page.
            return;
        }
        moreAdapter = new MoreListAdapter(this,settingItems);
        mListSetting.setAdapter(moreAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== android.R.id.home){
                // The call still falls through to the superclass handler after finishing.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
