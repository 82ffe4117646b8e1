/*
 * Records a 3GP file with AAC audio through one static MediaRecorder and reports the result to a
 * UIMessageRecorderInterface. getInstance configures the recorder and its output file in the app
 * cache. stopRecording stops it, checks that the file can be read and has a positive duration,
 * releases the recorder and reports success or failure. cancelRecording deletes the file and marks
 * the recording cancelled in VoiceMessageRecordManager. Releasing the recorder sets the static
 * field back to null, which is what lets getInstance build a new one.
 */
package widget.oktalk.com.vokalwidget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VoiceMessageRecorder {

    public static String TAG = "VoiceMessageRecorder";
    /**
     * Gates most debug logs in this class; a few Log.d calls ignore it.
     */
    public static boolean LOG_ON = true;
    UIMessageRecorderInterface uiUpdateInterface;
    /**
     * Static, so only one recorder can be configured at a time across all VoiceMessageRecorder
     * objects.
     */
    private static MediaRecorder mMediaRecorder = null;


    private static final int ENCODING_BIT_RATE = 16000;
    private static final int SAMPLING_RATE = 8000;
    public String filePath = "";

    private VoiceMessageRecorder(Context context, UIMessageRecorderInterface uiUpdateInterface) {
        this.uiUpdateInterface = uiUpdateInterface;
    }

    @Nullable
    public static VoiceMessageRecorder getInstance(Context context, UIMessageRecorderInterface uiUpdateInterface, String recId) {
        VoiceMessageRecorder recorder = null;
        // Returns null while a recorder already exists. A new object is built only after
        // releaseMediaRecorder has nulled the field.
        if(mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setMaxDuration(VoiceMessageRecordManager.MAX_TIME);
            mMediaRecorder.setAudioSamplingRate(SAMPLING_RATE);
            mMediaRecorder.setAudioEncodingBitRate(ENCODING_BIT_RATE);
            recorder = new VoiceMessageRecorder(context, uiUpdateInterface);
            // Cache file named record_ plus recId. If a file with that name already exists, its
            // path is reused.
            File tempAudio = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), "record_" + recId);
            if (!tempAudio.exists()) {
                try {
                    tempAudio.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != tempAudio) {
                recorder.filePath = tempAudio.getAbsolutePath();
            }
            mMediaRecorder.setOutputFile(recorder.filePath);
        }
        return recorder;
    }

    public void stopRecording(boolean timeOver) {
        boolean stopRecordingResult = true;
        if (LOG_ON) Log.d(TAG, "stop");

        // With no recorder, nothing is reported to the UI at all.
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
                // Here it is only logged, and the duration check below catches an empty file.
                mMediaRecorder.stop();
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            File file = new File(filePath);
            int size = (int) file.length();
            // Reads the whole file once, only to confirm it can be opened and read. The bytes are
            // not used further.
            byte[] bytes = new byte[size];
            try{
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                Log.d(TAG, "stopRecording: RECORDING BYTE SIZE:" + size);
            } catch (FileNotFoundException exc) {
                if (LOG_ON) Log.d(TAG, "stopRecording: ERROR CREATING FILE " + exc.getMessage());
                stopRecordingResult = false;
                exc.printStackTrace();
            } catch (IOException e) {
                if (LOG_ON) Log.d(TAG, "stopRecording: ERROR CREATING FILE " + e.getMessage());
                stopRecordingResult = false;
                e.printStackTrace();
            }

            int duration = 0;
            MediaPlayer mp = null;
            // Duration in milliseconds comes from preparing a MediaPlayer on the file. A value of
            // 0 or less, or any exception, marks the result as failed. For example, a file that
            // cannot be prepared leaves duration at 0 and isSent false.
            try{
                mp = new MediaPlayer();
                FileInputStream mFileInputStream = new FileInputStream(filePath);
                mp.setDataSource(mFileInputStream.getFD());
                mFileInputStream.close();
                mp.prepare();
                duration = mp.getDuration();
                mp.reset();
                mp.release();

                Log.d(TAG, "stopRecording: DURATION " + duration);
                if(duration <= 0) {
                    stopRecordingResult = false;
                }
            } catch (Exception e) {
                if (LOG_ON) Log.d(TAG, "stopRecording: ERROR GETTING DURATION " + e.getMessage());
                e.printStackTrace();
                if (mp != null) mp.release();
                stopRecordingResult = false;
            }

            try {
                // If release throws, cancelRecording deletes the file and calls
                // onCancelledRecording. onStoppedRecording below then still reports failure with
                // the deleted path.
                releaseMediaRecorder();
            } catch (RuntimeException e) {
                stopRecordingResult = false;
                cancelRecording(true, "stopRecording");
            }

            // Needs a non-null uiUpdateInterface; the one recorded file is both the raw and the
            // output path.
            uiUpdateInterface.onStoppedRecording(timeOver, filePath, filePath, duration, stopRecordingResult);
        }
    }

    private void cancelRecording(boolean shouldCallback, String from) {
        if (LOG_ON) Log.d(TAG, "cancel " + shouldCallback);

        //will remove file when cancelled early
        File f = new File(filePath);
        if(f.exists()) {
            // The file is deleted before the recorder is touched, so it is gone even if stopping
            // or releasing then fails.
            f.delete();
        }

        if (mMediaRecorder != null) {
            try {
                // stop is expected to throw when nothing was recorded, so the exception is ignored
                // and release still runs.
                mMediaRecorder.stop();
            }
            catch(RuntimeException ex) {

            }

            releaseMediaRecorder();
        }

        if(shouldCallback) {
            uiUpdateInterface.onCancelledRecording();
        }

        // The flags are set last, after the file and recorder are gone, so the started flag stays
        // true until cleanup is done.
        VoiceMessageRecordManager.setRecordingStarted(false, TAG + "cancelRecording" + from);
        VoiceMessageRecordManager.setRecordingCancelled(true, TAG + "cancelRecording" + from);
    }



    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // reset and then release free the native recorder. Nulling the static field lets
            // getInstance configure a fresh one.
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
        }

    }

}
