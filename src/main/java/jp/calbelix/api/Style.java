/*
 * Navigation styling bound from JSON: colours for the navigation bar, its text and its buttons.
 * Each is held as the string received, with no parsing. Unknown keys are ignored, and a missing
 * key leaves its colour null, so readers see null rather than a default.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * スタイルパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Style {

	private String navigationBarColor;
	private String navigationTextColor;
	private String navigationButtonColor;

	public String getNavigationBarColor() {
		return navigationBarColor;
	}

	public void setNavigationBarColor(String navigationBarColor) {
		this.navigationBarColor = navigationBarColor;
	}

	public String getNavigationTextColor() {
		return navigationTextColor;
	}

	public void setNavigationTextColor(String navigationTextColor) {
		this.navigationTextColor = navigationTextColor;
	}

	public String getNavigationButtonColor() {
		return navigationButtonColor;
	}

	public void setNavigationButtonColor(String navigationButtonColor) {
		this.navigationButtonColor = navigationButtonColor;
	}
}
