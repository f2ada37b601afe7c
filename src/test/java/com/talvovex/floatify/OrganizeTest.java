/*
 * Exercises three list editors through their menus, input dialogs, list taps and touch gestures:
 * DirectOrganize for canned replies, FilterOrganize for filter words and ThemeOrganize for saved
 * themes. Each test checks what ends up in shared preferences or on external storage. The helpers
 * answer the latest AlertDialog by finding its EditText, send a four-event finger gesture to the
 * list, and fetch the list by its id; answer, gesture and list are not private.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrganizeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Types text into the input dialog that is showing and presses OK. */
    static void answer(String text) {
        // Robolectric keeps the most recently shown AlertDialog. OK is pressed and the looper then
        // idled, so whatever the dialog posts has run before the caller asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null if there
     * is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** A finger gesture on the list: down at (x1, y1), a move halfway, up at (x2, y2). */
    static void gesture(ListView list, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        // Two MOVE events, one halfway and one at the end, give a drag or swipe detector steady
        // motion before the UP; each event comes 50 ms after the one before.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listview);
    }

    @Test
    public void directOrganizeAddsAReplyAndADragReordersThem() throws Exception {
        // Starts with one stored reply, b; entries in directReply are separated by |.
        prefs.edit().putString("directReply", "b").commit();
        SettingsQuick quick = BehaviourScreensTest.openFromHome("homeQuick");
        BehaviourScreensTest.click(quick, "prefDirectReply");
        // Clicking prefDirectReply starts the editor, and the started intent is reused to build
        // DirectOrganize.
        Intent edit = BehaviourScreensTest.nextStarted(quick);
        ActivityController<DirectOrganize> c = Robolectric.buildActivity(DirectOrganize.class, edit).setup();
        // Menu item 0 adds an entry through the input dialog; the answer a is added after b.
        c.get().onMenuItemClick(new RoboMenuItem(0));
        answer("a");
        ListView list = list(c.get());
        View handle = list.getChildAt(1).findViewById(R.id.sort_item);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float rowHeight = list.getChildAt(0).getHeight();
        // Drags the handle of row 1 (a) from the middle of row 1, at 1.5 row heights, to the
        // middle of row 0, at 0.5, so a moves above b.
        gesture(list, x, rowHeight * 1.5f, x, rowHeight * 0.5f);
        c.pause();
        // The stored order is read after pause; a|b shows the drag put a first.
        assertEquals("a|b", prefs.getString("directReply", ""));

        // Clearing a reply's text keeps the ones after it.
        prefs.edit().putString("directReply", "a|b|c").commit();
        c = Robolectric.buildActivity(DirectOrganize.class, edit).setup();
        // Taps row 1, b, to edit it, and the empty answer removes b.
        list(c.get()).performItemClick(list(c.get()).getChildAt(1), 1, 0);
        answer("");
        assertEquals("a|c", prefs.getString("directReply", ""));
    }

    @Test
    public void filterOrganizeAddsAWordAndASwipeRemovesIt() {
        // EXTRA_TITLE names the filter list being edited, here a package name followed by
        // _filterApp.
        Intent intent = new Intent(app, FilterOrganize.class).putExtra(Intent.EXTRA_TITLE, "com.example.chat_filterApp");
        ActivityController<FilterOrganize> c = Robolectric.buildActivity(FilterOrganize.class, intent).setup();
        c.get().onMenuItemClick(new RoboMenuItem(0));
        answer("lottery");
        ListView list = list(c.get());
        assertEquals(1, list.getCount());
        float y = list.getChildAt(0).getHeight() / 2f;
        // Swipes across the row's middle from x 20 to 80% of the list width, which removes the
        // word.
        gesture(list, 20, y, list.getWidth() * 0.8f, y);
        assertEquals(0, list.getCount());

        // Back finishes before onPause, and the caller still gets result 1.
        c.get().onBackPressed();
        assertEquals(1, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void themeOrganizeSavesAppliesAndDeletesATheme() {
        // The saved theme captures the current value of prefListBackGd, "5".
        prefs.edit().putString("prefListBackGd", "5").commit();
        ActivityController<ThemeOrganize> c = Robolectric.buildActivity(ThemeOrganize.class).setup();
        c.get().onMenuItemClick(new RoboMenuItem(0));
        answer("Mine");
        // Saving a theme writes a file named after it under Floatify/Themes on external storage.
        File theme = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes/Mine");
        assertTrue(theme.exists());

        // The live value is changed to "2", then Mine is applied by tapping its row and
        // confirming; the value returns to "5" and prefMyTheme names the applied theme.
        prefs.edit().putString("prefListBackGd", "2").commit();
        ListView list = list(c.get());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
        assertEquals("5", prefs.getString("prefListBackGd", ""));
        assertEquals("Mine", prefs.getString("prefMyTheme", ""));

        // A fresh activity lists the saved theme again; a long press on row 0 followed by
        // confirming deletes the file.
        c = Robolectric.buildActivity(ThemeOrganize.class).setup();
        list = list(c.get());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemHost.idle();
        assertFalse(theme.exists());
    }
}
