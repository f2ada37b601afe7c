/*
 * Builds the help and info settings screen from the settings_help resource and sends taps on its
 * entries to one onPreferenceClick handler, which opens the changelog dialog, the support page, a
 * share chooser or the pro and float screens through Helper. onCreate links the entries and adds
 * system notification entries to the pref_disable category on newer platform levels, or removes
 * that category on older ones. The default shared preferences are read in onCreate and onResume. A
 * true value under key "100" removes the pro entry, and a false "prefRunning" stops
 * FloatifyService every time the screen resumes. The change listener is registered in onResume and
 * unregistered in onPause, so it is attached only while the screen is in the foreground.
 */
package com.talvovex.floatify;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;


import java.io.IOException;
import java.io.InputStream;

public class SettingsHelp extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener,OnPreferenceClickListener {

    /**
     * onPreferenceClick compares a tapped entry by identity against these fields. They must
     * therefore hold the very instances found in the loaded screen. Only the first five used in
     * onCreate are assigned in this class.
     */
    Preference mPrefPro, mPrefSupport, mPrefSupportUs, mPrefLog, mPrefShare,
            mPrefRunning, mPrefReset,mPrefBackup,mPrefRestore,mPrefMiscHalo,mPrefTut,mPrefIconPackSelect;
	SharedPreferences myPreference;
	/**
	 * Set to this activity in onCreate and again in onResume. The helper methods read it, so they
	 * depend on onCreate having run first.
	 */
	private Context context;
	Editor editor;
    /**
     * Read once when the class loads. It is used for the API 21 checks below.
     */
    final private static int SDK_NUMBER = VERSION.SDK_INT;
    private final static int RESULT_OK = -1;

    /**
     * Returns null when the package manager reports the name as not found. In that case the
     * exception is only printed.
     */
    private PackageInfo getPackageInfo()
    {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return pInfo;
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list. A service matches when its class name equals
        // FloatifyService's fully qualified name.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatifyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Reads the named asset in one read call into a buffer sized by available() and decodes it
	 * with the platform default charset. If open or read throws IOException, the result is the
	 * empty string, so the changelog dialog shows a blank message.
	 */
	public String LoadData(String file) {
		String text = "";
		try {

			InputStream is = context.getAssets().open(file);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			text = new String(buffer);

		} catch (IOException ex) {
			return text;
		}
		return text;
	}

	public void enableSD() {
		// Walks only the direct children of the root screen and enables each one. Entries nested
		// inside a category are not visited one by one.
		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = this.getPreferenceScreen().getPreference(i);
            p.setEnabled(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
	}
	
	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = SettingsHelp.this;
        addPreferencesFromResource(R.xml.settings_help);

        // Below API 21 the action bar gets the colMain_1 background, and its icon is hidden by
        // setting a transparent color resource.
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

		mPrefPro = findPreference("prefPro");
		mPrefLog = findPreference("prefLog");
		mPrefSupport = findPreference("prefSupport");
		mPrefSupportUs = findPreference("prefSupportUs");
		mPrefShare = findPreference("prefShare");

		// The pro entry gets its listener further down, because that depends on the "100" flag.
		mPrefLog.setOnPreferenceClickListener(this);
		mPrefSupport.setOnPreferenceClickListener(this);
		mPrefSupportUs.setOnPreferenceClickListener(this);
		mPrefShare.setOnPreferenceClickListener(this);

		myPreference = PreferenceManager.getDefaultSharedPreferences(context);
		editor = myPreference.edit();
       /*
         * Set Info Log Summary.
         */
        {
            // For example, versionName "2.0" and versionCode 15 give " v2.0 (15)", which is
            // appended to the changelog summary.
            final PackageInfo pInfo = getPackageInfo();
            final String version = " v" + pInfo.versionName + " ("
                    + pInfo.versionCode + ")";
            mPrefLog.setSummary(context.getString(R.string.pref_info_log_sum)
                    + version);
        }
        // When the flag is unset the pro entry stays and is clickable. Otherwise it is removed
        // from the pref_info category. onResume repeats the removal so that a flag set while the
        // screen was paused also takes effect.
        if (!myPreference.getBoolean("100", false)) {
			mPrefPro.setOnPreferenceClickListener(this);
		} else {
            CustomCategory prefCatInfo = (CustomCategory) findPreference("pref_info");
            prefCatInfo.removePreference(mPrefPro);
		}


        Preference preference = this.getPreferenceManager().findPreference("prefExtra");
        // prefExtra may be absent from the XML, so the listener that opens SettingsAdvanced is
        // attached only when the entry is found.
        if(preference != null) {
            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Intent intent = new Intent(context, SettingsAdvanced.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // From API 23 on, an entry opens the system's per-app notification list through an
        // explicit component. Any exception from the launch is caught and shown as a short toast,
        // so the screen never crashes on devices without that activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Preference prefHeadsOff = new Preference(this);
            prefHeadsOff.setTitle(getString(R.string.pref_headsoff));
            prefHeadsOff.setSummary(getString(R.string.pref_headsoff_sum));
            prefHeadsOff.setKey("headsoff");
            prefHeadsOff.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    try{
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAppListActivity"));
                        startActivity(intent);
                    }catch (Exception ex){
                        Toast.makeText(context,  "Device not supported!", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            CustomCategory menuDisable = (CustomCategory) findPreference("pref_disable");
            menuDisable.addPreference(prefHeadsOff);
        }

        // From API 21 on, a second entry launches the notification redaction settings action. On
        // API 23 and later both entries are added to pref_disable, the API 23 one first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Preference prefHeadsOff = new Preference(this);
            prefHeadsOff.setTitle(getString(R.string.pref_headsoff_lock));
            prefHeadsOff.setSummary(getString(R.string.pref_headsoff_lock_sum));
            prefHeadsOff.setKey("headsoff");
            prefHeadsOff.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    try{
                        startActivity(new Intent("android.settings.ACTION_APP_NOTIFICATION_REDACTION"));
                    }catch (Exception ex){
                        Toast.makeText(context,  "Device not supported!", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            CustomCategory menuDisable = (CustomCategory) findPreference("pref_disable");
            menuDisable.addPreference(prefHeadsOff);
        }

        // Below API 21 no entries were added above, and the whole pref_disable category is removed
        // from the root screen.
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP){
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
            CustomCategory menuDisable = (CustomCategory) findPreference("pref_disable");
            preferenceScreen.removePreference(menuDisable);
        }

	}

    @SuppressWarnings("deprecation")
    @Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the listener is not attached while the
		// activity is paused.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
	public boolean onPreferenceClick(Preference preference) {
		
		// Each branch returns true to mark the click as handled. Unmatched entries fall through to
		// false so the default handling can run.
		if (preference == mPrefPro) {
			Helper.goPro(SettingsHelp.this);
			return true;
		} else if (preference == mPrefLog) {
			String s = LoadData("changelog");
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
			// The dialog cannot be cancelled by back or an outside tap; only the OK button closes
			// it.
			helpBuilder.setCancelable(false);
			helpBuilder.setTitle(context.getString(R.string.pref_info_log));
			helpBuilder.setMessage(s);
			helpBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.show();
			return true;
		} else if (preference == mPrefSupport) {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://community.example/support")));

			} catch (ActivityNotFoundException e) {
				return true;
			}
			return true;
		} else if (preference == mPrefSupportUs) {
			Helper.goFloat(SettingsHelp.this);
			return true;
		} else if (preference == mPrefShare) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Floatify Lockscreen");
			intent.putExtra(Intent.EXTRA_TEXT, "Check out this awesome app!");
			// This second EXTRA_TEXT replaces the first, so the text shared is the store link
			// built from MainAnim.PACKAGE_NAME.
			intent.putExtra(Intent.EXTRA_TEXT,
					"http://play.google.com/store/apps/details?id=" + MainAnim.PACKAGE_NAME);
			startActivity(Intent.createChooser(intent, "Share via"));
			return true;
		}
		return false;
	}

    @SuppressWarnings("deprecation")
    @Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener
                (this);
		context = SettingsHelp.this;
		// Enables the top-level entries again each time the screen comes back to the foreground.
		enableSD();
		  if (myPreference.getBoolean("100", false)) {
             /*
              * Hide the Pro entry when the Pro flag is set.
              */
              CustomCategory prefCatInfo = (CustomCategory) findPreference("pref_info");
              prefCatInfo.removePreference(mPrefPro);
		}

        // The default is false, so a missing "prefRunning" key also stops the service.
        if (!myPreference.getBoolean("prefRunning",false)) {
            stop();
        }
    }

    public void start(){
        Intent svc = new Intent(context, FloatifyService.class);
        context.startService(svc);
    }

    /**
     * Both start and stop build an explicit intent for FloatifyService from the stored context.
     */
    public void stop(){
        Intent svc = new Intent(context, FloatifyService.class);
        context.stopService(svc);
    }

	/**
	 * Click handler whose body is empty.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Changes to shared preferences cause no action on this screen while the listener is
	 * registered.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	
	final Handler handlerClear = new Handler();

	/**
	 * When run, asks the runtime for garbage collection three times in a row.
	 */
	Runnable mClear = new Runnable() {
		public void run() {
			System.gc();
			System.gc();
			System.gc();
		}
	};

}
