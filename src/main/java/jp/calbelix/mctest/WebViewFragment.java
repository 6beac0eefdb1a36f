/*
 * Fragment that shows one URL, taken from its arguments, in a custom web view. A JavaScript bridge
 * lets page scripts turn the web view's swipe handling off or on. Each bridge call is also
 * forwarded to a listener, which is either the host activity, when it implements the interface, or
 * one set with setListener.
 */
package jp.calbelix.mctest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;

import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.view.McWebView;

public class WebViewFragment extends Fragment {

    public static final String ARG_URL = "url";
    private McWebView mWebView;
    private WebViewFragmentListener mListener;

    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be created with arguments holding ARG_URL; getArguments() is read
        // without a null check.
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (McWebView) rootView.findViewById(R.id.webView1);

        mWebView.setWebViewClient(new McWebViewClient(getActivity()));
        mWebView.setWebChromeClient(new WebChromeClient());

        // for interactive contents
        WebViewBridge bridge = new WebViewBridge();
        // getSimpleName gives "WebViewBridge", so page scripts call
        // window.WebViewBridge.disableSwipe() or enableSwipe().
        mWebView.addJavascriptInterface(bridge, WebViewBridge.class.getSimpleName());

        String url = getArguments().getString(ARG_URL);
        DebugUtil.log("url = " + url);
        // load the url
        mWebView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities that do not implement the interface leave the listener unchanged; a later
        // setListener call replaces it in either case.
        if (activity instanceof WebViewFragmentListener) {
            mListener = (WebViewFragmentListener) activity;
        }
    }

    /**
     * reload and clearCache need onCreateView to have run first, since mWebView is set only there.
     */
    public void reload () {
        mWebView.reload();
    }

    public void clearCache() {
        // true also clears the web view's disk cache, and the page then reloads, so callers that
        // also call reload load the page twice.
        mWebView.clearCache(true);
        mWebView.reload();
    }

    public void setListener(WebViewFragmentListener listener) {
        mListener = listener;
    }

    public class WebViewBridge {
        /**
         * WebView calls these methods from script on its own bridge thread, not on the UI thread.
         */
        @JavascriptInterface
        public void disableSwipe() {
            DebugUtil.log("disable swipe on webview");
            mWebView.disableSwipe();
            if (mListener != null) {
                mListener.onSwipeDisabled();
            }
        }
        @JavascriptInterface
        public void enableSwipe() {
            DebugUtil.log("enable swipe on webview");
            mWebView.enableSwipe();
            if (mListener != null) {
                mListener.onSwipeEnabled();
            }
        }
    }

    /**
     * Implemented by the host to react to swipe changes requested by the page.
     */
    public interface WebViewFragmentListener {
        void onSwipeDisabled();
        void onSwipeEnabled();
    }
}
