package com.talvovex.floatify;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/** The category of the preference screens, which their summary walks recurse into. */
public class CustomCategory extends PreferenceCategory {

    public CustomCategory(Context context) {
        super(context);
    }

    public CustomCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
