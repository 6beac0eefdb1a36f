/*
 * Holds the app settings that Jackson binds from JSON: a module, a style, a feature set, actions
 * and two URL strings, each behind a getter and setter pair. Unknown JSON keys are skipped, and a
 * key missing from the input leaves its field null.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * アプリ設定情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class App {

    private Module module;
    private Style style;
    private String inAppUrl;
    private String jsonApiUrlFormat;
    /**
     * McBillingManager reads the premium product IDs through this field; if it or a later link is
     * null, the catch there leaves the purchasable list empty.
     */
    private Feature features;
    private Action[] actions;

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getInAppUrl() {
        return inAppUrl;
    }

    public void setInAppUrl(String inAppUrl) {
        this.inAppUrl = inAppUrl;
    }

    public String getJsonApiUrlFormat() {
        return jsonApiUrlFormat;
    }

    public void setJsonApiUrlFormat(String jsonApiUrlFormat) {
        this.jsonApiUrlFormat = jsonApiUrlFormat;
    }

    public Feature getFeatures() {
        return features;
    }

    public void setFeatures(Feature features) {
        this.features = features;
    }

    public Action[] getActions() {
        return actions;
    }

    public void setActions(Action[] actions) {
        this.actions = actions;
    }
}
