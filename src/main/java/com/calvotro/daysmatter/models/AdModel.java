package com.calvotro.daysmatter.models;

/**
 * One entry of the ad feed, filled by Gson: image URL, text and the link it opens.
 */
public class AdModel {
    private String pic_2x;
    private String desc;
    private String url;

    public String getPic_2x() {
        return pic_2x;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
