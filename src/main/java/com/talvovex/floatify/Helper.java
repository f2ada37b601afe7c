/*
 * Static helpers used across the app: mailing crash reports from stored trace files, opening store
 * pages for this package and its ".pro" companion, checking usage-stats access, comparing the two
 * packages' signatures, and firing preview broadcasts and sample notifications. None of the
 * methods share mutable state; the package constants come from this class's own package.
 * checkForCrash is the only method with a lasting side effect, since it deletes the trace files it
 * has offered for sending.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import packagetools.PackageTools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"RedundantIfStatement"})
public class Helper {
    // Package name of this class; PACKAGE_NAME_PRO is this name with ".pro" added.
    public static final String PACKAGE_NAME = Helper.class.getPackage().getName();
    public static final String PACKAGE_NAME_PRO = PACKAGE_NAME + ".pro";

    private static final float MIN_ALPHA = 0.92f;
    private static final float MIN_SCALE = 0.95f;

    private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;

    // Reads "stack.trace" and then "stack.trace_notif" from the app's private files, one line at a
    // time with a newline after each; a missing or unreadable file is skipped. If anything was
    // gathered, it opens a mail chooser carrying the version and SDK level and then deletes both
    // files, so the same report is offered only once.
    public static void checkForCrash(Context activity) {
        String errorReport = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.openFileInput("stack.trace")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                errorReport += (line + "\n");
            }
            // Three blank lines separate the first file from the second; they are added only when
            // the first file was read completely.
            errorReport += "\n\n\n";
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.openFileInput("stack.trace_notif")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                errorReport += (line + "\n");
            }
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }


        // Empty only when the first file is absent and the second is absent or empty; an existing
        // but empty first file still adds the separator, so the chooser opens anyway.
        if (!errorReport.equals("")) {
            // An error report has been found
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String subject = getPackageVersion(activity) + " - Error report";
            String text = "Android " + android.os.Build.VERSION.SDK_INT
                    + "\n\n" + errorReport + "\n";
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // The message/rfc822 type narrows the chooser to apps that send mail.
            emailIntent.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(emailIntent, "Floatify crashed! \nPlease mail error report:"));
            // Both files are deleted right after the chooser starts, whether or not a mail is then
            // sent.
            activity.deleteFile("stack.trace");
            activity.deleteFile("stack.trace_notif");
        }
    }

    // Builds the subject prefix from this package's versionName and versionCode; if the lookup
    // throws, pinfo stays null and "" is returned.
    private static String getPackageVersion(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = "";
        if (pinfo != null)
            version = "Floatify " + pinfo.versionName + " (" + pinfo.versionCode + ")";
        return version;
    }

    // Opens this package's store page through the market: scheme; if no app handles it, the
    // ActivityNotFoundException path opens the web store page instead. FLAG_ACTIVITY_NEW_TASK lets
    // the call work from a context that is not an activity.
    public static void goFloat(Context context) {
        try {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        } catch (ActivityNotFoundException e1) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
    }


    // Same two-step store lookup as goFloat, but for PACKAGE_NAME_PRO.
    public static void goPro(Context context) {
        try {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME_PRO));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        } catch (ActivityNotFoundException e1) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME_PRO));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
    }

    @SuppressLint("NewApi")
    public static boolean hasUsage(final Context context) {
        // UsageStats been introduced in SDK level 21 (Lollipop) - just return true on older systems
        boolean hasUsage = false;
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            hasUsage = true;
        } else {

            // Query window runs from one hour ago to now.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -1);

            Calendar end = Calendar.getInstance();

            final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            if (usm != null) {
                List<UsageStats> stats =
                        usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), end.getTimeInMillis());

                // An empty list means usage access has not been granted
                if (stats != null) {
                    if (!stats.isEmpty()) {

                        hasUsage = true;
                    }
                }
            }

        }

        return hasUsage;
    }

    // True only when PackageTools.checkSignatures reports SIGNATURE_MATCH between this package and
    // the pro package; any other result gives false.
    public static Boolean isAnim(Context context) {
        Boolean ret = false;
        int test = PackageTools.checkSignatures(context.getPackageManager(), PACKAGE_NAME, PACKAGE_NAME_PRO);
        if (test == PackageManager.SIGNATURE_MATCH) {
            ret = true;
        }
        return ret;
    }


    public static void postNotification(Context c) {
        // Broadcasts the app's own action with an empty package name and key, id 0 and Action
        // "previewNormal"; postReplyNotification sends the same intent except for its Action
        // value.
        Intent i = new Intent("com.talvovex.floatify");
        i.putExtra("PkgName", "");
        i.putExtra("Action", "previewNormal");
        i.putExtra("Id", 0);
        i.putExtra("Key", "");
        c.sendBroadcast(i);
    }

    public static void postReplyNotification(Context c) {
        Intent i = new Intent("com.talvovex.floatify");
        i.putExtra("PkgName", "");
        i.putExtra("Action", "previewReply");
        i.putExtra("Id", 0);
        i.putExtra("Key", "");
        c.sendBroadcast(i);
    }

    // Posts three high-priority sample notifications under the fixed ids 123, 418 and 111, so
    // calling it again replaces them instead of adding more. Tapping one opens SettingsHome and
    // auto-cancels it.
    public static void postTestReplyNotification(Context c) {
        PendingIntent p = PendingIntent.getActivity(c, 0, new Intent(), 0);

        // Intent opened when a test notification is tapped
        Intent replyIntent = new Intent();
        replyIntent.setClass(c, SettingsHome.class);
        PendingIntent replyPendingIntent = PendingIntent.getActivity(c, 0, replyIntent, 0);


        NotificationCompat.Action action = null;
        String replyLabel = c.getString(R.string.pref_type_reply);
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(replyLabel)
                .build();
        action = new NotificationCompat.Action.Builder(R.drawable.a_preview, replyLabel, p)
                .addRemoteInput(remoteInput)
                .build();


        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Random r = new Random();
        // nextInt(100) gives 0 to 99, so number is 100 to 199, and the same value appears in all
        // three notifications.
        int number = r.nextInt(100) + 100;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
                .setContentTitle("peter@testgruppe")
                .setContentText("Nachricht (" + String.valueOf(number) + ")")
                .setSmallIcon(R.drawable.notify)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.h_2))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(replyPendingIntent)
                .addAction(action)
                .setAutoCancel(true);


        mNotificationManager.notify(123, builder.build());


        builder = new NotificationCompat.Builder(c)
                .setContentTitle("dieter@testgruppe")
                .setContentText("Nachrichtha (" + String.valueOf(number) + ")")
                .setSmallIcon(R.drawable.notify)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.h_2))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(replyPendingIntent)
                .addAction(action)
                .setAutoCancel(true);


        mNotificationManager.notify(418, builder.build());


        builder = new NotificationCompat.Builder(c)
                .setContentTitle("kalle@testgruppe")
                .setContentText("Nachrichtha (" + String.valueOf(number) + ")")
                .setSmallIcon(R.drawable.notify)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.h_2))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(replyPendingIntent)
                .addAction(action)
                .setAutoCancel(true);


        mNotificationManager.notify(111, builder.build());

    }

}
