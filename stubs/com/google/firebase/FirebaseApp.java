package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase (its push server and Play services can't be had here): one app when
 * the app's string resource google_app_id is set, else none.
 */
public class FirebaseApp {
    private FirebaseApp() {}

    public static List<FirebaseApp> getApps(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        // Judged by the resource alone, not by apps actually initialized.
        if (id == 0 || context.getString(id).isEmpty()) return Collections.emptyList();
        return Collections.singletonList(new FirebaseApp());
    }
}
