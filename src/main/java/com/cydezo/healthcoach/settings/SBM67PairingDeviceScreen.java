/*
 * Shows a pairing instruction image for a device and, when Next is tapped, opens
 * SBM67DeviceSettingsScreen. onCreate copies the device and the "From" value from the launching
 * intent's extras into fields, and onClick forwards both unchanged before this screen closes
 * itself.
 */
package com.cydezo.healthcoach.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.cydezo.util.BaseActivity;

public class SBM67PairingDeviceScreen extends BaseActivity implements View.OnClickListener{

    private String TAG = "SBM67PairingDeviceScreen";
    // UI ELEMENT
    private Button btnNext 												= null;
    private ProgressDialog mProgressDialog 								= null;
    private ImageView sbm_setting_screen                                = null;

    private Device mDevice 												= null;
    private int from 													= 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm76_activity_pairing);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras, from stays 0 and mDevice stays null, and onClick forwards those values
        // as they are.
        if(bundle != null){
        	from = bundle.getInt("From");
        	mDevice = (Device) bundle.getSerializable("device");
        }

        displayToolbar();

        sbm_setting_screen = (ImageView)findViewById(R.id.sbm_setting_screen);
        sbm_setting_screen.setBackgroundResource(R.drawable.sbm67_img);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

    }

    public void onClick(View v) {
        Intent intent = new Intent(SBM67PairingDeviceScreen.this, SBM67DeviceSettingsScreen.class);
        intent.putExtra("device", mDevice);
        intent.putExtra("From", from);
        startActivity(intent);
        // Finishing after starting the settings screen takes this screen off the back stack, so
        // Back from the settings screen does not return here.
        finish();
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and its save text,
     * which this screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView)toolbar.findViewById(R.id.ivInfo);
        TextView toolbar_textview = (TextView)toolbar.findViewById(R.id.tvSave);
        ivInfo.setVisibility(View.GONE);
        toolbar_textview.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }




}
