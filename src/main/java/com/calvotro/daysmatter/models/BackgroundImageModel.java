/*
 * Stores one row per event in the dateImage table, keyed by event id, with an image path and a
 * style sheet held as raw bytes. The style sheet goes in through setStyleSheet, which writes an
 * EventStyleSheetModel into an Android Parcel and keeps the marshalled bytes. It comes back out
 * through getStyleSheet, which hands those bytes to an EventStyleSheetModel constructor. The
 * static methods all route through one ImageDao that is created lazily and kept in a static field.
 */
package com.calvotro.daysmatter.models;

import android.content.Context;
import android.os.Parcel;

import com.calvotro.daysmatter.dao.ImageDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/***
 * Save the image path for all the imageView of events.
 *
 */
@DatabaseTable(tableName = "dateImage")
public class BackgroundImageModel {
    /**
     * Built by getImageDao on first use and reused for every later call, whatever Context those
     * calls pass.
     */
    private static ImageDao mImageDao;
    /**
     * The event id is the primary key, so createOrUpdate in add replaces an event's existing row
     * rather than adding a second one.
     */
    @DatabaseField(id = true)
    private int eventId;
    @DatabaseField
    private String path;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] styleSheet;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Builds a new EventStyleSheetModel on each call, so edits to the returned object are kept
     * only if passed back through setStyleSheet.
     */
    public EventStyleSheetModel getStyleSheet() {
        return new EventStyleSheetModel(styleSheet);
    }

    public void setStyleSheet(EventStyleSheetModel styleSheet) {
        // The bytes are taken with marshall before recycle hands the parcel back to the pool.
        Parcel parcel = Parcel.obtain();
        styleSheet.writeToParcel(parcel, 0);
        this.styleSheet = parcel.marshall();
        parcel.recycle();
    }

    public BackgroundImageModel(){

    }

    /**
     * The style sheet is parcelled at once, so it must be non-null here.
     */
    public BackgroundImageModel(String path, int eventId,EventStyleSheetModel eventStyleSheetModel) {
        this.path = path;
        this.eventId = eventId;
        this.setStyleSheet(eventStyleSheetModel);
    }

    private static ImageDao getImageDao(Context context) {
        if (mImageDao == null) {
            mImageDao = new ImageDao(context);
        }
        return mImageDao;
    }

    public static void add(Context context, BackgroundImageModel imageModel) {
        getImageDao(context).createOrUpdate(imageModel);
    }

    public static int deleteModelById(Context context, int modelId) throws SQLException {
        return getImageDao(context).deleteById(modelId);
    }

    public static void deleteAll(Context context) throws SQLException {
        getImageDao(context).deleteAll();
    }

    public static BackgroundImageModel getModelById(Context context, int id) throws SQLException {
        return getImageDao(context).searchById(id);
    }

    public static boolean isModelExist(Context context, int eventId)throws SQLException{
        return getImageDao(context).idExists(eventId);
    }
}
