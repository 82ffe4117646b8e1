package widget.oktalk.com.vokalwidget.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Gives text views the app's font from assets, keeping the android:textStyle their XML asks for.
 */
public class CustomFontUtils {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";

    private static Typeface mTypeface;

    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs) {
        int style = Typeface.NORMAL;
        if (attrs != null) {
            style = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "textStyle", Typeface.NORMAL);
        }
        textView.setTypeface(getTypeface(context), style);
    }

    private static synchronized Typeface getTypeface(Context context) {
        // Loaded once: every OKTextView shares the same Typeface.
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return mTypeface;
    }
}
