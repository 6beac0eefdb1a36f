/*
 * Layout module settings bound from JSON: a type string, an array of items, and colour values for
 * the header, the section headers and the items in normal and selected states. Unknown keys are
 * ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * モジュールパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Module {

	/**
	 * The accessors store and return this same array with no copy, so a caller who changes its
	 * elements changes the module's items; it is null when the JSON omits the key.
	 */
	private Item[] items;
	/**
	 * Each colour is kept as the string the JSON gives, with no parsing or checking, and an absent
	 * key leaves it null instead of a default colour.
	 */
	private String itemSelectedColor;
	private String headerColor;
	private String headerBackgroundColor;
	/**
	 * Free-form string; this class enforces no set of allowed values.
	 */
	private String type;
	private String sectionHeaderBackgroundColor;
	private String sectionHeaderColor;
	private String itemBackgroundColor;
	private String itemSelectedBackgroundColor;
	private String itemColor;

	public Item[] getItems() {
		return items;
	}

	public void setItems(Item[] items) {
		this.items = items;
	}

	public String getItemSelectedColor() {
		return itemSelectedColor;
	}

	public void setItemSelectedColor(String itemSelectedColor) {
		this.itemSelectedColor = itemSelectedColor;
	}

	public String getHeaderColor() {
		return headerColor;
	}

	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}

	public String getHeaderBackgroundColor() {
		return headerBackgroundColor;
	}

	public void setHeaderBackgroundColor(String headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSectionHeaderBackgroundColor() {
		return sectionHeaderBackgroundColor;
	}

	public void setSectionHeaderBackgroundColor(String sectionHeaderBackgroundColor) {
		this.sectionHeaderBackgroundColor = sectionHeaderBackgroundColor;
	}

	public String getSectionHeaderColor() {
		return sectionHeaderColor;
	}

	public void setSectionHeaderColor(String sectionHeaderColor) {
		this.sectionHeaderColor = sectionHeaderColor;
	}

	public String getItemBackgroundColor() {
		return itemBackgroundColor;
	}

	public void setItemBackgroundColor(String itemBackgroundColor) {
		this.itemBackgroundColor = itemBackgroundColor;
	}

	public String getItemSelectedBackgroundColor() {
		return itemSelectedBackgroundColor;
	}

	public void setItemSelectedBackgroundColor(String itemSelectedBackgroundColor) {
		this.itemSelectedBackgroundColor = itemSelectedBackgroundColor;
	}

	public String getItemColor() {
		return itemColor;
	}

	public void setItemColor(String itemColor) {
		this.itemColor = itemColor;
	}
}
