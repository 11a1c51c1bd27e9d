/*
 * Lets the user pick which of two device users to follow, then adds, updates or removes the
 * device's pairing in the local database. onCreate builds a one-section list (a header, two
 * checkable users, a memory header row and an add/remove row), loads any stored pairing and its
 * details into the static Constants.BC57DeviceConfiguration and Constants.currentBc57User, and
 * restores the ticks from the stored uuid. A tap on the add/remove row, or on the toolbar save
 * text, starts a DatabaseTask. That task runs addRemoveDevice or saveSettings off the main thread;
 * these write the database and then finish the screen, sometimes opening TabbedActivity.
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


public class BC57DeviceSettingsScreen extends BaseActivity {
    /**
     * Stored as the selected-user value when both users are ticked, in place of the "10"-prefixed
     * code that getSelectedUser would build for them (1012).
     */
    private  static final int ALL_USER = 99;
    /**
     * Means no user is ticked; saving, re-adding and first configuration all refuse to proceed
     * while selectedUser holds it.
     */
    private  static final int NO_USER = 0;
    /**
     * Encodes the ticked users: 0 for none, 99 for both, otherwise "10" followed by the one ticked
     * id, so user 1 gives 101 and user 2 gives 102. It is persisted as the details row's uuid.
     */
    private long selectedUser = 0;
    /**
     * Read from the "From" extra; 0 makes navigation and removal open TabbedActivity after
     * finishing, while 1 only sets the blood-pressure flag.
     */
    private int from = NO_USER;
    /**
     * slf4j logger named "api_log", written alongside Log.d for the save, add and remove messages.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    private String TAG = BC57DeviceSettingsScreen.class.getSimpleName();

    private static final String ADD_REMOVE = "ADD_REMOVE";
    private static final String SAVE = "SAVE";
    /**
     * DatabaseTask copies this when it is created to pick save or add/remove, so it must be set
     * before the task starts.
     */
    private String operationFrom = "";
    /**
     * Kept so that another tap on the add/remove row is ignored while the previous task has not
     * finished.
     */
    private DatabaseTask addRemoveTask = null;

    private TextView lblValidationSettings = null;

    private Device mDevice = null;
    private List<String> sectionList = null;
    private ArrayList<DeviceUser> userData;
    private MyUserAdapter userDataAdapter;
    private SeparatedListAdapter separatedListAdapter;
    private ListView lstUsersList;
    private DeviceDataHelper deviceDataHelper = null;

    /**
     * Read once by displayToolbar to show or hide the save text; set true only when onCreate loads
     * a trusted pairing.
     */
    private boolean buttonVisible = false;
    private SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_sbm37_user_selection_listview);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();

     
        // Without extras there is no device to configure, so the screen finishes.
        if (extras != null) {
            from = extras.getInt("From");
            mDevice = (Device) extras.getSerializable("device");
            deviceDataHelper = new DeviceDataHelper(this);
            lstUsersList = (ListView) findViewById(R.id.lstUsersList);

            // Positions come from SeparatedListAdapter: 0 is the section header, 1 and 2 are the
            // two users (userData indexes 0 and 1), 3 is the memory header row and 4 is the
            // add/remove row.
            lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                    Log.d(TAG, "Position onClick : " + position);


                    // Toggles the tapped user, then recomputes selectedUser from both ticks; for
                    // example, leaving only user 2 ticked gives getSelectedUser() = 102.
                    if (position == 1 || position == 2) {
                        DeviceUser item = userDataAdapter.getItem(position - 1);
                        item.setChecked(!item.isChecked());

                        if (userDataAdapter.getItem(0).isChecked() &&
                            userDataAdapter.getItem(1).isChecked()) {
                            selectedUser = ALL_USER;
                        } else if (!userDataAdapter.getItem(0).isChecked() &&
                                    !userDataAdapter.getItem(1).isChecked()) {
                            selectedUser = NO_USER;
                        } else {
                            selectedUser = getSelectedUser();
                        }
                        // Both adapters are notified so that the wrapping list redraws the changed
                        // checkbox.
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else if (position == 4) {
                        // Returns while an earlier add/remove task is pending or running, so the
                        // database changes are not repeated.
                        if (addRemoveTask != null && addRemoveTask.getStatus() != AsyncTask.Status.FINISHED) {
                            return;
                        }
                        // Must be set before the task is constructed, because DatabaseTask copies
                        // operationFrom in its field initializer.
                        operationFrom = ADD_REMOVE;
                        try {
                            addRemoveTask = new DatabaseTask();
                            addRemoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);
            // Builds sectionList and userData, which the adapters created below need, so it has to
            // run first.
            prepereSectionList();

            userDataAdapter = new MyUserAdapter(this, R.layout.list_item_new_checkbox, userData);
            separatedListAdapter = new SeparatedListAdapter(this);
            // Each section title is paired with the same user adapter; with the single title from
            // prepereSectionList, the list has five rows.
            for (String val : sectionList) {
                separatedListAdapter.addSection(val, userDataAdapter);
            }

            lstUsersList.setAdapter(separatedListAdapter);

            // Looks up a stored pairing of this device with the current user; when one is found,
            // it and its details become the shared state that saveSettings and addRemoveDevice
            // modify.
            DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,mDevice.getDeviceId());
            if(deviceClientRelationship != null) {
                Constants.BC57DeviceConfiguration = deviceClientRelationship;
                Constants.currentBc57User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BC57DeviceConfiguration.getId());

                selectedUser = Constants.currentBc57User.getUuid();

                // A trusted pairing shows the save text and relabels the last row as remove, so
                // tapping that row takes the remove branch of addRemoveDevice.
                if (Constants.BC57DeviceConfiguration.isTrusted()) {

                    buttonVisible = true;
                    invalidateOptionsMenu();
                    userData.get(3).setName(getResources().getString(R.string.Settings_lbl_RemoveDevice));

                    userDataAdapter.notifyDataSetChanged();
                    separatedListAdapter.notifyDataSetChanged();

                    if (selectedUser == ALL_USER) {
                        userDataAdapter.getItem(0).setChecked(true);
                        userDataAdapter.getItem(1).setChecked(true);
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    } else {
                        // stored value is "10" followed by the ids of the selected users
                        String str = String.valueOf(selectedUser);
                        // Skips the "10" prefix and ticks each following digit as a 1-based user
                        // id; 101 ticks userData index 0, and a stored 0 has only one digit, so
                        // nothing is ticked.
                        for (int i = 2; i < str.length(); i++) {
                            int itemId = Integer.parseInt(str.substring(i, i + 1));
                            DeviceUser item = userDataAdapter.getItem(itemId - 1);
                            item.setChecked(true);
                        }
                        userDataAdapter.notifyDataSetChanged();
                        separatedListAdapter.notifyDataSetChanged();
                    }
                } else {
                    buttonVisible = false;
                    invalidateOptionsMenu();
                }
            } else {
                // With no stored pairing the shared configuration is cleared, so addRemoveDevice
                // takes its first-configuration branch.
                Constants.BC57DeviceConfiguration = null;
                buttonVisible = false;
                invalidateOptionsMenu();
            }
        } else {
            finish();
        }
        // Runs after buttonVisible is settled, because displayToolbar reads it only once to set
        // the save text's visibility.
        displayToolbar();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        if (buttonVisible) {
            tvSave.setVisibility(View.VISIBLE);
        } else {
            tvSave.setVisibility(View.GONE);
        }

        // Each tap starts a new task with operation SAVE; unlike the add/remove row, these taps
        // are not held back while an earlier task is running.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Runs on the DatabaseTask background thread. It needs a details row with a positive id and at
     * least one ticked user; then it marks the pairing trusted, stores selectedUser as the uuid
     * linked to the pairing id, and navigates. Otherwise the validation label is shown, posted to
     * the UI thread because views cannot be touched from this thread.
     */
    private void saveSettings(){
        if (Constants.currentBc57User.getId() > 0 && selectedUser != NO_USER) {
            Constants.BC57DeviceConfiguration.setTrusted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BC57DeviceConfiguration);

            Constants.currentBc57User.setUuid(selectedUser);
            Constants.currentBc57User.setDeviceClientRelationshipId(Constants.BC57DeviceConfiguration.getId());

            deviceDataHelper.updateDeviceClientDetails(Constants.currentBc57User);
            Constants.isGotoBloodPressure = true;
            log.debug("BC57 : Update Settings : SelectedUser : " + selectedUser);
            Log.d(TAG, "BC57 : Update Settings : SelectedUser : " + selectedUser);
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

    /**
     * Runs on the background thread and picks one of three branches from the shared pairing:
     * trusted with a positive id removes it, untrusted with a positive id re-adds it, and anything
     * else (nothing loaded, or an id of 0 or less) creates a new pairing and details row.
     */
    private void addRemoveDevice(){
        if (Constants.BC57DeviceConfiguration != null && Constants.BC57DeviceConfiguration != null &&
                Constants.BC57DeviceConfiguration.getId() > 0 &&
                Constants.BC57DeviceConfiguration.isTrusted()) { // remove device
            // Removal keeps both rows but marks the pairing untrusted and resets the uuid to
            // NO_USER, then forgets the last connected BP device in preferences.
            Constants.BC57DeviceConfiguration.setTrusted(false);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BC57DeviceConfiguration);

            selectedUser = NO_USER;
            Constants.currentBc57User.setUuid(selectedUser);
            Constants.currentBc57User.setDeviceClientRelationshipId(Constants.BC57DeviceConfiguration.getId());
            deviceDataHelper.updateDeviceClientDetails(Constants.currentBc57User);

            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            Constants.isGotoBloodPressure = false;
            Utilities.checkAddedBluetoothDevices();
            // Only from == 0 opens TabbedActivity; either way the screen finishes with the
            // blood-pressure flag cleared.
            if (from == 0) {
                startActivity(new Intent(BC57DeviceSettingsScreen.this, TabbedActivity.class));
            }

            log.debug("BC57 : Remove");
            Log.d(TAG, "BC57 : Remove");
            finish();
        } else if (Constants.BC57DeviceConfiguration != null && Constants.BC57DeviceConfiguration != null &&
                Constants.BC57DeviceConfiguration.getId() > 0 &&
                !Constants.BC57DeviceConfiguration.isTrusted()) { // update device and user IDs

            // Re-adding needs a ticked user; without one, only the validation label is shown.
            if (selectedUser != NO_USER) {
                Constants.BC57DeviceConfiguration.setTrusted(true);

                Constants.currentBc57User.setUuid(selectedUser);
                Constants.currentBc57User.setDeviceClientRelationshipId(Constants.BC57DeviceConfiguration.getId());
                deviceDataHelper.updateDeviceClientRelationship(Constants.BC57DeviceConfiguration);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBc57User);
                Constants.isGotoBloodPressure = true;

                log.debug("BC57 : Added : SelectedUser : " + selectedUser);
                Log.d(TAG, "BC57 : Added : SelectedUser : " + selectedUser);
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
        } else { // first configuration
            if (selectedUser != NO_USER) {
                // The pairing is inserted and then read back by user and device id, so
                // Constants.BC57DeviceConfiguration holds the stored row whose id links the new
                // details row.
                DeviceClientRelationship relationship = new DeviceClientRelationship();
                relationship.setDeviceId(mDevice.getDeviceId());
                relationship.setDeviceName(mDevice.getDeviceName());
                relationship.setTrusted(true);
                relationship.setUserId(Constants.USER_ID);

                deviceDataHelper.insertIntoDeviceClientRelationship(relationship);

                DeviceClientRelationship deviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,mDevice.getDeviceId());
                // If the read-back finds nothing, no details are written and the screen stays
                // open.
                if(deviceClientRelationship != null){
                    Constants.BC57DeviceConfiguration = deviceClientRelationship;
                    // The details take height, birth date and gender from Constants and
                    // selectedUser as the uuid; the stored row is then read back into
                    // Constants.currentBc57User.
                    DeviceClientDetails details = new DeviceClientDetails();
                    details.setHeight(Constants.HeightCM);
                    details.setDob(Constants.DOB);
                    details.setGender(Constants.Gender);
                    details.setDeviceClientRelationshipId(Constants.BC57DeviceConfiguration.getId());
                    details.setOfflineUser(false);
                    details.setUuid( selectedUser);

                    deviceDataHelper.insertIntoDeviceClientDetails(details);
                    Constants.currentBc57User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(details.getDeviceClientRelationshipId());
                    Constants.isGotoBloodPressure = true;

                    log.debug("BC57 : Added : SelectedUser : " + selectedUser);
                    Log.d(TAG, "BC57 : Added : SelectedUser : " + selectedUser);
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
     * Closes the device info screen and sets the blood-pressure flag for from 0 or 1. It opens
     * TabbedActivity only for from 0, and it always finishes this screen.
     */
    private void navigateToBloodPressure(){
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        if (from == 0) {
            Constants.isGotoBloodPressure = true;
            startActivity(new Intent(BC57DeviceSettingsScreen.this, TabbedActivity.class));
        } else if (from == 1) {
            Constants.isGotoBloodPressure = true;
        }
        finish();
    }

    /**
     * Fills userData in the order the list shows it: indexes 0 and 1 are the users with ids 1 and
     * 2, which getSelectedUser reads; index 2 is the memory header, and index 3 is the add/remove
     * row that onCreate may relabel to remove.
     */
    private void prepereSectionList() {
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.title_Settings));

        userData = new ArrayList<DeviceUser>();

        DeviceUser data1 = new DeviceUser();
        data1.setName(getString(R.string.BM85UserSelection_User1));
        data1.setChecked(false);
        data1.setId(1);
        userData.add(data1);

        DeviceUser data2 = new DeviceUser();
        data2.setName(getString(R.string.BM85UserSelection_User2));
        data2.setChecked(false);
        data2.setId(2);
        userData.add(data2);

        DeviceUser data3 = new DeviceUser();
        data3.setName(getResources().getString(R.string.BC57_UserSelection_MemorySectionHeader));
        userData.add(data3);

        DeviceUser data4 = new DeviceUser();
        data4.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
        userData.add(data4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The validation label stays hidden until a save or add finds no ticked user; only its
        // text is set here.
        lblValidationSettings.setText(R.string.BM85Validation_SelectUser);
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that closes this screen, including removal and navigation, passes through
        // here and sets Constants.IS_NEW_TASK.
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Putting null for a SharedPreferences key removes it, so the last connected BP device name
     * and MAC are forgotten; commit writes synchronously on the calling background thread.
     */
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor myEditor = sharedPreferences.edit();
            myEditor.putString("LastConnectedDeviceNameBP", null);
            myEditor.putString("LastConnectedDeviceMacBP", null);
            myEditor.commit();
        }
    }

    /**
     * Appends the id of each ticked user to "10", looking only at the first getCount() - 2 items,
     * which are the two users. One tick gives 101 or 102. No tick would give 10, but onItemClick
     * uses NO_USER and ALL_USER for the none and both cases and calls this only when exactly one
     * user is ticked.
     */
    private long getSelectedUser()  {
        String val = "10";
        if (userDataAdapter != null) {
            for (int i = 0; i < userDataAdapter.getCount() - 2; i++) {
                DeviceUser item =  userDataAdapter.getItem(i);
                if (item.isChecked()) {
                    val += item.getId();
                }
            }
        }
        return Long.parseLong(val);
    }

    /**
     * Holds userData and renders it; its extra getView overload takes the section number that
     * SeparatedListAdapter passes in.
     */
    private class MyUserAdapter extends ArrayAdapter<DeviceUser> {
        private LayoutInflater inflater;
        private List<DeviceUser> data;

        public MyUserAdapter(Context context, int resource, List<DeviceUser> data) {
            super(context, resource, data);
            this.data = data;
            inflater = (LayoutInflater) BC57DeviceSettingsScreen.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Picks the layout by position in section 0: 2 is the memory header, 3 the add/remove row,
         * and every other position a checkbox row showing the item's tick. A new view is inflated
         * on each call, and convertView is not reused.
         */
        public View getView(int section, int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            DeviceUser status = data.get(position);

            if (section == 0 && position == 2) {
                vi = inflater.inflate(R.layout.bf800_user_memory_list_item, null);
                TextView textView = (TextView) vi.findViewById(R.id.txtItemTextNew);
                textView.setText(status.getName());
            } else if (section == 0 && position == 3) {
                vi = inflater.inflate(R.layout.list_item_new, null);
                TextView textView = (TextView) vi.findViewById(R.id.txtItemTextNew);
                textView.setText(status.getName());
            } else {
                vi = inflater.inflate(R.layout.list_item_new_checkbox, null);
                TextView textView = (TextView) vi.findViewById(R.id.lblLanguageName);
                CheckBox shareCheck = (CheckBox) vi.findViewById(R.id.chkLanguage);
                textView.setText(status.getName());
                shareCheck.setChecked(status.isChecked());
            }
            return vi;
        }

    }

    /**
     * Flattens titled sections into one list, where each section takes one header row plus its
     * adapter's rows. With one section of four items, the rows are the header, then items 0 to 3
     * at positions 1 to 4.
     */
    private class SeparatedListAdapter extends BaseAdapter {
        /**
         * LinkedHashMap keeps insertion order, which matches the order of headers, so the section
         * numbers line up with the header indexes.
         */
        public final Map<String, MyUserAdapter> sections = new LinkedHashMap<>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<>(context, R.layout.list_header);
        }

        public void addSection(String section, MyUserAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Walks the sections, subtracting each size (count + 1). It returns an empty list for a
         * header row, a pair of section number and item for an item row, and null past the end;
         * position 3 here yields [0, userData[2]].
         */
        public List<Object> getItem(int position) {
            List<Object> list = new ArrayList<>();

            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                // check if position inside this section
                if (position == 0) {
                    return list;
                }
                if (position < size) {
                    list.add(sectionnum);
                    list.add(adapter.getItem(--position));
                    return list;
                }
                // otherwise jump into next section
                position -= size;
                sectionnum++;
            }
            return null;
        }

        /**
         * Here this is 4 items + 1 header = 5.
         */
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for (MyUserAdapter adapter : this.sections.values()) {
                total += adapter.getCount() + 1;
            }
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for (MyUserAdapter adapter : this.sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 0, and item rows are offset by 1 plus the types of earlier
            // sections, so every user row here is type 1; a position past the end gives -1.
            int type = 1;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // check if position inside this section
                if (position == 0) return TYPE_SECTION_HEADER;
                if (position < size)
                    return type + adapter.getItemViewType(position - 1);
                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        /**
         * Header rows report type 0 and so cannot be clicked, which is why onItemClick never sees
         * position 0.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        /**
         * Header rows are drawn by the headers adapter at the section's index; item rows go to the
         * section adapter's overload, with the position shifted past the header.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                MyUserAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                // check if position inside this section
                if (position == 0) {
                    return headers.getView(sectionnum, convertView, parent);
                }
                if (position < size) {
                    return adapter.getView(sectionnum, --position, convertView, parent);
                }
                // otherwise jump into next section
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
     * One list row with a name, a tick state and a user id; the id stays 0 for the two rows that
     * are not users.
     */
    private class DeviceUser {
        private String name;
        private boolean isChecked;
        private int id;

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
     * Runs saveSettings or addRemoveDevice off the main thread, chosen by operationFrom as it was
     * when the task was created; any exception is only logged. There is no onPostExecute, so all
     * UI changes happen inside those methods.
     */
    private class DatabaseTask extends AsyncTask<Void, Void, Void> {
        private final String operation = operationFrom;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (operation.equals(ADD_REMOVE)) {
                    addRemoveDevice();
                } else if (operation.equals(SAVE)) {
                    saveSettings();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, "DatabaseTask");
            }
            return null;
        }

    }
}
