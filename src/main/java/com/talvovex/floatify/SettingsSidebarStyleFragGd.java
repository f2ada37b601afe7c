/*
 * Settings screen for a grid-style sidebar panel, built from one preference XML resource over the
 * default SharedPreferences. On create it fills list summaries, attaches click handlers that open
 * StyleActivity at a page index, and binds to FloatifyService when "prefRunning" is set, so the
 * preview entry can ask the running service to show the panel. Picking a value under
 * "prefListPresetGd" writes a whole batch of style keys in one commit; preset "7" additionally
 * requires the boolean stored under key "100", and otherwise shows an info dialog that links to a
 * store page. The change listener is registered in onResume and removed in onPause, and the
 * service is unbound in onPause.
 */
package com.talvovex.floatify;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.talvovex.floatify.color.ColorPickDialog;

import java.util.ArrayList;

/**
 * Acts as its own preference-change listener and as the click listener for the preview entry; the
 * other clickable entries get anonymous listeners from initClick.
 */
public class SettingsSidebarStyleFragGd extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener  {

	/**
	 * Default SharedPreferences, read in onCreate; serviceCheck and the preset logic read the lock
	 * flag and other values from here.
	 */
	SharedPreferences myPreference;
	/**
	 * One editor created in onCreate and reused for every write in this class; each batch of puts
	 * becomes visible only when commit() runs.
	 */
	SharedPreferences.Editor editor;
	Preference mPrefSensi;
	/**
	 * Must be fetched again after refresh, because removeAll discards the old Preference objects
	 * and the XML is inflated anew.
	 */
	Preference mPrefPreview;
	/**
	 * Set to true as soon as bindService is requested, not when the connection arrives, and
	 * regardless of what bindService returns.
	 */
	boolean mIsBound;
	private Context mContext;
	private static final int DIALOG_ALERT = 10;
 	/**
 	 * Null until onServiceConnected runs and again after unbinding or disconnection; the preview
 	 * click checks it before calling the service.
 	 */
 	private FloatifyService mBoundService;
 	int RESULT_OK;
 	int RESULT_CANCELED;
 	private ArrayList<String> appLabelFav1 = null;
 	private ArrayList<String> appLabelFav2 = null;
 	private ArrayList<String> packageNameFav1 = null;
 	private ArrayList<String> packageNameFav2 = null;
 	String appsFav1, appsFav2;
 	int listitem;
 	/**
 	 * Package of this class, used as the prefix of the package name that serviceCheck looks up.
 	 */
 	String mString = SettingsSidebarStyleFragGd.class.getPackage().getName();
 	/**
 	 * Single-letter pieces; serviceCheck joins segment5, segment7 and segment3 into the suffix of
 	 * the looked-up package name.
 	 */
 	String segment1 = "b"; String segment2 = "k"; String segment3 = "o"; String segment4 ="g"; String segment5 = "p"; String segment6 = "f"; String segment7= "r"; String segment8 ="i"; String segment9 = "h";
 	
 	
 	 /**
 	  * Casts the binder to FloatifyService.LocalBinder, so this only works when the service
 	  * returns that local binder type.
 	  */
 	 private ServiceConnection mConnection = new ServiceConnection() {
 	        public void onServiceConnected(ComponentName className, IBinder service) {
 	            mBoundService = ((FloatifyService.LocalBinder)service).getService();
 	        }

 	        public void onServiceDisconnected(ComponentName className) {
 	            mBoundService = null;
 	        }
 	    };

 	/**
 	 * BIND_AUTO_CREATE creates the service if it is not running; serviceCheck calls this from both
 	 * onCreate and onResume.
 	 */
 	void doBindService() {
 	        bindService(new Intent(this, 
 	                FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
 	        mIsBound = true;
 	    }

 	    /**
 	     * The mIsBound guard keeps unbindService from being called for a connection that is not
 	     * registered, which the platform rejects with IllegalArgumentException.
 	     */
 	    void doUnbindService() {
 	        if (mIsBound) {
 	            unbindService(mConnection);
 	            mIsBound = false;
 	            mBoundService = null;
 	        }
 	    }

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference tree must exist before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.settings_sidebar_style_main);

        mContext = this;
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		listitem = myPreference.getInt("seekListItems", 0);

		// The XML must contain "prefListPreviewGd"; a null here would throw on the next line.
		mPrefPreview = findPreference("prefListPreviewGd");
		mPrefPreview.setOnPreferenceClickListener(this);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.col4)));
		
	    // Only top-level entries are walked here; initSummary recurses into categories itself.
	    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {  
	        initSummary(getPreferenceScreen().getPreference(i));
	    }
	    
		// Runs before initClick, so the locked preset entry may already be disabled when the
		// handlers are attached.
		serviceCheck();
        initClick();
    }
	
    
	
	@Override
    public void onResume() {
    	super.onResume();
        // Registered only while the screen is in front, so preset batches are applied only from
        // this visible screen.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        serviceCheck();

    }

    @Override
    public void onPause() {
    	super.onPause();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Unbinds on every pause; onResume binds again through serviceCheck if "prefRunning" is
        // still set.
        doUnbindService();
       }
    
    
    /**
     * Rebuilds the whole screen from XML, which re-enables everything the XML enables, so the same
     * setup steps as onCreate must be repeated: summaries, the preview listener, the lock check
     * and the page handlers. Unlike serviceCheck, it neither looks up the package again nor binds
     * the service.
     */
    public void refresh(){
    	
    	PreferenceScreen mPollPref = getPreferenceScreen();
    	mPollPref.removeAll();
     	addPreferencesFromResource(R.xml.settings_sidebar_style_main);

 		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
    		initSummary(getPreferenceScreen().getPreference(i));
    	}
 		mPrefPreview = findPreference("prefListPreviewGd");
 		mPrefPreview.setOnPreferenceClickListener(this);

 		// Key name of the lock flag; the same literal appears in serviceCheck and
 		// onSharedPreferenceChanged and must stay identical in all three.
 		final String LockKey = "100";
		if(!myPreference.getBoolean(LockKey, false))
    		disableP();

 		initClick();
    }
    
    
    /**
     * Binds first if the service is flagged as running, then may clear the lock flag, and finally
     * disables the locked preset entry whenever the flag is false. This class only ever writes
     * false to that flag, never true.
     */
    public void serviceCheck(){
    	 if(myPreference.getBoolean("prefRunning", false))
    	    	doBindService();
    	 
    	 // Clear the unlock flag when the companion package is not installed
    	 final String LockKey = "100";
    	 // The lookup is skipped before mContext is set or while the activity is finishing;
    	 // otherwise, if the package named mString + "." + the joined segments is not installed,
    	 // the flag is reset and committed.
    	 if(mContext!=null && !((Activity) mContext).isFinishing() && !isGestureActive(mString+"."+segment5+segment7+segment3))
         {
 		      {editor.putBoolean(LockKey, false); editor.commit();} 
         }

    	 
		// Reads the flag after the possible reset above, so a missing package always leads to
		// disableP in the same call.
		if(!myPreference.getBoolean(LockKey, false)){
    		disableP();
    	}
    }
    
    
  
    /**
     * Five entries each open StyleActivity with an int extra "Page": prefListPopup gives 0,
     * prefListItem 1, prefListIcon 2, prefListLabel 3 and prefListFloatee 4. Each null check lets
     * the XML omit that entry without a crash. Every handler returns true, so no further click
     * handling runs.
     */
    public void initClick(){
    	

        Preference button = getPreferenceManager().findPreference("prefListPopup");
        if (button != null) {
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                	Intent i = new Intent(mContext, StyleActivity.class);
                	i.putExtra("Page", 0);
                	startActivity(i);
                    return true;
                }
            });
        }
    	
    	
        Preference button2 = getPreferenceManager().findPreference("prefListItem");
        if (button2 != null) {
            button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                	Intent i = new Intent(mContext, StyleActivity.class);
                	i.putExtra("Page", 1);
                	startActivity(i);
                    return true;
                }
            });
        }
        
        Preference button3 = getPreferenceManager().findPreference("prefListIcon");
        if (button3 != null) {
            button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                	Intent i = new Intent(mContext, StyleActivity.class);
                	i.putExtra("Page", 2);
                	startActivity(i);
                    return true;
                }
            });
        }
        
        Preference button4 = getPreferenceManager().findPreference("prefListLabel");
        if (button4 != null) {
            button4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                	Intent i = new Intent(mContext, StyleActivity.class);
                	i.putExtra("Page", 3);
                	startActivity(i);
                    return true;
                }
            });
        }
        
        Preference button5 = getPreferenceManager().findPreference("prefListFloatee");
        if (button5 != null) {
            button5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                	Intent i = new Intent(mContext, StyleActivity.class);
                	i.putExtra("Page", 4);
                	startActivity(i);
                    return true;
                }
            });
        }
        
    	
    }
    


	/**
	 * Greys out the locked preset list and swaps its icon; it requires "prefListPresetGdLock" to
	 * exist in the XML. Nothing here re-enables it except refresh, which inflates a fresh copy.
	 */
	public void disableP(){
			
			findPreference("prefListPresetGdLock").setEnabled(false);
			findPreference("prefListPresetGdLock").setIcon(R.drawable.pro_item_bl);

	}
	

	

	
	
    /**
     * Disables only the direct children of the root screen; it does not recurse into categories
     * the way initSummary does.
     */
    public void disableSD(){
    	for(int i=0;i < this.getPreferenceScreen().getPreferenceCount();i++ ){

    	    Preference temp = this.getPreferenceScreen().getPreference(i);
    	    temp.setEnabled(false);
    	}
    }
    
    /**
     * Mirror of disableSD: it enables only the direct children of the root screen.
     */
    public void enableSD(){
    	for(int i=0;i < this.getPreferenceScreen().getPreferenceCount();i++ ){

    	    Preference temp = this.getPreferenceScreen().getPreference(i);
    	    temp.setEnabled(true);
    	}
    }
    
    
    
    /**
     * Opens the picker on the color stored under colorCode, or on 0xffffffff when none is stored.
     * On OK it writes the chosen int back under the same key and commits, which also reaches
     * onSharedPreferenceChanged with that key. Cancel leaves the stored value unchanged.
     */
    public void colorDlg(final String colorCode){

	    int colInt = myPreference.getInt(colorCode, 0xffffffff);
	    ColorPickDialog dialog = new ColorPickDialog(this, colInt, new ColorPickDialog.OnAmbilWarnaListener() {
	            public void onOk(ColorPickDialog dialog, int color) {
	                    
	            	 editor.putInt(colorCode, color);
	                 editor.commit();

	 
	            } 
	            public void onCancel(ColorPickDialog dialog) {
	                    
	            }
	    });
	    dialog.show();
    	
    }
	
	
	public void showDlg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only one of the two buttons can close the dialog.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.pro));
		builder.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
		// The negative button uses the platform "OK" label and only dismisses the dialog.
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	final class OkOnClickListener implements android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			try{
				// Tries the market: scheme first; when no activity handles it, startActivity
				// throws ActivityNotFoundException and the web URL for the same package id is
				// opened instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+MainAnim.PACKAGE_NAME_PRO)));
			}
			catch(ActivityNotFoundException e){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+MainAnim.PACKAGE_NAME_PRO)));
			}
			dialog.dismiss();
		}
	}
	
	final class CancelOnClickListener implements android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
    /**
     * Returns true exactly when getPackageInfo finds the package and false when it throws
     * NameNotFoundException. The GET_META_DATA flag only shapes the info that is discarded here.
     * It uses mContext, so it is valid only after onCreate has set it.
     */
    public boolean isGestureActive(String urlPath) {
    	PackageManager packageManager = mContext.getPackageManager();
    	boolean app_installed = false;
    	try {
    		  packageManager.getPackageInfo(urlPath, PackageManager.GET_META_DATA);
    		  app_installed = true;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		  app_installed = false;
    	}
    	return app_installed;
    	}
	
	   /**
	    * Depth-first walk: categories are opened recursively, and every other preference,
	    * including a nested PreferenceScreen, goes straight to updatePrefSummary.
	    */
	   private void initSummary(Preference p)
	    {  
	         
	        if (p instanceof PreferenceCategory)  
	        {  
	            PreferenceCategory pCat = (PreferenceCategory)p;  
	            for (int i = 0; i < pCat.getPreferenceCount(); i++)  
	            {  
	                 initSummary(pCat.getPreference(i));  
	            } 
	        }  
	        else    
	        {
	             updatePrefSummary(p);
	        }
	     } 

	   /**
	    * Only a ListPreference gets its summary replaced by the label of its current entry; that
	    * label is null when the stored value matches no entry. Other types keep their XML summary,
	    * and a null argument fails the instanceof test and does nothing.
	    */
	   private void updatePrefSummary(Preference p)  
	    {  
	    	
	         if (p instanceof ListPreference)  
	         {  
	                ListPreference listPref = (ListPreference) p;   
	                p.setSummary(listPref.getEntry());   
	         }  
	          
	    } 
    
	/**
	 * Reacts only to the preview entry and only when the service is connected, so a click before
	 * onServiceConnected does nothing. Returning false leaves the click unhandled for the default
	 * preference behaviour.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
        if (preference == mPrefPreview) {
        	
        	 if (mBoundService != null) {
        		 mBoundService.gridPanel("1");
    		
        	 }
        	
        	
        }
        return false;
}
	   /**
	    * For "prefListPresetGd", the chosen preset string (default "6") selects one batch of style
	    * values, written in a single commit. For example, choosing "3" writes prefListBackGd "6",
	    * seekSpacingGd 10, prefDividerCol "5" and the rest of that branch together. An unmatched
	    * value writes nothing, and the commit has no effect.
	    */
	   @Override  
	    public void onSharedPreferenceChanged(SharedPreferences pref, String key)  
	    {
				
		   		final String LockKey = "100";
		   		
				if(key.equals("prefListPresetGd")){
				// Presets "1" to "5" do not write prefActionBgCol or prefActionDivideCol, and "5"
				// also leaves seekPaddingGd and prefListShadow at whatever they held before.
				String preset = pref.getString("prefListPresetGd", "6");
				if(preset.equals("1")){
					editor.putString("prefListBackGd", "5");
					editor.putInt("seekPanelOpGd", 90);
					editor.putString("prefLabelBgColGd", "3");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 90);
					editor.putInt("prefLabelBgRadius", 0);
					editor.putInt("seekSpacingGd", 6);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 6);
					editor.putBoolean("prefListShadow", false);
					editor.putString("prefIconBgGd", "1");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 47);
					editor.putInt("prefIconSizeGd", 42);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "4");
					editor.putString("prefLabelColGd", "4");
					editor.putInt("seekTitleSizeGd", 17);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", true);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 90);
					editor.putString("prefActionCol", "5");
				
				}
				
				else if(preset.equals("2")){
					editor.putString("prefListBackGd", "2");
					editor.putInt("seekPanelOpGd", 95);
					editor.putString("prefLabelBgColGd", "4");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 85);
					editor.putInt("prefLabelBgRadius", 0);
					editor.putInt("seekSpacingGd", 4);
					editor.putInt("prefLabelBgRadius", 0);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 4);
					editor.putBoolean("prefListShadow", false);
					editor.putString("prefIconBgGd", "11");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 50);
					editor.putInt("prefIconSizeGd", 25);
					editor.putBoolean("prefIcoSmall", true);
					editor.putString("prefTitleColGd", "2");
					editor.putString("prefLabelColGd", "2");
					editor.putInt("seekTitleSizeGd", 17);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", true);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 100);
					editor.putString("prefActionCol", "3");
				
				}
				
				else if(preset.equals("3")){
					editor.putString("prefListBackGd", "6");
					editor.putInt("seekPanelOpGd", 95);
					editor.putString("prefLabelBgColGd", "3");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 100);
					editor.putInt("prefLabelBgRadius", 0);
					editor.putInt("seekSpacingGd", 10);
					editor.putString("prefDividerCol", "5");
					editor.putInt("seekPaddingGd", 4);
					editor.putBoolean("prefListShadow", false);
					editor.putString("prefIconBgGd", "1");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 40);
					editor.putInt("prefIconSizeGd", 40);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "2");
					editor.putString("prefLabelColGd", "3");
					editor.putInt("seekTitleSizeGd", 17);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", true);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 100);
					editor.putString("prefActionCol", "3");
				
				}
				
				else if(preset.equals("4")){
					editor.putString("prefListBackGd", "4");
					editor.putInt("seekPanelOpGd", 70);
					editor.putString("prefLabelBgColGd", "4");
					editor.putString("prefLabelBgLeftColGd", "5");
					editor.putInt("seekLabelBgOpGd", 85);
					editor.putInt("prefLabelBgRadius", 5);
					editor.putInt("seekSpacingGd", 8);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 8);
					editor.putBoolean("prefListShadow", true);
					editor.putString("prefIconBgGd", "1");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 40);
					editor.putInt("prefIconSizeGd", 40);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "2");
					editor.putString("prefLabelColGd", "2");
					editor.putInt("seekTitleSizeGd", 17);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", true);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 100);
					editor.putString("prefActionCol", "3");
				
				}
				else if(preset.equals("5")){
					editor.putString("prefListBackGd", "8");
					editor.putInt("seekPanelOpGd", 100);
					editor.putString("prefLabelBgColGd", "5");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 88);
					editor.putInt("prefLabelBgRadius", 25);
					editor.putInt("seekSpacingGd", 6);
					editor.putString("prefDividerCol", "2");
					editor.putString("prefIconBgGd", "1");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 40);
					editor.putInt("prefIconSizeGd", 40);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "2");
					editor.putString("prefLabelColGd", "2");
					editor.putInt("seekTitleSizeGd", 17);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", true);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 100);
					editor.putString("prefActionCol", "3");
				
				}
				else if(preset.equals("6")){
					editor.putString("prefListBackGd", "4");
					editor.putInt("seekPanelOpGd", 90);
					editor.putString("prefLabelBgColGd", "3");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 100);
					editor.putInt("prefLabelBgRadius", 2);
					editor.putInt("seekSpacingGd", 8);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 10);
					editor.putBoolean("prefListShadow", true);
					editor.putString("prefIconBgGd", "10");
					editor.putInt("seekIconBgOpGd", 60);
					editor.putInt("prefIconBgSizeGd", 46);
					editor.putInt("prefIconSizeGd", 31);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "4");
					editor.putString("prefLabelColGd", "4");
					editor.putInt("seekTitleSizeGd", 22);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", false);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 85);
					editor.putString("prefActionBgCol", "2");
					editor.putString("prefActionDivideCol", "4");
					editor.putString("prefActionCol", "5");
				}
				
				else if(preset.equals("7")){
					// Without the lock flag, only the dialog is shown and no style keys are
					// written; the stored "prefListPresetGd" value itself stays "7".
					if(!myPreference.getBoolean(LockKey, false)){
						showDlg();
					}
					else{
					editor.putString("prefListBackGd", "1");
					// This preset also stores explicit int values in the "_int" keys next to the
					// "1" selector strings for the background, title and label colors.
					editor.putInt("prefListBackGd_int", -1184275);
					editor.putInt("seekPanelOpGd", 100);
					editor.putString("prefLabelBgColGd", "3");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 100);
					editor.putInt("prefLabelBgRadius", 2);
					editor.putInt("seekSpacingGd", 8);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 10);
					editor.putBoolean("prefListShadow", true);
					editor.putString("prefIconBgGd", "10");
					editor.putInt("seekIconBgOpGd", 60);
					editor.putInt("prefIconBgSizeGd", 46);
					editor.putInt("prefIconSizeGd", 31);
					editor.putBoolean("prefIcoSmall", false);
					editor.putString("prefTitleColGd", "1");
					editor.putString("prefLabelColGd", "1");
					editor.putInt("prefTitleColGd_int", -11250604);
					editor.putInt("prefLabelColGd_int", -11447983);
					editor.putInt("seekTitleSizeGd", 22);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", false);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 100);
					editor.putString("prefActionBgCol", "2");
					editor.putString("prefActionDivideCol", "4");
					editor.putString("prefActionCol", "5");
					}
				}
				
				else if(preset.equals("8")){
					editor.putString("prefListBackGd", "8");
					editor.putInt("seekPanelOpGd", 100);
					editor.putString("prefLabelBgColGd", "3");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 98);
					editor.putInt("prefLabelBgRadius", 2);
					editor.putInt("seekSpacingGd", 4);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 8);
					editor.putBoolean("prefListShadow", true);
					editor.putString("prefIconBgGd", "10");
					editor.putInt("seekIconBgOpGd", 100);
					editor.putInt("prefIconBgSizeGd", 54);
					editor.putInt("prefIconSizeGd", 23);
					editor.putBoolean("prefIcoSmall", true);
					editor.putString("prefTitleColGd", "4");
					editor.putString("prefLabelColGd", "4");
					editor.putInt("seekTitleSizeGd", 22);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", false);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 85);
					editor.putString("prefActionBgCol", "2");
					editor.putString("prefActionDivideCol", "4");
					editor.putString("prefActionCol", "5");
				}
				
				else if(preset.equals("9")){
					editor.putString("prefListBackGd", "8");
					editor.putInt("seekPanelOpGd", 100);
					editor.putString("prefLabelBgColGd", "5");
					editor.putString("prefLabelBgLeftColGd", "2");
					editor.putInt("seekLabelBgOpGd", 98);
					editor.putInt("prefLabelBgRadius", 2);
					editor.putInt("seekSpacingGd", 4);
					editor.putString("prefDividerCol", "2");
					editor.putInt("seekPaddingGd", 8);
					editor.putBoolean("prefListShadow", true);
					editor.putString("prefIconBgGd", "10");
					editor.putInt("seekIconBgOpGd", 50);
					editor.putInt("prefIconBgSizeGd", 54);
					editor.putInt("prefIconSizeGd", 23);
					editor.putBoolean("prefIcoSmall", true);
					editor.putString("prefTitleColGd", "2");
					editor.putString("prefLabelColGd", "3");
					editor.putInt("seekTitleSizeGd", 22);
					editor.putInt("seekLabelSizeGd", 14);
					editor.putBoolean("prefListTitleBoldGd", false);
					editor.putBoolean("prefListTitleItalicGd", false);
					editor.putBoolean("prefListBoldGd", false);
					editor.putBoolean("prefListItalicGd", false);
					editor.putInt("seekLabelTextOpGd", 85);
					editor.putString("prefActionBgCol", "2");
					editor.putString("prefActionDivideCol", "4");
					editor.putString("prefActionCol", "3");
				}
				
				// commit() is synchronous and notifies registered listeners for the keys it
				// changes, so this method runs again for each style key; those keys match neither
				// branch and only reach updatePrefSummary.
				editor.commit();
				}
				else if(key.equals("prefListPresetGdLock")){
					// The value is read and turned into a local boolean, but nothing outside this
					// block uses it.
					String mCal = (pref.getString("prefListPresetGdLock", "1"));
					boolean lon =false;
					if(mCal.equals("1"))
							 lon =false;
					else
							 lon = true;
				}
				
	        // Runs for every key, including ones not on this screen: findPreference then returns
	        // null, and updatePrefSummary ignores it.
	        updatePrefSummary(findPreference(key));   
	    }  
}
