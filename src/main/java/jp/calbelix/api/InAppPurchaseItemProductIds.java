/*
 * Jackson-bound pair of in-app purchase product IDs, one monthly and one yearly. Unknown JSON
 * properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * アプリ内課金アイテムのプロダクトID
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InAppPurchaseItemProductIds {

    /**
     * Either ID stays null when the JSON omits it.
     */
    private String monthly;
    private String yearly;

    public String getMonthly() {
        return monthly;
    }

    public void setMonthly(String monthly) {
        this.monthly = monthly;
    }

    public String getYearly() {
        return yearly;
    }

    public void setYearly(String yearly) {
        this.yearly = yearly;
    }
}
