/*
 * Adds no behaviour to ListPreference; one constructor serves code, the other XML inflation.
 */
package com.talvovex.floatify;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** The list preference that SettingsApps builds in code. */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
