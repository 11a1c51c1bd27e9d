/*
 * Shows a pairing instructions screen with a fixed image, then sends the user on to the device
 * settings screen. onCreate reads an origin code and a Device from the launching intent into
 * fields, and onClick forwards both unchanged and finishes this activity. For request code 5 it
 * logs each permission result, and for four specific permissions that are denied without a
 * rationale it shows an explanatory alert. onPause dismisses the progress dialog field if it is
 * showing.
 */
package com.cydezo.healthcoach.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.cydezo.util.BaseActivity;

/**
 * Registered as the click listener of btnNext only, so onClick does not check which view was
 * tapped.
 */
public class BM76PairingActivity extends BaseActivity implements  View.OnClickListener {

    /**
     * Used by the dismiss-listener logs; the grant and deny logs use the literal tag "Permissions"
     * instead.
     */
    private String TAG = "BM76PairingActivity";
    private Button btnNext = null;
    /**
     * Read only in onPause, which dismisses it when it is showing.
     */
    private ProgressDialog mProgressDialog = null;
    private ImageView sbm_setting_screen = null;
    private Device mDevice = null;
    /**
     * Origin code passed through to the settings screen; it stays 0 when the intent has no extras,
     * and Bundle.getInt also returns 0 when the key is absent.
     */
    private int from = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm76_activity_pairing);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Extras can be null when the activity is started without any; then from stays 0 and
        // mDevice stays null, and onClick forwards those values.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getInt("From");
            // The cast throws ClassCastException if "device" holds a Serializable of another type.
            mDevice = (Device) bundle.getSerializable("device");
        }

        // This must run after setContentView, because displayToolbar looks up views in the
        // inflated layout.
        displayToolbar();
        sbm_setting_screen = (ImageView) findViewById(R.id.sbm_setting_screen);
        sbm_setting_screen.setBackgroundResource(R.drawable.bm76_img);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Empty arrays can arrive when a permission request is interrupted, so there is nothing to
        // report and the method returns.
        if (grantResults == null || permissions == null || grantResults.length == 0 || permissions.length == 0) {
            return;
        }

        // Only code 5 is handled here; every other code goes to the superclass.
        switch (requestCode) {

            // request code used for the contacts / SMS permission request
            case 5: {

                // The loop runs over permissions, and the check below skips any index that has no
                // matching grant result, so arrays of different lengths cannot overflow.
                for (int i = 0; i < permissions.length; i++) {

                    if (i < grantResults.length) {
                        if (!TextUtils.isEmpty(permissions[i])) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("Permissions", "Permission Granted: " + permissions[i]);

                            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                                Log.d("Permissions", "Permission Denied: " + permissions[i]);

                                // After a denial, this returns false when the system will no
                                // longer show its own prompt, for example after "don't ask again".
                                // Only in that case does the app explain why the permission
                                // matters.
                                if (!shouldShowRequestPermissionRationale(permissions[i])) {

                                    // The four checks are separate if statements on distinct
                                    // permission names, so each denied permission produces at most
                                    // one dialog. Several denied permissions in one result each
                                    // show their own dialog.
                                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle(getResources().getString(R.string.Alert_Header));
                                        builder.setMessage(getResources().getString(R.string.permission_denied_message_read_phone_state));
                                        builder.setPositiveButton(R.string.Btn_Ok, null);
                                        // Non-cancelable, so only the OK button can close it; a
                                        // null click listener on the positive button still
                                        // dismisses the dialog.
                                        builder.setCancelable(false);
                                        AlertDialog alert = builder.create();
                                        // The dismiss listener only logs; closing the dialog
                                        // triggers no retry or navigation.
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface arg0) {
                                                Log.d(TAG, "read phone state permission enable dialog display");
                                            }
                                        });
                                        alert.show();
                                    }

                                    if (permissions[i].equals(Manifest.permission.RECEIVE_SMS)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle(getResources().getString(R.string.Alert_Header));
                                        builder.setMessage(getResources().getString(R.string.permission_denied_message_receive_sms));
                                        builder.setPositiveButton(R.string.Btn_Ok, null);
                                        builder.setCancelable(false);
                                        AlertDialog alert = builder.create();
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface arg0) {
                                                Log.d(TAG, "receive SMS permission enable dialog display");
                                            }
                                        });
                                        alert.show();
                                    }

                                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle(getResources().getString(R.string.Alert_Header));
                                        builder.setMessage(getResources().getString(R.string.permission_request_read_contacts));
                                        builder.setPositiveButton(R.string.Btn_Ok, null);
                                        builder.setCancelable(false);
                                        AlertDialog alert = builder.create();
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface arg0) {
                                                Log.d(TAG, "read contacts permission enable dialog display");
                                            }
                                        });
                                        alert.show();
                                    }

                                    if (permissions[i].equals(Manifest.permission.READ_CALL_LOG)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle(getResources().getString(R.string.Alert_Header));
                                        builder.setMessage(getResources().getString(R.string.permission_request_read_call_log));
                                        builder.setPositiveButton(R.string.Btn_Ok, null);
                                        builder.setCancelable(false);
                                        AlertDialog alert = builder.create();
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface arg0) {
                                                Log.d(TAG, "read call logs permission enable dialog display");
                                            }
                                        });
                                        alert.show();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }

            default: {
                // This passes codes other than 5 to BaseActivity, so requests made by the base
                // class or by fragments still get their results.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onClick(View view) {

        // The same device and origin extras received in onCreate are forwarded, so the settings
        // screen sees exactly what launched this one.
        Intent intent = new Intent(this, BM67DeviceSettingsScreen.class);
        intent.putExtra("device", mDevice);
        intent.putExtra("From", from);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the settings
        // screen does not return here.
        finish();
    }

    /**
     * Reuses a shared toolbar layout and hides the parts this screen does not use.
     */
    private void displayToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        // The empty title clears any label the toolbar would otherwise show.
        toolbar.setTitle("");

        ImageView ivInfo=(ImageView)toolbar.findViewById(R.id.ivInfo);
        // The info icon and the save text are set to GONE rather than INVISIBLE, so they also take
        // up no space in the toolbar.
        ivInfo.setVisibility(View.GONE);

        TextView tvSave=(TextView)toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        // Default back handling simply finishes this activity, without forwarding the extras
        // anywhere.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps a dialog from staying attached to a window that may be
        // destroyed; the isShowing check avoids dismissing a dialog that is not visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
