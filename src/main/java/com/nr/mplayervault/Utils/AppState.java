package com.nr.mplayervault.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * State of the running app: whether the vault was logged in and unlocked since it started.
 */
public class AppState {

    public static boolean loggedIn = false;
    public static boolean unlocked = false;

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
