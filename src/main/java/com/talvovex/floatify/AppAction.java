package com.talvovex.floatify;

import android.app.Activity;
import android.os.Bundle;

/** The full-screen intent target of NotificationObserver's heads-up notification: it finishes at once. */
public class AppAction extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
