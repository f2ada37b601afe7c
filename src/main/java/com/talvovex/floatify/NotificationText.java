/*
 * Turns an Android notification into a list of display strings: the first entry is a primary line,
 * and later entries carry body text, sometimes followed by the literal marker "isInbox_true".
 * extractLines reads the text set on the notification's RemoteViews through reflection and
 * parceling, and sorts each string into static slots by the resource name of its target view. When
 * those slots stay empty on Lollipop and later, it falls back to extractFromExtras. Each string
 * passes through toHtmlLine, and the slots are then truncated, filtered against exclusion lists
 * and combined. All working state is static and reset at the start of each extractLines call, so
 * overlapping calls would overwrite each other's slots.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationText {
    static String summaryText = "";
    static String primaryText = "";
    /**
     * Body lines gathered after the primary line; extractLines replaces this with a new list on
     * each call.
     */
    static List<String> extraLines = null;
    static List<String> resultLines = null;
    static String titleText = "";
    static String contentText = "";
    static String bigText = "";
    /**
     * Slots for up to nine inbox lines. During the RemoteViews scan the first value for a slot
     * wins, while extractFromExtras overwrites slots outright.
     */
    static String inboxLine0 = "";
    static String inboxLine1 = "";
    static String inboxLine2 = "";
    static String inboxLine3 = "";
    static String inboxLine4 = "";
    static String inboxLine5 = "";
    static String inboxLine6 = "";
    static String inboxLine7 = "";
    static String inboxLine8 = "";
    /**
     * Receives the first setText string whose view name matches none of the known ids;
     * fallbackText receives the second, and later ones are dropped.
     */
    static String tickerText = "";
    static String fallbackText = "";
    static String pendingText = "";
    /**
     * Array from the "android.textLines" extra; extractFromExtras uses only indices 0 to 8.
     */
    static CharSequence[] textLines = null;
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * When true, content and big text go through boldLabel on Lollipop and later, and
     * addInboxLines stops joining at the first line equal to stopText.
     */
    static Boolean stopAtMarker = false;
    /**
     * boldLabel returns its input unchanged while this is false, and extractLines sets it to false
     * on every call.
     */
    static Boolean addBoldLabels = true;
    static String stopText;
    static String packageName;
    /**
     * Any slot longer than this is cut to this many characters plus "..".
     */
    static int maxLength;
    /**
     * Rebuilt on each extractLines call; filterText treats both lists the same way.
     */
    static ArrayList<String> excludedTitles;
    static ArrayList<String> excludedTexts;
    /**
     * When true, each accepted string is logged with its view resource name.
     */
    static Boolean debugLogging = false;

    /**
     * Scans the collapsed contentView's actions and returns the bitmap of the first action whose
     * serialized form starts with the int 12. It returns null when there is no contentView, when
     * no action matches, or when any reflection step throws.
     */
    public static Bitmap findNotificationBitmap(Notification n) {
        Bitmap b = null;

        if (n.contentView == null) {
            return null;
        }

        try {
            // mActions is private to RemoteViews, so it is read by reflection; any failure is
            // swallowed and leaves b null.
            Field actionsField = RemoteViews.class.getDeclaredField("mActions");
            actionsField.setAccessible(true);

            @SuppressWarnings("unchecked")
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) actionsField.get(n.contentView);
            for (Parcelable p : actions) {
                // Each action is written to a fresh parcel and read back from position 0, so the
                // first int is the first value that action writes; the parcel is recycled on both
                // the match and the no-match path.
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                int tag = parcel.readInt();
                if (tag == 12) {
                    b = readBitmapFromParcel(p, parcel);
                    parcel.recycle();
                    break;
                }
                parcel.recycle();
            }
        } catch (Exception e) {
            // Ignore if anything fails
        }

        return b;
    }

    /**
     * Reads the view id and method name, which only advances the parcel; the result comes from the
     * action's private "bitmap" field by reflection. It is null if that class has no such field.
     */
    public static Bitmap readBitmapFromParcel(Parcelable p, Parcel parcel) {
        Bitmap b = null;
        try {
            int viewId = parcel.readInt();
            String methodName = parcel.readString();
            Field bitmapField = p.getClass().getDeclaredField("bitmap");
            bitmapField.setAccessible(true);
            b = (Bitmap) bitmapField.get(p);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Ignore
        }
        return b;
    }

    /**
     * On N and later, legacy mode keeps the parsing the same as the one-argument form used on
     * older releases.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Inserts one "[b]" marker after a short leading label. The first choice is the text before
     * the first "&nbsp;" when it is 3 to 39 characters with at most 3 spaces in it. Otherwise it
     * is the text after the first "</b>" when the part before is longer than 2. For example,
     * "Ann&nbsp;hi" becomes "Ann&nbsp;[b]hi".
     */
    public static String addBoldMarkers(String input) {
        String[] arrayOfStrings;
        // The lookbehind keeps "</b>" at the end of the first part, and the limit of 2 splits only
        // at the first occurrence.
        arrayOfStrings = input.split("(?<=</b>)", 2);
        // Splits just after the first "&nbsp;", which stays in the first part, so "Ann&nbsp;hi"
        // gives "Ann&nbsp;" (9 characters) and "hi".
        String[] output2 = input.split("(?<=\\S)(?<=\\&nbsp;)", 2);

        // The length bounds count the six characters of "&nbsp;" too. The token count minus one
        // allows at most three whitespace runs in the label.
        if (output2.length > 1 && output2[0].length() < 40 && output2[0].length() > 2
                && output2[0].split("\\s+").length - 1 < 4) {
            return output2[0] + "[b]" + output2[1];
        } else if (arrayOfStrings.length > 1 && arrayOfStrings[0].length() > 2) {
            return arrayOfStrings[0] + "[b]" + arrayOfStrings[1];
        }
        return input;
    }

    @SuppressLint("NewApi")
    public static String toHtmlLine(CharSequence textInput) {
        String tmpString = "";
        if ((textInput != null) && (textInput.length() >= 1)) {
            if (sdkVersion >= Build.VERSION_CODES.N) {
                tmpString = Html.toHtml(new SpannableStringBuilder(textInput), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim();
                // replaceFirst removes this prefix only once, and only where it appears with the
                // trailing space.
                tmpString = tmpString.replaceFirst("\\&#8234;&#8236;&nbsp; ", "");
                tmpString = addBoldMarkers(tmpString);
                Spanned textSpan;
                textSpan = fromHtml(tmpString);
                tmpString = textSpan.toString().trim();
                // Double newlines are replaced first so a blank line becomes one "<br>" rather
                // than two; "a\n\nb" becomes "a<br>b".
                tmpString = tmpString.replaceAll("(\r\n\n|\n\n)", "<br>");
                tmpString = tmpString.replaceAll("(\r\n|\n)", "<br>");
                // tmpString is not null here; this falls back to the raw text when the HTML round
                // trip leaves nothing.
                if (tmpString == null || tmpString.equals("")) {
                    tmpString = textInput.toString();
                    tmpString = tmpString.trim();
                    tmpString = tmpString.replaceAll("(\r\n\n|\n\n)", "<br>");
                    tmpString = tmpString.replaceAll("(\r\n|\n)", "<br>");
                }
            } else {
                tmpString = textInput.toString();
                tmpString = tmpString.trim();
                tmpString = tmpString.replaceAll("(\r\n\n|\n\n)", "<br>");
                tmpString = tmpString.replaceAll("(\r\n|\n)", "<br>");
            }
        }
        return tmpString;
    }

    /**
     * Returns null when the notification has no views, when the posting app's resources cannot be
     * loaded, or when filtering empties the title, content or big text. Otherwise it returns
     * primaryText, which may be "", followed by extraLines. Flipping isInbox1 inside this method
     * affects only the local copy passed to addInboxLines.
     */
    public static List<String> extractLines(Notification notif, String packageN, Context c, Boolean preferTicker, Boolean stopAtMarker1, String titlesToExclude, String textsToExclude, int maxLength1, String stopText1, Boolean isInbox1, boolean resetStopForInbox) {
        stopText = stopText1;
        packageName = packageN;
        stopAtMarker = stopAtMarker1;
        addBoldLabels = false;
        maxLength = maxLength1;

        // The slots are static and still hold the previous call's values, so every one is cleared
        // before scanning.
        primaryText = ""; summaryText = ""; extraLines = new ArrayList<String>(); resultLines = new ArrayList<String>();
        titleText = ""; contentText = ""; bigText = ""; inboxLine0 = ""; inboxLine1 = ""; inboxLine2 = "";
        inboxLine3 = ""; inboxLine4 = ""; inboxLine5 = ""; inboxLine6 = ""; inboxLine7 = ""; inboxLine8 = ""; tickerText = ""; fallbackText = ""; pendingText = "";

        RemoteViews views = null;
        // The expanded view is preferred, and the collapsed view is used only when there is no
        // expanded one.
        if (notif.bigContentView != null) {
            views = notif.bigContentView;
        } else {
            views = notif.contentView;
        }
        if (views == null) {
            return null;
        }

        Resources res;
        try {
            // Resources of the posting package are needed to turn each action's view id into a
            // name such as "pkg:id/title".
            res = c.getPackageManager().getResourcesForApplication(packageN);
            if (res == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        try {
            // use reflection to read the RemoteViews actions
            Field actionsField = RemoteViews.class.getDeclaredField("mActions");
            actionsField.setAccessible(true);

            @SuppressWarnings("unchecked")
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) actionsField.get(views);
            // Only actions whose first int is 2 are examined. The next int is used as a view id,
            // then a method name is read, and then an int that must be 9 or 10 before the
            // CharSequence.
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);

                int tag = parcel.readInt();
                if (tag != 2) { parcel.recycle(); continue; }
                int setText = parcel.readInt();
                String methodName = parcel.readString();
                if (methodName == null) {
                    parcel.recycle();
                    continue;
                } else if (methodName.equals("setText")) {
                    int methodId = parcel.readInt();
                    if ((methodId == 9) || (methodId == 10)) {
                        CharSequence textInput = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
                        if ((textInput == null) || (textInput.length()<1)) { parcel.recycle(); continue; }
                        // getResourceName throws for an unknown id. The outer catch then ends the
                        // whole scan and keeps the slots already filled.
                        String vId = res.getResourceName(setText);
                        if (vId == null || vId.equals("")) { parcel.recycle(); continue; }

                        String tmp = toHtmlLine(textInput);
                        if (tmp == null || tmp.equals("")) { parcel.recycle(); continue; }
                        if(debugLogging) Log.e("Notif added", vId+" - "+tmp);
                        // These are substring tests, so an id like ":id/text2" also fills
                        // contentText, and the first matching branch in this order wins.
                        if (vId.contains(":id/title")) {
                            if (titleText.equals("")) titleText = tmp;
                        } else if (vId.contains(":id/text")) {
                            if (contentText.equals("")) contentText = tmp;
                        } else if (vId.contains(":id/big_text")) {
                            if (bigText.equals("")) bigText = tmp;
                        } else if (vId.contains(":id/inbox_text0")) {
                            if (inboxLine0.equals("")) inboxLine0 = tmp;
                        } else if (vId.contains(":id/inbox_text1")) {
                            if (inboxLine1.equals("")) inboxLine1 = tmp;
                        } else if (vId.contains(":id/inbox_text2")) {
                            if (inboxLine2.equals("")) inboxLine2 = tmp;
                        } else if (vId.contains(":id/inbox_text3")) {
                            if (inboxLine3.equals("")) inboxLine3 = tmp;
                        } else if (vId.contains(":id/inbox_text4")) {
                            if (inboxLine4.equals("")) inboxLine4 = tmp;
                        } else if (vId.contains(":id/inbox_text5")) {
                            if (inboxLine5.equals("")) inboxLine5 = tmp;
                        } else if (vId.contains(":id/inbox_text6")) {
                            if (inboxLine6.equals("")) inboxLine6 = tmp;
                        } else if (vId.contains(":id/inbox_text7")) {
                            if (inboxLine7.equals("")) inboxLine7 = tmp;
                        } else if (vId.contains(":id/inbox_text8")) {
                            if (inboxLine8.equals("")) inboxLine8 = tmp;
                        } else if (vId.contains(":id/info")) {
                            // info text is ignored
                        } else {
                            // The first unmatched string goes to tickerText and the second to
                            // fallbackText.
                            if (tickerText.equals("")) {
                                if (tickerText.equals("")) {
                                    tickerText = tmp;
                                }
                            } else {
                                if (fallbackText.equals("")) {
                                    if (fallbackText.equals("")) {
                                        fallbackText = tmp;
                                    }
                                }
                            }
                        }
                    }
                }
                // Paths that skip an action recycle their parcel before continue, so each parcel
                // is recycled once.
                parcel.recycle();
            }
        } catch (Exception e) {
        }

        if(debugLogging) {}

        // The extras are read only when title, content, big text, first inbox line and ticker are
        // all empty.
        if ((sdkVersion >= Build.VERSION_CODES.LOLLIPOP) && (titleText.equals("")) && (contentText.equals("")) && (bigText.equals("")) && (inboxLine0.equals("")) && (tickerText.equals(""))) {
            extractFromExtras(notif);
        }

        // The cut counts characters of the HTML string, including "<br>" tags. With maxLength 5,
        // "Hello world" becomes "Hello..".
        if (titleText.length() > maxLength) titleText = titleText.substring(0,maxLength)+"..";
        if (contentText.length() > maxLength) contentText = contentText.substring(0,maxLength)+"..";
        if (bigText.length() > maxLength) bigText = bigText.substring(0,maxLength)+"..";
        if (inboxLine0.length() > maxLength) inboxLine0 = inboxLine0.substring(0,maxLength)+"..";
        if (inboxLine1.length() > maxLength) inboxLine1 = inboxLine1.substring(0,maxLength)+"..";
        if (inboxLine2.length() > maxLength) inboxLine2 = inboxLine2.substring(0,maxLength)+"..";
        if (inboxLine3.length() > maxLength) inboxLine3 = inboxLine3.substring(0,maxLength)+"..";
        if (inboxLine4.length() > maxLength) inboxLine4 = inboxLine4.substring(0,maxLength)+"..";
        if (inboxLine5.length() > maxLength) inboxLine5 = inboxLine5.substring(0,maxLength)+"..";
        if (inboxLine6.length() > maxLength) inboxLine6 = inboxLine6.substring(0,maxLength)+"..";
        if (inboxLine7.length() > maxLength) inboxLine7 = inboxLine7.substring(0,maxLength)+"..";
        if (inboxLine8.length() > maxLength) inboxLine8 = inboxLine8.substring(0,maxLength)+"..";
        if (tickerText.length() > maxLength) tickerText = tickerText.substring(0,maxLength)+"..";
        if (fallbackText.length() > maxLength) fallbackText = fallbackText.substring(0,maxLength)+"..";

        // Each call rebuilds both lists from the pipe-separated strings.
        parseExcludedTitles(titlesToExclude);
        parseExcludedTexts(textsToExclude);
        // Filtering runs only if some exclusion exists. An excluded title, content or big text
        // drops the whole notification by returning null, while excluded inbox, ticker or fallback
        // text just becomes "" and is skipped when lines are chosen.
        if(excludedTexts.size() != 0 | excludedTitles.size() != 0) {
            if (!titleText.equals("")) {
                String titleN = filterText(titleText);
                if(titleN.equals("")) return null;
                else titleText = titleN;
            }
            if (!contentText.equals("")) {
                String contentN = filterText(contentText);
                if(contentN.equals("")) return null;
                else contentText = contentN;
            }
            if (!bigText.equals("")) {
                String bigN = filterText(bigText);
                if(bigN.equals("")) return null;
                else bigText = bigN;
            }
            if (!inboxLine0.equals("")) {
                inboxLine0 = filterText(inboxLine0);
            }
            if (!inboxLine1.equals("")) {
                inboxLine1 = filterText(inboxLine1);
            }
            if (!inboxLine2.equals("")) {
                inboxLine2 = filterText(inboxLine2);
            }
            if (!inboxLine3.equals("")) {
                inboxLine3 = filterText(inboxLine3);
            }
            if (!inboxLine4.equals("")) {
                inboxLine4 = filterText(inboxLine4);
            }
            if (!inboxLine5.equals("")) {
                inboxLine5 = filterText(inboxLine5);
            }
            if (!inboxLine6.equals("")) {
                inboxLine6 = filterText(inboxLine6);
            }
            if (!inboxLine7.equals("")) {
                inboxLine7 = filterText(inboxLine7);
            }
            if (!inboxLine8.equals("")) {
                inboxLine8 = filterText(inboxLine8);
            }
            if (!tickerText.equals("")) {
                tickerText = filterText(tickerText);
            }
            if (!fallbackText.equals("")) {
                fallbackText = filterText(fallbackText);
            }
        }

        // boldLabel returns its input unchanged while addBoldLabels is false.
        if ((sdkVersion >= Build.VERSION_CODES.LOLLIPOP) && (stopAtMarker)) {
            if (!bigText.equals("")) {
                bigText = boldLabel(bigText);
            }
            if (!contentText.equals("")) {
                contentText = boldLabel(contentText);
            }
        }

        // With inbox lines and resetStopForInbox, the stop marker is turned off, so addInboxLines
        // joins every line and appends "isInbox_true". The flag stays false until the next call
        // sets it again.
        if((!inboxLine0.equals("")) && (resetStopForInbox) && (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)) {
            stopAtMarker = false;
        }
        // The title is preferred as the primary line, and the body is chosen from big text, then
        // inbox lines, then content. With title "Ann", content "hi" and nothing else, the result
        // is ["Ann", "hi"].
        if (!titleText.equals(""))
        {
            if (!contentText.equals(""))
            {
                if (!bigText.equals("")) {
                    primaryText = titleText;
                    extraLines.add(bigText);
                } else {
                    // For this one package the order flag is inverted before adding lines, so its
                    // inbox lines come out in the reverse of the caller's choice.
                    if((!inboxLine0.equals(""))&&(packageN.equals("com.whatsapp"))) {
                        primaryText = titleText;
                        if(isInbox1) {
                            isInbox1 = false;
                        } else {
                            isInbox1 = true;
                        }
                        addInboxLines(isInbox1);
                    } else {
                        if ((!inboxLine0.equals(""))) {
                            primaryText = titleText;
                            addInboxLines(isInbox1);
                        } else {
                            primaryText = titleText;
                            extraLines.add(contentText);
                        }
                    }
                }
            } else if (!bigText.equals("")) {
                primaryText = titleText;
                extraLines.add(bigText);
            } else if (!inboxLine0.equals("")) {
                primaryText = titleText;
                if(packageN.equals("com.whatsapp")) {
                    if(isInbox1) {
                        isInbox1 = false;
                    } else {
                        isInbox1 = true;
                    }
                }
                addInboxLines(isInbox1);
            } else if (!tickerText.equals("")) {
                primaryText = titleText;
                extraLines.add(tickerText);
            } else {
                primaryText = titleText;
                extraLines.add(contentText);
            }
        }
        else if (!contentText.equals(""))
        {
            if (!bigText.equals("")) {
                primaryText = contentText;
                extraLines.add(bigText);
            } else if (!inboxLine0.equals("")) {
                primaryText = contentText;
                addInboxLines(isInbox1);
            } else if (!tickerText.equals("")) {
                primaryText = contentText;
                extraLines.add(tickerText);
            } else {
                // primaryText stays "", so the result is ["", content].
                extraLines.add(contentText);
            }
        }
        else if (!bigText.equals(""))
        {
            if (!inboxLine0.equals("")) {
                primaryText = bigText;
                addInboxLines(isInbox1);
            } else {
                extraLines.add(bigText);
            }
        }
        else if (!inboxLine0.equals(""))
        {
            // With no title, content or big text, the primary line stays "" and the inbox lines
            // form the body.
            addInboxLines(isInbox1);
        } else if (!tickerText.equals("")) {
            // With nothing but ticker and fallback strings, the ticker becomes the primary line
            // and the fallback becomes the body.
            if(!fallbackText.equals("")) {
                primaryText = tickerText;
                extraLines.add(fallbackText);
            } else {
                primaryText = tickerText;
            }
        }

        // The primary line is always the first entry, even when empty; if nothing was found, the
        // result is [""].
        resultLines.add(primaryText);
        if (extraLines.size() == 0) return resultLines;
        resultLines.addAll(extraLines);
        return resultLines;
    }

    @SuppressLint("NewApi")
    public static void extractFromExtras(Notification notif) {
        textLines = null;
        CharSequence cTitle = notif.extras.getCharSequence("android.title");
        CharSequence cSummaryText = notif.extras.getCharSequence("android.summaryText");
        CharSequence cSubText = notif.extras.getCharSequence("android.subText");
        CharSequence cText = notif.extras.getCharSequence("android.text");
        CharSequence cBigText = notif.extras.getCharSequence("android.bigText");
        CharSequence cInfoText = notif.extras.getCharSequence("android.title.big");
        textLines = notif.extras.getCharSequenceArray("android.textLines");
        CharSequence cTickerText = notif.tickerText;

        if (cTitle != null)
            titleText = toHtmlLine(cTitle);
        if (cSummaryText != null)
            contentText = toHtmlLine(cSummaryText);
        if (cText != null)
            bigText = toHtmlLine(cText);
        else {
            if (cBigText != null)
                bigText = toHtmlLine(cBigText);
        }

        if ((cSubText != null) && (contentText.equals(""))) {
            contentText = toHtmlLine(cSubText);
        }
        if ((cInfoText != null) && (contentText.equals(""))) {
            contentText = toHtmlLine(cInfoText);
        }
        if (cTickerText != null)
            tickerText = toHtmlLine(cTickerText);
        // A non-empty textLines array clears bigText and fills inbox slots in order; entries past
        // index 8 are ignored.
        if (textLines != null){
            for (int jj = 0; jj < textLines.length; jj++) {
                bigText = "";
                if (jj == 0) inboxLine0 = toHtmlLine(textLines[jj]);
                else if (jj == 1) inboxLine1 = toHtmlLine(textLines[jj]);
                else if (jj == 2) inboxLine2 = toHtmlLine(textLines[jj]);
                else if (jj == 3) inboxLine3 = toHtmlLine(textLines[jj]);
                else if (jj == 4) inboxLine4 = toHtmlLine(textLines[jj]);
                else if (jj == 5) inboxLine5 = toHtmlLine(textLines[jj]);
                else if (jj == 6) inboxLine6 = toHtmlLine(textLines[jj]);
                else if (jj == 7) inboxLine7 = toHtmlLine(textLines[jj]);
                else if (jj == 8) inboxLine8 = toHtmlLine(textLines[jj]);
            }
        }
    }

    /**
     * Collects the non-empty inbox slots, each passed through boldLabel, in slot order, or in
     * reverse when isInbox1 is true. It then joins them with "<br>" into a single extra line.
     */
    public static void addInboxLines(Boolean isInbox1) {
        List<String> lines = new ArrayList<String>();
        if(isInbox1) {
            if (!inboxLine8.equals("")) lines.add(boldLabel(inboxLine8));
            if (!inboxLine7.equals("")) lines.add(boldLabel(inboxLine7));
            if (!inboxLine6.equals("")) lines.add(boldLabel(inboxLine6));
            if (!inboxLine5.equals("")) lines.add(boldLabel(inboxLine5));
            if (!inboxLine4.equals("")) lines.add(boldLabel(inboxLine4));
            if (!inboxLine3.equals("")) lines.add(boldLabel(inboxLine3));
            if (!inboxLine2.equals("")) lines.add(boldLabel(inboxLine2));
            if (!inboxLine1.equals("")) lines.add(boldLabel(inboxLine1));
            if (!inboxLine0.equals("")) lines.add(boldLabel(inboxLine0));
        } else {
            if (!inboxLine0.equals("")) lines.add(boldLabel(inboxLine0));
            if (!inboxLine1.equals("")) lines.add(boldLabel(inboxLine1));
            if (!inboxLine2.equals("")) lines.add(boldLabel(inboxLine2));
            if (!inboxLine3.equals("")) lines.add(boldLabel(inboxLine3));
            if (!inboxLine4.equals("")) lines.add(boldLabel(inboxLine4));
            if (!inboxLine5.equals("")) lines.add(boldLabel(inboxLine5));
            if (!inboxLine6.equals("")) lines.add(boldLabel(inboxLine6));
            if (!inboxLine7.equals("")) lines.add(boldLabel(inboxLine7));
            if (!inboxLine8.equals("")) lines.add(boldLabel(inboxLine8));
        }
        // Each line is compared to stopText after boldLabel, by exact equality. Stopping early
        // keeps the "<br>" already added, so lines "A", "B", then the stop text give "A<br>B<br>".
        if(stopAtMarker) {
            String joined = "";
            int total = lines.size();
            int added = 0;
            for(String line:lines) {
                if(line.equals(stopText)) break;
                joined = joined + line;
                added = added + 1;
                if(added < total) joined = joined + "<br>";
            }
            extraLines.add(joined);
        } else {
            String joined = "";
            int total = lines.size();
            int added = 0;
            for(String line:lines) {
                joined = joined + line;
                added = added + 1;
                if(added < total) joined = joined + "<br>";
            }
            extraLines.add(joined);
            // "isInbox_true" is added as an ordinary entry of the returned list, and only in the
            // non-stop branch on Lollipop and later.
            if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP) {
                extraLines.add("isInbox_true");
            }
        }
    }

    /**
     * Returns the text unchanged when addBoldLabels is false or the package is one of the two
     * listed. Otherwise it bolds the part before the first colon if that part is 3 to 34
     * characters long, or else the first space-separated word. "Ann: hi" becomes "<b>Ann:</b> hi"
     * and "Hi there" becomes "<b>Hi </b>there".
     */
    public static String boldLabel(String rawlabel) {
        if ((!addBoldLabels) || (packageName.equals("com.android.phone")) || (packageName.equals("com.android.dialer")))
            return rawlabel;
        String[] output;
        output = rawlabel.split("\\:", 2);
        if((output.length > 1)&& output[0].length() < 35 && output[0].length() > 2) {
            return  "<b>"+output[0]+":</b>" + output[1];
        } else {
            output = rawlabel.split(" ", 2);
            if(output.length > 1) {
                return  "<b>"+output[0]+" </b>" + output[1];
            } else {
                return "<b>"+output[0]+" </b>";
            }
        }
    }

    /**
     * "none" means no exclusions. Otherwise the items are split on "|" and reading stops at the
     * first empty item, so "a||b" gives ["a"] and "" gives an empty list.
     */
    public static void parseExcludedTitles(String titlesToExclude) {
        excludedTitles = new ArrayList<String>();
        if(titlesToExclude.equals("none")) return;
        String[] items = titlesToExclude.split("\\|");
        for (String item : items) {
            if (item.equals("")) break;
            excludedTitles.add(item);
        }
    }

    /**
     * Uses the same parsing rules as parseExcludedTitles, with "none" meaning no exclusions.
     */
    public static void parseExcludedTexts(String textsToExclude) {
        excludedTexts = new ArrayList<String>();
        if(textsToExclude.equals("none")) return;
        String[] items = textsToExclude.split("\\|");
        for (String item : items) {
            if (item.equals("")) break;
            excludedTexts.add(item);
        }
    }

    /**
     * Case-insensitive substring match against both lists; any hit returns "". An exclusion
     * "promo" empties "Big PROMO today".
     */
    public static String filterText(String textToFix) {
        for (String exText: excludedTitles) {
            if (textToFix.toLowerCase().contains(exText.toLowerCase())) {
                textToFix = "";
                return textToFix;
            }
        }
        for (String exText: excludedTexts) {
            if (textToFix.toLowerCase().contains(exText.toLowerCase())) {
                textToFix = "";
                return textToFix;
            }
        }
        return textToFix;
    }
}
