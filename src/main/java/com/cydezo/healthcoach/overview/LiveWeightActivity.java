/*
 * Shows the scale's live weight on a digital-style label and closes the screen once the scale
 * reports a finished or stored measurement. onResume sets scale transfer mode 2 and registers with
 * the BleApi event bus, and onPause sets mode 0 and unregisters, so the @Subscribe handlers run
 * only while the screen is resumed, and each one hops to the UI thread. A Timer, restarted on
 * every unfixed live reading, force-disconnects the scale if readings stop. A measurement the
 * scale could not match to a user starts a dialog and then a chain of fetch, assign, delete and
 * set-weight calls, spread across the unknown-measurement handlers and spaced 100 ms apart on
 * mHandler.
 */
package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.events.UpdateWeightGuageEvent;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the live weight screen.
 */

public class LiveWeightActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "WeightFragmentNew";
	ImageView ivInfo;
	Toolbar toolbar;
	private TextView tvLiveWeightValue;
	private TextView tvLiveWeightUnit;
	private ImageButton btnAddLiveWeight;
	private Typeface mDigitalTypeFace;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity. The unknown-measurement chain uses it for its 100 ms delays.
	 */
	private Handler mHandler = new Handler();
	/**
	 * While true, the next live reading only sets the unit label and its weight is not shown. It
	 * is reset on resume and by the measurement and unknown-measurement handlers, so every new
	 * weighing skips its first reading.
	 */
	private boolean isFirstTimeLiveWeight = true;
	/**
	 * Recreated on each reschedule and cleared by stopTimer, so a non-null value means a timeout
	 * is pending.
	 */
	private Timer mTimer;
	private LiveWeightTimerTask mLiveWeightTimerTask;
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
	private final Logger log_api = LoggerFactory.getLogger("api_log");
	private BleApi mBleApi;

	/**
	 * Set in onUnknownMeasurementReceived and then read by the assign, delete and set-weight
	 * steps, so it must be set before MeasurementReceived and UnknownMeasurementDeleted arrive.
	 */
	private ScaleMeasurement unKnownMeasurementFromLiveWeight;

	private static final int LIVE_WEIGHT_INVALIDATE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_weight);
		mBleApi = null;
		displayToolbar();
		
		// mBleApi stays null when the device lacks BLE LE or when getInstance throws. Later code
		// checks for null before most calls.
		if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)){	
			try {
				mBleApi = BleApi.getInstance(getApplicationContext());
				mBleApi.setScaleDataTransferMode(2);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. " + e.getMessage());
				e.printStackTrace();
			}
		}
		mDigitalTypeFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
		btnAddLiveWeight = (ImageButton)findViewById(R.id.btnAddLiveWeight);
		tvLiveWeightValue = (TextView) findViewById(R.id.tvLiveWeightValue);
		tvLiveWeightUnit = (TextView) findViewById(R.id.tvLiveWeightUnit);
		// The unit comes from the global METRIC_FORMAT, and onGetLiveWeight repeats the same
		// comparison on each reading.
		if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
			tvLiveWeightUnit.setText(R.string.Unit_lb);
		}else{
			tvLiveWeightUnit.setText(R.string.Unit_Kg);
		}
		tvLiveWeightValue.setTypeface(mDigitalTypeFace);
		btnAddLiveWeight.setOnClickListener(this);
	}
	
	private void displayToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo =
        		(ImageView)toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        
    	TextView tvSave =
        		(TextView)toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The first reading after returning to the screen is used only to refresh the unit label.
		isFirstTimeLiveWeight = true;
		
		if(mBleApi != null){
			mBleApi.setScaleDataTransferMode(2);
		}
		// Registration pairs with the unregister call in onPause, so events that arrive while
		// paused do not reach this activity.
		BleApi.registerForNotifications(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(mBleApi != null){
			mBleApi.setScaleDataTransferMode(0);
		}
		BleApi.unRegisterForNotifications(this);
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here keeps the task from force-disconnecting the scale after the
		// screen is gone. The dialog flag is static, so it is cleared here; otherwise it would
		// block the dialog in the next instance.
		stopTimer();
		if (mUnknownMeasurementDialog != null && mUnknownMeasurementDialog.isShowing()) {
			mUnknownMeasurementDialog.dismiss();
			isDialogAlreadyOpen = false;
		}
		mUnknownMeasurementDialog = null;
		super.onDestroy();
	}

	@Subscribe
	public void onGetLiveWeight(final GetLiveWeight event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every reading cancels the pending timeout, but only an unfixed reading arms a
				// new one. After a fixed reading no timeout is running.
				stopTimer();
				if(!event.isFixed()){
					reScheduleTimer(10);
				}
				if (isFirstTimeLiveWeight) {
					isFirstTimeLiveWeight = false;
					if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
						tvLiveWeightUnit.setText(R.string.Unit_lb);
					}else{
						tvLiveWeightUnit.setText(R.string.Unit_Kg);
					}
				} else {
					// The weight arrives in kg and is converted to pounds only in imperial mode.
					// It is then formatted to one decimal by getCulturedNo.
					double weight = event.getWeight();	
					if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
						tvLiveWeightUnit.setText(R.string.Unit_lb);
						weight=Utilities.convertKgToPound(weight,true);
					}else{
						tvLiveWeightUnit.setText(R.string.Unit_Kg);
					}
					tvLiveWeightValue.setText(getCulturedNo(weight));
				}
			}
		});
	}
	
	@Subscribe
	public void onMeasurementReceived(final MeasurementReceived event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isFirstTimeLiveWeight = true;
				// A timestamp of 0 closes the screen, and any other value only resets the
				// first-reading flag. onAssignMeasurementFromTimestamp also subscribes to this
				// event, and both handlers are called.
				if (event.getTimeStamp() == 0){
					finish();
				}
			}
		});
	}
	
	@Subscribe
	public void onMeasurementCompleted(MeasurementCompleted event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isFirstTimeLiveWeight = true;
				finish();
			}
		});
	}
	
	/**
	 * Disconnects the scale when no live weight update arrives in time.
	 */
	private class LiveWeightTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mBleApi != null){
				mBleApi.forceDisconnect();
			}
			cancel();
		}
	}
	
	private void reScheduleTimer(int delaySecond) {
		mTimer = new Timer();
		mLiveWeightTimerTask = new LiveWeightTimerTask();
		// The first run is always 10 000 ms after scheduling, and delaySecond sets only the
		// period. With 10, the task fires at 10 s and then cancels itself.
		mTimer.schedule(mLiveWeightTimerTask, 10 * 1000, delaySecond * 1000);
	}
	
	private void stopTimer() {
		if (mTimer != null) {
            // Cancelling the Timer ends its thread. The task is also cancelled and cleared so that
            // no reference to it remains.
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
		if (mLiveWeightTimerTask != null) {
			mLiveWeightTimerTask.cancel();
			mLiveWeightTimerTask = null;
		}
	}

	@Subscribe
	public void onUnKnownMeasurementRecordFound(final UnknownMeasurementsReceived event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log_api.debug(TAG + " onUnKnownMeasurementRecordFound :: UUID : " + event.getUuid() + " :: CurrentUserUUID : " + Constants.currentBF800User.getUuid());
				isFirstTimeLiveWeight = true;
				// The dialog appears only when all four conditions hold: the event uuid is 0, the
				// current user's uuid is above 0, the API exists, and the transfer mode is 2. Any
				// other case closes the screen; an event uuid of 3, for example, calls finish.
				if(!(event.getUuid() == 0 && Constants.currentBF800User.getUuid() > 0 && mBleApi != null && mBleApi.getScaleDataTransferMode() == 2)){
					isFirstTimeLiveWeight = true;
					finish();
				}else
				{
					//show dialog
					log_api.debug("UnkownMeasurement Received.");
					// The flag keeps repeated events from stacking a second dialog.
					if(!isDialogAlreadyOpen)showUnkonwnMeasurementAssignmentDialog();
				}


			}
		});
			
	}
	
	/**
	 * Static, so it is shared by every instance. It is cleared by either button, by cancel, and in
	 * onDestroy.
	 */
	private static boolean isDialogAlreadyOpen = false;
	private AlertDialog mUnknownMeasurementDialog;
	/**
	 * The dialog cannot be dismissed by back or by an outside tap, so the user must answer. "No"
	 * closes the screen.
	 */
	private void showUnkonwnMeasurementAssignmentDialog(){
		isDialogAlreadyOpen = true;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LiveWeightActivity.this);
		alertDialog.setTitle(R.string.Alert_Header);
		alertDialog.setMessage(R.string.unkown_measurement_meassage)
		.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isDialogAlreadyOpen = false;
				log_api.debug("Click on No");
				dialog.cancel();
				finish();
			}
		});
		alertDialog.setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isDialogAlreadyOpen = false;
				dialog.cancel();
				log_api.debug("Click on Yes : isScaleConnected : " + BleConstants.mIsScaleConnected + "  :: UnknownMeasurementCount : " + Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());
				// If the scale is connected and the stored count is above 0, unknown measurements
				// are requested. If it is connected but the count is 0, nothing happens and the
				// screen stays open. If it is disconnected, an alert is shown and closes the
				// screen when confirmed.
				if(BleConstants.mIsScaleConnected)
				{
					if(mBleApi != null && Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0){
						mBleApi.getUnknownMeasurements();
					}
				}else{
					showAlertDialog(getResources().getString(R.string.unkown_measurement_Scale_Disconnect));
				}
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isDialogAlreadyOpen = false;
			}
		});
		mUnknownMeasurementDialog = alertDialog.create();
		mUnknownMeasurementDialog.show();
	}
	
	private void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LiveWeightActivity.this);

		alertDialog.setTitle(getResources().getString(R.string.Alert_Header));

		// Setting Dialog Message
		alertDialog.setMessage(message);

		alertDialog.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Posts UpdateWeightGuageEvent on the bus before the screen closes.
				BleApi.getNotificationInstance().post(new UpdateWeightGuageEvent());
				finish();
			}
		});

		// Showing Alert Message
		alertDialog.create().show();
	}
	
	@Subscribe
	public void onUnknownMeasurementReceived(final UnknownMeasurementReceived event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log_api.debug("onUnknownMeasurementReceived : Count : " + event.getCount());
				if (event.getCount() > 0) {
					if(mBleApi != null){
						log_api.debug("Received all unknown measurements.");
						unKnownMeasurementFromLiveWeight = null;
						// Takes the first entry of the stored unknown list as the measurement to
						// assign to the current user.
						unKnownMeasurementFromLiveWeight = Constants.BF800DeviceConfiguration.getUnknownMeasurements().get(0);
						// Assign latest unknown Measurement to the selected
						// user.
						log_api.debug("Assigning latest unknown measurement to user.");
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The measurement timestamp is cast to int for this call. The
								// scale ID, weight and impedances come from the same stored
								// measurement.
								mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(), (int) unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp(), unKnownMeasurementFromLiveWeight.getWeightKg(), unKnownMeasurementFromLiveWeight.getImpedances(), unKnownMeasurementFromLiveWeight.getScaleMeasurementID());
							}
						}, 100);
					}					
				}
			}
		});
	}
	
	@Subscribe
	public void onAssignMeasurementFromTimestamp(final MeasurementReceived event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on every MeasurementReceived, but deletes from the scale only after this
				// instance has picked an unknown measurement.
				if(mBleApi != null && unKnownMeasurementFromLiveWeight != null){
					// Delete latest unknown Measurement from Scale.
					log_api.debug("Latest unknown measurement assign successfully.");
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBleApi.deleteUnknownMeasurement(unKnownMeasurementFromLiveWeight.getScaleMeasurementID());
						}
					}, 100);
				}
			}
		});
	}
	
	@Subscribe
	public void onUnknownMeasurementDeleted(final UnknownMeasurementDeleted event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log_api.debug("Latest unknown measurement deleted.");
				// update current user weight and BF by latest Unknown
				// Measurements from Scale.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							mBleApi.setUserWeight(Constants.currentBF800User.getUuid(), unKnownMeasurementFromLiveWeight.getWeightKg(), unKnownMeasurementFromLiveWeight.getBodyFatPct(), unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 100);
				
				log_api.debug("User weight & BF set base on latest measurement.");
				// Reduce one unknown Measurement count.
				int unknownCount = Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts();
				// The stored count drops by one for each deleted measurement; for example, 3
				// becomes 2.
				Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(unknownCount - 1);
				finish();
			}
			
		});
		
	}
	
	@Subscribe
	public void onMeasurementInserted(final MeasurementInsert event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The global inserted-ID list is replaced and marked as coming from this screen
				// only when the event has at least one ID. A null or empty list leaves both
				// untouched.
				if(event.getMeasurementId() != null && event.getMeasurementId().size() > 0){
					Constants.mInsertedMeasurmentList.clear();
					Constants.isFromLiveWeightScreen = true;
					Constants.mInsertedMeasurmentList.addAll(event.getMeasurementId());
				}
			}
		});
	}

	/**
	 * Formats to exactly one decimal with HALF_UP, using the first character of the separator
	 * string resource as the decimal point. For example, 72.36 gives "72.4" and 72.34 gives
	 * "72.3", or "72,4" when that resource starts with a comma.
	 */
	private String getCulturedNo(double value) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		symbols.setDecimalSeparator(getResources().getString(R.string.separator).charAt(0));

		DecimalFormat formatter = new DecimalFormat();
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		formatter.setDecimalFormatSymbols(symbols);

		return formatter.format(value);
	}
	@Override
	public void finish(){
		// Every close path, including the event handlers and the dialogs, passes through here and
		// sets IS_NEW_TASK.
		super.finish();
		Constants.IS_NEW_TASK = true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnAddLiveWeight:
			break;
			
			
		}
	}
}
