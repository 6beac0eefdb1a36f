/*
 * Jackson-bound holder for an analytics tracking ID. Unknown JSON properties are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google Analytics パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleAnalytics {

    private String trackingId;

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
