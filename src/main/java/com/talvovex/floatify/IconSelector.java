/*
 * Lets the user pick an icon pack from installed launcher theme apps or this app's own default
 * icons, and saves the chosen package name under "prefIconPack" in the default shared preferences.
 * onCreate starts a background thread that queries the package manager by theme actions and then
 * by theme categories, sorts the matches by display name, puts this app's own entry first and
 * builds one row map per entry. It then posts to the main thread to install the adapter together
 * with the list that clicks index into. setViewValue draws each row's icon, and a click saves the
 * package, returns RESULT_OK and finishes.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IconSelector extends ListActivity implements MenuItem.OnMenuItemClickListener, SimpleAdapter.ViewBinder {
	/**
	 * Keys pair with itemViewIds by index: TITLE fills R.id.title and RESOLVE_INFO goes to
	 * R.id.icon.
	 */
	private static final String[] itemKeys = new String[] { "TITLE", "RESOLVE_INFO" };
	private static final int[] itemViewIds = new int[] { R.id.title, R.id.icon };
	private static Intent queryIntent;
	private List<ResolveInfo> resolvedApps;
	private SimpleAdapter adapter;
	private int position = 0;
	public static final String[] themeActions = 
		new String[] { "org.adw.launcher.THEMES"
					 , "com.gau.go.launcherex.theme"
					 };
	public static final String[] themeCategories = 
		new String[] { "com.fede.launcher.THEME_ICONPACK"
					 , "com.anddoes.launcher.THEME"
					 , "com.teslacoilsw.launcher.THEME" };
	private Handler handler = new Handler();	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exclude_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(IconSelector.this);
		editor = prefs.edit();		
		// create a list of themes
		loadIconPacks();
	}

	private void loadIconPacks() {
		// get available icon packs in the background
		new Thread("refresh") {
			@Override
			public void run() {
				// Locks on the activity so refresh threads started on the same instance build
				// their lists one at a time.
				synchronized (IconSelector.this) {
					final ArrayList<ResolveInfo> resolved = new ArrayList<ResolveInfo>();
					final ArrayList<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
					// collect available icon packs
					collectThemeActivities(resolved);
					Collections.sort(resolved,
							new ResolveInfo.DisplayNameComparator(
									getPackageManager()));

					//Add default icons
					final PackageManager pm = IconSelector.this.getPackageManager();
					Intent appInfo = new Intent();
					appInfo.setComponent(new ComponentName(IconSelector.this, SettingsHome.class));
					ResolveInfo defaultIcons = pm.resolveActivity(appInfo, 0);
					// Inserted after sorting so the default icons entry stays at the top of the
					// list.
					resolved.add(0, defaultIcons);					
					buildItems(items, resolved);
					applyAdapter(items, resolved);
					}
				}
		}.start();
	}

	private void applyAdapter(final ArrayList<Map<String, ?>> items,
			final ArrayList<ResolveInfo> resolved) {
		// Adapter and resolvedApps are set in one runnable on the main thread, where views must be
		// changed, so clicks see the list that backs the rows.
		handler.post(new Runnable() {
			public void run() {
				adapter = createAdapter(items);
				resolvedApps = resolved;
				setListAdapter(adapter);
			}
		});
	}

	private void collectThemeActivities(List<ResolveInfo> resolved) {
		final PackageManager pm = getPackageManager();
		resolved.clear();
		// labels already added, used to skip duplicates
		final List<String> addedPkgs = new ArrayList<String>();
		// get action themes
		queryIntent = new Intent();
		for (final String action : themeActions) {
			// setAction replaces the previous action, so one intent is reused for each query.
			queryIntent.setAction(action);
			final List<ResolveInfo> rList = pm.queryIntentActivities(
					queryIntent, 0);
			for (final ResolveInfo r : rList) {
				if (!addedPkgs.contains(getAppLabel(r))) {
					addedPkgs.add(getAppLabel(r));
					resolved.add(r);
				}				
			}
		}
		// get category themes
		queryIntent = new Intent(Intent.ACTION_MAIN);
		for (final String category : themeCategories) {
			// Only one category is on the intent at a time; removing it afterwards stops the next
			// query from requiring both categories.
			queryIntent.addCategory(category);
			final List<ResolveInfo> rList = pm.queryIntentActivities(
					queryIntent, 0);
			for (final ResolveInfo r : rList) {
				if (!addedPkgs.contains(getAppLabel(r))) {
					addedPkgs.add(getAppLabel(r));
					resolved.add(r);
				}
			}
			queryIntent.removeCategory(category);
		}
	}

	private SimpleAdapter createAdapter(List<Map<String, ?>> items) {
		final SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.app_list_item, itemKeys, itemViewIds);
		adapter.setViewBinder(this);
		return adapter;
	}

	private void buildItems(List<Map<String, ?>> items,
			List<ResolveInfo> resolved) {
		items.clear();
		final int size = resolved.size();
		for (int i = 0; i < size; i++) {
			final ResolveInfo info = resolved.get(i);
			if (info == null)
				continue;
			final Map<String, Object> item = new 	
							TreeMap<String, Object>();
			// This app's own entry gets a fixed title instead of its label.
			if (info.activityInfo.packageName.equals("com.talvovex.floatify"))
				item.put("TITLE","Default icons");	
			else
				item.put("TITLE", getAppLabel(info));
			// The whole ResolveInfo is stored so setViewValue can load its icon.
			item.put("RESOLVE_INFO", info);						
			items.add(item);
		}
	}

	private String getAppLabel(final ResolveInfo info) {
		CharSequence label = info.loadLabel(getPackageManager());
		// Falls back to the activity class name when no label loads.
		if (label == null)
			label = info.activityInfo.name;
		return label != null ? label.toString() : null;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// Ignores positions past the loaded list.
		if (position >= resolvedApps.size())
			return;
		final ResolveInfo info = resolvedApps.get(position);
		String pkgName = info.activityInfo.packageName;
        editor.putString("prefIconPack",pkgName);
        // commit writes synchronously, so the choice is stored before finish.
        editor.commit();	
		Toast.makeText(this, "Applying icon pack...", Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK, null);
        finish();				
	}
	
	@Override
	public boolean setViewValue(View view, Object data,
			String textRepresentation) {
		// Only the icon view is handled here; returning false for the title lets SimpleAdapter
		// bind it as text.
		switch (view.getId()) {
		case R.id.icon:
			final ResolveInfo info = (ResolveInfo) data;
			final PackageManager pm = getPackageManager();
			final Drawable icon = info.loadIcon(pm);
			if (icon != null)
				((ImageView) view).setImageDrawable(icon);
			// Returns true even when no icon loads, leaving the view's current image in place.
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// Returning false leaves the menu click unconsumed.
		return false;
	}	
}
