/*
 * Drives the real settings screens and synthetic touch sequences to check what each gesture
 * setting does. Each test starts SystemHost, flips a preference through a screen opened from home,
 * posts notifications, and then replays a swipe, tap, double tap or long press. It then asserts
 * which popup, bubble or panel is shown, which activity starts and what the observer cancels. The
 * static helpers build MotionEvents with explicit down and event times so timing-based detectors
 * see realistic intervals, and they idle the main looper so posted work runs before the
 * assertions.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The gestures of the Interaction and Gestures screens on the popup, its icon, the bubble and the status-bar strip. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Inverts the checkbox's current state instead of setting a value, so the result depends on
     * the default, and calling it twice on one key restores the original state.
     */
    @SuppressWarnings("deprecation")
    private static void check(PreferenceActivity screen, String key) {
        ((CheckBoxPreference) screen.findPreference(key)).setChecked(!((CheckBoxPreference) screen.findPreference(key)).isChecked());
    }

    private static void touch(View v, int action, long down, long at, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /**
     * Three events 40 ms apart, with the move at the midpoint; for example 250,40 to 20,40 passes
     * through 135,40.
     */
    private static void swipe(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, fromX, fromY);
        touch(v, MotionEvent.ACTION_MOVE, t, t + 40, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(v, MotionEvent.ACTION_UP, t, t + 80, toX, toY);
        SystemHost.idle();
    }

    /**
     * Two taps at the same point, with the second starting 120 ms after the first; a
     * GestureDetector reads the pair as one double tap.
     */
    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(v, MotionEvent.ACTION_UP, t, t + 40, 10, 10);
        touch(v, MotionEvent.ACTION_DOWN, t + 120, t + 120, 10, 10);
        touch(v, MotionEvent.ACTION_UP, t + 120, t + 160, 10, 10);
        SystemHost.idle();
    }

    @Test
    public void popupSwipesTapsAndIconLongPressFollowTheInteractionScreen() throws Exception {
        host.start(true);
        SettingsInteraction interaction = BehaviourScreensTest.openFromHome("homeInteraction");
        // With this toggle, a right-to-left swipe leaves the same popup in place and starts
        // nothing, while the left-to-right swipe below dismisses it.
        check(interaction, "prefNotLeftPushNew");
        host.post(1, host.builder("Ann", "Swipe").build());
        View popup = host.popup();
        popup.layout(0, 0, 300, 80);
        swipe(popup, 250, 40, 20, 40);
        assertSame(popup, host.popup());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        swipe(popup, 20, 40, 250, 40);
        assertNull(host.popup());

        // After this toggle a single tap no longer opens the notification; a double tap starts its
        // SettingsHome activity and closes the popup.
        check(interaction, "prefNotDb");

        host.post(2, host.builder("Bob", "Tap").build());
        popup = host.popup();
        SystemHost.tap(popup);
        assertSame(popup, host.popup());
        doubleTap(popup);
        assertEquals(SettingsHome.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(host.popup());

        check(interaction, "prefNotLongIcon");
        host.post(3, host.builder("Cid", "Press").build());
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent; advancing the looper by one second lets the long-press timeout fire
        // while the finger is still down. The press opens SettingsApps titled with the
        // notification's package.
        touch(host.popup().findViewById(R.id.entry_icon), MotionEvent.ACTION_DOWN, t, t, 10, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsApps.class.getName(), settings.getComponent().getClassName());
        assertEquals(SystemHost.OTHER, settings.getStringExtra(Intent.EXTRA_TITLE));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void bubbleDoubleTapMakesTheObserverCancelAllNotifications() throws Exception {
        host.start(true);
        SettingsWhen when = BehaviourScreensTest.openFromHome("homeWhen");
        ((ListPreference) when.findPreference("prefNotifAuto")).setValue("4");
        check(BehaviourScreensTest.openFromHome("homeInteraction"), "prefFloatDb");
        host.post(1, host.builder("Ann", "One").build());
        host.post(2, host.builder("Bob", "Two").build());
        doubleTap(host.shownWith(R.id.bubble_icon));
        assertEquals(0, host.observer.getActiveNotifications().length);
        assertNull(host.shownWith(R.id.bubble_icon));
    }

    @Test
    public void swipeDownOnTheStripOpensThePanelUnlessAnExcludedAppIsInFront() {
        host.start(true);
        // A downward drag from y 2 to y 400 that starts at the strip's top edge.
        swipe(host.service.strip, 100, 2, 100, 400);
        View panel = host.shownWith(R.id.panel_list);
        assertNotNull(panel);
        panel.performClick();

        // exGesture holds package/activity entries; this one names the other app's Main activity.
        prefs.edit().putString("exGesture", SystemHost.OTHER + "/" + SystemHost.OTHER + ".Main").commit();
        UsageStatsManager usage = (UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Robolectric's usage stats now report the other package as moved to the foreground, so
        // the same swipe opens no panel.
        shadowOf(usage).addEvent(SystemHost.OTHER, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        swipe(host.service.strip, 100, 2, 100, 400);
        assertNull(host.shownWith(R.id.panel_list));
    }

    @Test
    public void openingThePanelDropsANotificationTheSystemRemovedSilently() {
        host.start(true);
        StatusBarNotification gone = host.post("Ann", "Hello");
        // The notification is cancelled on the observer alone, so the service still holds an entry
        // for a notification that is no longer active.
        host.observer.cancelNotification(gone.getKey());
        // Opening the panel directly with gridPanel("0") drops the stale entry, so the list has no
        // rows.
        host.service.gridPanel("0");
        SystemHost.idle();
        ViewGroup list = (ViewGroup) host.shownWith(R.id.panel_list).findViewById(R.id.panel_list);
        assertEquals(0, list.getChildCount());
    }
}
