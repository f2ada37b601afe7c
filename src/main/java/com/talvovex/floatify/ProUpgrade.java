/*
 * Static helpers for an Android app with no shared state apart from one Handler. sendCrashReport
 * reads two saved stack-trace files from app storage, offers their text through an email chooser,
 * then deletes them. Other helpers open the store page for this package or its ".pro" variant,
 * test usage-stats access, show a toast twice, and broadcast preview requests.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

public class ProUpgrade
{
    /**
     * This is the package of this class, and the pro id appends ".pro", for example
     * "com.talvovex.floatify.pro".
     */
    public static final String packageName = ProUpgrade.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    public static int magicId = 5213926;
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * The no-argument Handler binds to the looper of whichever thread first loads this class, so
     * the delayed toast re-show runs on that thread.
     */
    static final Handler mainHandler = new android.os.Handler();

    public static void sendCrashReport(Context context) {
        // Stays empty only when neither file could be opened. The check before building the email
        // depends on this.
        String errorReport = "";

        try (FileInputStream fis = context.openFileInput("stack.trace");
             BufferedReader input = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = input.readLine()) != null) {
                errorReport += line + "\n";
            }
            // Three blank lines separate the first file's text from the second's. If "stack.trace"
            // exists but is empty, the report is still "\n\n\n" and the email is still offered.
            errorReport += "\n\n\n";
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // Read independently, so a missing or unreadable second file keeps whatever the first file
        // produced.
        try (FileInputStream fis = context.openFileInput("stack.trace_notif");
             BufferedReader input = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = input.readLine()) != null) {
                errorReport += line + "\n";
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if (!errorReport.equals("")) {
            Intent Email = new Intent(Intent.ACTION_SEND);
            String Subject = getAppVersionLabel(context) + " - Error report";
            // For example, on API level 30 the body starts "Android 30" followed by a blank line
            // and then the collected trace text.
            String Body = "Android " + Build.VERSION.SDK_INT + "\n\n"+ errorReport +"\n";

            Email.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });

            Email.putExtra(Intent.EXTRA_TEXT, Body);
            Email.putExtra(Intent.EXTRA_SUBJECT, Subject);
            // The message/rfc822 type limits the chooser to apps that handle email.
            Email.setType("message/rfc822");

            context.startActivity(Intent.createChooser(Email, "Floatify crashed! \nPlease mail error report:"));

            // Both files are deleted as soon as the chooser starts, whether or not the user sends
            // anything, so the same trace is never offered twice.
            context.deleteFile("stack.trace");
            context.deleteFile("stack.trace_notif");
        }
    }

    /**
     * Shows the same toast at once and again after 2000 ms, stretching a LENGTH_LONG message over
     * a longer period. The title argument does not affect the output.
     */
    public static void showRepeatingToast(final Context context, final String title, final String message) {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                toast.show();
            }
        }, 2000);
    }

    private static String getAppVersionLabel(final Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Yields a label such as "Floatify 2.1 (42)". If the package lookup failed, it returns "",
        // and the mail subject then starts with " - Error report".
        String version = pInfo != null ? "Floatify " + pInfo.versionName +" ("+ pInfo.versionCode +")" : "";
        return version;
    }

    public static void openProStorePage(final Context context) {
        try {
            // The market: URI is tried first. When no activity handles it, startActivity throws
            // ActivityNotFoundException and the web URL for the same id is opened instead.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proPackageName));
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service, start the
            // store activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + proPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openStorePage(final Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // Usage access counts as granted when stats for the last hour can be read.
    @SuppressLint("NewApi")
    public static boolean hasUsageAccess(Context context) {
        // Before Lollipop there is no usage-stats API, so access is reported as granted.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            Calendar calendarEnd = Calendar.getInstance();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                // Queries daily buckets over the last hour. Without usage access the system
                // returns no entries, so a non-empty list is taken as granted.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, calendar.getTimeInMillis(), calendarEnd.getTimeInMillis());
                return stats != null && stats.size() > 0;
            }
        } else {
            return true;
        }

        // Reached only when the usage-stats service is unavailable.
        return false;
    }

    public static void sendPreviewNormal(Context context) {
        // Receivers of this action tell requests apart by the "Action" extra. PkgName and Key are
        // empty, and Id is 0.
        Intent intent = new Intent("com.talvovex.floatify");
        intent.putExtra("PkgName", "");
        intent.putExtra("Action","previewNormal");
        intent.putExtra("Id", 0);
        intent.putExtra("Key", "");
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast as sendPreviewNormal except that "Action" is "previewReply".
     */
    public static void sendPreviewReply(Context context) {
        Intent intent = new Intent("com.talvovex.floatify");
        intent.putExtra("PkgName", "");
        intent.putExtra("Action","previewReply");
        intent.putExtra("Id", 0);
        intent.putExtra("Key", "");
        context.sendBroadcast(intent);
    }
}
