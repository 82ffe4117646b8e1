package widget.oktalk.com.vokalwidget.interfaces;

/**
 * The user's answer to a prompt: positive or negative, with an optional payload.
 */
public interface ResultCallback {
    void onPositiveResponse(Object response);

    void onNegativeResponse(Object error);
}
