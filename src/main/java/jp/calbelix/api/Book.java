/*
 * Jackson-bound book description holding a title, index and page arrays, meta data and style.
 * Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ブックパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Book {

    private String title;
    /**
     * Stays null, not an empty array, when the JSON has no indexes.
     */
    private Index[] indexes;
    private Page[] pages;
    /**
     * Starts as an empty Meta, so getMeta is non-null unless the JSON sets meta to null
     * explicitly.
     */
    private Meta meta = new Meta();
    private Style style;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Index[] getIndexes() {
        return indexes;
    }

    public void setIndexes(Index[] indexes) {
        this.indexes = indexes;
    }

    public Page[] getPages() {
        return pages;
    }

    public void setPages(Page[] pages) {
        this.pages = pages;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
