/*
 * Wraps the category table's runtime DAO with create, lookup and delete helpers keyed on
 * categoryId or catName. Ids 1 to 4 are the presets seeded by DataBaseHelper.onCreate, and
 * anything above that counts as user-made. resetIndex is meant to run after deleteAllCustomData.
 */
package com.calvotro.daysmatter.dao;

import android.content.Context;

import com.calvotro.daysmatter.models.DateCateModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class DateCateDao {
    private RuntimeExceptionDao<DateCateModel, Integer> dateCateRuntimeDao;

    public DateCateDao(Context context) {
        DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
        dateCateRuntimeDao = dataBaseHelper.getDateCateRuntimeDao();
    }

    /**
     * 新建/更新分类
     *
     * @param dateCateModel
     */
    public void createOrUpdate(DateCateModel dateCateModel) {
        //若该分类尚不存在，则在保存前记录创建时间
        if (!dateCateRuntimeDao.idExists(dateCateModel.getCategoryId()))
            dateCateModel.setCreatedAt(Calendar.getInstance().getTime());
        // Inserts when the id is new and updates otherwise; on update, createdAt is whatever the
        // caller's model already carries.
        dateCateRuntimeDao.createOrUpdate(dateCateModel);
    }

    /**
     * 判断是否存在指定id的数据
     *
     * @param id
     * @return
     */
    public boolean idExists(int id) {
        return dateCateRuntimeDao.idExists(id);
    }

    /**
     * 删除指定id的数据
     *
     * @param id
     * @return 删除数据的行数
     * @throws SQLException
     */
    public int deleteById(int id) throws SQLException {
        DeleteBuilder<DateCateModel, Integer> deleteBuilder = dateCateRuntimeDao.deleteBuilder();
        // The column name must match the model's field; the result is 0 when no row has the id.
        deleteBuilder.where().eq("categoryId", id);
        return deleteBuilder.delete();
    }

    /**
     * 删除所有数据
     */
    public void deleteAll() {
        // Loads every row first and then deletes that list, so the work grows with the table size.
        dateCateRuntimeDao.delete(queryAll());
    }

    /**
     * 删除所有自定义分类
     */
    public void deleteAllCustomData() throws SQLException {
        dateCateRuntimeDao.delete(queryAllCustom());
    }

    /**
     * 重设表中自增ID计数器,如果有自定创建的分类，请务必先执行{@link #deleteAllCustomData()}
     * 否则会出现主键重复的错误
     */
    public void resetIndex() throws SQLException {
        // Removing this table's row from sqlite_sequence clears the counter SQLite keeps for
        // AUTOINCREMENT keys. SQLite then continues from the largest key still present, so with
        // only presets 1 to 4 left, the next new category gets 5.
        dateCateRuntimeDao.executeRawNoArgs("delete from sqlite_sequence where name='dateCategory';");
    }

    /**
     * 查询所有数据
     *
     * @return
     */
    public List<DateCateModel> queryAll() {
        return dateCateRuntimeDao.queryForAll();
    }

    /**
     * 查询所有iD大于4的，也就是自定义的分类
     *
     * @return
     * @throws SQLException
     */
    public List<DateCateModel> queryAllCustom() throws SQLException {
        // gt is strict, so preset id 4 is left out and 5 is the first custom id.
        return dateCateRuntimeDao.queryBuilder().where().gt("categoryId", 4).query();
    }

    /**
     * 通过id来查找分类
     *
     * @param catId
     * @return 找到返回model对象，否则返回null
     */
    public DateCateModel searchByCatId(int catId) throws SQLException {
        List<DateCateModel> dateCateModels = dateCateRuntimeDao.queryBuilder().where().eq("categoryId", catId).query();
        // No match gives null rather than an exception.
        return dateCateModels.size() > 0 ? dateCateModels.get(0) : null;
    }

    /**
     * 通过Name来搜索分类
     *
     * @param catName
     * @return
     * @throws SQLException
     */
    public DateCateModel searchByCatName(String catName) throws SQLException {
        List<DateCateModel> dateCateModels = dateCateRuntimeDao.queryBuilder().where().eq("catName", catName).query();
        // Names are not checked for uniqueness here, so if several rows share a name only the
        // first one returned comes back.
        return dateCateModels.size() > 0 ? dateCateModels.get(0) : null;
    }

}
