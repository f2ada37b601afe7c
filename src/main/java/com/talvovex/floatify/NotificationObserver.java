/*
 * Listens to posted and removed status-bar notifications and filters each posted one by package,
 * clearability, ongoing state, download progress and a minimum priority from preferences. Each
 * notification that passes becomes an "add" intent carrying title, text, time, icons, color, up to
 * three actions and any reply action. While the service binding is up, that intent goes to the
 * bound service through the main-thread handler; otherwise it is broadcast to this package. A
 * receiver registered in onCreate takes commands back, such as clearing, re-adding existing
 * notifications and pruning stale entries. Preferences, the last-text map for separate mode and
 * the list of reply-capable packages are shared between the two paths, and onCreate must run first
 * because it creates them.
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
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationObserver extends NotificationListenerService implements 
	SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Read once; gates the API 21+ paths (keys, color, groups, remote input) and the heads-up
	 * workaround that runs only on API 21–22.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	/**
	 * Partial wake lock created in onCreate and taken for one second when a notification is
	 * forwarded while the screen is off.
	 */
	private PowerManager.WakeLock mWakeLockSilent;
    /**
     * Set by mConnection once the bind completes and cleared on disconnect; while it is null,
     * results go out as broadcasts instead.
     */
    private FloatifyService mBoundService;
    static ActivityInfo ai = null;
    ArrayList<String> stringListOpen = null;
    private NLServiceReceiver nlservicereciver;
    /**
     * Bound to the thread that constructs the service; used to hand intents to the bound service
     * and to reset tempText after five seconds.
     */
    final Handler handler = new Handler();
	
    AudioManager am;
    KeyguardManager km;
    NotificationManager nm;
    Vibrator vibe;
    PowerManager pm;
    
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    
    ArrayList<String> filterNotify;
    ArrayList<String> filterNotifyCurrent; 
    
    /**
     * Full-screen intent for the heads-up placeholder; built in onCreate and rebuilt whenever
     * prefKeyboard changes.
     */
    PendingIntent appIntent;
    
    String mText = "";
    String mTitle = "";
    long lastPostTime = 0;
    int maxLength;
    
    // Wear
    private List<String> appsWear = null;
    Bitmap notificationLargeIcon = null;
    
    // Text
    String title = "";
    String text = "";
    String big_text = "";
    String inbox_0 = "";
    String inbox_1 = "";
    String inbox_2 = "";
    String inbox_3 = "";
    String inbox_4 = "";
    String inbox_5 = "";
    String inbox_6 = "";
    String other_1 = "";    
    String other_2 = "";
    String test = "";
    String tempText = "";
       
    CharSequence[] inbox_array = null;
    
    /**
     * Maps a separate key (package plus notification key, title or group key) to the last text
     * forwarded for it, so a repeat of the same text can be dropped in separate mode.
     */
    HashMap<String, String> mSeparateList = null;
    
    // Settings
    Boolean isLatest = false;
    Boolean isHighlight = true;
    Boolean debug = false;
    boolean mIsBound;
    
    NotificationCompat.Action lastRemote = null;
    
    String currentNotificationPkg;
    String lastPkg = "";
    String lastGroup = "";

	/**
	 * newNoti is true from onNotificationPosted and false when active notifications are re-added
	 * on request, and is passed on as the "show" extra. Any filter returns early, and one intent
	 * is reused, with Title and Text overwritten for each text entry.
	 */
	public void addNotification(StatusBarNotification sbNoti, boolean newNoti) {
    	Notification mNotification = sbNoti.getNotification();
    	String pkgName = sbNoti.getPackageName();
    	//ignore notifications of these apps
    	if (pkgName.equals("com.talvovex.knockz") || pkgName.equals("com.talvovex.noheadsup"))	{
    		return;
    	}
    	//heads-up notification hack

        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP && SDK_NUMBER < Build.VERSION_CODES.M) {

            // On API 21–22, notifications from the literal package named here with priority above
            // default are cancelled at once, and handling stops.
            if (pkgName.equals("com.talvovex.floatify") && mNotification.priority > Notification.PRIORITY_DEFAULT) {
            cancelNotification(sbNoti.getKey());
            return;
            } else {

                // The placeholder is used only when the notification makes sound or vibrates, and
                // prefNotifAuto is neither "1" nor "4" (default "3").
                if ((mNotification.vibrate != null || mNotification.sound != null) && !(myPreference.getString("prefNotifAuto", "3").equals("1")) && !(myPreference.getString("prefNotifAuto", "3").equals("4"))) {

                    // heads-up
                    if (mNotification.priority >= Notification.PRIORITY_HIGH && !km.inKeyguardRestrictedInputMode() && !pkgName.equals("com.android.incallui") && !pkgName.equals("com.android.dialer")) {

                        // Blank max-priority notification with a full-screen intent, posted under
                        // the fixed id 1 so each new one replaces the previous one.
                        Notification notificationP = new Notification.Builder
                            (NotificationObserver.this)
                            .setContentTitle("")
                            .setContentText("")
                            .setSmallIcon(R.drawable.trans)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setFullScreenIntent(appIntent, true)
                            .setAutoCancel(true)
                            .build();
                        nm.notify(1, notificationP);
                    }
                }
            }
        }
    	
    	//silent notifications
		if (!isMusicApp(pkgName)) {
	    	// Non-clearable phone notifications are always dropped; other non-clearable,
	    	// non-ongoing ones pass only with prefNotifClear, and ongoing ones only with
	    	// prefNotifOngoing. Music apps skip all of these checks.
	    	if (!sbNoti.isClearable() && sbNoti.getPackageName().equals("com.android.phone")) {
	    		return;
	    	}
	    	if (!sbNoti.isClearable() && !sbNoti.isOngoing()) {
	    		if(debug)
	    		Log.i("Notif added", "not clearable");

	    		if(!myPreference.getBoolean("prefNotifClear", false)) {
	    			return;
	    		}
	    	}
	    	else if(sbNoti.isOngoing()) {
	    		if(debug)
	    		Log.i("Notif added", "is ongoing");
	    		if(!myPreference.getBoolean("prefNotifOngoing", false)){
	    			return;
	    		}
	    	}
		}

    	// Next, download entries with a nonzero progress extra are dropped, so only entries whose
    	// progress is 0 or absent get through.
    	Notification mNotification2 = sbNoti.getNotification();

    	//download manager progress
    	if(pkgName.contains("android.providers.downloads") && mNotification2.extras.getInt(Notification.EXTRA_PROGRESS) != 0) {
    		return;
    	}
    	
    	// Maps prefNotifPriorityNew to a minimum priority: "1" high, "2" default, "3" low,
    	// anything else (default "4") min. For example, with "2" a low-priority notification (-1)
    	// is below default (0), so the method returns.
    	int priority = Notification.PRIORITY_MIN;
		String sensitivity = myPreference.getString("prefNotifPriorityNew", "4");  	
		if(sensitivity.equals("3"))	
			priority = Notification.PRIORITY_LOW;
		else if(sensitivity.equals("2"))	
			priority = Notification.PRIORITY_DEFAULT;
		else if(sensitivity.equals("1"))	
			priority = Notification.PRIORITY_HIGH;
			
		//filter this notification if priority is lower 
		if(mNotification2.priority < priority) {
			return;	
		}
		
	    // Notifications without a content intent are not forwarded.
	    PendingIntent pendingIntent = mNotification2.contentIntent;
	    if(mNotification2 == null || pendingIntent == null) {
	    	return;
	    }
	    if(debug)
	    Log.i("Notif added", "New: " + sbNoti.getPackageName().toString()+"----------------");
	    if(debug)
	    Log.i("Notif added", "Prio: " + String.valueOf(priority));
	    currentNotificationPkg = pkgName;
	    if((mNotification2.bigContentView != null) && debug) {
	    	Log.i("Notif added", "BigView: Exist");
	    }
	    if((mNotification2.contentView != null) && debug) {
	    	Log.i("Notif added", "ContentView: Exist");
	    }
	    
	    Intent intentFloatify = new Intent("com.talvovex.floatify");
	    intentFloatify.setPackage(getPackageName());
	    intentFloatify.putExtra("PkgName",sbNoti.getPackageName());
	    intentFloatify.putExtra("Action", "add");
	    intentFloatify.putExtra("Id", sbNoti.getId());
	    if(debug)
	    Log.i("Notif added", "ID: " + String.valueOf(sbNoti.getId()));
	    // Before API 21, Key holds the numeric id as a string; from API 21 it is replaced by the
	    // system key, which the separate map and the clear commands also use.
	    String mKey = String.valueOf(sbNoti.getId());
	    intentFloatify.putExtra("Key",mKey);
	    
	    
	    // notification color
	    
	    if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
	    	mKey = sbNoti.getKey();
	    	intentFloatify.putExtra("Key",mKey);
	    	intentFloatify.putExtra("Color", mNotification2.color);
	    	if(debug)
	    	Log.i("Notif added", "Color: " + String.valueOf(mNotification2.color));
	    }
	    
	    intentFloatify.putExtra("smallIcon", mNotification2.icon);
	    
	    	// Post time formatted with the device's 12- or 24-hour time format, for example "9:05
	    	// PM" or "21:05".
	    	Format dateFormat = DateFormat.getTimeFormat(getApplicationContext());   
	    	long time = sbNoti.getPostTime();
	    	String stringTime = dateFormat.format(new Date(time));
		    if(debug)
	    	Log.i("Notif added", "Time: " + time);
	    	intentFloatify.putExtra("Time", stringTime);
	    
		notificationLargeIcon = null;
    	Bitmap iconLarge = null;
	    
	    	// The car extender's large icon is used only for the one package named below; every
	    	// other app uses the notification's own largeIcon, and music apps fall back to album
	    	// art only when no large icon exists.
	    	iconLarge = getLarge(mNotification2);	    	
	    	
	    if (pkgName.equals("com.whatsapp") && iconLarge != null) {
	    	notificationLargeIcon = iconLarge;
	    }
	    else {
	    	notificationLargeIcon = mNotification2.largeIcon;
	    }
	    
		if (isMusicApp(pkgName)) {
	    	// Get Album Art instead
    		Bitmap musicArt = NotifHelper.getArt(mNotification2);
    		if (notificationLargeIcon == null && musicArt != null) {
	    		notificationLargeIcon = musicArt;
	    	}
		}
		
	    if(notificationLargeIcon!=null) {
	    	ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    	// The bitmap is sent as PNG bytes so the intent can carry it as a byte array; the
	    	// quality value has no effect for PNG.
	    	notificationLargeIcon.compress(Bitmap.CompressFormat.PNG, 100, bs);
	    	intentFloatify.putExtra("IconLarge", bs.toByteArray());
	    }

            // remote input
            NotificationCompat.Action remote = null;
            // On API 21+, the first action with remote inputs is rebuilt as a compat action,
            // copying only each input's result key and label; if none is found, the wearable
            // extender's actions are tried next.
            if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
                 if (mNotification2.actions != null) {
                     // take the first action that has remote inputs
                     for (Notification.Action act : mNotification2.actions) {
                         if(act.getRemoteInputs() != null) {
                              NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(act.icon, act.title, act.actionIntent);
                                RemoteInput[] remoteInputs = act.getRemoteInputs();
                                for (RemoteInput source : remoteInputs) {
                                 android.support.v4.app.RemoteInput temp = new android.support.v4.app.RemoteInput.Builder(source.getResultKey()).setLabel(source.getLabel()).build();
                                    if (temp != null) {
                                         actionBuilder.addRemoteInput(temp);
                                    }
                              }
                             remote = actionBuilder.build();
                             break;
                         }
                     }
                }
            }

	    	if(remote == null) {
	    		remote = getRemote(mNotification2);
	    	}
    
	    
	    // Separate mode (isLatest) comes from the global prefNotifSeparate unless the package has
	    // its own _separateApp override.
	    isLatest = myPreference.getBoolean("prefNotifSeparate", false);
	    if(myPreference.contains(pkgName + "_separateApp")) {
	    	isLatest = myPreference.getBoolean(pkgName + "_separateApp", false);
	    }
	    
	    Boolean missed = false;
	    String notifType = "";
	    String notifKey = "";
	       if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
	    	   PendingIntent onAction = getPending(mNotification2);
	    	   if(onAction != null) {
	    		   intentFloatify.putExtra("actionIntent", onAction);
	      	   	}
		       // Before API 21, GroupKey and Summary stay ""; on API 21+ Summary is "big" for
		       // group summaries and "small" otherwise.
		       notifKey = sbNoti.getGroupKey();
		       
			    boolean isSummary = NotificationCompat.isGroupSummary(mNotification2);
			    if(isSummary) {
			    	notifType = "big";
			    }
			    else {
			    	notifType = "small";
			    }
			    
			    // add apps to a list to determine whether to wear bridge or not
			    if(isLatest && remote != null && !(appsWear.contains(pkgName))) {
				    // In separate mode, a package seen with a reply action is added to appsWear
				    // and persisted, so its later summaries are handled by the rule below.
				    appsWear.add(pkgName);
					saveWearApps();
			    }
			    
			    // small summary matching to big summary
			    if(isLatest && remote != null && notifType.equals("small") && appsWear.contains(pkgName)) {
			    	missed = true;	
			    	}
			    
			    // if using bridge mode, skip remaining summaries without remote.
			    if(isLatest && notifType.equals("big") && appsWear.contains(pkgName) && remote == null) {
			    	// For those packages, a group summary without a reply action is dropped,
			    	// leaving the individual notifications to carry the content.
			    	return;	
			    	}
			    
		   }
		   intentFloatify.putExtra("Summary", notifType);
		   intentFloatify.putExtra("GroupKey", notifKey);
	    
	    	
	    
	    intentFloatify.putExtra("pendingIntent", pendingIntent);

        if (mNotification2.actions != null) {
        	PendingIntent actionIntent1 = null;
        	PendingIntent actionIntent2 = null;
        	PendingIntent actionIntent3 = null;
        	String actionTit1 = "";
        	String actionTit2 = "";
        	String actionTit3 = "";
        	int actionIcon1 = 0;
        	int actionIcon2 = 0;
        	int actionIcon3 = 0;

            // Only the first three actions are copied, into the numbered extras icon_1..3,
            // tit_1..3 and pend_1..3; a slot is sent only when its intent is non-null.
            int i = 0;
            for (Notification.Action act : mNotification2.actions) {
            	if(i == 0) {
            		actionIcon1 = act.icon;
            		actionTit1 = act.title.toString();
            		actionIntent1 = act.actionIntent;
            	}
            	else if (i == 1) {
            		actionIcon2 = act.icon;
            		actionTit2 = act.title.toString();
            		actionIntent2 = act.actionIntent;
            	}
            	else if (i == 2) {
            		actionIcon3 = act.icon;
            		actionTit3 = act.title.toString();
            		actionIntent3 = act.actionIntent;
            	}
            i++;
            }
            if(actionIntent1!=null) {
            	if(debug)
            	Log.i("Notif added", "Action 1: exists");
            	intentFloatify.putExtra("icon_1", actionIcon1);
            	intentFloatify.putExtra("tit_1", actionTit1);
            	intentFloatify.putExtra("pend_1", actionIntent1);
            }
            if(actionIntent2!=null) {
            	intentFloatify.putExtra("icon_2", actionIcon2);
            	intentFloatify.putExtra("tit_2", actionTit2);
            	intentFloatify.putExtra("pend_2", actionIntent2);
            }
            if(actionIntent3!=null) {
            	intentFloatify.putExtra("icon_3", actionIcon3);
            	intentFloatify.putExtra("tit_3", actionTit3);
            	intentFloatify.putExtra("pend_3", actionIntent3);
            }
        }
        isHighlight = myPreference.getBoolean("prefTitleHighlight", false);
        
        // The seek bar's top value, 400, means no limit and is mapped to 10000 characters.
        maxLength = myPreference.getInt("seekMaxLength", 400);
        if(maxLength == 400)
        	maxLength = 10000;
        
        String textFilter = myPreference.getString("textFilter", "none");
        // Per-app filter keyed by package; textFilter is the global setting. Both default to
        // "none".
        String textFilterString = myPreference.getString(currentNotificationPkg + "_filterApp", "none");

        Boolean order = myPreference.getBoolean("prefNotifOrder", false);
        if(myPreference.contains(pkgName + "_orderApp")) {
        		order = myPreference.getBoolean(pkgName + "_orderApp", false);
        }
	    
	    mText = "";
	    mTitle = "";
	    
	    // With per-app grouping in separate mode, the title is split at its first "@", and the
	    // part after it becomes the group key. For example, "Name @ Team" gives the group key
	    // "Team".
	    boolean hasGroup = myPreference.getBoolean(pkgName + "_prefGroup", false);
	    boolean isConverted = false;
	    String groupKey = "";
	    
	    if(hasGroup && isLatest) {

			CharSequence group = mNotification2.extras.getCharSequence(Notification.EXTRA_TITLE);
			
			if(group != null) {
				title = group.toString();
				String[] regexTitle = getGroupTitle(title);
			
				if(regexTitle != null) {
					isConverted = true;
					groupKey = regexTitle[1];
				}
			}
	    }
	/*
	 * Get Notification Text Here
	 */
    	String separateText = "";
	    // By default the key is package plus notification key; with grouping it is package plus
	    // title, or package plus group key when the title had an "@", for example "pkg_Team".
	    String separateKey = pkgName + "_" + mKey;
	    if(hasGroup && isLatest) {
	    	separateKey = pkgName + "_" + title;
	    	if(isConverted) {
	    		separateKey = pkgName + "_" + groupKey;
	    	}
	    }
	    if(isLatest && mSeparateList.containsKey(separateKey)) {
	    	separateText = mSeparateList.get(separateKey);
	    }

		
		// The returned list holds the title first, followed by one or more text entries; fewer
		// than two elements means there is nothing to show. Each text entry is sent separately
		// with the same title.
		List<String> data = NotifHelper.getText(mNotification2, sbNoti.getPackageName(), this, isHighlight, isLatest, textFilter, textFilterString, maxLength, separateText, order);

    	if(data != null) {
    		if(data.size() < 2) return;
    		mTitle = data.get(0);
    		for(int i = 1; i < data.size(); i++) {
    		mText = data.get(i);
    		
	    	/* if using latest separate and text matches the past text, ignore it
	    	 */
    		if(isLatest && SDK_NUMBER>=Build.VERSION_CODES.LOLLIPOP && separateText.equals(mText) && !tempText.equals(mText)) {	
    			// In separate mode on API 21+, text equal to the last stored text for this key
    			// ends the method, unless it also equals tempText, the text forwarded within the
    			// last five seconds, in which case it is still sent.
    			return;
	    	}
    		
    		// Entries with both title and text empty are skipped without sending.
    		if(mTitle.equals("") && mText.equals("")) {	
    			continue;
    		}
    		
    		/*
    		 * Screen management stuff
    		 */
    		
    	    if(!pm.isScreenOn()) {
        	    // The timed lock releases itself after 1000 ms, keeping the CPU up long enough to
        	    // deliver while the screen is off.
        	    mWakeLockSilent.acquire(1000);
    	    }
    	    intentFloatify.putExtra("Title",mTitle);
    		intentFloatify.putExtra("Text",mText);

    		intentFloatify.putExtra("show", newNoti);
    		if(debug) {
    			Log.i("Notif added", "Title: " + mTitle);
    			Log.i("Notif added", "Text: " + mText);
    		}

    		if(isLatest && SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
    			// Remembers the text just sent and clears it after 5000 ms; the duplicate check
    			// above depends on this window.
    			tempText = mText;
    			Runnable r = new Runnable() {
    			   public void run() {
    				   tempText = "";
    			    }
    			};
    			handler.postDelayed(r, 5000);
    		}
    		if(remote!=null && mBoundService != null) {
                final NotificationCompat.Action finalRemote = remote;
                // The intent is copied before posting because intentFloatify is reused and
                // overwritten by the next loop pass before the runnable runs.
                final Intent finalIntent = new Intent(intentFloatify);
				handler.post(new Runnable() {
					public void run() {
						mBoundService.getNotification(finalIntent, finalRemote);
					}
				});
    		}
    		//if the remote is null then just use this instead of broadcast to view notif
    		else if (mBoundService != null) {
    			final Intent finalIntent = new Intent(intentFloatify);
    			handler.post(new Runnable() {
					public void run() {
						mBoundService.getNotification(finalIntent, null);
					}
				});
			}
			else {
				if(debug)
    			Log.i("Notif added", "sendBroadcast");
   				// Without a binding, the intent is broadcast to this package instead.
   				sendBroadcast(intentFloatify);
			}
    		}
    	
    	//put separate code here       
    	if(isLatest && !mText.equals("")) {
    		// Only the last text entry from the loop is stored for the key, and only when it is
    		// non-empty.
    		mSeparateList.put(separateKey, mText);
    	}
    	
    	}	
	}
    	
	/**
	 * BIND_AUTO_CREATE starts the service if needed; mIsBound is set at once, before
	 * onServiceConnected fires.
	 */
	void doBindService() {
	    // Establish a connection with the service.
		Intent intent = new Intent(NotificationObserver.this,FloatifyService.class);
	    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}

	/**
	 * Unbinds and also stops the service; does nothing if the service was never bound.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	        Intent intent = new Intent(NotificationObserver.this,FloatifyService.class);
	        stopService(intent);
	    }
	}
	
    /**
     * The local binder hands over the service instance that addNotification and the
     * getNotifications command use.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Connection established; keep the service object to
            // interact with the service directly.
            mBoundService = ((FloatifyService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Connection to the service was lost.
        	mBoundService = null;
        	Log.i("onServiceDisconnected", "a");
        }
    };

	public String[] getGroupTitle(String title) {
		String mTitle = title.toString().trim();
		if(mTitle.contains("@")) {
			String[] mString = mTitle.split("\\@", 2);
			if(mString.length > 1) {
				String returnTitle = mString[0].trim();
				String groupKey = mString[1].trim();
				return new String[] {returnTitle, groupKey};
			}
		}		
		return null;
	}

	/**
	 * Returns the car extender's large icon, or null when it has none.
	 */
	public Bitmap getLarge(Notification notif) {
		NotificationCompat.CarExtender extender = new NotificationCompat.CarExtender(notif);
        Bitmap bitmap = null;
       
        if (extender != null) {
        bitmap = extender.getLargeIcon();
        }
      
        if(bitmap != null) {
        	return bitmap;
        }
        else {
        	bitmap = null;
        }       
        return bitmap;
    }

    /**
     * Returns the read intent of the car extender's unread conversation, or null when there is no
     * conversation or no intent; it is sent as actionIntent.
     */
    public PendingIntent getPending(Notification notif) {
        NotificationCompat.CarExtender extender = new NotificationCompat.CarExtender(notif);
        PendingIntent intent = null;
        if (extender != null) {
            NotificationCompat.CarExtender.UnreadConversation conversation = extender.getUnreadConversation();
            if (conversation != null) {
            	intent = conversation.getReadPendingIntent();
                if (intent != null) {
                    return intent;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first wearable-extender action that has remote inputs, or null when none does.
     */
    public NotificationCompat.Action getRemote(Notification notif) {
    	NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(notif);
    	List<NotificationCompat.Action> actions = null;
    	if (extender != null) {
    	    actions = extender.getActions();
    	    for (NotificationCompat.Action act : actions) {
    	        if (act != null && act.getRemoteInputs() != null) {
    	        	return act;
    	        }
    	    }
    	}    	
    	return null;
    }
    

    /**
     * A per-app _musicApp preference, when present, decides the result even when it is false;
     * otherwise a fixed set of package names, plus two substring matches, counts as music apps.
     */
    public boolean isMusicApp(String pkgNameBase) {
    	boolean detect = false;
    	
    	if(myPreference.contains(pkgNameBase + "_musicApp")) {
	    	detect = myPreference.getBoolean(pkgNameBase + "_musicApp", false);
	    }
	    else if (pkgNameBase.equals("com.sec.android.app.music") || pkgNameBase.equals("com.google.android.music") || pkgNameBase.equals("com.maxmpz.audioplayer") || pkgNameBase.equals("com.sonyericsson.music")
	    		|| pkgNameBase.equals("com.spotify.music") || pkgNameBase.equals("com.lge.music") || pkgNameBase.equals("com.android.music") || pkgNameBase.equals("com.amazon.mp3") || 
	    		pkgNameBase.contains("com.tbig.") || pkgNameBase.contains("com.jrtstudio.AnotherMusicPlayer") || pkgNameBase.equals("com.netflix.mediaclient") 
	    		|| pkgNameBase.equals("com.htc.music")) {
	    	detect = true;  	
	    }
    	return detect;
    }

    /**
     * onCreate binds first, then registers the receiver and loads preferences, the separate map,
     * system services and the wake lock that addNotification relies on.
     */
    @Override
	public void onCreate()
	{	
		super.onCreate();
		doBindService();
		
    	nlservicereciver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvovex.floatify");
        // The receiver gets only broadcasts whose sender holds the named permission; the null
        // handler means it runs on the main thread.
        registerReceiver(nlservicereciver,filter,"com.talvovex.floatify.permission.BROADCAST",null);
        
        // From here on, uncaught exceptions on any thread go to the custom handler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandlerNotification(this));

        
        myPreference=PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        myPreference.registerOnSharedPreferenceChangeListener(this);
        mSeparateList = new HashMap<String, String>();

        km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLockSilent = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FloatifySilentNotif");
	    
        // Without prefKeyboard, the full-screen intent wraps an empty Intent; with it, it opens
        // AppAction. onSharedPreferenceChanged repeats the same choice.
        if(!myPreference.getBoolean("prefKeyboard", false)) {
	    	appIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
	    }
        else {
            Intent appIntent1 = new Intent();
            appIntent1.setClass(this, AppAction.class);
            appIntent = PendingIntent.getActivity(this, 0, appIntent1, 0);
        }
        // appsWear is loaded only on API 21+, and every path that reads it is also limited to API
        // 21+.
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            setWearApps();
        }
	}    
    
    /**
     * Undoes onCreate: unbinds and stops the service, then unregisters the receiver and the
     * preference listener.
     */
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("onDestroy", "onDestroy");
        doUnbindService();
        unregisterReceiver(nlservicereciver);
        myPreference.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		addNotification(sbn, true);
	}

	/**
	 * Announces removals with Action "remove", except for the literal package excluded here; Key
	 * is "" before API 21 and the system key after.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {	
	    if (!sbn.getPackageName().equals("com.talvovex.floatify")) {
	    	Intent i = new Intent("com.talvovex.floatify");
	    	i.setPackage(getPackageName());
		    i.putExtra("PkgName",sbn.getPackageName());
		    i.putExtra("Action", "remove");
		    i.putExtra("Id", sbn.getId());
	    
	    	String mKey = "";
		    i.putExtra("Key",mKey);
		    if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
		    	mKey = sbn.getKey();
		    	i.putExtra("Key",mKey);
		    }
		    sendBroadcast(i);
	    }
	}

	
    /**
     * The command comes in the "Action" extra; Id and PkgName are read first for every command.
     */
    class NLServiceReceiver extends BroadcastReceiver{
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent != null){
    			int id = 0;
    			String pkgName = "";
    			id = intent.getExtras().getInt("Id");
			    pkgName = intent.getExtras().getString("PkgName");
			    
				String action = intent.getExtras().getString("Action");
				if(action.equals("clearAll")) {
					// Asks the system to clear every clearable notification the listener can see.
					cancelAllNotifications();
				}
				else if(action.equals("addExisting")) {
					// Runs every active notification through addNotification again with show set
					// to false; a SecurityException from getActiveNotifications is only printed.
					try {
	                    StatusBarNotification[] sbarNotif = getActiveNotifications();
	                    if(sbarNotif != null) {
	                    	for(StatusBarNotification sn : sbarNotif){
	                    		addNotification(sn, false);
	                    		}
	                    }
	                } catch (SecurityException e) {
	                    e.printStackTrace();
	                }
				}
				else if(action.equals("clearLastText")) {
					// Forgets the stored separate text for package plus key, so the next identical
					// text is shown again.
					String key = intent.getExtras().getString("Key");
					Log.e("Notif added", "clearLastText: " + pkgName + key);
					if(mSeparateList.containsKey(pkgName + "_" + key)) {
						mSeparateList.remove(pkgName + "_" + key);
					}
				}
			    else if(action.equals("clearPkg")) {
			    	// On API 21+, a non-empty Key cancels exactly that notification; otherwise
			    	// every active notification matching both package and id is cancelled.
			    	StatusBarNotification[] sbn2 = getActiveNotifications();
			    	if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
			    		String key = intent.getExtras().getString("Key");
		    			Log.e("Notif added", "clear pkg: " + pkgName + key);
			    		if(!key.equals("")) {
			    			cancelNotification(key);
			    			return;
			    		}
			    	}
			    	if(sbn2 == null || sbn2.length == 0) {
				    		return;
			    	}	
			    	for(StatusBarNotification sn2 : sbn2) {
		    			if(sn2.getPackageName().equals(pkgName) && sn2.getId() == id) {
		    				if(debug)
		    				Log.e("Notif added", "cleared: " + sn2.getPackageName());
		        			if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP)
		        				cancelNotification(sn2.getKey());
		        			else
		        				cancelNotification(sn2.getPackageName(), sn2.getTag(), sn2.getId());
		    			}
			    		}
			    	
			    }
			    else if(action.equals("clearGroup")) {
			    	// Cancels every active notification from the package, whatever its id.
			    	StatusBarNotification[] sbn2 = getActiveNotifications();
			    	if(sbn2 == null || sbn2.length == 0) {
			    		return;
			    	}	
			    	
			    	for(StatusBarNotification sn2 : sbn2) {
		    			if(sn2.getPackageName().equals(pkgName)) {
		    				if(debug)
		    				Log.e("Notif added", "cleared: " + sn2.getPackageName());
		        			if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP)
		        				cancelNotification(sn2.getKey());
		        			else
		        				cancelNotification(sn2.getPackageName(), sn2.getTag(), sn2.getId());
		    			}
			    	}
			    }
			    else if(action.equals("getNotifications")) {
			    	// Builds the list of active packages, seeded with "", then walks the service's
			    	// entries from the end so removals keep earlier indexes valid, removing each
			    	// one whose package is no longer active.
			    	ArrayList<String> pkgNameNoti2 = new ArrayList<String>();
			    	ArrayList<Integer> id2 = new ArrayList<Integer>();
			    	pkgNameNoti2.add("");
			    	id2.add(0);
			    	if(mBoundService != null) {
                    StatusBarNotification[] sbarNotif = getActiveNotifications();
                    if(sbarNotif != null) {
                    	// create array of existing notifications
	                	for(StatusBarNotification sn : sbarNotif){
		                	pkgNameNoti2.add(sn.getPackageName());
		                	id2.add(sn.getId());
	                	}
	                }
	                // delete old notifications if no match is found
                	for(int i = mBoundService.pkgNameNoti.size() - 1; i >= 0; i--) {
	                		if(!(pkgNameNoti2.contains(mBoundService.pkgNameNoti.get(i)))) {
	                			mBoundService.removeArray(i);    			
	                		}
                	}
                }
			    }
			   }
			}
    	}
    
	/**
	 * Only prefKeyboard is handled; it rebuilds appIntent the same way onCreate does.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefKeyboard")) {
            if(!myPreference.getBoolean("prefKeyboard", false)) {
                appIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
            }
            else {
                Intent appIntent1 = new Intent();
                appIntent1.setClass(this, AppAction.class);
                appIntent = PendingIntent.getActivity(this, 0, appIntent1, 0);
            }
        }
	}
	// save wearable notification list
	public void saveWearApps() {
        // Joins appsWear with "|" into addWearAppsString, and commit writes it synchronously. For
        // example, ["a", "b"] is stored as "a|b".
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {

		String apps = "";

		StringBuilder sb = new StringBuilder(apps);
	    for(String apps2 : appsWear ){
	        if (sb.length() > 0)  sb.append("|");
	        sb.append(apps2);
	    }
	    
	 	editor.putString("addWearAppsString", sb.toString());
		editor.commit();
    }}
    
    // set existing wearable apps
    public void setWearApps() {
    	// When the key is absent ("none"), seven default packages are used, kept in memory until
    	// saveWearApps stores them; otherwise the stored string is split on "|", stopping at the
    	// first empty part.
    	appsWear = new ArrayList<String>();
		String apps = myPreference.getString("addWearAppsString", "none");
		if(apps.equals("none")) {
			appsWear.add("org.telegram.messenger");
			appsWear.add("com.google.android.talk");
			appsWear.add("com.google.android.gm");
			appsWear.add("jp.naver.line.android");
			appsWear.add("com.whatsapp");
			appsWear.add("com.textra");
			appsWear.add("com.p1.chompsms");
		}
		else {
		    String[] newApps = apps.split("\\|");
		    
		    for (String app : newApps) {
		        if(app.equals("")) {
		        	break;
		        	}
		        else {
		        	appsWear.add(app);
		 	        }
			    }
			}
    }
}
