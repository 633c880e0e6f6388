/*
 * Drives a home-screen list widget that shows the events of one category per widget instance, with
 * arrows to step between categories. Each widget's chosen category id is kept in the
 * "PreferenceWidgetList" preferences file under the widget id as a string key. onReceive moves
 * that id for the arrow broadcasts, updateAppWidget reads it, repairs it and renders it, and
 * onDeleted removes it. updateAppWidget sets up the header, the arrow visibility and the click
 * handlers itself, while the list rows come from WidgetRemoteViewService through a remote adapter.
 * The static presenter is created lazily by whichever of onReceive or updateAppWidget runs first,
 * and both then share it.
 */
package com.calvotro.daysmatter.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.receiver.DateChangeReceiver;
import com.calvotro.daysmatter.ui.service.WidgetRemoteViewService;
import com.calvotro.daysmatter.utils.AnalyticsHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class ListEventWidget extends AppWidgetProvider {
    /**
     * Shared by every instance and by the static updateAppWidget, so it is created on first use
     * rather than in a constructor.
     */
    private static DatePresenter datePresenter;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (datePresenter == null) {
            datePresenter = new DatePresenter(context);
        }

        final String action = intent.getAction();

        switch (action) {
            // updateAppWidget builds both arrow broadcasts with the widget id as an extra; any
            // other action only reaches super.onReceive below.
            case "ActionNextCategory":
            case "ActionPreviousCategory":
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                //载入SharedPreference
                SharedPreferences sharedPreferences = getSharedPreference(context);
                final SharedPreferences.Editor editor = sharedPreferences.edit();

                // 0 is the "nothing stored" value; in that case nothing is moved, and
                // updateAppWidget below assigns the default category.
                int currentCateId = sharedPreferences.getInt(String.valueOf(widgetId), 0);
                if (currentCateId != 0) {
                    List<Integer> idList = datePresenter.getAllDateCategoryId();
                    // Example with ids [1, 3, 7] and stored 3: the index is 1, next makes it 2 and
                    // stores 7, and a further next at index 2 leaves it at 7. An id no longer in
                    // the list gives -1, which next turns into 0 and previous clamps to 0 through
                    // Math.max, so both land on the first category.
                    int index = idList.indexOf(currentCateId);
                    if (action.equals("ActionNextCategory") && index < idList.size() - 1) {
                        index++;
                    } else if (action.equals("ActionPreviousCategory") && index > 0) {
                        index--;
                    }
                    editor.putInt(String.valueOf(widgetId), idList.get(Math.max(index, 0)));
                }
                // apply updates the in-memory preferences at once, so updateAppWidget on the
                // following lines already reads the new category.
                editor.apply();

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // updateAppWidget refreshes the title and arrows first; the data-changed notice
                // then makes the list reload its rows for the new category.
                updateAppWidget(context, appWidgetManager, widgetId);
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.card_list);
                break;
        }

        // Lets the base class dispatch the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        super.onDeleted(context, appWidgetIds);

        final int N = appWidgetIds.length;
        SharedPreferences sharedPref = getSharedPreference(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        for (int i = 0; i < N; i++) {
            // These keys are the same widget-id strings that updateAppWidget and onReceive write.
            editor.remove(String.valueOf(appWidgetIds[i]));
        }
        editor.apply();
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        DateChangeReceiver.setDateChangeAlarm(context);
        // Runs when the first list widget is placed, after the date-change alarm is scheduled, and
        // records the addition as an analytics event.
        AnalyticsHelper.sendEvent("ListEventWidget", "Sections", "ListWidget", "add");
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Renders one widget: resolves its category, picks the locked or normal layout and pushes the
     * result to the widget manager. It is called for every instance from onUpdate and again from
     * onReceive after an arrow click.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        if (datePresenter == null) {
            datePresenter = new DatePresenter(context);
        }

        //载入SharedPreference
        SharedPreferences sharedPreferences = getSharedPreference(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // A stored 0 means a new widget, which falls back to category 1; the same fallback applies
        // when the stored category has no name because it was deleted.
        int currentCateId = sharedPreferences.getInt(String.valueOf(appWidgetId), 0);
        // new and update
        if (currentCateId == 0) {
            currentCateId = 1;
            editor.putInt(String.valueOf(appWidgetId), currentCateId);
        }
        String title = null;
        try {
            title = datePresenter.getCategoryNameById(currentCateId);
            // category has been deleted
            if (title == null) {
                currentCateId = 1;
                editor.putInt(String.valueOf(appWidgetId), currentCateId);
                title = datePresenter.getCategoryNameById(currentCateId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        editor.apply();

        List<Integer> idList = datePresenter.getAllDateCategoryId();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the lock preference is on, the locked layout replaces the whole widget, with no
        // list, arrows or click handlers.
        boolean enabled = preferences.getBoolean("PreferenceLockWidgetEnabled", false);

        if (enabled) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.list_event_widget_locked);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_event_widget);
            views.setTextViewText(R.id.title_text, context.getResources().getString(R.string.app_name) + " · " + title);

            // On the first id only the next arrow shows, on the last id only the previous arrow
            // shows, and in between both show.
            if (currentCateId == idList.get(0)) {
                views.setViewVisibility(R.id.previous_category, View.INVISIBLE);
                views.setViewVisibility(R.id.next_category, View.VISIBLE);
            } else if (currentCateId == idList.get(idList.size() - 1)) {
                views.setViewVisibility(R.id.previous_category, View.VISIBLE);
                views.setViewVisibility(R.id.next_category, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.previous_category, View.VISIBLE);
                views.setViewVisibility(R.id.next_category, View.VISIBLE);
            }

            // set the adapter
            Intent intent = new Intent(context, WidgetRemoteViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras do not count in Intent equality, so the intent's own URI form, which includes
            // the widget id extra, is set as its data. This keeps the adapter intents of different
            // widgets from being treated as the same.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.card_list, intent);

            // bind button click event
            Intent nextIntent = new Intent(context, ListEventWidget.class);
            nextIntent.setAction("ActionNextCategory");
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as request code keeps each widget's PendingIntent apart. Next and
            // previous share that code but differ in action, so FLAG_CANCEL_CURRENT on one does
            // not cancel the other.
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.next_category, nextPendingIntent);

            Intent previousIntent = new Intent(context, ListEventWidget.class);
            previousIntent.setAction("ActionPreviousCategory");
            previousIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent previousPending = PendingIntent.getBroadcast(context, appWidgetId, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.previous_category, previousPending);

            Intent mainIntent = new Intent(context, MainActivity.class);
            // The main-screen intent is the same for every widget, so a shared request code of 0
            // is enough.
            PendingIntent pendingMain = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.title_text, pendingMain);

            // bind list click event
            final Intent detailIntent = new Intent(context, DetailActivity.class);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id as request code keeps each widget's template from cancelling another's.
            final PendingIntent detailPending = PendingIntent.getActivity(context, appWidgetId, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Collection rows cannot carry their own PendingIntents; a row click goes through this
            // template, merged with that row's fill-in intent.
            views.setPendingIntentTemplate(R.id.card_list, detailPending);

            // bind empty view when no data
            views.setEmptyView(R.id.card_list, R.id.widget_empty_view);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * A separate file from the single-event widget's; its keys are widget ids as strings and its
     * values are category ids.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        return context.getApplicationContext().getSharedPreferences("PreferenceWidgetList", Context.MODE_PRIVATE);
    }
}
