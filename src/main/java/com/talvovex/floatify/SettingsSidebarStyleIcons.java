/*
 * Shows the icon-style settings screen and keeps list summaries, the background-style icon and the
 * chosen icon pack's label matched to stored preferences. Tapping the icon-pack entry opens
 * IconSelector for a result. On success, the small-icon checkbox may be cleared and the bound
 * FloatifyService is asked to clearAll. The change listener and the service binding exist only
 * between onResume and onPause. serviceCheck may disable the pack and contact-shape entries,
 * depending on a flag stored under key "100".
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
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

public class SettingsSidebarStyleIcons extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	private static final int DIALOG_ALERT = 10;
	/**
	 * Equals Activity.RESULT_OK (-1), the value onActivityResult compares against.
	 */
	private static final int RESULT_OK = -1;
	private Context context;
	
	private ArrayList<String> appLabelFav1 = null;
	private ArrayList<String> appLabelFav2 = null;
	private ArrayList<String> packageNameFav1 = null;
	private ArrayList<String> packageNameFav2 = null;
	
	Preference mPrefSensi, mPrefIconPackSelect;
	
	int RESULT_CANCELED, listitem;
	String appsFav1, appsFav2;
	
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	
	/**
	 * Package of this class; serviceCheck appends a dot and three segment fields to it to form the
	 * name it looks up.
	 */
	String mString = SettingsSidebarStyleIcons.class.getPackage().getName();
	String segment1 = "b";
	String segment2 = "k";
	String segment3 = "o";
	String segment4 = "g";
	String segment5 = "p";
	String segment6 = "f";
	String segment7 = "r";
	String segment8 = "i";
	String segment9 = "h";	
	@SuppressLint({ "NewApi", "ShowToast" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_sidebar_style_icon);
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by colorDlg and serviceCheck; each write is followed by commit.
		editor = myPreference.edit();	
		listitem = myPreference.getInt("seekListItems", 0);
		// Only this entry gets the activity as its click listener, so onPreferenceClick sees no
		// other preference.
		mPrefIconPackSelect = findPreference("prefIconPackSelect");
		mPrefIconPackSelect.setOnPreferenceClickListener(this);
		context = this;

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
            title.setText(R.string.pref_icon);
            ImageView preview = (ImageView)customActionbar.findViewById(R.id.preview);
            // 30 dp in pixels used as the pulse pivot; at density 2.0 this is 60, so scaling
            // centres on (60, 60) within the preview.
            final int halfSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            Animation mAnimation = new ScaleAnimation(1f, .9f, 1f, .9f, halfSize, halfSize);
            // INFINITE with REVERSE pulses between 100% and 90% size forever, 1800 ms each way.
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setRepeatMode(Animation.REVERSE);
            mAnimation.setDuration(1800L);
            preview.startAnimation(mAnimation);
            preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A tap posts a notification through Helper, whether or not the service is
					// bound.
					Helper.postNotification(context);
				}
			});
            
            actionBar.setCustomView(customActionbar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            // Only below API 21 are the bar colour and a transparent icon set by hand.
            if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            	 getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            	 getActionBar().setIcon(android.R.color.transparent);
			}
        }

	    getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
		serviceCheck();
		// Needs mPrefIconPackSelect, looked up above, and fills its summary with the current
		// pack's label.
		iconSum();
	}



	@Override
	public void onPause() {
		super.onPause();
		// Stops change callbacks and releases the binding; onResume restores both.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		doUnbindService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setIconBG();
		serviceCheck();
		// Runs on every resume, so after IconSelector returns, the summary shows the newly chosen
		// pack.
		iconSum();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Only the background style needs extra work; every key then refreshes its summary, and a
		// null from findPreference for off-screen keys is ignored there.
		if(key.equals("prefIconBgGd")) {
			setIconBG();
		}

		updatePrefSummary(findPreference(key));
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		  if (preference == mPrefIconPackSelect) {
              Intent intent = new Intent(this, IconSelector.class);
              // Request code 5 is the one onActivityResult checks; returning false lets default
              // click handling continue.
              startActivityForResult(intent, 5);
          }

		return false;
	}
	
	private void initSummary(Preference p) {
		// Recurses only into CustomCategory; every other preference is treated as a leaf.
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
		// Sets the summary to the label of the current value; when no entry matches, getEntry
		// gives null and the summary is cleared.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		
	}	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("onActivityResult", "true");
        // Only request 5 from the pack picker is handled; other codes and cancelled picks change
        // nothing.
        if(requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // A stored pack other than the app's own package unchecks the small-icon option;
                // the default counts as the built-in set. The cast requires prefIcoSmall to be a
                // CheckBoxPreference.
                if(!myPreference.getString("prefIconPack", "com.talvovex.floatify").equals("com.talvovex.floatify")) {
                    ((CheckBoxPreference)findPreference("prefIcoSmall")).setChecked(false);
                }
                // After a pick, the running service is asked to clearAll, but only if the bind has
                // completed.
                if(mBoundService != null) {
            		mBoundService.clearAll();
            	}
            }
        }
    }
	
	public void iconSum() {
		// The app's own package name stands for the built-in icons, both as the default and as a
		// stored value.
		String iconPackName = myPreference.getString("prefIconPack", "com.talvovex.floatify");
		if(iconPackName.equals("com.talvovex.floatify")) {
			mPrefIconPackSelect.setSummary(getString(R.string.pref_def_icons));
		}else{
			ApplicationInfo applicationInformation = null;
			String iconPackLabel = null;
			PackageManager packageManager = getPackageManager();
			try {
				// If the package is not installed, the exception is logged and
				// applicationInformation stays null, so the summary falls back to "Unknown".
				applicationInformation = packageManager.getApplicationInfo(iconPackName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			iconPackLabel = (String) ((applicationInformation != null) ? packageManager.getApplicationLabel(applicationInformation) : "Unknown");
			mPrefIconPackSelect.setSummary(iconPackLabel);
		}
	}
	
	public void showDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back presses and outside taps cannot dismiss the dialog; the positive button calls
		// Helper.goPro before dismissing.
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
		// -1 is the starting colour given to the picker when the key has no stored value.
		final int temp = myPreference.getInt(ColorCode, -1);
		 ColorPickDialog dialog = new ColorPickDialog(this, temp, new ColorPickDialog.OnAmbilWarnaListener() {
			 @Override
			 public void onOk(ColorPickDialog dialog, int color) {
				 // The chosen colour is committed synchronously; cancelling leaves the stored
				 // value untouched.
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
	 * Null until the asynchronous bind completes and after a disconnect; the code checks it before
	 * each use.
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
	 * BIND_AUTO_CREATE creates the service if needed; mIsBound is set immediately, although
	 * mBoundService is filled in only later by mConnection.
	 */
	void doBindService() {
		bindService(new Intent(this, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	void doUnbindService() {
		// Guards against unbinding a connection that is not bound, which would throw.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	 /**
	  * start and stop act on the service apart from the binding; while this screen holds a
	  * BIND_AUTO_CREATE binding, stop does not end the service.
	  */
	 public void start() {
	        startService(new Intent(this, FloatifyService.class));
	    }

	    public void stop() {
	        stopService(new Intent(this, FloatifyService.class));
	    }
	
	/**
	 * Changes only the direct children of the root screen.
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
	 * Disables the contact-shape and icon-pack entries and marks both with pro_item_bl; a disabled
	 * entry no longer delivers clicks to onPreferenceClick.
	 */
	public void disableP() {
		findPreference("prefContactShape").setEnabled(false);
		findPreference("prefContactShape").setIcon(R.drawable.pro_item_bl);
		
		findPreference("prefIconPackSelect").setEnabled(false);
		findPreference("prefIconPackSelect").setIcon(R.drawable.pro_item_bl);
	}
	
	/**
	 * True when the lookup returns normally, false on NameNotFoundException; other exceptions
	 * reach the caller.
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

		// Defaults to "10"; the values "2" to "11" pick a drawable, while "1" or any other value
		// leaves the icon unchanged.
		String temp = myPreference.getString("prefIconBgGd", "10");
		if (temp.equals("2")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_sq_grey);
		}else if (temp.equals("3")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_sq_white);
		}else if (temp.equals("4")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_el_black);
		}else if (temp.equals("5")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_el_grey);
		}else if (temp.equals("6")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_el_cyan);
		}else if (temp.equals("7")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_sr_grey);
		}else if (temp.equals("8")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_sr_blue);
		}else if (temp.equals("9")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_ci_grey);
		}else if (temp.equals("10")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_ci_grey_light);
		}else if (temp.equals("11")) {
			findPreference("prefIconBgGd").setIcon(R.drawable.icon_bg_ci_chrome);
		}
	}
	
	
	public void serviceCheck() {
		// Binds unless prefRunning is stored as false; a missing key means bind.
		if(myPreference.getBoolean("prefRunning", true)) {
			doBindService();
		}
	    // The name looked up is mString, a dot, then segment5, segment7 and segment3; a failed
	    // lookup stores true under "100".
	    if(context!=null && !isGestureActive(mString+"."+segment5+segment7+segment3)) {
			editor.putBoolean(String.valueOf(100), true);
			editor.commit();
		}
	    // The default is true and this method only writes true, so disableP runs only when "100"
	    // already holds false.
	    if(!myPreference.getBoolean(String.valueOf(100), true)) {
	    	disableP();
		} 
	}
	
}
