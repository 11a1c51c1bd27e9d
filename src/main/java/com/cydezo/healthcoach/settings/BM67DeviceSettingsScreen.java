/*
 * Settings screen for a "BM67" or "BM76" device, passed in as the "device" extra, where the user
 * ticks any of four user slots and then saves, adds or removes the device's link to the current
 * account. onCreate builds a one-section list through SeparatedListAdapter and MyUserAdapter. It
 * then loads the stored DeviceClientRelationship and its DeviceClientDetails into static Constants
 * fields and ticks the slots encoded in the stored uuid. Taps on the add/remove row or the toolbar
 * Save text set operationFrom and start a DatabaseTask, which runs addRemoveDevice or saveSettings
 * off the main thread; those write through DeviceDataHelper and end through
 * navigateToBloodPressure or finish. The selection travels as the long selectedUser: 0 for none,
 * 99 for all four, otherwise "10" followed by the ticked slot ids.
 */
package com.cydezo.healthcoach.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BM67DeviceSettingsScreen extends BaseActivity {
    /**
     * Current slot selection, encoded as NO_USER (0), ALL_USER (99) or "10" plus each ticked slot
     * digit, e.g. slots 2 and 4 give 1024; it is written into the details row's uuid.
     */
    private long selectedUser = NO_USER;
    /**
     * Value of the "From" extra; 0 makes the screen open TabbedActivity when it leaves, 1 only
     * sets the blood pressure flag.
     */
    private int from = 0;
    private final Logger log = LoggerFactory.getLogger("api_log");
    private String TAG = "BM67DeviceSettingsScreen";
    /**
     * Operation for the next DatabaseTask, SAVE or ADD_REMOVE; each task reads it once, when it is
     * constructed.
     */
    private String operationFrom = "";
    /**
     * Last add/remove task, kept so that another tap on the add/remove row is ignored while this
     * one has not finished.
     */
    private DatabaseTask addRemoveTask = null;
    private TextView lblValidationSettings = null;
    private Device mDevice = null;
    private List<String> sectionList = null;
    private ArrayList<DeviceUser> userData = null;
    private MyUserAdapter userDataAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView lstUsersList = null;
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * Whether the toolbar Save text is shown; onCreate sets it to true only for a trusted stored
     * link, and displayToolbar reads it afterwards.
     */
    private boolean buttonVisible = false;
    private static final String SAVE = "SAVE";
    private static final String ADD_REMOVE = "ADD_REMOVE";
    private static final int NO_USER = 0;
    /**
     * Selection value for all four slots ticked, used in place of the digit encoding, which would
     * otherwise give 101234.
     */
    public static final int ALL_USER = 99;
    private SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sbm67_user_selection_listview);
        // Used only by clearPreferences, to drop the last connected blood pressure device name and
        // address.
        sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no device to configure, so the screen closes at once.
        if (extras != null) {
            from = extras.getInt("From");
            mDevice = (Device) extras.getSerializable("device");
            deviceDataHelper = new DeviceDataHelper(this);
            lstUsersList = (ListView) findViewById(R.id.lstUsersList);
            lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "Position onClick : " + position);

                    // Position 0 is the section header, so positions 1 to 4 are the four user
                    // slots at adapter indexes 0 to 3.
                    if (position == 1 || position == 2 || position == 3 || position == 4) {
                        DeviceUser deviceUser = userDataAdapter.getItem(position - 1);
                        deviceUser.setChecked(!deviceUser.isChecked());

                        // selectedUser is recomputed after every toggle: all four ticked gives
                        // ALL_USER, none gives NO_USER, and any other mix gives the digit encoding
                        // from getSelectedUser, e.g. slots 1 and 3 give 1013.
                        if (userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()
                                && userDataAdapter.getItem(2).isChecked() && userDataAdapter.getItem(3).isChecked()) {
                            selectedUser = ALL_USER;
                        } else if (!userDataAdapter.getItem(0).isChecked() && !userDataAdapter.getItem(1).isChecked() &&
                                !userDataAdapter.getItem(2).isChecked() && !userDataAdapter.getItem(3).isChecked()) {
                            selectedUser = 0;
                        } else {
                            selectedUser = getSelectedUser();
                        }
                        // Both adapters are notified because the MyUserAdapter rows are shown
                        // through SeparatedListAdapter.
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else if (position == 6) {
                        // Position 6 is the last row (adapter index 5), labelled as add or remove
                        // device; if a task is still pending or running, the tap does nothing.
                        if (addRemoveTask != null && addRemoveTask.getStatus() != AsyncTask.Status.FINISHED) {
                            return;
                        }
                        // This is set before the task starts because the task copies it when
                        // created to pick the operation.
                        operationFrom = ADD_REMOVE;
                        try {
                            addRemoveTask = new DatabaseTask();
                            addRemoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            log.debug(TAG + "DatabaseTask --> ", e);
                        }
                    }
                }
            });

            lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);
            /*
            Creating SeparatedListAdapter for ListView Creation.
             */
            prepereSectionList();
            userDataAdapter = new MyUserAdapter(this, R.layout.list_item_new_checkbox, userData);
            separatedListAdapter = new SeparatedListAdapter(this);
            // sectionList holds a single title, so the list is one header row followed by the six
            // userData rows.
            for (String s : sectionList) {
                separatedListAdapter.addSection(s, userDataAdapter);
            }
            lstUsersList.setAdapter(separatedListAdapter);

            // Looks up any stored link between the current account and this device; whether it
            // exists and is trusted decides the initial ticks, the Save button and the last row's
            // label.
            DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
            if (relationship != null) {
                if (mDevice.getDeviceName().equalsIgnoreCase("BM67")){
                    // Kept in static Constants fields so that saveSettings and addRemoveDevice
                    // later update these same objects.
                    Constants.BM67DeviceConfiguration = relationship;
                    Constants.currentBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM67DeviceConfiguration.getId());
                    // The details' uuid holds the saved selection encoding, e.g. 1024 or ALL_USER.
                    selectedUser = Constants.currentBM67User.getUuid();
                    Log.d(TAG, "Selected User : " + selectedUser);
                    // Only a trusted link shows Save, turns the last row into a remove action and
                    // restores ticks; an untrusted link leaves every slot unticked.
                    if (Constants.BM67DeviceConfiguration.isTrusted()) {
                        buttonVisible = true;
                        invalidateOptionsMenu();
                        // Index 5 is the add/remove row, so the same row now reads as remove.
                        userData.get(5).setName(getResources().getString(R.string.Settings_lbl_RemoveDevice));

                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();

                        if (selectedUser == ALL_USER) {
                            userDataAdapter.getItem(0).setChecked(true);
                            userDataAdapter.getItem(1).setChecked(true);
                            userDataAdapter.getItem(2).setChecked(true);
                            userDataAdapter.getItem(3).setChecked(true);
                            userDataAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        } else {
                            // Decodes the selection by skipping the leading "10" and ticking the
                            // slot for each following digit, e.g. 1024 ticks indexes 1 and 3; a
                            // stored 0 has fewer than three digits, so nothing is ticked.
                            String id = String.valueOf(selectedUser);
                            for (int i = 2; i < id.length(); i++) {
                                int index = Integer.parseInt(id.substring(i, i + 1));
                                userDataAdapter.getItem(index - 1).setChecked(true);
                            }
                            userDataAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        buttonVisible = false;
                        invalidateOptionsMenu();
                    }
                } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
                    // Same steps as the BM67 branch, applied to the BM76 static fields.
                    Constants.BM76DeviceConfiguration = relationship;
                    Constants.currentBM76User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM76DeviceConfiguration.getId());
                    selectedUser = Constants.currentBM76User.getUuid();
                    Log.d(TAG, "Selected User : " + selectedUser);
                    if (Constants.BM76DeviceConfiguration.isTrusted()) {
                        buttonVisible = true;
                        invalidateOptionsMenu();
                        userData.get(5).setName(getResources().getString(R.string.Settings_lbl_RemoveDevice));

                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();

                        if (selectedUser == ALL_USER) {
                            userDataAdapter.getItem(0).setChecked(true);
                            userDataAdapter.getItem(1).setChecked(true);
                            userDataAdapter.getItem(2).setChecked(true);
                            userDataAdapter.getItem(3).setChecked(true);
                            userDataAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        } else {
                            String id = String.valueOf(selectedUser);
                            for (int i = 2; i < id.length(); i++) {
                                int index = Integer.parseInt(id.substring(i, i + 1));
                                userDataAdapter.getItem(index - 1).setChecked(true);
                            }
                            userDataAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        buttonVisible = false;
                        invalidateOptionsMenu();
                    }
                }
            } else {
                // With no stored link, the cached relationship for this device name is cleared, so
                // addRemoveDevice later takes its insert branch.
                if (mDevice.getDeviceName().equalsIgnoreCase("BM67")) {
                    Constants.BM67DeviceConfiguration = null;
                } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
                    Constants.BM76DeviceConfiguration = null;
                }
                buttonVisible = false;
                invalidateOptionsMenu();
            }
        } else {
            finish();
        }
        // Runs after the branches above so buttonVisible already reflects the trusted flag; it
        // also runs when extras were missing and finish() was called.
        displayToolbar();
    }

    /**
     * Shows the toolbar with an empty title and no info icon, and shows the Save text only when
     * buttonVisible is true.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView imgvInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        imgvInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        if (buttonVisible) {
            tvSave.setVisibility(View.VISIBLE);
        } else {
            tvSave.setVisibility(View.GONE);
        }
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sets SAVE and starts a new DatabaseTask, which copies the operation
                // when it is constructed.
                operationFrom = SAVE;
                try {
                    new DatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Runs on the DatabaseTask thread. It saves only when the cached details row has a positive id
     * and at least one slot is picked: it marks the link trusted, writes the new selection and
     * relationship id into the details, then leaves through navigateToBloodPressure. Otherwise it
     * shows the validation label.
     */
    private void saveSettings() {
        if (mDevice.getDeviceName().equalsIgnoreCase("BM67")) {
            // A details id of 0 or less is treated the same as an empty selection, so only the
            // validation label appears.
            if (Constants.currentBM67User.getId() > 0 && selectedUser != NO_USER) {
                Constants.BM67DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(Constants.BM67DeviceConfiguration);
                Constants.currentBM67User.setUuid(selectedUser);
                // The relationship id is written again so the details row stays linked to the
                // cached relationship.
                Constants.currentBM67User.setDeviceClientRelationshipId(Constants.BM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBM67User);
                log.debug("BM67 : Update Settings : SelectedUser : " + selectedUser);
                Log.d(TAG, "BM67 : Update Settings : SelectedUser : " + selectedUser);
                Constants.isGotoBloodPressure = true;
                navigateToBloodPressure();
            } else {
                // View changes are posted to the UI thread because this method runs inside
                // doInBackground.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
            // Same rule, applied to the BM76 cached fields.
            if (Constants.currentBM76User.getId() > 0 && selectedUser != NO_USER) {
                Constants.BM76DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(Constants.BM76DeviceConfiguration);
                Constants.currentBM76User.setUuid(selectedUser);
                Constants.currentBM76User.setDeviceClientRelationshipId(Constants.BM76DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBM76User);
                log.debug("BM76 : Update Settings : SelectedUser : " + selectedUser);
                Log.d(TAG, "BM76 : Update Settings : SelectedUser : " + selectedUser);
                Constants.isGotoBloodPressure = true;
                navigateToBloodPressure();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblValidationSettings.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Runs on the DatabaseTask thread and picks one of three cases from the cached relationship
     * for this device name. A trusted link with a positive id removes the device; an untrusted
     * link with a positive id re-adds it for the current selection; anything else inserts a new
     * relationship and a new details row. Both adding cases need a selection other than NO_USER,
     * otherwise the validation label is shown.
     */
    private void addRemoveDevice() {
        if (mDevice.getDeviceName().equalsIgnoreCase("BM67")) {
            if (Constants.BM67DeviceConfiguration != null && Constants.BM67DeviceConfiguration != null
                    && (Constants.BM67DeviceConfiguration.getId() > 0) && (Constants.BM67DeviceConfiguration.isTrusted())) {
                // Removal keeps both rows but marks the link untrusted and resets the details uuid
                // to NO_USER, so onCreate later shows no ticks.
                Constants.BM67DeviceConfiguration.setTrusted(false);
                deviceDataHelper.updateDeviceClientRelationship(Constants.BM67DeviceConfiguration);
                selectedUser = NO_USER;
                Constants.currentBM67User.setUuid(selectedUser);
                Constants.currentBM67User.setDeviceClientRelationshipId(Constants.BM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBM67User);
                // Forgets the last connected blood pressure device after removal.
                clearPreferences();
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                Constants.isGotoBloodPressure = false;
                Utilities.checkAddedBluetoothDevices();
                // Removal returns to TabbedActivity only when the screen was opened with From 0;
                // the screen finishes in every case.
                if (from == 0) {
                    startActivity(new Intent(this, TabbedActivity.class));
                }
                log.debug("BM67 : Remove");
                Log.d(TAG, "BM67 : Remove");
                finish();
            } else if (Constants.BM67DeviceConfiguration != null && Constants.BM67DeviceConfiguration != null
                    && (Constants.BM67DeviceConfiguration.getId() > 0) && (!Constants.BM67DeviceConfiguration.isTrusted())) {
                // Re-adding reuses the existing rows: the link is trusted again and the cached
                // details receive the current selection before both are written.
                if (selectedUser != NO_USER) {
                    Constants.BM67DeviceConfiguration.setTrusted(true);
                    Constants.currentBM67User.setUuid(selectedUser);
                    Constants.currentBM67User.setDeviceClientRelationshipId(Constants.BM67DeviceConfiguration.getId());
                    deviceDataHelper.updateDeviceClientRelationship(Constants.BM67DeviceConfiguration);
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentBM67User);
                    Constants.isGotoBloodPressure = true;
                    log.debug("BM76 : Added : SelectedUser : " + selectedUser);
                    Log.d(TAG, "BM76 : Added : SelectedUser : " + selectedUser);
                    Constants.isBluetoothDevicesAdded = true;
                    navigateToBloodPressure();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblValidationSettings.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                // For a new link, a trusted relationship is inserted and then read back, and the
                // returned row's id is used for a new details row carrying the account's height,
                // birth date, gender and the chosen selection.
                if (selectedUser != NO_USER) {
                    DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
                    deviceClientRelationship.setDeviceId(mDevice.getDeviceId());
                    deviceClientRelationship.setDeviceName(mDevice.getDeviceName());
                    deviceClientRelationship.setTrusted(true);
                    deviceClientRelationship.setUserId(Constants.USER_ID);
                    deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
                    DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
                    // If the read-back finds nothing, no details row is written and the screen
                    // stays open without a message.
                    if (relationship != null) {
                        Constants.BM67DeviceConfiguration = relationship;
                        DeviceClientDetails nwUser = new DeviceClientDetails();
                        nwUser.setHeight(Constants.HeightCM);
                        nwUser.setDob(Constants.DOB);
                        nwUser.setGender(Constants.Gender);
                        nwUser.setDeviceClientRelationshipId(Constants.BM67DeviceConfiguration.getId());
                        nwUser.setOfflineUser(false);
                        nwUser.setUuid(selectedUser);
                        deviceDataHelper.insertIntoDeviceClientDetails(nwUser);
                        // The cache is reloaded from the stored row rather than taken from nwUser,
                        // so it holds the row as stored, including the id that saveSettings
                        // requires to be positive.
                        Constants.currentBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(nwUser.getDeviceClientRelationshipId());
                        Constants.isGotoBloodPressure = true;
                        log.debug("BM67 : Added : SelectedUser : " + selectedUser);
                        Log.d(TAG, "BM67 : Added : SelectedUser : " + selectedUser);
                        Constants.isBluetoothDevicesAdded = true;
                        navigateToBloodPressure();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblValidationSettings.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
            // Same three cases as the BM67 branch, applied to the BM76 cached fields.
            if (Constants.BM76DeviceConfiguration != null && Constants.BM76DeviceConfiguration != null
                    && (Constants.BM76DeviceConfiguration.getId() > 0) && (Constants.BM76DeviceConfiguration.isTrusted())) {
                Constants.BM76DeviceConfiguration.setTrusted(false);
                deviceDataHelper.updateDeviceClientRelationship(Constants.BM76DeviceConfiguration);
                selectedUser = NO_USER;
                Constants.currentBM76User.setUuid(selectedUser);
                Constants.currentBM76User.setDeviceClientRelationshipId(Constants.BM76DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBM76User);
                clearPreferences();
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                Constants.isGotoBloodPressure = false;
                Utilities.checkAddedBluetoothDevices();
                if (from == 0) {
                    startActivity(new Intent(this, TabbedActivity.class));
                }
                log.debug("BM76 : Remove");
                Log.d(TAG, "BM76 : Remove");
                finish();
            } else if (Constants.BM76DeviceConfiguration != null && Constants.BM76DeviceConfiguration != null
                    && (Constants.BM76DeviceConfiguration.getId() > 0) && (!Constants.BM76DeviceConfiguration.isTrusted())) {
                if (selectedUser != NO_USER) {
                    Constants.BM76DeviceConfiguration.setTrusted(true);
                    Constants.currentBM76User.setUuid(selectedUser);
                    Constants.currentBM76User.setDeviceClientRelationshipId(Constants.BM76DeviceConfiguration.getId());
                    deviceDataHelper.updateDeviceClientRelationship(Constants.BM76DeviceConfiguration);
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentBM76User);
                    Constants.isGotoBloodPressure = true;
                    log.debug("BM76 : Added : SelectedUser : " + selectedUser);
                    Log.d(TAG, "BM76 : Added : SelectedUser : " + selectedUser);
                    Constants.isBluetoothDevicesAdded = true;
                    navigateToBloodPressure();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblValidationSettings.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                if (selectedUser != NO_USER) {
                    DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
                    deviceClientRelationship.setDeviceId(mDevice.getDeviceId());
                    deviceClientRelationship.setDeviceName(mDevice.getDeviceName());
                    deviceClientRelationship.setTrusted(true);
                    deviceClientRelationship.setUserId(Constants.USER_ID);
                    deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
                    DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
                    if (relationship != null) {
                        Constants.BM76DeviceConfiguration = relationship;
                        DeviceClientDetails nwUser = new DeviceClientDetails();
                        nwUser.setHeight(Constants.HeightCM);
                        nwUser.setDob(Constants.DOB);
                        nwUser.setGender(Constants.Gender);
                        nwUser.setDeviceClientRelationshipId(Constants.BM76DeviceConfiguration.getId());
                        nwUser.setOfflineUser(false);
                        nwUser.setUuid(selectedUser);
                        deviceDataHelper.insertIntoDeviceClientDetails(nwUser);
                        Constants.currentBM76User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(nwUser.getDeviceClientRelationshipId());
                        Constants.isGotoBloodPressure = true;
                        log.debug("BM76 : Added : SelectedUser : " + selectedUser);
                        Log.d(TAG, "BM76 : Added : SelectedUser : " + selectedUser);
                        Constants.isBluetoothDevicesAdded = true;
                        navigateToBloodPressure();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblValidationSettings.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the device info screen and finishes. With From 0 it sets isGotoBloodPressure and
     * opens TabbedActivity; with From 1 it only sets the flag; any other value just finishes.
     */
    private void navigateToBloodPressure() {
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        if (from == 0) {
            Constants.isGotoBloodPressure = true;
            startActivity(new Intent(this, TabbedActivity.class));
        } else if (from == 1) {
            Constants.isGotoBloodPressure = true;
        }
        finish();
    }

    /**
     * Builds the single section title and the six rows that the rest of the screen addresses by
     * index: slots 1 to 4 at indexes 0 to 3 with ids 1 to 4, the memory header text at index 4,
     * and the add device row at index 5. The ids are the digits that getSelectedUser appends and
     * onCreate decodes, so they must stay single digits.
     */
    private void prepereSectionList() {
        sectionList = new ArrayList<>();
        sectionList.add(getResources().getString(R.string.title_Settings));

        userData = new ArrayList<>();

        DeviceUser deviceUser = new DeviceUser();
        deviceUser.setName(getString(R.string.BM85UserSelection_User1));
        deviceUser.setChecked(false);
        deviceUser.setId(1);
        userData.add(deviceUser);

        deviceUser = new DeviceUser();
        deviceUser.setName(getString(R.string.BM85UserSelection_User2));
        deviceUser.setChecked(false);
        deviceUser.setId(2);
        userData.add(deviceUser);

        deviceUser = new DeviceUser();
        deviceUser.setName(getString(R.string.BM85UserSelection_User3));
        deviceUser.setChecked(false);
        deviceUser.setId(3);
        userData.add(deviceUser);

        deviceUser = new DeviceUser();
        deviceUser.setName(getString(R.string.BM85UserSelection_User4));
        deviceUser.setChecked(false);
        deviceUser.setId(4);
        userData.add(deviceUser);

        deviceUser = new DeviceUser();
        // For a name other than BM67 or BM76 this row keeps a null name; MyUserAdapter sets the
        // memory header text at index 4 itself.
        if (mDevice.getDeviceName().equalsIgnoreCase("BM67")) {
            deviceUser.setName(getResources().getString(R.string.BM67_UserSelection_MemorySectionHeader));
        } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
            deviceUser.setName(getResources().getString(R.string.BM76_UserSelection_MemorySectionHeader));
        }
        userData.add(deviceUser);

        // Starts with the add label; onCreate renames it to remove when the stored link is
        // trusted.
        deviceUser = new DeviceUser();
        deviceUser.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
        userData.add(deviceUser);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only sets the text; saveSettings and addRemoveDevice make the label visible when the
        // selection is empty.
        lblValidationSettings.setText(R.string.BM85Validation_SelectUser);
    }

    @Override
    public void finish() {
        super.finish();
        // Every way this screen closes, including removal, navigation and missing extras, sets
        // IS_NEW_TASK.
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Writing null for a key removes it from the shared preferences, and commit writes before
     * returning; both keys are removed together.
     */
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LastConnectedDeviceNameBP", null);
            editor.putString("LastConnectedDeviceMacBP", null);
            editor.commit();
        }
    }

    /**
     * Builds the digit encoding: starts from "10" and appends the id of each ticked slot in list
     * order, reading only the first getCount() - 2 items (6 - 2 = 4) so the memory and add/remove
     * rows are skipped. Slots 2 and 3 give "1023", parsed to 1023; with none ticked it returns 10,
     * which the click handler never stores because it uses NO_USER for that case.
     */
    private long getSelectedUser() {
        long id = 10;
        DeviceUser data = null;
        String id1 = "10";
        if (userDataAdapter != null) {
            for (int i = 0; i < userDataAdapter.getCount() - 2; i++) {
                data = userDataAdapter.getItem(i);
                if (data.isChecked()) {
                    id1 = id1 + data.getId();
                }
            }
        }
        id = Long.parseLong(id1);
        return id;
    }

    @Override
    public void onBackPressed() {
        // For BM76, a back press also reopens BM76PairingActivity with the same device and From
        // extras; for BM67 only the default back handling runs.
        super.onBackPressed();
        if (mDevice != null) {
            if ("BM76".equalsIgnoreCase(mDevice.getDeviceName())) {
                Intent intent = new Intent(BM67DeviceSettingsScreen.this, BM76PairingActivity.class);
                intent.putExtra("device", mDevice);
                intent.putExtra("From", from);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Row adapter over userData that inflates a new view for every row and picks the layout by
     * index: index 4 is the memory header for this device name, index 5 is a plain text row for
     * add or remove, and indexes 0 to 3 are checkbox rows that mirror each DeviceUser's ticked
     * state.
     */
    private class MyUserAdapter extends ArrayAdapter<DeviceUser> {
        private List<DeviceUser> data = null;
        private LayoutInflater inflater = null;

        public MyUserAdapter(Context context, int resourceId, List<DeviceUser> data) {
            super(context, resourceId, data);
            this.data = data;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Overload that receives the section number from SeparatedListAdapter; the index rules
         * apply only to section 0, the only section this screen adds.
         */
        public View getView(int sectionNumber, int position, View convertView, ViewGroup parent) {
            View view;
            final DeviceUser deviceUser = data.get(position);

            if (sectionNumber == 0 && position == 4) {
                view = inflater.inflate(R.layout.bf800_user_memory_list_item, null);
                TextView txtItemTextNew = (TextView) view.findViewById(R.id.txtItemTextNew);
                if (mDevice.getDeviceName().equalsIgnoreCase("BM67")) {
                    txtItemTextNew.setText(getResources().getString(R.string.BM67_UserSelection_MemorySectionHeader));
                } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
                    txtItemTextNew.setText(getResources().getString(R.string.BM76_UserSelection_MemorySectionHeader));
                }
            } else if (sectionNumber == 0 && position == 5) {
                view = inflater.inflate(R.layout.list_item_new, null);
                TextView txtItemTextNew = (TextView) view.findViewById(R.id.txtItemTextNew);
                txtItemTextNew.setText(deviceUser.getName());
            } else {
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);

                final TextView lblLanguageName = (TextView) view.findViewById(R.id.lblLanguageName);
                CheckBox chkLanguage = (CheckBox) view.findViewById(R.id.chkLanguage);
                lblLanguageName.setText(deviceUser.getName());
                // The checkbox only displays state; ticking happens in the list's item click
                // handler, which flips the DeviceUser and notifies both adapters.
                chkLanguage.setChecked(deviceUser.isChecked());
            }
            return view;
        }
    }

    /**
     * Flattens titled sections into one list in which each section takes one header row plus its
     * adapter's rows, in the insertion order kept by the LinkedHashMap. With one section of six
     * rows the count is 7: position 0 is the header and positions 1 to 6 map to rows 0 to 5.
     */
    private class SeparatedListAdapter extends BaseAdapter {
        public final Map<String, MyUserAdapter> sections = new LinkedHashMap<String, MyUserAdapter>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<String>(context, R.layout.list_header);
        }

        /**
         * Titles are map keys, so a repeated title replaces the earlier adapter while headers
         * gains a second entry.
         */
        public void addSection(String section, MyUserAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Returns an empty list for a header row, a list of section number then DeviceUser for a
         * data row, and null past the end; e.g. position 3 gives section 0 and row 2.
         */
        public List<Object> getItem(int position) {
            List<Object> itemData = new ArrayList<>();
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return itemData;
                }
                if (position < size) {
                    itemData.add(Integer.valueOf(sectionnum));
                    itemData.add(adapter.getItem(position - 1));
                    return itemData;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        public int getCount() {
            int total = 0;
            for (MyUserAdapter adapter : sections.values()) {
                total += adapter.getCount() + 1;
            }
            return total;
        }

        /**
         * One view type for headers plus each section's own count; with one ArrayAdapter-based
         * section this is 1 + 1 = 2.
         */
        @Override
        public int getViewTypeCount() {
            int total = 1;
            for (MyUserAdapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        /**
         * Headers are type 0; a data row's type is 1 plus the type counts of earlier sections plus
         * its own adapter's type, so types from different sections cannot collide. Past the end it
         * returns -1.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 1;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return TYPE_SECTION_HEADER;
                if (position < size)
                    return type + adapter.getItemViewType(position - 1);
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        /**
         * Header rows are disabled, so they cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        /**
         * Walks the sections the same way as getItem; header rows come from the headers adapter by
         * section number, and data rows come from MyUserAdapter's section-aware getView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return headers.getView(sectionnum, convertView, parent);
                }
                if (position < size) {
                    return adapter.getView(sectionnum, position - 1, convertView, parent);
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        /**
         * The flat list position serves as the row id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Background task that performs the database work for one tap; the operation is copied from
     * operationFrom at construction, so a later change to the field does not affect a task already
     * created.
     */
    private class DatabaseTask extends AsyncTask<Void, Void, Void> {
        private final String operation = operationFrom;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any other operation value does nothing. Exceptions from either method are logged
                // and not rethrown, and the task has no result or onPostExecute.
                if (operation.equals(ADD_REMOVE)) {
                    addRemoveDevice();
                } else if (operation.equals(SAVE)) {
                    saveSettings();
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.debug(TAG, "DatabaseTask -->", e);
            }
            return null;
        }
    }

    /**
     * One list row: a display name, a slot id (1 to 4 for user rows, 0 for the other two) and a
     * ticked flag that the click handler toggles.
     */
    private class DeviceUser {
        private String name = null;
        private int id = 0;
        private boolean isChecked = false;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }
}
