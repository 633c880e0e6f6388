/*
 * Stores and finds history rows through the shared helper's runtime DAO, with lookups and deletes
 * keyed on the date column.
 */
package com.calvotro.daysmatter.dao;

import android.content.Context;

import com.calvotro.daysmatter.models.HistoryModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class HistoryDao {
    private DataBaseHelper dataBaseHelper;
    private RuntimeExceptionDao<HistoryModel, Integer> historyRuntimeDao;

    public HistoryDao(Context context) {
        dataBaseHelper = DataBaseHelper.getHelper(context);
        historyRuntimeDao = dataBaseHelper.getHistoryRuntimeDao();
    }

    public void createOrUpdate(HistoryModel historyModel) {
        historyRuntimeDao.createOrUpdate(historyModel);
    }

    public int deleteByDate(Date date) throws SQLException {
        DeleteBuilder<HistoryModel, Integer> deleteBuilder = historyRuntimeDao.deleteBuilder();
        // Matches the Date exactly as it was stored, so a value that differs only in its time part
        // removes nothing.
        deleteBuilder.where().eq("date", date);
        return deleteBuilder.delete();
    }

    public void deleteAll() {
        // Reads every row before deleting them as a list.
        historyRuntimeDao.delete(queryAll());
    }

    public List<HistoryModel> queryAll() {
        return historyRuntimeDao.queryForAll();
    }

    public List<HistoryModel> searchByDate(String date) throws SQLException {
        // The date comes in as a String and is compared with the date column as given. No match
        // yields null rather than an empty list.
        List<HistoryModel> historys = historyRuntimeDao.queryBuilder().where().eq("date", date).query();
        if (historys.size() <= 0) {
            historys = null;
        }
        return historys;
    }
}
