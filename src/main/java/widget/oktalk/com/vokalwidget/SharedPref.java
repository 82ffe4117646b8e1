/*
 * Static helpers that read and write string, int and boolean values in the one preferences file
 * named by Statics.PREFS_NAME, so every caller shares a single store keyed by the constants
 * declared here. Setters write through an editor and apply(), which updates memory at once and
 * disk in the background; getters fall back to a default when the context is null.
 */
package widget.oktalk.com.vokalwidget;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    public static final String DEFAULT_STRING_VALUE = "";
    public static final String USER_ID = "USER_ID";
    public static final String EMAIL_ID = "EMAIL_ID";
    public static final String IS_WIDGET_ENABLED = "IS_WIDGET_ENABLED";


    /**
     * Any exception, such as the one thrown for a null context, is caught and printed, so a failed
     * write returns silently.
     */
    public static void setParam( Context context, String key, String val) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(Statics.PREFS_NAME, 0).edit();
            editor.putString(key, val).apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setIntParam( Context context, String key, int val) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(Statics.PREFS_NAME, 0).edit();
            editor.putInt(key, val).apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the empty string both for a missing key and for a null context, so callers test with
     * TextUtils.isEmpty rather than for null.
     */
    public static String getParam( Context context, String key) {
        String val = DEFAULT_STRING_VALUE;

        if (context != null) {
            val = context.getSharedPreferences(Statics.PREFS_NAME, 0).getString(key, DEFAULT_STRING_VALUE);
        }

        return val;
    }

    public static int getIntParam( Context context, String key) {
        int val = 0;
        if (context != null) {
            val = context.getSharedPreferences(Statics.PREFS_NAME, 0).getInt(key, 0);
        }
        return val;
    }


    /**
     * With a null context this returns false, not defValue; defValue applies only to a key that is
     * missing from the file.
     */
    public static boolean getBooleanParam( Context context, String key, boolean defValue) {
        boolean val = false;
        if (context != null) {
            val = context.getSharedPreferences(Statics.PREFS_NAME, 0).getBoolean(key, defValue);
        }
        return val;
    }

    public static void setBooleanParam( Context context, String key, boolean val) {
        try {

            SharedPreferences.Editor editor = context.getSharedPreferences(Statics.PREFS_NAME, 0).edit();
            editor.putBoolean(key, val).apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
