/*
 * Shows a scale's device information (device name, battery level, number of active users, firmware
 * and software versions) and, when no scale name was passed in, lets the user edit an optional
 * scale name. onCreate reads the scale name from the intent extras and fills the views from the
 * BF800 configuration. It then takes one of four paths: BF720 and SBF73 values come from static
 * configurations in Constants; GS435 values arrive as broadcasts after GS435ScaleService is
 * started; any other name asks BleApi for the module version, which comes back through
 * onModuleVersionReceived. Listeners are registered in onResume and released in onPause, and
 * finish() checks the optional name for duplicates before saving it.
 */
package com.cydezo.healthcoach.scale;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.ModuleVersionReceived;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bf800DeviceInformation extends BaseActivity {

    private static final String TAG = "Bf800DeviceInformation";

    /**
     * Assigned in onCreate; the broadcast receiver uses it, which works because that receiver is
     * only registered in onResume, after onCreate has run.
     */
    private Logger log = null;

    /**
     * Only set in the last onCreate branch (a scale name that is not BF720, SBF73 or GS435), so it
     * stays null for those three scales.
     */
    private BleApi mBleApi = null;
    private FetchDeviceInformation fetchDeviceInformation;
    private ProgressDialog mProgressDialog = null;
    private TextView tvDeviceNameData, tvBatteryLevelData, tvNoOfActiveUserData, tvFwVersionData, tvSwVersionData,tvScaleUserData,tvScaleUserInitials,tvValidation;
    private EditText edScaleNameOptionalData = null;
    /**
     * Starts as an empty string and is replaced only when the extras contain "currentScaleName";
     * an empty value selects the optional-name handling in finish(), updateOptionalScaleName,
     * onResume and onPause.
     */
    private String currentScaleName = "";
    private LinearLayout llScaleUserNumber, llScaleName,ll_userinitials;
    /**
     * Both are returned by the connection checks in onResume and released in onPause when
     * non-null.
     */
    BleApiForNewScale bleApiForNewScale;
    BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;

    /**
     * Receives GS435 broadcasts while the screen is resumed with a GS435 scale. Battery, firmware
     * and software values are only stored in the GS435 configuration as they arrive; the views are
     * refreshed only when the user list broadcast comes in.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("RECEIVED_BatteryLevel".equalsIgnoreCase(action)) {
                log.debug("BatteryLevel", "BatteryLevel => " + GS435ScaleService.receivedBatteryLevel);
                BleUtilities.writeDetailLogs(Bf800DeviceInformation.this, TAG, " : =>  receiveBatteryLevel : " + GS435ScaleService.receivedBatteryLevel,
                        0, true);
                // The value is stored but not shown yet; it reaches the screen with the user list
                // refresh below.
                Constants.GS435DeviceConfiguration.setBetteryLevel(GS435ScaleService.receivedBatteryLevel);
            } else if ("RECEIVED_HardwareRevisionString".equalsIgnoreCase(action)) {
                log.debug("receivedHardwareRevisionString", "receivedHardwareRevisionString => " + GS435ScaleService.receivedHardwareRevisionString);
                BleUtilities.writeDetailLogs(Bf800DeviceInformation.this, TAG, " : => currentScaleName : " + currentScaleName + " receivedHardwareRevisionString => " + GS435ScaleService.receivedHardwareRevisionString,
                        0, true);
            } else if ("RECEIVED_FirmwareRevisionString".equalsIgnoreCase(action)) {
                log.debug("receivedFirmwareRevisionString", "receivedFirmwareRevisionString => " + GS435ScaleService.receivedFirmwareRevisionString);
                // The revision string must parse as a decimal number, for example "1.25" becomes
                // 1.25f. A non-numeric or null string throws out of onReceive, because nothing
                // here catches it.
                Double fwValue = new Double(Double.parseDouble(GS435ScaleService.receivedFirmwareRevisionString));
                Constants.GS435DeviceConfiguration.setFirmwareVersion(fwValue.floatValue());
                BleUtilities.writeDetailLogs(Bf800DeviceInformation.this, TAG, " : =>currentScaleName => " + currentScaleName +"receivedFirmwareRevisionString => " + GS435ScaleService.receivedFirmwareRevisionString,
                        0, true);
            } else if ("RECEIVED_SoftwareRevisionString".equalsIgnoreCase(action)) {
                log.debug("receivedSoftwareRevisionString", "receivedSoftwareRevisionString => " + GS435ScaleService.receivedSoftwareRevisionString);
                Double swValue = new Double(Double.parseDouble(GS435ScaleService.receivedSoftwareRevisionString));
                Constants.GS435DeviceConfiguration.setScaleVersion(swValue.floatValue());
                BleUtilities.writeDetailLogs(Bf800DeviceInformation.this, TAG, " : => currentScaleName => " + currentScaleName +"receivedSoftwareRevisionString => " + GS435ScaleService.receivedSoftwareRevisionString,
                        0, true);
            } else if ("RECEIVED_UserList".equalsIgnoreCase(action)) {

                // Records of 8 bytes or fewer are skipped, and byte 1 is read unsigned as the user
                // index. For example, records with indexes 1, 1 and 2 give users [1, 2] and a
                // count of 2.
                log.debug(TAG + " BF600 RECEIVED_UserList => " + GS435ScaleService.receivedUserList.size());
                // Count the distinct user indexes of the received user records.
                ArrayList<Integer> users = new ArrayList<Integer>();
                for (Object item : GS435ScaleService.receivedUserList) {
                    byte[] detail = (byte[]) item;
                    if (detail.length > 8) {
                        int userIndex = (detail[1] & 0xFF);
                        boolean ress = false;
                        for (int i = 0; i < users.size(); i++) {
                            // users holds Integer values, and this compares them with an int by
                            // unboxing, so equal indexes match.
                            if (users.get(i) == userIndex) {
                                ress = true;
                            }
                        }
                        if (ress) {
                            continue;
                        }
                        users.add(userIndex);
                    }
                }

                Constants.GS435DeviceConfiguration.setNoOfUsers(users.size());

                // The progress dialog shown by FetchDeviceInformation is closed here, so the user
                // list broadcast marks the end of loading.
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                tvDeviceNameData.setText(Constants.GS435DeviceConfiguration.getDeviceName());
                // The float battery level is truncated by the int cast, so 87.9 is shown as "87%".
                tvBatteryLevelData.setText((int) Constants.GS435DeviceConfiguration.getBetteryLevel() + "%");
                tvNoOfActiveUserData.setText("" + Constants.GS435DeviceConfiguration.getNoOfUsers());
                tvFwVersionData.setText("" + Constants.GS435DeviceConfiguration.getFirmwareVersion());
                tvSwVersionData.setText("" + Constants.GS435DeviceConfiguration.getScaleVersion());
                // Labels the current GS435 user as "P" followed by the index, for example "P3",
                // unlike the "P-0" prefix used for BF720 and SBF73.
                tvScaleUserData.setText("P"+String.valueOf(Constants.currentGS435User.getUserIndex()));

            }
            else if ("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
                gattGS435Disconnect(Bf800DeviceInformation.this);
            }
            else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                gattGS435Disconnect(Bf800DeviceInformation.this);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_information_screen);
        // Hands this instance to ApplicationMgmt.
        ApplicationMgmt.setscaleBf800DeviceInformation(this);
        log = LoggerFactory.getLogger(Bf800DeviceInformation.class);

        // Created before anything else because onBackPressed, finish and onModuleVersionReceived
        // all write through it.
        deviceDataHelper = new DeviceDataHelper(this);
        tvDeviceNameData = (TextView) this.findViewById(R.id.tvDeviceNameData);
        tvBatteryLevelData = (TextView) this.findViewById(R.id.tvBatteryLevelData);
        tvNoOfActiveUserData = (TextView) this.findViewById(R.id.tvNoOfActiveUserData);
        tvFwVersionData = (TextView) this.findViewById(R.id.tvFwVersionData);
        tvSwVersionData = (TextView) this.findViewById(R.id.tvSwVersionData);
        tvValidation = (TextView) this.findViewById(R.id.tvValidation);

        llScaleName = (LinearLayout) this.findViewById(R.id.llScaleName);
        llScaleUserNumber = (LinearLayout) this.findViewById(R.id.llScaleUserNumber);
        tvScaleUserData = (TextView) this.findViewById(R.id.tvScaleUserData);
        ll_userinitials = (LinearLayout)this.findViewById(R.id.ll_userinitials);
        tvScaleUserInitials = (TextView)this.findViewById(R.id.tvScaleUserInitials);
        edScaleNameOptionalData = (EditText) this.findViewById(R.id.edScaleNameOptionalData);

        displayToolbar();

        Intent intent = getIntent();
        bndArgs = intent.getExtras();
        if (bndArgs != null) {
            if (bndArgs.containsKey("currentScaleName")) {
                currentScaleName = bndArgs.getString("currentScaleName");
                // The name is also copied into BleConstants, where the BLE library code can read
                // it.
                BleConstants.currentScaleName = currentScaleName;
            }
        }
        // Always runs first, so every path starts with BF800 values. The BF720 and SBF73 branches
        // overwrite them at once, while GS435 keeps them until its user list arrives.
        setInitialData();
        BleUtilities.writeDetailLogs(getApplicationContext(), TAG + " onCreate ", "currentScaleName:" + (currentScaleName), 0, true);
        // Any exception while choosing the path is logged, and the screen stays with the initial
        // data.
        try {
            // The literal comes first, so a null name simply fails each comparison instead of
            // throwing.
            if("BF720".equalsIgnoreCase(currentScaleName)){
                BleUtilities.writeDetailLogs(getApplicationContext(), TAG + " onCreate ", currentScaleName+" BetteryLevel:" + (Constants.BF720DeviceConfiguration.getBetteryLevel()) + ", NoOfUsers:" + (Constants.BF720DeviceConfiguration.getNoOfUsers()) + ", FirmwareVersion:" + (Constants.BF720DeviceConfiguration.getFirmwareVersion()) + ", ScaleVersion:" + (Constants.BF720DeviceConfiguration.getScaleVersion()) + ", UserIndex:" + (Constants.currentBF720User.getUserIndex()) + ", Initial:" + (Constants.currentBF720User.getInitial()), 0, true);
                llScaleName.setVisibility(View.GONE);
                llScaleUserNumber.setVisibility(View.VISIBLE);
                ll_userinitials.setVisibility(View.VISIBLE);
                tvDeviceNameData.setText(Constants.BF720DeviceConfiguration.getDeviceName());
                tvBatteryLevelData.setText((int) Constants.BF720DeviceConfiguration.getBetteryLevel() + "%");
                tvNoOfActiveUserData.setText("" + Constants.BF720DeviceConfiguration.getNoOfUsers());
                tvFwVersionData.setText("" + Constants.BF720DeviceConfiguration.getFirmwareVersion());
                tvSwVersionData.setText("" + Constants.BF720DeviceConfiguration.getScaleVersion());
                // Produces "P-0" followed by the index, so index 3 gives "P-03" and index 12 gives
                // "P-012".
                tvScaleUserData.setText("P-0"+String.valueOf(Constants.currentBF720User.getUserIndex()));
                tvScaleUserInitials.setText(Constants.currentBF720User.getInitial());
            }
            else if("SBF73".equalsIgnoreCase(currentScaleName)){
                BleUtilities.writeDetailLogs(getApplicationContext(), TAG + " onCreate ", currentScaleName+" BetteryLevel:" + (Constants.SBF73DeviceConfiguration.getBetteryLevel()) + ", NoOfUsers:" + (Constants.SBF73DeviceConfiguration.getNoOfUsers()) + ", FirmwareVersion:" + (Constants.SBF73DeviceConfiguration.getFirmwareVersion()) + ", ScaleVersion:" + (Constants.SBF73DeviceConfiguration.getScaleVersion()) + ", UserIndex:" + (Constants.currentSBF73User.getUserIndex()) + ", Initial:" + (Constants.currentSBF73User.getInitial()), 0, true);
                llScaleName.setVisibility(View.GONE);
                llScaleUserNumber.setVisibility(View.VISIBLE);
                ll_userinitials.setVisibility(View.VISIBLE);
                tvDeviceNameData.setText(Constants.SBF73DeviceConfiguration.getDeviceName());
                tvBatteryLevelData.setText((int) Constants.SBF73DeviceConfiguration.getBetteryLevel() + "%");
                tvNoOfActiveUserData.setText("" + Constants.SBF73DeviceConfiguration.getNoOfUsers());
                tvFwVersionData.setText("" + Constants.SBF73DeviceConfiguration.getFirmwareVersion());
                tvSwVersionData.setText("" + Constants.SBF73DeviceConfiguration.getScaleVersion());
                tvScaleUserData.setText("P-0"+String.valueOf(Constants.currentSBF73User.getUserIndex()));
                tvScaleUserInitials.setText(Constants.currentSBF73User.getInitial());
            }
            else if (!TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")){
                // GS435 values are not available yet, so they are requested in the background and
                // shown later by mGattUpdateReceiver.
                llScaleName.setVisibility(View.GONE);
                llScaleUserNumber.setVisibility(View.VISIBLE);
                ll_userinitials.setVisibility(View.GONE);
                fetchDeviceInformation = new FetchDeviceInformation();
                fetchDeviceInformation.execute();
            }
            else{
                // Reached for an empty name as well as for any other unknown name; only here is
                // the optional-name field shown.
                llScaleName.setVisibility(View.VISIBLE);
                llScaleUserNumber.setVisibility(View.GONE);
                ll_userinitials.setVisibility(View.GONE);
                try {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                    // The answer comes back through onModuleVersionReceived.
                    mBleApi.getModuleVersion();
                } catch (BleNotEnableException e) {
                    log.error(TAG + " " + "onCreate - Ble feature is not enabled.(Device Information)", e);
                } catch (BleNotSupportedException e) {
                    log.error(TAG + " " + "onCreate - Ble feature is not enabled.(Device Information)", e);
                }
            }
        } catch (Exception e) {
            log.error(TAG + " " + "onCreate - error:" + Log.getStackTraceString(e));
        }

    }

    @Override
    public void onBackPressed() {
        // For GS435 the configuration filled by the broadcasts is saved when leaving by the back
        // key; the other scales save elsewhere.
        if( !TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
            if (Constants.GS435DeviceConfiguration != null) {
                deviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
            }
        }
        super.onBackPressed();
    }


    /**
     * Shows a progress dialog and starts GS435ScaleService. The results do not come back through
     * this task: they arrive as broadcasts to mGattUpdateReceiver, which dismisses the dialog.
     */
    private class FetchDeviceInformation extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog is created only once and reused if the task runs again.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(Bf800DeviceInformation.this);
                mProgressDialog.setTitle("");
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setMessage(getString(R.string.login_dialog_desc));
            }
            // Show progressDialog.
            if (!isFinishing() && !isDestroyed()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // Start the GS435 service to read the user list and battery level.
            if (currentScaleName.equalsIgnoreCase("GS435")) {
                Intent bluetoothService = new Intent(Bf800DeviceInformation.this, GS435ScaleService.class);
                // These extras tell the service to send the user list for this screen and to read
                // the battery level.
                bluetoothService.putExtra("UserListFor", "DeviceInformtion");
                bluetoothService.putExtra("ReadBatteryLevel", true);
                startService(bluetoothService);
            }
            return null;
        }

    }

    private void displayToolbar() {

        // Display the TOP toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The shared toolbar layout is reused with an empty title, and its info icon and save
        // button are hidden because this screen has no action for them.
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");


        // Hide the info icon and the save button of the toolbar.
        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

    }

    /**
     * Fills every field from the BF800 configuration. The user count is the size of its
     * users-on-device list, and the battery level uses getCulturedNo without a percent sign.
     */
    private void setInitialData() {

        tvDeviceNameData.setText(Constants.BF800DeviceConfiguration.getDeviceName());

        tvBatteryLevelData.setText(getCulturedNo(Constants.BF800DeviceConfiguration.getBetteryLevel()));

        tvNoOfActiveUserData.setText(String.valueOf(Constants.BF800DeviceConfiguration
                .getUsersOnDevices().size()));

        tvFwVersionData.setText(String.valueOf(Constants.BF800DeviceConfiguration
                .getFirmwareVersion()));

        tvSwVersionData.setText(String.valueOf(Constants.BF800DeviceConfiguration
                .getScaleVersion()));


        edScaleNameOptionalData.setText(Constants.BF800DeviceConfiguration.getOptionalDeviceName());

    }

    @Subscribe
    public void onModuleVersionReceived(ModuleVersionReceived event) {
        // View updates are posted to the UI thread because Android views may only be changed
        // there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tvDeviceNameData.setText(Constants.BF800DeviceConfiguration.getDeviceName());

                tvBatteryLevelData.setText(getCulturedNo(Constants.BF800DeviceConfiguration.getBetteryLevel()));

                tvNoOfActiveUserData.setText(String.valueOf(Constants.BF800DeviceConfiguration
                        .getUsersOnDevices().size()));

                // The event status is shown as the firmware version and also stored in the
                // configuration below before it is saved.
                tvFwVersionData.setText(String.valueOf(event.getStatus()));

                tvSwVersionData.setText(String.valueOf(Constants.BF800DeviceConfiguration
                        .getScaleVersion()));

                // Resets the edit field to the stored optional name, so text typed before this
                // event arrives is replaced.
                edScaleNameOptionalData.setText(Constants.BF800DeviceConfiguration.getOptionalDeviceName());

                Constants.BF800DeviceConfiguration.setFirmwareVersion(event.getStatus());
                deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);

            }
        });
    }

    /**
     * Closes this screen and the selected-scale settings screen. The finish() call goes through
     * the override below, so for an unnamed scale a duplicate optional name keeps the screen open.
     */
    @Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected event) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ApplicationMgmt.closebf800SelectedScaleSettings();
                Bf800DeviceInformation.this.finish();

            }
        });
    }

    /**
     * Acts only when the event device name is empty or exactly "SBF73" (case-sensitive) and this
     * screen shows a BF720 or SBF73 scale (case-insensitive). Events for other scales are ignored,
     * and when it acts it closes both settings screens as well.
     */
    @Subscribe
    public void onDisConnectDevice(DisConnectDevice event) {
        if ((TextUtils.isEmpty(event.deviceName)||"SBF73".equals(event.deviceName))&&("BF720".equalsIgnoreCase(currentScaleName)||"SBF73".equalsIgnoreCase(currentScaleName))) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ApplicationMgmt.closebf800SelectedScaleSettings();
                    ApplicationMgmt.closescaleGS435Settings();
                    Bf800DeviceInformation.this.finish();

                }
            });
        }
    }

    /**
     * Formats with one decimal place, using the first character of the separator string resource
     * as the decimal mark. For example, 87.46 gives "87.5", or "87,5" when that resource holds a
     * comma.
     */
    private String getCulturedNo(float number) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator(getResources().getString(R.string.separator).charAt(0));
        DecimalFormat decimalFormat = new DecimalFormat("0.0", decimalFormatSymbols);
        return decimalFormat.format(number);
    }

    @Override
    public void finish() {
        // An empty scale name indicates an old BF800 device
        if (TextUtils.isEmpty(currentScaleName) && !currentScaleName.equalsIgnoreCase("GS435")) {
            // A count above zero means another scale already uses this optional name.
            int deviceId=deviceDataHelper.getOptionalDeviceNameByUserIdandDeviceName(Constants.USER_ID,edScaleNameOptionalData.getText().toString(), Constants.BF800DeviceConfiguration.getId());
            // An empty field is saved as is, so clearing the name is never refused as a duplicate.
            if(edScaleNameOptionalData.getText().toString().equals(""))
            {
                tvValidation.setVisibility(View.INVISIBLE);
                updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
            }
            else if (deviceId>0) {
                tvValidation.setVisibility(View.VISIBLE);
                tvValidation.setText(getResources().getString(R.string.BF800_Scale_SameOptionalNameForDifferentScale));
                // Returns before super.finish(), so the screen stays open and shows the message
                // until the name is changed.
                return;
            }
            else{
                tvValidation.setVisibility(View.INVISIBLE);
                updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
            }

        }
        super.finish();
        // The flag is set on every path that actually finishes; the duplicate-name return above
        // skips it.
        Constants.IS_NEW_TASK = true;
    }
    /**
     * Writes to the configuration and database only for an unnamed scale, and only when the text
     * differs from the stored name. Saving an unchanged name therefore does not write anything.
     */
    private void updateOptionalScaleName(String saved) {
        if (TextUtils.isEmpty(currentScaleName) && (!saved.equals(Constants.BF800DeviceConfiguration.getOptionalDeviceName()))) {
            Constants.BF800DeviceConfiguration.setOptionalDeviceName(saved);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Begin to listen when new data arrives and changes occur.
        if (TextUtils.isEmpty(currentScaleName) && mBleApi != null) {
            mBleApi.registerForNotifications(Bf800DeviceInformation.this);
        }
        // Guards the helper in case it is null when the screen resumes, since finish() and
        // onModuleVersionReceived use it.
        if (deviceDataHelper == null) {
            deviceDataHelper = new DeviceDataHelper(this);
        }

        if( !TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
            // On Android 13 and later this registerReceiver overload takes a flags argument.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter(), 4);
            } else {
                registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter());
            }
        }
        // These checks are inherited from BaseActivity and receive the current scale name; their
        // results are kept so onPause can unregister them.
        bleApiForNewScale = checkBF720ConnectionStatus(currentScaleName, bleApiForNewScale, Bf800DeviceInformation.this);
        bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(currentScaleName, bleApiForNewScaleSBF73, Bf800DeviceInformation.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening because no longer is needed.
        if (TextUtils.isEmpty(currentScaleName) && mBleApi != null) {
            mBleApi.unRegisterForNotifications(Bf800DeviceInformation.this);
        }
        // The dialog is closed on pause so it does not stay on screen while the activity is in the
        // background.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        // Matches the registration condition in onResume exactly. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so the two conditions
        // must stay the same.
        if( !TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        if (bleApiForNewScale != null)
            bleApiForNewScale.unRegisterForNotifications();
        if (bleApiForNewScaleSBF73 != null)
            bleApiForNewScaleSBF73.unRegisterForNotifications();
    }

    /**
     * Shared by onCreate, onResume, onBackPressed, onModuleVersionReceived, finish and
     * updateOptionalScaleName.
     */
    private DeviceDataHelper deviceDataHelper = null;
    private Bundle bndArgs;
}
