package com.google.android.iabsample.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the app store's purchase screen (the store side is not rebuilt).
 * It answers unpaid at once: nothing is bought.
 */
public class StoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
