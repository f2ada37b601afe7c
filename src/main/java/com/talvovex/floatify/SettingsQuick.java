/*
 * Runs the quick-reply settings screen. It loads the settings_quick preferences, shows each list's
 * chosen entry as its summary, and draws icons for the text-field background and the send button
 * from stored values. onCreate wires click handlers, removes some entries depending on expert mode
 * and device keys, and builds a pulsing action-bar preview. While resumed, the activity listens
 * for preference changes: choosing a custom-colour value opens a colour dialog, which saves to a
 * companion int key and redraws the icon through setEditBG or setSend. serviceCheck may grey out
 * several entries, and the saved direct replies are summarised on each resume.
 */
package com.talvovex.floatify;

import android.app.ActionBar;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.floatify.color.ColorPickDialog;

public class SettingsQuick extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	String appsFav1;
	String appsFav2;
	String appsFav3;
	String appsFav4;
	int listitem;
	
	/**
	 * Created once in onCreate. onActivityResult, colorDlg and serviceCheck write through it and
	 * commit, so it must exist before any of them run.
	 */
	SharedPreferences.Editor editor;
	
	int RESULT_OK;
	int RESULT_CANCELED;
	boolean isXposed;
	
	/**
	 * Default shared preferences. All keys on this screen are read from here.
	 */
	SharedPreferences myPreference;
	Preference mPrefSensi;
	
    /**
     * Set when the service connection attaches and reset to null on disconnect.
     */
    private FloatifyService mBoundService;
    private Context mContext;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	/**
	 * Turns true as soon as doBindService asks to bind. doUnbindService unbinds only while it is
	 * true, so a second unbind call does nothing.
	 */
	boolean mIsBound;
    private static final int DIALOG_ALERT = 10;
    int TIME_DIALOG_ID = 1;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Package of this class, used by serviceCheck as the prefix of the package name it looks up.
	 */
	String packageName = SettingsQuick.class.getPackage().getName();
		/**
		 * Single-letter fragments; serviceCheck appends three of them after packageName to form
		 * the name it checks.
		 */
		String part1 = "b";
		String part2 = "k";
		String part3 = "o";
		String part4 = "g";
		String part5 = "p";
		String part6 = "f";
		String part7 = "r";
		String part8 = "i";
		String part9 = "h";
		String fav = "null";

    @Override
    public void onBackPressed() {
    	
    	super.onBackPressed();
    

    }
    
    /**
     * Codes 1 and 200 are ignored, 2 refreshes the addLockscreen summary, and 10 handles the
     * ringtone picker. Code 5, which the direct-reply editor uses, matches no case; onResume's
     * setDirectText refreshes that summary after the return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
    	
        super.onActivityResult(requestCode, resultCode, i);
        
        switch (requestCode) {
        
            case 1:
            case 200:
            	break;

            case 2:
            
		    updatePrefSummary(findPreference("addLockscreen"));
            
            	break;
    
            case 10:
          		// Only a confirmed pick is stored, so a cancelled picker leaves defaultSound
          		// unchanged. The picker returns a null URI for silence, which is saved as the
          		// literal "empty".
          		if (resultCode == Activity.RESULT_OK) {
          			
          			Uri newRingtone = i.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          			if (newRingtone != null) {
          				
          		    	String item = newRingtone.toString();
          		    	editor.putString("defaultSound", item); 
          							
          				
          			} else {
          					editor.putString("defaultSound", "empty");
          			}
          			editor.commit();
          			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, null); //DO NOT REMOVE THIS
          			
          		}

            
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The tree must be inflated before any findPreference call below. Those calls, and the
		// CustomCategory casts on notQuick, assume their keys exist in settings_quick.
		addPreferencesFromResource(R.xml.settings_quick);
		
		mContext = this;

		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
			listitem = myPreference.getInt("seekListItems", 8);
			
    // Walks each top-level entry, recursing through categories, so each ListPreference starts with
    // its current entry as its summary.
    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
      }
    
    	for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
      }
    	
         // The editor opens with the title extra "directReply", the same key setDirectText reads
         // back on resume.
         Preference reply = getPreferenceManager().findPreference("prefDirectReply");
         
         if (reply != null) {
           reply.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             public boolean onPreferenceClick(Preference preference) {

               Intent set = new Intent(mContext, DirectOrganize.class);
               set.putExtra(android.content.Intent.EXTRA_TITLE, "directReply");
               startActivityForResult(set, 5);

               return true;
             }
           });
         }  
         
         PreferenceManager.getDefaultSharedPreferences(mContext);
         
         // Runs before the rest of the UI is set up, so restricted entries already appear disabled
         // when the screen first shows.
         serviceCheck();
         
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			// 0x10 is the value of DISPLAY_SHOW_CUSTOM. setDisplayOptions replaces the whole flag
			// set, so afterwards only the custom view flag is on.
			actionBar.setDisplayOptions(0x00000010);

			LayoutInflater mInflater;
			mInflater = this.getLayoutInflater();

			View mCustomView = mInflater.inflate(R.layout.preview_layout, null);

			TextView mTitle = (TextView) mCustomView.findViewById(R.id.title);

			mTitle.setText(R.string.pref_notif_quick);
			
			ImageView img = (ImageView)mCustomView.findViewById(R.id.preview);
			// Converts 30dp to pixels for the scale pivot. At density 2.0 the pivot is at (60,60)
			// px, and the image shrinks to 90% toward it and back every 1.8 s, repeating forever.
			int pix = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics() );
			ScaleAnimation anim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, pix, pix);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setDuration(1800);
			img.startAnimation(anim);
			
			img.setOnClickListener(new View.OnClickListener() {
				
				public void onClick (View v) {
					
					// Tapping the preview hands mContext to Helper.postReplyNotification.
					Helper.postReplyNotification(mContext);
					
				}
				
			});

			actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
					Gravity.LEFT));

			// Before Lollipop the bar gets the app's main colour and a transparent icon.
			if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {

				getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
				getActionBar().setIcon(android.R.color.transparent);

			}

		}
         
		Preference wear = getPreferenceManager().findPreference("prefQuickWear");
		
		if (wear != null) {
			wear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {             		
				public boolean onPreferenceClick(Preference preference) {
					
				
						// Tries the store app's market scheme first; if no activity handles it,
						// ActivityNotFoundException falls back to the web address of the same
						// listing.
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.wearable.app"));
							startActivity(i);
						} catch (ActivityNotFoundException anfe) {
				    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.wearable.app"));
							startActivity(i);
						}
				
					return true;
				}
			});
		}
         

		// Unless expert mode is on (default off), three entries are removed from the notQuick
		// category.
		if (!myPreference.getBoolean("isExpertMode", false)) {
		    

							
				
				CustomCategory cat = (CustomCategory)this.findPreference("notQuick"); 
    				  	 cat.removePreference(  this.findPreference("prefQuickIni") );               	        			   
    				  	 cat.removePreference(  this.findPreference("prefNotQuickIcon") );               	        			   
                         cat.removePreference(  this.findPreference("prefQuickFloat") );  
				
				
 		}
		
		// prefQuickFloat is also removed when the device has neither a permanent menu key nor a
		// back key. The null check covers the case where the expert-mode block already removed it.
		boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
 		
 		boolean keyboard = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
 		
 			    if (!menu && !keyboard) {
 			    	CustomCategory cat = (CustomCategory)this.findPreference("notQuick");
 			    	
 				    if ( this.findPreference("prefQuickFloat") != null)  
				  	 cat.removePreference(  this.findPreference("prefQuickFloat") ); 				
 			    }

         getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
         
         // Draws both icons from the saved state once at start.
         setEditBG();
         setSend();
         
	}
	

	@Override
	public void onPause() {
		super.onPause();

		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Rechecks on each resume and refreshes the reply summary after returning from
		// DirectOrganize.
		serviceCheck();
		setDirectText();
	}

	/**
	 * Commits from colorDlg fire this too, with the _int keys. Those match no branch,
	 * findPreference returns null for them, and updatePrefSummary ignores null because instanceof
	 * is false.
	 */
	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, String key) {
		// Set summary to be the user-description for the selected value
		
		if (key.equals("prefQuickColorize")) {
			
			setEditBG();
			
		}
		else if (key.equals("prefQuickSendBg")) {
	    	final String colorCode = "prefQuickSendBg_int";
	    	String colSend = sharedPreferences.getString(key, "");

			// Value "6" opens the picker for prefQuickSendBg_int, and the new colour is drawn by
			// setSend in onOk. "0" returns before the summary update. Any other value redraws at
			// once.
			if (colSend.equals("6"))
	    		colorDlg(colorCode);
	    	else if (colSend.equals("0")) {
	    		return;
	    	}
	    	else
	    		setSend();
		}
		else if (key.equals("prefQuickBg")) {
			    	final String colorCode = "prefQuickBg_int";
			    	String colV = sharedPreferences.getString(key, "");
	    	
					// Values "5" and "6" are the tinted backgrounds and need a colour first. "0"
					// returns early. Other values redraw immediately.
					if (colV.equals("5") || colV.equals("6"))
			    		colorDlg(colorCode);
			    	else if (colV.equals("0")) {
			    		return;
			    	}
			    	else
			    		setEditBG();
				}

		updatePrefSummary(findPreference(key));
	}
	

	
	/**
	 * Re-enables the background entry first. When prefQuickColorize is on (default true), the icon
	 * and summary are blanked and the entry is disabled again. Otherwise the icon is chosen by the
	 * values "1" to "8", and any other value keeps the old icon.
	 */
	public void setEditBG() {
		
		String bg = myPreference.getString("prefQuickBg", "1" );

		
   	 	findPreference("prefQuickBg").setEnabled(true);
   	 	updatePrefSummary(findPreference("prefQuickBg"));
			
    	if ( myPreference.getBoolean("prefQuickColorize", true)   ) {
    		
    		findPreference("prefQuickBg").setIcon(R.drawable.trans);
			findPreference("prefQuickBg").setSummary("-");
			findPreference("prefQuickBg").setEnabled(false);
					
					
    	}
    	
    	else {
    		
    	

		if (bg.equals("1"))
			findPreference("prefQuickBg").setIcon(R.drawable.textfield_multiline_activated_holo_dark);
		else if (bg.equals("2"))
			findPreference("prefQuickBg").setIcon(R.drawable.message_bg_2);
		else if (bg.equals("3"))
			findPreference("prefQuickBg").setIcon(R.drawable.message_bg_1);
		else if (bg.equals("4"))
			findPreference("prefQuickBg").setIcon(R.drawable.message_bg_3);
		else if (bg.equals("5")){
			// SRC_ATOP paints the stored colour only where the drawable is opaque, keeping its
			// shape. If prefQuickBg_int is unset, the colour is opaque black.
			Drawable mDrawableName = getResources().getDrawable(R.drawable.textfield_multiline_activated_holo_dark);
			mDrawableName.setColorFilter(myPreference.getInt("prefQuickBg_int", 0xFF000000), PorterDuff.Mode.SRC_ATOP);
			findPreference("prefQuickBg").setIcon(mDrawableName);
		}
		else if (bg.equals("6")){
			Drawable mDrawableName = getResources().getDrawable(R.drawable.message_bg_3);
			mDrawableName.setColorFilter(myPreference.getInt("prefQuickBg_int", 0xFF000000), PorterDuff.Mode.SRC_ATOP);
			findPreference("prefQuickBg").setIcon(mDrawableName);
		}
		else if (bg.equals("7"))
			findPreference("prefQuickBg").setIcon(R.drawable.message_bg_4);    	
		else if (bg.equals("8"))
			findPreference("prefQuickBg").setIcon(R.drawable.message_bg_5);
    	}

		
	}

	/**
	 * Value "6" tints the large white send icon with prefQuickSendBg_int, "7" shows a transparent
	 * icon, and any other unlisted value leaves the icon unchanged.
	 */
	public void setSend() {
		
		String send = myPreference.getString("prefQuickSendBg", "1" );

		if (send.equals("1"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.send_gr);
		else if (send.equals("2"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.send_bl);
		else if (send.equals("3"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.send_big_wh);
		else if (send.equals("4"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.send_big_gr);
		else if (send.equals("5"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.send_big_bl);
		else if (send.equals("6")){
			Drawable mDrawableName = getResources().getDrawable(R.drawable.send_big_wh);
			mDrawableName.setColorFilter(myPreference.getInt("prefQuickSendBg_int", 0xFF000000), PorterDuff.Mode.SRC_ATOP);
			findPreference("prefQuickSendBg").setIcon(mDrawableName);
		}
		else if (send.equals("7"))
			findPreference("prefQuickSendBg").setIcon(R.drawable.trans);

		
	}

	/**
	 * Recurses only into CustomCategory. Any other group is passed to updatePrefSummary as a leaf,
	 * so its children get no initial summary.
	 */
	private void initSummary(Preference p) {

		if (p instanceof CustomCategory) {
			CustomCategory pCat = (CustomCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}

	}

	/**
	 * Only ListPreference summaries change, to the visible entry text. Other types and null pass
	 * through untouched.
	 */
	private void updatePrefSummary(Preference p) {

		if ( p instanceof ListPreference ) {
		    ListPreference listPref = (ListPreference) p;
		    
		    p.setSummary(listPref.getEntry());   
		    }
	}
	
	/**
	 * The dialog opens on the stored colour or opaque white, while the icon methods fall back to
	 * opaque black. So the first dialog for an unset key shows white even though the icon is
	 * tinted black. Cancel keeps the stored colour.
	 */
	public void colorDlg(final String colorCode) {		
		int pickedColor = myPreference.getInt(colorCode, 0xFFFFFFFF);			    	  
		
		ColorPickDialog dialog = new ColorPickDialog(this, pickedColor, new ColorPickDialog.OnAmbilWarnaListener() {
		        public void onOk(ColorPickDialog dialog, int color) {
		        	editor.putInt(colorCode, color); 
		            editor.commit();
		            if (colorCode.equals("prefQuickBg_int")) {
		            	setEditBG();
		            }
		            if (colorCode.equals("prefQuickSendBg_int")) {
		            	setSend();
		            }
		        }
		               
		        public void onCancel(ColorPickDialog dialog) {
		                       
		        }
		});
		        dialog.show();
	}

		
	/**
	 * Returns true when PackageManager knows the package and false when it throws
	 * NameNotFoundException.
	 */
	public boolean isGestureActive(String pkg) {
	
		PackageManager pack = mContext.getPackageManager();
		boolean isValid = true;
		
		try {	
			pack.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			isValid = false;
		}
		
		return isValid;
	}
	
	   /**
	    * The dialog cannot be dismissed by back or outside taps. The positive button calls
	    * Helper.goPro, and the negative one only closes it.
	    */
	   public void showDlg() {
		      
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
	        
			builder.setCancelable(false);
			
			builder.setTitle(getString(R.string.d_info));
			builder.setMessage(getString(R.string.pro));
			builder.setPositiveButton(mContext.getString(R.string.d_pro), new OkOnClickListener());
			builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
	    }

	    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
	
	    	public void onClick(DialogInterface dialog, int which) {
	        	
	          	dialog.dismiss();
	            
	        }
	    }
	    
	    private final class OkOnClickListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface dialog, int which) {
		
		          Helper.goPro(mContext);
		          dialog.dismiss();
	          
	        }
		}

	    /**
	     * Splits the stored replies on "|", shortens each piece longer than 10 characters to its
	     * first 10 plus "..", and joins them with " | ". For example, "Hello there friend|OK"
	     * becomes "Hello ther.. | OK". An empty piece stops the loop, so "|a" sets an empty
	     * summary, while "none" leaves the summary as it was.
	     */
	    public void setDirectText() {
	   	    String allReplies;
			String text = "";
	      	String prefSettings = "directReply";
	        allReplies = myPreference.getString(prefSettings, "none");
	        
	        if (!allReplies.equals("none")) {
	        	
	        	 int i = 0;
	        	 // The bar is escaped because split takes a regex, where "|" means alternation.
	        	 String[] replies = allReplies.split("\\|");
	        	 
	        	 while (i < replies.length) {
	  
	        		 String temp = replies[i];
	        
	        		if (!temp.equals("")) {
	        			
	        			if (temp.length()>10)
	        				temp= temp.substring(0,10) + "..";
	        		if (text.equals(""))
	        			text = temp;
	        		else
	        			text = text + " | " + temp;
	        		
	        		i++;
	        	 } else {
	        		 
	        		 break;
	        	 }

	        	 }
	        	 
	        	 findPreference("prefDirectReply").setSummary(text);
	        }
	        
	    }	    

		/**
		 * Toggles only the top-level entries, categories included. The children's own enabled
		 * flags are not touched.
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
		 * If the package formed from packageName and the parts is not installed, key "100" is set
		 * to true. The isFinishing check relies on mContext being this activity, set in onCreate.
		 */
		public void serviceCheck() {
			
			if (mContext != null) {
				if (!((Activity) mContext).isFinishing()) {			
					if (!isGestureActive(packageName + "." + part5 + part7 + part3)) {

			             editor.putBoolean(String.valueOf(100), true); 
			             editor.commit();

					}
				}
				}
					
			// Defaults to true, so a missing key leaves everything enabled. disableP runs only
			// when "100" is stored as false, and this class writes only true to it.
			if (myPreference.getBoolean(String.valueOf(100), true) == false) { 
				disableP();
			}
		
		}

		/**
		 * Emoji and send-on-enter are null-checked, but prefSendMultiple is not, so that key must
		 * exist in the XML.
		 */
		public void disableP() {
			
	        if ( this.findPreference("prefQuickEmoji")  != null) {
	        	findPreference("prefQuickEmoji").setEnabled(false);      	
	        }
	        if ( this.findPreference("prefQuickEmoji")  != null) {
	        findPreference("prefQuickEmoji").setIcon(R.drawable.pro_item_bl);
	        }
	        
	        if ( this.findPreference("preQuickSendEnter")  != null) {
	        	findPreference("preQuickSendEnter").setEnabled(false);      	
	        }
	        if ( this.findPreference("preQuickSendEnter")  != null) {
	        findPreference("preQuickSendEnter").setIcon(R.drawable.pro_item_bl);
	        }
	        
	        findPreference("prefSendMultiple").setEnabled(false);      
	        findPreference("prefSendMultiple").setIcon(R.drawable.pro_item_bl);

		}
		
	    
		 /**
		  * BIND_AUTO_CREATE starts the service if needed. mIsBound is set immediately, before
		  * onServiceConnected arrives.
		  */
		 void doBindService() {
			 
			 mContext.bindService(new Intent(mContext, 
				        FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
				    mIsBound = true;
				}

		 void doUnbindService() {
			 
				    if (mIsBound) {
				        // Detach our existing connection.
				    	mContext.unbindService(mConnection);
				        mIsBound = false;
				    }
				}

		 /**
		  * The cast to FloatifyService.LocalBinder works only when the service runs in this
		  * process and returns that binder.
		  */
		 private ServiceConnection mConnection = new ServiceConnection() {
			 public void onServiceConnected(ComponentName className, IBinder service) {

			         mBoundService = ((FloatifyService.LocalBinder)service).getService();
			     
			 }
		
		 public void onServiceDisconnected(ComponentName className) {

			 mBoundService = null;
				    
				 }
			};
	
}
