/*
 * Hosts the preference screen loaded from settings_sidebar_style_quick and keeps each
 * ListPreference's summary set to its chosen entry. On create and each resume, refreshState binds
 * to FloatifyService when prefRunning is true and writes false to the boolean under key "100" when
 * a package named from this class's package is absent. disableProItems here is empty, so that flag
 * only matters when prefActionDivideCol, prefActionBgCol or prefActionCol change. For those, the
 * picking value opens showProDialog while the flag is false, or a ColorPickerDialog that saves to
 * the key with _int appended. The change listener is active only between onResume and onPause.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.floatify.FloatifyService.LocalBinder;
import com.talvovex.floatify.color.ColorPickerDialog;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SettingsSidebarStyleQuick extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private static final int sdkInt = android.os.Build.VERSION.SDK_INT;
	boolean bound, changed = false;

	private FloatifyService service;
	
    private ArrayList<String> keysP=null, keysQ=null, keysR=null, keysS=null;
    
    String packageName = SettingsSidebarStyleQuick.class.getPackage().getName();
    
    String partC = "b";
    String partD = "k";
    String partE = "o";
    String partF = "g";
    String partG  ="p";
    String partH  ="f";
    String partI  ="r";
    String partJ  ="i";
    String partK  ="h";
    
	/**
	 * Holds the service from the LocalBinder between connect and disconnect; the cast assumes
	 * FloatifyService hands back that binder type.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			SettingsSidebarStyleQuick.this.service = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SettingsSidebarStyleQuick.this.service = null;
		}
	};

	void bindFloatify() {
		bindService(new Intent(this, FloatifyService.class), serviceConnection,
				BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, before onServiceConnected has delivered the
		// service, so a later unbind is paired with it.
		bound = true;
	}

	void unbindFloatify() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}
	 
    @SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before the loop below walks the screen, or there would be
        // nothing to summarize.
        addPreferencesFromResource(R.xml.settings_sidebar_style_quick);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        
        // Set before refreshState, since isPackageInstalled dereferences context and the preview
        // and purchase listeners pass it on.
        context = this;
        
        // Walks top-level preferences; initPreference descends into CustomCategory groups so
        // nested list entries are summarized too.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
        	initPreference(getPreferenceScreen().getPreference(i));
		}
        
        final ActionBar actionBar = getActionBar();

        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            final LayoutInflater li = getLayoutInflater();
            View actionbarCustomView = li.inflate(R.layout.preview_layout, null);
            ((TextView)actionbarCustomView.findViewById(R.id.title)).setText(R.string.pref_extras);
            
            ImageView preview = (ImageView)actionbarCustomView.findViewById(R.id.preview);
            
            // Pivot offset: 30 dp converted to pixels, e.g. 45.0 at density 1.5, which the cast
            // turns into 45.
            int sWidth = (int) TypedValue.applyDimension(
    				TypedValue.COMPLEX_UNIT_DIP, 30,
    				getResources().getDisplayMetrics());
    		
    		ScaleAnimation scaleAnimation 
    	    = new ScaleAnimation(1, 0.9f, 1, 0.9f, sWidth, sWidth);
    		// REVERSE with INFINITE makes each 1800 ms shrink be followed by an 1800 ms grow back,
    		// endlessly.
    		scaleAnimation.setRepeatCount(Animation.INFINITE);
    		scaleAnimation.setRepeatMode(Animation.REVERSE);
    		scaleAnimation.setDuration(1800);
    		
    		preview.startAnimation(scaleAnimation);
            preview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ProUpgrade.sendPreviewNormal(context);
				}
			});
            
    	    // The custom view wraps its content width, fills the bar's height and is pinned to the
    	    // left.
    	    actionBar.setCustomView(actionbarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    	    // Below Lollipop only, the bar gets the colMain_1 color and a transparent icon.
    	    if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
    	    	getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
    	    	getActionBar().setIcon(android.R.color.transparent);
    	    }
        }
    	
    	getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
    	
    	refreshState();
    }
	
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so color pickers and the pro dialog appear only
        // while this screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        refreshState();
    }
     
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        // Pairs with the bind made by refreshState; the bound check makes this a no-op when
        // prefRunning was false.
        unbindFloatify();
    }
    
    public void refreshState() {
    	if (prefs.getBoolean("prefRunning", false)) {
			bindFloatify();
		}
         
    	if(context != null) {
            // The checked name joins this class's package, ".", and three single-letter fields; if
            // it is not installed, false is committed under key "100" before that key is read
            // below.
            if(! (isPackageInstalled(packageName + "." + partG + partI + partE))) {
            	editor.putBoolean(String.valueOf(100), false);
    			editor.commit();
    		}
    	}

    	// An absent key reads false, so disableProItems runs unless true was stored.
    	if (!prefs.getBoolean(String.valueOf(100), false)) {
    		disableProItems();
    	}
    }
    
    /**
     * Empty here, so when the flag is false refreshState's call has no visible effect on this
     * screen.
     */
    public void disableProItems() {

    }
    
    public void showColorPicker(final String key) {
        // -1 is the fallback for an unset key; as an ARGB int it is opaque white.
        int color = prefs.getInt(key, -1);
		new ColorPickerDialog(this, color,
				new ColorPickerDialog.ColorPickerListener() {

					@Override
					public void onColorSelected(ColorPickerDialog dialog,
							int selectedColor) {
						// Committing the _int key re-enters onSharedPreferenceChanged; that key
						// matches no branch, and updateSummary ignores it unless a ListPreference
						// has that key.
						editor.putInt(key, selectedColor);
						editor.commit();
					}

					@Override
					public void onCancel(ColorPickerDialog dialog) {}
				}).show();
    }
    
    @SuppressLint("InlinedApi")

	public void showProDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		// Not cancelable: only the store button or OK can close it.
		b.setCancelable(false);
		b.setTitle(getString(R.string.d_info));
		b.setMessage(getString(R.string.pro));
		b.setPositiveButton(getString(R.string.d_pro), new PurchaseListener());
		b.setNegativeButton(android.R.string.ok, new DismissListener());
    	AlertDialog d = b.create();
    	d.show();
	}
	
	private Context context;
	
	/**
	 * True when getPackageInfo finds the name, false on NameNotFoundException; context must
	 * already be set.
	 */
	public boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        
        try {
               pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
               return true;
        } catch (PackageManager.NameNotFoundException e) {
               return false;
        }
	}
	
	@SuppressWarnings("deprecation")
    private void initPreference(Preference preference) {
        // Recursion stops at anything that is not a CustomCategory, which goes to updateSummary
        // without its children being visited.
        if (preference instanceof CustomCategory) {
        	CustomCategory cGroup = (CustomCategory)preference; 
            for (int i = 0; i < cGroup.getPreferenceCount(); i++) {
            	initPreference(cGroup.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }
	 
    private void updateSummary(Preference preference) {
        // Non-list preferences and null pass through untouched; a value with no matching entry
        // gives a null summary.
        if (preference instanceof ListPreference) {
        	ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
	
	/**
	 * Positive button: opens the store page through ProUpgrade, then closes the dialog.
	 */
	final class PurchaseListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ProUpgrade.openProStorePage(context);
			dialog.dismiss();
		}
	}
	final class DismissListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {		
		changed = false;
		// Example: prefActionBgCol set to "1" with the flag true opens the picker for
		// prefActionBgCol_int, then falls through to updateSummary.
		if (key.equals("prefActionDivideCol")) {
			String value = prefs.getString(key, "");
            
            if (value.equals("1")) {
            	if (!this.prefs.getBoolean(String.valueOf(100), false)) {
            		showProDialog();
            	} else {
            		showColorPicker("prefActionDivideCol_int");
            	}
			} else if (value.equals("0")) {    
				return;
			}
		} else if (key.equals("prefActionBgCol")) {
			String value = prefs.getString(key, "");
            
            if (value.equals("1")) {
            	if (!this.prefs.getBoolean(String.valueOf(100), false)) {
            		showProDialog();
            	} else {
            		showColorPicker("prefActionBgCol_int");
            	}
			} else if (value.equals("0")) {    
				return;
			}
		} else if (key.equals("prefActionCol")) {
			String value = prefs.getString(key, "");
            
            // For this list the picker is tied to "2", not "1"; "1" falls through straight to
            // updateSummary.
            if (value.equals("2")) {
            	if (!this.prefs.getBoolean(String.valueOf(100), false)) {
            		showProDialog();
            	} else {
            		showColorPicker("prefActionCol_int");
            	}
			} else if (value.equals("0")) {    
				return;
			}
		}
		
		updateSummary(findPreference(key));
	}
}
