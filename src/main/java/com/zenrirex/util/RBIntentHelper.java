/*
 * Starts other apps for dialing, email, maps, SMS, web pages and sharing by building implicit
 * intents. Each intent gets FLAG_ACTIVITY_NEW_TASK so that a non-Activity Context can start it.
 * Most launch methods go through startOrToast, which asks PackageManager whether some activity can
 * handle the intent and otherwise shows a long toast. The toast text comes from string resource
 * ids in static fields, and the setters replace those ids for every later call. The two share
 * methods open a chooser directly instead.
 */
package com.zenrirex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zenrirex.rblibv2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RBIntentHelper {
    /**
     * These are process-wide defaults. Each launch method reads its id through the getter when it
     * runs, so a setter call takes effect on the next launch.
     */
    private static int noAppsCallMessageRes = R.string.no_apps_call;
    private static int noAppsEmailMessageRes = R.string.no_apps_email;
    private static int noAppsMapMessageRes = R.string.no_apps_map;
    private static int noAppsSmsMessageRes = R.string.no_apps_sms;
    private static int noAppsUrlMessageRes = R.string.no_apps_url;

    public static int getNoAppsCallMessageRes() {
        return noAppsCallMessageRes;
    }

    public static int getNoAppsEmailMessageRes() {
        return noAppsEmailMessageRes;
    }

    public static int getNoAppsMapMessageRes() {
        return noAppsMapMessageRes;
    }

    public static int getNoAppsSmsMessageRes() {
        return noAppsSmsMessageRes;
    }

    public static int getNoAppsUrlMessageRes() {
        return noAppsUrlMessageRes;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which startActivity
     * can reach for an implicit intent; an empty list gives false.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void launchCall(Context context, String phoneNum) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call. The
        // number is appended to the tel: URI without encoding.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsCallMessageRes()));
    }

    /**
     * A null argument is simply not added as an extra. The Spanned body is stored as a
     * CharSequence extra.
     */
    public static void launchEmail(Context context, String[] recipients, String subject, Spanned emailText) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
         if (recipients != null) {
             i.putExtra(Intent.EXTRA_EMAIL, recipients);
         }
         if (subject != null) {
             i.putExtra(Intent.EXTRA_SUBJECT, subject);
         }
         if (emailText != null) {
             i.putExtra(Intent.EXTRA_TEXT, emailText);
         }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsEmailMessageRes()));
    }

    /**
     * Same as the three-part overload, plus one attachment Uri under EXTRA_STREAM.
     */
    public static void launchEmail(Context context, String[] recipients, String subject, Spanned emailText, Uri attachment) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        if (recipients != null) {
            i.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (emailText != null) {
            i.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        if (attachment != null) {
            i.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsEmailMessageRes()));
    }

    public static void launchEmail(Context context, String[] recipients, String subject, Spanned emailText, ArrayList<Uri> attachments) {
        // ACTION_SEND_MULTIPLE takes the attachments as a parcelable ArrayList under EXTRA_STREAM.
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("plain/text");
        if (recipients != null) {
            i.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (emailText != null) {
            i.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        if (attachments != null) {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsEmailMessageRes()));
    }

    public static void launchEmail(Context context, String[] recipients, String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        if (recipients != null) {
            i.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            i.putExtra(Intent.EXTRA_TEXT, text);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsEmailMessageRes()));
    }

    /**
     * ACTION_SENDTO with a mailto: URI resolves only to apps that handle the mailto scheme. The
     * recipient goes in the URI, and a null recipient gives a bare "mailto:".
     */
    public static void launchEmailClientsOnly(Context context, String recipient, String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setType("text/plain");
        if (recipient != null) {
            i.setData(Uri.parse("mailto:" + recipient));
        } else {
            i.setData(Uri.parse("mailto:"));
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            i.putExtra(Intent.EXTRA_TEXT, text);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsEmailMessageRes()));
    }

    public static void launchMap(Context context, double lat, double lng, Integer zoom) {
        // Locale.ENGLISH keeps '.' as the decimal separator, and %f prints six decimals. Example:
        // 40.5 and -73.25 give "geo:40.500000,-73.250000?q=40.500000%2C-73.250000", because
        // Uri.encode escapes the comma.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng);
        uri += "?q=" + Uri.encode(String.format(Locale.ENGLISH, "%f,%f", lat, lng));
        if (zoom != null) {
            uri += "&z=" + zoom;
        }
        Uri gmmIntentUri = Uri.parse(uri);
        Intent i = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsMapMessageRes()));
    }

    public static void launchMap(Context context, String lat, String lng, String query, Integer zoom) {
        // Coordinates are used as given. A query is added in parentheses both after the geo path
        // and inside q, and Uri.encode keeps parentheses, so lat "1", lng "2" and query "Cafe"
        // give "geo:1,2(Cafe)?q=1%2C2(Cafe)".
        String uri = String.format(Locale.ENGLISH, "geo:%s,%s", lat, lng);
        if (query != null) {
            uri += "(" + query + ")";
        }
        uri += "?q=" + Uri.encode(String.format(Locale.ENGLISH, "%s,%s", lat, lng) +
                ((query != null) ? "(" + query + ")" : ""));
        if (zoom != null) {
            uri += "&z=" + zoom;
        }
        Uri gmmIntentUri = Uri.parse(uri);
        Intent i = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsMapMessageRes()));
    }

    public static void launchMap(Context context, String query) {
        // Spaces become '+', and other characters that are not plain are encoded, so '#' and '&'
        // stay in q. Example: "1 Main St" gives "geo:0,0?q=1+Main+St".
        String uri = Uri.encode(query, " ").replace(" ", "+");
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + uri);
        Intent i = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsMapMessageRes()));
    }

    public static void launchMap(Context context, String address, String name) {
        // Both parts are encoded with spaces kept, then the spaces become '+'. Example: "1 Main
        // St" and "Cafe Bar" give "geo:0,0?q=1+Main+St+(Cafe+Bar)".
        String uri = Uri.encode(address, " ") + "+(" + Uri.encode(name, " ") + ")";
        uri = uri.replace(" ", "+");
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + uri);
        Intent i = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsMapMessageRes()));
    }

    /**
     * The subject goes in as both subject and title. The body goes in as both text and sms_body,
     * the key that launchSms also uses.
     */
    public static void launchShare(Context context, String subject, String body) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TITLE, subject);
        }
        if (body != null) {
            i.putExtra(Intent.EXTRA_TEXT, body);
            i.putExtra("sms_body", body);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // There is no availability check here. The chooser is the activity started, and it needs
        // NEW_TASK too because it is a new Intent wrapping i.
        context.startActivity(Intent.createChooser(i, "Share Via:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void launchShareImage(Context context, Uri uri) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/png");
        // With a null uri, the intent carries only the image/png type and no stream.
        if (uri != null) {
            i.setDataAndType(uri, "image/png");
            i.putExtra(Intent.EXTRA_STREAM, uri);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(i, "Share Via:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void launchSms(Context context, @Nullable String toPhoneNum, @Nullable String smsBody) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Null and empty numbers both give a bare "sms:" URI.
        if (TextUtils.isEmpty(toPhoneNum)) {
            i.setData(Uri.parse("sms:"));
        } else {
            i.setData(Uri.parse("sms:" + toPhoneNum));
        }
        if (smsBody != null) {
            i.putExtra("sms_body", smsBody);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, i, context.getResources().getString(getNoAppsSmsMessageRes()));
    }

    public static void launchURL(Context context, String address) {
        String newAddress = address;

        if (!newAddress.startsWith("www.") && !newAddress.startsWith("http")) {
            newAddress = "www." + newAddress;
        }

        // http or https
        if (!newAddress.startsWith("http")) {
            newAddress = "http://" + newAddress;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(newAddress));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startOrToast(context, intent, context.getResources().getString(getNoAppsUrlMessageRes()));
    }

    public static void setNoAppsCallMessageRes(@StringRes int noAppsCallMessageRes) {
        RBIntentHelper.noAppsCallMessageRes = noAppsCallMessageRes;
    }

    public static void setNoAppsEmailMessageRes(int noAppsEmailMessageRes) {
        RBIntentHelper.noAppsEmailMessageRes = noAppsEmailMessageRes;
    }

    public static void setNoAppsMapMessageRes(@StringRes int noAppsMapMessageRes) {
        RBIntentHelper.noAppsMapMessageRes = noAppsMapMessageRes;
    }

    public static void setNoAppsSmsMessageRes(@StringRes int noAppsSmsMessageRes) {
        RBIntentHelper.noAppsSmsMessageRes = noAppsSmsMessageRes;
    }

    public static void setNoAppsUrlMessageRes(@StringRes int noAppsUrlMessageRes) {
        RBIntentHelper.noAppsUrlMessageRes = noAppsUrlMessageRes;
    }

    /**
     * message is already resolved text. When no activity matches, startActivity is skipped and
     * only the toast is shown.
     */
    public static void startOrToast(Context context, Intent intent, String message) {
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
