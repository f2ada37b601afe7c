/*
 * Stands in for Android around the app under test: it turns the running preference on, installs a
 * fake chat app, creates FloatifyService and NotificationObserver, and wires bindService to the
 * service's binder. Tests then post StatusBarNotifications through post. post adds each one to the
 * listener shadow's active list, calls onNotificationPosted and drains the main looper. Windows
 * are read from the window manager shadow with the service's own probe and strip removed. A popup
 * is recognised by the popup_reply view it contains. start must run before post, since post needs
 * the observer.
 */
package com.talvovex.floatify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Plays the system's part for the tests: the other app, the binding and the notification listener. */
class SystemHost {
    /**
     * Package of the fake chat app that every notification built here comes from.
     */
    static final String OTHER = "com.example.chat";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until start runs.
     */
    FloatifyService service;
    NotificationObserver observer;

    /**
     * Switches Floatify on, installs another app, creates the service and connects bindService to it,
     * creates the observer.
     */
    SystemHost start(boolean bound) {
        // commit writes synchronously, so the flag is stored before the service is created.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefRunning", true).commit();
        installApp(OTHER, "Chat");
        service = Robolectric.buildService(FloatifyService.class).create().get();
        ComponentName name = new ComponentName(app, FloatifyService.class);
        // true hands the service's own binder to bindService; false makes binding to the service
        // fail.
        if (bound) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        } else {
            shadowOf(app).declareComponentUnbindable(name);
        }
        // The binding is registered before the observer is created, so a bind to FloatifyService
        // from the observer gets this service's binder.
        observer = Robolectric.buildService(NotificationObserver.class).create().get();
        // Runs whatever the creations posted to the main looper before the test goes on.
        idle();
        return this;
    }

    void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A tap: down and up, then the double-tap timeout that a single tap waits for. */
    static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // Both events land at 10,10 in the view's coordinates, 50 ms apart.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    Notification.Builder builder(String title, String text) {
        // Opening the notification leads to SettingsHome; request code and flags are 0.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, SettingsHome.class), 0);
        return new Notification.Builder(app).setSmallIcon(R.drawable.notify)
                .setContentTitle(title).setContentText(text).setContentIntent(open);
    }

    /** Posts a notification of the other app to the observer, as the system does, and returns it. */
    StatusBarNotification post(int id, Notification n) {
        // Uses the given id, no tag, and this process's uid and user, with the post time set to
        // now.
        StatusBarNotification sbn = new StatusBarNotification(OTHER, OTHER, id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        ((ShadowNotificationListenerService) Shadow.extract(observer)).addActiveNotification(sbn);
        observer.onNotificationPosted(sbn);
        // Drains the main looper so anything the post scheduled there has run before callers look
        // for windows.
        idle();
        return sbn;
    }

    /** A notification with a reply action whose PendingIntent broadcasts "REPLY". */
    Notification replyNotification(String title, String text) {
        // Sends the "REPLY" broadcast, and the typed text travels under the key "reply_text".
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("REPLY"), 0);
        android.app.RemoteInput input = new android.app.RemoteInput.Builder("reply_text").setLabel("Reply").build();
        Notification.Action action = new Notification.Action.Builder(R.drawable.send, "Reply", reply)
                .addRemoteInput(input).build();
        return builder(title, text).addAction(action).build();
    }

    /** Makes the app launchable, as its launcher activity does. */
    void makeLaunchable(String pkg) {
        // The activity is named pkg + ".Main", the component the icon pack's filter maps.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    View popup() {
        // A window counts as the popup when it contains popup_reply.
        return shownWith(R.id.popup_reply);
    }

    View shownWith(int id) {
        // Returns the first match in window manager order, or null when no window has the view.
        for (View v : shown()) if (v.findViewById(id) != null) return v;
        return null;
    }

    StatusBarNotification post(String title, String text) {
        // Always uses id 7, so repeated calls post under the same id.
        return post(7, builder(title, text).build());
    }

    /** The windows shown, but for the service's invisible full-screen probe and its status-bar strip. */
    List<View> shown() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Copied into a new list so the removals leave the shadow's own list untouched.
        List<View> views = new java.util.ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Before start there is no service and nothing to filter out.
        if (service != null) {
            views.remove(service.fullscreenProbe);
            views.remove(service.strip);
        }
        return views;
    }

    /** The colour of an entry's card, the first layer of its background. */
    static int cardColor(View entry) {
        android.graphics.drawable.LayerDrawable card =
                (android.graphics.drawable.LayerDrawable) entry.findViewById(R.id.entry_box).getBackground();
        // getColor returns a ColorStateList; its default colour is the card's fill.
        return ((android.graphics.drawable.GradientDrawable) card.getDrawable(0)).getColor().getDefaultColor();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
