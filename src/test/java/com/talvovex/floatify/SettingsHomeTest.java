/*
 * Drives the main settings screen through Robolectric: starting it, answering the licence dialog,
 * reacting to a crash trace left in private storage, toggling the running switch and opening each
 * listed entry. Each test builds a fresh activity with start(). It then reads outcomes from the
 * shadows of the activity, the application and the notification manager, and from the default
 * shared preferences. The test on notifications uses SystemHost to act as the system, so the
 * running preference is already set before the screen turns it off.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsHomeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup runs the full create, start and resume sequence, so a dialog shown on start is already
     * up when the caller looks for it.
     */
    static SettingsHome start() {
        ActivityController<SettingsHome> c = Robolectric.buildActivity(SettingsHome.class).setup();
        return c.get();
    }

    @Test
    public void firstStartShowsTheLicenceRefusingFinishesAcceptingStoresIt() {
        SettingsHome home = start();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        licence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Drains the main looper so any work the click posted, such as finishing, has run before
        // the check.
        SystemHost.idle();
        assertTrue(home.isFinishing());

        home = start();
        // A second start is expected to show the licence again after the refusal; accepting it
        // keeps the screen open and writes true under eula.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
        assertFalse(home.isFinishing());
        assertTrue(prefs.getBoolean("eula", false));
    }

    @Test
    public void savedCrashTraceIsOfferedByMailOnTheNextStart() throws Exception {
        // The trace goes into the app's private files under the name the next start checks; its
        // content is only a sample line.
        FileOutputStream out = app.openFileOutput("stack.trace", Context.MODE_PRIVATE);
        out.write("java.lang.RuntimeException: settings broke".getBytes());
        out.close();
        SettingsHome home = start();
        // The first activity started on that start must be a chooser for sending the trace.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void runningSwitchStartsTheServiceAndAsksForNotificationAccess() {
        SettingsHome home = start();
        ((SwitchPreference) home.findPreference("prefRunning")).setChecked(true);
        Intent started = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(FloatifyService.class.getName(), started.getComponent().getClassName());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(home.getApplication()).getNextStartedActivity().getAction());

        ((SwitchPreference) home.findPreference("prefRunning")).setChecked(false);
        assertEquals(FloatifyService.class.getName(),
                shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchedOffFloatifyTakesNoNotification() {
        SystemHost host = new SystemHost().start(true);
        ((SwitchPreference) start().findPreference("prefRunning")).setChecked(false);
        host.post("Ann", "Hello");
        assertNull(host.popup());
        // pkgNameNoti holds the notifications the service keeps; empty means the post was dropped,
        // not merely left unshown.
        assertTrue(host.service.pkgNameNoti.isEmpty());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        SettingsHome home = start();
        android.preference.PreferenceScreen screen = home.getPreferenceScreen();
        // Preference 0 is skipped; every later entry must carry an intent that names an activity
        // class.
        for (int i = 1; i < screen.getPreferenceCount(); i++) {
            Intent entry = screen.getPreference(i).getIntent();
            Class<? extends android.app.Activity> c = Class.forName(entry.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class);
            // Each activity is launched with its entry's intent and must not finish itself during
            // setup; its simple name labels a failure.
            assertFalse(c.getSimpleName(), Robolectric.buildActivity(c, entry).setup().get().isFinishing());
        }
    }

    @Test
    public void testReplyNotificationsArePostedAndOpenTheHomeScreen() {
        Helper.postTestReplyNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The three ids the helper is expected to post under; each notification's content intent
        // must open SettingsHome.
        for (int id : new int[] {123, 418, 111}) {
            Notification n = shadowOf(nm).getNotification(id);
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SettingsHome.class.getName(), open.getComponent().getClassName());
        }
    }
}
