/*
 * Owns the app's single SQLite database through ORMLite and hands out cached DAOs for four tables:
 * events, categories, history and background images. getHelper builds one instance on the
 * application context, and the DAO classes in this package take their RuntimeExceptionDao from it.
 * When the database is first created it is seeded with four preset categories (ids 1 to 4) and
 * three sample events. An alarm is then set for each card the presenter reports. An upgrade only
 * adds tables that are missing.
 */
package com.calvotro.daysmatter.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateCateModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.models.HistoryModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.receiver.AlarmReceiver;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static DataBaseHelper instance = null;
    /**
     * Checked-exception DAOs, each built on first use by its getter and reused after that;
     * onCreate fills them while seeding.
     */
    private Dao<DateContentModel, Integer> dateContentDao = null;
    private Dao<DateCateModel, Integer> dateCateDao = null;
    private Dao<HistoryModel, Integer> historyDao = null;
    private Dao<BackgroundImageModel, Integer> imageDao = null;
    /**
     * Wrappers that rethrow SQLException as an unchecked exception, so callers need no try/catch;
     * they are cached the same way.
     */
    private RuntimeExceptionDao<DateContentModel, Integer> dateContentRuntimeDao = null;
    private RuntimeExceptionDao<DateCateModel, Integer> dateCateRuntimeDao = null;
    private RuntimeExceptionDao<HistoryModel, Integer> historyRuntimeDao = null;
    private RuntimeExceptionDao<BackgroundImageModel, Integer> imageRuntimeDao = null;
    private Context context;

    /**
     * Assigned only in onCreate, so it is set only in a process that created the database file.
     */
    private DatePresenter datePresenter;

    /**
     * Private so that getHelper is the only way in. The file name and schema version 1 are fixed
     * here, and raising the version makes Android call onUpgrade instead of onCreate.
     */
    private DataBaseHelper(Context context) {
        super(context, "DaysMatter.db", null, 1);
        this.context = context;
    }

    /**
     * Builds the helper on the first call and returns the same one afterwards. Passing the
     * application context keeps the static instance from holding an Activity.
     */
    public static DataBaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DataBaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs once, when the database file does not yet exist. Tables are created before any DAO is
     * fetched so the inserts have a target. Alarms are set last, from the rows just written.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        //初始化数据库
        datePresenter = new DatePresenter(context);

        try {
            TableUtils.createTable(connectionSource, DateContentModel.class);
            TableUtils.createTable(connectionSource, DateCateModel.class);
            TableUtils.createTable(connectionSource, HistoryModel.class);
            TableUtils.createTable(connectionSource, BackgroundImageModel.class);
            dateContentDao = getDateContentDao();
            dateCateDao = getDateCateDao();
            historyDao = getHistoryDao();
            imageDao = getImageDao();

            //创建预设的分类
            String[] cates = context.getResources().getStringArray(R.array.category_name);
            // Preset ids 1 to 4 are fixed: DateCateDao treats ids above 4 as user-made, and
            // DateContentDao.searchByCatId merges 1 into 2. createIfNotExists skips a row whose id
            // is already stored. The category_name array needs at least four entries.
            dateCateDao.createIfNotExists(new DateCateModel(1, cates[0], new Date(), new Date()));
            dateCateDao.createIfNotExists(new DateCateModel(2, cates[1], new Date(), new Date()));
            dateCateDao.createIfNotExists(new DateCateModel(3, cates[2], new Date(), new Date()));
            dateCateDao.createIfNotExists(new DateCateModel(4, cates[3], new Date(), new Date()));

            //创建预设的几个事件
            Calendar calendarNewYear = Calendar.getInstance();
            // Calendar months are zero-based, so month 0 is the first month; only the date is set,
            // and the time of day stays at the current time.
            calendarNewYear.set(2015, 0, 1);
            Calendar calendarSaturday = Calendar.getInstance();
            calendarSaturday.set(2015, 5, 6);
            Calendar calendarGoogle = Calendar.getInstance();
            calendarGoogle.set(1998, 9, 4);
            String[] defaultEvents = context.getResources().getStringArray(R.array.default_events);
            dateContentDao.createIfNotExists(new DateContentModel(
                    2, null, false, false, 1, defaultEvents[0],
                    calendarSaturday.getTime()));
            dateContentDao.createIfNotExists(new DateContentModel(
                    4, null, false, false, 0, defaultEvents[1],
                    calendarGoogle.getTime()));
            dateContentDao.createIfNotExists(new DateContentModel(
                    2, null, false, false, 3, defaultEvents[2],
                    calendarNewYear.getTime()));
        } catch (SQLException e) {
            // A failure is only printed, and the alarm loop below still runs over whatever rows
            // were written.
            e.printStackTrace();
        }
        //设定预设事件的提醒
        List<DateCardItem> items = datePresenter.getNormalDateCards();
        for (DateCardItem item : items) {
            AlarmReceiver.setAlarm(context, item);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The user's rows stay; only a table that is missing is created.
            TableUtils.createTableIfNotExists(connectionSource, DateContentModel.class);
            TableUtils.createTableIfNotExists(connectionSource, DateCateModel.class);
            TableUtils.createTableIfNotExists(connectionSource, HistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BackgroundImageModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * getDao may throw SQLException; the result is cached so later calls return the same DAO.
     */
    public Dao<HistoryModel, Integer> getHistoryDao() throws SQLException {
        if (historyDao == null) {
            historyDao = getDao(HistoryModel.class);
        }
        return historyDao;
    }

    public Dao<DateContentModel, Integer> getDateContentDao() throws SQLException {
        if (dateContentDao == null) {
            dateContentDao = getDao(DateContentModel.class);
        }
        return dateContentDao;
    }

    public Dao<DateCateModel, Integer> getDateCateDao() throws SQLException {
        if (dateCateDao == null) {
            dateCateDao = getDao(DateCateModel.class);
        }
        return dateCateDao;
    }

    public Dao<BackgroundImageModel, Integer> getImageDao() throws SQLException {
        if (imageDao == null) {
            imageDao = getDao(BackgroundImageModel.class);
        }
        return imageDao;
    }

    /**
     * Wraps the same ORMLite DAO so SQL errors surface as unchecked exceptions; the DAO classes in
     * this package use these runtime variants.
     */
    public RuntimeExceptionDao<HistoryModel, Integer> getHistoryRuntimeDao() {
        if (historyRuntimeDao == null) {
            historyRuntimeDao = getRuntimeExceptionDao(HistoryModel.class);
        }
        return historyRuntimeDao;
    }

    public RuntimeExceptionDao<DateContentModel, Integer> getDateContentRuntimeDao() {
        if (dateContentRuntimeDao == null) {
            dateContentRuntimeDao = getRuntimeExceptionDao(DateContentModel.class);
        }
        return dateContentRuntimeDao;
    }

    public RuntimeExceptionDao<DateCateModel, Integer> getDateCateRuntimeDao() {
        if (dateCateRuntimeDao == null) {
            dateCateRuntimeDao = getRuntimeExceptionDao(DateCateModel.class);
        }
        return dateCateRuntimeDao;
    }

    public RuntimeExceptionDao<BackgroundImageModel, Integer> getImageRuntimeDao() {
        if (imageRuntimeDao == null) {
            imageRuntimeDao = getRuntimeExceptionDao(BackgroundImageModel.class);
        }
        return imageRuntimeDao;
    }
}
