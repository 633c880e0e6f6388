package com.calvotro.daysmatter.models;

/**
 * The version service's answer, filled by Gson: the latest version code and the texts and link of
 * the update dialog.
 */
public class UpdateInfoModel {
    private int version;
    private String title;
    private String desc;
    private String confirm;
    private String url;

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getUrl() {
        return url;
    }
}
