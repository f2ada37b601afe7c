/*
 * Each test opens the real settings screens from home, changes preferences through them and posts
 * notifications via SystemHost. It then inspects the popup views, the panel rows and the
 * broadcasts the app sent. check changes a checkbox through its screen, iconPixel reads the middle
 * pixel of an entry's icon, and sent counts broadcasts by their intent action.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The content, quick-reply and style settings, each set through its screen or a preset, then a notification posted. */
@RunWith(RobolectricTestRunner.class)
public class ContentAndStyleTest {

    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @SuppressWarnings("deprecation")
    private static void check(PreferenceActivity screen, String key, boolean on) {
        ((CheckBoxPreference) screen.findPreference(key)).setChecked(on);
    }

    private static int iconPixel(View entry) {
        // Assumes the icon is a BitmapDrawable; any other drawable throws ClassCastException.
        Bitmap icon = ((BitmapDrawable) ((ImageView) entry.findViewById(R.id.entry_icon)).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private int sent(String action) {
        int n = 0;
        // Matches the intent action itself, unlike assertPreviewSends, which reads the "Action"
        // extra.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void popupShowsTheChosenPartsThePictureOnlyWhenAskedAndMarksReadOnOpen() throws Exception {
        host.start(true);
        SettingsContent content = BehaviourScreensTest.openFromHome("homeContent");
        MultiSelectListPreference parts = (MultiSelectListPreference) content.findPreference("prefSamCont");
        // The default parts are 1, 2 and 4; adding "3" later is what makes the time visible in the
        // panel row.
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4")), parts.getValues());
        check(BehaviourScreensTest.openFromHome("homeBehave"), "prefMarkRead", true);
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        PendingIntent read = PendingIntent.getBroadcast(host.app, 1, new Intent("READ"), 0);
        // The read PendingIntent sits in a CarExtender unread conversation, and opening the popup
        // fires it.
        Notification n = host.builder("Ann", "Hi").setLargeIcon(red).extend(new Notification.CarExtender()
                .setUnreadConversation(new Notification.CarExtender.Builder("Ann")
                        .setReadPendingIntent(read).addMessage("Hi").build())).build();
        n.largeIcon = red; // as the system's delivery to a listener fills it
        host.post(7, n);
        View popup = host.popup();
        assertEquals(View.GONE, popup.findViewById(R.id.popup_time).getVisibility());
        // The large picture stays off the icon until _iconApp is set for the app.
        assertNotEquals(Color.RED, iconPixel(popup));

        // SettingsApps gets the package as EXTRA_TITLE and its label as EXTRA_TEXT.
        Intent appSettings = new Intent(host.app, SettingsApps.class).putExtra(Intent.EXTRA_TITLE, SystemHost.OTHER)
                .putExtra(Intent.EXTRA_TEXT, "Chat");
        check(Robolectric.buildActivity(SettingsApps.class, appSettings).setup().get(), SystemHost.OTHER + "_iconApp", true);
        host.post(8, n);
        assertEquals(Color.RED, iconPixel(host.popup()));
        host.popup().performClick();
        SystemHost.idle();
        // One click fires the read intent exactly once.
        assertEquals(1, sent("READ"));

        parts.setValues(new HashSet<>(Arrays.asList("1", "2", "3", "4")));
        host.post(9, host.builder("Bob", "Time").build());
        host.service.gridPanel("0");
        // The first row of panel_list belongs to the notification just posted with part "3"
        // enabled.
        View row = ((ViewGroup) host.shownWith(R.id.panel_list).findViewById(R.id.panel_list)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.popup_time).getVisibility());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void replyFieldSendsSeveralSendsOnEnterOpensFromItsIconAndFromTheBubble() throws Exception {
        // Expert mode is set before the quick screen opens, so the screen reads it at creation.
        prefs.edit().putBoolean("isExpertMode", true).commit();
        host.start(true);
        SettingsQuick quick = BehaviourScreensTest.openFromHome("homeQuick");
        check(quick, "prefSendMultiple", true);
        check(quick, "preQuickSendEnter", true);
        // With prefQuickIni off, the reply field starts hidden and opens from its icon.
        check(quick, "prefQuickIni", false);
        prefs.edit().putBoolean("prefQuickFloat", true).commit();
        host.post(7, host.replyNotification("Ann", "Lunch?"));
        View popup = host.popup();
        assertEquals(View.GONE, popup.findViewById(R.id.popup_reply).getVisibility());
        popup.findViewById(R.id.popup_reply_icon).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_reply).getVisibility());

        EditText field = (EditText) popup.findViewById(R.id.popup_reply_text);
        field.setText("One");
        // Enter sends "One" and the button sends "Two", which gives two REPLY broadcasts.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        field.setText("Two");
        popup.findViewById(R.id.popup_send).performClick();
        SystemHost.idle();
        assertEquals(2, sent("REPLY"));
        assertEquals("", field.getText().toString());
        // With prefSendMultiple on, the same popup stays after sending and only the field is
        // cleared.
        assertTrue(popup == host.popup());

        host.service.hidePopup();
        host.service.showFloating(1);
        // With prefQuickFloat on, tapping the bubble reopens the popup with the reply field
        // already shown.
        SystemHost.tap(host.shownWith(R.id.bubble_icon));
        assertEquals(View.VISIBLE, host.popup().findViewById(R.id.popup_reply).getVisibility());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void presetEightShowsItsTypefaceCornersPaddingDividersAndActionColours() throws Exception {
        host.start(true);
        PendingIntent call = PendingIntent.getBroadcast(host.app, 2, new Intent("CALL"), 0);
        host.post(7, host.builder("Ann", "Hello").addAction(R.drawable.l_call, "Call back", call).build());
        SettingsSidebarStyleFragGd hub = BehaviourScreensTest.openFromHome("homeStyle");
        ((ListPreference) hub.findPreference("prefListPresetGd")).setValue("8");
        // Posted after preset 8 is chosen, because the first post at id 7 used the earlier style.
        host.post(8, host.builder("Bob", "Hi").addAction(R.drawable.l_call, "Call back", call).build());
        LinearLayout actions = (LinearLayout) host.popup().findViewById(R.id.popup_actions);
        assertEquals(Color.WHITE, ((ColorDrawable) actions.getBackground()).getColor());
        assertEquals(0xFF1E88E5, ((Button) actions.getChildAt(0)).getCurrentTextColor());
        // The action bar's background, button text and divider carry preset 8's colours.
        assertEquals(0xFF424242, ((GradientDrawable) actions.getDividerDrawable()).getColor().getDefaultColor());

        Preference preview = hub.findPreference("prefListPreviewGd");
        preview.getOnPreferenceClickListener().onPreferenceClick(preview);
        LinearLayout list = (LinearLayout) host.shownWith(R.id.panel_list).findViewById(R.id.panel_list);
        View row = list.getChildAt(0);
        // One dp in pixels, so the corner and padding checks hold at any density; at density 1.5,
        // 8 dp rounds to 12 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, host.app.getResources().getDisplayMetrics());
        Typeface title = ((TextView) row.findViewById(R.id.entry_title)).getTypeface();
        // A null typeface counts as not bold.
        assertFalse(title != null && title.isBold());
        GradientDrawable face = (GradientDrawable) ((LayerDrawable) row.getBackground()).getDrawable(0);
        assertEquals(2 * dp, face.getCornerRadius(), 0.01);
        assertEquals(Math.round(8 * dp), row.getPaddingLeft());
        assertEquals(Color.WHITE, ((GradientDrawable) list.getDividerDrawable()).getColor().getDefaultColor());
        // Dividers are drawn only between rows, not before the first row or after the last.
        assertEquals(LinearLayout.SHOW_DIVIDER_MIDDLE, list.getShowDividers());
    }
}
