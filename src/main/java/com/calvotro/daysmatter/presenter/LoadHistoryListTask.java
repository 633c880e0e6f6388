package com.calvotro.daysmatter.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.calvotro.daysmatter.models.HistoryModel;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads today's history rows off the main thread and puts them into the list shown by the adapter
 * as "year"/"content" maps. Loading also asks the service again; its answer comes later through
 * EventBus.
 */
public class LoadHistoryListTask extends AsyncTask<Calendar, Void, List<HistoryModel>> {
    private Context context;
    private List<Map<String, ?>> items;
    private SimpleAdapter adapter;

    public LoadHistoryListTask(Context context, List<Map<String, ?>> items, SimpleAdapter adapter) {
        this.context = context.getApplicationContext();
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    protected List<HistoryModel> doInBackground(Calendar... params) {
        try {
            return HistoryModel.getTodayHistoryModel(context);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No rows keeps the rows already shown, as the EventBus handler does.
     */
    @Override
    protected void onPostExecute(List<HistoryModel> history) {
        if (history != null && history.size() > 0) {
            items.clear();
            for (HistoryModel model : history) {
                Map<String, Object> item = new HashMap<>();
                item.put("year", model.getYear());
                item.put("content", model.getContent());
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
