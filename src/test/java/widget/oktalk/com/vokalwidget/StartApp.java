/*
 * Launches the app's launcher activity under Robolectric and follows it by hand. When -Daccount is
 * given, it signs in by feeding that account back as the chooser's result. It then runs each
 * started service and opens each activity the front one starts. Finally it prints which activity
 * is in front, the resource names of its visible views, and the stored email and user id.
 */
package widget.oktalk.com.vokalwidget;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric: mvn -q test -Dtest=StartApp
 * With -Daccount=NAME it taps the sign-in image and picks that account in the chooser.
 * With -Dvokal.server=URL the app talks to that server (default http://localhost:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity front = open(launch);

        String account = System.getProperty("account");
        View signIn = front.findViewById(R.id.iv_google_login);
        // The chooser step is skipped without an account property, or when the front screen has no
        // sign-in image.
        if (account != null && signIn != null) {
            signIn.performClick();
            Intent chooser = shadowOf(front).getNextStartedActivity();
            System.out.println("Account chooser: " + chooser);
            Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
            // Hands the chooser's result back as if the user had picked the account; only the
            // account name extra is set.
            shadowOf(front).receiveResult(chooser, Activity.RESULT_OK, picked);
        }
        // Lets the app run: the services and activities it starts are started in turn.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Services started while running a service join the same queue, so the loop runs them
            // as well.
            runService(service);
        }
        for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; ) {
            // Each opened activity becomes the front one, so the loop follows a chain of launches.
            front = open(next);
        }

        System.out.println("Activity in front: " + front.getClass().getName());
        StringBuilder ids = new StringBuilder();
        listShownIds(front.getWindow().getDecorView(), ids);
        System.out.println("Views shown:" + ids);
        System.out.println("Stored EMAIL_ID=" + SharedPref.getParam(context, SharedPref.EMAIL_ID)
                + " USER_ID=" + SharedPref.getIntParam(context, SharedPref.USER_ID));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is resolved from the intent's component; an intent without an explicit
        // component fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the screen is fully laid
        // out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Start flags 0 and start id 1.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        System.out.println("Service started: " + type.getName() + " " + intent.getAction());
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper, read by reflection from its
            // mServiceLooper field; idling it runs the queued work before the next service starts.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    private static void listShownIds(View view, StringBuilder ids) {
        // An invisible view hides its whole subtree, so none of it is walked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids whose top byte is 0x7f belong to the app's own resources; framework ids and views
        // without an id are skipped.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            ids.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listShownIds(((ViewGroup) view).getChildAt(i), ids);
            }
        }
    }
}
