package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (mvn -B test -Dtest=AppHost): plays the host's part. It starts the manifest's
 * launcher activity, accepts the licence and switches Floatify on there, connects the service binding, creates the notification listener as the system
 * does once access is granted, posts a sample notification of another app and saves pictures of the
 * screen and the popup in target/screens/. -Dopen=ClassA,ClassB also opens and pictures those activities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        SystemHost host = new SystemHost();
        // The launcher shows two entries; the one with the app's own name is the app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        PackageManager pm = host.app.getPackageManager();
        for (ResolveInfo entry : pm.queryIntentActivities(launcher, 0)) {
            if (entry.loadLabel(pm).toString().equals(host.app.getString(R.string.app_name))) {
                PreferenceActivity home = (PreferenceActivity) open(Class.forName(entry.activityInfo.name));
                // The user accepts the licence and switches Floatify on.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ((SwitchPreference) home.findPreference("prefRunning")).setChecked(true);
                SystemHost.idle();
                save(home.getWindow().getDecorView(), home.getClass().getSimpleName());
            }
        }
        host.start(true).post("Ann", "See you at noon");
        for (View v : host.shown()) save(v, "popup");
        String extra = System.getProperty("open", "");
        for (String name : extra.split(",")) {
            if (!name.isEmpty()) open(Class.forName("com.talvovex.floatify." + name));
        }
    }

    private Activity open(Class<?> c) throws Exception {
        @SuppressWarnings("unchecked")
        Activity a = Robolectric.buildActivity((Class<Activity>) c).setup().get();
        save(a.getWindow().getDecorView(), c.getSimpleName());
        return a;
    }

    private static void save(View v, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
