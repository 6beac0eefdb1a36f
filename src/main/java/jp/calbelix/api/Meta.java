/*
 * Extension metadata bound from JSON, linking a clipping item, a share item and analytics
 * metadata; unknown keys are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 拡張情報パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meta {

	private ClippingItem clippingItem;
	private ShareItem shareItem;

	/**
	 * Starts non-null so getAnalytics() works when the JSON omits the key; an explicit JSON null
	 * or setAnalytics(null) still replaces it.
	 */
	private AnalyticsMeta analytics = new AnalyticsMeta();

	public ClippingItem getClippingItem() {
		return clippingItem;
	}

	public void setClippingItem(ClippingItem clippingItem) {
		this.clippingItem = clippingItem;
	}

	public ShareItem getShareItem() {
		return shareItem;
	}

	public void setShareItem(ShareItem shareItem) {
		this.shareItem = shareItem;
	}

	public AnalyticsMeta getAnalytics() {
		return analytics;
	}

	public void setAnalytics(AnalyticsMeta analytics) {
		this.analytics = analytics;
	}

}
