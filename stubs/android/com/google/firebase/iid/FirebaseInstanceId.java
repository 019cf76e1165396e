// Stand-in for Firebase's FirebaseInstanceId, not the real library.
package com.google.firebase.iid;

/**
 * getToken returns the push token this process was handed, null before one arrives. A token arrives
 * through setToken (not in the real library), which FirebaseMessagingService.onNewToken calls. It
 * is kept in memory only.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
