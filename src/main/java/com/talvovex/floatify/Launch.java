/*
 * Activity that does nothing but send a broadcast with the com.talvovex.floatify action, carrying
 * a QuickReply action with an empty id, key and package, and then finish at once.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Launch extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent("com.talvovex.floatify");
        i.putExtra("Action", "QuickReply");
        i.putExtra("Id", 0);
        i.putExtra("Key", "");
        i.putExtra("PkgName", "");
        sendBroadcast(i);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing again on pause keeps it from lingering if it is paused first.
        finish();
    }
}
