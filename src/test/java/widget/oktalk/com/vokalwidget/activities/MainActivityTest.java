/*
 * Robolectric tests of MainActivity's widget switch. The switch mirrors the stored
 * IS_WIDGET_ENABLED flag on resume, and turning it on leads through permission dialogs, the
 * runtime permission request, accessibility settings and the overlay permission screen. Dialog
 * texts are compared with string resources, and started intents with settings actions. Robolectric
 * gives each test a fresh application, so granted permissions and stored preferences do not carry
 * over from one test to the next.
 */
package widget.oktalk.com.vokalwidget.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String RECORD = Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Used to grant or deny permissions and to read and write the stored preferences the activity
     * sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchFollowsTheStoredFlagOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwitchCompat toggle = controller.get().findViewById(R.id.sw_widget);
        // Unchecked because nothing has stored the flag yet in this test.
        assertFalse(toggle.isChecked());

        // The accessibility service turns the flag on while the user is away.
        SharedPref.setBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, true);
        // Pausing and resuming makes the activity read the flag again; the switch follows it and
        // the flag stays true.
        controller.pause().resume();
        assertTrue(toggle.isChecked());
        assertTrue(SharedPref.getBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, false));
    }

    @Test
    public void withBothPermissionsTheAccessibilityDialogLeadsToSettingsThenToTheOverlayScreen() {
        // With both permissions held, turning the switch on skips the permission dialogs and asks
        // for accessibility at once.
        shadowOf(app).grantPermissions(RECORD, STORAGE);
        MainActivity activity = switchOn();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_accessibility), text(dialog, R.id.title_textview));
        dialog.findViewById(R.id.proceed_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());

        // Any result from accessibility settings, a cancel here, leads on to the overlay
        // permission screen for this package.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:widget.oktalk.com.vokalwidget", overlay.getDataString());
    }

    @Test
    public void missingPermissionsAreExplainedThenRequested() {
        // With only storage held, only the record permission is explained and requested.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = switchOn();
        assertEquals(activity.getString(R.string.permission_record), text(ShadowDialog.getLatestDialog(), R.id.title_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed_button).performClick();
        assertArrayEquals(new String[]{RECORD}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Now neither permission is held, so a fresh activity shows the combined message and
        // requests both, storage first.
        shadowOf(app).denyPermissions(STORAGE);
        activity = switchOn();
        assertEquals(activity.getString(R.string.permission_record_storage_accessibility), text(ShadowDialog.getLatestDialog(), R.id.title_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed_button).performClick();
        assertArrayEquals(new String[]{STORAGE, RECORD}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedRequestOpensAccessibilitySettingsAndADenialOffersToAskAgain() {
        MainActivity activity = switchOn();
        // No permission is granted in this test; results are fed straight to the callback instead
        // of coming from a system prompt.
        activity.onRequestPermissionsResult(Statics.REQUEST_ID_MULTIPLE_PERMISSIONS, new String[]{STORAGE, RECORD},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(Statics.REQUEST_ID_MULTIPLE_PERMISSIONS, new String[]{STORAGE, RECORD},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Dialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_denied_title), text(yesNo, R.id.title_textview));
        assertEquals(activity.getString(R.string.permission_record_denied_explanation), text(yesNo, R.id.description_textview));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Yes asks again, for the missing permissions only.
        shadowOf(app).grantPermissions(STORAGE);
        yesNo.findViewById(R.id.yesButton).performClick();
        assertFalse(yesNo.isShowing());
        assertArrayEquals(new String[]{RECORD}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** Opens the settings screen and turns the widget on while the accessibility service is off. */
    private MainActivity switchOn() {
        // Storing false first makes setChecked(true) a real change, so the switch's listener fires
        // and must store true.
        SharedPref.setBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.sw_widget)).setChecked(true);
        assertTrue(SharedPref.getBooleanParam(app, SharedPref.IS_WIDGET_ENABLED, false));
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        // The view must exist in the dialog and be a TextView, or the cast or getText fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
