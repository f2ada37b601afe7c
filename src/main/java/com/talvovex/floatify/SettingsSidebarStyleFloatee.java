/*
 * Shows the settings screen for the floating-bubble style and keeps each list summary matched to
 * its stored value. It binds to FloatifyService so that some changes reach the running bubble at
 * once. onCreate loads the preference XML, fills the summaries and builds an animated preview in
 * the action bar. onResume registers the change listener and binds again, and onPause undoes both,
 * so callbacks and the service reference exist only between those two calls. All writes go through
 * one shared editor. serviceCheck may disable the icon-background entry, depending on a boolean
 * stored under key "100".
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cWvxm0Q1R.NhtsjNAS;

import com.talvovex.floatify.color.ColorPickDialog;

import java.util.ArrayList;

public class SettingsSidebarStyleFloatee extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Read once when the class loads and compared against 21 to decide whether the action bar
	 * needs its colour and icon set by hand.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	private static final int DIALOG_ALERT = 10;
	/**
	 * Holds this activity so the dialog listener and isGestureActive can reach a Context; it is
	 * set in onCreate, which is why serviceCheck tests it for null.
	 */
	private Context context;
	
	private ArrayList<String> appLabelFav1 = null;
	private ArrayList<String> appLabelFav2 = null;
	private ArrayList<String> packageNameFav1 = null;
	private ArrayList<String> packageNameFav2 = null;
	
	Preference mPrefSensi;
	
	int RESULT_OK, RESULT_CANCELED, listitem;
	String appsFav1, appsFav2;
	
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	
	/**
	 * Package of this class; serviceCheck joins it with a dot and three of the segment fields
	 * below to form the package name it looks up.
	 */
	String mString = SettingsSidebarStyleFloatee.class.getPackage().getName();
	String segment1 = "b";
	String segment2 = "k";
	String segment3 = "o";
	String segment4 = "g";
	String segment5 = "p";
	String segment6 = "f";
	String segment7 = "r";
	String segment8 = "i";
	String segment9 = "h";	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_sidebar_style_floatee);
		
		// The default shared preferences back both this screen and the single editor that colorDlg
		// and serviceCheck reuse.
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();	
		listitem = myPreference.getInt("seekListItems", 0);
		
		context = this;

		// Walks only the top level; initSummary descends into CustomCategory groups so nested list
		// entries also get summaries.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		
		
		final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customActionbar = getLayoutInflater().inflate(R.layout.preview_layout, null);
            TextView title = (TextView) customActionbar.findViewById(R.id.title);
            title.setText(R.string.pref_floatee);
            ImageView preview = (ImageView)customActionbar.findViewById(R.id.preview);
            // 30 dp in pixels, used as the pivot of the pulse; at a density of 2.0 it becomes 60,
            // so the preview scales around the point (60, 60) measured from its top-left corner.
            final int halfSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            Animation mAnimation = new ScaleAnimation(1f, .9f, 1f, .9f, halfSize, halfSize);
            // An INFINITE repeat count repeats forever and REVERSE plays each cycle backwards, so the
            // preview shrinks to 90% over 1800 ms, grows back over another 1800 ms, and never
            // stops.
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setRepeatMode(Animation.REVERSE);
            mAnimation.setDuration(1800L);
            preview.startAnimation(mAnimation);
            preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// mBoundService is set only once the asynchronous bind completes and is
					// cleared on disconnect or unbind, so a tap before then does nothing.
					if (mBoundService != null) {
						mBoundService.showFloating(1);
					}
				}
			});
            
            actionBar.setCustomView(customActionbar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            // Below API 21 the bar is painted with colMain_1 and the icon is replaced by a
            // transparent drawable.
            if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            	 getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            	 getActionBar().setIcon(android.R.color.transparent);
			}
        }

	    getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
		serviceCheck();
	}



	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register in onResume so no change callbacks arrive while paused; the
		// binding is released too, which is why onResume binds again.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		doUnbindService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Redraws the icon in case the value changed while no listener was registered.
		setIconBG();
		serviceCheck();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Size changes are pushed to the running service so the bubble updates without a restart;
		// a style change only needs the icon on this screen redrawn.
		if(key.equals("prefIconBgSizeFloat") || (key.equals("seekTitleSizeFloat"))) {
			if(mBoundService != null) {
				mBoundService.updateParams();
			}
		}else if(key.equals("prefIconBgFloat")) {
			setIconBG();
		}
		// findPreference returns null for keys not on this screen; updatePrefSummary then does
		// nothing, because null fails its instanceof test.
		updatePrefSummary(findPreference(key));
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {


		// Returning false leaves the click to the preference's default handling; this file never
		// registers the activity as a click listener.
		return false;
	}
	
	/**
	 * Recurses only into CustomCategory; any other preference, group or not, goes to
	 * updatePrefSummary as a leaf.
	 */
	private void initSummary(Preference p) {
		if (p instanceof CustomCategory) {
			CustomCategory customCategory = (CustomCategory) p;
			for (int i = 0; i < customCategory.getPreferenceCount(); i++) {
				initSummary(customCategory.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}	
	
	@SuppressLint("NewApi")
	private void updatePrefSummary(Preference p) {
		// Only list preferences get a summary, set to the label of the current value; getEntry
		// yields null when the stored value matches no entry, which clears the summary.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		
	}
	
	public void showDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back presses and outside taps cannot dismiss the dialog, so the user must press one of
		// the two buttons.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.pro));
		builder.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	final class OkOnClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Helper.goPro(context);
			dialog.dismiss();
		}
	}
	
	public void colorDlg(final String ColorCode){
		// -1 is the starting colour handed to the picker when nothing is stored under this key
		// yet.
		final int temp = myPreference.getInt(ColorCode, -1);
		 ColorPickDialog dialog = new ColorPickDialog(this, temp, new ColorPickDialog.OnAmbilWarnaListener() {
			 @Override
			 public void onOk(ColorPickDialog dialog, int color) {
				 // commit writes synchronously and, while the screen is resumed, triggers
				 // onSharedPreferenceChanged for this key; cancelling stores nothing.
				 editor.putInt(ColorCode, color);
				 editor.commit();
			 }
		       
		@Override
		public void onCancel(ColorPickDialog dialog) {

			} 
		 });
		 dialog.show();
	    }
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every use checks it
	 * first.
	 */
	private FloatifyService mBoundService;
	boolean mIsBound;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((FloatifyService.LocalBinder)service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed, but the binder arrives later through
	 * mConnection, not during this call; mIsBound is set at once so doUnbindService knows to
	 * release it.
	 */
	void doBindService() {
		bindService(new Intent(this, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	void doUnbindService() {
		// The flag avoids unbinding a connection that was never bound, which the platform rejects
		// with an exception.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
	}
	
	/**
	 * Toggles only the direct children of the root screen.
	 */
	public void disableSD() {
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) { 
			getPreferenceScreen().getPreference(i).setEnabled(false);
		}
	}
	
	public void enableSD() {
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) { 
			getPreferenceScreen().getPreference(i).setEnabled(true);
		}
	}
	
	/**
	 * onResume calls setIconBG before serviceCheck, so this pro_item_bl icon is the one left
	 * showing when the flag is false.
	 */
	public void disableP() {
		findPreference("prefIconBgFloat").setEnabled(false);
		findPreference("prefIconBgFloat").setIcon(R.drawable.pro_item_bl);
	}
	
	/**
	 * Returns true when the lookup completes and false when it throws NameNotFoundException; any
	 * other exception reaches the caller.
	 */
	public boolean isGestureActive(String applicationPkg) {
		boolean isActive = false;
	    PackageManager mPm = context.getPackageManager();
	    try {
	        NhtsjNAS.kVK4pGO4ZYtilk2(mPm, applicationPkg, PackageManager.GET_META_DATA);
	        isActive = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        isActive = false;
	    }
	    return isActive;
	}
	
	public void setIconBG() {

		// Defaults to "10"; the values "1" to "11" each pick a drawable, and any other value
		// leaves the current icon unchanged.
		String temp = myPreference.getString("prefIconBgFloat", "10");
		if (temp.equals("1")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.floating);
		}else if (temp.equals("2")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_sq_grey);
		}else if (temp.equals("3")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_sq_white);
		}else if (temp.equals("4")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_el_black);
		}else if (temp.equals("5")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_el_grey);
		}else if (temp.equals("6")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_el_cyan);
		}else if (temp.equals("7")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_sr_grey);
		}else if (temp.equals("8")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_sr_blue);
		}else if (temp.equals("9")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_ci_grey);
		}else if (temp.equals("10")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_ci_grey_light);
		}else if (temp.equals("11")) {
			findPreference("prefIconBgFloat").setIcon(R.drawable.icon_bg_ci_chrome);
		}
	}
	
	public void serviceCheck() {
		// Binds unless prefRunning is stored as false; a missing key counts as running.
		if(myPreference.getBoolean("prefRunning", true)) {
			doBindService();
		}
	    // The package name is mString, a dot, then segment5, segment7 and segment3; when the
	    // lookup fails, key "100" is set to true.
	    if(context!=null && !isGestureActive(mString+"."+segment5+segment7+segment3)) {
			editor.putBoolean(String.valueOf(100), true);
			editor.commit();
		}
	    // Since the default is true and this method only writes true, disableP runs only when
	    // "100" already holds false.
	    if(!myPreference.getBoolean(String.valueOf(100), true)) {
	    	disableP();
		} 
	}
	
}
