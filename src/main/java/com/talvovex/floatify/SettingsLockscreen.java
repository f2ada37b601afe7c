/*
 * Lockscreen settings screen that swaps between two preference layouts based on "prefLockType":
 * settings_lockscreen for "1" and settings_lockscreen_overlay for any other value. updateLock
 * loads the matching layout in onCreate, again in onResume, and whenever the type changes. Turning
 * on "prefCustomWallpaper" opens a gallery picker; its result stores the image path, or unchecks
 * the option when nothing usable comes back. Preference listening is active only between onResume
 * and onPause. serviceCheck and updateLock both read key "100" to decide whether disableP greys
 * out entries, and colorDlg stores a picked colour under a key the caller supplies.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import com.talvovex.floatify.color.ColorPickDialog;

import java.util.ArrayList;

public class SettingsLockscreen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    private static final int DIALOG_ALERT = 10;
    private FloatifyService mBoundService;
    boolean mIsBound;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    int RESULT_OK,RESULT_CANCELED;
    int listitem;
    private Context mContext;
    private ArrayList<String> appLabelFav1 = null;
    private ArrayList<String> appLabelFav2 = null;
    private ArrayList<String> packageNameFav1 = null;
    private ArrayList<String> packageNameFav2 = null;
    Preference mPrefPreview;
    Preference mPrefSensi;
    String appsFav1,appsFav2;
    //validation checks
    String mString = SettingsLockscreen.class.getPackage().getName();
    String part1="b";
    String part2="k";
    String part3="o";
    String part4="g";
    String part5="p";
    String part6="f";
    String part7="r";
    String part8="i";
    String part9="h";

    /**
     * mBoundService is set when the asynchronous bind completes and cleared when the service
     * disconnects.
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
     * Recurses only into CustomCategory groups; every other preference goes to updatePrefSummary.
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
     * Only ListPreference gets its chosen entry as summary; a null argument is ignored because
     * instanceof is false for null.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
    }

    /**
     * Opens a colour picker seeded with the colour stored under colorCode, or -1 (opaque white as
     * ARGB) when none is stored. Only OK writes the picked colour; cancelling leaves the stored
     * value unchanged.
     */
    public void colorDlg(final String colorCode){
        int initialColor = myPreference.getInt(colorCode, -1);

        ColorPickDialog colorPickDialog = new ColorPickDialog(SettingsLockscreen.this, initialColor, new ColorPickDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(ColorPickDialog dialog) {
            }
            @Override
            public void onOk(ColorPickDialog dialog, int color) {
                editor.putInt(colorCode,color);
                editor.commit();
            }
        });
        colorPickDialog.show();
    }

    /**
     * Every key is null-checked because the set of entries depends on which layout updateLock
     * loaded, and prefLockBlur is removed below API 17.
     */
    public void disableP() {

        if(findPreference("prefNotifDurationLockscreen") != null) {
            findPreference("prefNotifDurationLockscreen").setEnabled(false);
        }
        if(findPreference("prefNotifDurationLockscreen") != null) {
            findPreference("prefNotifDurationLockscreen").setIcon(R.drawable.pro_item_bl);
        }
        if(findPreference("prefCustomWallpaper") != null) {
            findPreference("prefCustomWallpaper").setEnabled(false);
        }
        if(findPreference("prefCustomWallpaper") != null) {
            findPreference("prefCustomWallpaper").setIcon(R.drawable.pro_item_bl);
        }

        if(findPreference("prefLockBlur") != null) {
            findPreference("prefLockBlur").setEnabled(false);
        }
        if(findPreference("prefLockBlur") != null) {
            findPreference("prefLockBlur").setIcon(R.drawable.pro_item_bl);
        }

        if(findPreference("prefLockDarken") != null) {
            findPreference("prefLockDarken").setEnabled(false);
        }
        if(findPreference("prefLockDarken") != null) {
            findPreference("prefLockDarken").setIcon(R.drawable.pro_item_bl);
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
     * mIsBound lets doUnbindService call unbindService at most once for this connection.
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
     * From API 23 on, if the app may not write system settings, this opens the system page for
     * granting that and shows a toast. On older versions it does nothing. It runs on every
     * onCreate.
     */
    public void hasSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" data scopes the settings page to this app.
                goToSettings.setData(Uri.parse("package:" + this.getPackageName()));
                goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToSettings);
                Toast.makeText(this, getString(R.string.pref_notif_activate), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Sets a click handler on "prefGestures" that opens SettingsGestures, when that preference
     * exists in the current layout.
     */
    public void initClick() {
        Preference settings = getPreferenceManager().findPreference("prefGestures");
        if (settings != null) {
            settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(mContext, SettingsGestures.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
    /**
     * Reports whether the package is installed, treating NameNotFoundException as absent; mContext
     * must already be set.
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
        super.onActivityResult(requestCode, resultCode, data);
        // Request 25 is the gallery pick started when prefCustomWallpaper turns on. The returned
        // URI is queried for its MediaStore DATA column, and the first row's value is stored as
        // prefCustomWall_path.
        if (requestCode == 25) {
            if (data != null) {
                Uri wallpaperUri = data.getData();
                String filePathColumn[] = { MediaStore.Images.Media.DATA };
                // Get the cursor
                Cursor cursor = getContentResolver().query(wallpaperUri, filePathColumn, null, null, null);
                String imgDecodableString = null;

                if (cursor != null){
                    // Move to first row; an empty cursor or one without the column gives no path
                    boolean found = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (found && columnIndex >= 0) imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();
                }
                if (imgDecodableString != null){
                    editor.putString("prefCustomWall_path",imgDecodableString);
                    editor.commit();
                    setWall();
                    Toast.makeText(mContext, getString(R.string.pref_wall_applied), Toast.LENGTH_SHORT).show();
                    // Returning here skips the reset below. That reset runs when data, the
                    // cursor or the path is null.
                    return;
                }
            }
            // No image picked: turn the custom wallpaper option off again
            CheckBoxPreference mPrefUseAppWall = (CheckBoxPreference)findPreference("prefCustomWallpaper");
            mPrefUseAppWall.setChecked(false);
            editor.putBoolean("prefCustomWallpaper", false);
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No layout is added directly here; updateLock loads it. mContext is set first because
        // serviceCheck and updateLock depend on it.
        super.onCreate(savedInstanceState);
        mContext = this;

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();

        if (getActionBar() != null && SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP){
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        // The preferences must be in place before serviceCheck, so that disableP can find their
        // keys.
        updateLock();
        int defSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,getResources().getDisplayMetrics());

        getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));
        serviceCheck();

        setWall();
        // May send the user to the system write-settings page on each creation while that
        // permission is missing.
        hasSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mPrefPreview){
        }
        // Returning false leaves the click to the default preference handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before updateLock, so preference changes made while the
        // screen is visible are picked up.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        serviceCheck();
        // On return from another screen this reloads the layout, because the "1" branch of
        // updateLock rebuilds on every call.
        updateLock();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A lock type change swaps the whole layout through updateLock.
        if (key.equals("prefLockType"))
        {
            updateLock();
        }
        else if (key.equals("prefCustomWallpaper")){

            // The picker opens only when the option has just turned on; its result arrives in
            // onActivityResult as request 25.
            if (myPreference.getBoolean("prefCustomWallpaper",false)) {
                Intent gallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, 25);
            }
        }

        // Runs after any reload above, so findPreference sees the current layout's preference or
        // null.
        updatePrefSummary(findPreference(key));
    }
    /**
     * Unless the activity is finishing, a missing package makes it commit true under key "100". It
     * then calls disableP if "100" reads false, with true as the default when the key is absent.
     */
    public void serviceCheck (){

        if (mContext != null && !((Activity) mContext).isFinishing()) {
            if (!isGestureActive(mString + "."+part5+part7+part3 )) {
                editor.putBoolean(String.valueOf(100), true);
                editor.commit();
            }
        }

        if (!myPreference.getBoolean(String.valueOf(100),true)){
            disableP();
        }
    }
    /**
     * Called after a wallpaper is picked and during onCreate; its body is empty.
     */
    public void setWall() {
    }

    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Positive button of showDlg: hands off to Helper.goPro, then closes the dialog.
            Helper.goPro(SettingsLockscreen.this);

            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it.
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
    /**
     * For type "1" (also the default) the screen is cleared and reloaded on every call. For other
     * types it reloads only when the "position" category is absent, which means the overlay layout
     * is not already shown; this avoids a reload on each onResume. If key "100" is absent, the
     * default false here makes disableP run.
     */
    public void updateLock(){
        if (myPreference.getString("prefLockType","1").equals("1")){
            // On the first call in onCreate no screen exists yet, so screen is null and the
            // resource is simply added. Later calls clear it first, because
            // addPreferencesFromResource merges into an existing screen and would otherwise leave
            // duplicate entries.
            PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
            if (screen != null)
                screen.removeAll();

            addPreferencesFromResource(R.xml.settings_lockscreen);

            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference p = getPreferenceScreen().getPreference(i);
                initSummary(p);
            }

            // Below API 17 the blur option is taken out of the "style" category.
            if (SDK_NUMBER < Build.VERSION_CODES.JELLY_BEAN_MR1){
                CustomCategory category = (CustomCategory) findPreference("style");
                if (category != null)
                    category.removePreference(findPreference("prefLockBlur"));
            }

            if (!myPreference.getBoolean(String.valueOf(100),false)){
                disableP();
            }
        }else{
            CustomCategory category = (CustomCategory) findPreference("position");
            if (category == null) {
                PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
                if (screen != null)
                    screen.removeAll();

                addPreferencesFromResource(R.xml.settings_lockscreen_overlay);

                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                    Preference p = getPreferenceScreen().getPreference(i);
                    initSummary(p);
                }

                // prefPopupTypeLocked is offered only when isExpertMode is true.
                if (!myPreference.getBoolean("isExpertMode", false)){
                    category = (CustomCategory) findPreference("content");
                    if (category != null)
                        category.removePreference(findPreference("prefPopupTypeLocked"));
                }

                if (!myPreference.getBoolean(String.valueOf(100),false)){
                    disableP();
                }
            }
        }
        initClick();
    }
}
