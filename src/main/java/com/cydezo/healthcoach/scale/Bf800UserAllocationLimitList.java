/*
 * Shows a single-choice list of user detection limits for a connected scale and writes the chosen
 * value back when the user leaves the screen. The scale name from the launch extras picks one of
 * four paths. BF720 and SBF73 read settings through their BLE helpers and get the result as an
 * Otto bus event. GS435 asks GS435ScaleService and gets a broadcast. Any other name reads the
 * stored BF800 configuration at once. Every path ends by building the row list and a one-header
 * SeparatedListAdapter; row clicks set currentDetactionLimit, which onBackPressed compares with
 * the stored configuration for that scale before writing, while disconnect events close the
 * screen.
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
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.enums.WeightThreshold;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleSetting;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bf800UserAllocationLimitList extends BaseActivity
{
	private Logger log = LoggerFactory.getLogger(Bf800UserAllocationLimitList.class);
	private static final String TAG = Bf800UserAllocationLimitList.class.getSimpleName();
	private Bundle bndArgs;
	private BleApi mBleApi = null;
	/**
	 * Holds section titles; both prepare methods replace it with a new one-title list before
	 * setDataForAdapter runs.
	 */
	private List<String> sectionList = new ArrayList<String>();
	/**
	 * Replaced with a fresh list on each prepare call, which is why setDataForAdapter builds new
	 * adapters instead of notifying the old ones.
	 */
	private List<UserAllocationLimit> userAllocationLimitList = new ArrayList<UserAllocationLimit>();
	private ListAdapter userAllocationLimitAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private ListView allocationLimitListView = null;
	/**
	 * Selects the branch taken in onCreate, onGetScaleSetting, onBackPressed, onResume and
	 * onPause, so all of them must agree on the same names.
	 */
	private String currentScaleName = "";
	private DeviceDataHelper deviceDataHelper = null;
	/** Instance of ProgressDialog */
	private ProgressDialog progressDialog = null;
	private WriteDeviceUnit writeDeviceUnit;
	/** Instance of Utilities class */
	private Utilities utility;
	/**
	 * The one selection value shared by the read paths, the click handler and onBackPressed; it
	 * stays 0 until a read or a click sets it.
	 */
	private int currentDetactionLimit=0;
	/** Instance of BleApi class*/
	private BleApiForNewScale bleApiForNewScale = null;
	private FetchScaleSettings fetchScaleSettings;
	private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73=null;
	
	
	/**
	 * Set data for list view adapter.
	 */
	private void setDataForAdapter()
	{
		// Create the adapter that will return a view for each user to be displayed
		userAllocationLimitAdapter = new ListAdapter(this, R.layout.list_item_new_checkbox, userAllocationLimitList);

		// Create the separated list adapter
		separatedListAdapter = new SeparatedListAdapter(this);

		// Add sections as separate lists to separated list adapter
		for(String sectionTitle : sectionList)
		{
			// Every section gets the same row adapter; in this class sectionList only ever has one
			// title, so the list shows one header followed by the rows.
			separatedListAdapter.addSection(sectionTitle, userAllocationLimitAdapter);
		}

		// Set the adapter to the separated list adapter
		allocationLimitListView.setAdapter(separatedListAdapter);

		// Capture list item clicks
		allocationLimitListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Store the current Allocation Limit to the respective section and update the adapter notification
				for(int index=1;index<=userAllocationLimitList.size();index++)
				{
					// The header sits at position 0 and is disabled through isEnabled, so clicks
					// land on 1..n and row index is position minus 1. Example: three rows, click
					// at position 2, row 1 becomes checked and its limit is copied, rows 0 and 2
					// are cleared, leaving exactly one checked row.
					if(position == index)
					{
						userAllocationLimitList.get(index-1).setChecked(true);
						currentDetactionLimit=userAllocationLimitList.get(index-1).getLimit();
					}
					else
					{
						userAllocationLimitList.get(index-1).setChecked(false);
					}
				}
				// Update the adapter after the data is updated
				userAllocationLimitAdapter.notifyDataSetChanged();
				// The ListView is bound to the separated adapter, so notifying only the inner
				// adapter would not redraw the list; both are notified.
				separatedListAdapter.notifyDataSetChanged();
				log.info(TAG,userAllocationLimitList.get(position - 1).getAllocationLimit());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the view of this activity
		setContentView(R.layout.activity_bf800_user_allocation_limit_listview);
		bndArgs = getIntent().getExtras();
		// Without the extra, currentScaleName stays empty and onCreate takes the stored BF800 path
		// below.
		if(bndArgs != null && bndArgs.containsKey("currentScaleName")){
			currentScaleName = bndArgs.getString("currentScaleName");
			// Copies the name into a static in the BLE library so code outside this activity sees
			// the same scale.
			BleConstants.currentScaleName = currentScaleName;

		}
		displayToolbar();
		utility = new Utilities();

		// Set bf800 user allocation limit reference
		ApplicationMgmt.setBf800UserAllocationLimit(this);
		deviceDataHelper = new DeviceDataHelper(this);
		allocationLimitListView = (ListView)findViewById(R.id.list);

		if ("BF720".equalsIgnoreCase(currentScaleName)) {
			bleApiForNewScale = new BleApiForNewScale(this);
			// The result comes back asynchronously as a GetScaleSetting event handled by
			// onGetScaleSetting, which builds the list; until then the list has no adapter.
			bleApiForNewScale.readScaleSetting();
		}else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
			bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
			bleApiForNewScaleSBF73.readScaleSetting();
		}
		else if (!TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
			// Any earlier fetch task is passed to destroyAsync before a new one is created, so
			// only the newest task is kept in the field.
			destroyAsync(fetchScaleSettings);
			fetchScaleSettings = new FetchScaleSettings();
			// The list for GS435 is built later, when mGattUpdateReceiver gets the settings
			// broadcast.
			fetchScaleSettings.execute();
		}
		
		else
		{
			try
			{
				// If getInstance throws, mBleApi stays null and the limit stays at its current
				// value; the list below is still built, and onBackPressed and onResume skip their
				// BleApi work because they test mBleApi for null.
				mBleApi = BleApi.getInstance(getApplicationContext());
				// Set the data transfer mode to manual
				mBleApi.setScaleDataTransferMode(1);

				// Retrieve the current Allocation Limit from the stored BF800 configuration
				currentDetactionLimit=Constants.BF800DeviceConfiguration.getUserDetectionLimits();
			}catch (BleNotEnableException bleNotEnableException){
				log.error("Ble feature is not enabled.",bleNotEnableException);
				bleNotEnableException.printStackTrace();
			}
			catch (BleNotSupportedException bleNotSupportedException){
				log.error("Ble feature is not supported.",bleNotSupportedException);
				bleNotSupportedException.printStackTrace();
			}

			// Prepare section list
			prepereSectionList();
			// Initiate the adapter with relevant data
			setDataForAdapter();
		}

	}

	private void displayToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		ImageView infoImgView = toolbar.findViewById(R.id.ivInfo);
		TextView saveTextView = toolbar.findViewById(R.id.tvSave);

		toolbar.setTitle("");
		infoImgView.setVisibility(View.GONE);
		saveTextView.setVisibility(View.GONE);
	}

	@Subscribe
	public void onGetScaleSetting(GetScaleSetting getScaleSetting)
	{
		// Only BF720 and SBF73 screens act on this event; a null event is ignored and the list is
		// not built.
		if ("BF720".equalsIgnoreCase(currentScaleName)||"SBF73".equalsIgnoreCase(currentScaleName)) {
			if (getScaleSetting != null) {
				// The limit is set on the posting thread before the Runnable is queued, so the
				// UI-thread code reads the new value.
				currentDetactionLimit = getScaleSetting.getDetectionLimit();
				// This Method Will Run On Main Thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Prepare section list
						log.debug("currentDetactionLimit", "currentDetactionLimit =>" + currentDetactionLimit);
						prepereSectionListForNewScale();
						// Initiate the adapter with relevant data
						setDataForAdapter();
					}
				});
			}
		}
	}

	/**
	 * Method to add Allocation Limit sections to the List View
	 */
	private void prepereSectionList()
	{
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits));
		// Builds the rows from currentDetactionLimit, so the limit must be set before this call.
		userAllocationLimitList = getUserAllocationLimitData();
	}

	/**
	 * Method to set allocation limit text and checkbox status for each of the section item
	 */
	public ArrayList<UserAllocationLimit> getUserAllocationLimitData()
	{
		ArrayList<UserAllocationLimit> userAllocationLimits = new ArrayList<UserAllocationLimit>();

		UserAllocationLimit sensitive = new UserAllocationLimit();
		sensitive.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Sensitive));
		// A row is checked when the limit equals its own value (1, 2 or 4). If the limit matches
		// none of them, no row starts checked.
		sensitive.setChecked(currentDetactionLimit == 1);
		// Each row carries its WeightThreshold value as its limit, and a click copies that value
		// into currentDetactionLimit for onBackPressed.
		sensitive.setLimit(WeightThreshold.UD_Sensitive.getValue());
		userAllocationLimits.add(sensitive);
		
		UserAllocationLimit normal = new UserAllocationLimit();
		normal.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Normal));
		normal.setChecked(currentDetactionLimit == 2);
		normal.setLimit(WeightThreshold.UD_Normal.getValue());
		userAllocationLimits.add(normal);

		UserAllocationLimit permissive = new UserAllocationLimit();
		permissive.setAllocationLimit(getResources().getString(R.string.UserAllocationLimit_Permissive));
		permissive.setChecked(currentDetactionLimit == WeightThreshold.UD_Generous.getValue());
		permissive.setLimit(WeightThreshold.UD_Generous.getValue());
		userAllocationLimits.add(permissive);

		return userAllocationLimits;
	}

	@Override
	public void onBackPressed()
	{
		if("BF720".equalsIgnoreCase(currentScaleName)) {
			// Writes only when the selection differs from the stored BF720 configuration; the
			// stored device unit is sent unchanged with the new limit.
			if(bleApiForNewScale != null && Constants.BF720DeviceConfiguration != null && currentDetactionLimit != Constants.BF720DeviceConfiguration.getUserDetectionLimits())
			{
				bleApiForNewScale.writeScaleData(currentDetactionLimit, Constants.BF720DeviceConfiguration.getDeviceUnit(), false);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				dismiss(TAG,progressDialog);

			}
		}
		else if ("SBF73".equalsIgnoreCase(currentScaleName)) {
			if(bleApiForNewScaleSBF73 != null && Constants.SBF73DeviceConfiguration != null && currentDetactionLimit != Constants.SBF73DeviceConfiguration.getUserDetectionLimits())
			{
				bleApiForNewScaleSBF73.writeScaleData(currentDetactionLimit, Constants.SBF73DeviceConfiguration.getDeviceUnit(), false);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				dismiss(TAG,progressDialog);
			}
		}
		else if (!TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
			// Dereferences GS435DeviceConfiguration without a null check, so it must already be
			// loaded when this screen is used for GS435.
			log.debug("getUserDetectionLimits", "getUserDetectionLimits => " + Constants.GS435DeviceConfiguration.getUserDetectionLimits());
			destroyAsync(writeDeviceUnit);
			writeDeviceUnit = new WriteDeviceUnit();
			// The comparison with the stored value happens inside WriteDeviceUnit on a background
			// thread, not here.
			writeDeviceUnit.execute();
		} else
		{
			// Check if the allocation limit in database matches with the selected option
			if(mBleApi != null && currentDetactionLimit != Constants.BF800DeviceConfiguration.getUserDetectionLimits())
			{


				if(currentDetactionLimit == WeightThreshold.UD_Sensitive.getValue())
				{
					// The reference pairs (1, 2), (2, 22) and (4, 22) are passed to BleApi as
					// given, each tied to one threshold option.
					setReferDefinitionToWeightThreshold(1, 2);
				}
				else if(currentDetactionLimit == WeightThreshold.UD_Normal.getValue())
				{
					setReferDefinitionToWeightThreshold(2, 22);
				}
				else if(currentDetactionLimit == WeightThreshold.UD_Generous.getValue())
				{
					setReferDefinitionToWeightThreshold(4, 22);
				}				// Replace the allocation limit with currently selected allocation limit and store it to database
				Constants.BF800DeviceConfiguration.setUserDetectionLimits(currentDetactionLimit);
				deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
			}
		}
		// For GS435 the write runs in an AsyncTask that can outlive this call. Its `onPostExecute`
		// therefore checks `isDestroyed` before dismissing the dialog.
		super.onBackPressed();
	}

	/**
	 * Method to set Weight Threshold when Detection limit changed
	 * @param first : the first Weight Threshold
	 * @param Second : the Second Weight Threshold
	 */
	private void setReferDefinitionToWeightThreshold(double first, double Second) {
		// Narrows both values to float for the BleApi call; the double parameters add nothing
		// beyond that cast.
		mBleApi.setReferDefinitionToWeightThreshold((float)first, (float)Second);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Set after super.finish on every finish call, including the ones from the disconnect
		// handlers.
		Constants.IS_NEW_TASK = true;
	}

	@Subscribe
	public void onDisConnectDevice(DisConnectDevice weighingValue)
	{
		// runOnUiThread makes the close calls and finish run on the main thread whatever thread
		// posts the event.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes the related user-management and scale-settings screens through
				// ApplicationMgmt before finishing this one.
				ApplicationMgmt.closeBf800UserManagement();
				ApplicationMgmt.closebf800SelectedScaleSettings();
				finish();
			}
		});
	}
	@Subscribe
	public void onDeviceDisconnected(Bf800DeviceDisconnected device)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A GS435 disconnect closes the GS435 settings screen before this one.
				ApplicationMgmt.closescaleGS435Settings();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BleApi notifications are registered only when mBleApi exists and no scale name came in
		// the extras; onPause uses the same test, so every registration is paired with an
		// unregistration.
		if (mBleApi != null && TextUtils.isEmpty(currentScaleName)) {
			BleApi.registerForNotifications(this);
		}
		if (deviceDataHelper == null) {
			deviceDataHelper = new DeviceDataHelper(this);
		}
		if (!TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
			// The overload with a receiver-export flag exists from API 33; older versions use the
			// two-argument call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter());
			}
		}
		// Both helpers are passed through the connection checks and the returned values replace
		// the fields, so a non-null field in onPause matches what these calls returned.
		bleApiForNewScale=checkBF720ConnectionStatus(currentScaleName,bleApiForNewScale,this);
		bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(currentScaleName, bleApiForNewScaleSBF73,this);

	}


	@Override
	protected void onPause() {
		super.onPause();
		if (mBleApi != null && TextUtils.isEmpty(currentScaleName)) {
			BleApi.unRegisterForNotifications(this);
		}
		if (!TextUtils.isEmpty(currentScaleName) && currentScaleName.equalsIgnoreCase("GS435")) {
			// Unregistering a receiver that was never registered throws IllegalArgumentException;
			// this stays paired with onResume because both check the same GS435 name.
			unregisterReceiver(mGattUpdateReceiver);
		}
		if (null != bleApiForNewScale) {
			bleApiForNewScale.unRegisterForNotifications();
		}
		if (null != bleApiForNewScaleSBF73) {
			bleApiForNewScaleSBF73.unRegisterForNotifications();
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog left showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	private void prepereSectionListForNewScale() {
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.Settings_BF800_lblUserDetectionLimits));
		// Same as prepereSectionList but with the three GS435-labelled options whose limits are 2,
		// 3 and 4, used by the BF720, SBF73 and GS435 paths.
		userAllocationLimitList = getUserAllocationLimitDataNewScale();

	}

	public ArrayList<UserAllocationLimit> getUserAllocationLimitDataNewScale() {
		// Unknown limits fall back to the middle option (3)
		ArrayList<UserAllocationLimit> userAllocationLimits = new ArrayList<UserAllocationLimit>();
		if (currentDetactionLimit == 2 || currentDetactionLimit == 3 || currentDetactionLimit == 4) {
			UserAllocationLimit userAllocationLimit1 = new UserAllocationLimit();
			userAllocationLimit1.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit1));
			userAllocationLimit1.setChecked(currentDetactionLimit == 2);
			userAllocationLimit1.setLimit(2);
			userAllocationLimits.add(userAllocationLimit1);

			UserAllocationLimit userAllocationLimit2 = new UserAllocationLimit();
			userAllocationLimit2.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit2));
			userAllocationLimit2.setChecked(currentDetactionLimit == 3);
			userAllocationLimit2.setLimit(3);
			userAllocationLimits.add(userAllocationLimit2);

			UserAllocationLimit userAllocationLimit3 = new UserAllocationLimit();
			userAllocationLimit3.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit3));
			userAllocationLimit3.setChecked(currentDetactionLimit == 4);
			userAllocationLimit3.setLimit(4);
			userAllocationLimits.add(userAllocationLimit3);
		}
		else{
			// The fallback also writes 3 back into currentDetactionLimit. Example: the scale
			// reports 0, the middle row is shown checked and the limit becomes 3, so onBackPressed
			// writes 3 if the stored value is still 0.
			currentDetactionLimit=3;
			UserAllocationLimit userAllocationLimit1 = new UserAllocationLimit();
			userAllocationLimit1.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit1));
			userAllocationLimit1.setChecked(false);
			userAllocationLimit1.setLimit(2);
			userAllocationLimits.add(userAllocationLimit1);

			UserAllocationLimit userAllocationLimit2 = new UserAllocationLimit();
			userAllocationLimit2.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit2));
			userAllocationLimit2.setChecked(true);
			userAllocationLimit2.setLimit(3);
			userAllocationLimits.add(userAllocationLimit2);

			UserAllocationLimit userAllocationLimit3 = new UserAllocationLimit();
			userAllocationLimit3.setAllocationLimit(getResources().getString(R.string.GS435_userAllocation_Limit3));
			userAllocationLimit3.setChecked(false);
			userAllocationLimit3.setLimit(4);
			userAllocationLimits.add(userAllocationLimit3);
		}
		return userAllocationLimits;

	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Reached after FetchScaleSettings started the service; the dialog it opened is
			// dismissed here.
			if ("RECEIVED_ScaleSetting".equalsIgnoreCase(action)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// OnReadScaleSettings event received
				receiveScaleSetting();
			// receiveScaleSetting stores the decoded limit in GS435DeviceConfiguration first, so
			// this read picks up the value just received.
			currentDetactionLimit = Constants.GS435DeviceConfiguration.getUserDetectionLimits();
				log.debug("currentDetactionLimit", "currentDetactionLimit =>" + currentDetactionLimit);

			prepereSectionListForNewScale();
			setDataForAdapter();
			} else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
				// Both disconnect actions are handled by the same gattGS435Disconnect call.
				gattGS435Disconnect(Bf800UserAllocationLimitList.this);

			} else if ("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
				gattGS435Disconnect(Bf800UserAllocationLimitList.this);
			}
		}
	};

	private void receiveScaleSetting() {

		// Reads the last settings packet that GS435ScaleService left in a static field; this
		// method must run only after that field has been filled.
		byte[] result = GS435ScaleService.receivedScaleSetting;
		log.debug(TAG + " : =>  receiveScaleSetting ");

		String[] units = {"Kilo", "Pound", "Stone"};
		// Masking with 0xff makes the byte unsigned. The units array only labels the log line, and
		// the raw index is what gets stored.
		int unitIndex = result[1]&0xff;
			log.debug("ScaleUnit", "ScaleUnit => " +units[unitIndex] + " Unit => " +unitIndex );
		Constants.GS435DeviceConfiguration.setDeviceUnit(unitIndex);

		// Weight threshold is a little-endian 16-bit value in tenths
		int value = 0;
		// Masking after the shift drops the sign bits a negative byte would spread. Example:
		// result[4]=30, result[5]=0 gives 30, then 3.0, then stored limit 3; WriteDeviceUnit
		// multiplies by 10 to send 30.
		int firstNibble = (result[5] << 8) & 0x0000FF00;
		int secondNibble = result[4] & 0x000000FF;
		value = firstNibble + secondNibble;
		float fValue = (float) value / 10f;
		double x = fValue;
		Double doubleVal = new Double(Double.parseDouble(String.valueOf(x)));

		// intValue truncates any fraction, so a raw 35 (3.5) is stored as 3.
		Constants.GS435DeviceConfiguration.setUserDetectionLimits(doubleVal.intValue());

			log.debug("WeightThreshold", "WeightThreshold => " + doubleVal);

	}

	private void setProgressDialog() {
		// The dialog is created once and reused by both async tasks, so its setup runs only on
		// first use.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
		}
		// Showing a dialog on a finishing or destroyed activity fails, so in that case the dialog
		// is only created and not shown.
		if(!this.isFinishing() && !this.isDestroyed()){
			progressDialog.show();
		}
	}

	private class FetchScaleSettings extends AsyncTask<Void,Void,Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until mGattUpdateReceiver gets the settings broadcast or
			// onDestroy dismisses it, because this task has no onPostExecute.
			setProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Intent intent = null;
			if (currentScaleName.equalsIgnoreCase("GS435")) {
				intent = new Intent(Bf800UserAllocationLimitList.this, GS435ScaleService.class);
			}
			if (intent != null) {
				// The service reads this flag to perform a settings read; its reply comes back as
				// the RECEIVED_ScaleSetting broadcast.
				intent.putExtra("ReadScaleSetting", true);
				startService(intent);
			}
			return null;
		}
	}
	private class WriteDeviceUnit extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressDialog();

		}

		@Override
		protected Void doInBackground(Void... params) {
			utility.writeDetailLogs(Bf800UserAllocationLimitList.this, "Detailed Logs : Scale : onBackPressed : ", "onBackPressed", 0);

			// Nothing is written or sent when the selection equals the stored GS435 limit.
			if (currentDetactionLimit != Constants.GS435DeviceConfiguration.getUserDetectionLimits()) {
				// Any value other than 2, 3 or 4 is stored as 3, matching the fallback in
				// getUserAllocationLimitDataNewScale.
				if (currentDetactionLimit == 2) {
					Constants.GS435DeviceConfiguration.setUserDetectionLimits(2);
				} else if (currentDetactionLimit == 3) {
					Constants.GS435DeviceConfiguration.setUserDetectionLimits(3);
				} else if (currentDetactionLimit == 4) {
					Constants.GS435DeviceConfiguration.setUserDetectionLimits(4);
				} else {
					Constants.GS435DeviceConfiguration.setUserDetectionLimits(3);
				}
				deviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);

				log.debug("updateDeviceClientDetails", "ScaleUserAllocation : updateDeviceClientDetails => " + Constants.currentGS435User.getId());
				// The configuration is read again after the update so the id linked to the current
				// user below comes from the stored row.
				Constants.GS435DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
				Constants.currentGS435User.setDeviceClientRelationshipId(Constants.GS435DeviceConfiguration.getId());
				deviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
				// The current user is reloaded by relationship id, so the body fat value sent
				// below comes from the database.
				Constants.currentGS435User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
				Intent intent = new Intent(Bf800UserAllocationLimitList.this, GS435ScaleService.class);
				intent.putExtra("WriteUnit", true);
				intent.putExtra("Language", Constants.LANGUAGE);
				intent.putExtra("TimeFormat", Constants.TIME_FORMAT);
				intent.putExtra("Unit", Constants.GS435DeviceConfiguration.getDeviceUnit());
				// Limits are sent in tenths. Example: limit 4 is sent as 40, the inverse of the
				// division by 10 in receiveScaleSetting.
				intent.putExtra("weightThreshold", Constants.GS435DeviceConfiguration.getUserDetectionLimits() * 10);

				double bfValue = Double.valueOf("" + Constants.currentGS435User.getBf());
				// Body fat keeps its decimal when scaled, so 12.7 is sent as 127.
				intent.putExtra("bodyFatThreshold", (int) Math.round(bfValue * 10));

				startService(intent);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onBackPressed finishes the activity right after starting this task, so the dialog
			// may still be attached to an activity that is being torn down.
			if (progressDialog != null && progressDialog.isShowing()) {
				if(!isDestroyed()) {
					progressDialog.dismiss();

				}
			}
		}
	}
	/**
	 * Item of the allocation limit list: label, selection state and limit value.
	 */
	private class UserAllocationLimit
	{
		/** Refers Allocation Limit */
		private String allocationLimit;
		/**
		 * The value compared with and written to the scale configuration; allocationLimit is only
		 * the displayed label.
		 */
		private int limit;
		public int getLimit() {
			return limit;
		}
		public void setLimit(int limit) {
			this.limit = limit;
		}
		/** Refers Allocation Limit checked or unchecked */
		private boolean isChecked;

		public String getAllocationLimit()
		{
			return allocationLimit;
		}
		public void setAllocationLimit(String allocationLimit)
		{
			this.allocationLimit = allocationLimit;
		}
		public boolean isChecked()
		{
			return isChecked;
		}
		public void setChecked(boolean isChecked)
		{
			this.isChecked = isChecked;
		}
	}

	/**
	 * Adapter showing each allocation limit with a checkbox.
	 */
	private class ListAdapter extends ArrayAdapter<UserAllocationLimit>
	{
		/** Allocation Limit list data of current allocation limit list view adapter. */
		private List<UserAllocationLimit> data;

		/** Inflater to inflate the layout for current allocation limit list view adapter. */
		private LayoutInflater inflater;

		/**
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param objects ListData
		 */
		public ListAdapter(Context context, int textViewResourceId, List<UserAllocationLimit> objects)
		{
			// data keeps the same list reference, so the click handler's setChecked changes are
			// shown after notifyDataSetChanged without copying.
			super(context, textViewResourceId, objects);

			// Set allocation limit list view adapter data
			data = objects;

			// Get layout inflater service instance to inflate the xml layout
			inflater = (LayoutInflater) Bf800UserAllocationLimitList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * An overload with a section index, called only by SeparatedListAdapter.getView; the
		 * section argument is unused, and position is the row index within this adapter.
		 */
		public View getView(int section, int position, View convertView, ViewGroup parent)
		{
			UserAllocationLimit userAllocationLimit = data.get(position);
			if (convertView == null)
			{
				// A recycled view is reused only for the same view type, which
				// SeparatedListAdapter keeps separate for header and row views through
				// getItemViewType.
				convertView = inflater.inflate(R.layout.list_item_new_checkbox, null);
			}
			TextView languageName = (TextView) convertView.findViewById(R.id.lblLanguageName);
			CheckBox ischeched = (CheckBox) convertView.findViewById(R.id.chkLanguage);
			languageName.setText(userAllocationLimit.getAllocationLimit());
			ischeched.setChecked(userAllocationLimit.isChecked());
			return convertView;
		}
	}

	/**
	 * Facilitates the implementation of a separated list adapter. 
	 * This is a BaseAdapter, as the adapter manages a list of adapters rather than data.
	 */
	private class SeparatedListAdapter extends BaseAdapter
	{
		/** Map currently associated with the separated list adapter. */
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();

		/** Header for the list adapter. */
		public final ArrayAdapter<String> headers;

		/** Constant defined for the header type. */
		public final static int TYPE_SECTION_HEADER = 0;

		/**
		 * 
		 * @param context
		 */
		public SeparatedListAdapter(Context context)
		{
			// Header titles live in their own ArrayAdapter so header rows can be drawn with the
			// list_header layout.
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		/**
		 * 
		 * @param headerTitle ListHeaderTitle
		 * @param adapter ListAdapter
		 */
		public void addSection(String headerTitle, ListAdapter adapter)
		{
			// Header order and map order both follow insertion; a repeated title replaces the map
			// entry while headers gains another row.
			headers.add(headerTitle);
			sections.put(headerTitle, adapter);
		}

		@Override
		public List<Object> getItem(int position)
		{
			// Returns an empty list for a header, [section index, row] for a row, and null past
			// the end. Example: one section of 3 rows, position 2 gives [0, row 1].
			List<Object> objectList = new ArrayList<Object>();
			int sectionIndex = 0;
			for (Object section : this.sections.keySet())
			{
				ListAdapter adapter = sections.get(section);
				// Each section spans its rows plus one header, so position is reduced by that size
				// when moving to the next section.
				int size = adapter.getCount() + 1;

				// Check if position falls within this section
				if (position == 0)
				{
					return objectList;
				}

				if (position < size)
				{
					objectList.add(sectionIndex);
					objectList.add(adapter.getItem(position - 1));
					return objectList;
				}

				// Otherwise jump into next section
				position -= size;
				sectionIndex++;
			}
			return null;
		}

		@Override
		public int getCount()
		{
			// Total together all sections, plus one for each section header
			int total = 0;
			for (ListAdapter adapter : sections.values())
			{
				// Example: one section with 3 rows gives 4 list positions.
				total += adapter.getCount() + 1;
			}
			return total;
		}

		@Override
		public int getViewTypeCount()
		{
			// Assume that headers count as one, then total all sections
			int total = 1;
			for (ListAdapter adapter : sections.values())
			{
				// Headers take type 0 and each section's row types follow. Example: one plain
				// ArrayAdapter section gives 1 + 1 = 2 types.
				total += adapter.getViewTypeCount();
			}
			return total;
		}

		@Override
		public int getItemViewType(int position)
		{
			int type = 1;
			for (Object section : this.sections.keySet())
			{
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// Check if position falls within this section
				if (position == 0)
				{
					return TYPE_SECTION_HEADER;
				}

				if (position < size)
				{
					// Offsets the row type by 1 past the header type; with one section every row
					// is type 1. Positions past the end return -1.
					return type + adapter.getItemViewType(position - 1);
				}

				// Otherwise jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Makes headers unclickable, which lets onItemClick assume every click is on a row.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int sectionIndex = 0;
			for (Object section : this.sections.keySet())
			{
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// Check if position falls within this section
				if (position == 0)
				{
					// The header adapter is indexed by section number, so its order must match the
					// map's key order.
					return headers.getView(sectionIndex, convertView, parent);
				}

				if (position < size)
				{
					return adapter.getView(sectionIndex, position - 1, convertView, parent);
				}

				// Otherwise jump into next section
				position -= size;
				sectionIndex++;
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Positions are stable for this fixed list, so the position doubles as the id.
			return position;
		}
	}
}
