/*
 * Gives event rows create, delete and query helpers over the shared helper's runtime DAO. Each
 * list search returns null instead of an empty list when nothing matches, so callers must test for
 * null. A search for category 2 also pulls in rows of category 1.
 */
package com.calvotro.daysmatter.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvotro.daysmatter.models.DateContentModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class DateContentDao {
    SharedPreferences preferences;
    private RuntimeExceptionDao<DateContentModel, Integer> dateContentRuntimeDao;
    private Context context;

    public DateContentDao(Context context) {
        // Keeps the application context, so the static helper and the preferences never hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        DataBaseHelper mDataBaseHelper = DataBaseHelper.getHelper(context);
        dateContentRuntimeDao = mDataBaseHelper.getDateContentRuntimeDao();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * 创建或更新数据
     *
     * @param dateContentModel
     */
    public void createOrUpdate(DateContentModel dateContentModel) {
        // Inserts when the model's id is not in the table and updates the row otherwise.
        dateContentRuntimeDao.createOrUpdate(dateContentModel);
    }

    /**
     * 删除指定ID数据
     *
     * @param id
     * @return
     * @throws SQLException
     */
    public int deleteById(int id) throws SQLException {
        DeleteBuilder<DateContentModel, Integer> deleteBuilder = dateContentRuntimeDao.deleteBuilder();
        // Filters on the eventId column; the count is 0 when no row matched.
        deleteBuilder.where().eq("eventId", id);
        return deleteBuilder.delete();//返回删除的行数
    }

    /**
     * 删除所有数据
     */
    public void deleteAll() {
        dateContentRuntimeDao.delete(queryAll());
    }

    /**
     * 返回所有数据
     *
     * @return
     */
    public List<DateContentModel> queryAll() {
        return dateContentRuntimeDao.queryForAll();
    }

    /**
     * 通过catId来搜索所有符合的数据,如果CatId为2，那么还会返回catId=1的数据
     *
     * @param catId
     * @return
     * @throws SQLException
     */
    public List<DateContentModel> searchByCatId(int catId) throws SQLException {
        List<DateContentModel> dateContentModels;
        if (catId == 2) {
            // Example: with rows in categories 1, 2 and 3, catId 2 returns the rows of 1 and 2,
            // while catId 3 returns only the rows of 3.
            dateContentModels = dateContentRuntimeDao.queryBuilder().where().eq("categoryId", catId).or().eq("categoryId", 1).query();
        } else {
            dateContentModels = dateContentRuntimeDao.queryBuilder().where().eq("categoryId", catId).query();
        }
        // An empty result becomes null, matching the other searches in this class.
        if (dateContentModels == null || dateContentModels.size() <= 0)
            dateContentModels = null;
        return dateContentModels;
    }

    /**
     * 按是否置顶搜索数据
     *
     * @param isOnTop
     * @return
     * @throws SQLException
     */
    public List<DateContentModel> searchByOnTop(boolean isOnTop) throws SQLException {
        // Compares against the stored boolean column; an empty match also gives null.
        List<DateContentModel> dateContentModels = dateContentRuntimeDao.queryBuilder().where().eq("alwaysOnTop", isOnTop).query();
        if (dateContentModels.size() <= 0)
            dateContentModels = null;
        return dateContentModels;
    }

    /**
     * 通过id来搜索
     *
     * @param id
     * @return
     * @throws SQLException
     */
    public DateContentModel searchById(int id) throws SQLException {
        List<DateContentModel> dateContentModels = dateContentRuntimeDao.queryBuilder().where().eq("eventId", id).query();
        // Returns the first row with that eventId, or null.
        return dateContentModels.size() > 0 ? dateContentModels.get(0) : null;
    }
}
