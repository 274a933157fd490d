/*
 * Holds four strings per currency, set once in the constructor and never changed, and read through
 * getters by the currency adapters.
 */
package com.midetro.topup.model;

/**
 * One currency of the converter. NCCFragment finds getCountry, getFlag and getSymbol by name
 * through reflection, so renaming them silently breaks the flag, the start currency and the symbol.
 */
public class CurrencyItem {
    private final String country;
    private final String currencyCode;
    private final String flag;
    private final String symbol;

    /**
     * currency and rate are taken in the order NCCFragment passes them but not kept: nothing reads
     * them.
     */
    public CurrencyItem(String country, String currency, String currencyCode, String rate,
                        String flag, String symbol) {
        this.country = country;
        this.currencyCode = currencyCode;
        this.flag = flag;
        this.symbol = symbol;
    }

    /**
     * The flag path, e.g. "/flags/us.svg", whose file name NCCFragment matches against the user's
     * country.
     */
    public String getCountry() {
        return country;
    }

    /**
     * The key for CurrencyBottomAdapter's rate, country and name maps, and the text
     * CurrencyAdapter shows in the spinner.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * The flag image URL.
     */
    public String getFlag() {
        return flag;
    }

    public String getSymbol() {
        return symbol;
    }
}
