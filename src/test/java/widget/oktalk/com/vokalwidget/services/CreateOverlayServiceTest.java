/*
 * Drives the floating microphone overlay service under Robolectric. A head view is added to the
 * window manager, a tap swaps it for a recording panel, and stop, cancel, effects, send and the
 * download link each change which view is shown. In setUp, audio is faked: the recorder source
 * yields a sine tone, and every buffer written to an AudioTrack is copied into played. Background
 * work is awaited with waitUntil, service internals are read by reflection through their field
 * names, and tearDown resets the record manager's static state between tests.
 */
package widget.oktalk.com.vokalwidget.services;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.ConnectionPool;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.custom.RecordingBlipView;
import widget.oktalk.com.vokalwidget.helpers.Config;
import widget.oktalk.com.vokalwidget.media.AudioRecordingTask;
import widget.oktalk.com.vokalwidget.media.VoiceMessageRecordManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateOverlayServiceTest {

    private Application app;
    private WindowManager wm;
    private ServiceController<CreateOverlayService> controller;
    /**
     * Every PCM buffer the app writes to an AudioTrack, appended in order; guarded by its own lock
     * because the listener and the test thread both touch it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Count of microphone reads; volatile because the thread reading the recorder increments it
     * while waitUntil reads it on the test thread.
     */
    private volatile int micReads = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Both permissions are granted and overlays allowed, so create adds the head; the
        // permission test withdraws them one at a time.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // The feedback beeps are known to the host as 150 ms sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // The microphone hears a 440 Hz tone, at about ten times real speed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the tone's phase carries on smoothly from one
            // buffer to the next.
            int frame = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size / 2; i++, frame++) {
                    // Amplitude 8000 of 32767 is about a quarter of full scale; frame divided by
                    // the sampling rate gives the time in seconds.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / AudioRecordingTask.SAMPLING_RATE));
                    // Low byte first, then high byte: 16-bit little-endian PCM, two bytes per
                    // sample, so size/2 samples fill the buffer.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                micReads++;
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Stops the service a test left running; tests that destroy it themselves set
            // controller to null first.
            controller.destroy();
        }
        // The record manager's state is static, so without this reset the next test would see the
        // previous recording.
        VoiceMessageRecordManager.clearInstance();
        VoiceMessageRecordManager.setRecordingStarted(false, "test");
    }

    @Test
    public void headSitsAtTheRightEdgeAThirdDownAndLeavesOnDestroy() {
        controller = Robolectric.buildService(CreateOverlayService.class).create();

        List<View> views = views();
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Head x is the display width less 10 pixels and y a third of its height; a 1080 by 1920
        // display would give 1070 and 640.
        assertEquals(metrics.widthPixels - 10, params.x);
        assertEquals(metrics.heightPixels / 3, params.y);
        assertEquals(R.drawable.widget_mic, shadowOf(((ImageView) views.get(0)).getDrawable()).getCreatedFromResId());

        controller.destroy();
        controller = null;
        assertTrue(views().isEmpty());
    }

    @Test
    public void withoutOverlayOrRecordPermissionNothingIsAdded() {
        ShadowSettings.setCanDrawOverlays(false);
        CreateOverlayService service = Robolectric.buildService(CreateOverlayService.class).create().get();
        // With overlays refused, the service stops itself during create.
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed again, but the microphone permission is now denied, which must also
        // stop the service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(CreateOverlayService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(views().isEmpty());
    }

    @Test
    public void tapRecordsCountsDownAndStopShowsThePickerWhileCancelBringsTheHeadBack() {
        View panel = startRecording();
        TextView counter = panel.findViewById(R.id.overlay_recording_counter_text);
        // The counter counts down from 0:29 as the tone is recorded.
        waitUntil(() -> counter.getText().toString().matches("0:2[0-7]"));
        // The blip view's finalAnimVal field, read by reflection, must exceed the starting radius
        // dimension, showing that the tone's loudness reached the view.
        float blipRadius = ReflectionHelpers.getField(panel.findViewById(R.id.overlay_recording_blip_view), "finalAnimVal");
        assertTrue("the blip grows with the tone: " + blipRadius, blipRadius > app.getResources().getDimensionPixelSize(R.dimen.recording_blip_initial_radius));

        // Cancel throws the take away: the head comes back alone and the manager no longer reports
        // a recording.
        panel.findViewById(R.id.overlay_recording_layout_cancel).performClick();
        assertHeadOnly();
        assertFalse(VoiceMessageRecordManager.isRecordingStarted());

        // A second tap records again; the seconds keep two digits, and at 29 s recording stops by
        // itself and the effect picker shows with send disabled.
        panel = startRecording();
        TextView secondCounter = panel.findViewById(R.id.overlay_recording_counter_text);
        // The counter counts down, so 0:0x means at least 20 s have passed on the main looper
        // clock; one waitUntil can advance it by up to 25 s.
        waitUntil(() -> secondCounter.getText().toString().matches("0:0[0-9]"));
        View picker = panel.findViewById(R.id.post_rec_container);
        waitUntil(() -> picker.getVisibility() == View.VISIBLE);
        ImageView send = panel.findViewById(R.id.overlay_send_recording);
        assertEquals(View.GONE, panel.findViewById(R.id.rec_container).getVisibility());
        assertEquals(R.drawable.overlay_send_disabled, shadowOf(send.getDrawable()).getCreatedFromResId());
        // No effect is chosen yet, so send shows its disabled image and has no click listener at
        // all.
        assertFalse(send.hasOnClickListeners());
    }

    @Test
    public void effectsAreRenderedPlayedAndToggleSend() throws Exception {
        View panel = startRecording();
        File raw = stopRecording(panel);
        ImageView send = panel.findViewById(R.id.overlay_send_recording);
        // raw is the unprocessed recording; effectPath, read from the service, is where each
        // chosen effect is rendered.
        String effectPath = ReflectionHelpers.getField(controller.get(), "mEffectPath");

        panel.findViewById(R.id.overlay_effect_first_container).performClick();
        // Waits until playback has emitted at least the whole rendered file; the size > 0 term
        // keeps an empty file from passing at once.
        waitUntil(() -> played.size() >= new File(effectPath).length() && played.size() > 0);
        byte[] helium = Files.readAllBytes(new File(effectPath).toPath());
        // The first effect keeps the sample count, and so the byte length, but changes the
        // samples.
        assertEquals(raw.length(), helium.length);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(raw.toPath()), helium));
        synchronized (played) {
            // Locked because the audio listener may still be appending; what was played must equal
            // the rendered file byte for byte.
            assertArrayEquals(helium, played.toByteArray());
        }
        // disable_overlay_first turning visible marks the first effect as chosen, and send becomes
        // enabled.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.disable_overlay_first).getVisibility());
        assertEquals(R.drawable.overlay_send_enabled, shadowOf(send.getDrawable()).getCreatedFromResId());

        // The same effect again removes it.
        panel.findViewById(R.id.overlay_effect_first_container).performClick();
        assertEquals(View.GONE, panel.findViewById(R.id.disable_overlay_first).getVisibility());
        assertEquals(R.drawable.overlay_send_disabled, shadowOf(send.getDrawable()).getCreatedFromResId());

        // Another one replaces the previous: the hall adds an echo tail.
        panel.findViewById(R.id.overlay_effect_second_container).performClick();
        panel.findViewById(R.id.overlay_effect_third_container).performClick();
        // The third effect's output is longer than the raw file, so this waits for that render to
        // land in effectPath.
        waitUntil(() -> new File(effectPath).length() > raw.length());
        assertEquals(View.GONE, panel.findViewById(R.id.disable_overlay_second).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.disable_overlay_third).getVisibility());
        assertTrue(send.hasOnClickListeners());
    }

    @Test
    public void sendEncodesAacSharesItToWhatsAppAndPostsStats() throws Exception {
        // A local server for the stats post; the property points the app at it, and 42 is the id
        // the post must carry.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        System.setProperty("vokal.server", server.url("").toString().replaceAll("/$", ""));
        SharedPref.setIntParam(app, SharedPref.USER_ID, 42);
        // The finally block clears the property and stops the server even when an assertion fails.
        try {
            View panel = startRecording();
            stopRecording(panel);
            // The fourth effect, which the stats below report as type "Robot".
            panel.findViewById(R.id.overlay_effect_fourth_container).performClick();
            panel.findViewById(R.id.overlay_send_recording).performClick();
            waitForHeadInsteadOf(panel);

            Intent share = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("com.whatsapp", share.getPackage());
            assertEquals("audio/aac", share.getType());
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared file is exposed through the app's content provider, and reading it back
            // through the resolver proves the URI resolves.
            assertEquals("content://widget.oktalk.com.vokalwidget.provider/vokal/vokal_whatsapp_msg.aac", uri.toString());
            byte[] aac;
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                aac = in.readAllBytes();
            }
            // Every frame starts with the ADTS sync word and holds its own length.
            int frames = 0;
            // Byte 1 masked with 0xF6 keeps the last four sync bits and the two layer bits, which
            // must be zero, and lets the version and CRC bits vary. The 13-bit length is the low
            // two bits of byte 3, all of byte 4 and the top three bits of byte 5; bytes 0x01,
            // 0x02, 0x3F give 2048+16+1 = 2065.
            for (int pos = 0; pos < aac.length; frames++) {
                assertEquals(0xFF, aac[pos] & 0xFF);
                assertEquals(0xF0, aac[pos + 1] & 0xF6);
                pos += ((aac[pos + 3] & 3) << 11) | ((aac[pos + 4] & 0xFF) << 3) | ((aac[pos + 5] & 0xFF) >> 5);
            }
            assertTrue(frames > 1);

            // Waits up to 10 s for the stats post, which may arrive after the share intent.
            RecordedRequest stats = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("/content/stats", stats.getPath());
            JSONObject body = new JSONObject(stats.getBody().readUtf8());
            assertEquals(42, body.getInt("user_id"));
            assertEquals("M", body.getString("operation"));
            assertEquals("Whatsapp", body.getString("platform"));
            assertEquals("Robot", body.getString("type"));
            // The stats answer is closed, so its connection goes back to the pool.
            ConnectionPool pool = Config.getClient().connectionPool();
            // Waits until the pool holds at least one connection and every one of them is idle.
            waitUntil(() -> pool.connectionCount() > 0 && pool.idleConnectionCount() == pool.connectionCount());
        } finally {
            System.clearProperty("vokal.server");
            server.shutdown();
        }
    }

    @Test
    public void anEffectThatCouldNotBeRenderedIsNotShared() {
        View panel = startRecording();
        // Deleting the raw recording leaves the effect nothing to read, so its render fails.
        assertTrue(stopRecording(panel).delete());
        panel.findViewById(R.id.overlay_effect_first_container).performClick();
        panel.findViewById(R.id.overlay_send_recording).performClick();
        waitForHeadInsteadOf(panel);
        // No share intent was started for the failed render, yet the panel still closed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMicrophoneThatReadsNothingBringsTheHeadBackAndReleasesAudioFocus() {
        // Every read returns an error code, so the recording gets no audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        controller = Robolectric.buildService(CreateOverlayService.class).create();
        views().get(0).performClick();
        View panel = views().get(0);
        waitForHeadInsteadOf(panel);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        assertNotNull(audio.getLastAudioFocusRequest());
        // Focus was requested for recording, and the listener abandoned is the same one that was
        // requested.
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theBlipHandsBackToASingleHoverPulse() {
        // Inflated straight from the recording layout; no service is needed to drive the blip
        // view.
        RecordingBlipView blip = LayoutInflater.from(app).inflate(R.layout.overlay_conatiner_recording_layout, null)
                .findViewById(R.id.overlay_recording_blip_view);
        blip.updateBlipAndDraw(60);
        ((ValueAnimator) ReflectionHelpers.getField(blip, "valAnimBlip")).end();
        ValueAnimator pulse = ReflectionHelpers.getField(blip, "valAnimHover");
        assertTrue("the hover pulse starts again after the blip", pulse != null && pulse.isStarted());

        // The next loudness shrinks the hover bubble and stops the pulse.
        blip.updateBlipAndDraw(60);
        assertFalse(pulse.isStarted());
    }

    @Test
    public void downloadLinkOpensTheStoreOrItsWebPage() {
        View panel = startRecording();
        panel.findViewById(R.id.tv_download_app).performClick();
        assertHeadOnly();
        assertEquals("market://details?id=com.oktalk.app", shadowOf(app).getNextStartedActivity().getDataString());

        // Without a store app the web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.oktalk.app"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        panel = startRecording();
        panel.findViewById(R.id.tv_download_app).performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    /** Starts the service if needed, taps the head and waits for the recording to run. */
    private View startRecording() {
        if (controller == null) {
            controller = Robolectric.buildService(CreateOverlayService.class).create();
        }
        assertHeadOnly();
        // A snapshot of the read count, so the wait below counts new reads rather than ones from
        // an earlier recording.
        int readsBefore = micReads;
        views().get(0).performClick();
        View panel = views().get(0);
        // The tap swaps the head for the panel, whose first child is the overlay container.
        assertEquals(R.id.overlay_container, ((android.view.ViewGroup) panel).getChildAt(0).getId());
        waitUntil(() -> micReads > readsBefore + 2);
        return panel;
    }

    /** Taps stop and waits for the effect picker; returns the raw recording. */
    private File stopRecording(View panel) {
        panel.findViewById(R.id.overlay_stop_recording).performClick();
        waitUntil(() -> panel.findViewById(R.id.post_rec_container).getVisibility() == View.VISIBLE);
        // rawFilePath names the unprocessed recording; a non-empty file shows that audio was
        // written.
        File raw = new File((String) ReflectionHelpers.getField(controller.get(), "rawFilePath"));
        assertTrue(raw.length() > 0);
        return raw;
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Waits until the panel has left and the head alone is shown again. */
    private void waitForHeadInsteadOf(View panel) {
        // A different view at index 0 means the panel was removed and a fresh head was added.
        waitUntil(() -> views().size() == 1 && views().get(0) != panel);
        assertHeadOnly();
    }

    private void assertHeadOnly() {
        List<View> views = views();
        assertEquals(1, views.size());
        assertNull(views.get(0).findViewById(R.id.overlay_container));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Up to 500 rounds: each moves the main looper clock on 50 ms, running its due tasks, then
        // sleeps 10 ms so that background threads progress. That allows at most 25 s of looper
        // time before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
