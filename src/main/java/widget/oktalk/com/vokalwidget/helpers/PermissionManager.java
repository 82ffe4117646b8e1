/*
 * Groups static helpers for runtime permissions. Two checks report whether writing to storage and
 * recording audio are granted, and two dialog builders inflate custom popup layouts to explain a
 * permission or ask about it. Each dialog fills its title and description from HTML strings, wires
 * its buttons to dismiss and then report through ResultCallback with a null argument, and resizes
 * its window to fixed popup dimensions after showing. Apart from a static map of permission
 * titles, no state is kept between calls.
 */
package widget.oktalk.com.vokalwidget.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.custom.OKTextView;
import widget.oktalk.com.vokalwidget.interfaces.ResultCallback;

/**
 * Utility class to hold all the methods for all permission checking, granting
 */
public class PermissionManager {

    /**
     * Maps permission constant strings to the upper-case titles put in by the static block below.
     */
    private static Map<String, String> mPermissionTitleMap = new HashMap<>();

    static {
        mPermissionTitleMap.put(Manifest.permission.RECORD_AUDIO,"RECORD AUDIO");
        mPermissionTitleMap.put(Manifest.permission.CAMERA,"CAMERA");
        mPermissionTitleMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "EXTERNAL STORAGE");
    }


    /**
     * Method to check status of external storage permission
     * @param context   context of the client caller
     *
     * @return true if permission is granted, false if its not
     */
    public static boolean isExternalStoragePermitted(@NonNull Context context) {
        boolean isPermitted = true;

        // Below Android 6.0 (API 23), permissions are granted at install time, so the method
        // reports true without asking; from 6.0 on, it returns ContextCompat's current grant
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                isPermitted = true;
            } else {
                isPermitted = false;
            }
        }
        return isPermitted;
    }


    /**
     * Method to check status of audio recording permission
     * @param context context of the client caller
     *
     * @return  true if permission is granted,false if its not
     */
    public static boolean isRecordingPermitted(@NonNull Context context) {
        boolean isPermitted = true;
        // Same rule as the storage check: true below API 23, otherwise the current grant state of
        // RECORD_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                isPermitted = true;
            } else {
                isPermitted = false;
            }
        }
        return isPermitted;
    }

    /**
     * Display the message to user the reason for permission
     *
     * @param context       context of the caller
     * @param permDialog    Dialog to be displayed
     * @param localResult   callback function that needs to be invoked
     */
    public static void showPermExplanationDialog(@NonNull Context context, final AlertDialog permDialog, String titleMessage, String permMessage, final ResultCallback localResult) {

        // Does nothing when either argument is null. The caller owns the dialog, and each call
        // replaces its content view with a newly inflated layout.
        if (context != null && permDialog != null) {
            View permDialogView = LayoutInflater.from(context).inflate(R.layout.popup_perm_dialog, null);
            Button proceedButton = (Button) permDialogView.findViewById(R.id.proceed_button);
            TextView titleTextView = (TextView) permDialogView.findViewById(R.id.title_textview);
            TextView dialogMessage = (TextView) permDialogView.findViewById(R.id.description_textview);
            // Messages are parsed as HTML, so markup in them is rendered; when a message is not
            // set, the layout's own text stays.
            if (Utils.isStringNotNull(titleMessage)) {
                titleTextView.setText(Html.fromHtml(titleMessage));
            }
            if (Utils.isStringNotNull(permMessage)) {
                dialogMessage.setText(Html.fromHtml(permMessage));
            }
            permDialog.setView(permDialogView);
            // Proceed is the only button: it dismisses first and then calls
            // onPositiveResponse(null).
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permDialog.dismiss();
                    if (localResult != null) {
                        localResult.onPositiveResponse(null);
                    }
                }
            });
            permDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    permDialog.dismiss();

                }
            });
            // Only touches outside the dialog are blocked; the back key can still cancel it, and
            // that path calls neither callback method.
            permDialog.setCanceledOnTouchOutside(false);
            permDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(permDialog.getWindow().getAttributes());
            int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_width);
            int dialogHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_height);
            // The size is set after show(), once the window is set up, so the popup dimensions
            // replace the default dialog width and height.
            permDialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }

    }


    /**
     * Method to display permission dialog for user to choose yes or no for storage permission
     * @param context           context of the caller
     * @param titleMessage      message for the title bar
     * @param permMessage       message for the description to be shown
     * @param resultCallback    callback to know the user action response
     */
    public static void showPermDialogWithYesorNo(@NonNull Context context,
                                                 String titleMessage,
                                                 String permMessage,
                                                 final ResultCallback resultCallback) {

        if (context != null) {
            // Same steps as the explanation dialog, but with a yes/no layout and a dialog created
            // here.
            View permDialogView = LayoutInflater.from(context).inflate(R.layout.popup_perm_yes_no, null);
            Button yesButton = (Button) permDialogView.findViewById(R.id.yesButton);
            Button noButton = (Button)permDialogView.findViewById(R.id.noButton);
            // The cast requires the layout's title view to be an OKTextView; any other TextView
            // there would throw a ClassCastException.
            OKTextView titleTextView = (OKTextView)permDialogView.findViewById(R.id.title_textview);
            TextView dialogMessage = (TextView)permDialogView.findViewById(R.id.description_textview);

            if (Utils.isStringNotNull(titleMessage)) {
                titleTextView.setText(Html.fromHtml(titleMessage));
            }
            if (Utils.isStringNotNull(permMessage)) {
                dialogMessage.setText(Html.fromHtml(permMessage));
            }
            // A new framework AlertDialog is created on every call, so repeated calls open
            // separate dialogs.
            final android.app.AlertDialog permDialogWithYesOrNo = new android.app.AlertDialog.Builder(context).create();

            permDialogWithYesOrNo.setView(permDialogView);
            // Both buttons dismiss before calling back: Yes reports onPositiveResponse(null) and
            // No reports onNegativeResponse(null).
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permDialogWithYesOrNo.dismiss();
                    if (resultCallback != null) {
                        resultCallback.onPositiveResponse(null);
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permDialogWithYesOrNo.dismiss();
                    if (resultCallback != null) {
                        resultCallback.onNegativeResponse(null);
                    }
                }
            });

            // As in the explanation dialog, only outside touches are blocked, so a back-key cancel
            // reports neither answer.
            permDialogWithYesOrNo.setCanceledOnTouchOutside(false);
            permDialogWithYesOrNo.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(permDialogWithYesOrNo.getWindow().getAttributes());
            int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_width);
            int dialogHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_height);
            // Both dialogs take their size from the same popup_width and popup_height dimensions.
            permDialogWithYesOrNo.getWindow().setLayout(dialogWidth, dialogHeight);
        }

    }

}
