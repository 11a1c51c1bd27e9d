/*
 * Drives one screen for adding, editing or deleting a single temperature reading. onCreate reads
 * the launching intent: in edit mode it loads the stored row and its linked medications into the
 * fields, and in add mode it fills in the current date and time and a default temperature. Date,
 * time and two-wheel number pickers edit the fields, and the Update button validates them and runs
 * UserOperationTask, which inserts or updates the row and recomputes averages. The toolbar delete
 * icon runs the same task in delete mode. The task ends the screen with a result intent, and the
 * static Constants flags it sets are shared state outside this class.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.controls.TimePickerFragment;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.cydezo.util.BaseActivity;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
 * The activity is its own listener for clicks and for the time-set, date-set and date-cancel
 * picker callbacks; the dialog's number pickers use their own listeners instead of this class's
 * onValueChange.
 */
public class TemperatureUpdateData extends BaseActivity implements
		View.OnClickListener, NumberPicker.OnValueChangeListener,OnTimeSetListener, OnDateSetListener, OnDateCancelListener {

    private static final String TAG = "TemperatureUpdateData";
    /**
     * Errors go both to the platform Log under TAG and to this SLF4J logger.
     */
    private final Logger log = LoggerFactory.getLogger(TemperatureUpdateData.class);

	private EditText etTemperature;
	private EditText etMeasurementDate;
	private EditText etMeasurementTime;
	private EditText etComment;
	private EditText etMedicationName;

	private TextView tvTemperature;
	private TextView tvMeasurementDate;
	private TextView tvMeasurementTime;
	private TextView tvMedicationLink;
	private TextView tvManualMeasurement;

	private ScrollView scrollView;
	private Button btnUpdate = null;

	/**
	 * temperatureMeasurementId is the "id" extra of the row being edited or deleted;
	 * mHourDifference is 0 or 12 and is added to a 12-hour dial hour to get the hour of day.
	 */
	private int temperatureMeasurementId, mHourDifference;
	/**
	 * Stored Celsius and Fahrenheit values as text, with the decimal point swapped for the app
	 * separator; updateRecord compares the temperature field against these to decide whether the
	 * user picked a new value.
	 */
	private String temperatureCelcius, temperatureFahrenheit;
	/**
	 * Hour, minute and AM/PM parts split out of the time field's text; onClick, checkCurrentDate
	 * and setCurrentTime all overwrite them.
	 */
	private String mHr = null, mMin = null, mMeridian = null;

	private ProgressDialog progressDialog;
	/**
	 * Reassigned with a new pattern before every parse or format in getData, updateRecord,
	 * insertRecord and insertMedicationRef, so no method relies on the pattern left behind by
	 * another.
	 */
	private SimpleDateFormat dateFormat;
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Chooses edit or add mode: it drives the onCreate branch, the delete icon's visibility, the
	 * UserOperationTask branch and which measurement id insertMedicationRef links to.
	 */
	private boolean isUpdateRecord = false;
	/**
	 * Decimal separator from resources; it is used to build the DecimalFormat that parses
	 * temperatures and to swap the point in stored values when it is a comma.
	 */
	private String separator = null;
	private String temperatureMeasurementDate = "";
	private String temperatureMeasurementTime = "";

	/**
	 * Medications linked to this reading: loaded from the database in edit mode or replaced by the
	 * medication list screen's result; insertMedicationRef writes one link row per entry.
	 */
	private ArrayList<Medication> medicationData = null;
	private TemperatureDataHelper temperatureDataHelper = null;
	private CommonDataHelper commonDataHelper = null;
	/**
	 * Row reread after a successful save and returned as the "CurrentMeasurement" extra; it stays
	 * null for a delete.
	 */
	private TemperatureMeasurements temperatureMeasurements = null;

	/**
	 * Temperature in the user's chosen unit, set from the stored row, from the add-mode default or
	 * from the picker dialog's Set button.
	 */
	private float userTemperature = 0;
	/**
	 * Id returned by the insert call and sent back as the "insertId" extra; nothing in this class
	 * sets it in edit mode.
	 */
	private int insertedId;
	/**
	 * Holds the insert or update result; a value above 0 makes onPostExecute return a result. It
	 * is also written as DeviceClientRelationshipId, and in add mode as the measurement id of new
	 * medication links.
	 */
	private int mInsertUpdateCounter;
	/**
	 * Two AM/PM strings from R.array.time_ampm, index 0 for AM and index 1 for PM; they are
	 * installed as format symbols so times are parsed and shown with the app's own text, and the
	 * time parsing compares against them.
	 */
	private String[] meridianFormat;
	/**
	 * Created only when the date field is clicked; onDateSet writes the picked day into it, so it
	 * relies on that click having happened first.
	 */
	private Calendar measurementDateCalendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_temperaturedata);

		etMeasurementDate = (EditText) findViewById(R.id.edupdate_temperature_date);
		etMeasurementTime = (EditText) findViewById(R.id.edupdate_temperature_time);
		etTemperature = (EditText) findViewById(R.id.edupdate_temperature);
		etComment = (EditText) findViewById(R.id.edupdate_temperature_comment);
		etMedicationName = (EditText) findViewById(R.id.edupdate_temperature_medication);
		tvTemperature = (TextView) findViewById(R.id.tv_temperature_title);
		tvMeasurementDate = (TextView) findViewById(R.id.txtNewsLetters);
		tvMeasurementTime = (TextView) findViewById(R.id.textView3);
		tvMedicationLink = (TextView) findViewById(R.id.textview_temperature_medicationlink);
		tvManualMeasurement = (TextView) findViewById(R.id.tv_manual_measurement);
		btnUpdate = (Button) findViewById(R.id.temperature_update);

		// The medication link text is underlined and bold through Html.fromHtml.
		String htmlLogin = "<u>" + "<b>"+ getString(R.string.Glucose_DataEdit_AddMedications)+ "</b>" +"</u>";
		tvMedicationLink.setText(Html.fromHtml(htmlLogin));
		// The medication field is display-only; its text changes only from the medication list
		// result in onActivityResult.
		etMedicationName.setEnabled(false);
		meridianFormat = getResources().getStringArray(R.array.time_ampm);

		separator = getResources().getString(R.string.separator);

		temperatureDataHelper = new TemperatureDataHelper(this.getApplicationContext());
		commonDataHelper = new CommonDataHelper(this.getApplicationContext());

        // A superscript asterisk is appended to the date and time labels to mark them as required.
        tvMeasurementDate.setText(Html.fromHtml(tvMeasurementDate.getText().toString() + "<sup>&nbsp;*</sup>"));
        tvMeasurementTime.setText(Html.fromHtml(tvMeasurementTime.getText().toString() + "<sup>&nbsp;*</sup>"));

		scrollView = (ScrollView) findViewById(R.id.scrollView1);
        scrollView.smoothScrollTo(0, 0);

		// Constants.TEMPERATURE_FORMAT equal to "Celsius" selects Celsius; any other value is
		// treated as Fahrenheit here and in every unit check below.
		if (Constants.TEMPERATURE_FORMAT.equals("Celsius"))
            tvTemperature.setText(getResources().getString(R.string.Common_lbl_Temperature)
					+ getResources().getString(R.string.Common_lbl_UnitCelsiusExport));
		else
			tvTemperature.setText(getResources().getString(R.string.Common_lbl_Temperature)
					+ getResources().getString(R.string.Common_lbl_UnitFahrenheitExport));

		etMeasurementDate.requestFocus();

		Intent intent = getIntent();
		// The launching intent must carry extras: the bundle is read right away for the mode, the
		// record id and the orientation.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			isUpdateRecord = bundle.getBoolean("isUpdatedRecord");
			temperatureMeasurementId = bundle.getInt("id");
			// Orientation extra 0 locks the screen to portrait and 1 to sensor landscape; any
			// other value leaves the default.
			int orientation = bundle.getInt("orientation");
			if (orientation == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			if (isUpdateRecord) {
				// Getting Medication Name from Database.
				ArrayList<Medication> medication = new ArrayList<Medication>();
				// The stored medication list replaces the new empty list and is kept in
				// medicationData for the medication screen and for insertMedicationRef.
				medicationData = medication= temperatureDataHelper.getMedicationName(temperatureMeasurementId);
				String details = "";
				for (Medication medicationName : medication) {
					// Names are joined with ";" and the trailing separator is cut off, for example
					// A and B give "A;B;" and then "A;B".
					details += medicationName.getMedicationName() + ";";
				}

				// The trim is skipped for an empty list, because substring(0, -1) would throw.
				if (!details.equals("")) {
					details = details.substring(0, details.length() - 1);
				}
				etMedicationName.setText(details);
				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_EditManualData));
				getData();
			} else {
				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_AddManualData));
				// In add mode a parse failure while setting defaults is logged, and the screen
				// opens with whatever fields were already filled.
				try {
					setDefaultData();
				} catch (ParseException e) {
					Log.e(TAG,"onCreate()", e);
                    log.error("onCreate() - ", e);
				}
			}
		}

		// Click listeners are attached after the fields are filled, so loading data does not
		// trigger them.
		etMeasurementDate.setOnClickListener(this);
		etMeasurementTime.setOnClickListener(this);
		etTemperature.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		tvMedicationLink.setOnClickListener(this);

        displayToolbar();
	}

    private void displayToolbar() {
        Toolbar actionBarToolBar = findViewById(R.id.toolbar);
        actionBarToolBar.setVisibility(View.VISIBLE);
        actionBarToolBar.setTitle("");

        ImageView imgInfo = actionBarToolBar.findViewById(R.id.ivInfo);
        TextView tvSave = actionBarToolBar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        // The delete icon is shown only when editing an existing record.
        if (isUpdateRecord)
            imgInfo.setVisibility(View.VISIBLE);
        else
            imgInfo.setVisibility(View.GONE);

        imgInfo.setImageResource(R.drawable.ic_menu_delete);
        // Both Constants flags are set as soon as the icon is tapped, before the user answers the
        // confirmation dialog that deleteRecord opens.
        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecord();
                Constants.UPDATE_TEMPERATURE_GUAGE = true;
                Constants.IS_NEW_TASK = true;
            }
        });

    }

	/**
	 * Loads the selected row and formats it into the date, time, temperature and comment fields;
	 * if no row comes back, the fields stay empty.
	 */
	private void getData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Getting Data from TemperatureMeasurements Table.
		int id = bundle.getInt("id");
		// The id is read again from the intent extras; it is the same "id" value held in
		// temperatureMeasurementId.
		ArrayList<TemperatureMeasurements> getTemperatureData = temperatureDataHelper.getSelectedMeasurement(id);

		if (getTemperatureData != null && getTemperatureData.size() > 0) {
			TemperatureMeasurements temperatureMeasurements = getTemperatureData.get(0);

			// Formatting MeasurementDate value to UI shown format.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			temperatureMeasurementDate = temperatureMeasurements.getMeasurementDate();
			try {
				// The stored date in yyyy-MM-dd is reformatted into Constants.DATE_FORMAT; if
				// parsing fails, the raw stored text is shown unchanged.
				Date getMeasurementDate = dateFormat.parse(temperatureMeasurementDate);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				temperatureMeasurementDate = dateFormat.format(getMeasurementDate);
			} catch (ParseException e) {
				Log.e(TAG,"getData()", e);
                log.error("getData() - ", e);
			}

			// Formatting MeasurementTime value to UI shown Format.
			temperatureMeasurementTime = temperatureMeasurements.getMeasurementTime();
			// The stored time is a full yyyy-MM-dd HH:mm:ss timestamp. It is shown as "HH:mm "
			// with a trailing space or as "hh:mm a", so the time text always holds a space that
			// the later splitting code looks for, for example "14:05 " splits into "14", "05" and
			// "".
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				Date getMeasurementTime = dateFormat.parse(temperatureMeasurementTime);
				if (Constants.TIME_FORMAT.equals("24-hours"))
					dateFormat = new SimpleDateFormat("HH:mm ",Locale.getDefault());
				else
					dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());

				DateFormatSymbols symbols = new DateFormatSymbols(Locale
						.getDefault());
				// The resource AM/PM strings replace the locale's, so the text matches the
				// meridianFormat comparisons in onClick and checkCurrentDate.
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);

				temperatureMeasurementTime = dateFormat.format(getMeasurementTime);
			} catch (ParseException e) {
				Log.e(TAG,"getData()", e);
                log.error("getData() - ", e);
			}

			// fetching and converting details from DataBase
			temperatureCelcius = String.valueOf(temperatureMeasurements.getCelsius());
			temperatureFahrenheit = String.valueOf(temperatureMeasurements.getFahrenheit());

			if (this.separator.equals(",")) {
				// String.replace(char, char) swaps every '.' in the text, for example 37.5 becomes
				// "37,5" when the separator is a comma.
				temperatureCelcius = temperatureCelcius.replace(temperatureCelcius.charAt(temperatureCelcius.indexOf(".")),separator.charAt(0));
				temperatureFahrenheit = temperatureFahrenheit.replace(temperatureFahrenheit.charAt(temperatureFahrenheit.indexOf(".")),separator.charAt(0));
			}

			// userTemperature keeps the value in the display unit so the picker and updateRecord
			// use the same unit as the field.
			if (Constants.TEMPERATURE_FORMAT.equals("Celsius"))
				userTemperature = (float) temperatureMeasurements.getCelsius();
			else
				userTemperature = (float) temperatureMeasurements.getFahrenheit();

			etMeasurementDate.setText(temperatureMeasurementDate);
			etMeasurementTime.setText(temperatureMeasurementTime);
			etTemperature.setText(GewichtCalculations.getCulturedNo(this,userTemperature));
			etComment.setText(temperatureMeasurements.getComment());

			// Only readings added by hand keep an editable temperature; for other readings the
			// temperature is locked while date, time and comment stay editable.
			if (temperatureMeasurements.isAddedManually()){
				etTemperature.setEnabled(true);
			} else {
				etTemperature.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id: the date and time fields open pickers, the
		// temperature field opens the number dialog, Update saves, and the medication link opens
		// the medication list.
		if (v.getId() == etMeasurementDate.getId()) {

            // changeLocale(true) is paired with changeLocale(false) in onDateSet and onDateCancel,
            // which the date picker calls back.
            commonDataHelper.changeLocale(true);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());

			Date measurementDate;
			try {
				// The date in the field seeds the picker; Calendar.MONTH is zero-based, so the
				// picker receives the month in that form.
				measurementDate = simpleDateFormat.parse(etMeasurementDate.getText().toString());

				measurementDateCalendar = Calendar.getInstance();
				measurementDateCalendar.setTime(measurementDate);

				int year = measurementDateCalendar.get(Calendar.YEAR);
				int month = measurementDateCalendar.get(Calendar.MONTH);
				int day = measurementDateCalendar.get(Calendar.DAY_OF_MONTH);


				Bundle bundle = new Bundle();
				bundle.putInt("Year",year);
				bundle.putInt("Month",month);
				bundle.putInt("Day",day);

				DialogFragment datePickerFragment = new DatePickerFragment();
				datePickerFragment.setArguments(bundle);
				datePickerFragment.show(getFragmentManager(), "datePicker");

			} catch (ParseException e) {
				// If the date text cannot be parsed, no picker is shown and only the stack trace
				// is printed.
				e.printStackTrace();
			}

		} else if (v.getId() == etMeasurementTime.getId()) {

            Bundle bundle = new Bundle();

			// The time text is split at the first colon and first space, for example "02:30 PM"
			// gives hour "02", minute "30" and the PM text; a 24-hour "14:30 " gives an empty
			// meridian.
			String getTime = etMeasurementTime.getText().toString();
			int posOfColon = getTime.indexOf(":");
			int posOfSpace = getTime.indexOf(" ");

			mHr = getTime.substring(0, posOfColon);
			mMin = getTime.substring(posOfColon+1, posOfSpace);
			mMeridian = getTime.substring(posOfSpace+1);

			// A PM time other than 12 PM passes a difference of 12, so the picker gets the hour on
			// the 12-hour dial plus the offset.
			if(mHr.equals("12") && mMeridian.equals(meridianFormat[1]))
				mHourDifference = 0;
			else if (mMeridian.equals(meridianFormat[1]))
				mHourDifference = 12;
			else if(mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
				// For 12 AM the hour becomes "0", so "12:15 AM" reaches the picker as hour 0 with
				// no offset, which is midnight.
				mHourDifference = 0;
				mHr = "" + (Integer.parseInt(mHr) -12);
			}else
				mHourDifference = 0;

			bundle.putString("Hour",mHr);
			bundle.putString("Minute",mMin);
			bundle.putInt("HourDifference",mHourDifference);

            // Tells the time picker whether the date in the field is the current date, as decided
            // by isMaxTimeLimitSet.
            bundle.putBoolean("isMaxTimeLimitSet",isMaxTimeLimitSet());

			android.app.DialogFragment timePickerFragment = new TimePickerFragment();
			timePickerFragment.setArguments(bundle);
			timePickerFragment.show(getFragmentManager(), "timePicker");

		} else if (v.getId() == etTemperature.getId()) {
            showTemperatureDialog();
		} else if (v.getId() == btnUpdate.getId()) {
			if (validation()) {
				// True selects the insert or update branch of the task; the task runs on the
				// thread pool while the progress dialog blocks the screen.
				new UserOperationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				Constants.IS_NEW_TASK = true;
			}
		} else if(v.getId() == tvMedicationLink.getId()){

			// The medication list opens only when at least one medication record exists; otherwise
			// an alert is shown.
			int count = temperatureDataHelper.countMedicationRecords();

			if (count > 0) {
                Constants.IS_NEW_TASK = true;
				Configuration config = getBaseContext().getResources().getConfiguration();
				// Edit mode passes the current medication objects, while add mode passes only the
				// joined name text; the two request codes let onActivityResult tell the results
				// apart.
				if (this.isUpdateRecord) {
					Intent intent = new Intent(this,com.cydezo.healthcoach.medication.MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", true);
					intent.putExtra("MEDICATION_DATA", medicationData);
					intent.putExtra("orientation", config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_UPDATE_RECORD);
				} else {
					Intent intent = new Intent(this,com.cydezo.healthcoach.medication.MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", false);
					intent.putExtra("MedicationName", etMedicationName.getText().toString());
					intent.putExtra("orientation",config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_ADD_RECORD);
				}
			} else {
				showError(getResources().getString(R.string.Medicaton_alrt_msg));
			}
		}
	}

	// CHECKING VALIDATION OF FIELDS
	private boolean validation() {
		int dateLength = etMeasurementDate.getText().length();
		int timeLength = etMeasurementTime.getText().length();
		int tempLength = etTemperature.getText().length();
		String message = "";
		boolean valid = true;

		if (dateLength == 0) {
			valid = false;
			message += getString(R.string.Datalist_lblDate) + "\n";
		}

		if (timeLength == 0) {
			valid = false;
			message += getString(R.string.Scale_DataEdit_Time) + "\n";
		}

		if (tempLength == 0) {
			valid = false;
			message += getString(R.string.Btn_Scale) + "\n";
		}

		if (!valid) {
			message = getString(R.string.Validations_RequireFieldMessage)+ "\n" + message;
			showError(message);
		}
		return valid;
	}

	/**
	 * Shows msg in an alert with a single OK button that only dismisses it.
	 */
	private void showError(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// DELETE MEASUREMENT RECORD FROM DATABASE.
	private void deleteRecord() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.DeleteMeasurement_btnDeleteMessage);
		builder.setMessage(R.string.DeleteMeasurement_lblConfirmationMessage).setCancelable(false)
			.setPositiveButton(R.string.btn_Yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new UserOperationTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, false);
					Constants.isTemperatureGraphNeedToUpdate = true;
                    Constants.UPDATE_TEMPERATURE_GUAGE = true;
                    Constants.isTemperatureRecordAddedOrUpdated = true;
				}
			}).setNegativeButton(R.string.btn_No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Splits the field text at "." or "," into whole and tenth parts, for example "37,5" gives 37
	 * and 5, and opens the picker with the unit's range: 34 to 43 for Celsius, 93 to 109 for
	 * Fahrenheit.
	 */
	private void showTemperatureDialog() {

		if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
			String getTemperature = etTemperature.getText().toString();

			if (getTemperature.length() != 0) {
				int numberValue;
				int decimalValue;
				if (getTemperature.contains(".")) {
					int indexOfNumber = getTemperature.indexOf(".");
					numberValue = Integer.parseInt(getTemperature.substring(0,indexOfNumber));
					decimalValue = Integer.parseInt(getTemperature.substring(indexOfNumber+1));
				} else if (getTemperature.contains(",")) {
					int indexOfNumber = getTemperature.indexOf(",");
					numberValue = Integer.parseInt(getTemperature.substring(0,indexOfNumber));
					decimalValue = Integer.parseInt(getTemperature.substring(indexOfNumber+1));
				} else {
					numberValue = Integer.parseInt(getTemperature);
					decimalValue = 0;
				}
				// A whole value outside the range is clamped by NumberPicker.setValue because
				// wrapping is off, and so is a fraction with more than one digit, for example
				// "37.25" starts the tenth wheel at 9.
				showDialog(34,43,0,9,numberValue,decimalValue, etTemperature);
			} else {
				// An empty field passes 0 and 0; setValue clamps 0 up to the minimum, so the
				// dialog starts at 34.0 for Celsius or 93.0 for Fahrenheit.
				showDialog(34, 43, 0, 9, 0, 0, etTemperature);
			}
		} else {
			String getTemperature = etTemperature.getText().toString();

			if (getTemperature.length() != 0) {
				int numberValue;
				int decimalValue;
				if (getTemperature.contains(".")) {
					int indexOfNumber = getTemperature.indexOf(".");
					numberValue = Integer.parseInt(getTemperature.substring(0,indexOfNumber));
					decimalValue = Integer.parseInt(getTemperature.substring(indexOfNumber+1));
				} else if (getTemperature.contains(",")) {
					int indexOfNumber = getTemperature.indexOf(",");
					numberValue = Integer.parseInt(getTemperature.substring(0,indexOfNumber));
					decimalValue = Integer.parseInt(getTemperature.substring(indexOfNumber+1));
				} else {
					numberValue = Integer.parseInt(getTemperature);
					decimalValue = 0;
				}
				showDialog(93,109,0,9,numberValue,decimalValue, etTemperature);
			} else {
				showDialog(93, 109, 0, 9, 0, 0, etTemperature);
			}
		}
	}

	// TEMPERATURE DIALOG
    public void showDialog(int numberRangeMin, int numberRangeMax,
                           int decimalRangeMin, int decimalRangeMax, int defaultNumberValue,
                           int defaultDecimalValue, final EditText ed) {
        // Builds the dialog from two wheels, one for the whole number and one for the tenth digit,
        // then combines them into userTemperature on Set.
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.double_number_picker_dialog);
        Button btnSave = (Button) dialog.findViewById(R.id.buttonSet);
        Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);

        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        final NumberPicker decimalPicker = (NumberPicker) dialog.findViewById(R.id.decimal_picker);

        numberPicker.setMaxValue(numberRangeMax);
        numberPicker.setMinValue(numberRangeMin);
        // Wrapping is turned off before setValue so an out-of-range default is clamped to the
        // nearest end and the wheels stop at their limits.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(defaultNumberValue);

        decimalPicker.setMaxValue(decimalRangeMax);
        decimalPicker.setMinValue(decimalRangeMin);
		decimalPicker.setWrapSelectorWheel(false);
        decimalPicker.setValue(defaultDecimalValue);

		// CELCIUS VALIDATION
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal,int newVal) {
                // In Celsius, moving the whole wheel to 34 or 43 resets the tenth to 0. In
                // Fahrenheit, reaching 109 narrows the tenth wheel to 0 to 4, so 109.4 is the top,
                // and any lower value restores 0 to 9.
                if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
					if (newVal == 34)
						decimalPicker.setValue(0);
					else if (newVal == 43) {
						decimalPicker.setValue(0);
					}
                } else {
					if (numberPicker.getValue() > 93)
						decimalPicker.setMinValue(0);
                    if (numberPicker.getValue() == 109) {
						decimalPicker.setMaxValue(4);
						decimalPicker.setMinValue(0);
                    } else if (numberPicker.getValue() < 109) {
						decimalPicker.setMaxValue(9);
						decimalPicker.setMinValue(0);
					}
                }
            }
        });

		// In Celsius a tenth change while the whole wheel is at 43 snaps back to 0, so 43.0 is the
		// highest value; in Fahrenheit the tenth range is kept at 0 to 4 at 109 and 0 to 9 at 93.
		decimalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal,int newVal) {
                if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
					if (numberPicker.getValue() == 34) {
						decimalPicker.setMinValue(0);
					} else if (numberPicker.getValue() == 43) {
						decimalPicker.setValue(0);
					}
                } else {
					if (numberPicker.getValue() == 109)
						decimalPicker.setMaxValue(4);
					if (numberPicker.getValue() == 93) {
						decimalPicker.setMinValue(0);
                        decimalPicker.setMaxValue(9);
                    }
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parts are joined with a literal point, for example 37 and 5 give "37.5", and
                // Float.parseFloat reads that regardless of locale; the field then shows the value
                // through getCulturedNo.
                String value = String.valueOf(numberPicker.getValue()) + "."
						+ String.valueOf(decimalPicker.getValue());
				userTemperature = Float.parseFloat(value);
                etTemperature.setText(GewichtCalculations.getCulturedNo(TemperatureUpdateData.this, userTemperature));
				Log.d(TAG, "Temperature : " + userTemperature);
				dialog.dismiss();
			}
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
		dialog.show();
    }

    /**
     * Required by NumberPicker.OnValueChangeListener; the dialog wheels use their own anonymous
     * listeners.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }

    // UPDATE TEMPERATURE MEASUREMENT RECORD IN DATABASE.
	private int updateRecord() throws ParseException {

		ArrayList<TemperatureMeasurements> temperatureData = null;
		int updatedId = 0;

		// The stored row is reread to keep its Source and to get its previous measurement date for
		// recomputing averages.
		temperatureData = temperatureDataHelper.getSelectedMeasurement(temperatureMeasurementId);
		String lastUpdatedDate = "";
		if (temperatureData.size() > 0 && temperatureData != null) {
			TemperatureMeasurements temperatureMeasurements = temperatureData.get(0);
			ContentValues values = new ContentValues();
			String source = temperatureMeasurements.getSource();
			String previousMeasurementDate = temperatureMeasurements.getMeasurementDate();

			// Date Format.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			Date dateNew = new Date();
			String getcurrenttime = dateFormat.format(dateNew);
			// GlobalTime is the current moment in UTC with milliseconds.
			SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			gmtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			String gmtTime = gmtDateFormat.format(new Date());

			// Temperature selected by the user.
			String getTemperature = String.valueOf(this.userTemperature);
			// Decimal format conversion.
			DecimalFormatSymbols mSymbols = new DecimalFormatSymbols(Locale.getDefault());
			mSymbols.setDecimalSeparator(separator.charAt(0));
			// This formatter uses the app separator so it can parse the stored values, which had
			// their point swapped in getData.
			decimalFormat = new DecimalFormat("0.0", mSymbols);
			decimalFormat.setGroupingSize(0);

			// Get the current seconds
			dateFormat = new SimpleDateFormat("ss", Locale.getDefault());
			String sec = dateFormat.format(new Date());

			String hr = null, mMin = null, mMeridian = "";

			// Date Conversion
			if (Constants.TIME_FORMAT.equals("24-hours")) {
				dateFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
				Date date;
				date = dateFormat.parse(etMeasurementTime.getText().toString());
				dateFormat = new SimpleDateFormat("HH",Locale.getDefault());
				hr = dateFormat.format(date);
				dateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				mMin = dateFormat.format(date);
			} else {
				// 12 hours format
				dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);

				Date date;
				date = dateFormat.parse(etMeasurementTime.getText().toString());

				// Get the hours
				dateFormat = new SimpleDateFormat("hh",Locale.getDefault());
				hr = dateFormat.format(date);
				// Get the minutes
				dateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				mMin = dateFormat.format(date);

				// Get the Meridian
				dateFormat = new SimpleDateFormat("a",Locale.getDefault());
				mMeridian = dateFormat.format(date);
			}

			// Rebuilds the full date and time text, for example the date plus " 02:30:47 PM"; in
			// 24-hour mode the meridian is empty and the trailing space is ignored, because parse
			// reads only what the pattern needs.
			String formattedDate = etMeasurementDate.getText().toString() + " " + hr + ":" + mMin + ":" + sec + " "+ mMeridian;

			if (Constants.TIME_FORMAT.equals("24-hours"))
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT
						+ " HH:mm:ss", Locale.getDefault());
			else
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT
						+ " hh:mm:ss a", Locale.getDefault());
			Date date3 = null;
			try {
				date3 = dateFormat.parse(formattedDate);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
				dateFormat.format(date3);
			} catch (ParseException e) {
				Log.e(TAG,"updateRecords()", e);
                log.error("updateRecords() - ", e);
			}

			// The check compares text, so the temperature counts as unchanged only when the field
			// reads exactly like the stored text. A changed value is converted into the other
			// unit, and an unchanged one reuses both stored values as they are.
			double celsius = 0.0, fahrenheit = 0.0;
			if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
				if (!temperatureCelcius.equals(etTemperature.getText().toString())) {
                    celsius = Double.parseDouble(getTemperature.split(" ")[0]);
                    fahrenheit = Utilities.getFahrenheitFromCelsius(celsius);
                } else {
					celsius = decimalFormat.parse(temperatureCelcius).doubleValue();
					fahrenheit = decimalFormat.parse(temperatureFahrenheit).doubleValue();
				}
			} else {
				if (!temperatureFahrenheit.equals(etTemperature.getText().toString())) {
					fahrenheit = Double.parseDouble(getTemperature.split(" ")[0]);
					celsius = Utilities.getCelsiusFromFahrenheit(fahrenheit);
				} else {
					fahrenheit = decimalFormat.parse(temperatureFahrenheit).doubleValue();
					celsius = decimalFormat.parse(temperatureCelcius).doubleValue();
				}
			}

			// UpdatedSource keeps the part of the original source from "TEM" onward behind the
			// current app and device prefix, while Source itself is written back unchanged.
			String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("TEM"),source.length());
			values.put("MeasurementDate",Utilities.stringFromDate(Constants.DATE_FORMAT_YYYYMMDD_HHMMSS, date3));
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String lastUpdateMeasurementTime = dateFormat.format(date3);
			values.put("UserId",Constants.USER_ID);
			values.put("MeasurementTime",lastUpdateMeasurementTime);
			values.put("Celsius", celsius);
			values.put("Fahrenheit",fahrenheit);
			values.put("IsAddedManually", true);
			values.put("DeviceId", 0);
			values.put("GlobalTime", gmtTime);
			values.put("Comment",etComment.getText().toString());
			values.put("IncludeInGraph",true);
			values.put("Source", source);
			// mInsertUpdateCounter is assigned only after this method returns, so here it still
			// holds the result of any earlier save on this screen, or 0.
			values.put("DeviceClientRelationshipId",mInsertUpdateCounter);
			values.put("MeasurementType", 1);
			values.put("IsUpdatedManually",true);
			values.put("UpdatedSource",updatedSource);

			// Updating values to local database.
			updatedId = temperatureDataHelper.updateTemperatureMeasurement(values,temperatureMeasurementId);
			// Keeping the previous date lets reCalculateAverages cover both the old day and the
			// new day when the user moves a reading to another date.
			lastUpdatedDate = previousMeasurementDate;
		}

		String measurementDate = etMeasurementDate.getText().toString();
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date processDate = dateFormat.parse(measurementDate);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		String formattedCurrentDate = dateFormat.format(processDate);

		// The new date is reformatted to yyyy-MM-dd to match the stored form before averages are
		// recomputed from the previous date to the new one.
		temperatureDataHelper.reCalculateAverages(Constants.USER_ID,lastUpdatedDate,formattedCurrentDate);

		return updatedId;
	}

	// INSERT TEMPERATURE MEASUREMENT RECORD IN DATABASE.
    private int insertRecord() throws ParseException {
        int insertId = 0;

        try {
            ContentValues values = new ContentValues();
			String hour = null, minute = null, meridian = "";

			// GETTING CURRENT SECONDS
			dateFormat = new SimpleDateFormat("ss", Locale.getDefault());
			// Current clock seconds are added to the entered hour and minute, as in updateRecord.
			String sec = dateFormat.format(new Date());

			// DATE CONVERSION
			if (Constants.TIME_FORMAT.equals("24-hours")) {
				dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());
				// 24 hours format
				dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
				hour = dateFormat.format(date);
				dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
				minute = dateFormat.format(date);
				meridian = "";
			} else {
				// 12 hours format
				dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				symbols.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbols);
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());
				// Get the hours
				dateFormat = new SimpleDateFormat("hh",Locale.getDefault());
				hour = dateFormat.format(date);
				// Get the minutes
				dateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				minute = dateFormat.format(date);
				// Get the Meridian
				dateFormat = new SimpleDateFormat("a",Locale.getDefault());
				meridian = dateFormat.format(date);
			}

			String formattedDate = etMeasurementDate.getText().toString() + " " + hour + ":" + minute + ":" + sec + " " + meridian;
			if (Constants.TIME_FORMAT.equals("24-hours"))
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT+ " HH:mm:ss", Locale.getDefault());
			else
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT+ " hh:mm:ss a", Locale.getDefault());

			Date date2 = dateFormat.parse(formattedDate);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			dateFormat.format(date2);

			// GETTING TEMPERATURE VALUE TO SAVE TO DATABASE
			String getTemperature = etTemperature.getText().toString();

			// CURRENT DATE
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			Date currentDate = new Date();
			// CreatedDate is local device time, while GlobalTime below is the same kind of
			// timestamp in UTC.
			String deviceTime = dateFormat.format(currentDate);
			SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			gmtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// DECIMAL FORMAT CONVERSION
			DecimalFormatSymbols mSymbols = new DecimalFormatSymbols(Locale.getDefault());
			mSymbols.setDecimalSeparator(separator.charAt(0));
			decimalFormat = new DecimalFormat("0.0", mSymbols);
			decimalFormat.setGroupingSize(0);

			// GETTING MAX RECORD VALUE TO GENERATE SOURCE
			insertId = temperatureDataHelper.getMeasurementMaxValue();
			String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "TEM" + Utilities.getRecordNumber(insertId);

			double celsius = 0.0, fahrenheit = 0.0;

			// The entered unit is parsed and the other unit is derived through the Utilities
			// conversion, so both columns are always written.
			if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
				celsius = decimalFormat.parse(getTemperature).doubleValue();
				fahrenheit = Utilities.getFahrenheitFromCelsius(celsius);
			} else {
				decimalFormat.setMaximumFractionDigits(1);
				fahrenheit = decimalFormat.parse(getTemperature).doubleValue();
				celsius = Utilities.getCelsiusFromFahrenheit(fahrenheit);
			}

			values.put("MeasurementDate",	Utilities.stringFromDate(	Constants.DATE_FORMAT_YYYYMMDD_HHMMSS, date2));
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			String measurementTime = dateFormat.format(date2);
			// Global time
			String globalTime = gmtDateFormat.format(new Date());
			values.put("UserId",Constants.USER_ID);
			values.put("MeasurementTime",measurementTime);
			values.put("Celsius", celsius);
			values.put("Fahrenheit",fahrenheit);
			values.put("IsAddedManually", true);
			values.put("IsUpdatedManually",false);
			values.put("DeviceId", 0);
			values.put("CreatedDate",deviceTime);
			values.put("GlobalTime", globalTime);
			// New rows start as not deleted, flagged as new and not updated manually; updateRecord
			// later sets IsUpdatedManually to true.
			values.put("IsDeleted", false);
			values.put("IsNewRecord", true);
			values.put("Comment",etComment.getText().toString());
			values.put("IncludeInGraph",true);
			values.put("Source", source);
			values.put("DeviceClientRelationshipId",mInsertUpdateCounter);
			values.put("MeasurementType", 1);

			insertId = temperatureDataHelper.insertTempratureMeasurement(values);
			// Kept in a field so onPostExecute can return it as "insertId".
			this.insertedId = insertId;

		} catch (Exception e) {
            Log.e(TAG,"insertRecords()", e);
            log.error("insertRecords() - ", e);
		}

		// Averages are recomputed for the single day of the new reading; this parse is outside the
		// try, so a ParseException here reaches the task, which logs it.
		String lastUpdatedDate = etMeasurementDate.getText().toString();
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = dateFormat.parse(lastUpdatedDate);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String formattedCurrentDate = dateFormat.format(date);

		temperatureDataHelper.reCalculateAverages(Constants.USER_ID,formattedCurrentDate, formattedCurrentDate);
		return insertId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks the VM for a garbage collection after teardown; the VM may ignore the request.
		System.gc();
	}

	// SETTING DEFAULT VALUES FOR ADD MODE
	@SuppressWarnings("deprecation")
	private void setDefaultData() throws ParseException {
		// setting default time and Calendar Date
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		etMeasurementDate.setText(dateFormat.format(date));

		// The 24-hour pattern ends in a space so the time text has the same colon-and-space layout
		// that the splitting code expects.
		if (Constants.TIME_FORMAT.equals("24-hours"))
			dateFormat = new SimpleDateFormat("HH:mm ",Locale.getDefault());
		else
			dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());

		DateFormatSymbols symbols = new DateFormatSymbols(Locale
				.getDefault());
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		symbols.setAmPmStrings(meridianFormat);
		dateFormat.setDateFormatSymbols(symbols);
		etMeasurementTime.setText(dateFormat.format(date));

		// Setting Default Value to Temperature
        Log.d("Constants",""+Constants.TEMPERATURE_FORMAT);
        if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
			userTemperature = 38.2f;
			etTemperature.setText(GewichtCalculations.getCulturedNo(this,38.2f));
			tvTemperature.setText(getResources().getString(R.string.tempreture_overview_update_Celcius));
		} else {
			userTemperature = 100f;
			etTemperature.setText(GewichtCalculations.getCulturedNo(this,100f));
            tvTemperature.setText(getResources().getString(R.string.tempreture_overview_update));
        }

	}

    /**
     * The separator and AM/PM strings are reloaded on every resume, so a language change while the
     * screen was paused is picked up; the helpers are recreated only if missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        separator = getResources().getString(R.string.separator);
        meridianFormat = getResources().getStringArray(R.array.time_ampm);
		if(temperatureDataHelper == null){
			temperatureDataHelper = new TemperatureDataHelper(this.getApplicationContext());
		}
		if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(this.getApplicationContext());
        }
    }

	/**
	 * Writes one link row per entry in medicationData, all sharing the same created and global
	 * timestamps. Each Source number is the medication ref maximum plus the entry's index, for
	 * example 10, 11 and 12 for three medications. Each new row id is passed to
	 * manageMedicationRefHistory.
	 */
	private void insertMedicationRef() {

		// Getting max value from Medication Ref Table.
		int medRef= temperatureDataHelper.getMedicationRefMaxValue();

		int dateRevisionHistoryID = 0;
		// Getting Current Date
		Date deviceTime = new Date();
		dateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
		String createdDate = dateFormat.format(deviceTime);

		SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String globalTime = gmtDateFormat.format(deviceTime);

		for(int i=0; i < medicationData.size(); i++){
			Medication med = medicationData.get(i);
			ContentValues values =new ContentValues();
			values.put("MedicationId", med.getMedicationId());

			// In add mode, mInsertUpdateCounter holds the id just returned by insertRecord,
			// because the task sets it before calling this method.
			if(isUpdateRecord)
				values.put("TemperatureMeasurementID",temperatureMeasurementId);
			else
				values.put("TemperatureMeasurementID",mInsertUpdateCounter);

			String source = Constants.APP_TYPE_AND_VERSION	+ Constants.APP_DEVICE_ID + "MMR"+ Utilities.getRecordNumber(medRef+i);

			values.put("UserId", Constants.USER_ID);
			values.put("Dose",med.getDoseValue());
			values.put("DoseUnit",med.getDoseUnit());
			values.put("HowOftenTaken",med.getHowOftenTaken());
			values.put("CreatedDate", createdDate);
			values.put("GlobalTime", globalTime);
			values.put("Revision", 0);
			values.put("Source", source);
			dateRevisionHistoryID = temperatureDataHelper.insertMedicationRefRecord(values);
			temperatureDataHelper.manageMedicationRefHistory(dateRevisionHistoryID);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// In add mode the chosen medications are only kept in memory and shown; they are written
		// after the reading itself is saved.
		if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {

			Bundle bundle = data.getExtras();
			medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA");

			// An empty result clears the field, and medicationData stays the empty list.
			if(medicationData.size() > 0){
				medicationData = temperatureDataHelper.setMedicationData(medicationData);
				String details="";
				for (Medication medicationName : medicationData) {
					details += medicationName.getMedicationName()+";";
				}

				if(!details.equals("")){
					details = details.substring(0, details.length()-1);
				}

				etMedicationName.setText(details);
			}else{
				etMedicationName.setText("");
			}
		}
		else if(requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK){
			Bundle bundle = data.getExtras();
			medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA");

			if(medicationData.size() > 0){
				medicationData = temperatureDataHelper.setMedicationData(medicationData);
				String details="";
				for (Medication medicationName : medicationData) {
					details += medicationName.getMedicationName()+";";
				}

				if(!details.equals("")){
					details = details.substring(0, details.length()-1);
				}

				etMedicationName.setText(details);
			}else{
				etMedicationName.setText("");
			}

			// The delete runs even when the returned list is empty, so an empty selection removes
			// every link for this reading.
			temperatureDataHelper.deleteMedicationRef(temperatureMeasurementId);
			insertMedicationRef();
		}
	}

    @Override
    public void onBackPressed() {
        // IS_NEW_TASK is set on back press and again in finish, so every exit through finish sets
        // it.
        Constants.IS_NEW_TASK = true;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        setCurrentTime(hour, minute);
    }

	/**
	 * Writes the picked day into the calendar made when the date field was clicked, shows it,
	 * restores the locale, pulls the time back if the result lies ahead, and moves focus to the
	 * time field.
	 */
	@Override
	public void onDateSet(int year, int month, int day) {

        measurementDateCalendar.set(Calendar.YEAR, year);
        measurementDateCalendar.set(Calendar.MONTH, month);
        measurementDateCalendar.set(Calendar.DAY_OF_MONTH, day);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());

		etMeasurementDate.setText(simpleDateFormat.format(measurementDateCalendar.getTime()));

        commonDataHelper.changeLocale(false);
        checkCurrentDate();
        etMeasurementTime.requestFocus();
	}

    @Override
    public void onDateCancel() {
        commonDataHelper.changeLocale(false);
    }

    /**
     * Combines the date field and the time field into one moment, for example "02:30 PM" becomes
     * hour 2 + 12 = 14 and "12:10 AM" becomes hour 0. When Utilities.compareTime returns a
     * positive value for that moment, the time field is reset to the current hour and minute.
     */
    private void checkCurrentDate() {

        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());

        String getTime = etMeasurementTime.getText().toString();
        int posOfColon = getTime.indexOf(":");
        int posOfSpace = getTime.indexOf(" ");
        mHr = getTime.substring(0, posOfColon);
        mMin = getTime.substring(posOfColon+1, posOfSpace);
        mMeridian = getTime.substring(posOfSpace+1);

        if(mHr.equals("12") && mMeridian.equals(meridianFormat[1]))
            mHourDifference = 0;
        else if (mMeridian.equals(meridianFormat[1]))
            mHourDifference = 12;
        else if(mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
            mHourDifference = 0;
            mHr = "" + (Integer.parseInt(mHr) -12);
        }else
            mHourDifference = 0;

        Calendar dateCalendar = Calendar.getInstance();

        try {
            // If the date text cannot be parsed, the calendar keeps today's date and only the time
            // parts are applied.
            dateCalendar.setTime(dateFormat.parse(etMeasurementDate.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (Constants.TIME_FORMAT.equals("24-hours"))
            dateCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(mHr));
        else
            dateCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(mHr) + mHourDifference);

        dateCalendar.set(Calendar.MINUTE,Integer.parseInt(mMin));
        dateCalendar.set(Calendar.SECOND,0);
        dateCalendar.set(Calendar.MILLISECOND,0);

        int result = Utilities.compareTime(dateCalendar.getTime());

        if (result > 0) {
            Calendar currentCalendar = Calendar.getInstance();
            setCurrentTime(currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Writes hour and minute from a 0 to 23 hour into the time field with zero padding, for
     * example 7 and 5 give "07:05 " in 24-hour mode. In 12-hour mode 0 becomes 12 AM, 12 stays 12
     * PM and 13 to 23 drop by 12 with PM, so 15:04 gives "03:04" and the PM text.
     */
    private void setCurrentTime(int hour, int minute) {

        mHr = ""+hour;
        mMin = ""+minute;

        if(mHr.length() != 2)
            mHr = "0"+mHr;

        if(mMin.length() != 2)
            mMin = "0"+mMin;

        if (Constants.TIME_FORMAT.equals("24-hours"))
            etMeasurementTime.setText("" + mHr + ":" + mMin +" ");
        else {
            mMeridian = "";
            if (hour > 12) {
                hour = hour - 12;
                mMeridian = meridianFormat[1];
            } else if (hour == 0) {
                hour = hour + 12;
                mMeridian = meridianFormat[0];
            } else if (hour == 12)
                mMeridian = meridianFormat[1];
            else
                mMeridian = meridianFormat[0];

            mHr = ""+hour;
            mMin = ""+minute;

            if(mHr.length() != 2)
                mHr = "0"+mHr;

            if(mMin.length() != 2)
                mMin = "0"+mMin;

            etMeasurementTime.setText("" + mHr + ":" + mMin + " "+ mMeridian);
        }
    }

    /**
     * Returns true only when Utilities.compareDate returns 0 for the date in the field; an
     * unparsable date gives false.
     */
    private boolean isMaxTimeLimitSet() {

        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());

        try {
            int dateCompare = Utilities.compareDate(dateFormat.parse(etMeasurementDate.getText().toString()));
            if (dateCompare == 0)
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the database work off the main thread. A true argument saves by insert or update,
     * depending on isUpdateRecord, and false deletes. The same flag is returned to onPostExecute
     * to choose the result.
     */
    private class UserOperationTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // One progress dialog is created lazily and reused across runs; it cannot be
            // cancelled, so the user waits for the task.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(TemperatureUpdateData.this);

            progressDialog.setMessage(getString(R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {

            boolean active = args[0];
            if (active) {
                if (!isUpdateRecord) {
                    try {

                        // The inserted id goes into mInsertUpdateCounter before
                        // insertMedicationRef runs, which links new medication rows to it.
                        mInsertUpdateCounter = insertRecord();

                        // INSERT MEASUREMENT RECORD SUCCESSFULLY.
                        if (mInsertUpdateCounter > 0)
                            temperatureMeasurements = temperatureDataHelper.getCurrentTemperatureMeasurementByMeasurementId(mInsertUpdateCounter);

                        // These static flags are set whether or not the insert returned a positive
                        // id.
                        Constants.isTemperatureGraphNeedToUpdate = true;
                        Constants.UPDATE_TEMPERATURE_GUAGE = true;
                        Constants.isTemperatureRecordAddedOrUpdated = true;

                        // Medication links are written only when the medication field shows at
                        // least one name; that text is set together with medicationData in
                        // onActivityResult.
                        if (etMedicationName.getText().toString().length() > 0)
                            insertMedicationRef();

                    } catch (ParseException e) {
                        Log.e(TAG, "UserOperationTask : Insert Record", e);
                        log.error("UserOperationTask : Insert Record", e);
                    }
                } else if (isUpdateRecord) {
                    try {
                        // UPDATE MEASUREMENT RECORD SUCCESSFULLY.
                        mInsertUpdateCounter = updateRecord();
                        if (mInsertUpdateCounter > 0)
                            temperatureMeasurements = temperatureDataHelper.getCurrentTemperatureMeasurementByMeasurementId(temperatureMeasurementId);

                        Constants.isTemperatureGraphNeedToUpdate = true;
                        Constants.UPDATE_TEMPERATURE_GUAGE = true;
                        Constants.isTemperatureRecordAddedOrUpdated = true;
                    } catch (ParseException e) {
                        Log.e(TAG, "UserOperationTask : Update Record",e);
                        log.error("UserOperationTask : Update Record",e);
                    }
                }
            } else {
                // DELETE MEASUREMENT RECORD SUCCESSFULLY.
                try {
                    // DELETING RECORD FROM TEMPERATURE MEASUREMENT
                    temperatureDataHelper.deleteTemperatureMeasurement(temperatureMeasurementId);

                    // DELETING MEDICATION RECORDS
                    temperatureDataHelper.deleteMedicationRef(temperatureMeasurementId);

                    String measurementDate = etMeasurementDate.getText().toString();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                    Date processDate = dateFormat.parse(measurementDate);
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String formattedCurrentDate = dateFormat.format(processDate);

                    temperatureDataHelper.reCalculateAverages(Constants.USER_ID, formattedCurrentDate, formattedCurrentDate);
                } catch (Exception e) {
                    Log.e(TAG, "UserOperationTask : Delete Record "+e);
                    log.error(TAG, "UserOperationTask : Delete Record",e);
                }
            }
            // Returns the input flag, not a success value, so onPostExecute tells save from delete
            // by it.
            return active;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A save returns a result and closes only when the insert or update result is above 0;
            // otherwise the screen stays open. Both insert and update report the operation as
            // "Update".
            if (result) {
                if (mInsertUpdateCounter > 0) {
                    // This Intent Bundle values to Overview Data list
                    Intent data = new Intent();
                    data.putExtra("operation", "Update");
                    data.putExtra("date", etMeasurementDate.getText().toString());
                    data.putExtra("time", etMeasurementTime.getText().toString());
                    data.putExtra("temperature", etTemperature.getText().toString());
                    data.putExtra("id", temperatureMeasurementId);
                    data.putExtra("insertId", insertedId);
                    data.putExtra("CurrentMeasurement", temperatureMeasurements);
                    data.putExtra("dataListPosition", getIntent().getIntExtra("dataListPosition", 0));
                    data.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
                    // -1 is the value of Activity.RESULT_OK.
                    setResult(-1, data);
                    finish();
                }
            } else {
                // A delete always returns the "Delete" result and closes, whether or not the
                // background step logged an error.
                Intent data = new Intent();
                data.putExtra("operation", "Delete");
                data.putExtra("date", etMeasurementDate.getText().toString());
                data.putExtra("time", etMeasurementTime.getText().toString());
                data.putExtra("temperature", etTemperature.getText().toString());
                data.putExtra("id", temperatureMeasurementId);
                data.putExtra("insertId", insertedId);
                data.putExtra("dataListPosition", getIntent().getIntExtra("dataListPosition", 0));
                data.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
                setResult(-1, data);
                finish();
            }
        }
    }

}
