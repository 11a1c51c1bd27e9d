/*
 * Lets the user choose which of four device users a paired device (named SBM67 or BM76) is set to,
 * and adds, saves or removes that device's link to the signed-in user. onCreate builds a
 * one-section list (a header, four user checkboxes, a memory row and an add/remove row). It
 * restores the stored choice from the device-client relationship into shared Constants fields and
 * decides whether the save button shows. Row taps update selectedUser. The add/remove row and the
 * toolbar save button set operationFrom and start DatabaseTask, which runs addRemoveDevice or
 * saveSettings off the UI thread and writes through DeviceDataHelper. Both end by finishing the
 * screen, and sometimes open TabbedActivity.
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
import com.cydezo.healthcoach.pojo.DeviceUser;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds screen state shared by the click handlers, the background task and the adapters;
 * selectedUser, from and operationFrom are read by DatabaseTask work running off the UI thread.
 */
public class SBM67DeviceSettingsScreen extends BaseActivity {
    /**
     * Values for operationFrom; DatabaseTask compares against them to decide whether to run
     * addRemoveDevice or saveSettings.
     */
    private static final String ADD_REMOVE = "ADD_REMOVE";
    private static final String SAVE = "SAVE";
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Encoded user choice: NO_USER (0), ALL_USER (99), or the digits 10 followed by each checked
     * user id, for example 1013 for users 1 and 3. It is stored as the device user's uuid.
     */
    private long selectedUser = 0;

    private static final int NO_USER = 0;
    public static final int ALL_USER = 99;
    /**
     * Caller context from the From extra; navigateToBloodPressure and addRemoveDevice open
     * TabbedActivity only when it is 0, and onBackPressed passes it back to the pairing screen.
     */
    private int from = 0;

    private String TAG = "SBM67DeviceSettingsScreen";

    private String operationFrom ="";

    /**
     * Set when an add/remove task starts and cleared in DatabaseTask.onPostExecute on the UI
     * thread, so repeated taps on the add/remove row start at most one task at a time.
     */
    private boolean addRemoveRunning = false;


    private TextView lblValidationSettings = null;
    private Device mDevice = null;
    private List<String> sectionList = null;
    private ArrayList<DeviceUser> userData = null;
    private MyUserAdapter userDataAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;
    private ListView lstUsersList = null;
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * Decides whether displayToolbar shows the save button; it becomes true only when a stored
     * relationship for this device is trusted.
     */
    private boolean buttonVisible = false;
    private SharedPreferences sharedPreferences = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sbm67_user_selection_listview);

        // clearPreferences edits this file when a device is removed.
        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no device to show, so the screen closes at once.
        if (bundle != null) {
            from = bundle.getInt("From");
            mDevice = (Device) bundle.getSerializable("device");

            deviceDataHelper = new DeviceDataHelper(this);

            lstUsersList = (ListView) findViewById(R.id.lstUsersList);


            lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions 1..4 are the user check rows (0 is the section header)
                    if (position > 0 && position < 5) {
                        // List position p maps to adapter row p - 1 because of the header row.
                        DeviceUser obj = userDataAdapter.getItem(position - 1);

                        obj.setChecked(!(obj.isChecked()));

                        // All four checked collapses to ALL_USER instead of the encoded form
                        // 101234; any other non-empty choice is encoded by getSelectedUser.
                        if (userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()
                                && userDataAdapter.getItem(2).isChecked() && userDataAdapter.getItem(3).isChecked()) {
                            selectedUser = ALL_USER;
                        } else if (userDataAdapter.getItem(0).isChecked() || userDataAdapter.getItem(1).isChecked()
                                || userDataAdapter.getItem(2).isChecked() || userDataAdapter.getItem(3).isChecked()) {
                            selectedUser = getSelectedUser();
                        } else {
                            selectedUser = NO_USER;
                        }

                        // Both adapters are notified so the checkbox rows redraw from the toggled
                        // model.
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else if (position == 6) {
                        // Ignores taps while an earlier add/remove task has not yet reached
                        // onPostExecute.
                        if (addRemoveRunning) {
                            return;
                        }
                        addRemoveRunning = true;
                        operationFrom = ADD_REMOVE;
                        try {
                            // The database work runs on the thread pool, so addRemoveDevice and
                            // saveSettings run off the UI thread. operationFrom must be set before
                            // starting, because the task copies it when created to pick the
                            // operation.
                            new DatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            // Clears the guard if the task could not be started, since
                            // onPostExecute will then never run to clear it.
                            addRemoveRunning = false;
                            log.error("DatabaseTask --> ", e);
                        }
                    }
                }
            });


            lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);

            // Must run before the adapters are built, because it creates userData and sectionList.
            prepereSectionList();


            userDataAdapter = new MyUserAdapter(this, R.layout.list_item_new_checkbox, userData);
            separatedListAdapter = new SeparatedListAdapter(this);

            // One section title exists, so the list holds one header plus the six rows of
            // userData, seven positions in all.
            for (String section : sectionList) {
                separatedListAdapter.addSection(section, userDataAdapter);
            }

            lstUsersList.setAdapter(separatedListAdapter);
            // Looks up this device's stored link to the signed-in user; null means the device was
            // never added.
            DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
            if (deviceClientRelationship != null) {


                if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
                    // Puts the configuration and current device user into Constants, where
                    // saveSettings and addRemoveDevice later read and update them.
                    Constants.SBM67DeviceConfiguration = deviceClientRelationship;
                    Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                    selectedUser = Constants.currentSBM67User.getUuid();
                    log.debug(TAG + " Selected User : " + selectedUser);
                    // A trusted relationship means the device is added: the save button is shown
                    // and row 5 is relabelled Remove Device, so the same row then removes it.
                    if (Constants.SBM67DeviceConfiguration.isTrusted()) {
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
                            // Stored value is "10" followed by the checked user ids
                            String selectedUsersStr = String.valueOf(selectedUser);
                            // Skips the 10 prefix and checks row id - 1 for each following digit;
                            // for example 1024 checks adapter rows 1 and 3 (users 2 and 4). A uuid
                            // of 0 gives the one-character string 0, so no row is checked.
                            for (int index = 2; index < selectedUsersStr.length(); index++) {
                                String userId = selectedUsersStr.substring(index, (index + 1));
                                userDataAdapter.getItem(Integer.parseInt(userId) - 1).setChecked(true);
                            }
                            userDataAdapter.notifyDataSetChanged();
                            separatedListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        buttonVisible = false;
                        invalidateOptionsMenu();
                    }
                }
                else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
                    // Same restore as for SBM67, but kept in the BM76 fields of Constants.
                    Constants.BM76DeviceConfiguration = deviceClientRelationship;
                    Constants.currentBM76User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM76DeviceConfiguration.getId());
                    selectedUser = Constants.currentBM76User.getUuid();
                    log.debug(TAG + " Selected User : " + selectedUser);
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
                            String selectedUsersStr = String.valueOf(selectedUser);
                            for (int index = 2; index < selectedUsersStr.length(); index++) {
                                String userId = selectedUsersStr.substring(index, (index + 1));
                                userDataAdapter.getItem(Integer.parseInt(userId) - 1).setChecked(true);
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
                // No stored relationship, so any shared configuration left from before is cleared
                // for this device name; addRemoveDevice then takes its create branch.
                if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
                    Constants.SBM67DeviceConfiguration = null;
                } else if (mDevice.getDeviceName().equalsIgnoreCase("BM76")) {
                    Constants.BM76DeviceConfiguration = null;
                }
                buttonVisible = false;
                invalidateOptionsMenu();
            }

            // Runs after buttonVisible is final, because the save button's visibility is read only
            // here.
            displayToolbar();
        } else {
            finish();
        }
    }


    /**
     * Sets up the toolbar with an empty title, a hidden info icon and a save button shown only
     * when buttonVisible is true.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSaveButton = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSaveButton.setVisibility(buttonVisible?View.VISIBLE:View.GONE);
        tvSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the add/remove row, save has no running guard, so each tap starts a new
                // task.
                operationFrom = SAVE;

                try {
                    new DatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    log.error(TAG + "DatabaseTask -->", e);
                }
            }
        });


    }




    /**
     * Runs on a DatabaseTask worker thread. Only the SBM67 name has a branch here, so for any
     * other device name saving does nothing.
     */
    private void saveSettings() {
        if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
            // Needs a stored device user (id above 0) and at least one selected user; the
            // relationship is then marked trusted and the device user's uuid gets the current
            // selectedUser encoding.
            if (Constants.currentSBM67User.getId() > NO_USER && selectedUser != NO_USER) //user editing
            {
                Constants.SBM67DeviceConfiguration.setTrusted(true);
                deviceDataHelper.updateDeviceClientRelationship(Constants.SBM67DeviceConfiguration);
                Constants.currentSBM67User.setUuid(selectedUser);
                Constants.currentSBM67User.setDeviceClientRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);
                log.debug("SBM67 : Update Settings : SelectedUser : " + selectedUser);
                Log.d(TAG,"SBM67 : Update Settings : SelectedUser : "+ selectedUser);
                Constants.isGotoBloodPressure = true;
                navigateToBloodPressure();
            } else {
                // The label is a view, so it is shown on the UI thread; the screen stays open with
                // the validation text set in onResume.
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
     * Runs on a DatabaseTask worker thread and acts only for the SBM67 name. It picks one of three
     * cases from the shared configuration: trusted means remove, present but untrusted means
     * re-add with the selected users, and absent means create a new relationship and device user.
     */
    private void addRemoveDevice()
    {

        if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
            if (Constants.SBM67DeviceConfiguration != null && Constants.SBM67DeviceConfiguration != null && Constants.SBM67DeviceConfiguration.getId() > NO_USER
                    && Constants.SBM67DeviceConfiguration.isTrusted()) {
                // Removing keeps the relationship row but marks it untrusted and resets the device
                // user's uuid to NO_USER, so a later add goes through the untrusted branch.
                Constants.SBM67DeviceConfiguration.setTrusted(false);
                deviceDataHelper.updateDeviceClientRelationship(Constants.SBM67DeviceConfiguration);
                selectedUser = NO_USER;
                Constants.currentSBM67User.setUuid(selectedUser);
                Constants.currentSBM67User.setDeviceClientRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);

                // Drops the two last-connected device entries and closes the device info screen,
                // then returns to TabbedActivity only when the screen was opened from context 0.
                clearPreferences();
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                Constants.isGotoBloodPressure = false;
                Utilities.checkAddedBluetoothDevices();
                if (from == 0)
                    startActivity(new Intent(this, TabbedActivity.class));
                log.debug("SBM67 : Remove");
                Log.d(TAG,"SBM67 : Remove");
                finish();
            } else if (Constants.SBM67DeviceConfiguration != null && Constants.SBM67DeviceConfiguration != null && Constants.SBM67DeviceConfiguration.getId() > NO_USER
                    && Constants.SBM67DeviceConfiguration.isTrusted() == false) {
                // Re-adding requires a selection; with none, the validation label is shown and
                // nothing is written.
                if (selectedUser != NO_USER) {
                    //Device available in Device and Client Relationship, but not trusted.
                    Constants.SBM67DeviceConfiguration.setTrusted(true);
                    Constants.currentSBM67User.setUuid(selectedUser);
                    Constants.currentSBM67User.setDeviceClientRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                    deviceDataHelper.updateDeviceClientRelationship(Constants.SBM67DeviceConfiguration);
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM67User);
                    Constants.isGotoBloodPressure = true;
                    log.debug("SBM67 : Added : SelectedUser : " + selectedUser);
                    Log.d(TAG,"SBM67 : Added : SelectedUser : "+ selectedUser);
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
                    //Device not available in Device and Client Relationship, so need to create Device Configuration and User.
                    DeviceClientRelationship deviceConfig = new DeviceClientRelationship();
                    deviceConfig.setDeviceId(mDevice.getDeviceId());
                    deviceConfig.setDeviceName(mDevice.getDeviceName());
                    deviceConfig.setTrusted(true);
                    deviceConfig.setUserId(Constants.USER_ID);
                    // The inserted row is read back to get its stored id, which the new device
                    // user links to.
                    deviceDataHelper.insertIntoDeviceClientRelationship(deviceConfig);
                    DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
                    // If the read-back returns null, nothing more happens: no device user is
                    // written, there is no navigation and no label.
                    if (deviceClientRelationship != null) {

                        Constants.SBM67DeviceConfiguration = deviceClientRelationship;


                        DeviceClientDetails newSBM67User = new DeviceClientDetails();
                        // The new device user's height, date of birth and gender are copied from
                        // the values held in Constants.
                        newSBM67User.setHeight(Constants.HeightCM);
                        newSBM67User.setDob(Constants.DOB);
                        newSBM67User.setGender(Constants.Gender);
                        newSBM67User.setDeviceClientRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                        newSBM67User.setOfflineUser(false);
                        newSBM67User.setUuid(selectedUser);
                        deviceDataHelper.insertIntoDeviceClientDetails(newSBM67User);
                        // Read back so currentSBM67User holds the stored row, including the id
                        // that saveSettings checks is above 0.
                        Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(newSBM67User.getDeviceClientRelationshipId());
                        Constants.isGotoBloodPressure = true;
                        log.debug("SBM67 : Added : SelectedUser : " + selectedUser);
                        Log.d(TAG,"SBM67 : Added : SelectedUser : "+ selectedUser);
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
     * Closes the device info screen and this one; from 0 also opens TabbedActivity, from 1 only
     * sets the flag, and any other value just finishes.
     */
    private void navigateToBloodPressure() {
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        switch (from) {
            case 0:
                Constants.isGotoBloodPressure = true;
                startActivity(new Intent(this, TabbedActivity.class));
                break;
            case 1:
                Constants.isGotoBloodPressure = true;
                break;
            default:
                break;
        }
        finish();

    }


    /**
     * Row order is fixed and other code depends on it: rows 0-3 are users with ids 1-4, row 4 is
     * the memory row and row 5 the add/remove row. The click handler, MyUserAdapter.getView,
     * getSelectedUser and onCreate all use these indexes.
     */
    private void prepereSectionList() {
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.title_Settings));

        userData = new ArrayList<DeviceUser>();

        DeviceUser userOne = new DeviceUser();
        userOne.setName(getString(R.string.BM85UserSelection_User1));
        userOne.setChecked(false);
        userOne.setId(1);
        userData.add(userOne);

        DeviceUser userTwo = new DeviceUser();
        userTwo.setName(getString(R.string.BM85UserSelection_User2));
        userTwo.setChecked(false);
        userTwo.setId(2);
        userData.add(userTwo);

        DeviceUser userThree = new DeviceUser();
        userThree.setName(getString(R.string.BM85UserSelection_User3));
        userThree.setChecked(false);
        userThree.setId(3);
        userData.add(userThree);

        DeviceUser userFour = new DeviceUser();
        userFour.setName(getString(R.string.BM85UserSelection_User4));
        userFour.setChecked(false);
        userFour.setId(4);
        userData.add(userFour);

        DeviceUser memoryType = new DeviceUser();
        // The memory row gets a name only for SBM67; MyUserAdapter sets its displayed text the
        // same way.
        if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
            memoryType.setName(getResources().getString(R.string.SBM67_UserSelection_MemorySectionHeader));
        }
        userData.add(memoryType);

        DeviceUser addDevice = new DeviceUser();
        addDevice.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
        userData.add(addDevice);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Sets the validation message each time the screen resumes; the label becomes visible only
        // when a save or add finds no selected user.
        lblValidationSettings.setText(R.string.BM85Validation_SelectUser);

    }


    @Override
    public void finish() {
        super.finish();
        // Every way of closing this screen, including navigation and the back key, passes here and
        // sets this shared flag.
        Constants.IS_NEW_TASK = true;
    }

    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Under the SharedPreferences contract a null value removes the key; commit writes
            // synchronously on the calling worker thread.
            editor.putString("LastConnectedDeviceNameBP", null);
            editor.putString("LastConnectedDeviceMacBP", null);
            editor.commit();

        }

    }

    /**
     * Runs one database operation, chosen when the task is created; any exception is logged and
     * the screen is left as it was.
     */
    private class DatabaseTask extends AsyncTask<Void, Void, Void> {
        private final String operation = operationFrom;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(operation.equals(ADD_REMOVE))
                {
                    addRemoveDevice();
                }
                else if(operation.equals(SAVE))
                {
                    saveSettings();
                }
            } catch (Exception e) {
                log.error(TAG + " DatabaseTask --> ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, so the add/remove guard is
            // released once each add/remove task ends; save tasks leave it untouched.
            if (operation.equals(ADD_REMOVE)) {
                addRemoveRunning = false;
            }
        }

    }


    /**
     * Flattens titled sections into one list: each section takes one header row followed by its
     * adapter's rows. Here one section is added, giving the header at position 0 and rows at
     * positions 1-6.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * LinkedHashMap keeps sections in insertion order, which the position walks rely on;
         * adding a title twice replaces its adapter but adds a second header.
         */
        public final Map<String, MyUserAdapter> sections = new LinkedHashMap<String, MyUserAdapter>();
        /**
         * Holds the section titles; as a plain ArrayAdapter it renders list_header with each title
         * as its text.
         */
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<String>(context, R.layout.list_header);
        }

        public void addSection(String section, MyUserAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        @Override
        public List<Object> getItem(int position) {
            // Returns an empty list for a header, a list of section index and item for a row, and
            // null for a position past the end.
            List<Object> sidamAdapt = new ArrayList<>();
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                // Each section spans its header plus its rows; the position is reduced by that
                // span until it falls inside one section.
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return sidamAdapt;
                }
                if (position < size) {
                    sidamAdapt.add(sectionnum);
                    sidamAdapt.add(adapter.getItem(position - 1));
                    return sidamAdapt;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public int getCount() {
            int total = 0;
            for (MyUserAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // One type for headers plus each section's own types; with one ArrayAdapter section
            // this gives 2.
            int total = 1;
            for (MyUserAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Item types start at 1 so they never equal TYPE_SECTION_HEADER; here user rows get 1
            // + 0 = 1, and -1 means the position is out of range.
            int sectionnum = 1;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return TYPE_SECTION_HEADER;
                }
                if (position < size) {
                    return sectionnum + adapter.getItemViewType(position - 1);
                }
                position -= size;
                sectionnum += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers return false, so the ListView sends no click for position 0.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView;
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0) {
                    return headers.getView(sectionnum, convertView, parent);
                }
                if (position < size) {
                    // Calls MyUserAdapter's own four-argument getView, passing the section index
                    // and the row inside the section.
                    myView = adapter.getView(sectionnum, position - 1, convertView, parent);
                    return myView;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the flat position as the id, which is the id passed to onItemClick.
            return position;
        }
    }

    /**
     * Builds rows from userData; each call inflates a new row and does not reuse convertView.
     */
    private class MyUserAdapter extends ArrayAdapter<DeviceUser> {
        private List<DeviceUser> data;
        private LayoutInflater inflater;

        public MyUserAdapter(Context context, int resource, List<DeviceUser> data) {
            super(context, resource, data);
            this.data = data;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row 4 of section 0 shows the memory layout, row 5 shows the plain add/remove label, and
         * every other row shows a checkbox that mirrors the item's checked flag.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {
            DeviceUser item = data.get(position);
            View view;
            if (section == 0 && position == 4) {
                view = inflater.inflate(R.layout.bf800_user_memory_list_item, null);

                final TextView txtItemText = (TextView) view.findViewById(R.id.txtItemTextNew);
                if (mDevice.getDeviceName().equalsIgnoreCase("SBM67")) {
                    txtItemText.setText(getResources().getString(R.string.SBM67_UserSelection_MemorySectionHeader));
                }

            } else if (section == 0 && position == 5) {
                view = inflater.inflate(R.layout.list_item_new, null);

                final TextView txtItemText = (TextView) view.findViewById(R.id.txtItemTextNew);
                txtItemText.setText(item.getName());
            } else {
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);
                final TextView lblLanguageName = (TextView) view.findViewById(R.id.lblLanguageName);
                CheckBox chkLanguage = (CheckBox) view.findViewById(R.id.chkLanguage);

                lblLanguageName.setText(item.getName());

                // The checkbox only reflects the model; taps go to the list click listener, which
                // toggles the model and redraws the row.
                chkLanguage.setChecked(item.isChecked());
            }
            return view;
        }
    }


    /**
     * Builds the encoded choice: 10 followed by the id of each checked user, in row order. With
     * users 2 and 4 checked the string is 1024 and 1024 is returned; with none checked it is 10.
     */
    private long getSelectedUser() {
        String selectedUsers = "10";
        if (userDataAdapter != null) {
            // Count minus 2 leaves out the memory and add/remove rows, so only the four user rows
            // are read.
            for (int index = 0; index < userDataAdapter.getCount() - 2; index++) {
                DeviceUser obj = userDataAdapter.getItem(index);
                if (obj.isChecked()) {
                    selectedUsers = selectedUsers + obj.getId();
                }
            }
        }
        return (Long.parseLong(selectedUsers));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling closes this screen, the pairing screen is opened with
        // the same device and From extras.
        Intent intent = new Intent(this, SBM67PairingDeviceScreen.class);
        intent.putExtra("device", mDevice);
        intent.putExtra("From", from);
        startActivity(intent);
        finish();
    }
}
