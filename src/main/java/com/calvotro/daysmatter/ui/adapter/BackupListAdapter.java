package com.calvotro.daysmatter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackupListItem;
import com.calvotro.daysmatter.presenter.DatePresenter;

import java.io.File;
import java.util.List;

/**
 * The backup page: the "backup now" row (type 1) makes a new backup and lists it; a file row
 * offers to restore that backup.
 */
public class BackupListAdapter extends BaseAdapter {

    private Context mContext;
    private List<BackupListItem> mItems;
    private LayoutInflater mInflater;

    public BackupListAdapter(Context context, List<BackupListItem> items) {
        mContext = context;
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.backup_list_item, parent, false);
        final BackupListItem item = mItems.get(position);
        ((TextView) convertView.findViewById(R.id.backup_item_name)).setText(item.getName());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getType() == 1) {
                    DatePresenter.doBackup(mContext);
                    mItems = DatePresenter.getBackupList(mContext);
                    notifyDataSetChanged();
                } else {
                    DatePresenter.loadBackupFile(mContext, new File(item.getPath()));
                }
            }
        });
        return convertView;
    }
}
