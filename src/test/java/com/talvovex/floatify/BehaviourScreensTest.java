/*
 * Robolectric tests that reach each behaviour screen through the home screen's entry intent, then
 * drive its preferences. Each test checks what lands in the default SharedPreferences, or which
 * activity or broadcast the screen starts. Values written there by one step are read by screens
 * opened later in the same test. The helpers openFromHome, click, nextStarted, lastStarted and
 * assertPreviewSends are static so that the other test classes reuse them.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BehaviourScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens the screen that SettingsHome's entry names, with that entry's intent. */
    @SuppressWarnings({"deprecation", "unchecked"})
    static <T extends Activity> T openFromHome(String key) throws Exception {
        // The home screen built by SettingsHomeTest.start supplies the entry's intent, so the
        // screen gets the same component and extras a tap on that entry would give it.
        SettingsHome home = SettingsHomeTest.start();
        Intent intent = home.findPreference(key).getIntent();
        // The class comes from the intent's component name, so T is checked only where the caller
        // assigns the result; a mismatched variable type throws ClassCastException there.
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its preferences exist
        // before any findPreference call.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    static void click(PreferenceActivity a, String key) {
        Preference p = a.findPreference(key);
        // Calls the listener set on the preference rather than clicking a view, so only keys that
        // have a click listener work; a missing key or listener throws NullPointerException.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    static Intent nextStarted(Activity a) {
        // Each call removes the intent from the shadow's queue and returns the next started
        // activity, or null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void behaveStoresMuteQuietHoursAndAsksForDeviceAdmin() throws Exception {
        SettingsBehave behave = openFromHome("homeBehave");
        click(behave, "soundDefault");
        // Item index 1 of the sound list stores the value "empty" rather than a ringtone uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("empty", prefs.getString("defaultSound", ""));

        ((CheckBoxPreference) behave.findPreference("prefQuiet")).setChecked(true);
        // Checking prefQuiet opens a start-time picker, and confirming it leads to a second picker
        // for the end time.
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(22, 30);
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled before the next dialog is fetched, so that the end-time picker is the latest one
        // shown.
        SystemHost.idle();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(7, 15);
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
        // 22:30 to 07:15 crosses midnight; the four parts are stored as separate ints, and -1
        // marks a missing key.
        assertEquals(22, prefs.getInt("quiet_h_start", -1));
        assertEquals(30, prefs.getInt("quiet_m_start", -1));
        assertEquals(7, prefs.getInt("quiet_h_end", -1));
        assertEquals(15, prefs.getInt("quiet_m_end", -1));

        ((ListPreference) behave.findPreference("prefNotifWakeSelect")).setValue("4");
        // Wake mode "4" sends the user to the device admin request.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted(behave).getAction());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void whenExcludesAppsAndShowsExpertItemsOnlyInExpertMode() throws Exception {
        SettingsWhen when = openFromHome("homeWhen");
        // prefShowFullscreen is absent until isExpertMode is true, and the screen is reopened at
        // the end because the flag is read when the screen is built.
        assertNull(when.findPreference("prefShowFullscreen"));
        click(when, "excludeApps");
        Intent list = nextStarted(when);
        assertEquals(ExcludeAppsList.class.getName(), list.getComponent().getClassName());
        // The list screen gets the key it edits as EXTRA_TITLE.
        assertEquals("appsExclude", list.getStringExtra(Intent.EXTRA_TITLE));

        prefs.edit().putBoolean("isExpertMode", true).commit();
        when = openFromHome("homeWhen");
        assertNotNull(when.findPreference("prefShowFullscreen"));
    }

    static void assertPreviewSends(Activity a, String action) {
        a.getActionBar().getCustomView().findViewById(R.id.preview).performClick();
        // Reads the first broadcast the application sent, so the preview must be the first
        // broadcast in the test; the expected value is the "Action" extra, not the intent action.
        Intent sent = shadowOf((android.app.Application) a.getApplicationContext()).getBroadcastIntents().get(0);
        assertEquals(action, sent.getStringExtra("Action"));
    }

    @Test
    public void contentPreviewSendsPreviewNormal() throws Exception {
        assertPreviewSends(openFromHome("homeContent"), "previewNormal");
    }

    @Test
    public void interactionPreviewSendsPreviewNormal() throws Exception {
        assertPreviewSends(openFromHome("homeInteraction"), "previewNormal");
    }

    @SuppressWarnings("deprecation")
    @Test
    public void lockscreenSwitchesLayoutsAndOpensGestures() throws Exception {
        SettingsLockscreen lock = openFromHome("homeLockscreen");
        // A picked picture whose provider gives no file path leaves the picture option off.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        RoboCursor empty = new RoboCursor();
        empty.setColumnNames(java.util.Collections.singletonList(MediaStore.Images.Media.DATA));
        empty.setResults(new Object[0][]);
        shadowOf(lock.getContentResolver()).setCursor(picked, empty);
        // Set to true first so that the check below shows the returned picture switched the option
        // off.
        prefs.edit().putBoolean("prefCustomWallpaper", true).commit();
        // The result is paired with the last started intent, which is taken as the picker request.
        shadowOf(lock).receiveResult(lastStarted(lock), Activity.RESULT_OK, new Intent().setData(picked));
        assertFalse(prefs.getBoolean("prefCustomWallpaper", true));
        // The position preference exists only for lock type "2".
        assertNull(lock.findPreference("position"));
        ((ListPreference) lock.findPreference("prefLockType")).setValue("2");
        assertNotNull(lock.findPreference("position"));
        click(lock, "prefGestures");
        assertEquals(SettingsGestures.class.getName(), lastStarted(lock).getComponent().getClassName());
    }

    /** The last activity started, past the system settings screens that a screen may open first. */
    static Intent lastStarted(Activity a) {
        Intent last = null;
        // Drains the queue and keeps the last intent; it returns null when nothing was started.
        for (Intent i; (i = nextStarted(a)) != null; ) last = i;
        return last;
    }

    @Test
    public void gesturesAskForUsageAccessBeforeTheExcludeList() throws Exception {
        // Built directly, without going through the home screen.
        SettingsGestures gestures = Robolectric.buildActivity(SettingsGestures.class).setup().get();
        click(gestures, "excludeGesture");
        // Usage access settings must be the first activity started, ahead of any exclude list.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted(gestures).getAction());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void quickEditsRepliesShowsThemAndPreviewsTheReplyField() throws Exception {
        // The replies are stored as one string separated by "|".
        prefs.edit().putString("directReply", "On my way|Call you later").commit();
        SettingsQuick quick = openFromHome("homeQuick");
        assertTrue(quick.findPreference("prefDirectReply").getSummary().toString().contains("On my way"));
        click(quick, "prefDirectReply");
        Intent edit = nextStarted(quick);
        assertEquals(DirectOrganize.class.getName(), edit.getComponent().getClassName());
        assertEquals("directReply", edit.getStringExtra(Intent.EXTRA_TITLE));
        // The click above started an activity and sent no broadcast, so the preview broadcast is
        // still the first one.
        assertPreviewSends(quick, "previewReply");
    }

    @SuppressWarnings("deprecation")
    @Test
    public void helpShowsTheChangelogAndTheAdvancedScreenEditsTheTextFilter() throws Exception {
        SettingsHelp help = openFromHome("homeHelp");
        click(help, "prefLog");
        // The changelog dialog's message must mention "Quick reply".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Quick reply"));
        click(help, "prefExtra");
        Intent advanced = nextStarted(help);
        assertEquals(SettingsAdvanced.class.getName(), advanced.getComponent().getClassName());

        SettingsAdvanced screen = Robolectric.buildActivity(SettingsAdvanced.class, advanced).setup().get();
        // SettingsAdvanced holds its preferences in a fragment placed in android.R.id.content, so
        // the key is looked up through that fragment.
        PreferenceFragment frag = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        Preference filter = frag.findPreference("filterText");
        filter.getOnPreferenceClickListener().onPreferenceClick(filter);
        Intent list = nextStarted(screen);
        assertEquals(FilterOrganize.class.getName(), list.getComponent().getClassName());
        assertEquals("textFilter", list.getStringExtra(Intent.EXTRA_TITLE));
    }
}
