/*
 * Extracts the readable title and body lines of a posted Notification, and reads its group, sort
 * and wearable metadata. getText is the main path. It reads the notification's RemoteViews actions
 * by reflection to fill a set of static text slots, and on API 21+ falls back to getTextAlt's
 * extras. It then truncates and keyword-filters the slots and picks which ones form the returned
 * title-plus-lines list, calling getInbox for multi-line content. getFormattedText, getInbox and
 * filterString read static state that getText sets first, so they must run after it within one
 * extraction. The remaining helpers read legacy wearable extras, album art, reflected fields and
 * package contexts on their own.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotifHelper {

    /**
     * Cached platform API level; it gates the extras fallback, the bold formatting step and which
     * class get() returns.
     */
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;


    /**
     * Copied from getText's latest argument. When set, getText bolds text and big_text, and
     * getInbox prepends lines one by one up to the separator instead of joining them.
     */
    static Boolean isLatest = false;
    /**
     * Copied from getText's hlt argument; when false, getFormattedText returns its input
     * unchanged.
     */
    static Boolean isHighlight = true;
    /**
     * When true, getText logs each captured view-id name with its text.
     */
    static Boolean debug = false;

    static String mText = "", mTitle = "";
    /**
     * Rebuilt by each getText call: mTextList gathers body lines, and mReturnList is the returned
     * list, holding mTitle first and then mTextList's entries.
     */
    static List<String> mTextList = null, mReturnList = null;

    /**
     * Line at which getInbox stops in latest mode; it is compared with each line after
     * getFormattedText, so it only matches a line in that formatted form.
     */
    static String lastTextSeparate;


    /**
     * Cap on each slot's length; longer text is cut to this many characters and given a trailing
     * "..".
     */
    static int maxLength;

    /**
     * Per-notification text slots, reset to empty by getText. An empty string means not found, and
     * each slot keeps only the first value seen for it.
     */
    static String title = "", text = "", big_text = "", inbox_0 = "", inbox_1 = "", inbox_2 = "", inbox_3 = "", inbox_4 = "", inbox_5 = "";
    static String inbox_6 = "", other_1 = "", other_2 = "", test = "";

    /**
     * Lines from the extras text-lines array, which getTextAlt copies into inbox_0 to inbox_6.
     */
    static CharSequence[] inbox_array = null;

    /**
     * Package of the notification being read; getText sets it and getFormattedText compares it, so
     * it must be set before any formatting runs.
     */
    static String currentNotificationPkg;


    /**
     * Case-insensitive block words, rebuilt by setFilter and setFilterCurrent from each getText
     * call's block strings.
     */
    static ArrayList<String> filterNotify, filterNotifyCurrent;

    /**
     * Finds the first bitmap held in the notification's contentView actions. Each entry of the
     * private mActions list is written to a fresh Parcel and its leading int tag is read back. The
     * first entry with tag 12 goes to unmarshal, which takes the bitmap from the action object's
     * own field. Returns null if there is no contentView, no such action, or any reflection step
     * throws.
     */
    public static Bitmap getArt(Notification notification) {
        if (notification.contentView == null) {
            return null;
        }
        RemoteViews views = notification.contentView;
        try {
            Field field = RemoteViews.class.getDeclaredField("mActions");
            field.setAccessible(true);
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field
                    .get(views);
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                // The tag tells which type of action it is
                int tag = parcel.readInt();
                if (tag != 12)  // bitmap
                {
                    parcel.recycle();
                    continue;
                }
                // The parcel is already past the tag here; unmarshal reads further from it but
                // takes the Bitmap from p itself.
                Bitmap bitmapRestore = unmarshal(p, parcel);
                parcel.recycle();
                return bitmapRestore;

            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the support library's group key, else the legacy wearable groupKey string in extras,
     * else null.
     */
    public static String getGroup(Notification notification) {
        String group = NotificationCompat.getGroup(notification);

        // workaround for non support libraries:
        if (group == null) {
            Bundle extras = NotificationCompat.getExtras(notification);
            if (extras != null)
                group = extras.getString("android.support.wearable.groupKey");
        }
        return group;
    }

    /**
     * Returns the support library's sort key. For legacy wearable notifications that set only
     * groupKey, it builds one from groupOrder; without a groupKey the result stays null.
     */
    public static String getSortKey(Notification notification) {
        String group = NotificationCompat.getSortKey(notification);

        // workaround for non support libraries:
        if (group == null) {
            Bundle extras = NotificationCompat.getExtras(notification);
            if (extras != null) {
                if (extras.getString("android.support.wearable.groupKey") != null) {
                    // getInt yields 0 when the key is missing, so a groupKey without an order
                    // sorts as order 0. -1 is the value isGroupSummary treats as the summary, and
                    // it gets no sort key.
                    int order = extras.getInt("android.support.wearable.groupOrder");
                    if (order != -1) { // don't set if not necessary
                        group = getSortKeyForLegacyOrder(order);
                    }
                }
            }
        }

        return group;
    }

    /**
     * Bolds a leading sender-like part of a line with HTML tags when isHighlight is on, except for
     * the phone and dialer packages. A prefix of 3 to 34 characters before the first colon is
     * bolded with its colon, e.g. "Anna: hi" becomes "<b>Anna:</b> hi". Otherwise the first
     * space-separated word is bolded, e.g. "Al: hi" (prefix of only 2 chars) becomes "<b>Al:
     * </b>hi". A line with no space is bolded whole, plus a trailing space.
     */
    public static String getFormattedText(String s) {

        String t = s;

        if (isHighlight) {
            // currentNotificationPkg is dereferenced here, so getText must have set it before any
            // formatting call.
            if (currentNotificationPkg.equals("com.android.phone") || currentNotificationPkg.equals("com.android.dialer")) {
                t = s;
            } else {
                String[] strings = s.split("\\:", 2);
                if (strings.length > 1 && strings[0].length() < 35 && strings[0].length() > 2) {
                    t = "<b>" + strings[0] + ":</b>" + strings[1];
                } else {
                    String[] strings2 = s.split(" ", 2);
                    if (strings2.length > 1) {
                        t = "<b>" + strings2[0] + " </b>" + strings2[1];
                    } else {
                        t = "<b>" + strings2[0] + " </b>";
                    }
                }
            }

        } else {
            t = s;
        }

        return t;
    }

    private static String getSortKeyForLegacyOrder(int groupOrder) {
        // shift into the non-negative range so the zero-padded strings sort in order
        long v = groupOrder + 2147483648L;
        // E.g. order 5 becomes 2147483653 and Integer.MIN_VALUE becomes 0000000000. Every int maps
        // to at most ten digits, so the padding gives keys of equal length.
        return String.format("%010d", v);
    }

    /**
     * Returns a list whose first element is the title (possibly empty), followed by the body
     * lines. It returns null when the notification has no RemoteViews, the package's resources
     * can't be loaded, or a block word empties the title, text or big text. It resets all static
     * slots, fills them from the views or extras, truncates to maxLen, filters, formats, and then
     * chooses slots by a fixed priority.
     */
    public static List<String> getText(Notification notification, String currentNotificationPkg_in, Context context, Boolean hlt, Boolean latest, String block, String blockCurrent, final int maxLen,
                                       final String text_separate,Boolean notifReverse) {
        // These assignments must come before any helper runs, since getFormattedText, getInbox and
        // filterString read them.
        lastTextSeparate = text_separate;

        currentNotificationPkg = currentNotificationPkg_in;

        isLatest = latest;
        isHighlight = hlt;

        maxLength = maxLen;

        mTitle = "";

        mText = "";
        mTextList = new ArrayList<String>();
        // Fresh lists are made on each call, so a previously returned list is not changed by later
        // calls.
        mReturnList = new ArrayList<String>();
        title = "";
        text = "";
        big_text = "";
        inbox_0 = "";
        inbox_1 = "";
        inbox_2 = "";
        inbox_3 = "";
        inbox_4 = "";
        inbox_5 = "";
        inbox_6 = "";
        other_1 = "";
        other_2 = "";
        test = "";

        // Prefers the expanded layout; the collapsed contentView is only the fallback.
        RemoteViews views = notification.bigContentView;
        if (views == null) {
            views = notification.contentView;
        }

        if (views == null) {
            return null;
        }
        Resources res = null;
        try {
            // The notifying app's Resources are needed to turn each action's view id into a full
            // resource name, which the slot matching below tests.
            res = context.getPackageManager().getResourcesForApplication(currentNotificationPkg);
        } catch (Exception e) {
            return null;
        }
        if (res == null) {
            return null;
        }
        try {
            Field field = RemoteViews.class.getDeclaredField("mActions");
            field.setAccessible(true);


            // Each action is serialized so its tag, view id, method name and value can be read
            // back in the order they were written. Only setText calls carrying a type 9 or 10
            // value are used.
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);

                int tag = parcel.readInt();
                if (tag != 2)  // reflection action
                {
                    parcel.recycle();
                    continue;
                }
                int viewId = parcel.readInt();
                String methodName = parcel.readString();
                if (methodName == null) {
                    parcel.recycle();
                    continue;
                } else if (methodName.equals("setText")) {
                    int type = parcel.readInt();
                    if (type == 9 || type == 10) // Strings
                    {
                        // The CharSequence is read from the position just after the type int, so
                        // the reads above must stay in this order.
                        CharSequence t = TextUtils.CHAR_SEQUENCE_CREATOR
                                .createFromParcel(parcel);
                        String viewIdName = null;

                        // getResourceName throws when res does not know the id. The outer catch
                        // then ends the whole scan, keeping the slots already filled.
                        viewIdName = res.getResourceName(viewId);

                        String s = "";

                        if (t == null) {
                            parcel.recycle();
                            continue;
                        } else if (viewIdName == null) {
                            parcel.recycle();
                            continue;
                        } else if (viewIdName.equals("")) {
                            parcel.recycle();
                            continue;
                        } else {
                            // Newlines become <br>, and a blank-line pair first collapses to a
                            // single break, so "a\n\nb" and "a\nb" both give "a<br>b".
                            s = t.toString().replaceAll("(\r\n\n|\n\n)", "<br>");
                            s = s.replaceAll("(\r\n|\n)", "<br>");
                        }

                        if (debug) {
                            Log.e("Notif added", viewIdName + " - " + s);
                        }

                        // Matching is by substring of the full resource name, checked in this
                        // order, so an id ending ":id/text2" also lands in text. Each slot keeps
                        // its first value only; later setText calls for the same slot are ignored.
                        if (viewIdName.contains(":id/title")) {
                            if (title.equals("")) {
                                title = s;
                            }
                        } else if (viewIdName.contains(":id/text")) {
                            if (text.equals("")) {
                                text = s;
                            }
                        } else if (viewIdName.contains(":id/big_text")) {
                            if (big_text.equals("")) {
                                big_text = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text0")) {
                            if (inbox_0.equals("")) {
                                inbox_0 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text1")) {
                            if (inbox_1.equals("")) {
                                inbox_1 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text2")) {
                            if (inbox_2.equals("")) {
                                inbox_2 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text3")) {
                            if (inbox_3.equals("")) {
                                inbox_3 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text4")) {
                            if (inbox_4.equals("")) {
                                inbox_4 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text5")) {
                            if (inbox_5.equals("")) {
                                inbox_5 = s;
                            }
                        } else if (viewIdName.contains(":id/inbox_text6")) {
                            if (inbox_6.equals("")) {
                                inbox_6 = s;
                            }
                        } else if (viewIdName.contains(":id/info")) {
                            // info text is ignored
                        } else {
                            // Unrecognized ids fill other_1 and then other_2; any beyond two are
                            // dropped.
                            if (other_1.equals("")) {
                                if (other_1.equals("")) {
                                    other_1 = s;
                                }
                            } else {
                                if (other_2.equals("")) {
                                    if (other_2.equals("")) {
                                        other_2 = s;
                                    }
                                }
                            }
                        }
                    }

                }
                parcel.recycle();
            }
        } catch (Exception e) {
        }


        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            if (debug) {
            }
            // On API 21+, the extras fallback runs only when the views yielded none of title,
            // text, big_text, inbox_0 or other_1, and it writes into those same slots.
            if (title.equals("") && text.equals("") && big_text.equals("") && inbox_0.equals("") && other_1.equals("")) {
                getTextAlt(notification);
            }
        }


        // With maxLength 10, "Hello world!" becomes "Hello worl..", 12 characters in total.
        if (title.length() > maxLength) {
            title = title.substring(0, maxLength) + "..";
        }
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength) + "..";
        }
        if (big_text.length() > maxLength) {
            big_text = big_text.substring(0, maxLength) + "..";
        }
        if (inbox_0.length() > maxLength) {
            inbox_0 = inbox_0.substring(0, maxLength) + "..";
        }
        if (inbox_1.length() > maxLength) {
            inbox_1 = inbox_1.substring(0, maxLength) + "..";
        }
        if (inbox_2.length() > maxLength) {
            inbox_2 = inbox_2.substring(0, maxLength) + "..";
        }
        if (inbox_3.length() > maxLength) {
            inbox_3 = inbox_3.substring(0, maxLength) + "..";
        }
        if (inbox_4.length() > maxLength) {
            inbox_4 = inbox_4.substring(0, maxLength) + "..";
        }
        if (inbox_5.length() > maxLength) {
            inbox_5 = inbox_5.substring(0, maxLength) + "..";
        }
        if (inbox_6.length() > maxLength) {
            inbox_6 = inbox_6.substring(0, maxLength) + "..";
        }
        if (other_1.length() > maxLength) {
            other_1 = other_1.substring(0, maxLength) + "..";
        }
        if (other_2.length() > maxLength) {
            other_2 = other_2.substring(0, maxLength) + "..";
        }

        // Both filter lists must be rebuilt before filterString runs, since it iterates them.
        setFilter(block);
        setFilterCurrent(blockCurrent);

        // A blocked title, text or big text drops the notification by returning null. A blocked
        // inbox or other line is only blanked, and a blanked inbox_0 then steers the choice below
        // away from the inbox branches.
        if ((filterNotifyCurrent.size() != 0) | (filterNotify.size() != 0)) {

            if (!title.equals("")) {
                title = filterString(title);
                if (title.equals("")) {
                    return null;
                }
            }

            if (!text.equals("")) {
                text = filterString(text);
                if (text.equals("")) {
                    return null;
                }
            }

            if (!big_text.equals("")) {
                big_text = filterString(big_text);
                if (big_text.equals("")) {
                    return null;
                }
            }

            if (!inbox_0.equals("")) {
                inbox_0 = filterString(inbox_0);
            }

            if (!inbox_1.equals("")) {
                inbox_1 = filterString(inbox_1);
            }

            if (!inbox_2.equals("")) {
                inbox_2 = filterString(inbox_2);
            }

            if (!inbox_3.equals("")) {
                inbox_3 = filterString(inbox_3);
            }

            if (!inbox_4.equals("")) {
                inbox_4 = filterString(inbox_4);
            }

            if (!inbox_5.equals("")) {
                inbox_5 = filterString(inbox_5);
            }

            if (!inbox_6.equals("")) {
                inbox_6 = filterString(inbox_6);
            }

            if (!other_1.equals("")) {
                other_1 = filterString(other_1);
            }

            if (!other_2.equals("")) {
                other_2 = filterString(other_2);
            }

        }


        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {

            // Bolding happens after filtering and truncation, so tags never count toward maxLength
            // and block words are matched against plain text.
            if (isLatest) {
                if (!big_text.equals("")) {
                    big_text = getFormattedText(big_text);
                }
                if (!text.equals("")) {
                    text = getFormattedText(text);
                }
            }
        }

        // With a title, big_text wins over inbox lines, which win over text or other_1. Without a
        // title, text or big_text is promoted to the title when inbox lines exist; otherwise text
        // and another slot are joined with <br>. If nothing matches, the list ends up holding only
        // the title.
        if (!title.equals("")) {
            if (!text.equals("")) {
                if (!big_text.equals("")) {
                    mTitle = title;
                    mTextList.add(big_text);
                } else {
                    // For com.whatsapp, the inbox order flag is inverted relative to every other
                    // package.
                    if (!inbox_0.equals("") && currentNotificationPkg.equals("com.whatsapp")) {
                        mTitle = title;
                        getInbox(notifReverse?false:true);
                    } else {
                        if (!inbox_0.equals("")) {
                            mTitle = title;
                            getInbox(notifReverse);
                        } else {
                            mTitle = title;
                            mTextList.add(text);
                        }
                    }

                }
            } else {
                if (!big_text.equals("")) {
                    mTitle = title;
                    mTextList.add(big_text);
                } else {
                    if (!inbox_0.equals("")) {
                        mTitle = title;
                        getInbox(notifReverse);
                    } else if (!other_1.equals("")) {
                        mTitle = title;
                        mTextList.add(other_1);
                    } else {
                        mTitle = title;
                        mTextList.add(text);
                    }
                }
            }
        } else {
            if (!text.equals("")) {
                if (!big_text.equals("")) {
                    // Without a title, text and big_text are shown together as one body line and
                    // the title stays empty.
                    mTextList.add(text + "<br>" + big_text);
                } else {
                    if (!inbox_0.equals("")) {
                        mTitle = text;
                        getInbox(notifReverse);
                    } else if (!other_1.equals("")) {
                        mTextList.add(text + "<br>" + other_1);
                    } else {
                        mTextList.add(text);
                    }
                }
            } else {
                if (!big_text.equals("")) {
                    if (!inbox_0.equals("")) {
                        mTitle = big_text;
                        getInbox(notifReverse);
                    } else {
                        mTextList.add(big_text);
                    }
                } else {
                    // With no title, text or big_text, other_1 becomes the title only when other_2
                    // exists to serve as the body.
                    if (!inbox_0.equals("")) {
                        getInbox(notifReverse);
                    } else if (!other_1.equals("")) {
                        if (!other_2.equals("")) {
                            mTitle = other_1;
                            mTextList.add(other_2);
                        } else {
                            mTextList.add(other_1);
                        }
                    }

                }
            }
        }

        // The title is always element 0, even when empty, so body lines always start at index 1.
        mReturnList.add(mTitle);

        if (mTextList.size() == 0) {
            return mReturnList;
        } else {
            for (String t : mTextList) {
                mReturnList.add(t);
            }
        }


        return mReturnList;


    }

    /**
     * Returns "" if s contains any word from either filter list, ignoring case, and s unchanged
     * otherwise; e.g. the filter word "promo" blanks "Big PROMO today".
     */
    public static String filterString(String s) {

        for (String t : filterNotify) {
            if (s.toLowerCase().contains(t.toLowerCase())) {
                return "";
            }
        }

        for (String t : filterNotifyCurrent) {
            if (s.toLowerCase().contains(t.toLowerCase())) {
                return "";
            }
        }

        return s;
    }

    /**
     * Turns the non-empty inbox slots into body lines, each run through getFormattedText. With
     * reverse, it lists inbox_6 down to inbox_0; otherwise inbox_0 up to inbox_6. In latest mode,
     * each line is inserted at the front of mTextList, stopping at the first line equal to
     * lastTextSeparate. For example, lines A, B, C with separator B leave just A, and with no
     * match they give C, B, A. Otherwise all lines are joined into one entry, A<br>B<br>C.
     */
    public static void getInbox(Boolean reverse) {

        String strTemp = "";

        int i;
        List<String> uItems = new ArrayList<String>();

        if (reverse){
            if (!inbox_6.equals("")) {
                uItems.add(getFormattedText(inbox_6));
            }
            if (!inbox_5.equals("")) {
                uItems.add(getFormattedText(inbox_5));
            }
            if (!inbox_4.equals("")) {
                uItems.add(getFormattedText(inbox_4));
            }
            if (!inbox_3.equals("")) {
                uItems.add(getFormattedText(inbox_3));
            }
            if (!inbox_2.equals("")) {
                uItems.add(getFormattedText(inbox_2));
            }
            if (!inbox_1.equals("")) {
                uItems.add(getFormattedText(inbox_1));
            }
            if (!inbox_0.equals("")) {
                uItems.add(getFormattedText(inbox_0));
            }
        }else {
            if (!inbox_0.equals("")) {
                uItems.add(getFormattedText(inbox_0));
            }
            if (!inbox_1.equals("")) {
                uItems.add(getFormattedText(inbox_1));
            }
            if (!inbox_2.equals("")) {
                uItems.add(getFormattedText(inbox_2));
            }
            if (!inbox_3.equals("")) {
                uItems.add(getFormattedText(inbox_3));
            }
            if (!inbox_4.equals("")) {
                uItems.add(getFormattedText(inbox_4));
            }
            if (!inbox_5.equals("")) {
                uItems.add(getFormattedText(inbox_5));
            }
            if (!inbox_6.equals("")) {
                uItems.add(getFormattedText(inbox_6));
            }
        }


        // count lets the join loop put <br> between lines but not after the last one.
        int count = uItems.size();

        if (isLatest) {
            for (String t : uItems) {
                if (t.equals(lastTextSeparate)) {
                    return;
                } else {
                    mTextList.add(0,t);
                }
            }
        } else {
            i = 0;
            for (String t : uItems) {
                strTemp = strTemp + t;
                i++;
                if (i >= count) {

                } else {
                    strTemp = strTemp + "<br>";
                }
            }
            mTextList.add(strTemp);
        }
    }

    /**
     * Reports a group summary per the support library, or, for legacy wearable extras, when
     * groupKey is set and groupOrder is -1. A missing groupOrder reads as 0, which is not a
     * summary.
     */
    public static boolean isGroupSummary(Notification notification) {
        boolean isSummary = NotificationCompat.isGroupSummary(notification);

        // workaround for non support libraries:
        if (!isSummary) {
            Bundle extras = NotificationCompat.getExtras(notification);
            if (extras != null) {
                if (extras.getString("android.support.wearable.groupKey") != null) {
                    isSummary = extras.getInt("android.support.wearable.groupOrder") == -1;
                }
            }
        }
        return isSummary;

    }

    /**
     * Fills the slots straight from the notification's extras. The title comes from the title
     * extra. text comes from the summary text, else the sub text, else the big title. big_text
     * comes from the main text extra, else the big text extra, and other_1 from the ticker text. A
     * slot is only overwritten when its extra is present.
     */
    @SuppressLint("NewApi")
    public static void getTextAlt(Notification notification) {
        inbox_array = null;
        CharSequence ctitle = notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        CharSequence csummaryText = notification.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT);
        CharSequence csubText = notification.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT);
        CharSequence ctext = notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
        CharSequence cbigText = notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
        CharSequence cbigTitle = notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE_BIG);
        inbox_array = notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
        CharSequence ctickerText = notification.tickerText;

        if (ctitle != null) {
            title = ctitle.toString();
        }
        if (csummaryText != null) {
            text = csummaryText.toString();
        }
        if (ctext != null) {
            big_text = ctext.toString();
        } else if (cbigText != null) {
            big_text = cbigText.toString();
        }
        if (csubText != null && text.equals("")) {
            text = csubText.toString();
        }

        if (cbigTitle != null && text.equals("")) {
            text = cbigTitle.toString();
        }

        if (ctickerText != null) {
            other_1 = ctickerText.toString();
        }


        // Up to seven text lines map to inbox_0 through inbox_6, and further lines are skipped.
        // Any line at all clears big_text, so getText takes the inbox branches instead of the big
        // text ones.
        if (inbox_array != null) {
            for (int i = 0; i < inbox_array.length; i++) {
                big_text = "";
                if (i == 0) {
                    inbox_0 = inbox_array[i].toString();
                } else if (i == 1) {
                    inbox_1 = inbox_array[i].toString();
                } else if (i == 2) {
                    inbox_2 = inbox_array[i].toString();
                } else if (i == 3) {
                    inbox_3 = inbox_array[i].toString();
                } else if (i == 4) {
                    inbox_4 = inbox_array[i].toString();
                } else if (i == 5) {
                    inbox_5 = inbox_array[i].toString();
                } else if (i == 6) {
                    inbox_6 = inbox_array[i].toString();
                }
            }
        }

    }

    @SuppressLint("NewApi")
    public static void getTextMod(Notification notification, String packageName, Context context) {
    }

    /**
     * Builds a RemoteInput from a legacy bundle's return_key, label, choices and
     * allowFreeFormInput entries.
     */
    private static RemoteInput parseLegacyRemoteInputBundle(Bundle bundle) {
        return new RemoteInput.Builder(bundle.getString("return_key"))
                .setLabel(bundle.getString("label"))
                .setChoices(bundle.getStringArray("choices"))
                .setAllowFreeFormInput(bundle.getBoolean("allowFreeFormInput"))
                .build();
    }

    /**
     * Maps each legacy bundle to a RemoteInput in order; a null array gives null, which the caller
     * treats as no inputs.
     */
    private static RemoteInput[] parseLegacyRemoteInputBundles(Bundle[] bundles) {
        if (bundles == null) {
            return null;
        }

        RemoteInput[] remoteInputs = new RemoteInput[bundles.length];
        for (int i = 0; i < bundles.length; i++) {
            remoteInputs[i] = parseLegacyRemoteInputBundle(bundles[i]);
        }
        return remoteInputs;
    }

    /**
     * Rebuilds an action from a legacy bundle's icon, title and action_intent. Its nested extras
     * are attached, and any remote inputs listed under the wearable remoteInputs key are added to
     * it.
     */
    private static NotificationCompat.Action parseLegacyWearableAction(Bundle bundle) {
        NotificationCompat.Action.Builder builder =
                new NotificationCompat.Action.Builder(
                        bundle.getInt("icon"),
                        bundle.getCharSequence("title"),
                        (PendingIntent) bundle.getParcelable("action_intent"));

        Bundle extras = bundle.getParcelable("extras");
        if (extras != null) {
            builder.addExtras(extras);
            RemoteInput[] remoteInputs = parseLegacyRemoteInputBundles(
                    getBundleArrayFromBundle(extras, "android.support.wearable.remoteInputs"));
            if (remoteInputs != null) {
                for (RemoteInput remoteInput : remoteInputs) {
                    builder.addRemoteInput(remoteInput);
                }
            }
        }

        return builder.build();
    }

    /**
     * Returns the Parcelable array stored at key as a Bundle[]. An array stored with a wider
     * element type is copied into a typed array and written back under the same key, so later
     * reads get the typed form. An element that is not a Bundle makes Arrays.copyOf throw
     * ArrayStoreException.
     */
    public static Bundle[] getBundleArrayFromBundle(Bundle bundle, String key) {
        Parcelable[] array = bundle.getParcelableArray(key);
        if (array instanceof Bundle[] || array == null) {
            return (Bundle[]) array;
        }
        Bundle[] typedArray = Arrays.copyOf(
                array, array.length, Bundle[].class);
        bundle.putParcelableArray(key, typedArray);
        return typedArray;
    }

    /**
     * Starts from the support library's parsed WearableExtender. If the legacy wearable actions
     * array in extras is non-empty, its actions are replaced with ones rebuilt from those entries,
     * each cast to Bundle.
     */
    public static NotificationCompat.WearableExtender getWearableOptions(Notification notification) {

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);

        Bundle extras = NotificationCompat.getExtras(notification);
        if (extras != null) {
            Parcelable[] actions = extras.getParcelableArray("android.support.wearable.actions");
            if (actions != null && actions.length > 0) {
                wearableExtender.clearActions();
                for (Parcelable p : actions) {
                    wearableExtender.addAction(parseLegacyWearableAction((Bundle) p));
                }
            }
        }
        return wearableExtender;
    }

    /**
     * Works like getWearableOptions, but reads the actions array from the
     * android.wearable.EXTENSIONS bundle in notification.extras.
     */
    @SuppressLint("NewApi")
    public static NotificationCompat.WearableExtender getWearableOptionsAlt(Notification notification) {

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        Parcelable[] actions = null;

        Bundle extras = notification.extras;

        if (extras != null && extras.containsKey("android.wearable.EXTENSIONS")) {
            Bundle extraExtras = notification.extras.getBundle("android.wearable.EXTENSIONS");
            if (extraExtras != null) {
                actions = extraExtras.getParcelableArray("actions");
                if (actions != null && actions.length > 0) {
                    wearableExtender.clearActions();
                    for (Parcelable p : actions) {
                        wearableExtender.addAction(parseLegacyWearableAction((Bundle) p));
                    }
                }
            }
        }
        return wearableExtender;
    }

    /**
     * Advances the parcel past an int and a string, then returns the object's private bitmap field
     * via reflection; the parcel reads do not affect the result. A missing field or denied access
     * gives null.
     */
    public static Bitmap unmarshal(Parcelable p, Parcel in) {
        try {
            in.readInt();
            in.readString();
            Field f = p.getClass().getDeclaredField("bitmap");
            f.setAccessible(true);
            return (Bitmap) f.get(p);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e2) {
            return null;
        }
    }

    /**
     * Only CharSequence values are copied, converted to String, and other value types in results
     * are dropped. The caller's intent is changed in place, and any ClipData it held is replaced.
     */
    public static void addRemoteInputResultsToIntentForGmail(Intent intentToFillIn, Bundle results) {
        // copy all Bundle entries to combined Bundle
        Bundle combinedBundle = new Bundle();
        for (String key : results.keySet()) {
            Object bundleElement = results.get(key);
            if (bundleElement instanceof CharSequence) {
                combinedBundle.putString(key, bundleElement.toString());
            }
        }

        // create a clip data for the combined bundle
        ClipData clipData = ClipData.newIntent(
                "com.google.android.wearable.extras",
                new Intent().putExtras(combinedBundle));

        // put the clip data into the intent
        intentToFillIn.setClipData(clipData);
    }

    /**
     * Returns a restricted context for packageName, or null when the package is not installed.
     */
    public static Context createContext(Context c, Notification notif, String packageName) {
        Context remotePackageContext = null;
        try {
            remotePackageContext = c.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return remotePackageContext;

    }

    /**
     * Reads a field declared directly on target's runtime class, so inherited fields are not
     * found; failures print a stack trace and give null.
     */
    public static Object getObjectProperty(Object target, String fieldName) {
        Field field = null;
        try {
            field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList<String> shapeArray(ArrayList<String> list) {
        return list;
    }

    /**
     * Parses a "|"-separated block string into filterNotify, and "none" leaves the list empty.
     * Parsing stops at the first empty token: "a|b" gives [a, b], "a||b" gives [a], and "" gives
     * an empty list.
     */
    public static void setFilter(String block) {

        filterNotify = new ArrayList<String>();
        if (!block.equals("none")) {
            String strings[] = block.split("\\|");
            for (String t : strings) {
                if (t.equals("")) {
                    return;
                } else {
                    filterNotify.add(t);
                }

            }
        }
    }

    /**
     * Uses the same parsing as setFilter, but fills filterNotifyCurrent.
     */
    public static void setFilterCurrent(String block) {

        filterNotifyCurrent = new ArrayList<String>();
        if (!block.equals("none")) {
            String strings[] = block.split("\\|");
            for (String t : strings) {
                if (t.equals("")) {
                    return;
                } else {
                    filterNotifyCurrent.add(t);
                }

            }
        }
    }


    /**
     * Returns the RemoteViews object's own class, or from API 21 up its direct superclass.
     */
    public static Class<?> get(RemoteViews views) {
        Class<?> clazz = views.getClass();
        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }

    /* works recursively to get the children views from any given view*/
    private static ArrayList<View> getAllChildren(View v) {

        // A non-group view yields just itself. A group yields, for each child, the group followed
        // by that child's subtree. So group G with leaf children a and b gives [G, a, G, b], and a
        // group with no children gives an empty list.
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            //We also add the parent element to the list
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);

            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }


}
