package jp.calbelix.start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Play services: Robolectric's device has none, so the app would send the user to the
 * store. This stands in for an installed, current Play services.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesShadow {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
