/*
 * Checks the reply controls on notification popups. It covers sending typed text through
 * RemoteInput, canned replies from directReply, when the popup takes the keyboard and whether it
 * then stays past its timeout, the preview and Launch paths, and the configurable row buttons.
 * Tests post reply-capable notifications through SystemHost and read the sent reply back from the
 * broadcasts Robolectric recorded for the application.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {

    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Scans every broadcast the app has sent and returns the first with action REPLY, or null if
     * there is none.
     */
    private Intent sentReply() {
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ("REPLY".equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void typedReplyIsSentUnderTheResultKeyAndAnEmptyFieldSendsNothing() {
        host.start(true).post(7, host.replyNotification("Ann", "Lunch?"));
        View popup = host.popup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_reply).getVisibility());
        popup.findViewById(R.id.popup_send).performClick();
        // With the reply field empty, pressing send broadcasts nothing.
        assertNull(sentReply());

        ((EditText) popup.findViewById(R.id.popup_reply_text)).setText("Yes, at one");
        popup.findViewById(R.id.popup_send).performClick();
        SystemHost.idle();
        Intent sent = sentReply();
        // The typed text comes back from the sent intent under the result key reply_text, and the
        // popup is gone afterwards.
        assertEquals("Yes, at one", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
        assertTrue(host.shown().isEmpty());
    }

    @Test
    public void cannedReplyFillsTheField() {
        // The two canned replies are separated by |, so the popup gets one button per reply, and
        // tapping the second copies its text into the field.
        prefs.edit().putString("directReply", "On my way|Call you later").commit();
        host.start(true).post(7, host.replyNotification("Ann", "Lunch?"));
        ViewGroup canned = (ViewGroup) host.popup().findViewById(R.id.popup_canned);
        assertEquals(2, canned.getChildCount());
        canned.getChildAt(1).performClick();
        assertEquals("Call you later", SystemHost.text(host.popup(), R.id.popup_reply_text));

        // An empty directReply gives a reply popup with no canned buttons.
        prefs.edit().putString("directReply", "").commit();
        host.post(8, host.replyNotification("Bob", "Tea?"));
        assertEquals(0, ((ViewGroup) host.popup().findViewById(R.id.popup_canned)).getChildCount());
    }

    private boolean popupTakesTheKeyboard() {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) host.popup().getLayoutParams();
        // The popup can take the keyboard only while FLAG_NOT_FOCUSABLE is clear in its window
        // flags.
        return (p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    @Test
    public void replyPopupTakesTheKeyboardWhenAskedOrTouchedAndOnlyThenStays() {
        // With prefActionButton1 set to "2", the first row button gives the popup the keyboard.
        prefs.edit().putString("prefActionButton1", "2").commit();
        host.start(true).post(7, host.replyNotification("Ann", "Lunch?"));
        assertFalse(popupTakesTheKeyboard());
        // Without focus the reply popup times out; 11 seconds of idle leave nothing shown.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(host.popup());

        host.post(8, host.replyNotification("Bob", "Tea?"));
        // Starting Launch gives the newest reply popup the keyboard.
        Robolectric.buildActivity(Launch.class).setup();
        SystemHost.idle();
        assertTrue(popupTakesTheKeyboard());
        host.post(9, host.replyNotification("Cid", "Now?"));
        ((ViewGroup) host.popup().findViewById(R.id.popup_buttons)).getChildAt(0).performClick();
        assertTrue(popupTakesTheKeyboard());

        host.post(10, host.replyNotification("Dee", "Later?"));
        // A DOWN on the reply field also gives the popup the keyboard, and a popup with the
        // keyboard is still shown after 15 seconds of idle.
        host.popup().findViewById(R.id.popup_reply_text).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(popupTakesTheKeyboard());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNotNull(host.popup());
    }

    @Test
    public void previewReplyShowsTheField() {
        host.start(true);
        // Helper.postReplyNotification posts the app's own sample with a reply action, so its
        // popup shows the field.
        Helper.postReplyNotification(host.app);
        SystemHost.idle();
        assertEquals(View.VISIBLE, host.popup().findViewById(R.id.popup_reply).getVisibility());
    }

    @Test
    public void quickReplyFromLaunchOpensTheNewestReplyField() {
        host.start(true).post(7, host.replyNotification("Ann", "Lunch?"));
        host.post(8, host.builder("Bob", "No reply here").build());
        // The newest popup, Bob's, has no reply action, so its field is hidden.
        assertEquals(View.GONE, host.popup().findViewById(R.id.popup_reply).getVisibility());

        // Launch brings back the newest notification that can take a reply, Ann's, with its field
        // visible.
        Robolectric.buildActivity(Launch.class).setup();
        SystemHost.idle();
        assertEquals("Ann", SystemHost.text(host.popup(), R.id.entry_title));
        assertEquals(View.VISIBLE, host.popup().findViewById(R.id.popup_reply).getVisibility());
    }

    @Test
    public void rowButtonsClearTheNotificationAndStartTheStoredApp() {
        // Button 1 set to "4" clears the notification; button 2 set to "12" starts the app stored
        // in prefActionButton2_pkg.
        prefs.edit().putString("prefActionButton1", "4").putString("prefActionButton2", "12")
                .putString("prefActionButton2_pkg", SystemHost.OTHER).commit();
        host.start(true);
        // Gives the other package a launchable activity so that button 2 has an activity to start.
        host.makeLaunchable(SystemHost.OTHER);
        host.post("Ann", "Hello");
        ViewGroup row = (ViewGroup) host.popup().findViewById(R.id.popup_buttons);
        row.getChildAt(0).performClick();
        SystemHost.idle();
        assertEquals(0, host.observer.getActiveNotifications().length);
        assertTrue(host.shown().isEmpty());

        host.post("Ann", "Again");
        ((ViewGroup) host.popup().findViewById(R.id.popup_buttons)).getChildAt(1).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SystemHost.OTHER, started.getComponent().getPackageName());
    }
}
