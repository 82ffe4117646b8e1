/*
 * Plays a raw 16-bit PCM recording through a streaming AudioTrack on an AsyncTask thread and
 * reports playback progress to a UIMessagePlayerInterface. One task is held in a static slot:
 * newInstance fills it, startPlayMessage requests audio focus and runs it, and stopPlaying or
 * clearInstance empties it. The background thread streams the file into the track in chunks.
 * stopPlaying, called from the UI or from the static focus listener, sets a volatile flag so that
 * loop stops writing, then stops and releases the track itself. A normal end and a stop both
 * finish by calling restoreDefaultUI(false, true).
 */
package widget.oktalk.com.vokalwidget.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import widget.oktalk.com.vokalwidget.helpers.Logger;

public class RawAudioPlayTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "RawAudioPlayTask";
    /**
     * The single playable task. A later newInstance call replaces it without stopping a task that
     * is already running.
     */
    private static RawAudioPlayTask mInstance = null;
    /**
     * Shared by all instances and set by each constructor. The static methods use it, so
     * newInstance must run before startPlayMessage.
     */
    private static AudioManager mAudioManager = null;

    private AudioTrack mAudioTrack;
    private Context mContext;
    private String mRawFilePath;
    private double mDurationMs;
    private UIMessagePlayerInterface mUiUpdateInterface;
    /**
     * Written by stopPlaying on the caller's thread and read by the write loop on the background
     * thread, hence volatile.
     */
    private volatile boolean mIsStopped = false;

    private RawAudioPlayTask(Context context,  String rawFilePath, UIMessagePlayerInterface uiUpdateInterface) {
        mContext  = context;
        mRawFilePath = rawFilePath;

        File file = new File(rawFilePath);
        // Expected length in milliseconds, worked out from the file's byte count by
        // AudioRecordingTask. It places the end-of-play marker.
        mDurationMs = AudioRecordingTask.getAudioDurationInMillis(file.length());
        mUiUpdateInterface = uiUpdateInterface;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void newInstance(Context context, String rawFilePath, UIMessagePlayerInterface uiUpdateInterface) {
        mInstance = new RawAudioPlayTask(context, rawFilePath, uiUpdateInterface);
    }

    public static RawAudioPlayTask getInstance() {
        return mInstance;
    }

    public static void clearInstance() {
        if(mInstance != null) {
            // Dropping the callback stops a task that is still running from updating the UI, since
            // every use of the callback checks it for null first.
            mInstance.mUiUpdateInterface = null;
        }
        mInstance = null;
    }

    public static void startPlayMessage() {
        if(mInstance != null) {
            mAudioManager.requestAudioFocus(afChangeListener, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
            // AsyncTask.execute queues tasks on one shared serial executor. While a recording task
            // may be holding that executor, playback goes to the thread pool so it runs in
            // parallel instead of waiting.
            if(VoiceMessageRecordManager.getInstance() != null && VoiceMessageRecordManager.isRecordingStarted()) {
                mInstance.executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                mInstance.execute();
            }
        }
    }

    public static void stopPlaying() {
        // Does nothing but clear the slot unless the track is playing. The order is: abandon
        // focus, cancel the task, set the flag that halts the write loop, then stop and release
        // the track and restore the UI.
        if(mInstance != null && mInstance.mAudioTrack != null && mInstance.mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioManager.abandonAudioFocus(afChangeListener);
            mInstance.cancel(true);
            mInstance.mIsStopped = true;
            try {
                if (mInstance.mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    mInstance.mAudioTrack.stop();
                }
            } catch (IllegalStateException e) {
            }

            mInstance.mAudioTrack.release();

            if (mInstance.mUiUpdateInterface != null) {
                Logger.d(TAG, "comment stop palying");
                mInstance.mUiUpdateInterface.restoreDefaultUI(false, true);
            }
        }
        clearInstance();
    }

    public static boolean isPlaying() {
        return mInstance != null && mInstance.mAudioTrack != null && mInstance.mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    // Abandon audio playback
    private static AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Full or transient focus loss stops playback through stopPlaying. A duck request or a
        // focus gain only logs.
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Logger.d(TAG, "Got focus outside condition");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Logger.d(TAG, "Loss focus outside condition");
                stopPlaying();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(TAG, "Loss focus transient outside condition");
                stopPlaying();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Logger.d(TAG, "Loss focus may duck outside condition");
            }

        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An IOException here is only logged. The task then returns without reaching the
            // restoreDefaultUI call at the end of playRawAudioFile.
            playRawAudioFile(mRawFilePath);
        } catch (IOException e) {
            Logger.e("Exception while playing raw audio: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    /**
     *
     * Plays a raw audio PCM file
     *
     * @param filePath
     * @throws IOException
     */
    private void playRawAudioFile(String filePath) throws IOException {
        if (filePath != null) {
            // The reported minimum buffer size becomes the streaming buffer. In MODE_STREAM, write
            // blocks until the track has room, which paces the loop to playback speed.
            int intSize = AudioTrack.getMinBufferSize(AudioRecordingTask.SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecordingTask.SAMPLING_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    intSize, AudioTrack.MODE_STREAM);

            mAudioTrack.setPositionNotificationPeriod(AudioRecordingTask.POSITION_NOTIFICATION_INTERVAL);
            // The marker sits at 95% of the expected length in frames. For a 4000 ms file that is
            // 0.95 × 4 × SAMPLING_RATE, which is 3.8 seconds' worth of frames. onMarkerReached
            // does nothing with it.
            Double markerPosDouble = 0.95 * (mDurationMs * 0.001 * AudioRecordingTask.SAMPLING_RATE);
            mAudioTrack.setNotificationMarkerPosition(markerPosDouble.intValue());

            mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && mUiUpdateInterface != null) {
                        // Elapsed seconds equal frames played divided by the sample rate. For
                        // example, 24000 frames at 8000 Hz report 3.0 to the progress donut.
                        double currentTimePosition = (track.getPlaybackHeadPosition() * 1.0f) / track.getSampleRate();
                        mUiUpdateInterface.updateDonutProgress(currentTimePosition);
                    }
                }
            });

            // Each read takes at most 524288 bytes, and exactly the bytes returned are written.
            int count = 512 * 1024; // 512 kb

            // Read the file into the buffer with the byte size
            File file = new File(filePath);
            byte[] byteData = new byte[count];
            FileInputStream in = null;

            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.e(TAG," RAW AUDIO PLAY ERROR " + e.getMessage());
                e.printStackTrace();
            }
            int bytesread = 0;
            int ret = 0;
            int size = (int) file.length();

            // Playback starts before the stream is checked, so even when the file failed to open,
            // the track is stopped and released below.
            mAudioTrack.play();
            if (in != null) {

                // bytesread grows only when a chunk is written. After a stop, writes are skipped
                // and the loop keeps reading until read returns -1, draining the file without
                // sound.
                while (bytesread < size) {
                    ret = in.read(byteData, 0, count);
                    if (ret == -1) // Check for the end of the file
                        break;
                    // Write the byte array to the track
                    if (mAudioTrack != null && !mIsStopped) {
                        if (mAudioTrack.getPlayState() != 0 && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                            mAudioTrack.write(byteData, 0, ret);
                            bytesread += ret;
                        }
                    }
                }
                in.close();

            } else {
                Logger.e(TAG,"playRawAudioFile(filePath): Fileinputstream null");
            }
            // Skipped after stopPlaying, which has already abandoned focus and stopped and
            // released the track.
            if (mAudioTrack != null && mIsStopped == false && mAudioTrack.getPlayState() != 0)
            {
                try {
                    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                    {
                        mAudioManager.abandonAudioFocus(afChangeListener);
                        mAudioTrack.stop();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mAudioTrack.release();
            }
            // Runs on the background thread after a normal end and after a stop alike, unless
            // clearInstance has already nulled the callback.
            if(mUiUpdateInterface != null)
            {
                mUiUpdateInterface.restoreDefaultUI(false, true);
            }
        }
    }
}
