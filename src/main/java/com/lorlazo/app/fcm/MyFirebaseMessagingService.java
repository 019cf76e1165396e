package com.lorlazo.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrirex.util.RBLog;
import com.zenrirex.web.RBApiClient;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app.R;
import com.lorlazo.app.web.AppWebService;

import java.util.Map;

/**
 * Turns FCM data payloads into notifications and reports each new token.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";

    public static void sendRegistrationToServer(Context ctx, String refreshedToken) {
        // Runs asynchronously, and the response is ignored.
        AppWebService.push(ctx)
            .executeAsync(new RBApiClient.Callback<RBApiClient.Response>() {
                @Override
                public void finished(RBApiClient.Response item) {
                    // dont really need to do anything
                }
            });
    }


    /** Display a notification in the systray.
     * @param ctx App context
     * @param id Our method for stopping duplicate notifications.  Pass in an id and the same
     *           notification will be replaced instead of stacked.
     * @param title Notification title
     * @param text Notification message
     * @param url Deep link to app
     * @param uuid Push notification tracking UUID, passed on to the opened activity.
     */
    @SuppressWarnings("SameParameterValue")
    private static void showNotification(Context ctx, int id, String title, String text, String url, String uuid) {

        NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == mNM) return; // No notification manager, nothing to show.

        // If empty, just use app name.
        if (null == title) {
            title = ctx.getString(R.string.app_name);
        }

        // If empty, no big deal.
        if (null == text) {
            text = "";
        }

        PendingIntent contentIntent;
        // With a url, the notification opens MainActivity with that url as its data; otherwise it
        // just brings MainActivity forward. REORDER_TO_FRONT reuses a running instance instead of
        // stacking a new one.
        if (!TextUtils.isEmpty(url)) {
            Intent residentPageWebView = new Intent(ctx, MainActivity.class);
            if (uuid != null) {
                residentPageWebView.putExtra("uuid", uuid);
            }
            residentPageWebView.setData(Uri.parse(url));
            residentPageWebView.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            //noinspection deprecation
            contentIntent = PendingIntent.getActivity(ctx, id, residentPageWebView, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent launchActivity = new Intent(ctx, MainActivity.class);
            if (uuid != null) {
                launchActivity.putExtra("uuid", uuid);
            }
            launchActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            //noinspection deprecation
            contentIntent = PendingIntent.getActivity(ctx, id, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Channels exist only from API 26. Creating the channel again on every notification is
        // harmless, because an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("push_notifications", "Push Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            // On API 26 and later, this channel setting governs vibration, not the builder's
            // defaults.
            notificationChannel.enableVibration(false);

            mNM.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the one created above; versions before API 26 ignore it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "push_notifications");

        // From Lollipop on, small icons are drawn only from their alpha, so a flat icon is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_info);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        mBuilder.setContentTitle(title);

        // This will expand the message
        NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
        bigtextstyle.bigText(text);
        mBuilder.setStyle(bigtextstyle);
        mBuilder.setContentText(text);

        // The ticker gets the message text only when it is shorter than 200 characters; otherwise
        // it gets the title.
        if (text.length() < 200) {
            mBuilder.setTicker(text);
        } else {
            mBuilder.setTicker(title);
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        // The url is the tag, so a notification is replaced only when both the url and the id
        // match. A null url means no tag.
        mNM.notify(url, id, mBuilder.build());

    }

    /**
     * Handles an incoming message payload and shows it as a notification.
     * @param ctx App context
     * @param bundle Message data
     */
    public void onMessage(Context ctx, Map<String,String> bundle) {
        if (bundle == null) return;
        RBLog.d(TAG, bundle.toString());

        String title = bundle.get("title");
        String message = bundle.get("text");
        String url = bundle.get("url");
        String uuid = bundle.get("uuid");

        // Without a parsable "id", every message shares 99, so it replaces the last one with the
        // same url. A value that is not a number keeps 99.
        int notificationId = 99;
        if (bundle.containsKey("id")) {
            try {
                String tmpNotificationId = bundle.get("id");
                if (tmpNotificationId != null) {
                    notificationId = Integer.valueOf(tmpNotificationId);
                }
            } catch (Exception e) {
                // nah, we don't care about no stinkin errors here.
            }
        }

        // The trackback is sent only when a uuid is present. It is fire-and-forget and goes out
        // before the notification is shown.
        if (null != uuid) {
            AppWebService.sendPushTrackBackWithUuid(ctx, uuid, null)
                .executeAsync(null);
        }

        showNotification(ctx, notificationId, title, message, url, uuid);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RBLog.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            RBLog.d(TAG, "Message data payload: " + remoteMessage.getData());

            onMessage(this, remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        RBLog.d(TAG, "Refreshed token: " + token);
        // Every token refresh sends a new registration request.
        sendRegistrationToServer(MyFirebaseMessagingService.this, token);
    }
}
