/*
 * Watches accessibility events and starts or stops CreateOverlayService depending on which app and
 * screen is in front. The IS_WIDGET_ENABLED flag in SharedPref is set true when the system
 * connects the service and false when it is destroyed. Each event is acted on only while that flag
 * is true. Events from the widget's own package are skipped, which keeps its overlay from stopping
 * itself.
 */
package widget.oktalk.com.vokalwidget.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.helpers.Logger;
import widget.oktalk.com.vokalwidget.helpers.Utils;

public class VoiceAccessibilityService extends AccessibilityService {

    private static String TAG = VoiceAccessibilityService.class.getName();

    @Override
    public void onServiceConnected() {
        SharedPref.setBooleanParam(this, SharedPref.IS_WIDGET_ENABLED, true);
    }

    @Override
    public void onDestroy() {
        SharedPref.setBooleanParam(this, SharedPref.IS_WIDGET_ENABLED, false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        boolean isWidgetEnabled = SharedPref.getBooleanParam(this, SharedPref.IS_WIDGET_ENABLED, false);
        // Events without a package name, or with an empty one, are ignored along with the widget's
        // own events.
        if (isWidgetEnabled == true && null != event.getPackageName()
                && Utils.isStringNotNull(event.getPackageName().toString())
                && !event.getPackageName().equals("widget.oktalk.com.vokalwidget")) {
            Intent createOverlayIntent = new Intent(this, CreateOverlayService.class);

            // For the target package, the window class decides the SOURCE extra: the conversation
            // screen gets WIDGET_CHAT and the home screen gets WIDGET_LIST. Any other class from
            // that package leaves the overlay as it is.
            if (event.getPackageName().equals(Statics.WHATSAPP_PACKAGE)) {
                if (event.getClassName().toString().equalsIgnoreCase(Statics.WHATSAPP_CONV)) {
                    createOverlayIntent.putExtra(Statics.SOURCE, Statics.WIDGET_CHAT);
                    startService(createOverlayIntent);
                    Logger.d(TAG + " SHOW " + event.toString());

                } else if (event.getClassName().toString().equalsIgnoreCase(Statics.WHATSAPP_HOME)) {
                    createOverlayIntent.putExtra(Statics.SOURCE, Statics.WIDGET_LIST);
                    startService(createOverlayIntent);
                    Logger.d(TAG + " SHOW " + event.toString());
                }
            } else {
                // Any other foreground package stops the overlay; stopping a service that is not
                // running has no effect.
                stopService(createOverlayIntent);
                Logger.d(TAG + " HIDE " + event.toString());
            }
        }
    }

    @Override
    public void onInterrupt() {
        Logger.d(TAG + " interrupt");
    }
}
