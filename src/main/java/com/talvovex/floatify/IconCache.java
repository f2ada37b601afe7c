package com.talvovex.floatify;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;

/** for getting launcher icons */
@SuppressWarnings("deprecation")
public class IconCache {
    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    /**
     * Shared by every composeIcon call. All use of it and of the size fields below happens under
     * synchronized (sCanvas).
     */
    private static final Canvas sCanvas = new Canvas();
    private static final Rect sBounds = new Rect();
    private static int sIconWidth;
    private static int sIconHeight;
    public static int sBitmapWidth;
    public static int sBitmapHeight;

    static {
        // Use filtering for scaled icon
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        // -1 marks the sizes as not yet loaded. composeIcon loads them on first use from
        // R.dimen.app_icon_size.
        sIconWidth = sIconHeight = -1;
        sBitmapWidth = sBitmapHeight = -1;
    }

    /**
     * The entry in the cache; this does not hold a handler to the Activity context. It is not thread safe.
     */
    private static class CacheEntry {
        public Bitmap icon;
        public String label;
    }

    /**
     * Returned whenever an intent cannot be resolved and no override icon is given.
     */
    private final Bitmap defaultIcon;
    private final Context context;
    private final PackageManager packageManager;
    private int iconDensity;

    /**
     * Keyed by the intent's component. Access is guarded by synchronizing on this map.
     */
    private final HashMap<ComponentName, CacheEntry> cache = new HashMap<ComponentName, CacheEntry>(
            INITIAL_ICON_CACHE_CAPACITY);

    /**
     * Passes an override icon to getCacheEntry. It is consumed only when a new entry is built, so
     * a component that is already cached keeps its earlier icon.
     */
    private Drawable pendingIcon;

    private IconPackManager iconPack;
    
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public IconCache(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.context = context;
        packageManager = context.getPackageManager();
        // Icons are fetched at the launcher's large-icon density rather than the display density.
        iconDensity = activityManager.getLauncherLargeIconDensity();
        defaultIcon = createDefaultBitmap();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();
		iconPack = new IconPackManager(context);
        // Runs at construction so a pack that is no longer available is not left selected.
        validateIconPack();
    }
    
    /**
     * Load the system default application icon.
     */
    public Drawable loadDefaultIcon() {
        return loadIconDrawable(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Fetch the icon associated with this resource. If the resource is not
     * found, then the defaultIcon is returned.
     * @param resources Resources to use to fetch the icon
     * @param iconId ID of the icon
     */
    public Drawable loadIconDrawable(Resources resources, int iconId) {
        Drawable icon = null;
        
        try {
            // Both a missing resource and a null result fall back to the system default icon.
            icon = resources.getDrawableForDensity(iconId, iconDensity);
        } catch (Resources.NotFoundException e) {
        }
        
        return (icon == null) ? loadDefaultIcon() : icon;
        
    }

    /**
     * Fetch the icon associated with this resource. If the resource is not
     * found, then the defaultIcon is returned.
     */
    public Drawable loadResolveIcon(ResolveInfo info) {
        return loadActivityIcon(info.activityInfo);
    }

    /**
     * Fetch the icon associated with this activity, preferring the active icon pack.
     * If the resource is not found, then the defaultIcon is returned.
     */
    public Drawable loadActivityIcon(ActivityInfo info) {
        Resources resources = null;
        PackageManager packageManager = this.packageManager;
        try {
            // Without the app's resources neither the pack nor the app icon is tried, and the
            // default icon is returned.
            resources = packageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (resources != null) {
            if (iconPack != null && iconPack.isPackActive()) {
                // An id of 0 means the pack has no icon for this activity.
                int iconId = iconPack.getIconResourceId(info);
                if (iconId != 0) {
                    return loadIconDrawable(iconPack.getPackResources(), iconId);
                }
            }
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return loadIconDrawable(resources, iconId);
            }
        }
        return loadDefaultIcon();
    }

    private Bitmap createDefaultBitmap() {
        Drawable icon = loadDefaultIcon();
        // Intrinsic sizes can be -1 for drawables without a fixed size, and createBitmap rejects
        // sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(canvas);
        // Detaches the bitmap so the temporary canvas no longer references it.
        canvas.setBitmap(null);
        return bitmap;
    }

    private void validateIconPack () {
        iconPack.reload();
        // The app's own package name is the default. It is written back whenever the stored pack
        // is not available.
        String iconsPack = prefs.getString("prefIconPack", "com.talvovex.floatify");
        if (!TextUtils.isEmpty(iconsPack)) {
            if (!iconPack.isPackAvailable(iconsPack)) {
                // commit writes synchronously, so later reads in this process see the reset value.
                prefsEditor.putString("prefIconPack", "com.talvovex.floatify");
                prefsEditor.commit();
            }
        }
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
        // Entries rebuilt after this use the pack state reloaded here.
        validateIconPack();
    }
    
    /**
     * Fetch the icon associated with this intent, or build one from the
     * supplied override icon when the intent cannot be resolved.
     * @param intent the intent to fetch the icon for
     * @param overrideIcon the icon to use instead of the activity's own icon, may be null
     * @return the icon bitmap, not to be modified
     */
    public Bitmap getIntentIconWithOverride(Intent intent, Drawable overrideIcon) {
        synchronized (cache) {
            Bitmap bitmap = null;
            
            // With no intent the result is composed on each call and never cached.
            if (intent == null) {
                if (overrideIcon == null) {
                    return defaultIcon;
                } else {
                    return composeIcon(overrideIcon, context,
                            iconPack.getIconBack(),
                            iconPack.getIconMask(),
                            iconPack.getIconUpon(),
                            iconPack.getIconScale()
                            );
                }
            }
            
            ResolveInfo resolveInfo = null;
            PackageManager pManager = this.packageManager;
            
            try {
                // A resolve that throws is treated the same as an unresolved intent.
                resolveInfo = pManager.resolveActivity(intent, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            ComponentName component = intent.getComponent();
            
            // Only intents with an explicit component are cached. Others fall through to the
            // override or the default icon.
            if (resolveInfo != null && component != null) {
                pendingIcon = overrideIcon;
                bitmap = getCacheEntry(component, resolveInfo, null).icon;
            } else {
                if (overrideIcon == null) {
                    return defaultIcon;
                } else {
                    return composeIcon(overrideIcon, context,
                            iconPack.getIconBack(),
                            iconPack.getIconMask(),
                            iconPack.getIconUpon(),
                            iconPack.getIconScale()
                            );
                }
            }
            
            return bitmap;
        }
        
    }
    
    /**
     * Fetch the icon associated with this intent, or the default icon if the
     * intent cannot be resolved.
     * @param intent the intent to fetch the icon for
     * @return the icon bitmap, not to be modified
     */
    public Bitmap getIntentIcon(Intent intent) {
        synchronized (cache) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
            ComponentName component = intent.getComponent();

            if (resolveInfo == null || component == null) {
                return defaultIcon;
            }
            
            // Clears any leftover override so a new entry is built from the activity's own icon.
            pendingIcon = null;

            CacheEntry entry = getCacheEntry(component, resolveInfo, null);
            return entry.icon;
        }
    }
    
    /**
     * Return the cached icon for this ResolveInfo, if it exists, and creates
     * it if it doesnt. This should be called with the cache locked.
     */
    private CacheEntry getCacheEntry(ComponentName component, ResolveInfo info,
            HashMap<Object, CharSequence> labelCache) {
        // The entry is put in the map before it is filled, so this must run with the cache locked.
        CacheEntry entry = cache.get(component);

        if (entry == null) {
            entry = new CacheEntry();
            cache.put(component, entry);

            ComponentName key;
            // The label-cache key comes from the activity if present, otherwise from the service.
            if (info.activityInfo != null) {
                key = new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name);
            } else {
                key = new ComponentName(info.serviceInfo.packageName,
                    info.serviceInfo.name);
            }
            if (labelCache != null && labelCache.containsKey(key)) {
                entry.label = labelCache.get(key).toString();
            } else {
                entry.label = info.loadLabel(packageManager).toString();
                if (labelCache != null) {
                    labelCache.put(key, entry.label);
                }
            }

            // Falls back to the activity class name when no label could be loaded.
            if (entry.label == null) {
                entry.label = info.activityInfo.name;
            }
            
            if (pendingIcon != null) {
                Drawable override = pendingIcon;
                pendingIcon = null;
                // An override icon always gets the pack's back, mask, overlay and scale.
                entry.icon = composeIcon(override, context,
                        iconPack.getIconBack(),
                        iconPack.getIconMask(),
                        iconPack.getIconUpon(),
                        iconPack.getIconScale()
                        );
            } else {
                Drawable icon = loadResolveIcon(info);

                // Activities the pack has no icon for get the pack's back, mask and overlay. Icons
                // taken from the pack, and all icons when no pack is active, are drawn undecorated
                // at scale 1.
                if (iconPack.isPackActive() && iconPack.getIconResourceId(info.activityInfo) == 0) {
                    entry.icon = composeIcon(
                            icon,
                            context,
                            iconPack.getIconBack(),
                            iconPack.getIconMask(),
                            iconPack.getIconUpon(),
                            iconPack.getIconScale()
                            );
                } else {
                    entry.icon = createIconBitmap(icon, context);

                }
            }
            
        }
        return entry;
    }
    
    static Bitmap createIconBitmap(Drawable icon, Context context) {
        return composeIcon(
                icon,
                context,
                null,
                null,
                null,
                1);
    }
    
    private static void loadIconSize(Context context) {
        Resources r = context.getResources();
        float density = r.getDisplayMetrics().density;
        
        // Both the drawn icon and the output bitmap are square, with a side of app_icon_size.
        sIconWidth = sIconHeight = (int) r.getDimension(R.dimen.app_icon_size);
        sBitmapWidth = sBitmapHeight = sIconWidth;
    };

    static Bitmap composeIcon(Drawable icon, Context context, Drawable iconBack, Drawable iconMask,
            Drawable iconUpon, float scale) {

        synchronized (sCanvas) { // we share the statics :-(
            if (sIconWidth == -1) {
                loadIconSize(context);
            }
            
            int width = sIconWidth;
            int height = sIconHeight;

            // A PaintDrawable is given the target size, so the aspect-ratio step below sees that
            // size.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                // Bitmaps without density info are scaled to the display density instead of being
                // drawn at raw pixel size.
                if (bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            if (sourceWidth > 0 && sourceHeight > 0) {
                // There are intrinsic sizes, keep the aspect ratio.
                final float ratio = (float) sourceWidth / sourceHeight;
                // Example: a 200x100 source in a 48 square gives a ratio of 2, so height becomes
                // 24, and the icon is centred at y = (48 - 24) / 2 = 12.
                if (sourceWidth > sourceHeight) {
                    //noinspection SuspiciousNameCombination
                    height = (int) (width / ratio);
                } else if (sourceHeight > sourceWidth) {
                    //noinspection SuspiciousNameCombination
                    width = (int) (height * ratio);
                }
            }

            int bWidth = sBitmapWidth;
            int bHeight = sBitmapHeight;

            // Create an empty bitmap of the right size
            Bitmap bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);

            // Center the bitmap
            int x = (bWidth - width) / 2;
            int y = (bHeight - height) / 2;

            // Copy contents of the icon
            sBounds.set(icon.getBounds());
            // The saved bounds are restored at the end, so the caller's drawable keeps the bounds
            // it came with.
            icon.setBounds(x, y, x + width, y + height);

            canvas.save();
            // Scaling pivots at half of the drawn width and height, not at the bitmap's centre.
            canvas.scale(scale, scale,
                    width / 2,
                    height / 2);
            if (!bitmap.isRecycled()) icon.draw(canvas);
            canvas.restore();

            if (iconMask != null) {
                // DST_OUT erases the icon wherever the mask is opaque. The mask must be a
                // BitmapDrawable or the cast fails.
                iconMask.setBounds(icon.getBounds());
                ((BitmapDrawable) iconMask).getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                iconMask.draw(canvas);

            }

            Bitmap outBitmap = bitmap;
            // The back needs its own bitmap so it lies beneath the already masked icon, whose
            // square bitmap is then drawn over it unscaled, so the icon keeps its place and shape.
            if (iconBack != null) {
                canvas.setBitmap(null);
                outBitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(outBitmap);
                iconBack.setBounds(icon.getBounds());
                iconBack.draw(canvas);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            if (iconUpon != null) {
                iconUpon.draw(canvas); // not adjusted icon bounds
            }

            icon.setBounds(sBounds);
            // Detaches the result so the shared canvas keeps no reference to it.
            canvas.setBitmap(null);

            return outBitmap;
        }
    }
}
