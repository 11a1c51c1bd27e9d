/*
 * Lets the user tick one or both of two device users, stores that choice as a numeric uuid, and
 * adds, trusts again, updates or removes the stored relationship between the current user id and
 * the device. onCreate builds a one-section list through SeparatedListAdapter over MyUserAdapter:
 * a header, User 1, User 2, a memory header row and an Add/Remove row. It then restores the
 * earlier choice from the database into the shared Constants fields. Checkbox taps keep
 * selectedUser in step. The Save toolbar text and the Add/Remove row each start a DatabaseTask,
 * which runs saveSettings or addRemoveDevice off the UI thread. Both methods read the Constants
 * objects that onCreate loaded, and both leave through navigateToBloodPressure or finish.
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

/**
 * This class is for updating the settings for the user who are using the
 * Blood pressure BM 81
 **/

public class BM81DeviceSettingsScreen extends BaseActivity {

    /**
     * Stored as the uuid when both users are ticked; onCreate checks for it before decoding a uuid
     * digit by digit.
     */
    private static final int ALL_USER = 99;
    /**
     * Uuid meaning no ticked user; saving and adding both refuse it and only show the validation
     * label.
     */
    private static final int NO_USER = 0;
    private static final String SAVE = "SAVE";
    private static final String ADD_REMOVE = "ADD_REMOVE";
    /**
     * Current selection as a uuid: NO_USER, ALL_USER, or the number built by getSelectedUser (101
     * for User 1 alone, 102 for User 2 alone).
     */
    private long selectedUser = 0;
    /**
     * Copied from the "From" extra and handed back to the pairing screen; 0 makes navigation open
     * TabbedActivity, 1 only sets the blood pressure flag.
     */
    private int from = 0;
    private final Logger log = LoggerFactory.getLogger("api_log");
    private String TAG = "BM81DeviceSettingsScreen";
    /**
     * Set on the UI thread just before a DatabaseTask starts; the task copies it when created to
     * choose between saveSettings and addRemoveDevice.
     */
    private String operationFrom = "";
    /**
     * Stops a tap on the Add/Remove row from starting a second DatabaseTask before onPostExecute
     * of the first clears it.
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
     * Read by displayToolbar to show or hide Save; set true only when the stored relationship is
     * trusted.
     */
    private boolean buttonVisible = false;

    private SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sbm37_user_selection_listview);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);


        Bundle bundle = this.getIntent().getExtras();

        // Without extras there is no device to configure, so the screen finishes.
        if (bundle != null) {

            from = bundle.getInt("From");
            mDevice = (Device) bundle.getSerializable("device");

            deviceDataHelper = new DeviceDataHelper(this);

            lstUsersList = (ListView) findViewById(R.id.lstUsersList);
            lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

                    Log.d(TAG, "Position onClick : " + position);

                    // toggle user 1 or user 2
                    if (position == 1 || position == 2) {

                        // List position 0 is the section header, so positions 1 and 2 map to
                        // adapter items 0 and 1 (User 1 and User 2).
                        DeviceUser deviceDetailsModel = userDataAdapter.getItem(position - 1);
                        deviceDetailsModel.setChecked(!deviceDetailsModel.isChecked());

                        // Both ticked is stored as ALL_USER and none as NO_USER; only a single
                        // tick goes through getSelectedUser, which would otherwise return 1012 or
                        // 10 for these cases.
                        if (userDataAdapter.getItem(0).isChecked()
                                && userDataAdapter.getItem(1).isChecked()) {
                            selectedUser = ALL_USER;
                        } else if (!userDataAdapter.getItem(0).isChecked()
                                && !userDataAdapter.getItem(1).isChecked()) {
                            selectedUser = NO_USER;
                        } else {
                            selectedUser = getSelectedUser();
                        }

                        // Both adapters are notified because the ListView is bound to the wrapping
                        // SeparatedListAdapter, not to userDataAdapter.
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else if (position == 4) {

                        // Position 4 is the Add/Remove row; a tap while an earlier add/remove task
                        // is still running is ignored.
                        if (addRemoveRunning) {
                            return;
                        }
                        addRemoveRunning = true;
                        operationFrom = ADD_REMOVE;
                        try {
                            new DatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            // If the task could not start, onPostExecute never runs, so the guard
                            // is released here instead.
                            addRemoveRunning = false;
                            e.printStackTrace();
                        }
                    }
                }
            });

            lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);

            // Must run before the adapters are built, because it creates sectionList and userData.
            prepereSectionList();

            userDataAdapter = new MyUserAdapter(this, R.layout.list_item_new_checkbox, userData);

            separatedListAdapter = new SeparatedListAdapter(this);

            // sectionList holds one header, so the list shows that header followed by the four
            // rows of userDataAdapter, five positions in all.
            for (String header : sectionList) {
                separatedListAdapter.addSection(header, userDataAdapter);
            }

            lstUsersList.setAdapter(separatedListAdapter);

            // Looks up an existing relationship between the current user and this device so the
            // earlier choice can be restored.
            DeviceClientRelationship deviceClientRelationship = deviceDataHelper
                    .getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());

            if (deviceClientRelationship != null) {

                Constants.BM81DeviceConfiguration = deviceClientRelationship;

                Constants.currentBm81User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM81DeviceConfiguration.getId());

                // The stored uuid becomes the selection even for an untrusted relationship,
                // although the checkboxes are only restored when it is trusted.
                selectedUser = Constants.currentBm81User.getUuid();

                // A trusted relationship means the device is already added: Save is shown and row
                // 3 is relabelled to offer removal.
                if (Constants.BM81DeviceConfiguration.isTrusted()) {
                    buttonVisible = true;
                    invalidateOptionsMenu();
                    userData.get(3).name = getResources().getString(R.string.Settings_lbl_RemoveDevice);
                    userDataAdapter.notifyDataSetChanged();
                    separatedListAdapter.notifyDataSetChanged();

                    if (selectedUser == ALL_USER) {
                        userDataAdapter.getItem(0).setChecked(true);
                        userDataAdapter.getItem(1).setChecked(true);
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else {
                        // Decodes the uuid written by getSelectedUser: after skipping its first
                        // two digits, each remaining digit is a user id. For example 102 leaves
                        // digit 2, which ticks adapter item 1 (User 2); a uuid of 0 has one digit,
                        // so nothing is ticked.
                        String strUuid = String.valueOf(selectedUser);

                        for (int i = 2; i < strUuid.length(); i++) {
                            int user = Integer.parseInt(strUuid.substring(i, i + 1));
                            userDataAdapter.getItem(user - 1).setChecked(true);
                        }
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    }

                } else {
                    buttonVisible = false;
                    invalidateOptionsMenu();
                }


            } else {
                // Cleared so that addRemoveDevice takes its new-device branch instead of acting on
                // a value left from earlier.
                Constants.BM81DeviceConfiguration = null;
                buttonVisible = false;
                invalidateOptionsMenu();
            }


        } else {
            finish();
        }
        // Runs after buttonVisible has been settled above, so Save visibility matches the loaded
        // relationship; it also runs when the screen is finishing for lack of extras.
        displayToolbar();
    }
// Display new toolbar
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivInfo);
        imageView.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        if (buttonVisible)
            tvSave.setVisibility(View.VISIBLE);
        else
            tvSave.setVisibility(View.GONE);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // DatabaseTask copies operationFrom when it is constructed, so the operation must
                // be set before the task is created.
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
     * Runs on the DatabaseTask thread. It needs a loaded currentBm81User with a positive id and at
     * least one ticked user. The relationship is then marked trusted and saved before the details
     * row gets the selected uuid and that relationship id, and the screen leaves through
     * navigateToBloodPressure.
     */
    private void saveSettings() {

        if (Constants.currentBm81User.getId() > 0 && selectedUser != NO_USER) {

            Constants.BM81DeviceConfiguration.setTrusted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BM81DeviceConfiguration);

            Constants.currentBm81User.setUuid(selectedUser);
            Constants.currentBm81User.setDeviceClientRelationshipId(Constants.BM81DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentBm81User);

            log.debug("BM81 : Update Settings : SelectedUser : " + selectedUser);
            Log.d(TAG, "BM81 : Update Settings : SelectedUser : " + selectedUser);

            Constants.isGotoBloodPressure = true;
            navigateToBloodPressure();
        } else {
            // The validation label is a view, so it is shown on the UI thread rather than from the
            // background task.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblValidationSettings.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs on the DatabaseTask thread and picks one of three branches from the relationship loaded
     * in onCreate. A trusted relationship is removed, an untrusted one is trusted again with the
     * current selection, and a missing one is inserted together with new details. Both adding
     * branches require a ticked user; otherwise only the validation label is shown.
     */
    private void addRemoveDevice() {

        // If already exist then remove from settings
        if ((Constants.BM81DeviceConfiguration != null && Constants.BM81DeviceConfiguration != null
                && Constants.BM81DeviceConfiguration.getId() > 0 && Constants.BM81DeviceConfiguration.isTrusted())) {

            // Removal keeps the relationship row but marks it untrusted and resets the stored uuid
            // to NO_USER, so a later visit starts with no ticked users.
            Constants.BM81DeviceConfiguration.setTrusted(false);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BM81DeviceConfiguration);

            selectedUser = NO_USER;
            Constants.currentBm81User.setUuid(selectedUser);
            Constants.currentBm81User.setDeviceClientRelationshipId(Constants.BM81DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentBm81User);

            // Forgets the last connected blood pressure device, closes the device info screen and
            // clears the flag that would send the user to blood pressure.
            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            Constants.isGotoBloodPressure = false;
            Utilities.checkAddedBluetoothDevices();

            // A caller marked 0 is sent back to TabbedActivity; any other caller is simply
            // returned to by finish.
            if (from == 0) {
                Intent intent = new Intent(BM81DeviceSettingsScreen.this, TabbedActivity.class);
                startActivity(intent);
            }

            log.debug("BM81 : Remove");
            Log.d(TAG, "BM81 : Remove");

            finish();
            // Device is already added but not trusted
        } else if (Constants.BM81DeviceConfiguration != null && Constants.BM81DeviceConfiguration != null
                && Constants.BM81DeviceConfiguration.getId() > 0 && !Constants.BM81DeviceConfiguration.isTrusted()) {

            if (selectedUser != NO_USER) {
                Constants.BM81DeviceConfiguration.setTrusted(true);
                Constants.currentBm81User.setUuid(selectedUser);
                Constants.currentBm81User.setDeviceClientRelationshipId(Constants.BM81DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientRelationship(Constants.BM81DeviceConfiguration);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBm81User);

                Constants.isGotoBloodPressure = true;

                log.debug("BM81 : Added : SelectedUser : " + selectedUser);
                Log.d(TAG, "BM81 : Added : SelectedUser : " + selectedUser);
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
        }
        // New Device so need to add into the database
        else {
            if (selectedUser != NO_USER) {

                // The relationship is inserted first and read back by user id and device id, so
                // that the stored row's id can be linked from the new details.
                DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
                deviceClientRelationship.setDeviceId(mDevice.getDeviceId());
                deviceClientRelationship.setDeviceName(mDevice.getDeviceName());
                deviceClientRelationship.setTrusted(true);
                deviceClientRelationship.setUserId(Constants.USER_ID);
                deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);

                deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());

                // If the read-back finds nothing, no details are written, nothing is navigated to
                // and no message is shown.
                if (deviceClientRelationship != null) {

                    Constants.BM81DeviceConfiguration = deviceClientRelationship;

                    DeviceClientDetails deviceClientDetails = new DeviceClientDetails();
                    // The new details take height, date of birth and gender from the current
                    // values held in Constants.
                    deviceClientDetails.setHeight(Constants.HeightCM);
                    deviceClientDetails.setDob(Constants.DOB);
                    deviceClientDetails.setGender(Constants.Gender);
                    deviceClientDetails.setDeviceClientRelationshipId(Constants.BM81DeviceConfiguration.getId());
                    deviceClientDetails.setOfflineUser(false);
                    deviceClientDetails.setUuid(selectedUser);
                    deviceDataHelper.insertIntoDeviceClientDetails(deviceClientDetails);

                    // Read back so currentBm81User holds the stored row rather than the object
                    // that was inserted.
                    Constants.currentBm81User = deviceDataHelper
                            .getDeviceClientDetailsOnRelationshipId(deviceClientDetails.getDeviceClientRelationshipId());

                    Constants.isGotoBloodPressure = true;

                    log.debug("BM81 : Added : SelectedUser : " + selectedUser);
                    Log.d(TAG, "BM81 : Added : SelectedUser : " + selectedUser);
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

    /**
     * Closes the device info screen and then finishes; from 0 also opens TabbedActivity. The blood
     * pressure flag is set for from 0 and 1, and any other value leaves it as the caller set it.
     */
    private void navigateToBloodPressure() {

        ApplicationMgmt.closeDeviceInfoScreenActivity();

        if (from == 0) {
            Constants.isGotoBloodPressure = true;
            Intent intent = new Intent(BM81DeviceSettingsScreen.this, TabbedActivity.class);
            startActivity(intent);
        } else if (from == 1) {
            Constants.isGotoBloodPressure = true;
        }
        finish();
    }

    /**
     * Prepare the section Headers
     **/
    private void prepereSectionList() {
        // Row order is fixed: the click listener and MyUserAdapter.getView rely on User 1, User 2,
        // memory header and Add/Remove being items 0 to 3.
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.title_Settings));

        userData = new ArrayList<DeviceUser>();
        DeviceUser deviceDetailsModel = new DeviceUser();
        deviceDetailsModel.setName(getString(R.string.BM85UserSelection_User1));
        deviceDetailsModel.setChecked(false);
        deviceDetailsModel.setId(1);
        userData.add(deviceDetailsModel);

        deviceDetailsModel = new DeviceUser();
        deviceDetailsModel.setName(getString(R.string.BM85UserSelection_User2));
        deviceDetailsModel.setChecked(false);
        deviceDetailsModel.setId(2);
        userData.add(deviceDetailsModel);

        // The last two rows keep id 0 and stay unchecked; getSelectedUser only reads the first two
        // rows.
        deviceDetailsModel = new DeviceUser();
        deviceDetailsModel.setName(getResources().getString(R.string.BM81_UserSelection_MemorySectionHeader));
        userData.add(deviceDetailsModel);

        deviceDetailsModel = new DeviceUser();
        deviceDetailsModel.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
        userData.add(deviceDetailsModel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the text is set here; the label becomes visible when a save or add fails
        // validation.
        lblValidationSettings.setText(R.string.BM85Validation_SelectUser);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including those from the database methods and onBackPressed, sets the
        // shared IS_NEW_TASK flag.
        Constants.IS_NEW_TASK = true;
    }

    private void clearPreferences() {

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // SharedPreferences treats putting null as removing the key; commit writes
            // synchronously on the calling thread, here the DatabaseTask thread.
            editor.putString("LastConnectedDeviceNameBP", null);
            editor.putString("LastConnectedDeviceMacBP", null);
            editor.commit();
        }
    }

    private class DatabaseTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction on the UI thread, so a later change to operationFrom does not
         * redirect a task that has already started.
         */
        private final String operation = operationFrom;

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                if (operation.equals(ADD_REMOVE)) {
                    addRemoveDevice();
                } else if (operation.equals(SAVE)) {
                    saveSettings();
                }
            } catch (Exception e) {
                // Any exception from the database methods is logged and swallowed, so
                // onPostExecute still runs and releases the add/remove guard.
                e.printStackTrace();
                Log.d(TAG, "DatabaseTask");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the add/remove path is guarded; Save tasks set no running flag.
            if (operation.equals(ADD_REMOVE)) {
                addRemoveRunning = false;
            }
        }
    }

    /**
     * Supplies row views for the single section; SeparatedListAdapter calls its four-argument
     * getView overload, not the inherited one.
     */
    private class MyUserAdapter extends ArrayAdapter<DeviceUser> {

        private List<DeviceUser> data = null;
        private LayoutInflater inflater = null;

        public MyUserAdapter(Context context, int layoutResourceId, List<DeviceUser> data) {
            super(context, layoutResourceId, data);

            this.data = data;

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a new view on every call and never reuses convertView. Position 2 gets the
         * memory header layout, 3 a plain text row, and any other position a checkbox row bound to
         * the item's checked state.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {

            View view;

            DeviceUser deviceDetailsModel = data.get(position);

            if (section == 0 && position == 2) {

                view = inflater.inflate(R.layout.bf800_user_memory_list_item, null);

                TextView textView = (TextView) view.findViewById(R.id.txtItemTextNew);
                textView.setText(deviceDetailsModel.getName());

            } else if (section == 0 && position == 3) {

                view = inflater.inflate(R.layout.list_item_new, null);
                TextView textView = (TextView) view.findViewById(R.id.txtItemTextNew);
                textView.setText(deviceDetailsModel.getName());

            } else {
                view = inflater.inflate(R.layout.list_item_new_checkbox, null);
                TextView textView = (TextView) view.findViewById(R.id.lblLanguageName);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkLanguage);
                textView.setText(deviceDetailsModel.getName());
                checkBox.setChecked(deviceDetailsModel.isChecked());
            }

            return view;
        }
    }

    /**
     * Flattens its sections into one list in which each section takes one header position plus its
     * adapter's rows. With the single section here, position 0 is the header and positions 1 to 4
     * are adapter items 0 to 3.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        /**
         * LinkedHashMap keeps insertion order, so sections appear in the order addSection was
         * called.
         */
        public final Map<String, MyUserAdapter> sections = new LinkedHashMap<String, MyUserAdapter>();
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

            // Returns an empty list for a header, [section index, item] for a row, and null past
            // the end; for example position 3 gives [0, adapter item 2].
            List<Object> list = new ArrayList<Object>();

            int section = 0;
            for (Object sectionName : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(sectionName);
                int size = adapter.getCount() + 1;

                if (position == 0)
                    return list;

                if (position < size) {
                    list.add(section);
                    list.add(adapter.getItem(position - 1));
                    return list;
                }

                position -= size;
                section++;
            }
            return null;
        }

        @Override
        public int getCount() {

            // Each section adds one position for its header: 1 + 4 = 5 here.
            int total = 0;

            for (MyUserAdapter adapter : sections.values()) {
                total += adapter.getCount() + 1;
            }

            return total;
        }

        @Override
        public int getViewTypeCount() {
            // With one section and ArrayAdapter's default single view type, this gives 2.
            int total = 1; // Header
            for (MyUserAdapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {

            // Row types start at 1 so they never collide with TYPE_SECTION_HEADER; here every row
            // reports 1 + 0 = 1.
            int type = 1;

            for (Object sectionName : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(sectionName);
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

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so the click listener never receives position 0.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int sectionnum = 0;

            for (Object sectionName : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(sectionName);
                int size = adapter.getCount() + 1;

                // The section index serves as the header position because headers holds one title
                // per section.
                if (position == 0)
                    return headers.getView(sectionnum, convertView, parent);

                if (position < size)
                    return adapter.getView(sectionnum, position - 1, convertView, parent);

                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Row model; name is also written directly in onCreate when the last row is relabelled for
     * removal.
     */
    private class DeviceUser {

        private String name = null;
        private boolean isChecked = false;
        private int id = 0;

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

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }

    /**
     * Builds a uuid by appending the id of each ticked row among the first two to the prefix "10"
     * and parsing the result: User 1 alone gives 101, User 2 alone 102. Callers handle the both
     * and none cases first; these would otherwise give 1012 and 10.
     */
    private long getSelectedUser() {

        String strUuid = "10";

        if (userDataAdapter != null) {

            // Subtracting 2 from the count leaves out the memory header and Add/Remove rows.
            for (int i = 0; i < userDataAdapter.getCount() - 2; i++) {

                DeviceUser deviceDetailsModel = userDataAdapter.getItem(i);

                if (deviceDetailsModel.isChecked()) {

                    strUuid += deviceDetailsModel.getId();
                }
            }
        }
        return Long.parseLong(strUuid);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this screen; the pairing screen is then reopened
        // with the same device and From extras, so the user steps back one page.
        super.onBackPressed();

        Intent intent = new Intent(BM81DeviceSettingsScreen.this, BM81PairingDeviceScreen.class);
        intent.putExtra("device", mDevice);
        intent.putExtra("From", from);
        startActivity(intent);
        finish();
    }
}
