package widget.oktalk.com.vokalwidget.network;

import org.json.JSONObject;

/**
 * Network calls the widget makes. Each implementation decides whether a request is actually sent.
 */
public interface API {

    /**
     * Sends the user's email id to the server and waits for the response.
     * @param emailId
     * @return the response body as JSON, or null on failure
     */
    JSONObject sendEmailIdSync(String emailId);


    // =============================================================================================
    // Modify Operations

    void sendContentStats(int userId, String operation, String platform, String type);

}
