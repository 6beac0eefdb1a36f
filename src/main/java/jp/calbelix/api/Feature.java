/*
 * Groups the feature blocks of the app settings (share, premium, clipping and Google Analytics)
 * bound from JSON with unknown keys ignored. A block absent from the JSON stays null, so a chain
 * through getPremium() can throw; McBillingManager handles this by catching NullPointerException.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 機能リスト
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

    private Share share;
    private Premium premium;
    private Clipping clipping;
    private GoogleAnalytics googleAnalytics;

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    public Premium getPremium() {
        return premium;
    }

    public void setPremium(Premium premium) {
        this.premium = premium;
    }

    public Clipping getClipping() {
        return clipping;
    }

    public void setClipping(Clipping clipping) {
        this.clipping = clipping;
    }

    public GoogleAnalytics getGoogleAnalytics() {
        return googleAnalytics;
    }

    public void setGoogleAnalytics(GoogleAnalytics googleAnalytics) {
        this.googleAnalytics = googleAnalytics;
    }
}
