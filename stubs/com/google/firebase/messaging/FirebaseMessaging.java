/* Stand-in for Firebase Cloud Messaging: no push server is reachable here, so the token is made on this device and messages reach the service only when something hands them to it. Just the members the app calls. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The token is made once, here, since no push server can hand one out. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = String.format("%032x", new java.math.BigInteger(128, new SecureRandom()));
        }
        return Tasks.forResult(token);
    }
}
