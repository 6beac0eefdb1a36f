/*
 * Sends a purchase receipt JSON as a background POST to the subscription report URL from the
 * cached app config, and logs whether the server accepted it. Nothing is sent when that URL is
 * null or empty.
 */
package jp.calbelix.mctest;

import bolts.Continuation;
import bolts.Task;

import jp.calbelix.mctest.util.DebugUtil;

public class ReceiptSender {

    public void sendReceipt(String purchaseJson) {
        String url = ApiManager.getInstance().getAppJson().getFeatures().getPremium().getSubscriptionReportUrl();
        if (url == null || url.equals("")) {
            return;
        }
        HttpTask httpTask = new HttpTask();
        // continueWith runs whether the POST succeeded or failed, so this callback fires in both
        // cases.
        httpTask.postInBackground(url, purchaseJson).continueWith(new Continuation<HttpTask.HttpResponse, Void>() {
            @Override
            public Void then(Task<HttpTask.HttpResponse> responseTask) throws Exception {
                int statusCode = responseTask.getResult().getCode();
                // Only an exact 200 counts as success; every other status, including other 2xx
                // codes, is logged as a failure.
                if (statusCode == 200) {
                    // success
                    DebugUtil.log("Succeeded to post the receipt.");
                } else {
                    // error
                    DebugUtil.log("Failed to post the receipt (" + statusCode + ")");
                }
                return null;
            }
        });
    }
}
