/*
 * Callback contract delivering a JSON success or an untyped error.
 */
package widget.oktalk.com.vokalwidget.network;

import org.json.JSONObject;

public interface Result {
    void onSuccess(JSONObject o);

    void onError(Object o);
}
