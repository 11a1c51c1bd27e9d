/*
 * Abstract base activity that keeps app-wide state in static Constants fields in step with the
 * lifecycle. On return from the background it shows a PIN lock, then prompts for NFC, Bluetooth,
 * nearby-device permission and location in turn. Each create and resume reloads the current user's
 * trusted devices from SQLite into Constants and the "ConnectionPreferences" file, then decides
 * whether the BLE API disconnects, scans or keeps its link. It also runs a background upload whose
 * result codes can turn the user into a guest, delete them or log them out, and it installs a
 * process-wide crash handler. Receiver registration is tracked so that unregistering twice is
 * harmless.
 */
package com.cydezo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration.CVSDeviceId;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.CrashDialog;
import com.cydezo.InitialSplashScreen;
import com.cydezo.SplashScreen;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.settings.Synchronization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>Base FragmentActivity</b></p>
 * <p>This base activity class handles the code lock, NFC and bluetooth status, location permission and background synchronization</p>
 *
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {
	
	/*
     * For passcode lock....
     */
	private String pinNo = null;
	/**
	 * Set by onRestart when the pause was not flagged as a new task, and cleared by onResume once
	 * it has run the PIN or NFC/Bluetooth checks, so those checks run once per return from the
	 * background.
	 */
	private boolean isInBackground = false;
	/**
	 * Holds the NFC prompt so that onPause and the prompt's own button listeners can dismiss it;
	 * it is replaced each time showNFCAlertDialog runs.
	 */
	private AlertDialog alertDialog;
	/**
	 * Assigned when the result-3 password dialog is built; the dialog's Set button reads it again
	 * when clicked.
	 */
	private EditText ed_Password;
	/**
	 * Created fresh inside CheckUserTask for each request and used only to parse the validation
	 * response.
	 */
	private Gson gson;
    /**
     * Static, so it is shared across every subclass instance; true while a PIN dialog opened by
     * showCodeLockAlertDialog may still be on screen, which tells the next onPause to cancel it.
     */
    private static boolean isPinDialogCancelled;
    /**
     * Static so that onPause in a different activity instance can still cancel a PIN dialog opened
     * by an earlier one.
     */
    private static PinDialog pinDialog;
    // NFC ADAPTER
    private NfcAdapter mNfcAdapter = null;
    /**
     * Used as the logcat tag, as a prefix for slf4j messages and as the default caller name in
     * checkLocationService.
     */
    private String TAG= "BaseFragmentActivity";
    private final Logger log = LoggerFactory.getLogger(BaseFragmentActivity.class);
    /**
     * Named logger separate from the class logger; the permission and location steps write their
     * trace here.
     */
    private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
    private Context context = null;
	
    /**
     * Obtained only when the device reports the BLE feature and the BLE API does not throw; it
     * stays null otherwise, so every use in this class checks it for null first.
     */
    public BleApi mBleApi=null;
    private UserDataHelper userDataHelper = null;

	/**
	 * Starts as a "dd/MM/yyyy" formatter; displayDialog swaps it for an "h:mm a" formatter while
	 * building the crash report.
	 */
	private SimpleDateFormat dateFormat=null;
	/**
	 * The "ConnectionPreferences" file holds per-device MAC addresses, "DisconnectedButAdded"
	 * flags and connection status flags, written by showSelectedDevices and
	 * resetConnectionPreferences.
	 */
	private SharedPreferences sharedPreferences = null;
	/**
	 * Holds only the "ScaleBattriesMsgShowAlready" flag, which onRestart clears so the scale
	 * battery message may be shown again.
	 */
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	private DeviceDataHelper deviceDataHelper = null;
	/**
	 * Replaced on each checkLocationService call; public so subclasses can reach the latest
	 * tracker.
	 */
	public GPSTracker gps;
	
	/**
	 * Sets up per-activity helpers and preferences, loads trusted devices, obtains the BLE API and
	 * publishes this activity as Constants.activityContext. The device load has to come after
	 * deviceDataHelper and sharedPreferences are created, because it uses both.
	 */
	@TargetApi(Build.VERSION_CODES.R)
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
        // Below API 31 the stored location permission status is compared with the current one, and
        // the app restarts at the splash screen if the permission was withdrawn while it was in
        // the background.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            checkApplicationPermissions();
        }
		// Replaces the default handler for every thread in the process, so the activity created
		// most recently owns crash reporting; the handler prints the trace, then displayDialog
		// ends the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				displayDialog(ex);
			}
		});
		this.scaleBatteriesSharedPreferences = this.getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);

		this.sharedPreferences = this.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);		
		this.dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		this.deviceDataHelper = new DeviceDataHelper(BaseFragmentActivity.this);
		this.userDataHelper = new UserDataHelper();
		// A newly created activity starts with both flags false, so it is neither treated as a new
		// task nor as coming back from the background.
		Constants.IS_NEW_TASK = false;
		Constants.IS_IN_BACKGROUNG = false;
		
		// If database is closed, initialize it again
		try
		{
			// If the database layer throws IllegalStateException, the DatabaseManager singleton is
			// initialised again with a new helper and the load is retried once; a second failure
			// propagates out of onCreate.
			showSelectedDevices(true);
		}
		catch(IllegalStateException ex)
		{
			DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
			showSelectedDevices(true);
		}
		
		// Without the BLE feature mBleApi stays null. Either BLE exception is logged and
		// swallowed, which also leaves it null, so the activity still opens.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			try 
			{
				this.mBleApi = BleApi.getInstance(getApplicationContext());
				this.mBleApi.updateTrustedList();
			} 
			catch (BleNotEnableException e) 
			{			
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			} 
			catch (BleNotSupportedException e) 
			{
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
		}	
		// Dialogs raised by the async tasks use this static context, so it must point at a live
		// activity; onResume sets it again for the same reason.
		Constants.activityContext = this;
	}
	@Override
    protected void onRestart() 
	{
        super.onRestart();
    	// Only a restart that was not flagged as a new task counts as coming back from the
    	// background and arms the lock and status checks in onResume.
    	if(Constants.IS_NEW_TASK==false)
    	{
    		isInBackground = true;
    		if(this.scaleBatteriesSharedPreferences!=null)
        	{
    			 // commit writes synchronously, so the cleared flag is on disk before onStart and
    			 // onResume run.
    			 SharedPreferences.Editor prefsEditor = this.scaleBatteriesSharedPreferences.edit();
    			 prefsEditor.putBoolean("ScaleBattriesMsgShowAlready", false);
    			 prefsEditor.commit();
        	}
    	}
    }
	
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
    	// Clears both static flags so a destroyed activity cannot leave a pending lock or new-task
    	// marker for the next one.
    	Constants.IS_NEW_TASK = false;
    	Constants.IS_IN_BACKGROUNG = false;
	}
	/**
	 * Dismisses the NFC prompt, saves background state for the startup permission check and the
	 * PIN lock, and releases BLE resources. Scanning stops and the "opened recently" flags are
	 * cleared on each pause, so the next resume may prompt again.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() 
	{
        super.onPause();
    	// The prompt is dismissed so it is not left attached to an activity that is leaving the
    	// screen.
    	if(this.alertDialog!=null)
    	{
    		if(this.alertDialog.isShowing())
    		{
    			this.alertDialog.dismiss();
    			Log.d(TAG, "alertDialog dismissed");
    		}	
    	}
		 
    	// Background bookkeeping is skipped when the pause was flagged as a new task; the
    	// dismissal above and the BLE and flag resets below still run.
    	if(Constants.IS_NEW_TASK==false)
    	{
			SharedPreferences permissionStatusPreference = this.getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
			SharedPreferences.Editor permissionStatusPreferenceEditor = permissionStatusPreference.edit();

			// From API 31 the status is fixed at 1, and checkApplicationPermissions never reads it
			// there. Below API 31 the raw checkSelfPermission value is stored, 0 when granted and
			// -1 when denied, so a pause with the permission granted stores 0.
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S)
			{
				permissionStatusPreferenceEditor.putString("ApplicationMode", "AppBackground");
				permissionStatusPreferenceEditor.putInt("LocationPermissionStatus", 1);
				permissionStatusPreferenceEditor.apply();
			}
			else
			{
				permissionStatusPreferenceEditor.putString("ApplicationMode", "AppBackground");
				permissionStatusPreferenceEditor.putInt("LocationPermissionStatus", checkSelfPermission(getLocationPermissionName()));
				permissionStatusPreferenceEditor.apply();
			}
    		
    		// Reads the current user's row. A non-empty SafeLoginPIN arms the lock by setting
    		// IS_IN_BACKGROUNG and isCodeLockActive; a null or empty PIN clears isCodeLockActive;
    		// if no row is found both flags keep their earlier values.
    		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();	
    		String selectQuery = "Select * from User Where UserId="+Constants.USER_ID;

			Cursor cursor = database.rawQuery(selectQuery, null); // RawQuery
			if(cursor.getCount() > 0)
    		{
    			cursor.moveToFirst();
    			if(cursor.getString(cursor.getColumnIndex("SafeLoginPIN"))!=null)
    			{
    				if(cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length()!=0)
    				{
    					Constants.IS_IN_BACKGROUNG = true;
    					Constants.isCodeLockActive = true;
    				}
    				else
    				{
    					Constants.isCodeLockActive = false;
    				}
    			}
    			else
    			{
    				Constants.isCodeLockActive = false;
    			}
    		}
    		cursor.close();
    		DatabaseManager.getInstance().closeDatabase();
    		
    		// A PIN dialog still marked as open is cancelled here, so onResume can build a fresh
    		// one instead of stacking a second dialog on the old one.
    		if(isPinDialogCancelled)
    		{
    			if(pinDialog!=null)
    			{
    				if(pinDialog.isShowing() && !isFinishing())
    				{
    					pinDialog.cancel();
    				}	
    			}	
    		}
    		isPinDialogCancelled = false;
    		// A connected scale is fully released. A connected PO60 or BP device keeps its link.
    		// With none of these connected, the API is disconnected and scanning stops.
    		if(this.mBleApi!=null)
    		{
    			if(BleConstants.mIsScaleConnected==true)
    			{
    				this.mBleApi.forceDisconnect();
    				this.mBleApi.disconnectDevice();
    				this.mBleApi.stopScanning();
    			}
    			else if(BleConstants.mIsPO60DeviceConnected == true || BleConstants.mIsBPDeviceConnected == true)
    			{
    				
    			}
    			else
    			{
    				this.mBleApi.disconnectDevice();
            		this.mBleApi.forceDisconnect();
            		this.mBleApi.stopScanning();
    			}
    		}
    	}
    	 // Scanning stops on every pause, including new-task pauses that skipped the block above.
    	 if(this.mBleApi!=null)
   		{
          this.mBleApi.stopScanning();
   		}
        // Clearing these lets the next resume show the NFC and Bluetooth prompts again, and
        // discards any edit-mode change flag.
        Constants.isBluetoothOpenedRecently = false;
        Constants.isNfcOpenedRecently=false;
        Constants.isEditModeChanged = false;
	}
	
	 /**
	  * Restores constants if they were lost, runs the lock or status checks after a background
	  * return, reloads trusted devices and restarts BLE scanning based on which device types are
	  * connected.
	  */
	 @SuppressWarnings("deprecation")
	@Override
	protected void onResume() 
	 {
		 super.onResume();
		 // Runs first because the device query and the PIN lookup below both depend on
		 // Constants.USER_ID.
		 checkAndUpdateAppConstants();
		 boolean isNewTask = Constants.IS_NEW_TASK;
		 // The new-task flag is consumed here, so a later restart that is not flagged again counts
		 // as a background return.
		 Constants.IS_NEW_TASK = false;
		 // Only after onRestart marked a background return: a set lock shows the PIN dialog, whose
		 // success path runs the NFC/Bluetooth checks; otherwise the checks run directly.
		 // Connection flags are then reset and the rating prompt is offered, with any exception
		 // from those two printed and ignored.
		 if(isInBackground)
		 {
			 isInBackground = false;
			 if(Constants.IS_IN_BACKGROUNG)
			 {
				 showCodeLockAlertDialog();
			 }
			 else
			 {
				 checkNfcBluetoothStatus();
			 }  
			 try
			 {
				 		resetConnectionPreferences(); 
				 		AppRater.rateApplication(this); 
			 }
			 catch(Exception ex)
			 {
			 	ex.printStackTrace();
			 }
		 }
		 try
	     {
	        	// Same reload and one-retry rule as in onCreate, with false passed as the
	        	// first-load flag.
	        	showSelectedDevices(false);
	     }
	     catch(IllegalStateException ex)
	     {
	        	com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
	        	showSelectedDevices(false);
	     }	     
	     if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	     {
			try 
			{
				// The BLE API is fetched here only if onCreate could not get it, for example when
				// Bluetooth was off at creation.
				if(this.mBleApi==null)
				{
					this.mBleApi = BleApi.getInstance(getApplicationContext());
					this.mBleApi.updateTrustedList();
				}
			} 
			catch (BleNotEnableException e) 
			{			
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			} 
			catch (BleNotSupportedException e) 
			{
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
       } 
	     Constants.activityContext=this;
	     // AS80 or scale connected leads to a scan. With neither PO60 nor BP connected the API is
	     // fully disconnected before scanning. With BP connected but not PO60 nothing happens. The
	     // last branch is reached only with PO60 connected and scans unless a temperature device
	     // is connected.
	     if(mBleApi!=null)
	     {
	    	if(BleConstants.mIsAS80Connected)
	 		{
	         this.mBleApi.startScanning();
	 		} 
		    else if(BleConstants.mIsScaleConnected)
		    {
	    	
		    	this.mBleApi.startScanning();
		    }
		    else if(!BleConstants.mIsPO60DeviceConnected) 
		    {
		    	if(!BleConstants.mIsBPDeviceConnected)
		    	{
		    		this.mBleApi.disconnectDevice();
		    		this.mBleApi.forceDisconnect();
		    		this.mBleApi.startScanning();
		    	}
		    }
	        else if(!BleConstants.mIsTemperatureDeviceConnected)
	        {
	          this.mBleApi.startScanning();
	        }
	    }	
	 }
	/**
	 * NFC takes precedence: the Bluetooth path runs only when the NFC prompt is not shown. The NFC
	 * prompt needs an adapter that is off, NFC devices added and no prompt since the last pause.
	 */
	private void checkNfcBluetoothStatus() 
	{
		 mNfcAdapter = NfcAdapter.getDefaultAdapter(this); // To check NFC is enabled
		 if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) // If NFC is OFF
		 {
			 showNFCAlertDialog();
		 }
		 else if(Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) // If bluetooth is not enabled
		 {
			 // From API 31, Bluetooth can be switched on only after BLUETOOTH_CONNECT is granted,
			 // so a missing permission is requested first; the grant continues in
			 // onRequestPermissionsResult.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			 {
				 if (isNearByDeviceStatus(this))
				 {
					 log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus permission on");
					 isEnableBluetoothPermission(this);
				 }
				 else
				 {
					 log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus ask permission");
					 nearByDeviceRequestPermission(this);
				 }
			 }
			 else
			 {
				 // Below API 31 the enable request is sent when there is no adapter or it is off.
				 // The flag set first stops a repeat prompt before the next pause, and with
				 // Bluetooth already on the flow moves on to the location check.
				 BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				 BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				 if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled()) 
				 {
					 Constants.isBluetoothOpenedRecently=true;
					 Intent enableBIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					 startActivityForResult(enableBIntent, RequestIdentifier.ENABLE_BLUETOOTH);
				 }
				 else
				 {
					 checkLocationService();
				 }
			 }
		 }
	}

	/**
	 * With the lock active, shows a PIN dialog whose correct entry releases the lock and continues
	 * to the NFC/Bluetooth checks; cancelling sends the user to the home screen. With no active
	 * lock, it goes straight to the checks.
	 */
	private void showCodeLockAlertDialog()
	{
		if(Constants.isCodeLockActive)
		{
			// Marks the dialog as open so that a pause while it is showing cancels it.
			isPinDialogCancelled = true;
			
			pinDialog = new PinDialog(BaseFragmentActivity.this, new PinDialog.PinDialogListener() {

				@Override
				public void onOk(Dialog dialog, String pin) {

					// The PIN is read again from the database on each OK rather than taken from a
					// cached value, and compared with String.equals, which is exact and
					// case-sensitive.
					SQLiteDatabase database = DatabaseManager
							.getInstance().openDatabase();
					String selectQuery = "Select SafeLoginPIN from User where UserId="
							+ Constants.USER_ID;

					Cursor cursor = database.rawQuery(selectQuery,
							null); // RawQuery

					if (cursor.getCount() > 0) 
					{
						cursor.moveToFirst();
						BaseFragmentActivity.this.pinNo = cursor
								.getString(cursor
										.getColumnIndex("SafeLoginPIN"));
						if (BaseFragmentActivity.this.pinNo != null) 
						{
							if (BaseFragmentActivity.this.pinNo
									.length() > 0) 
							{
								// Only on a match are the lock flags cleared and the dialog
								// dismissed. A wrong PIN shows a toast and leaves the dialog open
								// for another try.
								if (BaseFragmentActivity.this.pinNo
										.equals(pin)) 
								{
									Constants.IS_IN_BACKGROUNG = false;
									Constants.IS_NEW_TASK = false;
									dialog.dismiss();
									checkNfcBluetoothStatus();
								} 
								else 
								{
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													getString(R.string.SecurityPIN_Lbl_InvalidPIN),
													Toast.LENGTH_SHORT);
									toast.show();
								}
							} 
							else
							{
								// If the stored PIN is empty, null or the row is missing, the
								// status checks run even though the PIN was not compared, and this
								// path makes no dismiss call.
								checkNfcBluetoothStatus();
							} 
						}
						else 
						{
							checkNfcBluetoothStatus();
						}
					} 
					else 
					{
						checkNfcBluetoothStatus();
					} 
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();

				}

				@Override
				public void onCancel(Dialog dialog) 
				{

					// Cancelling leaves IS_IN_BACKGROUNG set, so the next return to the app shows
					// the lock again. The home intent needs FLAG_ACTIVITY_NEW_TASK to start the
					// launcher.
					dialog.dismiss();
					isPinDialogCancelled = false;
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				
				  
				}
			}, true, true);
			pinDialog.show();

		}
		else
		{
			 checkNfcBluetoothStatus();
		}
	}
	
	/**
	 * Asks the user to turn NFC on. Yes opens the NFC settings screen and continues in
	 * onActivityResult; No goes straight to the same Bluetooth steps that checkNfcBluetoothStatus
	 * uses.
	 */
	private void showNFCAlertDialog()
	{
		 // Set before showing, so another status check before the next pause does not open a
		 // second NFC prompt.
		 Constants.isNfcOpenedRecently=true;
		 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		 dialogBuilder.setTitle(getResources().getString(R.string.Alert_Header));
		 dialogBuilder.setMessage(getString(R.string.turn_on_NFC));
		 dialogBuilder.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() 
		 {
					
		      @SuppressWarnings("deprecation")
		      @SuppressLint("InlinedApi")
			  @Override
			  public void onClick(DialogInterface dialog, int which) 
			  {
				  Intent myIntent = new Intent( Settings.ACTION_NFC_SETTINGS );
			      // The result code routes the return from settings to the ENABLE_NFC branch of
			      // onActivityResult, whatever the user changed there.
			      startActivityForResult(myIntent, RequestIdentifier.ENABLE_NFC);
			      alertDialog.dismiss();
			      //ok clicked
			  }
		 });	
		 dialogBuilder.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() 
		 {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  // Declining NFC goes on to the Bluetooth step, with the same gating on added
		    	  // Bluetooth devices and on the recent-prompt flag.
		    	  alertDialog.dismiss();
		    	  if(Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) // If bluetooth is not enabled
				  {
					 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
					 {
						 if(isNearByDeviceStatus(BaseFragmentActivity.this))
						 {
							 log.debug("TabbedActivity: onClick isNearByDeviceStatus permission on");
							 isEnableBluetoothPermission(BaseFragmentActivity.this);
						 }
						 else
						 {
							 log.debug("TabbedActivity: onClick isNearByDeviceStatus ask permission");
							 nearByDeviceRequestPermission(BaseFragmentActivity.this);
						 }
					 }
					 else
					 {
						 BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						 BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
						 if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled()) 
						 {
							  Constants.isBluetoothOpenedRecently=true;
							  Intent enableBIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							  startActivityForResult(enableBIntent, RequestIdentifier.ENABLE_BLUETOOTH);
						 }
						 else
						 {
							 checkLocationService();
						 }
					 }
				  }
		      //cancel clicked
		      }
		  });					
		   // Kept in the field so both button listeners and onPause can dismiss this exact dialog.
		   alertDialog = dialogBuilder.create();
		   alertDialog.show();				  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results of activities that fragments started reach those fragments through the super call.
		super.onActivityResult(requestCode, resultCode, data);
		// The return from NFC settings is handled whatever the result code. From API 31 the
		// Bluetooth step goes through the nearby-device permission. Below it, a BLE device sends
		// the enable request when there is no adapter, or when it is off with Bluetooth devices
		// added and no recent prompt.
		if(requestCode==RequestIdentifier.ENABLE_NFC) // Callback from NFC settings
		{
			Constants.isNfcOpenedRecently=true;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
			{
				if(Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently)
				{
					 if(isNearByDeviceStatus(BaseFragmentActivity.this))
					 {
						log.debug("BaseFragmentActivity: onActivityResult isNearByDeviceStatus permission on");
						isEnableBluetoothPermission(BaseFragmentActivity.this);
					 }
					 else
					 {
						log.debug("BaseFragmentActivity: onActivityResult isNearByDeviceStatus ask permission");
						nearByDeviceRequestPermission(BaseFragmentActivity.this);
					 }
				}
			}
			else
			{
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (null == bluetoothAdapter || (!bluetoothAdapter.isEnabled() && Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently)) 
					{// If bluetooth is not enabled
						 Constants.isBluetoothOpenedRecently=true;
					 	 Intent enableBIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
						 startActivityForResult(enableBIntent, RequestIdentifier.ENABLE_BLUETOOTH);
					}
				}
			}
		}
		else if(requestCode == RequestIdentifier.REQUEST_NEARBY_DEVICE)
		{
			log.debug("BaseActvity:  onClick onActivityResult permission on");
			Constants.isBluetoothOpenedRecently=true;
			isEnableBluetoothPermission(BaseFragmentActivity.this);
		}
		else if(requestCode==RequestIdentifier.ENABLE_BLUETOOTH) // Callback from bluetooth enable request
		{
			Constants.isBluetoothOpenedRecently=true;
			if (resultCode == RESULT_OK)
			{
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S)
				{
					checkLocationService();
				}
			} 	
		}
	}
	
	/*
	 * Loads the configuration of the trusted devices of the current user
	 */
	private void showSelectedDevices(boolean isOnCreate) 
	{
		// Lists the names of devices the current user has marked trusted, using DISTINCT and
		// ordered by device id. For each known name, the full relationship and its client details
		// are then stored in the matching static Constants fields.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();											
		String deviceSelection = "SELECT Distinct D.DeviceID, D.DeviceName FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = "
				+ Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";
		Cursor deviceCursor = database.rawQuery(deviceSelection, null);
		
		ArrayList<String> deviceConfig = new ArrayList<String>();
		// A null or empty cursor leaves the list empty, so no device block below matches.
		if ( deviceCursor != null ) 
		{
			if  (deviceCursor.moveToFirst()) 
			{
				while ( !deviceCursor.isAfterLast() ) 
				{
					deviceConfig.add(deviceCursor.getString(deviceCursor.getColumnIndex("DeviceName")));
					deviceCursor.moveToNext();	
				}	
			}	
		}
			
		// Each device block also requires the BLE feature, so a device without BLE loads no
		// configuration even when the user has trusted devices.
		if(deviceConfig.contains("BM67") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.BM67.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.BM67DeviceConfiguration = deviceClientRelationship;	
				Constants.currentBM67User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM67DeviceConfiguration.getId());
				if(Constants.BM67DeviceConfiguration.isTrusted())
				{
	              checkedBluetooth(isOnCreate);
				}
			}
		}
		if(deviceConfig.contains("SBM67") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.SBM67.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.SBM67DeviceConfiguration = deviceClientRelationship;	
				Constants.currentSBM67User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
				if(Constants.SBM67DeviceConfiguration.isTrusted())
				{
	             checkedBluetooth(isOnCreate);
				}
			}
		}
		if(deviceConfig.contains("BM76") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.BM76.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.BM76DeviceConfiguration = deviceClientRelationship;	
				Constants.currentBM76User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM76DeviceConfiguration.getId());
				if(Constants.BM76DeviceConfiguration.isTrusted())
				{
		          checkedBluetooth(isOnCreate);
				}
			}
		}
		if(deviceConfig.contains("BC57") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.BC57.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.BC57DeviceConfiguration = deviceClientRelationship;	
				Constants.currentBc57User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BC57DeviceConfiguration.getId());
				if(Constants.BC57DeviceConfiguration.isTrusted())
				{
					checkedBluetooth(isOnCreate);
				}
				
			}
		}
		if(deviceConfig.contains("BM81") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.BM81.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.BM81DeviceConfiguration = deviceClientRelationship;	
				Constants.currentBm81User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM81DeviceConfiguration.getId());
				if(Constants.BM81DeviceConfiguration.isTrusted())
				{
					checkedBluetooth(isOnCreate);
				}	
			}
		}
		if(deviceConfig.contains("SBM37") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,HealthCoachDeviceId.SBM37.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.SBM37DeviceConfiguration = deviceClientRelationship;	
				Constants.currentSBM37User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
				if(Constants.SBM37DeviceConfiguration.isTrusted())
				{
					checkedBluetooth(isOnCreate);
				}
			}	
		}
		if(deviceConfig.contains("SBC53") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,HealthCoachDeviceId.SBC53.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.SBC53DeviceConfiguration = deviceClientRelationship;	
				Constants.currentSBC53User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
				if(Constants.SBC53DeviceConfiguration.isTrusted())
				{
					checkedBluetooth(isOnCreate);
				}	
			}	
		}
		// GS435, BF720 and SBF73 are reset to empty objects, and their preferences to null and
		// false, before the lookup, so a device no longer trusted leaves no stale MAC behind. The
		// earlier devices are not reset and keep what an earlier load stored.
		Constants.GS435DeviceConfiguration = new DeviceClientRelationship();
		Constants.currentGS435User = new DeviceClientDetails();
		this.sharedPreferences.edit().putString("GS435MACAddress",  null).apply();
		this.sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
		if(deviceConfig.contains("GS435") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		 {
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,CVSDeviceId.GS435.getValue());
			if(deviceClientRelationship!=null)
			{
					Constants.GS435DeviceConfiguration = deviceClientRelationship;	
					Constants.currentGS435User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
					if(Constants.GS435DeviceConfiguration.isTrusted())
					{
						checkedBluetooth(isOnCreate);
						// The MAC address and the added flag are written only when the
						// relationship is trusted; otherwise the reset values stay.
						this.sharedPreferences.edit().putString("GS435MACAddress",  Constants.GS435DeviceConfiguration.getUdid()).apply();
						this.sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", true).apply();
					} 
			}
		}
		
		this.sharedPreferences.edit().putString("BF720MACAddress", null).apply();
		this.sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", false).apply();
		Constants.currentBF720User = new DeviceClientDetails(); 
		Constants.BF720DeviceConfiguration = new DeviceClientRelationship();
		if(deviceConfig.contains("BF720") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,com.obbetia.connect.healthmanager.core.util.Enumeration.Device.BF720.getValue());
			if(deviceClientRelationship!=null)
			{
				// BF720 and SBF73 both overwrite isBluetoothDevicesAdded with their trusted flag,
				// so when both are present SBF73's value wins. For example, a trusted BF720
				// followed by an untrusted SBF73 leaves the flag false.
				Constants.isBluetoothDevicesAdded =  deviceClientRelationship.isTrusted();
				Constants.BF720DeviceConfiguration = deviceClientRelationship;	
				Constants.currentBF720User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
				// A null or empty udid leaves the MAC preference null and the added flag false,
				// even for a configured device.
				if(Constants.BF720DeviceConfiguration.getUdid()!=null && !(Constants.BF720DeviceConfiguration.getUdid().equalsIgnoreCase("")))
				{
					this.sharedPreferences.edit().putString("BF720MACAddress", Constants.BF720DeviceConfiguration.getUdid()).apply();
					this.sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", true).apply();
				}	
			}	
		}
		this.sharedPreferences.edit().putString("SBF73MACAddress", null).apply();
		this.sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", false).apply();
		Constants.currentSBF73User = new DeviceClientDetails();
		Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
		if(deviceConfig.contains("SBF73") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,com.obbetia.connect.healthmanager.core.util.Enumeration.Device.SBF73.getValue());
			if(deviceClientRelationship!=null)
			{
				Constants.isBluetoothDevicesAdded =  deviceClientRelationship.isTrusted();
				Constants.SBF73DeviceConfiguration = deviceClientRelationship;	
				Constants.currentSBF73User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
				if(Constants.SBF73DeviceConfiguration.getUdid()!=null && !(Constants.SBF73DeviceConfiguration.getUdid().equalsIgnoreCase("")))
				{
					this.sharedPreferences.edit().putString("SBF73MACAddress", Constants.SBF73DeviceConfiguration.getUdid()).apply();
					this.sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", true).apply();
				}
			}	
		}
		if(deviceConfig.contains("PO60") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			// PO60 and FT95 are looked up by the literal ids 4 and 10 rather than an enum; only
			// the relationship is stored and no client details are loaded.
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,4);
			if(deviceClientRelationship!=null)
			{
				Constants.PO60DeviceConfiguration = deviceClientRelationship;	
			}	
		}
		if(deviceConfig.contains("FT95") && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
		{
			DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,10);
			if(deviceClientRelationship!=null)
			{
				Constants.FT95DeviceConfiguration = deviceClientRelationship;	
			}	
		}
		 
		// The cursor is closed and the database released only after all the helper lookups above
		// have run.
		deviceCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}	
	private void checkedBluetooth(boolean isFirstTime)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter!= null) 
			{
				bluetoothAdapter.isEnabled();
			}
		}
	}
	
	
	/**
	* Display the error by using the resource message display...
	* 
	* @param message
	* 		 Resource message need to be display to the user...
	*/
	
	private void showError(String message) 
	{		
		// The builder uses the context field when it is set, otherwise this activity. That field
		// is assigned only in SynchronizationUploadTask.doInBackground.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context != null ? this.context : this);   		
		// Uses the shared Alert_Header title with a single neutral OK button that just dismisses
		// the dialog.
		dialogBuilder.setTitle(R.string.Alert_Header); 		
		dialogBuilder.setMessage(message);		
		dialogBuilder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() 
		{  					
			@Override			
			public void onClick(DialogInterface dialog, int which) 
			
			{						
				dialog.dismiss(); 				
			}			
		});  		
		AlertDialog alert = dialogBuilder.create();
		alert.show();
		
	}
	
	/**
	* Calls service to synchronize your values
	* 
	* @param context
	* 		 Reference of context
	*/	
	
	public void callSyncUploadRequest(Context context) 
	{
		// An upload starts only when background sync is on and an enabled network type is
		// available. For example, with only Wi-Fi sync selected and only mobile data up, nothing
		// runs. Connectivity is checked against this activity; the context argument is passed on
		// to the task.
		if (Constants.BACKGROUND_SYNC  
				&& ((Constants.isAutomaticSyncWifiSelected && Utilities.haveWifi(this)) || (Constants.isAutomaticSyncMobileDataSelected && Utilities.haveMobileDataConnection(this)))) 
		{
			new SynchronizationUploadTask().execute(context);
		}
	}
	/*
	 * Asynchronous task uploading the synchronization queue to the server*/
	public class SynchronizationUploadTask extends AsyncTask<Context, Void, Integer> 
	{
		/**
		 * The flag is set on the UI thread before work begins and cleared in onPostExecute
		 * whatever the result.
		 */
		@Override
		protected void onPreExecute() 
		{
			Constants.IS_MANUAL_SYNC_RUNNING = true; 
		}
		
		@Override
		protected Integer doInBackground(Context... params) 
		{ 
			// Result codes: -1 when the version response contains a quoted Message key, 8 when it
			// does not parse as true, 9 on any exception. Otherwise the value comes from
			// uploadSynchronizationRequest.
			int result = 0;
		
				try 
				{
					
					Constants.IS_MANUAL_SYNC_RUNNING = true; 
					String versionCheck = CheckSyncVersionService.callWebErvice();
					if(!versionCheck.contains("\"Message\""))
			         {		
				   		// Boolean.valueOf is true only for "true" in any letter case, so a
				   		// response such as "1" or "false" gives 8 and no upload is made.
				   		if(Boolean.valueOf(versionCheck))
				   		{
				   			// The inner class has no field with this name, so this writes the
				   			// activity's context field. showError builds its dialog on that field when set,
				   			// and in this file the field is set only here, after the version check
				   			// passes.
				   			context = params[0];
				   			// The upload uses the application context rather than the passed
				   			// context, so it does not depend on the activity staying alive.
				   			result = new Synchronization(getApplicationContext()).uploadSynchronizationRequest();	// Call service	
				   		}
				   		else
				   		{
				   			result = 8;
				   		}	
			         }
			         else
			         {
			        	 result = -1;
			         }    
					
				} 
				catch (Exception ex) 
				{
					Log.e(TAG, "SynchronizationUploadTask", ex);	
					log.error("SynchronizationUploadTask - ",ex);		
					result = 9;
				}		
			return result;		
		}
		@Override		
		protected void onPostExecute(Integer result) 
		{
			// Codes 8, 4, 3 and 5 each lead to a dialog; any other code, including -1, 9 and 0,
			// ends without a message.
			Constants.IS_MANUAL_SYNC_RUNNING = false;
			if (result==8)			
			{
				showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
			}
			else if (result==4) // If account is removed from a profile by uploading the values we came to know			
			{ 				
				// Built on Constants.activityContext, the most recently created or resumed
				// activity, which is not necessarily the one that started the task.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Constants.activityContext);	  			
				dialogBuilder.setTitle(R.string.Alert_Header); 	  					
				dialogBuilder.setMessage(getResources().getString(R.string.Deleted_Profile_Web));	  			
				// IS_GUEST must be set before makeGuestuser, because that method writes the
				// current value of the static flag into the User row.
				dialogBuilder.setPositiveButton(R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() 
				{  	  				
							  		
					@Override		      
					  public void onClick(DialogInterface dialog, int which) 
					{		  						
						dialog.dismiss();		  							
						Constants.IS_GUEST = true;		  				
						// It makes the user as a guest user 		  				
						makeGuestuser();		  			
					}		 
				});	  			
				dialogBuilder.setNegativeButton(R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener()
				{	  		      
					@Override		      
					public void onClick(DialogInterface dialog, int which) 
					{		  						
						dialog.dismiss();		  				
						// Its deletes the user		  				
						deleteUser();		  			
					}  		
				}); 
				// Not cancelable, so the user has to choose between keeping and deleting the
				// profile.
				dialogBuilder.setCancelable(false);
				AlertDialog alert = dialogBuilder.create();	  			
				alert.show(); 			
			}
			else if(result==3)
			{
				// Asks for the current password. Blank input after trimming does nothing and
				// leaves the dialog open; otherwise the dialog closes and, with internet,
				// CheckUserTask validates the text read again from the field, untrimmed.
				final Dialog dialog = new Dialog(Constants.activityContext);				
				dialog.setContentView(R.layout.dialog_current_password); 	  			
				dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
				BaseFragmentActivity.this.ed_Password=(EditText)dialog.findViewById(R.id.edPassword); 	  			
				Button setBtn = (Button) dialog.findViewById(R.id.buttonSet); 	  			
				Button cancelBtn = (Button) dialog.findViewById(R.id.buttonCancel);																		
				setBtn.setOnClickListener(new View.OnClickListener() 
				{			
						
						@Override 		      
						public void onClick(View v) 
						{			  							
							String password = ed_Password.getText().toString().trim();	  						
							if(password.length() > 0)	  	
							{										
								dialog.dismiss();									
								if(haveInternet()) 		  					
								{			  						
									try 			  						
									{			  							
										String[] arr=new String[1];			  							
										arr[0]=BaseFragmentActivity.this.ed_Password.getText().toString();			  							
										new CheckUserTask().execute(arr);			  						
									}			  						
									catch (Exception ex) 		  						
									{		  							
										Log.e(TAG, "SynchronizationUploadTask", ex);		  							
										log.error(TAG+" SynchronizationUploadTask - ",ex);		  						
									}		  					
								}		  					
								else 		  					
								{ 		  						
									// Without internet, only the request-failed message is shown,
									// and the password dialog is already gone.
									showError(getString(R.string.ServerRequest_Msg_Failed));		  					
								} 		  				
							}		  			
						}		 
					});	  			
					// Cancelling logs the user out through updateActiveUser, which ends this
					// activity.
					cancelBtn.setOnClickListener(new View.OnClickListener() 
					{			
							
							@Override		      
							public void onClick(View v) 
							{			  						
								dialog.dismiss();			  					
								updateActiveUser();			  				
							}		 
						});	  		
					dialog.setCancelable(false);
					dialog.show();						
			}
			else if(result==5)
			{
			
				// An account reported as blocked can only be acknowledged, and acknowledging logs
				// the user out.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Constants.activityContext);	  			
				dialogBuilder.setTitle(R.string.Alert_Header); 	  					
				dialogBuilder.setMessage(getResources().getString(R.string.Account_Blocked));	  			
				
				dialogBuilder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() 
				{  					
					@Override					
					public void onClick(DialogInterface dialog, int which) 					
					{						
						dialog.dismiss(); 
						updateActiveUser();						
					}			
				});
				dialogBuilder.setCancelable(false);
				AlertDialog alert = dialogBuilder.create();	  			
				alert.show(); 			
			}		
		}
		
	}

	/*
	 * Validates the entered password with the server
	 */
	private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails>
	{
		/**
		 * Runs the validation call off the UI thread. Any exception, including a network or parse
		 * failure, is logged and turned into null, which onPostExecute reports as a failed
		 * request.
		 */
		@Override
		protected GetValidateUserDetails doInBackground(String... params)
		{
			try
			{
				gson = new Gson();
				String response = GetValidateUserService.callWebErvice(Constants.EMAIL_ID, params[0]);
				return gson.fromJson(response, GetValidateUserDetails.class);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.e(TAG, "CheckUserTask", ex);
				log.error("CheckUserTask - ", ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(GetValidateUserDetails userDetails)
		{
			// Null means the call failed. A response without an encrypted password means the
			// password was rejected, and OK logs out. Otherwise the new password and salt are
			// saved, then the updated row is queued for sync.
			if (userDetails == null)
			{
				showError(getString(R.string.ServerRequest_Msg_Failed));
			}
			else if (userDetails.getEncryptedPassword() == null)
			{
				// Unlike the dialogs in SynchronizationUploadTask this one is cancelable, so
				// dismissing it with back skips the logout.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Constants.activityContext);
				dialogBuilder.setTitle(R.string.Alert_Header);
				dialogBuilder.setMessage(getResources().getString(R.string.Invalid_Password));
				dialogBuilder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						updateActiveUser();
					}
				});
				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
			else
			{
				// updateAccountSettings must run before manageHistory so the JSON snapshot queued
				// for sync already holds the new password and update time.
				updateAccountSettings(userDetails.getEncryptedPassword(), userDetails.getSalt());
				manageHistory();
			}
		}
	}
	
	/*		
	 * Make user as a guest user at the time of sync         
	 */	
	public long makeGuestuser()
	{
		// Writes the current Constants.IS_GUEST value into the User row and returns the number of
		// rows updated, 0 when the current user id matches no row.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();		
		long affectedrow = 0;		
		Log.i("user final identfier", Constants.FINAL_IDENTIFIER);		
		
		ContentValues values = new ContentValues(); 		
		values.put("IsGuestUser", Constants.IS_GUEST);		
		
		affectedrow = database.update("User", values, "UserId="+Constants.USER_ID, null);		
		
		DatabaseManager.getInstance().closeDatabase();		
		return affectedrow;
	}
	/*		
	 * Delete user at the time of sync         
	 */	
	public void deleteUser() {
		// After the helper deletes the user, every session constant is cleared. The finally block
		// navigates to the welcome screen, finishes this activity and closes the tabbed activity
		// even when the delete threw.
		try
		{
			userDataHelper.deleteUser(Constants.USER_ID,getApplicationContext());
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
			Constants.FINAL_IDENTIFIER = "";
			Constants.APP_DEVICE_ID = null; 		
			Constants.BM75DeviceConfiguration=null; 		
			Constants.BM67DeviceConfiguration=null; 		
			Constants.SBM67DeviceConfiguration = null; 		
			Constants.SBM37DeviceConfiguration=null; 		
			Constants.SBC53DeviceConfiguration = null; 		
			Constants.GL50DeviceConfiguration=null; 		
			Constants.PO60DeviceConfiguration=null; 		
			Constants.BC57DeviceConfiguration = null; 		
			Constants.BM81DeviceConfiguration = null; 		
			Constants.BM76DeviceConfiguration = null; 		
			Constants.FT95DeviceConfiguration=null; 		
			Constants.currentBM76User=null; 		
			Constants.currentBm75User=null; 		
			Constants.currentBM67User=null; 		
			Constants.currentSBM67User=null; 		
			Constants.currentSBM37User=null; 		
			Constants.currentSBC53User=null; 		
			Constants.currentBc57User=null; 		
			Constants.currentBm81User=null;
			Constants.currentUserActivitySensorSettings = null;
			// The sensor settings end as a new empty object rather than null, unlike the device
			// fields around them.
			Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
			Constants.currentGS435User=null;
			Constants.GS435DeviceConfiguration=null;
			Constants.BF720DeviceConfiguration=null; 		
			Constants.currentBF720User=null; 		
			Constants.SBF73DeviceConfiguration=null; 		
			Constants.currentSBF73User=null; 
			
		}
		catch (Exception ex) {
			Log.e(TAG, "deleteUser", ex);			
			log.error("deleteUser - ",ex);
		}
		finally {
			startActivity(new Intent(Constants.activityContext, WelcomeScreenNew.class));        
			finish();        
			ApplicationMgmt.closeTabbedActivity();
		}
	}
	/*		
	 * It update the active user at the time of reset or close the profile         
	 */	
	public long updateActiveUser() 
	{
		// Marks the current user as no longer last active if the row exists, then clears the
		// session constants and returns to the welcome screen whether or not a row was found. The
		// returned count is 0 when nothing was updated.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();		
		long affectedrow = 0;		
		Log.i("UserId", ""+ Constants.USER_ID);	
		
		String query = "Select * from User where UserId=" + Constants.USER_ID; 		
		
		Cursor cursor = database.rawQuery(query, null);		
		
		if(cursor != null && cursor.getCount() != 0)
		{ 			
			if(cursor.moveToFirst())
			 {				
				ContentValues values = new ContentValues();				
				values.put("IsLastActive", false);
				
				affectedrow = database.update("User", values, "UserId=" + Constants.USER_ID, null); 				
				Log.i("User IsLast Active", "true"); 			
			}		
		}	
		cursor.close();	
		
		DatabaseManager.getInstance().closeDatabase();	
		// Database work finishes before the user id is reset to 0, because the update above
		// filters on it.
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
		Constants.FINAL_IDENTIFIER = "";
		Constants.APP_DEVICE_ID = null;	
		Constants.BM75DeviceConfiguration=null;	
		Constants.BM67DeviceConfiguration=null; 	
		Constants.SBM67DeviceConfiguration = null; 	
		Constants.SBM37DeviceConfiguration=null; 	
		Constants.SBC53DeviceConfiguration = null; 	
		Constants.GL50DeviceConfiguration=null; 	
		Constants.PO60DeviceConfiguration=null; 	
		Constants.BC57DeviceConfiguration = null; 	
		Constants.BM81DeviceConfiguration = null; 	
		Constants.BM76DeviceConfiguration = null; 	
		Constants.FT95DeviceConfiguration=null; 	
		Constants.currentBM76User=null; 	
		Constants.currentBm75User=null; 	
		Constants.currentBM67User=null; 	
		Constants.currentSBM67User=null; 	
		Constants.currentSBM37User=null; 	
		Constants.currentSBC53User=null; 	
		Constants.currentBc57User=null; 	
		Constants.currentBm81User=null;
		Constants.currentGS435User=null;
		Constants.GS435DeviceConfiguration=null;
		Constants.BF720DeviceConfiguration=null; 	
		Constants.currentBF720User=null; 	
		Constants.SBF73DeviceConfiguration=null; 	
		Constants.currentSBF73User=null; 
		startActivity(new Intent(Constants.activityContext, WelcomeScreenNew.class));	
		finish();	
		ApplicationMgmt.closeTabbedActivity();	
		
		return affectedrow;
	}
	/*	
	 * It manages the history of the records where it get stored to the synchronization queue for later use        
	 */
	public long manageHistory()
	{
	
		//openDatabase	
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();		
		// Snapshots the current User row as JSON into SynchronizationQueue so it can be uploaded
		// later, and returns the new row id cast to int; SQLiteDatabase.insert returns -1 when the
		// insert fails.
		long id = 0;		
		int modifiedUserId = (int) id;				
		
		// for getting user from user database
		String query = "Select * from User Where UserId="+Constants.USER_ID;		
		
		Cursor cursor = database.rawQuery(query, null);		
		
		// The extra arguments pair column names such as DOB and CreatedDate with a type and, for
		// dates, the pattern handed to Utilities.getJSONString.
		String jsonString = Utilities.getJSONString(this,
				cursor,
				"DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",					
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",					
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",					
				"DeviceId@String@");
		
		ContentValues values = new ContentValues();		
		values.put("UserId", Constants.USER_ID);		
		values.put("TableName", "User");		
		values.put("RecordData", jsonString);		
		
		id = database.insert("SynchronizationQueue", null,
		values);		
		
		modifiedUserId = (int) id;		
		cursor.close();		
		// close database		
		DatabaseManager.getInstance().closeDatabase();		
		return modifiedUserId;
	}
	/*		
	 * Update the user details         
	 */	
	public long updateAccountSettings(String encryptedPassword, String salt)
	{
		// Saves the password returned by the server. It reads the user's Source, rebuilds
		// UpdatedSource, stamps UpdatedDate and a UTC GlobalTime, and stores the salt with the
		// email in "LogInUserDetails".
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();				
		Cursor cursor_Check = database.query("User", null, "UserId=?", new String[] {Constants.USER_ID+""}, null, null, null);	
		
		String source = null;		
		if(cursor_Check != null)		
		{			
			if(cursor_Check.moveToFirst())			
			{				
				
				source = cursor_Check.getString(cursor_Check.getColumnIndex("Source"));			
			}
		}		
		
		cursor_Check.close();
		Date systemDate = new Date();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
		// The formatter uses UTC with millisecond precision, so GlobalTime does not depend on the
		// device's time zone.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // ISO 8601
		
		// The update date is the current epoch time in milliseconds, stored as a double.
		Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(new Date().getTime()));
		Constants.encryptedPassword = encryptedPassword;
		
		Constants.GLOBAL_TIME = simpleDateFormat.format(systemDate);
		SharedPreferences mPreferences = this.getSharedPreferences("LogInUserDetails", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("E-Mail", Constants.EMAIL_ID);
		editor.putString("Salt", salt);
		// commit writes synchronously, so the salt is on disk before the row is changed.
		editor.commit();
		
		// Keeps the old Source from its first "USE" to the end and puts the app type, version and
		// device id in front. For example, "abcUSE-1" becomes the prefix followed by "USE-1".
		source =  Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("USE"), source.length());
		
		long affectedrow = 0;		
		
		ContentValues values = new ContentValues();		
		values.put("UserId", Constants.USER_ID);		
		values.put("Password", encryptedPassword);		
		values.put("GlobalTime", Constants.GLOBAL_TIME);		
		values.put("UpdatedDate", Constants.UPDATE_DATE);		
		values.put("UpdatedSource", source);		
		
		affectedrow = database.update("User", values, "UserId="+Constants.USER_ID, null);		
		
		DatabaseManager.getInstance().closeDatabase();		
		
		return affectedrow;
	}
	/*		
	 * Checking internet available on your device or not        
	 */	
	public boolean haveInternet() 
	{
		// Delegates to Utilities.isInternetTobeUsed with this activity as context.
		return Utilities.isInternetTobeUsed(BaseFragmentActivity.this);
	}
	
	
	/**
	 * Builds a device and app report, starts CrashDialog in a new task with the throwable, report
	 * and process id, then kills this process. Nothing after startActivity in this process is
	 * expected to run.
	 */
	private void displayDialog(Throwable throwable)
	{
		Date currdate = new Date();
		String BuildVersion;
		StringBuilder sb = new StringBuilder();
		// Evaluated left to right: the Date line uses the "dd/MM/yyyy" formatter, and the Time
		// line then replaces the field with an "h:mm a" formatter and formats the same instant.
		sb.append("Phone Model: ").append(android.os.Build.MODEL).append("\n").
		append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append("\n").
		append("Application Version: ").append(Utilities.getCurrentApplicationVersion(this)).append("\n").
		append("Date: ").append(dateFormat.format(currdate)).append("\n").
		append("Time: ").append((dateFormat=new java.text.SimpleDateFormat("h:mm a", Locale.getDefault())).format(currdate)).append("\n").
		append("App Culture: ").append(Locale.getDefault().toString().replace("_", "-")).append("\n").
		append("Device Culture: ").append(Utilities.getDefaultLocale()).append("\n").
		append("Wi-fi: ").		append(Utilities.haveWifi(this)).append("\n").
		append("Mobild Data: ").append(Utilities.haveMobileDataConnection(this)).append("\n").
		append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n").
		append("User: ").append(android.os.Build.USER).append("\n").
		append("Board: ").append(android.os.Build.BOARD).append("\n").
		append("Brand: ").append(android.os.Build.BRAND).append("\n").
		append("Device: ").append(android.os.Build.DEVICE).append("\n").
		append("Host: ").append(android.os.Build.HOST).append("\n").
		append("Build Number: ").append(android.os.Build.ID).append("\n").
		append("Product: ").append(android.os.Build.PRODUCT).append("\n");
		
		  BuildVersion = sb.toString();

		  //Write a message to "logcat" (for debugging purposes)
		  Log.d("UncaughtError", "Unhandled exception: "+throwable.getMessage());
		  Log.d("UncaughtError", "Info:" + BuildVersion);
		  Intent intent = new Intent(BaseFragmentActivity.this,CrashDialog.class);
		  intent.putExtra("applicationName", getResources().getString(com.dalnenor.bleapi.R.string.app_name));
		  // Passing the Throwable as an extra relies on it being Serializable, which Throwable is.
		  intent.putExtra("throwable",throwable);
		  intent.putExtra("deviceInfo", BuildVersion);
		  intent.putExtra("pid", android.os.Process.myPid());
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  startActivity(intent);
		  // The process is killed right after the crash screen is started, and System.exit(10)
		  // follows as a second way to end it.
		  android.os.Process.killProcess(android.os.Process.myPid());
		  System.exit(10);
	}
	
	
	/**
	 * Marks every device type as disconnected in the preferences. The general "ConnectionStatus"
	 * is left alone while a scale is connected, and the commit is synchronous.
	 */
	private void resetConnectionPreferences()
	{
		if(this.sharedPreferences!=null)
    	{
        	SharedPreferences.Editor editor = this.sharedPreferences.edit();
        	if(!BleConstants.mIsScaleConnected)
        	{
        		editor.putBoolean("ConnectionStatus", false);
        	}
        	editor.putBoolean("ConnectionStatusBP", false);
        	editor.putBoolean("ConnectionStatusGlucose", false);
        	editor.putBoolean("ConnectionStatusActivitySensor", false);
        	editor.putBoolean("pref_connection_status_pulse_oxi", false);
        	editor.commit();
    	}
	}
	

	/**
	 * Each overload fills in a default, with ACCESS_FINE_LOCATION, this activity and TAG as caller
	 * name, and ends in the three-argument form.
	 */
	public boolean checkLocationService(){
		return checkLocationService(getLocationPermissionName());
	}

	/**
	 * Start GPS tracker service to get location updates
	 * Devices below Android 12, check for location permission and request the same if permission not available
	 *
	 * @param baseFragmentActivity caller activity
	 * @return false if location is unavailable; below Android 12,
	 * returns location permission's status (true - granted; false - not granted)
	 *
	 * on Android 12 and above, it returns true.
	 */
	public boolean checkLocationService(BaseFragmentActivity baseFragmentActivity) {
		return checkLocationService(baseFragmentActivity, getLocationPermissionName());
	}

	/**
	 * Start GPS tracker service to get location updates
	 * Devices below Android 12, check for location permission and request the same if permission not available
	 *
	 * @param permissionName location permission name
	 * @return false if location is unavailable; below Android 12,
	 * returns location permission's status (true - granted; false - not granted)
	 *
	 * on Android 12 and above, it returns true.
	 */
	public boolean checkLocationService(String permissionName) {
		return checkLocationService(BaseFragmentActivity.this, permissionName);
	}

	/**
	 * Start GPS tracker service to get location updates
	 * Devices below Android 12, check for location permission and request the same if permission not available
	 *
	 * @param baseFragmentActivity caller activity
	 * @param permissionName location permission name
	 * @return false if location is unavailable; below Android 12,
	 * returns location permission's status (true - granted; false - not granted)
	 *
	 * on Android 12 and above, it returns true.
	 */
	public boolean checkLocationService(BaseFragmentActivity baseFragmentActivity, String permissionName) {
		return checkLocationService(TAG, baseFragmentActivity, permissionName);
	}

	/**
	 * Start GPS tracker service to get location updates
	 * Devices below Android 12, check for location permission and request the same if permission not available
	 *
	 * @param callerPage caller class name
	 * @param baseFragmentActivity caller activity
	 * @param permissionName location permission name
	 * @return false if location is unavailable; below Android 12,
	 * returns location permission's status (true - granted; false - not granted)
	 *
	 * on Android 12 and above, it returns true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkLocationService(final String callerPage, BaseFragmentActivity baseFragmentActivity, String permissionName) {
		// A new GPSTracker is built on each call; if it cannot get a location, the settings alert
		// is shown and the permission step is skipped.
		gps = new GPSTracker(baseFragmentActivity);

		if (gps.canGetLocation()) {
			//Location permission is required for request scanning
			return requestLocationPermission(callerPage, baseFragmentActivity, permissionName);
		} else {
			gps.showSettingsAlert();
			return false;
		}
	}

	/**
	 * Devices below Android 12, check for location permission and request the same if permission not available
	 *
	 * @param callerPage caller class name
	 * @param baseFragmentActivity caller activity
	 * @param permissionName location permission name
	 * @return below Android 12,
	 * returns location permission's status (true - granted; false - not granted)
	 *
	 * on Android 12 and above, it returns true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean requestLocationPermission(String callerPage, BaseFragmentActivity baseFragmentActivity, String permissionName) {
		// Below API 31 the permission is requested when missing and false is returned at once,
		// because the answer arrives later through onRequestPermissionsResult. From API 31 nothing
		// is requested and true is returned.
		Log.d(callerPage, "requestLocationPermission");
		log_dataTransfer.debug(callerPage + " : requestLocationPermission");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			Log.d(callerPage, "device with Android-M");
			log_dataTransfer.debug(callerPage + " device with Android-M");

			int permissionCheckStatus = baseFragmentActivity.checkSelfPermission(permissionName);
			Log.d(callerPage, "check permission(" + permissionName + ") status : " + permissionCheckStatus);
			log_dataTransfer.debug(callerPage + " : check permission(" + permissionName + ") status : " + permissionCheckStatus);

			/* Request for permission if not already granted */
			if (permissionCheckStatus != PackageManager.PERMISSION_GRANTED) {
				Log.d(callerPage, "permission not granted, request for permission");
				log_dataTransfer.debug(callerPage + " : permission not granted, request for permission");

				// Request code 1 links this request to case 1 in onRequestPermissionsResult, which
				// only logs the outcome and does not continue the flow.
				int requestCode = 1;
				Log.d(callerPage, "permission : " + permissionName + " :: requestCode: " + requestCode);
				log_dataTransfer.debug(callerPage + " : permission : " + permissionName + " :: requestCode: " + requestCode);

				baseFragmentActivity.requestPermissions(new String[]{permissionName}, requestCode);

				return false;
			}
		} else {
			Log.d(callerPage, "device without Android-M");
			log_dataTransfer.debug(callerPage + " : device without Android-M");
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The log line gets a warning suffix when either array is null or empty; in that case the
		// switch below is skipped.
		log_dataTransfer.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode +
				((grantResults != null && permissions != null && grantResults.length != 0 && permissions.length != 0)
						? ""
						: " permissions or grantResults is " + "not valid "));

		if (grantResults != null && permissions != null && grantResults.length != 0 && permissions.length != 0) {
			// Request code 1 is logged, using the first result only. Code 1025 from
			// nearByDeviceRequestPermission continues with the Bluetooth enable step when granted.
			// Every other code is ignored here.
			switch (requestCode) {
				case 1:
					addPermissionStatusIntoLog(TAG, permissions, " permission " + (grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
					break;

				case RequestIdentifier.REQUEST_NEARBY_DEVICE:
					addPermissionStatusIntoLog(TAG, permissions, " permission " + (grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						isEnableBluetoothPermission(BaseFragmentActivity.this);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Writes the same message to logcat and to the "api_log" logger, so permission outcomes appear
	 * in both.
	 */
	public void addPermissionStatusIntoLog(String callerPage, String[] permissions, String tag) {
		Log.d(callerPage, Arrays.toString(permissions) + tag);
		log_dataTransfer.debug(callerPage + " : " + Arrays.toString(permissions) + tag);
	}
	/**
	 * Below API 31, detects a location permission withdrawn while the app was in the background.
	 * "AppStart" is the default before any pause has saved state, and the check is skipped then.
	 */
	private void checkApplicationPermissions()
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
		String applicationMode = sharedPreferences.getString("ApplicationMode", "AppStart");
		if(applicationMode.equals("AppBackground"))
		{
			int locationPermissionStatus = sharedPreferences.getInt("LocationPermissionStatus", 0);
			// Compares the current checkSelfPermission value with the one saved at pause. For
			// example, saved 0 (granted) and now -1 (denied) gives -1 < 0, so the tabbed activity
			// closes and the app restarts at the introductory splash screen; the opposite change
			// passes.
			if (checkSelfPermission(getLocationPermissionName()) < locationPermissionStatus)
			{
				ApplicationMgmt.closeTabbedActivity();
				Intent applicationIntroduction = new Intent(BaseFragmentActivity.this,InitialSplashScreen.class);
				startActivity(applicationIntroduction);
				this.finish();
			}
		}
	}

	/**
	 * Marks a BaseBroadcastReceiver as registered so unregisterReceiver can tell whether it needs
	 * the framework call.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) 
	{
		if (receiver instanceof BaseBroadcastReceiver)
		{
			((BaseBroadcastReceiver) receiver).setRegister(true);
		}
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
		{
			return super.registerReceiver(receiver, filter,RECEIVER_NOT_EXPORTED);
		}
		else
		{
			return super.registerReceiver(receiver, filter);
		}
		
	}

	/**
	 * The flag form that onResume uses from API 33 marks the receiver too, so onPause can
	 * unregister it.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags)
	{
		if (receiver instanceof BaseBroadcastReceiver)
		{
			((BaseBroadcastReceiver) receiver).setRegister(true);
		}
		return super.registerReceiver(receiver, filter, flags);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		// A BaseBroadcastReceiver is passed to the framework only while it is marked registered,
		// then unmarked, so a second unregister does nothing instead of raising the framework's
		// IllegalArgumentException; other receivers go to the framework unchanged.
		if (receiver instanceof BaseBroadcastReceiver) 
		{
			BaseBroadcastReceiver baseBroadcastReceiver = (BaseBroadcastReceiver) receiver;
			if (baseBroadcastReceiver.isRegister()) 
			{
				super.unregisterReceiver(receiver);
				baseBroadcastReceiver.setRegister(false);
			}
		} 
		else 
		{
			super.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Reloads app constants through SplashScreen.setDetails when the language is empty or the user
	 * id is 0 or 10. If the reload throws, finishAffinity closes this activity and those below it
	 * in the task.
	 */
	private void checkAndUpdateAppConstants()
	{
		if (TextUtils.isEmpty(Constants.LANGUAGE) || Constants.USER_ID == 0 || Constants.USER_ID == 10)
		 {
			 try
			 {
				 log.debug(TAG +" checkAndUpdateAppConstants before setDetail "+Constants.LANGUAGE+"  userID "+Constants.USER_ID);
				 SplashScreen.setDetails(this,null,null);
				 log.debug(TAG +" checkAndUpdateAppConstants after setDetail "+Constants.LANGUAGE+"  userID "+Constants.USER_ID);
			 }
			 catch(Exception ex)
			 {
				 log.error(TAG +" checkAndUpdateAppConstants "+ex.getMessage(),ex);
				 finishAffinity();
			 }
		 }
	}

    /**
	 * Update Bluetooth setting Status
	 * @param baseFragmentActivity Caller Activity
	 */
	public boolean isEnableBluetoothPermission(Activity baseFragmentActivity)
	{
		// Non-silent form: the user is asked to turn Bluetooth on if it is off.
		return isEnableBluetoothPermission(baseFragmentActivity, false);
	}

	/**
	 * Update Bluetooth setting Status
	 * @param baseFragmentActivity Caller Activity
	 * @param isSilent if false, asks the user to turn on bluetooth when it is off
	 * @return true if bluetooth is turned on
	 */
	public boolean isEnableBluetoothPermission(Activity baseFragmentActivity, Boolean isSilent)
	{
		// Returns true only when an adapter exists and is on. Otherwise, unless silent, it marks
		// Bluetooth as prompted and sends the enable request from this activity; any exception
		// gives false.
		try
		{
			BluetoothManager bluetoothManager = (BluetoothManager) baseFragmentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled())
			{
				if (!isSilent)
				{
					// Setting the flag stops other status checks from asking again before the next
					// pause.
					Constants.isBluetoothOpenedRecently = true;
					Intent enableBIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBIntent, RequestIdentifier.ENABLE_BLUETOOTH);
				}
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			log.error(TAG + " nearByDeviceRequestPermission - error:"+ Log.getStackTraceString(ex));
			return false;
		}

	}

	/**
	 * From API 31 a missing nearby-device permission is requested and true is returned while that
	 * request is pending. With the permission, or below API 31, the result is whether Bluetooth is
	 * on, with a prompt if it is off; the argument is not used and this activity is checked.
	 */
	public boolean isEnableNearByPermission(Activity baseFragmentActivity)
	{
		boolean isValid = false;
		try
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
			{
				boolean isBTAuth = isNearByDeviceStatus(this);
				if(!isBTAuth)
				{
					 nearByDeviceRequestPermission(this);
					 isValid = true;
				}
				else
				{
					isValid = isEnableBluetoothPermission(this);
				}
			}
			else
			{
				isValid = isEnableBluetoothPermission(this);
			}
		}
		catch(Exception ex)
		{
			log.error(TAG + " isEnableNearByPermission - error:"+ Log.getStackTraceString(ex));
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Reports only whether the device has the BLE feature, without checking any runtime
	 * permission; any exception gives false.
	 */
	public boolean btPermissionStatus(Activity activity)
	{
		try
		{
			return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		catch(Exception ex)
		{
			log.error(TAG + " nearByDeviceRequestPermission - error:"+ Log.getStackTraceString(ex));
			return false;
		}
	}

	/**
	 * Requests both Bluetooth permissions together. onRequestPermissionsResult reads the first
	 * result, for BLUETOOTH_CONNECT, to decide whether to go on to the enable request.
	 */
	public void nearByDeviceRequestPermission(Activity activity)
	{
		try
		{
			activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, RequestIdentifier.REQUEST_NEARBY_DEVICE);
		}
		catch(Exception ex)
		{
			log.error(TAG + " nearByDeviceRequestPermission - error:"+ Log.getStackTraceString(ex));
		}
	}

	/**
	 * Checks BLUETOOTH_CONNECT only; a null activity or an exception gives false.
	 */
	public boolean isNearByDeviceStatus(Activity activity)
	{
		boolean status = false;
		try
		{
			if(activity!=null)
			{
				int permissionState = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
				status = permissionState == PackageManager.PERMISSION_GRANTED;
			}
		}
		catch(Exception ex)
		{
			log.error(TAG + " isNearByDeviceStatus - error:"+ Log.getStackTraceString(ex));
		}
		return status;
	}
	/**
	 * One source for the permission name, used both when saving status at pause and when comparing
	 * it at startup, so the two checks stay on the same permission.
	 */
	public String getLocationPermissionName()
	{
		return Manifest.permission.ACCESS_FINE_LOCATION;
	}
}
