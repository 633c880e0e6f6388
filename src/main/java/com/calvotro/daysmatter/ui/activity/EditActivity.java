package com.calvotro.daysmatter.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.ui.fragment.AlarmSettingDialogFragment;
import com.calvotro.daysmatter.ui.fragment.BaseFragment;
import com.calvotro.daysmatter.ui.fragment.CategoryFragment;
import com.calvotro.daysmatter.ui.fragment.EditBackgroundFragment;
import com.calvotro.daysmatter.ui.fragment.EditFragment;

/**
 * Hosts one editing page, picked by the "EditPage" extra: 0 (default) an event, 1 the categories,
 * 2 an event's background picture, 3 the reminders. The page sets the result itself.
 */
public class EditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initToolbar();

        // After a restart the fragment manager puts the shown page back by itself.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment;
        switch (getIntent().getIntExtra("EditPage", 0)) {
            case 1:
                fragment = CategoryFragment.newInstance(getIntent().getIntExtra("EditMode", 0),
                        getIntent().getIntExtra("CategoryId", 0));
                break;
            case 2:
                setTitle(R.string.detail_menu_background);
                fragment = EditBackgroundFragment.newInstance(getIntent().getStringExtra("ImageUri"),
                        getIntent().getIntExtra("EventId", 0));
                break;
            case 3:
                setTitle(R.string.edit_title_reminders);
                fragment = AlarmSettingDialogFragment.newInstance();
                break;
            default:
                DateCardItem card = getIntent().getParcelableExtra("DateCard");
                if (card != null) {
                    fragment = EditFragment.newInstance(card);
                } else if (getIntent().hasExtra("CategoryId")) {
                    fragment = EditFragment.newInstance(getIntent().getIntExtra("CategoryId", 0));
                } else {
                    fragment = EditFragment.newInstance();
                }
                break;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * Swaps the shown page for the given one. The old page is not kept on the back stack, so it is
     * destroyed and saves its list before the new one loads.
     */
    public void setCategoryFragment(CategoryFragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    private BaseFragment getShownFragment() {
        return (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        getShownFragment().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getShownFragment().onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
