/*
 * Pro status holds when the package name is the Pro package or the default shared preferences have
 * HAS_DONATED set to true; Home uses it to hide the donate button.
 */
package com.DalvoNo.SilentTime;

import android.content.Context;
import android.preference.PreferenceManager;

public class Preferences {
    public static final String HAS_DONATED = "com.DalvoNo.SilentTime.Preferences.HAS_DONATED";
    
    public static boolean isProVersion(Context context) {
        return context.getPackageName().equals("com.DalvoNo.SilentTime.Pro") ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Preferences.HAS_DONATED, false);
    }
}
