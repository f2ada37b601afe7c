/*
 * Drives the "behave" settings screen: it loads a preference XML, keeps list, sound and
 * quiet-hours summaries in step with the shared preferences, and reacts to changes through
 * onSharedPreferenceChanged while the activity is resumed. The notification sound is picked
 * through a chooser dialog and the system ringtone picker, and the result comes back in
 * onActivityResult. One shared editor writes every change, and serviceCheck runs on create and
 * resume to lock some items by a stored flag. Choosing wake mode "4" asks for device-admin rights,
 * and leaving it can remove them.
 */
package com.talvovex.floatify;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Registered as a preference-change listener only between onResume and onPause, so changes made
 * while paused get no dialogs or summary updates.
 */
@SuppressWarnings("deprecation")
public class SettingsBehave extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Read from "seekListItems" with a default of 8 in onCreate.
	 */
	int listitem;
	/**
	 * Cached once; the values below 21 pick the older action-bar styling and remove the mark-read
	 * item.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	private Context mContext;
    private FloatifyService mBoundService;
    /**
     * Set by doBindService and cleared by doUnbindService, so unbindService is only called after a
     * bind was requested.
     */
    boolean mIsBound;
    
    int TIME_DIALOG_ID=1;
	Preference mPrefSensi;

	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	boolean isXposed;
	SharedPreferences myPreference;
	/**
	 * A single editor shared by every handler: values put on it stay pending until the next
	 * commit, which may happen in a different handler (onActivityResult commits what the sound
	 * dialog put).
	 */
	SharedPreferences.Editor editor;
	/**
	 * These fields are never assigned, so they hold 0; code that checks a result uses the
	 * qualified Activity.RESULT_OK instead.
	 */
	int RESULT_OK, RESULT_CANCELED;
	String appsFav1, appsFav2, appsFav3, appsFav4;	
	
	/**
	 * Base of the package name that serviceCheck probes for.
	 */
	String packageName = SettingsBehave.class.getPackage().getName();
	/**
	 * Request code for all three ringtone pickers; onActivityResult reads a picked sound only for
	 * this code.
	 */
	private static final int DIALOG_ALERT = 10;
	SensorManager mSensorManager;
	
	// Letters used to build the pro package name
	String partB = "b", partK="k", partO="o", partG="g", partP="p";
	String partF="f", partR="r", partI="i", partH="h";
	String fav="null";
	
    @Override  
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
		// Must run before any findPreference call below, since every lookup searches the screen
		// built from this XML.
		addPreferencesFromResource(R.xml.settings_behave);
		mContext = this;
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = myPreference.edit();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        	View titleView = getLayoutInflater().inflate(R.layout.preview_layout, null);
        	TextView title = (TextView) titleView.findViewById(R.id.title);
            title.setText(R.string.pref_heads_behave);
            ImageView prev = (ImageView) titleView.findViewById(R.id.preview);

            // 30dp turned into pixels so the preview icon scales around the same spot on every
            // screen density.
            int pivot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            // Scales to 90% and back; with REVERSE and INFINITE repeats over 1800 ms this makes a
            // steady pulse.
            final Animation scaleAnim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, pivot, pivot);
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setRepeatMode(Animation.REVERSE);
            scaleAnim.setDuration(1800);
            prev.startAnimation(scaleAnim);
            
            prev.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		Helper.postNotification(mContext);
            	}
            });

            actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
			// Below 21 the bar gets the app colour and a transparent icon so only the custom title
			// shows.
			if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
				getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
				getActionBar().setIcon(android.R.color.transparent);
			}
        }

		getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
		listitem = myPreference.getInt("seekListItems", 8); // Defaults to 8
		
		/**    
		 *  Set the summary for the list preferences
		 */
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            // initSummary recurses into categories, so list items at any depth show their chosen
            // entry as summary.
            Preference currentPref = getPreferenceScreen().getPreference(i);
            initSummary(currentPref);
        }
        
		// Remove markread option for earlier SDKs
		if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP)
	        ((CustomCategory)findPreference("mis")).removePreference(findPreference("prefMarkRead"));

		// Default notification sound pref
		Preference button = getPreferenceManager().findPreference("soundDefault");
		// The sound preference may be missing from the XML, so the click handler is only attached
		// when it exists.
		if (button != null) {
		    button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        public boolean onPreferenceClick(Preference arg0) {
		            // "init" means never chosen and "empty" means mute; only other values are
		            // parsed as a URI to mark the current pick in the picker.
		            String uriStringRead = myPreference.getString("defaultSound", "init");
					Uri defUri = null;
					if(!uriStringRead.equals("empty") && !uriStringRead.equals("init")) 
						defUri = Uri.parse(uriStringRead);

			        final CharSequence[] items = { getResources().getString(R.string.pref_adv_restore_org),
			        		getResources().getString(R.string.pref_notify_sound_mute),
			        		getResources().getString(R.string.pref_notify_sound_notif),
			        		getResources().getString(R.string.pref_notify_sound_ring),
			        		getResources().getString(R.string.pref_notify_sound_alert)};
	
			        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
			        adb.setTitle("Select Type");
			        adb.setNegativeButton(android.R.string.cancel, new CancelOnClickListener());
	
			        final Uri soundUri = defUri;
			        adb.setItems(items, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int item) {
			            	// Saves the system notification sound as "originalSound" the first
			            	// time any option is picked, so option 0 can restore it later.
			            	Uri notOn = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
			                String originalSound = myPreference.getString("originalSound", "empty");
			                
			                // The put is only staged on the editor; getString below still reads
			                // the committed value until a commit happens.
			                if(notOn!=null && originalSound.equals("empty")){
			    	    		String defString = notOn.toString();
	    	        	        editor.putString("originalSound", defString);
			                }
			                	
			                // Options by index: 0 restore original, 1 mute, 2 to 4 open the picker
			                // for notification, ringtone or alarm sounds.
			                if(item == 0){
			                	if(!myPreference.getString("originalSound", "empty").equals("empty")){
			                		RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(originalSound));
		            		    	editor.remove("defaultSound");
		            		    	editor.remove("originalSound");
		            		    	editor.commit();
		            		    	updateSound();
			                	}
		            		    editor.remove("defaultSound");
		            		    editor.remove("originalSound");
		            		    editor.commit();
			                }
			                else if(item == 1){
		        				// Mute stores "empty" and clears the system notification sound, so
		        				// updateSound then shows the mute summary.
		        				editor.putString("defaultSound", "empty");
		    	    		    editor.commit();
			                	RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null);
	            		    	updateSound();
			                }
			                else if(item == 2){
			                	// The three picker branches differ only in ringtone type; the
			                	// choice is stored when onActivityResult gets request code
			                	// DIALOG_ALERT.
			                	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			            			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound:");
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
			                        startActivityForResult(intent, DIALOG_ALERT);
			                }
			                else if(item == 3){
			                	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			            			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound:");
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
			                        startActivityForResult(intent, DIALOG_ALERT);
			                }
			                else if(item == 4){
			                	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			            			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound:");
			                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
			                        startActivityForResult(intent, DIALOG_ALERT);
			                }
		        			// Dismissed in every branch, including those that start a picker,
		        			// which opens over this screen.
		        			dialog.dismiss();
			            } //end onclick(dialog, item)
			        });
			        AlertDialog dialog = adb.create();
			        dialog.show();
					return true;
		        } //end preference clicked
		        
		    });
		}	
		PreferenceManager.getDefaultSharedPreferences(mContext);
		// Sets the sound summary at startup; onResume calls it again after returning from a
		// picker.
		updateSound();
		
		// Has to come after myPreference and editor are set, because serviceCheck reads and
		// commits through them.
		serviceCheck();
		
		mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
		
		// If not Expert mode
		boolean isExpertMode = myPreference.getBoolean("isExpertMode", false);
		// Outside expert mode the pocket-time item is removed, which is why later code null-checks
		// findPreference("seekPocketTime").
		if(!isExpertMode){
	        ((CustomCategory)findPreference("actions")).removePreference(findPreference("seekPocketTime"));
		}
    } 
    
    /**
     * Walks CustomCategory groups depth first and updates each leaf; other group types are treated
     * as leaves.
     */
    private void initSummary(Preference p){
        if(p instanceof CustomCategory){
        	CustomCategory pCat = (CustomCategory)p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++)
                initSummary(pCat.getPreference(i));
        } 
        else 
            updatePrefSummary(p);
    }

    /**
     * Sets the summary to the selected entry text of a ListPreference; any other type, or null
     * from a failed lookup, is ignored.
     */
    private void updatePrefSummary(Preference p){
        if (p instanceof ListPreference){
        	ListPreference listPref = (ListPreference) p; 
        	p.setSummary(listPref.getEntry()); 
        }
    }
    
	/**
	 * Summary rules: a stored URI shows its ringtone title, "empty" shows the mute text, and
	 * "init" or missing shows the default text. If the ringtone or its title cannot be found, the
	 * previous summary is kept.
	 */
	private void updateSound()
	{
		Preference sounds = findPreference("soundDefault");
		if (sounds!=null){
			
			// First let's check the location. If for some reason we got nothing, just apply default.
	        String uriStringRead = myPreference.getString("defaultSound", "init");
			Uri defUri = null;
	 
			// Make sure it was not "empty" which means user wishes to set silent OR it was "init" which means default.
			if(!uriStringRead.equals("empty") && !uriStringRead.equals("init")) 
	        	defUri = Uri.parse(uriStringRead);
	
			// Proceed to get the title if everything is ok.
			if(defUri!=null) {
				Ringtone ringtone = RingtoneManager.getRingtone(mContext, defUri); 
				if(ringtone != null){
					String soundTitle = ringtone.getTitle(mContext);
					if(soundTitle!=null)
						sounds.setSummary(soundTitle);
				}
				
			}
			else
				if (uriStringRead.equals("empty"))
					sounds.setSummary(R.string.pref_notify_sound_mute);
				else
					sounds.setSummary(R.string.pref_notify_default_sound_sum);
		}	
	}
	
	/**
	 * Drops this app's device-admin rights at once, with no prompt.
	 */
	private void adminOff() {
		ComponentName cn = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(cn);
	}

	/**
	 * Opens the system prompt to grant admin rights; request code 100 reaches onActivityResult but
	 * matches no branch there.
	 */
	private void adminOn() {
		ComponentName cn = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
		startActivityForResult(i, 100);
	}


    
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume so no dialogs are raised while the screen is
        // hidden.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
	/**
	 * Holds the service object only while connected; mBoundService is null before the first
	 * connect and after a disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Connection established, keep the local service object.
	        mBoundService = ((FloatifyService.LocalBinder)service).getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // The connection with the service was lost.
	        mBoundService = null;
	    }
	};
	
	void doBindService() {
	    // Establish a connection with the service.
	    mContext.bindService(new Intent(mContext, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}
	
	void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	    	mContext.unbindService(mConnection);
	        mIsBound = false;
	    }
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered before the updates below so later changes are caught.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // Refreshes the sound summary after returning from the ringtone picker.
        updateSound();
        
		serviceCheck();
        updateQuiet();
		
		// Use right protection feature
		if(myPreference.getString("prefNotifWakeSelect", "1").equals("1")){
			// Wake mode "1" gets a fixed summary instead of its list entry, and pocket time is
			// greyed out because it is not used in that mode.
			findPreference("prefNotifWakeSelect").setSummary(getString(R.string.pref_notif_wake_sum));
			if (findPreference("seekPocketTime") != null)
				findPreference("seekPocketTime").setEnabled(false);
		}
    }

    /**
     * Handles the side effects of three keys, then refreshes the changed key's list summary. Keys
     * written by this handler, such as "showOverlay", also come back through here and only reach
     * that last step.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        if (key.equals("prefQuiet")){
			if(myPreference.getBoolean("prefQuiet", false)){
				
		        Calendar.getInstance();
				
                // Start and end times are chosen in two dialogs in a row: the end picker is only
                // opened from the start picker's onTimeSet, so it never appears if the start
                // dialog is cancelled.
                mHour = myPreference.getInt("quiet_h_start", 0);
                mMinute = myPreference.getInt(
                        "quiet_m_start", 0);
                final TimePickerDialog timePickerDialog; 
                timePickerDialog = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                            int minute) {
        	        	// The start time is committed before the end picker opens, so it is saved
        	        	// even if the end picker is cancelled.
        	        	editor.putInt("quiet_h_start", hourOfDay);
        	        	editor.putInt("quiet_m_start", minute);
    				editor.commit();
    		
                	// open time picker (END)
    		        mHour = myPreference.getInt("quiet_h_end", 0);
    		        // Each picker opens at the last saved time, 00:00 when none is stored, in
    		        // 12-hour style since the last argument is false.
    		        mMinute = myPreference.getInt(
    		                "quiet_m_end", 0);
                    final TimePickerDialog timePickerDialog2; 
                    timePickerDialog2 = new TimePickerDialog(mContext,
                            new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                int minute) {
                	        editor.putInt("quiet_h_end", hourOfDay);
                	        editor.putInt(
                	                "quiet_m_end", minute);
            				editor.commit();
            		    	// Only called once the end time is saved, so the summary shows both
            		    	// times together.
            		    	updateQuiet();		                        	
                        }
                    }, mHour, mMinute, false);
                    timePickerDialog2.setTitle(getString(R.string.pref_quiet_end));
                    timePickerDialog2.show();
		    		
                }
            }, mHour, mMinute, false);
                timePickerDialog.setTitle(getString(R.string.pref_quiet_start));
                timePickerDialog.show();
				
			}
			else
				updateQuiet();
					
        }else if (key.equals("prefNotifBypass")){
			// Only switching bypass on asks the question; the dialog cannot be dismissed without a
			// choice, and each button stores its answer in "showOverlay".
			if(myPreference.getBoolean("prefNotifBypass", false)){
				AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
				adb.setCancelable(false);
		    	adb.setTitle(getString(R.string.pref_sidebar_anim));
		    	adb.setMessage(getString(R.string.pref_unlock_anim));
		    	    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
		    	    	dialog.cancel();
		    	    	editor.putBoolean("showOverlay", true);
		    	    	editor.commit();
		    	    }});
		    	    adb.setNegativeButton(getString(R.string.nothanks), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
		    	    	dialog.cancel();
			            editor.putBoolean("showOverlay", false);
			            editor.commit();
		    	    }});
		    	    AlertDialog dialog = adb.create();
		    	    dialog.show();
		    	    
			}
        }else if (key.equals("prefNotifWakeSelect")){
			// Admin rights are kept while "prefDurationLock" is on or mode "4" is chosen;
			// otherwise they are removed if this app holds them.
			if(!myPreference.getBoolean("prefDurationLock", false) && !myPreference.getString("prefNotifWakeSelect", "1").equals("4"))
				if(hasAdmin())
					adminOff(); //Removing admin rights
			// Use right protection feature
			if(myPreference.getString("prefNotifWakeSelect", "1").equals("1")){
				findPreference("prefNotifWakeSelect").setSummary(getString(R.string.pref_notif_wake_sum));
				if (findPreference("seekPocketTime") != null)
					findPreference("seekPocketTime").setEnabled(false);
				
				// Reads the flag stored under "100" with a default of false here, and shows the
				// pro dialog when it is false.
				boolean isProtEn = myPreference.getBoolean(String.valueOf(100), false);
				if(!isProtEn)
					showDlg();
				// The early return skips the final updatePrefSummary, so mode "1" keeps the fixed
				// summary set above and not its list entry.
				return;
			}
			else{
				// Every mode other than "1" uses pocket time, so the item is enabled again if it
				// is present.
				if (findPreference("seekPocketTime") != null)
					findPreference("seekPocketTime").setEnabled(true);
				if(!myPreference.getString("prefNotifWakeSelect", "1").equals("4")){
					if(myPreference.getString("prefNotifWakeSelect", "1").equals("3")){
			        	// Mode "3" needs an accelerometer; if none exists the choice is kept and
			        	// the user only sees a toast.
			        	if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null){
							Toast.makeText(this, getString(R.string.pref_not_supported), Toast.LENGTH_SHORT).show();
			        	}
					}
				}
				else
					if(!hasAdmin())
						adminOn();
			}
		}
        
		// Update summary text if some list has changed.
		updatePrefSummary(findPreference(key));
    }
   
    
    /**
     * Receive the result of the ringtone picker and store the chosen sound
     */
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 200 are accepted and ignored; code 2 only refreshes the
        // "addLockscreen" summary.
        if (requestCode == 1 || requestCode == 200) {
        } else if (requestCode == 2) {
        	updatePrefSummary(findPreference("addLockscreen"));
        } else {
            if (resultCode == Activity.RESULT_OK && requestCode == DIALOG_ALERT){

	            // The picker returns null when "Silent" is chosen; that is stored as "empty",
	            // which updateSound shows as mute.
	            Uri pickerUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	            if (pickerUri!=null)
	            {
		            String stringUri = pickerUri.toString();
		            editor.putString("defaultSound", stringUri);
	            }
	            else{
        	        editor.putString("defaultSound", "empty");
	            }
	            editor.commit();
                RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null);
    
            } 
        }
    }

    
	/**
	 * Asks DevicePolicyManager whether this app's DevAdminRec component is an active admin and
	 * logs the answer.
	 */
	public Boolean hasAdmin(){
		Boolean result=true;
		ComponentName cn = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager)  getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(!dpm.isAdminActive(cn)){
			result = false;
		    Log.i("hasAdmin","false");
		}
		else
		    Log.i("hasAdmin","true");
		return result;
		
	}
	
	/**
	 * Checks for the pro package and disables the pro options if needed
	 */
	public void serviceCheck(){
		boolean isProtEn;
		// When the activity is live and the package built from packageName and the part fields is
		// not installed, true is committed under key "100".
		if(mContext!=null && !((Activity) mContext).isFinishing() && !isGestureActive(packageName+"."+partP+partR+partO)) {
		    editor.putBoolean(String.valueOf(100), true);
		    editor.commit();
		}
			
		// Reads the "100" flag with a default of true, so disableP runs only if false was stored
		// there.
		isProtEn = myPreference.getBoolean(String.valueOf(100), true);
		if(!isProtEn)
			disableP();
	}
    
	/**
	 * To update quiet hours in settings menu
	 */
	public void updateQuiet(){
		// With quiet hours on, the summary adds the times padded to two digits: start 7:05 and end
		// 22:30 give "07:05 - 22:30".
		if(Boolean.valueOf(myPreference.getBoolean("prefQuiet", false))){
			int qtHrS = myPreference.getInt("quiet_h_start", 0);
			int qtMinS = myPreference.getInt("quiet_m_start", 0);
			int qtHrE = myPreference.getInt("quiet_h_end", 0);
			int qtMinE = myPreference.getInt("quiet_m_end", 0);
	        findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum) + "  " + String.format("%02d",qtHrS) +":"+ String.format("%02d",qtMinS) + 
	        		" - " + String.format("%02d",qtHrE) +":"+ String.format("%02d",qtMinE) );
		}
		else
			findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum));	
	}
	
	
	/**
	 * Greys out the four gated items and gives them the pro icon; each is null-checked because
	 * onCreate may have removed prefMarkRead or seekPocketTime.
	 */
	public void disableP(){
		if(findPreference("prefQuiet")!=null){
			findPreference("prefQuiet").setEnabled(false);
			findPreference("prefQuiet").setIcon(R.drawable.pro_item_bl);
		}
		if(findPreference("prefNotifWakeSelect")!=null){
			findPreference("prefNotifWakeSelect").setEnabled(false);
			findPreference("prefNotifWakeSelect").setIcon(R.drawable.pro_item_bl);
		}
        if(findPreference("prefMarkRead")!=null){
            findPreference("prefMarkRead").setEnabled(false);
           	findPreference("prefMarkRead").setIcon(R.drawable.pro_item_bl);
        }
        if(findPreference("seekPocketTime")!=null){
        	findPreference("seekPocketTime").setEnabled(false);
            findPreference("seekPocketTime").setEnabled(false);
           	findPreference("seekPocketTime").setIcon(R.drawable.pro_item_bl);
        }
	}
	
	/**
	 * Touches only the top-level entries of the screen.
	 */
	public void disableSD(){
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) 
			getPreferenceScreen().getPreference(i).setEnabled(false);
	}
	
	public void enableSD(){
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) 
			getPreferenceScreen().getPreference(i).setEnabled(true);
	}

	/**
	 * Returns true when getPackageInfo finds the named package and false when it throws
	 * NameNotFoundException.
	 */
	public boolean isGestureActive(String gesAppOne){
		PackageManager packageManager = mContext.getPackageManager(); 
		boolean found = true; 
		
		try{ 
		packageManager.getPackageInfo(gesAppOne, PackageManager.GET_META_DATA); 
		} catch (PackageManager.NameNotFoundException e) { 
		found = false;
		} 
		
		return found;
		
	}
	
	/**
	 * Shows the pro version info dialog
	 */
	public void showDlg(){
		// Cannot be dismissed by back or outside taps: the positive button opens the pro offer
		// through Helper.goPro and the negative one just closes.
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setCancelable(false);
    	adb.setTitle(getString(R.string.d_info));
    	adb.setMessage(getString(R.string.pro));
	    adb.setPositiveButton(mContext.getString(R.string.d_pro), new OkOnClickListener());
	    adb.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
	    AlertDialog dialog = adb.create();
	    dialog.show();
	}
	
	/**
	 * Shared by the sound chooser and the pro dialog; only dismisses.
	 */
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
	    public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	    }
	}

	/**
	 * Calls Helper.goPro before dismissing the dialog.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener  {
	    public void onClick(DialogInterface dialog, int which) {
	        Helper.goPro(mContext);
	        dialog.dismiss();
	    }
	}
	
    
}
