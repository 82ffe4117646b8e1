/*
 * Checks the service that posts a user's email by pointing it at a local mock HTTP server through
 * the "vokal.server" system property. For each intent it runs the service's handler and then reads
 * back what the server recorded and which user id was left in shared preferences. Answers must be
 * queued before a request is made, and setUp has to run first so that the property names the
 * started server.
 */
package widget.oktalk.com.vokalwidget.services;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class APIHelperServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // url("") ends in a slash; it is dropped, so the property holds only scheme, host and
        // port.
        System.setProperty("vokal.server", server.url("").toString().replaceAll("/$", ""));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("vokal.server");
        server.shutdown();
    }

    @Test
    public void sentEmailStoresTheAnsweredUserId() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"user_id\": 17}"));
        handle(emailIntent("new@example.com"));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/user/profile", request.getPath());
        assertEquals("new@example.com", new JSONObject(request.getBody().readUtf8()).getString("email"));
        assertEquals(17, SharedPref.getIntParam(app, SharedPref.USER_ID));
    }

    @Test
    public void anErrorOrAnAnswerWithoutUserIdKeepsTheStoredOne() {
        // A known id of 5, so an overwrite by either answer would show.
        SharedPref.setIntParam(app, SharedPref.USER_ID, 5);
        // A failing status whose body still carries a user_id: the 99 must not be stored.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"user_id\": 99}"));
        handle(emailIntent("a@example.com"));
        server.enqueue(new MockResponse().setBody("{\"id\": 99}"));
        handle(emailIntent("a@example.com"));

        // Both requests went out, so the unchanged 5 comes from how the answers were handled, not
        // from a skipped call.
        assertEquals(2, server.getRequestCount());
        assertEquals(5, SharedPref.getIntParam(app, SharedPref.USER_ID));
    }

    @Test
    public void intentsWithoutTheEmailActionSendNothing() throws Exception {
        // This intent has the email extra but no action at all.
        handle(new Intent(app, APIHelperService.class).putExtra(Statics.BUNDLE_EMAIL_ID, "a@example.com"));
        handle(emailIntent("a@example.com").setAction("OTHER_ACTION"));
        // Waits 200 ms for a request; null means neither intent sent one.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    private Intent emailIntent(String email) {
        return new Intent(app, APIHelperService.class).setAction(Statics.ACTION_SEND_EMAIL_API).putExtra(Statics.BUNDLE_EMAIL_ID, email);
    }

    /** What the IntentService's worker does with a started intent. */
    private static void handle(Intent intent) {
        // create() runs onCreate first; onHandleIntent is then called directly on the test thread
        // instead of on the service's worker.
        Robolectric.buildIntentService(APIHelperService.class, intent).create().get().onHandleIntent(intent);
    }
}
