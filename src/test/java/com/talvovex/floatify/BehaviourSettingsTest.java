/*
 * Robolectric tests that set preferences and then post notifications through SystemHost's listener
 * service. Each test checks the result: whether a popup shows, which sound plays, whether the
 * screen wakes, and when the popup hides. A create listener on ShadowMediaPlayer records every
 * player, so a test can count the sounds started. SystemHost.OTHER is the package whose per-app
 * keys, such as OTHER + "_wakeApp", are set.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BehaviourSettingsTest {

    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Filled by the create listener that tone installs, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Lets the player know the sound at uri, and records each player that is made. */
    private Uri tone(String id) {
        Uri uri = Uri.parse("content://media/internal/audio/media/" + id);
        // Registers a 1000 ms sound with no preparation delay under this uri; without an entry the
        // shadow player has no media for the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return uri;
    }

    @Test
    public void perAppSoundPlaysItsRingtoneAndEmptyPlaysNone() {
        Uri chat = tone("5");
        // The per-app sound and defaultSound are different tones, so the data source check below
        // shows that the per-app choice wins.
        prefs.edit().putString(SystemHost.OTHER, chat.toString())
                .putString("defaultSound", tone("9").toString()).commit();
        host.start(true).post("Ann", "Hello");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(host.app, chat), players.get(0).getDataSource());

        // "empty" for the app means no sound, even though defaultSound is still set, so the count
        // stays at 1.
        prefs.edit().putString(SystemHost.OTHER, "empty").commit();
        host.post(8, host.builder("Bob", "Hi").build());
        assertEquals(1, players.size());
    }

    @Test
    public void appExcludedInTheAppListNeverPopsUp() {
        // The exclusion list is package names joined by "|"; the posting package is the second
        // entry.
        prefs.edit().putString("appsNotifExclude", "com.example.other|" + SystemHost.OTHER).commit();
        host.start(true).post("Ann", "Hello");
        assertTrue(host.shown().isEmpty());
        // Nothing is recorded at all, unlike during quiet hours, where the notification is kept.
        assertTrue(host.service.pkgNameNoti.isEmpty());
    }

    private void quietHours(int fromHour, int toHour) {
        prefs.edit().putBoolean("prefQuiet", true).putInt("quiet_h_start", fromHour).putInt("quiet_m_start", 0)
                .putInt("quiet_h_end", toHour).putInt("quiet_m_end", 0).commit();
    }

    @Test
    public void quietHoursHoldButDoNotPopUpAcrossMidnightToo() {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // For example, at hour 10 the window runs 9 to 11, and at hour 0 it runs 23 to 1, across
        // midnight; either way the current hour is inside it.
        quietHours((now + 23) % 24, (now + 1) % 24);
        prefs.edit().putString("defaultSound", tone("5").toString()).commit();
        host.start(true).post("Ann", "Hello");
        assertTrue(host.shown().isEmpty());
        assertTrue(players.isEmpty());
        // Held in pkgNameNoti even though no popup or sound came.
        assertEquals(1, host.service.pkgNameNoti.size());

        // Reversed, for example 11 to 9 at hour 10, so the window spans midnight and leaves the
        // current hour outside.
        quietHours((now + 1) % 24, (now + 23) % 24);
        host.post(8, host.builder("Bob", "Hi").build());
        assertEquals(1, host.shown().size());
        assertEquals(1, players.size());
    }

    @Test
    public void typingHidesPopupsUntilSevenSecondsAfterTheLastChange() {
        prefs.edit().putBoolean("prefKeyb", true).commit();
        WindowSizeDetector detector = Robolectric.buildService(WindowSizeDetector.class).create().get();
        detector.onServiceConnected();
        // A text change with prefKeyb on sets mHide, which hides popups.
        detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED));
        assertTrue(prefs.getBoolean("mHide", false));

        host.start(true).post("Ann", "Hello");
        assertTrue(host.shown().isEmpty());

        // Changes happen at 0 s and 5 s, so at 10 s it is still hidden, and it clears at 12 s,
        // seven seconds after the last change; each change restarts the wait.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(prefs.getBoolean("mHide", false));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(prefs.getBoolean("mHide", false));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void ongoingNotificationShowsOnlyWithShowOngoing() throws Exception {
        host.start(true);
        SettingsContent content = BehaviourScreensTest.openFromHome("homeContent");
        ((CheckBoxPreference) content.findPreference("prefNotifClear")).setChecked(true);
        host.post(7, host.builder("Radio", "Playing").setOngoing(true).build());
        assertNull(host.popup());

        ((CheckBoxPreference) content.findPreference("prefNotifClear")).setChecked(false);
        ((CheckBoxPreference) content.findPreference("prefNotifOngoing")).setChecked(true);
        // A new id, 8, so this is not treated as the same notification as id 7.
        host.post(8, host.builder("Radio", "Playing").setOngoing(true).build());
        assertEquals("Radio", SystemHost.text(host.popup(), R.id.entry_title));
    }

    @Test
    public void perAppWakeWakesTheScreen() {
        prefs.edit().putBoolean(SystemHost.OTHER + "_wakeApp", true).commit();
        host.start(true).post("Ann", "Hello");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void privacyShowsTheAppNameInPlaceOfTheText() {
        prefs.edit().putBoolean(SystemHost.OTHER + "_privateApp", true).commit();
        host.start(true).post("Ann", "The secret");
        // With privacy on, the entry text shows the app label, "Chat", not the message.
        assertEquals("Chat", SystemHost.text(host.popup(), R.id.entry_text));
    }

    @Test
    public void perAppDurationHidesThePopupAfterItsOwnTime() {
        // With 3, the popup is still shown at 2 s and gone at 3.5 s after posting.
        prefs.edit().putInt(SystemHost.OTHER + "_hideApp", 3).commit();
        host.start(true).post("Ann", "Hello");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, host.shown().size());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(host.popup());
    }
}
