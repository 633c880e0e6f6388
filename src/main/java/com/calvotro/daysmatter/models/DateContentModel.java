/*
 * ORMLite entity for the dateContent table, one row per event. Each row holds a category,
 * creation, modification, due and optional end dates, calendar and pin flags, a repeat type and a
 * name. Static methods go through a single DateContentDao, which getDateContentDao creates on
 * first use and keeps in a static field. Besides plain forwarding, getNumByCatId counts the events
 * in a category and getTopModel picks the first pinned event.
 */
package com.calvotro.daysmatter.models;

import android.content.Context;

import com.calvotro.daysmatter.dao.DateContentDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "dateContent")
public class DateContentModel {
    private static DateContentDao dateContentDao;
    /**
     * No allowGeneratedIdInsert here, so the database assigns the id when a new row is created.
     */
    @DatabaseField(generatedId = true)
    private int eventId;
    @DatabaseField(canBeNull = false)
    private int categoryId;
    /**
     * The no-argument constructor leaves createAt null, so code that uses it must set createAt
     * before add, since this column refuses null.
     */
    @DatabaseField(canBeNull = false)
    private Date createAt;
    @DatabaseField
    private Date lastModified;
    @DatabaseField(canBeNull = false)
    private Date dueDate;
    /**
     * Only this date column may be null; hasEndDate is stored separately and neither constructor
     * derives it from endDate.
     */
    @DatabaseField(canBeNull = true)
    private Date endDate;
    @DatabaseField
    private boolean lunarCalendar;
    @DatabaseField
    private boolean alwaysOnTop;
    @DatabaseField
    private boolean hasEndDate;
    @DatabaseField
    private int repeatType;
    @DatabaseField
    private String name;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isLunarCalendar() {
        return lunarCalendar;
    }

    public void setLunarCalendar(boolean lunarCalendar) {
        this.lunarCalendar = lunarCalendar;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public boolean isHasEndDate() {
        return hasEndDate;
    }

    public void setHasEndDate(boolean hasEndDate) {
        this.hasEndDate = hasEndDate;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Private lazy getter; the Context of the first call builds the shared DAO.
     */
    private static DateContentDao getDateContentDao(Context context) {
        if (dateContentDao == null) {
            dateContentDao = new DateContentDao(context);
        }
        return dateContentDao;
    }



    /**
     * Needed by ORMLite to build objects from query rows; it leaves every field at its default.
     */
    public DateContentModel() {

    }

    /**
     * Leaves eventId at 0 so a new id is assigned on create, and leaves hasEndDate false even when
     * endDate is given. createAt and lastModified each take the current time from separate calls.
     */
    public DateContentModel(int categoryId, Date endDate, boolean lunarCalendar, boolean alwaysOnTop, int
            repeatType, String name, Date dueDate) {
        this.categoryId = categoryId;
        this.createAt = Calendar.getInstance().getTime();
        this.endDate = endDate;
        this.lunarCalendar = lunarCalendar;
        this.alwaysOnTop = alwaysOnTop;
        this.repeatType = repeatType;
        this.name = name;
        this.dueDate = dueDate;
        this.lastModified = Calendar.getInstance().getTime();
    }


    /**
     * With an explicit id, add updates that id's existing row; because createAt is set to now
     * here, such an update also replaces the stored creation date.
     */
    public DateContentModel(int id, int categoryId, boolean hasEndDate, Date endDate, boolean lunarCalendar, boolean alwaysOnTop
            , int repeatType, String name, Date dueDate) {
        this.eventId = id;
        this.categoryId = categoryId;
        this.createAt = Calendar.getInstance().getTime();
        this.hasEndDate = hasEndDate;
        this.endDate = endDate;
        this.lunarCalendar = lunarCalendar;
        this.alwaysOnTop = alwaysOnTop;
        this.repeatType = repeatType;
        this.name = name;
        this.dueDate = dueDate;
        this.lastModified = Calendar.getInstance().getTime();
    }



    public static void add(Context context, DateContentModel dateModel) {
        // Inserts when eventId has no row and updates otherwise.
        getDateContentDao(context).createOrUpdate(dateModel);
    }

    public static List<DateContentModel> getAll(Context context) {
        return getDateContentDao(context).queryAll();
    }

    public static DateContentModel getModelById(Context context, int id) throws SQLException {
        return getDateContentDao(context).searchById(id);
    }

    public static List<DateContentModel> getModelByCatId(Context context, int categoryId) throws SQLException {
        return getDateContentDao(context).searchByCatId(categoryId);
    }

    public static int deleteModelById(Context context, int modelId) throws SQLException {
        return getDateContentDao(context).deleteById(modelId);
    }

    public static void deleteAllModels(Context context) throws SQLException {
        getDateContentDao(context).deleteAll();
    }

    /**
     * Counts by loading full rows and taking the list size. Example: with five events in total,
     * category 1 gives 5 and a category holding two of them gives 2.
     */
    public static int getNumByCatId(Context context, int categoryId) throws SQLException {
        int res = 0;
        // category 1 counts every event
        if (categoryId == 1) {
            res = getDateContentDao(context).queryAll().size();
        } else {
            List<DateContentModel> modelList = getDateContentDao(context).searchByCatId(categoryId);
            // A null list from searchByCatId counts as 0.
            res = modelList == null ? 0 : modelList.size();
        }
        return res;
    }

    public static DateContentModel getTopModel(Context context) throws SQLException {
        // Stays null when searchByOnTop returns null.
        DateContentModel res = null;
        List<DateContentModel> modelList = getDateContentDao(context).searchByOnTop(true);
        if (modelList != null) {
            // Takes the first pinned row in the order the DAO returns them.
            res = modelList.get(0);

        }
        return res;

    }

    public static List<DateContentModel> getTopModels(Context context) throws SQLException {
        // Returns every pinned event, unlike getTopModel, which returns only the first.
        return getDateContentDao(context).searchByOnTop(true);
    }
}
