/*
 * Two paths are chosen in onCreate. If the user already has a trusted relationship with this
 * device, the screen shows its name and the Sync and Remove buttons. Otherwise it hides both
 * buttons and starts a BleApi scan. On that second path, the bus event onAS80DeviceConnected
 * inserts or revives the DeviceClientRelationship on the UI thread and opens the sync screen, and
 * isSyncStarted makes sure that happens once. The current user's sensor settings and several flags
 * live in Constants. onDestroy unregisters from the bus and stops the scan only when a scan was
 * started.
 */
package com.cydezo.healthcoach.activitysensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pairs the AS80/AS81 activity sensor (extra "device"): BleApi scans in the activity settings
 * mode, stores the first sensor found as the user's (ASSettings.MACAddress) and connects; the
 * sensor is then stored for the user and ActivitySensorSyncSettings sends the settings. A paired
 * sensor can be synced again or removed.
 */
public class ActivitySensorActivitySettings extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ActivitySensorActivitySettings";
    private final Logger log = LoggerFactory.getLogger(ActivitySensorActivitySettings.class);

    private Device device = null;
    private BleApi mBleApi = null;
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * The stored relationship for this user and device, or null. An untrusted or removed row is
     * updated on connect rather than inserted again.
     */
    private DeviceClientRelationship paired = null;
    /**
     * Set when the sync screen is launched, so any later connect event returns early.
     */
    private boolean isSyncStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_pairing);
        ApplicationMgmt.setAS80ActivitySettings(this);
        // The caller must pass a Device in "device", because getDeviceId() is called below and in
        // the connect handler without a null check.
        device = (Device) getIntent().getSerializableExtra("device");
        deviceDataHelper = new DeviceDataHelper(this);
        displayToolbar();

        TextView tvStatus = (TextView) findViewById(R.id.tvSensorPairingStatus);
        Button btnSync = (Button) findViewById(R.id.btnSensorSync);
        Button btnRemove = (Button) findViewById(R.id.btnSensorRemove);
        btnSync.setOnClickListener(this);
        btnRemove.setOnClickListener(this);

        paired = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, device.getDeviceId());
        // A null address is turned into "", so "" is the single "no sensor" value here, which
        // matches what Remove writes.
        if (Constants.currentUserActivitySensorSettings.getMacAddress() == null) {
            Constants.currentUserActivitySensorSettings.setMacAddress("");
        }
        // A trusted pairing stops setup here. The status shows the paired name, both buttons stay
        // visible, and no scan or bus registration happens.
        if (paired != null && paired.isTrusted()) {
            tvStatus.setText(getString(R.string.Pairing_Lbl_Paired) + " " + paired.getDeviceName());
            return;
        }
        btnSync.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        tvStatus.setText(R.string.PairingScreen_label_sync_AS80);
        // BLE errors are only logged, and the screen stays on the sync prompt. If getInstance
        // throws, mBleApi stays null and onDestroy skips its cleanup.
        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            // In this mode BleApi takes the sensor it finds as the user's and connects to it.
            mBleApi.setAS80TransferMode(BleApi.ACTIVITY_SETTINGS_MODE);
            // Registration happens before the scan starts, so the connection event that the scan
            // leads to can reach onAS80DeviceConnected.
            BleApi.registerForNotifications(this);
            mBleApi.startScanning();
        } catch (BleNotEnableException e) {
            log.error(TAG + " Ble feature is not enabled.", e);
        } catch (BleNotSupportedException e) {
            log.error(TAG + " Ble feature is not supported.", e);
        }
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully event) {
        // isSyncStarted is read and written only on the UI thread, so two connect events run one
        // after the other and only the first goes on to sync.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSyncStarted) {
                    return;
                }
                log.debug(TAG + " sensor connected: " + Constants.currentUserActivitySensorSettings.getMacAddress());
                // With no row yet, a trusted, undeleted relationship is inserted, with the
                // sensor's MAC address as its UDID. An existing row is revived in place, so a
                // sensor that was removed and paired again does not get a duplicate row.
                if (paired == null) {
                    DeviceClientRelationship relationship = new DeviceClientRelationship();
                    relationship.setUserId(Constants.USER_ID);
                    relationship.setDeviceId(device.getDeviceId());
                    relationship.setDeviceName(device.getDeviceName());
                    relationship.setUdid(Constants.currentUserActivitySensorSettings.getMacAddress());
                    relationship.setTrusted(true);
                    relationship.setIsDeleted(false);
                    deviceDataHelper.insertIntoDeviceClientRelationship(relationship);
                } else {
                    paired.setTrusted(true);
                    paired.setIsDeleted(false);
                    paired.setUdid(Constants.currentUserActivitySensorSettings.getMacAddress());
                    deviceDataHelper.updateDeviceClientRelationship(paired);
                }
                Constants.isBluetoothDevicesAdded = true;
                startSyncSettings();
            }
        });
    }

    /** ActivitySensorSyncSettings sends the user's settings and alarm and then closes this screen. */
    private void startSyncSettings() {
        // The flag is set before startActivity, so a connect event that arrives afterwards is
        // ignored.
        isSyncStarted = true;
        Intent intent = new Intent(this, ActivitySensorSyncSettings.class);
        // Passes the caller's "From" value to the sync screen, or 0 when the caller gave none.
        intent.putExtra("From", getIntent().getIntExtra("From", 0));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Both buttons are visible only for a trusted pairing, so paired is non-null on either
        // branch.
        if (v.getId() == R.id.btnSensorSync) {
            startSyncSettings();
        } else if (v.getId() == R.id.btnSensorRemove) {
            // The relationship is kept as deleted and untrusted, and the sensor's address is cleared.
            paired.setTrusted(false);
            paired.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(paired);
            Constants.currentUserActivitySensorSettings.setMacAddress("");
            new SettingsDataHelper(this).updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
            Constants.isGotoActivity = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // mBleApi is set only on the scanning path, so a screen showing an existing pairing skips
        // unregistering and stopping a scan it never started.
        if (mBleApi != null) {
            BleApi.unRegisterForNotifications(this);
            mBleApi.stopScanning();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every close through finish() sets IS_NEW_TASK, including the Remove path.
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
