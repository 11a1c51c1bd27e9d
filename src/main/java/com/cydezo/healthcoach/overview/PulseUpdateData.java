/*
 * Provides an Android screen for adding or editing one pulse-oximetry reading: a day, start and
 * end times, SpO2 minimum, maximum and average, average pulse, a comment and linked medications.
 * onCreate reads the launching intent's extras to choose between a new record, prefilled with the
 * current date and time, and an edit of a stored measurement loaded through PulseDataHelper.
 * Number fields are set through a number-picker dialog, and dates and times through picker
 * fragments that call back into this activity. Saving checks the fields, then inserts or updates
 * the record, queues it for sync and recalculates that day's averages. It then raises refresh
 * flags in Constants and returns the record to the caller before finishing.
 */
package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.controls.TimePickerFragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.dalnenor.bleapi.enums.POMeasurements;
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
 * Handles its own view clicks and receives the date and time picker results through the listener
 * interfaces implemented here.
 */
public class PulseUpdateData extends BaseActivity implements
		View.OnClickListener, OnDateSetListener ,OnDateCancelListener,OnTimeSetListener {
	private final Logger log = LoggerFactory.getLogger(PulseUpdateData.class);
	
	private EditText etPulseDateUpdate;
	private EditText etPulseStartDateUpdate;
	private EditText etPulseEndDateUpdate;
	private EditText etPulseSpoMinUpdate;
	private EditText etPulseSpoMaxUpdate;
	private EditText etPulseSpoAvgUpdate;
	private EditText etPulseAvgUpdate;
	private EditText etPulseMedication;

	private EditText etPulseCommentUpdate;
	private TextView tvManualMeasurement;
	private TextView tvMedicationLink;
	private TextView tvDate;
	/**
	 * Set by showDatePicker from the current date text and then changed by onDateSet, so onDateSet
	 * relies on showDatePicker having run first.
	 */
	private Calendar dateTimeCalendar;
	private View btnUpdate;
	/**
	 * Written only by insertRecords, which stores the value returned by the insert.
	 */
	private int insertedRecordId;
	
	/**
	 * Read from the intent extra "isUpdatedRecord". It decides whether the delete icon shows,
	 * whether saving updates or inserts, and which request code the medication list is opened
	 * with.
	 */
	private boolean isUpdateRecord = false;
	/**
	 * Holds the medications linked to this reading. It is loaded in edit mode, replaced by results
	 * from the medication list, attached to the measurement on save, and turned into reference
	 * rows by insertMedicationRef.
	 */
	private ArrayList<Medication> medicationData=new ArrayList<Medication>();
	private CommonDataHelper commonDataHelper;
	private MedicationDataHelper medicationDataHelper;
	/**
	 * Holds the helper's return value from the last insert or update. After an insert it is the
	 * new measurement id, which insertMedicationRef uses for its reference rows.
	 */
	public int insertOrUpdateDataCount;
	/**
	 * Extra key that marks an edit request; onCreate reads the same key as a literal.
	 */
	public static String IS_UPDATE = "isUpdatedRecord";
	/**
	 * Id from the "id" extra. It is used to load the record being edited and to delete its
	 * medication references when they are replaced.
	 */
	private int poMeasurementId;
	public PulseDataHelper puHelper;
	private Calendar dateAndTime;
	/**
	 * Scratch values shared by the time flow: setTimeFromDialog splits the current time text into
	 * them, and onTimeSet rebuilds the text from them.
	 */
	private int mHourDifference;
	private String mHr, mMin, mMeridian;
	/**
	 * Morning and afternoon labels from R.array.time_ampm. Index 0 is used for morning hours and
	 * index 1 for afternoon hours. The array is loaded by setDefaultValues or
	 * setMeasurementValuses, and onCreate calls one of them.
	 */
	private String[] meridianFormat;
	/**
	 * The stored record being edited. The delete and update paths read and change it, and it is
	 * not loaded when adding.
	 */
	private POMeasurements poMeasurement;
	private SimpleDateFormat dateFormat;
	/**
	 * Day string in yyyy-MM-dd form that is passed as both ends of the range for recalculating
	 * averages.
	 */
	private String measurementDate;
	private Toolbar toolbar;
	private ProgressDialog progressDialog;
	
	Context context;
	private static final String TAG = PulseUpdateData.class
			.getSimpleName();
	/**
	 * Holds "start" or "end". onClick sets it before opening the time picker so that onTimeSet
	 * knows which time box to fill.
	 */
	public String date = "";
	/**
	 * When true, a save also stores the saved day in Constants.categoryDate.
	 */
	private boolean isFromCategory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulse_update_data);
		context = PulseUpdateData.this;
		puHelper = new PulseDataHelper(context);
		etPulseDateUpdate = (EditText) findViewById(R.id.etPulseDateUpdate);
		etPulseStartDateUpdate = (EditText) findViewById(R.id.etPulseStartDateUpdate);
		etPulseEndDateUpdate = (EditText) findViewById(R.id.etPulseEndDateUpdate);
		etPulseSpoMinUpdate = (EditText) findViewById(R.id.etPulseSpoMinUpdate);
		etPulseSpoMaxUpdate = (EditText) findViewById(R.id.etPulseSpoMaxUpdate);
		etPulseSpoAvgUpdate = (EditText) findViewById(R.id.etPulseSpoAvgUpdate);
		etPulseAvgUpdate = (EditText) findViewById(R.id.etPulseAvgUpdate);
		etPulseCommentUpdate = (EditText) findViewById(R.id.etPulseCommentUpdate);
		etPulseMedication = (EditText) findViewById(R.id.etPulseMedication);
		btnUpdate = findViewById(R.id.btnUpdate);
		tvManualMeasurement = (TextView) findViewById(R.id.tvManualMeasurement);
		tvMedicationLink = (TextView) findViewById(R.id.tvMedicationLink);

		// Appends a superscript asterisk to the date label's current text; Html.fromHtml renders
		// the sup tag and the non-breaking space.
		tvDate = (TextView) findViewById(R.id.tvDate);
		String sText = tvDate.getText().toString();
		sText += "<sup>&nbsp;*</sup>";
		tvDate.setText(Html.fromHtml(sText));
		// Shows the add-medications link bold and underlined; clicks on it go to onClick like the
		// other fields.
		String unterLine = "<u>" + "<b>" + getString(R.string.Glucose_DataEdit_AddMedications) + "</b>"+ "</u>";
		tvMedicationLink.setText(Html.fromHtml(unterLine));
		tvMedicationLink.setOnClickListener(this);		

		etPulseDateUpdate.setOnClickListener(this);
		etPulseAvgUpdate.setOnClickListener(this);
		etPulseStartDateUpdate.setOnClickListener(this);
		etPulseEndDateUpdate.setOnClickListener(this);
		etPulseSpoAvgUpdate.setOnClickListener(this);
		etPulseSpoMaxUpdate.setOnClickListener(this);
		etPulseSpoMinUpdate.setOnClickListener(this);
		// The medication box is display-only and changes only through results from the medication
		// list screen.
		etPulseMedication.setEnabled(false);
		btnUpdate.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// The extras bundle is read without a null check. An orientation of 0 locks portrait,
			// 1 locks sensor landscape, and any other value leaves the orientation as it is.
			int orientation = bundle.getInt("orientation");
			this.isUpdateRecord = bundle.getBoolean("isUpdatedRecord", false);
			this.poMeasurementId = bundle.getInt("id");

			if (orientation == 0) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == 1) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			// The flag was read from the same key, so when it is true the key is present and the
			// edit branch runs. The inner else branch serves as an add-mode fallback.
			if (isUpdateRecord) {
				if (bundle != null) {
					if (bundle.containsKey(IS_UPDATE)) {
						tvManualMeasurement
								.setText(getResources()
										.getString(
												R.string.ScaleDetailVC_EditManualData));

						this.medicationData = puHelper
								.getMedicationName(poMeasurementId);

						// Joins the names with ";" and then drops the trailing separator. For
						// example, names A and B give "A;B;" and then "A;B", while an empty list
						// leaves an empty box.
						String strMedication = "";
						for (Medication i : medicationData) {
							strMedication += i.getMedicationName() + ";";
						}
						String editedMedicationString = "";
						if (!strMedication.equals("")) {
							editedMedicationString = strMedication.substring(
									0, strMedication.length() - 1);
						}

						etPulseMedication.setText(editedMedicationString);

						this.poMeasurement = puHelper
								.getPOMeasurementById(poMeasurementId);
						// For readings that were not entered by hand, the measured values are
						// locked. Only the day, times, comment and medications stay editable.
						if (!this.poMeasurement.isIsAddedManually()) {
							etPulseSpoMinUpdate.setEnabled(false);
							etPulseSpoMaxUpdate.setEnabled(false);
							etPulseSpoAvgUpdate.setEnabled(false);
							etPulseAvgUpdate.setEnabled(false);
						}
						setMeasurementValuses(poMeasurement);
					} else {
						setDefaultValues();
						tvManualMeasurement.setText(getResources().getString(
								R.string.ScaleDetailVC_AddManualData));
					}
				}

			} else {
				setDefaultValues();
				tvManualMeasurement.setText(getResources().getString(
						R.string.ScaleDetailVC_AddManualData));
			}
			
		}
		
		// Runs after the mode is known because the delete icon's visibility depends on
		// isUpdateRecord.
		displayToolbar();
		
	}
	
	/**
	 * Sets up the toolbar with no title and a hidden save label, and turns the info icon into a
	 * delete button that is shown only in edit mode.
	 */
	private void displayToolbar() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
		if (isUpdateRecord) {
			ivInfo.setVisibility(View.VISIBLE);
		} else {
			ivInfo.setVisibility(View.GONE);
		}
		ivInfo.setImageResource(R.drawable.ic_menu_delete);
		// After confirmation, the handler deletes the record, queues its id for sync, recalculates
		// averages for its day, raises the pulse refresh flags and returns DeletedRecordId with
		// RESULT_OK.
		ivInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(PulseUpdateData.this);
				alertDialogueBuilder.setTitle(R.string.DeleteMeasurement_btnDeleteMessage);
				alertDialogueBuilder.setMessage(R.string.DeleteMeasurement_lblConfirmationMessage).setCancelable(false).setPositiveButton(R.string.btn_Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								puHelper.deleteMeasurement(poMeasurement.getPOMeasurementId());
								
								puHelper.insertIntoSyncQ(poMeasurement.getPOMeasurementId(),context);
								
								// If an earlier save in this activity returned a positive count,
								// the record is reloaded so that its stored start date is the one
								// used below.
								if (insertOrUpdateDataCount > 0) {

				                    poMeasurement = puHelper.getPOMeasurementById(poMeasurement.getPOMeasurementId());
								}

								
								// The start date is stored as "yyyy-MM-dd HH:mm:ss". getDate
								// parses it and the yyyy-MM-dd formatter keeps only the day, which
								// is then passed as both the first and last day to recalculate.
								measurementDate=poMeasurement.getStartDate().toString();
								dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

								Date date = getDate(measurementDate);
								measurementDate=dateFormat.format(date);
								
								puHelper.reCalculateAverages(Constants.USER_ID, measurementDate, measurementDate);
								
								Constants.pulse_record_delete = true;
								Constants.isPulsetGraphNeedToUpdate = true;
								Constants.UPDATE_PULSE_GUAGE=true;
								Constants.isPulseRecordAddedOrUpdated = true;
								Intent returnIntent = new Intent();
								returnIntent.putExtra("DeletedRecordId", poMeasurement.getPOMeasurementId());
								setResult(RESULT_OK, returnIntent);
								finish();

							}
						}).setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = alertDialogueBuilder.create();
				alert.show();
				// The flag is set as soon as the dialog shows, whatever the user answers.
				Constants.IS_NEW_TASK = true;
			

			}
		});
	
	}

	/**
	 * Parses the date box with Constants.DATE_FORMAT and passes the year, the zero-based Calendar
	 * month and the day to the picker fragment. changeLocale(true) is undone by
	 * changeLocale(false) in onDateSet or onDateCancel. If parsing fails, the trace is printed and
	 * no picker opens.
	 */
	private void showDatePicker() {
		try {
			// commonDataHelper is created in onResume, which runs before any click can reach this
			// method.
			commonDataHelper.changeLocale(true);
			Date date = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault()).parse(etPulseDateUpdate.getText()
					.toString());

			dateTimeCalendar = Calendar.getInstance();
			dateTimeCalendar.setTime(date);
			int year = dateTimeCalendar.get(Calendar.YEAR);
			int month = dateTimeCalendar.get(Calendar.MONTH);
			int day = dateTimeCalendar.get(Calendar.DAY_OF_MONTH);

			Bundle b = new Bundle();
			b.putInt("Year", year);
			b.putInt("Month", month);
			b.putInt("Day", day);

			DatePickerFragment fragobj = new DatePickerFragment();
			fragobj.setArguments(b);
			fragobj.show(getFragmentManager(), "datePicker");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends each click to its action. Pulse is limited to 40–199 and each SpO2 field to 60–99 by
	 * the number-picker bounds.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUpdate:
			try {
				// Parse failures from the save are printed here, and the screen stays open.
				insertMeasurement();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case R.id.tvMedicationLink:
			addMedicationToMeasurement();
			break;
		case R.id.etPulseDateUpdate:
			showDatePicker();
			break;
		case R.id.etPulseAvgUpdate:
			showDialog(40,199,etPulseAvgUpdate);
			break;
		case R.id.etPulseStartDateUpdate:
			// The target is set before the picker opens because onTimeSet writes only to the box
			// named by date.
			date="start";
			setTimeFromDialog(etPulseStartDateUpdate);
			break;
		case R.id.etPulseEndDateUpdate:
			date="end";
			setTimeFromDialog(etPulseEndDateUpdate);
			break;

		case R.id.etPulseSpoAvgUpdate:
			showDialog(60,99,etPulseSpoAvgUpdate);
			break;

		case R.id.etPulseSpoMaxUpdate:
			showDialog(60,99,etPulseSpoMaxUpdate);
			break;

		case R.id.etPulseSpoMinUpdate:
			showDialog(60,99,etPulseSpoMinUpdate);
			break;

		}
	}
	
	/**
	 * Shows the given text under the required-field title, with one OK button that only dismisses
	 * the dialog.
	 */
	public void showErrorMessage(String ErrNo) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.Validations_RequireFieldMessage);
		dialog.setMessage(ErrNo);
		dialog.setNeutralButton(R.string.Btn_Ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog.create().show();

	}
	
	/**
	 * Every close path passes through here, including save and delete, so IS_NEW_TASK is always
	 * raised before the activity finishes.
	 */
	@Override
    public void finish() {
		Constants.IS_NEW_TASK = true;
		super.finish();
    }
	
	/**
	 * Builds a measurement from the fields and inserts it like insertMeasurement does, but a
	 * failed check here shows its message without stopping the insert. It starts from
	 * getMeasurementMaxValue and returns the insert's result when both averages are filled. If an
	 * exception occurs it is logged and the value held at that point is returned.
	 */
	public int insertRecords() throws ParseException {
		
		int mCurrentCount = 0;
		mCurrentCount = puHelper.getMeasurementMaxValue();
		try{
			POMeasurements poMeasurements =new POMeasurements();

			poMeasurements.setDeviceClientRelationshipSource("");
			
			// Preset values stay in the record unless the checks below replace them.
			poMeasurements.setSPO2AvgVal(97);
			poMeasurements.setSPO2MinVal(94);
			poMeasurements.setSPO2MaxVal(97);
			poMeasurements.setPulseMinVal(60);
			
			String spoAvg =getResources().getString(R.string.DataExport_PDF_SPOAVG);
			String pulseAvg =getResources().getString(R.string.lblPulseAvg);
			String validation=spoAvg +"\n"+pulseAvg;
			String date=etPulseDateUpdate.getText().toString();
			String startTime=etPulseStartDateUpdate.getText().toString();
			String endTime=etPulseEndDateUpdate.getText().toString();
			String spoavg=etPulseSpoAvgUpdate.getText().toString();
			String pulseavg=etPulseAvgUpdate.getText().toString();
			String spoMin=etPulseSpoMinUpdate.getText().toString();
			String spoMax=etPulseSpoMaxUpdate.getText().toString();
			
			Date today = new Date();
			// Nothing is built or inserted unless both averages have text.
			if(!spoavg.isEmpty() && !pulseavg.isEmpty())
			{
			int spoMinVal=0;
			if(spoMin!=null &&!spoMin.equalsIgnoreCase("")){
				spoMinVal=Integer.parseInt(etPulseSpoMinUpdate.getText().toString());
			}
			
			int spoMaxVal=0;
			if(spoMax!=null &&!spoMax.equalsIgnoreCase("")){
				spoMaxVal=Integer.parseInt(etPulseSpoMaxUpdate.getText().toString());
			}
			
			int avgSpo=0;
			if(spoavg!=null &&!spoavg.equalsIgnoreCase("")){
				avgSpo=Integer.parseInt(spoavg);
			}
			
			String strStartTime=etPulseStartDateUpdate.getText().toString();
			String strEndTime=etPulseEndDateUpdate.getText().toString();
			
			String comment =etPulseCommentUpdate.getText().toString();
			
			poMeasurements.setCreatedDate(stringFromDate(today,false));
			poMeasurements.setGlobalTime(getUtcFormat(today,false));
			
			if(medicationData!=null){
				poMeasurements.setMedicationRefList(medicationData);
			}
			
			if(comment!=null && !comment.isEmpty()){
				poMeasurements.setComment(comment);
			}
			
			//Pulse Avg
			if(pulseavg!=null && !pulseavg.isEmpty()){
				int pulseAvg_val=Integer.parseInt(pulseavg);
				if(pulseAvg_val==0){
					showErrorMessage(getResources().getString(R.string.dialpulse));
				}
				
				poMeasurements.setPulseAvgVal(pulseAvg_val);
			}else{
				showErrorMessage(getResources().getString(R.string.dialpulse));
				
			}
			
			// A zero minimum is stored as is. A non-zero minimum must not exceed the maximum,
			// otherwise only a message is shown.
			if(spoMinVal==0){
				poMeasurements.setSPO2MinVal(spoMinVal);
			}else if(spoMinVal <= spoMaxVal){
					poMeasurements.setSPO2MinVal(spoMinVal);
					poMeasurements.setSPO2MaxVal(spoMaxVal);
			}else{					
				showErrorMessage(getResources().getString(R.string.dialSpoMinMax));
			}
			
			
			if (spoMaxVal == 0) {
				poMeasurements.setSPO2MaxVal(spoMaxVal);
			} else if (spoMinVal <= spoMaxVal) {
					poMeasurements.setSPO2MinVal(spoMinVal);
					poMeasurements.setSPO2MaxVal(spoMaxVal);
			} else {
				showErrorMessage(getResources().getString(R.string.dialSpoMinMax));
			}
			
			
			if(avgSpo==0){
				showErrorMessage(getResources().getString(R.string.dialSpoAvg));
			}else{
				poMeasurements.setSPO2AvgVal(avgSpo);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
			Date datevalue = sdf.parse(date);
			
			Date startDate = this.dateFromString(strStartTime);
			Date endDate   = this.dateFromString(strEndTime);
			
			Date startTimecombainDate = setTimeInDate(datevalue, startDate);
			Date EndTimecombainDate = setTimeInDate(datevalue, endDate);
			
			// Equal start and end times are accepted. When the end is earlier, the time fields
			// stay unset and the insert still follows.
			if(startTimecombainDate.compareTo(EndTimecombainDate) <= 0)
			{
				String startDateText=stringFromDate(startTimecombainDate,false);
				poMeasurements.setStartTime(startDateText);
				String endDateText=stringFromDate(EndTimecombainDate,false);
				poMeasurements.setEndTime(endDateText);
				
				String StartDateStr=stringFromDate(startTimecombainDate,true);
				poMeasurements.setStartDate(StartDateStr);
				String EndTimeStr=stringFromDate(EndTimecombainDate,true);
				poMeasurements.setEndDate(EndTimeStr);
			}
			else
			{
				showError(getResources().getString(R.string.dialEndStart));
			}
			
			poMeasurements.setUserId(Constants.USER_ID);
			poMeasurements.setUpdatedDate(null);
			mCurrentCount=puHelper.insertPOMeasurement(poMeasurements);
			this.insertedRecordId=mCurrentCount;
			}
			
		}catch(Exception ex){
			Log.e(TAG,"insertRecords()",ex);
			this.log.error("insertRecords() - ",ex);
		}
		
		return mCurrentCount;
	}
	
	
	/**
	 * Saves the form. It checks the fields, builds a new measurement, and then either copies it
	 * onto the record being edited or inserts it as a new record. Every failed check except the
	 * SpO2 average shows a dialog and returns, leaving the screen open. Exceptions, including
	 * number parse failures, are printed and nothing is returned to the caller.
	 */
	private void insertMeasurement() throws ParseException {
	
		try {
			
			POMeasurements poMeasurements =new POMeasurements();

			poMeasurements.setDeviceClientRelationshipSource("");
			
			// The SpO2 presets are replaced or kept by the checks below. The pulse minimum stays
			// 60 in every saved record.
			poMeasurements.setSPO2AvgVal(97);
			poMeasurements.setSPO2MinVal(94);
			poMeasurements.setSPO2MaxVal(97);
			poMeasurements.setPulseMinVal(60);
			
			String spoAvg =getResources().getString(R.string.DataExport_PDF_SPOAVG);
			String pulseAvg =getResources().getString(R.string.lblPulseAvg);
			String validation=spoAvg +"\n"+pulseAvg;
			String date=etPulseDateUpdate.getText().toString();
			String startTime=etPulseStartDateUpdate.getText().toString();
			String endTime=etPulseEndDateUpdate.getText().toString();
			String spoavg=etPulseSpoAvgUpdate.getText().toString();
			String pulseavg=etPulseAvgUpdate.getText().toString();
			
			Date today = new Date();
			
			// Both averages are required, and a single dialog names the two labels, one per line.
			if (spoavg.isEmpty() || pulseavg.isEmpty()) {

				showErrorMessage(validation);

			} else {
				String spoMin = etPulseSpoMinUpdate.getText().toString();
				// An empty minimum or maximum becomes 0, which the checks below treat as not
				// given.
				int spoMinVal = 0;
				if (spoMin != null && !spoMin.equalsIgnoreCase("")) {
					spoMinVal = Integer.parseInt(etPulseSpoMinUpdate.getText().toString());
				}

				String spoMax = etPulseSpoMaxUpdate.getText().toString();
				int spoMaxVal = 0;
				if (spoMax != null && !spoMax.equalsIgnoreCase("")) {
					spoMaxVal = Integer.parseInt(etPulseSpoMaxUpdate.getText().toString());
				}

				String spoAvgText = etPulseSpoAvgUpdate.getText().toString();
				int avgSpo = 0;
				if (spoAvgText != null && !spoAvgText.equalsIgnoreCase("")) {

					avgSpo = Integer.parseInt(spoAvgText);

				}

				String strStartTime = etPulseStartDateUpdate.getText().toString();
				String strEndTime = etPulseEndDateUpdate.getText().toString();

				String comment = etPulseCommentUpdate.getText().toString();

				// The created date is the local time and the global time is the same instant in
				// UTC, both in "yyyy-MM-dd HH:mm:ss".
				poMeasurements.setCreatedDate(stringFromDate(today,false));
				poMeasurements.setGlobalTime(getUtcFormat(today,false));

				if (medicationData != null) {
					poMeasurements.setMedicationRefList(medicationData);
				}

				if (comment != null && !comment.isEmpty()) {
					poMeasurements.setComment(comment);
				}

				// Pulse Avg
				if (pulseavg != null && !pulseavg.isEmpty()) {

					int pulseAvg_val = Integer.parseInt(pulseavg);
					if (pulseAvg_val == 0) {
						showErrorMessage(getResources().getString(R.string.dialpulse));
						return;
					} else {
						poMeasurements.setPulseAvgVal(pulseAvg_val);
					}
				} else {
					showErrorMessage(getResources().getString(R.string.dialpulse));
					return;
				}

				// With this check and the next one, a 0 on one side is stored without comparing.
				// Min 0 with max 98 passes both checks and stores 0 and 98. Min 95 with max 92
				// fails. Min 94 with an empty max fails here, because 94 <= 0 is false.
				if (spoMinVal == 0) {
					poMeasurements.setSPO2MinVal(spoMinVal);
				} else if (spoMinVal <= spoMaxVal) {

					poMeasurements.setSPO2MinVal(spoMinVal);
					poMeasurements.setSPO2MaxVal(spoMaxVal);

				} else {
					showErrorMessage(getResources().getString(R.string.dialSpoMinMax));
					return;
				}

				if (spoMaxVal == 0) {
					poMeasurements.setSPO2MaxVal(spoMaxVal);
				} else if (spoMinVal <= spoMaxVal) {
					
					poMeasurements.setSPO2MinVal(spoMinVal);
					poMeasurements.setSPO2MaxVal(spoMaxVal);

				} else {
					showErrorMessage(getResources().getString(R.string.dialSpoMinMax));
					return;
				}

				// A zero SpO2 average only shows the message. The preset 97 stays and the save
				// goes on.
				if (avgSpo == 0) {
					showErrorMessage(getResources().getString(R.string.dialSpoAvg));
				} else {
					poMeasurements.setSPO2AvgVal(avgSpo);
				}

				// The day comes from the date box and the times from the time boxes. setTimeInDate
				// puts each time onto that day.
				SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				Date datevalue = sdf.parse(date);
				Date startDate = this.dateFromString(strStartTime);
				Date endDate = this.dateFromString(strEndTime);

				Date startTimecombainDate = setTimeInDate(datevalue, startDate);
				Date EndTimecombainDate = setTimeInDate(datevalue, endDate);

				// The start may equal the end but must not come after it.
				if (startTimecombainDate.compareTo(EndTimecombainDate) <= 0) {
					String startDateText = stringFromDate(startTimecombainDate,false);
					poMeasurements.setStartTime(startDateText);
					String endDateText = stringFromDate(EndTimecombainDate,false);
					poMeasurements.setEndTime(endDateText);
					// StartDate and EndDate hold the day at 00:00:00, while StartTime and EndTime
					// hold the full timestamps.
					String StartDateStr = stringFromDate(startTimecombainDate,true);
					poMeasurements.setStartDate(StartDateStr);
					String EndTimeStr = stringFromDate(EndTimecombainDate,true);
					poMeasurements.setEndDate(EndTimeStr);
				} else {
					showError(getResources().getString(R.string.dialEndStart));
					return;
				}

				poMeasurements.setUserId(Constants.USER_ID);
				
				Intent intent = new Intent();
				// The edited values are copied onto the loaded record so that it keeps its id. Its
				// created date is filled in only when it is missing, and the updated date becomes
				// the current local time.
				if (isUpdateRecord) {
					poMeasurement.setComment(poMeasurements.getComment());
					// The old start is kept so that, if the day changed, the old day's averages
					// are recalculated as well as the new day's.
					String previousStartDate = poMeasurement.getStartDate();
					poMeasurement.setStartDate(poMeasurements.getStartDate());
					poMeasurement.setEndDate(poMeasurements.getEndDate());
					poMeasurement.setStartTime(poMeasurements.getStartTime());
					poMeasurement.setEndTime(poMeasurements.getEndTime());
					
					poMeasurement.setSPO2AvgVal(poMeasurements.getSPO2AvgVal());
					poMeasurement.setSPO2MaxVal(poMeasurements.getSPO2MaxVal());
					poMeasurement.setSPO2MinVal(poMeasurements.getSPO2MinVal());
														
					poMeasurement.setPulseAvgVal(poMeasurements.getPulseAvgVal());
					if (poMeasurement.getCreatedDate() == null) {
						poMeasurement.setCreatedDate(poMeasurements.getCreatedDate());
					}
					poMeasurement.setUpdatedDate(stringFromDate(new Date(),false));
					poMeasurement.setGlobalTime(poMeasurements.getGlobalTime());
					
					// Medication references are not written on this path. They were already
					// replaced in onActivityResult when the list changed.
					insertOrUpdateDataCount = puHelper.updatePOMeasurement(poMeasurement, poMeasurement.getPOMeasurementId());
					
					
					puHelper.insertIntoSyncQ(poMeasurement.getPOMeasurementId(),context);
					
					measurementDate=poMeasurements.getStartDate().toString();
					dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

					Date dates = getDate(measurementDate);
					measurementDate=dateFormat.format(dates);
					
					puHelper.reCalculateAverages(Constants.USER_ID, measurementDate, measurementDate);
					
					Constants.isPulsetGraphNeedToUpdate=true;
					
					if (isFromCategory) {
						Constants.categoryDate = convertDateInDiaryFormat(measurementDate);
					}
					
					Date previousDate = getDate(previousStartDate);
					if (previousDate != null) {
						String previousDay = dateFormat.format(previousDate);
						if (!previousDay.equals(measurementDate)) {
							puHelper.reCalculateAverages(Constants.USER_ID, previousDay, previousDay);
						}
					}
					
					// The caller receives the updated record under the key "CurrentMeasurementBP".
					intent.putExtra("CurrentMeasurementBP", poMeasurement);
				} else {

					poMeasurements.setUpdatedDate(null);
					// The helper returns the new id, or -1 for a duplicate. A duplicate shows
					// DuplicateRecord and keeps the screen open without queuing anything.
					int noOfRecordsCreated=puHelper.insertPOMeasurement(poMeasurements);
					insertOrUpdateDataCount=noOfRecordsCreated;
					
					if(noOfRecordsCreated==-1){
						showError(getResources().getString(R.string.DuplicateRecord));
						return;						
					}else{
					
					
					puHelper.insertIntoSyncQ(noOfRecordsCreated,context);
					
					
					// The references are written after the insert because they need the new id,
					// which insertMedicationRef reads from insertOrUpdateDataCount.
					insertMedicationRef();					
					measurementDate=poMeasurements.getStartDate().toString();
					dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

					Date dates = getDate(measurementDate);
					measurementDate=dateFormat.format(dates);
					puHelper.reCalculateAverages(Constants.USER_ID, measurementDate, measurementDate);
					
					Constants.isPulsetGraphNeedToUpdate=true;
					
					if (isFromCategory) {
						Constants.categoryDate = convertDateInDiaryFormat(measurementDate);
					}
					
					// The new id is set on the returned object so the caller can find the stored
					// row.
					poMeasurements.setPOMeasurementId(noOfRecordsCreated);
					
					
					intent.putExtra("CurrentMeasurementBP",poMeasurements);
					}
				}
				
				setResult(RESULT_OK, intent);
				finish();
			}

		}catch(Exception ex)
	    {
	       ex.printStackTrace();
	    }
	}
	
	
	/**
	 * Parses text as MM/dd/yyyy and rewrites it as yyyy-MM-dd. If parsing fails, the trace is
	 * printed and the input is returned unchanged.
	 */
	private String convertDateInDiaryFormat( String date) {

		Date insertedDateOrTime = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat mysqlFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {

			insertedDateOrTime=sdf.parse(date);
			Date formatedatetime=insertedDateOrTime;
			date=mysqlFormat.format(formatedatetime);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	
	}
	 
	 /**
	  * Writes one reference row per entry in medicationData for the current measurement and passes
	  * each new row id to manageMedicationRefHistory. An empty list writes nothing.
	  */
	 public void insertMedicationRef(){
			
		 Date today = new Date();
		 // The highest existing reference number is the base. Adding the loop index gives each row
		 // in one batch its own number for the Source string.
		 int refRecordCount = puHelper.getMedicationRefMaxValue();

		 // CreatedDate uses local time and GlobalTime uses UTC for the same instant, both with
		 // milliseconds and a literal T separator.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
		String  currentDateIST= sdf.format(today);
		
		SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
		sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		String  currentDateUTC= sdfTime.format(today);
		
		
			for(int i=0;i<medicationData.size();i++){
							
				Medication medicationModel= medicationData.get(i);
				
				ContentValues cv = new ContentValues();
				cv.put("MedicationId", medicationModel.getMedicationId());
								
				// In edit mode the row points at the loaded record. After an insert it points at
				// the id just returned.
				if(isUpdateRecord){
					cv.put("POMeasurementId",poMeasurement.getPOMeasurementId());	
				}else{
					cv.put("POMeasurementId", insertOrUpdateDataCount);
				}
				
				String source = Constants.APP_TYPE_AND_VERSION +Constants.APP_DEVICE_ID+ "MMR"+ Utilities.getRecordNumber(refRecordCount + i);

				cv.put("UserId",Constants.USER_ID);
				cv.put("Dose",medicationModel.getDoseValue());	
				
				// A null or empty dose unit and a null or empty frequency are both stored as empty
				// strings.
				if(medicationModel.getDoseUnit()!=null && !medicationModel.getDoseUnit().equalsIgnoreCase("")){
					cv.put("DoseUnit",medicationModel.getDoseUnit());	
				}else{
					cv.put("DoseUnit","");
				}
				if(medicationModel.getHowOftenTaken() !=null && !medicationModel.getHowOftenTaken().equalsIgnoreCase("")){					
					cv.put("HowOftenTaken",medicationModel.getHowOftenTaken());	
				}else{					
					cv.put("HowOftenTaken","");
				}
				
				cv.put("CreatedDate", currentDateIST);
				cv.put("GlobalTime",currentDateUTC);
				cv.put("Source",source);				
				int refId=puHelper.insertMedicationRefRecord(cv);
				
				puHelper.manageMedicationRefHistory(refId,PulseUpdateData.this);
			}			
	}
	 
	 /**
	  * Copies hour, minute and second from newTime onto the day of dateToUpdate and keeps that
	  * day's milliseconds. For example, a midnight day combined with a parsed 14:30 time gives
	  * that day at 14:30:00.
	  */
	 public Date setTimeInDate(Date dateToUpdate, Date newTime) {
	    	
		 Calendar setTime = Calendar.getInstance();
		 setTime.setTime(newTime);
	    	
	     Calendar date = Calendar.getInstance();
	     date.setTime(dateToUpdate);
	    	
	     date.set(Calendar.HOUR_OF_DAY, setTime.get(Calendar.HOUR_OF_DAY));
	     date.set(Calendar.MINUTE, setTime.get(Calendar.MINUTE));
	     date.set(Calendar.SECOND, setTime.get(Calendar.SECOND));
	    	
	     return date.getTime();
	}
	 
	 /**
	  * Splits the time text at its first colon and first space into hour, minutes and meridian,
	  * then opens the time picker with them. The text must contain a colon followed later by a
	  * space, as both formatters here produce. Otherwise substring throws.
	  */
	 public void setTimeFromDialog(EditText etTime) {

			String strTime = etTime.getText().toString();
			int ColonIndex = strTime.indexOf(":");
			int SpaceIndex = strTime.indexOf(" ");

			mHr = strTime.substring(0, ColonIndex);
			mMin = strTime.substring(ColonIndex + 1, SpaceIndex);
			mMeridian = strTime.substring(SpaceIndex + 1, strTime.length());

			// Examples: "07" with the afternoon label gives an offset of 12. "12" with the
			// afternoon label gives no offset. "12" with the morning label becomes hour "0".
			// 24-hour text ends in a space, so its meridian is empty and the final branch applies.
			if (mHr.equals("12") && mMeridian.equals(meridianFormat[1])) {
				mHourDifference = 0;
			} else if (mMeridian.equals(meridianFormat[1])) {
				mHourDifference = 12;
			} else if (mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
				mHourDifference = 0;
				mHr = "" + (Integer.parseInt(mHr) - 12);
			} else {
				mHourDifference = 0;
			}

			Bundle b = new Bundle();
			b.putString("Hour", mHr);
			b.putString("Minute", mMin);
			b.putInt("HourDifference", mHourDifference);

			DialogFragment fragobj = new TimePickerFragment();
			fragobj.setArguments(b);
			fragobj.show(getFragmentManager(), "timePicker");

		}
	 
	 /**
	  * The helpers are created once, on the first resume, and reused afterwards; both must exist
	  * before the date picker or medication link is used.
	  */
	 @Override
		protected void onResume() {
			super.onResume();

			if (commonDataHelper == null) {
				commonDataHelper = new CommonDataHelper(context);
			}
			if (medicationDataHelper == null) {
				medicationDataHelper = new MedicationDataHelper(context);
			}

		}  
	 
	 /**
	  * The medication list opens only when at least one medication exists. Otherwise an alert is
	  * shown. Edit mode sends the current list and add mode sends the displayed names. The two
	  * request codes let onActivityResult handle the results separately.
	  */
	 private void addMedicationToMeasurement() {
			if (medicationDataHelper.countMedicationRecords() > 0) {
				
				Constants.IS_NEW_TASK=true;
				// check orientation;
				Configuration config=getBaseContext().getResources().getConfiguration();
				if (isUpdateRecord) {

					Intent intent = new Intent(PulseUpdateData.this,
							MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", isUpdateRecord);
					intent.putExtra("MEDICATION_DATA", medicationData);
					intent.putExtra("orientation", config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_UPDATE_RECORD);
				} else {
					Intent intent = new Intent(PulseUpdateData.this,
							MedicationInfoList.class);
					intent.putExtra("isUpdateRecord", isUpdateRecord);
					intent.putExtra("MedicationName", etPulseMedication.getText()
							.toString());
					intent.putExtra("orientation", config.orientation);
					startActivityForResult(intent, RequestIdentifier.MEDICATION_REF_ADD_RECORD);
				}

			} else {
				showError(getResources().getString(R.string.Medicaton_alrt_msg));
			}
		}
	 
	 /**
	  * On both result codes, the returned list replaces medicationData, setMedicationData
	  * refreshes it, and the box shows the names joined by ";". A null data intent or extras would
	  * throw here.
	  */
	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {

				this.medicationData = (ArrayList<Medication>) data
						.getExtras().getSerializable("MEDICATION_DATA");
				if (medicationData.size() > 0) {
					medicationData = medicationDataHelper.setMedicationData(medicationData);
					String strMedication = "";
					for (Medication i : medicationData) {
						strMedication += i.getMedicationName() + ";";
					}
					String editedMedicationString = "";
					if (!strMedication.equals("")) {
						editedMedicationString = strMedication.substring(0,
								strMedication.length() - 1);
					}
					etPulseMedication.setText(editedMedicationString);
				} else {
					etPulseMedication.setText("");
				}

			} else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK) {
				medicationData=(ArrayList<Medication>) data.getExtras().getSerializable("MEDICATION_DATA");
				if(medicationData.size()>0){
					medicationData= medicationDataHelper.setMedicationData(medicationData);
					
					String strMedication ="";	           	
					for (Medication i : medicationData) 
			        {
			        	strMedication += i.getMedicationName()+";";
			        }
			        String editedMedicationString = "";
					if (!strMedication.equals("")) {
						editedMedicationString = strMedication.substring(0,strMedication.length()-1);
					}
					etPulseMedication.setText(editedMedicationString);
				}else{
					etPulseMedication.setText("");
				}				
				
				
				puHelper.deleteMedicationRef(poMeasurementId, PulseUpdateData.this);
				insertMedicationRef();				
			}

		}
	 
	 /**
	  * Parses a time box according to Constants.TIME_FORMAT. "24-hours" uses HH:mm, so the
	  * trailing space that onTimeSet writes is ignored. Otherwise "hh:mm a" is used, with its
	  * AM/PM symbols replaced by meridianFormat so the app's own labels parse. Only the time of
	  * the result is used afterwards.
	  */
	 public Date dateFromString(String datetimeString) throws ParseException
		{
		
			if(Constants.TIME_FORMAT.equals("24-hours"))
			{
				return  new SimpleDateFormat("HH:mm",Locale.getDefault()).parse(datetimeString);
			}
			else
			{
				
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a",Locale.getDefault());

				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				symbols.setAmPmStrings(meridianFormat);
				sdf.setDateFormatSymbols(symbols);

				return sdf.parse(datetimeString);
			}
	     }
	 
	 /**
	  * Formats the date as local "yyyy-MM-dd HH:mm:ss". When birthDay is true, hour, minute and
	  * second are zeroed first, so the text ends in 00:00:00. A failure prints the trace and
	  * returns an empty string.
	  */
	 public String stringFromDate(Date sourceDate, boolean birthDay)
		{
			String retString = "";
			try
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(sourceDate);

				if (birthDay)
				{
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}

				Date dt = cal.getTime();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());

				retString = sdf.format(dt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return retString;
		}
	 
	 /**
	  * Same as stringFromDate but rendered in UTC. For example, local 14:00:00 in a zone two hours
	  * ahead of UTC comes out as 12:00:00.
	  */
	 public String getUtcFormat(Date sourceDate, boolean birthDay)
		{
			String retString = "";
			try
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(sourceDate);

				if (birthDay)
				{
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}

				Date dt = cal.getTime();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				retString = sdf.format(dt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return retString;
		}
	 
	 /**
	  * Shows a general alert with the Alert_Header title, unlike the required-field title used by
	  * showErrorMessage.
	  */
	 private void showError(String message)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.Alert_Header);
			dialog.setMessage(message);
			dialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			dialog.create().show();
		}
	 
		/**
		 * Parses "yyyy-MM-dd HH:mm:ss" text and returns null when it does not match.
		 */
		public Date getDate(String date)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			 try
			 {
			     return sdf.parse(date);
			 }
			 catch (ParseException e)
			 {
			     e.printStackTrace();
			 }
			 return null;
		}

		/**
		 * Fills the form from a stored record. The day comes from StartDate and the times from
		 * StartTime and EndTime, formatted per Constants.TIME_FORMAT. The 24-hour pattern keeps a
		 * trailing space to match the text that onTimeSet writes. If an exception occurs, the
		 * trace is printed and the fields that were not yet reached keep their layout values.
		 */
		public void setMeasurementValuses(POMeasurements poMeasurement)
		{
			try
			{
				Date startDate=getDate(poMeasurement.getStartDate());

				SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				Log.e(TAG, "locale => "+Locale.getDefault().getLanguage());
				etPulseDateUpdate.setText(dateFormat.format(startDate));
				SimpleDateFormat sdf=null;
				if(Constants.TIME_FORMAT.equals("24-hours"))
				{
					sdf = new SimpleDateFormat("HH:mm ",Locale.getDefault());
				}
				else
				{
					sdf = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				}

				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				// Loads meridianFormat here so that time dialogs and parsing opened later have the
				// labels.
				meridianFormat = getResources().getStringArray(R.array.time_ampm);
				symbols.setAmPmStrings(meridianFormat);
				sdf.setDateFormatSymbols(symbols);

			
				Date startTime=getDate(poMeasurement.getStartTime());
				Date endTime=getDate(poMeasurement.getEndTime());
				etPulseStartDateUpdate.setText(sdf.format(startTime));
				etPulseEndDateUpdate.setText(sdf.format(endTime));
				// A stored minimum or maximum of 0 leaves its box empty, which saving reads again
				// as not given. Both averages are always shown, even when 0.
				if(poMeasurement.getSPO2MaxVal()!=0){
					etPulseSpoMaxUpdate.setText(""+poMeasurement.getSPO2MaxVal());
				}
						
				if(poMeasurement.getSPO2MinVal()!= 0){
					etPulseSpoMinUpdate.setText(""+poMeasurement.getSPO2MinVal());
				}
				
				
				etPulseAvgUpdate.setText(""+poMeasurement.getPulseAvgVal());
				etPulseSpoAvgUpdate.setText(""+poMeasurement.getSPO2AvgVal());
				etPulseCommentUpdate.setText(poMeasurement.getComment() != null ? poMeasurement.getComment() : "");
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Fills today's date and puts the current time in both time boxes, so start equals end and
		 * passes the start-not-after-end check. It also loads meridianFormat, as
		 * setMeasurementValuses does.
		 */
		private void setDefaultValues() {

			try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				Date currentDate = new Date(System.currentTimeMillis()); //or simply new Date();
				Log.e(TAG, "locale => "+Locale.getDefault().getLanguage()+" DATE_FORMAT => "+ Constants.DATE_FORMAT);
				etPulseDateUpdate.setText(dateFormat.format(currentDate));
				
				SimpleDateFormat sdf = null;
				if(Constants.TIME_FORMAT.equals("24-hours"))
				{
					sdf = new SimpleDateFormat("HH:mm ",Locale.getDefault());
				}
				else
				{
					sdf = new SimpleDateFormat("hh:mm a",Locale.getDefault());
				}

				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				meridianFormat = getResources().getStringArray(R.array.time_ampm);
				symbols.setAmPmStrings(meridianFormat);
				sdf.setDateFormatSymbols(symbols);
				
                etPulseStartDateUpdate.setText(sdf.format(currentDate));
                etPulseEndDateUpdate.setText(sdf.format(currentDate));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sets year, month and day on the calendar from showDatePicker, keeping its time, and
		 * rewrites the date box. The month is zero-based, as in Calendar. It then undoes the
		 * locale change made before the picker opened.
		 */
		@Override
		public void onDateSet(int year, int month, int day) {
			try {
				dateTimeCalendar.set(Calendar.YEAR, year);
				dateTimeCalendar.set(Calendar.MONTH, month);
				dateTimeCalendar.set(Calendar.DAY_OF_MONTH, day);

				etPulseDateUpdate.setText(new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault()).format(dateTimeCalendar.getTime()));
				commonDataHelper.changeLocale(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only undoes the locale change made before the date picker opened.
		 */
		@Override
		public void onDateCancel() {
			try {
				commonDataHelper.changeLocale(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes the picked time into the box named by date, padding each part to two digits. In
		 * 24-hour mode, 9:05 becomes "09:05 " with a trailing space.
		 */
		@Override
		public void onTimeSet(int hourOfDay, int minute) {
			mHr = hourOfDay + "";
			mMin = minute + "";
			if (mHr.length() != 2) {
				mHr = "0" + mHr;
			}
			if (mMin.length() != 2) {
				mMin = "0" + mMin;
			}

			if(Constants.TIME_FORMAT.equals("24-hours"))
			{
				if(date.equalsIgnoreCase("start")){
					etPulseStartDateUpdate.setText(mHr + ":" + mMin + " ");
				}else if(date.equalsIgnoreCase("end")){
					etPulseEndDateUpdate.setText(mHr + ":" + mMin + " ");
				}
			}
			else
			{

				// 12-hour conversion: hours 13–23 lose 12 and take the afternoon label. Hour 0
				// becomes 12 with the morning label. Hour 12 keeps the afternoon label, and hours
				// 1–11 take the morning label. For example, 15:30 gives "03:30" with the afternoon
				// label and 0:07 gives "12:07" with the morning label.
				mMeridian = "";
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

				// Rebuilt after the hour conversion, because the padded strings above still hold
				// the 24-hour value.
				mHr = hourOfDay + "";
				mMin = minute + "";
				if (mHr.length() != 2) {
					mHr = "0" + mHr;
				}
				if (mMin.length() != 2) {
					mMin = "0" + mMin;
				}
				if(date.equalsIgnoreCase("start")){
					etPulseStartDateUpdate.setText(mHr + ":" + mMin + " " + mMeridian);
				}else if(date.equalsIgnoreCase("end")){
					etPulseEndDateUpdate.setText(mHr + ":" + mMin + " " + mMeridian);
				}
			}

		}
	
		/**
		 * Opens a full-width number picker for edTxt, limited to minValue to maxValue, with no
		 * wrapping and no keyboard entry. Set writes the picked number into the field, and Cancel
		 * leaves the field unchanged.
		 */
		public void showDialog(final int minValue,final int maxValue,final EditText edTxt)  {
			final Dialog dialog = new Dialog(this,R.style.CustomDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.number_picker_dialog);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			Button btnSet = (Button) dialog.findViewById(R.id.buttonSet);
			Button btnCancle = (Button) dialog.findViewById(R.id.buttonCancel);
			final NumberPicker nmber = (NumberPicker)dialog.findViewById(R.id.number_picker);
			nmber.setMaxValue(maxValue);
			nmber.setMinValue(minValue);
			nmber.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			nmber.setWrapSelectorWheel(false);
			
			// Starts from the field's current number. An empty field starts at a per-field value:
			// 60 for pulse, 97 for the SpO2 average, 99 for the maximum and 94 for the minimum.
			if(edTxt.getText()!=null && !edTxt.getText().toString().equalsIgnoreCase("")){				
				nmber.setValue(Integer.parseInt(edTxt.getText().toString()));
			}else{
				if(edTxt.equals(etPulseAvgUpdate)){
					nmber.setValue(60);
				}else if(edTxt.equals(etPulseSpoAvgUpdate)){
					nmber.setValue(97);
				}else if(edTxt.equals(etPulseSpoMaxUpdate)){
					nmber.setValue(99);					
				}else if(edTxt.equals(etPulseSpoMinUpdate)){
					nmber.setValue(94);
				}		
			}
			
			btnSet.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					edTxt.setText(String.valueOf(nmber.getValue()));
					dialog.dismiss();
				}
			});
			
			btnCancle.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					dialog.dismiss();
				}
			}); 
			dialog.show();
			
		}

}
