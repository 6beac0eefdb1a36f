/*
 * Jackson-bound module item for drawer or tab navigation: a title, an in-app URL, optional content
 * links and a section-header marker. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * モジュールアイテムパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {

    private String title;
    /**
     * ApiManager.getModuleTitle runs this through McSchemeMatcher and compares the first match
     * with a module type.
     */
    private String inAppUrl;
    private Html html;
    private Icon icon;
    private Json json;
    /**
     * A non-null value makes the item a section header, and getModuleTitle skips it when matching
     * URLs.
     */
    private String sectionHeader;
    /**
     * Starts as an empty Meta, so DrawerActivity can chain getMeta().getAnalytics() unless the
     * JSON sets meta to null.
     */
    private Meta meta = new Meta();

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

    public Html getHtml() {
        return html;
    }

    public void setHtml(Html html) {
        this.html = html;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Json getJson() {
        return json;
    }

    public void setJson(Json json) {
        this.json = json;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
