// Stand-in for Firebase's FirebaseMessagingService, not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain Service. Started with action {@link #ACTION_NEW_TOKEN} it calls onNewToken with the
 * "token" extra; started with any other intent it calls onMessageReceived with a RemoteMessage
 * whose sender is the "from" extra and whose data are the other String extras. Both run on the
 * thread that starts the service. The base onNewToken hands the token to FirebaseInstanceId.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
        // The real base onNewToken does nothing; here it stores the token, so a subclass that
        // overrides it without calling super leaves getToken null.
        FirebaseInstanceId.getInstance().setToken(token);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (extras != null) {
                Map<String, String> data = new HashMap<>();
                for (String key : extras.keySet()) {
                    String value = extras.getString(key);
                    if (!"from".equals(key) && value != null)
                        data.put(key, value);
                }
                onMessageReceived(new RemoteMessage(extras.getString("from"), data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
