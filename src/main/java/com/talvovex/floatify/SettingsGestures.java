/*
 * Shows the gesture settings screen from R.xml.settings_gestures and keeps list summaries equal to
 * their chosen entries, both at creation and on every shared-preference change while in the
 * foreground. Tapping "excludeGesture" opens ExcludeAppsList, but on API 21 and later only once
 * Helper.hasUsage reports usage access. Without that access the user is first sent to the system
 * usage-access settings, and when they return with request 1111 the list opens if access is now
 * granted. serviceCheck runs on each onResume, looks for the "<package>.pro" package, writes the
 * "100" flag and can disable two pro-only entries through disableP.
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class SettingsGestures extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int DIALOG_ALERT = 10;

    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    int listitem;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    int TIME_DIALOG_ID = 1;
    /**
     * Java package of this class; serviceCheck appends "." plus partP, partR and partO to it to
     * name the companion package.
     */
    String packageName = SettingsGestures.class.getPackage().getName();
    String partB = "b";
    String partK = "k";
    String partO = "o";
    String partG = "g";
    String partP = "p";
    String partF = "f";
    String partR = "r";
    String partI = "i";
    String partH = "h";
    String favorite = "null";
    int RESULT_CANCELED, RESULT_OK;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    Preference mPrefSensi;
    String appsFav1, appsFav2, appsFav3, appsFav4;
    boolean isXposed;
    private Context mContext;


    /**
     * Depth-first: a CustomCategory is entered child by child, while any other preference,
     * including groups of other types, goes straight to updatePrefSummary.
     */
    private void initSummary(Preference p) {
        if (p instanceof CustomCategory) {
            CustomCategory cat = (CustomCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                initSummary(cat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Sets a ListPreference's summary to its selected entry label; null or non-list preferences
     * fail the instanceof test and stay as they are.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, since every findPreference and getPreferenceScreen call below reads
        // this inflated hierarchy.
        addPreferencesFromResource(R.xml.settings_gestures);
        mContext = this;

        myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = myPreference.edit();
        listitem = myPreference.getInt("seekListItems", 8);

        // Assumes getActionBar returns a bar; before Lollipop it gets the colMain_1 background and
        // a transparent icon.
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        // Only top-level entries are visited here; initSummary reaches deeper ones through
        // CustomCategory children.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            if (getPreferenceScreen().getPreference(i) != null) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }


        Preference excludeGesture = getPreferenceManager().findPreference("excludeGesture");
        // The click handler is wired only if "excludeGesture" exists on this screen.
        if (excludeGesture != null) {
            excludeGesture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Usage access is checked only from API 21 on; older versions open the list
                    // directly.
                    if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!Helper.hasUsage(mContext)) {
                            try {
                                // Request 1111 brings control back to onActivityResult, which
                                // opens the list once access is granted; the toast shows
                                // pref_notif_activate on top of the settings screen.
                                startActivityForResult(new Intent(Settings
                                        .ACTION_USAGE_ACCESS_SETTINGS), 1111);
                                Toast.makeText(mContext, getString(R.string.pref_notif_activate),
                                        Toast.LENGTH_LONG).show();
                            } catch (ActivityNotFoundException e) {
                                // If no activity answers the generic action, the settings app's
                                // usage-access activity is named by explicit component and started
                                // with FLAG_ACTIVITY_NEW_TASK, not for result, so this path never
                                // reaches the 1111 branch.
                                final Intent intent = new Intent();
                                intent.setComponent(
                                        new ComponentName("com.android.settings",
                                                "com.android" + ".settings.Settings$UsageAccessSettingsActivity"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(intent);
                                } catch (final ActivityNotFoundException f) {
                                    // If that component is missing too, the user only sees a toast
                                    // and the exception is printed.
                                    Toast.makeText(mContext, "Please give quickReply access to app " +
                                            "data "
                                            + "in system settings!", Toast.LENGTH_LONG).show();
                                    f.printStackTrace();
                                }
                            }
                        } else {
                            // Access is already granted, so ExcludeAppsList opens with EXTRA_TITLE
                            // "exGesture" under request 30, a code that onActivityResult sends to
                            // default.
                            Intent mintent = new Intent(mContext, ExcludeAppsList.class);
                            mintent.putExtra(Intent.EXTRA_TITLE, "exGesture");
                            startActivityForResult(mintent, 30);
                        }
                    } else {
                        Intent mintent = new Intent(mContext, ExcludeAppsList.class);
                        mintent.putExtra(Intent.EXTRA_TITLE, "exGesture");
                        startActivityForResult(mintent, 30);
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Both keys must exist in settings_gestures, because findPreference results are used here
     * without null checks; each entry is disabled and given the pro_item_bl icon.
     */
    public void disableP() {
        findPreference("prefStatGestureLong").setEnabled(false);
        findPreference("prefStatGestureLong").setIcon(R.drawable.pro_item_bl);
        findPreference("prefHideFullscreen").setEnabled(false);
        findPreference("prefHideFullscreen").setIcon(R.drawable.pro_item_bl);
    }

    /**
     * Touches only the screen's direct children.
     */
    public void disableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(false);
        }
    }

    private FloatifyService mBoundService;
    boolean mIsBound;
    /**
     * Keeps the service instance taken from FloatifyService's LocalBinder; it is null before the
     * first connection and after a disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((FloatifyService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if needed; mIsBound is set at once so that
     * doUnbindService will unbind.
     */
    void doBindService() {
        mContext.bindService(new Intent(mContext, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only after doBindService, and resets the flag so that repeated calls do nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void enableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(true);
        }
    }

    // Returns whether a package with the given name is installed
    public boolean isGestureActive(String name) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(name, PackageManager.GET_META_DATA);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                break;
            case 200:
                break;
            case 2:
                updatePrefSummary(findPreference("addLockscreen"));
                break;
            case 1111:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Helper.hasUsage(mContext)) {
                        Intent mintent = new Intent(mContext, ExcludeAppsList.class);
                        mintent.putExtra(Intent.EXTRA_TITLE, "exGesture");
                        startActivityForResult(mintent, 30);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Positive button: runs Helper.goPro with this context, then closes the dialog.
     */
    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Helper.goPro(mContext);
            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Not cancelable, so only its two buttons close it: the pro button calls Helper.goPro, and OK
     * just dismisses it.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so summary updates come through the listener
        // only while the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Re-runs the pro check each time the screen returns, so a companion package installed or
        // removed meanwhile is picked up.
        serviceCheck();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefQuietv")) {
        } else if (key.equals("prefNotifBypassv")) {
        }
        // A key that is not on this screen gives null here, which updatePrefSummary skips.
        updatePrefSummary(findPreference(key));
    }

    // Marks the pro flag when the "<package>.pro" companion package is not installed
    public void serviceCheck() {
        // The lookup and write run only while the activity is not finishing; the cast holds
        // because onCreate sets mContext to this.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            if (!isGestureActive(packageName + "." + partP + partR + partO)) {
                // Key "100" is set to true and committed synchronously when "<package>.pro" is not
                // found; if it is found, any stored value stays as it was.
                editor.putBoolean(String.valueOf(100), true);
                editor.commit();
            }
        }
        // disableP runs only when "100" is stored as false; an absent key reads as true and leaves
        // both entries enabled.
        if (!myPreference.getBoolean(String.valueOf(100), true)) {
            disableP();
        }
    }
}
