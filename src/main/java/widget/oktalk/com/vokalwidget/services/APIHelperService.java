/*
 * Runs network work on the IntentService worker thread, one intent at a time. An intent with
 * action ACTION_SEND_EMAIL_API carries an email id, which is sent synchronously through APIImpl.
 * The user_id from the server's JSON reply is then stored in SharedPref. Intents with a null or
 * empty action, or any other action, are ignored.
 */
package widget.oktalk.com.vokalwidget.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.helpers.Utils;
import widget.oktalk.com.vokalwidget.network.API;
import widget.oktalk.com.vokalwidget.network.APIImpl;

public class APIHelperService extends IntentService {
    public static final String TAG = "APIHelperService";

    public APIHelperService() {
        super("APIHelperService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent != null && Utils.isStringNotNull(intent.getAction())) {
            switch (intent.getAction()) {
                case Statics.ACTION_SEND_EMAIL_API:
                    String emailId = intent.getStringExtra(Statics.BUNDLE_EMAIL_ID);
                    handleActionSendEmail(emailId);
                    break;
            }
        }
    }

    private void handleActionSendEmail(String emailId) {
        API api = new APIImpl(this);
        // Null means the request failed or was not made, and nothing is stored.
        JSONObject response = api.sendEmailIdSync(emailId);

        // In case the response is not null, update proper params in shared preferences
        if(null != response) {
            try {
                // getInt throws if user_id is absent or not numeric; the catch then leaves the
                // stored user id unchanged.
                int userId = response.getInt("user_id");
                SharedPref.setIntParam(this, SharedPref.USER_ID, userId);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
