/*
 * ORMLite entity for the dateCategory table, holding a category id, a name, creation and
 * last-modified dates and a display order. The static methods are thin wrappers that forward to
 * one DateCateDao. getDateCateDao creates that DAO on first use and keeps it in a static field for
 * every later call. The no-argument and two-argument constructors stamp lastModified with the
 * current time, while the four-argument one takes both dates from its caller.
 */
package com.calvotro.daysmatter.models;

import android.content.Context;

import com.calvotro.daysmatter.dao.DateCateDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "dateCategory")
public class DateCateModel {
    /**
     * Shared by all static methods; the Context of the first call builds it and later Contexts are
     * ignored.
     */
    private static DateCateDao dateCateDao;
    /**
     * The database assigns the id when it is left at 0, while allowGeneratedIdInsert lets a row
     * whose id was set by hand be inserted with that id as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int categoryId;
    @DatabaseField
    private String catName;
    @DatabaseField
    private Date createdAt;
    @DatabaseField
    private Date lastModified;

    /**
     * No constructor sets it, so it stays 0 unless setDisplayOrder is called.
     */
    @DatabaseField
    private int displayOrder;


    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * When ORMLite builds an object from a query row, the stored value replaces this timestamp.
     */
    public DateCateModel() {
        this.lastModified = Calendar.getInstance().getTime();
    }

    public DateCateModel(int categoryId, String catName, Date createdAt, Date lastModified) {
        this.categoryId = categoryId;
        this.catName = catName;
        this.createdAt = createdAt;
        this.lastModified = lastModified;
    }

    /**
     * Leaves createdAt null and displayOrder 0.
     */
    public DateCateModel(int categoryId, String catName) {
        this.categoryId = categoryId;
        this.catName = catName;
        lastModified = Calendar.getInstance().getTime();
    }

    /**
     * Public, unlike the DAO getters in the sibling models, so callers can reach DAO methods that
     * have no wrapper here.
     */
    public static DateCateDao getDateCateDao(Context context) {
        if (dateCateDao == null) {
            dateCateDao = new DateCateDao(context);
        }
        return dateCateDao;
    }

    /**
     * createOrUpdate inserts when the id has no row yet and updates the row otherwise.
     */
    public static void add(DateCateModel dateCateModel, Context context) {
        getDateCateDao(context).createOrUpdate(dateCateModel);
    }

    public static List<DateCateModel> getAll(Context context) {
        return getDateCateDao(context).queryAll();
    }

    public static List<DateCateModel> getAllCustom(Context context) throws SQLException {
        // Which categories count as custom is decided by queryAllCustom in the DAO.
        return getDateCateDao(context).queryAllCustom();
    }

    public static DateCateModel getModelById(Context context, int id) throws SQLException {
        return getDateCateDao(context).searchByCatId(id);
    }

    public static int deleteModelById(Context context, int id) throws SQLException {
        return getDateCateDao(context).deleteById(id);
    }

    public static void deleteAll(Context context)throws SQLException{
        getDateCateDao(context).deleteAll();
    }

    public static void deleteAllCustom(Context context)throws SQLException{
        getDateCateDao(context).deleteAllCustomData();
    }

    public static void resetIndex(Context context)throws SQLException{
        getDateCateDao(context).resetIndex();
    }

    public static DateCateModel getModelByName(Context context, String cateName) throws SQLException {
        // Matches on the category name rather than the id.
        return getDateCateDao(context).searchByCatName(cateName);
    }

    /**
     * Checks by category id only.
     */
    public static boolean isModelExist(Context context, int catId)throws SQLException{
        return getDateCateDao(context).idExists(catId);
    }
}
