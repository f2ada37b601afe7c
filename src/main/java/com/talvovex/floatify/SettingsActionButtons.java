/*
 * Runs the settings screen where the user picks up to five action buttons, and keeps a live
 * preview row of those buttons in step with the saved choices. onCreate loads the preference tree,
 * fills list summaries, applies the pro-item gating and draws the preview.
 * onSharedPreferenceChanged then reacts to each edit: it redraws the preview, changes alpha, and
 * opens an app picker for roles that need one. Picker results come back through onActivityResult
 * with request code 1, which redraws the preview again. The listener is registered only between
 * onResume and onPause.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingsActionButtons extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Read once per class load and used for every API-level branch below (21 is Lollipop).
	 */
	private static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	Context context;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	PackageManager packageManager;
	IconCache floatifyImageHelper;
	int requestCode = 1;
	/**
	 * Combined in refreshPreferenceState with three of the suffix fields below to build the
	 * package name whose presence is checked.
	 */
	String packageName = SettingsActionButtons.class.getPackage().getName();
	String keyButtonSuffix1 = "b";
	String keyButtonSuffix2 = "k";
	String keyButtonSuffix3 = "o";
	String keyButtonSuffix4 = "g";
	String keyButtonSuffix5 = "p";
	String keyButtonSuffix6 = "f";
	String keyButtonSuffix7 = "r";
	String keyButtonSuffix8 = "i";
	String keyButtonSuffix9 = "h";
	String keyNull = "null";
	private FloatifyService floatifyService;
	int listItemCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_buttons);
		setContentView(R.layout.preferences_layout_actions);
		context = this;
		floatifyImageHelper = new IconCache(this);
		packageManager = this.getPackageManager();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();

		// On API levels below 21 the action bar gets the app colour and a transparent icon; a
		// missing action bar is skipped.
		if (SDK_INT < Build.VERSION_CODES.LOLLIPOP && getActionBar() != null) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
			getActionBar().setIcon(android.R.color.transparent);
		}

		listItemCount = preferences.getInt("seekListItems", 8);

		/* summary */
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}

		/* disable pro buttons */
		refreshPreferenceState();
		getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
		updateButtonViews();
		updateButtonTransparency();

		// Below API 21 the lock-reply item is removed from the "extra" category, so the lookup
		// that follows returns null and no click listener is attached.
		if(SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			CustomCategory catExtra = (CustomCategory) findPreference("extra");
			catExtra.removePreference((findPreference("prefLockReplyApps")));
		}
		Preference lockedApps = getPreferenceManager().findPreference("prefLockReplyApps");
		if (lockedApps != null) {
			lockedApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(context, ExcludeAppsList.class);
					intent.putExtra(Intent.EXTRA_TITLE, "appsExcludeReply");
					// Request code 1 routes the result to onActivityResult, which redraws the
					// preview.
					startActivityForResult(intent, 1);
					return true;
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume(){
		super.onResume();
		// Registered here and removed in onPause, so edits are only handled while the screen is in
		// the foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Run again on each resume so that installing or removing the checked package takes effect
		// without reopening the screen.
		refreshPreferenceState();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause(){
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void refreshPreferenceState(){
		// The stored flag is only forced to false when the Activity is live; it is never set to
		// true here.
		if(!(context == null) && !((Activity) context).isFinishing()){
			if (!isPackageInstalled(packageName +"."+ keyButtonSuffix5 + keyButtonSuffix7 + keyButtonSuffix3)) {
				editor.putBoolean(String.valueOf(100), false);
				editor.commit();
			}
		}

		// The flag is read back even if it was not just written, so a false or absent value under
		// key "100" always locks buttons 3 to 5 and the lock-reply item.
		if (!preferences.getBoolean(String.valueOf(100), false)) {
			disableProButtons();
		}

		// Runs after disableProButtons, and it can only enable the lock-reply item when the flag
		// is true, so it never undoes that locking.
		updateLockReplyState();
	}

	public void updateLockReplyState(){
		// Disables the lock-reply item when none of buttons 1 to 5 holds value "2"; each unset key
		// counts as "1". If at least one does, it is enabled only when the flag under "100" is
		// true; otherwise its state is left as it was.
		if(!preferences.getString("prefActionButton1", "1").equals("2")
				&& !preferences.getString("prefActionButton2", "1").equals("2")
				&& !preferences.getString("prefActionButton3", "1").equals("2")
				&& !preferences.getString("prefActionButton4", "1").equals("2")
				&& !preferences.getString("prefActionButton5", "1").equals("2")){
			if (findPreference("prefLockReplyApps") != null) {
				findPreference("prefLockReplyApps").setEnabled(false);
			}
		}else if(preferences.getBoolean(String.valueOf(100), false)){
			if (findPreference("prefLockReplyApps") != null) {
				findPreference("prefLockReplyApps").setEnabled(true);
			}
		}
	}

	/**
	 * Greys out buttons 3 to 5 and the lock-reply item and marks each with the pro icon; any key
	 * absent from the tree is skipped.
	 */
	public void disableProButtons(){
		if (findPreference("prefActionButton3") != null) {
			findPreference("prefActionButton3").setEnabled(false);
		}
		if (findPreference("prefActionButton3") != null) {
			findPreference("prefActionButton3").setIcon(R.drawable.pro_item_bl);
		}
		if (findPreference("prefActionButton4") != null) {
			findPreference("prefActionButton4").setEnabled(false);
		}
		if (findPreference("prefActionButton4") != null) {
			findPreference("prefActionButton4").setIcon(R.drawable.pro_item_bl);
		}
		if (findPreference("prefActionButton5") != null) {
			findPreference("prefActionButton5").setEnabled(false);
		}
		if (findPreference("prefActionButton5") != null) {
			findPreference("prefActionButton5").setIcon(R.drawable.pro_item_bl);
		}
		if (findPreference("prefLockReplyApps") != null) {
			findPreference("prefLockReplyApps").setEnabled(false);
		}
		if (findPreference("prefLockReplyApps") != null) {
			findPreference("prefLockReplyApps").setIcon(R.drawable.pro_item_bl);
		}
	}

	@SuppressWarnings("deprecation")
	public boolean isPackageInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false; 
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			installed = true; 
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		} 
		return installed; 
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 1 is handled, which every picker launched from this screen uses.
		switch (requestCode) {
		case 1:
			updateButtonViews();
			break;
		}
	}

	/**
	 * Recurses through CustomCategory children; every other preference goes to updateListSummary.
	 */
	private void updateSummaries(Preference p) {
		if (p instanceof CustomCategory) {
			CustomCategory cat = (CustomCategory) p;
			for (int i = 0; i < cat.getPreferenceCount(); i++) {
				updateSummaries(cat.getPreference(i));
			}
		} else {
			updateListSummary(p);
		}
	}

	/**
	 * Shows a ListPreference's chosen entry text as its summary. Anything else, including null
	 * from findPreference, is ignored.
	 */
	private void updateListSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p; 
			p.setSummary(listPref.getEntry()); 
		}
	}

	@SuppressWarnings({ "deprecation" })
	public void updateButtonTransparency(){

		// The setting is a transparency percentage turned into alpha: the default 35 gives
		// (100-35)/100 = 0.65.
		float transValue = (100-preferences.getInt("seekButtonTransparency", 35))/100f;
		findViewById(R.id.button_1).setAlpha(transValue);
		findViewById(R.id.button_2).setAlpha(transValue);
		findViewById(R.id.button_3).setAlpha(transValue);
		findViewById(R.id.button_4).setAlpha(transValue);
		findViewById(R.id.button_5).setAlpha(transValue);
	}

	@SuppressWarnings("deprecation")
	public void updateButtonViews(){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0x88000000, 0x00000000});
		findViewById(R.id.actionsRow).setBackground(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
		// Dummies 2 to 5 are reset to visible first because updateButtonImage only ever hides
		// them; without the reset a hidden spacer would stay hidden after its button came back.
		findViewById(R.id.dummy_2).setVisibility(View.VISIBLE);
		findViewById(R.id.dummy_3).setVisibility(View.VISIBLE);
		findViewById(R.id.dummy_4).setVisibility(View.VISIBLE);
		findViewById(R.id.dummy_5).setVisibility(View.VISIBLE);
		// The defaults here ("11" for button 1, "3" for button 2) differ from the "1" used for
		// those keys in updateLockReplyState and updateDummyViews.
		updateButtonImage((MyImageView)findViewById(R.id.button_1), preferences.getString("prefActionButton1", "11"), 1);
		updateButtonImage((MyImageView)findViewById(R.id.button_2), preferences.getString("prefActionButton2", "3"), 2);
		updateButtonImage((MyImageView)findViewById(R.id.button_3), preferences.getString("prefActionButton3", "1"), 3);
		updateButtonImage((MyImageView)findViewById(R.id.button_4), preferences.getString("prefActionButton4", "1"), 4);
		updateButtonImage((MyImageView)findViewById(R.id.button_5), preferences.getString("prefActionButton5", "1"), 5);

		// Must run after the per-button updates, since it may make dummy_2 visible again after a
		// button with config "1" hid it.
		updateDummyViews();
	}

	public void updateDummyViews(){

		ImageView dummy1 = (ImageView) findViewById(R.id.dummy_1);
		ImageView dummy2 = (ImageView) findViewById(R.id.dummy_2);

		// When buttons 2 to 5 are all "1", both dummy_1 and dummy_2 are shown; otherwise dummy_1
		// is removed and dummy_2 keeps the state the button updates left.
		if (preferences.getString("prefActionButton2", "3").equals("1") 
				&& preferences.getString("prefActionButton3", "1").equals("1") 
				&& preferences.getString("prefActionButton4", "1").equals("1") 
				&& preferences.getString("prefActionButton5", "1").equals("1")){
			dummy1.setVisibility(View.VISIBLE);
			dummy2.setVisibility(View.VISIBLE);
		} else {
			dummy1.setVisibility(View.GONE);
		}
	}

	public void updateButtonImage(MyImageView button, String buttonConfig, int buttonId){
		// Reset to visible first so that a button moving away from "1" reappears.
		button.setVisibility(View.VISIBLE);

		// Config "1" means no button. View.GONE makes the button take no space.
		if (buttonConfig.equals("1")){
			button.setVisibility(View.GONE);
			// Buttons 1 and 2 both fall through to dummy_2; buttons 3 to 5 hide their own dummy.
			ImageView dummy = (ImageView) findViewById(R.id.dummy_2);
			if (button.getId() == R.id.button_3){dummy = (ImageView) findViewById(R.id.dummy_3);
			}else if (button.getId() == R.id.button_4){dummy = (ImageView) findViewById(R.id.dummy_4);
			}else if (button.getId() == R.id.button_5){dummy = (ImageView) findViewById(R.id.dummy_5);}
			dummy.setVisibility(View.GONE);

		}else if (buttonConfig.equals("2")){
			button.setImageResource(R.drawable.l_reply);
		}else if (buttonConfig.equals("3")){
			button.setImageResource(R.drawable.l_toggle);
		}else if (buttonConfig.equals("4")){
			button.setImageResource(R.drawable.l_clear);
		}else if (buttonConfig.equals("5")){
			button.setImageResource(R.drawable.l_torch);
		}else if (buttonConfig.equals("6")){
			button.setImageResource(R.drawable.l_cam);
		}else if (buttonConfig.equals("7")){
			button.setImageResource(R.drawable.l_call);
		}else if (buttonConfig.equals("8")){
			button.setImageResource(R.drawable.l_music);
		}else if (buttonConfig.equals("9")){
			button.setImageResource(R.drawable.l_message);
		}else if (buttonConfig.equals("10")){
			button.setImageResource(R.drawable.l_net);
		}else if (buttonConfig.equals("11")){
			button.setImageResource(R.drawable.l_search);
		}else if (buttonConfig.equals("12")){
			String pkgName = "";
			if (buttonId==1) {
				pkgName = preferences.getString("prefActionButton1_pkg", "");
			}else if (buttonId==2){
				pkgName = preferences.getString("prefActionButton2_pkg", "");
			}else if (buttonId==3){
				pkgName = preferences.getString("prefActionButton3_pkg", "");
			}else if (buttonId==4){
				pkgName = preferences.getString("prefActionButton4_pkg", "");
			}else if (buttonId==5){
				pkgName = preferences.getString("prefActionButton5_pkg", "");
			}

			button.setImageDrawable(getAppIcon(pkgName));
			// 10 dp converted to pixels for the current screen, e.g. 20 px at density 2.0, keeping
			// the app icon inside the button.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			button.setPadding(padding, padding, padding, padding);

			String prefKey = "";
			if (buttonId==1) {
				prefKey = "prefActionButton1";
			}else if (buttonId==2){
				prefKey = "prefActionButton2";
			}else if (buttonId==3){
				prefKey = "prefActionButton3";
			}else if (buttonId==4){
				prefKey = "prefActionButton4";
			}else if (buttonId==5){
				prefKey = "prefActionButton5";
			}
			// The summary shows the app's label, or an empty string if the package is not found.
			findPreference(prefKey).setSummary(getAppLabel(pkgName));
		}
	}

	/**
	 * Returns "" when the package is not installed; the exception is printed, not rethrown.
	 */
	public String getAppLabel(String packageName){
		ApplicationInfo info;
		String strName="";
		try{
			info = packageManager.getApplicationInfo( packageName, 0);
			strName = packageManager.getApplicationLabel(info).toString();
		} catch( PackageManager.NameNotFoundException e ){e.printStackTrace(); }
		return strName; 
	}

	@SuppressWarnings("deprecation")
	public Drawable getAppIcon(String packageName){
		ApplicationInfo info = null;
		Drawable pkgDrawable = null;

		try {info = packageManager.getApplicationInfo(packageName, 0);} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		if(info != null) {pkgDrawable = packageManager.getApplicationIcon(info);}
		// A non-default icon-pack setting replaces the system icon with a bitmap from IconCache:
		// from the app's launch intent if there is one, else from the system icon if that was
		// found.
		if(!preferences.getString("prefIconPack", "com.talvovex.floatify").equals("com.talvovex.floatify")){
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {
				pkgDrawable = new BitmapDrawable(getResources(), floatifyImageHelper.getIntentIcon(intent));
			}else{
				if(pkgDrawable != null){
					pkgDrawable = new BitmapDrawable(getResources(), floatifyImageHelper.getIntentIconWithOverride(null, pkgDrawable));
				}
			}
		}
		// Falls back to the app's own launcher icon when no drawable was obtained, so callers
		// never receive null.
		return pkgDrawable!= null? pkgDrawable : getResources().getDrawable(R.drawable.ic_launcher);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key containing "prefActionButton" matches, including the "_pkg" keys.
		if(key.contains("prefActionButton")){

			// Value "0" returns at once, skipping the lock-reply update, the preview redraw and
			// the summary refresh.
			if (preferences.getString(key, "1").equals("0")){
				return;

			}

			updateLockReplyState();

			// Below API 21, value "2" is replaced by "7" and committed, so this listener, run again
			// by setValue, handles it as "7" instead.
			if(SDK_INT < Build.VERSION_CODES.LOLLIPOP
					&& preferences.getString(key, "1").equals("2")){
				((android.preference.ListPreference)findPreference(key)).setValue("7");
				editor.putString(key, "7");
				editor.commit();
				Toast.makeText(context, "Quick messages only supported on Android 5.0+", Toast.LENGTH_LONG).show();
				return;
			}

			// Values 6 to 10 open the app picker with a title naming the role to choose an app
			// for; value 12 passes the button's own "_pkg" key, e.g. "prefActionButton3_pkg",
			// which updateButtonImage later reads.
			if (preferences.getString(key, "1").equals("6")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, "cameraApplication");
				startActivityForResult(intent, 1);

			}else if (preferences.getString(key, "1").equals("7")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, "dialerApplication");
				startActivityForResult(intent, 1);

			}else if (preferences.getString(key, "1").equals("8")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, "musicApplication");
				startActivityForResult(intent, 1);

			}else if (preferences.getString(key, "1").equals("9")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, "messageApplication");
				startActivityForResult(intent, 1);

			}else if (preferences.getString(key, "1").equals("10")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, "netApplication");
				startActivityForResult(intent, 1);

			}else if (preferences.getString(key, "1").equals("12")){
				Intent intent = new Intent(context, AppsListSelection.class);
				intent.putExtra(Intent.EXTRA_TITLE, key + "_pkg");
				startActivityForResult(intent, 1);
			}
			// Redraws right away, before any picker returns; onActivityResult redraws again once a
			// choice is made.
			updateButtonViews();
		} else if(key.equals("seekButtonTransparency")){
			updateButtonTransparency();
		} else if(key.equals("prefNotifWakeSelect")){
		}
		// Runs for every key that does not return early; a key with no matching preference gives
		// null, which updateListSummary ignores.
		updateListSummary(findPreference(key));
	}

	/**
	 * Stores the FloatifyService from a LocalBinder on connect and clears it to null on
	 * disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			floatifyService = ((FloatifyService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			floatifyService = null;
		}
	};
}
