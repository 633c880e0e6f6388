/*
 * Renders DateCardItem entries in one of three layouts: compact list rows, grid cells or
 * title-only select rows. The layout is fixed at construction when a style is given; otherwise it
 * is read from default SharedPreferences on every getView call, so a changed preference applies at
 * the next redraw. List and select rows reuse convertView through DateCardViewHolder, while grid
 * cells are inflated anew each time and sized from the parent's width. A DatePresenter is created
 * lazily, only for the grid's repeated due date.
 */
package com.calvotro.daysmatter.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.utils.DateHelper;
import com.calvotro.daysmatter.utils.FormatHelper;

import java.util.ArrayList;
import java.util.List;

public class DateCardSmallListAdapter extends BaseAdapter {

    public List<DateCardItem> getmDateList() {
        return mDateList;
    }

    /**
     * A null argument becomes an empty list so getCount and getView can call size on it; the
     * constructors store their argument unchecked.
     */
    public void setmDateList(List<DateCardItem> mDateList) {
        if (mDateList != null) {
            this.mDateList = mDateList;
        } else {
            this.mDateList = new ArrayList<DateCardItem>();
        }
    }

    private Context mContext;
    private List<DateCardItem> mDateList;
    private LayoutInflater mInflater;
    private DatePresenter mPresenter;
    /**
     * When null, getView takes the style from the list-style preference instead.
     */
    private String mStyle;

    public DateCardSmallListAdapter(Context context, List<DateCardItem> data) {
        mContext = context;
        mDateList = data;
        mInflater = LayoutInflater.from(context);
    }

    public DateCardSmallListAdapter(Context context, List<DateCardItem> data, String style) {
        mContext = context;
        mDateList = data;
        mStyle = style;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mDateList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An explicit style is the only way to reach the select layout.
        if (mStyle != null) {
            //user set a style mode
            switch (mStyle) {
                case "StyleList":
                    return getListView(position, convertView);
                case "StyleGrid":
                    return getGridView(position, convertView, parent);
                case "StyleSelect":
                    return getSelectListView(position, convertView);
                // An unknown style hands back convertView unchanged, which may be null.
                default:
                    return convertView;
            }
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Read on every call, defaulting to "StyleList" when the preference is unset;
            // "StyleSelect" stored here falls to the default branch.
            String listStyle = sharedPreferences.getString(mContext.getString(R.string.preference_key_list_style), "StyleList");
            switch (listStyle) {
                case "StyleList":
                    return getListView(position, convertView);
                case "StyleGrid":
                    return getGridView(position, convertView, parent);
                default:
                    return convertView;
            }

        }
    }

    private View getListView(int position, View convertView) {
        DateCardViewHolder viewHolder;
        // A grid cell carries no holder, so it is not reused as a list row.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new DateCardViewHolder();
            convertView = mInflater.inflate(R.layout.include_date_card_small, null);
            viewHolder.date = (TextView) convertView.findViewById(R.id.date_card_small_date);
            viewHolder.title = (TextView) convertView.findViewById(R.id.date_card_small_title);
            viewHolder.day = (TextView) convertView.findViewById(R.id.date_card_small_day);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DateCardViewHolder) convertView.getTag();
        }
        if (viewHolder != null) {
            DateCardItem data = mDateList.get(position);
            // The day count is shown as a plain number.
            viewHolder.date.setText(String.valueOf(data.getDays()));
            viewHolder.title.setText(FormatHelper.getDateCardTitle(data, mContext));
            // Both branches set both backgrounds because a recycled row still carries the previous
            // item's look.
            if (data.getIsOutOfDate()) {
                //isOutOfDate is true
                viewHolder.date.setBackground(mContext.getResources().getDrawable(R.drawable.bg_date_card_small_date_passed));
                viewHolder.day.setBackground(mContext.getResources().getDrawable(R.drawable.bg_date_card_small_day_passed));
            } else {
                viewHolder.date.setBackground(mContext.getResources().getDrawable(R.drawable.bg_date_card_small_date));
                viewHolder.day.setBackground(mContext.getResources().getDrawable(R.drawable.bg_date_card_small_day));
            }
        }
        return convertView;
    }

    private View getGridView(int position, View convertView, ViewGroup parent) {
        // A new view per call with no tag, so grid cells are never recycled and list rows cannot
        // mistake them for their own.
        DateCardViewHolder viewHolder = new DateCardViewHolder();
        View view = mInflater.inflate(R.layout.include_date_card, parent, false);
        // Cell height is the parent width divided by 2.4; a 600 px wide parent gives 250 px cells.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (parent.getWidth() / 2.4)));
        viewHolder.date = (TextView) view.findViewById(R.id.date);
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.day = (TextView) view.findViewById(R.id.due_date);
        DateCardItem data = mDateList.get(position);
        viewHolder.date.setText(String.valueOf(data.getDays()));
        if (mPresenter == null) {
            mPresenter = new DatePresenter(mContext);
        }
        viewHolder.title.setText(FormatHelper.getDateCardTitle(data, mContext).trim());
        // The shown date is the due date advanced by getRepeatedDueDate for the item's repeat type
        // and lunar flag, then formatted with format 2.
        viewHolder.day.setText(DateHelper.getFormatedDate(mContext,
                mPresenter.getRepeatedDueDate(data.getDueDate(), data.getRepeatType(), data.isLunarCalendar()),
                2, data.isLunarCalendar()));
        if (data.getIsOutOfDate()) {
            //isOutOfDate is true
            viewHolder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_widget_small_title_passed));
        } else {
            viewHolder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_widget_small_title));
        }
        return view;
    }

    /**
     * Only the title is filled here; the select layout has no date or day views.
     */
    private View getSelectListView(int position, View convertView) {
        DateCardViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new DateCardViewHolder();
            convertView = mInflater.inflate(R.layout.include_date_card_select, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.date_card_small_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DateCardViewHolder) convertView.getTag();
        }
        DateCardItem data = mDateList.get(position);
        viewHolder.title.setText(FormatHelper.getDateCardTitle(data, true, mContext));
        return convertView;
    }

    public static class DateCardViewHolder {
        public TextView date;
        public TextView title;
        public TextView day;
    }
}
