package com.talvovex.floatify;

import android.app.Activity;
import android.os.Bundle;

/** The advanced settings: hosts SettingsNotSetFrag, which edits the global text filter among others. */
public class SettingsAdvanced extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsNotSetFrag()).commit();
        }
    }
}
