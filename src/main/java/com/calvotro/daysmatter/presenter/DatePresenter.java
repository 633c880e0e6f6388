/*
 * Converts stored events, categories and background images into display items, saves edits back,
 * and hosts static helpers for widgets, network endpoints and backup files. Each stored event
 * passes through dateContentToDateCard. That method rolls repeating due dates forward with
 * getRepeatedDueDate and computes the day count. applyDisplayOrder may then reorder the cards from
 * the display-order preference. Instance methods use the application context and default
 * preferences captured in the constructor, while static methods take a Context on each call.
 * Backups are encrypted JSON files in a public "DaysMatter" folder, and restoring one clears
 * events, custom categories and images before re-adding the backed-up rows.
 */
package com.calvotro.daysmatter.presenter;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackUpModel;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.BackupListItem;
import com.calvotro.daysmatter.models.CategoryItem;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateCateModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.models.EventBusMessageHonored;
import com.calvotro.daysmatter.models.UpdateInfoModel;
import com.calvotro.daysmatter.network.NetController;
import com.calvotro.daysmatter.network.VolleyRequest;
import com.calvotro.daysmatter.ui.widget.ListEventWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventBigWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventMiddleWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventSmallWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventWidget;
import com.calvotro.daysmatter.utils.CommonFeilds;
import com.calvotro.daysmatter.utils.DateHelper;
import com.calvotro.daysmatter.utils.EncryptHelper;
import com.calvotro.daysmatter.utils.FormatHelper;
import com.calvotro.daysmatter.utils.IOHelper;
import com.calvotro.daysmatter.utils.LunarCalendar;
import com.calvotro.daysmatter.utils.ShareHelper;
import com.calvotro.daysmatter.utils.SharedPreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds only the application context, so a presenter does not keep the Activity that created it
 * alive.
 */
public class DatePresenter {
    private Context appContext;
    /**
     * The app's default shared preferences, read by applyDisplayOrder for the card ordering
     * setting.
     */
    SharedPreferences preferences;


    /**
     * The passed context is used only to reach the application context and the default preferences
     * file, which is the same file for every context of the app.
     */
    public DatePresenter(Context mContext) {
        this.appContext = mContext.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * If getTopModel yields null, this returns null, because dateContentToDateCard maps a null
     * model to a null card.
     */
    public DateCardItem getTopDateCard() throws SQLException {
        DateContentModel model = DateContentModel.getTopModel(appContext);
        return dateContentToDateCard(model);
    }

    /**
     * Builds one card per stored event, then reorders the list in place by the display-order
     * setting. Unlike getDateCardsByCategory, it fills a list it creates itself, so it does not
     * return null when getAll returns a list.
     */
    public List<DateCardItem> getNormalDateCards() {
        List<DateContentModel> modelList = DateContentModel.getAll(appContext);
        List<DateCardItem> result = new ArrayList<>();
        for (DateContentModel model : modelList) {
            result.add(dateContentToDateCard(model));
        }

        // Ordering runs after conversion because the day counts and out-of-date flags it sorts on
        // exist only on the cards.
        applyDisplayOrder(result);

        return result;
    }

    /**
     * Falls back to countdown order when the preference is unset. Creation-date order leaves the
     * list as loaded, and any other stored value also leaves it unchanged. A null list is accepted
     * because sortCardsByDays returns at once on null.
     */
    private void applyDisplayOrder(List<DateCardItem> result) {
        String defaultOrder = appContext.getString(R.string.display_order_countdown_days_value);
        String displayOrder = preferences.getString(
                appContext.getString(R.string.preference_key_display_order), defaultOrder);
        if (displayOrder.equals(appContext.getString(R.string.display_order_creation_date_value))) {
            // keep the stored order
        } else if (displayOrder.equals(appContext.getString(R.string.display_order_countdown_days_value))) {
            // sort by count down days
            sortCardsByDays(result);
        }
    }

    /**
     * Reorders cards in place: upcoming events first by fewest days remaining, then passed events
     * by fewest days since. Example: future cards at 10 and 3 with passed cards at 5 and 1 end as
     * 3, 10, 5, 1.
     */
    private void sortCardsByDays(List<DateCardItem> list) {
        if (list == null || list.size() == 0)
            return;

        int size = list.size();
        List<DateCardItem> futureList = new ArrayList<>();
        List<DateCardItem> passedList = new ArrayList<>();

        DateCardItem tmp;
        //分成FUTURE和PASSED两个DateCardItem的list
        for (int i = 0; i < size; i++) {
            // isOutOfDate was set by dateContentToDateCard from the rolled-forward due date.
            // Events with repeat type 1, 2 or 3 are rolled until their offset to today is not
            // negative, so they fall in the future group.
            DateCardItem cardI = list.get(i);
            if (!cardI.isOutOfDate()) {
                futureList.add(cardI);
            } else {
                passedList.add(cardI);
            }
        }

        int futureSize = futureList.size();
        int passedSize = passedList.size();

        //对未过时的天数排序
        for (int i = 0; i < futureSize - 1; i++) {
            for (int j = i + 1; j < futureSize; j++) {
                DateCardItem cardI = futureList.get(i);
                DateCardItem cardJ = futureList.get(j);
                if (cardI.getDays() > cardJ.getDays()) {
                    tmp = futureList.get(i);
                    futureList.set(i, futureList.get(j));
                    futureList.set(j, tmp);
                }
            }
        }
        //对过时的天数排序
        for (int i = 0; i < passedSize - 1; i++) {
            for (int j = i + 1; j < passedSize; j++) {
                DateCardItem cardI = passedList.get(i);
                DateCardItem cardJ = passedList.get(j);
                if (cardI.getDays() > cardJ.getDays()) {
                    tmp = passedList.get(i);
                    passedList.set(i, passedList.get(j));
                    passedList.set(j, tmp);
                }
            }
        }

        // The caller's list is cleared and refilled instead of replaced, so callers holding the
        // same list object see the new order. Appending passedList to futureList puts the future
        // group first.
        list.clear();
        futureList.addAll(passedList);
        list.addAll(futureList);
    }

    /**
     * The day count is computed against the current time, so the same id can give a different
     * count on a later day.
     */
    public DateCardItem getDateCardById(int id) throws SQLException {
        DateContentModel model = DateContentModel.getModelById(appContext, id);
        return dateContentToDateCard(model);
    }

    /**
     * Shows the rolled-forward occurrence instead of the stored due date and passes the end date
     * through unchanged. FormatHelper chooses the wording from the two out-of-date flags.
     */
    public String getDueDateStringByCard(DateCardItem dateCard) {
        Date dueDate = dateCard.getDueDate();
        boolean isLunar = dateCard.isLunarCalendar();
        int repeatType = dateCard.getRepeatType();
        Calendar dateToShow = getRepeatedDueDate(dueDate, repeatType, isLunar);

        boolean isOutOfDate = dateCard.getIsOutOfDate();
        Date endDate = dateCard.getEndDate();
        return FormatHelper.getDateCardDueDateText(dateToShow.getTime(), endDate, isOutOfDate, dateCard.getIsOutOfEndDate(), dateCard.isLunarCalendar(), appContext);
    }

    /**
     * Uses the same roll-forward step as getDueDateStringByCard and differs only in the
     * FormatHelper method that formats the result.
     */
    public String getDueDateShortStringByCard(DateCardItem dateCardItem) {
        Date dueDate = dateCardItem.getDueDate();
        Date endDate = dateCardItem.getEndDate();
        int repeatType = dateCardItem.getRepeatType();
        boolean isOutOfDate = dateCardItem.isOutOfDate();
        boolean isOutOfEndDate = dateCardItem.getIsOutOfEndDate();
        boolean isLunar = dateCardItem.isLunarCalendar();

        Calendar dateToShow = getRepeatedDueDate(dueDate, repeatType, isLunar);

        return FormatHelper.getDateCardShortDueDateText(dateToShow.getTime(), endDate, isOutOfDate,isOutOfEndDate, isLunar, appContext);
    }

    public String getTitleStringByCard(DateCardItem dateCardItem) {
        return FormatHelper.getDateCardTitle(dateCardItem, appContext);
    }

    /**
     * Maps one stored event to a card, or returns null for a null model. days starts as the signed
     * offset from today to the rolled-forward due date, and a negative offset marks the card out
     * of date. Example: an offset of -5 gives days 5 with isOutOfDate true, while +3 gives days 3
     * and not out of date.
     */
    public DateCardItem dateContentToDateCard(DateContentModel model) {
        DateCardItem cardItem;
        if (model == null) {
            cardItem = null;
        } else {
            cardItem = new DateCardItem();
            Calendar dueDate = Calendar.getInstance();
            int days;
            boolean isOutOfDate = false;
            Calendar todayDate = Calendar.getInstance();
            // dueDate starts from the stored date and is replaced by the next occurrence for
            // repeating events before the offset is taken.
            dueDate.setTime(model.getDueDate());
            boolean isLunar = model.isLunarCalendar();
            dueDate = getRepeatedDueDate(dueDate, model.getRepeatType(), isLunar);
            // The cast to int truncates the long offset; day counts are expected to stay well
            // inside the int range.
            days = (int) DateHelper.getDateOffset(dueDate, todayDate);
            if (days < 0) {
                isOutOfDate = true;
            }

            boolean isOutOfEndDate = false;
            // Both the flag and a non-null date are required. A flag without a date leaves
            // isOutOfEndDate false and keeps the count relative to today.
            if (model.isHasEndDate() && model.getEndDate() != null) {
                Calendar endDate = Calendar.getInstance();
                endDate.setTime(model.getEndDate());
                int daysToEndDate = (int) DateHelper.getDateOffset(endDate, todayDate);
                if (daysToEndDate < 0) {
                    isOutOfEndDate = true;
                    // Once the end date is behind today, the count becomes the span between the
                    // rolled due date and the end date, so it stops changing from day to day.
                    // isOutOfDate still reflects the due date alone.
                    days = (int) DateHelper.getDateOffset(dueDate, endDate);
                }
            }

            cardItem.setOutOfDate(isOutOfDate);
            cardItem.setIsOutOfEndDate(isOutOfEndDate);
            // The card keeps the stored due date, not the rolled one. The display methods run
            // getRepeatedDueDate on it again when formatting.
            cardItem.setDueDate(model.getDueDate());
            cardItem.setEndDate(model.getEndDate());
            // Math.abs stores days as a magnitude, and only isOutOfDate carries the direction.
            cardItem.setDays(Math.abs(days));
            cardItem.setTitle(model.getName());
            cardItem.setId(model.getEventId());
            cardItem.setLunarCalendar(model.isLunarCalendar());
            cardItem.setCategoryId(model.getCategoryId());
            cardItem.setOnTop(model.isAlwaysOnTop());
            cardItem.setHasEndDate(model.isHasEndDate());
            cardItem.setRepeatType(model.getRepeatType());
        }
        return cardItem;
    }

    /**
     * Overload that wraps the Date in a Calendar using the default time zone and locale, then
     * delegates.
     */
    public Calendar getRepeatedDueDate (Date dueDate, int repeatType, boolean isLunar){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dueDate);
        return getRepeatedDueDate(calendar, repeatType, isLunar);
    }

    /**
     * Returns the next occurrence on or after today for repeat types 1, 2 and 3 (weekly, monthly,
     * yearly). For any other type it returns a clone of the input unchanged. Lunar dates with type
     * 2 or 3 step by lunar months or years and come back as the solar equivalent, while a lunar
     * date with type 1 uses the solar weekly rule. The solar path works on a clone, so the passed
     * Calendar is not changed there.
     */
    public Calendar getRepeatedDueDate(Calendar dueDate, int repeatType, boolean isLunar) {
        Calendar todayDate = Calendar.getInstance();
        Calendar result = (Calendar) dueDate.clone();
        // lunar dates repeat monthly and yearly by the lunar calendar
        if (isLunar) {
            LunarCalendar lunarCalendar = new LunarCalendar(dueDate);
            // Steps one lunar month at a time until the solar equivalent is not before today. A
            // date already today or later is returned as its solar date without stepping.
            if (repeatType == 2) {
                while (DateHelper.getDateOffset(lunarCalendar.getSolarCalendar(), todayDate) < 0) {
                    lunarCalendar.addOneMonth();
                }
                result = lunarCalendar.getSolarCalendar();
                return result;
            } else if (repeatType == 3) {
                // Same loop as the monthly case, stepping by whole lunar years.
                while (DateHelper.getDateOffset(lunarCalendar.getSolarCalendar(), todayDate) < 0) {
                    lunarCalendar.addOneYear();
                }
                result = lunarCalendar.getSolarCalendar();
                return result;
            }
        }
        // field stays -1 for any repeat type other than 1, 2 or 3, which skips both branches below
        // and returns the clone as is.
        int field = -1;
        if (repeatType == 1) {
            field = Calendar.WEEK_OF_YEAR;
        } else if (repeatType == 2)
            field = Calendar.MONTH;
        else if (repeatType == 3)
            field = Calendar.YEAR;

        //过去的按重复后计算
        if (field != -1 && DateHelper.getDateOffset(result, todayDate) < 0 && field == Calendar.WEEK_OF_YEAR) {
            int day = result.get(Calendar.DAY_OF_WEEK);
            // The fresh Calendar carries today's time of day, so the original time of day of a
            // weekly date is dropped here.
            result = Calendar.getInstance();
            result.set(Calendar.DAY_OF_WEEK, day);
            if (DateHelper.getDateOffset(result, todayDate) < 0)
                result.add(Calendar.DAY_OF_YEAR, 7);
        } else {
            // Monthly and yearly dates before today step forward one unit at a time until they are
            // not. Dates already today or later skip the loop and keep their stored value.
            while (field != -1 && DateHelper.getDateOffset(result, todayDate) < 0) {
                if (field == Calendar.WEEK_OF_YEAR)
                    result.add(Calendar.DAY_OF_YEAR, 7);
                else {
                    // Example of the clamp below: a due date on the 31st stepped into April
                    // becomes April 30. Stepping on into May gives the 31st again, because the
                    // clamp reads the day from the original dueDate rather than from result.
                    result.add(field, 1);
                    // keeps the due date's day of the month where the month has it
                    result.set(Calendar.DAY_OF_MONTH, Math.min(dueDate.get(Calendar.DAY_OF_MONTH), result.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
            }
        }
        return result;
    }

    /**
     * List overload that returns null, not an empty list, for null or empty input, and keeps the
     * input order.
     */
    public List<DateCardItem> dateContentToDateCard(List<DateContentModel> models) {
        List<DateCardItem> results;
        if (models == null || models.size() == 0) {
            results = null;
        } else {
            results = new ArrayList<DateCardItem>();
            for (DateContentModel model : models) {
                results.add(dateContentToDateCard(model));
            }
        }
        return results;
    }

    /**
     * Returns null when getModelByCatId yields null or an empty list, because the list overload
     * maps both to null. applyDisplayOrder accepts null, but callers must check for it.
     */
    public List<DateCardItem> getDateCardsByCategory(int category) throws SQLException {
        List<DateContentModel> models = DateContentModel.getModelByCatId(appContext, category);
        List<DateCardItem> result = dateContentToDateCard(models);
        applyDisplayOrder(result);
        return result;
    }

    public int getDateContentNumByCategoryId(int id) throws SQLException {
        return DateContentModel.getNumByCatId(appContext, id);
    }

    public DateContentModel getDateContentById(int id) throws SQLException {
        return DateContentModel.getModelById(appContext, id);
    }

    public List<DateContentModel> getDateContentsByCategory(int categoryId) throws SQLException {
        return DateContentModel.getModelByCatId(appContext, categoryId);
    }

    /**
     * Deletes the image row stored under the same id before the event row, and returns the count
     * reported for the event delete. The image file on disk is left alone here, while
     * deleteBackGroundImage also removes the file.
     */
    public int deleteDateContentById(int id) throws SQLException {
        BackgroundImageModel.deleteModelById(appContext, id);
        return DateContentModel.deleteModelById(appContext, id);
    }

    public List<DateContentModel> getAllDateContent() {
        return DateContentModel.getAll(appContext);
    }

    /**
     * Static so that loadBackupFile, which has no presenter instance, can clear all events before
     * a restore.
     */
    public static void deleteAllDateContent(Context context) throws SQLException {
        DateContentModel.deleteAllModels(context);
    }

    public static void deleteAllImage(Context context) throws SQLException {
        BackgroundImageModel.deleteAll(context);
    }

    /**
     * Removes user-created categories, then resets the category index through resetIndex.
     * loadBackupFile calls this just before it re-adds the backed-up categories.
     */
    public static void deleteAllCustomCate(Context context) throws SQLException {
        DateCateModel.deleteAllCustom(context);
        DateCateModel.resetIndex(context);
    }

    /**
     * Keeps a single on-top event: when the saved model is flagged, each currently flagged event
     * has its flag cleared and is written back before the new model is added.
     */
    public void saveDateContent(DateContentModel model) throws SQLException {
        if (model.isAlwaysOnTop()) {
            List<DateContentModel> topModels = DateContentModel.getTopModels(appContext);
            if (topModels != null) {
                for (int i = 0; i < topModels.size(); i++) {
                    topModels.get(i).setAlwaysOnTop(false);
                    DateContentModel.add(appContext, topModels.get(i));
                }
            }
        }
        DateContentModel.add(appContext, model);
    }

    /**
     * Static twin of the instance saveDateContent for callers that hold only a Context.
     * loadBackupFile calls it once per restored event, so when several restored events are
     * flagged, the one saved last keeps the flag.
     */
    public static void saveDateContent(Context context, DateContentModel model) throws SQLException {
        if (model.isAlwaysOnTop()) {
            List<DateContentModel> topModels = DateContentModel.getTopModels(context);
            if (topModels != null) {
                for (int i = 0; i < topModels.size(); i++) {
                    topModels.get(i).setAlwaysOnTop(false);
                    DateContentModel.add(context, topModels.get(i));
                }
            }
        }
        DateContentModel.add(context, model);
    }

    public List<DateCateModel> getAllDateCategory() {
        return DateCateModel.getAll(appContext);
    }

    /**
     * Returns names in getAll order. Ids 1 to 4 take their names from the localized category_name
     * array at index id minus 1, and other ids keep their stored name. Example: id 3 reads array
     * index 2.
     */
    public List<String> getAllDateCategoryString() {
        String catName;
        List<String> result = new ArrayList<>();
        List<DateCateModel> models = DateCateModel.getAll(appContext);
        for (DateCateModel model : models) {
            catName = model.getCatName();
            switch (model.getCategoryId()) {
                case 1:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[0];
                    break;
                case 2:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[1];
                    break;
                case 3:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[2];
                    break;
                case 4:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[3];
                    break;
            }
            result.add(catName);
        }
        return result;
    }

    /**
     * Returns ids in the same order as getAllDateCategoryString, so index i in both lists
     * describes the same category.
     */
    public List<Integer> getAllDateCategoryId() {
        List<Integer> result = new ArrayList<>();
        List<DateCateModel> models = DateCateModel.getAll(appContext);
        for (DateCateModel model : models) {
            result.add(model.getCategoryId());
        }
        return result;
    }

    /**
     * Writes every item as a category. Items without a positive id get fresh ids above the largest
     * id present, with 4 as the floor so the built-in ids 1 to 4 are not handed out. Example: ids
     * 2, 7, 0 and -1 give maxId 7, so the last two items get 8 and 9.
     */
    public void saveCategorys(List<CategoryItem> categoryItems) {
        int id;
        int maxId = 4;
        for (CategoryItem item : categoryItems) {
            if (maxId < item.getId()) {
                maxId = item.getId();
            }
        }
        for (CategoryItem item : categoryItems) {
            id = item.getId();
            if (id <= 0 || id == -1) {
                id = maxId + 1;
                maxId++;
            }
            // Both dates are stamped with the current time on every write, including writes for
            // categories that already existed.
            DateCateModel model = new DateCateModel(id, item.getName(), new Date(), new Date());
            DateCateModel.add(model, appContext);
        }
    }

    public boolean isCategoryExist(int categoryId) throws SQLException {
        return DateCateModel.isModelExist(appContext, categoryId);
    }

    public DateCateModel getDateCategoryById(int id) throws SQLException {
        return DateCateModel.getModelById(appContext, id);
    }

    // built-in categories take their localized names by id
    public String getCategoryNameById(int id) throws SQLException {
        // Returns null for an unknown id. Otherwise it returns the stored name, replaced by the
        // localized built-in name for ids 1 to 4.
        String catName = null;
        DateCateModel model = DateCateModel.getModelById(appContext, id);
        if (model != null) {
            catName = model.getCatName();
            switch (model.getCategoryId()) {
                case 1:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[0];
                    break;
                case 2:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[1];
                    break;
                case 3:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[2];
                    break;
                case 4:
                    catName = appContext.getResources().getStringArray(R.array.category_name)[3];
                    break;
            }
        }
        if (model == null) {
            catName = null;
        }
        return catName;
    }

    public int getCategoryIdByName(String name) throws SQLException {
        return DateCateModel.getModelByName(appContext, name).getCategoryId();
    }

    /**
     * Builds one drawer entry per category, with an icon and an event count. Ids 1 to 4 get fixed
     * icons and localized names, and other ids get a generic icon and their stored name. A failed
     * count query is logged and shown as zero, so the entry is still listed.
     */
    public List<CategoryItem> getCategoryItems() {
        List<CategoryItem> results = new ArrayList<CategoryItem>();
        String catName;
        int iconId;
        int num;
        List<DateCateModel> categorys = DateCateModel.getAll(appContext);
        for (DateCateModel model : categorys) {
            catName = model.getCatName();
            switch (model.getCategoryId()) {
                case 1:
                    iconId = R.mipmap.ic_drawer_all;
                    catName = appContext.getResources().getStringArray(R.array.category_name)[0];
                    break;
                case 2:
                    iconId = R.mipmap.ic_drawer_life;
                    catName = appContext.getResources().getStringArray(R.array.category_name)[1];
                    break;
                case 3:
                    iconId = R.mipmap.ic_drawer_work;
                    catName = appContext.getResources().getStringArray(R.array.category_name)[2];
                    break;
                case 4:
                    iconId = R.mipmap.ic_drawer_mem;
                    catName = appContext.getResources().getStringArray(R.array.category_name)[3];
                    break;
                default:
                    iconId = R.mipmap.ic_drawer_new;
            }
            // The count comes from a separate query for each category, so the number of database
            // calls grows with the number of categories.
            try {
                num = getDateContentNumByCategoryId(model.getCategoryId());
            } catch (SQLException e) {
                num = 0;
                e.printStackTrace();
            }
            results.add(new CategoryItem(model.getCategoryId(), catName, iconId, num));
        }
        return results;
    }

    /**
     * Same mapping as getCategoryItems but without category 1. Because id 1 is filtered out first,
     * the switch has no case for it.
     */
    public List<CategoryItem> getCheckableCategoryItems() {
        List<CategoryItem> results = new ArrayList<CategoryItem>();
        String catName;
        int iconId;
        int num;
        List<DateCateModel> categorys = DateCateModel.getAll(appContext);
        for (DateCateModel model : categorys) {
            if (model.getCategoryId() != 1) {
                catName = model.getCatName();
                switch (model.getCategoryId()) {
                    case 2:
                        iconId = R.mipmap.ic_drawer_life;
                        catName = appContext.getResources().getStringArray(R.array.category_name)[1];
                        break;
                    case 3:
                        iconId = R.mipmap.ic_drawer_work;
                        catName = appContext.getResources().getStringArray(R.array.category_name)[2];
                        break;
                    case 4:
                        iconId = R.mipmap.ic_drawer_mem;
                        catName = appContext.getResources().getStringArray(R.array.category_name)[3];
                        break;
                    default:
                        iconId = R.mipmap.ic_drawer_new;
                }
                try {
                    num = getDateContentNumByCategoryId(model.getCategoryId());
                } catch (SQLException e) {
                    e.printStackTrace();
                    num = 0;
                }
                results.add(new CategoryItem(model.getCategoryId(), catName, iconId, num));
            }
        }
        return results;
    }

    public int deleteCategoryById(int id) throws SQLException {
        return DateCateModel.deleteModelById(appContext, id);
    }

    public void saveBackGroundImage(BackgroundImageModel model) {
        BackgroundImageModel.add(appContext, model);
    }

    /**
     * A null path is looked up from the stored image row, so a caller can delete by id alone. If
     * no row exists, path stays null when it is handed to IOHelper.deleteByPath. The file is
     * removed before its row.
     */
    public void deleteBackGroundImage(int id, String path) throws SQLException {
        if (path == null) {
            BackgroundImageModel model = getBackGroundImage(id);
            if (model != null) path = model.getPath();
        }
        IOHelper.deleteByPath(path);
        BackgroundImageModel.deleteModelById(appContext, id);
    }

    public boolean isBackGroundImageExist(int id) throws SQLException {
        return BackgroundImageModel.isModelExist(appContext, id);
    }

    public BackgroundImageModel getBackGroundImage(int id) throws SQLException {
        return BackgroundImageModel.getModelById(appContext, id);
    }

    /**
     * Updates each single-event widget that shows this event, then every list widget. The widget
     * preference file maps widget id strings to event ids, so entries are matched on their value
     * and the key is parsed back to an int widget id.
     */
    public void refreshWidgetById(int id) {
        SharedPreferences sharedPreferences = SingleEventWidget.getSharedPreference(appContext);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);

        Map.Entry pair;
        int widgetId;
        Iterator iter = sharedPreferences.getAll().entrySet().iterator();
        while (iter.hasNext()) {
            pair = (Map.Entry) iter.next();
			// The cast unboxes the value as an Integer, so every entry in that preference file
			// must hold an int, or a ClassCastException is thrown.
			if (id == ((int) pair.getValue())) {
                widgetId = Integer.parseInt((String) pair.getKey());
                SingleEventWidget.updateAppWidget(appContext, appWidgetManager, widgetId);
            }
        }

        refreshListWidgets();
	}

    /**
     * Asks every list widget to reload its card_list collection, which makes the platform call its
     * data factory again. The widgets' other views are not redrawn here.
     */
    public void refreshListWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName listWidget = new ComponentName(appContext, ListEventWidget.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(listWidget);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.card_list);
    }

    /**
     * Refreshes all four widget kinds. List widgets get both a collection reload and a full
     * update, while small, middle and big single-event widgets are each drawn through
     * SingleEventWidget.updateAppWidget.
     */
    public void refreshAllWidgets() {
        ComponentName listWidget = new ComponentName(appContext, ListEventWidget.class);
        ComponentName singleWidgetSmall = new ComponentName(appContext, SingleEventSmallWidget.class);
        ComponentName singleWidgetMiddle = new ComponentName(appContext, SingleEventMiddleWidget.class);
        ComponentName singleWidgetBig = new ComponentName(appContext, SingleEventBigWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        int[] listWidgetIds = appWidgetManager.getAppWidgetIds(listWidget);
        int[] singleWidgetSmallIds = appWidgetManager.getAppWidgetIds(singleWidgetSmall);
        int[] singleWidgetMiddleIds = appWidgetManager.getAppWidgetIds(singleWidgetMiddle);
        int[] singleWidgetBigIds = appWidgetManager.getAppWidgetIds(singleWidgetBig);

        appWidgetManager.notifyAppWidgetViewDataChanged(listWidgetIds, R.id.card_list);

        for (int i = 0; i < listWidgetIds.length; i++) {
            ListEventWidget.updateAppWidget(appContext, appWidgetManager, listWidgetIds[i]);
        }
        for (int i = 0; i < singleWidgetSmallIds.length; i++) {
            SingleEventWidget.updateAppWidget(appContext, appWidgetManager, singleWidgetSmallIds[i]);
        }
        for (int i = 0; i < singleWidgetMiddleIds.length; i++) {
            SingleEventWidget.updateAppWidget(appContext, appWidgetManager, singleWidgetMiddleIds[i]);
        }
        for (int i = 0; i < singleWidgetBigIds.length; i++) {
            SingleEventWidget.updateAppWidget(appContext, appWidgetManager, singleWidgetBigIds[i]);
        }
    }

    /**
     * Queues a form POST that registers this device. Both listeners are empty, so neither success
     * nor failure is reported anywhere.
     */
    public static void postPhoneInfo(final Context context) {
        RequestQueue requestQueue = VolleyRequest.getInstance(context).getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://push.service.example/app/idays_android/device_token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                int versionCode = 27;
                Map<String, String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("version", String.valueOf(versionCode));
                params.put("vendor", String.valueOf(1));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        requestQueue.add(sr);
    }

    /**
     * Fetches version info for the device's country and compares it with version 27. A newer
     * version opens a dialog unless that exact version was ignored earlier. isMustShow forces the
     * dialog even for an ignored version and also turns on toasts for "already updated" and for
     * request errors. context must be able to host an AlertDialog, because the response builds one
     * with it.
     */
    public static void getUpdateInfo(final Context context, final boolean isMustShow) {
        RequestQueue requestQueue = VolleyRequest.getInstance(context.getApplicationContext())
                .getRequestQueue();
        String api;
        // The endpoint is picked by locale country, not language: TW and HK share one, US and GB
        // share one, and unlisted countries fall back to the CN endpoint.
        String local = context.getResources().getConfiguration().locale.getCountry();
        switch (local) {
            case "CN":
                api = "https://cdn.service.example/app/idays_android/version?lang=zh_hans";
                break;
            case "TW":
            case "HK":
                api = "https://cdn.service.example/app/idays_android/version?lang=zh_hant";
                break;
            case "US":
            case "GB":
                api = "https://cdn.service.example/app/idays_android/version?lang=en";
                break;
            case "JP":
                api = "https://cdn.service.example/app/idays_android/version?lang=jp";
                break;
            default:
                api = "https://cdn.service.example/app/idays_android/version?lang=zh_hans";
                break;
        }
        // addParams appends with "&", so every base URL above must already contain a query string.
        api = addParams(api, context);
        JsonObjectRequest request = new JsonObjectRequest(api,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Gson fills UpdateInfoModel from the response text. A missing version
                        // field is read as 0, which is below 27 and shows no dialog.
                        Gson gson = new Gson();
                        final UpdateInfoModel result = gson.fromJson(response.toString(),
                                new TypeToken<UpdateInfoModel>() {
                                }.getType());
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // PreferenceIgnoreVersion holds the version chosen with the Ignore button,
                        // and defaults to 0 when the button was never used.
                        int ignoredVersion = preferences.getInt("PreferenceIgnoreVersion", 0);
                        int currentVersion = 27;
                        // Example: server version 28 with ignored version 28 shows nothing on a
                        // background check but opens the dialog when isMustShow is true. Server
                        // version 27 never opens it and only toasts already_updated when
                        // isMustShow is true.
                        if (result.getVersion() > currentVersion
                                &&
                                (ignoredVersion != result.getVersion() || isMustShow)) {
                            new AlertDialog.Builder(context)
                                    .setTitle(result.getTitle())
                                    .setMessage(result.getDesc())
                                    .setPositiveButton(result.getConfirm(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The confirm button opens the server-supplied URL
                                            // with ACTION_VIEW, so an app able to handle that URL
                                            // must be installed.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl()));
                                            context.startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.cancel), null)
                                    .setNeutralButton(context.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // Storing the offered version suppresses only that
                                            // version, so a later, higher version is offered
                                            // again.
                                            editor.putInt("PreferenceIgnoreVersion", result.getVersion());
                                            editor.apply();
                                        }
                                    })
                                    .show();
                        } else if (isMustShow) {
                            Toast.makeText(context, R.string.already_updated, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isMustShow) {
                            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Caching is turned off so each check reads fresh version info instead of a stored
        // response.
        request.setShouldCache(false);
        requestQueue.add(request);

    }

    /**
     * Returns the URL for the caller to load. It uses the same country mapping as getUpdateInfo,
     * except that unlisted countries fall back to the en endpoint.
     */
    public static String getHistoryUrl(Context context) {
        String api;
        String local = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        switch (local) {
            case "CN":
                api = "https://history.service.example/app/idays/on_this_day?lang=zh_hans";
                break;
            case "TW":
            case "HK":
                api = "https://history.service.example/app/idays/on_this_day?lang=zh_hant";
                break;
            case "US":
            case "GB":
                api = "https://history.service.example/app/idays/on_this_day?lang=en";
                break;
            case "JP":
                api = "https://history.service.example/app/idays/on_this_day?lang=jp";
                break;
            default:
                api = "https://history.service.example/app/idays/on_this_day?lang=en";
                break;
        }
        return addParams(api, context);
    }

    /**
     * Same country mapping and en fallback as getHistoryUrl, applied to the ad endpoint.
     */
    public static String getAdUrl(Context context) {
        String api;
        String local = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        switch (local) {
            case "CN":
                api = "https://cdn.service.example/app/idays_android/app_ad/v2?lang=zh_hans";
                break;
            case "TW":
            case "HK":
                api = "https://cdn.service.example/app/idays_android/app_ad/v2?lang=zh_hant";
                break;
            case "US":
            case "GB":
                api = "https://cdn.service.example/app/idays_android/app_ad/v2?lang=en";
                break;
            case "JP":
                api = "https://cdn.service.example/app/idays_android/app_ad/v2?lang=jp";
                break;
            default:
                api = "https://cdn.service.example/app/idays_android/app_ad/v2?lang=en";
                break;
        }
        return addParams(api, context);
    }

    /**
     * Same country mapping and en fallback as getHistoryUrl. requestHonoredInfos uses the result
     * as its cache key.
     */
    public static String getHonoredUrl(Context context) {
        String api;
        String local = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        switch (local) {
            case "CN":
                api = "https://cdn.service.example/app/idays_android/honored?lang=zh_hans";
                break;
            case "TW":
            case "HK":
                api = "https://cdn.service.example/app/idays_android/honored?lang=zh_hant";
                break;
            case "US":
            case "GB":
                api = "https://cdn.service.example/app/idays_android/honored?lang=en";
                break;
            case "JP":
                api = "https://cdn.service.example/app/idays_android/honored?lang=jp";
                break;
            default:
                api = "https://cdn.service.example/app/idays_android/honored?lang=en";
                break;
        }
        return addParams(api, context);
    }

    /**
     * Builds the base URL first and appends the lang parameter separately. Unlisted countries
     * default to zh_hans here, unlike the history, ad and honored URLs.
     */
    public static String getFeedBackUrl(Context context) {
        String localString, api;
        api = "https://feedback.service.example/app/idays_android/feedback?style=white";
        String local = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        switch (local) {
            case "CN":
                localString = "&lang=zh_hans";
                break;
            case "TW":
            case "HK":
                localString = "&lang=zh_hant";
                break;
            case "US":
            case "GB":
                localString = "&lang=en";
                break;
            case "JP":
                localString = "&lang=jp";
                break;
            default:
                localString = "&lang=zh_hans";
                break;
        }
        api += localString;
        return addParams(api, context);
    }

    /**
     * 所有http需要加上的参数。
     */
    public static String addParams(String url, Context context) {
        // Appends the channel from CommonFeilds as vendor and 27 as app_ver. Callers must pass a
        // URL that already has a query string, because both parameters start with "&".
        String channel = CommonFeilds.getChannel(context);
        url += "&vendor=" + channel + "&app_ver=27";
        return url;
    }

    /**
     * Posts any cached honored info to EventBus at once, then starts a network request through
     * NetController. The cache is read under the full honored URL, so each locale has its own
     * entry. Unparseable cached JSON is skipped and only the network request is made.
     */
    public static void requestHonoredInfos(Context context) {
        String url = getHonoredUrl(context);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String cache = sharedPreferences.getString(url, null);
        if (cache != null) {
            HonoredModel honoredModel = null;
            try {
                honoredModel = JSON.parseObject(cache, HonoredModel.class);
            } catch (JSONException e) {
            }
            if (honoredModel != null) {
                EventBus.getDefault().post(new EventBusMessageHonored(honoredModel));
            }
        }

        NetController.getInstance(context).requestHonoredInfo();
    }

    /**
     * True when today falls on a later calendar day than the stored open time, compared by year
     * and then by day of year. With nothing stored, the default 0 lies decades back, so this
     * returns true. A stored time later than today returns false.
     */
    public static boolean isHaveHistoryBadge(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long oldTime = preferences.getLong("PREFERENCE_LAST_OPEN_HIS_DATE", 0L);
        Calendar oldCalendar = Calendar.getInstance();
        Calendar newCalendar = Calendar.getInstance();
        oldCalendar.setTimeInMillis(oldTime);
        if (newCalendar.get(Calendar.YEAR) > oldCalendar.get(Calendar.YEAR)
                || (newCalendar.get(Calendar.YEAR) == oldCalendar.get(Calendar.YEAR)
                && newCalendar.get(Calendar.DAY_OF_YEAR) > oldCalendar.get(Calendar.DAY_OF_YEAR))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes epoch milliseconds. isHaveHistoryBadge compares the value by calendar day only, so
     * several opens on one day behave like one.
     */
    public static void setHistoryOpenTime(Context context, long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("PREFERENCE_LAST_OPEN_HIS_DATE", time);
        editor.apply();
    }

    /**
     * The first entry is the "backup now" action, with no path and type 1. It is followed by the
     * files in the public DaysMatter folder that end with the backup suffix, newest first. A
     * folder that is missing or cannot be listed gives only the first entry, because listFiles
     * returns null.
     */
    public static List<BackupListItem> getBackupList(Context context) {
        List<BackupListItem> result = new ArrayList<>();
        result.add(new BackupListItem(context.getString(R.string.backup_now), null, 1));
        File directory = Environment.getExternalStoragePublicDirectory("DaysMatter");
        File[] files = directory.listFiles();
        if (files != null && files.length != 0) {
            // A larger lastModified sorts earlier, which puts the newest backup directly after the
            // "backup now" entry.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {

                    if (((File) o1).lastModified() - ((File) o2).lastModified() > 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

            });
            for (File file : files) {
                if (file.getName().endsWith(CommonFeilds.BACKUP_FILE_SUFFIX)) {
                    BackupListItem item = new BackupListItem(file.getName(), file.getPath());
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Writes a timestamped backup and, if that succeeds, offers to share it, open its folder, or
     * close the dialog. No dialog appears when there are no events, because createBackupFile then
     * returns null. A failed write shows a toast from writeBackupFile instead.
     */
    public static void doBackup(final Context context) {
        final File dirFile = Environment.getExternalStoragePublicDirectory("DaysMatter");
        // mkdirs creates the folder on first use, and its result is not checked; a folder that
        // cannot be created surfaces later as a write failure.
        dirFile.mkdirs();
        final File backupFile = createBackupFile(context, dirFile);
        if (backupFile != null) {
            String title = MessageFormat.format(context.getString(R.string.share_bak_file_alert_title), backupFile.getPath());
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(context.getString(R.string.share_bak_file_alert_text))
                    .setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareHelper.shareFile(context,
                                    MessageFormat.format(context.getString(R.string.backup_mail_title), backupFile.getName()),
                                    context.getString(R.string.share_backup_text),
                                    context.getString(R.string.share_bak_file_title),
                                    backupFile);
                        }
                    })
                    .setNeutralButton(context.getString(R.string.check_file), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareHelper.openAssignFolder(context, dirFile);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Non-interactive variant that returns the written file or null. It still shows the saved or
     * failed toast, because createBackupFile passes isShowToast as true.
     */
    public static File backUpData(Context context) {
        File dirFile = Environment.getExternalStoragePublicDirectory("DaysMatter");
        dirFile.mkdirs();
        return createBackupFile(context, dirFile);
    }

    /**
     * Names the file after the current local time to the second plus the backup suffix, so two
     * backups in the same second share one name.
     */
    private static File createBackupFile(Context context, File dirFile) {
        String nowString = DateFormat.format("yyyy_MM_dd_HHmmss", Calendar.getInstance().getTime()).toString();
        String name = nowString + CommonFeilds.BACKUP_FILE_SUFFIX;
        return writeBackupFile(context, dirFile, name, true);
    }

    /**
     * Serializes all events and custom categories to JSON with Gson, together with a timestamp and
     * version 27. It encrypts the JSON with the backup key, writes it to dirFile/name, and returns
     * the file. It returns null without writing when context is null or there are no events. A
     * failure to load custom categories is logged, and the backup goes ahead with a null category
     * list.
     */
    private static File writeBackupFile(Context context, File dirFile, String name, boolean isShowToast) {
        File backupFile;
        if (context == null) {
            backupFile = null;
        } else {
            List<DateContentModel> contentList = DateContentModel.getAll(context);
            List<DateCateModel> cateList = null;
            try {
                cateList = DateCateModel.getAllCustom(context);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            BackUpModel backUpModel = new BackUpModel(System.currentTimeMillis(),
                    27, contentList, cateList);
            //如果只有新建分类而没有事件，也不会备份
            if (contentList != null && contentList.size() > 0) {
                Gson gson = new Gson();
                String jsonString = gson.toJson(backUpModel);
                backupFile = new File(dirFile, name);
                try {
                    String encryptingCode = EncryptHelper.encrypt(CommonFeilds.BACKUP_ENCRYPT_KEY, jsonString);
                    // createNewFile leaves an existing file in place and FileOutputStream then
                    // truncates it, so a fixed name such as the auto backup's is overwritten on
                    // each run.
                    backupFile.createNewFile();
                    // OutputStreamWriter uses the platform default charset, the same one that
                    // FileReader in loadBackupFile uses when reading.
                    try (FileOutputStream fOut = new FileOutputStream(backupFile);
                         OutputStreamWriter myOutWriter =
                                 new OutputStreamWriter(fOut)) {
                        myOutWriter.append(encryptingCode);

                        myOutWriter.close();

                        fOut.flush();
                        fOut.close();
                    }

                    if (isShowToast)
                        Toast.makeText(context, context.getString(R.string.saved_to) + backupFile.getPath(), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    backupFile = null;
                    if (isShowToast)
                        Toast.makeText(context, R.string.saved_failed, Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    backupFile = null;
                    e.printStackTrace();
                }
            } else {
                backupFile = null;
            }
        }
        return backupFile;
    }

    /**
     * Writes the fixed-name auto backup when no earlier run was recorded or at least 7 whole days
     * have passed. The time is recorded only after a successful write, so a failure or an empty
     * database retries on the next call. Example: 6.9 days since the last run gives an offset of 6
     * by integer division, so no backup is written.
     */
    public static void autoBackUpData(Context context) {
        long lastBakTime = SharedPreferenceHelper.getLastAutoBackupTime(context);
        long current = System.currentTimeMillis();
        long offset = (current - lastBakTime) / (24 * 60 * 60 * 1000);
        //每7天备份一次
        if ((lastBakTime == 0 || offset >= 7)) {
            File dirFile = Environment.getExternalStoragePublicDirectory("DaysMatter");
            dirFile.mkdirs();
            String name = "auto_daysmatter_backup.dmabak";
            File backupFile = writeBackupFile(context, dirFile, name, false);
            if (backupFile != null)
                SharedPreferenceHelper.setLastAutoBackupTime(context, current);

        }
    }

    /**
     * Reads the file, decrypts and parses it, then asks for confirmation showing the backup time
     * and event count. Confirming replaces all events, then all custom categories, and finally
     * deletes all background images. Read, decrypt or parse failures that leave backUpModel null
     * show load_backup_failed. A parsed backup with a null event list shows nothing.
     */
    public static void loadBackupFile(final Context context, File file) {
        BackUpModel backUpModel = null;
        long backTime;
        final List<DateContentModel> finalContentList;
        final List<DateCateModel> finalCateList;
        StringBuilder text = new StringBuilder();
        String decryptingString;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped while reading, so the decrypt step receives the file
                    // content as one continuous string.
                    text.append(line);
                }
                br.close();
            }
        } catch (IOException e) {
            // an unreadable file is treated as an empty backup, which is reported below
        }
        Gson gson = new Gson();
        try {
            decryptingString = EncryptHelper.decrypt(CommonFeilds.BACKUP_ENCRYPT_KEY, text.toString());
            // Decrypt and parse errors are swallowed here, and the null check below turns them
            // into the failure toast.
            backUpModel = gson.fromJson(decryptingString, BackUpModel.class);
        } catch (Exception e) {
        }
        if (backUpModel != null) {
            backTime = backUpModel.getTimeStamp();
            List<DateContentModel> dataList = backUpModel.getDateContentList();
            List<DateCateModel> cateList = backUpModel.getDateCateModels();
            if (dataList != null) {
                // Copied into final locals so the confirm listener can reach them when it runs
                // later.
                finalContentList = dataList;
                finalCateList = cateList;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(backTime);
                String nowString = DateFormat.format("yyyy_MM_dd_HH:mm", calendar.getTime()).toString();
                String title = MessageFormat.format(context.getString(R.string.load_backup_title), nowString, dataList.size());
                new AlertDialog.Builder(context)
                        .setMessage(title)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Clears events before re-adding them, then replaces the
                                    // custom categories. An SQLException at any step is logged,
                                    // and the remaining steps are skipped, which can leave a
                                    // partial restore.
                                    deleteAllDateContent(context);
                                    for (DateContentModel dateContentModel : finalContentList) {
                                        saveDateContent(context, dateContentModel);
                                    }
                                    deleteAllCustomCate(context);
                                    if (finalCateList != null) {
                                        for (DateCateModel cateModel : finalCateList) {
                                            DateCateModel.add(cateModel, context);
                                        }
                                    }
                                    // Images are deleted instead of restored, because a backup
                                    // holds only events and categories.
                                    deleteAllImage(context);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        } else {
            Toast.makeText(context, R.string.load_backup_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
