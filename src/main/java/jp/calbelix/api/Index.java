/*
 * Jackson-bound index entry that only wraps an Html URL. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * インデックスパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Index {

    private Html html;

    public Html getHtml() {
        return html;
    }

    public void setHtml(Html html) {
        this.html = html;
    }
}
