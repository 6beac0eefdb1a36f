/*
 * Per-item clipping metadata bound from JSON, with a title, an in-app URL and an Icon; Meta holds
 * one of these, unknown keys are ignored and missing keys leave their field null.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * クリピングのメタ拡張パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClippingItem {

    private String title;
    private String inAppUrl;
    private Icon icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInAppUrl() {
        return inAppUrl;
    }

    public void setInAppUrl(String inAppUrl) {
        this.inAppUrl = inAppUrl;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

}
