/*
 * Tests the HSV colour picker that a list preference opens. Choosing OK stores the colour as an
 * int under the list key plus "_int", and Cancel stores nothing. On the sidebar text page, the
 * same kind of choice shows the pro message instead and stores no colour.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens SettingsQuick's picker for a custom send-button colour. */
    @SuppressWarnings("deprecation")
    private AlertDialog openSendColourPicker() throws Exception {
        SettingsQuick quick = BehaviourScreensTest.openFromHome("homeQuick");
        ((ListPreference) quick.findPreference("prefQuickSendBg")).setValue("6");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chosenColourIsStoredOnOk() throws Exception {
        AlertDialog picker = openSendColourPicker();
        ((SeekBar) picker.findViewById(R.id.color_hue)).setProgress(120);
        ((SeekBar) picker.findViewById(R.id.color_sat)).setProgress(100);
        ((SeekBar) picker.findViewById(R.id.color_val)).setProgress(50);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
        // 0 is only the default here; the test fails if no colour was stored.
        assertEquals(Color.HSVToColor(new float[] {120, 1, 0.5f}), prefs.getInt("prefQuickSendBg_int", 0));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        AlertDialog picker = openSendColourPicker();
        ((SeekBar) picker.findViewById(R.id.color_hue)).setProgress(200);
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SystemHost.idle();
        // Checks that the key is absent, because a stored 0 would also be a valid colour.
        assertFalse(prefs.contains("prefQuickSendBg_int"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void labelColourOfTheTextPageIsAProFeature() {
        SettingsSidebarStyleText text = Robolectric.buildActivity(SettingsSidebarStyleText.class).setup().get();
        ((ListPreference) text.findPreference("prefLabelColGd")).setValue("1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows R.string.pro rather than a picker.
        assertEquals(app.getString(R.string.pro), shadowOf(dialog).getMessage().toString());
        assertFalse(prefs.contains("prefLabelColGd_int"));
    }
}
