/*
 * Jackson-bound holder for an HTML content URL. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * HTMLパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Html {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
