package widget.oktalk.com.vokalwidget.helpers;

public class TimeHelper {


    /**
     * Method to format the duration of the recorded audio
     * @param duration  duration of the recorded audio in milliseconds
     * @return string    it would be in the format similar to "0:45"
     */
    public static String getFormattedTime(double duration)
    {
        // Seconds are zero-padded to two digits. For example, 44,600 ms becomes 45.1 s and gives
        // "0:45", while 65,000 ms becomes 65.5 s and gives "1:05".
        double duration_sec = duration+500; // Adding 500 ms rounds to the nearest second
        duration_sec = duration_sec/1000;

        int mins = (int) (duration_sec/60);
        int sec  = (int) (duration_sec - (mins*60));

        String minStr = ""+mins;
        String secStr = (sec < 10 ? "0" : "")+sec;

        minStr = minStr.trim();
        secStr = secStr.trim();

        return ""+minStr+":"+secStr;
    }
}
