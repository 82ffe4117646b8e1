/*
 * Runs a floating microphone button drawn over other apps that records a short voice message, lets
 * the user pick one of four voice effects, converts the result to AAC and hands it to a messaging
 * app through a share intent. Control moves from the head window (mVokalHead) to a full-screen
 * recording overlay on tap, then to a post-recording panel inside that overlay when the recorder
 * reports a successful stop, then back to the head once encoding finishes or the user cancels.
 * headState records which window is attached, so onDestroy knows what to remove. Recorder
 * callbacks post their UI work to the main thread through the shared handler. The raw recording
 * path, effect output path, effect result code and selected effect type are fields that pass data
 * from one step to the next.
 */
package widget.oktalk.com.vokalwidget.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cydelor.audioeffect.AudioEffect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.custom.OKTextView;
import widget.oktalk.com.vokalwidget.custom.RecordingBlipView;
import widget.oktalk.com.vokalwidget.helpers.Logger;
import widget.oktalk.com.vokalwidget.helpers.PermissionManager;
import widget.oktalk.com.vokalwidget.helpers.TimeHelper;
import widget.oktalk.com.vokalwidget.helpers.Utils;
import widget.oktalk.com.vokalwidget.media.AudioRecordingTask;
import widget.oktalk.com.vokalwidget.media.PlayerUIFeedback;
import widget.oktalk.com.vokalwidget.media.PlayerUIFeedbackListener;
import widget.oktalk.com.vokalwidget.media.RawAudioPlayTask;
import widget.oktalk.com.vokalwidget.media.UIMessagePlayerInterface;
import widget.oktalk.com.vokalwidget.media.UIMessageRecorderInterface;
import widget.oktalk.com.vokalwidget.media.VoiceMessageRecordManager;
import widget.oktalk.com.vokalwidget.network.API;
import widget.oktalk.com.vokalwidget.network.APIImpl;

/**
 * Serves as the click listener for the controls of the recording and post-recording overlays;
 * onClick tells them apart by view id.
 */
public class CreateOverlayService extends Service implements View.OnClickListener {

    private final String TAG = CreateOverlayService.class.getSimpleName();
    /**
     * Values for headState: PRE_RECORDING means only the head window is attached, while RECORDING
     * and POST_RECORDING mean recordingView is attached.
     */
    private final int PRE_RECORDING = 0;
    private final int RECORDING = 1;
    private final int POST_RECORDING = 2;


    /**
     * Set once in measureHeadPosition to ten pixels short of the screen width, which places the
     * head at the right edge.
     */
    private int headXPos = 0;

    GestureDetector gestureDetector;
    Handler handler;
    /**
     * Layout for the wrap-content head window; mRecordingViewParams is rebuilt for each recording
     * session and covers the whole screen.
     */
    WindowManager.LayoutParams params;
    WindowManager.LayoutParams mRecordingViewParams;



    /**
     * ret holds the last result code of applyEffectPCM, written on a background thread in
     * applyEffect and read by encodeToAAC; a negative value makes audioFileProcessing skip
     * conversion.
     */
    private int ret, screenHeight, screenWidth;
    private String rawFilePath;

    FrameLayout recordingView;
    FrameLayout overlayContainer;
    FrameLayout effectContainerFirst, effectContainerSecond, effectContainerThird, effectContainerFourth;
    ImageView ivRecordingViewCancel, ivRecord, ivDisableEffectFirst, ivDisableEffectSecond, ivDisableEffectThird, ivDisableEffectFourth, ivSend;
    ImageView mVokalHead,ivRecycleBin;

    OKTextView tvRecordingCounterText, tvOverlayHeaderText, tvOverlayGuideText, tvDownload;
    LayoutInflater layoutInflater;
    LinearLayout recContainer;

    private File audioTempFile;
    private File audioEffectTempFile;
    private File extractedfile;
    WindowManager wm;
    private File aacoutputFile;

    /**
     * Seconds left in the countdown shown during recording; recording stops when it reaches zero
     * or below.
     */
    private int timeRemaining = 0;
    /**
     * Position (0 to 3) of the effect tile currently applied, or -1 when no effect is selected.
     */
    private int previousSelectedEffect = -1;

    /**
     * Starts as a generated path and is replaced by the recorder's output path on a successful
     * stop; sendToWhatsApp shares nothing while it is null.
     */
    private String mRecordedAudioPath;
    /**
     * Output of every effect selection, overwritten each time, and the input that encodeToAAC
     * converts.
     */
    private String mEffectPath;

    private int headState = PRE_RECORDING;

    /**
     * Effect code last passed to applyEffect; sendContentStats reports its name, and -1 maps to
     * "None".
     */
    private int mSelectedEffectType = -1;

    ProgressBar ivProgressBar;
    LinearLayout postRecContainer;




    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        /**
         * Reports every single tap as handled so the detector treats it as consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    RecordingBlipView mRecBlipView;

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which rebuilds the
     * head window through onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Setup order matters: the handler must exist before any callback posts to it,
     * measureHeadPosition obtains wm, and initViewParams must create params before setUpVokalHead
     * writes its x and y; nothing is set up when a permission check fails.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(okToProceed())
        {
            handler = new Handler();
            gestureDetector = new GestureDetector(this, new SingleTapConfirm());
            initLayoutInflater();
            measureHeadPosition();
            createTempFiles();
            initViewParams();
            setUpVokalHead();
        }
    }

    /**
     * Returns false and stops the service unless storage and recording permissions are granted
     * and, on Android M and later, the draw-over-other-apps permission is also granted.
     */
    @SuppressLint("NewApi")
    private boolean okToProceed() {
        boolean flag = true;
        boolean isStorageOK = PermissionManager.isExternalStoragePermitted(this);
        boolean isRecordingOK = PermissionManager.isRecordingPermitted(this);

        if(isStorageOK && isRecordingOK)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Before M the overlay permission is granted at install time, so only newer
                // versions check it at runtime.
                boolean isoverlayOK = Settings.canDrawOverlays(this);
                if(!isoverlayOK)
                {
                    stopSelf();
                    flag = false;
                }
            }
        }
        else
        {
            flag = false;
            stopSelf();
        }

        return flag;
    }

    private void initLayoutInflater() {
        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Resets the flow to the head state and adds a fresh microphone ImageView whose tap opens the
     * recording overlay.
     */
    private void setUpVokalHead() {
        initParamsForHead();
        headState = PRE_RECORDING;
        mVokalHead = new ImageView(this);
        mVokalHead.setImageResource(R.drawable.widget_mic);
        mVokalHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpRecordingView();
            }
        });
        // Removes the overlay left attached when the recorder stops with a failed status or is
        // cancelled; callers that already ran removeRecordingView leave this null.
        if(recordingView!=null)
            wm.removeView(recordingView);
        wm.addView(mVokalHead, params);
    }

    private void removeRecycleBinView()
    {
        if(ivRecycleBin!=null) {
            wm.removeView(ivRecycleBin);
            ivRecycleBin = null;
        }

    }

    /**
     * Example: with a screen height of 1920 pixels the head sits 640 pixels from the top at x =
     * headXPos.
     */
    private void initParamsForHead() {
        params.x = headXPos;
        params.y = screenHeight/3;
    }

    /**
     * TYPE_PHONE draws the window above other apps, FLAG_NOT_FOCUSABLE leaves key input to the app
     * underneath, and START|TOP gravity makes x and y offsets from the top-left corner.
     */
    private void initViewParams() {
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
    }

    /**
     * Stops playback and recording before removing windows; which window is removed follows
     * headState, and any exception while removing views or deleting files is logged so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        checkAndCancelPlaying();
        checkAndCancelRecording();
        try {
            switch (headState) {
                case PRE_RECORDING:
                    if (mVokalHead != null) {
                        wm.removeView(mVokalHead);
                        mVokalHead = null;
                    }
                    break;

                case RECORDING:
                case POST_RECORDING:
                    removeRecordingView();
                    break;
            }
            removeRecycleBinView();

            deleteTempFiles();
        }
        catch (Exception e)
        {
            Logger.e(TAG+"Exception occurred while removing view for state : " + headState);
        }
        super.onDestroy();
    }

    /**
     * Builds the full-screen overlay, wires its controls to onClick, swaps it in for the head
     * window and starts recording right away; failures are only logged, leaving headState at
     * RECORDING.
     */
    private void setUpRecordingView() {
        try{
            initParamsForRecording();
            headState = RECORDING;
            recordingView = (FrameLayout) layoutInflater.inflate(R.layout.overlay_conatiner_recording_layout, null);
            tvDownload = (OKTextView)recordingView.findViewById(R.id.tv_download_app);
            overlayContainer = (FrameLayout) recordingView.findViewById(R.id.overlay_container);
            tvOverlayHeaderText = (OKTextView) recordingView.findViewById(R.id.overlay_header_text);
            recContainer = (LinearLayout) recordingView.findViewById(R.id.rec_container) ;
            mRecBlipView = (RecordingBlipView) recordingView.findViewById(R.id.overlay_recording_blip_view);
            tvRecordingCounterText = (OKTextView) recordingView.findViewById(R.id.overlay_recording_counter_text);
            ivRecord = (ImageView) recordingView.findViewById(R.id.overlay_stop_recording);
            ivRecordingViewCancel = (ImageView) recordingView.findViewById(R.id.overlay_recording_layout_cancel);

            ivRecord.setOnClickListener(this);
            ivRecordingViewCancel.setOnClickListener(this);
            overlayContainer.setOnClickListener(this);
            tvDownload.setOnClickListener(this);
            // The head must leave before the overlay is added so only one of the two windows is
            // attached at a time.
            wm.removeView(mVokalHead);
            wm.addView(recordingView, mRecordingViewParams);

            // On this first call no recording is in progress, so this starts one rather than
            // stopping it.
            handleStartOrStopRecording();

        } catch (Exception e) {
            Logger.e(TAG + " Exception occurred while initiating recording " + e.toString());
        }
    }

    /**
     * Recreated on each tap so the overlay always covers the full screen from the origin.
     */
    private void initParamsForRecording()
    {
        mRecordingViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        mRecordingViewParams.gravity = Gravity.START | Gravity.TOP;
        mRecordingViewParams.x = 0;
        mRecordingViewParams.y = 0;
    }

    /**
     * Converts the effect output to an AAC file in the storage directory on a background thread,
     * then returns to the head and shares the file on the main thread.
     */
    private void encodeToAAC() {

        new AsyncTask<Void,Void,Boolean>()
        {

            @Override
            protected Boolean doInBackground(Void... params) {
                aacoutputFile = new File(Utils.getParentStorageDir(CreateOverlayService.this), "vokal_whatsapp_msg.aac");
                // Fails without converting when ret, the last effect result, is negative.
                return audioFileProcessing(mEffectPath,aacoutputFile.getAbsolutePath(),ret);
            }

            @Override
            protected void onPostExecute(Boolean converted) {
                // Runs on the main thread after encoding, so the overlay swap and the share intent
                // happen there. A file that was not converted is neither shared nor counted.
                removeRecordingView();
                setUpVokalHead();
                if (converted) {
                    sendToWhatsApp();
                    sendContentStats();
                }
            }
        }.execute();

    }

    /**
     * Reports the send to the API with the stored user id, the fixed labels shown and the name of
     * the selected effect.
     */
    private void sendContentStats() {
        API api = new APIImpl(this);
        api.sendContentStats(SharedPref.getIntParam(this, SharedPref.USER_ID),"M","Whatsapp",getEffectNameForType(mSelectedEffectType));
    }

    /**
     * Shares aacoutputFile with the package in Statics.WHATSAPP_PACKAGE; nothing is sent when
     * mRecordedAudioPath is null.
     */
    private void sendToWhatsApp()
    {
        if(mRecordedAudioPath!=null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage(Statics.WHATSAPP_PACKAGE);
            // The authority is the package name plus ".provider", which must match the authority
            // declared for the FileProvider or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(CreateOverlayService.this,
                    getApplicationContext().getPackageName()+".provider", aacoutputFile);
            share.setType("audio/aac");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // NEW_TASK is required to start an activity from a service; the grant flags give the
            // receiving app access to the content URI.
            share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(share);
        }
    }

    /**
     * The record button toggles: it stops an active recording and otherwise starts a new one.
     */
    private void handleStartOrStopRecording()
    {
        if(VoiceMessageRecordManager.isRecordingStarted())
        {
            if(VoiceMessageRecordManager.getInstance()!=null)
                VoiceMessageRecordManager.getInstance().stopRecording();
            else {
                // When the manager reports a recording but holds no instance, the flags are
                // cleared so the next tap starts a fresh recording.
                VoiceMessageRecordManager.setRecordingStarted(false, TAG);
                VoiceMessageRecordManager.setRecordingCancelled(false, TAG);
            }
        }
        else
        {
            recordingCode();
        }
    }


    /**
     * Marks recording as started, plays the start feedback, and only after that feedback completes
     * creates the recorder manager and starts it on the main thread.
     */
    public void recordingCode() {
        // The flags are set before the feedback plays, so handleStartOrStopRecording treats the
        // session as started from this point on.
        VoiceMessageRecordManager.setRecordingStarted(true, "recordingCode");
        VoiceMessageRecordManager.setRecordingCancelled(false, "recordingCode");
        final UIMessageRecorderInterface uiUpdateInterface = new UIMessageRecorderInterface() {
            @Override
            public void onStartedRecording() {
            }

            @Override
            public void onRecordingPeriodicFeedback(final double duration, final double amplitudeDb, final double maxDuration) {

                CreateOverlayService.this.runOnUiThread (new Runnable() {
                    @Override
                    public void run()
                    {
                        // Example: a reported duration of 12.7 truncates to 12, leaving 17
                        // seconds, shown as 17000 ms through TimeHelper.
                        timeRemaining = 29 - (int) duration;
                        tvRecordingCounterText.setText(TimeHelper.getFormattedTime(timeRemaining*1000));

                        // Amplitudes inside the Statics voice threshold range resize the blip,
                        // other non-negative values below 2000 only trigger the hover effect, and
                        // anything else leaves the view unchanged.
                        if (amplitudeDb >= 0) {
                            if (amplitudeDb >= Statics.VOICE_THRESHOLD_MIN && amplitudeDb <= Statics.VOICE_THRESHOLD_MAX) {
                                updateBlipRadius((float) amplitudeDb);
                            } else if (amplitudeDb < 2000) {
                                mRecBlipView.updateBlipHoverEffect();
                            }
                        }


                        // Stops automatically once the countdown reaches zero, which leads to
                        // onStoppedRecording.
                        if (timeRemaining <= 0) {
                            VoiceMessageRecordManager.getInstance().stopRecording();
                        }
                    }
                });
            }

            // Clears the recording flags on the main thread; a good recording keeps its raw and
            // output paths and opens the effect panel, while a failed one returns to the head.
            public void onStoppedRecording(final boolean isTimeOver, final String inputFilepath, final String outputFilepath, final int duration, final boolean recordStatus) {

                CreateOverlayService.this.runOnUiThread (new Runnable() {
                    public void run()
                    {
                        VoiceMessageRecordManager.setRecordingStarted(false, "onStoppedRecording");
                        VoiceMessageRecordManager.setRecordingCancelled(false, "onStoppedRecording");

                        if(recordStatus)
                        {
                            rawFilePath = inputFilepath;
                            mRecordedAudioPath = outputFilepath;
                            setUpPostRecordingView();
                        }
                        else
                        {
                            setUpVokalHead();
                        }
                    }
                });
            }

            // Drops the recorder manager and returns to the head; unlike the other callbacks this
            // runs without posting through the handler.
            public void onCancelledRecording() {

                VoiceMessageRecordManager.clearInstance();
                setUpVokalHead();
            }

            @Override
            public void onRawRecordingComplete(String outputFile, int numAudioRecordBytesRead) {
            }

            @Override
            public void onPostRecording() {

            }

            @Override
            public void updateVisualizerAmplitude(double v) {

            }

            @Override
            public void onFileUploadStatusChange(int status, String message) {

            }

            @Override
            public void hideRecordingUI(String from) {

            }
        };

        // The start cue is played first so the recorder starts only after the feedback finishes.
        new PlayerUIFeedback(getBaseContext(), PlayerUIFeedback.START_RECORDING, new PlayerUIFeedbackListener() {
            @Override
            public void onUIFeedbackCompleted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // newInstance must run before getInstance, which returns the manager this
                        // call creates.
                        VoiceMessageRecordManager.newInstance(CreateOverlayService.this,uiUpdateInterface,0);
                        VoiceMessageRecordManager.getInstance().startRecording();
                    }
                });
            }
        });
    }

    /**
     * Reuses the attached recordingView: hides the recording controls, shows the effect tiles and
     * wires them to onClick.
     */
    private void setUpPostRecordingView() {
        headState = POST_RECORDING;
        postRecContainer = (LinearLayout)recordingView.findViewById(R.id.post_rec_container);
        ivSend = (ImageView)recordingView.findViewById(R.id.overlay_send_recording);
        effectContainerFirst = (FrameLayout)recordingView.findViewById(R.id.overlay_effect_first_container);
        effectContainerSecond = (FrameLayout)recordingView.findViewById(R.id.overlay_effect_second_container);
        effectContainerThird = (FrameLayout)recordingView.findViewById(R.id.overlay_effect_third_container);
        effectContainerFourth = (FrameLayout)recordingView.findViewById(R.id.overlay_effect_fourth_container);
        ivDisableEffectFirst = (ImageView)recordingView.findViewById(R.id.disable_overlay_first);
        ivDisableEffectSecond = (ImageView)recordingView.findViewById(R.id.disable_overlay_second);
        ivDisableEffectThird = (ImageView)recordingView.findViewById(R.id.disable_overlay_third);
        ivDisableEffectFourth = (ImageView)recordingView.findViewById(R.id.disable_overlay_fourth);
        ivProgressBar = (ProgressBar)recordingView.findViewById(R.id.overlay_sending_progress);
        tvOverlayGuideText = (OKTextView)recordingView.findViewById(R.id.overlay_guide_text);

        recContainer.setVisibility(View.GONE);
        tvRecordingCounterText.setVisibility(View.INVISIBLE);

        tvOverlayHeaderText.setText("Change your voice");
        postRecContainer.setVisibility(View.VISIBLE);

        effectContainerFirst.setOnClickListener(this);
        effectContainerSecond.setOnClickListener(this);
        effectContainerThird.setOnClickListener(this);
        effectContainerFourth.setOnClickListener(this);

        // Send stays disabled until an effect is picked; no effect of an earlier message stays
        // selected.
        setSendButtonEnable(false);
        // Send stays disabled until an effect is picked; no effect of an earlier message stays
        // selected.
        previousSelectedEffect = -1;

    }

    private void storeEffectRecordedAudioTemp(byte[] payload, int dataSize, int eType) {
        if(eType == 0){
            try {
                audioEffectTempFile = new File(mEffectPath);
                //If file exists, then delete it to write to a fresh file
                if (audioEffectTempFile.exists())
                    audioEffectTempFile.delete();
                FileOutputStream f = new FileOutputStream(audioEffectTempFile, false);
                f.write(payload);
                f.flush();
                f.close();
            } catch (IOException e) {
                Logger.e(TAG+"$storeRecordedAudioTemp Exception: " + e.toString());
            }

        }


    }

    /**
     * Each path is the storage directory plus a "ct" or "ef" prefix, the current time in
     * milliseconds and ".pcm", for example "ct" + millis + ".pcm".
     */
    private void createTempFiles() {
        mRecordedAudioPath = Utils.getParentStorageDir(this)+ File.separator+"ct"+System.currentTimeMillis()+".pcm";
        mEffectPath = Utils.getParentStorageDir(this)+ File.separator+"ef"+System.currentTimeMillis()+".pcm";
    }


    /**
     * newInstance must come before startPlayMessage, which plays the instance just created; the
     * callbacks are empty, so playback changes no UI.
     */
    private void playAudio(final String filePath, boolean isEffect)
    {
        UIMessagePlayerInterface uiInterface = new UIMessagePlayerInterface() {
            @Override
            public void restoreDefaultUI(final boolean cancelLayout, final boolean viaButton) {

            }

            @Override
            public void updateDonutProgress(double percentage) {

            }
        };

        RawAudioPlayTask.newInstance(this,filePath,uiInterface);
        RawAudioPlayTask.startPlayMessage();

    }

    /**
     * Service has no runOnUiThread, so work is posted to the handler created in onCreate on the
     * main thread.
     */
    private void runOnUiThread(Runnable runnableObject) {
        handler.post(runnableObject);
    }

    /**
     * Runs the AudioEffect library on PCM data at the recorder's sampling rate, writing to
     * outputFilePath and returning its result code.
     */
    @WorkerThread
    private int reduceNoiseAndApplyEffect(boolean isReduceNoise, String inputFilePath, String outputFilePath, int effectType) {
        AudioEffect audioEffect = new AudioEffect();

        return audioEffect.applyEffectPCM(inputFilePath, outputFilePath, AudioRecordingTask.SAMPLING_RATE, effectType, isReduceNoise);
    }

    /**
     * Converts only when ret_code is non-negative; returns true on a successful conversion and
     * false when skipped or when conversion throws.
     */
    @WorkerThread
    private boolean audioFileProcessing(String audioFilePath, String outputFilePath, int ret_code) {
        if (ret_code >= 0) {
            File inputFile = new File(audioFilePath);
            File outputFile = new File(outputFilePath);

            try {
                AudioRecordingTask.convertToAAC(inputFile, outputFile);
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "Error converting to AAC: " + e.getMessage());
                e.printStackTrace();
            }

        }
        return false;
    }

    @WorkerThread
    private byte[] extractOutputPayload(String outputFilePath) {
        // read to byte buffer
        int size;
        byte[] byteData;

        extractedfile = new File(outputFilePath);
        size = (int) extractedfile.length();
        byteData = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(
                    new FileInputStream(extractedfile));
            buf.read(byteData, 0, byteData.length);
            buf.close();

            Logger.d(TAG + "stopRecording: RECORDING BYTE SIZE:" + size);
        } catch (FileNotFoundException e) {
            Logger.d(TAG + "stopRecording: ERROR CREATING FILE " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.d(TAG + " stopRecording: ERROR CREATING FILE " + e.getMessage());
            e.printStackTrace();
        }

        return byteData;
    }

    /**
     * Each effect tile passes an effect code and its tile position: first is 8 at 0, second 7 at
     * 1, third 4 at 2, fourth 20 at 3.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            // Cancel tears down the overlay, stops recording and playback, and shows the head
            // again.
            case R.id.overlay_recording_layout_cancel:
                removeRecordingView();
                checkAndCancelRecording();
                checkAndCancelPlaying();
                setUpVokalHead();
                break;

            case R.id.overlay_stop_recording:
                handleStartOrStopRecording();
                break;

            case R.id.overlay_effect_first_container:
                applyOrRemoveEffect(8, 0);
                break;

            case R.id.overlay_effect_second_container:
                applyOrRemoveEffect(7, 1);
                break;

            case R.id.overlay_effect_third_container:
                applyOrRemoveEffect(4, 2);
                break;

            case R.id.overlay_effect_fourth_container:
                applyOrRemoveEffect(20 ,3);
                break;

            // Stops any preview, shows the progress state and starts encoding; send only receives
            // clicks while an effect is applied.
            case R.id.overlay_send_recording:
                checkAndCancelPlaying();
                showProgressView(true);
                encodeToAAC();
                break;

            // Resets to the head the same way cancel does, then opens the store listing.
            case R.id.tv_download_app:
                removeRecordingView();
                checkAndCancelRecording();
                checkAndCancelPlaying();
                setUpVokalHead();
                openVokalPlayStore();
                break;



        }
    }

    /**
     * Tries the store app's scheme first and falls back to the web page when no activity handles
     * it; both need NEW_TASK because the service has no activity stack.
     */
    private void openVokalPlayStore() {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.oktalk.app"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (ActivityNotFoundException e)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.oktalk.app"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Swaps the send button for a progress bar and sets the guide text while encoding runs.
     */
    private void showProgressView(boolean show) {
        if(show)
        {
            ivProgressBar.setVisibility(View.VISIBLE);
            ivSend.setVisibility(View.INVISIBLE);
            tvOverlayGuideText.setText("Processing and sending....");
        }
        else
        {
            ivProgressBar.setVisibility(View.GONE);
            ivSend.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Toggles tiles: tapping the applied tile removes it, tapping another swaps the selection.
     * Example: tap first (8 at 0), previous becomes 0; tap second, tile 0 is cleared, 7 applied,
     * previous becomes 1; tap second again, it is removed and previous returns to -1.
     */
    private void applyOrRemoveEffect(int type, int currentSelectedPosition)
    {
        if(previousSelectedEffect!=-1)
        {

            if(previousSelectedEffect==currentSelectedPosition)
            {
                removeEffect(currentSelectedPosition);
                previousSelectedEffect = -1;
            }
            else
            {

                removeEffect(previousSelectedEffect);
                applyEffect(type, currentSelectedPosition);
                previousSelectedEffect = currentSelectedPosition;
            }
        }
        else
        {
            applyEffect(type, currentSelectedPosition);
            previousSelectedEffect = currentSelectedPosition;
        }
    }


    /**
     * Maps effect codes 7, 8, 4 and 20 to their string resources; any other code, including -1,
     * gives "None".
     */
    private String getEffectNameForType(int effectType) {
        String effectName = "None";
        switch (effectType) {
            case 7:
                effectName = getString(R.string.child_type);
                break;

            case 8:
                effectName = getString(R.string.helium_type);
                break;

            case 4:
                effectName = getString(R.string.hall_type);
                break;

            case 20:
                effectName = getString(R.string.robot_type);
                break;

        }
        return effectName;
    }


    /**
     * Stops the preview, hides the tile's selected marker and disables send; the effect file and
     * mSelectedEffectType are left as they are.
     */
    private void removeEffect(int currentSelectedPosition) {
        checkAndCancelPlaying();
        toggleDisableEffectVisibility(currentSelectedPosition, View.GONE);
        setSendButtonEnable(false);
    }

    /**
     * With the listener removed, a tap on send does nothing, and the drawable shows whether it is
     * active.
     */
    private void setSendButtonEnable(boolean enable)
    {
        if(enable)
        {
            ivSend.setOnClickListener(this);
            ivSend.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.overlay_send_enabled));
        }
        else
        {
            ivSend.setOnClickListener(null);
            ivSend.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.overlay_send_disabled));
        }
    }

    /**
     * Setting the field to null after removal keeps later callers from removing the same window
     * twice.
     */
    private void removeRecordingView()
    {

        if (recordingView != null) {
            wm.removeView(recordingView);
            recordingView = null;
        }
    }

    /**
     * Cancels only when a manager exists and reports an active recording.
     */
    private void checkAndCancelRecording() {
        if (VoiceMessageRecordManager.getInstance() != null && VoiceMessageRecordManager.isRecordingStarted())
            VoiceMessageRecordManager.cancelMessageRecording(false);
    }

    /**
     * Stops only when a player instance exists and is playing.
     */
    private void checkAndCancelPlaying()
    {
        if(RawAudioPlayTask.getInstance()!=null &&RawAudioPlayTask.isPlaying())
            RawAudioPlayTask.stopPlaying();
    }

    /**
     * Obtains the WindowManager used for every add and remove, then records the screen size for
     * placing the head.
     */
    private void measureHeadPosition() {
        wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        headXPos = screenWidth-10;
    }

    /**
     * Marks the tile and enables send immediately, then processes the raw recording into
     * mEffectPath in the background and plays the result when done; mSelectedEffectType is set
     * before processing finishes.
     */
    private void applyEffect(int effectType, int pos)
    {
        toggleDisableEffectVisibility(pos,View.VISIBLE);
        setSendButtonEnable(true);


        new AsyncTask<Void,Void,Void>()
        {

            @Override
            protected Void doInBackground(Void... params) {
                ret = reduceNoiseAndApplyEffect(true, rawFilePath, mEffectPath, effectType);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                playAudio(mEffectPath, false);
            }
        }.execute();

        mSelectedEffectType = effectType;

    }

    /**
     * Hands the decibel level to the blip view, which resizes and redraws itself.
     */
    @UiThread
    public void updateBlipRadius(float decibels)
    {
        mRecBlipView.updateBlipAndDraw(decibels);
    }

    /**
     * Positions 0 to 3 map to the four tiles' markers; any other position changes nothing.
     */
    @UiThread
    private void toggleDisableEffectVisibility(int pos, int visibility) {
        switch (pos)
        {
            case 0:
                ivDisableEffectFirst.setVisibility(visibility);
                break;
            case 1:
                ivDisableEffectSecond.setVisibility(visibility);
                break;
            case 2:
                ivDisableEffectThird.setVisibility(visibility);
                break;
            case 3:
                ivDisableEffectFourth.setVisibility(visibility);
                break;
        }
    }


    /**
     * Deletes each tracked file that exists and clears its field; all deletes share one try block,
     * so an exception stops the remaining ones.
     */
    private void deleteTempFiles() {

        try {
            if (audioTempFile != null && audioTempFile.exists())
            {
                audioTempFile.delete();
                audioTempFile = null;
            }


            if (audioEffectTempFile != null && audioEffectTempFile.exists())
            {
                audioEffectTempFile.delete();
                audioEffectTempFile = null;
            }

            if(aacoutputFile!=null && aacoutputFile.exists()) {
                aacoutputFile.delete();
                aacoutputFile = null;
            }

            if (extractedfile != null && extractedfile.exists())
            {
                extractedfile.delete();
                extractedfile = null;
            }

        }

        catch (Exception e)
        {
            Logger.e(TAG+" Exception ocurred while deleting file :" + e.toString());
        }
    }

}
