/*
 * Checks that choices made on the "When to show", behaviour and lock-screen screens change what a
 * posted notification does. That covers whether a popup, a bubble or nothing appears, whether the
 * screen wakes and locks again, and how the lock-screen panel and popup look and how long they
 * stay. Each test starts a bound SystemHost, opens screens through
 * BehaviourScreensTest.openFromHome, sets list values with choose and then posts notifications as
 * the system would. Outcomes are read from the windows SystemHost finds, from the count of held
 * notifications and from the keyguard, power and sensor shadows. The main looper is advanced by
 * fixed times to reach timeouts.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** The "When to show", wake and lock-screen settings, each set through its screen, then a notification posted. */
@RunWith(RobolectricTestRunner.class)
public class ShowSettingsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host and windows.
     */
    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    private final KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);

    /**
     * Sets the value on that screen's own ListPreference, so the setting goes through the screen
     * rather than straight into preferences.
     */
    @SuppressWarnings("deprecation")
    private static void choose(PreferenceActivity screen, String key, String value) {
        ((ListPreference) screen.findPreference(key)).setValue(value);
    }

    /**
     * Number of notifications the service holds, whether shown or not.
     */
    private int held() {
        return host.service.pkgNameNoti.size();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void whenToShowFollowsTheModesTheLockTheForegroundAppAndTheOrientation() throws Exception {
        host.start(true);
        SettingsWhen when = BehaviourScreensTest.openFromHome("homeWhen");
        // With mode "1" the notification is held but no popup appears.
        choose(when, "prefNotifAuto", "1");
        host.post(1, host.builder("Ann", "Off").build());
        assertNull(host.popup());
        assertEquals(1, held());

        // Mode "4" shows a window holding the bubble icon instead of a popup.
        choose(when, "prefNotifAuto", "4");
        host.post(2, host.builder("Bob", "Bubble").build());
        assertNull(host.popup());
        assertNotNull(host.shownWith(R.id.bubble_icon));

        choose(when, "prefNotifAuto", "3");
        // With these two values a post made while locked waits; unlocking plus the USER_PRESENT
        // broadcast brings up its popup.
        choose(when, "prefNotifOnUnlocked", "3");
        shadowOf(keyguard).setKeyguardLocked(true);
        host.post(3, host.builder("Cid", "Locked").build());
        assertNull(host.popup());
        shadowOf(keyguard).setKeyguardLocked(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        SystemHost.idle();
        View popup = host.popup();
        assertEquals("Cid", SystemHost.text(popup, R.id.entry_title));

        ((CheckBoxPreference) when.findPreference("prefShowOnlyHome")).setChecked(true);
        UsageStatsManager usage = (UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Only-home is on and the chat app is reported as just moved to the foreground, so the
        // next post must leave the Cid popup as it is.
        shadowOf(usage).addEvent(SystemHost.OTHER, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        host.post(4, host.builder("Dan", "Chat is open").build());
        assertSame(popup, host.popup());

        ((CheckBoxPreference) when.findPreference("prefShowOnlyHome")).setChecked(false);
        // Written straight to preferences as no screen is used; "+land" turns the configuration to
        // landscape, and again the popup must stay the same.
        prefs.edit().putBoolean("prefShowLandscape", false).commit();
        RuntimeEnvironment.setQualifiers("+land");
        host.post(5, host.builder("Eve", "Landscape").build());
        assertSame(popup, host.popup());
        // All five posts are held, whether or not they were shown.
        assertEquals(5, held());
    }

    @Test
    public void wakeAndLockAgainLocksWhenThePopupHidesAndAPocketKeepsTheScreenOff() throws Exception {
        host.start(true);
        SettingsBehave behave = BehaviourScreensTest.openFromHome("homeBehave");
        // Wake mode "4" with the device admin active: a post while the screen is off must take a
        // wake lock.
        choose(behave, "prefNotifWakeSelect", "4");
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(host.app, DevAdminRec.class));
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        host.post("Ann", "Wake me");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(power).setIsInteractive(true);
        // The screen is on now; five seconds after the first post a second one must show Bea in
        // the popup while the keyguard stays unlocked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        host.post(2, host.builder("Bea", "Still reading").build());
        assertEquals("Bea", SystemHost.text(host.popup(), R.id.entry_title));
        assertFalse(keyguard.isKeyguardLocked());
        // Eleven more seconds, sixteen after the first post, the popup must be gone and the
        // keyguard locked again.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(host.popup());
        assertTrue(keyguard.isKeyguardLocked());

        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf(power).setIsInteractive(false);
        // Mode "3" with a proximity sensor of range 5: a reading of 0 must keep Bob's popup from
        // showing, while a reading of 5, the full range, after the next post lets Cid's popup
        // appear.
        choose(behave, "prefNotifWakeSelect", "3");
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        host.post(8, host.builder("Bob", "In a pocket").build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        assertNull(host.popup());
        host.post(9, host.builder("Cid", "On the desk").build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
        assertEquals("Cid", SystemHost.text(host.popup(), R.id.entry_title));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void lockScreenShowsTheDarkenedPictureThenThePopupAtTheBottomForItsDuration() throws Exception {
        // The picture, as the gallery gives it; wallpaper and darken are pro items of the screen.
        File picture = new File(host.app.getFilesDir(), "wall.png");
        // A plain white 32 by 32 picture, so any darkening shows directly in the pixel values.
        Bitmap white = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture path and the darken option are written before the host starts.
        prefs.edit().putBoolean("prefCustomWallpaper", true).putString("prefCustomWall_path", picture.getPath())
                .putBoolean("prefLockDarken", true).commit();
        host.start(true);
        // Lock-screen mode "3" makes a post made while locked show the window holding panel_list.
        choose(BehaviourScreensTest.openFromHome("homeWhen"), "prefNotifLockscreen", "3");
        shadowOf(keyguard).setKeyguardLocked(true);
        host.post(1, host.builder("Ann", "Panel").build());
        Drawable background = host.shownWith(R.id.panel_list).getBackground();
        Bitmap drawn = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 32, 32);
        background.draw(new Canvas(drawn));
        // The panel background is drawn into a 32 by 32 bitmap; white has a red channel of 255, so
        // a centre value below 128 means it was darkened by more than half.
        assertTrue(Color.red(drawn.getPixel(16, 16)) < 128);

        SettingsLockscreen lock = BehaviourScreensTest.openFromHome("homeLockscreen");
        // Lock type "2" with the top option off must place the popup at the bottom.
        choose(lock, "prefLockType", "2");
        ((CheckBoxPreference) lock.findPreference("prefLockTop")).setChecked(false);
        host.post(2, host.builder("Bob", "Popup").build());
        View popup = host.popup();
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getLayoutParams()).gravity);
        // At 14 seconds the popup is still the same window and by 16 it is gone, so its shown time
        // falls between the two.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertSame(popup, host.popup());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(host.popup());
    }
}
