/*
 * ORMLite entity for the historyToday table, with rows keyed by a date string and holding a year,
 * content text and a weibo field, plus static code that refreshes them from the network.
 * getTodayHistoryModel reads today's rows from the database and then queues a Volley JSON request.
 * When that request answers, dealWithJsonData parses the reply with Gson into a map from date
 * string to rows, clears the table, stores every row under its key, keeps today's and tomorrow's
 * lists in static fields and posts today's list on EventBus. Callers therefore get stored rows at
 * once and fresh ones later through an EventBusMessageHistory event.
 */
package com.calvotro.daysmatter.models;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvotro.daysmatter.dao.HistoryDao;
import com.calvotro.daysmatter.network.VolleyRequest;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.utils.DateHelper;
import com.calvotro.daysmatter.utils.LogHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@DatabaseTable(tableName = "historyToday")
public class HistoryModel {
    private static HistoryDao historyDao;
    /**
     * Set from the database in getTodayHistoryModel and replaced in dealWithJsonData when the
     * response holds today's key.
     */
    private static List<HistoryModel> todayHistoryModel;
    /**
     * Assigned only in dealWithJsonData, from the key one day after today.
     */
    private static List<HistoryModel> tomorrowHistoryModel;
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_YEAR = "year";
    public static final String FIELD_WEIBO = "weibo";
    /**
     * The database assigns the id, so rows parsed from JSON are stored as new rows.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String date;
    @DatabaseField
    private String year;
    @DatabaseField
    private String content;
    @DatabaseField
    private String weibo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static HistoryDao getHistoryDao(Context context) {
        if (historyDao == null) {
            historyDao = new HistoryDao(context);
        }
        return historyDao;

    }

    public HistoryModel() {
    }

    public HistoryModel(String date, String year, String content) {
        this.date = date;
        this.year = year;
        this.content = content;
        // weibo starts as an empty string rather than null.
        this.weibo = "";
    }

    /**
     * Returns today's stored rows (null when there are none). The request is asynchronous, so
     * new data arrives later through EventBus.
     */
    public static List<HistoryModel> getTodayHistoryModel(Context context) throws SQLException {
        // Formats the date with the same DateHelper call that dealWithJsonData uses to match
        // response keys, so stored and fetched rows line up.
        todayHistoryModel = getHistoryDao(context).searchByDate(DateHelper.getFormatedDate(context, Calendar.getInstance(), false));
        // Both branches start a network refresh and return what was just read, so every call
        // triggers a fetch whether or not rows were stored.
        if (todayHistoryModel == null) {
            getHistoryModelFromNet(context);
            return todayHistoryModel;
        } else {
            getHistoryModelFromNet(context);
            return todayHistoryModel;
        }
    }

    public static void getHistoryModelFromNet(Context context) {
        RequestQueue requestQueue = VolleyRequest.getInstance(context.getApplicationContext()).getRequestQueue();
        // The callback keeps the application context rather than the Context that was passed in.
        final Context fContext = context.getApplicationContext();
        String url = DatePresenter.getHistoryUrl(context);
        // With no request body, this Volley constructor issues a GET to the history URL from
        // DatePresenter.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.stamp("St:");
                        dealWithJsonData(fContext, response);
                        LogHelper.stamp("Ed:");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(jsonObjectRequest);

    }

    private static void dealWithJsonData(Context context, JSONObject in) {

        if (historyDao == null) {

            // Builds the shared DAO here as well, in case the response arrives before
            // getHistoryDao has run.
            historyDao = new HistoryDao(context);
        }
        Gson gson = new Gson();
        // The TypeToken carries the generic map type Gson needs; each top-level JSON key must map
        // to an array of objects whose fields match HistoryModel.
        Map<String, List<HistoryModel>> tempMap = gson.fromJson(
                in.toString(), new TypeToken<HashMap<String, List<HistoryModel>>>() {
                }.getType()
        );
        // Clears every stored row first, so the table ends up holding only the dates in this
        // response.
        historyDao.deleteAll();

        for (Map.Entry<String, List<HistoryModel>> item : tempMap.entrySet()) {
            List<HistoryModel> tempList = tempMap.get(item.getKey());

            String date = item.getKey();
            for (HistoryModel historyModel : tempList) {
                // Each row's date is set to its map key, whatever date the JSON object itself
                // held.
                historyModel.setDate(item.getKey());
                historyDao.createOrUpdate(historyModel);
            }
            Calendar today = Calendar.getInstance();

            String todayStr = DateHelper.getFormatedDate(context, today, false);
            if (todayStr.equals(date)) {
                todayHistoryModel = tempMap.get(item.getKey());
            }
            // Relies on Calendar's lenient rollover: for example, the 31st of a 31-day month plus
            // one becomes the 1st of the next month.
            today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) + 1);
            if (date.equals(DateHelper.getFormatedDate(context, today, false))) {
                tomorrowHistoryModel = tempMap.get(item.getKey());
            }
        }
        // Posts even when no key matched today, in which case the list is whatever was last read
        // from the database and may be null.
        EventBus.getDefault().post(new EventBusMessageHistory(todayHistoryModel));
    }


}
