/*
 * Coordinates one voice recording at a time. A static singleton holds the Context, UI callback and
 * recording mode, claims transient audio focus, and drives an AudioRecordingTask whose callbacks
 * it forwards to the UIMessageRecorderInterface. startRecording must come first, because it
 * obtains the AudioManager that stop and cancel rely on and the message id that postRecording
 * checks. Permanent focus loss or a recording error cancels the recording and gives focus back.
 * Two static flags, set and read through synchronized methods, record whether a recording has
 * started or been cancelled; RawAudioPlayTask and VoiceMessageRecorder use them.
 */
package widget.oktalk.com.vokalwidget.media;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.UUID;

import widget.oktalk.com.vokalwidget.helpers.Logger;
import widget.oktalk.com.vokalwidget.helpers.Utils;

public class VoiceMessageRecordManager {

    public static String TAG = "VoiceMsgRcrdMgr";
    /**
     * 60000 ms, one minute; VoiceMessageRecorder also uses it as the MediaRecorder's maximum
     * duration.
     */
    static final int MAX_TIME = 1 * 60 *1000;

    private Context mContext;
    /**
     * Passed unchanged to AudioRecordingTask.newInstance, which interprets it.
     */
    private int mRecordingMode = 0;
    private VoiceMessageRecorder mRecorder;
    /**
     * volatile, so a newInstance or clearInstance on one thread is seen by getInstance on another.
     */
    private static volatile VoiceMessageRecordManager mInstance;

    private AudioRecordingTask mAudioRecordTask;
    private UIMessageRecorderInterface uiUpdateInterface;
    private String mMessageId;
    private AudioManager audioManager;

    private static volatile boolean RECORDING_STARTED = false;
    private static volatile boolean RECORDING_CANCELLED = false;


    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            // Only permanent loss cancels, with UI feedback. Transient loss and ducking leave the
            // recording running.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                cancelRecording(true);
            }
        }
    };

    private VoiceMessageRecordManager(Context context, UIMessageRecorderInterface uiUpdateInterface, int recordingMode) {
        mContext = context;
        this.uiUpdateInterface = uiUpdateInterface;
        mRecordingMode = recordingMode;
    }

    public static VoiceMessageRecordManager getInstance() {
        return mInstance;
    }

    public static void clearInstance() {
        if(mInstance != null) {
            mInstance.uiUpdateInterface = null;
            mInstance.mContext = null;
        }
        mInstance = null;
        // Also clears the recording task's own static instance, so the two slots are emptied
        // together.
        AudioRecordingTask.clearInstance();
    }

    /**
     * Reuses the existing singleton: its context and callback are dropped and replaced, while
     * mAudioRecordTask and the message id stay until the next startRecording.
     */
    public static VoiceMessageRecordManager newInstance(Context context, UIMessageRecorderInterface uiUpdateInterface, int recordingMode) {
        if(mInstance == null) {
            mInstance = new VoiceMessageRecordManager(context, uiUpdateInterface, recordingMode);
        } else {
            mInstance.releaseResources();
            mInstance.setData(context, uiUpdateInterface, recordingMode);
        }
        return mInstance;
    }

    private void releaseResources() {
        if(mRecorder != null) {
            mRecorder = null;
        }

        mContext = null;
        uiUpdateInterface = null;
    }

    private void setData(Context context, UIMessageRecorderInterface uiUpdateInterface, int recordingMode) {
        mContext = context;
        this.uiUpdateInterface = uiUpdateInterface;
        mRecordingMode = recordingMode;
    }

    public void startRecording() {
        Logger.d(TAG  + " startRecording: ");

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Transient focus is requested for the music stream. If it is refused, cancelRecording
        // runs at once, notifying the UI and abandoning focus.
        int result = requestFocus();
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.d(TAG + " AudioManager Couldn't get focus, release any held resources");
            cancelRecording(true);
        } else {
            // A fresh random id for each recording is handed to the recording task. postRecording
            // treats an empty id as a cancelled recording.
            mMessageId = UUID.randomUUID().toString();
            startRawRecording();
        }

    }

    public void stopRecording() {
        stopRawRecording();
        abandonFocus();
    }

    /**
     * Also reached from the focus listener and from the task's onRecordingError callback.
     */
    public void cancelRecording(boolean shouldFeedbackUI) {
        cancelRawRecording(shouldFeedbackUI);
        abandonFocus();
    }

    public void abandonFocus() {
        // audioManager is only assigned in startRecording, so stop, cancel and the focus calls
        // need startRecording to have run on this instance first.
        audioManager.abandonAudioFocus(afChangeListener);
    }

    public int requestFocus() {
        return audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void postRecording(boolean isTimeOver, String outputAudioFile, int duration) {
        if(uiUpdateInterface != null) {
            uiUpdateInterface.onPostRecording();
        }

        // onPostRecording always fires first. A missing message id, or an output path that fails
        // Utils.isStringNotNull, then turns the result into onCancelledRecording. isTimeOver and
        // duration are not used here.
        if ( TextUtils.isEmpty(mMessageId) || !Utils.isStringNotNull(outputAudioFile) ) {
            if(uiUpdateInterface != null) {
                uiUpdateInterface.onCancelledRecording();
            }
        }
    }

    // --------------------------------------------------------------------------------- Static Controls
    public static void cancelMessageRecording(boolean shouldFeedbackUi) {
        // Static entry point that cancels only while the started flag is set, so it does nothing
        // when no recording is running.
        if(mInstance != null && VoiceMessageRecordManager.isRecordingStarted()) {
            mInstance.cancelRecording(shouldFeedbackUi);
        }
    }

    // ---------------------------------------------------------------------------------- RAW RECORD HANDLERS
    /**
     * Starts the raw recording task and forwards its callbacks to the UI
     */
    private void startRawRecording() {
        Logger.d(TAG + " startRawRecording: START RAW RECORDING");
        mAudioRecordTask = AudioRecordingTask.newInstance(mContext, mMessageId, uiUpdateInterface, new AudioRecordingHandler() {

            @Override
            public void onRecordSuccess(boolean isTimeOver, int duration, String rawRecordedFilePath, String outputFilePath) {

                if (uiUpdateInterface != null) {
                    // Success is always reported with isSent true. Paths and duration come
                    // straight from the task.
                    uiUpdateInterface.onStoppedRecording(isTimeOver, rawRecordedFilePath, outputFilePath, duration, true);
                }
            }

            @Override
            public void onRecordingError() {
                cancelRecording(true);
            }

            @Override
            public void onPositionUpdate(double duration, double amplitude, double maxDuration) {
                if (uiUpdateInterface != null) {
                    uiUpdateInterface.onRecordingPeriodicFeedback(duration, amplitude, maxDuration);
                }
            }

            @Override
            public void onRawRecordComplete(String rawFile, int numAudioRecordBytesRead) {
                if (uiUpdateInterface != null) {
                    uiUpdateInterface.onRawRecordingComplete(rawFile, numAudioRecordBytesRead);
                }
            }

            @Override
            @WorkerThread
            public void updateVisualizerAmplitude(double decibelLevel) {
                if (uiUpdateInterface != null) {
                    uiUpdateInterface.updateVisualizerAmplitude(decibelLevel);
                }
            }

        }, mRecordingMode);

        // Runs on AsyncTask's default serial executor, which is why RawAudioPlayTask moves to the
        // thread pool while the started flag is set.
        mAudioRecordTask.execute();
    }

    private void stopRawRecording() {
        if(mAudioRecordTask != null) {
            mAudioRecordTask.stopRecording();
        }
    }

    private void cancelRawRecording(boolean shouldFeedbackUI) {
        if(mAudioRecordTask != null) {
            mAudioRecordTask.cancelRecording("cancelRawRecording");
        }
        // The UI hears of the cancel even when no task exists, as long as feedback was asked for.
        if(shouldFeedbackUI && uiUpdateInterface != null) {
            uiUpdateInterface.onCancelledRecording();
        }
    }

    /**
     * Synchronized accessors keep each flag's reads and writes in order across threads. fromWhom
     * only labels the log line.
     */
    public static synchronized void setRecordingStarted(boolean isStarted, String fromWhom) {
        RECORDING_STARTED = isStarted;
        Logger.d(TAG + " setRecordingStarted: " + "FROM: " + fromWhom + " VAL: " + isStarted);
    }

    public static synchronized  boolean isRecordingStarted() {
        return RECORDING_STARTED;
    }

    public static synchronized void setRecordingCancelled(boolean isCancelled, String fromWhom) {
        RECORDING_CANCELLED = isCancelled;
        Logger.d(TAG + " setRecordingCancelled: " + "FROM: " + fromWhom + " VAL: " + isCancelled);
    }

    static synchronized boolean isRecordingCancelled() {
        return RECORDING_CANCELLED;
    }
}
