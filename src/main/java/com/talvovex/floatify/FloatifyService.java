/*
 * The service that shows the notifications that NotificationObserver hands it: a popup for each new
 * one, with its actions, quick reply and the action-button row, the sidebar panel of all held entries
 * and the floating bubble. It holds one entry per notification key in index-aligned lists.
 */
package com.talvovex.floatify;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Control flows in one direction from the receiver's "add" broadcasts, through getNotification and
 * arrive, to show, which picks the popup, panel or bubble. User actions flow back to the observer
 * through sendToObserver. All views are overlay windows added through wm. The four entry lists
 * must change together, and only removeEntry and dropAll remove from them, so that index i means
 * the same entry in each list.
 */
public class FloatifyService extends Service {

    /**
     * Serves as the action of the broadcasts this service receives, of the broadcasts it sends to
     * the observer, and of the sample entry.
     */
    private static final String ACTION = "com.talvovex.floatify";

    /**
     * Hands a client in the same process the service object itself, so it can call public methods
     * such as getNotification, clearAll and updateParams directly.
     */
    public class LocalBinder extends Binder {
        FloatifyService getService() {
            return FloatifyService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    // One entry per notification, index-aligned, oldest first.
    ArrayList<String> pkgNameNoti = new ArrayList<String>();
    /**
     * A key identifies an entry only together with its package; indexOf matches both lists at the
     * same index.
     */
    ArrayList<String> keyNoti = new ArrayList<String>();
    /**
     * The entry Intents themselves. Intent does not override equals, so intentNoti.indexOf,
     * popupEntry == entry and the waiting lists all compare by identity. An entry replaced by a
     * newer Intent for the same key is therefore no longer found through its old object.
     */
    ArrayList<Intent> intentNoti = new ArrayList<Intent>();
    /**
     * The entry's reply action, or null when it has none; quickReply looks for the newest non-null
     * one.
     */
    ArrayList<NotificationCompat.Action> remoteNoti = new ArrayList<NotificationCompat.Action>();

    /**
     * Assigned in onCreate before the receiver is registered, so every callback can use these.
     */
    SharedPreferences myPreference;
    WindowManager wm;
    LayoutInflater inflater;
    /**
     * Created when the service object is built, so its callbacks run on that thread. It runs the
     * popup's hide timer and the pocket check's timeout, which uses the sensor listener as its
     * token.
     */
    Handler handler = new Handler();
    IconCache iconCache;
    KeyguardManager keyguard;
    PowerManager power;

    // Entries that came while the screen was off or locked, shown when it turns on or is unlocked.
    ArrayList<Intent> screenOffEntries = new ArrayList<Intent>();
    /**
     * Filled by arrive for every entry shown while the keyguard is locked, even if it is also
     * shown at once. Drained by showWaiting on ACTION_USER_PRESENT.
     */
    ArrayList<Intent> lockedEntries = new ArrayList<Intent>();
    /**
     * fullscreenProbe is an invisible overlay that is kept only for its system UI visibility
     * callbacks. strip is the top-edge gesture area.
     */
    View fullscreenProbe, strip;
    /**
     * lockAgain marks that the popup now showing woke the screen in wake mode "4", so its going
     * away should lock the device again.
     */
    boolean fullscreen, lockAgain;

    View popupView, panelView, bubbleView;
    WindowManager.LayoutParams bubbleParams;
    /**
     * The entry the popup shows; removeArray, tapEntry and openEntry compare against it by
     * reference.
     */
    Intent popupEntry;
    /**
     * The reply action the popup may use; null when the entry has none or its reply is barred on
     * the lock screen.
     */
    NotificationCompat.Action popupRemote;

    /**
     * relock(true) must run before hidePopup, because hidePopup calls relock(false), which clears
     * lockAgain without locking. With prefFloateeConvert the timed-out popup turns into the
     * bubble.
     */
    private final Runnable hidePopupRunnable = new Runnable() {
        public void run() {
            relock(true);
            hidePopup();
            if (myPreference.getBoolean("prefFloateeConvert", false)) showFloating(1);
        }
    };

    /**
     * System broadcasts are told apart by their intent action. This service's own broadcasts are
     * told apart by their "Action" extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("Action");
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // Screen on: shows the still held entries that waited for the screen, in the
                // prefNotifScreenOn mode.
                showWaiting(screenOffEntries, "prefNotifScreenOn");
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                showWaiting(lockedEntries, "prefNotifOnUnlocked");
            } else if ("add".equals(action)) {
                getNotification(intent, null);
            } else if ("remove".equals(action)) {
                // A remove for a key that is not held does nothing.
                int i = indexOf(intent.getStringExtra("PkgName"), intent.getStringExtra("Key"));
                if (i >= 0) removeArray(i);
            } else if ("previewNormal".equals(action)) {
                // Previews use the sample entry with preview true, so tapping the popup only hides
                // it and nothing is sent.
                showPopup(sample(), null, true);
            } else if ("previewReply".equals(action)) {
                showPopup(sample(), null, true);
                // openReply(true) hands the keyboard to the preview's field, even though the
                // sample has no reply action.
                openReply(true);
            } else if ("QuickReply".equals(action)) {
                quickReply();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The preferences and system services come first, because the receiver's callbacks use them as
     * soon as it is registered. The last step asks the observer to resend every active
     * notification; they come back as "add" broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        iconCache = new IconCache(this);
        keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter, "com.talvovex.floatify.permission.BROADCAST", null);
        fullscreenProbe = new View(this);
        fullscreenProbe.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // The fullscreen flag is read from the reported visibility bits. The strip hides
                // in full screen only when prefHideFullscreen is set; otherwise it stays.
                fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                showStrip(!fullscreen || !myPreference.getBoolean("prefHideFullscreen", false));
            }
        });
        // A 1x1 window at the top left that is neither focusable nor touchable, so it never takes
        // input but still gets the visibility changes.
        WindowManager.LayoutParams probe = overlayParams(1, 1, Gravity.TOP | Gravity.LEFT, false);
        probe.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wm.addView(fullscreenProbe, probe);
        strip = new View(this);
        final GestureDetector stripGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to see the fling and the long
                // press.
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a fling that ends more than 24 dp below its start opens the panel. For
                // example, a 30 dp downward fling opens it, an upward one does not. This is
                // skipped when the foreground app is in exGesture.
                if (e2.getRawY() - e1.getRawY() > dp(24) && !appListed("exGesture", foregroundApp())) gridPanel("0");
                return true;
            }

            public void onLongPress(MotionEvent e) {
                if (myPreference.getBoolean("prefStatGestureLong", false) && !appListed("exGesture", foregroundApp())) {
                    gridPanel("0");
                }
            }
        });
        strip.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return stripGestures.onTouchEvent(e);
            }
        });
        // The strip is shown at start; the probe's callback hides it later if full screen asks for
        // it.
        showStrip(true);
        sendToObserver("addExisting", "", 0, "");
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no broadcast can add views during teardown. Then each window
        // is removed; removeView skips nulls.
        unregisterReceiver(receiver);
        hidePopup();
        removeView(panelView);
        removeView(bubbleView);
        removeView(fullscreenProbe);
        showStrip(false);
        panelView = bubbleView = null;
        super.onDestroy();
    }

    /** Takes one notification: updates the held entry with the same key or adds one, and shows it. */
    public void getNotification(Intent i, NotificationCompat.Action remote) {
        String pkg = i.getStringExtra("PkgName");
        // The running and exclusion checks come before the lookup, so an ignored notification
        // leaves an older entry with the same key untouched.
        if (!myPreference.getBoolean("prefRunning", false)) return;
        // appsNotifExclude is a '|'-joined list, matched exactly. For example, "a.b|c.d" gives
        // [a.b, c.d]. The default "none" gives ["none"], which matches no package.
        if (Arrays.asList(myPreference.getString("appsNotifExclude", "none").split("\\|")).contains(pkg)) {
            return;
        }
        // An update replaces its old entry. The new one is appended, so an updated notification
        // becomes the newest.
        int old = indexOf(pkg, i.getStringExtra("Key"));
        if (old >= 0) {
            // removeEntry rather than removeArray, so a popup showing the old entry stays up;
            // arrive may replace it.
            removeEntry(old);
        }
        pkgNameNoti.add(pkg);
        keyNoti.add(i.getStringExtra("Key"));
        intentNoti.add(i);
        remoteNoti.add(remote);
        // Only entries marked "show" sound or appear. Quiet hours silence them and keep them from
        // showing; mHide and heldInFront only keep them from showing.
        if (i.getBooleanExtra("show", false)) {
            boolean quiet = inQuietHours();
            if (!quiet) {
                playSound(pkg);
            }
            if (!quiet && !myPreference.getBoolean("mHide", false) && !heldInFront(pkg)) {
                arrive(i, remote, old >= 0);
            }
        }
        // Runs whether or not the entry was shown, so an open panel or bubble picks up the new
        // entry.
        refreshViews();
    }

    /** Opens the reply field of the newest held entry that has a reply action; with none, the panel. */
    private void quickReply() {
        // Scans from the end of the list, that is, from the newest entry.
        for (int i = remoteNoti.size() - 1; i >= 0; i--) {
            if (remoteNoti.get(i) != null) {
                showPopup(intentNoti.get(i), remoteNoti.get(i), false);
                openReply(false);
                return;
            }
        }
        gridPanel("0");
    }

    /** Drops entry i from every list and from what is shown. */
    public void removeArray(int i) {
        // The entry is read before removal, because afterwards index i names another entry or
        // none.
        Intent entry = intentNoti.get(i);
        removeEntry(i);
        if (popupEntry == entry) {
            hidePopup();
        }
        refreshViews();
    }

    /** Empties the held entries, the shown views and the icon cache, and asks for the active ones again. */
    public void clearAll() {
        // Entries come back afterwards, one "add" broadcast each, from the observer's answer to
        // addExisting.
        dropAll();
        iconCache.clearCache();
        sendToObserver("addExisting", "", 0, "");
    }

    private void dropAll() {
        pkgNameNoti.clear();
        keyNoti.clear();
        intentNoti.clear();
        remoteNoti.clear();
        hidePopup();
        closePanel();
        removeView(bubbleView);
        bubbleView = null;
    }

    /**
     * Animates the layout height in pixels from one value to another over ms milliseconds, setting
     * it and requesting a layout on each frame. The view must already have layout params.
     */
    public static void animateHeight(final View v, int ms, int from, int to) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(ms);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        anim.start();
    }

    private void removeEntry(int i) {
        pkgNameNoti.remove(i);
        keyNoti.remove(i);
        intentNoti.remove(i);
        remoteNoti.remove(i);
    }

    /**
     * A linear scan that returns the first index whose package and key both match, or -1 when none
     * does.
     */
    private int indexOf(String pkg, String key) {
        for (int i = 0; i < keyNoti.size(); i++) {
            if (pkgNameNoti.get(i).equals(pkg) && keyNoti.get(i).equals(key)) return i;
        }
        return -1;
    }

    /**
     * setPackage limits the broadcast to this app. The extras mirror the names the receiver reads:
     * Action, PkgName, Id, Key.
     */
    private void sendToObserver(String action, String pkg, int id, String key) {
        Intent i = new Intent(ACTION);
        i.setPackage(getPackageName());
        i.putExtra("Action", action);
        i.putExtra("PkgName", pkg);
        i.putExtra("Id", id);
        i.putExtra("Key", key);
        sendBroadcast(i);
    }

    private void sendToObserver(String action, Intent entry) {
        // Copies the entry's package, id and key; a missing id becomes 0.
        sendToObserver(action, entry.getStringExtra("PkgName"), entry.getIntExtra("Id", 0), entry.getStringExtra("Key"));
    }

    /** The sample entry of the previews: the app's own icon and label, sample title and text. */
    private Intent sample() {
        // The sample's package is this app's own, so its icon and label come from this app.
        Intent i = new Intent(ACTION);
        i.putExtra("PkgName", getPackageName());
        i.putExtra("Key", "");
        i.putExtra("Title", getString(R.string.preview_title));
        i.putExtra("Text", getString(R.string.preview_text));
        i.putExtra("Time", DateFormat.getTimeFormat(this).format(new Date()));
        return i;
    }

    // ---- behaviour settings

    private boolean inQuietHours() {
        // Times are counted in minutes since midnight, and the window may wrap past midnight. For
        // example, start 22:00 is 1320 and end 07:00 is 420, so start > end and the window is now
        // >= 1320 or now < 420. Then 23:30 (1410) is quiet and 12:00 (720) is not. With start
        // equal to end the first branch never holds, so quiet hours never apply.
        if (!myPreference.getBoolean("prefQuiet", false)) return false;
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int start = myPreference.getInt("quiet_h_start", 0) * 60 + myPreference.getInt("quiet_m_start", 0);
        int end = myPreference.getInt("quiet_h_end", 0) * 60 + myPreference.getInt("quiet_m_end", 0);
        return start <= end ? now >= start && now < end : now >= start || now < end;
    }

    private void playSound(String pkg) {
        // The per-app sound is stored under the bare package name. "init" means unset and falls
        // back to defaultSound; "empty" means silent. A remaining "init" plays the system's
        // default notification sound.
        String sound = myPreference.getString(pkg, "init");
        if (sound.equals("init")) sound = myPreference.getString("defaultSound", "init");
        if (sound.equals("empty")) return;
        Uri uri = sound.equals("init") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound);
        AudioAttributes notification = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer player = MediaPlayer.create(this, uri, null, notification, am.generateAudioSessionId());
        // MediaPlayer.create returns null when the URI cannot be played; then the entry is silent.
        // A started player releases itself when it completes.
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    private String wakeSelect() {
        return myPreference.getString("prefNotifWakeSelect", "1");
    }

    private boolean wakes(String pkg) {
        // The per-app pkg_wakeApp wins. Its default is true for every wake mode except "1", so
        // mode "1" wakes only for apps switched on one by one.
        return myPreference.getBoolean(pkg + "_wakeApp", !wakeSelect().equals("1"));
    }

    @SuppressWarnings("deprecation")
    private void wakeScreen(String pkg) {
        if (wakes(pkg)) {
            // The wake lock times out after the popup's duration, so it is released on its own.
            // For example, 10 seconds becomes 10000 ms.
            power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Floatify:wake")
                    .acquire(duration(pkg) * 1000L);
        }
    }

    private int duration(String pkg) {
        // Durations are in seconds. On the lock screen the default is 15, otherwise 10, and either
        // can be overridden per app.
        if (keyguard.isKeyguardLocked()) {
            return myPreference.getInt(pkg + "_hideLockApp", myPreference.getInt("prefNotifDurationLockscreen", 15));
        }
        return myPreference.getInt(pkg + "_hideApp", myPreference.getInt("prefNotifDuration", 10));
    }

    private CharSequence entryText(Intent entry) {
        String pkg = entry.getStringExtra("PkgName");
        // The per-app pkg_privateApp overrides prefNotifPrivacy. When privacy is on, the app's
        // label replaces the text.
        if (myPreference.getBoolean(pkg + "_privateApp", myPreference.getBoolean("prefNotifPrivacy", false))) {
            return appLabel(pkg);
        }
        return Html.fromHtml(String.valueOf(entry.getStringExtra("Text")));
    }

    // ---- when an entry shows

    /**
     * Shows a new entry in the mode that "When to show" gives for the screen's state: updates in
     * prefNotifShowAgain, on the lock screen prefNotifLockscreen, else prefNotifAuto. With the screen
     * off it waits for the screen, unless the screen is woken for it.
     */
    private void arrive(final Intent i, final NotificationCompat.Action remote, boolean update) {
        final String pkg = i.getStringExtra("PkgName");
        boolean locked = keyguard.isKeyguardLocked();
        // pkg_whenApp "2" never shows the entry. "3" shows it only while unlocked with the screen
        // interactive. Any other value goes on.
        String when = myPreference.getString(pkg + "_whenApp", "1");
        if (when.equals("2") || (when.equals("3") && (locked || !power.isInteractive()))) return;
        if (locked) lockedEntries.add(i);
        // The update and lock-screen modes default to "1", which matches no branch of show, so
        // nothing shows now. A new entry while unlocked defaults to "3", the popup.
        final String mode = myPreference.getString(update ? "prefNotifShowAgain"
                : locked ? "prefNotifLockscreen" : "prefNotifAuto", update || locked ? "1" : "3");
        // Read before show runs, because wakeScreen turns the screen on. lockAgain is set only
        // when the popup actually shows this entry.
        final boolean screenOff = !power.isInteractive();
        Runnable show = new Runnable() {
            public void run() {
                wakeScreen(pkg);
                show(i, remote, mode);
                if (screenOff && wakeSelect().equals("4") && popupEntry == i) lockAgain = true;
            }
        };
        if (!screenOff) {
            show.run();
        } else if (!wakes(pkg)) {
            screenOffEntries.add(i);
        } else if (wakeSelect().equals("3")) {
            unlessInPocket(show, i);
        } else {
            show.run();
        }
    }

    /** Shows an entry: "2" the panel, "3" the popup (the panel on a lock screen of type "1"), "4" the bubble. */
    private void show(Intent i, NotificationCompat.Action remote, String mode) {
        // Mode "2" opens the panel. Mode "3" opens the popup, except on a lock screen whose
        // prefLockType is "1", where it opens the panel. Mode "4" shows the bubble. Any other
        // value, including "1", shows nothing.
        if (mode.equals("2") || (mode.equals("3") && keyguard.isKeyguardLocked()
                && myPreference.getString("prefLockType", "1").equals("1"))) {
            gridPanel("0");
        } else if (mode.equals("3")) {
            showPopup(i, remote, false);
        } else if (mode.equals("4")) {
            showFloating(1);
        }
    }

    /** Shows the still held entries that waited for the screen or the unlock, in the mode under modeKey. */
    private void showWaiting(ArrayList<Intent> waiting, String modeKey) {
        // Entries removed while they waited are no longer in intentNoti and are skipped. The list
        // is then cleared.
        String mode = myPreference.getString(modeKey, "1");
        for (Intent i : waiting) {
            int n = intentNoti.indexOf(i);
            if (n >= 0) show(i, remoteNoti.get(n), mode);
        }
        waiting.clear();
    }

    /** Runs show unless the proximity sensor reads near within seekPocketTime seconds; near, the entry waits. */
    private void unlessInPocket(final Runnable show, final Intent entry) {
        // Without a proximity sensor the entry shows at once. Otherwise the first reading decides:
        // a value below the sensor's maximum range counts as near, and the entry waits for the
        // screen to turn on.
        final SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity == null) {
            show.run();
            return;
        }
        final SensorEventListener listener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                sensors.unregisterListener(this);
                // Removes the pending timeout, which was posted with this listener as its token.
                handler.removeCallbacksAndMessages(this);
                if (e.values[0] < e.sensor.getMaximumRange()) {
                    screenOffEntries.add(entry);
                } else {
                    show.run();
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensors.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        // If no reading comes within seekPocketTime seconds (default 3), the entry shows anyway.
        handler.postAtTime(new Runnable() {
            public void run() {
                sensors.unregisterListener(listener);
                show.run();
            }
        }, listener, SystemClock.uptimeMillis() + myPreference.getInt("seekPocketTime", 3) * 1000L);
    }

    /** The landscape, full-screen and foreground-app rules of "When to show": true holds the entry. */
    private boolean heldInFront(String pkg) {
        // Checked in this order: landscape, full screen, then the foreground app. When the
        // foreground app is unknown, the app rules are skipped and the entry is not held.
        if (!myPreference.getBoolean("prefShowLandscape", true)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return true;
        if (!myPreference.getBoolean("prefShowFullscreen", true) && fullscreen) return true;
        String front = foregroundApp();
        if (front == null) return false;
        if (appListed("appsExclude", front)) return true;
        ResolveInfo home = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        // prefShowOnlyHome holds the entry unless the foreground app is the home launcher. If no
        // home activity resolves, it is held.
        if (myPreference.getBoolean("prefShowOnlyHome", false)
                && (home == null || !front.equals(home.activityInfo.packageName))) return true;
        return myPreference.getBoolean("prefNotifHideIfFg", false) && front.equals(pkg);
    }

    /** The app that last came to the foreground in the last hour, from the usage stats; null when unknown. */
    String foregroundApp() {
        UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Looks back one hour, 3600000 ms. The last MOVE_TO_FOREGROUND in the events wins. A null
        // result from queryEvents leaves front null.
        UsageEvents events = usage.queryEvents(now - 3600000, now);
        UsageEvents.Event e = new UsageEvents.Event();
        String front = null;
        while (events != null && events.getNextEvent(e)) {
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) front = e.getPackageName();
        }
        return front;
    }

    // ---- windows

    private WindowManager.LayoutParams overlayParams(int width, int height, int gravity, boolean focusable) {
        // The overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from O on,
        // TYPE_PHONE before.
        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Unless focusable, FLAG_NOT_FOCUSABLE sends key input to the window below.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | (focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height, type, flags, PixelFormat.TRANSLUCENT);
        p.gravity = gravity;
        return p;
    }

    /** The popup's and panel's window: over the lock screen with prefNotifBypass. */
    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams entryParams(int height, int gravity, boolean focusable) {
        // Full width; the caller chooses height, gravity and focus.
        WindowManager.LayoutParams p = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, height, gravity, focusable);
        if (myPreference.getBoolean("prefNotifBypass", false)) p.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        return p;
    }

    private void removeView(View v) {
        // Null-safe, but the caller must still null its own field.
        if (v != null) wm.removeView(v);
    }

    /** Adds or removes the thin strip along the top edge whose swipe down (or long press) opens the panel. */
    private void showStrip(boolean on) {
        // The getParent checks keep the strip from being added twice or removed when it is not
        // attached. It is 8 dp high across the top.
        if (on && strip.getParent() == null) {
            wm.addView(strip, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, dp(8), Gravity.TOP, false));
        } else if (!on && strip.getParent() != null) {
            wm.removeView(strip);
        }
    }

    private void refreshViews() {
        // Rebuilds only the views that are already shown; it never opens the panel or the bubble.
        if (panelView != null) gridPanel("0");
        if (bubbleView != null) showFloating(1);
    }

    // ---- the popup

    void showPopup(final Intent entry, final NotificationCompat.Action remote, final boolean preview) {
        // Saved and restored because hidePopup clears lockAgain.
        boolean woke = lockAgain; // a popup that replaces the one that woke the screen locks it again in its place
        hidePopup();
        lockAgain = woke;
        popupEntry = entry;
        final String pkg = entry.getStringExtra("PkgName");
        boolean locked = keyguard.isKeyguardLocked();
        // No reply field on the lock screen for the apps in appsExcludeReply.
        popupRemote = locked && appListed("appsExcludeReply", pkg) ? null : remote;
        popupView = inflater.inflate(R.layout.popup, null);
        popupView.setBackgroundColor(panelColor());
        bindEntry(popupView, entry);

        // With double tap to open, a single click opens nothing; opening waits for the double tap
        // detector.
        final boolean doubleTapOpens = myPreference.getBoolean("prefNotDb", false);
        popupView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (preview) {
                    hidePopup();
                } else if (!doubleTapOpens) {
                    tapEntry(entry);
                }
            }
        });
        final GestureDetector doubleTap = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                // The detector gets every touch from the touch listener below. It reports the
                // double tap as handled only in double tap mode.
                if (doubleTapOpens && !preview) tapEntry(entry);
                return doubleTapOpens;
            }
        });
        // Shared by the close button and the swipe. relock(true) runs before hidePopup so a screen
        // woken for this popup locks again. The observer hears only about real entries.
        final View.OnClickListener dismiss = new View.OnClickListener() {
            public void onClick(View v) {
                relock(true);
                hidePopup();
                if (!preview) dismissed(entry);
            }
        };
        View replyIcon = popupView.findViewById(R.id.popup_reply_icon);
        if (popupRemote != null && myPreference.getBoolean("prefNotQuickIcon", true)) {
            replyIcon.setVisibility(View.VISIBLE);
            replyIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openReply(false);
                }
            });
        }
        popupView.findViewById(R.id.popup_close).setOnClickListener(dismiss);
        // dx and dy are measured from the down point. The sign of dx picks which swipe setting
        // applies, left or right.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;

            public boolean onTouch(View v, MotionEvent e) {
                doubleTap.onTouchEvent(e);
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // A sideways swipe dismisses only in the directions that prefNotLeftPushNew and prefNotRightPush allow.
                boolean swipes = myPreference.getBoolean(dx < 0 ? "prefNotLeftPushNew" : "prefNotRightPush", true);
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (swipes) v.setTranslationX(dx);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A swipe past a third of the width dismisses. For example, in a 900 px
                        // wide popup a 350 px left swipe dismisses when prefNotLeftPushNew allows
                        // it. A shorter swipe snaps back.
                        if (swipes && Math.abs(dx) > v.getWidth() / 3) {
                            dismiss.onClick(v);
                            return true;
                        }
                        v.setTranslationX(0);
                        // A sideways swipe, in a direction that is switched off too, is no tap: it opens nothing.
                        if (Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) return true;
                        // With prefNotDownPush, a release more than 48 dp below the down point
                        // that is mostly vertical opens the panel.
                        if (dy > dp(48) && dy > Math.abs(dx) && myPreference.getBoolean("prefNotDownPush", false)) {
                            gridPanel("0");
                            return true;
                        }
                        break;
                }
                // Returning false lets plain taps reach the click listener.
                return false;
            }
        });

        LinearLayout actions = (LinearLayout) popupView.findViewById(R.id.popup_actions);
        actions.setBackgroundColor(styleColor("prefActionBgCol", "2"));
        actions.setDividerDrawable(line(styleColor("prefActionDivideCol", "5"), dp(1), 0));
        actions.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Up to three of the app's own actions come from the extras tit_1..tit_3 and
        // pend_1..pend_3. A slot missing either its title or its intent is skipped.
        for (int n = 1; n <= 3; n++) {
            String title = entry.getStringExtra("tit_" + n);
            final PendingIntent pend = entry.getParcelableExtra("pend_" + n);
            if (title == null || pend == null) continue;
            Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
            b.setText(title);
            b.setTextColor(actionColor());
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sent without fill-in data, then the popup hides.
                    send(pend, null);
                    hidePopup();
                }
            });
            actions.addView(b);
        }

        addButtonRow((LinearLayout) popupView.findViewById(R.id.popup_buttons), entry);

        // prefPopupTypeLocked hides the text on the lock screen; the title and icon stay as
        // bindEntry set them.
        if (locked && myPreference.getBoolean("prefPopupTypeLocked", false)) {
            popupView.findViewById(R.id.entry_text).setVisibility(View.GONE);
        }
        // On the lock screen the popup sits at the bottom when prefLockTop is off. It starts not
        // focusable, so the keyboard stays with the app below until takeKeyboard.
        wm.addView(popupView, entryParams(WindowManager.LayoutParams.WRAP_CONTENT,
                locked && !myPreference.getBoolean("prefLockTop", true) ? Gravity.BOTTOM : Gravity.TOP, false));
        // The hide timer; hidePopup and takeKeyboard remove it.
        handler.postDelayed(hidePopupRunnable, duration(pkg) * 1000L);
        if (popupRemote != null && myPreference.getBoolean("prefQuickIni", true)) {
            // Opens the reply field without taking the keyboard, so the hide timer keeps running
            // until the user touches the field.
            openReply(false, false);
        }
    }

    /** Wake mode "4": the popup that woke the screen locks it again when it goes away by itself or is dismissed. */
    private void relock(boolean lock) {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Locks only when lockAgain is set, locking is asked for, and the device admin is active.
        // lockAgain is cleared in every case.
        if (lockAgain && lock && dpm.isAdminActive(new ComponentName(this, DevAdminRec.class))) dpm.lockNow();
        lockAgain = false;
    }

    void hidePopup() {
        // relock(false) clears lockAgain without locking; callers that want the device locked call
        // relock(true) first.
        relock(false);
        handler.removeCallbacks(hidePopupRunnable);
        removeView(popupView);
        popupView = null;
        popupEntry = null;
        popupRemote = null;
    }

    /** A tap on an entry, as the app's own or the global setting says: "2" opens it, "3" its reply field, "1" nothing. */
    private void tapEntry(Intent entry) {
        String pkg = entry.getStringExtra("PkgName");
        // The per-app pkg_actionAppList wins over prefNotActionList, whose default "2" opens the
        // entry.
        String action = myPreference.getString(pkg + "_actionAppList", myPreference.getString("prefNotActionList", "2"));
        if (action.equals("2")) {
            openEntry(entry);
        } else if (action.equals("3")) {
            int i = intentNoti.indexOf(entry);
            // For an entry that is not in the popup but still held, the panel closes and a popup
            // for the entry opens first. openReply then does nothing if that entry has no reply
            // action.
            if (popupEntry != entry && i >= 0) {
                closePanel();
                showPopup(entry, remoteNoti.get(i), false);
            }
            openReply(false);
        }
    }

    /** Tells the observer to cancel a dismissed entry's notification, or its whole group for a group summary. */
    private void dismissed(Intent entry) {
        markRead(entry);
        // An entry whose Summary extra is "big" clears its whole group; any other clears the
        // single notification.
        sendToObserver("big".equals(entry.getStringExtra("Summary")) ? "clearGroup" : "clearPkg", entry);
    }

    /** Sends the entry's mark-as-read intent when prefMarkRead, or the app's own setting, asks for it. */
    private void markRead(Intent entry) {
        String pkg = entry.getStringExtra("PkgName");
        if (myPreference.getBoolean(pkg + "_readApp", myPreference.getBoolean("prefMarkRead", false))) {
            // The per-app pkg_readApp wins over prefMarkRead. send ignores a missing intent.
            send((PendingIntent) entry.getParcelableExtra("actionIntent"), null);
        }
    }

    /** A tap on an entry: sends its content intent, hides what shows it and tells the observer. */
    @SuppressWarnings("deprecation")
    private void openEntry(Intent entry) {
        // The window is the popup if it shows this entry, else the panel. Over the lock screen
        // with bypass on, FLAG_DISMISS_KEYGUARD is added before the window is removed, so the app
        // opens without the keyguard in front.
        View window = popupEntry == entry ? popupView : panelView;
        if (window != null && keyguard.isKeyguardLocked() && myPreference.getBoolean("prefNotifBypass", false)) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            wm.updateViewLayout(window, p);
        }
        // Opening an entry must not lock the screen again.
        lockAgain = false;
        markRead(entry);
        send((PendingIntent) entry.getParcelableExtra("pendingIntent"), null);
        hidePopup();
        closePanel();
        sendToObserver("clearPkg", entry);
    }

    /** Makes the shown popup focusable, so that its reply field takes the keyboard, and stops its hide timer. */
    private void takeKeyboard() {
        // Does nothing when no popup is attached.
        if (popupView == null || popupView.getParent() == null) return;
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupView.getLayoutParams();
        p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.updateViewLayout(popupView, p);
        // Removing the timer keeps the popup up while the user types.
        handler.removeCallbacks(hidePopupRunnable);
    }

    private void send(PendingIntent pi, Intent fill) {
        // A null intent is ignored. A cancelled one, for example after the app withdrew its
        // notification, is only logged.
        if (pi == null) return;
        try {
            pi.send(this, 0, fill);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Shows the reply field of the popup, with the canned replies, and hands it the keyboard. */
    void openReply(final boolean preview) {
        // Takes the keyboard, as an explicit request does.
        openReply(preview, true);
    }

    /**
     * Shows the reply field of the popup, with the canned replies. Without the keyboard (the field opened at arrival)
     * the popup stays not focusable and hides on time until the user touches the field.
     */
    void openReply(final boolean preview, boolean keyboard) {
        // Without a popup, or without a reply action outside a preview, there is nothing to open.
        if (popupView == null || (popupRemote == null && !preview)) return;
        if (keyboard) takeKeyboard();
        View replyBox = popupView.findViewById(R.id.popup_reply);
        // An already open field is left as it is, so its listeners and typed text survive;
        // previews rebuild it.
        if (replyBox.getVisibility() == View.VISIBLE && !preview) return;
        replyBox.setVisibility(View.VISIBLE);
        final EditText field = (EditText) popupView.findViewById(R.id.popup_reply_text);
        field.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) takeKeyboard();
                return false;
            }
        });
        final ImageView sendButton = (ImageView) popupView.findViewById(R.id.popup_send);
        boolean enterSends = myPreference.getBoolean("preQuickSendEnter", false);
        // Multi-line unless Enter sends. prefQuickEmoji adds the short message variation.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (enterSends ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                | (myPreference.getBoolean("prefQuickEmoji", false) ? InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE : 0));
        if (enterSends) {
            field.setImeOptions(EditorInfo.IME_ACTION_SEND);
            field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter sends by clicking the send button. performClick returns true only when
                    // a click listener is set, and one is set below before any editor action can
                    // arrive.
                    return actionId == EditorInfo.IME_ACTION_SEND && sendButton.performClick();
                }
            });
        }
        // A notification colour of 0 means none, and styleReply then tints grey.
        styleReply(field, sendButton, popupEntry.getIntExtra("Color", 0));

        LinearLayout canned = (LinearLayout) popupView.findViewById(R.id.popup_canned);
        canned.removeAllViews();
        // Canned replies are stored '|'-joined; "none" means there are none. Empty pieces are
        // skipped, so "Yes||No" gives two buttons.
        String replies = myPreference.getString("directReply", "none");
        if (!replies.equals("none")) {
            for (final String reply : replies.split("\\|")) {
                if (reply.isEmpty()) continue;
                Button b = new Button(this);
                b.setText(reply);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        field.setText(reply);
                    }
                });
                canned.addView(b);
            }
        }

        // Captured now, so a send goes to this entry even if the popup fields change later.
        final Intent entry = popupEntry;
        final NotificationCompat.Action remote = popupRemote;
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = field.getText().toString();
                // A preview only closes; it never reads remote.
                if (preview) {
                    hidePopup();
                    return;
                }
                if (text.length() == 0) return;
                Intent fill = new Intent();
                Bundle results = new Bundle();
                // The same text goes under every remote input's result key.
                for (RemoteInput input : remote.getRemoteInputs()) {
                    results.putCharSequence(input.getResultKey(), text);
                }
                RemoteInput.addResultsToIntent(remote.getRemoteInputs(), fill, results);
                send(remote.actionIntent, fill);
                markRead(entry);
                // prefSendMultiple keeps the popup open with a cleared field; otherwise it closes.
                // Either way the observer is told to clear the last text.
                if (myPreference.getBoolean("prefSendMultiple", false)) {
                    field.setText("");
                } else {
                    hidePopup();
                }
                sendToObserver("clearLastText", entry);
            }
        });
        field.requestFocus();
    }

    /** The field's background and the send button, as SettingsQuick's setEditBG and setSend show them. */
    @SuppressWarnings("deprecation")
    private void styleReply(EditText field, ImageView sendButton, int notificationColor) {
        // prefQuickBg "1".."8" picks a field background; out-of-range values give the first. For
        // example, "3" gives index 2, message_bg_1. Colorize tints with the notification colour,
        // or grey when there is none. Without it, "5" and "6" take the custom colour.
        String bg = myPreference.getString("prefQuickBg", "1");
        int[] fieldBgs = {R.drawable.textfield_multiline_activated_holo_dark, R.drawable.message_bg_2,
                R.drawable.message_bg_1, R.drawable.message_bg_3, R.drawable.textfield_multiline_activated_holo_dark,
                R.drawable.message_bg_3, R.drawable.message_bg_4, R.drawable.message_bg_5};
        // mutate keeps the colour filter from reaching other users of the same drawable.
        Drawable fieldBg = getResources().getDrawable(fieldBgs[listIndex(bg, fieldBgs.length)]).mutate();
        if (myPreference.getBoolean("prefQuickColorize", true)) {
            fieldBg.setColorFilter(notificationColor == 0 ? 0xFF888888 : notificationColor, PorterDuff.Mode.SRC_ATOP);
        } else if (bg.equals("5") || bg.equals("6")) {
            fieldBg.setColorFilter(myPreference.getInt("prefQuickBg_int", 0xFF000000), PorterDuff.Mode.SRC_ATOP);
        }
        field.setBackground(fieldBg);

        // prefQuickSendBg "1".."7" picks the send icon; only "6" is tinted, with
        // prefQuickSendBg_int.
        String send = myPreference.getString("prefQuickSendBg", "1");
        int[] sendIcons = {R.drawable.send_gr, R.drawable.send_bl, R.drawable.send_big_wh, R.drawable.send_big_gr,
                R.drawable.send_big_bl, R.drawable.send_big_wh, R.drawable.trans};
        Drawable sendIcon = getResources().getDrawable(sendIcons[listIndex(send, sendIcons.length)]).mutate();
        if (send.equals("6")) {
            sendIcon.setColorFilter(myPreference.getInt("prefQuickSendBg_int", 0xFF000000), PorterDuff.Mode.SRC_ATOP);
        }
        sendButton.setImageDrawable(sendIcon);
    }

    /** The 0-based index of a list value "1".."n"; values out of range give 0. */
    private static int listIndex(String value, int n) {
        // For example, ("3", 8) gives 2; ("9", 8), ("0", 8) and ("x", 8) all give 0.
        try {
            int i = Integer.parseInt(value) - 1;
            return i >= 0 && i < n ? i : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the action-button row

    private void addButtonRow(LinearLayout row, final Intent entry) {
        // Indexed by config minus 1: config "2" is reply, "5" torch, "11" search. Config "1" is
        // skipped, so slot 0 is never used. Configs past the table show the app stored under
        // prefActionButtonN_pkg.
        int[] icons = {0, R.drawable.l_reply, R.drawable.l_toggle, R.drawable.l_clear, R.drawable.l_torch,
                R.drawable.l_cam, R.drawable.l_call, R.drawable.l_music, R.drawable.l_message, R.drawable.l_net,
                R.drawable.l_search};
        // seekButtonTransparency is a percentage; the default 35 gives an alpha of 0.65.
        float alpha = (100 - myPreference.getInt("seekButtonTransparency", 35)) / 100f;
        int size = dp(48);
        for (int n = 1; n <= 5; n++) {
            final String config = myPreference.getString("prefActionButton" + n, "1");
            if (config.equals("1")) continue;
            final String pkgKey = "prefActionButton" + n + "_pkg";
            ImageView button = new ImageView(this);
            int index = Integer.parseInt(config) - 1;
            if (index < icons.length) {
                button.setImageResource(icons[index]);
            } else {
                button.setImageDrawable(appIcon(myPreference.getString(pkgKey, "")));
            }
            button.setAlpha(alpha);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rowButton(config, entry, pkgKey);
                }
            });
            // Each button is 48 dp square with weight 1, so the buttons share the row's width.
            row.addView(button, new LinearLayout.LayoutParams(size, size, 1));
        }
    }

    private void rowButton(String config, Intent entry, String pkgKey) {
        switch (Integer.parseInt(config)) {
            case 2:
                openReply(false);
                return;
            case 3:
                hidePopup();
                showFloating(1);
                return;
            case 4: {
                // The entry is found again by package and key, because the popup's entry may have
                // been replaced. The local lists change before the observer is told.
                int i = indexOf(entry.getStringExtra("PkgName"), entry.getStringExtra("Key"));
                if (i >= 0) removeEntry(i);
                hidePopup();
                dismissed(entry);
                refreshViews();
                return;
            }
            case 5:
                toggleTorch();
                return;
            case 6:
                startApp("cameraApplication", new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                return;
            case 7:
                startApp("dialerApplication", new Intent(Intent.ACTION_DIAL));
                return;
            case 8:
                startApp("musicApplication", Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
                return;
            case 9:
                startApp("messageApplication", Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
                return;
            case 10:
                startApp("netApplication", Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
                return;
            case 11:
                startApp("", new Intent(Intent.ACTION_WEB_SEARCH));
                return;
            default:
                // Configs 12 and up open the app stored under pkgKey, with no fallback.
                startApp(pkgKey, null);
        }
    }

    /** Opens the app stored under key, else the given default; then hides the popup. */
    private void startApp(String key, Intent fallback) {
        String pkg = myPreference.getString(key, "");
        // The stored app's launch intent wins; without it the fallback is used. The popup hides
        // even when nothing can be launched.
        Intent launch = pkg.length() > 0 ? getPackageManager().getLaunchIntentForPackage(pkg) : null;
        if (launch == null) launch = fallback;
        hidePopup();
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launch);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The torch state as this service last set it, flipped on each press.
     */
    private boolean torchOn;

    private void toggleTorch() {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Uses the first camera that reports a flash.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    torchOn = !torchOn;
                    cm.setTorchMode(id, torchOn);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- the panel

    /** Shows the sidebar panel: the held entries, newest first, below the enabled widget slots. */
    public void gridPanel(String mode) {
        // On opening, the observer first drops the entries whose notification is no longer active.
        if (panelView == null) sendToObserver("getNotifications", "", 0, "");
        // Each call rebuilds the panel from scratch.
        closePanel();
        panelView = inflater.inflate(R.layout.panel, null);
        View box = panelView.findViewById(R.id.panel_box);
        box.setBackgroundColor(panelColor());
        LinearLayout list = (LinearLayout) panelView.findViewById(R.id.panel_list);
        ((View) list.getParent()).setVerticalScrollBarEnabled(myPreference.getBoolean("prefScrollBarGd", false));
        list.setDividerDrawable(line(styleColor("prefDividerCol", "5"), 0, dp(1)));
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        boolean newestLast = myPreference.getBoolean("prefListOrderGd", false);
        for (int n = 0; n < intentNoti.size(); n++) {
            // Newest first unless prefListOrderGd. For example, with 3 entries and newestLast
            // false, n = 0 takes index 2.
            final Intent entry = intentNoti.get(newestLast ? n : intentNoti.size() - 1 - n);
            View row = panelRow(list, entry);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tapEntry(entry);
                }
            });
        }
        // Mode "1" fills an empty panel with the sample row for preview; the sample row gets no
        // click action.
        if (intentNoti.isEmpty() && mode.equals("1")) {
            panelRow(list, sample());
        }
        addWidgets((LinearLayout) panelView.findViewById(R.id.panel_widgets));

        // A tap outside the box closes the panel. The box is clickable, so taps inside it never
        // reach this listener.
        panelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closePanel();
            }
        });
        box.setClickable(true);
        // Focusable in touch mode, and in a focusable window, so the key listener gets Back.
        panelView.setFocusableInTouchMode(true);
        panelView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closePanel();
                    return true;
                }
                return false;
            }
        });
        // On a lock screen of type "1" the box takes the lock-screen colour, and the panel may
        // show the custom wallpaper.
        if (keyguard.isKeyguardLocked() && myPreference.getString("prefLockType", "1").equals("1")) {
            box.setBackgroundColor(withOpacity(styleColor("prefListBackGdLock", "4"), myPreference.getInt("seekPanelOpGd", 90)));
            Bitmap wall = myPreference.getBoolean("prefCustomWallpaper", false)
                    ? BitmapFactory.decodeFile(myPreference.getString("prefCustomWall_path", "")) : null;
            if (wall != null) panelView.setBackground(lockPicture(wall));
        }
        // Full height and focusable, unlike the popup.
        wm.addView(panelView, entryParams(WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP, true));
    }

    /** Adds a row for the entry to the panel's list, spaced by seekSpacingGd. */
    private View panelRow(LinearLayout list, Intent entry) {
        View row = inflater.inflate(R.layout.panel_row, list, false);
        bindEntry(row, entry);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = dp(myPreference.getInt("seekSpacingGd", 4));
        list.addView(row);
        return row;
    }

    /** The lock-screen panel's picture, blurred (scaled down and up) and darkened as set. */
    private Drawable lockPicture(Bitmap wall) {
        // Blurs by scaling down to a sixteenth and back up. For example, 1080x1920 becomes 67x120
        // and then 1080x1920 again. max(1, ...) keeps tiny images at least one pixel wide.
        if (myPreference.getBoolean("prefLockBlur", false)) {
            Bitmap small = Bitmap.createScaledBitmap(wall, Math.max(1, wall.getWidth() / 16),
                    Math.max(1, wall.getHeight() / 16), true);
            wall = Bitmap.createScaledBitmap(small, wall.getWidth(), wall.getHeight(), true);
        }
        BitmapDrawable picture = new BitmapDrawable(getResources(), wall);
        if (myPreference.getBoolean("prefLockDarken", false)) {
            picture.setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
        }
        return picture;
    }

    private void closePanel() {
        removeView(panelView);
        panelView = null;
    }

    private void addWidgets(LinearLayout slots) {
        for (int n = 1; n <= 2; n++) {
            int id = myPreference.getInt("prefWidgetId_" + n, 0);
            // A slot shows only when it is switched on and has a widget id other than 0. A widget
            // whose info is gone is skipped.
            if (!myPreference.getBoolean("prefWidget_" + n, false) || id == 0) continue;
            AppWidgetProviderInfo info = MyApplication.getAppWidgetManager().getAppWidgetInfo(id);
            if (info == null) continue;
            AppWidgetHostView view = MyApplication.createHostView(id, info);
            view.setAppWidget(id, info);
            slots.addView(view, new LinearLayout.LayoutParams(
                    myPreference.getInt("prefWidgetWidth_" + n, LinearLayout.LayoutParams.MATCH_PARENT),
                    myPreference.getInt("prefWidgetHeight_" + n, dp(100))));
        }
    }

    // ---- the bubble

    /** Shows the floating bubble with the newest entry's icon; a tap opens the panel, a drag moves it. */
    public void showFloating(int n) {
        // The bubble is built once. Later calls only refresh its icon, its count and its size.
        if (bubbleView == null) {
            bubbleView = inflater.inflate(R.layout.bubble, null);
            bubbleParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, false);
            final GestureDetector bubbleGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (myPreference.getBoolean("prefQuickFloat", false)) {
                        quickReply();
                    } else {
                        gridPanel("0");
                    }
                    return true;
                }

                public boolean onDoubleTap(MotionEvent e) {
                    if (myPreference.getBoolean("prefFloatDb", false)) {
                        // A double tap with prefFloatDb clears the local lists and views and tells
                        // the observer to clear all.
                        dropAll();
                        sendToObserver("clearAll", "", 0, "");
                    }
                    return true;
                }

                public void onLongPress(MotionEvent e) {
                    if (myPreference.getBoolean("prefFloatLong", false)) {
                        removeView(bubbleView);
                        bubbleView = null;
                    }
                }
            });
            bubbleView.setOnTouchListener(new View.OnTouchListener() {
                float downX, downY;
                int startX, startY;
                boolean moved;

                public boolean onTouch(View v, MotionEvent e) {
                    // Every event also goes to the gesture detector. The bubble moves only after
                    // more than 8 dp of travel, so small jitter stays a tap.
                    bubbleGestures.onTouchEvent(e);
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = e.getRawX();
                            downY = e.getRawY();
                            startX = bubbleParams.x;
                            startY = bubbleParams.y;
                            moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int dx = (int) (e.getRawX() - downX), dy = (int) (e.getRawY() - downY);
                            if (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8)) moved = true;
                            // A long press may already have removed the bubble in the middle of a
                            // drag.
                            if (moved && bubbleView != null) {
                                bubbleParams.x = startX + dx;
                                bubbleParams.y = startY + dy;
                                wm.updateViewLayout(bubbleView, bubbleParams);
                            }
                            return true;
                    }
                    return true;
                }
            });
            wm.addView(bubbleView, bubbleParams);
        }
        ImageView icon = (ImageView) bubbleView.findViewById(R.id.bubble_icon);
        String bg = myPreference.getString("prefIconBgFloat", "10");
        icon.setBackgroundResource(bg.equals("1") ? R.drawable.floating : iconBackground(bg));
        // With no entries, the bubble shows this app's icon and a count of 0.
        int last = intentNoti.size() - 1;
        icon.setImageBitmap(last >= 0 ? entryIcon(intentNoti.get(last)) : appBitmap(getPackageName()));
        ((TextView) bubbleView.findViewById(R.id.bubble_count)).setText(String.valueOf(intentNoti.size()));
        updateParams();
    }

    /** Re-applies the bubble's size settings to the shown bubble. */
    public void updateParams() {
        // The size, in dp, applies to the icon; the count text size is in sp.
        if (bubbleView == null) return;
        int size = dp(myPreference.getInt("prefIconBgSizeFloat", 56));
        View icon = bubbleView.findViewById(R.id.bubble_icon);
        icon.getLayoutParams().width = size;
        icon.getLayoutParams().height = size;
        icon.requestLayout();
        ((TextView) bubbleView.findViewById(R.id.bubble_count)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                myPreference.getInt("seekTitleSizeFloat", 12));
        wm.updateViewLayout(bubbleView, bubbleParams);
    }

    // ---- the look

    /** Icon, title and text of an entry, in the style settings, into a view with the entry ids. */
    private void bindEntry(View view, Intent entry) {
        String pkg = entry.getStringExtra("PkgName");
        // The parts are "1" title, "2" text, "3" time and "4" icon. The per-app pkg_samApp wins,
        // then prefSamCont, and then the default "1", "2", "4".
        Set<String> parts = myPreference.getStringSet(pkg + "_samApp",
                myPreference.getStringSet("prefSamCont", new HashSet<String>(Arrays.asList("1", "2", "4"))));
        String appColor = pkg + "_colorApp";
        float radius = dp(myPreference.getInt("prefLabelBgRadius", 4));
        GradientDrawable face = new GradientDrawable();
        // The per-app colour applies only when it is set, because styleColor would otherwise fall
        // back to its default value "3".
        face.setColor(withOpacity(myPreference.contains(appColor) ? styleColor(appColor, "3")
                : styleColor("prefLabelBgColGd", "3"), myPreference.getInt("seekLabelBgOpGd", 90)));
        face.setCornerRadius(radius);
        GradientDrawable edge = new GradientDrawable();
        edge.setColor(styleColor("prefLabelBgLeftColGd", "3"));
        // The corner radii come in x/y pairs from the top left, clockwise, so only the left
        // corners of the edge are rounded.
        edge.setCornerRadii(new float[] {radius, radius, 0, 0, 0, 0, radius, radius});
        LayerDrawable card = new LayerDrawable(new Drawable[] {face, edge});
        // Below M the edge layer is not narrowed to 4 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            card.setLayerWidth(1, dp(4));
            card.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
        }
        View box = view.findViewById(R.id.entry_box);
        box.setBackground(card);
        int padding = dp(myPreference.getInt("seekPaddingGd", 8));
        box.setPadding(padding, padding, padding, padding);
        box.setElevation(myPreference.getBoolean("prefListShadow", false) ? dp(4) : 0);

        ImageView icon = (ImageView) view.findViewById(R.id.entry_icon);
        icon.setVisibility(parts.contains("4") ? View.VISIBLE : View.GONE);
        Bitmap picture = entryIcon(entry);
        icon.setImageBitmap(myPreference.getBoolean("prefIcoSmall", false) ? withSmallIcon(picture, entry) : picture);
        String iconBg = myPreference.getString("prefIconBgGd", "10");
        if (!iconBg.equals("1")) {
            icon.setBackgroundResource(iconBackground(iconBg));
            // Converts a percentage to 0..255: 100 gives 255, 50 gives 127.
            icon.getBackground().mutate().setAlpha(myPreference.getInt("seekIconBgOpGd", 100) * 255 / 100);
        }
        int iconSize = dp(myPreference.getInt("prefIconSizeGd", 48));
        // The side is the larger of the icon size and the background size, and the inset centres
        // the icon. For example, 48 and 56 give an inset of 4 dp in pixels.
        int side = Math.max(iconSize, dp(myPreference.getInt("prefIconBgSizeGd", 56)));
        icon.getLayoutParams().width = side;
        icon.getLayoutParams().height = side;
        int inset = (side - iconSize) / 2;
        icon.setPadding(inset, inset, inset, inset);
        if (myPreference.getBoolean("prefNotLongIcon", false) || myPreference.getBoolean("prefNotDbIcon", false)) {
            iconGestures(icon, pkg, view);
        }

        TextView title = (TextView) view.findViewById(R.id.entry_title);
        title.setVisibility(parts.contains("1") ? View.VISIBLE : View.GONE);
        title.setText(Html.fromHtml(String.valueOf(entry.getStringExtra("Title"))));
        title.setTextColor(styleColor("prefTitleColGd", "4"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, myPreference.getInt("seekTitleSizeGd", 16));
        title.setTypeface(null, textStyle("prefListTitleBoldGd", true, "prefListTitleItalicGd"));

        TextView text = (TextView) view.findViewById(R.id.entry_text);
        text.setVisibility(parts.contains("2") ? View.VISIBLE : View.GONE);
        text.setText(entryText(entry));
        text.setTextColor(withOpacity(styleColor("prefLabelColGd", "4"), myPreference.getInt("seekLabelTextOpGd", 100)));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, myPreference.getInt("seekLabelSizeGd", 14));
        text.setTypeface(null, textStyle("prefListBoldGd", false, "prefListItalicGd"));

        TextView time = (TextView) view.findViewById(R.id.popup_time);
        // Only layouts that have a time view show the time.
        if (time != null) {
            time.setText(entry.getStringExtra("Time"));
            time.setVisibility(parts.contains("3") ? View.VISIBLE : View.GONE);
        }
    }

    /** On the entry's icon, a long press opens the app's settings (prefNotLongIcon), a double tap starts the app (prefNotDbIcon). */
    private void iconGestures(View icon, final String pkg, final View entryView) {
        // The detector takes every touch on the icon, so single taps are passed on to the entry
        // view's click through performClick.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                return entryView.performClick();
            }

            public boolean onDoubleTap(MotionEvent e) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
                if (!myPreference.getBoolean("prefNotDbIcon", false) || launch == null) return false;
                hidePopup();
                closePanel();
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            public void onLongPress(MotionEvent e) {
                if (!myPreference.getBoolean("prefNotLongIcon", false)) return;
                hidePopup();
                closePanel();
                startActivity(new Intent(FloatifyService.this, SettingsApps.class).putExtra(Intent.EXTRA_TITLE, pkg)
                        .putExtra(Intent.EXTRA_TEXT, appLabel(pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        icon.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return detector.onTouchEvent(e);
            }
        });
    }

    private int textStyle(String boldKey, boolean boldDefault, String italicKey) {
        // The bold and italic flags combine, so both set gives Typeface.BOLD_ITALIC.
        return (myPreference.getBoolean(boldKey, boldDefault) ? Typeface.BOLD : 0)
                | (myPreference.getBoolean(italicKey, false) ? Typeface.ITALIC : 0);
    }

    /** A line of the given colour and size, for LinearLayout dividers. */
    private static Drawable line(int color, int width, int height) {
        GradientDrawable line = new GradientDrawable();
        line.setColor(color);
        line.setSize(width, height);
        return line;
    }

    /** The text colour of the popup's own action buttons: "2" is the custom colour, the others name the list's. */
    private int actionColor() {
        // "2" is the custom colour. Other values index the table; for example, "4" gives GRAY, and
        // an unknown value gives WHITE.
        String value = myPreference.getString("prefActionCol", "3");
        if (value.equals("2")) return myPreference.getInt("prefActionCol_int", Color.BLACK);
        int[] colors = {Color.WHITE, Color.WHITE, Color.BLACK, Color.GRAY, 0xFF1E88E5};
        return colors[listIndex(value, colors.length)];
    }

    /** Whether a package list ("pkg" or "pkg/activity", joined by '|') stored under key holds pkg. */
    private boolean appListed(String key, String pkg) {
        // Only the part before '/' is compared. The default "none" matches no real package.
        for (String app : myPreference.getString(key, "none").split("\\|")) {
            if (app.split("/")[0].equals(pkg)) return true;
        }
        return false;
    }

    /** A colour list value: "1" is the custom colour stored under key_int, others name an entry of the list. */
    private int styleColor(String key, String def) {
        // A value that is not in the values array falls back to the first colour. The TypedArray
        // is recycled after one read.
        String value = myPreference.getString(key, def);
        if (value.equals("1")) return myPreference.getInt(key + "_int", Color.WHITE);
        List<String> values = Arrays.asList(getResources().getStringArray(R.array.listlabelbgcolValues));
        TypedArray colors = getResources().obtainTypedArray(R.array.listlabelbgcolColors);
        int color = colors.getColor(Math.max(0, values.indexOf(value)), Color.WHITE);
        colors.recycle();
        return color;
    }

    /** The popup's and panel's background: prefListBackGd at the seekPanelOpGd opacity. */
    private int panelColor() {
        return withOpacity(styleColor("prefListBackGd", "4"), myPreference.getInt("seekPanelOpGd", 90));
    }

    /**
     * Scales the colour's own alpha. For example, 255 at 90 percent gives 229.
     */
    private static int withOpacity(int color, int percent) {
        return Color.argb(Color.alpha(color) * percent / 100, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The icon background table of SettingsSidebarStyleFloatee.setIconBG, values "2".."11". */
    private static int iconBackground(String value) {
        int[] bgs = {R.drawable.icon_bg_sq_grey, R.drawable.icon_bg_sq_white, R.drawable.icon_bg_el_black,
                R.drawable.icon_bg_el_grey, R.drawable.icon_bg_el_cyan, R.drawable.icon_bg_sr_grey,
                R.drawable.icon_bg_sr_blue, R.drawable.icon_bg_ci_grey, R.drawable.icon_bg_ci_grey_light,
                R.drawable.icon_bg_ci_chrome};
        // Values "2".."11" map to 0..9. "1" or an invalid value gives listIndex 0, clamped to
        // index 0.
        return bgs[Math.max(0, listIndex(value, bgs.length + 1) - 1)];
    }

    /** The large picture (a circle unless prefContactShape is "2") when the app's or the global setting asks for it, else the app's icon. */
    private Bitmap entryIcon(Intent entry) {
        String pkg = entry.getStringExtra("PkgName");
        byte[] large = entry.getByteArrayExtra("IconLarge");
        // The per-app pkg_iconApp wins over prefContactPic. Without a large picture, the app icon
        // is used.
        if (large == null || !myPreference.getBoolean(pkg + "_iconApp", myPreference.getBoolean("prefContactPic", false))) {
            return appBitmap(pkg);
        }
        Bitmap picture = BitmapFactory.decodeByteArray(large, 0, large.length);
        if (myPreference.getString("prefContactShape", "1").equals("2")) return picture;
        // The circle has the diameter of the shorter side and is drawn from the picture's top
        // left. For example, a 200x300 picture gives a 200 px circle of its top square.
        int size = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return round;
    }

    /** The icon with the notification's small icon (a resource of its app) as a badge at the bottom right. */
    @SuppressWarnings("deprecation")
    private Bitmap withSmallIcon(Bitmap icon, Intent entry) {
        try {
            // The small icon id belongs to the source app's resources. A missing app or resource
            // leaves the icon without a badge.
            Drawable small = getPackageManager().getResourcesForApplication(entry.getStringExtra("PkgName"))
                    .getDrawable(entry.getIntExtra("smallIcon", 0));
            Bitmap badged = icon.copy(Bitmap.Config.ARGB_8888, true);
            // The badge fills the bottom-right two fifths. For example, on a 100 px icon it spans
            // 60 to 100 on each axis.
            small.setBounds(badged.getWidth() * 3 / 5, badged.getHeight() * 3 / 5, badged.getWidth(), badged.getHeight());
            small.draw(new Canvas(badged));
            return badged;
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return icon;
        }
    }

    /** The app's icon, through the icon pack when one is set. */
    private Bitmap appBitmap(String pkg) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        // The icon pack is used only when it is set to a package other than this app's and the app
        // has a launch intent.
        if (launch != null && !myPreference.getString("prefIconPack", getPackageName()).equals(getPackageName())) {
            return iconCache.getIntentIcon(launch);
        }
        return IconCache.createIconBitmap(appIcon(pkg), this);
    }

    private Drawable appIcon(String pkg) {
        try {
            return getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return getPackageManager().getDefaultActivityIcon();
        }
    }

    private String appLabel(String pkg) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            return getPackageManager().getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    private int dp(int value) {
        // The cast truncates the scaled value toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
