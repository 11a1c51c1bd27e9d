/*
 * Shows a portrait pairing screen with a device image and a Next button. The button opens
 * BM81DeviceSettingsScreen with the same "device" and "From" extras and then finishes this screen,
 * so the two screens replace each other rather than stacking. The settings screen's back handling
 * reopens this one with the same extras.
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

public class BM81PairingDeviceScreen extends BaseActivity implements View.OnClickListener {

    private String TAG = "BM81PairingDeviceScreen";

    private Button btnNext = null;

    private ProgressDialog mProgressDialog = null;
    private ImageView iv_bm81_pairing = null;

    private Device mDevice = null;
    /**
     * Kept only to hand back to the settings screen; stays 0 when no extras were given.
     */
    private int from = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm81_activity_pairing);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = this.getIntent().getExtras();

        // Without extras mDevice stays null, and Next still passes it on.
        if (bundle != null) {
            from = bundle.getInt("From");
            mDevice = (Device) bundle.getSerializable("device");
        }
        //display new title bar
        displayToolbar();
        iv_bm81_pairing = (ImageView) findViewById(R.id.iv_bm81_pairing);
        iv_bm81_pairing.setBackgroundResource(R.drawable.bm81_img);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Only btnNext registers this listener, so any click here means Next.
        Intent intent = new Intent(BM81PairingDeviceScreen.this, BM81DeviceSettingsScreen.class);
        intent.putExtra("device", mDevice);
        intent.putExtra("From", from);
        startActivity(intent);
        finish();
    }
    //title bar
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        // The shared toolbar's info icon and Save text are both hidden on this screen.
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivInfo);
        imageView.setVisibility(View.GONE);
        TextView textView = (TextView) toolbar.findViewById(R.id.tvSave);
        textView.setVisibility(View.GONE);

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

        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();

            }
        }
    }
}
