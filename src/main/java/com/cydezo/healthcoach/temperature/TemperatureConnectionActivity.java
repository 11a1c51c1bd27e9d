/*
 * Screen that either pairs an FT95 temperature device or removes an existing pairing, chosen by
 * whether the user already has a stored device relationship. In pairing mode it scans over BLE and
 * listens for bus events. A bonded event stops scanning and shows a progress dialog. A
 * disconnected event starts a background save that records the relationship and returns to the
 * tabbed home screen. In removal mode a button runs a background task that soft-deletes the
 * relationship and finishes the screen. State is shared through static fields in Constants and
 * ApplicationMgmt, notably FT95DeviceConfiguration, which onResume prepares and the add and remove
 * paths read and clear.
 */
package com.cydezo.healthcoach.temperature;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.TemperatureDeviceBonded;
import com.dalnenor.bleapi.events.TemperatureDeviceConnected;
import com.dalnenor.bleapi.events.TemperatureDeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureConnectionActivity extends BaseActivity {
    private static final String TAG = TemperatureConnectionActivity.class.getSimpleName();
    private TextView temperatureConnectionTitle,tvInfo7;
    private RelativeLayout rlInfo;
    private Logger log = LoggerFactory.getLogger(TemperatureConnectionActivity.class);
    private Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
    /**
     * Stays null when BLE is disabled or unsupported; every BLE call below checks for that.
     */
    private BleApi mBleApi = null;
    private Device device;
    private Button btnRemoveDevice;
    private DeviceDataHelper deviceDataHelper;
    private Bundle bndArgs;
    private SavedDataAsyncTask savedDataAsyncTask;
    private RemoveDataAsyncTask removeDataAsyncTask;
    private boolean isScanningRunning;
    /**
     * True for pairing mode, false for removal mode; set once in initVariable and used by
     * onDestroy to decide whether scanning must be stopped.
     */
    private boolean isForNewRecord;
    private SharedPreferences sharedPreferences = null;
    /**
     * One dialog shared by the bonded handler and the save task, so a second show reuses the same
     * instance instead of stacking dialogs.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Inserted-record count taken from the disconnect event.
     */
    private int cnts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_connection);
        // Clears any stale static reference; initVariable then registers this instance through
        // setTemperatureConnection.
        ApplicationMgmt.temperatureConnection = null;
        initVariable(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (device != null) {
            // Uses the same "device" key that initVariable reads from the intent extras.
            outState.putSerializable("device", device);
        }
        super.onSaveInstanceState(outState);
    }

    private void initVariable(boolean isFirstTime) {
        bndArgs = getIntent().getExtras();
        if (bndArgs != null) {
            if (bndArgs.containsKey("device")) {
                device = (Device) bndArgs.getSerializable("device");
            }
        }
        ApplicationMgmt.setTemperatureConnection(this);
        deviceDataHelper = new DeviceDataHelper(this);
        sharedPreferences = getSharedPreferences(BleApi.CONNECTION_PREFERENCES, Context.MODE_PRIVATE);

        btnRemoveDevice = (Button) findViewById(R.id.btnRemoveDevice);
        temperatureConnectionTitle = (TextView)findViewById(R.id.temperatureConnectionTitle);
        tvInfo7 = (TextView)findViewById(R.id.tvInfo7);
        rlInfo = (RelativeLayout)findViewById(R.id.rlInfo);
        // On either exception mBleApi remains null, so the scan and notification registration in
        // pairing mode are skipped.
        try {
            mBleApi = BleApi.getInstance(this);
        } catch (BleNotEnableException e) {
            log.error(TAG + "_InitVariables:BleNotEnable, BleNotSupported", e);
        } catch (BleNotSupportedException e) {
            log.error(TAG + "_InitVariables:BleNotEnable, BleNotSupported", e);
        }
        displayToolbar();
        // Requires the "device" extra to have been supplied. A stored relationship for this user
        // and device means it is already paired, so the screen switches to removal mode.
        if (deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, device.getDeviceId()) != null) {
            isForNewRecord = false;
            temperatureConnectionTitle.setText(this.getResources().getString(R.string.AddTemperature_lbl_FT95));
            btnRemoveDevice.setVisibility(View.VISIBLE);
            rlInfo.setVisibility(View.GONE);
            btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal runs on the thread pool because it writes to the database; the task
                    // finishes the activity afterwards.
                    removeDataAsyncTask = new RemoveDataAsyncTask();
                    removeDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } else {
            // Notification registration here is undone by unRegisterNotificationEvent, either in
            // addDeviceFT95 or in onDestroy.
            if (mBleApi != null) {
                BleApi.registerForNotifications(this);
                mBleApi.startScanning();
            }
            temperatureConnectionTitle.setText(this.getResources().getString(R.string.PairingScreen_label_sync_AS80));
            btnRemoveDevice.setVisibility(View.GONE);
            rlInfo.setVisibility(View.VISIBLE);
            tvInfo7.setText(this.getResources().getString(R.string.FT95_lbl_syncInfo7)
                    .concat(" ").concat(this.getResources().getString(R.string.FT95_lbl_syncInfo8)));
            isForNewRecord = true;
        }
    }
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Hides the custom toolbar icons so only the navigation arrow, wired to onBackPressed,
        // remains.
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        ImageView ivBack = (ImageView) toolbar.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (device != null) {
            // In pairing mode every resume replaces the shared configuration with a fresh trusted
            // relationship for this device and user. It is held only in memory until addDeviceFT95
            // stores a row.
            if (isForNewRecord) {
                Constants.FT95DeviceConfiguration = new DeviceClientRelationship();
                Constants.FT95DeviceConfiguration.setTrusted(true);
                Constants.FT95DeviceConfiguration.setDeviceId(device.getDeviceId());
                Constants.FT95DeviceConfiguration.setDeviceName("FT95");
                Constants.FT95DeviceConfiguration.setUserId(Constants.USER_ID);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Drops the static reference first so other code stops reaching this activity while it is
        // torn down.
        ApplicationMgmt.temperatureConnection = null;
        destroyAsync(savedDataAsyncTask, removeDataAsyncTask);
        isScanningRunning = false;
        // Only pairing mode started scanning and registered for events, so only that mode undoes
        // them; the catch keeps a failure here from skipping super.onDestroy.
        if (isForNewRecord && mBleApi != null) {
            try {
                mBleApi.stopScanning();
                unRegisterNotificationEvent();
            } catch (Exception e) {
                log.error(TAG + " onDestroy - error:" + e.getMessage(), e);
            }
        }
        // Dismissing before super.onDestroy keeps the dialog from outliving the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Discards the in-memory configuration built in onResume, so an abandoned pairing leaves
        // nothing for later screens.
        Constants.FT95DeviceConfiguration =  null;
        super.onBackPressed();
    }
    @Subscribe
    public void onTemperatureDeviceBonded( TemperatureDeviceBonded event) {
        log.debug(TAG + " onTemperatureDeviceBonded Connect");
        // The dialog touches views, so the work is posted to the UI thread in case the event
        // arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bonding ends the search, so scanning is stopped before the transfer dialog
                    // appears.
                    if (mBleApi != null) {
                        mBleApi.stopScanning();
                    }

                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(TemperatureConnectionActivity.this);
                    }
                    progressDialog.setMessage(TemperatureConnectionActivity.this.getString(R.string.P060_DataTransfer));
                    // Non-cancelable so the user cannot dismiss it mid-transfer; it is dismissed
                    // by the save task or onDestroy.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    log.error(TAG+" onTemperatureDeviceBonded - error:" + e.getMessage(), e);
                }
            }
        });
    }
    @Subscribe
    public void onTemperatureDataTransferFinish(TemperatureDeviceDisconnected event) {
        log.debug(TAG + " FT95DeviceDisconnected disconnect in transfer finished");
        // The disconnect event marks the end of the data transfer, so the temperature-data flag is
        // raised before saving.
        Constants.isTemperatureRecordAddedOrUpdated = true;
        cnts = event.getInsertedRecordsCounts();
        // Saving runs even in removal mode, but doInBackground only writes when isForNewRecord is
        // true.
        savedDataTask();
    }
    @Subscribe
    public void onTemperatureDeviceConnected(TemperatureDeviceConnected event) {
        log.debug(TAG + " onTemperatureDeviceConnected Connect");
    }

    public void unRegisterNotificationEvent() {
        if (mBleApi != null) {
            BleApi.unRegisterForNotifications(this);
        }
    }
    private void savedDataTask() {
        try {
            // AsyncTask instances are created and executed from the main thread, hence the
            // runOnUiThread wrapper.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Hands any earlier save task to destroyAsync before replacing it, so repeated
                    // disconnect events do not keep stale tasks referenced.
                    destroyAsync(savedDataAsyncTask);
                    savedDataAsyncTask = new SavedDataAsyncTask();
                    savedDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } catch (Exception e) {
            log.error(TAG +" savedDataTask - error:" + e.getMessage(), e);
        }
    }
    /**
     * Shows the transfer dialog, stores the FT95 relationship in the background, then closes the
     * device screens and opens TabbedActivity.
     */
    private class SavedDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            try {
                // The dialog may already be visible from the bonded handler; setting the message
                // and showing it again reuses the same instance.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TemperatureConnectionActivity.this);
                }
                progressDialog.setMessage(TemperatureConnectionActivity.this.getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                log.error(TAG+" SavedDataAsyncTask - onPreExecute - error:" + e.getMessage(), e);
            }
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Only a pairing session for a device named exactly "FT95" writes anything.
            if (isForNewRecord) {
                if (device.getDeviceName().equals("FT95")) {
                    addDeviceFT95();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                log.error(TAG+" SavedDataAsyncTask - onPostExecute - error:" + e.getMessage(), e);
            }
            // Navigation also happens in removal mode whenever the device name is "FT95", even
            // though nothing was written.
            if (device.getDeviceName().equals("FT95")) {
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                ApplicationMgmt.closeTemperatureConnection();
                Intent intent = new Intent(TemperatureConnectionActivity.this, TabbedActivity.class);
                startActivity(intent);
            }
        }
    }
    private void addDeviceFT95() {
        // Unregisters first so further device events cannot trigger another save while this one
        // runs.
        unRegisterNotificationEvent();
        log.debug(TAG + " AddDevice Clicked");
        // Update branch: a configuration with a stored id above zero that is currently untrusted
        // is re-trusted in place rather than inserted again.
        if (Constants.FT95DeviceConfiguration != null && Constants.FT95DeviceConfiguration.getId() > 0 && !Constants.FT95DeviceConfiguration.isTrusted()) {
            Constants.FT95DeviceConfiguration.setTrusted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.FT95DeviceConfiguration);
            Constants.isGotoTemperature = true;
            Constants.isBluetoothDevicesAdded = true;
        } else {
            // Insert branch: builds a new trusted, non-deleted row for the current user with the
            // FT95 device id from the enumeration.
            DeviceClientRelationship insertDeviceClientRelationship = new DeviceClientRelationship();
            insertDeviceClientRelationship.setUserId(Constants.USER_ID);
            insertDeviceClientRelationship.setDeviceId(Enumeration.CVSDeviceId.FT95.getValue());
            insertDeviceClientRelationship.setDeviceName("FT95");
            insertDeviceClientRelationship.setTrusted(true);
            insertDeviceClientRelationship.setIsDeleted(false);
            ArrayList<DeviceClientRelationship> deviceClientRelationshipList = new ArrayList<>();
            deviceClientRelationshipList.add(insertDeviceClientRelationship);
            deviceDataHelper.insertIntoDeviceClientRelationship(insertDeviceClientRelationship);
            // Re-reads the row so the shared configuration holds the stored copy; the lookup uses
            // the intent device's id, not the enumeration value inserted above.
            DeviceClientRelationship dc = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, device.getDeviceId());
            // The navigation and refresh flags are raised only when the lookup finds the row.
            if (dc != null) {
                Constants.FT95DeviceConfiguration = dc;
                Constants.isGotoTemperature = true;
                Constants.isTemperatureDataFragmentUpdate = true;
                Constants.isTemperatureGraphNeedToUpdate = true;
                Constants.isBluetoothDevicesAdded = true;
            }
        }
    }
    /**
     * Soft-deletes the FT95 relationship in the background and finishes the screen when done,
     * whether or not anything was changed.
     */
    private class RemoveDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Matches either the raw name "FT95" or the localized FT95 label, since the stored
            // device name may be either form.
            if (device.getDeviceName().equals("FT95") || device.getDeviceName().equals(
                    TemperatureConnectionActivity.this.getResources().getString(R.string.AddTemperature_lbl_FT95))) {
                removeDeviceFT95();
            }
            // Set whether or not a device was removed.
            Constants.IS_NEW_TASK = true;
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground returns, so the screen closes only after
            // the database update.
            TemperatureConnectionActivity.this.finish();
        }
    }
    private void removeDeviceFT95() {
        // Acts only when the shared configuration exists and is trusted; onResume never sets it in
        // removal mode, so it must already hold the stored relationship.
        if (Constants.FT95DeviceConfiguration != null && Constants.FT95DeviceConfiguration.isTrusted()) {
            log.debug(TAG+" RemoveDevice Clicked", "RemoveDevice Clicked removeDeviceFT95");
            // The row is kept and flagged instead of deleted: trusted becomes false and isDeleted
            // becomes true, then it is written back.
            Constants.FT95DeviceConfiguration.setTrusted(false);
            Constants.FT95DeviceConfiguration.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.FT95DeviceConfiguration);
            // Forgets the last connected device so a later session does not try to reconnect to
            // it.
            clearPreferences();
            ApplicationMgmt.closeTemperatureConnection();
            Constants.isGotoTemperature = false;
            Constants.FT95DeviceConfiguration = null;
        }
    }
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Putting null for a key removes it from SharedPreferences; commit writes
            // synchronously, which is acceptable here because the caller runs off the UI thread.
            editor.putString("pref_last_connected_device_name_temperature",null);
            editor.putString("pref_last_connected_device_mac_temperature",null);
            editor.commit();
        }
    }
}
