package com.talvovex.floatify;

import android.app.admin.DeviceAdminReceiver;

/** Device admin receiver for SettingsBehave's wake mode "4", which locks the screen. */
public class DevAdminRec extends DeviceAdminReceiver {
}
