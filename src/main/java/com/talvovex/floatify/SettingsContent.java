/*
 * Shows the notification-content settings screen from R.xml.settings_content. It keeps each list
 * entry's summary equal to its chosen entry, both at creation and on every shared-preference
 * change while the screen is in the foreground. onCreate loads the screen, fills summaries, puts a
 * pulsing preview in the action bar, runs serviceCheck and removes three advanced entries unless
 * "isExpertMode" is set. serviceCheck runs again on every onResume: it looks for the
 * "<package>.pro" package, writes the "100" flag and may grey out pro-only entries through
 * disableP. The change listener lives only between onResume and onPause.
 */
package com.talvovex.floatify;

import android.app.ActionBar;
import android.app.Activity;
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
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SettingsContent extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int DIALOG_ALERT = 10;

    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    int listitem;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    int TIME_DIALOG_ID = 1;
    /**
     * Java package of this class; serviceCheck appends "." plus partP, partR and partO to it to
     * name the companion package it looks for.
     */
    String packageName = SettingsContent.class.getPackage().getName();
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
     * Walks preferences depth-first: a CustomCategory is entered child by child, anything else has
     * its summary refreshed. Only CustomCategory is recursed into, so a nested group of any other
     * type goes to updatePrefSummary whole and is left unchanged.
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
     * Copies a ListPreference's selected entry label into its summary; other types, and a null
     * from a failed findPreference, fail the instanceof test and are left alone. If the stored
     * value matches no entry, getEntry gives null and the summary is cleared.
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
        // Must come before every findPreference and getPreferenceScreen call below, since they all
        // read the hierarchy inflated here.
        addPreferencesFromResource(R.xml.settings_content);
        mContext = this;
        myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = myPreference.edit();
        listitem = myPreference.getInt("seekListItems", 8);

        // Visits only the screen's top-level entries; deeper ones are reached by initSummary
        // through CustomCategory children.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            if (getPreferenceScreen().getPreference(i) != null) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater lInflater = getLayoutInflater();
            View customView = lInflater.inflate(R.layout.preview_layout, null);
            TextView previewTitle = (TextView) customView.findViewById(R.id.title);
            ImageView preview = (ImageView) customView.findViewById(R.id.preview);
            previewTitle.setText(R.string.pref_heads_content);

            // Scales the preview between full size and 90% on both axes around an absolute pivot
            // 30dp right and 30dp down from its top-left corner, converted to pixels; at a density
            // of 2.0 that pivot is (60, 60) px.
            ScaleAnimation scale = new ScaleAnimation(1, 0.9f, 1, 0.9f, (int) TypedValue.applyDimension
                    (TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                            .getDisplayMetrics()), (int) TypedValue.applyDimension
                    (TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            // INFINITE repeats in REVERSE mode make each 1800 ms leg alternate between shrinking
            // and growing, so one full pulse takes 3600 ms.
            scale.setRepeatCount(ScaleAnimation.INFINITE);
            scale.setRepeatMode(Animation.REVERSE);
            scale.setDuration(1800);
            preview.startAnimation(scale);
            // Tapping the preview passes this activity's context to Helper.postNotification.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.postNotification(mContext);
                }
            });

            // The custom view wraps its width, fills the bar's height and sits at the left edge.
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar
                    .LayoutParams.MATCH_PARENT, Gravity.LEFT);
            actionBar.setCustomView(customView, layout);
            // Before Lollipop the bar gets the colMain_1 background and a transparent icon; from
            // Lollipop on it is left as the theme draws it.
            if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(mContext);
        // Runs here before the expert-mode removals, and onResume runs it again after they are
        // done, so disableP may meet either state of the screen.
        serviceCheck();

        // Outside expert mode, three entries are taken out of the "tex" category; this needs "tex"
        // to be a CustomCategory, otherwise the cast throws.
        if (!myPreference.getBoolean("isExpertMode", false)) {
            CustomCategory mCustomCategory = (CustomCategory) this.findPreference("tex");

            Preference mPreference = findPreference("seekMaxLength");
            mCustomCategory.removePreference(mPreference);

            mPreference = findPreference("prefNotifSeparate");
            mCustomCategory.removePreference(mPreference);

            mPreference = findPreference("prefNotifOrder");
            mCustomCategory.removePreference(mPreference);
        }


        getListView().setDivider(getResources().getDrawable(R.drawable.divider_pref));

        // Default for the "prefSamCont" multi-select is a HashSet of "1", "2" and "4", which keeps
        // no order; the cast requires that key to be a MultiSelectListPreference.
        String[] split2 = {"1", "2", "4"};
        Set<String> set2 = new HashSet<String>(Arrays.asList(split2));
        ((MultiSelectListPreference) this.findPreference("prefSamCont")).setDefaultValue(set2);

    }

    /**
     * Disables the three pro-only entries and gives them the pro_item_bl icon. Every lookup is
     * null-checked because outside expert mode onCreate has already removed "prefNotifOrder" and
     * "seekMaxLength".
     */
    public void disableP() {
        if (findPreference("prefNotifPrivacy") != null)
            findPreference("prefNotifPrivacy").setEnabled(false);
        if (findPreference("prefNotifPrivacy") != null)
            findPreference("prefNotifPrivacy").setIcon(R.drawable.pro_item_bl);
        if (findPreference("prefNotifOrder") != null)
            findPreference("prefNotifOrder").setEnabled(false);
        if (findPreference("prefNotifOrder") != null)
            findPreference("prefNotifOrder").setIcon(R.drawable.pro_item_bl);
        if (findPreference("seekMaxLength") != null)
            findPreference("seekMaxLength").setEnabled(false);
        if (findPreference("seekMaxLength") != null)
            findPreference("seekMaxLength").setIcon(R.drawable.pro_item_bl);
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
     * Keeps the service instance taken from FloatifyService's LocalBinder once connected;
     * mBoundService is null before the first connection and again after a disconnect.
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
     * BIND_AUTO_CREATE creates FloatifyService if it is not already running; mIsBound is set at
     * once so that doUnbindService will unbind.
     */
    void doBindService() {
        mContext.bindService(new Intent(mContext, FloatifyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only after doBindService has run, and resets the flag so that a second call does
     * nothing.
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
            default:
                break;
        }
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
     * Not cancelable, so back or a tap outside won't close it; only the pro button (Helper.goPro)
     * or the OK button dismisses it.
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
        // Pairs with the registration in onResume, so summaries are refreshed by the listener only
        // while the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Repeats the pro check whenever the screen comes back, so a companion package installed
        // or removed in the meantime is picked up.
        serviceCheck();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefQuietv")) {
        } else if (key.equals("prefSamCont")) {
        }
        updatePrefSummary(findPreference(key));
    }

    // Marks the pro flag when the "<package>.pro" companion package is not installed
    public void serviceCheck() {
        // The companion lookup and write happen only while the activity is not finishing; the cast
        // holds because onCreate sets mContext to this.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            if (!isGestureActive(packageName + "." + partP + partR + partO)) {
                // Key "100" is set to true and committed synchronously when "<package>.pro" is not
                // found; when it is found nothing is written and any earlier value stays.
                editor.putBoolean(String.valueOf(100), true);
                editor.commit();
            }
        }
        // disableP runs only when "100" is stored as false; an absent key reads as true and
        // disables nothing.
        if (!myPreference.getBoolean(String.valueOf(100), true)) {
            disableP();
        }
    }
}
