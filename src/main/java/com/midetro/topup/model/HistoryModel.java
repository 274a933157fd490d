/*
 * A mutable bean of four strings, filled through its setters and read by RecentHistoryAdapter,
 * which puts each value into a TextView as it is; a field never set stays null.
 */
package com.midetro.topup.model;

/**
 * One entry of the dashboard's history, named after its JSON keys.
 */
public class HistoryModel {
    private String history_type;
    private String amount;
    private String status;
    /**
     * Kept as a String, so the date is never parsed here.
     */
    private String created_at;

    public String getHistory_type() {
        return history_type;
    }

    public void setHistory_type(String history_type) {
        this.history_type = history_type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
