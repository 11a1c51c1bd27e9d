/*
 * Lets the user add a manual weight measurement, or edit or delete an existing one, depending on
 * the launching intent's "isUpdatedRecord" and "id" extras. onCreate either loads the stored row
 * through getData or fills the fields with now and the user's last weight through setDefaultData.
 * Weight and body-composition fields are changed only through a two-wheel picker dialog, whose OK
 * button also refreshes the BMR and AMR fields. The Update button runs validation, then
 * UserOperationTask calls insertRecord or updateRecord off the UI thread; the delete path removes
 * the row instead. Each path recalculates averages, links medications where needed and returns the
 * outcome to the caller in a result intent, raising several static flags in Constants along the
 * way.
 */
package com.cydezo.healthcoach.overview;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.google.gson.Gson;
import com.cydezo.healthcoach.medication.MedicationInfoList;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.Utilities;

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

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the listener interfaces of the date and time picker fragments, whose results arrive
 * in onDateSet, onDateCancel and onTimeSet, and handles every field click in onClick.
 */
public class WeightUpdateData extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, OnTimeSetListener,OnDateSetListener,OnDateCancelListener {

	private final Logger log = LoggerFactory.getLogger(WeightUpdateData.class);
	private Button btnUpdate = null;
	private EditText etMeasurementDate = null;
	private EditText etMeasurementTime = null;
	private EditText etWeight = null;
	private EditText etBodyfat = null;
	private EditText etWater =null;
	private EditText etMuscle = null;
	private EditText etBonemass = null;
	private EditText etBmr = null;
	private EditText etAmr = null;
	private EditText etComment = null;
	private EditText etMedicationName =null;
	private TextView tvWeight =null;
	private TextView tvBonemass = null;
	/**
	 * BMI computed by getBMI during insert or update and sent back to the caller as the "bmi"
	 * extra.
	 */
	private double scaleBMI = 0;
	/**
	 * Row id of the measurement being edited or deleted, read from the "id" extra; Bundle.getInt
	 * yields 0 when the extra is absent, as for a new record.
	 */
	private int scaleMeasurementId = 0;
	private ScrollView scrollView;
	private TextView tvMeasurementDate = null;
	private TextView tvMeasurementTime = null;
	/**
	 * insertRecord and updateRecord replace this with a parser that uses the resource separator
	 * and no grouping before any value is parsed.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * True when the screen edits an existing row; it chooses getData over setDefaultData, update
	 * over insert, and how the medication link and picker defaults behave.
	 */
	private boolean isUpdateRecord = false;
	/**
	 * Decimal separator from resources, either compared with "," or used as the parser's decimal
	 * character through charAt(0), so it must not be empty.
	 */
	private String separator = null;
	/**
	 * Hour text split from the time field; the time click handler, checkCurrentDate and
	 * setCurrentTime each overwrite it along with mMin and mMeridian.
	 */
	private String mHr;
	private String mMin;
	private String mMeridian;
	/**
	 * 12 when the time field shows the second AM/PM string with an hour other than 12, otherwise
	 * 0; checkCurrentDate adds it to the parsed hour to get a 24-hour value.
	 */
	private int mHourDifference;
	/**
	 * Display strings built by getData from the stored date and time and written into the date and
	 * time fields.
	 */
	private String gewichtMeasurementDate = "";
	private String gewichtMeasurementTime = "";
	private TextView tvMedicationLink = null;
	/**
	 * Medications behind the text of the disabled medication field; loaded from the database in
	 * edit mode or taken from the MedicationInfoList result, and walked by insertMedicationRef.
	 */
	private ArrayList<Medication> medicationData = null;
	private GewichtDataHelper gewichtDataHelper = null;
	private CommonDataHelper commonDataHelper = null;
	private TextView tvManualMeasurement = null;
	/**
	 * Row reloaded after a successful save and serialized with Gson into the "CurrentMeasurement"
	 * result extra.
	 */
	private ScaleMeasurement scaleMeasurement = null;
	/**
	 * New row id from insertRecord, or the count of affected rows from updateRecord; a value above
	 * 0 marks a successful save. insertMedicationRef also uses it as the measurement id of a newly
	 * inserted record.
	 */
	private int mInsertUpdateCounter;
	/**
	 * Scratch formatter shared by many methods; each method assigns its own pattern right before
	 * using it, so none may rely on the pattern another method left behind.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Id of the row made by insertRecord, returned as "insertId"; it stays 0 when a record is
	 * edited or deleted.
	 */
	private int insertedId;
	/**
	 * Created in the date-field click handler and then changed in onDateSet, so onDateSet depends
	 * on that handler having run first.
	 */
	private Calendar measurementDateCalendar;
	/**
	 * AM/PM strings from the time_ampm array; setCurrentTime uses entry 0 for hours 0 to 11 and
	 * entry 1 for hours 12 to 23, and every time parser or formatter here is given them.
	 */
	private String[] meridianFormat;
	/**
	 * Stored kg and lb values as strings, with '.' swapped for the separator when it is a comma;
	 * updateRecord compares the field text with these to tell whether the user changed a value.
	 */
	private String strWeightKG;
	private String strWeightLB;
	private String strBonemassKG;
	private String strBonemassLB;
	private static final String TAG = "WeightUpdateData";
	/**
	 * Created on the first UserOperationTask and reused by later ones.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_weightdata);

		etMeasurementDate = (EditText) findViewById(R.id.edupdate_gewicht_date);
		etMeasurementTime = (EditText) findViewById(R.id.edupdate_gewicht_time);
		etWeight = (EditText) findViewById(R.id.edupdate_gewicht_weight);
		etBodyfat =(EditText) findViewById(R.id.edupdate_gewicht_bodyfat);
		etWater = (EditText)findViewById(R.id.edupdate_gewicht_water);
		etMuscle = (EditText)findViewById(R.id.edupdate_gewicht_muscler);
		etBmr = (EditText) findViewById(R.id.edupdate_gewicht_bmr);
		etAmr = (EditText) findViewById(R.id.edupdate_gewicht_amr);
		etComment = (EditText) findViewById(R.id.edupdate_gewicht_comment);
		etBonemass = (EditText) findViewById(R.id.edupdate_gewicht_bonemass);
		etMedicationName =(EditText)findViewById(R.id.edupdate_gewicht_medication);
		tvWeight =(TextView) findViewById(R.id.lblWeight);
		tvBonemass =(TextView) findViewById(R.id.lblBonemassWeight);
		tvMeasurementDate = (TextView) findViewById(R.id.txtNewsLetters);
		tvMeasurementTime = (TextView) findViewById(R.id.textView3);
		tvMedicationLink = (TextView) findViewById(R.id.textview_gewicht_medicationlink);
		tvManualMeasurement = (TextView) findViewById(R.id.tv_manual_measurement);
		btnUpdate = (Button) findViewById(R.id.gewicht_update);
		// Shows the add-medications link as underlined bold text through Html.fromHtml.
		String htmlText = "<u><b>"+ getString(R.string.Glucose_DataEdit_AddMedications)+ "</b></u>";
		tvMedicationLink.setText(Html.fromHtml(htmlText));
		// The medication field is display only; its text is always built from a medication list,
		// never typed.
		etMedicationName.setEnabled(false);

		// Loaded before getData or setDefaultData, because both format the time with these AM/PM
		// strings.
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		separator = getResources().getString(R.string.separator);
		gewichtDataHelper = new GewichtDataHelper(getApplicationContext());
		commonDataHelper = new CommonDataHelper(getApplicationContext());

		// Adds a superscript asterisk to the date and time labels; validation also treats date,
		// time and weight as required.
		tvMeasurementDate.setText(Html.fromHtml(tvMeasurementDate.getText()
				.toString() + "<sup>&nbsp;*</sup>"));
		tvMeasurementTime.setText(Html.fromHtml(tvMeasurementTime.getText()
				.toString() + "<sup>&nbsp;*</sup>"));
		scrollView = (ScrollView)findViewById(R.id.scrollView1);
		scrollView.smoothScrollTo(0, 0);

		// Unit labels follow the global metric setting; every later value read or written uses the
		// same choice between kg and lb.
		if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
			tvWeight.setText("Kg");
			tvBonemass.setText("Kg");
		}
		else{
			tvWeight.setText("lb");
			tvBonemass.setText("lb");
		}

        etMeasurementDate.requestFocus();
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			// The edit flag and row id decide the whole path below; getExtras is dereferenced
			// directly, so the launcher is expected to supply extras.
			isUpdateRecord = b.getBoolean("isUpdatedRecord");
			scaleMeasurementId = b.getInt("id");
            int staticOrientation = b.getInt("orientation");


            // 0 forces portrait and 1 forces sensor landscape; any other value keeps the default
            // orientation.
            if (staticOrientation == 0) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (staticOrientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }


            if (isUpdateRecord) {

				// Loads the medications already linked to this row so the link can pass them on
				// and insertMedicationRef can reinsert them.
				medicationData = gewichtDataHelper.getMedicationName(scaleMeasurementId);
				String medicationNameList="";
				// Joins names with ";" and trims the final separator, e.g. names A and B give
				// "A;B;" and then "A;B"; an empty list leaves an empty field.
				for (Medication obj : medicationData) {
					medicationNameList = medicationNameList + obj.getMedicationName() + ";";
				}

				if(!medicationNameList.equals("")){
					medicationNameList = medicationNameList.substring(0, medicationNameList.length() - 1);
				}
				etMedicationName.setText(medicationNameList);
				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_EditManualData));
				// Fills all measurement fields from the stored row; the medication text above is
				// set separately.
				getData();
			}
			else{
				tvManualMeasurement.setText(getResources().getString(R.string.ScaleDetailVC_AddManualData));
				try {
					// A new record starts with the current date and time, the last known weight
					// and a BMR computed from that weight.
					setDefaultData();
				} catch (ParseException e) {
					Log.e(TAG, "onCreate()", e);
					log.error("onCreate() - ",e);
				}
			}
		}
		// Only the date, time, weight and body-composition fields get click handling; BMR, AMR and
		// comment have no listener here.
		etMeasurementDate.setOnClickListener(this);
		etMeasurementTime.setOnClickListener(this);
		etWeight.setOnClickListener(this);
		etBodyfat.setOnClickListener(this);
		etWater.setOnClickListener(this);
		etMuscle.setOnClickListener(this);
		etBonemass.setOnClickListener(this);

		btnUpdate.setOnClickListener(this);
		tvMedicationLink.setOnClickListener(this);

		// Runs after isUpdateRecord has been read, because the delete icon's visibility depends on
		// it.
		displayToolbar();

	}


	/**
	 * Shows the toolbar with its save text hidden and uses its info icon as a delete button.
	 */
	private void displayToolbar() {

		Toolbar mytoolBar = (Toolbar) findViewById(R.id.toolbar);
		mytoolBar.setVisibility(View.VISIBLE);
		mytoolBar.setTitle("");
		ImageView iv = (ImageView) mytoolBar.findViewById(R.id.ivInfo);
		TextView tvSave = (TextView) mytoolBar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
		// The delete icon appears only when an existing record is being edited.
		if (isUpdateRecord)
			iv.setVisibility(View.VISIBLE);
		else
			iv.setVisibility(View.GONE);

		iv.setImageResource(R.drawable.ic_menu_delete);
		// The two flags below are set as soon as the confirmation dialog is shown, whatever the
		// user answers.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRecord();
				Constants.UPDATE_GEWICHT_GUAGE = true;
				Constants.IS_NEW_TASK = true;
			}
		});
	}


    /**
     * Reloads the row for the "id" extra and fills every field, turning stored formats into
     * display formats and locking device-made values.
     */
    private void getData() {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		int scaleMeasurememntId = b.getInt("id");
		
		// The helper returns a list; only its first element is used, and a null or empty result
		// leaves all fields untouched.
		ArrayList<ScaleMeasurement> scaleMeasurementList = gewichtDataHelper.getSelectedMeasurement(scaleMeasurememntId);		
		
		if(scaleMeasurementList != null && scaleMeasurementList.size() > 0){
		
			ScaleMeasurement scaleMeasurement = scaleMeasurementList.get(0);

			// The stored date is in yyyy-MM-dd and is reformatted into Constants.DATE_FORMAT; on a
			// parse error the raw stored text is shown instead.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			gewichtMeasurementDate = scaleMeasurement.getMeasurementDate();
			try {
				Date date = dateFormat.parse(gewichtMeasurementDate);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				gewichtMeasurementDate = dateFormat.format(date);
			} catch (ParseException e) {
				Log.e(TAG, "getData()", e);
				log.error("getData() - ", e);
			}




			gewichtMeasurementTime = scaleMeasurement.getMeasurementTime();		
			// The stored time holds a full "yyyy-MM-dd HH:mm:ss" value, of which only hour and
			// minute are shown.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			try {
				Date date = dateFormat.parse(gewichtMeasurementTime);		        
				// The 24-hour pattern ends with a space so the text always contains one; the time
				// click handler and checkCurrentDate cut the minutes at that space.
				if(Constants.TIME_FORMAT.equals("24-hours")){
					dateFormat = new SimpleDateFormat("HH:mm ",Locale.getDefault());
				}else{
					dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				}
				// Uses the resource AM/PM strings so the text matches the meridianFormat
				// comparisons in the click handler and checkCurrentDate.
				DateFormatSymbols symbol = new DateFormatSymbols(Locale.getDefault());
				symbol.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbol);
				gewichtMeasurementTime = dateFormat.format(date);
			} catch (ParseException e) {
				Log.e(TAG, "getData()", e);
				log.error("getData() - ", e);
			}

			// Both units are kept as strings so updateRecord can write an unchanged value back as
			// the stored kg and lb pair instead of converting it again.
			strWeightKG = String.valueOf(scaleMeasurement.getWeightKg());
			strBonemassKG = String.valueOf(scaleMeasurement.getBoneMassKg());
			
			strWeightLB = String.valueOf(scaleMeasurement.getWeightPound());
			strBonemassLB = String.valueOf(scaleMeasurement.getBoneMassPound());

			// replace swaps every occurrence of the char found at the '.' position, e.g. "72.5"
			// becomes "72,5"; String.valueOf of a float always contains '.'.
			if(separator.equals(",")){
				strWeightKG = strWeightKG.replace(strWeightKG.charAt(strWeightKG.indexOf(".")), separator.charAt(0));
				strBonemassKG = strBonemassKG.replace(strBonemassKG.charAt(strBonemassKG.indexOf(".")), separator.charAt(0));
				
				strWeightLB = strWeightLB.replace(strWeightLB.charAt(strWeightLB.indexOf(".")), separator.charAt(0));
				strBonemassLB = strBonemassLB.replace(strBonemassLB.charAt(strBonemassLB.indexOf(".")), separator.charAt(0));
			}
			Double iWeight = 0.0;
			Double iBoneMass = 0.0;
			// Weight and bone mass are shown in the unit of the global setting; percentages and
			// calories are unit-free.
			if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
				iWeight = (double) scaleMeasurement.getWeightKg();
				iBoneMass = (double) scaleMeasurement.getBoneMassKg();
			}else{
				iWeight = (double) scaleMeasurement.getWeightPound();
				iBoneMass = (double) scaleMeasurement.getBoneMassPound();
			}

			Double iBodyFatPct = (double) scaleMeasurement.getBodyFatPct();
			Double iWaterPct = (double) scaleMeasurement.getWaterPct();
			Double iMusclePct = (double) scaleMeasurement.getMusclePct();
			int iBMRKCal = scaleMeasurement.getBMRKCal();
			int iAMRKCal = scaleMeasurement.getAMRKCal();

			// A zero value means no reading, so water, muscle, bone mass, BMR, AMR and body fat
			// show blank instead of 0.
			if(iWaterPct == 0.0){
				etWater.setText("");
			}else{
				etWater.setText(""+GewichtCalculations.getCulturedNo(this, iWaterPct));
			}

			if(iMusclePct == 0.0){
                etMuscle.setText("");
            }else{
                etMuscle.setText(""+GewichtCalculations.getCulturedNo(this, iMusclePct));
            }

			if(iBoneMass == 0.0){
                etBonemass.setText("");
            }else{
                etBonemass.setText(""+GewichtCalculations.getCulturedNo(this, iBoneMass));
            }


			// Formats with grouping in the app language's locale, e.g. 1796 becomes "1,796" in
			// English.
			if(iBMRKCal != 0)
				etBmr.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),"%,d", iBMRKCal));
			else
				etBmr.setText("");

			if(iAMRKCal != 0)
				etAmr.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),"%,d", iAMRKCal));
			else
				etAmr.setText("");

			if(iBodyFatPct == 0.0){
                etBodyfat.setText("");
            }else{
                etBodyfat.setText(GewichtCalculations.getCulturedNo(this, iBodyFatPct));
            }


			
			etMeasurementDate.setText(gewichtMeasurementDate);
			etMeasurementTime.setText(gewichtMeasurementTime);

			// Weight is always shown, even when zero, because it is a required field.
			etWeight.setText(GewichtCalculations.getCulturedNo(this, iWeight));
			
			etComment.setText(scaleMeasurement.getComment());

			// Rows not added manually keep their measured values locked; only date, time and
			// comment stay editable.
			if(!scaleMeasurement.getIsAddedManually()){
				etWeight.setEnabled(false);
				etBodyfat.setEnabled(false);
				etWater.setEnabled(false);
				etMuscle.setEnabled(false);
				etBonemass.setEnabled(false);
				etBmr.setEnabled(false);
				etAmr.setEnabled(false);
				
			}else{
				etWeight.setEnabled(true);
				etBodyfat.setEnabled(true);
				etWater.setEnabled(true);
				etMuscle.setEnabled(true);
				etBonemass.setEnabled(true);
				etBmr.setEnabled(true);
				etAmr.setEnabled(true);
			}
		}
	}


	/**
	 * Sends each click to its handler: date and time open pickers, number fields open range
	 * pickers, Update saves, and the medication link opens the medication list.
	 */
	public void onClick(View v) {


		if(v.getId()== etMeasurementDate.getId()){

			// Switches locale before the date picker is shown; onDateSet and onDateCancel switch
			// it back with false.
			commonDataHelper.changeLocale(true);

			// The picker starts at the date already in the field; Calendar.MONTH is zero-based,
			// which matches what the picker receives.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
			try {
				Date date = simpleDateFormat.parse(etMeasurementDate.getText().toString());
				measurementDateCalendar = Calendar.getInstance();
				measurementDateCalendar.setTime(date);
				int mMonth = measurementDateCalendar.get(Calendar.MONTH);
				int mDay = measurementDateCalendar.get(Calendar.DAY_OF_MONTH);
				int mYear = measurementDateCalendar.get(Calendar.YEAR);
				Bundle bundle = new Bundle();
				bundle.putInt("Year", mYear);
				bundle.putInt("Month", mMonth);
				bundle.putInt("Day", mDay);
				DialogFragment datePickerFragment = new DatePickerFragment();
				datePickerFragment.setArguments(bundle);
				datePickerFragment.show(getFragmentManager(), "datePicker");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		/*
		 * Handle click on time text of measurement
		 */
		else if (v.getId() == etMeasurementTime.getId()) {

			// Splits e.g. "07:45 " followed by the second AM/PM string into hour "07", minute "45"
			// and that meridian; 24-hour text such as "19:45 " leaves an empty meridian.
			String timeFull = etMeasurementTime.getText().toString();
			
			int startIndex = timeFull.indexOf(":");
			int endIndex = timeFull.indexOf(" ");
			mHr = timeFull.substring(0, startIndex);
			mMin = timeFull.substring(startIndex + 1, endIndex);
			mMeridian = timeFull.substring(endIndex + 1);

			// Afternoon hours other than 12 get a 12-hour offset; "12" with the first AM/PM string
			// becomes hour "0", so midnight reaches the picker as 0; 24-hour text falls to the
			// last branch with offset 0.
			if (mMeridian.equals(meridianFormat[1]) && !mHr.equals("12")) {
				mHourDifference = 12;
			} else if (mHr.equals("12") && mMeridian.equals(meridianFormat[1])) {
				mHourDifference = 0;
			} else if (mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
				mHourDifference = 0;
				mHr = mHr + "";
				int hr = Integer.parseInt(mHr);
				hr -= 12;
				mHr = hr + "";
			} else {
				mHourDifference = 0;
			}

			Bundle args = new Bundle();
			args.putString("Hour", mHr);
			args.putString("Minute", mMin);
			args.putInt("HourDifference", mHourDifference);
			// Tells the picker whether the measurement date is the date compareDate matches, so
			// the time can be limited there.
			args.putBoolean("isMaxTimeLimitSet",isMaxTimeLimitSet());
			DialogFragment tpFragment = new TimePickerFragment();
			tpFragment.setArguments(args);
			tpFragment.show(getFragmentManager(), "timePicker");


		} else if (v.getId() == etWeight.getId()) {
            showWeightDialog();
		}else if (v.getId() == etBodyfat.getId()) {
            showBodyFatDialog();
		}else if (v.getId() == etWater.getId()) {
			showWaterPctDialog();
        }else if (v.getId() == etMuscle.getId()) {
			showMusclePctDialog();
		} else if (v.getId() == etBonemass.getId()) {
            showBonemassDialog();
		} 
		else if (v.getId() == btnUpdate.getId()) {

			// Saving starts only when date, time and weight are filled; validation itself shows
			// the error dialog.
			if(validation()){
				UserOperationTask task = new UserOperationTask();
				// true asks UserOperationTask to save (insert or update); false, used by
				// deleteRecord, asks it to delete.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				Constants.IS_NEW_TASK = true;
			}
		}else if (v.getId() == tvMedicationLink.getId()) {

			// The list opens only when medication records exist; otherwise an alert explains that
			// none are available.
			int count = gewichtDataHelper.countMedicationRecords();
			if(count > 0){
				Constants.IS_NEW_TASK = true;
                final Configuration conf = getBaseContext().getResources().getConfiguration();
				// Edit mode sends the current Medication list, add mode only the displayed names;
				// the request code tells onActivityResult which case returned.
				if(isUpdateRecord){
					Intent intent = new Intent(this,MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", true);
					intent.putExtra("MEDICATION_DATA", medicationData);
                    intent.putExtra("orientation",conf.orientation);
                    startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_UPDATE_RECORD);
				}else{
					Intent intent = new Intent(this,MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", false);
					intent.putExtra("MedicationName", etMedicationName.getText().toString());
                    intent.putExtra("orientation",conf.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_ADD_RECORD);
				}
			}else{
				showError(getResources().getString(R.string.Medicaton_alrt_msg));
			}
		}			
	}

    /**
     * Returns false and shows one alert listing every empty required field among date, time and
     * weight.
     */
    private boolean validation(){

        int isError = 0;
        boolean isValidate=true;
        String errorMsg = "";

        // Only emptiness is checked here; the content of each field is parsed later in
        // insertRecord or updateRecord.
        int mtDate = etMeasurementDate.getText().length();
        int mtTime = etMeasurementTime.getText().length();
        int weight = etWeight.getText().length();

        if (mtDate == 0) {
            isError = 1;
            isValidate=false;
            errorMsg = getString(R.string.Datalist_lblDate)+"\n";
        }
        if (mtTime == 0) {
            isError = 1;
            isValidate=false;
            errorMsg = errorMsg + getString(R.string.Scale_DataEdit_Time)+"\n";

        }
        if (weight == 0) {
            isError = 1;
            isValidate=false;
            errorMsg = errorMsg + getString(R.string.Btn_Scale)+"\n";
        }

        // The required-field header goes first, e.g. empty date and weight give the header, the
        // date label and the weight label on separate lines.
        if (isError == 1) {
            errorMsg = getString(R.string.Validations_RequireFieldMessage)+"\n"+
                    errorMsg;
            showError(errorMsg);
        }
        return  isValidate;
    }
	

	/**
	 * Shows a modal alert with a single OK button that only dismisses it.
	 */
	private void showError(String errorMsg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(WeightUpdateData.this);
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(errorMsg);
		builder.setNeutralButton(R.string.Btn_Ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        } );
		AlertDialog alert = builder.create();
		alert.show();


	}

	/**
	 * Asks for confirmation before deleting; the dialog cannot be cancelled by tapping outside, so
	 * the user must answer Yes or No.
	 */
	private void deleteRecord() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.DeleteMeasurement_btnDeleteMessage);
		// set dialog message
		alertDialogBuilder
				.setMessage(R.string.DeleteMeasurement_lblConfirmationMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_Yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						UserOperationTask task = new UserOperationTask();
						// false selects the delete path in doInBackground; the flags below are set
						// on Yes, before the background work ends.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
						Constants.isGewichtGraphNeedToUpdate = true;
						Constants.UPDATE_GEWICHT_GUAGE = true;
						Constants.isGewichtRecordAddedOrUpdated = true;
					}
				})

				.setNegativeButton(R.string.btn_No,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}

	/**
	 * Opens the picker for muscle percent with whole values 25 to 80; the decimal wheel is capped
	 * at 80.0 by the listeners in showDialog.
	 */
	private void showMusclePctDialog(){
        String text = etMuscle.getText().toString();


        if(text.length()!= 0){
            int length = text.length();
            int first = 0;
            int second = 0;
            // Splits the current text at '.' or ',', e.g. "42.3" or "42,3" give 42 and 3, and "42"
            // gives 42 and 0; blank text starts both wheels at 0.
            if(text.contains(".")) {
                int index = text.indexOf(".");
                first = Integer.parseInt(text.substring(0, index));
                second = Integer.parseInt(text.substring(index + 1, length));
            }
            else if(text.contains(",")){
                int index = text.indexOf(",");
                first = Integer.parseInt(text.substring(0, index));
                second = Integer.parseInt(text.substring(index + 1, length));
            }
            else {
                first = Integer.parseInt(text);
            }

            showDialog(25, 80, 0, 9, first , second, etMuscle);
        }
        else {
            showDialog(25, 80, 0, 9, 0, 0, etMuscle);

        }
    }


    /**
     * Opens the picker for water percent with whole values 25 to 75; the listeners in showDialog
     * cap it at 75.0.
     */
    private void showWaterPctDialog(){
        String text = etWater.getText().toString();


        if(text.length() != 0){
            int length = text.length();
            int first = 0;
            int second = 0;
            if(text.contains(".")) {
                int index = text.indexOf(".");
                first = Integer.parseInt(text.substring(0, index));
                second = Integer.parseInt(text.substring(index+1, length));
            }
            else if(text.contains(",")){
                int index = text.indexOf(",");
                first = Integer.parseInt(text.substring(0, index));
                second = Integer.parseInt(text.substring(index+1, length));
            }
            else {
                first =Integer.parseInt(text);
            }

            showDialog(25, 75, 0, 9, first , second, etWater);
        }
        else {
            showDialog(25, 75, 0, 9, 0, 0, etWater);
        }
    }


    /**
     * Opens the weight picker in the global unit: 5 to 200 kg or 11 to 441 lb, capped at 200.0 or
     * 441.0 by the listeners in showDialog.
     */
    private void showWeightDialog(){
        if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
            String text = etWeight.getText().toString();



            if(text.length()!= 0){
                int length = text.length();
                int first = 0;
                int second = 0;
                // Same split as the other pickers, e.g. "72,4" gives whole 72 and decimal 4 for
                // the two wheels.
                if(text.contains(".")){
                    int index = text.indexOf(".");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index+1, length));
                }
                else if(text.contains(",")){
                    int index = text.indexOf(",");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index+1, length));
                }
                else {
                    first =Integer.parseInt(text);
                }

                showDialog(5, 200, 0, 9, first, second, etWeight);
            }else {
                showDialog(5, 200, 0, 9, 0, 0, etWeight);
            }



        }else{
            String text = etWeight.getText().toString();


            if(text.length()!= 0){
                int length = text.length();
                int first = 0;
                int second = 0;
                if(text.contains(".")) {
                    int index = text.indexOf(".");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index+1, length));
                }
                else if(text.contains(",")){
                    int index = text.indexOf(",");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index+1, length));
                }
                else {
                    first =Integer.parseInt(text);
                }

                showDialog(11, 441, 0, 9, first, second, etWeight);
            }else {
                showDialog(11, 441, 0, 9, 0, 0, etWeight);
            }
        }
    }


    /**
     * Opens the bone mass picker: 3.3 to 46.5 lb in imperial or 1.5 to 21.1 kg in metric, with the
     * decimal limits enforced by the listeners in showDialog.
     */
    private void showBonemassDialog(){
        if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
            String text = etBonemass.getText().toString();


            if(text.length()!= 0){
                int length = text.length();
                int first = 0;
                int second = 0;
                if(text.contains(".")) {
                    int index = text.indexOf(".");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index + 1, length));
                }
                else if(text.contains(",")){
                    int index = text.indexOf(",");
                    first = Integer.parseInt(text.substring(0, index));
                    second = Integer.parseInt(text.substring(index + 1, length));
                }
                else {
                    first = Integer.parseInt(text);
                }

                showDialog(3, 46, 0, 9, first, second , etBonemass);
            }
            else {
                showDialog(3, 46, 0, 9, 0, 0, etBonemass);

            }

        }else{
            String text = etBonemass.getText().toString();


            if(text.length()!= 0){
                int length = text.length();
                int first = 0;
                int second = 0;
                if(text.contains(".")) {
                    int index = text.indexOf(".");
                    first =Integer.parseInt(text.substring(0, index));
                    second =Integer.parseInt(text.substring(index+1, length));
                }
                else if(text.contains(",")){
                    int index = text.indexOf(",");
                    first =Integer.parseInt(text.substring(0, index));
                    second =Integer.parseInt(text.substring(index+1, length));
                }
                else {
                    first = Integer.parseInt(text);
                }

                showDialog(1, 21, 0, 9, first , second, etBonemass);
            }
            else {
                showDialog(1, 21, 0, 9, 0, 0, etBonemass);
            }
        }
    }


    /**
     * Opens the body fat picker with whole values 3 to 80, capped at 80.0 by the listeners in
     * showDialog.
     */
    private void showBodyFatDialog(){
        String text = etBodyfat.getText().toString();


        if(text.length()!= 0){
            int length = text.length();
            int first = 0;
            int second = 0;
            if(text.contains(".")){
                int index = text.indexOf(".");
                first =Integer.parseInt(text.substring(0, index));
                second =Integer.parseInt(text.substring(index+1, length));
            }
            else if(text.contains(",")){
                int index = text.indexOf(",");
                first =Integer.parseInt(text.substring(0, index));
                second =Integer.parseInt(text.substring(index+1, length));
            }
            else {
                first =Integer.parseInt(text);
            }

            showDialog(3, 80, 0, 9, first , second, etBodyfat);
        }else {
            showDialog(3, 80, 0, 9, 0, 0, etBodyfat);
        }
    }
	/**
	 * Shows a dialog with a whole-number wheel and a one-digit decimal wheel for edTxt; listeners
	 * keep the pair inside each field's limits, and OK writes the value and recomputes BMR and
	 * AMR.
	 */
	public void showDialog(int minNo, int maxNo, int minDecimalNo,
			int maxDecimalNo, int oldNo, int oldDecimalValue, final EditText edTxt) {

		final Dialog dialog = new Dialog(WeightUpdateData.this,R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.double_number_picker_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		Button ok = (Button) dialog.findViewById(R.id.buttonSet);
		Button cancel = (Button) dialog.findViewById(R.id.buttonCancel);
		final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		final NumberPicker decimalPicker = (NumberPicker) dialog.findViewById(R.id.decimal_picker);
		
		// Wrapping is off, so scrolling stops at the ends instead of jumping from the maximum to
		// the minimum.
		numberPicker.setMaxValue(maxNo);
		numberPicker.setMinValue(minNo);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setValue(oldNo);
		
		// When the whole wheel reaches a field's edge value, the decimal wheel is moved into
		// range, e.g. imperial bone mass 3 with decimal 1 becomes 3.3, and metric weight 200 with
		// any decimal becomes 200.0.
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldValue,
					int newValue) {

				if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){

					if(edTxt.getId() == R.id.edupdate_gewicht_bonemass){
						
						if(decimalPicker.getValue() < 3 && newValue == 3){
							decimalPicker.setValue(3);
						}
						else if(decimalPicker.getValue() > 5 && newValue == 46){
							decimalPicker.setValue(5);
						}
					}else if(edTxt.getId() == R.id.edupdate_gewicht_weight){
						if(newValue == 441){
							decimalPicker.setValue(0);
						}
					}
				}else{
					if(edTxt.getId() == R.id.edupdate_gewicht_bonemass){
						
						if(decimalPicker.getValue() < 5 && newValue == 1){
							decimalPicker.setValue(5);
						}
						else if(decimalPicker.getValue() > 1 && newValue == 21){
							decimalPicker.setValue(1);
						}
					}else if(edTxt.getId() == R.id.edupdate_gewicht_weight){
						if(newValue == 200){
							decimalPicker.setValue(0);
						}
					}
				}

                // Percent fields may reach their top whole value only with decimal 0, so 80.x
                // becomes 80.0 for body fat and muscle, and 75.x becomes 75.0 for water.
                switch (edTxt.getId()) {
                    case R.id.edupdate_gewicht_bodyfat:
                        if (newValue == 80) {
                            decimalPicker.setValue(0);
                        }
                        break;
                    case R.id.edupdate_gewicht_muscler:
                        if (newValue == 80) {
                            decimalPicker.setValue(0);
                        }
                        break;
                    case R.id.edupdate_gewicht_water:
                        if (newValue == 75) {
                            decimalPicker.setValue(0);
                        }
                        break;
                }
			}
		});

		decimalPicker.setMaxValue(maxDecimalNo);
		decimalPicker.setMinValue(minDecimalNo);
		decimalPicker.setWrapSelectorWheel(false);

		// A new record's bone mass decimal starts at the lower bound's decimal, 3 in imperial or 5
		// in metric, whatever the field held; other fields and edit mode keep the split decimal.
		if (!isUpdateRecord) {
			if (edTxt.getId() == R.id.edupdate_gewicht_bonemass) {

				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					decimalPicker.setValue(3);
				} else {
					decimalPicker.setValue(5);
				}
			} 
			else {

				decimalPicker.setValue(oldDecimalValue);
			}
		} 
		else {
			decimalPicker.setValue(oldDecimalValue);
		}
		
		// Mirror of the whole-wheel listener: while the whole wheel sits at an edge value, turning
		// the decimal past the limit snaps it back, e.g. metric bone mass 21 with decimal 4
		// returns to 1.
		decimalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldValue,
					int newValue) {

                switch (edTxt.getId()) {
                    case R.id.edupdate_gewicht_bodyfat:
                        if (numberPicker.getValue() == 80) {
                            decimalPicker.setValue(0);
                        }
                        break;
                    case R.id.edupdate_gewicht_muscler:
                        if (numberPicker.getValue() == 80) {
                            decimalPicker.setValue(0);
                        }
                        break;
                    case R.id.edupdate_gewicht_water:
                        if (numberPicker.getValue() == 75) {
                            decimalPicker.setValue(0);
                        }
                        break;
                }
				
				if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
					
					if(edTxt.getId() == R.id.edupdate_gewicht_bonemass){
						
						if(numberPicker.getValue() == 3 && newValue < 3){
							decimalPicker.setValue(3);
						}
						else if(numberPicker.getValue() == 46 && newValue > 5){
							decimalPicker.setValue(5);
						}
					}else if(edTxt.getId() == R.id.edupdate_gewicht_weight){
						if(numberPicker.getValue() == 441){
							decimalPicker.setValue(0);
						}
					}
				}else{
					
					if(edTxt.getId() == R.id.edupdate_gewicht_bonemass){
						
						if(numberPicker.getValue() == 1 && newValue < 5){
							decimalPicker.setValue(5);
						}
						else if(numberPicker.getValue() == 21 && newValue > 1){
							decimalPicker.setValue(1);
						}
					}else if(edTxt.getId() == R.id.edupdate_gewicht_weight){
						if(numberPicker.getValue() == 200){
							decimalPicker.setValue(0);
						}
					}
				}
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {


				// Joins the wheels with '.' so Float.parseFloat accepts it, e.g. 72 and 4 give
				// "72.4", then getCulturedNo formats it for display.
				String weight = String.valueOf(numberPicker.getValue()) + "." + String.valueOf(decimalPicker.getValue());
				edTxt.setText(GewichtCalculations.getCulturedNo(WeightUpdateData.this,Float.parseFloat(weight)));
				int bmr;
				int amr;
				try {
					 // getBMRKCal reads the weight field, so BMR and AMR are refreshed after every
					 // picker, not only after a weight change.
					 bmr = getBMRKCal();


					// AMR needs a device user with a positive uuid; otherwise it is written as 0.
					if(canCheckAMR(Constants.currentBF800User)){
						amr = (int) getAMRCal(bmr);
					}else{
						amr = 0;
					}



					etBmr.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),"%,d", bmr));
					etAmr.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),"%,d", amr));

				} catch (ParseException e) {
					e.printStackTrace();
				}

				
				dialog.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * True only for a non-null device user whose uuid is above 0; it decides whether AMR is
	 * computed.
	 */
	private boolean canCheckAMR(DeviceClientDetails device){

		return device != null && device.getUuid() > 0;
	}


	/**
	 * Rewrites the edited row from the fields, keeping unchanged kg and lb pairs as stored, then
	 * refreshes history and recalculates averages for the old and new dates; returns the count of
	 * updated rows.
	 */
	private int updateRecord() throws ParseException {
		int isUpdate = 0;
		
		String dateTime = "";
		String dbDate = "";
		

		// Rereads the row so its stored date and source can be used below.
		ArrayList<ScaleMeasurement> scaleMeasurementList = gewichtDataHelper.getSelectedMeasurement(scaleMeasurementId);
		
		if(scaleMeasurementList.size() > 0 && scaleMeasurementList != null){
			
			ScaleMeasurement scaleMeasurement = scaleMeasurementList.get(0);
			ContentValues cValues = new ContentValues();
		
			String source = scaleMeasurement.getSource();		
			// Keeps the stored date in yyyy-MM-dd, because averages must also be redone for the
			// day the measurement is moved away from.
			dbDate = scaleMeasurement.getMeasurementDate();
			
			String updatedDate = "";
			String globalDate ="";
			
			// UpdatedDate is local time, while GlobalTime uses the same instant formatted in UTC
			// with milliseconds.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			updatedDate = dateFormat.format(new Date());

			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			globalDate = dateFormat.format(new Date());

			String sWater = etWater.getText().toString();
			String sMuscle = etMuscle.getText().toString();

			
			String sBoneMass = etBonemass.getText().toString();
			String sWeight = etWeight.getText().toString();
			String sBodyFat = etBodyfat.getText().toString();
			// The parser uses the resource separator as its decimal point, so "72,4" parses as
			// 72.4 when the separator is a comma.
			DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
			symbol.setDecimalSeparator(separator.charAt(0));
			decimalFormat = new DecimalFormat("0.0",symbol);
			decimalFormat.setGroupingSize(0);

			// Seconds come from the current clock, since the time field holds only hour and
			// minute.
			String sec = "";
			dateFormat = new SimpleDateFormat("ss",Locale.getDefault());
			String strSec = dateFormat.format(new Date());

			String hr = "";
			String min = "";
			String sMeridian="";
			
			// Reparses the field and reformats hour and minute with two digits; a ParseException
			// here leaves the method.
			if(Constants.TIME_FORMAT.equals("24-hours")){
				dateFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH",Locale.getDefault());
				hr = simpleDateFormat.format(date);
				sec = strSec;
				simpleDateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				min = simpleDateFormat.format(date);
				sMeridian = "";
			}else{
				
				// The field is parsed with the resource AM/PM strings it was written with.
				dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				DateFormatSymbols symbol1 = new DateFormatSymbols(Locale.getDefault());
				symbol1.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbol1);
				
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh",Locale.getDefault());

				hr = simpleDateFormat.format(date);
				
				simpleDateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				sec = strSec;
				min = simpleDateFormat.format(date);
				
				// The meridian is written back with the locale's default AM/PM strings, which the
				// default-symbol parser below expects.
				simpleDateFormat = new SimpleDateFormat("a",Locale.getDefault());
				
				sMeridian = simpleDateFormat.format(date);				
			}

			Date date = null;
			
			// Builds e.g. "<date> 19:45:12 " in 24-hour mode (trailing space, empty meridian) or
			// "<date> 07:45:12 PM" in 12-hour mode for the matching pattern below.
			dateTime = etMeasurementDate.getText().toString() + " " + hr + ":" + min + ":" + sec + " " + sMeridian;
			if(Constants.TIME_FORMAT.equals("24-hours")){
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " HH:mm:ss",Locale.getDefault());
			}else{
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " hh:mm:ss a",Locale.getDefault());
			}
			// If this parse fails, date stays null after the log entry.
			try {
				date = dateFormat.parse(dateTime);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
				
			} catch (ParseException e) {

				Log.e(TAG, "updateRecords()", e);
				log.error("updateRecords() - ", e);
			}

			double weightKG = 0.0,weightLB = 0.0,boneMassKG =0.0,boneMassLB=0.0;
			
			// If the field text still equals the stored string, both stored units are reused;
			// otherwise the typed unit is parsed and the other unit converted from it.
			if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
				
				if(!strWeightKG.equals(sWeight)){
					weightKG = decimalFormat.parse(sWeight).doubleValue();
					weightLB = com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(weightKG,true);
				}
				else{
					weightKG = decimalFormat.parse(strWeightKG).doubleValue();
					weightLB = decimalFormat.parse(strWeightLB).doubleValue();
				}
				
				// An empty bone mass field leaves both units at 0, so no bone mass value is put
				// below.
				if(sBoneMass.length() != 0){
					
					if(!strBonemassKG.equals(sBoneMass)){
						boneMassKG = decimalFormat.parse(sBoneMass).doubleValue();
						boneMassLB = com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(boneMassKG,true);
					}
					else{
						boneMassKG = decimalFormat.parse(strBonemassKG).doubleValue();
						boneMassLB = decimalFormat.parse(strBonemassLB).doubleValue();
					}
				}
				
			}
			else{
				
				if(!strWeightLB.equals(sWeight)){
					weightLB = decimalFormat.parse(sWeight).doubleValue();
					weightKG = com.obbetia.connect.healthmanager.core.util.Utilities.convertPoundToKg(weightLB);
				}
				else{
					weightLB = decimalFormat.parse(strWeightLB).doubleValue();
					weightKG = decimalFormat.parse(strWeightKG).doubleValue();
				}
				
				if (sBoneMass.length() != 0) {
					
					if(!strBonemassLB.equals(sBoneMass)){
						boneMassLB = decimalFormat.parse(sBoneMass).doubleValue();
						boneMassKG = com.obbetia.connect.healthmanager.core.util.Utilities.convertPoundToKg(boneMassLB);
					}
					else{
						boneMassLB = decimalFormat.parse(strBonemassLB).doubleValue();
						boneMassKG = decimalFormat.parse(strBonemassKG).doubleValue();
					}
				}
			}


			double waterPct = 0;
			double musclePct = 0;


            // Empty percentages become 0 and are then left out of the ContentValues.
            if(sWater.length() == 0)
                waterPct =0;
            else
                waterPct =decimalFormat.parse(sWater).doubleValue();

            if(sMuscle.length() == 0)
                musclePct =0;
            else
                musclePct =decimalFormat.parse(sMuscle).doubleValue();


			
			
			// Edited records always get activity grade 1, unlike insertRecord.
			int activityGrade = 1;
			
			double bodyFatPct = 0;
			
			if (sBodyFat.length() == 0) {
				bodyFatPct = 0;
			}

			else {
				bodyFatPct = decimalFormat.parse(sBodyFat).doubleValue();
			}
			
			// BMI, BMR and AMR are recomputed from the current weight field and profile values,
			// even for device-made rows whose weight is locked.
			scaleBMI = getBMI();
			int bmr = getBMRKCal();
            int amr;
			
			if(canCheckAMR(Constants.currentBF800User)){
				amr = (int)getAMRCal(bmr);
			}else{
				amr = 0;
			}
			
			// Keeps the stored source from "SCM" onward and puts the current app and device prefix
			// before it.
			source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +source.substring(source.indexOf("SCM"),source.length());
			

			// Both columns come from the same parsed moment: the date part alone and the full
			// 24-hour timestamp.
			cValues.put("MeasurementDate",
					new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date));
			
			cValues.put("MeasurementTime",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date));
			
			cValues.put("UpdatedDate", updatedDate);
			cValues.put("GlobalTime", globalDate);
			
			cValues.put("WeightKg", weightKG);
			cValues.put("WeightPound", weightLB);
			
			// Optional values are put only when positive, so a zero or blank field adds no value
			// for that column.
			if (bodyFatPct > 0) {
				cValues.put("BodyFatPct", bodyFatPct);
			}
			
			if (waterPct > 0) {
				cValues.put("WaterPct", waterPct);
			}
			
			if (musclePct > 0) {
				cValues.put("MusclePct", musclePct);
			}
			
			if (boneMassKG > 0) {
				cValues.put("BoneMassKg", boneMassKG);
			}
			
			if (boneMassLB > 0) {
				cValues.put("BoneMassPound", boneMassLB);	
			}
			
			cValues.put("BMI", scaleBMI);
			cValues.put("BMRKCal", bmr);
			
			// AMR is put only when positive here, while insertRecord always puts it.
			if (amr > 0) {
				cValues.put("AMRKCal", amr);
			}
			
			cValues.put("ActivityGrade", activityGrade);
			cValues.put("Comment", etComment.getText().toString());
			cValues.put("IncludeInGraph", true);
			cValues.put("IsUpdatedManually", true);
			cValues.put("UpdatedSource", source);
			cValues.put("Impedance", 0);
			// The helper's return value becomes isUpdate; history is managed only when it is above
			// 0.
			isUpdate = gewichtDataHelper.updateScaleMeasurementRecord(cValues, scaleMeasurementId);

			if (isUpdate > 0) {
				gewichtDataHelper.manageHistory(scaleMeasurementId);
			}
		}
		
		// Recalculate averages for the old and the new measurement date
		String mtDate = "";
		// Averages are recalculated for the stored date and the date now in the field; when both
		// are equal the same day is passed twice.
		String oldMtDate = "";
		
		oldMtDate = dbDate;
		
		mtDate = etMeasurementDate.getText().toString();
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		// Converts the field from the display format to yyyy-MM-dd; a parse failure throws out of
		// the method after the row was already written.
		Date date = dateFormat.parse(mtDate);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        mtDate = dateFormat.format(date);
		gewichtDataHelper.reCalculateAverages(Constants.USER_ID, oldMtDate,mtDate);
		
		return isUpdate;
	}

	
	/**
	 * Computes BMR in whole kcal from the weight field, height, gender and age; a gender other
	 * than 1 or 2 gives 0.
	 */
	private int getBMRKCal() throws ParseException {
		
		String strWeightValue = etWeight.getText().toString();

		
		// The field may use a comma as decimal separator, but Double.parseDouble needs '.', so
		// "72,4" becomes "72.4".
		if(strWeightValue.contains(",")){
			strWeightValue = etWeight.getText().toString().replace(",", ".");
		}
		double dWeightValue = 0.0;
		int bmr = 0;
		double dBMR = 0.0;


		if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
			
			// The kg value is used as is in metric; imperial weights are converted to kg first.
			dWeightValue = Double.parseDouble(strWeightValue);
		}else{
			dWeightValue = com.obbetia.connect.healthmanager.core.util.Utilities.convertPoundToKg(Double.parseDouble(strWeightValue));
		}

		// Age in whole years from Constants.DOB to now, counted from midnight of the birth date
		// with Joda-Time.
		int iAge = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime()).getYears(); 
		
		if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){

			if (Constants.Gender == 1) {
				// Gender 1 in metric, e.g. 80 kg, 180 cm, age 40: 1100.08 + 900.594 - 270.2 +
				// 66.473 = 1796.947.
				dBMR = ((13.751 * dWeightValue) + (5.0033 * Constants.HeightCM) - (6.755 * iAge)+ 66.473);
			} else if (Constants.Gender == 2) {
				dBMR = ((9.463 * dWeightValue) + (1.8496 * Constants.HeightCM) - (4.6756 * iAge)+ 655.0955);
			}
		}
		else{

			if (Constants.Gender == 1) {
				// The imperial branch turns the kg value back into pounds with 2.205 and the
				// height into inches with 2.54 before applying its coefficients.
				dBMR = (66.473 + (dWeightValue * 2.205 * 6.23) + ((Constants.HeightCM / 2.54) * 12.7) - (6.755 * iAge));
			} else if (Constants.Gender == 2) {
				dBMR = (655.0955 + (dWeightValue * 2.205 * 4.35) + ((Constants.HeightCM / 2.54) * 4.7) - (4.6756 * iAge));
			}
		}
		// The cast truncates, so 1796.947 becomes 1796.
		bmr = (int) dBMR;
		return bmr;
	}


	/**
	 * Multiplies BMR by an activity factor from the device user's level 1 to 5, with separate
	 * tables for gender 1 and all other genders; any other level gives 0.
	 */
	private double getAMRCal(int bmr) {

		double amr=0;

		if (Constants.Gender == 1) {
			// Dereferences the device user directly, so callers check canCheckAMR first.
			int aLevel = Constants.currentBF800User.getActivityLevel();

			if (aLevel == 1) {
				amr = bmr * 1.15F;
			}

			else if (aLevel == 2) {
				// e.g. BMR 1796 at level 2 for gender 1 gives about 2514.4, which callers truncate
				// to 2514.
				amr = bmr * 1.4F;
			}

			else if (aLevel == 3) {
				amr = bmr * 1.5F;
			}

			else if (aLevel == 4) {
				amr = bmr * 1.85F;
			}

			else if (aLevel == 5) {
				amr = bmr * 2.1F;
			}
		} else {
			int aLevel = Constants.currentBF800User.getActivityLevel();

			if (aLevel == 1) {
				amr = bmr * 1.15F;
			}


			else if (aLevel == 2) {
				amr = bmr * 1.35F;
			}

			else if (aLevel == 3) {
				amr = bmr * 1.45F;
			}

			else if (aLevel == 4) {
				amr = bmr * 1.7F;
			}

			else if (aLevel == 5) {
				amr = bmr * 2.0F;
			}

		}

		return amr;
	}

	/**
	 * Writes one link row per entry of medicationData, tied to the edited row or to the row just
	 * inserted.
	 */
	private void insertMedicationRef() {
		int medicationRefMaxValue = gewichtDataHelper.getMedicationRefMaxValue();		
        String sMrClientID = "";
		
		String cDateST = "";
		String gTimeST = "";
		
		// One Date is formatted twice: CreatedDate in local time and GlobalTime in UTC, both with
		// milliseconds.
		Date date = new Date();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
		cDateST = dateFormat.format(date);
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		gTimeST = dateFormat.format(date);
		
		// Each entry takes the next record number, e.g. a max of 10 gives 10 and 11 for two
		// medications, so sources differ within one batch.
		for (int i = 0; i < medicationData.size(); i++) {
			Medication obj = medicationData.get(i);			
			ContentValues mValues = new ContentValues();
			mValues.put("MedicationId",obj.getMedicationId());
			// In add mode mInsertUpdateCounter holds the new row id, so this must run after
			// insertRecord has set it.
			if(isUpdateRecord)
				mValues.put("ScaleMeasurementID",scaleMeasurementId);
			else
				mValues.put("ScaleMeasurementID",mInsertUpdateCounter);
				

			sMrClientID = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MMR"+ com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(medicationRefMaxValue + i);
			
			mValues.put("UserId",Constants.USER_ID);
			mValues.put("Dose",obj.getDoseValue());
			mValues.put("DoseUnit",obj.getDoseUnit());
			mValues.put("HowOftenTaken",obj.getHowOftenTaken());
			mValues.put("CreatedDate",cDateST);				
			mValues.put("GlobalTime",gTimeST);
			mValues.put("Revision",0);
			
			mValues.put("Source",sMrClientID);
			
			// The id returned by each insert is passed on to the history helper.
			int id = gewichtDataHelper.insertMedicationRefRecord(mValues);
			gewichtDataHelper.manageMedicationRefHistory(id);
		}
	}

    /**
     * Takes the medication list returned by MedicationInfoList and shows its names; an edited
     * record has its links replaced right away, while a new record is linked later by
     * UserOperationTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD){
			if (resultCode == Activity.RESULT_OK) {
				medicationData = (ArrayList<Medication>) data.getExtras().getSerializable("MEDICATION_DATA");
				if(medicationData.size() > 0){
					// The returned list is passed through the helper and its result replaces
					// medicationData before the names are joined.
					medicationData = gewichtDataHelper.setMedicationData(medicationData);
					String medicationList="";
					for (Medication obj : medicationData) {
						medicationList = medicationList + obj.getMedicationName() + ";";
					}

					if(!medicationList.equals("")){
						// Trims the final ";" as in onCreate, e.g. "A;B;" becomes "A;B".
						medicationList = medicationList.substring(0, medicationList.length() - 1);
					}					
					etMedicationName.setText(medicationList);
				}else{
					etMedicationName.setText("");
				}
			}
		}
		else if(requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD){
			if (resultCode == Activity.RESULT_OK) {
				medicationData = (ArrayList<Medication>) data.getExtras().getSerializable("MEDICATION_DATA");
				if(medicationData.size() > 0){
					medicationData = gewichtDataHelper.setMedicationData(medicationData);
					String medicationList="";
					for (Medication obj : medicationData) {
						medicationList = medicationList + obj.getMedicationName() + ";";
					}
					
					if(!medicationList.equals("")){
						medicationList = medicationList.substring(0, medicationList.length() - 1);
					}
					etMedicationName.setText(medicationList);
				}else{
					etMedicationName.setText("");
				}
				
				// For an existing record the old links are deleted and the new list inserted at
				// once, on the UI thread, before Update is pressed.
				gewichtDataHelper.deleteMedicationRef(scaleMeasurementId);				
				insertMedicationRef();				
			}
		}
    }

	/**
	 * Inserts a new manual measurement from the fields, links history and recalculates averages
	 * for its date; returns the new row id, or 0 when any step inside the try fails.
	 */
	private int insertRecord() throws ParseException {

		int id = 0;
		try {
			ContentValues cValues = new ContentValues();
			
			String mMn = "";

			String hr = "";
			String min = "";
			String sec = "";
			String sMeridian = "";

			// Seconds come from the current clock, so two saves within one minute get different
			// times.
			dateFormat = new SimpleDateFormat("ss",Locale.getDefault());
			sec = dateFormat.format(new Date());


			if(Constants.TIME_FORMAT.equals("24-hours")){
				dateFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH",Locale.getDefault());
				hr = simpleDateFormat.format(date);
				simpleDateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				min = simpleDateFormat.format(date);
				sMeridian = "";
			}else{

				dateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				DateFormatSymbols symbol = new DateFormatSymbols(Locale.getDefault());
				symbol.setAmPmStrings(meridianFormat);
				dateFormat.setDateFormatSymbols(symbol);
				Date date = dateFormat.parse(etMeasurementTime.getText().toString());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh",Locale.getDefault());
				hr = simpleDateFormat.format(date);
				simpleDateFormat = new SimpleDateFormat("mm",Locale.getDefault());
				min = simpleDateFormat.format(date);
				simpleDateFormat = new SimpleDateFormat("a",Locale.getDefault());
				sMeridian = simpleDateFormat.format(date);

			}



			// Builds the same combined date-time text as updateRecord, e.g. "<date> 07:45:12 PM"
			// in 12-hour mode.
			mMn = etMeasurementDate.getText().toString() + " " + hr + ":" + min + ":" + sec + " " + sMeridian;

			
			Date date = null;
		
			if(Constants.TIME_FORMAT.equals("24-hours")){
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " HH:mm:ss",Locale.getDefault());
			}else{
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " hh:mm:ss a",Locale.getDefault());
			}
			// The combined text is normalized to a 24-hour "yyyy-MM-dd HH:mm:ss" string.
			date = dateFormat.parse(mMn);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			mMn = dateFormat.format(date);

			double weightKG = 0.0,weightLB = 0.0,boneMassKG =0.0,boneMassLB=0.0;

			double waterPct = 0;
			double musclePct = 0;

			String sWater = etWater.getText().toString();
			String sMuscle = etMuscle.getText().toString();

			
			
            // New records take the device user's activity level when one is set, otherwise 1.
            int activityGrade = 0;
			if(canCheckAMR(Constants.currentBF800User)){
				activityGrade = Constants.currentBF800User.getActivityLevel();
			}else{
				activityGrade = 1;
			}
			
			
			String sBoneMass = etBonemass.getText().toString();
			String sWeight = etWeight.getText().toString();
			String sBodyFat = etBodyfat.getText().toString();

			String createdDate = "";
			String globalDate ="";

			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			createdDate = dateFormat.format(new Date());

			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
			symbol.setDecimalSeparator(separator.charAt(0));
			decimalFormat = new DecimalFormat("0.0",symbol);
			decimalFormat.setGroupingSize(0);
			
			
			// The current max value feeds the record number in the source string; id is
			// overwritten below with the real insert result.
			id = gewichtDataHelper.getScaleMeasurementMaxValue();			

			String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SCM"+ com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(id);
		
			// Weight is parsed in the entered unit and the other unit is derived, e.g. in metric
			// the pound value comes from convertKgToPound.
			if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
				
				weightKG = decimalFormat.parse(sWeight).doubleValue();
				weightLB = com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(weightKG,true);
				
				if(sBoneMass.length() != 0){
					boneMassKG = decimalFormat.parse(sBoneMass).doubleValue();
					boneMassLB = com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(boneMassKG,true);
				}
			}
			else{
				
				decimalFormat.setMaximumFractionDigits(1);
				weightLB = decimalFormat.parse(sWeight).doubleValue();
				weightKG = com.obbetia.connect.healthmanager.core.util.Utilities.convertPoundToKg(weightLB);
				
				if (sBoneMass.length() != 0) {
					boneMassLB = decimalFormat.parse(sBoneMass).doubleValue();
					boneMassKG = com.obbetia.connect.healthmanager.core.util.Utilities.convertPoundToKg(boneMassLB);
				}
			}

            if(sWater.length() == 0)
                waterPct =0;
            else
                waterPct =decimalFormat.parse(sWater).doubleValue();

            if(sMuscle.length() == 0)
                musclePct =0;
            else
                musclePct =decimalFormat.parse(sMuscle).doubleValue();
			
			double bodyFatPct = 0;
			
			if (sBodyFat.length() == 0) {
				bodyFatPct = 0;
			} else {
				bodyFatPct = decimalFormat.parse(sBodyFat).doubleValue();
			}

			// BMI, BMR and AMR are derived from the same weight field that was just parsed.
			scaleBMI = getBMI();
			int bmr = getBMRKCal();
            int amr;
			
			if(canCheckAMR(Constants.currentBF800User)){
				amr = (int)getAMRCal(bmr);
			}else{
				amr = 0;
			}
			
			// Reparses the normalized text to get a Date for the separate date column.
			Date mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(mMn);
			cValues.put("MeasurementDate",
					new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(mDate));
			
			mMn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(mDate);
			
			// dateFormat still holds the UTC format here
			globalDate = dateFormat.format(new Date());
			cValues.put("UserId", Constants.USER_ID);
			cValues.put("MeasurementTime",mMn);
			
			cValues.put("WeightKg", weightKG);
			cValues.put("WeightPound", weightLB);
			
			if (bodyFatPct > 0) {
				cValues.put("BodyFatPct", bodyFatPct);
			}
			if (waterPct > 0) {
				cValues.put("WaterPct", waterPct);
			}
			if (musclePct > 0) {
				cValues.put("MusclePct", musclePct);
			}

			if (boneMassKG > 0) {
				cValues.put("BoneMassKg", boneMassKG);
			}
			if (boneMassLB > 0) {
				cValues.put("BoneMassPound", boneMassLB);	
			}
			
			cValues.put("BMI", scaleBMI);
			cValues.put("BMRKCal", bmr);
			// AMR is always put, 0 when no device user is set.
			cValues.put("AMRKCal", amr);
			cValues.put("ActivityGrade", activityGrade);
			
			// Marks the row as added manually, which later makes getData keep its fields editable.
			cValues.put("IsAddedManually", true);
			
			cValues.put("IsUpdatedManually",false);
			cValues.put("DeviceId", 0);
			cValues.put("CreatedDate", createdDate);
			cValues.put("GlobalTime", globalDate);
			cValues.put("IsDeleted", false);
			cValues.put("IsNewRecord", true);
			cValues.put("Comment", etComment.getText().toString());
			
			cValues.put("IncludeInGraph", true);
			cValues.put("Source", source);
			cValues.put("Impedance", 0);
			// The helper's return value is the new row id used for history, medication links and
			// the result intent.
			id = gewichtDataHelper.insertScaleMeasurementRecord(cValues);

			insertedId = id;
			if (id > 0) {
				gewichtDataHelper.manageHistory(id);
			}
		} catch (Exception e) {
			id = 0;
			Log.e(TAG, "insertRecords()", e);
			log.error("insertRecords() - ", e);
		}
		String mtDate = "";
		String oldMtDate = "";

		String strMeasurementDate =  etMeasurementDate.getText().toString();
		dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		// Converts the field to yyyy-MM-dd; both arguments below are this one date, since a new
		// record has no previous day.
		Date date = dateFormat.parse(strMeasurementDate);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		oldMtDate = dateFormat.format(date);

		mtDate = oldMtDate;	

		gewichtDataHelper.reCalculateAverages(Constants.USER_ID, mtDate,oldMtDate);
		return id;
	}
	
	/**
	 * Computes BMI from the weight field: kg over metres squared in metric, or 703 times lb over
	 * inches squared in imperial, where a zero height gives 0.
	 */
	private double getBMI() {
		
		String strWeightValue = etWeight.getText().toString();
		
		if(strWeightValue.contains(",")){
			strWeightValue = etWeight.getText().toString().replace(",", ".");
		}
		double dWeightValue = 0.0;
		double bmi = 0.0;

		if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
			
			// e.g. 80 kg and 180 cm: 1.8 squared is 3.24, and 80 / 3.24 is about 24.69.
			double heightMeter = (double) Constants.HeightCM / 100;
			dWeightValue = Double.parseDouble(strWeightValue);
			bmi = dWeightValue / (heightMeter * heightMeter);
		}else{

			// Height in inches, e.g. 5 ft 11 in gives 71, so 176 lb gives 703 * 176 / 5041, about
			// 24.54.
			double heightMeter = (Constants.HeightFeet * 12) + (double)Constants.HeightInch;
			
			if(heightMeter > 0) {
				dWeightValue = Double.parseDouble(strWeightValue);
				bmi = 703 * dWeightValue / (heightMeter * heightMeter);
			}
		}

		return bmi;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Fills the fields of a new record with the current date and time, the last stored weight (50
	 * kg when none is above 0) and the BMR for that weight.
	 */
	private void setDefaultData() throws ParseException {
		
		String gewichtMeasurementTime = "";
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date d = new Date(System.currentTimeMillis());
		etMeasurementDate.setText(simpleDateFormat.format(d));
		
		if(Constants.TIME_FORMAT.equals("24-hours")){
			// The trailing space in the 24-hour pattern keeps the text splittable at " " by the
			// time click handler.
			simpleDateFormat = new SimpleDateFormat("HH:mm ",Locale.getDefault());
		}else{
			simpleDateFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
		}
		DateFormatSymbols symbol = new DateFormatSymbols(Locale.getDefault());
		// Reloads the AM/PM strings so the formatted time matches what later parsers expect.
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		symbol.setAmPmStrings(meridianFormat);
		simpleDateFormat.setDateFormatSymbols(symbol);
		gewichtMeasurementTime = simpleDateFormat.format(d);
		etMeasurementTime.setText(gewichtMeasurementTime);



		// The helper's result is dereferenced directly; its weight is read in the global unit.
		ScaleMeasurement obj = gewichtDataHelper.getUserWeight();
		float weight = 0;
		if(Constants.METRIC_FORMAT.equals(Constants.METRIC)){
			weight = obj.getWeightKg();
		}
		else{
			weight = obj.getWeightPound();
		}
		// With no positive stored weight, 50 kg is shown, converted to pounds in imperial.
		if(weight <= 0){
			if(Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)){
				etWeight.setText(GewichtCalculations.getCulturedNo(this,com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(50.0,true)));
			}
			else{
				etWeight.setText(GewichtCalculations.getCulturedNo(this, 50.0));
			}
		}
		else{
			etWeight.setText(GewichtCalculations.getCulturedNo(this, weight));
		}
		
		// Runs after the weight is set, because getBMRKCal reads the weight field.
		etBmr.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),"%,d", getBMRKCal()));
	}
	
	@Override
	public void onResume() {
		// Reloads the separator and AM/PM strings on every resume and rebuilds either helper if it
		// is null.
		super.onResume();
		separator = getResources().getString(R.string.separator);
		meridianFormat = getResources().getStringArray(R.array.time_ampm);
		if (gewichtDataHelper == null)
			gewichtDataHelper = new GewichtDataHelper(getApplicationContext());
		if (commonDataHelper == null)
			commonDataHelper = new CommonDataHelper(getApplicationContext());
	}

	@Override
	public void onTimeSet(int hour, int minute) {
		// The picker reports a 24-hour hour and minute; setCurrentTime formats them for the field.
		setCurrentTime(hour,minute);
	}


	@Override
	public void onDateSet(int year,int monthOfYear,int dayOfMonth) {
		// Updates the calendar seeded by the date click handler, keeping its time of day.
		measurementDateCalendar.set(Calendar.YEAR, year);
		measurementDateCalendar.set(Calendar.MONTH,monthOfYear);
		measurementDateCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
		SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		String measurementDate = formatter.format(measurementDateCalendar.getTime());
		etMeasurementDate.setText(measurementDate);

		// Restores the locale switched on in the date click handler, before the time check runs.
		commonDataHelper.changeLocale(false);
		// A new date can make the current time lie past the limit, so the time is checked again.
		checkCurrentDate();
		etMeasurementTime.requestFocus();

	}

	@Override
	public void onDateCancel() {
		// Cancel restores the locale as well, so each opened date picker ends with a switch back.
		commonDataHelper.changeLocale(false);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

	}

	/**
	 * Combines the date field and time field into one moment and, when compareTime reports a
	 * positive value for it, resets the time field to the current hour and minute.
	 */
	private void checkCurrentDate(){

		SimpleDateFormat dfDate  = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		String timeFull = etMeasurementTime.getText().toString();

		int startIndex = timeFull.indexOf(":");
		int endIndex = timeFull.indexOf(" ");
		mHr = timeFull.substring(0, startIndex);
		mMin = timeFull.substring(startIndex + 1, endIndex);
		mMeridian = timeFull.substring(endIndex + 1);

		// Same hour offset rules as the time click handler, e.g. "07:45" with the second AM/PM
		// string gives hour 19.
		if (mMeridian.equals(meridianFormat[1]) && !mHr.equals("12")) {
			mHourDifference = 12;
		} else if (mHr.equals("12") && mMeridian.equals(meridianFormat[1])) {
			mHourDifference = 0;
		} else if (mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
			mHourDifference = 0;
			mHr = mHr + "";
			int hr = Integer.parseInt(mHr);
			hr -= 12;
			mHr = hr + "";
		} else {
			mHourDifference = 0;
		}

		Calendar cal = Calendar.getInstance();

		try {
			cal.setTime(dfDate.parse(etMeasurementDate.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// In 24-hour mode the hour text is already 0 to 23; in 12-hour mode the offset is added.
		if( Constants.TIME_FORMAT.equals("24-hours")){
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHr));
		}else{
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHr)+mHourDifference);
		}
		// Seconds and milliseconds are cleared so only hour and minute take part in the
		// comparison.
		cal.set(Calendar.MINUTE, Integer.parseInt(mMin));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		int value = com.obbetia.connect.healthmanager.core.util.Utilities.compareTime(cal.getTime());
		if(value > 0){
			Calendar currentDateTime = Calendar.getInstance();
			int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
			int minute = currentDateTime.get(Calendar.MINUTE);
			setCurrentTime(hour, minute);
		}
	}

	/**
	 * True only when compareDate returns 0 for the date in the field; a date that cannot be parsed
	 * gives false.
	 */
	private boolean isMaxTimeLimitSet(){

		boolean isMaxTimeLimitSet =false;
		SimpleDateFormat dfDate  = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		try {
			Date measurementDate = dfDate.parse(etMeasurementDate.getText().toString());
			int compareDate = com.obbetia.connect.healthmanager.core.util.Utilities.compareDate(measurementDate);
			if(compareDate == 0)
				isMaxTimeLimitSet = true;

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isMaxTimeLimitSet;
	}

	/**
	 * Writes hour and minute into the time field with two digits each, e.g. 7:05 becomes "07:05 "
	 * in 24-hour mode, keeping the trailing space.
	 */
	private void setCurrentTime(int hourOfDay,int minute){
		mHr = hourOfDay + "";
		mMin = minute + "";


		if (mHr.length() != 2)
			mHr = "0" + mHr;
		if (mMin.length() != 2)
			mMin = "0" + mMin;
		if(Constants.TIME_FORMAT.equals("24-hours")){
			etMeasurementTime.setText(mHr + ":" + mMin + " ");
		}else{
			mMeridian = "";

			// Converts to 12-hour form: 19 becomes 7 with entry 1, 0 becomes 12 with entry 0, 12
			// stays 12 with entry 1, and 1 to 11 keep entry 0.
			if (hourOfDay > 12) {
				hourOfDay = hourOfDay - 12;
				mMeridian = meridianFormat[1];
			} else if (hourOfDay == 0) {
				hourOfDay = hourOfDay + 12;
				mMeridian = meridianFormat[0];
			} else if (hourOfDay == 12) {
				mMeridian = meridianFormat[1];
			} else {
				mMeridian = meridianFormat[0];
			}

			// Hour and minute are padded again after the conversion, e.g. 19:05 shows "07:05 "
			// followed by entry 1.
			mHr = hourOfDay + "";
			mMin = minute + "";

			if (mHr.length() != 2)
				mHr = "0" + mHr;
			if (mMin.length() != 2)
				mMin = "0" + mMin;

			etMeasurementTime.setText(mHr + ":" + mMin + " " + mMeridian);
		}

	}

	@Override
	public void onBackPressed() {
		// Sets the flag before leaving by Back; finish sets it too for every other exit.
		Constants.IS_NEW_TASK = true;
		super.onBackPressed();
	}

    @Override
    public void finish() {
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

	/**
	 * Runs the database work for save (argument true) or delete (argument false) in the
	 * background, then returns the outcome to the caller and finishes the activity.
	 */
	private class UserOperationTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The same non-cancelable progress dialog is reused by every run.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(WeightUpdateData.this);
			}
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean isUpdatedOrInserted = params[0];
			if (isUpdatedOrInserted) {
				// isUpdateRecord picks insert or update; the fields are read on the background
				// thread.
				if (!isUpdateRecord) {
					try {
						mInsertUpdateCounter = insertRecord();
						if (mInsertUpdateCounter > 0) {
							// Reloads the new row so the result intent can carry it as JSON.
							scaleMeasurement= gewichtDataHelper.getScaleMeasurementByMeasurementId(mInsertUpdateCounter);
						}
                        Constants.isGewichtGraphNeedToUpdate = true;
                        Constants.UPDATE_GEWICHT_GUAGE = true;
                        Constants.isGewichtRecordAddedOrUpdated = true;
						// Medication links are written only after a successful insert, since they
						// need the new row id; a non-empty medication field implies medicationData
						// was set from a returned list.
						if(mInsertUpdateCounter > 0 && etMedicationName.getText().toString().length() > 0){
							insertMedicationRef();
						}
					} catch (ParseException  e) {
						Log.e(TAG, "UserOperationTask : Insert Record", e);
						log.error("UserOperationTask : Insert Record", e);
					}

				} else if (isUpdateRecord) {
					try {
						mInsertUpdateCounter = updateRecord();

						if (mInsertUpdateCounter > 0) {
							scaleMeasurement= gewichtDataHelper.getScaleMeasurementByMeasurementId(scaleMeasurementId);
						}

						Constants.isGewichtGraphNeedToUpdate = true;
                        Constants.UPDATE_GEWICHT_GUAGE = true;
						Constants.isGewichtRecordAddedOrUpdated = true;

					} catch (ParseException e) {
						Log.e(TAG, "UserOperationTask : Update Record", e);
						log.error("UserOperationTask : Update Record", e);
					}
				}
			} else {
                // Deletes the row, updates its history, removes its medication links and
                // recalculates averages for the date shown in the field; any exception is logged
                // and the result is still reported as a delete.
                try {
                    gewichtDataHelper.deleteScaleMeasurementRecord(scaleMeasurementId);

                    gewichtDataHelper.manageHistory(scaleMeasurementId);

                    gewichtDataHelper.deleteMedicationRef(scaleMeasurementId);

                    String mtDate = etMeasurementDate.getText().toString();
                    SimpleDateFormat dfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                    Date date = dfDate.parse(mtDate);
                    SimpleDateFormat dfDate1 = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
                    mtDate = dfDate1.format(date);
                    gewichtDataHelper.reCalculateAverages(Constants.USER_ID, mtDate, mtDate);
                }catch (Exception e){
                    Log.e(TAG, "UserOperationTask : Delete Record "+e);
                    log.error(TAG, "UserOperationTask : Delete Record", e);
                }
            }
			// Returns the argument unchanged, so onPostExecute knows which path ran, not whether
			// it succeeded.
			return isUpdatedOrInserted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				// After a save, the screen closes only when insert or update reported success;
				// otherwise it stays open with the fields as entered.
				if (mInsertUpdateCounter > 0) {
					Intent intent = new Intent();
					intent.putExtra("operation", "Update");
					intent.putExtra("date", etMeasurementDate.getText().toString());
					intent.putExtra("time", etMeasurementTime.getText().toString());
					intent.putExtra("weight", etWeight.getText().toString());
					intent.putExtra("id", scaleMeasurementId);
					intent.putExtra("bmi", scaleBMI);
					intent.putExtra("insertId", insertedId);
					intent.putExtra("CurrentMeasurement", new Gson().toJson(scaleMeasurement));
					intent.putExtra("dataListPosition", getIntent().getIntExtra("dataListPosition", 0));
					intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
					// -1 is Activity.RESULT_OK; "operation" is "Update" for both insert and
					// update, and "insertId" tells a new row apart.
					setResult(-1, intent);
					finish();
				}
			} else {
				// Delete always returns a result and finishes, with the "Delete" operation and the
				// row's last shown values.
				Intent intent = new Intent();
				intent.putExtra("operation", "Delete");
				intent.putExtra("date", etMeasurementDate.getText().toString());
				intent.putExtra("time", etMeasurementTime.getText().toString());
				intent.putExtra("weight", etWeight.getText().toString());
				intent.putExtra("id", scaleMeasurementId);
				intent.putExtra("insertId", insertedId);
				intent.putExtra("dataListPosition", getIntent().getIntExtra("dataListPosition", 0));
				intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
				setResult(-1, intent);
				finish();
			}
		}

	}
}
