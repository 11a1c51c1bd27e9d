/*
 * Lets the user pick which of two device users to bind a device to, and add, re-trust, save or
 * remove that device binding. onCreate builds a one-section list (a header, two user checkboxes, a
 * memory heading and an add/remove row) and restores any stored binding into the shared Constants
 * fields. Taps on the checkboxes recompute selectedUser. The add/remove row and the toolbar Save
 * button run DatabaseTask off the UI thread. That task writes the relationship and client details
 * through DeviceDataHelper, then navigates or finishes. operationFrom must be set before the task
 * starts, because the task reads it to choose between addRemoveDevice and saveSettings.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBM37DeviceSettingsScreen extends BaseActivity {

	/**
	 * Encodes the checkbox state as a two-bit value: user 1 adds 1 and user 2 adds 2, so both
	 * checked gives ALL_USER = 3. The value is stored as the uuid of DeviceClientDetails.
	 */
	private final static int NO_USER = 0;
	private final static int USER1 = 1;
	private final static int USER2 = 2;
	private final static int ALL_USER = 3;

	/**
	 * Values for operationFrom, which tell DatabaseTask which operation to run.
	 */
	private static final String ADD_REMOVE = "ADD_REMOVE";
	private static final String SAVE = "SAVE";

	private TextView lblValidationSettings = null;
	private Device mDevice = null;
	private List<String> sectionList = null;
	private ArrayList<DeviceUser> userData = null;
	private MyUserAdapter userDataAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListView lstUsersList = null;
	/**
	 * Holds one of NO_USER, USER1, USER2 or ALL_USER. It is restored from the stored uuid in
	 * onCreate and written back to it on save or add.
	 */
	private long selectedUser = 0;
	private DeviceDataHelper deviceDataHelper = null;
	private boolean buttonVisible = false;
	/**
	 * Taken from the "From" extra. A value of 0 makes add, remove and save open TabbedActivity
	 * before finishing; 1 only sets the blood pressure flag.
	 */
	private int from = 0;
	private SharedPreferences sharedPreferences = null;
	private final Logger log = LoggerFactory.getLogger("api_log");
	private String TAG = "SBM37DeviceSettingsScreen";
	private String operationFrom="";
	/**
	 * True while a DatabaseTask is running. Read and set on the UI thread only.
	 */
	private boolean databaseTaskRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sbm37_user_selection_listview);

		sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// The SeparatedListAdapter flat positions are 0 header, 1 User1, 2 User2, 3 memory
			// heading and 4 add/remove. The click handler below depends on this order from
			// prepereSectionList.
			from = extras.getInt("From");
			mDevice = (Device) extras.getSerializable("device");
			deviceDataHelper = new DeviceDataHelper(SBM37DeviceSettingsScreen.this);
			lstUsersList = findViewById(R.id.lstUsersList);
			lstUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, int pos, long id) {
					Log.d(TAG, "Position onClick : " + pos);
					// Flat positions 1 and 2 map to adapter indexes 0 and 1, hence pos - 1. After
					// a toggle the mask is rebuilt from both boxes; for example, User2 checked
					// alone gives USER2 = 2.
					if (pos == 1 || pos == 2) {
						DeviceUser user = userDataAdapter.getItem(pos - 1);
						user.setChecked(!user.isChecked());

						if (userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()) {
							selectedUser = ALL_USER;
						} else if (userDataAdapter.getItem(0).isChecked() && !userDataAdapter.getItem(1).isChecked()) {
							selectedUser = USER1;
						} else if (!userDataAdapter.getItem(0).isChecked() && userDataAdapter.getItem(1).isChecked()) {
							selectedUser = USER2;
						} else {
							selectedUser = NO_USER;
						}
						userDataAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					} else if (pos == 4 && !databaseTaskRunning){
						operationFrom = ADD_REMOVE;
						databaseTaskRunning = true;
						try {
							new DatabaseTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							databaseTaskRunning = false;
							e.printStackTrace();
						}
					}
				}
			});

			lblValidationSettings = (TextView) findViewById(R.id.lblValidationSettings);
			// prepereSectionList must run before the adapter is built, because it creates userData
			// and sectionList.
			prepereSectionList();
			userDataAdapter = new MyUserAdapter(SBM37DeviceSettingsScreen.this, R.layout.list_item_new_checkbox, userData);
			separatedListAdapter = new SeparatedListAdapter(this);
			for (String section : sectionList) {
				separatedListAdapter.addSection(section, userDataAdapter);
			}
			lstUsersList.setAdapter(separatedListAdapter);
			// An existing binding for this user and device is cached in Constants, so that the
			// background methods and other screens work on the same objects.
			DeviceClientRelationship obj = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
			if (obj != null) {
				Constants.SBM37DeviceConfiguration = obj;
				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
				selectedUser = Constants.currentSBM37User.getUuid();

				// A trusted binding means the device is already added. So Save is shown, the
				// fourth row becomes Remove Device, and the checkboxes are restored from the
				// stored mask.
				if (Constants.SBM37DeviceConfiguration.isTrusted()) {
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
				} else {
					buttonVisible = false;
					invalidateOptionsMenu();
				}
			} else {
				Constants.SBM37DeviceConfiguration = null;
				buttonVisible = false;
				invalidateOptionsMenu();
			}
		} else {
			finish();
		}
		// This runs after buttonVisible is decided, because displayToolbar reads it once to show
		// or hide Save.
		displayToolbar();


	}

	private void displayToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView imgInfo = toolbar.findViewById(R.id.ivInfo);
		imgInfo.setVisibility(View.GONE);
		TextView mToolbarSaveBtn = toolbar.findViewById(R.id.tvSave);
		if (buttonVisible) {
			mToolbarSaveBtn.setVisibility(View.VISIBLE);
		} else {
			mToolbarSaveBtn.setVisibility(View.GONE);
		}
		mToolbarSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This shares the databaseTaskRunning guard with the add/remove row, so a save and
				// an add/remove never run at the same time.
				if (databaseTaskRunning) {
					return;
				}
				operationFrom = SAVE;
				databaseTaskRunning = true;
				try {
					new DatabaseTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					databaseTaskRunning = false;
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Database writes run on the thread pool executor. Exceptions are caught inside
	 * doInBackground, so onPostExecute still runs on the UI thread and clears databaseTaskRunning.
	 */
	private class DatabaseTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (operationFrom.equals(ADD_REMOVE)){
					addRemoveDevice();
				} else if (operationFrom.equals(SAVE)){
					saveSettings();
				}
			} catch (Exception e){
				e.printStackTrace();
				Log.d(TAG, "DatabaseTask");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			databaseTaskRunning = false;
		}
	}


	/**
	 * This runs on the background thread. It saves only when the cached client details have a
	 * positive id and at least one user is checked. Otherwise it shows the validation label, and
	 * runOnUiThread is needed for that because views can't be touched from this thread.
	 */
	private void saveSettings() {
		if (Constants.currentSBM37User.getId() > 0 && selectedUser != 0) {
			Constants.SBM37DeviceConfiguration.setTrusted(true);
			deviceDataHelper.updateDeviceClientRelationship(Constants.SBM37DeviceConfiguration);
			Constants.currentSBM37User.setUuid(selectedUser);
			Constants.currentSBM37User.setDeviceClientRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
			log.debug("SBM37 : Update Settings : SelectedUser : " + selectedUser);
			Log.d(TAG, "SBM37 : Update Settings : SelectedUser : " + selectedUser);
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

	/**
	 * This chooses one of three branches from the cached relationship. A trusted binding is
	 * removed. An existing but untrusted binding is trusted again with the current selection. With
	 * no stored binding, new relationship and details rows are inserted. The two adding branches
	 * require a nonzero selectedUser, and otherwise show the validation label.
	 */
	private void addRemoveDevice() {
		if (Constants.SBM37DeviceConfiguration != null && Constants.SBM37DeviceConfiguration != null && Constants.SBM37DeviceConfiguration.getId() > 0 && Constants.SBM37DeviceConfiguration.isTrusted()) {
			// Removal keeps the relationship row but marks it untrusted and resets the uuid to
			// NO_USER. It also clears the last-connected BP device preferences before leaving the
			// screen.
			Constants.SBM37DeviceConfiguration.setTrusted(false);
			deviceDataHelper.updateDeviceClientRelationship(Constants.SBM37DeviceConfiguration);
			selectedUser = NO_USER;
			Constants.currentSBM37User.setUuid(selectedUser);
			Constants.currentSBM37User.setDeviceClientRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
			clearPreferences();
			ApplicationMgmt.closeDeviceInfoScreenActivity();
			Constants.isGotoBloodPressure = false;
			Utilities.checkAddedBluetoothDevices();
			if (from == 0) {
				Intent inti = new Intent(SBM37DeviceSettingsScreen.this, TabbedActivity.class);
				startActivity(inti);
			}
			log.debug("SBM37 : Remove");
			Log.d(TAG, "SBM37 : Remove");
			finish();
		} else if (Constants.SBM37DeviceConfiguration != null && Constants.SBM37DeviceConfiguration != null && Constants.SBM37DeviceConfiguration.getId() > 0 && !Constants.SBM37DeviceConfiguration.isTrusted()) {
			if (selectedUser != 0) {
				Constants.SBM37DeviceConfiguration.setTrusted(true);
				Constants.currentSBM37User.setUuid(selectedUser);
				Constants.currentSBM37User.setDeviceClientRelationshipId(Constants.SBM37DeviceConfiguration.getId());
				deviceDataHelper.updateDeviceClientRelationship(Constants.SBM37DeviceConfiguration);
				deviceDataHelper.updateDeviceClientDetails(Constants.currentSBM37User);
				Constants.isGotoBloodPressure = true;
				log.debug("SBM37 : Added : SelectedUser : " + selectedUser);
				Log.d(TAG, "SBM37 : Added : SelectedUser : " + selectedUser);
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
			if (selectedUser != 0) {
				// The new relationship is read back after insert to obtain its database id. The
				// details row needs that id as its foreign key.
				DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
				deviceClientRelationship.setDeviceId(mDevice.getDeviceId());
				deviceClientRelationship.setDeviceName(mDevice.getDeviceName());
				deviceClientRelationship.setTrusted(true);
				deviceClientRelationship.setUserId(Constants.USER_ID);
				deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
				DeviceClientRelationship obj = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());
				if (obj != null) {
					Constants.SBM37DeviceConfiguration = obj;
					// The client details are seeded from the profile values in Constants (height,
					// DOB and gender) with the chosen user mask. They are then re-read, so that
					// currentSBM37User carries its stored id for later saves.
					DeviceClientDetails deviceClientDetails = new DeviceClientDetails();
					deviceClientDetails.setHeight(Constants.HeightCM);
					deviceClientDetails.setDob(Constants.DOB);
					deviceClientDetails.setGender(Constants.Gender);
					deviceClientDetails.setDeviceClientRelationshipId(Constants.SBM37DeviceConfiguration.getId());
					deviceClientDetails.setOfflineUser(false);
					deviceClientDetails.setUuid(selectedUser);
					deviceDataHelper.insertIntoDeviceClientDetails(deviceClientDetails);
					Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(deviceClientDetails.getDeviceClientRelationshipId());
					Constants.isGotoBloodPressure = true;
					log.debug("SBM37 : Added : SelectedUser : " + selectedUser);
					Log.d(TAG, "SBM37 : Added : SelectedUser : " + selectedUser);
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
	 * This always finishes the screen. Only from == 0 also starts TabbedActivity; from == 1 relies
	 * on the isGotoBloodPressure flag alone.
	 */
	private void navigateToBloodPressure() {
		ApplicationMgmt.closeDeviceInfoScreenActivity();
		if (from == 0) {
			Constants.isGotoBloodPressure = true;
			Intent inti = new Intent(SBM37DeviceSettingsScreen.this, TabbedActivity.class);
			startActivity(inti);
		} else if (from == 1) {

			Constants.isGotoBloodPressure = true;

		}
		finish();
	}

	/**
	 * This builds one section titled with the Settings string and four rows in fixed order. Only
	 * the two user rows get ids and checked state, and the click handler and the MyUserAdapter
	 * layouts depend on these indexes.
	 */
	private void prepereSectionList() {
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.title_Settings));
		userData = new ArrayList<SBM37DeviceSettingsScreen.DeviceUser>();
		DeviceUser deviceUser1 = new DeviceUser();
		deviceUser1.setName(getString(R.string.BM85UserSelection_User1));
		deviceUser1.setChecked(false);
		deviceUser1.setId(1);
		userData.add(deviceUser1);

		DeviceUser deviceUser2 = new DeviceUser();
		deviceUser2.setName(getString(R.string.BM85UserSelection_User2));
		deviceUser2.setChecked(false);
		deviceUser2.setId(2);
		userData.add(deviceUser2);

		DeviceUser deviceUser3 = new DeviceUser();
		deviceUser3.setName(getResources().getString(R.string.SBM37_UserSelection_MemorySectionHeader));
		userData.add(deviceUser3);

		DeviceUser deviceUser4 = new DeviceUser();
		deviceUser4.setName(getResources().getString(R.string.Settings_lbl_AddDevice));
		userData.add(deviceUser4);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This resets the validation text on each resume. Its visibility is changed only by the
		// save and add paths.
		lblValidationSettings.setText(R.string.BM85Validation_SelectUser);
	}

	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
	}

	/*
	 * FILL DATA TO LIST
	 */
	private class MyUserAdapter extends ArrayAdapter<DeviceUser> {

		private LayoutInflater inflater;
		private List<DeviceUser> data;

		public MyUserAdapter(final Context context, final int textViewResourceId, final List<DeviceUser> objects) {
			super(context, textViewResourceId, objects);
			data = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * This is a four-argument overload that SeparatedListAdapter calls with the section
		 * number, not the framework's getView. Index 2 gets the memory heading layout, index 3 a
		 * plain text row, and the rest a checkbox row. A new view is inflated on every call, and
		 * convertView is not used.
		 */
		public View getView(final int sectionNumber, final int position, final View convertView, final ViewGroup parent) {
			final DeviceUser bean = data.get(position);
			View view;
			if (sectionNumber == 0 && position == 2) {
				view = inflater.inflate(R.layout.bf800_user_memory_list_item, null);
				final TextView titleText = (TextView) view.findViewById(R.id.txtItemTextNew);
				titleText.setText(bean.getName());
			} else if (sectionNumber == 0 && position == 3) {
				view = inflater.inflate(R.layout.list_item_new, null);
				final TextView titleText = (TextView) view.findViewById(R.id.txtItemTextNew);
				titleText.setText(bean.getName());
			} else {
				view = inflater.inflate(R.layout.list_item_new_checkbox, null);
				final TextView mTextViewContent = (TextView) view.findViewById(R.id.lblLanguageName);
				final CheckBox mCheckbox = (CheckBox) view.findViewById(R.id.chkLanguage);
				mTextViewContent.setText(bean.getName());
				mCheckbox.setChecked(bean.isChecked());
			}
			return view;
		}
	}

	/*
	 * LIST ADAPTER
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * A LinkedHashMap keeps the sections in insertion order. The position walks in getItem,
		 * getView and getItemViewType depend on that order matching the headers adapter.
		 */
		public final Map<String, MyUserAdapter> sections = new LinkedHashMap<String, MyUserAdapter>();
		public final ArrayAdapter<String> headers;

		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(final Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(final String section, final MyUserAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Each section takes its header plus its rows, for example 1 + 4 = 5 slots here. Position
		 * 0 of a section returns an empty list. A row returns [sectionNumber, item], so position 3
		 * gives [0, userData.get(2)]. Positions past the last section return null.
		 */
		public List<Object> getItem(int position) {
			int sectionNumber = 0;
			List<Object> lsiObjects;
			final Iterator<String> iteratorSections = sections.keySet().iterator();
			while (iteratorSections.hasNext()) {
				final Object sectionName = iteratorSections.next();
				final MyUserAdapter adapter = sections.get(sectionName);
				final int size = adapter.getCount() + 1;

				if (position == 0) {
					lsiObjects = new ArrayList<Object>();
					return lsiObjects;
				}
				if (position < size) {
					lsiObjects = new ArrayList<Object>();
					lsiObjects.add(sectionNumber);
					lsiObjects.add(adapter.getItem(position - 1));
					return lsiObjects;
				}
				position -= size;
				sectionNumber++;
			}
			return null;
		}

		/**
		 * Each section adds one header slot to its row count, so one section of four rows gives 5.
		 */
		public int getCount() {
			int total = 0;
			final Iterator<MyUserAdapter> iteratorValues = sections.values().iterator();
			while (iteratorValues.hasNext()) {
				final MyUserAdapter adapter = iteratorValues.next();
				total += adapter.getCount() + 1;
			}
			return total;
		}

		/**
		 * One type is kept for headers, plus each section adapter's own type count. With a single
		 * ArrayAdapter this gives 2.
		 */
		public int getViewTypeCount() {
			int total = 1;
			final Iterator<MyUserAdapter> iteratorValues = sections.values().iterator();

			while (iteratorValues.hasNext()) {
				total += iteratorValues.next().getViewTypeCount();
			}
			return total;
		}

		/**
		 * Headers return 0. Rows return 1 plus the adapter's own type, which is 1 for every row
		 * here, since ArrayAdapter reports a single type. Out-of-range positions return -1.
		 */
		public int getItemViewType(int position) {
			int type = 1;
			Iterator<String> iteratorSections = sections.keySet().iterator();
			while (iteratorSections.hasNext()) {
				final Object sectionName = iteratorSections.next();
				final MyUserAdapter adapter = sections.get(sectionName);
				final int size = adapter.getCount() + 1;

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
		 * Header positions are disabled, so onItemClick only ever sees row positions 1 to 4.
		 */
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		public View getView(int position, final View convertView, final ViewGroup parent) {
			int sectionNumber = 0;
			final Iterator<String> iteratorSections = sections.keySet().iterator();

			while (iteratorSections.hasNext()) {
				final Object sectionName = iteratorSections.next();
				final MyUserAdapter adapter = sections.get(sectionName);
				final int size = adapter.getCount() + 1;

				if (position == 0) {
					// The header view is taken from the headers adapter at sectionNumber, so
					// addSection must keep headers and sections in step.
					return headers.getView(sectionNumber, convertView, parent);
				}
				if (position < size) {
					return adapter.getView(sectionNumber, position - 1, convertView, parent);
				}
				position -= size;
				sectionNumber++;
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Writing null with putString removes those keys. commit writes them at once, before the
	 * screen closes.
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
	 * One list row. The id and checked state matter only for the two user rows.
	 */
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
}
