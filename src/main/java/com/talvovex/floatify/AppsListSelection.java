/*
 * Shows a list of the activities that answer the launcher intent, sorted by their labels, each row
 * with its label and icon. Picking a row writes that app's package name into the default
 * preferences, under the key that the caller passed as the EXTRA_TITLE extra. It then returns
 * RESULT_OK to the caller.
 */
package com.talvovex.floatify;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** Lists the launcher apps; a tap stores that app's package under the key given as EXTRA_TITLE. */
public class AppsListSelection extends ListActivity {

    /**
     * The same list object backs the adapter and the click handler, so a list position maps
     * directly to its ResolveInfo.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exclude_list);
        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        apps = pm.queryIntentActivities(launcher, 0);
        // The list is sorted in place before the adapter is made, so the rows and the lookup in
        // onListItemClick share one order.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        setListAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.app_list_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is; its title and icon are overwritten below.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.app_list_item, parent, false);
                ResolveInfo app = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(app.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.loadIcon(pm));
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // commit writes the preference synchronously, so the package is already stored when the
        // caller gets RESULT_OK.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getIntent().getStringExtra(Intent.EXTRA_TITLE), apps.get(position).activityInfo.packageName)
                .commit();
        setResult(RESULT_OK);
        finish();
    }
}
