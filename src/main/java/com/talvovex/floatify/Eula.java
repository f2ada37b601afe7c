/*
 * Shows a license dialog until it is accepted, and after that a changelog dialog once for each new
 * version code; LoadData reads both texts from the app's assets. Acceptance is recorded in the
 * "eula" boolean, and viewing is recorded in a boolean named "log_" plus the version code.
 * Accepting the license sets both, so the changelog is not shown straight after the first
 * acceptance. Refusing the license, or pressing Back on it, finishes the activity given to the
 * constructor.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

public class Eula {

private String EULA_PREFIX = "eula_";
private Activity mActivity;

public Eula(Activity context) {
	mActivity = context;
}

/**
 * Returns null if the package manager cannot resolve this app's own package name.
 */
private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

/**
 * Sizes the buffer from available(), reads once and decodes with the platform default charset; any
 * IOException yields an empty string.
 */
public String LoadData(String filename)
{

    // ** Variables
    String buf2 = ""; 
    InputStream is;
    
    try {
        is = mActivity.getAssets().open(filename);
        
        int size = is.available();

        // Read the entire asset into a local byte buffer.
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        // Convert the buffer into a string.
        buf2 = new String(buffer);

    } catch (IOException e) {
        
    }
    
    return buf2;
}

public void show() {
	PackageInfo versionInfo = getPackageInfo();

	// the log key changes with every version code
	final String logKey = "log_" + versionInfo.versionCode;
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	boolean hasBeenShown = prefs.getBoolean("eula", false);
	if (!hasBeenShown) {

		String title = mActivity.getString(R.string.eula_title) + "\n" +  mActivity.getString(R.string.app_name)  + " v" + versionInfo.versionName;
		String message = LoadData("eula");
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setMessage(Html.fromHtml(message))
		.setPositiveButton(mActivity.getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Mark this version as read.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("eula", true);
				editor.putBoolean(logKey, true);
				editor.commit();
				dialog.dismiss();
			}
		})
		.setNegativeButton(mActivity.getString(R.string.eula_refuse), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Close the activity as they have declined the EULA
				mActivity.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
                mActivity.finish();
            }

		})

        .setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Home is passed on, Back finishes the activity and is also passed on, and every
                // other key is consumed so it has no effect on the dialog.
                switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                	return false;
                case KeyEvent.KEYCODE_BACK:
                	mActivity.finish();
                    return false;
                default:
                    return true;
                }
            }
        });

		// Not cancelable, so Back does not dismiss the dialog; the key listener above handles Back
		// instead.
		builder.setCancelable(false);
		builder.create().show();
	} else if (!prefs.getBoolean(logKey, false) ) {
		
	  String message = LoadData("changelog");
      AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);

      ad.setCancelable(false);
      ad.setTitle("Changelog");
      ad.setMessage(message);
 
      // OK records only this version's key; the dialog closes itself after a button press.
      ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface arg0, int arg1) {

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(logKey, true);
				editor.commit();
          }
      });

      ad.create().show();
	}

}
}
