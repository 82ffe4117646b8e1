/*
 * Captures microphone audio as 16-bit mono PCM at 8000 Hz into a cache file, through one static
 * instance that newInstance replaces. doInBackground reads 100 ms blocks into the file and reports
 * elapsed time and loudness to the handler after each block. It stops when stopRecording sets a
 * volatile flag, when cancelRecording cancels the task, or once the recorded length reaches
 * VoiceMessageRecordManager.MAX_TIME. onPostExecute then reports the byte count and duration, or
 * an error if nothing was read, while a cancelled task reports nothing. convertToAAC and
 * writeAdtsHeader form a separate static path that turns such a PCM file into an ADTS AAC file.
 */
package widget.oktalk.com.vokalwidget.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import widget.oktalk.com.vokalwidget.helpers.Logger;

/**
 * Records one raw 16-bit mono PCM file with AudioRecord through a single static instance, like
 * RawAudioPlayTask. It reports position and loudness while recording, and ends on stopRecording,
 * on cancelRecording or at VoiceMessageRecordManager.MAX_TIME. The raw file is also the output.
 */
public class AudioRecordingTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "AudioRecordingTask";
    /**
     * Shared by the recording format, the duration maths, the codec format and the ADTS header; a
     * rate missing from ADTS_SAMPLE_RATES would make indexOf give -1 in writeAdtsHeader.
     */
    public static final int SAMPLING_RATE = 8000;
    /**
     * Frames between two position updates: a tenth of a second.
     */
    public static final int POSITION_NOTIFICATION_INTERVAL = SAMPLING_RATE / 10;

    /**
     * Two bytes per frame because the format is 16-bit mono; getAudioDurationInMillis and
     * getLoudnessInDecibels both rely on it.
     */
    private static final int BYTES_PER_FRAME = 2;
    private static final int AAC_BIT_RATE = 32000;
    /**
     * Each dequeue waits at most 10 ms, given in microseconds, so the convert loop keeps
     * alternating between feeding input and draining output instead of blocking on one side.
     */
    private static final long CODEC_TIMEOUT_US = 10000;
    /**
     * ADTS sampling-frequency table; a header holds the index of the rate.
     */
    private static final List<Integer> ADTS_SAMPLE_RATES = Arrays.asList(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    private static AudioRecordingTask mInstance = null;

    private UIMessageRecorderInterface mUiUpdateInterface;
    private AudioRecordingHandler mHandler;
    private File mRawFile;
    /**
     * Volatile because stopRecording runs on a different thread from the read loop that checks
     * this flag.
     */
    private volatile boolean mIsStopped = false;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes such writes visible to
     * the main thread.
     */
    private boolean mIsTimeOver = false;
    /**
     * Total bytes written to the file; zero at the end marks a failed recording.
     */
    private int mBytesRead = 0;

    private AudioRecordingTask(Context context, String messageId, UIMessageRecorderInterface uiUpdateInterface, AudioRecordingHandler handler) {
        // One file per messageId in the app cache; a new task with the same id truncates it when
        // the stream opens.
        mRawFile = new File(context.getApplicationContext().getCacheDir(), "record_" + messageId + ".pcm");
        mUiUpdateInterface = uiUpdateInterface;
        mHandler = handler;
    }

    /**
     * Replaces any current instance. Mode 0, raw recording, is the only mode: the raw file is the
     * output in every case.
     */
    public static AudioRecordingTask newInstance(Context context, String messageId, UIMessageRecorderInterface uiUpdateInterface, AudioRecordingHandler handler, int mode) {
        // An earlier instance is replaced without being stopped or cancelled.
        mInstance = new AudioRecordingTask(context, messageId, uiUpdateInterface, handler);
        return mInstance;
    }

    public static void clearInstance() {
        mInstance = null;
    }

    /**
     * Length of 16-bit mono PCM at SAMPLING_RATE: 16000 bytes at 8000 Hz is 1000 ms.
     */
    public static long getAudioDurationInMillis(long bytes) {
        return bytes * 1000 / (BYTES_PER_FRAME * SAMPLING_RATE);
    }

    /**
     * Ends the recording; the file is kept and reported in onPostExecute.
     */
    public void stopRecording() {
        // The loop checks this flag only between reads, so the block being read is still written
        // and counted.
        mIsStopped = true;
    }

    /**
     * Ends the recording without success and deletes its file. Leaves the manager's flags not
     * started and cancelled, as VoiceMessageRecorder.cancelRecording does.
     */
    public void cancelRecording(String from) {
        Logger.d(TAG, "cancelRecording from " + from);
        // cancel(false) does not interrupt the recording thread: the loop sees isCancelled() after
        // its current read, and AsyncTask then calls onCancelled instead of onPostExecute, so the
        // handler hears nothing.
        cancel(false);
        // This delete can run while the stream is still open; doInBackground deletes again after
        // closing.
        mRawFile.delete();
        VoiceMessageRecordManager.setRecordingStarted(false, TAG + "cancelRecording" + from);
        VoiceMessageRecordManager.setRecordingCancelled(true, TAG + "cancelRecording" + from);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 800 frames of 2 bytes, 1600 bytes, so each read covers 100 ms and drives one position
        // update.
        byte[] buffer = new byte[POSITION_NOTIFICATION_INTERVAL * BYTES_PER_FRAME];
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        OutputStream out = null;
        try {
            // Math.max makes the AudioRecord buffer hold at least one full read block.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, buffer.length));
            // Returning here leaves mBytesRead at 0, which onPostExecute reports as an error; the
            // finally block still releases the recorder.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioRecord could not be initialised");
                return null;
            }
            out = new BufferedOutputStream(new FileOutputStream(mRawFile));
            recorder.startRecording();
            if (mUiUpdateInterface != null) {
                // Called on the recording thread, not the main thread; a null interface is
                // allowed.
                mUiUpdateInterface.onStartedRecording();
            }
            while (!mIsStopped && !isCancelled()) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A zero or negative count, an AudioRecord error code, ends the loop; whatever was
                // written before is kept and reported.
                if (read <= 0) {
                    Logger.e(TAG, "AudioRecord read returned " + read);
                    break;
                }
                out.write(buffer, 0, read);
                mBytesRead += read;

                // Example: after 10 reads mBytesRead is 16000 and durationMs is 1000, so
                // onPositionUpdate gets 1.0 second, with MAX_TIME also turned into seconds.
                long durationMs = getAudioDurationInMillis(mBytesRead);
                double decibels = getLoudnessInDecibels(buffer, read);
                mHandler.onPositionUpdate(durationMs / 1000.0, decibels, VoiceMessageRecordManager.MAX_TIME / 1000.0);
                mHandler.updateVisualizerAmplitude(decibels);
                // MAX_TIME is compared in milliseconds and only after a read, so the file can run
                // past MAX_TIME by less than one 100 ms block.
                if (durationMs >= VoiceMessageRecordManager.MAX_TIME) {
                    mIsTimeOver = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the recording quietly; if some bytes were written, onPostExecute
            // still reports success.
            Logger.e(TAG, "Recording failed: " + e.getMessage());
        } finally {
            if (recorder != null) {
                // stop is only needed once startRecording took effect; release frees the
                // microphone in every case.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "Closing the raw file failed: " + e.getMessage());
            }
        }
        // Covers a cancel that came before the stream opened, when cancelRecording's delete ran
        // before FileOutputStream created the file.
        if (isCancelled()) {
            mRawFile.delete();
        }
        return null;
    }

    /**
     * Loudness of 16-bit little-endian samples in dB from their RMS: silence is 0, full scale
     * about 90.
     */
    private static double getLoudnessInDecibels(byte[] buffer, int length) {
        double sumOfSquares = 0;
        int samples = length / BYTES_PER_FRAME;
        for (int i = 0; i < samples; i++) {
            // Samples are little-endian: the low byte is masked to unsigned and the high byte
            // keeps its sign, so bytes 0x00, 0x80 give -32768.
            short sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            // The square is int arithmetic; the largest, 32768 squared, is 1073741824 and fits.
            sumOfSquares += sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sumOfSquares / samples);
        // An RMS below 1 maps to 0, so log10 never yields a negative value or minus infinity; a
        // square wave of ±1000 has RMS 1000 and gives 60 dB.
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    @Override
    protected void onPostExecute(Void result) {
        // A recorder that could not start, or read nothing, is an error.
        if (mBytesRead == 0) {
            mRawFile.delete();
            mHandler.onRecordingError();
            return;
        }
        String rawFilePath = mRawFile.getAbsolutePath();
        // Both callbacks run on the main thread, onRawRecordComplete first.
        mHandler.onRawRecordComplete(rawFilePath, mBytesRead);
        // Duration in milliseconds: 16000 bytes gives 1000.
        mHandler.onRecordSuccess(mIsTimeOver, (int) getAudioDurationInMillis(mBytesRead), rawFilePath, rawFilePath);
    }

    /**
     * Encodes 16-bit mono PCM at SAMPLING_RATE into an AAC-LC file, each frame behind its 7-byte
     * ADTS header.
     */
    public static void convertToAAC(File pcm, File aac) throws IOException {
        // Mono AAC-LC at SAMPLING_RATE and 32 kbit/s, matching what writeAdtsHeader puts in every
        // header.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLING_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        InputStream in = new FileInputStream(pcm);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(aac));
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[4096];
            long bytesQueued = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            // Each pass queues at most one input buffer and then tries to drain one output buffer,
            // until an output buffer carries END_OF_STREAM.
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        input.clear();
                        // Timestamp from the bytes already queued, through milliseconds: after
                        // 16000 bytes it is 1000 ms, or 1000000 us, so precision is whole
                        // milliseconds.
                        long presentationUs = getAudioDurationInMillis(bytesQueued) * 1000;
                        // Reads no more than the codec buffer can take; at end of file the read
                        // returns -1.
                        int read = in.read(chunk, 0, Math.min(chunk.length, input.remaining()));
                        if (read < 0) {
                            // An empty buffer flagged END_OF_STREAM makes the encoder flush; no
                            // input is queued after it.
                            codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.put(chunk, 0, read);
                            codec.queueInputBuffer(inIndex, 0, read, presentationUs, 0);
                            bytesQueued += read;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (outIndex >= 0) {
                    // The codec-config buffer holds no audio, and ADTS headers carry its content.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer encoded = codec.getOutputBuffer(outIndex);
                        encoded.position(info.offset);
                        encoded.limit(info.offset + info.size);
                        // Room for the 7-byte header in front of the encoded data; the length
                        // written into the header includes it.
                        byte[] frame = new byte[info.size + 7];
                        writeAdtsHeader(frame);
                        encoded.get(frame, 7, info.size);
                        out.write(frame);
                    }
                    // Every dequeued buffer is given back, config and empty ones too, so the codec
                    // does not run out of output buffers.
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            // Streams are closed and the codec stopped and released even when encoding throws.
            in.close();
            out.close();
            codec.stop();
            codec.release();
        }
    }

    /**
     * Fills the first 7 bytes of frame with an ADTS header for AAC-LC, mono, at SAMPLING_RATE;
     * the frame length counts the header.
     */
    private static void writeAdtsHeader(byte[] frame) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // 8000 is at index 11 of ADTS_SAMPLE_RATES.
        int frequencyIndex = ADTS_SAMPLE_RATES.indexOf(SAMPLING_RATE);
        int channels = 1;
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // The ADTS object type is the profile minus one, so AAC-LC's 2 becomes 1; only the top bit
        // of the channel count goes here, its low two bits go into the next byte.
        frame[2] = (byte) (((profile - 1) << 6) | (frequencyIndex << 2) | (channels >> 2));
        // The 13-bit frame length is spread over three bytes: top two bits here, middle eight in
        // frame[4], low three in frame[5]. Example: 200 encoded bytes give length 207, so this
        // part is 0, frame[4] is 25 and frame[5] is 0xFF.
        frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
