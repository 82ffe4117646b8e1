package widget.oktalk.com.vokalwidget.helpers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Server settings and the one OkHttp client every request shares. The server address is the
 * system property "vokal.server", by default this machine.
 */
public class Config {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String SERVER_ADDRESS_PROPERTY = "vokal.server";
    private static final String DEFAULT_SERVER_ADDRESS = "http://localhost:8080";

    private static Config mInstance;
    private static OkHttpClient mClient;

    public static synchronized Config getInstance() {
        if (mInstance == null) {
            mInstance = new Config();
        }
        return mInstance;
    }

    public static String getBaseServerAddress() {
        return System.getProperty(SERVER_ADDRESS_PROPERTY, DEFAULT_SERVER_ADDRESS);
    }

    public static synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = new OkHttpClient();
        }
        return mClient;
    }
}
