/*
 * Loads the icon pack named by the prefIconPack preference and answers which pack drawable
 * replaces a given activity's icon. reload() clears all state, reads the pack's appfilter XML
 * (from res/xml or from assets) into a map from component string to drawable name, and loads the
 * iconback, iconmask and iconupon images and the scale factor. packResources being non-null is the
 * one flag for an active pack. getIconResourceId and the getters read that state, so callers
 * should call reload() first. isPackAvailable is separate: it asks the package manager whether a
 * package exposes an activity for any theme action or category listed by IconSelector.
 */
package com.talvovex.floatify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.util.HashMap;

/**
 * The icon pack chosen under prefIconPack: its appfilter (res/xml or assets), iconback, iconmask,
 * iconupon and scale. With the app's own package, or a pack that is not installed, it is inactive.
 */
public class IconPackManager {

    private final Context context;
    private final PackageManager pm;
    /**
     * Keys are the component attribute strings exactly as written in appfilter, and values are
     * drawable names. A later item with the same component overwrites the earlier one.
     */
    private final HashMap<String, String> appFilter = new HashMap<String, String>();
    private Resources packResources;
    private String packName;
    /**
     * Each stays null when appfilter names no image for it, or when the named drawable cannot be
     * found or decoded.
     */
    private Drawable iconBack, iconMask, iconUpon;
    private float iconScale = 1f;

    public IconPackManager(Context context) {
        this.context = context;
        pm = context.getPackageManager();
    }

    /** Re-reads prefIconPack and loads that pack; any failure leaves it inactive. */
    public void reload() {
        // Resetting before the early return means choosing the app's own package drops any pack
        // loaded earlier, instead of keeping it.
        appFilter.clear();
        packResources = null;
        iconBack = iconMask = iconUpon = null;
        iconScale = 1f;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the app's own package, so an unset preference takes the inactive path on
        // the next line.
        packName = prefs.getString("prefIconPack", context.getPackageName());
        if (packName.equals(context.getPackageName())) return;
        try {
            Resources res = pm.getResourcesForApplication(packName);
            XmlPullParser parser;
            // getIdentifier returns 0 when the pack has no res/xml/appfilter. The pack's
            // assets/appfilter.xml is then tried, and if that is missing too, open throws and the
            // catch leaves the pack inactive.
            int id = res.getIdentifier("appfilter", "xml", packName);
            if (id != 0) {
                parser = res.getXml(id);
            } else {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(res.getAssets().open("appfilter.xml"), "utf-8");
            }
            String back = null, mask = null, upon = null;
            // Only start tags are acted on; text, end tags and unknown tags are skipped until
            // END_DOCUMENT.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if (tag.equals("item")) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    // An item lacking either attribute is ignored rather than stored with a null.
                    if (component != null && drawable != null) appFilter.put(component, drawable);
                } else if (tag.equals("iconback")) {
                    back = parser.getAttributeValue(null, "img1");
                } else if (tag.equals("iconmask")) {
                    mask = parser.getAttributeValue(null, "img1");
                } else if (tag.equals("iconupon")) {
                    upon = parser.getAttributeValue(null, "img1");
                } else if (tag.equals("scale")) {
                    // A scale tag without a factor gives parseFloat(null), which throws; the catch
                    // below then discards the whole pack, not just the scale.
                    iconScale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                }
            }
            // This must be set before the loadBitmap calls, because loadBitmap resolves names
            // through packResources.
            packResources = res;
            iconBack = loadBitmap(back);
            iconMask = loadBitmap(mask);
            iconUpon = loadBitmap(upon);
            // Only the upon layer is given bounds here, sized to IconCache's bitmap width and
            // height. iconBack and iconMask keep whatever bounds the drawable had.
            if (iconUpon != null) iconUpon.setBounds(0, 0, IconCache.sBitmapWidth, IconCache.sBitmapHeight);
        } catch (Exception e) {
            appFilter.clear();
            packResources = null;
            iconBack = iconMask = iconUpon = null;
            iconScale = 1f;
        }
    }

    private Drawable loadBitmap(String name) {
        if (name == null) return null;
        // Names are looked up as drawables in the pack's package; 0 means there is no such
        // resource.
        int id = packResources.getIdentifier(name, "drawable", packName);
        if (id == 0) return null;
        Bitmap bitmap = BitmapFactory.decodeResource(packResources, id);
        // decodeResource returns null for a resource it cannot decode as a bitmap, and that is
        // passed on as "no image".
        return bitmap == null ? null : new BitmapDrawable(packResources, bitmap);
    }

    public boolean isPackActive() {
        return packResources != null;
    }

    /** True for the app's own package and for an installed pack, found as IconSelector lists them. */
    public boolean isPackAvailable(String pkg) {
        if (pkg.equals(context.getPackageName())) return true;
        // Each theme action is checked first, then each launcher-style category, and the method
        // stops at the first match.
        for (String action : IconSelector.themeActions) {
            if (hasActivity(new Intent(action), pkg)) return true;
        }
        for (String category : IconSelector.themeCategories) {
            if (hasActivity(new Intent(Intent.ACTION_MAIN).addCategory(category), pkg)) return true;
        }
        return false;
    }

    private boolean hasActivity(Intent intent, String pkg) {
        // Lists every activity on the device that answers the intent, then filters by package.
        for (ResolveInfo r : pm.queryIntentActivities(intent, 0)) {
            if (r.activityInfo.packageName.equals(pkg)) return true;
        }
        return false;
    }

    /** The pack's drawable id for the activity, or 0. */
    public int getIconResourceId(ActivityInfo info) {
        if (!isPackActive()) return 0;
        // The key must match appfilter exactly. For packageName "com.a" and name "com.a.Main" it
        // is "ComponentInfo{com.a/com.a.Main}".
        String drawable = appFilter.get("ComponentInfo{" + info.packageName + "/" + info.name + "}");
        // A component that is mapped to a drawable name the pack lacks also gives 0.
        return drawable == null ? 0 : packResources.getIdentifier(drawable, "drawable", packName);
    }

    public Resources getPackResources() {
        return packResources;
    }

    public Drawable getIconBack() {
        return iconBack;
    }

    public Drawable getIconMask() {
        return iconMask;
    }

    public Drawable getIconUpon() {
        return iconUpon;
    }

    public float getIconScale() {
        return iconScale;
    }
}
