/*
 * Robolectric tests of the app-list and per-app screens, run against a SystemHost that installs
 * fake apps and owns the app context. Each test opens a screen with an activity controller,
 * usually through the intent the home screen would send. It then acts on rows, bars or menu items
 * and checks the default SharedPreferences afterwards. Several lists write their choices only when
 * paused, so the tests call pause() before reading the store.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppListsTest {

    /**
     * JUnit creates a new test instance per test, so each test starts with a fresh SystemHost.
     */
    private final SystemHost host = new SystemHost();
    /**
     * The same default preference store that the screens write to, read here for the assertions.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /** The row of the list whose item (a package name, or a tag) belongs to pkg. */
    private static View row(ListView list, String pkg) {
        // Only rows currently laid out are searched, so the app under test must be visible. The
        // match depends on the adapter tagging each row with its package name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (pkg.equals(child.getTag())) return child;
        }
        throw new AssertionError("no row for " + pkg);
    }

    @Test
    public void notifAppsListStoresTheUncheckedAppAndOpensItsSettings() throws Exception {
        host.installApp(SystemHost.OTHER, "Chat");
        host.makeLaunchable(SystemHost.OTHER);
        // The activity is opened with the intent carried by the home screen's homeApps entry, so
        // it gets the same extras it would get in the app.
        ActivityController<NotifAppsList> c = Robolectric.buildActivity(NotifAppsList.class,
                BehaviourScreensTest.openFromHome("homeApps").getIntent()).setup();
        ListView list = c.get().getListView();
        View chat = row(list, SystemHost.OTHER);
        // A checked row means the app's notifications are included; unchecking it adds the app to
        // the exclusion list.
        assertTrue(((Checkable) chat).isChecked());
        ImageView toggle = (ImageView) chat.findViewById(R.id.trans);
        Drawable shown = toggle.getDrawable().getCurrent();
        tap(toggle);
        // The tap changes which state of the toggle's drawable is shown, proving that the row
        // flipped.
        assertNotSame(shown, toggle.getDrawable().getCurrent());
        c.pause();
        // The stored value is written on pause and holds just the one unchecked package.
        assertEquals(SystemHost.OTHER, prefs.getString("appsNotifExclude", ""));

        // The menu item unchecks every row, then, pressed again, checks them all.
        c.get().onMenuItemClick(new RoboMenuItem(0));
        // The first click unchecks every row and the second checks them all again, so the checked
        // count equals the row count.
        c.get().onMenuItemClick(new RoboMenuItem(0));
        assertEquals(list.getCount(), list.getCheckedItemCount());

        // A click on the row, rather than on the toggle, opens that app's SettingsApps with the
        // package in EXTRA_TITLE.
        chat.performClick();
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SettingsApps.class.getName(), settings.getComponent().getClassName());
        assertEquals(SystemHost.OTHER, settings.getStringExtra(Intent.EXTRA_TITLE));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void leavingTheAppListBeforeItHasLoadedKeepsTheStoredChoice() throws Exception {
        host.installApp(SystemHost.OTHER, "Chat");
        prefs.edit().putBoolean("prefNotifSystem", true).putString("appsNotifExclude", SystemHost.OTHER).commit();
        List<Runnable> loading = new ArrayList<>();
        // AsyncTask jobs are collected but never run, so the list is paused before it has loaded.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Intent intent = SettingsHomeTest.start().findPreference("homeApps").getIntent();
        Robolectric.buildActivity(NotifAppsList.class, intent).setup().pause();
        // A pause before loading must leave the stored exclusion as it was, not overwrite it with
        // an empty selection.
        assertEquals(SystemHost.OTHER, prefs.getString("appsNotifExclude", ""));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsAppsStoresPerAppValuesMarksThemAndResetsThem() {
        host.installApp(SystemHost.OTHER, "Chat");
        Intent intent = new Intent(host.app, SettingsApps.class).putExtra(Intent.EXTRA_TITLE, SystemHost.OTHER)
                .putExtra(Intent.EXTRA_TEXT, "Chat");
        ActivityController<SettingsApps> c = Robolectric.buildActivity(SettingsApps.class, intent).setup();
        SettingsApps apps = c.get();
        // Opening the per-app screen must not create the _hideApp key, because the seek bar
        // persists only on a user move.
        assertFalse(prefs.contains(SystemHost.OTHER + "_hideApp"));

        ((CheckBoxPreference) apps.findPreference(SystemHost.OTHER + "_privateApp")).setChecked(true);
        SeekBarPreferenceAppCustomSet duration =
                (SeekBarPreferenceAppCustomSet) apps.findPreference(SystemHost.OTHER + "_hideApp");
        // getView binds the row, which sets the preference's value label; onProgressChanged writes
        // to that label.
        View row = duration.getView(null, apps.getListView());
        SeekBar bar = (SeekBar) row.findViewById(R.id.seekbar);
        duration.onProgressChanged(bar, 4, true);
        // Progress 4 stored as 5 shows that this bar's min is 1 (4 + 1), and the label appends the
        // unit to give "5 sec".
        assertEquals(5, prefs.getInt(SystemHost.OTHER + "_hideApp", 0));
        assertEquals("5 sec", SystemHost.text(row, R.id.seekbar_value));

        BehaviourScreensTest.click(apps, SystemHost.OTHER + "_filterApp");
        Intent filter = shadowOf(apps).getNextStartedActivity();
        assertEquals(FilterOrganize.class.getName(), filter.getComponent().getClassName());
        assertEquals(SystemHost.OTHER + "_filterApp", filter.getStringExtra(Intent.EXTRA_TITLE));

        apps.onBackPressed();
        // Leaving the screen with back marks the app as having custom settings.
        assertTrue(prefs.getBoolean(SystemHost.OTHER + "_custom", false));

        apps = Robolectric.buildActivity(SettingsApps.class, intent).setup().get();
        BehaviourScreensTest.click(apps, "resetApp");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset runs after the confirmation is pressed, once queued work is idled; the stored
        // per-app keys must then be gone.
        SystemHost.idle();
        assertFalse(prefs.contains(SystemHost.OTHER + "_privateApp"));
        assertFalse(prefs.contains(SystemHost.OTHER + "_hideApp"));
    }

    /** A tap on the row, then the frame that redraws the list. */
    private static void tap(View row) {
        row.performClick();
        SystemHost.idle();
    }

    @Test
    public void excludeAppsListStoresCheckedAppsAndKeepsTheFreeLimitOfTwo() {
        // Three launchable apps, to test the free-version limit of two excluded apps.
        String[] pkgs = {"com.example.a", "com.example.b", "com.example.c"};
        for (String p : pkgs) {
            host.installApp(p, p);
            host.makeLaunchable(p);
        }
        Intent intent = new Intent(host.app, ExcludeAppsList.class).putExtra(Intent.EXTRA_TITLE, "appsExclude");
        ActivityController<ExcludeAppsList> c = Robolectric.buildActivity(ExcludeAppsList.class, intent).setup();
        ListView list = c.get().getListView();
        // Taps go a on, b on, b off, c on, leaving two checked, so no dialog appears yet.
        tap(row(list, pkgs[0]));
        tap(row(list, pkgs[1]));
        tap(row(list, pkgs[1]));
        tap(row(list, pkgs[2]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A fourth tap would check b as a third app, so the limit dialog appears and the tap does
        // not stick.
        tap(row(list, pkgs[1]));
        assertEquals(host.app.getString(R.string.max_items_ex),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        c.pause();
        // Only a and c are stored, each as package/activity, joined by "|".
        assertEquals("com.example.a/com.example.a.Main|com.example.c/com.example.c.Main", prefs.getString("appsExclude", ""));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void actionButtonsShowTheirIconsAndTheChosenApp() throws Exception {
        // With this stored button value, button 2's drawable is checked for the opaque colour
        // 0xFFE53935 at pixel (20, 20).
        prefs.edit().putString("prefActionButton2", "4").commit();
        host.installApp(SystemHost.OTHER, "Chat");
        host.makeLaunchable(SystemHost.OTHER);
        SettingsActionButtons buttons = BehaviourScreensTest.openFromHome("homeButtons");
        ImageView clear = (ImageView) buttons.findViewById(R.id.button_2);
        assertEquals(0xFFE53935, ((BitmapDrawable) clear.getDrawable()).getBitmap().getPixel(20, 20));

        ((ListPreference) buttons.findPreference("prefActionButton1")).setValue("12");
        // Setting button 1 to "12" makes the screen start AppsListSelection to pick an app.
        Intent pick = shadowOf(buttons).getNextStartedActivity();
        assertEquals(AppsListSelection.class.getName(), pick.getComponent().getClassName());
        AppsListSelection selection = Robolectric.buildActivity(AppsListSelection.class, pick).setup().get();
        ListView list = selection.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            android.content.pm.ResolveInfo app = (android.content.pm.ResolveInfo) list.getItemAtPosition(i);
            // Clicks the list row whose activity belongs to the other app.
            if (app.activityInfo.packageName.equals(SystemHost.OTHER)) shadowOf(list).performItemClick(i);
        }
        assertEquals(SystemHost.OTHER, prefs.getString("prefActionButton1_pkg", ""));
        assertTrue(selection.isFinishing());

        // Handing the picker's result back makes the screen refresh, so the summary shows the
        // app's label and button 1 becomes visible.
        shadowOf(buttons).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Chat", buttons.findPreference("prefActionButton1").getSummary().toString());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.button_1).getVisibility());
    }

    @Test
    public void widgetSlotStoresItsSwitchAndSizeAndShowsThePickedWidget() throws Exception {
        // A provider belonging to the other app, bound below to the allocated id so that a host
        // view can be created for it.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(SystemHost.OTHER, SystemHost.OTHER + ".Clock");
        SettingsWidget widget = BehaviourScreensTest.openFromHome("homeWidgetClock");
        Switch slot = (Switch) widget.getActionBar().getCustomView().findViewById(R.id.switchEx);
        slot.setChecked(true);
        assertTrue(prefs.getBoolean("prefWidget_1", false));

        ((org.robolectric.shadows.ShadowAppWidgetHost) org.robolectric.shadow.api.Shadow.extract(
                MyApplication.getWidgetHost())).setAppWidgetIdToAllocate(42);
        // The host was told to allocate id 42 first, so the pick intent carries 42 as its widget
        // id.
        widget.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(widget).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        shadowOf(AppWidgetManager.getInstance(host.app)).addBoundWidget(id, info);
        shadowOf(widget).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The picked widget's id is stored for slot 1, and the preview then holds a
        // WidgetHostView.
        assertEquals(42, prefs.getInt("prefWidgetId_1", 0));
        ViewGroup preview = (ViewGroup) widget.findViewById(R.id.widgetLayout);
        assertTrue(preview.getChildAt(0) instanceof WidgetHostView);

        SeekBar height = (SeekBar) widget.findViewById(R.id.height);
        height.setProgress(150);
        // setProgress alone stores nothing. The stop-tracking callback is what writes the height,
        // and it stores 150 exactly, with no offset.
        shadowOf(height).getOnSeekBarChangeListener().onStopTrackingTouch(height);
        assertEquals(150, prefs.getInt("prefWidgetHeight_1", 0));
    }
}
