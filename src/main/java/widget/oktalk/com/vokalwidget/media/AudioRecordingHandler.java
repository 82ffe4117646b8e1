package widget.oktalk.com.vokalwidget.media;

/**
 * Callbacks of one AudioRecordingTask. onPositionUpdate and updateVisualizerAmplitude come from
 * the recording thread; the others from the main thread once the recording has ended.
 */
public interface AudioRecordingHandler {
    void onRecordSuccess(boolean isTimeOver, int duration, String rawRecordedFilePath, String outputFilePath);

    void onRecordingError();

    void onPositionUpdate(double duration, double amplitude, double maxDuration);

    void onRawRecordComplete(String rawFile, int numAudioRecordBytesRead);

    void updateVisualizerAmplitude(double decibelLevel);
}
