// Stand-in for the Firebase Crashlytics crash-report service, which is not served here. It keeps
// the collection flag the app sets and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // This only stores the flag; the real Crashlytics turns crash-report collection on or off.
        collectionEnabled = enabled;
    }
}
