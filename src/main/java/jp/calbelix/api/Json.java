/*
 * Jackson-bound holder for a JSON resource URL. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSONパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Json {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
