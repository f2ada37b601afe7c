/*
 * The launcher screen, from R.xml.settings_home: the prefRunning switch that starts and stops
 * FloatifyService (asking for notification access while NotificationObserver lacks it), and one
 * entry per settings screen. It shows the licence and changelog, and offers a saved crash report.
 */
package com.talvovex.floatify;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class SettingsHome extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_home);
        new Eula(this).show();
        Helper.checkForCrash(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!"prefRunning".equals(key)) return;
        Intent service = new Intent(this, FloatifyService.class);
        if (prefs.getBoolean(key, false)) {
            startService(service);
            String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            String observer = new ComponentName(this, NotificationObserver.class).flattenToString();
            if (listeners == null || !listeners.contains(observer)) {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        } else {
            stopService(service);
        }
    }
}
