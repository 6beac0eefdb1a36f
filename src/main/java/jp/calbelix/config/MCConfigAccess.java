/*
 * Build settings are fixed string constants. Three of them can be overridden by system properties,
 * which are read on every call, so a property set later takes effect at the next call. A null
 * return means the feature has no value.
 */
package jp.calbelix.config;

/**
 * ビルド設定値. app_json_url, build_mode, auth_as_subscribed は同名のシステムプロパティで上書きできる.
 */
public class MCConfigAccess {

    /** アプリトークンのヘッダ名 */
    public static String header_key_mc_token() {
        return "X-Mc-Token";
    }

    /** アプリトークン */
    public static String app_token() {
        return "mctest-app-token";
    }

    /** 認証トークンのヘッダ名 */
    public static String header_key_auth_token() {
        return "X-Mc-Auth-Token";
    }

    /** app.json の URL */
    public static String app_json_url() {
        // The system property wins when set. Otherwise the local test URL on port 8765 is used.
        return System.getProperty("app_json_url", "http://localhost:8765/app.json");
    }

    /** ログイン済みを購読済みとして扱うか */
    public static boolean auth_as_subscribed() {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value
        // gives false, for example "yes".
        return Boolean.parseBoolean(System.getProperty("auth_as_subscribed", "false"));
    }

    /** ビルドモード ("debug" でデバッグメニューを表示) */
    public static String build_mode() {
        // Any value other than the default is returned as is. The caller decides what counts as
        // "debug".
        return System.getProperty("build_mode", "release");
    }

    /** メディア名 */
    public static String media_name() {
        return "mctest";
    }

    /** 課金の公開鍵 (なし) */
    public static String base64_encoded_public_key() {
        // Returns null, as do the two Parse getters below, so callers must handle a missing key.
        return null;
    }

    /** Parse のアプリケーションID (なし) */
    public static String parse_application_id() {
        return null;
    }

    /** Parse のクライアントキー (なし) */
    public static String parse_client_key() {
        return null;
    }

    /** Brightcove のアカウントID */
    public static String brightcove_account_id() {
        return "1000000000001";
    }

    /** Brightcove のテスト用動画ID */
    public static String brightcove_test_video_id() {
        return "1000000000002";
    }
}
