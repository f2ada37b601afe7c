/*
 * Settings screen for actions and gestures, built from an XML resource, that shows each list
 * option's chosen entry as its summary and reacts to preference edits while the activity is in the
 * foreground. On create and on every resume it checks whether a companion package is installed;
 * when a stored flag is not true, it disables a fixed set of pro-only entries and marks them with
 * a locked icon. Edits to the notification keys check for a running notification listener service.
 * If none is running, a dialog opens the system listener settings, and returning from there opens
 * an app picker. It can also bind to FloatifyService and keep the bound instance in a field.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SettingsActionFrag extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Set by the connection callback when the bind completes and cleared on disconnect, so it is
     * null before binding and after the service goes away.
     */
    private FloatifyService mBoundService;
    private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;
    private Context mContext;
    private static final int DIALOG_ALERT = 10;
    int listitem, RESULT_CANCELED, RESULT_OK;
    SharedPreferences.Editor editor;
    SharedPreferences myPreference;
    Preference mPrefSensi;
    String appsFav1, appsFav2, appsFav3, appsFav4, mString = SettingsActionFrag.class.getPackage().getName();
    boolean mIsBound, isXposed;

    String packagePart1 = "b";
    String packagePart2 = "k";
    String packagePart3 = "o";
    String packagePart4 = "g";
    String packagePart5 = "p";
    String packagePart6 = "f";
    String packagePart7 = "r";
    String packagePart8 = "i";
    String packagePart9 = "h";

    String fav = "null";
    
    /**
     * Unwraps the local binder so this activity can call FloatifyService directly in the same
     * process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((FloatifyService.LocalBinder) service)
                    .getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }

    };

    /**
     * The flag is set whether or not bindService succeeds, so a later unbind relies on it alone.
     */
    void doBindService() {

        bindService(new Intent(this, FloatifyService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The flag check keeps unbindService from being called on a connection that was never bound,
     * or twice.
     */
    void doUnbindService() {

        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_action);
        mContext = this;

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col3)));
		
		int i;
        // Falls back to 8 when nothing has been stored under this key yet.
        listitem = myPreference.getInt("seekListItems", 8);

		// Fills summaries for top-level entries; initSummary descends into categories so nested
		// list options get theirs too.
		for (i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}

        final Preference excludeGesture = getPreferenceManager()
				.findPreference("excludeGesture");
		if (excludeGesture != null) {
			excludeGesture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(mContext, ExcludeAppsList.class);
						i.putExtra(Intent.EXTRA_TITLE, "exGesture");
		                // Opens the app picker with a tag naming the list to edit, under request
		                // code 30.
		                startActivityForResult(i, 30);
		                return true;
				}
			});
		}

        PreferenceManager.getDefaultSharedPreferences(this);
		serviceCheck();
        
        // Loads without initializing and with the system class loader, where the framework puts
        // its bridge, so this only probes whether the class is reachable at all. The result gates
        // the "prefRecRemove" toast.
        try {
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            isXposed = true;
        } catch (ClassNotFoundException e) {
            isXposed = false;
        }
    }    
    
    public void showDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.pro));
        builder.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
        builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
        AlertDialog dialog = builder.create(); 
        dialog.show();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Listening only between resume and pause means changes made while the screen is hidden
		// trigger no toast or dialog.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		serviceCheck();
	}
	
    @Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Runs from onCreate and again on each resume, so installing or removing the companion package
     * takes effect when the user returns.
     */
    public void serviceCheck() {
		String check = ".";
        int prefKey = 100;
        // Check if the ".pro" package is installed, if not disable the pro-only prefs

        if (mContext != null) {
            // mContext is this activity, so the cast holds; the finishing check skips the package
            // lookup and write while the activity is closing.
            if(!((Activity) mContext).isFinishing()) {
                if (!isGestureActive(mString+check+packagePart5+packagePart7+packagePart3)) {
			        // Only ever writes false here; when the package is present the stored value is
			        // left as it was.
			        editor.putBoolean(String.valueOf(prefKey), false);
			        editor.commit();         
                }    
            }
        }
			
		// Disables whenever the flag under key "100" is missing or false, since the default read
		// here is false.
		if(!myPreference.getBoolean(String.valueOf(prefKey), false)) {
            disableP();
        }
	}
	
	/**
	 * Every key listed must exist in settings_action, because findPreference returns null for an
	 * unknown key and the next call would then throw.
	 */
	public void disableP() {
		findPreference("prefNotLeftPush").setEnabled(false);
		findPreference("prefNotRightPush").setEnabled(false);
		findPreference("prefNotLong").setEnabled(false);
		findPreference("prefNotDb").setEnabled(false);
        findPreference("prefStatGestureLong").setEnabled(false);
        findPreference("prefStatGestureShort").setEnabled(false);
        findPreference("prefStatGestureShort").setIcon(R.drawable.pro_item_bl);
        findPreference("prefStatGestureLong").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotLeftPush").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotRightPush").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotLong").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotDb").setIcon(R.drawable.pro_item_bl);
		findPreference("prefFloatLong").setEnabled(false);
        findPreference("prefFloatLong").setIcon(R.drawable.pro_item_bl);
        findPreference("prefFloatDb").setEnabled(false);
        findPreference("prefFloatDb").setIcon(R.drawable.pro_item_bl);
		findPreference("prefNotSingleIcon").setEnabled(false);
        findPreference("prefNotSingleIcon").setIcon(R.drawable.pro_item_bl);
		findPreference("prefNotLongIcon").setEnabled(false);
        findPreference("prefNotLongIcon").setIcon(R.drawable.pro_item_bl);
	}
	
	
    /**
     * Covers only the direct children of the screen, so preferences nested in a category are not
     * set one by one.
     */
    public void disableSD() {
		int i;
		for (i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
			getPreferenceScreen().getPreference(i).setEnabled(false);
		}	
	}
	
    public void enableSD() {
		int i;
		for (i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
			getPreferenceScreen().getPreference(i).setEnabled(true);
		}	
	}

    
    /**
     * Asks the package manager for the package's info and treats NameNotFoundException as not
     * installed.
     */
    public boolean isGestureActive(String x) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
		   pm.getPackageInfo(x,  PackageManager.GET_META_DATA);
		   app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		 super.onActivityResult(requestCode, resultCode, data);

		 // Request 200 is the return from the notification listener settings opened by
		 // KeybOnClickListener, and 2 refreshes the "addLockscreen" summary. Codes 1 and 7 do
		 // nothing.
		 switch(requestCode) 
		 { 


		case 1:
            break;
		case 7:
            break;
        case 200:
        	Intent i = new Intent(this, ExcludeAppsList.class);
			i.putExtra(Intent.EXTRA_TITLE, "addNotifyApps");
        	// Chains straight into the app picker, so after granting listener access the user
        	// lands on choosing which apps to notify about.
        	startActivityForResult(i, 201);
        	break;
        case 2:
        	Preference appPick = findPreference("addLockscreen");
			updatePrefSummary(appPick);
		}
	}

	/**
	 * Recurses through categories and updates leaves only, so a category nested in a category is
	 * handled too.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i=0; i<pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}
	
	/**
	 * Only list preferences change. Any other type, or a null from a failed lookup, fails the
	 * instanceof test and is left alone.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
	}

    
    /**
     * The check runs only on API 18 or later. It scans every running service for one whose class
     * name equals NotificationObserver's.
     */
    private boolean isMyServiceRunning() {
        if (mContext != null) {
            if (SDK_NUMBER >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE); 
                if (manager != null) {
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (NotificationObserver.class.getName().equals(service.service.getClassName())) 


                            return true;
                        }
                } 
            }
        }
        return false;
    }
    
    /**
     * On API 18 and later, the dialog shows only when no listener service is found. Below 18 a
     * toast reports no support.
     */
    public void startNotify() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mContext != null) {
                if (!isMyServiceRunning()) {
                    if (mContext != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(false);
                        builder.setTitle(mContext.getString(R.string.d_info));
                        builder.setMessage(mContext.getString(R.string.pref_notif));
                        // The OK button does more than close; it opens the listener access
                        // settings with request code 200.
                        builder.setPositiveButton(android.R.string.ok, new KeybOnClickListener());
                        final AlertDialog dialog = builder.create(); 
                        dialog.show();
                    }
                }
            }
        } else {
            if (mContext != null) {
                Toast.makeText(mContext, getString(R.string.misc_no_support), Toast.LENGTH_SHORT).show();
            }
        }
    }
        
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

        // Turning this on without the hooking framework shows a toast and returns early, so its
        // summary is not refreshed.
        if (key.equals("prefRecRemove")) {
            if (myPreference.getBoolean("prefRecRemove", false) && !isXposed ) {
                Toast.makeText(this, "Xposed Framework not found!", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (key.equals("prefNotifShort") || key.equals("prefNotifLong") || key.equals("prefNotifPush") || key.equals("prefNotifAuto") || key.equals("prefNotifLock")) {
            startNotify();
        }

		// findPreference returns null for keys that are not on this screen; updatePrefSummary
		// ignores that case.
		Preference preference = findPreference(key);
		updatePrefSummary(preference);
    }


    /**
     * Negative button of showDlg; it only closes the dialog.
     */
    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Uses the settings action by its string name and waits for the result under code 200, which
     * onActivityResult picks up.
     */
    final class KeybOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent,200);
        }
    }

    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Tries the store app's market URI first and, if no activity handles it, falls
                // back to the same listing on the web.
                startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + MainAnim.PACKAGE_NAME_PRO)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, 
                Uri.parse("http://play.google.com/store/apps/details?id=" + MainAnim.PACKAGE_NAME_PRO)));
            }
            dialog.dismiss();
        }
    }
}
