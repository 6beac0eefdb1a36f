/*
 * Jackson-bound holder for an icon image URL. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * アイコンパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Icon {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
