/*
 * Lists the launcher activities returned by the package manager as checkable rows. The checked
 * ones are stored in the default shared preferences, under the key given as the intent's title
 * extra, as "|"-joined flattened component names. onCreate queries and sorts the activities and
 * fills label, package and icon lists in the same order as the adapter; restoreSelection then
 * checks the rows named in the stored string. Row clicks, the menu toggle and selectAll change the
 * list view's check states and clear selectionSaved, and saveSelection writes only while that flag
 * is false. Without the boolean preference under key "100", clicks can check at most maxItems rows
 * and select-all shows a limit dialog. Every pause saves, sets result code 1 and finishes.
 */
package com.talvovex.floatify;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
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

public class ExcludeAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    private PackageManager packageManager = null;
    private AppListAdapter adapter = null;
    private ArrayList<ComponentName> components = null;
    /**
     * labels, packageNames and icons run in parallel with the adapter: index i in each describes
     * adapter item i, and loadInstalledApps fills them before the adapter.
     */
    private ArrayList<String> packageNames = null;
    private ArrayList<String> labels = null;
    private ArrayList<Drawable> icons = null;
    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Preference key that the selection is read from and written to.
     */
    String title;
    /**
     * Most rows a click may leave checked while the "100" preference is false; set to 2 in
     * onCreate.
     */
    int maxItems;
    /**
     * False while the on-screen check states differ from what is stored.
     */
    private boolean selectionSaved = true;
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    Boolean noneChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, hence before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_misc_blacklist_select));

        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        Intent intent = getIntent();
        title = intent.getStringExtra(Intent.EXTRA_TITLE);

        maxItems = 2;

        if (sdkVersion<=Build.VERSION_CODES.KITKAT_WATCH) {
            if ((getActionBar() != null)) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }
        }

        packageManager = getPackageManager();
        adapter = new AppListAdapter(this, R.layout.exclude_list_item);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);
        loadInstalledApps();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves and finishes on every pause, so leaving the screen in any way ends it with result
        // 1.
        saveSelection();
        setResult(1, new Intent());
        finish();
    }

    /**
     * getCheckedItemPositions can also hold positions whose value is false, hence the valueAt
     * test. Each checked row becomes package/class through flattenToString, joined by "|": two
     * checked rows give "p1/c1|p2/c2". With none checked, "" is stored, which differs from a
     * missing key.
     */
    private void saveSelection() {
        if (!selectionSaved) {
            StringBuilder appList = new StringBuilder("");

            SparseBooleanArray checked = this.getListView().getCheckedItemPositions();

            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    ResolveInfo ri = (ResolveInfo) this.getListView().getItemAtPosition(checked.keyAt(i));
                    if (appList.length() > 0) appList.append("|");
                    appList.append(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name).flattenToString());
                }
            }

            prefsEditor.putString(title, appList.toString());
            prefsEditor.commit();

            selectionSaved = true;
        }

    }

    /**
     * There are three cases. If nothing is stored under the key "appsExcludeLock", the rows of
     * four fixed packages are pre-checked and marked unsaved, so that onPause stores them. If
     * nothing is stored under another key, every row stays unchecked. Otherwise each row whose
     * package and activity appear in the stored names is checked. This walks the adapter's items,
     * so it has to run after they are added.
     */
    private void restoreSelection() {
        List<ComponentName> checkedItems = new ArrayList<>();
        String delims1 = "\\|";

        String allApps = prefs.getString(title, "none");

        if (allApps.equals("none") && title.equals("appsExcludeLock")) {
            Log.i("ExcludeAppsList", "appsExcludeLock");

            for (int i = 0; i < this.getListAdapter().getCount(); i++) {
                ResolveInfo ri = (ResolveInfo) this.getListAdapter().getItem(i);

                if ("com.sec.android.app.camera".equals(ri.activityInfo.packageName)) {
                    getListView().setItemChecked(i, true);

                } else if ("com.sec.android.app.clockpackage".equals(ri.activityInfo.packageName)) {
                    getListView().setItemChecked(i, true);

                } else if ("com.sec.android.gallery3d".equals(ri.activityInfo.packageName)) {
                    getListView().setItemChecked(i, true);

                } else if ("com.android.calendar".equals(ri.activityInfo.packageName)) {
                    getListView().setItemChecked(i, true);

                }

            }

            selectionSaved = false;

        } else
            if (allApps.equals("none")) {
                return;
            } else {
                // The "|" is escaped as split takes a regex. A stored "" gives one empty part,
                // which matches no row.
                String allAppsSplit[] = allApps.split(delims1);
                for( String app : allAppsSplit ) {
                    checkedItems.add(ComponentName.unflattenFromString(app));
                }

                for (int i = 0; i < this.getListAdapter().getCount(); i++) {

                    ResolveInfo ri = (ResolveInfo) this.getListAdapter().getItem(i);
                    // Matching uses both package and activity class, so two launcher activities of
                    // one app are stored and restored separately.
                    ComponentName c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);

                    if (checkedItems.contains(c)) {
                        this.getListView().setItemChecked(i, true);
                    }
                }
                // the restored selection matches what is stored, nothing to save yet
                selectionSaved = true;
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 0 is the case handled in onMenuItemClick.
        menu.add(Menu.NONE, 0, 0, this.getString(R.string.pref_misc_blacklist_remove))
                .setOnMenuItemClickListener(this)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case 0:

                // Acts as a toggle: with nothing checked, everything is selected; otherwise
                // everything is cleared.
                noneChecked = this.getListView().getCheckedItemCount() == 0;

                if (noneChecked) {
                    selectAll();
                } else {
                    clearSelection();
                }
                break;
            // Other ids are left to the framework by returning false.
            default:
                result = false;

        }

        return result;
    }

    /**
     * Marks the selection unsaved, so that the empty state is written as "" on pause.
     */
    private void clearSelection() {
        for (int i = 0; i < this.getListView().getCount(); i++) {
            this.getListView().setItemChecked(i, false);
        }

        selectionSaved = false;
    }

    private void selectAll() {

        // Without the "100" preference, select-all is refused with the limit dialog and no check
        // state changes.
        if (!prefs.getBoolean(String.valueOf(100), false)) {
            this.showLimitDialog();
        } else {
            for (int i = 0; i < this.getListView().getCount(); i++) {
                this.getListView().setItemChecked(i, true);
            }

            selectionSaved = false;
        }
    }

    final class ProButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProUpgrade.openProStorePage(ExcludeAppsList.this);
            dialog.dismiss();
        }
    }

    final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * A prompt that can't be cancelled: the positive button calls ProUpgrade.openProStorePage with
     * this activity, and OK only dismisses.
     */
    private void showLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.max_items_ex));
        ExcludeAppsList.ProButtonListener proButtonListener = new ExcludeAppsList.ProButtonListener();
        builder.setPositiveButton(getString(R.string.d_pro), proButtonListener);
        builder.setNegativeButton(android.R.string.ok, new ExcludeAppsList.DismissListener());
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER matches launcher entry points, sorted here by display
     * label. Called from onCreate on the UI thread, where runOnUiThread runs the Runnable at once.
     * The parallel lists are filled before addAll because addAll notifies the list and getView
     * reads them by position. restoreSelection comes last, as it needs the adapter's items.
     */
    private void loadInstalledApps() {
        labels = new ArrayList<>();
        packageNames = new ArrayList<>();
        icons = new ArrayList<>();

        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

            runOnUiThread(new Runnable() {
                public void run() {
                    for (ResolveInfo app : apps) {
                        labels.add(app.loadLabel(packageManager).toString());
                        packageNames.add(app.activityInfo.packageName.toString());
                        icons.add(app.loadIcon(packageManager));
                    }

                    adapter.clear();
                    adapter.addAll(apps);
                    restoreSelection();

                }
            });
        } catch (Exception e) {
            // An exception from the query or the setup is reported with a long toast and a stack
            // trace instead of being thrown.
            Toast.makeText(getApplicationContext(), "Android crashed, too many apps installed?", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The action bar's up button finishes the screen, and the resulting onPause saves. Other
        // items keep the result from super.
        boolean result = super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
    private class AppListAdapter extends ArrayAdapter<ResolveInfo> {
        private final LayoutInflater inflater;

        public AppListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
            ExcludeAppsList.this.context = context;
        }


        /**
         * Ids are positions, and rows are never reordered in this list.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResolveInfo resolveInfo = getItem(position);

            final View row;
            if (convertView == null) {
                // only inflate the view if it's null
                row = inflater.inflate(R.layout.exclude_list_item, parent, false);
            } else {
                // to be used in the OnClickListener below
                row = convertView;
            }

            ImageView iconImg = (ImageView) row.findViewById(R.id.icon);
            TextView titleLbl = (TextView) row.findViewById(R.id.title);

            iconImg.setImageDrawable(icons.get(position));
            titleLbl.setText(labels.get(position).toString());
            // The row's tag holds its package name.
            row.setTag(packageNames.get(position).toString());

            // The row is cast to Checkable, so the root view of exclude_list_item has to implement
            // it.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int checkedNR;
                    // checkedNR is the count of checked rows this click would produce.
                    if (!Boolean.valueOf(((Checkable) row).isChecked())) {
                        checkedNR = getListView().getCheckedItemCount() + 1;
                    } else {
                        checkedNR = getListView().getCheckedItemCount() - 1;

                        // When unchecking, every row with the same package name is unchecked too,
                        // which covers apps that have several launcher activities.
                        int nrOfItems = packageNames.size();
                        String pack = packageNames.get(position);
                        for (int i = 0; i < nrOfItems; i++) {
                            if (pack.equals(packageNames.get(i))) {
                                getListView().setItemChecked(i, false);
                            }
                        }

                    }

                    String nr = String.valueOf(checkedNR);

                    // Example without the "100" preference: with 2 rows checked, clicking an
                    // unchecked row gives checkedNR 3 > maxItems 2, so the limit dialog appears
                    // and this row is not toggled. With the preference set, the limit is not
                    // applied.
                    if (!prefs.getBoolean(String.valueOf(100), false) && maxItems < checkedNR) {
                        showLimitDialog();
                    } else {
                        // Toggles through the list view, so that saveSelection finds the state in
                        // getCheckedItemPositions.
                        getListView().setItemChecked(position, !Boolean.valueOf(((Checkable) row).isChecked()));
                    }

                    selectionSaved = false;

                }
            });

            // A long press shows the package name. Returning true consumes the press, so the click
            // handler does not also run.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(context, packageNames.get(position).toString(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            return row;
        }

    }
}
