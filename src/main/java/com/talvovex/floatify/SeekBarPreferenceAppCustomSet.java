/*
 * An integer preference shown as a seek bar with a value label. The bar's range 0..max-min is
 * shifted by min to get the stored value. The value is read from storage on set-up, and it is
 * written back only from onProgressChanged when the user moves the bar and the change listener
 * accepts it.
 */
package com.talvovex.floatify;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int seek-bar preference. It shows the value with its unit and persists only when the user moves
 * the bar, so that opening a per-app screen stores nothing. From XML: android:max, android:min and
 * android:text (the unit).
 */
public class SeekBarPreferenceAppCustomSet extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int max;
    private final int min;
    private final String unit;
    private int value;
    private TextView valueView;

    public SeekBarPreferenceAppCustomSet(Context context, AttributeSet attrs) {
        // Attributes are read from the android namespace; if they are absent, max is 100, min is
        // 0, and the unit becomes an empty string.
        this(context, attrs, attrs.getAttributeIntValue(ANDROID_NS, "max", 100),
                attrs.getAttributeIntValue(ANDROID_NS, "min", 0), attrs.getAttributeValue(ANDROID_NS, "text"));
    }

    public SeekBarPreferenceAppCustomSet(Context context, AttributeSet attrs, int max, int min, String unit) {
        super(context, attrs);
        this.max = max;
        this.min = min;
        this.unit = unit == null ? "" : unit;
        setLayoutResource(R.layout.preference_wid);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Without an integer default from XML, min is used as the fallback.
        int initial = defaultValue instanceof Integer ? (Integer) defaultValue : min;
        // getPersistedInt returns the fallback when nothing is stored and does not write it, so
        // merely opening a screen leaves the key absent.
        value = getPersistedInt(initial);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = (SeekBar) view.findViewById(R.id.seekbar);
        valueView = (TextView) view.findViewById(R.id.seekbar_value);
        // The listener is detached while the bar is set up, so the progress set here does not
        // trigger onProgressChanged.
        bar.setOnSeekBarChangeListener(null);
        // For example, with min 1 and max 60 the bar runs 0..59, and a stored 5 is shown at
        // progress 4.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setEnabled(isEnabled());
        bar.setOnSeekBarChangeListener(this);
        valueView.setText(value + unit);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        int newValue = progress + min;
        // If the change listener rejects the value, the bar snaps back to the current value and
        // nothing is stored.
        if (!callChangeListener(newValue)) {
            seekBar.setProgress(value - min);
            return;
        }
        value = newValue;
        // The preference is written here only, on a user move, which keeps stored keys limited to
        // values the user actually set.
        persistInt(value);
        valueView.setText(value + unit);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
