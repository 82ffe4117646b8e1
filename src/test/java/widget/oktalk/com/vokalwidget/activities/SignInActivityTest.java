/*
 * Robolectric tests of SignInActivity's three paths. An email already stored skips sign-in. An
 * account picked in the Google account chooser is stored, sent to APIHelperService, and leads to
 * MainActivity. A cancelled chooser changes nothing.
 */
package widget.oktalk.com.vokalwidget.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.services.APIHelperService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedEmailGoesStraightToMainActivity() {
        // The email must be stored before setup, when the activity checks it: no sign-in image is
        // shown and MainActivity starts at once.
        SharedPref.setParam(app, SharedPref.EMAIL_ID, "known@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        assertNull(activity.findViewById(R.id.iv_google_login));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedAccountIsStoredRegisteredAndOpensMainActivity() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = tapSignIn(activity);

        // The result as AccountManager's chooser returns it: RESULT_OK with the account name
        // extra.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@example.com"));

        assertEquals("new@example.com", SharedPref.getParam(app, SharedPref.EMAIL_ID));
        // The email reaches the service through ACTION_SEND_EMAIL_API and the BUNDLE_EMAIL_ID
        // extra, and MainActivity starts after it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(APIHelperService.class.getName(), service.getComponent().getClassName());
        assertEquals(Statics.ACTION_SEND_EMAIL_API, service.getAction());
        assertEquals("new@example.com", service.getStringExtra(Statics.BUNDLE_EMAIL_ID));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledChooserStoresNothing() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Intent chooser = tapSignIn(activity);

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // With nothing saved, the stored email reads as the empty string.
        assertEquals("", SharedPref.getParam(app, SharedPref.EMAIL_ID));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps the sign-in image; the account chooser of Android's AccountManager opens for Google accounts. */
    private static Intent tapSignIn(SignInActivity activity) {
        activity.findViewById(R.id.iv_google_login).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser is AccountManager's own activity, limited to com.google accounts through
        // allowableAccountTypes.
        assertTrue(chooser.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        assertEquals("com.google", chooser.getStringArrayExtra("allowableAccountTypes")[0]);
        return chooser;
    }
}
