/*
 * Decides, for each link the WebView is about to follow, whether the page loads in place or is
 * handed elsewhere. Links on the same host as the configured app JSON URL load in the WebView, and
 * mc links go to McSchemeMatcher. PDFs, YouTube links and all other URLs go to outside apps, and
 * the method then reports the link as handled. setBlankMessage loads a local placeholder when the
 * WebView has no history, so it is not left empty after handing off its first link.
 */
package jp.calbelix.mctest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Pattern;

import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.MarketUtil;
import jp.calbelix.mctest.util.NetUtil;

class McWebViewClient extends WebViewClient {
    private final Context mContext;
    private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    private static final String URL_PATTERN_YOUTUBE = "^(https?:)?//((www)|m).youtube.com/.+";
    private static final String DEFAULT_URL_FOR_EXTERNAL_APP = "file:///android_asset/open_external.html";


    public McWebViewClient(Context c) {
        mContext = c;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugUtil.log("url = " + url);
        String scheme = Uri.parse(url).getScheme();
        // false lets the WebView load the URL itself; true means this method took care of it.
        boolean ret = false;
        String domain = Uri.parse(url).getHost();
        // Pages on the app's own host load in the WebView
        if (domain != null && domain.equals(Uri.parse(MCConfigAccess.app_json_url()).getHost())) {
            return ret;
        }
        if (scheme.equals("mc")) {
            McSchemeMatcher matcher = new McSchemeMatcher();
            matcher.handle((Activity)view.getContext(), url);
            ret = true;
        } else {
            Pattern pattern = Pattern.compile(URL_PATTERN_YOUTUBE);
            if (url.endsWith("pdf")) {
                MarketUtil.openPdfWithAdobe(mContext, url);
            } else if (pattern.matcher(url).matches()) {
                try {
                    Intent intent = new Intent();
                    intent.setPackage(YOUTUBE_PACKAGE_NAME);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url.replace("m.", "www.")));
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    // Below Honeycomb the link opens with any viewer; newer devices go to the
                    // YouTube app's Play Store page.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);
                    } else {
                        NetUtil.jumpToPlayStore(mContext, YOUTUBE_PACKAGE_NAME);
                    }
                }
                setBlankMessage(view);
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(i);

                    setBlankMessage(view);
                } catch (ActivityNotFoundException e) {
                    final Activity activity = (Activity) view.getContext();
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(activity, "The page format is not supported.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * This method uses copyBackForwardList, instead of canGoBack.
     *
     * @param webview Target webview
     */
    private void setBlankMessage(final WebView webview) {
        WebBackForwardList history = webview.copyBackForwardList();
        // An index of -1 means nothing has loaded yet, so a WebView opened straight onto an
        // external link shows the placeholder page.
        if (history.getCurrentIndex() == -1) {
            webview.loadUrl(DEFAULT_URL_FOR_EXTERNAL_APP);
        }
    }

}
