/*
 * Runs AudioRecordingTask against Robolectric's microphone, fed by feed, then checks the handler's
 * calls, the last loudness, and the file and manager state. The task reads on a background thread
 * while the test polls, idling the main looper so that onPostExecute runs. Handler calls are kept
 * in order as strings in calls. The tests cover reaching the time limit, a recorder whose first
 * read fails, and a cancel mid-recording.
 */
package widget.oktalk.com.vokalwidget.media;

import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTaskTest {

    /** What the task reported, in order. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Volatile because updateVisualizerAmplitude runs on the recording thread while the test
     * polls; -1 means no block read yet, since the task's loudness is never negative.
     */
    private volatile double lastDecibels = -1;
    private String recordedFile;

    private final AudioRecordingHandler handler = new AudioRecordingHandler() {
        @Override
        public void onRecordSuccess(boolean isTimeOver, int duration, String rawFile, String outputFile) {
            // same is true when the raw and output paths agree.
            calls.add("success timeOver=" + isTimeOver + " duration=" + duration + " same=" + rawFile.equals(outputFile));
            recordedFile = rawFile;
        }

        @Override
        public void onRecordingError() {
            calls.add("error");
        }

        @Override
        public void onPositionUpdate(double duration, double amplitude, double maxDuration) {
        }

        @Override
        public void onRawRecordComplete(String rawFile, int bytesRead) {
            // Records both the byte count the task reports and the file's length on disk, so a
            // test sees that every counted byte was written.
            calls.add("complete bytes=" + bytesRead + " file=" + new File(rawFile).length());
        }

        @Override
        public void updateVisualizerAmplitude(double decibelLevel) {
            lastDecibels = decibelLevel;
        }
    };

    @Test
    public void aFullScaleToneRecordsUntilTimeIsOver() {
        // A full-scale square wave, every read filled at once with no delay, so recording runs
        // until time is over.
        feed(32767, 0, 0);
        AudioRecordingTask task = record("long");

        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // 8000 Hz 16-bit mono is 16000 bytes per second; with full 1600-byte reads the loop stops
        // at the first read that reaches MAX_TIME.
        int bytes = VoiceMessageRecordManager.MAX_TIME / 1000 * AudioRecordingTask.SAMPLING_RATE * 2;
        assertEquals("complete bytes=" + bytes + " file=" + bytes, calls.get(0));
        assertEquals("success timeOver=true duration=" + VoiceMessageRecordManager.MAX_TIME + " same=true", calls.get(1));
        // A square wave of ±32767 has RMS 32767, so the loudness is 20 log10(32767), about 90.3
        // dB.
        assertEquals(20 * Math.log10(32767), lastDecibels, 0.01);
    }

    @Test
    public void aRecorderThatReadsNothingIsAnError() {
        // The first read returns a negative error code, so no byte is written and onRecordingError
        // is the only call.
        feed(0, AudioRecord.ERROR_INVALID_OPERATION, 0);
        record("broken");
        assertEquals("error", calls.get(0));
        assertEquals(1, calls.size());
    }

    @Test
    public void cancelDeletesTheFileAndLeavesTheManagerCancelled() throws Exception {
        // 5 ms per read keeps the task recording long enough to cancel it mid-way.
        feed(1000, 0, 5);
        AudioRecordingTask task = AudioRecordingTask.newInstance(RuntimeEnvironment.getApplication(), "cancelled", null, handler, 0);
        task.execute();
        // Waits for the first loudness update so the cancel lands while the read loop is running.
        while (lastDecibels < 0) {
            Thread.sleep(5);
        }
        task.cancelRecording("test");
        // Idles the main looper on each pass so that the task's finishing step, posted there, runs
        // and the status becomes FINISHED.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A cancelled task calls no handler method, not even onRecordingError.
        assertTrue(calls.isEmpty());
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "record_cancelled.pcm").exists());
        assertFalse(VoiceMessageRecordManager.isRecordingStarted());
        assertTrue(VoiceMessageRecordManager.isRecordingCancelled());
    }

    /** The microphone hears a square wave of this amplitude, each read taking delayMs; a non-zero result is returned instead. */
    private static void feed(final int amplitude, final int result, final long delayMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size / 2; i++) {
                    // The sign alternates with each sample, and each sample is written low byte
                    // first, as the task decodes it.
                    short sample = (short) (i % 2 == 0 ? amplitude : -amplitude);
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                }
                // Returning size means every requested byte was filled.
                return result != 0 ? result : size;
            }
        });
    }

    private AudioRecordingTask record(String messageId) {
        AudioRecordingTask task = AudioRecordingTask.newInstance(RuntimeEnvironment.getApplication(), messageId, null, handler, 0);
        task.execute();
        // Polls for at most 1000 times 10 ms, 10 seconds, stopping at the first handler call.
        for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task;
    }
}
