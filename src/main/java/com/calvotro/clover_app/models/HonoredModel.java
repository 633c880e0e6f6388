package com.calvotro.clover_app.models;

import java.util.List;

/**
 * The banner service's answer. Both fastjson and Gson fill it, so every class has a public no-arg
 * constructor and getters and setters.
 */
public class HonoredModel {
    private List<Banner_calcEntity> banner_calc;

    public HonoredModel() {

    }

    public List<Banner_calcEntity> getBanner_calc() {
        return banner_calc;
    }

    public void setBanner_calc(List<Banner_calcEntity> banner_calc) {
        this.banner_calc = banner_calc;
    }

    /**
     * One banner of the calculator page: image URL and the link it opens.
     */
    public static class Banner_calcEntity {
        private String pic;
        private String url;

        public Banner_calcEntity() {

        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
