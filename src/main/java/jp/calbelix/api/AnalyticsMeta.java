/*
 * Jackson-bound holder for the screen name reported to analytics.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * アナリティクスのメタ拡張パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsMeta {

    /**
     * Starts as "" so DrawerActivity's equals("") check works when the JSON omits this field.
     */
    private String screenName = "";

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
