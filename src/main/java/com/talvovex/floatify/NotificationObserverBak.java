/*
 * Listens for posted and removed status bar notifications and drops those that fail the app-type,
 * clearability, download-progress and user-chosen minimum-priority checks. From each remaining one
 * it extracts a title and text lines and forwards them as an "add" intent to the bound
 * FloatifyService on the handler's thread, or as a broadcast when no service is bound; removals
 * become "remove" broadcasts. A registered receiver takes commands back: clear all, replay active
 * notifications, forget a stored last text, and cancel by key, id or package. Shared state across
 * calls is the preferences, the persisted list of reply-capable packages and an in-memory map of
 * the last text line posted per conversation, used to drop repeats in "latest" mode. onCreate must
 * run first, since it binds the service and creates the managers, wake lock and preference fields
 * the handlers read.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationObserverBak extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Read once; it gates the API 21+ calls such as getKey, getGroupKey and the color field, and
	 * the API 21–22-only branch in addNotification.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	private NLServiceReceiver nlservicereciver;
	ArrayList<String> stringListOpen = null;
	SharedPreferences myPreference;
	SharedPreferences.Editor editor; 
	ArrayList<String> filterNotifyCurrent;
	ArrayList<String> filterNotify;
	NotificationManager notificationManager;
	KeyguardManager km;
	PowerManager powerManager; 
	/**
	 * Partial wake lock, taken for one second when a titled notification arrives while the screen
	 * is off.
	 */
	private PowerManager.WakeLock mWakeLockSilent;
	/**
	 * Created while the service is constructed, so posted Runnables run on that thread and
	 * getNotification calls reach the service there, after addNotification has returned.
	 */
	final Handler handler = new Handler();
	String currentNotificationPkg;
	/**
	 * Joined text and title of the notification being processed; addNotification resets both
	 * before each extraction.
	 */
	String mText = "";
    String mTitle = "";
	long lastPostTime = 0;
	static ActivityInfo ai; 
	private List<String> appsWear = null;
	Vibrator vibe;
	AudioManager am;
	
	/**
	 * Full-screen intent for the blank notification posted on API 21–22; rebuilt whenever
	 * prefKeyboard changes. A local of the same name in addNotification shadows it.
	 */
	PendingIntent pendingIntent;
	Bitmap notificationLargeIcon = null;
   
    
	/**
	 * Assigned only on the per-app grouping path and read there when building the conversation
	 * key.
	 */
	String title = "";
    String text="";
    String big_text = "";
    String inbox_0 ="";
    String inbox_1 ="";
    String inbox_2 ="";
    String inbox_3 ="";
    String inbox_4 ="";
    String inbox_5 ="";
    String inbox_6 ="";
    String other_1 ="";
    String other_2 ="";
    String test ="";
    String tempText ="";
    
    CharSequence[] inbox_array = null; 
    /**
     * Maps a conversation key (see listKey in addNotification) to the last text line forwarded for
     * it; it lives only as long as the service instance.
     */
    HashMap<String, String> mSeparateList;
    /**
     * The "latest" mode: the global prefNotifSeparate value, replaced by pkg_separateApp when that
     * key exists.
     */
    Boolean isLatest = false; 
    Boolean isHighlight = true; 
    /**
     * Text length limit passed to the extractor; a stored 400 counts as no limit.
     */
    int maxLength;
    
    Boolean debug = false;
    
    NotificationCompat.Action lastRemote = null;
    String lastPkg = "";
    String lastGroup = "";
    
    /** The bound FloatifyService, or null while not connected. */
    private FloatifyService mBoundService;

    /** Flag indicating whether we have called bind on the service. */
    boolean mIsBound;

    /**
     * Keeps mBoundService current; addNotification checks it and falls back to a broadcast while
     * it is null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.
	        mBoundService = ((FloatifyService.LocalBinder)service).getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mBoundService = null;
	        Log.i("onServiceDisconnected", "a");
	    }  
    };	
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The flag is set right away,
     * before the connection callback, so doUnbindService can always undo the bind.
     */
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation.
        bindService(new Intent(this, 
                FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
            // Also stops the service so it does not keep running after the unbind.
            stopService(new Intent(this, FloatifyService.class));
        }
    }
   
    @Override
	public void onCreate() {
		super.onCreate();
	 
		doBindService();
		
		nlservicereciver = new NLServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvovex.floatify");
		// Only senders holding the app's broadcast permission can deliver commands to this
		// receiver.
		registerReceiver(nlservicereciver,filter,"com.talvovex.floatify.permission.BROADCAST",null);
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		// Registered so that a change to prefKeyboard rebuilds pendingIntent (see
		// onSharedPreferenceChanged).
		myPreference.registerOnSharedPreferenceChangeListener(this);
		
		mSeparateList = new HashMap<String, String>();
		 
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FloatifySilentNotif");
		
		
		// With prefKeyboard off the full-screen intent is an empty Intent; with it on, the intent
		// opens AppAction.
		if (!myPreference.getBoolean("prefKeyboard", false)){
			Intent in = new Intent();
	        pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
		} else {
			Intent in = new Intent();
	        in.setClass(this, AppAction.class);
	        pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
		} 
		
		// appsWear is loaded only on API 21+; each read of it in addNotification and saveWearApps
		// is behind the same check.
		if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
			setWearApps();

		}
	}	

    public void onDestroy() {
        super.onDestroy();
        Log.i("onDestroy","onDestroy");
        doUnbindService();
        unregisterReceiver(nlservicereciver);
        myPreference.unregisterOnSharedPreferenceChangeListener(this);
    }
	/**
	 * Only prefKeyboard is handled, with the same branch as onCreate.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("prefKeyboard")) {
			if (!myPreference.getBoolean("prefKeyboard", false)){
				Intent in = new Intent();
		        pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
			} else {
				Intent in = new Intent();
		        in.setClass(this, AppAction.class);
		        pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
			}
		}
	}

	/**
	 * Persists appsWear joined with "|", so ["a","b"] is stored as "a|b"; commit writes
	 * synchronously.
	 */
	public void saveWearApps() {
	
		if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
			StringBuilder string= new StringBuilder("");
			for (String app: appsWear)
			{ 
				if(string.length()>0) string.append("|");
				string.append(app);
			}
			editor.putString("addWearAppsStringNew", string.toString());
			editor.commit(); 
		}
		
	}
	
	/**
	 * The stored value "none" means nothing was saved yet, so a default list is seeded and saved.
	 * Otherwise the string is split on "|" and loading stops at the first empty piece: "a||b"
	 * loads only "a", and an empty stored string loads nothing.
	 */
	public void setWearApps() {
		 
		
		appsWear = new ArrayList<String>();
	  	String appsWearString = myPreference.getString("addWearAppsStringNew", "none");

	  	if (!appsWearString.equals("none")) {
	  		String[] flattened = appsWearString.split("\\|");
	  		 
	 
		  		for (String flat: flattened) { 
		  			if (flat.equals("")) return; 
		  			appsWear.add(flat);
		  		}
		  		return;
	  		
	  	}

		// Default seed of messaging and mail packages; apps seen later with a reply action are
		// appended in addNotification.
		appsWear.add("org.telegram.messenger"); 
		appsWear.add("com.whatsapp");  
		appsWear.add("com.google.android.apps.messaging");  
		appsWear.add("com.facebook.orca");
		appsWear.add("jp.naver.line.android");
		appsWear.add("org.telegram.plus");
		appsWear.add("com.sgiggle.production");
		appsWear.add("com.skype.raider");
		appsWear.add("com.kakao.talk");
		appsWear.add("com.twitter.android");
		appsWear.add("com.google.android.talk");
		appsWear.add("com.textra");
		appsWear.add("com.p1.chompsms");
		appsWear.add("com.google.android.gm");
		appsWear.add("com.google.android.apps.inbox");
		appsWear.add("com.groupme.android");
		appsWear.add("ch.threema.app");
		appsWear.add("com.gogii.textplus");
		appsWear.add("com.moez.QKSMS");
		appsWear.add("com.vkontakte.android"); 
		appsWear.add("com.cloudmagic.mail"); 
		
		// Once saved, the next start reads the stored string and skips this seed.
		saveWearApps();
		
	}
	 
	@SuppressLint("NewApi")
	public void onNotificationPosted(StatusBarNotification sbnotif) {  
			
		// show is true for live posts; replays from the "addExisting" command pass false.
		addNotification(sbnotif, true);
	}
	
	/**
	 * Runs each notification through a chain of early-return filters, then fills an "add" intent
	 * with identity, icons, actions, reply action, summary flag and extracted text, and sends it.
	 * Any filter that returns drops the notification without sending anything.
	 */
	public void addNotification(StatusBarNotification sbn, boolean show) {
		
		Notification tempNotif = sbn.getNotification();
		String pkg = sbn.getPackageName(); 

		// ignore notifications from companion apps
		if (pkg.equals("com.talvovex.knockz") || pkg.equals("com.talvovex.noheadsup")) return;
		 
		
  		// API 21–22 only. This package's own notifications above PRIORITY_DEFAULT are cancelled on
  		// sight, which includes the PRIORITY_MAX one posted below. For a sounding or vibrating
  		// HIGH-or-above notification, when prefNotifAuto is not "1" or "4" and the keyguard is not
  		// restricting input, a blank PRIORITY_MAX notification with id 1 is posted carrying the
  		// full-screen intent. Call-screen packages are excluded.
  		if ((SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP && SDK_NUMBER < Build.VERSION_CODES.M )){
  			if (pkg.equals("com.talvovex.floatify")) {
  				if (tempNotif.priority > Notification.PRIORITY_DEFAULT) {
  					cancelNotification(sbn.getKey()); 
  					return;
  				}
  			}
			if ((tempNotif.vibrate != null || tempNotif.sound != null) && !myPreference.getString("prefNotifAuto", "3").equals("1") && !myPreference.getString("prefNotifAuto", "3").equals("4")){
				if (tempNotif.priority >= Notification.PRIORITY_HIGH) {
					if (!km.inKeyguardRestrictedInputMode() && !pkg.equals("com.android.incallui") && !pkg.equals("com.android.dialer")) {
						Notification n  = new Notification.Builder(this)
						        .setContentTitle("")
						        .setContentText("")
						        .setSmallIcon(R.drawable.trans) 
						        .setPriority(Notification.PRIORITY_MAX)
						        .setFullScreenIntent(pendingIntent, true) 
						        .setAutoCancel(true)
						        .build();

			    		notificationManager.notify(1, n); 
			    		 
					} 
				}
			}
		}
		
		// Music apps and packages whose name contains "clock" or "alarm" skip the clearability
		// checks. For the rest, a non-clearable notification from the phone package is always
		// dropped. Other non-clearable notifications need prefNotifClear, and clearable ongoing
		// ones need prefNotifOngoing.
		if (!isMusicApp(pkg)) {
			if (!pkg.contains("clock") &&
							!pkg.contains("alarm")) {

 

				if (!sbn.isClearable() && sbn.getPackageName().equals("com.android.phone")) { 
					return; 
				}

		
				if (!sbn.isClearable()) { 
					if (debug) Log.i("Notif added", "not clearable");
					if (!myPreference.getBoolean("prefNotifClear", false)) {
						return;
					}
				} else if (sbn.isOngoing()){ 
					if (debug) Log.i("Notif added", "is ongoing");
					if (!myPreference.getBoolean("prefNotifOngoing", false)) {
						return;
					} 
				}
			}
		} 
		
		Notification mNotification = sbn.getNotification();
		
		// skip downloads that are still in progress
		if (pkg.contains("android.providers.downloads")){
			// A download notification whose progress extra is nonzero is dropped; a missing extra
			// reads as 0 and passes.
			int progress = mNotification.extras.getInt("android.progress");
			if (progress != 0){
				return;
			}
		}
		
		// Maps "1".."4" to MAX, HIGH, DEFAULT and LOW. Any other value, including the default "5",
		// keeps MIN, so nothing is filtered. Example: "3" gives DEFAULT, so a LOW notification
		// returns here.
		String prio = myPreference.getString("prefNotifPriorityFull", "5");
		int priority = Notification.PRIORITY_MIN;
		if (prio.equals("4")) {
			priority = Notification.PRIORITY_LOW;
		} else if (prio.equals("3")) {
			priority = Notification.PRIORITY_DEFAULT;
		} else if (prio.equals("2")) {
			priority = Notification.PRIORITY_HIGH;
		} else if (prio.equals("1")) {
			priority = Notification.PRIORITY_MAX;
		}  
		if (mNotification.priority < priority) return;
		
		PendingIntent pendingIntent = mNotification.contentIntent;
		
		// Notifications without a content intent are dropped.
		if (mNotification == null || pendingIntent == null) return;
		
		
		
		if (debug) Log.i("Notif added", "New: "+sbn.getPackageName().toString()+"----------------");
		if (debug) Log.i("Notif added", "Prio: "+String.valueOf(priority)); 
		
		currentNotificationPkg = pkg;
		if (mNotification.bigContentView != null && debug) Log.i("Notif added", "BigView: Exist"); 
		if (mNotification.contentView != null && debug) Log.i("Notif added", "ContentView: Exist");
		
		// Set to this app's own package so the broadcast fallback stays inside the app.
		Intent intent = new Intent("com.talvovex.floatify");
		intent.setPackage(getPackageName());
		intent.putExtra("PkgName", sbn.getPackageName());
		intent.putExtra("Action", "add");
		intent.putExtra("Prio", mNotification.priority);
		intent.putExtra("Id", sbn.getId());
		 
		if (debug) Log.i("Notif added", "ID: "+String.valueOf(sbn.getId()));
		// Before API 21 the key is the id as a string; from API 21 it is sbn.getKey(). The key
		// also becomes part of listKey below.
		String key = String.valueOf(sbn.getId());
		
		if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) intent.putExtra("Key", key);
		
		if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
			key = sbn.getKey();
			intent.putExtra("Key", key);
			intent.putExtra("Color", mNotification.color);
			if (debug) Log.i("Notif added", "Color: "+String.valueOf(mNotification.color));
		} 
		
		intent.putExtra("smallIcon", mNotification.icon);
		
		long postTime = sbn.getPostTime();
		if (debug) Log.i("Notif added", "Time: "+postTime);
		intent.putExtra("Time", postTime);
		
		
		notificationLargeIcon = null;
		// For one messaging package the car-extender large icon is preferred; otherwise the
		// notification's own large icon is used, and music apps fall back to album art when that
		// is null.
		Bitmap getLarge = getLarge(mNotification);
		if (pkg.equals("com.whatsapp") && getLarge != null) {
			notificationLargeIcon = getLarge;
		} else {
			notificationLargeIcon = mNotification.largeIcon;
		}
		
		
		
		
		if (isMusicApp(pkg)) {
			Bitmap bmp = NotifHelper.getArt(mNotification);
	        
	        if (notificationLargeIcon == null && bmp != null){
	        	notificationLargeIcon = bmp;
	        }
       
		}
		
		
		if (notificationLargeIcon != null) {
			// PNG is lossless, so the quality argument has no effect; the icon travels as a byte
			// array extra.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    notificationLargeIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    byte byteArray[] = stream.toByteArray();
		    intent.putExtra("IconLarge", byteArray);
		}

		// Reply action: first a wearable-extender action with remote inputs, otherwise the first
		// native action that has remote inputs, rebuilt as a support-library action keeping only
		// each input's result key and label.
		NotificationCompat.Action actionRemote = getRemote(mNotification); 
			
     // fall back to the first native action that accepts remote input
     if ((actionRemote == null) && (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP)) {
	  
		
	            Notification.Action[] act = mNotification.actions;
	            
	            if( act != null ) {
	                for (Notification.Action action : act) {
	                    RemoteInput[] actRem = action.getRemoteInputs();
	                    if (actRem != null){

	                        NotificationCompat.Action.Builder abuilder =
	                                new NotificationCompat.Action.Builder(action.icon, action.title, action.actionIntent);
	                        for (RemoteInput r: actRem){
	                            android.support.v4.app.RemoteInput remoteInput = new android.support.v4.app.RemoteInput.Builder(r.getResultKey())
	                                    .setLabel(r.getLabel())
	                                    .build();
	                            if (remoteInput != null) abuilder.addRemoteInput(remoteInput);
	                        }
	                        actionRemote = abuilder.build();

	                        break;
	                    }

	                }
	            }
	        }
	        
		 
		// The per-app key overrides the global setting only when it has been stored.
		isLatest = myPreference.getBoolean("prefNotifSeparate", false);
		if (myPreference.contains(pkg+"_separateApp")) {
			isLatest = myPreference.getBoolean(pkg+"_separateApp", false); 
		}
		
		Boolean isInboxSent = false;

		String summary = ""; 
		String groupKey = "";
		if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {

			// The car extender's "mark read" intent, forwarded as actionIntent when present.
			PendingIntent read = getPending(mNotification);
			
			if (read != null) intent.putExtra("actionIntent", read);
			
			groupKey = sbn.getGroupKey();
			
			
			// "big" marks a group summary and "small" anything else; before API 21 summary stays
			// empty, which extractLines receives as false.
			if (!NotificationCompat.isGroupSummary(mNotification)) {
				summary = "small";
			} else {
				summary = "big";
			}
			
			Log.i("Notif added", "Summary: "+summary);
			
			// Any app seen offering a reply is added to the persisted list for good.
			if (actionRemote != null) {
				if (!appsWear.contains(pkg)) {
					appsWear.add(pkg);
					saveWearApps();
				}
			}
			
			// In latest mode, a group summary from a listed app is dropped unless the summary
			// itself carries a reply action.
			if (isLatest && summary.equals("big") && appsWear.contains(pkg)  && actionRemote == null) {
				return;
			}
			
		}  
		 
		intent.putExtra("Summary", summary);
		intent.putExtra("GroupKey", groupKey);
		intent.putExtra("pendingIntent", pendingIntent);

		// Copies only the first three actions into numbered extras, and a slot's extras are added
		// only when its intent is non-null. Example: two actions fill slots 1 and 2 and send no
		// slot 3.
		if (mNotification.actions != null) { 
		    int icon_1=0, icon_2=0, icon_3=0; 
		    String tit_1="", tit_2="", tit_3=""; 
		    PendingIntent pend_1=null, pend_2=null, pend_3=null;
		    int i=0;
			 
			    for(Notification.Action act : mNotification.actions) {  
			    if (i == 0 ) { 
			    	icon_1 = act.icon;
			    	tit_1 = act.title.toString();
			    	pend_1 = act.actionIntent;
			    } else if (i == 1 ) {
			    	icon_2 = act.icon;
			    	tit_2 = act.title.toString();
			    	pend_2 = act.actionIntent;
			    } else if (i == 2 ) {
			    	icon_3 = act.icon;
			    	tit_3 = act.title.toString();
			    	pend_3 = act.actionIntent;
			    }
			    
			    i++;
			}
			 if (pend_1 != null) {
				 if (debug) Log.i("Notif added", "Action 1: exists"); 
					intent.putExtra("icon_1", icon_1);
					intent.putExtra("tit_1", tit_1); 
					intent.putExtra("pend_1", pend_1); 
			 }
			 if (pend_2 != null) {
					intent.putExtra("icon_2", icon_2);
					intent.putExtra("tit_2", tit_2); 
					intent.putExtra("pend_2", pend_2); 
			 }
			 if (pend_3 != null) {
					intent.putExtra("icon_3", icon_3);
					intent.putExtra("tit_3", tit_3); 
					intent.putExtra("pend_3", pend_3); 
			 }
			
		}
		      
		// Highlighting is forced off before extraction.
		isHighlight = false;
		
		
		// The slider's top value 400 means unlimited, so it becomes 10000.
		maxLength = myPreference.getInt("seekMaxLength", 400);
		if (maxLength == 400) maxLength = 10000;

		
		// Global text filter plus a per-app filter; both default to "none".
		String filter = myPreference.getString("textFilter", "none"); 
		String filterApp = myPreference.getString(currentNotificationPkg+"_filterApp", "none"); 
		

		// Line order setting, replaced by pkg_orderApp when that key exists.
		Boolean order = myPreference.getBoolean("prefNotifOrder", false);
		if (myPreference.contains(pkg+"_orderApp")) {
			order = myPreference.getBoolean(pkg+"_orderApp", false); 
		} 

		
		mText="";
		mTitle="";
		
		// Per-app grouping applies only in latest mode. The title is trimmed, passed through
		// getTitle and split on "@" into a sender name and a group name.
		boolean isGroupGroup = myPreference.getBoolean(pkg+"_prefGroup", false); 
		String titleGroup = "";
		String titleName = "";
		String titleNowC = "";
		boolean isGroup = false;
		if (isGroupGroup && isLatest) {
			CharSequence tit = mNotification.extras.getCharSequence(Notification.EXTRA_TITLE);
			
			if (tit != null) {
				 titleNowC = tit.toString().trim();
			}
			 
			titleNowC = getTitle(titleNowC, pkg);
			

			if (titleNowC != null) {
				title = titleNowC.toString(); 
				String[] groupTitle = getGroupTitle(title);
				if (groupTitle != null) {
					isGroup = true;
					titleGroup = groupTitle[1];
					titleName = groupTitle[0];
				} else {
					isGroup = false;
				}
			}
				
		}
		
		String lastText = "";

		// Conversation key. Example: pkg "p" and key "k" give "p_k". With grouping, "p_Ann" is
		// used, or "p_Team" when the title "Ann @ Team" splits into a group.
		String listKey = pkg+"_"+key;
		
		if (isGroupGroup && isLatest)  {
			listKey = pkg+"_"+title;
			if (isGroup) listKey = pkg+"_"+titleGroup;
		}
		

		// The stored last line for this conversation is handed to extractLines and compared again
		// below.
		if (isLatest) {
			
		   if (mSeparateList.containsKey(listKey)) {
			   lastText = mSeparateList.get(listKey);
		   }
		  
		}
				
		List<String> textArr = NotificationText.extractLines(mNotification, sbn.getPackageName(), this, isHighlight, isLatest , 
				filter, filterApp, maxLength, lastText, order,(summary.equals("small")) );
		

		
		// Index 0 is the title and the rest are text lines; fewer than two entries sends nothing.
		// Example: ["T","a","b"] gives mText "a<br>b" and lastTextPosted "b", and sets Inbox
		// because there are more than two entries.
		if ((textArr != null) && (textArr.size() >= 2)) {

			mTitle = textArr.get(0); 
			
			mTitle = getTitle(mTitle, pkg);
		
			
			String lastTextPosted = "";
			for (int i = 1; i < textArr.size(); i++) {
				mText = mText+textArr.get(i).trim();
				lastTextPosted = textArr.get(i).trim();
				if (i != textArr.size()-1 ) {
					mText = mText+"<br>";
				}
			} 
			if (textArr.size() > 2) {
				intent.putExtra("Inbox", true);

			}
			
			if (isLatest && SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
				
				if (isGroupGroup && isLatest) {
					if (isGroup) {
						// In a group conversation, the sender's name is prefixed unless the text
						// already starts with it.
						if (!mText.startsWith(titleName)) {
							mText = titleName +": "+mText;
						}
					}
				}  
			 
				// skip if the text was already shown
				if (lastText.equals(mText)) {
					// Stops a repeat when the joined text equals the stored last line for this
					// conversation.
					return;
				}
				Log.i("Notif added", "Text add: ");
			}
		

			// An empty title sends nothing, though the last line is still stored below.
			if (!mTitle.equals("")) { 
				if (!powerManager.isScreenOn()) {
					// The timeout releases the lock by itself after one second.
					mWakeLockSilent.acquire(1000);
				}  
				intent.putExtra("Title", mTitle);
				intent.putExtra("Text", mText);  
				intent.putExtra("show", show);
				
				if (debug) Log.i("Notif added", "Title: "+mTitle);
				if (debug) Log.i("Notif added", "Text: "+mText); 

				final NotificationCompat.Action actionRem = actionRemote;

				// The reply action is passed only to the bound service; the broadcast fallback
				// carries no action object.
				if (actionRem != null && mBoundService != null) {
					handler.post(new Runnable() {
			            @Override
			            public void run() {
			            	mBoundService.getNotification(intent, actionRem);
			            }
			        });
				} else if (mBoundService != null) {
					handler.post(new Runnable() {
			            @Override
			            public void run() {
			            	mBoundService.getNotification(intent, null);
			            }
			        });
				} else {
					if (debug) Log.i("Notif added", "sendBroadcast"); 
					sendBroadcast(intent);
				}
				

				 
			}
			
			// Only the final text line is stored, so later posts are compared against it.
			if (isLatest && !lastTextPosted.equals("")) {
			    mSeparateList.put(listKey,lastTextPosted); 
			}
			
		} 
		
		 
		
	} 
   
	/**
	 * This app's own notifications are skipped. The Key extra first holds the id string and is
	 * replaced by sbn.getKey() on API 21+.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
		if (!sbn.getPackageName().equals("com.talvovex.floatify")) {
			Intent intent = new Intent("com.talvovex.floatify");
			intent.setPackage(getPackageName());
			intent.putExtra("PkgName", sbn.getPackageName());
			intent.putExtra("Action", "remove"); 
			intent.putExtra("Id", sbn.getId());
			intent.putExtra("Key", String.valueOf(sbn.getId()));

			

			if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
				intent.putExtra("Key", sbn.getKey());
			} 
			
			sendBroadcast(intent);
		}
	}
	
	@SuppressLint("NewApi")
	public PendingIntent getPending (Notification notif) {
		Notification n = notif;
		NotificationCompat.CarExtender ca = new NotificationCompat.CarExtender(n);
		PendingIntent readPendingIntent = null;
		if (ca != null) {
			NotificationCompat.CarExtender.UnreadConversation unread = ca.getUnreadConversation();
			if (unread != null) {
				readPendingIntent = unread.getReadPendingIntent();
				if (readPendingIntent != null) return readPendingIntent; 
			}

			
		}
		 
		
		return null;
		
	}
	
	/**
	 * For one messaging package, cuts the title at the first whitespace followed by "(". Example:
	 * "Ann (2)" becomes "Ann"; other packages are returned unchanged.
	 */
	public String getTitle (String currentTitle, String pkg) {
		String newTitle = currentTitle; 
		if (pkg.equals("com.whatsapp") && newTitle.contains(" (")) {
			
			String[] newTitleArr = newTitle.split("\\s\\(", 2);
			if (newTitleArr.length > 1) { 
				newTitle = newTitleArr[0].trim(); 
			
			}
		} 
		return newTitle;
	}
	
	
	@SuppressLint("NewApi")
	public Bitmap getLarge(Notification notif) {
		
		Notification n = notif;
		NotificationCompat.CarExtender ca = new NotificationCompat.CarExtender(n);
		Bitmap largeBmp = null; 
		if (ca != null) {
			largeBmp = ca.getLargeIcon();
		}
		
		return largeBmp;
		
	}

	@SuppressLint("NewApi")
	public NotificationCompat.Action getRemote (Notification notif) {
		
		NotificationCompat.WearableExtender wo = new NotificationCompat.WearableExtender(notif);
		 
		if (wo != null) {
			for (NotificationCompat.Action act: wo.getActions()) {
				if (act != null) {
					if (act.getRemoteInputs() != null) {
						return act;
					} 
				}
			}
		}
		
		return null;
		
	}
	

	/**
	 * Splits at the first "@" and trims both parts. Example: "Ann @ Team" gives {"Ann","Team"} and
	 * "a@b@c" gives {"a","b@c"}; a title without "@" returns null.
	 */
	public String[] getGroupTitle(String currentTitle) {
		String groupName = currentTitle.toString().trim();
		if (groupName.contains("@")) {
			String[] newTitleArr = groupName.split("\\@", 2);
			if (newTitleArr.length > 1) {
				String name = newTitleArr[0].trim();
				groupName = newTitleArr[1].trim(); 

				return new String[] {name, groupName};
			}
		}
		return null;
	}
	
	/**
	 * A stored pkg_musicApp value wins over the built-in list; one entry matches any package
	 * containing a given prefix.
	 */
	public boolean isMusicApp(String pkg) {
		
		boolean isMusic = false; 
			
		if (myPreference.contains(pkg+"_musicApp")) {
			isMusic = myPreference.getBoolean(pkg+"_musicApp", false);
		} else if (pkg.equals("com.sec.android.app.music") ||
				pkg.equals("com.google.android.music") ||
				pkg.equals("com.maxmpz.audioplayer") ||
				pkg.equals("com.sonyericsson.music") ||
				pkg.equals("com.spotify.music") ||
				pkg.equals("com.lge.music") ||
				pkg.equals("com.android.music") ||
				pkg.equals("com.amazon.mp3") ||
				pkg.contains("com.tbig.") ||
				pkg.contains("com.jrtstudio.AnotherMusicPlayer") ||
				pkg.equals("com.netflix.mediaclient") ||
				pkg.equals("com.htc.music")) {
			isMusic = true;
		} 
		 
		return isMusic;
	}
	
	/**
	 * Dispatches on the "Action" extra; "Id" and "PkgName" are read up front for the clear
	 * commands.
	 */
	class NLServiceReceiver extends BroadcastReceiver{ 
		@Override
		public void onReceive(Context context, final Intent intent) {
			
			if (intent !=null ) {
				int id = intent.getExtras().getInt("Id");
				String pkg = intent.getExtras().getString("PkgName");
				String action = intent.getExtras().getString("Action");
				
				if (action.equals("clearAll")) {
					cancelAllNotifications();
				} else if (action.equals("addExisting")) {
					try {
						// Replays every active notification with show false. A SecurityException
						// from the listener call is printed, and the replay is then skipped.
						StatusBarNotification[] currentNotif = getActiveNotifications();
					 
						if (currentNotif != null) {
							for (StatusBarNotification sbn : currentNotif) {
								addNotification(sbn, false); 
							}
						}
						
					} catch (SecurityException e) {
						e.printStackTrace();
					} 
				} else if (action.equals("clearLastText")) {
					// Removes the entry under pkg followed directly by the Key extra.
					String key = intent.getExtras().getString("Key");
					
					if (mSeparateList.containsKey(pkg+key)) {
						mSeparateList.remove(pkg+key);
					}
					
					
					
				} else if (action.equals("clearPkg")) {
					 
					final StatusBarNotification[] list = getActiveNotifications();
					
					// On API 21+ a non-empty Key cancels that notification and ends here.
					// Otherwise every active notification matching both package and id is
					// cancelled, by key on API 21+ or by package, tag and id before it.
					if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
						String key = intent.getExtras().getString("Key");
						if (!key.equals("")) {
							cancelNotification(key);
							return;
						}
					}
					
					if( list == null || list.length == 0 ) return;
					for( final StatusBarNotification sbno : list )
					    if( sbno.getPackageName().equals( pkg ) && sbno.getId() == id ) {
					        if (debug) Log.e( "Notif added", "cleared: " + sbno.getPackageName() );
					        
					        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
					            cancelNotification(sbno.getKey());
					        } else {
					        	cancelNotification(sbno.getPackageName(), sbno.getTag(), sbno.getId());
					        } 
					        
					   } 
					 
				} else if (action.equals("clearGroup")) {
					
				
				    // Cancels every active notification from the given package.
				    final StatusBarNotification[] list = getActiveNotifications(); 
					if( list == null || list.length == 0 ) return;
					for( final StatusBarNotification sbno : list ) { 
					    if( sbno.getPackageName().equals( pkg )) {
					        if (debug) Log.e( "Notif added", "cleared: " + sbno.getPackageName() );
					        
					        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
					            cancelNotification(sbno.getKey());
					        } else {
					        	cancelNotification(sbno.getPackageName(), sbno.getTag(), sbno.getId());
					        } 
					        
					   }
					} 
				} 
			}
			
		}
	}
	
}
