/*
 * Keeps an activity sensor screen open while its settings sync over Bluetooth Low Energy, then
 * closes once the sensor reports that its alarm was set. The shared BleApi is fetched by whichever
 * of onCreate, onResume or the Bluetooth state receiver first finds the BLE feature present.
 * onResume and onPause pair scanning with event registration, and onStart and onStop pair
 * registration of the Bluetooth state receiver. The alarm-set event drives the exit, which also
 * closes two other screens through ApplicationMgmt and may open the home screen, depending on the
 * From extra.
 */
package com.cydezo.healthcoach.activitysensor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.AS80UserSettingSetSuccessfully;
import com.dalnenor.bleapi.events.AlarmSetSuccessfully;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorSyncSettings extends BaseActivity {
    /**
     * Holds the caller's From extra. It stays 0 when the extra or the whole bundle is missing, and
     * 0 is the value that makes the alarm-set handler open the home screen.
     */
    private int from = 0;
    private String TAG = "ActivitySensorSyncSettings";
    private ActivitySensorSettings activitySensorSettings = new ActivitySensorSettings();
    /**
     * Created once with the activity, so onStart and onStop register and unregister the same
     * instance.
     */
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    private BleApi mBleApi = null;
    /**
     * Log instance used to log exception or debug statements.
     */
    private Logger log = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_sync_settings);

        /* Display a toolbar */
        displayToolbar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, which matches the field's default.
            from = bundle.getInt("From");
        }

        log = LoggerFactory.getLogger(ActivitySensorSyncSettings.class);

        // Points at the shared settings object rather than a copy, so the trusted and in-range
        // flags set below change Constants.currentUserActivitySensorSettings itself.
        activitySensorSettings = Constants.currentUserActivitySensorSettings;

        // A non-null, non-empty MAC address marks a sensor as trusted but not yet in range.
        if (Constants.currentUserActivitySensorSettings.getMacAddress() != null && !(Constants.currentUserActivitySensorSettings.getMacAddress().equals(""))) {
            activitySensorSettings.setTrusted(true);
            activitySensorSettings.setInRange(false);
        }

        // Without the BLE system feature, mBleApi stays null and onResume skips scanning.
        boolean isAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (isAvailable) {
            try {
                mBleApi = BleApi.getInstance(getApplicationContext());
                // Both transfer modes are set to 1 whenever a BleApi is first acquired. The
                // alarm-set handler puts the sensor mode back to 0 before leaving.
                mBleApi.setAS80TransferMode(1);
                mBleApi.setScaleDataTransferMode(1);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled.", e);
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported.", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save text, since this
     * screen has nothing to save.
     */
    private void displayToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);

        mToolbar.setTitle("");

        ImageView ivInfo = (ImageView) mToolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) mToolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Subscribe
    public void onAS80UserSettingsSetSuccessfully(AS80UserSettingSetSuccessfully as80UserSettingSetSuccessfully) {
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected as80DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Subscribe
    public void onAS80AlarmSetSuccessfully(AlarmSetSuccessfully as80AlarmSetSuccessfully) {
        // runOnUiThread moves the finishing and screen changes onto the main thread, whatever
        // thread posts the event.
        runOnUiThread(new Runnable() {
            public void run() {
                Constants.isGotoActivity = true;
                mBleApi.setAS80TransferMode(0);
                ApplicationMgmt.closeAS80ActivitySettings();
                ApplicationMgmt.closeDeviceInfoScreenActivity();

                finish();
                // Only a From value of 0 opens the home screen, which is started with From=3. Any
                // other caller returns to the screen beneath.
                if (from == 0) {
                    Intent gotoHomeScreen = new Intent(ActivitySensorSyncSettings.this, TabbedActivity.class);
                    gotoHomeScreen.putExtra("From", 3);
                    startActivity(gotoHomeScreen);
                }
            }
        });
    }

    @Override
    public void finish() {
        // IS_NEW_TASK is set on every finish, including plain back navigation, not only after a
        // successful sync.
        super.finish();
        Constants.IS_NEW_TASK = true;
    }

    private class BluetoothStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG, "Bluetooth State Changed");
                // The on/off decision comes from the BLUETOOTH_ON setting rather than from the
                // broadcast's state extra. A missing setting reads as 0, which counts as off.
                int state = Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.BLUETOOTH_ON, 0);
                if (state > 0) {
                    Log.d(TAG, "Bluetooth on");
                    boolean isAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                    if (isAvailable) {
                        try {
                            // If Bluetooth comes on after earlier attempts left mBleApi null, the
                            // instance is acquired here and scanning starts without waiting for
                            // another resume.
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(getApplicationContext());
                                mBleApi.setAS80TransferMode(1);
                                mBleApi.setScaleDataTransferMode(1);
                            }
                        } catch (BleNotEnableException e) {
                            log.error("Ble feature is not enabled.", e);
                            e.printStackTrace();
                        } catch (BleNotSupportedException e) {
                            log.error("Ble feature is not supported.", e);
                            e.printStackTrace();
                        }

                        if (mBleApi != null) {
                            BleApi.registerForNotifications(ActivitySensorSyncSettings.this);
                            mBleApi.startScanning();
                        }
                    }
                } else {
                    Log.d(TAG, "Bluetooth off");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (isAvailable) {
            try {
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                    mBleApi.setAS80TransferMode(1);
                    mBleApi.setScaleDataTransferMode(1);
                }
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled.", e);
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported.", e);
                e.printStackTrace();
            }
        }

        // Registration and scanning are undone in onPause, so sensor events arrive only while the
        // activity is in the foreground.
        if (mBleApi != null) {
            BleApi.registerForNotifications(this);
            mBleApi.startScanning();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered in onStart and removed in onStop, so Bluetooth state changes
        // are heard only while the screen is visible.
        if (bluetoothStateChangeReceiver != null) {
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateChangeReceiver, bluetoothFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bluetoothStateChangeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered. The catch keeps onStop from crashing in that case.
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBleApi != null) {
            // Scanning stops before event registration is removed, mirroring the order used in
            // onResume.
            mBleApi.stopScanning();
            BleApi.unRegisterForNotifications(ActivitySensorSyncSettings.this);
        }
    }
}
