package widget.oktalk.com.vokalwidget.media;

/**
 * Can run inside the PlayerUIFeedback constructor when no sound is played.
 */
public interface PlayerUIFeedbackListener {
    /**
     * invoked on completion of UI Feedback Sound.
     */
    public void onUIFeedbackCompleted();
}
