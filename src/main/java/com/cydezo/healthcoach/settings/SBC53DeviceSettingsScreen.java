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
 * This screen chooses which of two users an SBC53 device belongs to, and adds, trusts again or
 * removes its pairing. The database work runs in DatabaseTask. The pairing and its client details
 * are kept in static fields of Constants.
 */
public class SBC53DeviceSettingsScreen extends BaseActivity {

	// Initialize logger
	private final Logger log = LoggerFactory.getLogger("api_log");

    // Initialize selected user
    private long selectedUser = 0L;

    // Initialize from value
	private int from = 0;

    // Constants for users
	private static final int NO_USER = 0;
	private static final int USER1 = 1;
	private static final int USER2 = 2;
	/**
	 * ALL_USER means both users are chosen. These values are compared with the long selectedUser
	 * and with the stored uuid.
	 */
	private static final int ALL_USER = 3;

    // Initialize tag name
    private String TAG = "SBC53DeviceSettingsScreen";

    // Constants for operation from
	private static final String SAVE = "SAVE";
	private static final String ADD_REMOVE = "ADD_REMOVE";

    // Initialize operation from
	private String operationFrom = "";

    // Initialize lblValidationSettings textview
	private TextView lblValidationSettings = null;

    // Initialize mDevice
	private Device mDevice = null;

    // Initialize section list
	private List<String> sectionList = null;

    // Initialize userData and userDataAdapter
	private ArrayList<DeviceUser> userData = null;
	private MyUserAdapter userDataAdapter = null;

    // Initialize separatedListAdapter
	private SeparatedListAdapter separatedListAdapter = null;

    // Initialize listview object
	private ListView lstUsersList = null;

    // Initialize deviceDataHelper
	private DeviceDataHelper deviceDataHelper = null;

    // Initialize buttonVisible boolean variable
	private boolean buttonVisible = false;

    // Initialize sharedPreference
	private SharedPreferences sharedPreferences = null;

    // Add/remove task that was started last
	private DatabaseTask databaseTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sbc53_user_selection_listview);
		// This holds the last connected BP device name and MAC, which are cleared when the device
		// is removed.
		sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        // Initialize and get bundle
		Bundle bundle = getIntent().getExtras();
		// Without extras the screen closes at once.
		if (bundle != null) {
            // get from value and store into from variable
			from = bundle.getInt("From");
            // get device and store into mDevice variable
			mDevice = (Device) bundle.getSerializable("device");

			deviceDataHelper = new DeviceDataHelper(this);

            // Obtain the users list view
			lstUsersList = (ListView) findViewById(R.id.lstUsersList);
			lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Log.d(TAG, "Position onClick : " + position);
                    // For check operations
					if (position == 1 || position == 2) {
                        // Get selected user data
						DeviceUser user = userDataAdapter.getItem(position - 1);
						user.setChecked(!user.isChecked());
                        // check user count info
						if (userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()) {
							selectedUser = ALL_USER;
						} else if (userDataAdapter.getItem(0).isChecked() && !userDataAdapter.getItem(1).isChecked()) {
							selectedUser = USER1;
						} else if (!userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()) {
							selectedUser = USER2;
						} else {
							selectedUser = NO_USER;
						}
                        // notify data changed on adapter
						userDataAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
                    // handle add / remove operation
					} else if (position == 4) {
						if (databaseTask != null && databaseTask.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}
                        // set operation from as ADD_REMOVE
						operationFrom = ADD_REMOVE;
                        // Execute DatabaseTask
						try {
							// DatabaseTask copies operationFrom when it is created, so the field
							// has to be set before the task starts.
							databaseTask = new DatabaseTask();
							databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
            // Obtain lblValidationSettings's text view reference
			lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);
            // section list setup
			prepereSectionList();
            // Setup user data and other list adapter
			userDataAdapter = new MyUserAdapter(this, R.layout.list_item_new_checkbox, userData);
			separatedListAdapter = new SeparatedListAdapter(this);
			for (String name : sectionList) {
				separatedListAdapter.addSection(name, userDataAdapter);
			}
			lstUsersList.setAdapter(separatedListAdapter);

            // Get device client relationship for given user id and device id
			DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(
                    Constants.USER_ID, mDevice.getDeviceId());
			// These static fields are shared with saveSettings and addRemoveDevice, which read
			// them later on the background task.
			if (relationship != null) {
                // Setting sbc53_devices_configuration value from relationship
				Constants.SBC53DeviceConfiguration = relationship;
                // Initialize deviceClientDetails
				DeviceClientDetails deviceClient = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
                // Setup current user with Sbc53 currentUser
				Constants.currentSBC53User = deviceClient;
                // set selectedUser id
				selectedUser = Constants.currentSBC53User.getUuid();
                // get isTrusted info from current sbc53_device configuration param
				boolean isTrusted = Constants.SBC53DeviceConfiguration.isTrusted();

				// Only a trusted pairing shows the save button, relabels row 3 as remove and
				// restores the stored user checkboxes. A stored uuid other than 1, 2 or 3 leaves
				// both boxes unchecked.
				if(isTrusted){
					buttonVisible=true;
                    // invalidate option menu
					invalidateOptionsMenu();
                    // user data list with name and notify data adapter
					userData.get(3).name = getResources().getString(R.string.Settings_lbl_RemoveDevice);
					userDataAdapter.notifyDataSetChanged();
					separatedListAdapter.notifyDataSetChanged();

                    // check selected user and set according to references
					if (selectedUser == ALL_USER) {
						userDataAdapter.getItem(0).setChecked(true);
						userDataAdapter.getItem(1).setChecked(true);
						userDataAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					} else if (selectedUser == USER1) {
						userDataAdapter.getItem(0).setChecked(true);
						userDataAdapter.getItem(1).setChecked(false);
						userDataAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					} else if (selectedUser == USER2) {
						userDataAdapter.getItem(0).setChecked(false);
						userDataAdapter.getItem(1).setChecked(true);
						userDataAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}

				}else {
					buttonVisible = false;
					invalidateOptionsMenu();
				}
			}else {
				Constants.SBC53DeviceConfiguration = null;
				Constants.currentSBC53User = null;
				buttonVisible = false;
				invalidateOptionsMenu();
			}

		}
		else {
			finish();
		}

		// This runs after buttonVisible is decided, because the save button's visibility is read
		// only once, here.
		displayToolbar();
	}

    // This method is used to display toolbar with visibility true/false
	private void displayToolbar() {
        // Initialize and obtain toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
        // Hide the toolbar title
		toolbar.setTitle(""); // set Title for the Toolbar
        // Hide the toolbar image info
		((ImageView) toolbar.findViewById(R.id.ivInfo)).setVisibility(View.GONE);
		TextView txtSave = (TextView)toolbar.findViewById(R.id.tvSave);
		if(buttonVisible)
			txtSave.setVisibility(View.VISIBLE);
		else
			txtSave.setVisibility(View.GONE);

        // Set listener for TextView
		txtSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Set operation from as "Save"
				operationFrom = SAVE;
                // Execute DatabaseTask
				try {
					new DatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

    // This method is used to save settings information when saving relevant parameters into correct values
	private void saveSettings() {
        // Check current SBC53 user information validation and selected user validation
		if (Constants.currentSBC53User.getId() > 0 && selectedUser != NO_USER) {

            // Set trusted as true
			Constants.SBC53DeviceConfiguration.setTrusted(true);
            // update trusted info into sbc53 relationship info
			deviceDataHelper.updateDeviceClientRelationship(Constants.SBC53DeviceConfiguration);

            // initialize and setup current user information with sbc53 relationship id and selected user id
			Constants.currentSBC53User.setUuid(selectedUser);
			// Linking the details to the relationship id keeps both records pointing at the same
			// pairing.
			Constants.currentSBC53User.setDeviceClientRelationshipId(Constants.SBC53DeviceConfiguration.getId());

			// Update device information to database with current user data
            deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);

			log.debug("SBC53 : Update Settings : SelectedUser : " + selectedUser);
			Log.d(TAG, "SBC53 : Update Settings : SelectedUser : " + selectedUser);
			// The flag is set before navigating. navigateToBloodPressure sets it again only for
			// from 0 or 1.
			Constants.isGotoBloodPressure = true;
            // navigate to blood pressure info screen
			navigateToBloodPressure();
		} else {
            // otherwise set label validation settings visibility as visible
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// saveSettings runs on the DatabaseTask thread, so the label change is posted
					// to the UI thread.
					lblValidationSettings.setVisibility(View.VISIBLE);
				}
			});
		}

	}

    // This method is used to add / remove device information into current sbc53 settings
	private void addRemoveDevice() {
        // Check current sbc53 relationship info
		if (Constants.SBC53DeviceConfiguration != null && Constants.SBC53DeviceConfiguration != null && Constants.SBC53DeviceConfiguration.getId() > 0
                && Constants.SBC53DeviceConfiguration.isTrusted()) {
            // Set trusted as false
			Constants.SBC53DeviceConfiguration.setTrusted(false);
            // update sbc53 relationship info
			deviceDataHelper.updateDeviceClientRelationship(Constants.SBC53DeviceConfiguration);
			// Removal resets the user to NO_USER and clears the stored BP connection, which
			// returns the pairing to the untrusted state.
			selectedUser = NO_USER;
			Constants.currentSBC53User.setUuid(selectedUser);
			Constants.currentSBC53User.setDeviceClientRelationshipId(Constants.SBC53DeviceConfiguration.getId());
            // update device client info
			deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);
			// Clear the last connected device name and MAC address
			clearPreferences();
            // close Device info screen
			ApplicationMgmt.closeDeviceInfoScreenActivity();
            // set go to blood pressure screen as false
			Constants.isGotoBloodPressure = false;

			Utilities.checkAddedBluetoothDevices();
            // start tabbed activity if from = 0
			if (from == 0) {
				// With from 0 the app returns to the main tabs; any other value only closes this
				// screen.
				startActivity(new Intent(this, TabbedActivity.class));
			}
			log.debug("SBC53 : Remove");
			Log.d(TAG, "SBC53 : Remove");
			finish();
		} else if (Constants.SBC53DeviceConfiguration != null && Constants.SBC53DeviceConfiguration != null && Constants.SBC53DeviceConfiguration.getId() > 0 && !Constants.SBC53DeviceConfiguration.isTrusted()) {
            // Check selected user
			if (selectedUser != NO_USER) {
                // set trusted value to true
				Constants.SBC53DeviceConfiguration.setTrusted(true);
                // set uuid and deviceclientrelationshipid
				Constants.currentSBC53User.setUuid(selectedUser);
				Constants.currentSBC53User.setDeviceClientRelationshipId(Constants.SBC53DeviceConfiguration.getId());

                // update device client relationship and client details
				deviceDataHelper.updateDeviceClientRelationship(Constants.SBC53DeviceConfiguration);
				deviceDataHelper.updateDeviceClientDetails(Constants.currentSBC53User);

				// An existing but untrusted pairing is trusted again for the selected user, and no
				// new row is inserted.
				Constants.isGotoBloodPressure = true;
				log.debug("SBC53 : Added : SelectedUser : " + selectedUser);
				Log.d(TAG, "SBC53 : Added : SelectedUser : " + selectedUser);
				Constants.isBluetoothDevicesAdded = true;
                // navigate to blood pressure
				navigateToBloodPressure();
			} else {
                // otherwise set label visibility
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lblValidationSettings.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			// No usable relationship exists yet. A new one is inserted and then read back, because
			// the insert result is not used to learn the id.
			if (selectedUser != NO_USER) {

                // Obtain device client relationship and set the device id, name, trusted is true, userId, and insert into DataBase
				DeviceClientRelationship relationshipNew = new DeviceClientRelationship();
				relationshipNew.setDeviceId(mDevice.getDeviceId());
				relationshipNew.setDeviceName(mDevice.getDeviceName());
				relationshipNew.setTrusted(true);
				relationshipNew.setUserId(Constants.USER_ID);

                // Insert this into database
				deviceDataHelper.insertIntoDeviceClientRelationship(relationshipNew);

				// If this read returns null, no client details are written and the screen stays
				// open.
				DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(
                        Constants.USER_ID, mDevice.getDeviceId());
				if (relationship != null) {
					Constants.SBC53DeviceConfiguration = relationship;

                    // set device client details
					DeviceClientDetails deviceClient = new DeviceClientDetails();
					// The client details are seeded from the profile values held in Constants.
					deviceClient.setHeight(Constants.HeightCM);
					deviceClient.setDob(Constants.DOB);
					deviceClient.setGender(Constants.Gender);
					deviceClient.setDeviceClientRelationshipId(Constants.SBC53DeviceConfiguration.getId());
					deviceClient.setOfflineUser(false);
					deviceClient.setUuid(selectedUser);

                    // Insert device client details information and obtain it from database
					deviceDataHelper.insertIntoDeviceClientDetails(deviceClient);
					// The details are read back so that currentSBC53User carries the stored id,
					// which saveSettings requires to be above 0.
					DeviceClientDetails deviceClientDetails = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(deviceClient.getDeviceClientRelationshipId());
					
					Constants.currentSBC53User = deviceClientDetails;
					Constants.isGotoBloodPressure = true;
					log.debug("SBC53 : Added : SelectedUser : " + selectedUser);
					Log.d(TAG, "SBC53 : Added : SelectedUser : " + selectedUser);
					Constants.isBluetoothDevicesAdded = true;
                    // navigate to blood pressure screen
					navigateToBloodPressure();
				}
			} else {
                // otherwise lblValidationSettings visibility is visible
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lblValidationSettings.setVisibility(View.VISIBLE);
					}
				});
			}
		}

	}

    // This method is used to navigate to blood pressure screen
	private void navigateToBloodPressure() {
        // Close the device info screen
		ApplicationMgmt.closeDeviceInfoScreenActivity();
        // If from value is 0, then  start tabbedActivity and handle the navigation
		if (from == 0) {
			// With from 0 the tabs open, with from 1 only the flag is set, and any other value
			// just finishes.
			Constants.isGotoBloodPressure = true;
			Intent intent = new Intent(this, TabbedActivity.class);
			startActivity(intent);
		} else if (from == 1) {
			Constants.isGotoBloodPressure = true;
		}

        // Perform finish operation
		finish();
	}

    // This method is used to prepare section list
	private void prepereSectionList() {
		// The row order is fixed. Indices 0 and 1 are the user checkboxes, and their ids 1 and 2
		// match USER1 and USER2. Index 2 is the memory header and index 3 the add/remove row. The
		// click handler, the trusted setup and MyUserAdapter all depend on these indices.
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.title_Settings));
		userData = new ArrayList<DeviceUser>();
		DeviceUser user0 = new DeviceUser();
		user0.setName(getString(R.string.BM85UserSelection_User1));
		user0.setChecked(false);
		user0.setId(1);
		userData.add(user0);

		DeviceUser user1 = new DeviceUser();
		user1.setName(getString(R.string.BM85UserSelection_User2));
		user1.setChecked(false);
		user1.setId(2);
		userData.add(user1);

		DeviceUser user2 = new DeviceUser();
		user2.setName(getResources().getString(R.string.SBC53_UserSelection_MemorySectionHeader));
		userData.add(user2);

		DeviceUser user3 = new DeviceUser();
		user3.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
		userData.add(user3);
	}

	private class DeviceUser {
		private String name;
		private int id;
		private boolean isChecked;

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

	private class SeparatedListAdapter extends BaseAdapter {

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

		// Returns the section index followed by the item, or an empty list for a header
		@Override
		public List<Object> getItem(int position) {
			// With one section of four users the rows are 0 for the header and 1 to 4 for users,
			// so position 3 gives [0, userData item 2]. A position past the last section gives
			// null.
			List<Object> sectionHeaderIndex = new ArrayList<Object>();
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				MyUserAdapter adapter = sections.get(section);
				// Each section spans its items plus one header row.
				int size = adapter.getCount() + 1;
				if (position == 0) {
					return sectionHeaderIndex;
				}
				if (position < size) {
					sectionHeaderIndex.add(sectionnum);
					sectionHeaderIndex.add(adapter.getItem(position - 1));
					return sectionHeaderIndex;
				}
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public int getCount() {
			int total = 0;
			for (MyUserAdapter adapter : sections.values()) {
				total += adapter.getCount() + 1;
			}
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// The extra 1 covers the header type and must stay in step with the offsets in
			// getItemViewType.
			int total = 1;
			for (MyUserAdapter adapter : sections.values()) {
				total += adapter.getViewTypeCount();
			}
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is kept for headers, so item types start at 1, and each section shifts the
			// base by its adapter's type count.
			int type = 1;
			for (Object section : sections.keySet()) {
				MyUserAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0) {
					return TYPE_SECTION_HEADER;
				}
				if (position < size) {
					return type + adapter.getItemViewType(position - 1);
				}
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be clicked.
			return getItemViewType(position) != TYPE_SECTION_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : sections.keySet()) {
				MyUserAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0) {
					return headers.getView(sectionnum, convertView, parent);
				}
				if (position < size) {
					int itemPosition = position - 1;
					// The section index lets MyUserAdapter choose a layout for the fixed rows.
					return adapter.getView(sectionnum, itemPosition, convertView, parent);
				}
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

	private class MyUserAdapter extends ArrayAdapter<DeviceUser> {
		private List<DeviceUser> data = null;
		private LayoutInflater inflater;

		public MyUserAdapter(Context context, int textViewResourceId, List<DeviceUser> objects) {
			super(context, textViewResourceId, objects);
			data = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int sectionIndex, int position, View convertView, ViewGroup parent) {
			DeviceUser device = data.get(position);
			View view = null;
			// Indices 2 and 3 of section 0 are the memory header and the action row. Every other
			// row gets a checkbox.
			if (sectionIndex == 0 && position == 2) {
				view = inflater.inflate(R.layout.bf800_user_memory_list_item, null);
				TextView txtItemTextNew = (TextView) view.findViewById(R.id.txtItemTextNew);
				txtItemTextNew.setText(device.getName());
			} else if (sectionIndex == 0 && position == 3) {
				view = inflater.inflate(R.layout.list_item_new, null);
				TextView lblLanguageName = (TextView) view.findViewById(R.id.txtItemTextNew);
				lblLanguageName.setText(device.getName());
			} else {
				view = inflater.inflate(R.layout.list_item_new_checkbox, null);
				TextView lblLanguageName = (TextView) view.findViewById(R.id.lblLanguageName);
				CheckBox chkLanguage = (CheckBox) view.findViewById(R.id.chkLanguage);
				lblLanguageName.setText(device.getName());
				chkLanguage.setChecked(device.isChecked());
			}
			return view;
		}
	}

	private void clearPreferences() {
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			// Putting null removes the key from SharedPreferences. commit writes synchronously,
			// here on the DatabaseTask thread.
			prefEditor.putString("LastConnectedDeviceNameBP", null);
			prefEditor.putString("LastConnectedDeviceMacBP", null);
			prefEditor.commit();
		}		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		lblValidationSettings.setText(R.string.BM85Validation_SelectUser);
	}

    // Marks that the next screen should start as a new task when this activity finishes
	@Override
	public void finish() {
		super.finish();
		// The flag is set after super.finish() on every path that closes this screen.
		Constants.IS_NEW_TASK = true;
	}

    // Inner class to extend AsyncTask class to perform background operation 
	private class DatabaseTask extends AsyncTask<Void, Void, Void> {
		private final String operation = operationFrom;

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Any exception ends the task with only a log entry, and the screen stays as it
				// was.
				if (operation.equals(ADD_REMOVE)) {
					addRemoveDevice();
				} else if (operation.equals(SAVE)) {
					saveSettings();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "DatabaseTask");
			}
			return null;
		}
	}
}
