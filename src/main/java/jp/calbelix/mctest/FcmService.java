/*
 * Turns incoming Firebase data messages into a notification. Only messages whose data has
 * "push_payload" show anything. The "alert" field of that JSON payload becomes the title. Tapping
 * the notification opens SplashActivity with the raw payload passed along as an extra.
 */
package jp.calbelix.mctest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    final static String TAG = "FcmService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received FCM");
        if (remoteMessage.getData() != null) {
        Map<String, String> data = remoteMessage.getData();
            String messageId = remoteMessage.getMessageId();
            Log.d(TAG, "Got FCM: "+messageId);
            if( data.get("push_payload") != null) {
                // The title stays empty when the payload is not JSON or has no "alert", and the
                // notification is still shown.
                String title = "";
                try {
                    JSONObject json = new JSONObject(data.get("push_payload"));
                    title = json.getString("alert");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // DEFAULT_ALL sets every default: sound, vibration and lights.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle(title)
                                .setAutoCancel(true)
                                .setDefaults(NotificationCompat.DEFAULT_ALL);
                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(this, SplashActivity.class);
                // The payload is passed on unparsed, so SplashActivity receives the same string
                // that arrived.
                resultIntent.putExtra("push_payload", data.get("push_payload"));
                // With request code 0 and FLAG_UPDATE_CURRENT, each new message updates the extras
                // of the same pending intent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // A fixed id means each new message replaces the previous notification instead of
                // adding another.
                int mNotificationId = 1;
                NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

            }
        }
    }
}
