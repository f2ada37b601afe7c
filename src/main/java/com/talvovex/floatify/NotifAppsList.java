/*
 * Activity listing apps as checkable rows so the user can choose which ones are excluded, where an
 * unchecked row means an excluded package. The preference key named by the incoming TITLE extra
 * stores those package names joined by '|'. refreshApps fills four parallel lists (package names,
 * labels, icons, custom-setting labels) that share indexes with the adapter. restore then checks
 * every row not in the stored list, and save writes the unchecked rows back whenever mSaved shows
 * unsaved changes. Tapping a row opens per-app settings, and onResume refreshes that row's custom
 * label on return.
 */
package com.talvovex.floatify;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotifAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    public static final String EXCLUDE_LIST = "exclude_list";
    private static final int MENU_DELETE = 0;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    final Handler handler = new Handler();
    int limit;
    Context mContext;
    /**
     * exType is the preference key for the exclusion string, taken from the intent's TITLE extra.
     */
    String exType, appsFav2, appsExcl;
    int listitem;
    Boolean items;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    String soundPkg = null;
    /**
     * The sentinel 9999999 means no row has been clicked yet. Otherwise it holds the last clicked
     * position, which onResume uses to refresh that row.
     */
    int currPos = 9999999;
    AlertDialog progress;
    /**
     * True when the list's check state matches what is stored. Any toggle clears it, and save or
     * restore sets it. It starts true, so leaving before the rows are loaded stores nothing.
     */
    private boolean mSaved = true;
    private AppsAdapter mAppsAdapter;
    private ArrayList<ComponentName> appsExclude = null;
    /**
     * packageName, appLabel, iconItems and appCustom are parallel: index i in each describes the
     * adapter item at position i, so they must be rebuilt together.
     */
    private ArrayList<String> packageName = null;
    private ArrayList<String> appLabel = null;
    private ArrayList<Drawable> iconItems = null;
    private ArrayList<String> appCustom = null;
    private PackageManager mPackageManager;
    /**
     * Read from prefNotifSystem. When true, all installed applications are listed instead of only
     * launcher activities.
     */
    private Boolean isSystem = false;

    @Override
    protected void onCreate(Bundle icicle) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        setTitle(getString(R.string.pref_misc_blacklist_select));
        setContentView(R.layout.exclude_list);
        items = true;

        // Before API 21 the action bar is tinted and its icon hidden by hand.
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new
                    ColorDrawable(getResources().
                    getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        myPreference = PreferenceManager.getDefaultSharedPreferences(NotifAppsList.this);
        editor = myPreference.edit();

        exType = getIntent().getStringExtra("android.intent.extra.TITLE");

        mPackageManager = getPackageManager();
        mAppsAdapter = new AppsAdapter(NotifAppsList.this, R.layout.notify_list_item);
        mAppsAdapter.setNotifyOnChange(true);
        setListAdapter(mAppsAdapter);
        isSystem = myPreference.getBoolean("prefNotifSystem", false);
        if (isSystem) {
            // This blocking dialog is dismissed by the UI-thread part of refreshApps once the rows
            // are filled, or by onPause or onBackPressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("Loading apps:");
            builder.setMessage("Please wait while loading...");
            builder.setCancelable(false);
            progress = builder.create();
            progress.show();

            // loading all installed apps can be slow, so do it off the UI thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Only the package query and sort run on this thread. refreshApps posts the
                    // list building back to the UI thread.
                    refreshApps();
                    return null;
                }


                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            }.execute(null, null, null);
        } else {
            // Without the system option the query runs on the UI thread and no progress dialog is
            // created, so progress stays null.
            refreshApps();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_DELETE, 0, getString(R.string.pref_misc_blacklist_remove))
                .setOnMenuItemClickListener(this)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DELETE:

                int count = getListView().getCheckedItemCount();
                // if nothing is checked, check all, if something is checked, remove checks.
                items = count == 0;
                if (items) {
                    all();
                } else {
                    delete();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = super.onMenuItemSelected(featureId, item);

        switch (item.getItemId()) {
            // Home finishes without calling save directly. onPause then saves if mSaved is false.
            case (android.R.id.home):
                finish();
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Checking every row means excluding nothing. mSaved is cleared so onPause or back will store
     * the change.
     */
    private void all() {

        for (int i = 0; i < getListView().getCount(); i++)
            getListView().setItemChecked(i, true);
        mSaved = false;
    }

    /**
     * Unchecking every row marks every listed package as excluded once saved.
     */
    private void delete() {

        for (int i = 0; i < getListView().getCount(); i++)
            getListView().setItemChecked(i, false);
        mSaved = false;
    }

    /**
     * Builds the four parallel lists from scratch, then replaces the adapter contents and
     * reapplies the stored check state. The query and sort run on the calling thread. Filling the
     * lists and touching the adapter always happen inside runOnUiThread, since views may only be
     * changed there. Any exception during the query is reported with a toast posted through
     * handler.
     */
    private void refreshApps() {
        appLabel = new ArrayList<String>();
        appCustom = new ArrayList<String>();
        packageName = new ArrayList<String>();
        iconItems = new ArrayList<Drawable>();

        try {
            if (isSystem) {
                // Returns ApplicationInfo entries, which are then sorted by display label so the
                // rows appear alphabetically.
                List apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(mPackageManager));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String appEntry = getResources().getString(R.string.default_sound);
                        String appCustomized = getResources().getString(R.string.pref_app_custom);
                        for (Object app : apps) {

                            // Each row's second line shows pref_app_custom when a
                            // '<package>_custom' flag is set, and default_sound otherwise.
                            if (Boolean.valueOf(myPreference.getBoolean(((ApplicationInfo) app).packageName + "_custom", false))) {
                                appCustom.add(appCustomized);
                            } else {
                                appCustom.add(appEntry);
                            }

                            appLabel.add(((ApplicationInfo) app).loadLabel(mPackageManager).toString());
                            packageName.add(((ApplicationInfo) app).packageName);
                            iconItems.add(((ApplicationInfo) app).loadIcon(mPackageManager));
                            Drawable icon = ((ApplicationInfo) app).loadIcon(mPackageManager);
                        }
                        // clear and addAll refresh the list because notifyOnChange is on. restore
                        // must come after them so the checks apply to the new rows.
                        mAppsAdapter.clear();
                        mAppsAdapter.addAll(packageName);
                        restore();
                        // progress is created only in the system branch, which is the only path
                        // that dismisses it here.
                        progress.dismiss();
                        showHint();

                    }
                });
            } else {

                // Gets all launcher apps from Package manager
                final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // An app with several launcher activities appears once per activity, so the same
                // package can fill several rows.
                final List apps = mPackageManager.queryIntentActivities(intent, 0);
                Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mPackageManager));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String appEntry = getResources().getString(R.string.default_sound);
                        String appCustomized = getResources().getString(R.string.pref_app_custom);
                        for (Object appp : apps) {

                            if (Boolean.valueOf(myPreference.getBoolean(((ResolveInfo) appp).activityInfo.packageName + "_custom", false))) {
                                appCustom.add(appCustomized);
                            } else {
                                appCustom.add(appEntry);
                            }
                            appLabel.add(((ResolveInfo) appp).loadLabel(mPackageManager).toString());
                            packageName.add(((ResolveInfo) appp).activityInfo.packageName);
                            iconItems.add(((ResolveInfo) appp).loadIcon(mPackageManager));
                        }
                        mAppsAdapter.clear();
                        mAppsAdapter.addAll(packageName);
                        restore();

                        Boolean showCards2 = myPreference.getBoolean("notifInfo2", false);
                        showHint();
                    }
                });
            }
        } catch (Exception e) {
            // The toast is posted through handler because this code may run on the AsyncTask
            // background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Android crashed, too many apps installed?", Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progress != null) {
            progress.dismiss();
        }
        // Stores pending toggles whenever the activity leaves the foreground, including when
        // SettingsApps is opened.
        if (!mSaved) {
            save();
        }
    }

    @Override
    public void onBackPressed() {
        save();
        if (progress != null) {
            progress.dismiss();
        }

        // Returns result code 1 with an empty intent to the caller.
        setResult(1, new Intent());
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from SettingsApps, re-reads the '<package>_custom' flag for the clicked
        // row and swaps in the matching label.
        if (currPos != 9999999) {
            String appEntry = getResources().getString(R.string.default_sound);
            String appCustomized = getResources().getString(R.string.pref_app_custom);

            if (Boolean.valueOf(myPreference.getBoolean(packageName.get(currPos) + "_custom", false))) {
                appEntry = appCustomized;
            }
            // Removing and then adding at the same index replaces the entry in place, keeping the
            // parallel lists aligned.
            appCustom.remove(currPos);
            appCustom.add(currPos, appEntry);
            mAppsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Splits the stored string on '|', which is escaped because split takes a regex, and checks
     * every row whose package is not in the result. When nothing is stored the default 'none' is
     * used, so every row starts checked. For example, a stored 'a|b' leaves the rows for a and b
     * unchecked and checks the rest.
     */
    private void restore() {
        List<String> excl = new ArrayList<String>();
        String[] ex = myPreference.getString(exType, "none")
                .split("\\|");
        for (String string : ex) {
            excl.add(string);
        }
        int count = ((ArrayAdapter<?>) getListAdapter()).getCount();
        for (int i = 0; i < count; i++) {
            if (!excl.contains((String) getListAdapter().getItem(i))) {
                getListView().setItemChecked(i, true);
            }
        }
        // The loaded state equals what is stored, so nothing needs writing until the user changes
        // something.
        mSaved = true;
    }

    /**
     * Joins the package names of unchecked rows with '|' and commits them under exType, so if
     * every row is checked the stored string is empty. If one package has several unchecked rows,
     * its name is added once per row.
     */
    private void save() {
        if (mSaved) {
            return;
        }

        StringBuilder excludeApps = new StringBuilder("");
        int count = getListView().getCount();
        for (int i = 0; i < count; i++) {

            if (!getListView().isItemChecked(i)) {

                String appName = (String) getListView().getItemAtPosition(i);
                if (excludeApps.length() > 0) {
                    excludeApps.append("|");
                }
                excludeApps.append(appName);

            }
        }
        editor.putString(exType, excludeApps.toString());
        // commit writes synchronously, so the value is stored before the activity finishes.
        editor.commit();
        mSaved = true;
    }

    /**
     * Offers an upgrade through OkOnClickListener, or a plain dismiss.
     */
    private void showDlg() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.d_info));
        dialog.setMessage(getString(R.string.pro));
        dialog.setPositiveButton(getString(R.string.d_pro),
                new OkOnClickListener());
        dialog.setNegativeButton(android.R.string.ok,
                new CancelOnClickListener());
        dialog.create().show();
    }

    /**
     * Explains how to use the rows. showHint shows it the first time only.
     */
    private void showDlgInfo() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.d_info));
        dialog.setMessage(getString(R.string.pref_apps_tap));
        dialog.setNegativeButton(android.R.string.ok,
                new CancelOnClickListener());
        dialog.create().show();
    }

    final class OkOnClickListener implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Helper.goPro(NotifAppsList.this);
            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Class used to populate the listview
     */
    private class AppsAdapter extends ArrayAdapter<String> {
        private final LayoutInflater mInfaltor;

        public AppsAdapter(Context context, int rid) {
            super(context, rid);
            mInfaltor = LayoutInflater.from(context);
            // Stores the context in the activity's mContext field, which the row click handlers
            // use to start SettingsApps and to show toasts.
            mContext = context;
        }

        /**
         * The position is used as the item id, so ids stay stable only while the list contents
         * don't change.
         */
        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final CharSequence appInfo = getItem(position);
            View listItem = convertView;

            // Recycled row views are reused, and every view and listener is rebound below, so
            // nothing stale carries over.
            if (listItem == null)
                listItem = mInfaltor.inflate(R.layout.notify_list_item, parent, false);
            final View item = listItem;
            final ImageView icon = (ImageView) listItem.findViewById(R.id.icon);
            final TextView appNtitle = (TextView) listItem.findViewById(R.id.title);
            final TextView appNSound = (TextView) listItem.findViewById(R.id.sound);
            final ImageView trans = (ImageView) listItem.findViewById(R.id.trans);

            // Row data comes from the parallel lists by position, so each list needs at least as
            // many entries as the adapter.
            icon.setImageDrawable(iconItems.get(position));
            appNtitle.setText(appLabel.get(position).toString());
            appNSound.setText(appCustom.get(position).toString());
            listItem.setTag(packageName.get(position).toString());


            trans.setClickable(true);
            // The trans image toggles exclusion by flipping every row with this row's package, so
            // duplicate launcher rows for one app stay in step.
            trans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row view itself is cast to Checkable, so the row layout's root must
                    // implement it.
                    Boolean chk = ((Checkable) item).isChecked();
                    currPos = position;
                    if (chk) {
                        int count = packageName.size();
                        String comparer = packageName.get(position);
                        for (int i = 0; i < count; i++) {
                            if (comparer.equals(packageName.get(i))) {
                                getListView().setItemChecked(i, false);
                            }
                        }
                    } else {
                        int count = packageName.size();
                        String comparer = packageName.get(position);
                        for (int i = 0; i < count; i++) {
                            if (comparer.equals(packageName.get(i))) {
                                getListView().setItemChecked(i, true);
                            }
                        }
                    }
                    mSaved = false;
                }
            });
            // Tapping the row body opens SettingsApps for this package with request code 10.
            // currPos lets onResume update the row afterwards.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currPos = position;
                    Intent in = new Intent(mContext, SettingsApps.class);
                    in.putExtra("android.intent.extra.TITLE", packageName.get(position).toString());
                    in.putExtra("android.intent.extra.TEXT", appLabel.get(position).toString());
                    startActivityForResult(in, 10);
                }
            });
            // A long press only shows the package name.
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    currPos = position;
                    Toast.makeText(mContext, packageName.get(position).toString(), Toast.LENGTH_SHORT).show();
                    return true;
                }

                private void startActivityforResult(Intent in, int i) {
                }
            });

            return listItem;
        }
    }

    /**
     * Shows the usage dialog only while notifInfo3 is unset, then sets it so the dialog does not
     * appear again.
     */
    public void showHint() {
        Boolean hint3 = myPreference.getBoolean("notifInfo3", false);
        if (!hint3) {
            showDlgInfo();
            editor.putBoolean("notifInfo3", true);
            editor.commit();
        }
    }
}
