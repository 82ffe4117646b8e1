package widget.oktalk.com.vokalwidget.helpers;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The one-argument forms log under the app's tag.
 */
public class Logger {

    private static final String TAG = "VokalWidget";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
