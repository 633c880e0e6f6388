/*
 * Plain holder that bundles a timestamp, a version code, the list of event rows and the list of
 * category rows into one object. Each setter returns this, so a caller can fill an empty instance
 * with one chained expression, while the four-argument constructor sets all four fields at once.
 */
package com.calvotro.daysmatter.models;

import java.util.List;

public class BackUpModel {
    /**
     * Both lists are stored by reference, so later changes to the caller's list show through the
     * getters.
     */
    long mTimeStamp;
    int  mVersionCode;
    List<DateContentModel> mDateContentList;
    List<DateCateModel>    mDateCateModels;

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public BackUpModel setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
        return this;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public BackUpModel setVersionCode(int versionCode) {
        mVersionCode = versionCode;
        return this;
    }

    public List<DateContentModel> getDateContentList() {
        return mDateContentList;
    }

    public BackUpModel setDateContentList(List<DateContentModel> dateContentList) {
        mDateContentList = dateContentList;
        return this;
    }

    public List<DateCateModel> getDateCateModels() {
        return mDateCateModels;
    }

    public BackUpModel setDateCateModels(List<DateCateModel> dateCateModels) {
        mDateCateModels = dateCateModels;
        return this;
    }

    public BackUpModel() {

    }

    public BackUpModel(long timeStamp, int versionCode, List<DateContentModel> dateContentList
            , List<DateCateModel> dateCateModels) {
        mTimeStamp = timeStamp;
        mVersionCode = versionCode;
        mDateContentList = dateContentList;
        mDateCateModels = dateCateModels;
    }
}
