/*
 * Entry screen that decides how the app starts. A data URI carrying an auth token is stored, and a
 * push payload is saved to preferences before the main screen opens directly. Otherwise the screen
 * either refreshes the app config online or checks the offline cache. The online path is a Bolts
 * chain: fetch app.json (and then book JSONs), optionally verify the stored token, then open the
 * main screen. Any step that returns an error task skips the later onSuccess steps, so the main
 * screen opens only when every step succeeds. startMainActivity picks a tab or drawer UI from the
 * config.
 */
package jp.calbelix.mctest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Map;

import jp.calbelix.api.App;
import jp.calbelix.api.Item;
import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.mctest.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * True only when this launch carried a token in its data URI; startMainActivity then restores
     * the clipping backup.
     */
    private boolean loginCallback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 向き設定
        DeviceUtil.setOrientation(this);

        // FCM
        FirebaseMessaging.getInstance().subscribeToTopic("default");

        ParseWrapper.enableAnalytics(getIntent());
        ParseWrapper.saveInstallation();

        // check uri
        Uri uri = getIntent().getData();
        if (uri != null) {
            // 認証後のリダイレクトで呼ばれた
            String token = getAuthToken(uri);
            // A URI not in token form gives null; it is only logged, and startup continues as a
            // normal launch.
            if (token != null) {
                Toast.makeText(this, getResources().getString(R.string.msg_login_success), Toast.LENGTH_SHORT).show();
                setAuthToken(token);
                loginCallback = true;
            } else {
                DebugUtil.log("Error: Launched by an illegal uri scheme." + uri.toString() + ")");
            }
        }

        // check push payload
        String payload = getPushPayload();
        // This path does not download app.json, so startMainActivity works with whatever config
        // ApiManager already holds.
        if (payload != null) {
            // push が原因で Launch された
            DebugUtil.log("push payload = " + payload);
            try {
                JSONObject json = new JSONObject(payload);
                // The action must equal "jp.calbelix." + media name + ".LAUNCH", e.g.
                // "jp.calbelix.news.LAUNCH" for media name "news". A missing url or uuid key
                // throws before apply(), so nothing is written.
                if (json != null && json.getString("action").equals("jp.calbelix." + MCConfigAccess.media_name() + ".LAUNCH")) {
                    DebugUtil.log("set push action");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("push_action", json.getString("url"));
                    editor.putString("push_uid", json.getString("uuid"));
                    editor.apply();
                } else {
                    Toast.makeText(this, "Push notification payload error.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                DebugUtil.log("JSONException: " + e.getMessage());
            }
            // The main screen opens even when the payload failed to parse or did not match.
            startMainActivity();
        } else if (NetUtil.isNetworkAvailable(this)) {
            // 通常起動の場合
            HttpTask task = new HttpTask();
            // The device type is added as a query parameter, e.g. "<app_json_url>?device=<type>".
            String url = MCConfigAccess.app_json_url() + "?device=" + DeviceUtil.getDeviceTypeForRequest(this);
            DebugUtil.log("Get appjson. url = " + url);
            // continueWithTask runs even when the request failed, so the error and cancel checks
            // below come first.
            task.getInBackground(url).continueWithTask(new Continuation<HttpTask.HttpResponse, Task<Void>>() {
                @Override
                public Task<Void> then(Task<HttpTask.HttpResponse> responseTask) throws Exception {
                    DebugUtil.log("Got appjson response");

                    if (responseTask.getError() != null) {
                        toastOnUiThread("Server error or token expired.");
                        finish();
                        // Returning an error task stops the chain: the verify and main-screen
                        // steps never run, and the activity is already finishing.
                        return Task.forError(responseTask.getError());
                    } else if (responseTask.isFaulted() || responseTask.isCancelled()) {
                        toastOnUiThread("Task faulted or canceled");
                        finish();
                        return Task.forError(responseTask.getError());
                    }

                    String response = responseTask.getResult().getBody();
                    int responseCode = responseTask.getResult().getCode();
                    DebugUtil.log("responseCode = " + responseCode);

                    // Only 200 continues the chain. Statuses 400, 401 and all others return error
                    // tasks after their own UI handling.
                    switch (responseCode) {
                        case 200:
                            Map<String, List<String>> headers = responseTask.getResult().getHeaders();
                            // X-Etag wins over ETag. If neither header is present, etag becomes
                            // "", which always forces a fresh setAppJson.
                            String etag = null;

                            if (headers.get("X-Etag") != null) {
                                etag = headers.get("X-Etag").get(0);
                            }
                            if (etag == null) {
                                if (headers.get("ETag") != null) {
                                    etag = headers.get("ETag").get(0);
                                }
                            }
                            if (etag == null) {
                                etag = "";
                            }
                            DebugUtil.log("etag = " + etag);

                            // A non-empty etag, a false result from updateEtag and an existing
                            // cached app.json together mean the cached config is reused.
                            if (!etag.equals("") && !ApiManager.getInstance().updateEtag(etag)
                                    && ApiManager.getInstance().getAppJson() != null) {
                                DebugUtil.log("app.json is up to date. Use cache.");
                                // A null continuation result lets the chain go on with a null
                                // value. Book JSONs are not refetched, but verification and the
                                // main-screen start still run.
                                return null;
                            } else if (ApiManager.getInstance().setAppJson(response)) {
                                DebugUtil.log("Succeeded to set appjson then get bookjson.");
                                // The next step waits for this task, so all book JSONs are fetched
                                // before token verification starts.
                                return task.getBookJsons();
                            } else {
                                toastOnUiThread("Failed to parse json");
                                finish();
                                return Task.forError(new RuntimeException("Failed to set appjson"));
                            }
                        // A 400 response asks for a forced update: the body holds alert.message
                        // and a store url.
                        case 400:
                            try {
                                JSONObject j = new JSONObject(response);
                                final String msg = j.getJSONObject("alert").getString("message");
                                final String url = j.getString("url");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        openForceUpdateDialog(msg, url);
                                    }
                                });
                            } catch (JSONException e) {
                                // If the body is not the expected JSON, the raw body text is shown
                                // as the toast.
                                toastOnUiThread(response);
                                finish();
                            }
                            // An error is returned on both branches. On the dialog branch the
                            // activity stays open until the user taps a button.
                            return Task.forError(new Exception());

                        case 401:
                            // A JSONException thrown here escapes then(); Bolts turns it into a
                            // faulted task, which also skips the later steps.
                            JSONObject j = new JSONObject(response);
                            String uri = j.getString("loginUrl");
                            DebugUtil.log("Open loginUrl: " + uri);

                            // ログイン画面を開く
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // The login page opens outside the app. The data-URI branch at the top
                            // of onCreate reads the token when a launch carries one.
                            startActivity(i);
                            finish();
                            return Task.forError(new Exception());
                        default:
                            // Unhandled response code
                            toastOnUiThread("Error code = " + responseCode);
                            finish();
                            return Task.forError(new Exception());
                    }
                }
            }).onSuccessTask(new Continuation<Void, Task<HttpTask.HttpResponse>>() {
                // onSuccessTask runs only when app.json handling produced no error.
                @Override
                public Task<HttpTask.HttpResponse> then(Task<Void> task) throws Exception {
                    DebugUtil.log("Got bookjson");

                    try {
                        // Verification runs only when a non-empty token is stored and a verify URL
                        // is configured. Any exception while reading either one is swallowed,
                        // which also means no verification.
                        if (!(McPreferenceManager.get("auth_token")).equals("")) {
                            String verify_url = ApiManager.getInstance().getAppJson().getFeatures().getPremium().getAuthVerifyUrl();
                            DebugUtil.log("Need verify. url = " + verify_url);
                            if (verify_url != null) {
                                HttpTask t = new HttpTask();
                                return t.getInBackground(verify_url);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // A null task makes the next step see a null result, which it treats as "no
                    // verification".
                    return null;
                }
            }).onSuccess(new Continuation<HttpTask.HttpResponse, Void>() {
                @Override
                public Void then(Task<HttpTask.HttpResponse> responseTask) throws Exception {
                    DebugUtil.log("Got auth verify response then check");
                    if (responseTask.getResult() == null) {
                        // verify なし
                    } else {
                        int code = responseTask.getResult().getCode();
                        DebugUtil.log("status code = " + code);
                        // Only 401 counts as an expired token. The token is cleared so later
                        // requests go without it. Any other status, including server errors, is
                        // logged as authorized.
                        if (code == 401) {
                            toastOnUiThread(getResources().getString(R.string.msg_authentication_token_expired));
                            McPreferenceManager.put("auth_token", "");
                        } else {
                            DebugUtil.log("Authorized");
                        }
                    }
                    // The main screen opens whatever the verify outcome; an expired token only
                    // adds the toast.
                    startMainActivity();
                    return null;
                }
            });

        } else {
            // For offline...
            boolean hasCache = false;
            ApiManager apiManager = ApiManager.getInstance();
            // Offline start is allowed only if the saved app.json restores and every index item's
            // book JSON is cached.
            if (apiManager.restoreAppJson()) {
                Item[] items = apiManager.getAppJson().getModule().getItems();
                if (items != null) {
                    // i is declared outside the loop so that its final value shows whether the
                    // loop ran to the end or stopped at a break.
                    int i;
                    for (i = 0; i < items.length; i++) {
                        // Section headers have no content and are skipped.
                        if (items[i].getSectionHeader() == null) {
                            String scheme = items[i].getInAppUrl();
                            // ret[0] is compared with "index", and ret[1] is used as the book id
                            // whose JSON must be cached.
                            String[] ret = new McSchemeMatcher().match(scheme);
                            if (ret[0].equals("index")) {
                                if (apiManager.getBookJson(ret[1]) == null) {
                                    DebugUtil.log(ret[1] + " is not cached.");
                                    break;
                                }
                            }
                        }
                    }
                    // With 3 items and the second uncached, the loop breaks at i = 1, 1 != 3, so
                    // hasCache stays false. An empty items array gives i = 0 == 0, so it counts as
                    // fully cached. A null array leaves hasCache false.
                    if (i == items.length) {
                        hasCache = true;
                    }
                }
            }
            if (hasCache) {
                // All cached
                startMainActivity();
            } else {
                String msg = getResources().getString(R.string.please_restart_the_app_when_the_network_connection_is_available);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            // Finishes in both cases. When the main screen was started, startMainActivity has
            // already called finish too.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugUtil.trace();
    }

    private String getAuthToken(Uri uri) {
        String[] split = uri.toString().split(":");
        String[] path = split[1].split("/");
        String token = null;
        if (path.length > 1 && path[0].equals("auth_token")) {
            token = path[1];
        }
        return token;
    }

    private String getPushPayload() {
        // Returns null when the launch intent has no extras or no "push_payload" extra.
        return getIntent().getExtras() != null ? getIntent().getExtras().getString("push_payload") : null;
    }

    private void startMainActivity() {
        if (loginCallback) {
            // バックアップをリストアする
            restoreClippingIfNecessary();
        }
        // The app config must already be loaded here; the features and module values are read from
        // it without null checks.
        App app = ApiManager.getInstance().getAppJson();

        // ga
        if (app.getFeatures().getGoogleAnalytics() != null) {
            AnalyticsManager.init((McApplication) getApplication(), app.getFeatures().getGoogleAnalytics().getTrackingId());
        }

        Class clazz;
        // Only the module type "tab" selects TabActivity; every other value, including an unknown
        // one, gets DrawerActivity.
        String moduleType = app.getModule().getType();
        if (moduleType.equals("tab")) {
            clazz = TabActivity.class;
        } else {
            clazz = DrawerActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        finish();
    }

    /**
     * Writes to the default SharedPreferences. apply() commits to disk asynchronously.
     */
    private void setAuthToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("auth_token", token);
        e.apply();
        DebugUtil.log("auth_token stored");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtil.trace();
    }

    private void restoreClippingIfNecessary() {
        String url = ApiManager.getInstance().getClippingBackupUrl();
        // An empty backup URL means there is nothing to restore, so the restore is skipped.
        if (!url.equals("")) {
            ClippingManager.getInstance().restoreFrom(url).continueWith(new Continuation<Boolean, Void>() {
                @Override
                public Void then(Task<Boolean> task) throws Exception {
                    // ここでの task はバックグラウンドThreadだとthen内で注意（Toastが出ない）
                    if (task.getError() != null || !task.getResult()) {
                        toastOnUiThread("Error to restore the clipping.");
                    } else {
                        toastOnUiThread("Restore the clipping.");
                    }
                    return null;
                }
            });
        }
    }

    private void toastOnUiThread(final String message) {
        // Bolts continuations can run off the main thread, so each toast is posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or by an outside tap. "Yes" opens the update URL, and
     * both buttons finish the activity.
     */
    private void openForceUpdateDialog(String msg, final String url) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(i);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
    }
}
