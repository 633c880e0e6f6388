/*
 * Supplies the rows of a collection app widget that lists event cards. Each factory is built for
 * one widget id taken from the request intent. onDataSetChanged looks up that widget's category in
 * ListEventWidget's preferences and loads the matching cards. getViewAt renders one card as a row,
 * with a different background once the event has passed, and attaches extras that the widget's
 * click template receives when the row is tapped.
 */
package com.calvotro.daysmatter.ui.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.widget.ListEventWidget;
import com.calvotro.daysmatter.utils.FormatHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WidgetRemoteViewService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // The factory gets the application context, so its presenter and row building do not
        // depend on the service instance.
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
    }

    class WidgetRemoteViewsFactory implements RemoteViewsFactory
    {
        private DatePresenter presenter;
        private List<DateCardItem> dateCards;
        private Context context;
        private int appWidgetId, category;

        WidgetRemoteViewsFactory(Context context, Intent intent)
        {
            this.context = context;
            presenter = new DatePresenter(this.context);
            // Without the extra the id is INVALID_APPWIDGET_ID, which then serves as the
            // preference key.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate()
        {

        }

        @Override
        public void onDataSetChanged()
        {
            SharedPreferences sharedPreferences = ListEventWidget.getSharedPreference(context);
            // The category is stored under the widget id as a string key; a widget with no stored
            // value gets category 0.
            category = sharedPreferences.getInt(String.valueOf(appWidgetId), 0);

            try
            {
                // category 1 lists all normal date cards
                if (category == 1)
                    dateCards = presenter.getNormalDateCards();
                else
                    dateCards = presenter.getDateCardsByCategory(category);
            }
            catch (SQLException e)
            {
                // On a query failure dateCards keeps its previous list, or stays null on the first
                // load.
                e.printStackTrace();
            }

            // Guarantees a non-null list after every refresh, so a failed first load shows an
            // empty widget.
            if (dateCards == null)
                dateCards = new ArrayList<>();
        }

        @Override
        public void onDestroy()
        {
            if (dateCards != null)
                dateCards.clear();
        }

        @Override
        public int getCount()
        {
            return dateCards == null ? 0 : dateCards.size();
        }

        @Override
        public RemoteViews getViewAt(int position)
        {
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.list_event_widget_item);
            // Relies on position being below getCount(), which the host guarantees after the
            // latest refresh.
            DateCardItem data = dateCards.get(position);
            rv.setTextViewText(R.id.date_card_small_title, FormatHelper.getDateCardTitle(data, context));
            rv.setTextViewText(R.id.date_card_small_date, String.valueOf(data.getDays()));

            if (data.getIsOutOfDate())
            {
                rv.setInt(R.id.date_card_small_date, "setBackgroundResource",
                        R.drawable.bg_date_card_small_date_passed);
                rv.setInt(R.id.date_card_small_day, "setBackgroundResource",
                        R.drawable.bg_date_card_small_day_passed);
            }
            else
            {
                rv.setInt(R.id.date_card_small_date, "setBackgroundResource",
                        R.drawable.bg_date_card_small_date);
                rv.setInt(R.id.date_card_small_day, "setBackgroundResource",
                        R.drawable.bg_date_card_small_day);
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("EventId", data.getId());
            bundle.putInt("IntentFrom", 1);
            intent.putExtras(bundle);

            // A fill-in intent carries only extras; the host merges them into the list's click
            // template, so the launch target comes from that template.
            rv.setOnClickFillInIntent(R.id.widget_item_content, intent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView()
        {
            return null;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }
    }
}
