/*
 * Clipping settings bound from JSON: an enabled flag kept as the string received, not parsed to a
 * boolean, and an upload/restore URL; unknown keys are ignored.
 */
package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * クリッピングパラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clipping {

    private String enabled;

    private String uploadRestoreUrl;

    public String getEnabled() {
        return enabled;
    }
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getUploadRestoreUrl() {
        return uploadRestoreUrl;
    }

    public void setUploadRestoreUrl(String uploadRestoreUrl) {
        this.uploadRestoreUrl = uploadRestoreUrl;
    }
}
