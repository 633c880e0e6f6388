/*
 * Parcelable record for one event card: title, day count, due date and optional end date,
 * category, repeat type and flags. writeToParcel and CREATOR.createFromParcel must stay in step,
 * because they write and read the same fields in the same order. The end date is written only when
 * hasEndDate is set, so the reader uses the flag it has just read to decide whether one more long
 * follows. The three constructors fill different subsets of the fields. None of them sets isOnTop,
 * hasEndDate or isOutOfEndDate; those come only from setters or from the parcel.
 */
package com.calvotro.daysmatter.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DateCardItem implements Parcelable {
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DATE = "date";
    private int id;
    private int days;
    private String title;
    private Date dueDate;
    private Date endDate;
    private int categoryId;
    private boolean isOutOfDate;
    private boolean isLunarCalendar;
    private boolean isOnTop;
    private boolean hasEndDate;
    private boolean isOutOfEndDate;
    private int repeatType;

    /**
     * Stores endDate but leaves hasEndDate false, so writeToParcel drops the end date unless
     * setHasEndDate(true) is also called.
     */
    public DateCardItem(int id, String title, int days, boolean isOutOfDate, Date
            dueDate, Date endDate) {
        this.id = id;
        this.title = title;
        this.days = days;
        this.isOutOfDate = isOutOfDate;
        this.dueDate = dueDate;
        this.endDate = endDate;
    }

    /**
     * Leaves endDate null and categoryId and repeatType at 0.
     */
    public DateCardItem(int id, String title, int days, boolean isOutOfDate, Date
            dueDate) {
        this.id = id;
        this.title = title;
        this.days = days;
        this.isOutOfDate = isOutOfDate;
        this.dueDate = dueDate;
    }

    public DateCardItem(int id, String title, int days, boolean isOutOfDate, Date
            dueDate, Date endDate, int catId, boolean lunarCalendar, int repeatType) {
        this.id = id;
        this.title = title;
        this.days = days;
        this.isOutOfDate = isOutOfDate;
        this.dueDate = dueDate;
        this.endDate = endDate;
        this.categoryId = catId;
        this.isLunarCalendar = lunarCalendar;
        this.repeatType = repeatType;
    }

    public DateCardItem() {

    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    /**
     * Reads the same field as isOutOfDate().
     */
    public boolean getIsOutOfDate() {
        return isOutOfDate;
    }

    public void setOutOfDate(boolean isOutOfDate) {
        this.isOutOfDate = isOutOfDate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int daysCount) {
        this.days = daysCount;
    }

    public boolean isLunarCalendar() {
        return isLunarCalendar;
    }

    public void setLunarCalendar(boolean lunarCalendar) {
        isLunarCalendar = lunarCalendar;
    }

    public boolean isOutOfDate() {
        return isOutOfDate;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getOnTop() {
        return isOnTop;
    }

    public void setOnTop(boolean onTop) {
        isOnTop = onTop;
    }

    public boolean getHasEndDate() {
        return hasEndDate;
    }

    public void setHasEndDate(boolean hasEndDate) {
        this.hasEndDate = hasEndDate;
    }

    public boolean getIsOutOfEndDate() {
        return isOutOfEndDate;
    }

    public void setIsOutOfEndDate(boolean isOutOfEndDate) {
        this.isOutOfEndDate = isOutOfEndDate;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    /**
     * Returning 0 declares that the parcelled content holds no special objects such as file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.days);
        dest.writeString(this.title);
        // Each boolean takes one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.isOutOfDate ? 1 : 0));
        dest.writeByte((byte) (this.isOutOfEndDate ? 1 : 0));
        // The due date goes in as epoch milliseconds, so dueDate must be non-null before
        // parcelling.
        dest.writeLong(this.dueDate.getTime());
        dest.writeInt(this.categoryId);
        dest.writeInt(this.repeatType);
        dest.writeByte((byte)(isLunarCalendar ? 1 : 0));
        dest.writeByte((byte)(this.isOnTop ? 1 : 0));
        dest.writeByte((byte)(this.hasEndDate ? 1 : 0));
        // Example: an item built with the six-argument constructor keeps hasEndDate false, so its
        // endDate is not written and reads back as null.
        if(this.hasEndDate){
            dest.writeLong(this.endDate.getTime());
        }
    }

    public static final Parcelable.Creator<DateCardItem> CREATOR = new Parcelable
            .Creator<DateCardItem>() {

        @Override
        public DateCardItem createFromParcel(Parcel source) {
            DateCardItem cardInfo = new DateCardItem();
            cardInfo.setId(source.readInt());
            cardInfo.setDays(source.readInt());
            cardInfo.setTitle(source.readString());
            // Compares with 1 to match the 1/0 bytes written above.
            cardInfo.setOutOfDate(source.readByte() == 1);
            cardInfo.setIsOutOfEndDate(source.readByte() == 1);
            cardInfo.setDueDate(new Date(source.readLong()));
            cardInfo.setCategoryId(source.readInt());
            cardInfo.setRepeatType(source.readInt());
            cardInfo.setLunarCalendar(source.readByte() == 1);
            cardInfo.setOnTop(source.readByte() == 1);
            cardInfo.setHasEndDate(source.readByte() == 1);
            // The trailing long is read only when the flag byte says one was written; reading it
            // regardless would run past the data of cards without an end date.
            if(cardInfo.getHasEndDate()){
                cardInfo.setEndDate(new Date(source.readLong()));
            }

            return cardInfo;
        }

        @Override
        public DateCardItem[] newArray(int size) {
            // Lets the platform build typed arrays when it unparcels lists of cards.
            return new DateCardItem[size];
        }
    };
}
