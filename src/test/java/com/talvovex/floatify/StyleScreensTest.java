/*
 * Exercises the style screens: the hub that leads to five style pages and applies presets, the
 * colour choices that answer with the pro message, the default text colours on the popup card, and
 * the icon-pack picker with its effect on app icons. An icon pack is faked by installing a package
 * with a theme activity and a Resources subclass whose appfilter is an inline XML string, served
 * through a proxied parser. The tests use SystemHost for posting and finding windows, and
 * BehaviourScreensTest helpers for clicks and started intents.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class StyleScreensTest {

    private final SystemHost host = new SystemHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @SuppressWarnings("deprecation")
    @Test
    public void hubOpensTheFivePagesAndAPresetWritesTheStyle() throws Exception {
        SettingsSidebarStyleFragGd hub = BehaviourScreensTest.openFromHome("homeStyle");
        String[] entries = {"prefListPopup", "prefListItem", "prefListIcon", "prefListLabel", "prefListFloatee"};
        Class<?>[] pages = {SettingsSidebarStylePopup.class, SettingsSidebarStyleQuick.class,
                SettingsSidebarStyleIcons.class, SettingsSidebarStyleText.class, SettingsSidebarStyleFloatee.class};
        // Each entry must start an intent for StyleActivity, which in turn must start the page at
        // the same index in pages and finish itself.
        for (int i = 0; i < entries.length; i++) {
            BehaviourScreensTest.click(hub, entries[i]);
            Intent style = BehaviourScreensTest.nextStarted(hub);
            Activity dispatcher = Robolectric.buildActivity(StyleActivity.class, style).setup().get();
            assertEquals(pages[i].getName(), shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
            assertTrue(dispatcher.isFinishing());
        }
        ((ListPreference) hub.findPreference("prefListPresetGd")).setValue("2");
        assertEquals("2", prefs.getString("prefListBackGd", ""));
        assertEquals(95, prefs.getInt("seekPanelOpGd", 0));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void customColoursOfPanelAndButtonsAreProFeatures() {
        SettingsSidebarStylePopup popup = Robolectric.buildActivity(SettingsSidebarStylePopup.class).setup().get();
        ((ListPreference) popup.findPreference("prefListBackGd")).setValue("1");
        assertEquals(host.app.getString(R.string.pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        SettingsSidebarStyleQuick quick = Robolectric.buildActivity(SettingsSidebarStyleQuick.class).setup().get();
        ListPreference card = (ListPreference) quick.findPreference("prefLabelBgColGd");
        // The quick page's card colour list must not offer "1" at all, while prefActionCol "2"
        // must again bring up the pro message.
        assertFalse(java.util.Arrays.asList(card.getEntryValues()).contains("1"));
        ((ListPreference) quick.findPreference("prefActionCol")).setValue("2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.pro), shadowOf(dialog).getMessage());
    }

    @Test
    public void openingTheTextPageKeepsDarkTextOnTheLightCard() {
        // Only opening the text page, with no choice made, must leave the dark text on the light
        // card.
        Robolectric.buildActivity(SettingsSidebarStyleText.class).setup();
        host.start(true).post("Ann", "Hello");
        View popup = host.popup();
        // Colours are masked to compare only RGB, for example 0xFFE0E0E0 & 0xFFFFFF gives
        // 0xE0E0E0.
        assertEquals(0xE0E0E0, SystemHost.cardColor(popup) & 0xFFFFFF);
        assertEquals(0x424242, ((TextView) popup.findViewById(R.id.entry_title)).getCurrentTextColor() & 0xFFFFFF);
        assertEquals(0x424242, ((TextView) popup.findViewById(R.id.entry_text)).getCurrentTextColor() & 0xFFFFFF);
    }

    /**
     * Package name of the fake icon pack.
     */
    static final String PACK = "com.example.icons";

    /** The pack's resources: its appfilter maps the chat app to the drawable "chat_icon". */
    static class PackResources extends Resources {
        /**
         * Id handed out for the appfilter; getXml ignores its argument, so any id yields the same
         * parser.
         */
        static final int APPFILTER = 0x7f7f0001;
        /**
         * Maps the chat app's Main activity, the component that makeLaunchable registers.
         */
        static final String FILTER = "<resources><item component=\"ComponentInfo{" + SystemHost.OTHER + "/"
                + SystemHost.OTHER + ".Main}\" drawable=\"chat_icon\"/></resources>";

        @SuppressWarnings("deprecation")
        PackResources(Resources base) {
            // Shares the base's assets, metrics and configuration, so all but the two overrides
            // behave like the app's own resources.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            if (type.equals("xml") && name.equals("appfilter")) return APPFILTER;
            // The pack's chat_icon is served by one of this app's drawables; any other name gives
            // 0, which means not found.
            if (type.equals("drawable") && name.equals("chat_icon")) return R.drawable.l_music;
            return 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(FILTER));
                // Each call is forwarded by name and parameter types to the same method on the
                // XmlPullParser, so only methods that interface declares can be used.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class}, (proxy, m, args) ->
                                XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(parser, args));
            } catch (Exception e) {
                // Wraps setup errors, since getXml cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Installs an icon pack as launchers find them: a theme activity and its resources. */
    private void installPack() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACK;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACK;
        // The label the picker must list for this pack.
        info.applicationInfo.nonLocalizedLabel = "Round icons";
        shadowOf(host.app.getPackageManager()).installPackage(info);
        ComponentName theme = new ComponentName(PACK, PACK + ".Theme");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(theme);
        // The intent filter on the first theme action is what lets this package be found as an
        // icon pack.
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(theme, new IntentFilter(IconSelector.themeActions[0]));
        // Puts the fake resources in the shadow's resource map under the pack's package name.
        ShadowPackageManager.resources.put(PACK, new PackResources(host.app.getResources()));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void iconPackIsListedPickedAndUsedForMappedApps() throws Exception {
        // A notification is posted first, so a popup is up; what happens to it is checked once the
        // picker returns.
        host.start(true).post("Ann", "Hello");
        host.makeLaunchable(SystemHost.OTHER);
        installPack();
        SettingsSidebarStyleIcons icons = Robolectric.buildActivity(SettingsSidebarStyleIcons.class).setup().get();
        // Lets work the icons screen posted during setup run before the click.
        SystemHost.idle();
        BehaviourScreensTest.click(icons, "prefIconPackSelect");
        Intent pick = BehaviourScreensTest.nextStarted(icons);

        IconSelector selector = Robolectric.buildActivity(IconSelector.class, pick).setup().get();
        ListView list = selector.getListView();
        // The adapter arrives later, so the loop waits up to 100 rounds of 20 ms, about two
        // seconds, draining the main looper each round.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            SystemHost.idle();
        }
        // Two rows: the default entry and the one installed pack.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Default icons", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("TITLE"));
        assertEquals("Round icons", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("TITLE"));
        // Clicking row 1 must store the pack's package name.
        shadowOf(list).performItemClick(1);
        assertEquals(PACK, prefs.getString("prefIconPack", ""));

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(SystemHost.OTHER);
        // A new IconCache resolves the chat app's launch intent through the pack; its centre pixel
        // must be a fixed colour.
        Bitmap icon = new IconCache(host.app).getIntentIcon(launch);
        assertEquals(0xFFF4511E, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

        // Returning RESULT_OK to the icons screen must remove the popup, while the service still
        // holds its one notification.
        shadowOf(icons).receiveResult(pick, Activity.RESULT_OK, null);
        SystemHost.idle();
        assertNull(host.popup());
        assertEquals(1, host.service.pkgNameNoti.size());
    }

    @Test
    public void packBackLiesUnderAWideIconWithoutSqueezingIt() {
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // A 200 by 100 red bitmap, twice as wide as it is tall, is placed over a blue back.
        Bitmap icon = IconCache.composeIcon(new BitmapDrawable(host.app.getResources(), wide), host.app,
                new ColorDrawable(Color.BLUE), null, null, 1);
        int side = icon.getWidth();
        // The icon fills the middle half of the square, from a quarter down to three quarters.
        assertEquals(Color.RED, icon.getPixel(side / 2, side / 4 + 2));
        assertEquals(Color.RED, icon.getPixel(side / 2, side * 3 / 4 - 2));
    }
}
