package com.talvovex.floatify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the style page that the hub's int extra "Page" names, then is done. */
public class StyleActivity extends Activity {

    private static final Class<?>[] PAGES = {SettingsSidebarStylePopup.class, SettingsSidebarStyleQuick.class,
            SettingsSidebarStyleIcons.class, SettingsSidebarStyleText.class, SettingsSidebarStyleFloatee.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, PAGES[getIntent().getIntExtra("Page", 0)]));
        finish();
    }
}
