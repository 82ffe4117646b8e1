/*
 * Sign-in screen that asks for a Google account and stores its name as the email. When an email is
 * already saved it opens MainActivity at once without inflating a layout; otherwise a tap on the
 * Google image opens the account picker, and a successful pick saves the email, starts
 * APIHelperService with it and opens MainActivity. This activity is never finished here, so it
 * stays beneath MainActivity, which closes it on back through finishAffinity.
 */
package widget.oktalk.com.vokalwidget.activities;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.AccountPicker;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.services.APIHelperService;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView ivGoogle;
    private static int REQUEST_CODE_EMAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!TextUtils.isEmpty(SharedPref.getParam(this, SharedPref.EMAIL_ID))){
            openMainActivity();
        }else {
            setContentView(R.layout.activity_sign_in);
            initViews();
            setupOnClickListeners();
        }

    }

    private void initViews(){
        ivGoogle = (ImageView) findViewById(R.id.iv_google_login);
    }

    private void setupOnClickListeners(){
        ivGoogle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.iv_google_login : launchEmailSelection(); break;
        }

    }

    private void launchEmailSelection(){
        // Limits the picker to accounts of type "com.google"; if no activity can handle the
        // intent, the exception is swallowed and the tap does nothing.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},false, null, null, null, null);
        try {
            startActivityForResult(intent, REQUEST_CODE_EMAIL);
        } catch (ActivityNotFoundException e){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results are ignored, leaving the user on this screen.
        if(requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            String emailId = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // Saved before MainActivity opens so its back handling finds a non-empty email.
            SharedPref.setParam(this, SharedPref.EMAIL_ID, emailId);
            sendEmailToAPI(emailId);
            openMainActivity();
        }
    }

    private void sendEmailToAPI(String emailId){
        // Explicit intent carrying the email under BUNDLE_EMAIL_ID, with ACTION_SEND_EMAIL_API as
        // the action the service receives.
        Intent sendEmailIntent = new Intent(this, APIHelperService.class);
        sendEmailIntent.setAction(Statics.ACTION_SEND_EMAIL_API);
        sendEmailIntent.putExtra(Statics.BUNDLE_EMAIL_ID, emailId);
        startService(sendEmailIntent);
    }

    private void openMainActivity(){
        Intent sendIntent = new Intent(this, MainActivity.class);
        startActivity(sendIntent);
    }
}
