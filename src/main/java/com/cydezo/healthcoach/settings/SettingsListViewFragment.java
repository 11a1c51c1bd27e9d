/*
 * Builds the settings screen as one ListView split into headed sections: profile, devices, system
 * preferences, synchronization, logout or account deletion, cloud sign-up and app version.
 * prepereItemList fills one ListItem list per section, a ListAdapter wraps each list, and
 * SeparatedListAdapter flattens them into header and item rows. A tap is routed by the item's
 * displayed text to startActivity(String), which opens a screen, checks Bluetooth and permissions
 * first, or starts a background task. Shared state lives largely in static Constants fields, and
 * the database is opened and closed around each query. onResume rebuilds every section after a
 * language change and otherwise refreshes only the device section.
 */
package com.cydezo.healthcoach.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CallRestAPIService;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.activitysensor.ActivitySensorActivitySettings;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.cydezo.healthcoach.po60.PO60AddRemoveDeviceActivity;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.scale.Bf800PairingScaleSelectionList;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleInstruction;
import com.cydezo.healthcoach.temperature.TemperatureConnectionActivity;
import com.cydezo.util.GPSTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsListViewFragment extends Fragment {

	/**
	 * Prefix used in log messages, also passed to TabbedActivity helpers as the caller's tag.
	 */
	private String TAG = "SettingsListViewFragment";
	/**
	 * SLF4J logger; a few lines in this class also go through android.util.Log.
	 */
	private final Logger log = LoggerFactory.getLogger(SettingsListViewFragment.class);

//	A custom Adapter used to create sections in a ListView
	private SeparatedListAdapter adapter;
	/**
	 * Cloud sign-up dialog built in CheckSyncVersion.onPostExecute, held in a field so the radio
	 * listener can dismiss it.
	 */
	private Dialog custom;
	/**
	 * Root view, kept across view recreations so onCreateView can return the same inflated tree
	 * instead of inflating again.
	 */
	private LinearLayout layout;
	/**
	 * Location helper created in showBluetoothAlertDialog on devices below Android 12; its
	 * canGetLocation result gates opening a scale screen.
	 */
	public GPSTracker gps;

	/**
	 * Names of the user's trusted devices from the last showSelectedDevices call; getMyDevicesList
	 * picks the device rows from it. Null until the first call.
	 */
	public ArrayList<String> displayedDevices=null;

	/**
	 * Section header texts, in the fixed order that onActivityCreated and onResume map to adapters
	 * by index 0 to 6.
	 */
	private List<String> sectionList = new ArrayList<String>();

	/**
	 * One item list per section. Each is cleared and refilled by its get...List method and is the
	 * same list object its ListAdapter wraps, so refilling and then calling notifyDataSetChanged
	 * updates the rows.
	 */
	private List<ListItem> profileSettingsItemList = new ArrayList<ListItem>();
	private List<ListItem> myDevicesItemList = new ArrayList<ListItem>();
	private List<ListItem> systemSettingsItemList = new ArrayList<ListItem>();
	private List<ListItem> synchronizationItemList = new ArrayList<ListItem>();
	private List<ListItem> logoutItemList = new ArrayList<ListItem>();
	private List<ListItem> registerOnlineItemList = new ArrayList<ListItem>();
	private List<ListItem> appVersionItemList = new ArrayList<ListItem>();


	/**
	 * Adapters over the lists above, created once in onActivityCreated and reused when onResume
	 * builds a new SeparatedListAdapter.
	 */
	private ListAdapter profileSettingsListAdapter = null;
	private ListAdapter myDevicesListAdapter = null;
	private ListAdapter systemSettingsListAdapter = null;
	private ListAdapter synchronizationListAdapter = null;
	private ListAdapter logoutListAdapter = null;
	private ListAdapter registerOnlineListAdapter = null;
	private ListAdapter appVersionListAdapter = null;

	private ListView listView = null;

	/**
	 * Shared by CheckSyncVersion and AccountDeleteTask: each task shows it before running and
	 * dismisses it afterwards, and onDestroyView dismisses it if it is still showing.
	 */
	private ProgressDialog progressDialog = null;


    /**
     * Last started deletion task, kept so a new confirmation or onDestroyView can cancel it.
     */
    private AccountDeleteTask accountDeleteTask;

    /**
     * Values sent in the "From" and "User" intent extras to tell target screens which flow started
     * them.
     */
    public static final int NEW_USER = 1;
    public static final int EXISTING_USER = 2;
    /**
     * Extra key, used also as its value, marking an EmailInfoScreenNew or LogInScreenNew launch as
     * a cloud sign-up from settings.
     */
    public static final String SIGNUP_CLOUD = "SIGNUP_CLOUD";

	/**
	 * Set on the first onActivityCreated so the lists, adapters and click listener are built only
	 * once per fragment instance.
	 */
	private boolean mIsViewInitiated=false;
	/**
	 * Chooses what CheckSyncVersion does after a version match: true opens the sign-up dialog,
	 * false opens the password update screen.
	 */
	private boolean isSignUpToCloud = false;
	/**
	 * Mirrors whether a safe-login PIN is stored for the user; it drives the Security switch and
	 * which branch the PIN dialog takes.
	 */
	private boolean isSafeLoginActivated = false;

	/**
	 * Index of the section being added while sectionList is mapped to adapters. Because it is a
	 * field, onResume must reset it to 0 before a rebuild.
	 */
	private int counter = 0;

	/**
	 * Stored PIN as read back in the PIN dialog callbacks.
	 */
	private String pinNo = null;

	/**
	 * Version name shown in the last section; keeps its previous value, initially empty, if the
	 * package lookup fails.
	 */
	private String appVersion="";

	/**
	 * Device records filled by showSelectedDevices, one per known device name, and passed to the
	 * settings screen opened for that device. Each stays null until a trusted device of that name
	 * is loaded.
	 */
	private Device deviceBF70 = null;
	private Device deviceSAS75 = null;
	private Device deviceBM67 = null;
	private Device deviceSBM67 = null;
	private Device deviceBM76 = null;
	private Device deviceSBM37 = null;
	private Device deviceSBC53 = null;
	private Device devicePO60 = null;
	private Device deviceBC57 = null;
	private Device deviceBM81 = null;
	private Device deviceSBF70 = null;
	private Device deviceGS435 = null;
	private Device deviceFT95 = null;
	private Device deviceBF720 = null;
	private Device deviceSBF73 = null;

	/**
	 * Access token used by AccountDeleteTask. It starts empty and is replaced by the token
	 * returned from the token service when the user status is "Valid".
	 */
	private String currentAccessToken = "";

	// dummy constructor
	public SettingsListViewFragment() {
	}

	/**
	 * Inflates the layout on the first call only and reuses that view afterwards.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(layout == null) {
			// Inflate the layout for this fragment
			layout = (LinearLayout) inflater.inflate(R.layout.fragment_settings_listview, container, false);
		} else {
			// A reused view may still be attached to its previous container, and a view can have
			// only one parent, so it is detached before it is returned.
			if(layout.getParent() != null) {
				((ViewGroup)layout.getParent()).removeView(layout);
			}
		}

		// Runs on every view creation, so the shared activity toolbar is reset for this screen
		// each time.
		displayToolbar();

		return layout;
	}

	/**
	 * Configures the activity's toolbar, not a view of this fragment. It shows the toolbar, hides
	 * the info icon and the Save text, and makes the navigation button open TabbedActivity's
	 * drawer; the cast requires the host to be a TabbedActivity.
	 */
	public void displayToolbar() {
		Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolBar.setVisibility(View.VISIBLE);

		ImageView ivInfo = (ImageView) toolBar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);
		ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.nv_info));

		TextView tvSave = (TextView) toolBar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);


		toolBar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TabbedActivity)getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}


	/**
	 * One-time setup: fills the lists, wraps each in a ListAdapter, adds the sections to a
	 * SeparatedListAdapter and installs it on the list with a click listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!mIsViewInitiated) {
			mIsViewInitiated=true;

			// Fills sectionList and every item list before the adapters are created around them.
			this.prepereItemList();

			// All seven adapters pass list_item_new as their base resource, but
			// ListAdapter.getView picks its own layout for each row.
			this.profileSettingsListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.profileSettingsItemList);
			this.myDevicesListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.myDevicesItemList);
			this.systemSettingsListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.systemSettingsItemList);
			this.synchronizationListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.synchronizationItemList);
			this.logoutListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.logoutItemList);
			this.registerOnlineListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.registerOnlineItemList);
			this.appVersionListAdapter = new ListAdapter(this.getActivity(), R.layout.list_item_new, this.appVersionItemList);

			this.adapter = new SeparatedListAdapter(this.getActivity());

			// Sections are matched to adapters by position in sectionList: 0 profile, 1 devices, 2
			// system, 3 synchronization, 4 logout, 5 register online, 6 app version. When a
			// section is skipped its header is not added either.
			for (String sectionSet : this.sectionList) {
				if (this.counter == 0) {
					this.adapter.addSection(sectionSet, this.profileSettingsListAdapter);
				} else if (this.counter == 1) {
					this.adapter.addSection(sectionSet, this.myDevicesListAdapter);
				} else if (this.counter == 2) {
					this.adapter.addSection(sectionSet, this.systemSettingsListAdapter);
				} else if (this.counter == 3) {
					// Synchronization is offered only to non-guest users.
					if (!Constants.IS_GUEST)
						this.adapter.addSection(sectionSet, this.synchronizationListAdapter);
				} else if (this.counter == 4) {
					this.adapter.addSection(sectionSet, this.logoutListAdapter);
				} else if (this.counter == 5) {
					// Cloud sign-up appears only for a guest whose FINAL_IDENTIFIER is empty.
					if (Constants.IS_GUEST && Constants.FINAL_IDENTIFIER.equals("")) {
						this.adapter.addSection(sectionSet, this.registerOnlineListAdapter);
					}
				} else if (this.counter == 6) {
					this.adapter.addSection(sectionSet, this.appVersionListAdapter);
				}
				this.counter++;
			}

			// The ListView is found in the activity's view hierarchy. This works because
			// onActivityCreated runs after onCreateView has returned this fragment's layout.
			this.listView = (ListView) getActivity().findViewById(R.id.list);
			this.listView.setAdapter(this.adapter);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						// getItem returns an empty list for a header row and [sectionIndex,
						// ListItem] for an item row. Headers are disabled by isEnabled, so
						// normally only items reach this point. sectionIndex counts only the
						// sections actually added and is used here only for logging.
						List<Object> temp = SettingsListViewFragment.this.adapter.getItem(position);
						if (temp.size() > 0) {
							int section = (Integer) temp.get(0);
							ListItem item = (ListItem) temp.get(1);

							SettingsListViewFragment.this.log.debug(TAG + "Section: " + section + ", Position: " + position + ", Text: " + item.text);
							// Dispatch goes by the row's displayed text, not its position, so one
							// handler serves every combination of visible sections.
							startActivity(item.text);
						}
					}
				});
		}
	}

	/**
	 * Rebuilds sectionList and all seven item lists from the current resources and Constants. It
	 * runs at first setup and after a language change, so the texts follow the current locale. The
	 * fifth header is the logout label for guests and the user's email otherwise.
	 */
	private void prepereItemList() {

		String headerText = "";

		if (Constants.IS_GUEST){
			headerText = getResources().getString(R.string.lbl_Logout);
		}
		else{
			headerText = Constants.EMAIL_ID;
		}

		//Clearing list items
		this.sectionList.clear();

		//Adding Section Headers
		this.sectionList.add(getResources().getString(R.string.Settings_lbl_UserSettings));
		this.sectionList.add(getResources().getString(R.string.Settings_lbl_DevicesHeader));
		this.sectionList.add(getResources().getString(R.string.Settings_lbl_SystemSettings));
		this.sectionList.add(getResources().getString(R.string.MoreScreen_Menu_Synchronization));
		this.sectionList.add(headerText);
		this.sectionList.add(getResources().getString(R.string.Settings_lbl_SignUpToCloud));
		// Header of the app version section, a single space so that header row shows no text.
		this.sectionList.add(" ");


		//Adding Items to the ListView
		this.getProfileSettingsList();
		this.getMyDevicesList();
		this.getSystemSettingsList();
		this.getSynchronizationList();
		this.getLogoutList();
		this.getregisterOnlineList();
		this.getAppVersionList();

	}

	/**
	 * Returns true only when an active network exists and reports itself connected; with no
	 * network the NetworkInfo is null and the result is false.
	 */
	private boolean haveInternet() {

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		} else {
			return false;
		}

	}

    /**
     * Compares the tapped text with localized labels and device names in a fixed if-else order and
     * runs the first matching action. Text that matches nothing, such as the Security row or the
     * app version row, does nothing here; the Security row is handled by its switch. Entries that
     * need the server check connectivity first and show a non-cancelable alert when offline.
     */
    private void startActivity(String listItem) {
        if(getResources().getString(R.string.Settings_lbl_General).equals(listItem))
        {
            clickedMenu(ProfileUpdateScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_AccountSettings).equals(listItem))
        {
            if(!haveInternet())
            {
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                build.setTitle(R.string.Alert_Header);
                build.setMessage(R.string.Warning_NoInternet);
                build.setCancelable(false);
                build.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                final AlertDialog alert = build.create();
                alert.show();
            }
            else
            {
                // Runs the version check first; on a match CheckSyncVersion opens
                // UpdatePasswordScreen because isSignUpToCloud is false.
                isSignUpToCloud = false;
                CheckSyncVersion dataAsync = new CheckSyncVersion();
                dataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else if(listItem.equals("BF70"))
        {
            // Device rows carry device names. The stored Device record is passed on so the target
            // screen knows which device to configure.
            selectedDevice(this.deviceBF70,Bf800PairingScaleSelectionList.class);
        }
        else if(listItem.equals("SBF70"))
        {
            selectedDevice(this.deviceSBF70,Bf800PairingScaleSelectionList.class);
        }
        else if(listItem.equals("GS435"))
        {

            // Scales opened through ScaleInstruction also go through the Bluetooth and permission
            // checks in showBluetoothAlertDialog.
            if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                showBluetoothAlertDialog(deviceGS435,ScaleInstruction.class);
            }
            else
            {
                showMessage(R.string.Ble_Not_Supported);
            }
        }
        else if(listItem.equals("SAS75"))
        {
            selectedDevice(this.deviceSAS75,ActivitySensorActivitySettings.class);
        }
        else if(listItem.equals("BM67"))
        {
            selectedDevice(this.deviceBM67,BM67DeviceSettingsScreen.class);
        }
        else if(listItem.equals("SBM67"))
        {
            selectedDevice(this.deviceSBM67,SBM67PairingDeviceScreen.class);
        }
        else if(listItem.equals("BM76"))
        {

            selectedDevice(this.deviceBM76,BM76PairingActivity.class);

        }
        else if(listItem.equals("AS81"))
        {
            // The AS81 row, added when the activity sensor settings hold a MAC address, opens the
            // same screen with the SAS75 record. That record is null unless a trusted device named
            // SAS75 was loaded.
            selectedDevice(this.deviceSAS75,ActivitySensorActivitySettings.class);
        }
        else if(listItem.equals("SBM37"))
        {

            selectedDevice(this.deviceSBM37,SBM37DeviceSettingsScreen.class);
        }
        else if(listItem.equals("SBC53"))
        {
            selectedDevice(this.deviceSBC53,SBC53DeviceSettingsScreen.class);
        }
        else if(listItem.equals(getResources().getString(R.string.Settings_Device_PO60)))
        {
            // PO60 is matched against the same resource string that getMyDevicesList uses for its
            // row text.
            selectedDevice(this.devicePO60,PO60AddRemoveDeviceActivity.class);
        }
        else if(listItem.equals("BC57"))
        {
            selectedDevice(this.deviceBC57,BC57DeviceSettingsScreen.class);
        }
        else if(listItem.equals("BM81"))
        {
            selectedDevice(this.deviceBM81,BM81PairingDeviceScreen.class);
        }
        else if(listItem.equals("FT95"))
        {
            selectedDevice(this.deviceFT95,TemperatureConnectionActivity.class);
        }
        else if(listItem.equals("BF720"))
        {
            if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                showBluetoothAlertDialog(deviceBF720,ScaleInstruction.class);
            }
            else
            {
                showMessage(R.string.Ble_Not_Supported);
            }
        }
        else if(listItem.equals("SBF73"))
        {
            if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                showBluetoothAlertDialog(deviceSBF73,ScaleInstruction.class);
            }
            else
            {
                showMessage(R.string.Ble_Not_Supported);
            }
        }
        else if(getResources().getString(R.string.Settings_lbl_AddDevice).equals(listItem))
        {
            // Starts the add-device list as a new-user flow through the "From" extra.
            Intent intent = new Intent(getActivity(), DeviceInfoListScreen.class);
            intent.putExtra("From", NEW_USER);
            startActivity(intent);
        }
        else if(getResources().getString(R.string.Settings_lbl_Target).equals(listItem))
        {
            clickedMenu(TargetSettingScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_Languages).equals(listItem))
        {
            clickedMenu(LanguageSelectionScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_UnitSelection).equals(listItem))
        {
            clickedMenu(UnitSelectionScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_DateFormat).equals(listItem))
        {
            clickedMenu(DateFormatSelectionScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_TimeFormat).equals(listItem))
        {
            clickedMenu(TimeFormatSelectionScreen.class);
        }
        else if(getResources().getString(R.string.Settings_lbl_FirstDayOfWeek).equals(listItem))
        {
            clickedMenu(FirstDayofWeekSelectionScreen.class);
        }
        else if(getResources().getString(R.string.SynchronizationDetail_lbl_Automatic).equals(listItem))
        {
            if(!haveInternet())
            {
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                build.setTitle(R.string.Alert_Header);
                build.setMessage(R.string.Warning_NoInternet);
                build.setCancelable(false);
                build.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                final AlertDialog alert = build.create();
                alert.show();
            }
            else
            {
                // The null check covers a detached fragment, and the cast requires a
                // TabbedActivity host. The sync timer is stopped before the settings screen opens.
                // The activity, not this fragment, starts that screen, so the AUTOMATIC_SYNC
                // result goes to the activity.
                if(getActivity() != null)
                {
                    ((TabbedActivity)getActivity()).stopSyncTimer();

                    Intent intent = new Intent(getActivity(), SynchronizationSettings.class);
                    getActivity().startActivityForResult(intent, RequestIdentifier.AUTOMATIC_SYNC);
                }

            }
        }
        else if(getResources().getString(R.string.lbl_Logout).equals(listItem))
        {

            // logoutUser closes the tabbed screen, so nothing else runs here afterwards.
            logoutUser();

        }
        else if(getResources().getString(R.string.alert_delete_account).equals(listItem))
        {
            if(!haveInternet())
            {
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                build.setTitle(R.string.Alert_Header);
                build.setMessage(R.string.Warning_NoInternet);
                build.setCancelable(false);
                build.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                final AlertDialog alert = build.create();
                alert.show();
            }
            else
            {
                // Deletion starts only after the user confirms in a second dialog.
                accountDeletionConfirmationDialog();
            }

        }
        else if(getResources().getString(R.string.Settings_lbl_SignUpToCloud).equals(listItem))
        {
            if(!haveInternet())
            {
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                build.setTitle(R.string.Alert_Header);
                build.setMessage(R.string.Warning_NoInternet);
                build.setCancelable(false);
                build.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                final AlertDialog alert = build.create();
                alert.show();
            }
            else
            {
                // Same version check as account settings, but with the flag set the result opens
                // the sign-up dialog.
                isSignUpToCloud = true;
                CheckSyncVersion dataAsync = new CheckSyncVersion();
                dataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // Checks Bluetooth and permission state before opening the device settings screen
    private void showBluetoothAlertDialog(Device device, Class<?> deviceSettingsScreen) {
        // On Android 12 and later the BLUETOOTH_CONNECT runtime permission is required. Without it
        // the permission is requested and nothing is opened on this call. With it,
        // isEnableBluetoothPermission asks to turn Bluetooth on if it is off and returns false,
        // which again leaves the screen unopened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isNearByDeviceStatus(getActivity())) {
                log.debug("TabbedActivity: showBluetoothAlertDialog isNearByDeviceStatus permission on");
                if (isEnableBluetoothPermission(getActivity())) {
                    selectedDevice(device, deviceSettingsScreen);
                }
            } else {
                log.debug("TabbedActivity: showBluetoothAlertDialog isNearByDeviceStatus ask permission");
                nearByDeviceRequestPermission(getActivity());
            }
        } else {
            // Below Android 12, a missing or disabled adapter triggers the system enable request
            // with ENABLE_BLUETOOTH and sets isBluetoothOpenedRecently; the screen is not opened
            // on this call.
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Constants.isBluetoothOpenedRecently = true;
                Intent enableLocbluetoothenIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableLocbluetoothenIntent, RequestIdentifier.ENABLE_BLUETOOTH);
            } else {

                // With Bluetooth on, the screen opens only if the location permission named by the
                // activity is granted and GPSTracker can get a location. Otherwise the activity's
                // checkLocationService takes over.
                final TabbedActivity activity = ((TabbedActivity) SettingsListViewFragment.this.getActivity());
                gps = new GPSTracker(activity);
                final String permissionName = activity.getLocationPermissionName();
                int permission_status = activity.checkSelfPermission(permissionName);
                log.debug(TAG + " check location permission status : " + permission_status);
                Log.d(TAG, "check location permission status : " + permission_status);
                if (permission_status == PackageManager.PERMISSION_GRANTED && gps.canGetLocation()) {
                    selectedDevice(device, deviceSettingsScreen);
                } else {
                    activity.checkLocationService(TAG, activity, permissionName);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode + (grantResults == null || permissions == null || grantResults.length == 0 || permissions.length == 0 ? " permissions or grantResults is not valid " : ""));
        // Empty arrays mean the request was interrupted; they are logged above and ignored.
        if (grantResults == null || permissions == null || grantResults.length == 0 || permissions.length == 0) {
            return;
        }
        // Only the first grant result is read. Request code 1 passes the outcome to the activity's
        // log helper, and REQUEST_NEARBY_DEVICE only logs, so granting the nearby permission does
        // not reopen the tapped device screen.
        switch (requestCode) {
            case 1:
                TabbedActivity activity = (TabbedActivity) SettingsListViewFragment.this.getActivity();
                activity.addPermissionStatusIntoLog(TAG, permissions, " permission " + (grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
                break;
            case RequestIdentifier.REQUEST_NEARBY_DEVICE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log.info(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                } else {
                    log.info(TAG + " : coarse location permission denied");
                }
                break;
        }
    }

    /**
     * Opens the given screen with "From" = NEW_USER and the Device record under "device", but only
     * on hardware with Bluetooth LE; otherwise it shows the not-supported alert. The Device may be
     * null if no trusted device of that name was loaded.
     */
    private void selectedDevice(Device device, Class<?> deviceSettingsScreen) {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            Intent intent = new Intent(getActivity(), deviceSettingsScreen);
            intent.putExtra("From", NEW_USER);
            intent.putExtra("device", device);
            startActivity(intent);

        } else {
            showMessage(R.string.Ble_Not_Supported);
        }
    }

    /**
     * Launches a plain settings screen with no extras, after setting the global activity context,
     * as the CheckSyncVersion password path also does.
     */
    private void clickedMenu(Class<?> classRef) {
		Constants.activityContext = getActivity();
		Intent intent = new Intent(getActivity(), classRef);
		startActivity(intent);
	}

	/**
	 * Row order matters: General, then Account Settings for non-guests, then Security. Security
	 * therefore sits at index 1 for guests and 2 otherwise, the indexes the PIN dialog callbacks
	 * use to update its switch.
	 */
	private void getProfileSettingsList() {
		this.profileSettingsItemList.clear();

		ListItem item = new ListItem();

		item.text = getResources().getString(R.string.Settings_lbl_General);
		this.profileSettingsItemList.add(item);


		if (!Constants.IS_GUEST) {
			item = new ListItem();
			item.text = getResources().getString(R.string.Settings_lbl_AccountSettings);
			this.profileSettingsItemList.add(item);
		}

		item = new ListItem();
		item.text = getResources().getString(R.string.lbl_Security);

		// Reads from the database whether a PIN is stored; the answer sets the switch's initial
		// state.
		this.isSafeLoginActivated = isSafeLoginActivated();

		if(this.isSafeLoginActivated){
			item.selected = true;
		}else{
			item.selected = false;
		}

		this.profileSettingsItemList.add(item);

	}


	/**
	 * Appends one device row with the given display text.
	 */
	private void DeviceList ( String dName)
    {
         ListItem item = new ListItem();
        item.text = dName;
        this.myDevicesItemList.add(item);
    }
	/**
	 * Reloads trusted devices, then adds rows in a fixed order regardless of database order, with
	 * "Add device" always last. Example: trusted BM67 and FT95 with no sensor MAC give BM67, the
	 * FT95 label, then Add device. Each row text must equal the text startActivity compares
	 * against.
	 */
	private void getMyDevicesList() {

		this.myDevicesItemList.clear();
        showSelectedDevices();

        // The AS81 row depends on the activity sensor settings holding a MAC address, not on the
        // device table.
        if (!TextUtils.isEmpty(Constants.currentUserActivitySensorSettings.getMacAddress()))
        {
           DeviceList("AS81");
        }
        if (this.displayedDevices.contains("BF70"))
        {
            DeviceList("BF70");
        }
        if (this.displayedDevices.contains("SBF70"))
        {
            DeviceList("SBF70");
        }
        if (this.displayedDevices.contains("GS435"))
        {
            DeviceList("GS435");
        }
        if (this.displayedDevices.contains("SBM37"))
        {
            DeviceList("SBM37");
        }
        if (this.displayedDevices.contains("BM67"))
        {
            DeviceList("BM67");
        }
        if (this.displayedDevices.contains("SBM67"))
        {
            DeviceList("SBM67");
        }
        if (this.displayedDevices.contains("BM76"))
        {
            DeviceList("BM76");
        }
        if (this.displayedDevices.contains("SBC53"))
        {
            DeviceList("SBC53");
        }
        if (this.displayedDevices.contains("PO60"))
        {
            DeviceList(getResources().getString(R.string.Settings_Device_PO60));
        }
        if (this.displayedDevices.contains("BC57"))
        {
            DeviceList(getResources().getString(R.string.Settings_Device_BC57));
        }
        if (this.displayedDevices.contains("BM81"))
        {
            DeviceList(getResources().getString(R.string.Settings_Device_BM81));
        }
        if (this.displayedDevices.contains("FT95"))
        {
            DeviceList(getResources().getString(R.string.AddTemperature_lbl_FT95));
        }
        if (this.displayedDevices.contains("BF720"))
        {
            DeviceList(getResources().getString(R.string.Scale_lbl_BF720));
        }
        if (this.displayedDevices.contains("SBF73"))
        {
            DeviceList(getResources().getString(R.string.Scale_lbl_SBF73));
        }

        DeviceList(getResources().getString(R.string.Settings_lbl_AddDevice));
    }

	/**
	 * Six fixed system setting rows, each opening its own selection screen from startActivity.
	 */
	private void getSystemSettingsList(){

		this.systemSettingsItemList.clear();

		ListItem item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_Target);
		this.systemSettingsItemList.add(item);

		item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_Languages);
		this.systemSettingsItemList.add(item);

		item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_UnitSelection);
		this.systemSettingsItemList.add(item);

		item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_DateFormat);
		this.systemSettingsItemList.add(item);

		item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_TimeFormat);
		this.systemSettingsItemList.add(item);

		item = new ListItem();
		item.text = getResources().getString(R.string.Settings_lbl_FirstDayOfWeek);
		this.systemSettingsItemList.add(item);

	}

	/**
	 * Single row that opens the automatic synchronization settings.
	 */
	private void getSynchronizationList() {
		this.synchronizationItemList.clear();

		ListItem item = new ListItem();

		item.text = getResources().getString(R.string.SynchronizationDetail_lbl_Automatic);
		this.synchronizationItemList.add(item);

	}

	/**
	 * Logout for everyone, plus account deletion for non-guest users.
	 */
	private void getLogoutList() {
		this.logoutItemList.clear();

		ListItem item = new ListItem();
		item.text = getResources().getString(R.string.lbl_Logout);
		this.logoutItemList.add(item);

		if (!Constants.IS_GUEST) {
			item = new ListItem();
			item.text = getResources().getString(R.string.alert_delete_account);
			this.logoutItemList.add(item);
		}
	}

	/**
	 * Single sign-up row; onActivityCreated and onResume decide whether its section is shown at
	 * all.
	 */
	private void getregisterOnlineList() {
		this.registerOnlineItemList.clear();

		ListItem item = new ListItem();

		item.text = getResources().getString(R.string.Settings_lbl_SignUpToCloud);
		this.registerOnlineItemList.add(item);
	}

	/**
	 * Builds the version row from the package's versionName. On NameNotFoundException the previous
	 * appVersion is kept, so after a first failure the row shows the label alone.
	 */
	private void getAppVersionList() {
		this.appVersionItemList.clear();

		ListItem item = new ListItem();

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			log.error(TAG, "getAppVersionList() "+e);
		}

		// The version is appended directly to the label; for example a label "Version " and
		// versionName "2.1" give "Version 2.1".
		item.text = getString(R.string.app_version_text)+appVersion;
		this.appVersionItemList.add(item);
	}

	/**
	 * Titled alert with the given text and a single OK button that dismisses it; showAlert also
	 * routes background messages here.
	 */
	private void showError(String errorMessage)
	{

		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(R.string.Alert_Header);
		build.setMessage(errorMessage);
		build.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

		final AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * Clears the last-active flag in the database while Constants.USER_ID still holds the user. It
	 * then resets user, format and per-device static state to defaults, starts the welcome screen
	 * and closes the tabbed activity. If updateActiveUser ran after the reset, it would update
	 * user 0 instead.
	 */
	private void logoutUser(){
		updateActiveUser();

		// Initialising data on logout.
		Constants.USER_ID = 0;
		Constants.PASSWORD = "";
		Constants.FIRST_NAME = "";
		Constants.LAST_NAME = "";
		Constants.DOB = "";
		Constants.HeightCM = 0;
		Constants.HeightFeet = 0;
		Constants.HeightInch = 0;
		Constants.IS_CLOUD = false;
		Constants.IS_GUEST = false;
		Constants.Gender = 0;
		Constants.APP_DEVICE_ID = null;
		Constants.DATE_FORMAT = "MM.dd.yyyy";
		Constants.TIME_FORMAT = "24-hours";
		Constants.METRIC_FORMAT = "Imperial";

		// The temperature unit follows the metric setting just assigned: Fahrenheit when
		// METRIC_FORMAT equals Constants.IMPERIAL, Celsius otherwise.
		Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit" : "Celsius";

		Constants.BM75DeviceConfiguration = null;
		Constants.BM67DeviceConfiguration = null;
		Constants.SBM67DeviceConfiguration = null;
		Constants.BM76DeviceConfiguration = null;
		Constants.BC57DeviceConfiguration = null;
		Constants.BM81DeviceConfiguration = null;
		Constants.SBM37DeviceConfiguration = null;
		Constants.SBC53DeviceConfiguration = null;
		Constants.GL50DeviceConfiguration = null;
		Constants.PO60DeviceConfiguration = null;
		Constants.FT95DeviceConfiguration = null;
		Constants.currentGS435User = null;
		Constants.GS435DeviceConfiguration = null;

		Constants.currentBm75User = null;
		Constants.currentBM67User=null;
		Constants.currentSBM67User=null;
		Constants.currentBM76User=null;
		Constants.currentSBM37User=null;
		Constants.currentSBC53User=null;
		Constants.currentBc57User=null;
		Constants.currentBm81User=null;
		Constants.currentUserActivitySensorSettings = null;
		// A fresh empty settings object replaces the old one, so later code such as
		// getMyDevicesList can call getMacAddress on it.
		Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

		Constants.currentDeviceId = 0;
        Constants.isBluetoothDevicesAdded = false;
        Constants.isNfcDevicesAdded = false;

		Constants.currentBF720User = null;
		Constants.BF720DeviceConfiguration = null;
		Constants.currentSBF73User = null;
		Constants.SBF73DeviceConfiguration = null;

		Intent intent = new Intent(getActivity(), WelcomeScreenNew.class);
		startActivity(intent);

		ApplicationMgmt.closeTabbedActivity();
	}

	/**
	 * Sets IsLastActive to false on the current user's row; the update runs only when that row
	 * exists.
	 */
	private void updateActiveUser(){

		// Every database use in this class pairs DatabaseManager.openDatabase with closeDatabase;
		// keep them paired when editing.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);

		if (cursor != null && cursor.getCount() != 0){
			if (cursor.moveToFirst()){
				ContentValues values = new ContentValues();
				values.put("IsLastActive", false);
				database.update("User", values, "UserId=" + Constants.USER_ID, null);
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Shows the PIN dialog for the Security switch; the last argument is true when no PIN is
	 * active yet. OK turns the lock on with a non-empty PIN, or turns it off only if the entered
	 * PIN equals the stored one. Cancel re-reads the stored PIN so the switch matches the database
	 * again.
	 */
	private void openCodeLockDialog(){

		new PinDialog(getActivity(), new PinDialog.PinDialogListener() {
			@Override
			public void onOk(Dialog dialog, String enteredPin) {
				if(!isSafeLoginActivated){
					// An empty PIN is rejected with a toast and the dialog stays open.
					if(enteredPin.length()>0){

						long currentTime = new Date().getTime();

						SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
						ContentValues values = new ContentValues();
						values.put("SafeLogin", true);
						values.put("SafeLoginPIN", enteredPin);
						// UpdatedDate is stored as the current epoch milliseconds converted to a
						// double.
						values.put("UpdatedDate", Double.parseDouble(String.valueOf(currentTime)));
						database.update("User", values, "UserId=" + Constants.USER_ID, null);
						Constants.isCodeLockActive = true;

						isSafeLoginActivated = true;


						// The Security row's index depends on the guest flag, as laid out in
						// getProfileSettingsList.
						if (Constants.IS_GUEST) {
							profileSettingsItemList.get(1).selected = isSafeLoginActivated;
						}else {
							profileSettingsItemList.get(2).selected = isSafeLoginActivated;
						}
						// Both the section adapter and the outer adapter are notified, so the
						// ListView redraws the switch in its new state.
						profileSettingsListAdapter.notifyDataSetChanged();
						adapter.notifyDataSetChanged();


						DatabaseManager.getInstance().closeDatabase();
						dialog.dismiss();
					}else{
						Toast.makeText(getActivity(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_LONG).show();
					}
				}
				else{
					// The lock is active, so the stored PIN is read back and compared with the
					// entry.
					SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
					String pinQuery = "Select SafeLoginPIN from User Where UserId="+ Constants.USER_ID;
					Cursor cursor = database.rawQuery(pinQuery, null);
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
						if(pinNo != null){
							if(pinNo.length()>0){
								// Only an exact match clears the PIN and turns the lock off. A
								// wrong PIN keeps the switch on and leaves the dialog open with a
								// toast.
								if(pinNo.equals(enteredPin)){

							long currentTime = new Date().getTime();


							ContentValues values = new ContentValues();
							values.put("SafeLogin", false);
							values.put("SafeLoginPIN", "");
							values.put("UpdatedDate", Double.parseDouble(String.valueOf(currentTime)));

							database.update("User", values, "UserId=" + Constants.USER_ID, null);
							Constants.isCodeLockActive = false;
							isSafeLoginActivated = false;

							if (Constants.IS_GUEST) {
									profileSettingsItemList.get(1).selected = isSafeLoginActivated;
								}else {
									profileSettingsItemList.get(2).selected = isSafeLoginActivated;
								}
									dialog.dismiss();
								}else{
									isSafeLoginActivated = true;
									if (Constants.IS_GUEST) {
										profileSettingsItemList.get(1).selected = isSafeLoginActivated;
									}else {
										profileSettingsItemList.get(2).selected = isSafeLoginActivated;
									}
									Toast.makeText(getActivity(),getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_LONG).show();
								}
							}
						}else {
							// When the stored PIN is null, the switch keeps the current flag.
							if (Constants.IS_GUEST) {
								profileSettingsItemList.get(1).selected = isSafeLoginActivated;
							}else {
								profileSettingsItemList.get(2).selected = isSafeLoginActivated;
							}
						}
					}
					profileSettingsListAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
				}

				// Runs after both branches, including rejected PINs, and adds a copy of the user
				// row to the synchronization queue.
				manageHistory();
			}

			// Cancel discards the switch change: a non-empty stored PIN sets the flag on, an empty
			// one sets it off, and a null one leaves it unchanged.
			@Override
			public void onCancel(Dialog dialog) {
				String pinQuery = "Select SafeLoginPIN from User Where UserId="+ Constants.USER_ID;
				SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = database.rawQuery(pinQuery, null);
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
					if(pinNo != null){
						if(pinNo.length()>0){
							isSafeLoginActivated = true;
							if (Constants.IS_GUEST) {
								profileSettingsItemList.get(1).selected = isSafeLoginActivated;
							}else {
								profileSettingsItemList.get(2).selected = isSafeLoginActivated;
							}
						}else{
							isSafeLoginActivated = false;

							if (Constants.IS_GUEST) {
								profileSettingsItemList.get(1).selected = isSafeLoginActivated;
							}else {
								profileSettingsItemList.get(2).selected = isSafeLoginActivated;
							}
						}
					}else {
						if (Constants.IS_GUEST) {
							profileSettingsItemList.get(1).selected = isSafeLoginActivated;
						}else {
							profileSettingsItemList.get(2).selected = isSafeLoginActivated;
						}
					}
				}
				profileSettingsListAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
				dialog.dismiss();
			}
		},false,!isSafeLoginActivated).show();
	}

	/**
	 * Serializes the current user's row through CommonDataHelper.getJSONString and inserts it into
	 * SynchronizationQueue under the user id and table name "User". This queues the row, with its
	 * safe-login columns, for synchronization.
	 */
	private void manageHistory(){
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		String strSQL = "Select * from User Where UserId=" + Constants.USER_ID;
		Cursor cursor = database.rawQuery(strSQL, null);
		// Each entry holds a column name, a type and an optional format, separated by "@", telling
		// getJSONString how to treat those columns.
		String[] arr = {
				"DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"DeviceId@String@"
		};
		String recordData = CommonDataHelper.getJSONString(getActivity(), cursor, arr);

		ContentValues values = new ContentValues();
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "User");
		values.put("RecordData", recordData);
		database.insert("SynchronizationQueue", null, values);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * After a language change every header and row text must be reloaded. The lists are rebuilt
	 * under the new locale and a new SeparatedListAdapter replaces the old one; the ListAdapters
	 * are reused because they wrap the refilled lists. Without a language change only the device
	 * section is reloaded from the database.
	 */
	public void onResume(){
		super.onResume();

		if(Constants.IS_LANGUAGE) {
			Utilities.setLocale(Constants.LANGUAGE, getActivity());
			prepereItemList();
			// Detaches the old outer adapter before its replacement is built.
			listView.setAdapter(null);
			adapter = new SeparatedListAdapter(getActivity());
			// counter still holds 7 from the last mapping, so without this reset no section would
			// be added.
			counter = 0;
			for (String sectionSet : this.sectionList) {
				if (this.counter == 0)
					this.adapter.addSection(sectionSet, this.profileSettingsListAdapter);
				else if (this.counter == 1)
					this.adapter.addSection(sectionSet,this.myDevicesListAdapter);
				else if (this.counter == 2)
					this.adapter.addSection(sectionSet, this.systemSettingsListAdapter);
				else if (this.counter == 3) {
					if (!Constants.IS_GUEST)
						this.adapter.addSection(sectionSet, this.synchronizationListAdapter);
				} else if (this.counter == 4)
					this.adapter.addSection(sectionSet, this.logoutListAdapter);
				else if (this.counter == 5) {
					if (Constants.IS_GUEST && Constants.FINAL_IDENTIFIER.equals(""))
						this.adapter.addSection(sectionSet, this.registerOnlineListAdapter);
				}
				else if (this.counter == 6)
					this.adapter.addSection(sectionSet, this.appVersionListAdapter);
				this.counter++;
			}
			this.listView.setAdapter(this.adapter);
		}else {
			getMyDevicesList();
			myDevicesListAdapter.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Checks for a non-empty stored SafeLoginPIN. It only ever sets the field to true, so a field
	 * that is already true stays true whatever the database holds; the return value is the field.
	 */
	private boolean isSafeLoginActivated(){
		String pinQuery = "Select SafeLoginPIN from User Where UserId="+ Constants.USER_ID;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.rawQuery(pinQuery, null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			if(cursor.getString(cursor.getColumnIndex("SafeLoginPIN")) != null && cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length()!=0){
				isSafeLoginActivated = true;
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return isSafeLoginActivated;
	}

	/**
	 * Loads the user's trusted devices, distinct and ordered by device id, treating a null
	 * IsTrusted as 0. Each row becomes a Device stored in the field for its name, and every name,
	 * known or not, goes into a new displayedDevices list. The device fields are not cleared
	 * first, so a record from an earlier load remains until it is overwritten.
	 */
	public void showSelectedDevices() {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = " SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted,0) = 1 Order By D.DeviceID";
		Cursor cursor = db.rawQuery(sql, null);

		displayedDevices =  new ArrayList<>();

		if (cursor != null && cursor.moveToFirst()) {
			String name = "";
			Device device = null;
			while (!cursor.isAfterLast()) {
				name = cursor.getString(cursor.getColumnIndex("DeviceName"));

				device = new Device();
				device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
				device.setDeviceName(name);
				device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
				device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));


				if (name.equals("BF70")) {
					deviceBF70 = device;
				} else if (name.equals("SBF70")) {
					deviceSBF70 = device;
				} else if (name.equals("GS435")) {
					deviceGS435 = device;
				} else if (name.equals("SAS75")) {
					deviceSAS75 = device;
				} else if (name.equals("BM67")) {
					deviceBM67 = device;
				} else if (name.equals("SBM67")) {
					deviceSBM67 = device;
				}else if (name.equals("BM76")) {
					deviceBM76 = device;
				} else if (name.equals("SBM37")) {
					deviceSBM37 = device;
				} else if (name.equals("SBC53")) {
					deviceSBC53 = device;
				} else if (name.equals("PO60")) {
					devicePO60 = device;
				} else if (name.equals("BC57")) {
					deviceBC57 = device;
				} else if (name.equals("BM81")) {
					deviceBM81 = device;
				} else if (name.equals("FT95")) {
					deviceFT95 = device;
				}else if (name.equals("BF720")) {
					deviceBF720 = device;
				}else if (name.equals("SBF73")) {
					deviceSBF73 = device;
				}

				displayedDevices.add(name);

				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

	}
	/**
	 * Alert with a resource message and an OK button that dismisses it; used when Bluetooth LE is
	 * not supported.
	 */
	private void showMessage(int stringRes) {

		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(R.string.Alert_Header);
		build.setMessage(stringRes);
		build.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});

		final AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * One row. text is both what is displayed and what startActivity matches on; selected is used
	 * only by the Security switch.
	 */
	private class ListItem {
		public String text;
		public boolean selected;
	}

	private class ViewHolder {
		public TextView txtListItem;
		public Switch switchControll;
	}

	/**
	 * Flattens several sections into one list, each giving one header row followed by its items.
	 * Sections are keyed by header text in insertion order, and headers holds the same texts in
	 * the same order, so header row k is drawn from headers position k. Header texts must
	 * therefore be distinct.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
		public final ArrayAdapter<String> headers;
		/**
		 * View type of header rows; item types start at 1.
		 */
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			this.headers.add(section);
			this.sections.put(section, adapter);
		}

		/**
		 * Walks the sections, subtracting each section's size (its items plus one header). Example
		 * with section sizes 3 and 2: positions 0 and 4 are headers. Position 5 becomes 1 after
		 * the first section, which is below the second section's size of 3, giving [1, item 0 of
		 * the second section]. Returns an empty list for a header and null past the end.
		 */
		public List<Object> getItem(int position) {

			List<Object> returnItem = new ArrayList<Object>();

			int sectionIndex = 0;

			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = this.sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					return returnItem;
				}

				if (position < size) {
					returnItem.add(sectionIndex);
					position = position - 1;
					returnItem.add(adapter.getItem(position));
					return returnItem;
				}

				position -= size;
				sectionIndex++;
			}

			return null;
		}

		/**
		 * One row per section header plus one per item; sizes 3 and 2 give 7.
		 */
		public int getCount() {
			int total = 0;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		/**
		 * One type for headers plus each section's type count, so item types from different
		 * sections never collide.
		 */
		public int getViewTypeCount() {
			int total = 1;
			for (ListAdapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		/**
		 * Headers return 0. An item returns 1, plus the type counts of earlier sections, plus its
		 * own adapter's type. With ArrayAdapter's default count of 1, first-section items are type
		 * 1 and second-section items type 2. Past the end returns -1.
		 */
		public int getItemViewType(int position) {
			int type = 1;
			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = this.sections.get(section);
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
			// Header rows cannot be tapped, so onItemClick receives only item rows.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		/**
		 * Same walk as getItem. Headers are drawn by the headers adapter at the section's index;
		 * items are drawn by the section's ListAdapter through its four-argument getView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int sectionIndex = 0;

			for (Object section : this.sections.keySet()) {
				ListAdapter adapter = this.sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					return headers.getView(sectionIndex, convertView, parent);
				}

				if (position < size) {
					position = position - 1;
					return adapter.getView(sectionIndex, position, convertView, parent);
				}

				position -= size;
				sectionIndex++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private class ListAdapter extends ArrayAdapter<ListItem> {

		/**
		 * The same list object the fragment refills, so changes to it show up here after
		 * notifyDataSetChanged.
		 */
		private List<ListItem> data;
		private LayoutInflater inflater;

		public ListAdapter(Context context, int resource, List<ListItem> items) {
			super(context, resource, items);
			this.data = items;
			// Taken from the fragment's activity, so the adapter must be created while the
			// fragment is attached.
			this.inflater = (LayoutInflater) SettingsListViewFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Inflates a new row on every call and ignores convertView. It picks one of three layouts:
		 * a switch row for the Security item, a right-aligned row for the first app version item,
		 * or a left-aligned text row for everything else.
		 */
		public View getView(int section, final int position, View convertView, ViewGroup parent) {

			View view = null;

			final ListItem item = data.get(position);

			if (item.text.equals(SettingsListViewFragment.this.getResources().getString(R.string.lbl_Security))){
				final ViewHolder holder = new ViewHolder();

				view = this.inflater.inflate(R.layout.list_item_new_with_switch, null);
				holder.txtListItem = (TextView) view.findViewById(R.id.txtItemTextNewWithSwitch);
				holder.switchControll = (Switch) view.findViewById(R.id.switch1);

				view.setTag(holder);

				holder.txtListItem.setText(item.text);
				// The checked state is set before the listener is attached, so drawing a row does
				// not open the PIN dialog; only a user toggle does.
				holder.switchControll.setChecked(item.selected);
				holder.switchControll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// item.selected follows the switch here; the PIN dialog callbacks later
						// set it to the stored lock state and redraw.
						openCodeLockDialog();
						item.selected = isChecked;
					}
				});
			} else if(this == SettingsListViewFragment.this.appVersionListAdapter && position == 0){
				final ViewHolder holder = new ViewHolder();
				view = this.inflater.inflate(R.layout.list_item_app_version, null);
				holder.txtListItem = (TextView) view.findViewById(R.id.txtItemTextNew);
				holder.txtListItem.setGravity(Gravity.RIGHT);
				holder.switchControll = null;
				view.setTag(holder);
				holder.txtListItem.setText(item.text);
			} else {
				final ViewHolder holder = new ViewHolder();

				view = this.inflater.inflate(R.layout.list_item_new, null);
				holder.txtListItem = (TextView) view.findViewById(R.id.txtItemTextNew);
				holder.txtListItem.setGravity(Gravity.LEFT);
				holder.switchControll = null;

				view.setTag(holder);
				holder.txtListItem.setText(item.text);
			}
			return view;
		}
	}


	/**
	 * Fetches a fresh access token for the account deletion request. Only when the user status is
	 * "Valid" does it post the request; other known statuses show the failure alert at once.
	 */
	private class AccountDeleteTask extends AsyncTask<Void, Void, Enumeration.DeleteAccountResponse> {
		String responseData = "";
		/**
		 * Default outcome, kept when no branch below assigns another, so an unrecognized status
		 * also ends as failure.
		 */
		Enumeration.DeleteAccountResponse deleteAccounrResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;
		boolean isUserValid = false;
		/**
		 * Set when a status-specific alert was already shown, so onPostExecute does not show a
		 * second failure message.
		 */
		boolean isAlertShown = false;

		public AccountDeleteTask() {
		}

		@Override
		protected void onPreExecute() {
			log.debug("AccountDeleteTask Initiated");
			try {
				// A failure to show the dialog is logged and the task still runs.
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_dialog_desc));
			} catch (Exception e) {
				log.error(TAG + " : AccountDeleteTask - onPreExecute() - " + e);
			}
		}

		protected Enumeration.DeleteAccountResponse doInBackground(Void... param) {
			try {
				// Sends the current token with the flag set to true and parses the response as an
				// AccessToken.
				responseData = GetAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(true, currentAccessToken));

				Gson gsonObject = new Gson();
				AccessToken accessTokenCheck = gsonObject.fromJson(responseData, AccessToken.class);

				if (accessTokenCheck.getUserStatus().equals("Valid")){
					isUserValid = true;
					currentAccessToken = accessTokenCheck.getAccessToken();
                    Map<Object, Object> map = new HashMap<Object, Object>();
                    // The device's ANDROID_ID is sent under the UserIpAddress key.
                    String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    map.put("UserIpAddress", deviceId);
                    map.put("PlatForm", "Android");
                    CallRestAPIService webservice = new CallRestAPIService();
                    String data = webservice.callWebService(Constants.SERVER_ROOT + "/WebAPI/user/delete/submitRequest", map, currentAccessToken, 0, false);
                    log.info(TAG + " : HM pro sync request's Response: " + data);

                    // The response must be JSON. A missing IsSendMail key counts as failure, and a
                    // body that cannot be parsed throws into the catch.
                    JSONObject jo = new JSONObject(data);
                    if (jo.has("IsSendMail")) {
                        boolean accountDeleteResponse = jo.getBoolean("IsSendMail");
                        // Success only when IsSendMail equals the value held by the IsSendMail
                        // enum constant.
                        if (accountDeleteResponse == Enumeration.DeleteAccountResponse.IsSendMail.getValue()) {
                            log.info(TAG + "Detailed Logs : Synchronization : HM pro sync request Successful");
                            deleteAccounrResponse = Enumeration.DeleteAccountResponse.IsSendMail;
                        } else {
                            deleteAccounrResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;
                        }
                    }else{
                        deleteAccounrResponse = Enumeration.DeleteAccountResponse.ErrorSendMail;
                    }
				}else if (accessTokenCheck.getUserStatus().equals("Deleted")){

					// showAlert posts to the UI thread, so it can be called from this background
					// method.
					isAlertShown = true;
					showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));

				}else if (accessTokenCheck.getUserStatus().equals("InValid")){

					isAlertShown = true;
					showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));

				}else if (accessTokenCheck.getUserStatus().equals("Locked")){

					isAlertShown = true;
					showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));

				}

			} catch (Exception e) {
				// Any failure, including a null or malformed token response, ends as
				// SYNCHRONIZATION_UNSUCCESSFUL.
				log.error(TAG + " DeleteAccountResponse " + Log.getStackTraceString(e));
				deleteAccounrResponse = Enumeration.DeleteAccountResponse.SYNCHRONIZATION_UNSUCCESSFUL;
			} finally {
				// A token obtained for a valid user is expired again whether or not the deletion
				// request succeeded. Errors here are only logged and do not change the result.
				if (isUserValid) {
					try {
						String resultJson = ExpireAccessTokenService.callWebErvice(Utilities.getAccessTokenJsonData(false, currentAccessToken));
						log.info(TAG + " DeleteAccountResponse Expired Access Token: Success : expireTokenResponse : " + resultJson);
					} catch (Exception e) {
						log.error(TAG + " DeleteAccountResponse Expired Access Token error:" + e.getMessage());
					}
				}
			}
			return deleteAccounrResponse;
		}

		/**
		 * Dismisses the shared progress dialog, then shows the confirmation for IsSendMail, or the
		 * generic failure unless a specific alert was already shown. Example: status "Locked" sets
		 * isAlertShown and leaves the result at ErrorSendMail, so nothing more is shown here.
		 */
		protected void onPostExecute(Enumeration.DeleteAccountResponse result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == Enumeration.DeleteAccountResponse.IsSendMail) {
				showAlert(getResources().getString(R.string.Delete_Email_Confirmation));
			}else if (!isAlertShown){
				showAlert(getResources().getString(R.string.ServerRequest_Msg_Failed));
			}
		}
	}
	/**
	 * Moves showError onto the UI thread so background code can show alerts; the fragment must
	 * still be attached.
	 */
	private void showAlert(final String alertMessage) {
		getActivity().runOnUiThread(() -> showError(alertMessage));
	}


	/**
	 * Confirmation dialog. OK cancels an earlier task that is still running before starting a new
	 * one on the thread pool; No just closes.
	 */
	private void accountDeletionConfirmationDialog() {

		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(getString(R.string.Confirm_Delete_Title));
		build.setMessage(getString(R.string.Confirm_Delete_Desc));
		build.setPositiveButton(getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				cancelAsync(accountDeleteTask);
				accountDeleteTask = new AccountDeleteTask();
				accountDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		build.setNegativeButton(getString(R.string.btn_No), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});

		final AlertDialog alert = build.create();
		alert.show();

	}



	/**
	 * Asks the server whether its sync version matches and maps the answer to 7 (match), 8
	 * (mismatch) or 9 (error). onPostExecute turns 7 into the sign-up dialog or the password
	 * screen, depending on isSignUpToCloud.
	 */
	private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

		public CheckSyncVersion() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_dialog_desc));
		}

		@Override
		protected Integer doInBackground(Void... param) {

			try {
				String data = CheckSyncVersionService.callWebErvice();
				// A body containing a "Message" key is treated as an error response. Otherwise
				// Boolean.valueOf returns true only for "true" in any letter case, so "true" maps
				// to 7 and any other text, such as "false", maps to 8.
				if (!data.contains("\"Message\"")) {
					boolean b = Boolean.valueOf(data);
					if (b == true) {
						return 7;
					} else if (!b) {
						return 8;
					} else {
						return 9;
					}
				} else {
					return 9;
				}
			} catch(Exception e) {
				// Network or service failures map to 9.
				log.error(TAG + "CheckSyncVersion - ", e);
				return 9;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// 8 and 9 show error alerts; 7 continues the flow.
			if(result == 8) {
				showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
			} else if(result == 7) {

				if (isSignUpToCloud) {
					custom = new Dialog(getActivity());
					custom.setTitle(getString(R.string.Settings_lbl_SignUpToCloud));
					custom.setContentView(R.layout.activity_clouddialog_screen);
					// The key listener returns false, so keys, Back included, keep their default
					// handling.
					custom.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
											 KeyEvent event) {
							return false;
						}
					});

					RadioGroup rdgrp = (RadioGroup)custom.findViewById(R.id.radioGroupSignup);
					// Picking a radio button acts at once. Both choices set IS_CLOUD, close the
					// dialog and start the cloud flow: new users go to the email screen and
					// existing users to the login screen, told apart by the "User" extra.
					rdgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
					 {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {

							RadioButton rdbtn = (RadioButton)rdgrp.findViewById(R.id.radioNewUser);
							RadioButton rdbtn1 = (RadioButton)rdgrp.findViewById(R.id.radioExistingUser);

							if(rdbtn.isChecked()){
								Constants.IS_CLOUD = true;
								custom.dismiss();
								Intent intent1 = new Intent(getActivity(), EmailInfoScreenNew.class);
								intent1.putExtra(SIGNUP_CLOUD, SIGNUP_CLOUD);
								intent1.putExtra("From", NEW_USER);
								intent1.putExtra("User",NEW_USER);
								startActivity(intent1);
							}else if(rdbtn1.isChecked()){
								Constants.IS_CLOUD = true;
								custom.dismiss();
								Intent intent1 = new Intent(getActivity(), LogInScreenNew.class);
								intent1.putExtra(SIGNUP_CLOUD, SIGNUP_CLOUD);
								intent1.putExtra("From", NEW_USER);
								intent1.putExtra("User",EXISTING_USER);
								startActivity(intent1);
							}
						}
					 });
					custom.show();
				} else {
					// Version matched and not signing up: opens the password update screen,
					// setting the global activity context first as clickedMenu does.
					Constants.activityContext = getActivity();
					Intent intent = new Intent(getActivity(),UpdatePasswordScreen.class);
					startActivity(intent);
				} 
					
			} else if(result == 9) {
				showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
			}
		}
	}


//	This method requests the nearby device permissions
	public void nearByDeviceRequestPermission(Activity activity)
	{
		// Requests BLUETOOTH_CONNECT and BLUETOOTH_SCAN through the activity under
		// REQUEST_NEARBY_DEVICE; exceptions are only logged.
		try {
			activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, RequestIdentifier.REQUEST_NEARBY_DEVICE);
		}catch (Exception e) {
			log.error(TAG+" nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
		}
	}

//	 This method is use to check whether nearby permission has granted or not
	public boolean isNearByDeviceStatus(Activity activity)

	{
		// Only BLUETOOTH_CONNECT is checked; a null activity or any exception gives false.
		try {
			if (activity != null)

				return (activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED);
		}catch (Exception e) {
			log.error(TAG+" isNearByDeviceStatus - error:" + Log.getStackTraceString(e));
		}
		return false;
	}

//	 This method is use to check whether the device supports Bluetooth LE
	public boolean btPermissionStatus(Activity activity)

	{
		// An exception during the lookup is logged and reported as false.
		try{
			return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}catch (Exception e) {
			log.error(TAG+" nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * The default form shows the system prompt to enable Bluetooth when it is off.
	 */
	public boolean isEnableBluetoothPermission(Activity activity) {
		return isEnableBluetoothPermission(activity, false);
	}

	/**
	 * Returns true when Bluetooth is on, and also when the device lacks Bluetooth LE, because the
	 * adapter is checked only after btPermissionStatus passes. When the adapter is missing or off
	 * it returns false, first starting the system enable request unless isNoDialog is true.
	 * Exceptions give false.
	 */
	public boolean isEnableBluetoothPermission(Activity activity,Boolean isNoDialog) {
		try {
			if (btPermissionStatus(activity)) {
				BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
					if (!isNoDialog) {
						Constants.isBluetoothOpenedRecently = true;
						Intent enableLocbluetoothenIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						activity.startActivityForResult(enableLocbluetoothenIntent, RequestIdentifier.ENABLE_BLUETOOTH);
					}
					return false;
				}
			}
			return true;
		}catch (Exception e) {
			log.error(TAG+" nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
		}
		return false;
	}



	/**
	 * Cancels, with interruption, only a task in the RUNNING state. A null, pending or finished
	 * task is left alone, and any exception is swallowed.
	 */
	private void cancelAsync(AsyncTask mAsncTask) {
		try {
			if(mAsncTask != null &&  mAsncTask.getStatus() == AsyncTask.Status.RUNNING) {
				mAsncTask.cancel(true);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Before the view goes away, dismisses the shared progress dialog and cancels the deletion
	 * task. CheckSyncVersion tasks are not kept in a field, so they are not cancelled here.
	 */
	@Override
	public void onDestroyView() {

		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		cancelAsync(accountDeleteTask);

		super.onDestroyView();
	}

}
