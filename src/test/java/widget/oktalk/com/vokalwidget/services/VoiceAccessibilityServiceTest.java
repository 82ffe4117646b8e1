/*
 * Feeds the accessibility service hand-made window-change events and checks whether it starts or
 * stops the overlay service, using the shadow application's queues of started and stopped
 * services. onServiceConnected turns the widget flag in shared preferences on, and destroying the
 * service turns it off. When onServiceConnected was never called, events do nothing.
 */
package widget.oktalk.com.vokalwidget.services;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void whatsAppScreensShowTheOverlayAndOtherAppsHideIt() {
        ServiceController<VoiceAccessibilityService> controller = Robolectric.buildService(VoiceAccessibilityService.class).create();
        VoiceAccessibilityService service = controller.get();
        service.onServiceConnected();
        assertTrue(SharedPref.getBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, false));

        // The conversation screen and the home screen of the messaging app both start the overlay,
        // each tagged with a different source extra.
        service.onAccessibilityEvent(windowOf("com.whatsapp", Statics.WHATSAPP_CONV));
        assertOverlayStartedFrom(Statics.WIDGET_CHAT);
        service.onAccessibilityEvent(windowOf("com.whatsapp", Statics.WHATSAPP_HOME));
        assertOverlayStartedFrom(Statics.WIDGET_LIST);

        // The overlay's own windows are ignored; another app stops it.
        service.onAccessibilityEvent(windowOf("widget.oktalk.com.vokalwidget", "android.widget.FrameLayout"));
        assertNull(shadowOf(app).getNextStoppedService());
        service.onAccessibilityEvent(windowOf("com.android.chrome", "com.google.android.apps.chrome.Main"));
        // Another app's window stops the overlay service and starts nothing new.
        assertEquals(CreateOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        // The default passed is true, so reading false proves the flag was written off.
        assertFalse(SharedPref.getBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, true));
    }

    @Test
    public void nothingHappensWhileTheWidgetIsOff() {
        // onServiceConnected is never called here.
        VoiceAccessibilityService service = Robolectric.buildService(VoiceAccessibilityService.class).create().get();
        service.onAccessibilityEvent(windowOf("com.whatsapp", Statics.WHATSAPP_CONV));
        service.onAccessibilityEvent(windowOf("com.android.chrome", "com.google.android.apps.chrome.Main"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    private void assertOverlayStartedFrom(String source) {
        // getNextStartedService consumes the intent, so each call checks the next start in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CreateOverlayService.class.getName(), started.getComponent().getClassName());
        assertEquals(source, started.getStringExtra(Statics.SOURCE));
    }

    private static AccessibilityEvent windowOf(String packageName, String className) {
        // TYPE_WINDOW_STATE_CHANGED is the event kind a screen coming to the front produces.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }
}
