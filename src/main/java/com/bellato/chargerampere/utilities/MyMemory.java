/*
 * Keeps the popup window size in the default shared preferences as one "WIDTHxHEIGHT" string,
 * seeded on first use and split back into numbers by the getters.
 */
package com.bellato.chargerampere.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class MyMemory {
    private String WIDTH="popupwindowswidth";
    private String HEIGHT="popupwindowsheight";
    private SharedPreferences prefs;

    public MyMemory(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Example: a 1080 px wide screen gives 540, stored as "540x360" with a 480:720 height
        // ratio.
        int popupWindowsWidth = (metrics.widthPixels/2);
        if(!prefs.contains("popupwidth"))
            prefs.edit().putString("popupwidth",popupWindowsWidth+"x"+(popupWindowsWidth*480/720)).commit();
    }
    public int getPopupWindowsWidth()
    {
        // The "600x500" default applies only if the key is absent.
        return Integer.valueOf(prefs.getString("popupwidth", "600x500").split("x")[0]);
    }
    public int getPopupWindowsHeight()
    {
        return Integer.valueOf(prefs.getString("popupwidth", "600x500").split("x")[1]);
    }
}
