/*
 * Message object carrying a list of HistoryModel rows; HistoryModel posts one on the default
 * EventBus after each network refresh, holding today's entries.
 */
package com.calvotro.daysmatter.models;

import java.util.List;

public class EventBusMessageHistory {
    List<HistoryModel> historyModel;

    public List<HistoryModel> getHistoryModel() {
        return historyModel;
    }

    /**
     * Returns this so calls can be chained.
     */
    public EventBusMessageHistory setHistoryModel(List<HistoryModel> historyModel) {
        this.historyModel = historyModel;
        return this;
    }

    public EventBusMessageHistory() {

    }

    public EventBusMessageHistory(List<HistoryModel> historyModelList) {

        this.historyModel = historyModelList;
    }
}
