/*
 * Jackson-bound holder for an action's title, priority and in-app URL. Unknown JSON properties are
 * ignored, and any field the JSON leaves out stays null. All three values are kept as plain
 * strings with no checking.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * アクションパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action {

    private String title;
    private String priority;
    private String inAppUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getInAppUrl() {
        return inAppUrl;
    }

    public void setInAppUrl(String inAppUrl) {
        this.inAppUrl = inAppUrl;
    }
}
