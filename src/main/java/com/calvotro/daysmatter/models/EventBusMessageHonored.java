package com.calvotro.daysmatter.models;

import com.calvotro.clover_app.models.HonoredModel;

/**
 * EventBus payload carrying the latest banner information.
 */
public class EventBusMessageHonored {
    HonoredModel honoredModel;

    public EventBusMessageHonored(HonoredModel honoredModel) {
        this.honoredModel = honoredModel;
    }

    public HonoredModel getHonoredModel() {
        return honoredModel;
    }
}
