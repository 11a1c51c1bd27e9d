/*
 * Runs the last step of assigning a user on a scale, and branches throughout on the scale name
 * taken from the launching intent. For BF720 and SBF73, it reads the current user's index and
 * consent code, creates the matching BLE helper, and asks it for a reference measurement 1.5
 * seconds later. Otto event handlers then close the related setup screens and finish this one when
 * a measurement arrives, a response comes back or the scale disconnects. For any other name, a
 * broadcast receiver is registered in onResume and unregistered in onPause. Measurements that
 * arrive through it are stored as JSON; the screen then leaves for the tab screen or asks the
 * scale service for a new measurement.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.ReceivedMeasurement;
import com.dalnenor.bleapi.events.NewScalePostEvent.TakeMeasurementResponse;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaleUserAllocation extends BaseActivity {

    private static final String TAG = "ScaleUserAllocation";
    private Logger log = LoggerFactory.getLogger("api_log");
    private GewichtDataHelper gewichtDataHelper = null;

    private TextView tvUserMapping;
    private TextView tvRefrenceMessage, tvStandBarefoot;
    private ImageView ivGS435;

    private int mode = -1;
    private BleApiForNewScale bleApiForNewScale;
    private Handler handler;
    private Runnable refMeasurementRunnable;
    private Bundle bndArgs;
    private Device device;
    private GS435TakeMeasurement gs435TakeMeasurement;
    /**
     * A value of 1 selects the settings-variant texts and ordinary back navigation. Any other
     * value sends back presses to the scale settings screen.
     */
    private int from = 0;
    private Device deviceGS435 = null;
    /**
     * Left as "" when no extra supplies it. Every comparison then fails, and the screen takes the
     * broadcast-receiver path.
     */
    private String currentScaleName = "";
    private LinearLayout llBF70;
    private String isFrom = "";
    private Timer timer = null;

    /**
     * Filled in getData only from the stored BF720 or SBF73 user. If neither applies, both stay 0,
     * and here they are only logged.
     */
    private int userIndex = 0;
    private int consentCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_user_allocation);
        // Runs after setContentView because it ends by looking up the toolbar in the inflated
        // layout. It also sets from and currentScaleName, which the lines below read.
        initVariable();

        tvUserMapping = findViewById(R.id.tvUserMapping);
        tvRefrenceMessage = findViewById(R.id.tvRefrenceMessage);
        tvStandBarefoot = findViewById(R.id.tvStandBarefoot);
        ivGS435 = findViewById(R.id.ivGS435);
        llBF70 = findViewById(R.id.llBF70);
        llBF70.setVisibility(View.GONE);
        ivGS435.setVisibility(View.VISIBLE);

        if (from == 1) {
            tvUserMapping.setText(getResources().getString(R.string.GS435_ReferenceMeasurement_setting));
            tvStandBarefoot.setText(getResources().getString(R.string.GS435_MeasurementComplete_setting));
            tvRefrenceMessage.setText(getResources().getString(R.string.GS435_UserRecognition_setting));
        } else {
            tvUserMapping.setText(getResources().getString(R.string.GS435_ReferenceMeasurement));
            tvStandBarefoot.setText(getResources().getString(R.string.GS435_MeasurementComplete));
            tvRefrenceMessage.setText(getResources().getString(R.string.GS435_UserRecognition));
        }

        // Registers this instance with ApplicationMgmt, so closescaleUserAllocation elsewhere can
        // finish it.
        ApplicationMgmt.setscaleUserAllocation(this);

        // getData runs last because it may overwrite the tvUserMapping text set just above.
        if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName)) {
            ivGS435.setBackground(getResources().getDrawable(R.drawable.step_3));
            getData();
        }
    }

    /**
     * Reads the launch extras into fields and then sets up the data helper and the toolbar.
     */
    private void initVariable() {
        bndArgs = getIntent().getExtras();
        if (bndArgs != null) {
            if (bndArgs.containsKey("device")) {
                device = (Device) bndArgs.getSerializable("device");
            }
        }
        if (bndArgs != null) {
            if (bndArgs.containsKey("mode")) {
                mode = bndArgs.getInt("mode");
            }
            if (bndArgs.containsKey("from")) {
                from = bndArgs.getInt("from");
            }
            // The key "From" (capital F) is a separate String extra from the int extra "from".
            isFrom = bndArgs.getString("From");

            if (bndArgs.containsKey("currentScaleName")) {
                this.currentScaleName = bndArgs.getString("currentScaleName");
                // Copied into the BLE library's static field so the library code works against the
                // same scale.
                BleConstants.currentScaleName = this.currentScaleName;
            }
            // If a nested "bndArgs" bundle exists, it replaces the outer one, and its scale name
            // overrides the outer value. Later reads such as getData then use the inner bundle. If
            // that key holds no bundle, bndArgs becomes null and getData skips its user lookup.
            if (bndArgs != null) {
                // Arguments may be nested in an inner bundle
                if (bndArgs.containsKey("bndArgs")) {
                    bndArgs = bndArgs.getBundle("bndArgs");
                }
                if (bndArgs != null && bndArgs.containsKey("currentScaleName")) {
                    this.currentScaleName = bndArgs.getString("currentScaleName");
                    BleConstants.currentScaleName = this.currentScaleName;
                }
            }
        }

        // Used by parseData to store measurements that arrive through the broadcast path.
        gewichtDataHelper = new GewichtDataHelper(this);
        displayToolbar();
    }

    /**
     * Hides the info icon, the save text and the custom back icon. The action bar's up arrow
     * remains, and its click is routed to onBackPressed.
     */
    private void displayToolbar() {
        //enable toolbar with back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        ImageView ivBack = toolbar.findViewById(R.id.ivBack);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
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
        ivBack.setVisibility(View.GONE);
    }

    /**
     * Undoes what onResume set up. BLE scales stop notifications and drop the pending reference
     * measurement; other scales unregister the broadcast receiver.
     */
    @Override
    protected void onPause() {
        log.debug(TAG + "onPause()");

        if ("BF720".equalsIgnoreCase(currentScaleName)) {

            if (bleApiForNewScale != null)
                bleApiForNewScale.unRegisterForNotifications();

            // Removing the pending runnable keeps the reference measurement from firing while the
            // screen is paused. onResume posts it again if it has not yet run.
            if (handler != null)
                handler.removeCallbacks(refMeasurementRunnable);
        } else if ("SBF73".equalsIgnoreCase(currentScaleName)) {

            if (bleApiForNewScaleSBF73 != null)
                bleApiForNewScaleSBF73.unRegisterForNotifications();

            if (handler != null)
                handler.removeCallbacks(refMeasurementRunnable);
        } else {
            unregisterReceiver(receiverGS435Scale);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug(TAG + "onResume()");

        // The runnable clears its own field when it runs, so it is posted again only if it never
        // ran. Removing it first leaves at most one copy pending, and the 1500 ms delay restarts
        // from resume.
        if (handler != null && refMeasurementRunnable != null) {
            handler.removeCallbacks(refMeasurementRunnable);
            handler.postDelayed(refMeasurementRunnable, 1500);
        }

        if ("BF720".equalsIgnoreCase(currentScaleName)) {
            // The helper returned by the BaseActivity check replaces the one held here.
            bleApiForNewScale = checkBF720ConnectionStatus(currentScaleName, bleApiForNewScale, this);
        } else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
            bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(currentScaleName, bleApiForNewScaleSBF73, this);
        } else {
            // From Android 13 on, registerReceiver needs an export flag, and RECEIVER_NOT_EXPORTED
            // accepts only broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
            }
        }
    }

    /**
     * The SBF73 counterpart of bleApiForNewScale. It is created in getData and checked in
     * onResume.
     */
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;

    /**
     * Loads the current user's identifiers, adjusts the heading, creates the BLE helper for the
     * scale, and schedules the reference measurement.
     */
    private void getData() {

        log.debug(TAG + " Constants.currentSBF73User => " + Constants.currentSBF73User);

        if (bndArgs != null) {
            // Constants.currentBF720User and currentSBF73User are static. When the one for this
            // scale is null, the index and consent code stay 0.
            if ("BF720".equalsIgnoreCase(currentScaleName) && Constants.currentBF720User != null) {
                userIndex = Constants.currentBF720User.getUserIndex();
                consentCode = Constants.currentBF720User.getConsentCode();
            } else if ("SBF73".equalsIgnoreCase(currentScaleName) && Constants.currentSBF73User != null) {
                userIndex = Constants.currentSBF73User.getUserIndex();
                consentCode = Constants.currentSBF73User.getConsentCode();
            }

            log.debug(TAG + " UserIndex => " + userIndex + " ConsentCode => " + consentCode);

            if ((TextUtils.isEmpty(isFrom) || (!TextUtils.isEmpty(isFrom)))) {
                // The heading changes only when the extra is present. true shows the start text,
                // false shows the user-assignment text, and without the extra the heading set in
                // onCreate stays.
                if (bndArgs.containsKey("isFromActivityLevel")) {
                    tvUserMapping.setText(bndArgs.getBoolean("isFromActivityLevel", false) ?
                            getResources().getString(R.string.DeviceIntegration_Scale_AddInitialStart) :
                            getResources().getString(R.string.DeviceIntegration_Scale_AddInitialUserAssignment));
                }
            }
        }

        if ("BF720".equalsIgnoreCase(currentScaleName)) {
            bleApiForNewScale = new BleApiForNewScale(this);
        }
        if ("SBF73".equalsIgnoreCase(currentScaleName)) {
            bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
        }

        // Start the reference measurement after a short delay
        handler = new Handler();
        // Nulls its own field first, so a later onResume does not post it again. It then triggers
        // the reference measurement on the helper for the current scale.
        refMeasurementRunnable = new Runnable() {
            @Override
            public void run() {
                refMeasurementRunnable = null;
                if ("BF720".equalsIgnoreCase(currentScaleName)) {
                    bleApiForNewScale.takeRefMeasurement();
                } else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
                    bleApiForNewScaleSBF73.takeRefMeasurement();
                }
            }
        };
        // The helper was created just above, so it exists when the runnable fires 1500 ms later.
        handler.postDelayed(refMeasurementRunnable, 1500);
    }

    /**
     * Only BF720 and SBF73 react. The work moves to the UI thread because it closes activities.
     */
    @Subscribe
    public void onReceivedMeasurement(ReceivedMeasurement event) {
        if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName)) {
            openCockPitScreenRunOnUI();
        }
    }

    private void openCockPitScreenRunOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openCockPitScreen();
            }
        });
    }

    /**
     * A response value of 2 or 3 shows the helper's restart-scale dialog. Any other value ends
     * setup the same way a received measurement does.
     */
    @Subscribe
    public void onTakeMeasurementResponse(TakeMeasurementResponse event) {
        if ("BF720".equalsIgnoreCase(currentScaleName)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.getResponseValue() == 3 ||
                            event.getResponseValue() == 2) {
                        bleApiForNewScale.showRestartScaleDialog();
                    } else {
                        openCockPitScreen();
                    }
                }
            });
        } else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.getResponseValue() == 3 ||
                            event.getResponseValue() == 2) {
                        bleApiForNewScaleSBF73.showRestartScaleDialog();
                    } else {
                        openCockPitScreen();
                    }
                }
            });
        }
    }

    /**
     * Sets Constants.isGotoScale, closes each setup screen tracked by ApplicationMgmt (this one
     * included), and then finishes.
     */
    public void openCockPitScreen() {
        Constants.isGotoScale = true;
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        ApplicationMgmt.closescaleUserExistingPin();
        ApplicationMgmt.closescaleUserAllocation();
        ApplicationMgmt.closescaleUserAssignAndCreate();
        ApplicationMgmt.closeScaleInstruction();
        ApplicationMgmt.closescaleGS435Settings();
        ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
        finish();
    }

    /**
     * Closes the instruction, assignment, PIN and device-info screens first. Then from == 1
     * performs the normal back, and any other value opens the scale settings screen instead.
     */
    @Override
    public void onBackPressed() {
        log.debug(TAG + "onResume()");
        ApplicationMgmt.closescaleUserAssignAndCreate();
        ApplicationMgmt.closeScaleInstruction();
        ApplicationMgmt.closescaleUserExistingPin();
        ApplicationMgmt.closeDeviceInfoScreenActivity();

        if (from == 1) {
            super.onBackPressed();
        } else {
            moveToSettingScreen();
        }
    }

    /**
     * Looks up the stored device by name, "GS435" unless the scale is BF720 or SBF73, and passes
     * it as the "device" extra. finish only marks this activity for finishing, so startActivity
     * still opens the settings screen.
     */
    private void moveToSettingScreen() {
        Intent intent = new Intent(this, GS435ScaleSetting.class);

        // For BF720 and SBF73, the PIN, activity-level and settings screens also close, so the new
        // settings screen does not sit on top of an older one.
        if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName)) {
            ApplicationMgmt.closescaleUserExistingPin();
            ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
            ApplicationMgmt.closescaleGS435Settings();
        }

        String deviceName = "GS435";
        if ("BF720".equalsIgnoreCase(currentScaleName)) {
            deviceName = "BF720";
        } else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
            deviceName = "SBF73";
        }

        Device device = DeviceDataHelper.getDevice(deviceName);
        intent.putExtra("device", device);
        finish();
        startActivity(intent);
    }

    /**
     * The background step only builds the service intent with the
     * "WriteTakeMeasurementWithDateTime" flag. onPostExecute starts the service on the main
     * thread. An AsyncTask can execute only once, so parseData creates a new one each time.
     */
    private class GS435TakeMeasurement extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scaleGS435Service = new Intent(ScaleUserAllocation.this,
                    GS435ScaleService.class);
            scaleGS435Service.putExtra("WriteTakeMeasurementWithDateTime", true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startService(scaleGS435Service);
        }
    }

    /**
     * Dispatches on the action, ignoring case. A null action or a missing "Measurements" extra is
     * ignored. Both disconnect actions lead to the same BaseActivity handler.
     */
    private BroadcastReceiver receiverGS435Scale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction() != null) {
                if ("RECEIVED_Measurement".equalsIgnoreCase(intent.getAction())) {
                    if (intent.getStringExtra("Measurements") != null) {
                        parseData(intent.getStringExtra("Measurements"));
                    }
                } else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(intent.getAction())) {
                    gattGS435Disconnect(ScaleUserAllocation.this);
                } else if ("GATT_DISCONNECTED".equalsIgnoreCase(intent.getAction())) {
                    gattGS435Disconnect(ScaleUserAllocation.this);
                }
            }
        }
    };

    // Stores received measurements; requests a new measurement if nothing was stored
    private void parseData(String json) {

        Gson gs = new Gson();
        Type listType = new TypeToken<ArrayList<ReceivedMeasurementPackage>>() {
        }.getType();
        ArrayList<ReceivedMeasurementPackage> listReceivedMeaPackage = gs.fromJson(json, listType);

        // The last connection timestamp is only logged here. A missing or zero value skips the
        // log.
        SharedPreferences pref = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        if (pref.getLong("LastConnectionTimeStamp", 0) > 0) {
            Date lastConnectedScaleDeviceDate = new Date(pref.getLong("LastConnectionTimeStamp", 0));
            log.debug(TAG + " GS435 parseData lastConnectedScaleDeviceDate=>" + lastConnectedScaleDeviceDate.toString() + ",LastConnectionTimeStamp=>" + pref.getLong("LastConnectionTimeStamp", 0));
        }

        // Stays 0 when the list is empty, which sends control to the retry branch below.
        int scaleMeasurementId = 0;
        if (listReceivedMeaPackage.size() > 0) {
            scaleMeasurementId = gewichtDataHelper
                    .insertMeasurementReceivedByScale(listReceivedMeaPackage, Enumeration.CVSDeviceId.GS435.getValue());
        }
        // A positive id from the insert means something was stored. For example, 0 from an empty
        // list leads to a new measurement request.
        if (scaleMeasurementId > 0) {
            moveToScaleOverviewAndWalgreens();
        } else {
            // Stops the previous task through BaseActivity.destroyAsync before starting a new one.
            // THREAD_POOL_EXECUTOR runs it without waiting behind other AsyncTasks.
            destroyAsync(gs435TakeMeasurement);
            gs435TakeMeasurement = new GS435TakeMeasurement();
            gs435TakeMeasurement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Closes the setup screens and sets isGotoScale. If no tab screen exists, it starts
     * TabbedActivity and clears this task's stack with finishAffinity. Otherwise it closes the
     * settings screen and finishes, which uncovers the existing tab screen.
     */
    private void moveToScaleOverviewAndWalgreens() {
        Constants.isGotoScale = true;

        ApplicationMgmt.closescaleUserAssignAndCreate();
        ApplicationMgmt.closeScaleInstruction();
        ApplicationMgmt.closescaleUserExistingPin();
        ApplicationMgmt.closeDeviceInfoScreenActivity();

        if (ApplicationMgmt.tabbedActivity == null) {
            Intent intent = new Intent(this, TabbedActivity.class);
            startActivity(intent);
            log.debug(TAG + " open Tabbed Activity");
            finishAffinity();
        } else {
            log.debug(TAG + " open Tabbed Activity");
            ApplicationMgmt.closescaleGS435Settings();
            finish();
        }

    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onDisConnectDevice(DisConnectDevice event) {
        // Reacts only on a BF720 or SBF73 screen, and only when the event's device name is empty
        // or exactly "SBF73" (case-sensitive). A named event for any other device, including
        // "BF720", is ignored.
        if ((TextUtils.isEmpty(event.deviceName) || "SBF73".equals(event.deviceName)) &&
                ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName))) {
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            ApplicationMgmt.closescaleUserExistingPin();
            ApplicationMgmt.closescaleUserAssignAndCreate();
            ApplicationMgmt.closeScaleInstruction();
            ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
            ApplicationMgmt.closescaleGS435Settings();
            finish();
        }
    }
}
