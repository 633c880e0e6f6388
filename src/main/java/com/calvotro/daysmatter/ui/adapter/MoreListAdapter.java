/*
 * Backs a settings list whose rows are integer codes supplied by the caller, each code choosing a
 * row layout, the values bound into it and the action run on tap. getView reuses the recycled view
 * for each view type and binds normal rows from the default SharedPreferences. It then sets a
 * click listener that sends the row's code to onRowClick. Taps on preference rows write the new
 * value and call notifyDataSetChanged, so the list is rebuilt and bindNormalRow reads the fresh
 * values back. The lock row and the share row rely on the same refresh to update the lock view's
 * state.
 */
package com.calvotro.daysmatter.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.activity.LockActivity;
import com.calvotro.daysmatter.ui.activity.SettingActivity;
import com.calvotro.daysmatter.ui.activity.WelcomeActivity;
import com.calvotro.daysmatter.ui.views.ShareLockView;
import com.calvotro.daysmatter.utils.ShareHelper;

/**
 * The settings rows, one per code: 1 display order, 2 auto on top, 3 grid style, 4 edit
 * categories, 5 reminders, 6 pattern lock, 7 check for update, 8 feedback, 9 rate the app,
 * 10 about, 11 a blank spacer, 12 backup and restore, 13 welcome guide, 14 share the app.
 * Each row handles its own tap.
 */
public class MoreListAdapter extends BaseAdapter {

    /**
     * View type ids must stay in the range 0 to getViewTypeCount() - 1, as the list's view
     * recycling requires.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_LOCK = 1;
    private static final int TYPE_BLANK = 2;

    private Context mContext;
    /**
     * Row codes in display order; a position indexes this array, and getItem returns the code
     * autoboxed as an Integer.
     */
    private int[] mItems;
    private LayoutInflater mInflater;
    /**
     * Default SharedPreferences, read by the row binders and the is/get helpers and written by the
     * tap handlers.
     */
    private SharedPreferences mPreferences;

    public MoreListAdapter(Context context, int[] items) {
        mContext = context;
        mItems = items;
        mInflater = LayoutInflater.from(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three distinct values getItemViewType returns, so a recycled view only comes
        // back to a row with the same layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Only codes 6 and 11 have layouts of their own; every other code, including one with no
        // case below, uses the normal row.
        switch (mItems[position]) {
            case 6:
                return TYPE_LOCK;
            case 11:
                return TYPE_BLANK;
            default:
                return TYPE_NORMAL;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listener can capture it; because a new listener is set on each bind,
        // a recycled view always reports the code of its current row.
        final int code = mItems[position];
        switch (getItemViewType(position)) {
            case TYPE_BLANK:
                // A spacer has nothing to bind, so a recycled view is returned as is, and the
                // early return also skips the click listener set below.
                return convertView != null ? convertView
                        : mInflater.inflate(R.layout.more_list_item_blank, parent, false);
            case TYPE_LOCK:
                if (convertView == null) {
                    // The share listener is attached only when the lock row is inflated, and
                    // recycled lock views keep it.
                    convertView = mInflater.inflate(R.layout.more_list_item_lock, parent, false);
                    ((ShareLockView) convertView.findViewById(R.id.share_lock_view))
                            .setOnShareClickListener(new ShareLockView.OnShareClicked() {
                                @Override
                                public void onShareClicked() {
                                    // Rebuilds the list so this row is bound again and
                                    // refreshState runs after the share.
                                    notifyDataSetChanged();
                                }
                            });
                }
                // Hides the share prompt once the app has been shared, from its button or row 14.
                ((ShareLockView) convertView.findViewById(R.id.share_lock_view)).refreshState();
                break;
            default:
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.more_list_item, parent, false);
                // Runs for fresh and recycled views alike, so every view state bindNormalRow sets
                // is set again for each code.
                bindNormalRow(convertView, code);
                break;
        }
        // Replaces whatever listener the view carried for its previous row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(code);
            }
        });
        return convertView;
    }

    private void bindNormalRow(View row, int code) {
        TextView title = (TextView) row.findViewById(R.id.more_item_title);
        TextView summary = (TextView) row.findViewById(R.id.more_item_summary);
        SwitchCompat switchView = (SwitchCompat) row.findViewById(R.id.more_item_switch);
        // Visibility is reset before the titles because a recycled row may still show the summary
        // or switch of another code.
        summary.setVisibility(code == 1 ? View.VISIBLE : View.GONE);
        switchView.setVisibility(code == 2 || code == 3 ? View.VISIBLE : View.GONE);
        switch (code) {
            case 1:
                title.setText(R.string.more_display_order);
                // getDisplayOrderIndex returns only 0 or 1, matching the two labels.
                summary.setText(getDisplayOrderLabels()[getDisplayOrderIndex()]);
                break;
            case 2:
                title.setText(R.string.more_auto_on_top);
                // No listener is set on the switch here; a tap on the row flips the preference in
                // onRowClick, and the refresh redraws this checked state.
                switchView.setChecked(isAutoOnTop());
                break;
            case 3:
                title.setText(R.string.more_grid_style);
                switchView.setChecked(isGridStyle());
                break;
            case 4:
                title.setText(R.string.edit_category);
                break;
            case 5:
                title.setText(R.string.more_reminder);
                break;
            case 7:
                title.setText(R.string.more_check_update);
                break;
            case 8:
                title.setText(R.string.more_feedback);
                break;
            case 9:
                title.setText(R.string.more_rate);
                break;
            case 10:
                title.setText(R.string.more_about);
                break;
            case 12:
                title.setText(R.string.title_activity_edit_backup);
                break;
            case 13:
                title.setText(R.string.more_welcome);
                break;
            case 14:
                title.setText(R.string.more_share_app);
                break;
        }
    }

    private void onRowClick(int code) {
        Intent intent;
        switch (code) {
            case 1:
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.more_display_order)
                        .setSingleChoiceItems(getDisplayOrderLabels(), getDisplayOrderIndex(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index of the chosen label: 0 stores the
                                        // countdown-days value, anything else stores the
                                        // creation-date value, mirroring getDisplayOrderIndex.
                                        String value = mContext.getString(which == 0
                                                ? R.string.display_order_countdown_days_value
                                                : R.string.display_order_creation_date_value);
                                        mPreferences.edit().putString(mContext.getString(
                                                R.string.preference_key_display_order), value).apply();
                                        // Refreshes so row 1's summary shows the new order.
                                        notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                break;
            case 2:
                // Stores the negation of the current value; isAutoOnTop defaults to true, so the
                // first tap on a fresh install stores false.
                mPreferences.edit().putBoolean(mContext.getString(R.string.preference_key_auto_on_top),
                        !isAutoOnTop()).apply();
                notifyDataSetChanged();
                break;
            case 3:
                // A stored "StyleGrid" becomes "StyleList"; anything else, including no value at
                // all, becomes "StyleGrid".
                mPreferences.edit().putString(mContext.getString(R.string.preference_key_list_style),
                        isGridStyle() ? "StyleList" : "StyleGrid").apply();
                notifyDataSetChanged();
                break;
            case 4:
                intent = new Intent(mContext, EditActivity.class);
                // Rows 4 and 5 open the same EditActivity and differ by the "EditPage" extra; only
                // row 4 sets "EditMode".
                intent.putExtra("EditPage", 1);
                intent.putExtra("EditMode", 0);
                mContext.startActivity(intent);
                break;
            case 5:
                intent = new Intent(mContext, EditActivity.class);
                intent.putExtra("EditPage", 3);
                mContext.startActivity(intent);
                break;
            case 6:
                // The lock opens only after the app has been shared.
                if (mPreferences.getBoolean("PreferenceShared", false)) {
                    intent = new Intent(mContext, LockActivity.class);
                    intent.putExtra("Mode", 0);
                    mContext.startActivity(intent);
                }
                break;
            case 7:
                DatePresenter.getUpdateInfo(mContext, true);
                break;
            case 8:
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(DatePresenter.getFeedBackUrl(mContext))));
                break;
            case 9:
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + mContext.getPackageName())));
                break;
            case 10:
                // If the package lookup fails, the dialog shows an empty version string.
                String version = "";
                try {
                    version = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.app_name)
                        .setMessage(mContext.getString(R.string.about_version, version))
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                break;
            case 12:
                SettingActivity.startBackupEdit(mContext);
                break;
            case 13:
                mContext.startActivity(new Intent(mContext, WelcomeActivity.class));
                break;
            case 14:
                ShareHelper.shareApp(mContext);
                // Refreshes right after starting the share so the lock row is bound again.
                notifyDataSetChanged();
                break;
        }
    }

    private String[] getDisplayOrderLabels() {
        // The label order must match the index rule: position 0 is countdown days and position 1
        // is creation date.
        return new String[]{mContext.getString(R.string.display_order_countdown_days),
                mContext.getString(R.string.display_order_creation_date)};
    }

    /**
     * 0 for countdown days (the default, as DatePresenter reads it), 1 for creation date.
     */
    private int getDisplayOrderIndex() {
        String order = mPreferences.getString(mContext.getString(R.string.preference_key_display_order),
                mContext.getString(R.string.display_order_countdown_days_value));
        // Any stored value other than the creation-date value, including an unrecognised one, maps
        // to index 0.
        return order.equals(mContext.getString(R.string.display_order_creation_date_value)) ? 1 : 0;
    }

    private boolean isAutoOnTop() {
        // True when the key has never been written.
        return mPreferences.getBoolean(mContext.getString(R.string.preference_key_auto_on_top), true);
    }

    private boolean isGridStyle() {
        // Grid only for the exact string "StyleGrid"; the default and any other string mean list.
        return "StyleGrid".equals(mPreferences.getString(
                mContext.getString(R.string.preference_key_list_style), "StyleList"));
    }
}
