/*
 * Plays one short sound clip chosen by a transition code, then tells a PlayerUIFeedbackListener
 * that the feedback is over. All the work happens in the constructor: it checks the ringer mode,
 * creates a MediaPlayer for the matching raw resource, picks an output stream from the
 * speakerphone state, starts playback and schedules a stop after a delay. The listener can be
 * notified from the delayed runnable, from the player's completion callback, or right away when
 * the ringer is not in normal mode.
 */
package widget.oktalk.com.vokalwidget.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.helpers.Logger;

/**
 * Helper class to provide audio Feedback for Player UI Transitions
 * Also triggers {@code onUIFeedbackCompleted} of  {@link PlayerUIFeedbackListener} on complete
 */

public class PlayerUIFeedback {

    public static final String TAG = "PlayerUIFeedback";

    /**
     * UI Transition scenarios
     */
    public static final int START_RECORDING = 0;
    public static final int CANCEL_RECORDING = 1;
    public static final int MESSAGE_SENT = 2;
    /**
     * The two private codes can only be reached by passing 3 or 4 directly. Any code outside 0 to
     * 5 falls to the default branch and plays the same beep as START_RECORDING.
     */
    private static final int MISSED_CALL_DIALOG = 3;
    private static final int TICKLE_UI_ENTRY = 4;
    public static final int VOKE_TRANSITION = 5;

    private boolean playSound = true;
    /**
     * Longest time, in milliseconds, the clip plays before the delayed runnable stops it. It is
     * 500 for every code except VOKE_TRANSITION, which sets 2000.
     */
    private long delay = 500;

    private PlayerUIFeedbackListener mListener;

    public PlayerUIFeedback(Context context, int transitionCode, PlayerUIFeedbackListener listener) {
        mListener = listener;
        MediaPlayer uiFeedbackPlayer;

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        // Silent or vibrate mode skips playback and releases the player; the listener is then
        // called right away, inside this constructor.
        if (mode != AudioManager.RINGER_MODE_NORMAL) {
            playSound = false;
        }

        switch (transitionCode) {
            case START_RECORDING:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.beep_short_on);
                Logger.d("PlayerUIFeedback START REC");
                break;

            case CANCEL_RECORDING:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.cancel);
                Logger.d("PlayerUIFeedback CANCEL REC");
                break;

            case MESSAGE_SENT:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.send);
                Logger.d("PlayerUIFeedback MESSAGE SENT");
                break;

            case MISSED_CALL_DIALOG:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.pop);
                Logger.d("PlayerUIFeedback MISSED_CALL_DIALOG");
                break;

            case TICKLE_UI_ENTRY:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.short_whoosh);
                break;

            case VOKE_TRANSITION:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.transition);
                delay = 2000;   //plays longer on transition

                break;

            default:
                uiFeedbackPlayer = MediaPlayer.create(context, R.raw.beep_short_on);
                Logger.d("PlayerUIFeedback DEFAULT");
                break;
        }

        final MediaPlayer player = uiFeedbackPlayer;

        if(playSound) {
            // With the speakerphone on, the clip goes to the music stream; otherwise it uses the
            // voice-call stream.
            if (am.isSpeakerphoneOn()) {
                uiFeedbackPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                uiFeedbackPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            player.start();
            // new Handler() binds to the calling thread's Looper, so the constructor must run on a
            // thread that has one. The runnable fires there after delay ms. For example,
            // MESSAGE_SENT with a clip longer than 500 ms is stopped and released at 500 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    player.stop();
                    player.release();

                    if (mListener != null)
                        mListener.onUIFeedbackCompleted();
                }
            }, delay);

            //Cancel(runnable based) UI sound playback if completed using onCompletionListener
            uiFeedbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Handles a clip that ends before the delay: the player is stopped and
                    // released here.
                    mp.stop();
                    mp.release();
                    handler.removeMessages(0);

                    if (mListener != null)
                        mListener.onUIFeedbackCompleted();
                }
            });
        } else {
            player.release();
            if(mListener != null)
                mListener.onUIFeedbackCompleted();
        }
    }
}
