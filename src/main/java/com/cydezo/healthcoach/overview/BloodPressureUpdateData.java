/*
 * Lets the user add a new blood pressure reading or edit or delete an existing one, then returns
 * the outcome to the calling screen through an activity result. onCreate reads the launch extras,
 * then fills the form from the stored row (getData) or with defaults (setDefaultData). Taps on the
 * fields open date, time and number pickers, and the hour, minute and meridian fields carry time
 * text between those handlers. Save and delete run on UserOperationTask off the UI thread:
 * insertRecords or updateRecords write the row, history and averages, and onPostExecute sends the
 * result and finishes. Medications are chosen in MedicationInfoList; onActivityResult stores the
 * choice in medicationData, which insertMedicationRef writes as reference rows.
 */
package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.controls.TimePickerFragment;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.cydezo.healthcoach.medication.MedicationInfoList;
import com.cydezo.util.BaseActivity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form screen for one blood pressure measurement. It handles the clicks of its own views, the
 * callbacks of the time and date pickers, and date-picker cancel. Time text is "hh:mm a" with the
 * AM/PM strings from the time_ampm resource, or "HH:mm " with a trailing space in 24-hour mode.
 * The trailing space lets the parsing in onClick and checkCurrentDate always find a space after
 * the minutes.
 */
public class BloodPressureUpdateData extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, OnTimeSetListener, OnDateSetListener, OnDateCancelListener {

	private static final String TAG = "BloodPressureUpdateData";
	private final Logger log = LoggerFactory.getLogger(BloodPressureUpdateData.class);

	private TextView tvDate;
	private TextView tvTime;
	private TextView tvSystolic;
	private TextView tvDiastolic;
	private TextView tvPulseMin;
	private TextView tvMedicationLink;

	private EditText txtDate;
	private EditText txtTime;
	private EditText txtSystolic;
	private EditText txtDiastolic;
	private EditText txtPulse;
	private EditText txtMedications;
	private EditText txtComment;
	private Button btnUpdate;
	private Switch swtHeartRythmDisorder;
	private TextView tvManualMeasurement;
	private ScrollView scrollView;
	private RadioGroup radioGroup;
	private RadioButton restingIndicatorDetected, restingIndicatorNotDetected;

	/**
	 * Value written to the RestingIndicator column. The radio group sets it to false when
	 * button_true is checked and to true otherwise. getData uses the same mapping in reverse,
	 * checking button_false for a stored "1".
	 */
	private boolean restingIndicator = false;

	/**
	 * Created in onClick when the date field is tapped and seeded with that date. onDateSet later
	 * writes the picked year, month and day into it, so onDateSet relies on the date tap having
	 * happened first.
	 */
	private Calendar dateAndTime; // for date and time picker
	/**
	 * Time parts shared by the time-tap branch of onClick, checkCurrentDate and setCurrentTime.
	 * Each of them overwrites these fields, so their values are only meaningful right after one of
	 * those calls.
	 */
	private String hour, min, meridian;

	private String bloodPressureDate;
	private String bloodPressureTime;
	/**
	 * Set from the "isUpdatedRecord" extra. It decides between edit and add mode for the form
	 * text, the delete icon, the save path in UserOperationTask and the medication flow.
	 */
	private boolean isUpdateRecord = false;
	/**
	 * Id of the row being edited or deleted, taken from the "id" extra. In add mode it is whatever
	 * that extra holds, or 0 when the extra is absent.
	 */
	private int bloodPressureMeasurementId;
	/**
	 * Never reassigned in this class, so every row written by insertRecords is marked as added
	 * manually.
	 */
	private boolean isAddedManually = true;

	private SimpleDateFormat dateFormat;
	/**
	 * AM/PM labels, with index 0 used as the AM string and index 1 as the PM string, both by
	 * DateFormatSymbols.setAmPmStrings and by the manual comparisons in onClick, checkCurrentDate
	 * and setCurrentTime.
	 */
	private String[] meridianFormat = null;
	/**
	 * In edit mode it is loaded from the database in onCreate. In both modes onActivityResult
	 * replaces it with the list returned from MedicationInfoList. insertMedicationRef iterates
	 * over it, so it must not be null when that runs.
	 */
	private ArrayList<Medication> medicationData = null; // contains selected medications
	Toolbar toolbar;
	private ProgressDialog progressDialog; // progress dialog
	/**
	 * Written in doInBackground and read in onPostExecute. It holds the value returned by
	 * insertRecords or updateRecords, and a value above 0 means the operation succeeded.
	 */
	private int insertOrUpdateDataCount; // result of save or update operation

	private BlutDruckDataHelper blutDruckDataHelper = null;
	private CommonDataHelper commonDataHelper = null;
	/**
	 * Row reloaded after a successful save and returned to the caller as "CurrentMeasurementBP".
	 * It stays null when the save returned 0.
	 */
	private BPMeasurements bpMeasurements = null;
	ImageView ivInfo;
	/**
	 * The value returned by the insert helper, also used as the new row's id. It stays 0 in edit
	 * mode and when the insert fails.
	 */
	private int insertedRecordId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order here matters: views are looked up before the intent is read, because getData
		// and setDefaultData write into them. Click listeners and the toolbar come last, because
		// displayToolbar reads isUpdateRecord, which is only set from the intent.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_bloodpressuredata);
		Utilities.setLocale(Constants.LANGUAGE, this);
		blutDruckDataHelper = new BlutDruckDataHelper(this);
		commonDataHelper = new CommonDataHelper(getApplicationContext());

		// get format
		meridianFormat = getResources().getStringArray(R.array.time_ampm);

		tvMedicationLink = (TextView) findViewById(R.id.textview_blutdruck_medicationlink);

		// labels of the required fields
		tvDate = (TextView) findViewById(R.id.txtNewsLetters);
		tvTime = (TextView) findViewById(R.id.textView3);
		tvSystolic = (TextView) findViewById(R.id.textView5);
		tvDiastolic = (TextView) findViewById(R.id.textView7);
		tvPulseMin = (TextView) findViewById(R.id.textViewPulse);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		// Appends a superscript asterisk to the labels of the five required fields. These are the
		// same five fields that validation checks for empty text.
		tvDate.setText(Html.fromHtml(tvDate.getText().toString() + "<sup>&nbsp;*</sup>"));
		tvTime.setText(Html.fromHtml(tvTime.getText().toString() + "<sup>&nbsp;*</sup>"));
		tvSystolic.setText(Html.fromHtml(tvSystolic.getText().toString() + "<sup>&nbsp;*</sup>"));
		tvDiastolic.setText(Html.fromHtml(tvDiastolic.getText().toString() + "<sup>&nbsp;*</sup>"));
		tvPulseMin.setText(Html.fromHtml(tvPulseMin.getText().toString() + "<sup>&nbsp;*</sup>"));

		scrollView.smoothScrollTo(0, 0);

		String text = "<u><b>" + getResources().getString(R.string.Glucose_DataEdit_AddMedications) + "</b></u>";
		tvMedicationLink.setText(Html.fromHtml(text));

		txtMedications = (EditText) findViewById(R.id.edupdate_blutdruck_medication);
		txtMedications.setEnabled(false);

		txtDate = (EditText) findViewById(R.id.edupdate_blutdruck_date);
		txtTime = (EditText) findViewById(R.id.edupdate_blutdruck_time);
		txtSystolic = (EditText) findViewById(R.id.edupdate_blutdruck_sys);
		txtDiastolic = (EditText) findViewById(R.id.edupdate_blutdruck_dia);
		txtPulse = (EditText) findViewById(R.id.edupdate_blutdruck_pulse);
		txtComment = (EditText) findViewById(R.id.edupdate_blutdruck_comment);

		tvManualMeasurement = (TextView) findViewById(R.id.tv_manual_measurement);

		swtHeartRythmDisorder = (Switch) findViewById(R.id.toggleButtonHeartRythm);
		btnUpdate = (Button) findViewById(R.id.blutdruck_update);

		radioGroup = (RadioGroup) findViewById(R.id.segment_img);
		restingIndicatorDetected = (RadioButton) findViewById(R.id.button_true);
		restingIndicatorNotDetected = (RadioButton) findViewById(R.id.button_false);

		// Keeps restingIndicator in step with the segment control, so the value saved reflects the
		// last user choice, or the state set by getData in edit mode.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (radioGroup == BloodPressureUpdateData.this.radioGroup) {
					if (checkedId == R.id.button_true) {
						BloodPressureUpdateData.this.restingIndicator = false;
					} else {
						BloodPressureUpdateData.this.restingIndicator = true;
					}

				}
			}
		});

		// get intent
		Intent intent = getIntent();
		// The extras bundle is read without a null check, so the launching screen is expected to
		// always pass extras.
		if (intent != null) { // if intent is not empty
			Bundle bundle = intent.getExtras();
			isUpdateRecord = bundle.getBoolean("isUpdatedRecord");
			bloodPressureMeasurementId = bundle.getInt("id");
			int intentRotation = bundle.getInt("orientation");

			// Orientation extra: 0 locks the screen to portrait and 1 to sensor landscape. Any
			// other value leaves the orientation unchanged.
			if (intentRotation == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (intentRotation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			// Edit mode: loads the linked medications and shows their names before getData fills
			// the rest of the form from the stored measurement.
			if (isUpdateRecord) { // update record
				// get medication details which are assigned to the blood
				// pressure measurement
				medicationData = blutDruckDataHelper.getMedicationName(bloodPressureMeasurementId);
				// Joins the medication names with ";" and then drops the trailing separator. For
				// example, names A and B give "A;B", and an empty list leaves the field empty.
				String medicationName = "";
				for (Medication data : medicationData) {
					medicationName += data.getMedicationName() + ";";
				}
				if (!medicationName.equals(""))
					medicationName = medicationName.substring(0, medicationName.length() - 1);
				txtMedications.setText(medicationName);

				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_EditManualData));
				getData();
			} else {
				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_AddManualData));
				// Add mode: fills today's date, the current time and default values of 120, 80 and
				// 70.
				setDefaultData();
			}
		}


		//Adding Click Event to Views
		btnUpdate.setOnClickListener(this);
		// The numeric fields are disabled for typing in some cases; a click on them opens a number
		// picker instead. The date and time fields open their picker fragments.
		txtDate.setOnClickListener(this);
		txtTime.setOnClickListener(this);
		txtSystolic.setOnClickListener(this);
		txtDiastolic.setOnClickListener(this);
		txtPulse.setOnClickListener(this);

		// create medication
		tvMedicationLink.setOnClickListener(this);

		displayToolbar();
	}

	private void displayToolbar() {
		// Sets up the toolbar. The delete icon is visible only in edit mode, since add mode has no
		// stored row to delete.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		ivInfo = toolbar.findViewById(R.id.ivInfo);
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
		if (isUpdateRecord) {
			ivInfo.setVisibility(View.VISIBLE);
		} else {
			ivInfo.setVisibility(View.GONE);
		}
		ivInfo.setImageResource(R.drawable.ic_menu_delete);

		ivInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flags are set as soon as the icon is tapped, before the user confirms, so
				// they are also set when the user answers No.
				deleteRecord();
				Constants.UPDATE_BLUTDRUCK_GUAGE = true;
				Constants.IS_NEW_TASK = true;
			}
		});
	}

	/**
	 * Get details from DB based on ID
	 */
	public void getData() {
		// Fills the form from the stored row whose id is the "id" extra, which is the same value
		// as bloodPressureMeasurementId. An empty result list leaves the form untouched.
		int MEASUREMENT_ID = 0;

		Intent dataIntent = getIntent();
		Bundle dataBundle = dataIntent.getExtras();

		MEASUREMENT_ID = dataBundle.getInt("id");

		// get selected measurement details from DB
		ArrayList<BPMeasurements> measurementList = blutDruckDataHelper.getSelectedMeasurement(MEASUREMENT_ID);

		if (measurementList.size() > 0 && measurementList != null) {

			BPMeasurements data = measurementList.get(0);

			int diastolic, systolic, pulse;

			try {
				// The stored date "yyyy-MM-dd" is converted to the display pattern
				// Constants.DATE_FORMAT. For example, "2020-03-07" shows as 07.03.2020 if that
				// pattern is "dd.MM.yyyy".
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

				// get date
				bloodPressureDate = data.getMeasurementDate();
				Date tempDate = dateFormat.parse(bloodPressureDate);

				// set date format form database to display
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				bloodPressureDate = dateFormat.format(tempDate);

				// get time
				bloodPressureTime = data.getMeasurementTime();

				// The stored time is a full "yyyy-MM-dd HH:mm:ss" value. Only its time of day is
				// shown.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				tempDate = dateFormat.parse(bloodPressureTime);
				// based on selected format time will display
				if (Constants.TIME_FORMAT.equals("24-hours")) {
					// The trailing space in the 24-hour pattern is required: the time-tap handler
					// and checkCurrentDate split the text at the first space.
					dateFormat = new SimpleDateFormat("HH:mm ", Locale.getDefault());
				} else {
					dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}
				// get symbol for AM/ PM
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				// Replaces the locale's AM/PM strings with the app's own labels, so the text
				// matches what the later parsing compares against.
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);

				// set time format form database to display
				bloodPressureTime = dateFormat.format(tempDate);
			} catch (ParseException p) {
				Log.e(TAG, "getData()", p);
				log.error("getData() - ", p);
			}

			diastolic = data.getDiastolic();
			systolic = data.getSystolic();
			pulse = data.getPulse();

			// The stored value "1" turns the heart rhythm switch on; any other value turns it off.
			if(data.getHeartRhythm().equals("1")){
				swtHeartRythmDisorder.setChecked(true);
			} else {
				swtHeartRythmDisorder.setChecked(false);
			}

			// A stored "1" checks button_false, which the radio listener turns back into
			// restingIndicator = true, so an unchanged form saves the same value.
			if(data.getRestIndicator().equals("1")){
				restingIndicatorDetected.setChecked(false);
				restingIndicatorNotDetected.setChecked(true);
			} else {
				restingIndicatorDetected.setChecked(true);
				restingIndicatorNotDetected.setChecked(false);
			}

			String comment = data.getComment();


			// set data to controls
			txtComment.setText(comment);
			txtDate.setText(bloodPressureDate);
			txtTime.setText(bloodPressureTime);
			// Rows that were not added manually get their systolic, diastolic and pulse fields
			// disabled below, so only manual readings can change those values.
			txtSystolic.setText(systolic + "");
			txtDiastolic.setText(diastolic + "");
			txtPulse.setText(pulse + "");

			// enable disable base on IsAddedManually flag
			if (!data.isIsAddedManually()) { // if user not enter data manually
				// so disable controls measure detail controls
				txtSystolic.setEnabled(false);
				txtDiastolic.setEnabled(false);
				txtPulse.setEnabled(false);
			} else {
				txtSystolic.setEnabled(true);
				txtDiastolic.setEnabled(true);
				txtPulse.setEnabled(true);
			}
		}
	}

	/**
	 * Validation :- show error if any control value is empty
	 *
	 * @return true if all controls have a value
	 */
	public boolean validation() {
		// tag becomes 1 only when the date is present, and any later empty field resets it to 0.
		// So tag ends at 1 only when all five fields have text. For example, a filled date with an
		// empty pulse gives 1 and then 0.
		int tag = 0;
		boolean isAllFieldsEntered = false;
		String requestedFields = "";

		// get value from controls
		String date = txtDate.getText().toString();
		String time = txtTime.getText().toString();
		String systolic = txtSystolic.getText().toString();
		String diastolic = txtDiastolic.getText().toString();
		String pulse = txtPulse.getText().toString();

		// check for empty value
		if (date.length() == 0) { // date
			tag = 0;
			requestedFields = getString(R.string.Datalist_lblDate) + "\n";
		} else {
			// The date is the first check, so it starts the list of missing field names. Later
			// checks append to that list.
			tag = 1;
		}

		if (time.length() == 0) { // time
			tag = 0;
			requestedFields = requestedFields + getString(R.string.Scale_DataEdit_Time) + "\n";
		}

		if (systolic.length() == 0) { // systolic
			tag = 0;
			requestedFields = requestedFields + getString(R.string.BP_DataEdit_Systolic) + "\n";
		}

		if (diastolic.length() == 0) { // diastolic
			tag = 0;
			requestedFields = requestedFields + getString(R.string.BP_DataEdit_Diastolic) + "\n";
		}

		if (pulse.length() == 0) { // pulse
			tag = 0;
			requestedFields = requestedFields + getString(R.string.BPDatalist_lblPulse) + "";
		}

		// all fields are compulsory
		if (tag == 1) {
			// Only emptiness is checked here. Whether the values are numeric or well-formed is
			// left to the parsing in insertRecords and updateRecords.
			isAllFieldsEntered = true;
		} else {
			isAllFieldsEntered = false;
		}

		// if any fields are blank
		if (!isAllFieldsEntered) {
			// One dialog lists every missing field, one per line, under the generic required-field
			// message.
			showError(getString(R.string.Validations_RequireFieldMessage) + "\n" + requestedFields);
		}

		return isAllFieldsEntered;
	}

	public void showError(String errorMessage) {
		// show error message box
		AlertDialog.Builder alert = new AlertDialog.Builder(BloodPressureUpdateData.this);
		// Shows a modal alert with a single OK button. It is used for validation failures and for
		// the missing-medication message.
		alert.setTitle(R.string.Alert_Header);
		alert.setMessage(errorMessage);

		alert.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	public void deleteRecord() {
		// Asks for confirmation. Only Yes starts the delete, by passing false to
		// UserOperationTask, which selects its delete branch.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(BloodPressureUpdateData.this);

		alertbox.setTitle(R.string.DeleteMeasurement_btnDeleteMessage);
		alertbox.setMessage(R.string.DeleteMeasurement_lblConfirmationMessage).setCancelable(false).setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// perform delete operation
				new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
				// These flags are set on the UI thread right after the task starts, not after the
				// delete finishes.
				Constants.isBlutDruckGraphNeedToUpdate = true;
				Constants.UPDATE_BLUTDRUCK_GUAGE = true;
				Constants.isBlutDruckRecordAddedOrUpdated = true;
			}
		}).setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alertbox.create();
		alert.show();
	}

	public int insertRecords() throws ParseException {

		// Runs on the background thread. It builds one ContentValues row from the form, inserts
		// it, records history and recalculates the day's averages. It returns the helper's insert
		// result, which is used both as a success test (> 0) and as the new row id.
		Date tempDate = null;
		String timeSt = txtTime.getText().toString();
		int deviceClassDurationId = blutDruckDataHelper.getDeviceClassDurationId(timeSt);
		boolean isHeartRhythmDisorder = swtHeartRythmDisorder.isChecked();

		// The record number in Source comes from the current maximum measurement value id returned
		// by the helper.
		int maxValueId = blutDruckDataHelper.getBlutDruckMeasurementMaxValue();
		// stays 0 if the insert fails
		int insertRecordCount = 0;
		// Source is APP_TYPE_AND_VERSION + APP_DEVICE_ID + "MEA" + the record number.
		// updateRecords later cuts this string at "MEA" to keep the record part.
		String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MEA"
				+ Utilities.getRecordNumber(maxValueId);
		try {
			ContentValues values = new ContentValues();
			String comment = txtComment.getText().toString();

			// Logic to Set MAD: diastolic + (systolic - diastolic) / 3

			// Date and Time
			Date date = new Date();
			// The form shows only hours and minutes, so the seconds of the current clock are added
			// to the stored time. updateRecords uses ":00" instead.
			dateFormat = new SimpleDateFormat("ss", Locale.getDefault());

			//Getting current seconds
			String seconds = dateFormat.format(date);

			String timeHour, timeMinute, timeMeridian;

			// get hour and minute
			timeSt = txtTime.getText().toString();
			// Splits the shown time into hour, minute and meridian. In 24-hour mode the meridian
			// is empty; otherwise the app's AM/PM labels are needed to parse the text.
			if (Constants.TIME_FORMAT.equals("24-hours")) {
				dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				tempDate = dateFormat.parse(timeSt);

				dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
				timeHour = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
				timeMinute = dateFormat.format(tempDate);
				// 24 hr format
				timeMeridian = "";
			} else {
				dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				// get symbol for AM/ PM
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);

				tempDate = dateFormat.parse(timeSt);

				dateFormat = new SimpleDateFormat("hh", Locale.getDefault());
				timeHour = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
				timeMinute = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("a", Locale.getDefault());
				timeMeridian = dateFormat.format(tempDate);
			}

			// Rebuilds a full display timestamp. For example, the date "07.03.2020", time "07:05
			// PM" and seconds "42" give "07.03.2020 07:05:42 PM", assuming that date pattern,
			// before it is normalised below.
			timeSt = txtDate.getText().toString() + " " + timeHour + ":" + timeMinute + ":" + seconds + " "
					+ timeMeridian;

			// date format
			if (Constants.TIME_FORMAT.equals("24-hours")) {
				// The pattern must match the string built above: hours, minutes and seconds, plus
				// " a" only in 12-hour mode, or the parse throws and the catch below skips the
				// insert.
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " HH:mm:ss", Locale.getDefault());
			} else {
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " hh:mm:ss a", Locale.getDefault());
			}
			// After this, timeSt holds the storage form "yyyy-MM-dd HH:mm:ss", which is parsed
			// again further down to split out the date and time columns.
			tempDate = dateFormat.parse(timeSt);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			timeSt = dateFormat.format(tempDate);

			String updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
					.format(new Date());

			String sys = txtSystolic.getText().toString();
			String dia = txtDiastolic.getText().toString();
			String pulse = txtPulse.getText().toString();

			int diastolic = 0, systolic = 0, heartPULSE = 0;

			// Despite its name, "systolic" here holds systolic minus diastolic. It feeds the MAD
			// formula below.
			diastolic = Integer.parseInt(dia);
			try {
				systolic = Integer.parseInt(sys) - Integer.parseInt(dia);
			} catch (Exception e) {
				Log.e(TAG, "insertRecords()", e);
				log.error("insertRecords() - ", e);
				systolic = Integer.parseInt(sys) - Integer.parseInt(dia) + 1;
			}

			// MAD = diastolic + (systolic - diastolic) / 3, truncated to an int. For example,
			// 120/80 gives 80 + 40 * 0.333 = 93.33, which is stored as 93.
			heartPULSE = (int) (diastolic + systolic * 0.3333333333333333);

			// global time
			date = new Date();
			// GlobalTime is the current instant in UTC with milliseconds, formatted with
			// Constants.SYS_LOCALE rather than the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = sdf.format(date);

			values.put("UserId", Constants.USER_ID);

			// get date form UI control
			tempDate = dateFormat.parse(timeSt);
			// Splits the normalised timestamp into the date-only MeasurementDate column and the
			// full MeasurementTime column.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			timeSt = dateFormat.format(tempDate);
			values.put("MeasurementDate", timeSt);
			// Time
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			timeSt = dateFormat.format(tempDate);

			// time
			values.put("MeasurementTime", timeSt);
			values.put("Systolic", Integer.parseInt(sys));
			values.put("Diastolic", Integer.parseInt(dia));
			values.put("Pulse", Integer.parseInt(pulse));
			values.put("Comment", comment);
			values.put("IsAddedManually", isAddedManually);
			values.put("IsUpdatedManually", false);
			values.put("DeviceId", 0);
			values.put("CreatedDate", updateDate);
			values.put("UpdatedDate", updateDate);
			values.put("MAD", heartPULSE);
			values.put("GlobalTime", globalTime);
			values.put("IsDeleted", false);
			values.put("IsNewRecord", true);
			values.put("HeartRhythmDisorder", isHeartRhythmDisorder);
			values.put("RestingIndicator", restingIndicator);
			values.put("IncludeInGraph", true);
			values.put("DeviceClassDurationSettingId", deviceClassDurationId);
			values.put("Source", source);

			// Any exception before or during the insert is caught below, leaving the return value
			// at 0. The average recalculation after the catch still runs.
			insertRecordCount = blutDruckDataHelper.insertBlutDruckMeasurementRecord(values);
			// Because the helper's result is treated as the row id, manageHistory,
			// getBPMeasurementByMeasurementId and insertMedicationRef all use it as the new
			// measurement's key.
			insertedRecordId = insertRecordCount;

			// update the history table
			if (insertRecordCount > 0)
				blutDruckDataHelper.manageHistory(insertRecordCount);

		} catch (Exception e) {
			Log.e(TAG, "insertRecords()", e);
			log.error("insertRecords() - ", e);
		}

		String insertGivenDate =txtDate.getText().toString();
		// help to convert any date format string to date format
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		// This parse is outside the try block, so a date text that does not match DATE_FORMAT
		// throws ParseException to doInBackground. The averages are recalculated only for that one
		// day.
		Date date = dateFormat.parse(insertGivenDate);
		String fromDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);

		// recalculate the average
		blutDruckDataHelper.reCalculateAverages(Constants.USER_ID, fromDate, fromDate);
		return insertRecordCount;
	}

	public int updateRecords() throws ParseException {

		// select only update given record data
		String timeSt = txtTime.getText().toString();

		// Edit path: reloads the stored row, applies the form values to it and recalculates
		// averages over the span from the old date to the new one. It returns the helper's update
		// count, which is 0 when the row no longer exists.
		boolean isHeartRhythmDisorder = swtHeartRythmDisorder.isChecked();
		Date tempDate = null;
		String beforeUpdateDate = "";

		// The stored row supplies the old measurement date for the average range and the Source
		// string kept by UpdatedSource.
		ArrayList<BPMeasurements> measurementList = blutDruckDataHelper.getSelectedMeasurement(bloodPressureMeasurementId);
		int resultCount = 0;
		String source;
		String updatedSource;

		if (measurementList != null && measurementList.size() > 0) {
			// The duration setting id is looked up from the shown time text, the same way
			// insertRecords does it.
			int deviceClassDurationId = blutDruckDataHelper.getDeviceClassDurationId(txtTime.getText().toString());
			source = measurementList.get(0).getSource();
			BPMeasurements data = measurementList.get(0);
			beforeUpdateDate = data.getMeasurementDate();
			ContentValues updateValues = new ContentValues();

			Date date = new Date();
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			// UpdatedDate is local wall-clock time. GlobalTime below is UTC.
			String sysdate = dateFormat.format(date);
			String comment = txtComment.getText().toString();

			// Date and Time
			date = new Date();
			// This seconds pattern is replaced before it is used. The stored time gets ":00"
			// seconds in the timestamp built below.
			dateFormat = new SimpleDateFormat("ss", Locale.getDefault());

			String timeHour, timeMinute, timeMeridian;

			// get hour and minute
			timeSt = txtTime.getText().toString();
			if (Constants.TIME_FORMAT.equals("24-hours")) {
				dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				tempDate = dateFormat.parse(timeSt);

				dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
				timeHour = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
				timeMinute = dateFormat.format(tempDate);
				// 24 hr format
				timeMeridian = "";
			} else {
				dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				// get symbol for AM/ PM
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);

				tempDate = dateFormat.parse(timeSt);

				dateFormat = new SimpleDateFormat("hh", Locale.getDefault());
				timeHour = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
				timeMinute = dateFormat.format(tempDate);

				dateFormat = new SimpleDateFormat("a", Locale.getDefault());
				timeMeridian = dateFormat.format(tempDate);
			}

			// Same display timestamp as in insertRecords, but with the seconds fixed at 00.
			timeSt = txtDate.getText().toString() + " " + timeHour + ":" + timeMinute + ":00 " + timeMeridian;

			tempDate = null;
			try {
				// date format
				if (Constants.TIME_FORMAT.equals("24-hours")) {
					dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " HH:mm:ss", Locale.getDefault());
				} else {
					dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " hh:mm:ss a", Locale.getDefault());
				}

				tempDate = dateFormat.parse(timeSt);

				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				timeSt = dateFormat.format(tempDate);
			} catch (ParseException e) {
				Log.e(TAG, "updateRecords()", e);
				log.error("updateRecords() - ", e);
			}

			String sys = txtSystolic.getText().toString();
			String dia = txtDiastolic.getText().toString();
			String pulse = txtPulse.getText().toString();

			int diastolic = 0, systolic = 0, heartPULSE = 0;

			diastolic = Integer.parseInt(dia);
			// Holds the systolic minus diastolic difference for the MAD formula. A non-numeric
			// field throws NumberFormatException here, and doInBackground catches only
			// ParseException.
			systolic = Integer.parseInt(sys) - Integer.parseInt(dia);

			// Same MAD formula as insertRecords. For example, 140/90 gives 90 + 50 / 3 = 106.67,
			// which is stored as 106.
			heartPULSE = (int) (diastolic + systolic * 0.3333333333333333);

			// Keeps the "MEA" and record-number part of the stored Source and puts the current app
			// and device prefix in front of it. substring throws if the stored Source has no
			// "MEA".
			String updateSource = source.substring(source.indexOf("MEA"), source.length());
			updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + updateSource;

			// measurement date
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			timeSt = dateFormat.format(tempDate);

			// time format
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String time = dateFormat.format(tempDate);

			// global time
			date = new Date();
			// Current instant in UTC. Unlike insertRecords, the default locale is used for
			// formatting here.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = dateFormat.format(date);

			// For update data into database
			updateValues.put("MeasurementDate", timeSt);
			updateValues.put("MeasurementTime", time);
			updateValues.put("UpdatedDate", sysdate);
			updateValues.put("GlobalTime", globalTime);
			updateValues.put("Systolic", Integer.parseInt(sys));
			updateValues.put("Diastolic", Integer.parseInt(dia));
			updateValues.put("Pulse", Integer.parseInt(pulse));
			updateValues.put("MAD", heartPULSE);
			updateValues.put("Comment", comment);
			updateValues.put("HeartRhythmDisorder", isHeartRhythmDisorder);
			updateValues.put("IncludeInGraph", true);
			updateValues.put("IsUpdatedManually", true);
			updateValues.put("RestingIndicator", restingIndicator);
			updateValues.put("UpdatedSource", updatedSource);
			updateValues.put("DeviceClassDurationSettingId", deviceClassDurationId);
			// History is updated whether or not the update changed a row.
			resultCount = blutDruckDataHelper.updateBlutDruckMeasurementRecord(updateValues, bloodPressureMeasurementId);
			// update the history table
			blutDruckDataHelper.manageHistory(bloodPressureMeasurementId);
		}

		String updatedGivenDate =txtDate.getText().toString();

		// help to convert any date format string to date format
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		// The range runs from the date before the edit to the new date, so both days' averages are
		// refreshed when the measurement moves to another day. If the row was not found,
		// beforeUpdateDate stays "".
		Date date = dateFormat.parse(updatedGivenDate);
		String toDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
		// recalculate the average
		blutDruckDataHelper.reCalculateAverages(Constants.USER_ID, beforeUpdateDate, toDate);

		return resultCount;
	}

	@Override
	public void onClick(View view) {
		// Handles clicks on the editable fields, the save button and the medication link, telling
		// them apart by view id.
		if (view.getId() == txtDate.getId()) {
			//Sets the locale for Date Selector
			commonDataHelper.changeLocale(true);
			// create date picker
			SimpleDateFormat sdfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
			try {
				Date dateStr = sdfDate.parse(txtDate.getText().toString());
				// The Calendar is kept in dateAndTime so that onDateSet can change only the date
				// parts. A date text that does not parse opens no picker.
				dateAndTime = Calendar.getInstance();
				dateAndTime.setTime(dateStr);

				// get the current date
				int currentYear = dateAndTime.get(Calendar.YEAR);
				int currentMonth = dateAndTime.get(Calendar.MONTH);
				int currentDay = dateAndTime.get(Calendar.DAY_OF_MONTH);

				Bundle b = new Bundle();
				b.putInt("Year", currentYear);
				b.putInt("Month", currentMonth);
				b.putInt("Day", currentDay);

				//set the date on date picker
				DialogFragment dateFragment = new DatePickerFragment();
				dateFragment.setArguments(b);
				// changeLocale(true) above is undone by onDateSet or onDateCancel, the two
				// outcomes of this picker.
				dateFragment.show(getFragmentManager(), "datePicker");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// if time is tapped
		else if (view.getId() == txtTime.getId()) {
			// Splits "hh:mm X" at the first colon and first space. For example, "07:05 PM" gives
			// hour "07", minute "05" and meridian "PM".
			String timeSt = txtTime.getText().toString();
			int meridianSelection = 0;

			// get time
			int index = timeSt.indexOf(":");
			int indexLength = timeSt.indexOf(" ");

			hour = timeSt.substring(0, index);
			min = timeSt.substring(index + 1, indexLength);

			// PM - 12 hr to 24 hr
			meridian = timeSt.substring(indexLength + 1);
			// HourDifference tells the picker how much to add to the 12-hour value. A PM hour
			// other than 12 adds 12, so 07 PM becomes hour 19. 12 PM keeps 12 and adds nothing.
			if (meridian.equals(meridianFormat[1]) && !hour.equals("12")) {
				meridianSelection = 12;
			} else if (hour.equals("12") && meridian.equals(meridianFormat[1])) {
				meridianSelection = 0;
			} else if (hour.equals("12") && meridian.equals(meridianFormat[0])) {
				// AM - 12 hr to 24 hr
				hour = (Integer.parseInt(hour) - 12) + "";
				// 12 AM becomes hour "0", which is midnight in 24-hour terms. Every other AM hour
				// passes through unchanged with a difference of 0.
				meridianSelection = 0;
			}

			// Manage Intent Data
			Bundle bundle = new Bundle();
			bundle.putString("Hour", hour);
			bundle.putString("Minute", min);
			bundle.putInt("HourDifference", meridianSelection);
			// True when the shown date is the date reported by Utilities.compareDate as equal,
			// which lets the picker cap the time.
			bundle.putBoolean("isMaxTimeLimitSet", isMaxTimeLimitSet()); // compare current date to selected date

			DialogFragment dialogFragment = new TimePickerFragment();
			dialogFragment.setArguments(bundle);

			//launch the show time dialog
			dialogFragment.show(getFragmentManager(), "timePicker");
		} else if (view.getId() == txtSystolic.getId()) {
			showSysDialog();
		} else if (view.getId() == txtDiastolic.getId()) {

			showDiaDialog();
		} else if (view.getId() == txtPulse.getId()) {
			showPulseDialog();
		} else if (view.getId() == btnUpdate.getId()) {
			// Saving starts only after every required field has text. The task's true argument
			// selects the insert or update branch.
			boolean validationStatus = validation();
			if (validationStatus) {
				new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				Constants.IS_NEW_TASK = true;
			}
		} else if (view.getId() == tvMedicationLink.getId()) {

			// Opens the medication list only when medication records exist; otherwise an alert
			// tells the user.
			if (blutDruckDataHelper.countMedicationRecords() > 0) {
				// get current screen orientation
				Constants.IS_NEW_TASK = true;
				Configuration config = getBaseContext().getResources().getConfiguration();
				// Edit mode passes the current medication objects, and add mode passes only the
				// joined name text. Each mode uses its own request code, which onActivityResult
				// checks.
				if (isUpdateRecord) { // if update record
					// create intent
					Intent intent = new Intent(this, MedicationInfoList.class);

					intent.putExtra("isUpdateRecord", true);
					intent.putExtra("MEDICATION_DATA", medicationData);
					intent.putExtra("orientation", config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_UPDATE_RECORD);
				} else { // add new record
					Intent intent = new Intent(this, MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", false);
					intent.putExtra("MedicationName", txtMedications.getText().toString());
					intent.putExtra("orientation", config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_ADD_RECORD);
				}
			} else {
				showError(getResources().getString(R.string.Medicaton_alrt_msg));
			}

		}
	}


	@SuppressWarnings("deprecation")
	public void showPulseDialog() {
		// Opens the pulse picker with a range of 40 to 199. An empty field opens no dialog,
		// because showDialog parses the field text as its start value.
		String pulse = txtPulse.getText().toString();
		if (pulse.length() != 0) {
			showDialog(40, 199, txtPulse);
		}
	}

	/**
	 * Shows a number picker dialog limited to minValue..maxValue and starting at the field's
	 * current value. Set writes the chosen value back into edTxt; Cancel leaves the field
	 * unchanged.
	 */
	public void showDialog(int minValue, int maxValue, final EditText edTxt) {
		final Dialog d = new Dialog(BloodPressureUpdateData.this, R.style.CustomDialog);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.number_picker_dialog);
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		//Setting for Set and Cancel Button on Number Picker Dialogue
		Button buttonSet = (Button) d.findViewById(R.id.buttonSet);
		Button buttonCancel = (Button) d.findViewById(R.id.buttonCancel);
		// number picker used for choosing the value
		final NumberPicker nmber = (NumberPicker) d.findViewById(R.id.number_picker);

		nmber.setMaxValue(maxValue);
		nmber.setMinValue(minValue);
		nmber.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// With wrapping off, the picker keeps its value within minValue..maxValue and does not
		// cycle past the ends.
		nmber.setWrapSelectorWheel(false);

		// The field text must be an integer here, or parseInt throws. Callers check only that the
		// text is not empty.
		nmber.setValue(Integer.parseInt(edTxt.getText().toString()));
		nmber.setOnValueChangedListener(this);

		buttonSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field is updated only through Set. onValueChange is a no-op, so scrolling
				// the picker alone changes nothing.
				edTxt.setText(String.valueOf(nmber.getValue()));
				d.dismiss();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}
	@SuppressWarnings("deprecation")
	public void showDiaDialog() {
		String diastolic = txtDiastolic.getText().toString();
		if (diastolic.length() != 0) {
			// Diastolic uses the same 30-280 range as systolic.
			showDialog(30, 280, txtDiastolic);
		}
	}

	@SuppressWarnings("deprecation")
	public void showSysDialog() {
		String systolic = txtSystolic.getText().toString();
		if (systolic.length() != 0) {
			// Systolic range 30-280. An empty field opens no dialog.
			showDialog(30, 280, txtSystolic);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Add-mode defaults: today's date and the current time in the active time format, plus 120
	 * systolic, 80 diastolic and 70 pulse.
	 */
	private void setDefaultData() {
		// get today's date
		SimpleDateFormat sdfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date currentDate = new Date(System.currentTimeMillis());
		String todayDate = sdfDate.format(currentDate);
		txtDate.setText(todayDate);

		// get time format
		if (Constants.TIME_FORMAT.equals("24-hours")) {
			// The trailing space keeps 24-hour text splittable at a space, just like the text
			// produced by getData and setCurrentTime.
			dateFormat = new SimpleDateFormat("HH:mm ", Locale.getDefault());
		} else {
			dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		}

		// Reloads the AM/PM labels before they are applied, so the default time uses the same
		// strings later parsing expects.
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		// get symbol for AM/ PM
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		symbols.setAmPmStrings(meridianFormat);
		dateFormat.setDateFormatSymbols(symbols);

		String currentTime = dateFormat.format(currentDate);
		txtTime.setText(currentTime);

		txtSystolic.setText("120");
		txtDiastolic.setText("80");
		txtPulse.setText("70");
	}

	@Override
	public void onResume() {
		super.onResume();
		// get format
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		// Recreates the helpers only if they are missing, using the application context.
		if (blutDruckDataHelper == null)
			blutDruckDataHelper = new BlutDruckDataHelper(getApplicationContext());
		if (commonDataHelper == null)
			commonDataHelper = new CommonDataHelper(getApplicationContext());
	}

	/**
	 * Asynchronous thread for save, update and delete operation
	 *
	 */
	private class UserOperationTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// One progress dialog is reused across runs and is not cancelable, so the user cannot
			// leave while the write is in progress.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(BloodPressureUpdateData.this);
			}
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// params[0] is true for save and false for delete. The same value is returned to
			// onPostExecute to choose the result intent.
			boolean isInsert = params[0];
			if (isInsert) { // insert and update
				// Add mode inserts a new row; edit mode updates the existing row.
				if (!isUpdateRecord) {// insert record
					try {
						insertOrUpdateDataCount = insertRecords();
						// The reload uses the insert result as the row id, because that is what
						// insertRecords returns.
						if (insertOrUpdateDataCount > 0) {
							bpMeasurements = blutDruckDataHelper.getBPMeasurementByMeasurementId(insertOrUpdateDataCount);
						}
						Constants.isBlutDruckGraphNeedToUpdate = true;
						Constants.UPDATE_BLUTDRUCK_GUAGE = true;
						Constants.isBlutDruckRecordAddedOrUpdated = true;
						// Medication references are written only after a successful insert and
						// only if a medication name is shown. In edit mode, onActivityResult
						// writes them instead.
						if (insertOrUpdateDataCount > 0 && txtMedications.getText().toString().length() != 0) {
							insertMedicationRef();
						}
					} catch (ParseException e) {
						Log.e(TAG, "UserOperationTask - insert record", e);
						log.error("UserOperationTask - insert record", e);
					}
				} else if (isUpdateRecord) {// update record
					try {
						// A ParseException from updateRecords leaves insertOrUpdateDataCount
						// unchanged and skips the flag updates below.
						insertOrUpdateDataCount = updateRecords();
						// get current updated data

						if (insertOrUpdateDataCount > 0) {
							bpMeasurements = blutDruckDataHelper.getBPMeasurementByMeasurementId(bloodPressureMeasurementId);
						}
						Constants.isBlutDruckGraphNeedToUpdate = true;
						Constants.UPDATE_BLUTDRUCK_GUAGE = true;
						Constants.isBlutDruckRecordAddedOrUpdated = true;
					} catch (ParseException e) {
						Log.e(TAG, "UserOperationTask - update record",e);
						log.error("UserOperationTask - update record", e);
					}
				}
			} else { // delete record
				try {
					// Deletes the measurement, updates its history and removes its medication
					// links, then recalculates the averages for the shown date. Any failure is
					// only logged, and the screen still closes.
					blutDruckDataHelper.deleteBlutDruckMeasurementRecord(bloodPressureMeasurementId);
					blutDruckDataHelper.manageHistory(bloodPressureMeasurementId);
					blutDruckDataHelper.deleteMedicationRef(bloodPressureMeasurementId);

					// help to convert any date format string to date format
					String dateTxtUpdated = txtDate.getText().toString();
					Date updatedDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).parse(dateTxtUpdated);
					String fromDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(updatedDate);

					// recalculate the average
					blutDruckDataHelper.reCalculateAverages(Constants.USER_ID,
							fromDate, fromDate);
				} catch (Exception e) {
					Log.e(TAG, "UserOperationTask - delete record",e);
					log.error("UserOperationTask - delete record", e);
				}
			}
			// A failed save also returns true, and onPostExecute then keeps the screen open
			// because the count is not positive.
			return isInsert;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed only if it is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// After a save, the screen closes only when the count is positive. A failed save
			// leaves the form open for another try.
			if (result) {
				// on success
				if (insertOrUpdateDataCount > 0) {
					// The operation is reported as "Update" for both insert and edit. The caller
					// gets the shown values, both ids, the reloaded row and the list positions
					// echoed back from the launch intent.
					Intent intent = new Intent();
					intent.putExtra("operation", "Update");
					intent.putExtra("date", txtDate.getText().toString());
					intent.putExtra("time", txtTime.getText().toString());
					intent.putExtra("sys", txtSystolic.getText().toString());
					intent.putExtra("dia", txtDiastolic.getText().toString());
					intent.putExtra("pulse", txtPulse.getText().toString());
					intent.putExtra("id", bloodPressureMeasurementId);
					intent.putExtra("insertedRecordId", insertedRecordId);
					intent.putExtra("CurrentMeasurementBP", bpMeasurements);
					intent.putExtra("dataListPositionBP", getIntent().getIntExtra("dataListPositionBP", 0));
					intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				// on success
				Intent intent = new Intent();
				// Delete always returns RESULT_OK with operation "Delete" and the deleted row's
				// shown values.
				intent.putExtra("operation", "Delete");
				intent.putExtra("date", txtDate.getText().toString());
				intent.putExtra("time", txtTime.getText().toString());
				intent.putExtra("sys", txtSystolic.getText().toString());
				intent.putExtra("dia", txtDiastolic.getText().toString());
				intent.putExtra("pulse", txtPulse.getText().toString());
				intent.putExtra("id", bloodPressureMeasurementId);
				intent.putExtra("dataListPositionBP", getIntent().getIntExtra("dataListPositionBP", 0));
				intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

	/**
	 * Insert reference of blood pressure measurement and medication in medicationRef
	 */
	public void insertMedicationRef() {
		// Writes one reference row per entry in medicationData, linking it to the measurement.
		// Each row gets a history entry.
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();

		int medicationRefMax = blutDruckDataHelper.getMedicationRefMaxValue(); // get max medicationRef id

		// data and time
		String currentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).format(date);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		String globalTime = dateFormat.format(date); // global time

		int medicationRefId = 0;
		// Each row's Source number is the current maximum plus the row's index, so rows in one
		// batch get different numbers. For example, a maximum of 5 with three medications gives 5,
		// 6 and 7.
		for (int index = 0; index < medicationData.size(); index++) {

			Medication data = medicationData.get(index);
			ContentValues values = new ContentValues();
			values.put("MedicationId", data.getMedicationId());

			// In edit mode the link goes to the existing row. In add mode it goes to the id
			// returned by insertRecords.
			if (isUpdateRecord) {
				values.put("MeasurementID", bloodPressureMeasurementId);
			} else {
				values.put("MeasurementID", insertOrUpdateDataCount);
			}

			// source
			String source = "";

			// The maximum is read once before the loop, and the index is added so numbers do not
			// repeat within the batch.
			int maxValueId = medicationRefMax + index; // get max Id of
			// medication
			// reference table
			source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MMR"
					+ Utilities.getRecordNumber(maxValueId);

			// set data for insertion
			values.put("UserId", Constants.USER_ID);
			values.put("Dose", data.getDoseValue());
			values.put("DoseUnit", data.getDoseUnit());
			values.put("HowOftenTaken", data.getHowOftenTaken());
			values.put("CreatedDate", currentDate);
			values.put("GlobalTime", globalTime);
			values.put("Revision", 0);
			values.put("Source", source);

			// insert record into database
			medicationRefId = blutDruckDataHelper.insertMedicationRefRecord(values);

			// perform history insertion
			blutDruckDataHelper.manageMedicationRefHistory(medicationRefId);
		}
	}

	/**
	 * Required by NumberPicker.OnValueChangeListener. The value is read only when Set is pressed.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK leaves medicationData and the text field unchanged.
		if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {
			// The returned list is passed through setMedicationData before its names are joined
			// with ";" for display. An empty list clears the field.
			medicationData = (ArrayList<Medication>) data.getExtras().getSerializable("MEDICATION_DATA");

			if (medicationData.size() > 0) {
				medicationData = blutDruckDataHelper.setMedicationData(medicationData);

				String medicationName = "";
				for (Medication data1 : medicationData) {
					medicationName += data1.getMedicationName() + ";";
				}
				if (!medicationName.equals(""))
					medicationName = medicationName.substring(0, medicationName.length() - 1);
				txtMedications.setText(medicationName);
			} else {
				txtMedications.setText("");
			}


		} else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK) {

			// Edit mode: the references are replaced right away, not at Save. The old links are
			// deleted and the new list is inserted against the existing id.
			medicationData = (ArrayList<Medication>) data.getExtras().getSerializable("MEDICATION_DATA");


			if (medicationData.size() > 0) {
				medicationData = blutDruckDataHelper.setMedicationData(medicationData);
				String medicationName = "";
				for (Medication data1 : medicationData) {
					medicationName += data1.getMedicationName() + ";";
				}
				if (!medicationName.equals(""))
					medicationName = medicationName.substring(0, medicationName.length() - 1);
				txtMedications.setText(medicationName);
			} else {
				txtMedications.setText("");
			}

			// delete old blood pressure measurement and medication reference
			blutDruckDataHelper.deleteMedicationRef(bloodPressureMeasurementId);
			// With an empty list, the old links are deleted and no new ones are written.
			insertMedicationRef();


		}
	}

	@Override
	public void finish() {
		// Sets the flag before every close, including the closes from onPostExecute.
		Constants.IS_NEW_TASK = true;
		super.finish();
	}

	/**
	 * Called by the time picker with a 24-hour hour. setCurrentTime formats it for the active time
	 * format.
	 */
	public void onTimeSet(int currentHour, int currentMinute) {
		// update time
		setCurrentTime(currentHour, currentMinute);
	}

	/**
	 * Copies the picked date into the Calendar created by the date tap, so it expects onClick to
	 * have run first.
	 */
	public void onDateSet(int year, int month, int day) {

		//updates text view with selected date
		dateAndTime.set(Calendar.YEAR, year);
		// month is 0-based, as Calendar.MONTH expects.
		dateAndTime.set(Calendar.MONTH, month);
		dateAndTime.set(Calendar.DATE, day);
		txtDate.setText(new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(dateAndTime.getTime()));

		//Sets back the default Locale for activity
		commonDataHelper.changeLocale(false);
		// Restores the locale first, then lets checkCurrentDate reset the time if the new date and
		// shown time compare positive against now.
		checkCurrentDate();
		txtTime.requestFocus(); // to move focus from date to time
	}

	/**
	 * Undoes the changeLocale(true) from the date tap when the picker is dismissed without a date.
	 */
	@Override
	public void onDateCancel() {
		//Sets back the default locale for activity
		commonDataHelper.changeLocale(false);
	}

	/**
	 * Compare current date to selected date
	 */
	private void checkCurrentDate() {
		// get time form string to date
		SimpleDateFormat sdfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		// Builds a Calendar from the shown date and time, converting 12-hour text to 24-hour with
		// the same rules as the time-tap branch of onClick.
		int meridianSelection = 0;

		// get time
		String timeSt = txtTime.getText().toString();
		int firstIndex = timeSt.indexOf(":");
		int lastIndex = timeSt.indexOf(" ");
		// hour and minute
		hour = timeSt.substring(0, firstIndex);
		min = timeSt.substring(firstIndex + 1, lastIndex);
		// PM - 12 hr to 24 hr
		meridian = timeSt.substring(lastIndex + 1);
		// A PM hour other than 12 gets 12 added; 12 AM becomes 0.
		if (meridian.equals(meridianFormat[1]) && !hour.equals("12")) {
			meridianSelection = 12;
		} else if (hour.equals("12") && meridian.equals(meridianFormat[1])) {
			meridianSelection = 0;
		} else if (hour.equals("12") && meridian.equals(meridianFormat[0])) {
			// AM - 12 hr to 24 hr
			hour = (Integer.parseInt(hour) - 12) + "";
			meridianSelection = 0;
		}

		// If the date text does not parse, the Calendar keeps the current date and only the time
		// fields below are set.
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(sdfDate.parse(txtDate.getText().toString()));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// set time according to 24 hr or 12 hr format
		if (Constants.TIME_FORMAT.equals("24-hours")) {
			// In 24-hour mode meridianSelection is not used, because the hour is already 0-23.
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		} else {
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour) + meridianSelection);
		}
		cal.set(Calendar.MINUTE, Integer.parseInt(min));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date measurementDate = cal.getTime();
		// A positive result from Utilities.compareTime makes the shown time the current system
		// time.
		int dateComparison = Utilities.compareTime(measurementDate);
		if (dateComparison > 0) {
			// System date
			Calendar cal1 = Calendar.getInstance();
			setCurrentTime(cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE));
		}
	}

	/**
	 * Set Current System Time
	 *
	 * @param currentHour hour of day (0-23)
	 * @param currentMinute minute of hour
	 */
	private void setCurrentTime(int currentHour, int currentMinute) {
		// Takes an hour in 0-23 and writes "HH:mm " in 24-hour mode or "hh:mm X" otherwise. Both
		// parts are zero-padded to two digits, so 7 and 5 give "07:05".
		hour = currentHour + "";
		min = currentMinute + "";

		// Padding is applied only when the length is not 2. The inputs are 0-23 and 0-59, so the
		// result is always two digits.
		if (hour.length() != 2) {
			hour = "0" + hour;
		}

		if (min.length() != 2) {
			min = "0" + min;
		}

		// The trailing space keeps the 24-hour text splittable at a space.
		if (Constants.TIME_FORMAT.equals("24-hours")) {
			txtTime.setText(hour + ":" + min + " ");
		} else {
			meridian = "";

			// Hour mapping: 13-23 becomes 1-11 with the PM label, 0 becomes 12 AM, 12 stays 12 PM,
			// and 1-11 stay AM. For example, 19 becomes "07" PM.
			if (currentHour > 12) {
				currentHour = currentHour - 12;
				meridian = meridianFormat[1];
			} else if (currentHour == 0) {
				currentHour = currentHour + 12;
				meridian = meridianFormat[0];
			} else if (currentHour == 12) {
				meridian = meridianFormat[1];
			} else {
				meridian = meridianFormat[0];
			}

			hour = currentHour + "";
			min = currentMinute + "";

			if (hour.length() != 2) {
				hour = "0" + hour;
			}

			if (min.length() != 2) {
				min = "0" + min;
			}

			txtTime.setText(hour + ":" + min + " " + meridian);
		}
	}

	/**
	 * Compare current date to selected date
	 */
	private boolean isMaxTimeLimitSet() {

		// Returns true only when Utilities.compareDate returns 0 for the shown date. A date that
		// does not parse returns false.
		boolean isMaxTimeLimitSet = false;
		Date tempDate = null;

		// help to convert any date format string to date format
		SimpleDateFormat sdfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		try {
			tempDate = sdfDate.parse(txtDate.getText().toString());

			// The result is passed to the time picker as "isMaxTimeLimitSet".
			int dateComparison = Utilities.compareDate(tempDate);
			if (dateComparison == 0) { // date is equal
				isMaxTimeLimitSet = true;
			} else { // date are different
				isMaxTimeLimitSet = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isMaxTimeLimitSet;
	}
}
