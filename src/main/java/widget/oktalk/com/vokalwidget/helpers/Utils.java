package widget.oktalk.com.vokalwidget.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import widget.oktalk.com.vokalwidget.Statics;

public class Utils {

    /**
     * Folder on external storage for the files the widget shares; res/xml/provider_paths.xml
     * must cover it.
     */
    private static final String STORAGE_FOLDER = "VokalWidget";

    /**
     * False for null, the empty string and the literal "null" (Statics.CONSTANT_NULL).
     */
    public static boolean isStringNotNull(String value) {
        return value != null && !value.isEmpty() && !Statics.CONSTANT_NULL.equals(value);
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The app's folder on external storage, created if missing.
     */
    public static File getParentStorageDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), STORAGE_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e("Could not create " + dir.getAbsolutePath());
        }
        return dir;
    }
}
