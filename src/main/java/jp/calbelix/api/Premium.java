/*
 * Premium feature settings bound from JSON: a verification URL, a subscription-report URL, an
 * in-app URL, HTML content, product IDs and nested metadata. McBillingManager and PurchaseActivity
 * read the monthly and yearly product IDs from inAppPurchaseItemProductIds to build the
 * purchasable list and to pick the item to buy.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * プレミア機能パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Premium {

    private String authVerifyUrl;
    private Html html;
    private String inAppUrl;
    /**
     * Kept as the JSON string; nothing here converts it to a boolean.
     */
    private String enabled;
    private String subscriptionReportUrl;
    /**
     * Null when the JSON omits it; McBillingManager checks for that before it reads the monthly
     * and yearly IDs.
     */
    private InAppPurchaseItemProductIds inAppPurchaseItemProductIds;

	/**
	 * Defaults to an empty Meta, so getMeta() returns non-null unless the JSON or a caller sets
	 * null.
	 */
	private Meta meta = new Meta();

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getInAppUrl() {
        return inAppUrl;
    }

    public void setInAppUrl(String inAppUrl) {
        this.inAppUrl = inAppUrl;
    }

    public Html getHtml() {
        return html;
    }

    public void setHtml(Html html) {
        this.html = html;
    }

    public String getAuthVerifyUrl() {
        return authVerifyUrl;
    }

    public void setAuthVerifyUrl(String authVerifyUrl) {
        this.authVerifyUrl = authVerifyUrl;
    }

    public String getSubscriptionReportUrl() {
        return subscriptionReportUrl;
    }

    public void setSubscriptionReportUrl(String subscriptionReportUrl) {
        this.subscriptionReportUrl = subscriptionReportUrl;
    }

    public InAppPurchaseItemProductIds getInAppPurchaseItemProductIds() {
        return inAppPurchaseItemProductIds;
    }

    public void setInAppPurchaseItemProductIds(InAppPurchaseItemProductIds inAppPurchaseItemProductIds) {
        this.inAppPurchaseItemProductIds = inAppPurchaseItemProductIds;
    }

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}
}
