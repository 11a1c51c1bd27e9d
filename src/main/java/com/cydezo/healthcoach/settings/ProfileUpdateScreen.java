/*
 * Activity where the user edits first and last name, birth date, gender and height, then saves
 * them locally and pushes them to stored scale users. Screen values are loaded from static fields
 * in Constants, edited through a date picker fragment and a height dialog, and held in strCm,
 * strFeet, strInch and counter until Save. Save validates on the UI thread, then an AsyncTask
 * writes the User row, copies the new values onto Constants and queues a JSON snapshot of the row
 * for sync. It then updates each of the four stored scale user records and sends the profile to
 * connected scales. Finishing the activity requests a sync upload for non-guest users when the
 * device is online.
 */
package com.cydezo.healthcoach.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.SBF73ScaleService;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles taps on the birth date and height fields itself, and receives the date picker's set and
 * cancel callbacks through OnDateSetListener and OnDateCancelListener.
 */
public class ProfileUpdateScreen extends BaseActivity implements View.OnClickListener, OnDateSetListener, OnDateCancelListener {
	private EditText ed_fname, ed_lname, ed_bdate, ed_height;
	private final Logger log = LoggerFactory
			.getLogger(ProfileUpdateScreen.class);
	private String TAG = "ProfileUpdateScreen";
	private static final int START_CM = 40;
	private static final int END_CM = 220;
	private NumberPicker picker_cmfeet, picker_inch, picker_cm_inch;
	/**
	 * cmfeet holds the two unit labels shown in the unit picker: index 0 is centimeters and index
	 * 1 is feet, matching the newVal 0 and 1 cases in valueChange.
	 */
	private String[] cmfeet = null, cm;
	private float inchVal;
	/**
	 * Height chosen in the dialog, kept as text until Save. updateProfileSettings runs
	 * Integer.parseInt on the field or fields that counter selects, so those must hold digits when
	 * Save runs.
	 */
	private String strCm = "", strFeet = "", strInch = "";
	private RadioButton rd_male, rd_female;
	private Dialog dialog;
	/**
	 * Working height values while the height dialog is open, used to convert the shown value when
	 * the unit picker switches between centimeters and feet.
	 */
	private int cnt_cm = 0, cnt_feet = 0, cnt_inch = 0;
	/**
	 * Set in the birth date branch of onClick before the picker is shown, then changed by
	 * onDateSet; onDateSet relies on that order.
	 */
	private Calendar dateandtime;
	private AlertDialog alertDialog;

	/** Height unit selected: 1 for centimeters, 2 for feet and inches **/
	private int counter = 1;

	/** To Display Progress Dialog **/
	private ProgressDialog mProgressDialog = null;

	/**
	 * Both helpers are created in onCreate and used later for locale switching and for saving
	 * scale user records.
	 */
	private CommonDataHelper commonDataHelper = null;
	private DeviceDataHelper deviceDataHelper = null;

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_profile_settings);

			cmfeet = new String[] { getString(R.string.PersonalInfo_CentimeterUnit),
					getString(R.string.PersonalInfo_FeetUnit) };
			displayToolbar();
			deviceDataHelper = new DeviceDataHelper(ProfileUpdateScreen.this);
			commonDataHelper = new CommonDataHelper(this);
			/***********
			 * User details mapping from screen
			 *********/
			ed_fname = (EditText) findViewById(R.id.ed_Profile_firstname);
			ed_lname = (EditText) findViewById(R.id.ed_profile_lastname);
			ed_bdate = (EditText) findViewById(R.id.ed_profile_dob);
			ed_height = (EditText) findViewById(R.id.ed_profile_height);
			rd_male = (RadioButton) findViewById(R.id.rd_male);
			rd_female = (RadioButton) findViewById(R.id.rd_female);

			// The listener does nothing; gender is read from rd_male and rd_female only when
			// updateProfileSettings runs.
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rd_group_gender);
			radioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
						}
					});
			/*****
			 * Height values in centimeters
			 *****/
			cm = new String[END_CM - START_CM + 1];
			int inc = 0;
			for (int i = START_CM; i < cm.length; i++) {
				cm[inc] = String.valueOf(i);

				inc += 1;
			}

			// Show the stored user details on the screen
			getUserDetails();
		} catch (ParseException e) {
			Log.e(TAG, "onCheckedChanged()", e);
			log.error("onCheckedChanged() - ", e);
		}
		// These listeners are set outside the try block, so they are attached even when
		// getUserDetails throws on a stored DOB that does not parse.
		ed_bdate.setOnClickListener(this);
		ed_height.setOnClickListener(this);
	}

	/**
	 * This Common method is used to Display Toolbar in this activity
	 */
	private void displayToolbar() {
		// Shows the toolbar with an empty title, hides the info icon and shows the Save text,
		// which is the only place the save process starts.
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView ivToolbarInfo = toolbar.findViewById(R.id.ivInfo);
		ivToolbarInfo.setVisibility(View.GONE);
		TextView tvToolbarEdit = toolbar.findViewById(R.id.tvSave);
		tvToolbarEdit.setVisibility(View.VISIBLE);
		tvToolbarEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validation runs on the UI thread first; the background update starts only when
				// every required field is filled.
				if (checkForValidation()) {
					new UpdateDetailsTask().execute();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {

		// Only the birth date and height fields are registered for this listener in onCreate; any
		// other id falls through without action.
		switch (view.getId()) {
		case R.id.ed_profile_dob:
			// open DOB Picker screen
			commonDataHelper.changeLocale(true);
			/** Getting dob in CurrentCulture format **/
			if (ed_bdate.getText().toString().length() != 0) {
				// Starts the picker on the date already in the field, parsed with
				// Constants.DATE_FORMAT, the same format getUserDetails and onDateSet write.
				try {
					SimpleDateFormat currentFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					Date date = currentFormat.parse(ed_bdate.getText()
							.toString());
					dateandtime = Calendar.getInstance();
					dateandtime.setTime(date);
				} catch (Exception e) {
					// If the text does not parse, dateandtime keeps whatever value it held before,
					// and the picker defaults from that.
					Log.e(TAG, "showDatePickerDialog()", e);
					log.error("showDatePickerDialog() - ", e);
				}
			} else {
				dateandtime = Calendar.getInstance();
			}

			// Use the entered date, or today, as the default date in the picker.
			final int year = dateandtime.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so March is passed as 2. onDateSet writes the
			// picker's month straight back into Calendar.MONTH, so both ends use the same base.
			final int month = dateandtime.get(Calendar.MONTH);
			final int day = dateandtime.get(Calendar.DAY_OF_MONTH);
			// The default date goes to the fragment as arguments under the keys Year, Month and
			// Day.
			Bundle args = new Bundle();
			args.putInt("Year", year);
			args.putInt("Month", month);
			args.putInt("Day", day);
			DatePickerFragment newFragment = new DatePickerFragment();
			newFragment.setArguments(args);
			newFragment.show(getFragmentManager(), "datePicker");
			break;
		case R.id.ed_profile_height:
			showHeightDialog();
			break;
		}
	}

	/**
	 * This Method used to check the all the required fields
	 * and shows an error listing the empty ones
	 *
	 * @return boolean It returns true if all required fields are filled
	 *         otherwise false
	 */
	private boolean checkForValidation() {
		// Collects the names of all empty required fields, not just the first one, so a single
		// alert can list them all.
		String firstName = ed_fname.getText().toString();
		String lastName = ed_lname.getText().toString();
		String dob = ed_bdate.getText().toString();
		String height = ed_height.getText().toString();

		boolean isValid = true;
		String errorMsg = "";

		// Guest users may leave first and last name empty; birth date and height are required for
		// everyone.
		if (!Constants.IS_GUEST) {
			if (firstName.length() == 0) {
				errorMsg += "\n" + getString(R.string.GeneralInfo_Lbl_FirstName);
				isValid = false;
			}
			if (lastName.length() == 0) {
				errorMsg += "\n" + getString(R.string.GeneralInfo_Lbl_LastName);
				isValid = false;
			}
		}
		if (dob.length() == 0) {
			errorMsg += "\n" + getString(R.string.PersonalInfo_Lbl_BirthDate);
			isValid = false;
		}
		if (height.length() == 0) {
			errorMsg += "\n" + getString(R.string.PersonalInfo_Lbl_Height);
			isValid = false;
		}

		// Example: a non-guest with an empty birth date and height sees the required-field
		// message, then the birth date label and the height label, each on its own line.
		if (!isValid) {
			showError(getString(R.string.Validations_RequireFieldMessage) + errorMsg);
		}
		return isValid;
	}

	/**
	 * This Method used to display the Error Message after
	 * Validation fails
	 *
	 * @param errorMsg the message to show
	 */
	private void showError(String errorMsg) {
		// show message
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ProfileUpdateScreen.this);
		// Each call builds a new dialog and stores it in alertDialog, replacing any earlier one.
		builder.setTitle(getResources().getString(R.string.Alert_Header));
		builder.setMessage(errorMsg);
		builder.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses through the field, which holds the dialog most recently
						// created by showError.
						alertDialog.dismiss();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * This Method Runs in the Separate Thread
	 * which update user details into Database
	 */
	private void updateUserDetails() {
		// Called from UpdateDetailsTask.doInBackground. It writes the User row first, and the
		// scale records are touched only when at least one row was updated.
		long rowId = updateProfileSettings();
		if (rowId > 0) {
			/**Updating details in BF800**/
			Constants.currentBF800User = updateDeviceClientDetails(
					"BF800", false, null,
					Constants.currentBF800User, false, null);

			/**Updating details in GS435**/
			Constants.currentGS435User = updateDeviceClientDetails(
					"GS435", true, null,
					Constants.currentGS435User, GS435ScaleService.isConnected,
					GS435ScaleService.class);

			/**Updating details in BF720**/
			Constants.currentBF720User = updateDeviceClientDetails(
					"BF720", true, null,
					Constants.currentBF720User, BF720ScaleService.isConnected,
					BF720ScaleService.class);

			/**Updating details in SBF73**/
			Constants.currentSBF73User = updateDeviceClientDetails(
					"SBF73", true, null,
					Constants.currentSBF73User, SBF73ScaleService.isConnected,
					SBF73ScaleService.class);

			// The flag and finish are reached only on success. On failure the progress dialog is
			// dismissed and the screen stays open with the entered values.
			Constants.isGewichtRecordAddedOrUpdated = true;
			finish();

		}
	}

	/**
	 * Applies the DOB, gender and height now held in Constants to one stored scale user record,
	 * then returns the same object so the caller can store it back into its Constants field. The
	 * isVisible and relationship arguments are not read here.
	 */
	private DeviceClientDetails updateDeviceClientDetails(String deviceCode,
														  boolean isVisible,
														  DeviceClientRelationship deviceClientRelationship,
														  DeviceClientDetails deviceClientDetails,
														  boolean isConnected,
														  Class className) {
		// Records that are null, marked deleted or without a positive id are returned untouched,
		// with no database write and nothing sent to a scale.
		if(null!=deviceClientDetails &&
				!deviceClientDetails.isDeleted() &&
				deviceClientDetails.getId()>0) {
			/**Updating details in database as well**/
			deviceClientDetails.setDob(Constants.DOB);
			deviceClientDetails.setGender(Constants.Gender);
			deviceClientDetails.setHeight(Constants.HeightCM);
			// The change increment is raised before both the database write and the scale write,
			// so both receive the same new value.
			deviceClientDetails.setDatabaseChangeIncrement(deviceClientDetails.getDatabaseChangeIncrement() + 1);
			deviceDataHelper.updateDeviceClientDetails(deviceClientDetails);
			// BF800 is always passed false with no service class, so for it only the database
			// record changes.
			if (isConnected) {

				/**Here we are updating details to programmatically locally connected device**/
				/********** Updated profile details to the device *********/
				if ("BF720".equalsIgnoreCase(deviceCode)
						&& BF720ScaleService.isTimeWrite) {
					/**write the user data to BF720 device**/
					BleApiForNewScale mBleApiForNewScale = new BleApiForNewScale(ProfileUpdateScreen.this);
					mBleApiForNewScale.writeUserData(
							Constants.INITIALS,
							deviceClientDetails.getHeight(),
							deviceClientDetails.getGender(),
							deviceClientDetails.getActivityLevel(),
							deviceClientDetails.getDob(),
							deviceClientDetails.getDatabaseChangeIncrement(),
							false);

				} else if ("SBF73".equalsIgnoreCase(deviceCode) && SBF73ScaleService.isTimeWrite) {
					/**write the user data to SBF73 device**/
					BleApiForNewScaleSBF73 mBleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(ProfileUpdateScreen.this);
					mBleApiForNewScaleSBF73.writeUserData(
							Constants.INITIALS,
							deviceClientDetails.getHeight(),
							deviceClientDetails.getGender(),
							deviceClientDetails.getActivityLevel(),
							deviceClientDetails.getDob(),
							deviceClientDetails.getDatabaseChangeIncrement(),
							false);

				} else if(null!=className) {
					// For a connected scale that did not match the two direct BLE cases, the
					// profile is passed to that scale's service class as intent extras.
					Intent intent = new Intent(ProfileUpdateScreen.this, className);
					intent.putExtra("updateUserProfileData", true);
					// Constants.DOB was just rewritten by updateProfileSettings in this pattern,
					// so it is parsed back here to split it into parts.
					SimpleDateFormat dobYearFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
							java.util.Locale.getDefault());

					// If parsing fails, date keeps the current time, so today's year, month and
					// day are sent.
					Date date = new Date();
					try {
						date = dobYearFormat.parse(Constants.DOB);
					} catch (ParseException e) {
						log.error(TAG + "_updateUserProfileData " + deviceCode + "  Constants.DOB => " + Constants.DOB, e);
					}
					// Example: a DOB of 1990-03-15T00:00:00.000 gives the strings 1990, 03 and 15;
					// the month here is one-based, unlike Calendar.MONTH.
					String m_year = new SimpleDateFormat("yyyy").format(date);
					String m_month = new SimpleDateFormat("MM").format(date);
					String m_day = new SimpleDateFormat("dd").format(date);

					intent.putExtra("Year", m_year);
					intent.putExtra("Month", m_month);
					intent.putExtra("Day", m_day);

					// Stored gender 1 (male) is sent as 0, and any other value as 1.
					intent.putExtra("Gender", Constants.Gender == 1 ? 0 : 1);
					intent.putExtra("Height", Constants.HeightCM);
					intent.putExtra("databaseChangeIncrement", deviceClientDetails.getDatabaseChangeIncrement());

					startService(intent);
				}


			}

		}
		return deviceClientDetails;
	}

	/**
	 * This Method used to Display the stored
	 * User Details
	 *
	 */
	private void getUserDetails() throws ParseException {
		/** Date format for the DOB **/
		SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		// Fills the form from the Constants user fields and sets counter to match the stored unit
		// system, so the height dialog and Save read the right fields.
		strCm = String.valueOf(Constants.HeightCM);
		if (null != ed_fname) {
			ed_fname.setText(Constants.FIRST_NAME);
			ed_fname.setSelection(ed_fname.getText().length());
		}

		if (null != ed_lname) {
			ed_lname.setText(Constants.LAST_NAME);
			ed_lname.setSelection(ed_lname.getText().length());
		}

		// Constants.DOB must match the pattern above; otherwise ParseException propagates to
		// onCreate, and height and gender are not filled in.
		Date dob = dobFormat.parse(Constants.DOB);

		String strdob = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(dob);

		if (null != ed_bdate) {
			ed_bdate.setText(strdob);
		}

		// Imperial users see a value such as 5 feet and 9 inches with the unit strings, while
		// others see a value such as 175 with the centimeter unit. showHeightDialog parses this
		// text back, so the two formats must stay in step.
		if ((Constants.METRIC_FORMAT).equals(Constants.IMPERIAL)) {
			ed_height.setText(Constants.HeightFeet + getString(R.string.PersonalInfo_FeetDisplayUnit) + " "
					+ Constants.HeightInch + getString(R.string.PersonalInfo_InchesDisplayUnit));
			strFeet = String.valueOf(Constants.HeightFeet);
			strInch = String.valueOf(Constants.HeightInch);
			counter = 2;

		} else {
			ed_height.setText(Constants.HeightCM + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit));
			strCm = String.valueOf(Constants.HeightCM);
			counter = 1;
		}

		// Gender 1 checks male; any other stored value checks female.
		if (Constants.Gender == 1) {
			rd_male.setChecked(true);
		} else {
			rd_female.setChecked(true);
		}
	}

	/**
	 * This Method used to Update Details
	 * into corresponding User table
	 *
	 * @return int the number of updated rows
	 */

	private int updateProfileSettings() {
		// Opens the shared database through DatabaseManager; the finally block closes it on every
		// path, including exceptions.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int rowId = 0;
		Cursor cSource = null;
		try {
			long m_Updated_Date_TS = 0;
			Date currentDate = new Date();
			Date time = new Date();
			SimpleDateFormat tableDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
					java.util.Locale.getDefault());
			// Only GlobalTime is formatted in UTC; the DOB millisecond value below is computed in
			// local time.
			tableDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The update time is the current epoch milliseconds; it becomes Constants.UPDATE_DATE
			// and the UpdatedDate column.
			m_Updated_Date_TS = time.getTime();

			/************ Formatting the DOB based on current culture ******************/
			SimpleDateFormat currentFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
			Date actualDate = null;
			// Throws on text that does not match Constants.DATE_FORMAT, which jumps to the catch
			// and returns 0 with nothing written.
			actualDate = currentFormat.parse(ed_bdate.getText().toString());

			/******************************************** Getting the User's date of birth in milli second **********************/
			Calendar cal = Calendar.getInstance();
			cal.setTime(actualDate);
			// Hour, minute, second and millisecond are cleared, so the stored DOB is the start of
			// the chosen day in local time.
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			long milliSecDOB = cal.getTimeInMillis();

			// Only the unit the user last confirmed is trusted. The other unit's fields are
			// recomputed from it, and nothing changes when the value matches what Constants
			// already holds.
			if (counter == 1) { // metric analysis
				/*** Getting height in Centimeter might be user height may be change when unit system is changed ***/
				if (Constants.HeightCM != Integer.parseInt(strCm)) {
					Constants.HeightCM = Integer.parseInt(strCm);
					Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
					// Example: 175 cm gives 175 / 30.48 = 5.74, so 5 feet, and 175 × 0.3937008 =
					// 68.9 inches. Then 68.9 / 12 − 5 = 0.741, times 12 is 8.9, which rounds to 9
					// inches.
					Constants.HeightInch = (int) Math.round((((float) (Constants.HeightCM * 0.3937008) / 12.0) - Constants.HeightFeet) * 12.0);

					/************** the below condition will avoid the input
					 * values like 5 feet 12 inches, 6 feet 12 inches to be
					 * saved ****************/
					if (Constants.HeightInch == 12) {
						Constants.HeightFeet = Constants.HeightFeet + 1;
						Constants.HeightInch = 0;
					}
				}

			} else if (counter == 2) { // imperial
				/*** Getting height in Feet-Inch might be user height may be change when unit system is changed ***/
				if (Constants.HeightFeet != Integer.parseInt(strFeet)
						|| Constants.HeightInch != Integer.parseInt(strInch)) {
					Constants.HeightFeet = Integer.parseInt(strFeet);
					Constants.HeightInch = Integer.parseInt(strInch);
					// Example: 5 feet 9 inches is 69 inches × 2.54 = 175.26, stored as 175 cm.
					Constants.HeightCM = (int) Math.round(((Constants.HeightFeet * 12) + Constants.HeightInch) * 2.54);
				}

			} else { // no known unit selected
				if (Constants.HeightCM != Integer.parseInt(strCm) || Constants.HeightFeet != Integer.parseInt(strFeet)
						|| Constants.HeightInch != Integer.parseInt(strInch)) {
					Constants.HeightCM = Integer.parseInt(strCm);
					Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
					Constants.HeightInch = (int) Math.round((((float) (Constants.HeightCM * 0.3937008) / 12.0) - Constants.HeightFeet) * 12.0);

					if (Constants.HeightInch == 12) {
						Constants.HeightFeet = Constants.HeightFeet + 1;
						Constants.HeightInch = 0;
					}
				}
			}

			// Male maps to 1 and female to 2. When neither button is checked, Constants.Gender
			// keeps its earlier value.
			if (null != rd_male) {
				if (rd_male.isChecked()) {
					Constants.Gender = 1;
				}
			}

			if (null != rd_female) {
				if (rd_female.isChecked()) {
					Constants.Gender = 2;
				}
			}

			/** Get Modified Date for profile settings (user) **/
			cSource = db.query("User", null, "UserId=" + Constants.USER_ID, null,
					null, null, null);

			// The row is written only when a User row with this id exists. Otherwise rowId stays 0
			// and updateUserDetails treats it as failure.
			if (cSource != null && cSource.getCount() != 0 && cSource.moveToFirst()) {
				String strSource = cSource.getString(cSource.getColumnIndex("Source"));
				/** Update the modified date on profile settings **/

				Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(m_Updated_Date_TS));
				Constants.FIRST_NAME = ed_fname.getText().toString();
				Constants.LAST_NAME = ed_lname.getText().toString();

				/** Formatting the DOB which will be send to server **/
				SimpleDateFormat reqformat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				Date dob = null;
				dob = reqformat.parse(ed_bdate.getText().toString());
				SimpleDateFormat postServerTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
						java.util.Locale.getDefault());
				// The DOB is stored in Constants in the long pattern that getUserDetails and
				// updateDeviceClientDetails parse, but in the User table it is stored as
				// milliseconds.
				Constants.DOB = postServerTime.format(dob);

				String source = "";

				// Keeps the part of the old Source value from the first occurrence of USE onward,
				// with the app type, version and device id in front. If USE is absent, substring
				// throws, the catch runs, and 0 is returned.
				source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
						+ strSource.substring(strSource.indexOf("USE"), strSource.length());


				ContentValues user = new ContentValues();
				user.put("UserId", Constants.USER_ID);
				user.put("Password", Constants.encryptedPassword);
				user.put("FirstName", Constants.FIRST_NAME);
				user.put("LastName", Constants.LAST_NAME);
				user.put("GlobalTime", tableDateFormat.format(currentDate));
				user.put("Gender", Constants.Gender);
				// The DOB column receives the midnight milliseconds computed above, stored as a
				// Double.
				user.put("DOB", Double.valueOf(milliSecDOB));
				user.put("HeightCM", Constants.HeightCM);
				user.put("HeightFeet", Constants.HeightFeet);
				user.put("HeightInch", Constants.HeightInch);
				user.put("UpdatedDate", Constants.UPDATE_DATE);
				user.put("UpdatedSource", source);
				// SQLiteDatabase.update returns the number of rows changed, which becomes this
				// method's result.
				rowId = db.update("User", user, "UserId=" + Constants.USER_ID, null);

				// The sync queue entry is written only after a successful update, so it reads the
				// new row values.
				if (rowId > 0) {
					manageHistory();
				}
			}

			// The cursor is closed here on success and again in finally, where isClosed prevents a
			// second close.
			if (null != cSource) {
				cSource.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "updateProfileSettings()", ex);
			log.error("updateProfileSettings() - ", ex);
		} finally {
			if (null != cSource && !cSource.isClosed()) {
				cSource.close();
			}
			if (null != db && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return rowId;
	}

	/**
	 * This Method used to Store the Edited user
	 * details in Synchronization Table
	 *
	 * @return the inserted row id
	 */
	private long manageHistory() {
		// Opens and closes the database itself. It runs nested inside updateProfileSettings, which
		// still holds its own open call at that point.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		long rowId;
		Cursor cUser = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);

		// Serializes the updated User row to JSON through CommonDataHelper.getJSONString. The
		// strings give column, type and format for the DOB, CreatedDate, UpdatedDate and DeviceId
		// columns.
		String strUserValues = CommonDataHelper.getJSONString(this, cUser,
				"DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@");

		ContentValues user_history = new ContentValues();
		user_history.put("UserId", Constants.USER_ID);
		user_history.put("TableName", "User");
		user_history.put("RecordData", strUserValues);
		// SQLiteDatabase.insert returns -1 on failure; the caller of manageHistory does not read
		// the result.
		rowId = (int) db.insert("SynchronizationQueue", null, user_history);
		cUser.close();
		DatabaseManager.getInstance().closeDatabase();
		return rowId;
	}

	private void showHeightDialog() {
		// Builds the height dialog: a value picker, an inch picker and a unit picker. Starting
		// values are parsed from the text shown in ed_height, not from strCm, strFeet or strInch.
		dialog = new Dialog(ProfileUpdateScreen.this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.three_number_picker_dialog);

		// set values for the dialog
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		Button buttonSet = dialog.findViewById(R.id.buttonSet);
		Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
		// The unit picker changes counter while the dialog is open. Cancel restores this saved
		// value so a dismissed unit switch does not affect Save.
		final int previousCounter = counter;

		picker_cmfeet = dialog.findViewById(R.id.number_picker1);
		picker_inch = dialog.findViewById(R.id.number_picker2);
		picker_cm_inch = dialog.findViewById(R.id.text_picker);

		// The default is the centimeter setup, with 40 to 220 cm and the inch picker hidden. The
		// branch below adjusts it to match the current text.
		picker_cmfeet.setMinValue(START_CM);
		picker_cmfeet.setMaxValue(END_CM);
		picker_cmfeet.setWrapSelectorWheel(false);
		picker_cmfeet.setOnValueChangedListener(valueCMChange);

		picker_inch.setMinValue(0);
		picker_inch.setMaxValue(11);
		picker_inch.setWrapSelectorWheel(false);
		picker_inch.setVisibility(View.GONE);
		picker_inch.setOnValueChangedListener(valueInchChange);

		picker_cm_inch.setMinValue(0);
		// The unit picker shows the two labels from cmfeet on values 0 and 1.
		picker_cm_inch.setMaxValue(cmfeet.length - 1);
		picker_cm_inch.setDisplayedValues(cmfeet);
		picker_cm_inch.setWrapSelectorWheel(false);
		picker_cm_inch.setOnValueChangedListener(valueChange);

		// The unit is decided by which display unit string the field text contains, as written by
		// getUserDetails or the Set button.
		if (ed_height.getText().toString().contains(getString(R.string.PersonalInfo_CentimeterDisplayUnit))) {
			LinearLayout.LayoutParams params = new TableLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.5);

			params.setMargins(8, 8, 8, 8);
			picker_cmfeet.setLayoutParams(params);
			picker_cm_inch.setLayoutParams(params);

			picker_cmfeet.setMinValue(START_CM);
			picker_cmfeet.setMaxValue(END_CM);
			picker_cmfeet.setWrapSelectorWheel(false);
			picker_cmfeet.setOnValueChangedListener(valueCMChange);

			String strCMData = ed_height.getText().toString();

			int Cm_Index = strCMData.indexOf(getString(R.string.PersonalInfo_CentimeterDisplayUnit));
			if (Cm_Index != -1) {
				// Example: for text 175 followed by a space and the unit, the substring ends one
				// character before the unit to drop the space, leaving 175.
				strCMData = strCMData.substring(0, Cm_Index - 1);
			} else
				strCMData = "";

			// cnt_cm starts from the shown value, so switching to feet converts from it.
			cnt_cm = Integer.parseInt(strCMData);
			picker_cmfeet.setValue(Integer.parseInt(strCMData));
			picker_cm_inch.setValue(0);

		} else if (ed_height.getText().toString().contains(getString(R.string.PersonalInfo_FeetDisplayUnit))) {

			// In feet mode the value picker covers 1 to 7 feet and the inch picker is shown.
			picker_cmfeet.setMinValue(1);
			picker_cmfeet.setMaxValue(7);
			picker_cmfeet.setWrapSelectorWheel(false);
			picker_cmfeet.setOnValueChangedListener(valueCMChange);

			picker_inch.setVisibility(View.VISIBLE);
			picker_inch.setOnValueChangedListener(valueInchChange);

			String strFeet_Inch = ed_height.getText().toString();

			int Feet_Index = strFeet_Inch.indexOf(getString(R.string.PersonalInfo_FeetDisplayUnit));
			int Inch_Index = strFeet_Inch.indexOf(getString(R.string.PersonalInfo_InchesDisplayUnit));

			if (Feet_Index != -1) {

				// The number before the feet unit becomes the starting feet value.
				strFeet_Inch = strFeet_Inch.substring(0, Feet_Index);
				cnt_feet = Integer.parseInt(strFeet_Inch);
			} else
				strFeet_Inch = "";

			picker_cmfeet.setValue(Integer.parseInt(strFeet_Inch));

			if (Inch_Index != -1) {
				strFeet_Inch = ed_height.getText().toString();
				// Skips two characters after the start of the feet unit. This matches the text
				// only when that unit is one character followed by the space written by
				// getUserDetails and the Set button.
				strFeet_Inch = strFeet_Inch.substring(Feet_Index + 2, Inch_Index);
				cnt_inch = Integer.parseInt(strFeet_Inch);
			}

			picker_inch.setValue(Integer.parseInt(strFeet_Inch));
			// Selects feet on the unit picker, matching the shown text.
			picker_cm_inch.setValue(1);

		}

		buttonSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the fields for the selected unit are stored; the field text is rebuilt in
				// the same format the branches above parse.
				if (counter == 1) { // Metric Analysis
					strCm = String.valueOf(picker_cmfeet.getValue());
					ed_height.setText(
							picker_cmfeet.getValue() + " " + getString(R.string.PersonalInfo_CentimeterDisplayUnit));
				} else if (counter == 2) { // Imperial
					strFeet = String.valueOf(picker_cmfeet.getValue());
					strInch = String.valueOf(picker_inch.getValue());

					ed_height.setText(picker_cmfeet.getValue() + getString(R.string.PersonalInfo_FeetDisplayUnit) + " "
							+ picker_inch.getValue() + getString(R.string.PersonalInfo_InchesDisplayUnit));
				}

				dialog.dismiss();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores counter but does not undo cnt_cm, cnt_feet or cnt_inch changes made
				// while the dialog was open.
				counter = previousCounter;
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public final NumberPicker.OnValueChangeListener valueChange = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

			// Switching to centimeters converts the current feet and inches. Example: 5 feet 9
			// inches is 69 × 2.54 = 175.26, which rounds to 175, and the picker is set to that.
			if (newVal == 0 && picker.getId() == picker_cm_inch.getId()) { // Centimeter Selected

				counter = 1;
				picker_inch.setVisibility(View.GONE);

				picker_cmfeet.setMinValue(START_CM);
				picker_cmfeet.setMaxValue(END_CM);
				picker_cmfeet.setWrapSelectorWheel(false);
				picker_cmfeet.setOnValueChangedListener(valueCMChange);

				NumberPicker unitPicker = dialog.findViewById(R.id.number_picker1);

				float CMToInch = Math.round((float) ((cnt_feet * 12) + cnt_inch) * 2.54);
				cnt_cm = (int) CMToInch;
				picker_cmfeet.setValue(cnt_cm);

				LinearLayout.LayoutParams params = new TableLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.5);

				params.setMargins(8, 8, 8, 8);
				picker_cmfeet.setLayoutParams(params);
				picker_cm_inch.setLayoutParams(params);

			} else if (newVal == 1 && picker.getId() == picker_cm_inch.getId()) { // Feet Selected

				counter = 2;
				picker_inch.setVisibility(View.VISIBLE);

				picker_inch.setOnValueChangedListener(valueInchChange);

				picker_cmfeet.setMinValue(1);
				picker_cmfeet.setMaxValue(7);
				picker_cmfeet.setWrapSelectorWheel(false);
				picker_cmfeet.setOnValueChangedListener(valueCMChange);

				// Switching to feet uses the same conversion as updateProfileSettings. Example:
				// 175 cm becomes 5 feet and 8.9 inches, which rounds to 9.
				cnt_feet = (int) (cnt_cm / 30.48);
				inchVal = (float) ((cnt_cm * 0.3937008));
				cnt_inch = (int) Math.round(((inchVal / 12.0) - cnt_feet) * 12.0);

				// A rounded result of 12 inches is carried into the next foot, so the inch picker
				// never needs a value outside 0 to 11.
				if (cnt_inch == 12) {
					cnt_feet = cnt_feet + 1;
					cnt_inch = 0;
				}
				picker_inch.setValue(cnt_inch);
				picker_cmfeet.setValue(cnt_feet);

				LinearLayout.LayoutParams params = new TableLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.0);

				params.setMargins(8, 8, 8, 8);
				picker_cmfeet.setLayoutParams(params);
				picker_inch.setLayoutParams(params);
				picker_cm_inch.setLayoutParams(params);

			}
		}
	};

	public final NumberPicker.OnValueChangeListener valueCMChange = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

			// One listener serves both units. counter decides whether the new value is centimeters
			// or feet.
			if (counter == 1) {// Metric Analysis
				cnt_cm = newVal;

			} else if (counter == 2) { // Imperial
				cnt_feet = newVal;

				// Limits the range in feet mode: 1 foot needs at least 4 inches, and 7 feet allows
				// at most 3 inches. The inch picker is moved to match.
				if (cnt_feet == 1 && cnt_inch < 4) {
					cnt_inch = 4;
					picker_inch.setValue(cnt_inch);
				} else if (cnt_feet == 7 && cnt_inch > 3) {
					cnt_inch = 3;
					picker_inch.setValue(cnt_inch);
				}
			}
		}
	};

	public final NumberPicker.OnValueChangeListener valueInchChange = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Applies the same 1-foot minimum and 7-foot maximum when the inches change. Any other
			// value is accepted as it is.
			if (cnt_feet == 1 && newVal < 4) {

				cnt_inch = 4;
				picker_inch.setValue(cnt_inch);
			} else if (cnt_feet == 7 && newVal > 3) {
				cnt_inch = 3;
				picker_inch.setValue(cnt_inch);
			} else {
				cnt_inch = newVal;
			}
		}
	};

	/**
	 * The override runs on every finish call, including the one after a successful save. When the
	 * user is not a guest and haveInternet returns true, it requests a sync upload with
	 * Constants.activityContext.
	 */
	public void finish() {
		super.finish();
		if (!Constants.IS_GUEST) {
			if (haveInternet()) {
				callSyncUploadRequest(Constants.activityContext);
			}
		}
		// Set on every finish, whether or not an upload was requested.
		Constants.IS_NEW_TASK = true;
	}

	@Override
	public void onDateSet(int year, int month, int dayOfMonth) {
		// Uses the Calendar that onClick prepared, so the fields not set here, such as the time of
		// day, come from the date first shown.
		dateandtime.set(Calendar.YEAR, year);
		dateandtime.set(Calendar.MONTH, month);
		dateandtime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		SimpleDateFormat reqformat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		String transformedDate = reqformat.format(dateandtime.getTime());
		ed_bdate.setText(transformedDate);
		// Undoes the changeLocale(true) made before the picker opened; onDateCancel does the same
		// when the picker is dismissed.
		commonDataHelper.changeLocale(false);
		// Moves focus to the height field once a birth date is chosen.
		ed_height.requestFocus();
	}

	@Override
	public void onDateCancel() {
		commonDataHelper.changeLocale(false);
	}

	/**
	 * This Class used to run the Updating User Details
	 * process in the Separate Thread
	 */
	private class UpdateDetailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The progress dialog is created once and reused on later saves.
			if (null == mProgressDialog) {
				mProgressDialog = new ProgressDialog(ProfileUpdateScreen.this);
			}
			mProgressDialog.setMessage(getString(R.string.login_dialog_desc));
			// Not cancelable, so the user cannot leave the dialog while the database and scales
			// are being updated.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The whole save runs here, off the UI thread, including the database writes, the
			// scale writes and finish on success.
			updateUserDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the save succeeded, hiding the dialog if it is still showing.
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
