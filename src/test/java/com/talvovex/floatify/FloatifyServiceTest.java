/*
 * Checks how posted notifications reach FloatifyService and become popups, and how the popups go
 * away. Each test starts SystemHost, posts through the observer and then asserts on the shown
 * views, the started activity and what the observer still holds. The boolean passed to start
 * chooses whether the observer talks to a bound service or reaches it by broadcast, and the tests
 * cover both paths. SystemHost.idle runs the queued main-looper work, such as window removal and
 * cancels, before each check.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatifyServiceTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host with no popups or
     * notifications left over.
     */
    private final SystemHost host = new SystemHost();

    @Test
    public void postedNotificationPopsUpThroughTheBoundService() {
        host.start(true).post("Ann", "See you at <b>noon</b>");
        assertEquals(1, host.shown().size());
        View popup = host.shown().get(0);
        assertEquals("Ann", SystemHost.text(popup, R.id.entry_title));
        // Markup in the posted text is stripped before display, so "See you at <b>noon</b>" shows
        // as "See you at noon".
        assertEquals("See you at noon", SystemHost.text(popup, R.id.entry_text));
        // The first entry of pkgNameNoti is the package the shown notification came from,
        // SystemHost.OTHER here.
        assertEquals(SystemHost.OTHER, host.service.pkgNameNoti.get(0));
    }

    @Test
    public void unboundObserverReachesTheServiceByBroadcast() {
        host.start(false).post("Ann", "Hello");
        assertEquals(1, host.shown().size());
        assertEquals("Hello", SystemHost.text(host.shown().get(0), R.id.entry_text));
    }

    @Test
    public void tapOpensTheNotificationAndTheObserverCancelsIt() {
        host.start(true).post("Ann", "Hello");
        host.shown().get(0).performClick();
        SystemHost.idle();
        assertTrue(host.shown().isEmpty());
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsHome.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, host.observer.getActiveNotifications().length);
    }

    @Test
    public void swipeDismissesAndTheObserverCancelsIt() {
        host.start(true).post("Ann", "Hello");
        View popup = host.shown().get(0);
        // Gives the popup a 300 by 80 size, so the touch coordinates below fall on a laid-out
        // view.
        popup.layout(0, 0, 300, 80);
        long t = android.os.SystemClock.uptimeMillis();
        // A horizontal drag from x 10 to x 200 over 90 ms, long enough to dismiss the popup
        // instead of counting as a tap.
        popup.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 40, 0));
        popup.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 150, 40, 0));
        popup.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, 200, 40, 0));
        SystemHost.idle();
        assertTrue(host.shown().isEmpty());
        // Unlike a tap, a swipe starts no activity.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertEquals(0, host.observer.getActiveNotifications().length);
    }

    @Test
    public void removeTakesTheShownEntryAway() {
        host.start(true);
        // post returns the StatusBarNotification, which is fed straight back to the observer as a
        // removal.
        host.observer.onNotificationRemoved(host.post("Ann", "Hello"));
        SystemHost.idle();
        assertTrue(host.shown().isEmpty());
        assertTrue(host.service.pkgNameNoti.isEmpty());
    }

    @Test
    public void previewNormalShowsTheSample() {
        host.start(true);
        // Posts the app's own preview sample; pkgNameNoti stays empty afterwards, so the sample is
        // not kept as a held entry.
        Helper.postNotification(host.app);
        SystemHost.idle();
        View popup = host.shown().get(0);
        assertEquals(host.app.getString(R.string.preview_text), SystemHost.text(popup, R.id.entry_text));
        assertTrue(host.service.pkgNameNoti.isEmpty());
    }

    @Test
    public void getNotificationsDropsEntriesWhoseNotificationIsGone() {
        host.start(true).post("Ann", "Hello");
        // Two notifications are still posted, and two entries are added by calling getNotification
        // directly for a package with nothing posted, one per Key (k1, k2), which gives 4 entries.
        host.post(8, host.builder("Bob", "Hi").build());
        Intent stale = new Intent("com.talvovex.floatify");
        stale.putExtra("PkgName", "com.example.gone");
        stale.putExtra("Key", "k1");
        host.service.getNotification(stale, null);
        host.service.getNotification(new Intent(stale).putExtra("Key", "k2"), null);
        assertEquals(4, host.service.pkgNameNoti.size());

        // A getNotifications broadcast with Id 0 and an empty PkgName makes the service recheck
        // its entries against the active notifications; only the two still posted remain.
        Intent ask = new Intent("com.talvovex.floatify").putExtra("Action", "getNotifications");
        host.app.sendBroadcast(ask.putExtra("Id", 0).putExtra("PkgName", ""));
        SystemHost.idle();
        assertEquals(2, host.service.pkgNameNoti.size());
        assertTrue(!host.service.pkgNameNoti.contains("com.example.gone"));
    }
}
