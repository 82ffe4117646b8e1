/*
 * Posts JSON requests to the server address from Config, using the shared OkHttp client that
 * Config also provides. The email call builds a body, sends it synchronously through
 * processRequestSync and returns the parsed reply, or null on any failure. The content stats call
 * enqueues an asynchronous post and ignores its outcome. Both calls first pass okToMakeRequest.
 * Failures are routed to handleErrorResponse with a code, and response bodies are closed through
 * tryCloseResponseBody once read.
 */
package widget.oktalk.com.vokalwidget.network;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import widget.oktalk.com.vokalwidget.helpers.Config;
import widget.oktalk.com.vokalwidget.helpers.Logger;

public class APIImpl implements API {
    private final String TAG = APIImpl.class.getSimpleName();
    private final String KEY_REQUEST = "request";
    private final String KEY_RESPONSE = "response";
    public static final String NO_INTERNET_STRING = "no_internet";
    public static final String AUTH_TOKEN_INVALID = "auth_token_invalid";
    public static final String INTERNAL_SERVER_ERROR = "server_error";

    private String API_FAILURE_EXCEPTION = "api_exception";
    /**
     * Local failure codes sit above the HTTP status range, so they cannot be mistaken for a
     * response.code() value passed to handleErrorResponse.
     */
    private final int EXCEPTION_CODE = 601;
    private final int OKHTTP_FAILURE_CODE = 602;
    private final int NO_INTERNET = 603;
    private Context context;
    private Config config;
    private RequestBody requestBody;
    private Request request;

    /**
     * The calls below reach the server only through Config's static base address and client.
     */
    public APIImpl(Context context) {
        this.context = context;
        this.config = Config.getInstance();
    }

    @Override
    public JSONObject sendEmailIdSync(String emailId) {
        JSONObject object = null;
        if(okToMakeRequest()) {
            String url = Config.getBaseServerAddress() + "/user/profile";
            JSONObject notifJSON = new JSONObject();
            try {
                notifJSON.put("email", emailId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set the request parameters and the method type
            RequestBody body = RequestBody.create(Config.JSON, notifJSON.toString());
            Request request = buildPostRequest(url, body);
            object = processRequestSync(request);
        }else {
            handleErrorResponse(null, NO_INTERNET, null, null);
        }
        return object;

    }

    @Override
    public void sendContentStats(int userId, String operation, String platform, String type) {
        if(okToMakeRequest()) {
            String url = Config.getBaseServerAddress() + "/content/stats";
            JSONObject notifJSON = new JSONObject();
            try {
                notifJSON.put("user_id", userId);
                notifJSON.put("operation", operation);
                notifJSON.put("platform", platform);
                notifJSON.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set the request parameters and the method type
            RequestBody body = RequestBody.create(Config.JSON, notifJSON.toString());
            Request request = buildPostRequest(url, body);

            // Enqueue the request; the result is ignored, but its body is closed so the connection
            // goes back to the pool
            Config.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException t) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    tryCloseResponseBody(response);
                }
            });
        }
    }


    // =============================================================================================
    // Util Methods

    /**
     * Checked before every API call. Always allows the request for now.
     * @return true
     */
    private boolean okToMakeRequest() {
        return true;
    }

    /**
     * @param url
     * @param requestBody
     * @return the request to be used for processing
     */
    private Request buildPostRequest(String url, RequestBody requestBody) {
        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
    }

    private JSONObject processRequestSync(Request request) {
        try {
            JSONObject object = null;
            // execute() blocks; a network IOException or a reply that is not valid JSON lands in
            // the catch below and yields null.
            Response response = Config.getClient().newCall(request).execute();
            // isSuccessful() covers only status codes 200 to 299; anything else, such as 404, goes
            // to handleErrorResponse with that status.
            if (response != null && response.isSuccessful()) {
                // string() reads the whole body into memory, so the body can still be closed
                // afterwards.
                object = new JSONObject(response.body().string());
            } else {
                handleErrorResponse(null, response.code(), request.toString(), response.toString());
            }

            tryCloseResponseBody(response);
            return object;
        }catch(Exception e) {
            handleErrorResponse(null, EXCEPTION_CODE, request.toString(), e.toString());
        }
        return null;
    }

    /**
     * Any exception, such as a missing body, is logged rather than thrown, so neither the
     * synchronous path nor the async callback fails while closing.
     */
    private void tryCloseResponseBody(Response response) {
        try {
            response.body().close();
        } catch (Exception e1) {
            Logger.e(TAG, "Error closing response body: " + e1.getMessage());
            e1.printStackTrace();
        }
    }

    /**
     * The switch has only a default branch, so every code, including 601 and 603, returns at once;
     * every caller passes null for result.
     */
    private void handleErrorResponse(final Result result, final int failureCode, String request, String response) {
        // Errors are not handled yet
        switch (failureCode) {
            default:
                return;
        }
    }
}
