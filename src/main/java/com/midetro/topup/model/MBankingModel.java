/*
 * A mutable bean for one provider: HomeMobileBankingAdapter shows its name and logo, and the whole
 * object is passed on when it is tapped.
 */
package com.midetro.topup.model;

/**
 * One mobile banking provider from the mobile-banking list.
 */
public class MBankingModel {
    /**
     * 0 until setId is called.
     */
    private int id;
    private String name;
    private String logo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
