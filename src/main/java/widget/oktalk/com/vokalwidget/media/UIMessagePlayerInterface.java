package widget.oktalk.com.vokalwidget.media;

/**
 * Interface containing callbacks required to update the message
 * layout's UI during Audio Playback
 */
public interface UIMessagePlayerInterface {
    /**
     * Reset the UI to it's default value.
     * Allows for resetting progress as well if required, to predecided values.
     * @param shouldResetProgress
     */
    void restoreDefaultUI(boolean shouldResetProgress, boolean isToastRequired);

    /**
     * Update the recent Audio play progress over specified time stamp
     * @param timeStampToUpdate
     */
    void updateDonutProgress(double timeStampToUpdate);
}
