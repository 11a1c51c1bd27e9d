/*
 * Shows a one-section list of weight units for a scale, picks the current unit, and sends the
 * user's choice back to the device; which scale model applies comes from the "currentScaleName"
 * extra. BF720 and SBF73 read settings through helper objects and report back as bus events, GS435
 * goes through a service and broadcasts, and any other name uses BleApi with the BF800
 * configuration. Each path ends the same way: it sets currentUnit, then prepareSectionList
 * rebuilds imperialUnitList, then setAdapterData binds it. A shared progress dialog covers reads
 * and writes, with the handler posting a delayed dismissal as a timeout.
 */
package com.cydezo.healthcoach.scale;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.NewScalePostEvent.CloseDialog;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleSetting;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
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

public class Bf800ImperialUnitSelectionList extends BaseActivity {

	/**
	 * Set only in the fallback branch of onCreate, so non-null means the older BleApi path is in
	 * use.
	 */
	private BleApi mBleApi = null;
	/**
	 * Unit code of the selected entry; the numbering depends on the model (1/2/4 for older scales,
	 * 0/1/2 for BF720 and SBF73, 0/1 for GS435).
	 */
	private int currentUnit;
    private Bundle bndArgs;
    private BleApiForNewScale bleApiForNewScale;
	private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    private ArrayList<ImperialUnit> imperialUnitList = null;
	private ArrayList<String> sectionList = null;
	private Utilities utility = new Utilities();
	private DeviceDataHelper deviceDataHelper = null;
	private ProgressDialog progressDialog = null;
	private static final String TAG = Bf800ImperialUnitSelectionList.class.getSimpleName();
	private FetchScaleSettings fetchScaleSettings;
	private WriteDeviceUnit writeDeviceUnit;
	private Logger log = LoggerFactory.getLogger(Bf800ImperialUnitSelectionList.class);
	private ListView unitSelectionListView = null;
	private ListAdapter imperialUnitListAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread where
	 * the dialog lives.
	 */
	private Handler handler = new Handler();
	private String CurrentScaleName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_bf800_imperial_unit_selection_listview);
		deviceDataHelper = new DeviceDataHelper(this);
		ApplicationMgmt.setscaleBf800ImperialUnitSelectionList(this);
		bndArgs = getIntent().getExtras();
		if(bndArgs != null && bndArgs.containsKey("currentScaleName")) {
			CurrentScaleName = bndArgs.getString("currentScaleName");
			// The scale name is also published to BleConstants so BLE code outside this screen
			// sees which model is being configured.
			BleConstants.currentScaleName = CurrentScaleName;
		}

		displayToolbar();

		unitSelectionListView = (ListView)findViewById(R.id.list);

		// Each branch starts a read; the first three fill the list only when the device answers,
		// while the fallback uses the stored BF800 unit at once.
		if("BF720".equalsIgnoreCase(CurrentScaleName)) {
			bleApiForNewScale = new BleApiForNewScale(this);
			bleApiForNewScale.readScaleSetting();
		} else if("SBF73".equalsIgnoreCase(CurrentScaleName)) {
			bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
			bleApiForNewScaleSBF73.readScaleSetting();
		} else if(isGS435Scale()) {
			fetchScaleSettings = new FetchScaleSettings();
			fetchScaleSettings.execute();
		} else {
			try {
				mBleApi = BleApi.getInstance(getApplicationContext());
				// The fallback uses the unit already stored in the BF800 configuration rather than
				// waiting for a device reply, which is why the list can be built right away below.
				mBleApi.setScaleDataTransferMode(1);
				currentUnit = Constants.BF800DeviceConfiguration.getDeviceUnit();
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled.", e);
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported.", e);
				e.printStackTrace();
			}
			prepareSectionList();
			setAdapterData();
		}
	}

	@Subscribe
	public void onDisConnectDevice(DisConnectDevice event) {
		// Closes the related scale screens and this one only when the event names no device or
		// names SBF73, and this screen is configuring BF720 or SBF73.
		if((TextUtils.isEmpty(event.deviceName) || "SBF73".equals(event.deviceName))
				&& ("BF720".equalsIgnoreCase(CurrentScaleName) || "SBF73".equalsIgnoreCase(CurrentScaleName))
				&& (bleApiForNewScale != null && bleApiForNewScaleSBF73 != null)) {
			ApplicationMgmt.closeBf800UserManagement();
			ApplicationMgmt.closebf800SelectedScaleSettings();
			finish();
		}
	}

	@Subscribe
	public void onCloseDialog(final CloseDialog event) {
		// Work is moved to the UI thread because the dialog and handler belong to it and the bus
		// may post from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(handler != null) {
					// Cancels the pending timeout because the device has answered; the dialog is
					// dismissed only for scale-data events.
					handler.removeCallbacks(runnable);
				}
				if(event.isForScaleData()) {
					dismissProgressDialog();
				}
			}
		});
	}
	
	@Subscribe
	public void onGetScaleSetting(final GetScaleSetting event) {
		if(event != null) {
			currentUnit = event.getUnit();
			// The list is rebuilt on the posting thread, but the adapter is bound on the UI thread
			// because it touches the ListView.
			prepareSectionList();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setAdapterData();
				}
			});
		}
	}

	private boolean isGS435Scale() {
		return !TextUtils.isEmpty(CurrentScaleName) && "GS435".equalsIgnoreCase(CurrentScaleName);
	}

	/**
	 * Starts GS435ScaleService with the read flag; the reply comes back as a
	 * "RECEIVED_ScaleSetting" broadcast handled by mGattUpdateReceiver. Any other scale name
	 * starts nothing.
	 */
	public void readScaleSettings() {
		Intent serviceIntent = null;
		if(CurrentScaleName.equalsIgnoreCase("GS435")) {
			serviceIntent = new Intent(this, GS435ScaleService.class);
		}
		if(serviceIntent != null) {
			serviceIntent.putExtra("ReadScaleUnit", true);
			startService(serviceIntent);
		}
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
		// The info icon is hidden; a click listener that opens the settings info screen at
		// checkpoint 5 is still attached for non-GS435 scales.
		ivInfo.setVisibility(View.INVISIBLE);
		TextView tvSave = toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);

		if(!isGS435Scale()) {
			ivInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Bf800ImperialUnitSelectionList.this, SettingsInfoScreen.class);
					intent.putExtra("currentCheckpoint", 5);
					startActivity(intent);
				}
			});
		}
	}

	private void prepareSectionList() {
		sectionList = new ArrayList<String>();
		
		// There is only one section header, so the list always has one header row followed by the
		// unit rows.
		sectionList.add(getResources().getString(R.string.Settings_lbl_UnitSelection));
		// SBF73 shares the BF720 unit numbering.
		if("BF720".equalsIgnoreCase(CurrentScaleName) || "SBF73".equalsIgnoreCase(CurrentScaleName)) {
			imperialUnitList = getImperialUnitDataForBF720();
		} else if(isGS435Scale()) {
			imperialUnitList = getImperialUnitDataForGS435();
		} else {
			imperialUnitList = getImperialUnitDataForOldScales();
		}
	}

	private void setAdapterData() {
		imperialUnitListAdapter = new ListAdapter(Bf800ImperialUnitSelectionList.this, R.layout.list_item_new_checkbox, imperialUnitList);
		separatedListAdapter = new SeparatedListAdapter(Bf800ImperialUnitSelectionList.this);
		for (String section : sectionList) {
			separatedListAdapter.addSection(section, imperialUnitListAdapter);
		}
		unitSelectionListView.setAdapter(separatedListAdapter);
		
		unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Row 0 is the section header, which isEnabled keeps from being clicked, so row i
				// maps to imperialUnitList[i - 1]; with three units, tapping row 2 checks entry 1
				// (lb) and sets currentUnit to its code.
				int actualIndex = index;
				for (int i = 1; i <= imperialUnitList.size(); i++) {
					if (actualIndex == i) {
						imperialUnitList.get(i - 1).setChecked(true);
						currentUnit = imperialUnitList.get(i - 1).getUnit();
					} else {
						imperialUnitList.get(i - 1).setChecked(false);
					}
				}
				imperialUnitListAdapter.notifyDataSetChanged();
				separatedListAdapter.notifyDataSetChanged();
				
				log.debug(TAG+ " Selected Unit => "+imperialUnitList.get(actualIndex-1).getUnitName());
				// GS435 writes on every tap through a fresh WriteDeviceUnit, which itself skips
				// the device write when the unit is unchanged.
				if(!TextUtils.isEmpty(CurrentScaleName) && "GS435".equalsIgnoreCase(CurrentScaleName)) {
					BaseActivity.destroyAsync(writeDeviceUnit);
					writeDeviceUnit = new WriteDeviceUnit();
					writeDeviceUnit.execute();
				} else if("BF720".equalsIgnoreCase(CurrentScaleName) && bleApiForNewScale != null) {
					// BF720 and SBF73 write only when the choice differs from the stored
					// configuration; the dialog is shown, and a 2-second timeout is posted in case
					// no CloseDialog event arrives.
					if(Constants.BF720DeviceConfiguration != null
							&& currentUnit != Constants.BF720DeviceConfiguration.getDeviceUnit()) {
						showProgressDialog();
						handler.postDelayed(runnable, 2000L);
						bleApiForNewScale.writeScaleData(Constants.BF720DeviceConfiguration.getUserDetectionLimits(), currentUnit, true);
					}
				} else if("SBF73".equalsIgnoreCase(CurrentScaleName) && bleApiForNewScaleSBF73 != null) {
					if(Constants.SBF73DeviceConfiguration != null
							&& currentUnit != Constants.SBF73DeviceConfiguration.getDeviceUnit()) {
						showProgressDialog();
						handler.postDelayed(runnable, 2000L);
						bleApiForNewScaleSBF73.writeScaleData(Constants.SBF73DeviceConfiguration.getUserDetectionLimits(), currentUnit, true);
					}
				}
			}
		});
	}
	
	/**
	 * Flattens each section into one header row followed by its items, so a section with n items
	 * takes n + 1 positions. For example, with one section of 3 units, the count is 4, position 0
	 * is the header and position 3 is unit index 2.
	 */
	private class SeparatedListAdapter extends BaseAdapter {
		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;
		
		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		@Override
		public List<Object> getItem(int position) {
			List<Object> content =new ArrayList<>();
			int c = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return content;

				if (position < size) {
					content.add(c);
					content.add(adapter.getItem(position - 1));
					return content;
				}
				position -= size;
				c++;
			}
			return null;
		}

		@Override
		public int getCount() {

			int total = 0;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {

			// One type is kept for all headers, plus each section's own types, so item types start
			// at 1 and never collide with TYPE_SECTION_HEADER.
			int total = 1;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Walks the sections, subtracting each one's size, until the position falls inside
			// one; returns -1 if it is past the end.
			int type = 1;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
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
			// Header rows report type 0, so they are disabled and clicks never reach the header
			// position.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// Headers come from the ArrayAdapter of titles indexed by section number; items
				// use ListAdapter's four-argument getView with the offset inside the section.
				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(sectionnum, position - 1,
							convertView, parent);

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the flat position as the id; no stable ids are declared.
			return position;
		}
	}
	
	/**
	 * Renders unit rows through the four-argument getView overload that SeparatedListAdapter
	 * calls; the section argument is not used.
	 */
	private class ListAdapter extends ArrayAdapter<ImperialUnit> {

		private LayoutInflater inflater;
		private List<ImperialUnit> list;

		public ListAdapter(Context context, int textViewResourceId, List<ImperialUnit> objects) {
			super(context, textViewResourceId, objects);
			this.list = objects;
			inflater = (LayoutInflater) Bf800ImperialUnitSelectionList.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int section, int position, View convertView,
				ViewGroup parent) {

			ImperialUnit unit = list.get(position);
			// Recycled rows are reused and only get new text and check state, so every field shown
			// must be set here each time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_new_checkbox,
						null);
			}
			
			TextView unitName = (TextView) convertView
					.findViewById(R.id.lblLanguageName);
			CheckBox chkStatus = (CheckBox) convertView
					.findViewById(R.id.chkLanguage);

			unitName.setText(unit.getUnitName());
			chkStatus.setChecked(unit.isChecked());

			return (convertView);
		}

	}
	
	/**
	 * One row of the list: display name, whether it is the selected unit, and the unit code that
	 * is compared with and written to the device.
	 */
	private class ImperialUnit {
		private String unitName;
		private boolean isChecked;
		private int unit;
		
		public String getUnitName() {
			return unitName;
		}
		public void setUnitName(String unitName) {
			this.unitName = unitName;
		}
		public boolean isChecked() {
			return isChecked;
		}
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		public int getUnit() {
			return unit;
		}
		public void setUnit(int unit) {
			this.unit = unit;
		}
	}

	private ArrayList<ImperialUnit> getImperialUnitDataForOldScales() {

		ArrayList<ImperialUnit> imperialUnitList = new ArrayList<>();

		ImperialUnit metricUnit = new ImperialUnit();
		metricUnit.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
		// Older scales use codes 1, 2 and 4; if currentUnit matches none of them, no row is
		// checked.
		metricUnit.setChecked(currentUnit == 1);
		metricUnit.setUnit(1);
		imperialUnitList.add(metricUnit);

		ImperialUnit imperialUnit = new ImperialUnit();
		imperialUnit.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
		imperialUnit.setChecked(currentUnit == 2);
		imperialUnit.setUnit(2);
		imperialUnitList.add(imperialUnit);

		ImperialUnit stoneUnit = new ImperialUnit();
		stoneUnit.setUnitName(getResources().getString(R.string.ImperionUnit_st));
		stoneUnit.setChecked(currentUnit == 4);
		stoneUnit.setUnit(4);
		imperialUnitList.add(stoneUnit);

		return (imperialUnitList);
	}

    @Override
    public void finish() {
        super.finish();
		Constants.IS_NEW_TASK = true;
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
		// Older scales save only here, on leaving the screen; the unit is sent to the scale,
		// stored in the BF800 configuration and saved only when it differs from the stored value.
		// The write happens only when no scale name was passed, not for other unmatched names.
		if(TextUtils.isEmpty(CurrentScaleName)) {
			if (mBleApi != null && currentUnit != Constants.BF800DeviceConfiguration.getDeviceUnit()) {
				mBleApi.setUnit(currentUnit);
				Constants.BF800DeviceConfiguration.setDeviceUnit(currentUnit);
				deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mBleApi != null && TextUtils.isEmpty(CurrentScaleName)) {
			BleApi.registerForNotifications(this);
		}
		// The helper fields are reassigned from these checks each time the screen resumes.
		bleApiForNewScale = checkBF720ConnectionStatus(CurrentScaleName, bleApiForNewScale, this);
		bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(CurrentScaleName, bleApiForNewScaleSBF73, this);
		if(!TextUtils.isEmpty(CurrentScaleName) && CurrentScaleName.equalsIgnoreCase("GS435")) {
			// From Android 13 on, the receiver is registered as not exported, so only broadcasts
			// from inside the app reach it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter());
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mBleApi != null && TextUtils.isEmpty(CurrentScaleName)) {
			BleApi.unRegisterForNotifications(this);
		}
		// Mirrors the registration in onResume; the receiver is registered only for GS435, and
		// unregistering one that was never registered would throw.
		if(!TextUtils.isEmpty(CurrentScaleName) && CurrentScaleName.equalsIgnoreCase("GS435")) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		// Drops any pending timeout and closes the dialog so neither outlives the paused screen.
		if(handler != null) {
			handler.removeCallbacks(runnable);
		}
		dismissProgressDialog();
		if(bleApiForNewScale != null) {
			bleApiForNewScale.unRegisterForNotifications();
		}
		if(bleApiForNewScaleSBF73 != null) {
			bleApiForNewScaleSBF73.unRegisterForNotifications();
		}
	}

	private ArrayList<ImperialUnit> getImperialUnitDataForBF720() {

		ArrayList<ImperialUnit> imperialUnitList = new ArrayList<>();

		ImperialUnit metricUnit = new ImperialUnit();
		metricUnit.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
		// BF720 and SBF73 number the units 0 kg, 1 lb and 2 st.
		if(currentUnit == 0) {
			metricUnit.setChecked(true);
		} else {
			metricUnit.setChecked(false);
		}
		metricUnit.setUnit(0);
		imperialUnitList.add(metricUnit);

		ImperialUnit imperialUnit = new ImperialUnit();
		imperialUnit.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
		if(currentUnit == 1) {
			imperialUnit.setChecked(true);
		} else {
			imperialUnit.setChecked(false);
		}
		imperialUnit.setUnit(1);
		imperialUnitList.add(imperialUnit);

		ImperialUnit stoneUnit = new ImperialUnit();
		stoneUnit.setUnitName(getResources().getString(R.string.ImperionUnit_st));
		if(currentUnit == 2) {
			stoneUnit.setChecked(true);
		} else {
			stoneUnit.setChecked(false);
		}
		stoneUnit.setUnit(2);
		imperialUnitList.add(stoneUnit);

		return (imperialUnitList);
	}

	public ArrayList<ImperialUnit> getImperialUnitDataForGS435() {
	
		ArrayList<ImperialUnit> imperialUnitList = new ArrayList<>();

		ImperialUnit metricUnit = new ImperialUnit();
		metricUnit.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
		// GS435 offers only kg and lb; the checked state is compared with the service's Unit
		// values, and the codes stored for writing are 0 and 1.
		metricUnit.setChecked(currentUnit == GS435ScaleService.Unit.kg.getUnitValue());
		metricUnit.setUnit(0);
		imperialUnitList.add(metricUnit);

		ImperialUnit imperialUnit = new ImperialUnit();
		imperialUnit.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
		imperialUnit.setChecked(currentUnit == GS435ScaleService.Unit.lb.getUnitValue());
		imperialUnit.setUnit(1);
		imperialUnitList.add(imperialUnit);

		return (imperialUnitList);
	}

	/**
	 * Shows the dialog on the UI thread and then asks the service to read; nothing here dismisses
	 * the dialog, which scaleSettings does when the broadcast arrives.
	 */
	private class FetchScaleSettings extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(Bf800ImperialUnitSelectionList.this);
				progressDialog.setTitle("");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
			}
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			readScaleSettings();
			return null;
		}
	}
	
	private void receiveScaleSetting() {
		// Reads the raw reply that GS435ScaleService leaves in its static field.
		byte[] response = GS435ScaleService.receivedScaleSetting;
		log.debug(TAG + " : =>  BF600 receiveScaleSetting => " + response);
		String scaleUnit[] = { "Kilo", "Pound", "Stone" };

		// Byte 1 is used directly as the unit code and as an index into the three names, so only
		// values 0 to 2 index the array.
		int unit = response[1] & 0xFF;
		log.debug("ScaleUnit", "ScaleUnit => "+scaleUnit[unit] + " Unit => " + unit);
		Constants.GS435DeviceConfiguration.setDeviceUnit(unit);
		
		// weight threshold is sent little-endian in bytes 4 and 5, in tenths
		int byte11 = response[5] << 8 & 0xFF00;
		int byte10 = response[4] & 0xFF;
		double weightThreshold = (float) (byte11 + byte10) / 10;
		Double parsedThreshold = Double.parseDouble(String.valueOf(weightThreshold));
		// Converts to an int by truncation, for example bytes 0x01 and 0x01 give 257 tenths, which
		// is 25.7, which becomes a limit of 25; WriteDeviceUnit sends it back as 250.
		int userDetectionLimit = parsedThreshold.intValue();
		Constants.GS435DeviceConfiguration.setUserDetectionLimits(userDetectionLimit);
		log.debug("WeightThreshold", "WeightThreshold => " + weightThreshold);
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Actions are matched ignoring case; both disconnect actions lead to the same handler.
			if("RECEIVED_ScaleSetting".equalsIgnoreCase(action)) {
				scaleSettings();
			} else if("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
				gattGS435Disconnect(Bf800ImperialUnitSelectionList.this);
			} else if("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
				gattGS435Disconnect(Bf800ImperialUnitSelectionList.this);
			}
		}
	};
    
    /**
     * Timeout that closes the dialog: it is posted 2 s after BF720/SBF73 writes and 1 s after
     * GS435 writes, and removed by CloseDialog or onPause.
     */
    private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
		}
	};

	private void scaleSettings() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The reply must be parsed first, because currentUnit is read from the configuration that
		// receiveScaleSetting updates.
		receiveScaleSetting();
		currentUnit = Constants.GS435DeviceConfiguration.getDeviceUnit();
		prepareSectionList();
		setAdapterData();
	}
	
	/**
	 * Shows the dialog, saves a changed GS435 unit and asks the service to write it, then closes
	 * the dialog after 1 s whether or not anything was written.
	 */
	private class WriteDeviceUnit extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			utility.writeDetailLogs(Bf800ImperialUnitSelectionList.this, "Detailed Logs : Scale : onBackPressed : ", "onBackPressed", 0);
			// When the unit is unchanged, nothing is saved or sent.
			if(currentUnit != Constants.GS435DeviceConfiguration.getDeviceUnit()){
				Constants.GS435DeviceConfiguration.setDeviceUnit(currentUnit);
				utility.writeDetailLogs(Bf800ImperialUnitSelectionList.this, "Detailed Logs : Scale : onBackPressed : ", "cuurentUnit : "+currentUnit, 0);
				deviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
				// The configuration is reloaded after saving so that its id is the one linked to
				// the current GS435 user below.
				Constants.GS435DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.CVSDeviceId.GS435.getValue());
				
				log.debug("updateDeviceClientDetails", "ScaleUnitSelection : updateDeviceClientDetails => "+Constants.currentGS435User.getId());
				Constants.currentGS435User.setDeviceClientRelationshipId(Constants.GS435DeviceConfiguration.getId());
				deviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
				// The user record is reloaded through the saved relationship id, so the shared
				// user object matches what was stored.
				Constants.currentGS435User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
				Intent serviceIntent = new Intent(Bf800ImperialUnitSelectionList.this, GS435ScaleService.class);
				serviceIntent.putExtra("WriteUnit", true);
				serviceIntent.putExtra("Language", Constants.LANGUAGE);
				serviceIntent.putExtra("TimeFormat", Constants.TIME_FORMAT);
				serviceIntent.putExtra("Unit",  Constants.GS435DeviceConfiguration.getDeviceUnit());
				// The limit is stored in whole units and sent in tenths, so 22 is sent as 220.
				serviceIntent.putExtra("weightThreshold",Constants.GS435DeviceConfiguration.getUserDetectionLimits()*10);
				startService(serviceIntent);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			handler.postDelayed(runnable, 1000L);
		}
	}
	private void showProgressDialog() {
		// Created once and reused by reads and writes, so a second show on a showing dialog does
		// not create a duplicate.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
		}
		progressDialog.show();
	}

	/**
	 * dismiss Progress Dialog
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Subscribe
    public void onDeviceDisconnected(Bf800DeviceDisconnected event)
    {
    	// Runs on the UI thread because it closes activities in response to a bus event.
    	runOnUiThread(new Runnable() {
            public void run() {
            	ApplicationMgmt.closescaleGS435Settings();
                finish();
            }
        });		
    }
}
