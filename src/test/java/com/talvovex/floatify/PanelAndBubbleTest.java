/*
 * Checks the sidebar panel and the floating bubble. It covers the style screen's preview in a
 * preset look, the bubble's preview, live resizing and tap, opening a notification from a panel
 * row, and an enabled widget slot in the panel. Each test starts SystemHost with a posted
 * notification or a prepared preference, opens the panel or bubble, and asserts on the window
 * found by SystemHost.shownWith.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelAndBubbleTest {

    private final SystemHost host = new SystemHost();
    /**
     * Default shared preferences of the host's application, the store the panel and bubble read
     * from.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @SuppressWarnings("deprecation")
    @Test
    public void styleHubPreviewShowsTheHeldEntriesInThePresetLook() throws Exception {
        host.start(true).post("Ann", "Hello");
        SettingsSidebarStyleFragGd hub = BehaviourScreensTest.openFromHome("homeStyle");
        ((ListPreference) hub.findPreference("prefListPresetGd")).setValue("2");
        Preference preview = hub.findPreference("prefListPreviewGd");
        // Calls the preview's click listener directly; the preview lists the one held entry from
        // Ann.
        preview.getOnPreferenceClickListener().onPreferenceClick(preview);
        View panel = host.shownWith(R.id.panel_list);
        ViewGroup list = (ViewGroup) panel.findViewById(R.id.panel_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Ann", SystemHost.text(list.getChildAt(0), R.id.entry_title));
        // preset 2: white background ("2") at 95 %, dark grey cards ("4") with white titles ("2")
        int bg = ((ColorDrawable) panel.findViewById(R.id.panel_box).getBackground()).getColor();
        // 255 * 95 / 100 is 242 in integer arithmetic, so the expected background is white at
        // alpha 242.
        assertEquals(Color.argb(255 * 95 / 100, 255, 255, 255), bg);
        int card = SystemHost.cardColor(list.getChildAt(0));
        // The mask keeps only the RGB bits, so the card's alpha does not affect the comparison
        // with 0x424242.
        assertEquals(0x424242, card & 0xFFFFFF);
        assertEquals(Color.WHITE, ((TextView) list.getChildAt(0).findViewById(R.id.entry_title)).getCurrentTextColor());
    }

    @Test
    public void bubbleShowsResizesAndOpensThePanel() {
        host.start(true).post("Ann", "Hello");
        SettingsSidebarStyleFloatee floatee = Robolectric.buildActivity(SettingsSidebarStyleFloatee.class).setup().get();
        SystemHost.idle();
        // The preview button sits in the activity's custom action-bar view.
        floatee.getActionBar().getCustomView().findViewById(R.id.preview).performClick();
        View bubble = host.shownWith(R.id.bubble_icon);
        assertNotNull(bubble);
        // The bubble icon's width follows the changed prefIconBgSizeFloat without a new preview,
        // here 80.
        prefs.edit().putInt("prefIconBgSizeFloat", 80).commit();
        assertEquals(80, bubble.findViewById(R.id.bubble_icon).getLayoutParams().width);

        // A tap on the bubble opens the panel.
        SystemHost.tap(bubble);
        assertNotNull(host.shownWith(R.id.panel_list));
    }

    @Test
    public void tapOnAPanelRowOpensItsNotification() {
        host.start(true).post("Ann", "Hello");
        // gridPanel("0") opens the panel directly, without a swipe.
        host.service.gridPanel("0");
        ViewGroup list = (ViewGroup) host.shownWith(R.id.panel_list).findViewById(R.id.panel_list);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsHome.class.getName(), opened.getComponent().getClassName());
        // Tapping a row starts its notification's SettingsHome activity and leaves no window
        // shown.
        assertTrue(host.shown().isEmpty());
    }

    @Test
    public void enabledWidgetSlotShowsItsWidgetInThePanel() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(SystemHost.OTHER, SystemHost.OTHER + ".Clock");
        // Robolectric's widget manager reports widget id 42 as bound to the other package's Clock
        // provider.
        shadowOf(AppWidgetManager.getInstance(host.app)).addBoundWidget(42, info);
        // prefWidget_1 turns slot 1 on and prefWidgetId_1 names the widget to show in it.
        prefs.edit().putBoolean("prefWidget_1", true).putInt("prefWidgetId_1", 42).commit();
        host.start(true).service.gridPanel("0");
        ViewGroup slots = (ViewGroup) host.shownWith(R.id.panel_widgets).findViewById(R.id.panel_widgets);
        assertEquals(1, slots.getChildCount());
        // The slot holds the app's WidgetHostView for that widget.
        assertTrue(slots.getChildAt(0) instanceof WidgetHostView);
    }
}
