/* Stand-in for Firebase Cloud Messaging: no push server is reachable here, so the token is made on this device and messages reach the service only when something hands them to it. Just the members the app calls. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context application_context;

    private FirebaseApp(Context context) {
        application_context = context.getApplicationContext();
    }

    /** The messaging service calls this when it starts, as the real library does when the app starts. */
    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return application_context;
    }
}
