package widget.oktalk.com.vokalwidget.media;

/**
 * Interface defining callbacks for updating UI related to
 * Audio recording processes
 */

public interface UIMessageRecorderInterface {
    void onStartedRecording();
    /**
     * isSent carries the success flag; VoiceMessageRecorder passes its one file as both paths and
     * false when any step of stopping failed.
     */
    void onStoppedRecording(boolean timeOver, String rawFilePath, String outputFilePath, int duration, boolean isSent);
    void onCancelledRecording();
    void onRawRecordingComplete(String rawFilePath, int bufferSize);
    void onPostRecording();
    void updateVisualizerAmplitude(double maxAmplitudeInDecimals);

    void onRecordingPeriodicFeedback(double duration, double amplitude, double durationInPercentageComplete);

    void onFileUploadStatusChange(int type, String itemId);

    public void hideRecordingUI(String text);
}
