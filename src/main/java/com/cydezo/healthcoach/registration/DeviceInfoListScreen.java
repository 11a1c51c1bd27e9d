/*
 * Shows a list of the devices stored by DeviceDataHelper, sorted by name, plus a single
 * skip-selection row, and opens the pairing or settings screen that fits the tapped device's
 * model. onCreate builds the two lists and wraps each in a ListAdapter. It then joins them in
 * SeparatedListAdapter, which puts a header row before each section; the skip section is left out
 * when the screen was opened from settings. A tap on a device row stores the device, the target
 * screen class and an open-anyway flag in fields, and showBluetoothAlertDialog then checks
 * permissions and the Bluetooth adapter. Those checks can hand off to the system, so
 * onActivityResult and onRequestPermissionsResult read the same fields again and start the chosen
 * screen, with the device and the "From" origin as extras, once the prerequisite is met.
 */
package com.cydezo.healthcoach.registration;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.activitysensor.ActivitySensorActivitySettings;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.po60.PO60AddRemoveDeviceActivity;
import com.cydezo.healthcoach.scale.Bf800PairingScaleSelectionList;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleInstruction;
import com.cydezo.healthcoach.settings.BC57DeviceSettingsScreen;
import com.cydezo.healthcoach.settings.BM67DeviceSettingsScreen;
import com.cydezo.healthcoach.settings.BM76PairingActivity;
import com.cydezo.healthcoach.settings.BM81PairingDeviceScreen;
import com.cydezo.healthcoach.settings.SBC53DeviceSettingsScreen;
import com.cydezo.healthcoach.settings.SBM37DeviceSettingsScreen;
import com.cydezo.healthcoach.settings.SBM67PairingDeviceScreen;
import com.cydezo.healthcoach.temperature.TemperatureConnectionActivity;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.GPSTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the list of devices.
 * 
 */
public class DeviceInfoListScreen extends BaseActivity{
	/** integer parameter indicates screen opened from Register screen. */
	public static final int FROM_PERSONAL_INFO = 0;
	/** integer parameter indicates screen opened from settings screen. */
	public static final int FROM_SETTINGS = 1;
	/** integer parameter indicates screen opened from DeviceInfoListScreen screen. */
	public static final int FROM_DEVICE_INFO = 2;
	/** integer parameter indicates screen opened from ActivitySyncSettings screen. */
	public static final int FROM_ACTIVITY_SYNC_SETTINGS = 3;
	/**
	 * slf4j logger named "api_log"; the Bluetooth and permission paths write to it as well as to
	 * Logcat.
	 */
	private final Logger log = LoggerFactory.getLogger("api_log");

	/** integer parameter indicates the screen this screen was opened from. */
	private int from = FROM_PERSONAL_INFO;

	/** The TAG to identify logs. */
	private String TAG = "DeviceInfoListScreen";
	/**
	 * The List of String, Specifies the section headers for the ListView.
	 */
	private List<String> sectionList = null;

	/**
	 * The List of Device, Specifies the list of device items for the ListView.
	 */
	private List<Device> deviceItemList = null;

	/**
	 * The List of Device, Specifies the list of other items for the ListView.
	 */
	private List<Device> otherItemList = null;

	/** The custom list adapter. */
	private ListAdapter deviceInfoListAdapter = null;

	/** The custom list adapter. */
	private ListAdapter ohterItemListAdapter = null;

	/** The custom list adapter. */
	private SeparatedListAdapter separatedListAdapter = null;

	/** The list view showing the devices. */
	private ListView deviceListView = null;

	/** The counter used for grouping the ListView. */
	private int counter = 0;

	/** The Data Helper class object to perform DataBase operations. */
	private DeviceDataHelper deviceDataHelper = null;

	/**
	 * Selection kept across the asynchronous permission and Bluetooth-enable round trips:
	 * clickedDevice sets it, and every path that starts the device screen reads it.
	 */
	private Device selectedDevice = null;
	private Class<?> selectedClass = null;
	/**
	 * When true, the device screen still opens after the user declines to turn Bluetooth on (see
	 * onActivityResult); clickedDevice passes true for BM67, SBM67, BC57, SBM37, SBC53, PO60 and
	 * BM76.
	 */
	private boolean isOpenDeviceScreenOnNo = false;

	private SharedPreferences sharedPreferences ;

	/**
	 * Order matters here: prepereSectionList must fill deviceItemList and otherItemList before the
	 * ListAdapters wrap them, and both adapters must exist before they are added as sections.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_my_devices_list);
		displayToolbar();
		
		Bundle extras = getIntent().getExtras();
		// Without a "From" extra, from keeps its default FROM_PERSONAL_INFO, which later decides
		// what the back button does.
		if(extras != null && extras.containsKey("From")){
			this.from = extras.getInt("From");
		}
		
		deviceDataHelper = new DeviceDataHelper(DeviceInfoListScreen.this);
		prepereSectionList();

		deviceInfoListAdapter = new ListAdapter(DeviceInfoListScreen.this, R.layout.device_list_item, deviceItemList);
		ohterItemListAdapter  = new ListAdapter(DeviceInfoListScreen.this, R.layout.device_list_item, otherItemList);

		separatedListAdapter = new SeparatedListAdapter(DeviceInfoListScreen.this);

		// counter is the index into sectionList: 0 adds the stored-device section and 1 adds the
		// skip section. From settings only the first is added, so 3 stored devices give 4 rows (a
		// header plus 3 devices).
		for(String str : sectionList){
			if(counter == 0){
				separatedListAdapter.addSection(str, deviceInfoListAdapter);
			}else if(counter == 1){
				if(from != FROM_SETTINGS)
					separatedListAdapter.addSection(str, ohterItemListAdapter);
			}
			counter++;
		}
		deviceListView = (ListView)this.findViewById(R.id.systemSettingListView);
		deviceListView.setAdapter(separatedListAdapter);

		// Header rows are disabled through isEnabled, so clicks only arrive on item rows, where
		// getItem returns the two entries [section index, Device] read below.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
				List<Object> returnedItem = separatedListAdapter.getItem(position);
				int section = (Integer) returnedItem.get(0);
				Device device = (Device) returnedItem.get(1);
				Log.d(TAG, "Section: " + section + ", Position: " + position + ", Text: " + device.getDeviceName());
				// The raw list position is passed on, header rows included; clickedDevice turns it
				// into an index within the device section.
				startSelectedDevice(device.getDeviceName() ,position);
			}
		});

		sharedPreferences = this.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

		// Hands this instance to ApplicationMgmt so that other code can reach the screen.
		ApplicationMgmt.setDeviceInfoScreenActivity(this);

	}

	/**
	 * Shows the shared toolbar with an empty title and hides its info icon and save text, which
	 * this screen does not use.
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);

		TextView tvSave = toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	/**
	 * Start selected device according to user device selection.
	 * 
	 * @param deviceName the device name
	 * 
	 * @param position the position of device
	 */
	private void startSelectedDevice(final String deviceName, final int position){

		// Dispatches on the exact, case-sensitive model name; a name matching no branch does
		// nothing. The third argument decides whether the screen still opens if the user refuses
		// to enable Bluetooth.
		if(deviceName.equals("BF70")){
			clickedDevice(position, Bf800PairingScaleSelectionList.class, false);

		}else if(deviceName.equals("SAS75")){
			clickedDevice(position, ActivitySensorActivitySettings.class, false);

		}else if(deviceName.equals("BM67")){
			clickedDevice(position, BM67DeviceSettingsScreen.class, true);

		}else if(deviceName.equals("SBM67")){
			clickedDevice(position, SBM67PairingDeviceScreen.class, true);

		}else if(deviceName.equals("BC57")){
			clickedDevice(position, BC57DeviceSettingsScreen.class, true);

		}else if(deviceName.equals("SBM37")){
			clickedDevice(position, SBM37DeviceSettingsScreen.class, true);

		}else if(deviceName.equals("SBC53")){
			clickedDevice(position, SBC53DeviceSettingsScreen.class, true);

		}else if(deviceName.equals("PO60")){
			clickedDevice(position, PO60AddRemoveDeviceActivity.class, true);

		}else if(deviceName.equals("AS81")) {
			clickedDevice(position, ActivitySensorActivitySettings.class, false);

		}else if(deviceName.equals("BM76")) {
			clickedDevice(position, BM76PairingActivity.class, true);

		}else if(deviceName.equals("SBF70")) {
			clickedDevice(position, Bf800PairingScaleSelectionList.class, false);

		}else if(deviceName.equals("GS435")) {
			clickedDevice(position, ScaleInstruction.class, false);

		}else if(deviceName.equals("FT95")){
			clickedDevice(position, TemperatureConnectionActivity.class, false);

		}else if(deviceName.equals("BF720")){
			clickedDevice(position, ScaleInstruction.class, false);

		}else if(deviceName.equals("SBF73")){
			clickedDevice(position, ScaleInstruction.class, false);

		}else if(deviceName.equals("BM81")) {
			clickedDevice(position, BM81PairingDeviceScreen.class, false);

		}else if(deviceName.equals(getResources().getString(R.string.Devices_SkipDeviceSelection))){

			// The skip row goes straight to TabbedActivity with no Bluetooth or permission checks,
			// and closes this screen.
			Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, TabbedActivity.class);
			tabbedIntent.putExtra("From", FROM_DEVICE_INFO);
			startActivity(tabbedIntent);
			finish();


		}
	}



	/**
	 * Only runs when the device has Bluetooth LE. It stores the selection in fields because the
	 * later permission and enable callbacks need it after this method has returned.
	 */
	private void clickedDevice(int position, Class<?> callingScreen, boolean isDeviceInfo) {
		boolean isBluetooth = DeviceInfoListScreen.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if(isBluetooth){

			// Position 0 is the first section's header, so row position p maps to device index p -
			// 1; for example, position 3 selects the third device in name order.
			selectedDevice = deviceInfoListAdapter.getItem(position - 1);
			selectedClass = callingScreen;
			isOpenDeviceScreenOnNo = isDeviceInfo;

			showBluetoothAlertDialog();

		}else{
			// Without BLE support only an alert is shown, and the previous selection fields are
			// left unchanged.
			showMessage(R.string.Ble_Not_Supported);
		}
	}

	


	/**Prepare the list for bluetooth devices*/
	private void prepereSectionList(){

		sectionList = new ArrayList<String>();
		sectionList.add("   ");
		// A section whose stored-device list is empty shows only its header; sorting is skipped in
		// that case.
		deviceItemList = deviceDataHelper.getDeviceData();
		if(deviceItemList.size() > 0){
			Collections.sort(deviceItemList, new Comparator<Device>() {
				public int compare(Device o1, Device o2) {
					// String.compareTo orders by character code, so upper-case names sort before
					// lower-case ones.
					return o1.getDeviceName().compareTo(o2.getDeviceName());
				}
			});
		}

		otherItemList = new ArrayList<Device>();

		// Only the name is set on this synthetic Device; startSelectedDevice recognises the skip
		// row by comparing against this same localised string.
		Device device = new Device();
		device.setDeviceName(getResources().getString(R.string.Devices_SkipDeviceSelection));
		// The two header strings differ in length (three and four spaces) because they become
		// LinkedHashMap keys in SeparatedListAdapter; equal strings would merge the two sections
		// into one key while headers still gained two entries.
		sectionList.add("    ");
		otherItemList.add(device);
	}

	/**
	 * Finish the Screen.
	 */
	@Override
	public void finish() {
		super.finish();
		// The flag is set on every finish, including the skip-row path.
		Constants.IS_NEW_TASK = true;
	}

	/**
	 * Shows the message for the specified resource ID.
	 * @param Id the resource Id
	 */
	private void showMessage(int Id){
		// Simple one-button alert for the given string resource; OK just dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoListScreen.this);
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(Id);
		builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen; only when it was reached from registration is TabbedActivity
		// opened in its place.
		super.onBackPressed();
		if(this.from == FROM_PERSONAL_INFO){
			Intent intent = new Intent(this, TabbedActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * ArrayAdapter over the given list; data holds the same reference, so getCount from
	 * ArrayAdapter and data.get stay in step.
	 */
	private class ListAdapter extends ArrayAdapter<Device>{
		private List<Device> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int layoutId, List<Device> list) {
			super(context, layoutId, list);
			data = list;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Four-argument form called by SeparatedListAdapter, with position being the index within
		 * this section. Reusing convertView works because device rows have their own view type, so
		 * ListView only hands back views of the same kind.
		 */
		public View getView(int section, int position, View convertView, ViewGroup parent) {
			Device device = data.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_list_item, parent, false);
			}

			TextView txtDeviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
			TextView txtDeviceId = (TextView) convertView.findViewById(R.id.txtDeviceId);
			txtDeviceName.setText(device.getDeviceName());
			// String concatenation turns the id into text, so setText gets a CharSequence rather
			// than a number.
			txtDeviceId.setText(device.getDeviceId()+"");

			return convertView;
		}
	}

	/**
	 * Flattens sections into one list, each a header row followed by its items. With 3 devices and
	 * the skip section the rows are: 0 header, 1 to 3 devices, 4 header, 5 skip row.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * Headers use type 0; item types start at 1 and are offset per section.
		 */
		public static final int TYPE_SECTION_HEADER = 0;

		/**
		 * Insertion order of the LinkedHashMap is what every position walk below relies on, and it
		 * must match the order of headers.
		 */
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		/**
		 * Adds to headers and sections together so that header index i always belongs to the i-th
		 * section.
		 */
		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/** Returns [section index, item] for an item row, an empty list for a header row. */
		@Override
		public List<Object> getItem(int position) {
			// Walks the sections, subtracting each section's size (items + 1). For position 5 in
			// the example: the first size is 4, leaving 1; in the second section 1 < 2, so the
			// result is [1, skip device].
			int section, itemCounter = 0;
			List<Object> list = new ArrayList<Object>();
			for(Object obj : sections.keySet()) {
				ListAdapter adapter = sections.get(obj);
				int size = adapter.getCount() + 1;
				// A header row gives an empty list.
				if(position == 0) return list;
				if(position < size) {
					list.add(section=itemCounter);
					list.add(adapter.getItem(position-1));
					return list;
				}
				position -= size;
				itemCounter++;
			}
			// Positions past the last row give null.
			return null;
		}

		@Override
		public int getCount() {
			// Each section adds its item count plus one header, for example (3 + 1) + (1 + 1) = 6.
			int total = 0;
			for(ListAdapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// One header type plus each adapter's types; two ArrayAdapters with the default of 1
			// give 3, covering every value getItemViewType returns.
			int total = 1;
			for(ListAdapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Same walk as getItem; in the example, position 5 gives 1 + 1 (first section's type
			// count) + 0 = 2, and a position past the end gives -1.
			int type = 1;
			for(Object obj : sections.keySet()) {
				ListAdapter adapter = sections.get(obj);
				int size = adapter.getCount() + 1;
				if(position == 0) return TYPE_SECTION_HEADER;
				if(position < size) return type + adapter.getItemViewType(position-1);
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Makes header rows unclickable, which the item click listener depends on.
			return getItemViewType(position) !=  TYPE_SECTION_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// itemCounter is the section index, used both to pick the header text and to pass to
			// ListAdapter.getView.
			int itemCounter = 0;
			for(Object obj : sections.keySet()) {
				ListAdapter adapter = sections.get(obj);
				int size = adapter.getCount() + 1;
				if(position == 0) return headers.getView(itemCounter, convertView, parent);
				if(position < size) return adapter.getView(itemCounter, position-1, convertView, parent);
				position -= size;
				itemCounter++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change if the list contents change.
			return position;
		}

	}

	/**
	 * Starts the selected screen only after the platform prerequisites are met. On API level S and
	 * above this means the nearby-device permission plus isEnableBluetoothPermission; below S, an
	 * enabled adapter and checkLocationService.
	 */
	private void showBluetoothAlertDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//bluetooth enable access Permission
			if (isNearByDeviceStatus(this)) {
				log.debug("TabbedActivity:  showBluetoothAlertDialog isNearByDeviceStatus permission on");
				if(isEnableBluetoothPermission(this)){
					Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
					tabbedIntent.putExtra("device", selectedDevice);
					tabbedIntent.putExtra("From", this.from);
					startActivity(tabbedIntent);
				}

			} else {
				log.debug("TabbedActivity: showBluetoothAlertDialog isNearByDeviceStatus ask permission");
				// The answer arrives in onRequestPermissionsResult under REQUEST_NEARBY_DEVICE.
				nearByDeviceRequestPermission(this);
			}
			//bluetooth enable access Permission End

		} else {
			BluetoothAdapter mBluetoothAdapter = null;
			// The adapter can be null on hardware without Bluetooth; both null and disabled lead
			// to the enable request below.
			mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
				gps = new GPSTracker(DeviceInfoListScreen.this);

				String INFO = getLocationPermissionName();

				// permStatus is only logged; checkLocationService decides whether to go on.
				int permStatus = checkSelfPermission(INFO);
				log.debug(TAG + " check location permission status : "+permStatus);
				Log.d(TAG, "check location permission status : "+permStatus);

				if(checkLocationService(TAG,DeviceInfoListScreen.this,INFO)) {
					Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
					tabbedIntent.putExtra("device", selectedDevice);
					tabbedIntent.putExtra("From", this.from);
					startActivity(tabbedIntent);
				}

			}else{
				// The flag is set before the system enable dialog opens, and set again in
				// onActivityResult whatever the answer.
				Constants.isBluetoothOpenedRecently = true;
				Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Continues in onActivityResult with ENABLE_BLUETOOTH.
				startActivityForResult(enableBluetoothIntent, RequestIdentifier.ENABLE_BLUETOOTH);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RequestIdentifier.ENABLE_BLUETOOTH){
			// Result of the request to enable bluetooth
			Constants.isBluetoothOpenedRecently = true;
			if(RESULT_OK == resultCode){

				// On S and above, an OK answer starts nothing here; that path only starts screens
				// after the nearby-device checks.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					String INFO = getLocationPermissionName();
					if(checkLocationService(TAG,DeviceInfoListScreen.this,INFO)) {
						Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
						tabbedIntent.putExtra("device", selectedDevice);
						tabbedIntent.putExtra("From", this.from);
						startActivity(tabbedIntent);
					}
				}


			} else {

				// If the user refuses to enable Bluetooth, only screens chosen with isDeviceInfo
				// true are still opened.
				if(isOpenDeviceScreenOnNo) {
					Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
					tabbedIntent.putExtra("device", selectedDevice);
					tabbedIntent.putExtra("From", this.from);
					startActivity(tabbedIntent);
				}
			}
		}else if(requestCode == RequestIdentifier.ENABLE_NFC) {
			// NFC answers only set the flag.
			Constants.isNfcOpenedRecently = true;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log.debug(TAG + " : " + "onRequestPermissionsResult : " + "requestCode" + " : " + requestCode + (grantResults != null && permissions != null && grantResults.length != 0 && permissions.length != 0 ? "" : " permissions or grantResults is not valid "));
		// Empty arrays can arrive when the request is interrupted; in that case nothing happens.
		if (grantResults != null && permissions != null && grantResults.length != 0 && permissions.length != 0) {
			switch (requestCode) {
				// Request code 1, labelled location permission in the logs; only the first grant
				// result is checked.
				case 1:{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Log.d(TAG,"coarse location permission granted");
						log.debug(TAG + " : " + "coarse location permission granted");
						//start the selected class
						Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
						tabbedIntent.putExtra("device", selectedDevice);
						tabbedIntent.putExtra("From", this.from);
						startActivity(tabbedIntent);

					}else{
						//request for permission denied
						boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
						Log.d(TAG,"coarse location permission denied : showRationale : "+ showRationale);
						log.debug(TAG + " : " + "coarse location permission denied : showRationale : "+ showRationale);
						// After a denial, showRationale is false when the system will no longer
						// show the prompt, so a non-cancelable dialog explains the denial instead.
						if (!showRationale) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoListScreen.this);
							builder.setTitle(this.getResources().getString(R.string.Alert_Header));
							builder.setMessage(this.getResources().getString(R.string.permission_denied_message_location_access));
							builder.setPositiveButton(R.string.Btn_Ok, null);
							builder.setCancelable(false);
							AlertDialog alertDialog = builder.create();
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Log.d(TAG,"coarse location permission enable dialog display");
									log.debug(TAG + " : " + "coarse location permission enable dialog display");
								}
							});
							alertDialog.show();
						}
					}
					break;
				}
				case RequestIdentifier.REQUEST_NEARBY_DEVICE:{
					// Granted: the Bluetooth permission and adapter checks run again before the
					// screen opens; the log line below is written either way.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						/*start the selected class*/
						if(btPermissionStatus(this)){

							if(isEnableBluetoothPermission(this)){
								Intent tabbedIntent = new Intent(DeviceInfoListScreen.this, selectedClass);
								tabbedIntent.putExtra("device", selectedDevice);
								tabbedIntent.putExtra("From", this.from);
								startActivity(tabbedIntent);
							}

						}

						log.debug(TAG + " :"+ "BT connect and scan permission Granted ....");


					}else{
						//request for permission denied
						boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
						Log.d(TAG,"BT connect and scan permission : "+ showRationale);
						log.debug(TAG + " : " + "BT connect and scan permission : "+ showRationale);
						// Same pattern as the location case, using a message string from the BLE
						// library's resources.
						if (!showRationale) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoListScreen.this);
							builder.setTitle(this.getResources().getString(R.string.Alert_Header));
							builder.setMessage(this.getResources().getString(com.dalnenor.bleapi.R.string.permission_denied_message_nearbydevice_access));
							builder.setPositiveButton(R.string.Btn_Ok, null);
							builder.setCancelable(false);
							AlertDialog alertDialog = builder.create();
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Log.d(TAG,"BT connect and scan permission enable dialog display");
									log.debug(TAG + " :"+ "BT connect and scan permission enable dialog display");
								}
							});
							alertDialog.show();
						}

					}
					break;
				}
			}
		}
	}



}
