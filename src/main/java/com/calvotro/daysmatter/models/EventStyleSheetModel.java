package com.calvotro.daysmatter.models;

import android.os.Parcel;

/**
 * Display style of an event's background page. textColor 0 is white text, 1 black text.
 * BackgroundImageModel stores it as the marshalled bytes of writeToParcel.
 */
public class EventStyleSheetModel {
    private int textColor;

    public EventStyleSheetModel() {

    }

    /**
     * Rebuilds the style from bytes written by writeToParcel and marshalled. Null gives the default.
     */
    public EventStyleSheetModel(byte[] bytes) {
        if (bytes != null) {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            textColor = parcel.readInt();
            parcel.recycle();
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textColor);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
