/*
 * Shared constants: the preferences file name, a permission request code, external package and
 * activity names, intent action and extra keys, and recording limits in milliseconds.
 */
package widget.oktalk.com.vokalwidget;

/**
 * this class is used to hold constants and other static data
 */

public class Statics {

    /**
     * Package-private; SharedPref uses it as the one preferences file name.
     */
    static final String PREFS_NAME = "OK_PREF";

    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    public static boolean USE_RAW_RECORDING = true;

    /**
     * Computed once when the class loads, from USE_RAW_RECORDING's initial true, giving 0 here and
     * 100 for the maximum; changing the flag later does not change either threshold.
     */
    public static final int VOICE_THRESHOLD_MIN = USE_RAW_RECORDING ? 0 : 25;

    public static final int VOICE_THRESHOLD_MAX = USE_RAW_RECORDING ? 100 : 60;

    public static final String WHATSAPP_CONV ="com.whatsapp.Conversation";
    public static final String WHATSAPP_HOME ="com.whatsapp.HomeActivity";
    public static final String WIDGET_CHAT ="WIDGET_CHAT";
    public static final String WIDGET_LIST ="WIDGET_LIST";

    public static final String CONSTANT_NULL = "null";
    public static final String SOURCE = "Source";

    public static final String ACTION_SEND_EMAIL_API = "ACTION_SEND_EMAIL_API";
    public static final String BUNDLE_EMAIL_ID = "BUNDLE_EMAIL_ID";
    /**
     * 59 * 1000 = 59000 ms; the other limits follow the same seconds-times-1000 form.
     */
    public static final int MAX_RECORDING_DURATION = 59 * 1000; //in millisecond
    public static final int MAX_PROFILE_AUDIO_DURATION = 6 * 1000; //in millisecond
    public static final int MAX_RECORDING_BG_DURATION = 3 * 1000; //in millisecond
    public static final int MAX_RECORDING_VOICE_OVER_DURATION = 6 * 1000; //in millisecond
    public static final int MAX_COMMENT_RECORDING_DURATION = 29*1000; // in milliseconds
    public static final int MAX_VOICE_MSG_DURATION = 59*1000;
}
