/*
 * Jackson-bound share content: a text and a list of link strings. Unknown JSON properties are
 * ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * シェアのメタ拡張パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareItem {

    private String text;
    /**
     * Stays null, not an empty array, when the JSON has no links.
     */
    private String[] links;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String[] getLinks() {
        return links;
    }

    public void setLinks(String[] links) {
        this.links = links;
    }
}
