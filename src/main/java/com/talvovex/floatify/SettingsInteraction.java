/*
 * Shows the interaction settings screen built from R.xml.settings_interaction, keeps each
 * ListPreference summary showing its chosen entry, and greys out some entries depending on a
 * stored flag. onCreate loads the preferences, fills summaries recursively through initSummary,
 * and removes the "floatee" category unless a floatee mode is selected. It also builds a custom
 * action bar whose pulsing preview image posts a test notification through Helper. onResume
 * registers the activity as a shared-preference listener and onPause removes it, so summaries
 * follow changes only while the screen is visible. serviceCheck runs in both onCreate and
 * onResume, writing key "100" and calling disableP depending on whether a package is installed.
 */
package com.talvovex.floatify;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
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
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsInteraction extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * SDK level read once when the class loads; it is compared with 18 in isMyServiceRunning and
     * with 21 for the action bar styling.
     */
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    private static final int DIALOG_ALERT = 10;
    Preference mPrefSensi;
    private FloatifyService mBoundService;
    boolean mIsBound;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    int RESULT_OK,RESULT_CANCELED;
    int listitem;
    private Context mContext;
    String appsFav1,appsFav2,appsFav3,appsFav4;
    //validation checks
    boolean isXposed;
    /**
     * Package name of this class, used as the prefix of the package name that serviceCheck looks
     * up.
     */
    String mString = SettingsInteraction.class.getPackage().getName();
    /**
     * serviceCheck joins part5, part7 and part3, in that order, after mString and a dot to form
     * the package name it checks.
     */
    String part1="b";
    String part2="k";
    String part3="o";
    String part4="g";
    String part5="p";
    String part6="f";
    String part7="r";
    String part8="i";
    String part9="h";
    String fav ="null";
    /**
     * Walks nested CustomCategory groups depth-first so every leaf gets its summary. Any other
     * preference, including another kind of group, is handed to updatePrefSummary, which ignores
     * everything but ListPreference.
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
     * mBoundService is assigned only here and is cleared on disconnect. Binding completes
     * asynchronously, so it stays null until some time after doBindService returns.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mBoundService = ((FloatifyService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mBoundService = null;
        }
    };

    /**
     * Scans all running services for the NotificationObserver class name; Integer.MAX_VALUE asks
     * for the whole list. It returns false below API 18, before onCreate has set mContext, or when
     * no ActivityManager is returned.
     */
    private boolean isMyServiceRunning() {
        if(SDK_NUMBER >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mContext != null){
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (NotificationObserver.class.getName().equals(service.service.getClassName())) {
                        //Return if service is running
                        return true;
                    }
                } return false;
            } else { return false; }

        } else { return false; }}

    /**
     * Sets the summary to the text of the currently chosen entry. A null argument from a failed
     * findPreference is ignored because instanceof is false for null.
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
     * Disables each listed entry and marks it with the pro_item_bl icon. The first three keys are
     * used without a null check, so they must exist in the loaded XML or this throws a
     * NullPointerException. The remaining keys are checked because they may be absent.
     */
    public void disableP(){

        findPreference("prefNotLeftPushNew").setEnabled(false);
        findPreference("prefNotRightPush").setEnabled(false);
        findPreference("prefNotDb").setEnabled(false);
        findPreference("prefNotLeftPushNew").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotRightPush").setIcon(R.drawable.pro_item_bl);
        findPreference("prefNotDb").setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefFloatLong") != null) {
            findPreference("prefFloatLong").setEnabled(false);
        }
        if(findPreference("prefFloatLong") != null) {
            findPreference("prefFloatLong").setIcon(R.drawable.pro_item_bl);
        }

        if(findPreference("prefFloatDb") != null) {
            findPreference("prefFloatDb").setEnabled(false);
        }
        if(findPreference("prefFloatDb") != null) {
            findPreference("prefFloatDb").setIcon(R.drawable.pro_item_bl);
        }
        if(findPreference("prefNotLongIcon") != null) {
            findPreference("prefNotLongIcon").setEnabled(false);
        }
        if(findPreference("prefNotLongIcon") != null) {
            findPreference("prefNotLongIcon").setIcon(R.drawable.pro_item_bl);
        }
        if(findPreference("prefNotDbIcon") != null) {
            findPreference("prefNotDbIcon").setEnabled(false);
        }
        if(findPreference("prefNotDbIcon") != null) {
            findPreference("prefNotDbIcon").setIcon(R.drawable.pro_item_bl);
        }
        if(findPreference("prefNotDownPush") != null) {
            findPreference("prefNotDownPush").setEnabled(false);
        }
        if(findPreference("prefNotDownPush") != null) {
            findPreference("prefNotDownPush").setIcon(R.drawable.pro_item_bl);
        }
    }
    /**
     * Only the direct children of the root screen are toggled here and in enableSD.
     */
    public void disableSD(){
        for (int i= 0 ; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(false);
        }
    }
    /**
     * mIsBound records that a bind was requested, so doUnbindService calls unbindService at most
     * once. A second unbindService on the same connection would throw IllegalArgumentException.
     */
    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this,FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void enableSD(){
        for (int i= 0 ; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(true);
        }
    }

    /**
     * Returns true when PackageManager knows the package and false when it throws
     * NameNotFoundException. It needs mContext, which onCreate sets before the first serviceCheck.
     */
    public boolean isGestureActive(String pkg) {
        PackageManager manager = mContext.getPackageManager();
        try {
            manager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // resultCode and data are ignored; the branch depends only on which request returned.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
        }
        else if (requestCode == 7){
        }
        else if (requestCode == 200){
            Intent settingsIntent = new Intent(this, ExcludeAppsList.class);
            settingsIntent.putExtra(Intent.EXTRA_TITLE, "addNotifyApps");
            startActivityForResult(settingsIntent, 201);
        }
        else if(requestCode == 2){
            // Request 2 only refreshes the "addLockscreen" summary, in case its stored value
            // changed while another activity was showing.
            updatePrefSummary(findPreference("addLockscreen"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_interaction);
        // mContext must be set before serviceCheck runs below, because isGestureActive
        // dereferences it.
        mContext = this;
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        // Falls back to 8 when "seekListItems" has never been stored.
        listitem = myPreference.getInt("seekListItems",8);

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            initSummary(p);
        }

        // The floatee category stays only if prefFloateeConvert is true or one of the five mode
        // lists holds "4". With the defaults false and "1" on a fresh install it is removed. For
        // example, prefNotifAuto = "4" keeps it.
        if(!myPreference.getBoolean("prefFloateeConvert", false)
                && !myPreference.getString("prefNotifAuto", "1").equals("4")
                && !myPreference.getString("prefNotifLockscreen", "1").equals("4")
                && !myPreference.getString("prefNotifOnUnlocked", "1").equals("4")
                && !myPreference.getString("prefNotifScreenOn", "1").equals("4")
                && !myPreference.getString("prefNotifShowAgain", "1").equals("4")){
            // The cast requires the root screen to carry the key "preference_screen".
            PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
            screen.removePreference((CustomCategory)findPreference("floatee"));
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater inflator = getLayoutInflater();
            View v = inflator.inflate(R.layout.preview_layout, null);
            TextView title = v.findViewById(R.id.title);
            title.setText(R.string.pref_heads_interact);

            final ImageView previewImg = v.findViewById(R.id.preview);
            // Converts 30 dp to pixels; at a density of 2.0 this gives 60 px. It serves as the
            // absolute pivot point of the scale.
            int defSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,getResources().getDisplayMetrics());
            // The image shrinks to 90% around that pivot over 1800 ms and then reverses, repeating
            // forever.
            Animation pulse = new ScaleAnimation(1,.9f,1,.9f,defSize,defSize);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setDuration(1800);
            previewImg.startAnimation(pulse);

            previewImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.postNotification(mContext);
                }
            });
            // The custom view takes its own width and the full bar height, pinned to the left.
            ab.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            // Below API 21 the bar gets the app colour and a transparent icon in place of the
            // default one.
            if(SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP){
                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }
        }
        getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        serviceCheck();

        try {
            // The lookup uses the system class loader, where the framework puts its bridge, and
            // false skips static initialisation. Finding the class sets isXposed.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            isXposed = true;
        } catch (ClassNotFoundException e) {
            isXposed = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no callbacks arrive while the activity is
        // paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        serviceCheck();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefRecRemove")){
        }

        // The key may belong to no preference on this screen; findPreference then returns null,
        // which updatePrefSummary ignores.
        updatePrefSummary(findPreference(key));
    }
    /**
     * First, unless the activity is finishing, a missing package causes true to be committed under
     * key "100". Then, if "100" reads false (the default is true when absent), disableP greys out
     * the entries. disableP therefore runs only when false was stored earlier and the lookup found
     * the package.
     */
    public void serviceCheck (){

        // The cast holds because onCreate sets mContext to this activity.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            if (!isGestureActive(mString + "."+part5+part7+part3 )) {
                editor.putBoolean(String.valueOf(100), true);
                // commit writes synchronously, so the read below sees the new value.
                editor.commit();
            }
        }

        if (!myPreference.getBoolean(String.valueOf(100),true)){
            disableP();
        }
    }

    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Positive button of showDlg; it hands off to Helper.goPro and then closes the dialog.
            Helper.goPro(SettingsInteraction.this);

            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    }

    final class KeybOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            // The dialog closes before the notification listener settings open with request 200,
            // which onActivityResult handles on return.
            dialog.dismiss();
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent, 200);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its two buttons.
     */
    public void showDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.pro));
        builder.setPositiveButton((getString(R.string.d_pro)), new OkOnClickListener());

        builder.setNegativeButton((android.R.string.ok), new CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
