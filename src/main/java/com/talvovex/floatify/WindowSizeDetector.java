package com.talvovex.floatify;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service to detect the keyboard, and make sure we know when not
 * to be visible.
 * <p>
 * If necessary - start the service:
 * "adb shell settings put secure enabled_accessibility_services com.talvovex.floatify/com.talvovex.floatify.WindowSizeDetector"
 */

public class WindowSizeDetector extends AccessibilityService {

	SharedPreferences.Editor editor;
	SharedPreferences myPreference;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * This is all for detecting if the keyboard is up, and hide the window if
	 * so.
	 */
	@Override
	public void onAccessibilityEvent(final AccessibilityEvent event) {

		// With "prefKeyb" off, events are ignored and "mHide" is never set.
		if (myPreference.getBoolean("prefKeyb", false)) {

			// mark as hidden, and clear the flag again 7 seconds after the last event.
			int eventType = event.getEventType();
			switch (eventType) {
			case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:{
				Boolean mHide = myPreference.getBoolean("mHide", false);
				if (!mHide) {
					editor.putBoolean("mHide", true);
					editor.commit();
					// Removing before posting keeps at most one pending reset, so "mHide" clears
					// 7000 ms after the most recent text event rather than the first.
					handler.removeCallbacks(mWait);
					handler.postDelayed(mWait, 7000);
				} else if (mHide) {
					handler.removeCallbacks(mWait);
					handler.postDelayed(mWait, 7000);
				}
				break;}
			case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
				Boolean mHide = myPreference.getBoolean("mHide", false);
				if (!mHide) {
					editor.putBoolean("mHide", true);
					editor.commit();
					handler.removeCallbacks(mWait);
					handler.postDelayed(mWait, 7000);
				} else if (mHide) {
					handler.removeCallbacks(mWait);
					handler.postDelayed(mWait, 7000);
				}
				break;
			}
			}
		}
	}

	/**
	 * Created during construction on the main thread, so mWait runs on the main looper, the same
	 * thread that delivers accessibility events; no locking is needed around the "mHide" flag.
	 */
	final Handler handler = new Handler();
	/*
	 * This is just to give time for the keyboard to go away, then we start
	 * showing it again.
	 */
	Runnable mWait = new Runnable() {
		public void run() {
			Boolean hidden = myPreference.getBoolean("mHide", false);
			if (hidden) {
				editor.putBoolean("mHide", false);
				editor.commit();
			}
		}
	};

	/*
	 * We want to do nothing with this event.
	 */
	@Override
	public void onInterrupt() {
	}

	/**
	 * Cancels the notification with the given id.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	@Override
	public void onServiceConnected() {
		Log.i("WindowSizeDetector", "onServiceConnected");
		setServiceInfo();
		// myPreference and editor stay null until this runs; an event delivered earlier would
		// throw in onAccessibilityEvent.
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
	}

	private void setServiceInfo() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only these two event types reach onAccessibilityEvent, which is why the switch handles
		// nothing else.
		info.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
		// Events of the same type arrive at most every 500 ms, so a burst of typing restarts the
		// 7000 ms timer roughly twice a second.
		info.notificationTimeout = 500;
		setServiceInfo(info);
	}

}
