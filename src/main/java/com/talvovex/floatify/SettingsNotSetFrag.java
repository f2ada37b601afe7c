/*
 * Shows and maintains a notification settings screen backed by the app's default shared
 * preferences. onCreate loads the preference XML, fills list summaries, wires click handlers that
 * launch the filter, exclude-list and ringtone-picker activities, and refreshes the sound summary;
 * onActivityResult stores a picked ringtone URI under defaultSound. While resumed, the fragment
 * listens for preference changes, so turning on quiet hours chains a start and an end time picker,
 * and turning on bypass asks about the overlay. serviceCheck records under the key "100" whether a
 * looked-up package is installed, and when that flag is false it disables a fixed set of
 * preferences through disableP.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import java.util.Calendar;

public class SettingsNotSetFrag extends PreferenceFragment implements
		OnSharedPreferenceChangeListener {

	int TIME_DIALOG_ID = 1;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	String appsFav1;
	String appsFav2;
	String appsFav3;
	String appsFav4;
	SharedPreferences.Editor editor;
	SharedPreferences myPreference;
	private Context mContext;
	int listitem;
    Preference mPrefSensi;
    private static final int DIALOG_ALERT = 10;
	int RESULT_OK;
	int RESULT_CANCELED;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	boolean isXposed;
	/**
	 * Package name of this class; serviceCheck appends a dot and three of the single-letter fields
	 * below to it to form the package name it looks up.
	 */
	String mString = SettingsNotSetFrag.class.getPackage().getName();
	String part1 =    "b";
	String part2 =    "k";
	String part3 =   "o";
	String part4 =   "g";
	String part5 =   "p";
	String part6 =   "f";
	String part7 =   "r";
	String part8 =   "i";
	String part9 =   "h";
	String fav = "null";
	boolean mIsBound;
	private FloatifyService mBoundService;

	/**
	 * Holds the FloatifyService reference while bound; both callbacks only update mBoundService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // The service runs in our own process, so its binder can be cast to the local binder class.
	        mBoundService = ((FloatifyService.LocalBinder)service).getService();

	    }
	    public void onServiceDisconnected(ComponentName className) {
	        // Called when the connection with the service is unexpectedly lost.
	        mBoundService = null;

	    }
	};

	/**
	 * mIsBound is set right after the bind request rather than in onServiceConnected, so it
	 * reflects the request, not an established connection.
	 */
	void doBindService() {
	    // Establish a connection with the service.
		mContext.bindService(new Intent(mContext, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}

	/**
	 * Guarded by mIsBound because unbindService throws IllegalArgumentException for a connection
	 * that is not registered.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	    	mContext.unbindService(mConnection);
	        mIsBound = false;
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before any findPreference call below, or every lookup returns
		// null.
		addPreferencesFromResource(R.xml.settings_not_set);
		mContext = getActivity();
		myPreference = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// One editor is kept for the fragment's lifetime; every write in this class goes through
		// it and is committed right away.
		editor = myPreference.edit();
		listitem = myPreference.getInt("seekListItems", 8) ;

		// init summary
		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			// initSummary recurses into categories, so every ListPreference at any depth shows its
			// chosen entry as its summary.
			initSummary(this.getPreferenceScreen().getPreference(i));
		}

		Preference filNot = getPreferenceManager().findPreference("filterText");
		if (filNot != null) {

			// Uses request code 5, for which onActivityResult takes no action.
			filNot.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					Intent intent = new Intent(mContext, FilterOrganize.class);
					intent.putExtra(Intent.EXTRA_TITLE, "textFilter");
					startActivityForResult(intent, 5);
					return true;
				}
			});

		}

		Preference excludeAppsPref = getPreferenceManager().findPreference("excludeApps");
		if (excludeAppsPref != null) {

			// Request code 1 is one of the codes onActivityResult explicitly ignores.
			excludeAppsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					Intent intent = new Intent(mContext, ExcludeAppsList.class);
					intent.putExtra(Intent.EXTRA_TITLE, "appsExclude");
					startActivityForResult(intent, 1);
					return true;
				}
			});

		}

		Preference sound = getPreferenceManager().findPreference("soundDefault");
		if (sound != null) {

			sound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// defaultSound holds "init" when nothing was ever chosen, "empty" when muted,
					// or a ringtone URI string; only the last case is parsed, to preselect that
					// sound in the picker.
					String sound = myPreference.getString("defaultSound", "init");
					Uri soundUri = null;
		        	if (!sound.equals("empty") && !sound.equals("init"))
		        		soundUri = Uri.parse(sound);
					final Uri soundUri2 = soundUri;
					final String deakt = getResources()
							.getString(R.string.pref_adv_restore_org);
					final String Mute = getResources()
							.getString(R.string.pref_notify_sound_mute);
					final String Notif = getResources()
							.getString(R.string.pref_notify_sound_notif);
					final String Ring = getResources()
							.getString(R.string.pref_notify_sound_ring);
					final String alarm = getResources()
							.getString(R.string.pref_notify_sound_alert);
					// The order of this array fixes the item numbers handled below: 0 restore, 1
					// mute, 2 notification picker, 3 ringtone picker, 4 alarm picker.
					final CharSequence[] items = { deakt, Mute, Notif, Ring,
							alarm };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("Select Type");
					builder.setNegativeButton(android.R.string.cancel,
							new CancelOnClickListener());
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
						        	// Before any change, the system's current notification sound
						        	// is saved under originalSound so the restore option can bring
						        	// it back; the put is written only by the branches that
						        	// commit.
						        	Uri originalSound = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
						        	
						        	String ogS = myPreference.getString("originalSound", "empty");
						        	// An existing originalSound is never overwritten, so the first
						        	// captured value is the one kept.
						        	if (originalSound != null && ogS.equals("empty")) {
						        		String sound = originalSound.toString();
						        		editor.putString("originalSound", sound);
						        	}
									// Restore: when a saved original exists, the system
									// notification sound is set from ogS and the summary is
									// refreshed; in either case both keys are removed, so
									// defaultSound falls back to "init".
									if (item == 0) {
							        	if (!myPreference.getString("originalSound", "empty").equals("empty")) {
							    			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(ogS));
							        		editor.remove("defaultSound");
							        		editor.remove("originalSound");
							        		editor.commit();
											updateSound();
							        	}
						        		editor.remove("defaultSound");
						        		editor.remove("originalSound");
						        		editor.commit();
									} else if (item == 1) {
										// Mute stores the "empty" marker and clears the system
										// notification sound by passing a null URI.
										editor.putString("defaultSound", "empty");
										editor.commit();
										RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null);
										updateSound();
									} else if (item == 2) {
										// Items 2 to 4 open the same picker, differing only in
										// EXTRA_RINGTONE_TYPE; all use request code DIALOG_ALERT,
										// so onActivityResult stores each result the same way.
										Intent intent = new Intent(
												RingtoneManager.ACTION_RINGTONE_PICKER);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TYPE,
												RingtoneManager.TYPE_NOTIFICATION);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TITLE,
												"Select Sound:");
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
												soundUri2);
										startActivityForResult(intent, DIALOG_ALERT);
									}
									else if (item == 3) {
										Intent intent = new Intent(
												RingtoneManager.ACTION_RINGTONE_PICKER);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TYPE,
												RingtoneManager.TYPE_RINGTONE);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TITLE,
												"Select Sound:");
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
												soundUri2);
										startActivityForResult(intent, DIALOG_ALERT);
									}
									else if (item == 4) {
										Intent intent = new Intent(
												RingtoneManager.ACTION_RINGTONE_PICKER);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TYPE,
												RingtoneManager.TYPE_ALARM);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TITLE,
												"Select Sound:");
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
												soundUri2);
										startActivityForResult(intent, DIALOG_ALERT);
									}

									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

					return true;
				}
			});

		}

		PreferenceManager
				.getDefaultSharedPreferences(mContext);

		updateSound();
		// serviceCheck needs the preference XML already loaded, because disableP looks preferences
		// up by key.
		serviceCheck();
	    try {
	        // Passing initialize=false with the system class loader only tests whether the class is
	        // present, without running its static initialisers.
	        Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
	        isXposed = true;
	    } catch (ClassNotFoundException e) {
	    	isXposed = false;
	    }
        // prefNotQuickRe is disabled below API 18 (Jelly Bean MR2); the key must exist in the XML,
        // or findPreference returns null and this line throws.
        if (SDK_NUMBER < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	findPreference("prefNotQuickRe").setEnabled(false);
        }
	}


	/**
	 * Non-cancelable dialog whose positive button opens the store listing through
	 * OkOnClickListener and whose negative button only closes it.
	 */
	public void showDlg() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
		builder1.setCancelable(false);
		builder1.setTitle(getString(R.string.d_info));
		builder1.setMessage(getString(R.string.pro));
		builder1.setPositiveButton(mContext.getString(R.string.d_pro),
				new OkOnClickListener());
		builder1.setNegativeButton(android.R.string.ok,
				new CancelOnClickListener());
		AlertDialog alertPro = builder1.create();
		alertPro.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening is limited to the resumed state, since onPause removes the listener; the
		// refresh calls below re-read the sound, the service flag and quiet hours to catch up on
		// changes made meanwhile.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		updateSound();
		serviceCheck();
		updateQuiet();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Example: a start of 22:05 and an end of 7:00, stored as 22, 5, 7 and 0, give the base text,
	 * two spaces and "22:05 - 07:00", because %02d pads single digits. With quiet hours off, only
	 * the base text is shown.
	 */
	public void updateQuiet () {
		Boolean isQuiet = myPreference.getBoolean("prefQuiet", false);

		if (isQuiet) {
			int quiet_h_start = myPreference.getInt("quiet_h_start", 0);
			int quiet_m_start = myPreference.getInt("quiet_m_start", 0);

			int quiet_h_end = myPreference.getInt("quiet_h_end", 0);
			int quiet_m_end = myPreference.getInt("quiet_m_end", 0);

			findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum) + "  "
					+ String.format("%02d", quiet_h_start) + ":"
					+ String.format("%02d", quiet_m_start) + " - "
					+ String.format("%02d", quiet_h_end) + ":"
					+ String.format("%02d", quiet_m_end));
		}
		else
			findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum));

	}

	/**
	 * The flag lives in preferences under the key "100". This method only writes false, and only
	 * while the activity is alive and the package is missing; the read below runs either way, so
	 * an absent key also counts as false and disables the features.
	 */
	public void serviceCheck() {
        int serviceCount = 100;

        // The cast relies on mContext coming from getActivity() in onCreate; before onCreate
        // mContext is null and the lookup is skipped.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
	        if (!isGestureActive(mString + "." + part5 + part7 + part3)) {
				editor.putBoolean(String.valueOf(serviceCount), false);
				editor.commit();
	        }
        }


			if (!myPreference.getBoolean(String.valueOf(serviceCount),false) ) {
				disableP();
			}

	}

	/**
	 * Disables five preferences by key and gives four of them the pro_item_bl icon; seekPocketTime
	 * keeps its icon. Each key must exist in the XML, or findPreference returns null and the call
	 * throws.
	 */
	public void disableP() {
		findPreference("prefNotifWake").setEnabled(false);
		findPreference("prefNotifWake").setIcon(R.drawable.pro_item_bl);
		findPreference("prefQuiet").setEnabled(false);
		findPreference("prefQuiet").setIcon(R.drawable.pro_item_bl);
		findPreference("seekPocketTime").setEnabled(false);
		findPreference("prefQuickOnly").setEnabled(false);
		findPreference("prefQuickOnly").setIcon(R.drawable.pro_item_bl);
		findPreference("prefQuickBg").setEnabled(false);
		findPreference("prefQuickBg").setIcon(R.drawable.pro_item_bl);

	}

	/**
	 * Toggles only the top-level entries of the screen, not the children of categories one by one.
	 */
	public void disableSD() {
		 for (int i=0; i<this.getPreferenceScreen().getPreferenceCount();i++) {
			 this.getPreferenceScreen().getPreference(i).setEnabled(false);
	     }
	}

	public void enableSD() {
		 for (int i=0; i<this.getPreferenceScreen().getPreferenceCount();i++) {
			 this.getPreferenceScreen().getPreference(i).setEnabled(true);
		}
	}

	/**
	 * Returns true when getPackageInfo succeeds, that is when the package is installed, and false
	 * when it throws NameNotFoundException.
	 */
	public boolean isGestureActive(String gestureApp) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(gestureApp, PackageManager.GET_META_DATA);
			app_installed = true;
		} catch (NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}


	/**
	 * Tries the store app's market scheme first; if no activity handles it, opens the web listing
	 * for the same package id instead.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainAnim.PACKAGE_NAME_PRO)));
			} catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainAnim.PACKAGE_NAME_PRO)));
			}
			dialog.dismiss();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1 and 200 are ignored; 2 refreshes the addLockscreen summary whatever the
		// result; DIALOG_ALERT (10) is handled only on RESULT_OK, so a canceled pick keeps the old
		// value. Any other code, such as 5, does nothing.
		if (requestCode == 1 || requestCode == 200) {
			// nothing to update for these requests
		}
		else if (requestCode == 2)
			updatePrefSummary(findPreference("addLockscreen"));
		else if (resultCode == Activity.RESULT_OK
			&& requestCode == DIALOG_ALERT) {
			Uri uri = data
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// A null picked URI means the silent option was chosen, which is stored as the "empty"
			// marker that updateSound shows as mute.
			if (uri != null) {
			        String sound = uri.toString();
			        editor.putString("defaultSound", sound);
			} else {
	    		editor.putString("defaultSound", "empty");
		    }
	        editor.commit();
	    	// After the choice is stored, the system notification sound is cleared, so the picked
	    	// sound is kept only in defaultSound.
	    	RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null);
		}
	}

	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Only ListPreference summaries are set, to the visible entry of the chosen value; other
	 * types, and a null from findPreference, are left unchanged.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
	}

    /**
     * Will update the sound preference with a summary of currently selected ringtone name
     */
    private void updateSound() {
    	// The summary shows the ringtone's title for a stored URI, the mute text for "empty", and
    	// the default text for "init" or a missing value. If the URI resolves to no ringtone or no
    	// title, the existing summary is left as is.
    	Preference soundD = findPreference("soundDefault");
		String sound = myPreference.getString("defaultSound", "init");
		if (!sound.equals("empty") && !sound.equals("init")) {
			Uri soundUri = Uri.parse(sound);
			if (soundUri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext, soundUri);
				if (ringtone != null) {
					String name = ringtone.getTitle(mContext);
					if (name != null) {
						soundD.setSummary(name);

					}
				}
			}
		}
		else if (sound.equals("empty")) {
			soundD.setSummary(R.string.pref_notify_sound_mute);
		}
		else
			soundD.setSummary(R.string.pref_notify_default_sound_sum);

     }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, final String key) {
		// Turning quiet hours on opens a start-time picker preset with the stored start; setting
		// it saves the start and opens an end picker preset with the stored end, whose callback
		// saves the end and refreshes the summary. Dismissing either picker leaves prefQuiet on
		// with the earlier stored times. Turning it off only refreshes the summary.
		if (key.equals("prefQuiet")) {
			if (myPreference.getBoolean("prefQuiet", false)) {
				Calendar.getInstance();
				// mHour and mMinute are passed into each picker's constructor, so overwriting them
				// for the end picker does not change the start picker already shown.
				mHour = myPreference.getInt("quiet_h_start", 0);
				mMinute = myPreference.getInt("quiet_m_start", 0);

				// The false argument selects 12-hour display in the picker; stored hours still
				// range from 0 to 23.
				TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						editor.putInt("quiet_h_start", hourOfDay);
						editor.putInt("quiet_m_start", minute);
						editor.commit();
						mHour = myPreference.getInt("quiet_h_end", 0);
						mMinute = myPreference.getInt("quiet_m_end", 0);

						TimePickerDialog tpde = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								editor.putInt("quiet_h_end", hourOfDay);
								editor.putInt("quiet_m_end", minute);
								editor.commit();
								updateQuiet();
							}
						}, mHour, mMinute, false);
			 			tpde.setTitle(getString(R.string.pref_quiet_end));
			 			tpde.show();
					}
				}, mHour, mMinute, false);
			 			tpd.setTitle(getString(R.string.pref_quiet_start));
			 			tpd.show();

			}
			else
				updateQuiet();
		}
		else if (key.equals("prefNotifBypass")) {
			// Only switching bypass on opens the dialog; it cannot be dismissed without a choice,
			// and the chosen button sets showOverlay to true or false.
			if (myPreference.getBoolean("prefNotifBypass", false)) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	            builder.setCancelable(false);
	            builder.setTitle(getString(R.string.pref_sidebar_anim));
	            builder.setMessage(getString(R.string.pref_unlock_anim));
	            builder.setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	            	@Override
	                    public void onClick(DialogInterface dialog, int item) {
	            		dialog.cancel();
	            		editor.putBoolean("showOverlay", true);
	            		editor.commit();
	                    }
	            });
	            builder.setNegativeButton(getString(R.string.nothanks),
	                    new DialogInterface.OnClickListener() {
	            	@Override
	                    public void onClick(DialogInterface dialog, int item) {
	            		dialog.cancel();
	            		editor.putBoolean("showOverlay", false);
	            		editor.commit();

	                    }
	            });
	            AlertDialog doubleConfirmation1 = builder.create();
	            doubleConfirmation1.show();
			}

		}

		// Runs for every key, so a changed ListPreference refreshes its summary; for a key with no
		// preference on this screen, findPreference returns null and updatePrefSummary ignores it.
		updatePrefSummary(findPreference(key));
	}

}
