package jp.calbelix.mctest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import jp.calbelix.api.App;
import jp.calbelix.api.Book;
import jp.calbelix.api.Clipping;
import jp.calbelix.api.Item;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * app.json とブックJSONを保持する. テキストは McPreferenceManager に保存し、再起動後も使えるようにする.
 */
public class ApiManager {

    private static final String KEY_APP_JSON = "app_json";
    private static final String KEY_ETAG = "etag";
    private static final String KEY_BOOK_JSON_PREFIX = "book_json_";

    private static ApiManager mThis;

    private final ObjectMapper mMapper = new ObjectMapper();
    private App mApp;

    /**
     * The stored app.json, if any, is restored here, so a start that skips the network still
     * has the App.
     */
    private ApiManager() {
        restoreAppJson();
    }

    public static synchronized ApiManager getInstance() {
        if (mThis == null) {
            mThis = new ApiManager();
        }
        return mThis;
    }

    public App getAppJson() {
        return mApp;
    }

    /**
     * Keeps and stores the App when the text parses; otherwise the current App stays.
     */
    public boolean setAppJson(String json) {
        App app = parseApp(json);
        if (app == null) {
            return false;
        }
        mApp = app;
        McPreferenceManager.put(KEY_APP_JSON, json);
        return true;
    }

    /**
     * Loads the stored app.json. True when there is one that parses.
     */
    public boolean restoreAppJson() {
        App app = parseApp(McPreferenceManager.get(KEY_APP_JSON));
        if (app == null) {
            return false;
        }
        mApp = app;
        return true;
    }

    private App parseApp(String json) {
        try {
            return mMapper.readValue(json, App.class);
        } catch (IOException e) {
            DebugUtil.log("app.json parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the ETag and returns true when it differs from the stored one.
     */
    public boolean updateEtag(String etag) {
        if (etag.equals(getEtag())) {
            return false;
        }
        McPreferenceManager.put(KEY_ETAG, etag);
        return true;
    }

    /**
     * The stored ETag, "" when none.
     */
    public String getEtag() {
        return McPreferenceManager.get(KEY_ETAG);
    }

    public void setBookJson(String bookId, String json) {
        McPreferenceManager.put(KEY_BOOK_JSON_PREFIX + bookId, json);
    }

    /**
     * The stored book, or null when none is stored or it doesn't parse.
     */
    public Book getBookJson(String bookId) {
        try {
            return mMapper.readValue(McPreferenceManager.get(KEY_BOOK_JSON_PREFIX + bookId), Book.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * features.clipping.uploadRestoreUrl, "" when any part is missing.
     */
    public String getClippingBackupUrl() {
        if (mApp == null || mApp.getFeatures() == null) {
            return "";
        }
        Clipping clipping = mApp.getFeatures().getClipping();
        if (clipping == null || clipping.getUploadRestoreUrl() == null) {
            return "";
        }
        return clipping.getUploadRestoreUrl();
    }

    /**
     * The title of the module item whose in-app URL is of the given type, null when none.
     */
    public String getModuleTitle(String moduleType) {
        McSchemeMatcher matcher = new McSchemeMatcher();
        for (Item item : mApp.getModule().getItems()) {
            if (item.getSectionHeader() == null) {
                String[] matches = matcher.match(item.getInAppUrl());
                if (matches.length > 0 && matches[0].equals(moduleType)) {
                    return item.getTitle();
                }
            }
        }
        return null;
    }
}
