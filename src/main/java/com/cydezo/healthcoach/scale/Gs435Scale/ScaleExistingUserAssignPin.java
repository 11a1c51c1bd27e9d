/*
 * Lets an existing scale user confirm a scale slot by typing its PIN, then links that slot to the
 * app user. For BF720 and SBF73 the PIN goes through a BleApiForNewScale or BleApiForNewScaleSBF73
 * helper, and the answer returns as Otto bus events. For any other device name the PIN goes to
 * GS435ScaleService, and answers return as broadcasts to receiverGS435Scale, which is registered
 * in onResume and unregistered in onPause. On that GS435 path an accepted PIN leads to a height
 * check, a database upsert of the device relationship and user details with a chosen UUID, a
 * take-measurement command and a move to ScaleUserAllocation. One shared progress dialog with a
 * 30-second timeout, together with the isEnteredPinCorrect flag, decides whether a wrong-PIN
 * dialog appears when no answer arrives.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetMaxUUIDfromUserDevicesService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.enums.WeightThreshold;
import com.dalnenor.bleapi.events.NewScalePostEvent.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.NewScalePostEvent.CloseDialog;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.Utilities;
import com.cydezo.util.BaseActivity;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaleExistingUserAssignPin extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ScaleExistingUserAssignPin.class.getSimpleName();
    private Logger log = LoggerFactory.getLogger("scale_log");

    private Button btnEnterPin;
    private LinearLayout llInfo1, llInfo2, llInfo3;
    private TextView tvInfo1, tvInfo2, tvInfo3, tvInfo4, tvInfo5, tvInfo6, tvInfo7;
    private String deviceName;
    private EditText etScaleUserPin;

    private ProgressDialog progressDialog;

    private int attepmtReconnect = 0;
    private Handler handler;
    /**
     * Set true once the scale or the bus reports the PIN as accepted, and false on a
     * take-measurement response of 5. The 30-second timeout runnable reads it to choose between
     * only closing the progress dialog and also showing the wrong-PIN dialog.
     */
    private boolean isEnteredPinCorrect = false;
    /**
     * Holds the newest timeout runnable so dismissProgressDialog can cancel it. Each new showing
     * of the dialog replaces it, so only the latest one can be removed.
     */
    private Runnable hideProgressBarOnRequestTimeOut = null;

    /*Variales to create user for BF/SBF73 new protocol*/
    private int userIndex, activityLevel, height, gender;
    private String DOB, userInitial;
    /**
     * MAC read from the extras for BF720 or SBF73; it is used only to fill an empty udid on the
     * matching device configuration.
     */
    private String macAddress;

    /**
     * Both helpers are created in initVariable and may be replaced in onResume by the connection
     * checks. They stay null for other scales, and each use is guarded by the device name.
     */
    private BleApiForNewScale bleApiForNewScale;
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;


    /**
     * Created at the end of initVariable; every database read and write in the save path goes
     * through it.
     */
    private DeviceDataHelper deviceDataHelper = null;

    /**
     * Kept so an earlier take-measurement task can be handed to destroyAsync before a new one
     * replaces it.
     */
    private GS435TakeMeasurement gs435TakeMeasurement;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scale_assign_user);
        btnEnterPin = (Button) findViewById(R.id.btnEnterPin);
        btnEnterPin.setOnClickListener(this);
        etScaleUserPin = (EditText) findViewById(R.id.etScaleUserPin);
        // Hands this instance to ApplicationMgmt; onDisConnectDevice later calls
        // closescaleUserExistingPin on the same manager.
        ApplicationMgmt.setscaleUserExistingPin(this);

        // Must run after setContentView, because it looks up the views of scale_assign_user and
        // reads the launching intent.
        initVariable();
    }

    private void initVariable() {

        tvInfo1 = (TextView) findViewById(R.id.tvInfo1);
        tvInfo2 = (TextView) findViewById(R.id.tvInfo2);
        tvInfo3 = (TextView) findViewById(R.id.tvInfo3);
        tvInfo4 = (TextView) findViewById(R.id.tvInfo4);
        tvInfo5 = (TextView) findViewById(R.id.tvInfo5);
        tvInfo6 = (TextView) findViewById(R.id.tvInfo6);
        tvInfo7 = (TextView) findViewById(R.id.tvInfo7);
        llInfo1 = (LinearLayout) findViewById(R.id.llInfo1);
        llInfo2 = (LinearLayout) findViewById(R.id.llInfo2);
        llInfo3 = (LinearLayout) findViewById(R.id.llInfo3);

        // Arguments may come directly in the extras or nested under the key bndArgs. The nested
        // bundle wins when present.
        Bundle bndArgs = this.getIntent().getExtras();
        if (bndArgs != null) {
            if (bndArgs.containsKey("bndArgs")) {
                bndArgs = bndArgs.getBundle("bndArgs");
            }
            if (bndArgs != null) {
                deviceName = bndArgs.getString("currentScaleName");
            }

            // BF720 and SBF73 hide the GS435 instruction rows and show a single PIN hint in
            // tvInfo7. The name is also stored in the static BleConstants.currentScaleName in
            // upper case, so for example "bf720" becomes "BF720".
            if ("BF720".equalsIgnoreCase(deviceName) || "SBF73".equalsIgnoreCase(deviceName)) {
                BleConstants.currentScaleName = "BF720".equalsIgnoreCase(deviceName) ? "BF720" : "SBF73";
                llInfo1.setVisibility(View.GONE);
                llInfo2.setVisibility(View.GONE);
                llInfo3.setVisibility(View.GONE);
                tvInfo1.setVisibility(View.GONE);
                tvInfo1.setVisibility(View.GONE);
                tvInfo2.setVisibility(View.GONE);
                tvInfo3.setVisibility(View.GONE);
                tvInfo4.setVisibility(View.GONE);
                tvInfo5.setVisibility(View.GONE);
                tvInfo6.setVisibility(View.GONE);
                tvInfo7.setVisibility(View.VISIBLE);
                tvInfo7.setText("1." + getString(R.string.BF720_PIN_Info));


                // User fields are read only when the extras carry UserIndex. Otherwise they keep
                // their field defaults of zero and null.
                if (bndArgs.containsKey("UserIndex")) {

                    if ("BF720".equalsIgnoreCase(deviceName) && bndArgs.containsKey("BF720MACAddress")) {
                        macAddress = bndArgs.getString("BF720MACAddress");
                    }
                    if ("SBF73".equalsIgnoreCase(deviceName) && bndArgs.containsKey("SBF73MACAddress")) {
                        macAddress = bndArgs.getString("SBF73MACAddress");
                    }
                    // The MAC is written only when that configuration exists and has no udid yet,
                    // so an existing udid is never overwritten here.
                    if ("BF720".equalsIgnoreCase(deviceName) && !TextUtils.isEmpty(macAddress) && Constants.BF720DeviceConfiguration != null && TextUtils.isEmpty(Constants.BF720DeviceConfiguration.getUdid())) {
                        Constants.BF720DeviceConfiguration.setUdid(macAddress);
                    }
                    if ("SBF73".equalsIgnoreCase(deviceName) && !TextUtils.isEmpty(macAddress) && Constants.SBF73DeviceConfiguration != null && TextUtils.isEmpty(Constants.SBF73DeviceConfiguration.getUdid())) {
                        Constants.SBF73DeviceConfiguration.setUdid(macAddress);
                    }
                    // Missing numeric extras fall back to 0, except ActivityLevel, which falls
                    // back to 3.
                    userIndex = bndArgs.getInt("UserIndex", 0);
                    DOB = bndArgs.getString("DateOfBirth");
                    // The received date is parsed with Constants.DATE_FORMAT and rewritten with a
                    // literal midnight time, so 17 May 1990 becomes 1990-05-17T00:00:00.000. If
                    // parsing fails, the original text is kept and only an error is logged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000");
                    if (DOB != null) {
                        try {
                            SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
                            Date d = df.parse(DOB);
                            DOB = sdf.format(d);
                        } catch (Exception ex) {
                            log.error(TAG + " " + ex.getMessage().toString());
                        }
                    }
                    gender = bndArgs.getInt("Gender", 0);
                    activityLevel = bndArgs.getInt("ActivityLevel", 3);
                    height = bndArgs.getInt("Height", 0);
                    userInitial = bndArgs.getString("UserInitial");
                }

                // Each helper is created once here and reused when the PIN is submitted. If
                // construction throws, the field stays null and the failure is only logged.
                try {
                    if ("BF720".equalsIgnoreCase(deviceName)) {
                        bleApiForNewScale = new BleApiForNewScale(this);
                        bleApiForNewScale.showConsentCodeForExistingUser(userIndex);
                    } else if ("SBF73".equalsIgnoreCase(deviceName)) {
                        bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
                        bleApiForNewScaleSBF73.showConsentCodeForExistingUser(userIndex);
                    }
                } catch (Exception ex) {
                    log.error("initVariables:BleApiForNewScale : deviceName : " + deviceName, ex);
                }
            } else {
                llInfo1.setVisibility(View.VISIBLE);
                llInfo2.setVisibility(View.VISIBLE);
                llInfo3.setVisibility(View.VISIBLE);
                tvInfo1.setVisibility(View.VISIBLE);
                tvInfo1.setVisibility(View.VISIBLE);
                tvInfo2.setVisibility(View.VISIBLE);
                tvInfo3.setVisibility(View.VISIBLE);
                tvInfo4.setVisibility(View.VISIBLE);
                tvInfo5.setVisibility(View.VISIBLE);
                tvInfo6.setVisibility(View.VISIBLE);
                tvInfo7.setVisibility(View.VISIBLE);

                // For GS435, Height is the height stored on the scale for this slot, and
                // checkUserData later compares it with the app's height. A missing key gives 0
                // through Bundle.getInt.
                userIndex = bndArgs.getInt("UserIndex");
                height = bndArgs.getInt("Height");
            }
        }

        deviceDataHelper = new DeviceDataHelper(this);

        displayToolbar();
    }

    private void displayToolbar(){
        Toolbar toolbarAM = (Toolbar) findViewById(R.id.toolbar);
        toolbarAM.setVisibility(View.VISIBLE);
        toolbarAM.setTitle("");
        ImageView ivInfo = (ImageView) toolbarAM.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbarAM.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        final ImageView ivBack = (ImageView) toolbarAM.findViewById(R.id.ivBack);

        // The toolbar becomes the support action bar so its home-as-up icon is shown. That
        // navigation icon calls onBackPressed, while the layout's own ivBack image is hidden.
        setSupportActionBar(toolbarAM);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        toolbarAM.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivBack.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEnterPin:
                hideKeyboard(this);
                checkPinAndAssignUser();
                break;
            default:
                break;
        }
    }

    private void checkPinAndAssignUser() {

        String scaleUserPin = etScaleUserPin.getText().toString();

        // The operation is marked as coming from settings before the field is checked, so it is
        // set even when the PIN field is empty.
        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation();

        // An empty field only shows a hint dialog and sends nothing to the scale.
        if (scaleUserPin.equals("")) {
            EnterPinDialog();
        } else {
            // The progress dialog and its 30-second timeout start before the request goes out. The
            // typed text is parsed as an int, so "0427" is sent as 427.
            showSearchingDialog();
            if ("BF720".equalsIgnoreCase(deviceName)) {
                bleApiForNewScale.reconnectService(userIndex, Integer.parseInt(scaleUserPin), DOB, gender, activityLevel, height, userInitial);
            } else if ("SBF73".equalsIgnoreCase(deviceName)) {
                bleApiForNewScaleSBF73.reconnectService(userIndex, Integer.parseInt(scaleUserPin), DOB, gender, activityLevel, height, userInitial);
            } else {
                // For GS435 the PIN is sent as a service command, and the answer returns as a
                // RECEIVED_UcpConsentCodeResponse broadcast handled by receiverGS435Scale.
                Intent scaleGS435Service = new Intent(this, GS435ScaleService.class);
                scaleGS435Service.putExtra("CheckUserPIN", true);
                scaleGS435Service.putExtra("UserIndex", userIndex);
                scaleGS435Service.putExtra("ConsentCode", Integer.parseInt(scaleUserPin));
                startService(scaleGS435Service);
            }
        }
    }

    private void EnterPinDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.Scale_enter_PIN)).setMessage(
                getResources().getString(R.string.Scale_EnterPIN_message));
        // The dialog can't be dismissed by touch or back. OK only closes it and leaves the PIN
        // field as typed.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Common_btn_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog pinDialog = alertDialogBuilder.create();
        pinDialog.show();
    }

    /**
     * Shown both when the scale rejects the PIN and when the timeout fires before any PIN was
     * accepted.
     */
    private void showWrongPinDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.Scale_wrong_PIN)).setMessage(
                getResources().getString(R.string.Scale_wrongPIN_Message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Common_btn_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog pinDialog = alertDialogBuilder.create();
        pinDialog.show();
    }

    /**
     * Checks with the server whether the sync version matches before a new UUID is fetched. It is
     * started only from insertDeviceClientdetails, for an online registered user with no stored
     * UUID.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog without the 30-second timeout. If the dialog is already
            // showing, nothing changes.
            showSearchingDialog(false);
        }

        @Override
        protected Integer doInBackground(final Void... param) {
            try {
                String responseFromCheckSyncVersion = CheckSyncVersionService.callWebErvice();
                // A body containing a "Message" key counts as a failure. Otherwise Boolean.valueOf
                // is true only for the text true in any case, so "true" gives 7 and any other text
                // gives 8. A Message body or any exception ends in 9.
                if (!responseFromCheckSyncVersion.contains("\"Message\"")) {
                    Boolean result = Boolean.valueOf(responseFromCheckSyncVersion);
                    if (result) {
                        return 7;
                    } else if (!result) {
                        // updatenotcompleted
                        return 8;
                    }
                }
            } catch (Exception e) {
                log.error("CheckSyncVersion - ", e);
            }
            //servicecallfailed
            return 9;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Code 7 keeps the progress dialog open and chains to GetMaxUuidTask, which closes it.
            // Codes 8 and 9 close it and show a message.
            if (success == 8) {
                dismissProgressDialog();
                showAlertMessage(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (success == 7) {
                new GetMaxUuidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (success == 9) {
                dismissProgressDialog();
                showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
            } else {
                dismissProgressDialog();
            }
        }
    }

    private void showSearchingDialog() {
        showSearchingDialog(true);
    }

    /**
     * The dialog is built once and reused. Showing it is skipped when it is already visible or the
     * activity is ending. Each new showing creates a fresh Handler and timeout runnable, which is
     * posted for 30000 ms only when waitForSomeTimePeriod is true.
     */
    private void showSearchingDialog(boolean waitForSomeTimePeriod) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }
        if (!progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            progressDialog.show();
            handler = new Handler();
            hideProgressBarOnRequestTimeOut = new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    // A timeout without a confirmed PIN is treated as a wrong PIN. Once a PIN was
                    // accepted, the timeout only closes the dialog.
                    if (!isEnteredPinCorrect) {
                        showWrongPinDialog();
                    }
                }
            };
            if (waitForSomeTimePeriod) {
                handler.postDelayed(hideProgressBarOnRequestTimeOut, 30 * 1000);
            }
        }
    }

    /**
     * Can be called when nothing is showing. It also cancels the pending timeout, so closing the
     * dialog on success or failure stops a wrong-PIN dialog from appearing later.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
            progressDialog.dismiss();
        }

        if (handler != null && hideProgressBarOnRequestTimeOut != null) {
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the timeout runnable from showing a dialog after the activity is
        // gone.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Calling finish removes this screen, so pressing back on the allocation screen does not
     * return to PIN entry.
     */
    private void moveToScaleUserAllocation() {
        Intent intent = new Intent(this, ScaleUserAllocation.class);
        intent.putExtra("from", 2);
        intent.putExtra("currentScaleName", deviceName);
        startActivity(intent);
        finish();
    }

    private void receiveTakeMeasurementResponse(Intent intent) {
        log.debug("ScaleAssignUserActivity", "ReceiveTakeMeasurementResponse");
        // A missing extra reads as -1 and is ignored. Only 5 is acted on, and it just clears the
        // accepted flag so a later timeout shows the wrong-PIN dialog.
        int responseValue = intent.getIntExtra("ResponseValue", -1);
        log.debug(TAG + " : =>  ReceiveTakeMeasurementResponse : responseValue => " + responseValue);
        log.debug("ResponseValue", "User Enter PIN : ResponseValeu => " + responseValue);
        switch (responseValue) {
            case 5:
                isEnteredPinCorrect = false;
                break;
        }
    }

    private void receiveUcpConsentCodeResponse(Intent intent) {
        int responseValue = intent.getIntExtra("ResponseValue", -1);
        log.debug("ResponseValue", "PIN ResponseValue => " + responseValue);
        log.debug(TAG + " : =>  receiveUcpConsentCodeResponse : responseValue => " + responseValue);
        // A value of 1 means accepted, and the flow moves on to the height check while the
        // progress dialog stays up. A value of 5 means rejected. Any other value changes nothing
        // and leaves the timeout to decide.
        switch (responseValue) {
            case 1:
                isEnteredPinCorrect = true;
                checkUserData();
                break;
            case 5:
                dismissProgressDialog();
                showWrongPinDialog();
                break;
        }
    }

    private void checkUserData() {
        log.debug(TAG + " checkUserData");
        log.debug(TAG + " App UserData => Gender : " + Constants.Gender + " DOB : " + Constants.DOB + " Height : " + Constants.HeightCM);
        log.debug("App UserData", " => Gender : " + Constants.Gender + " DOB : " + Constants.DOB + " Height : " + Constants.HeightCM);
        // Compares the app's Constants.HeightCM with the height the scale holds for this slot. If
        // they are equal, the user is saved at once. If the app has 172 and the scale 168, a
        // dialog appears: OK writes 172 to the scale, and Cancel saves 168 without touching the
        // scale.
        if (Constants.HeightCM == height) {
            insertDeviceClientdetails(Constants.HeightCM);
        } else {
            dismissProgressDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.alert_scale_wrong_data, null);
            builder.setView(alertLayout);
            TextView tvOk = (TextView) alertLayout.findViewById(R.id.ok);
            final TextView tvCancel = (TextView) alertLayout.findViewById(R.id.cancel);
            final AlertDialog alert = builder.create();
            tvOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // OK waits with a fresh 30-second timeout. On the GS435 path the save happens
                    // later, when receiverGS435Scale gets RECEIVED_DatabaseChangedIncrement or
                    // RECEIVED_UpdateUserData.
                    showSearchingDialog();
                    if ("SBF73".equalsIgnoreCase(deviceName)) {
                        bleApiForNewScaleSBF73.writeUserData(Constants.currentSBF73User
                                .getInitial(), Constants.HeightCM, Constants.Gender, Constants.currentSBF73User
                                .getActivityLevel(), Constants.DOB, 1, false);
                    } else {
                        Intent intent = new Intent(ScaleExistingUserAssignPin.this, GS435ScaleService.class);
                        intent.putExtra("updateUserData", true);
                        intent.putExtra("Height", Constants.HeightCM);
                        intent.putExtra("databaseChangeIncrement", 1);
                        startService(intent);
                    }
                    alert.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.dismiss();

            tvCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel keeps the scale's height and saves the user with it.
                    insertDeviceClientdetails(height);
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Always writes a GS435 relationship for the current app user and reloads it into
     * Constants.GS435DeviceConfiguration so its database id is known. It fills deviceData with the
     * app's date of birth and gender and the given height, then picks a UUID. Guests and offline
     * registered users search from 101 and 1001 respectively, and an online registered user reuses
     * a stored UUID or gets one from the server. Every branch except the server one ends in
     * insertIntoDeviceClientDetails.
     */
    public void insertDeviceClientdetails(int heightCM) {
        log.debug(TAG + " insertDeviceClientdetails");
        DeviceClientRelationship _deviceClientRelationship = new DeviceClientRelationship();
        List<DeviceClientDetails> _deviceUsers = new ArrayList<DeviceClientDetails>();
        SharedPreferences boothech = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        deviceData = new DeviceClientDetails();

        // The udid is null when no GS435 MAC was stored, and the lookup below then runs with that
        // null udid.
        _deviceClientRelationship.setUdid(boothech.getString("GS435MACAddress", null));
        _deviceClientRelationship.setDeviceName("GS435");
        _deviceClientRelationship.setDeviceId(Enumeration.CVSDeviceId.GS435.getValue());
        _deviceClientRelationship.setRssi(Constants.GS435DeviceConfiguration.getRssi());
        _deviceClientRelationship.setUserId(Constants.USER_ID);
        _deviceClientRelationship.setTrusted(true);

        // The unit follows the app's display format: kg when METRIC_FORMAT equals METRIC,
        // otherwise lb.
        _deviceClientRelationship.setDeviceUnit(
                (Constants.METRIC.equals(Constants.METRIC_FORMAT)) ? GS435ScaleService.Unit.kg.getUnitValue() : GS435ScaleService.Unit.lb.getUnitValue());
        _deviceClientRelationship.setUserDetectionLimits(WeightThreshold.UD_Normal.getValue());
        _deviceClientRelationship.setIsDeleted(false);

        DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, _deviceClientRelationship.getUdid());

        // An id of 0 from the lookup means no row exists yet, so a new one is inserted. Otherwise
        // the existing id and source are kept and the row is updated.
        if (deviceClientRelationship.getId() == 0) {
            deviceDataHelper.insertIntoDeviceClientRelationship(_deviceClientRelationship);
        } else {
            _deviceClientRelationship.setId(deviceClientRelationship.getId());
            _deviceClientRelationship.setSource((deviceClientRelationship.getSource()));
            deviceDataHelper.updateDeviceClientRelationship(_deviceClientRelationship);
        }
        // Reloaded after the write so the global configuration carries the database id that the
        // user details use below.
        Constants.GS435DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, _deviceClientRelationship.getUdid());

        deviceData = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());

        log.debug("ScaleUserEnterPINActivity", "ScaleUserEnterPINActivity : Constants.BF105DeviceConfiguration => " + Constants.GS435DeviceConfiguration);
        deviceData.setDeviceClientRelationshipId(Constants.GS435DeviceConfiguration.getId());
        _deviceUsers = Constants.GS435DeviceConfiguration.getUsersOnDevices();
        deviceData.setDob(Constants.DOB);
        deviceData.setHeight(heightCM);
        deviceData.setGender(Constants.Gender);
        // A nonzero value is treated as this user's existing UUID. The online branch stores it
        // directly, and the guest and offline branches pass it to Utilities.firstFreeUuid.
        int count = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
        //UUID GUEST USER 101 to 999, REGISTERED USER 1001 to 9999
        if (Constants.IS_GUEST) {
            long maxuuid = 0;
            // With no stored value, the result is one past the largest device UUID from 101 up to
            // below 999, whatever the list order. Device UUIDs 50, 103 and 120 give 121, and with
            // none in that range the result is 101.
            if (count == 0) {
                maxuuid = 101;
                for (DeviceClientDetails details : _deviceUsers) {
                    if (details.getUuid() >= maxuuid && details.getUuid() < 999) {
                        maxuuid = details.getUuid();
                        maxuuid++;

                    }
                }
            } else {
                maxuuid = Utilities.firstFreeUuid(count, _deviceUsers);
            }
            //Insert into local db.
            deviceData.setOfflineUser(true);
            log.debug("ScaleUUID", "ScaleUUID => " + maxuuid);
            deviceData.setUuid(maxuuid);
            // The dialog is closed before the save, because the save moves straight on to the
            // take-measurement task and the next screen.
            dismissProgressDialog();
            insertIntoDeviceClientDetails(deviceData);
        } else {
            if (haveInternet()) {
                if (count == 0) {
                    deviceData.setOfflineUser(false);
                    // The save continues asynchronously. CheckSyncVersion and then GetMaxUuidTask
                    // complete deviceData and call insertIntoDeviceClientDetails once a UUID
                    // arrives.
                    new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    //Exists in db.
                    deviceData.setUuid(count);

                    log.debug("ScaleUUID", "ScaleUUID => " + count);
                    dismissProgressDialog();
                    insertIntoDeviceClientDetails(deviceData);
                }
            } else {
                long maxuuid = 0;
                // Offline registered user without a stored UUID: starts at 1001 and moves to one
                // past each UUID from 1001 up to below 9999. For example, 1005 on the device gives
                // 1006.
                if (count == 0) {
                    maxuuid = 1001;
                    for (DeviceClientDetails details : _deviceUsers) {
                        if (details.getUuid() >= maxuuid && details.getUuid() < 9999) {
                            maxuuid = details.getUuid();
                            maxuuid++;

                        }
                    }
                } else {
                    maxuuid = Utilities.firstFreeUuid(count, _deviceUsers);
                }
                //Insert into local db.
                deviceData.setOfflineUser(true);
                deviceData.setUuid(maxuuid);
                log.debug("ScaleUUID", "ScaleUUID => " + maxuuid);
                dismissProgressDialog();
                insertIntoDeviceClientDetails(deviceData);

            }
        }
    }

    /**
     * Completes and stores the user details, then starts the measurement command. A zero
     * relationship id or a zero details id means the row is new and is inserted; otherwise it is
     * updated. Afterwards the saved row is reloaded into Constants.currentGS435User, and the scale
     * is made the only target among the isGoto flags.
     */
    private void insertIntoDeviceClientDetails(DeviceClientDetails details) {
        details.setDeviceClientRelationshipId(Constants.GS435DeviceConfiguration.getId());
        details.setDeviceClientRelationshipSource(Constants.GS435DeviceConfiguration.getSource());
        details.setOfflineUser(details.isOfflineUser());
        // The change increment comes from the current global user. For
        // RECEIVED_DatabaseChangedIncrement, receiverGS435Scale updates it from the service before
        // calling the save.
        details.setDatabaseChangeIncrement(Constants.currentGS435User.getDatabaseChangeIncrement());
        // The consent code is the typed PIN, or 0 when the field is empty.
        details.setConsentCode(!etScaleUserPin.getText().toString().isEmpty() ? Integer.parseInt(etScaleUserPin.getText().toString()) : 0);
        details.setUserIndex(userIndex);
        if (details.getDeviceClientRelationshipId() == 0 || details.getId() == 0) {
            deviceDataHelper.insertIntoDeviceClientDetails(details);
        } else {
            deviceDataHelper.updateDeviceClientDetails(details);
        }

        log.debug("insertIntoDeviceClientDetails", "ScleUserEnterPIN : insertIntoDeviceClientDetails");
        Constants.currentGS435User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
        Constants.isGotoScale = true;
        Constants.isGotoPulseOxi = false;
        Constants.isGotoActivity = false;
        Constants.isGotoSleep = false;
        Constants.isGotoGlucose = false;
        Constants.isGotoBloodPressure = false;

        // The earlier task is passed to destroyAsync before the field is replaced, so only one
        // task instance is tracked at a time.
        destroyAsync(gs435TakeMeasurement);

        gs435TakeMeasurement = new GS435TakeMeasurement();
        gs435TakeMeasurement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the take-measurement command off the UI thread, then on the UI thread starts
     * GS435ScaleService with it and leaves for the allocation screen. Missing globals fall back to
     * defaults: the unit follows the app's metric setting, detection limits use UD_Normal and body
     * fat is 0.0.
     */
    private class GS435TakeMeasurement extends AsyncTask<Void, Void, Void> {

        Intent scaleGS435Service = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            scaleGS435Service = new Intent(ScaleExistingUserAssignPin.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("WriteTakeMeasurementWithDateTime", true);
            log.info(TAG + "GS435TakeMeasurement - " +
                    ", GS435DeviceConfiguration.DeviceUnit:" + (Constants.GS435DeviceConfiguration != null ?
                    Constants.GS435DeviceConfiguration.getDeviceUnit() : "null") +
                    ", GS435DeviceConfiguration.UserDetectionLimits:" + (Constants.GS435DeviceConfiguration != null ?
                    Constants.GS435DeviceConfiguration.getUserDetectionLimits() : "null") +
                    ", currentGS435User.Bf:" + (Constants.currentGS435User != null ?
                    Constants.currentGS435User.getBf() : "null") +
                    ", Constants.METRIC_FORMAT:" + Constants.METRIC_FORMAT);
            scaleGS435Service.putExtras(GS435ScaleService.getUnitBundle(
                    log,
                    "Assign user",
                    true,
                    Constants.LANGUAGE,
                    Constants.TIME_FORMAT,
                    Constants.GS435DeviceConfiguration != null ?
                            Constants.GS435DeviceConfiguration.getDeviceUnit() :
                            ((Constants.METRIC.equals(Constants.METRIC_FORMAT)) ?
                                    GS435ScaleService.Unit.kg.getUnitValue() :
                                    GS435ScaleService.Unit.lb.getUnitValue()),
                    Constants.GS435DeviceConfiguration != null ?
                            Constants.GS435DeviceConfiguration.getUserDetectionLimits() :
                            WeightThreshold.UD_Normal.getValue(),
                    Constants.currentGS435User != null ? Constants.currentGS435User.getBf(): 0.0));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground has built the intent, and the service
            // starts before this activity finishes.
            startService(scaleGS435Service);

            log.debug(TAG + " open User Allocation screen for GS435");
            moveToScaleUserAllocation();
        }
    }

    @Override
    protected void onPause() {
        hideKeyboard(this);
        // Each scale type undoes only what onResume set up. The pairing matters because
        // unregisterReceiver throws for a receiver that is not registered.
        if ("BF720".equalsIgnoreCase(deviceName)) {
            if (bleApiForNewScale != null)
                bleApiForNewScale.unRegisterForNotifications(this);
        } else if ("SBF73".equalsIgnoreCase(deviceName)) {
            if (bleApiForNewScaleSBF73 != null)
                bleApiForNewScaleSBF73.unRegisterForNotifications(this);
        } else {
            unregisterReceiver(receiverGS435Scale);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the receiver is registered again after each onPause. The
        // new-protocol helpers are replaced by whatever the connection check returns.
        if ("BF720".equalsIgnoreCase(deviceName)) {
            bleApiForNewScale = checkBF720ConnectionStatus(deviceName, bleApiForNewScale, this);
        } else if ("SBF73".equalsIgnoreCase(deviceName)) {
            bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(deviceName, bleApiForNewScaleSBF73, this);
        } else {
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps don't reach it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
            }
        }
    }

    /**
     * Routes GS435ScaleService broadcasts to the PIN, save and disconnect handlers. Action names
     * are compared ignoring case, and unknown or null actions are ignored.
     */
    private BroadcastReceiver receiverGS435Scale = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("RECEIVED_UcpConsentCodeResponse".equalsIgnoreCase(action)) {
                receiveUcpConsentCodeResponse(intent);
            } else if ("RECEIVED_TakeMeasurementResponse".equalsIgnoreCase(action)) {
                receiveTakeMeasurementResponse(intent);
            } else if ("RECEIVED_DatabaseChangedIncrement".equalsIgnoreCase(action)) {
                // The increment is copied from the service's static field into the current user
                // before the save reads it. This action and RECEIVED_UpdateUserData both save with
                // the app's height.
                Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                insertDeviceClientdetails(Constants.HeightCM);
            } else if ("RECEIVED_UpdateUserData".equalsIgnoreCase(action)) {
                insertDeviceClientdetails(Constants.HeightCM);
            } else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                gattGS435Disconnect(ScaleExistingUserAssignPin.this);
            } else if ("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
                gattGS435Disconnect(ScaleExistingUserAssignPin.this);
            }
        }
    };

    /*-----------------------------------GET MaxUuid function---------------------------------*/
    DeviceClientDetails deviceData = null;
    /**
     * deviceData above is filled in insertDeviceClientdetails and completed by GetMaxUuidTask.
     * This token is passed into each token request and replaced whenever the user status is Valid.
     */
    private String currentAccessToken = "";
    /**
     * Cleared at the start of each GetMaxUuidTask run so a value from an earlier run is not
     * reused.
     */
    private String uuidReceivedFromServer = "";

    /**
     * Gets an access token, asks the server for the UUID while the token is valid, and then
     * expires the token. It returns 3 for InValid, 4 for Deleted, 5 for Locked, 6 for any other
     * non-valid status, and -1 otherwise, including on exceptions.
     */
    private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer> {

        @Override
        protected Integer doInBackground(final Long... params) {
            int result = -1;
            try {
                uuidReceivedFromServer = "";
                String respose = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, currentAccessToken));
                AccessToken token = new Gson().fromJson(respose, AccessToken.class);
                // Only a Valid status leads to the UUID call. An exception before that call, such
                // as a response that is not a token, leaves the UUID empty.
                if (token.getUserStatus().equals("Valid")) {
                    currentAccessToken = token.getAccessToken();
                    uuidReceivedFromServer = GetMaxUUIDfromUserDevicesService.callWebErvice(currentAccessToken);
                    // Expire Token
                    ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, currentAccessToken));
                } else {
                    log.error(TAG + "GetMaxUuidTask Error while getting maxuuid for scale user " + " token.getUserStatus() => " + token.getUserStatus());
                    if (token.getUserStatus().equals("Deleted"))
                        result = 4;
                    else if (token.getUserStatus().equals("InValid"))
                        result = 3;
                    else if (token.getUserStatus().equals("Locked"))
                        result = 5;
                    else
                        result = 6;
                }
            } catch (Exception e) {
                log.error(TAG + " Error while getting maxuuid for scale user", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // Closes the dialog that CheckSyncVersion left open, whatever the result.
            dismissProgressDialog();

            // The user is saved only when the server returned a UUID that parses as a long.
            // If no UUID was returned, the dialog is closed and a failure message is shown.
            if (!TextUtils.isEmpty(uuidReceivedFromServer)) {
                try {
                    // The server's text is used directly as the UUID, so "1012" becomes 1012. Text
                    // that doesn't parse is only logged, and no message is shown.
                    long maxuuid = Long.parseLong(uuidReceivedFromServer);
                    deviceData.setUuid(maxuuid);

                    log.debug(TAG + " ScaleUUID", "ScaleUUID => " + maxuuid);
                    insertIntoDeviceClientDetails(deviceData);
                } catch (Exception ex) {
                    log.error(TAG + " Error while parsing uuid", ex);
                }
            } else {
                showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    @Subscribe
    public void onCheckAssignUserStatus(CheckAssignUserStatus event) {

        if (log != null) {
            log.debug("BF720ScaleService", "onCheckAssignUserStatus :is rightPin" + event.isPinRight() + "" + event.isPinRight);
        }
        // An empty event device name is taken as a BF720 answer, while SBF73 must match exactly.
        // Each answer is applied only when this screen is for the same scale. An accepted PIN goes
        // straight to the allocation screen, without the height check and database save used on
        // the GS435 path.
        if (TextUtils.isEmpty(event.deviceName)) {
            if ("BF720".equalsIgnoreCase(deviceName)) {
                // The work runs on the UI thread because it changes dialogs and starts an
                // activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event.isPinRight()) {
                            isEnteredPinCorrect = true;
                            dismissProgressDialog();
                            moveToScaleUserAllocation();
                        } else {
                            dismissProgressDialog();
                            showWrongPinDialog();
                        }
                    }
                });
            }
        } else if ("SBF73".equals(event.deviceName)) {
            if ("SBF73".equalsIgnoreCase(deviceName)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event.isPinRight()) {
                            isEnteredPinCorrect = true;
                            dismissProgressDialog();
                            moveToScaleUserAllocation();
                        } else {
                            dismissProgressDialog();
                            showWrongPinDialog();
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks the PIN as accepted and closes the progress dialog.
     */
    @Subscribe
    public void onCloseDialog(final CloseDialog event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isEnteredPinCorrect = true;
                dismissProgressDialog();
            }
        });

    }

    @Subscribe
    public void onDisConnectDevice(DisConnectDevice event) {
        // Uses the same device-name matching as onCheckAssignUserStatus and acts only when this
        // screen's helper exists. It then closes the scale setup screens held by ApplicationMgmt
        // and finishes this activity.
        if (TextUtils.isEmpty(event.deviceName)) {
            if ("BF720".equalsIgnoreCase(deviceName)) {
                if (bleApiForNewScale != null) {
                    ApplicationMgmt.closescaleUserExistingPin();
                    ApplicationMgmt.closescaleUserAssignAndCreate();
                    ApplicationMgmt.closeScaleInstruction();
                    ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
                    ApplicationMgmt.closescaleGS435Settings();
                    finish();
                }
            }
        } else if ("SBF73".equals(event.deviceName)) {
            if ("SBF73".equalsIgnoreCase(deviceName)) {
                if (bleApiForNewScaleSBF73 != null) {
                    ApplicationMgmt.closescaleUserExistingPin();
                    ApplicationMgmt.closescaleUserAssignAndCreate();
                    ApplicationMgmt.closeScaleInstruction();
                    ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
                    ApplicationMgmt.closescaleGS435Settings();
                    finish();
                }
            }
        }
    }

    private void showAlertMessage(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setCancelable(true);
        builder.setMessage(msg);

        builder.setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = builder.create();
        // Shown only while the activity is alive, because showing a dialog on a finishing or
        // destroyed activity can fail with a window error.
        if (!isFinishing() && !isDestroyed())
            alert.show();
    }

}
