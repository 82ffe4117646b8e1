/*
 * Settings screen with one switch that turns the widget on or off and, when it turns on, walks the
 * user through the grants the widget needs. The switch's listener flips the IS_WIDGET_ENABLED
 * preference and, if the accessibility service is not yet enabled, checks record-audio and storage
 * permissions: with both held, an explanation dialog opens accessibility settings; otherwise an
 * explanation dialog leads to the system permission request. That request's result either opens
 * accessibility settings or shows a denial dialog that can ask again, and returning from
 * accessibility settings triggers the overlay permission check. The switch and the preference must
 * stay matched, since the listener inverts the stored value instead of reading the switch.
 */
package widget.oktalk.com.vokalwidget.activities;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.SharedPref;
import widget.oktalk.com.vokalwidget.Statics;
import widget.oktalk.com.vokalwidget.helpers.Logger;
import widget.oktalk.com.vokalwidget.helpers.PermissionManager;
import widget.oktalk.com.vokalwidget.helpers.Utils;
import widget.oktalk.com.vokalwidget.interfaces.ResultCallback;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code that lets onActivityResult recognise the return from accessibility settings.
     */
    private final int REQ_ACTION_ACCESSIBILITY_SETTINGS = 1010;
    /**
     * Cached by checkPermissions and read by requestPermissions() to choose the dialog text.
     */
    private boolean isStoragePermitted = false;
    private boolean isRecordingPermitted = false;
    /**
     * Dialog texts shared by the accessibility and permission flows; permDialog is created lazily
     * once and reused by both.
     */
    String permTitle = "", permExplanation = "", permDeniedExplanation = "";
    AlertDialog permDialog = null;

    SwitchCompat widgetToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initViews();
    }

    @Override
    public void onResume() {
        setToggleState();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!TextUtils.isEmpty(SharedPref.getParam(this, SharedPref.EMAIL_ID))) {
            finishAffinity();
        }
    }

    private void setToggleState(){
        boolean currentToggleState = SharedPref.getBooleanParam(this, SharedPref.IS_WIDGET_ENABLED, false);
        // The listener is detached while setChecked runs, because a programmatic change would
        // otherwise fire it and invert the stored flag.
        widgetToggle.setOnCheckedChangeListener(null);
        if(currentToggleState){
            widgetToggle.setChecked(true);
        }else{
            widgetToggle.setChecked(false);
        }
        widgetToggle.setOnCheckedChangeListener(mCheckChangedListener);
    }

    private void initViews(){
        widgetToggle = (SwitchCompat) findViewById(R.id.sw_widget);
        widgetToggle.setOnCheckedChangeListener(mCheckChangedListener);
    }

    CompoundButton.OnCheckedChangeListener mCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The new value is the inverse of the stored flag, not isChecked; e.g. stored false,
            // user switches on, stored becomes true. This holds only while setToggleState keeps
            // the two matched.
            boolean isPrefChecked = !SharedPref.getBooleanParam(MainActivity.this, SharedPref.IS_WIDGET_ENABLED, false);
            SharedPref.setBooleanParam(MainActivity.this, SharedPref.IS_WIDGET_ENABLED, isPrefChecked);
            // Turning the switch off only saves false; nothing else is changed here.
            if(isPrefChecked) {
                if(!isAccessibilityEnabled(MainActivity.this, getVokalAccessibilityServiceId(MainActivity.this))){
                    // checkPermissions must run before requestPermissions(), which reads the two
                    // fields it sets.
                    if(checkPermissions()){
                        showAccessibilityPermDialog();
                    }else{
                        requestPermissions();
                    }

                }
            }
        }
    };

    private void showAccessibilityPermDialog(){
        // The same dialog instance is handed to showPermExplanationDialog; a negative response
        // does nothing.
        if (permDialog == null) {
            permDialog = new AlertDialog.Builder(this).create();
        }
        permTitle = getString(R.string.permission_accessibility);
        permExplanation = getString(R.string.permission_accessibility_explanation);
        permDeniedExplanation = getString(R.string.permission_accessibility_denied_explanation);
        PermissionManager.showPermExplanationDialog(MainActivity.this, permDialog, permTitle, permExplanation, new ResultCallback() {
            @Override
            public void onPositiveResponse(Object response) {
                navigateToAccessibilitySettings();
            }

            @Override
            public void onNegativeResponse(Object error) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays, as delivered for a cancelled request, fall through with no dialog.
        if (permissions != null && permissions.length > 0) {
            switch (requestCode) {
                case Statics.REQUEST_ID_MULTIPLE_PERMISSIONS: {
                    if (grantResults.length > 0) {
                        // Both entries start as granted because askForPermissions requests only
                        // missing permissions, so one absent from this request is already held.
                        // E.g. only RECORD_AUDIO asked and denied: storage stays granted, record
                        // is denied, and the record-denied text is shown.
                        Map<String, Integer> perms = new HashMap<>();
                        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                        // Indexes grantResults by position in permissions, relying on the two
                        // arrays having equal length.
                        for (int i = 0; i < permissions.length; i++) {
                            perms.put(permissions[i], grantResults[i]);
                        }

                        boolean storageGranted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        boolean recordingGranted = perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

                        List<String> list = new ArrayList<>();

                        if (recordingGranted && storageGranted) {
                            navigateToAccessibilitySettings();
                        } else {

                            // Local variable; the field of the same name set by
                            // requestPermissions() is left unchanged.
                            String permDeniedExplanation;
                            if (!recordingGranted && storageGranted) {
                                permDeniedExplanation = getString(R.string.permission_record_denied_explanation);
                            }
                            else if (!storageGranted && recordingGranted) {
                                permDeniedExplanation = getString(R.string.permission_storage_denied_explanation);
                            }
                            else {
                                permDeniedExplanation = getString(R.string.permission_record_and_storage_denied_explanation);
                            }
                            PermissionManager.showPermDialogWithYesorNo(MainActivity.this, getString(R.string.permission_denied_title), permDeniedExplanation, new ResultCallback() {
                                @Override
                                public void onPositiveResponse(Object result) {
                                    // Yes re-runs the system request for whatever is still
                                    // missing; No ends the flow with the preference still set to
                                    // enabled.
                                    askForPermissions();
                                }

                                @Override
                                public void onNegativeResponse(Object error) {

                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    private void navigateToAccessibilitySettings(){
        // Started for a result so onActivityResult can follow up with the overlay check.
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivityForResult(intent, REQ_ACTION_ACCESSIBILITY_SETTINGS);
    }

    public void checkOverLayPermission() {
        // Drawing over other apps needs this runtime grant only from API 23 (M); on older versions
        // nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                // The package: URI opens this app's own overlay setting; it is not started for a
                // result, so the outcome is not checked.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }

        }
    }

    /**
     * Asks the system only for the permissions still missing; the answer arrives in
     * onRequestPermissionsResult under REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    public void askForPermissions() {

        List<String> permissionsList = new ArrayList<>();

        if (!PermissionManager.isExternalStoragePermitted(MainActivity.this)) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionManager.isRecordingPermitted(MainActivity.this)) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }

        // With nothing missing no request is made, so no result callback follows.
        if (permissionsList != null && permissionsList.size() > 0) {
            // This two-argument call is the framework's permission request, separate from the
            // no-argument requestPermissions() below, and it needs API 23, hence the suppressed
            // lint check.
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), Statics.REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    private boolean checkPermissions() {
        isStoragePermitted = PermissionManager.isExternalStoragePermitted(MainActivity.this);
        isRecordingPermitted = PermissionManager.isRecordingPermitted(MainActivity.this);

        return isRecordingPermitted && isStoragePermitted;
    }

    /**
     * Picks title and explanation from the fields cached by checkPermissions: record-only,
     * storage-only, or a combined text for every other case; a positive answer calls
     * askForPermissions.
     */
    public void requestPermissions() {

        if (Utils.isActivityAlive(MainActivity.this)) {

            if (!isRecordingPermitted && isStoragePermitted) {
                permTitle = getString(R.string.permission_record);
                permExplanation = getString(R.string.permission_record_explanation);
                permDeniedExplanation = getString(R.string.permission_record_denied_explanation);
            } else if (!isStoragePermitted && isRecordingPermitted) {
                permTitle = getString(R.string.permission_storage);
                permExplanation = getString(R.string.permission_storage_explanation);
                permDeniedExplanation = getString(R.string.permission_storage_denied_explanation);
            } else {
                permTitle = getString(R.string.permission_record_storage_accessibility);
                permExplanation = getString(R.string.permission_record_storage_accessibility_explanation);
                permDeniedExplanation = getString(R.string.permission_record_and_storage_denied_explanation);
            }

            if (permDialog == null) {
                permDialog = new AlertDialog.Builder(MainActivity.this).create();
            }
            PermissionManager.showPermExplanationDialog(MainActivity.this, permDialog, permTitle, permExplanation, new ResultCallback() {
                @Override
                public void onPositiveResponse(Object response) {
                    askForPermissions();
                }

                @Override
                public void onNegativeResponse(Object error) {

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs the overlay check whatever resultCode the settings screen returned.
        if (requestCode == REQ_ACTION_ACCESSIBILITY_SETTINGS) {
            checkOverLayPermission();
        }
    }

    /**
     * Linear scan of enabled services for an exact id match; an empty list gives false.
     */
    public static boolean isAccessibilityEnabled(Context context, String id) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // TYPES_ALL_MASK has every bit set, so enabled services of any feedback type are listed.
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            if (id.equals(service.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fixed id, in package/.class form, only when a service with that id is already
     * enabled, otherwise the empty string; each enabled id is logged during the scan.
     */
    public static String getVokalAccessibilityServiceId(Context mContext){
        String vokalServiceId = "widget.oktalk.com.vokalwidget/.services.VoiceAccessibilityService";
        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        for(AccessibilityServiceInfo service : runningServices){
            Logger.d(TAG, "Service ID: "+service.getId());
            if(service.getId().equals(vokalServiceId)){
                return vokalServiceId;
            }
        }
        return "";
    }
}
