/*
 * Shows a preference screen loaded from settings_when, keeps list preference summaries in step
 * with their chosen entries, and enables, disables or removes items based on stored flags.
 * onCreate fills in summaries, makes the exclude-apps item open ExcludeAppsList, then applies, in
 * this order, the home-only toggle, the usage-access check on Lollipop and later, and expert-mode
 * pruning. While resumed, the activity listens to the preference manager's shared preferences and
 * writes through the shared editor field. A package lookup in serviceCheck decides whether three
 * items are disabled and given another icon, and activity results either refresh a summary or
 * store a picked notification sound.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import luufmFC.zHPwI2Z6F1L;

public class SettingsWhen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	int TIME_DIALOG_ID=1;
	String packageName=SettingsWhen.class.getPackage().getName();
	String fragment1="b";
	String fragment2="k";
	String fragment3="o";
	String fragment4="g";
	String fragment5="p";
	String fragment6="f";
	String fragment7="r";
	String fragment8="i";
	String fragment9="h";
	/**
	 * Left at 0 and hides the inherited constant; onActivityResult compares against
	 * Activity.RESULT_OK instead.
	 */
	int RESULT_OK;
	int RESULT_CANCELED;
	String fav = "null";
	String appsFav1,appsFav2,appsFav3,appsFav4;

	private FloatifyService mBoundService;
	boolean isXposed;

	Preference mPrefSensi;
	
	int listitem;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	boolean mIsBound;
	private Context mContext;

	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	private static final int DIALOG_ALERT = 10;

	/**
	 * Stores the bound service object while connected and clears it on disconnect, so
	 * mBoundService is null whenever no connection is live.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // Called when the connection with the service has been
	        // established, giving us the service object.
	        mBoundService = ((FloatifyService.LocalBinder)service).getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        mBoundService = null;
	    }
	};
	
	/**
	 * Initializes all preference items with the current value.
	 * @param pPreference Preference to initialize (can be PreferenceCategory)
	 */
	private void initSummary(Preference pPreference) {
		// Categories are walked recursively, so nested categories reach their leaf preferences and
		// only leaves get a summary.
		if (pPreference instanceof PreferenceCategory) {
			PreferenceCategory cat = (PreferenceCategory) pPreference;
			for (int i = 0; i < cat.getPreferenceCount(); ++i) {
				initSummary(cat.getPreference(i));
			}
		} else {
			updatePrefSummary(pPreference);
		}
	}

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	public void showDlg(){
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alert.setCancelable(false);
		alert.setTitle(getString(R.string.d_info));
		alert.setMessage(getString(R.string.pro));
		alert.setPositiveButton(mContext.getString(R.string.d_pro), new OkOnClickListener());
		alert.setNegativeButton(android.R.string.ok,new CancelOnClickListener());
		alert.create().show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_when);
		mContext = this;
		myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor=myPreference.edit();
		// Falls back to 8 when "seekListItems" has never been stored.
		listitem=myPreference.getInt("seekListItems", 8);

		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col3)));

		// Only top-level items are iterated here; initSummary descends into each category.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) 
		{
			Preference pref = getPreferenceScreen().getPreference(i);
			initSummary(pref);
		}

		// Excluding apps is disabled while showing only on the home screen is on;
		// onSharedPreferenceChanged repeats this rule when the toggle flips.
		if(myPreference.getBoolean("prefShowOnlyHome", false)){
			findPreference("excludeApps").setEnabled(false);
		}else
			findPreference("excludeApps").setEnabled(true);


		Preference pref = getPreferenceManager().findPreference("excludeApps");
		if(pref!=null){
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(mContext, ExcludeAppsList.class);
					// Tells ExcludeAppsList which list to edit; request code 1 is ignored in
					// onActivityResult.
					intent.putExtra("android.intent.extra.TITLE", "appsExclude");
					startActivityForResult(intent,1);
					return true;
				}
			});
		}
		
		PreferenceManager.getDefaultSharedPreferences(mContext);
		serviceCheck();

        // Runs after the home-only check, so without usage access these items stay disabled
        // whatever the toggle says.
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP && !Helper.hasUsage(mContext))
        {
            findPreference("prefShowOnlyHome").setEnabled(false);
            findPreference("excludeApps").setEnabled(false);
            findPreference("prefShowOnlyHome").setSummary(R.string.pref_not_supported);
            findPreference("excludeApps").setSummary(R.string.pref_not_supported);
            findPreference("prefNotifHideIfFg").setEnabled(false);
            findPreference("prefNotifHideIfFg").setSummary(R.string.pref_not_supported);

        }

		// Outside expert mode these items are detached from their categories, and findPreference
		// returns null for them afterwards; disableP checks for null for this reason.
		if(!myPreference.getBoolean("isExpertMode",false)){
			PreferenceCategory d = (PreferenceCategory)findPreference("exclude");
			d.removePreference(findPreference("prefShowFullscreen"));
			d.removePreference(findPreference("prefShowLandscape"));
			d.removePreference(findPreference("prefNotifHideIfFg"));

			PreferenceCategory act = (PreferenceCategory)findPreference("actions");
			act.removePreference(findPreference("prefNotifScreenOn"));
			act.removePreference(findPreference("prefNotifShowAgain"));
		}
	}

	

	/**
	 * The lookup target is this class's package name, a dot, then fragment5, fragment7 and
	 * fragment3. When the lookup fails, flag "100" is forced to true, so disableP runs only when
	 * the package is found and "100" was stored as false; an unset flag defaults to true.
	 */
	public void serviceCheck(){
		if(mContext!=null){
			if(!isGestureActive(packageName+"."+fragment5+fragment7+fragment3)){
				editor.putBoolean(String.valueOf(100), true);
				editor.commit();}
		}
		if(!myPreference.getBoolean(String.valueOf(100), true)){
			disableP();
		}
	}


	/**
	 * Touches only top-level items; disabling a category also disables the children shown under
	 * it.
	 */
	public void disableSD(){		 
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) 
		{
			Preference pref = getPreferenceScreen().getPreference(i);
			pref.setEnabled(false);
		}
	}
	
	public void enableSD(){			 
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) 
		{
			Preference pref = getPreferenceScreen().getPreference(i);
			pref.setEnabled(true);
		}
	}

    /**
     * Returns true when the lookup through zHPwI2Z6F1L.okmL8oz48k completes, and false only on
     * NameNotFoundException; any other exception propagates.
     */
    public boolean isGestureActive(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            zHPwI2Z6F1L.okmL8oz48k(pm, packageName, PackageManager.GET_META_DATA);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

	/**
	 * Each item may have been removed in expert-mode pruning, so every lookup is null-checked
	 * before it is disabled and given the pro_item_bl icon.
	 */
	public void disableP(){
		if(findPreference("prefShowFullscreen")!=null){
			((Preference)findPreference("prefShowFullscreen")).setEnabled(false);
		}
		if(findPreference("prefShowFullscreen")!=null){
			((Preference)findPreference("prefShowFullscreen")).setIcon(R.drawable.pro_item_bl);
		}
		if(findPreference("prefShowLandscape")!=null){
			((Preference)findPreference("prefShowLandscape")).setEnabled(false);
		}
		if(findPreference("prefShowLandscape")!=null){
			((Preference)findPreference("prefShowLandscape")).setIcon(R.drawable.pro_item_bl);
		}
		if(findPreference("prefShowOnlyHome")!=null){
			((Preference)findPreference("prefShowOnlyHome")).setEnabled(false);
		}
		if(findPreference("prefShowOnlyHome")!=null){
			((Preference)findPreference("prefShowOnlyHome")).setIcon(R.drawable.pro_item_bl);
		}
	}

	/**
	 * Updates a single preference item. Currently this only changes the summary text to the new value of the given item.
	 * @param pPref Preference to be updated
	 */
	private void updatePrefSummary(Preference pPref) {

		// Only list preferences get a summary; any other type, or null, passes through unchanged.
		// For a matched key the summary is its description, a blank line, then "- " and the entry,
		// for example the description followed by "\n\n- Always".
		if(pPref instanceof ListPreference){
			ListPreference listPref = (ListPreference)pPref;
			if(pPref.getKey().equals("prefNotifAutoXX"))
				pPref.setSummary(getString(R.string.pref_notify_auto_sum)+"\n\n"+"- "+listPref.getEntry());
			else if(pPref.getKey().equals("prefNotifLockscreenXX"))
				pPref.setSummary(getString(R.string.pref_notify_auto_lockscreen_sum)+"\n\n"+"- "+listPref.getEntry());
			else if(pPref.getKey().equals("prefNotifOnUnlockedXX"))
				pPref.setSummary(getString(R.string.pref_notify_auto_unlock_sum)+"\n\n"+"- "+listPref.getEntry());
			else if(pPref.getKey().equals("prefNotifScreenOnXX"))
				pPref.setSummary(getString(R.string.pref_notify_auto_screenon_sum)+"\n\n"+"- "+listPref.getEntry());
			else if(pPref.getKey().equals("prefNotifShowAgain"))
				pPref.setSummary(getString(R.string.pref_notify_auto_again_sum)+"\n\n"+"- "+listPref.getEntry());
			else
				pPref.setSummary(((ListPreference)pPref).getEntry());
		}					
		
	}

	@Override
	public void onResume(){
		super.onResume();
		// Registered here and removed in onPause, so summaries refresh only while the screen is in
		// front.
		getPreferenceManager().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);
		// Rechecked on every resume, so the disabled state follows a package installed or removed
		// while the activity was away.
		serviceCheck();
	}

	@Override
	public void onPause(){
		super.onPause();
		getPreferenceManager().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pPreferences,
			String pKey) {

		if(pKey.equals("prefQuietv")){
		}
		else if(pKey.equals("prefNotifBypassv")){
		}
		else if(pKey.equals("prefShowOnlyHome"))
		{
			if(myPreference.getBoolean("prefShowOnlyHome", false))
				findPreference("excludeApps").setEnabled(false);
			else
				findPreference("excludeApps").setEnabled(true);
		}

		// A key with no item on this screen, such as a removed expert item, gives null, which
		// updatePrefSummary ignores.
		Preference pref = findPreference(pKey);		
		updatePrefSummary(pref);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Requests 1 and 200 need no handling; request 2 is checked before the result code, so the
		// lockscreen summary refreshes even on cancel.
		if(requestCode==1 || requestCode==200){

		}
		else if(requestCode==2){
			updatePrefSummary(findPreference("addLockscreen"));
		}
		
		else if(resultCode == Activity.RESULT_OK && requestCode == DIALOG_ALERT) {
		    // A picked "silent" choice gives no URI, which is stored as the literal "empty" rather
		    // than leaving the old value.
		    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    if (uri != null) {
		        String ringtone = uri.toString();
		        editor.putString("defaultSound", ringtone);
		    }
		    else {
		        editor.putString("defaultSound", "empty");
		    }


		    editor.commit();
			// Passing null here sets the system's default notification sound to none after the
			// app's own choice is saved.
			RingtoneManager.setActualDefaultRingtoneUri(mContext,
					RingtoneManager.TYPE_NOTIFICATION, null);

		}


	}

	void doBindService() {
		// Establish a connection with the service.
		mContext.bindService(new Intent(mContext, 
				FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set without checking bindService's return value; doUnbindService relies on this flag to
		// avoid unbinding a connection that was never bound, which Android rejects.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	final class OkOnClickListener implements DialogInterface.OnClickListener {              
		public void onClick(DialogInterface dialog, int which) {  
			// Helper.goPro is called before the dialog is dismissed.
			Helper.goPro(mContext);
			dialog.dismiss();
		}               
	}

	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

		}
	}

}
