/*
 * Stores one user's body scale readings in SQLite and keeps four average tables (daily, weekly,
 * monthly, yearly) and a SynchronizationQueue of JSON copies current. Raw scale packages are
 * decoded by insertMeasurementReceivedByScale, shaped by getScaleMeasurementRecord and written by
 * the list insert. That insert skips rows already stored for the same user, date and time, stamps
 * a Source, queues each row through manageHistory and rebuilds the averages for its date. Averages
 * are kept by deleting period rows and re-inserting aggregates, and the chart methods read those
 * tables rather than raw rows. Database access pairs DatabaseManager openDatabase with
 * closeDatabase, also inside nested helper calls.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;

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
 * Each instance keeps its own scaleMeasurementIds list and bmi value, so getScaleMeasurementIds
 * only reports inserts made through the same instance; the Context is needed only for the JSON
 * built for the synchronization queue.
 */
public class GewichtDataHelper {

	/**
	 * Period names matched with equals against the periodOfTime and WeekDuration arguments;
	 * MONTH's value is written in capitals while the others are not, so callers must pass these
	 * constants' exact strings.
	 */
	private final String WEEK = "Week";

	private final String DAY = "Day";

	private final String MONTH = "MONTH";

	private final String YEAR = "Year";

	/**
	 * Granularity codes for the periodID argument of the chart methods; the switch statements map
	 * each code to the average table a chart reads from.
	 */
	private final int GRAPHWEEK = 1;

	private final int GRAPHDAY = 0;

	private final int GRAPHMONTH = 2;

	private final int GRAPHYEAR = 3;

	/**
	 * Code for no granularity chosen; the chart methods treat it like GRAPHDAY for the DAY, WEEK
	 * and MONTH periods and like GRAPHMONTH for the YEAR period.
	 */
	private final int GRAPHNONE = -1;

	/**
	 * Set for each decoded package in insertMeasurementReceivedByScale and passed on to the record
	 * built from it, so after a batch it holds the last package's BMI.
	 */
	private double bmi;

	/**
	 * Logger named "api_log"; several methods log both here and to android.util.Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger("api_log");

	/**
	 * Selector strings accepted by getUserData, getGewichtChartGraphData and getChartGraphData to
	 * choose which measurement column or average column is read.
	 */
	public static final String WEIGHT = "Weight";

	public static final String BODY_FAT = "Bodyfat";

	public static final String WATER = "Water";

	public static final String MUSCLE = "Muscle";

	public static final String BMI = "BMI";

	/**
	 * Ids of the rows written by the most recent list insert; that insert clears it first, and
	 * getScaleMeasurementIds hands out this same list object, so a later insert changes what an
	 * earlier caller holds.
	 */
	private ArrayList<Integer> scaleMeasurementIds = new ArrayList<Integer>();

	private static final String TAG = "GewichtDataHelper";
	/**
	 * Used only as the argument to CommonDataHelper.getJSONString when a row is serialised for the
	 * synchronization queue.
	 */
	private Context context = null;

	/**
	 * creating instance for class
	 * 
	 * @param context
	 */
	public GewichtDataHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returning date and time of the latest measurement of the current user
	 * 
	 * @return array of measurement date and measurement time
	 */
	public String[] getUserDateTime() {
		// Slot 0 receives MeasurementDate and slot 1 MeasurementTime of the newest non-deleted row
		// of the current user; both are empty strings when the user has no rows.
		String[] dateTime = new String[2];
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String whereClause = "UserId=" + currentUserId + " AND IsDeleted=0";
		String[] columns = { "MeasurementDate", "MeasurementTime" };
		// Ordering by MeasurementTime as text is chronological for values in the yyyy-MM-dd
		// HH:mm:ss form that getScaleMeasurementRecord writes; the limit of one keeps only the
		// newest row.
		Cursor cursor = db.query("ScaleMeasurements", columns, whereClause, null, null, null, "MeasurementTime DESC", "1");

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The break ends the loop after the first row, so at most one row is read.
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				dateTime[0] = cursor.getString(cursor.getColumnIndex(columns[0]));
				dateTime[1] = cursor.getString(cursor.getColumnIndex(columns[1]));
				break;
			}
		} else {
			dateTime[0] = "";
			dateTime[1] = "";
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return dateTime;
	}

	/**
	 * Returning the latest value of the given measurement type
	 * 
	 * @param columnName
	 * @return
	 */
	public double getUserData(String columnName) {

		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String whereClause = "UserId=" + currentUserId + " AND IsDeleted=0";
		String[] columns = null;
		// Only BODY_FAT, BMI, WATER and MUSCLE are mapped to a column here; the chosen single
		// column is fetched and then read back by name.
		if (columnName.equals(BODY_FAT)) {
			columns = new String[] { "BodyFatPct" };
		} else if (columnName.equals(BMI)) {
			columns = new String[] { "BMI" };
		} else if (columnName.equals(WATER)) {
			columns = new String[] { "WaterPct" };
		} else if (columnName.equals(MUSCLE)) {
			columns = new String[] { "MusclePct" };
		}
		// No limit is given, so every non-deleted row of the user is fetched, newest
		// MeasurementTime first, and only the first one is read below.
		Cursor cursor = db.query("ScaleMeasurements", columns, whereClause, null, null, null, "MeasurementTime DESC");

		// 0.0 is returned both when the user has no rows and when the newest row stores zero, so
		// callers cannot tell these apart from the value.
		double value = 0.0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				value = cursor.getDouble(cursor.getColumnIndex(columns[0]));
				break;
			}
		} else {
			value = 0.0;
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return value;
	}

	/**
	 * Returns the weight and device of the latest measurement
	 * 
	 * @return ScaleMeasurement
	 */
	public ScaleMeasurement getUserWeight() {

		// A fresh object is returned even when there are no rows, with weight, pound and device
		// fields left unset, so callers detect missing data from those fields rather than from
		// null.
		ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = { "WeightKg", "WeightPound", "DeviceId" };
		String whereClause = "UserId=" + currentUserId + " AND IsDeleted=0";
		// Sorted newest first without a limit; only the first row's WeightKg, WeightPound and
		// DeviceId are copied.
		Cursor cursor = db.query("ScaleMeasurements", columns, whereClause, null, null, null, "MeasurementTime DESC");

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[0])));
				scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[1])));
				scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[2])));
				break;
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return scaleMeasurement;
	}

	/**
	 * This count is used to know that whether drug names are added or not
	 * 
	 * @return
	 */
	public int countMedicationRecords() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The result is the cursor's row count, that is the number of non-deleted Medication rows
		// of the current user, with both values bound as arguments.
		Cursor cursor = db.query("Medication", new String[] { "MedicationId" }, "UserId=? AND IsDeleted=?", new String[] { Constants.USER_ID + "", "0" },
				null, null, null);
		int count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * inserting record to ScaleMeasurements for manual entry
	 * 
	 * @param scaleMeasurement
	 * @return
	 */

	public int insertScaleMeasurementRecord(ContentValues scaleMeasurement) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The ContentValues must carry UserId, WeightKg and WeightPound, since their boxed getters
		// are unboxed into int and double parameters. The match is on user, date and time text
		// only, so a manual entry at an already used MeasurementTime is not stored.
		int duplicateCount = checkForDuplicateByUserId(scaleMeasurement.getAsInteger("UserId"),
				scaleMeasurement.getAsString("MeasurementDate"),
				scaleMeasurement.getAsString("MeasurementTime"),
				scaleMeasurement.getAsFloat("WeightKg"),
				scaleMeasurement.getAsFloat("WeightPound"));
		int id = 0;
		// Returns 0 for a duplicate, otherwise the row id from insert, which is -1 if SQLite
		// rejects the row; unlike the list insert, this path sets no Source, queues nothing for
		// synchronization and leaves the averages unchanged.
		if (duplicateCount == 0) {
			id = (int) db.insert("ScaleMeasurements", null, scaleMeasurement);
		}
		DatabaseManager.getInstance().closeDatabase();
		return id;
	}

	/**
	 * insertMeasurementReceivedByScale Method to convert the received data to weight or bodyFat and store in database
	 * 
	 * @param receivedMeasurementsList
	 *            list of received Measurement from scale
	 * @return
	 */
	public int insertMeasurementReceivedByScale(ArrayList<ReceivedMeasurementPackage> receivedMeasurementsList, int deviceId) {
		// -1 means no activity grade, which makes getScaleMeasurementRecord leave out
		// ActivityGrade and AMRKCal.
		return insertMeasurementReceivedByScale(-1, receivedMeasurementsList, deviceId);
	}

	/**
	 * Decodes every package into one ContentValues and then writes the whole batch with a single
	 * call to the list insert, returning its count; 16-bit fields in both arrays are
	 * little-endian, low byte first.
	 */
	public int insertMeasurementReceivedByScale(int usersActivity, ArrayList<ReceivedMeasurementPackage> receivedMeasurementsList, int deviceId) {
		ArrayList<ContentValues> insertScaleMeasurementList = new ArrayList<>();
		double fatContent = 0.0;
		double muscleContent = 0.0;
		// These stay 0.0 for devices other than BF720 and SBF73 because only their branch below
		// assigns them, so such devices pass a water percentage of 0 and get no body composition
		// columns.
		double waterMass = 0.0;
		double bone = 0.0;
		double impedanceValue = 0.0;

		for (ReceivedMeasurementPackage tempReceivedMeasurementsList : receivedMeasurementsList) {

			// For BF720 and SBF73 both arrays are required; one package lacking either ends the
			// method with 0 before anything is written, including earlier packages that decoded
			// fine.
			if ((tempReceivedMeasurementsList.bodyCompositionData == null || tempReceivedMeasurementsList.weightMeasurementData == null)
					&& ((deviceId == Enumeration.Device.BF720.getValue() || deviceId == Enumeration.Device.SBF73.getValue()))) {
				log.error(TAG + "insertMeasurementReceivedByScale data is null ");
				return 0;
			}
			byte[] weightMeasurementData = tempReceivedMeasurementsList.weightMeasurementData;
			byte[] bodyCompositionData = tempReceivedMeasurementsList.bodyCompositionData;

			long weightMilliSecs;
			// Only year through second are set below, so the calendar keeps the current
			// milliseconds and the device's default time zone.
			Calendar calendar = Calendar.getInstance();
			// Unsigned 16-bit value from byte 1 (low) and byte 2 (high); masking with 0xff undoes
			// Java's sign extension of bytes above 127. Example: byte 1 = 0xB0 and byte 2 = 0x36
			// give 0x36B0 = 14000.
			double massKilo = (double) ((weightMeasurementData[2] << 8) & 0xff00) + (weightMeasurementData[1] & 0xff);
			// The chain reduces to raw × 0.005: 14000 / 1000 × 5 × 1000 / 1000 = 70.0, the value
			// stored as WeightKg.
			double weightKgUnKnown = massKilo / 1000.0 * 5.0 * 1000.0 / 1000.0;

			// Year is a 16-bit value in bytes 3 and 4; month, day, hour, minute and second follow
			// as one unsigned byte each in bytes 5 to 9.
			calendar.set(Calendar.YEAR, ((weightMeasurementData[4] << 8) & 0xff00) + (weightMeasurementData[3] & 0xff));
			// Calendar months count from zero, so a month byte of 1 becomes 0 and 12 becomes 11.
			calendar.set(Calendar.MONTH, (weightMeasurementData[5] & 0xff) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, weightMeasurementData[6] & 0xff);
			calendar.set(Calendar.HOUR_OF_DAY, weightMeasurementData[7] & 0xff);
			calendar.set(Calendar.MINUTE, weightMeasurementData[8] & 0xff);
			calendar.set(Calendar.SECOND, weightMeasurementData[9] & 0xff);
			// Epoch milliseconds of the decoded local time; getScaleMeasurementRecord swaps it for
			// the current time if its year is before 2000.
			weightMilliSecs = calendar.getTimeInMillis();
			// Bytes 11 and 12 hold BMI in tenths: a raw 245 becomes 24.5 after the division below.
			bmi = (double) ((weightMeasurementData[12] << 8) & 0xff00) + (weightMeasurementData[11] & 0xff);
			bmi = bmi / 10;
			log.debug(TAG + " insertMeasurementReceivedByScale" + "  timeStamp for Measurement: " + weightMilliSecs + "  Date: "
					+ calendar.getTime().toString() + " weight KG :" + weightKgUnKnown);
			// Body composition is decoded only for the two body-composition devices and only when
			// the second array is present.
			if ((deviceId == Enumeration.Device.BF720.getValue() || deviceId == Enumeration.Device.SBF73.getValue()) && (bodyCompositionData != null)) {
				// Fat percentage in tenths from bytes 2 and 3: raw 223 gives 22.3.
				fatContent = (double) ((bodyCompositionData[3] << 8) & 0xff00) + (bodyCompositionData[2] & 0xff);
				fatContent = fatContent / 10;
				// Muscle percentage in tenths from bytes 6 and 7: raw 385 gives 38.5.
				muscleContent = (double) ((bodyCompositionData[7] << 8) & 0xff00) + (bodyCompositionData[6] & 0xff);
				muscleContent = muscleContent / 10;
				// Bytes 8 and 9 get the same × 0.005 scaling as the weight, so raw 10000 gives
				// 50.0; the local named bmr feeds only the bone estimate below and is not stored.
				double massbmrKilo = (double) ((bodyCompositionData[9] << 8) & 0xff00) + (bodyCompositionData[8] & 0xff);
				double bmr = massbmrKilo / 1000.0 * 5.0 * 1000.0 / 1000.0;
				waterMass = (double) ((bodyCompositionData[11] << 8) & 0xff00) + (bodyCompositionData[10] & 0xff);
				// Water from bytes 10 and 11 is scaled × 0.005 and kept to three decimals: raw
				// 8000 gives Math.round(40000.0) = 40000, then 40000 / 1000.0 = 40.0. Against a
				// 70.0 kg weight that later becomes 40.0 / 70.0 × 100 ≈ 57.14.
				waterMass = Math.round(waterMass / 1000 * 5.0 * 1000) / 1000.0;
				// Recomputes the same kilogram weight as weightKgUnKnown from bytes 1 and 2 for
				// the bone estimate.
				double massTotalWeight = (double) ((weightMeasurementData[2] << 8) & 0xff00) + (weightMeasurementData[1] & 0xff);
				double weight = massTotalWeight / 1000.0 * 5.0 * 1000.0 / 1000.0;
				// Impedance in tenths from bytes 12 and 13; the record call casts it to int, so
				// raw 5034 becomes 503.4 and then 503.
				impedanceValue = (double) ((bodyCompositionData[13] << 8) & 0xff00) + (bodyCompositionData[12] & 0xff);
				impedanceValue = impedanceValue / 10;
				// Bone mass is weight minus fat mass minus the bytes 8–9 value, computed only when
				// fat is positive: weight 70.0 with fat 20.0 gives 70 − 14 = 56, minus 50.0 gives
				// 6.0 kg.
				if (fatContent > 0f) {
					bone = ((weight - (weight * fatContent / 100)) - bmr);
				}
			}
			// the water value is passed as percentage of the weight
			insertScaleMeasurementList.add(getScaleMeasurementRecord(weightMilliSecs, weightKgUnKnown, Constants.USER_ID, deviceId, (int) impedanceValue,
					bmi, fatContent, waterMass / weightKgUnKnown * 100.0, muscleContent, bone, usersActivity));
		}
		// The two logged sizes always match when this line is reached, because a rejected package
		// returns before any record list is written.
		log.debug(TAG + " insertMeasurementReceivedByScale => receivedMeasurementsList : " + receivedMeasurementsList.size()
				+ " , insertScaleMeasurementList : " + insertScaleMeasurementList.size());
		// The result is the list insert's count, so a batch that is entirely already stored yields
		// 1 and an empty input list yields 0.
		return insertScaleMeasurementRecord(insertScaleMeasurementList);
	}

	/**
	 * getScaleMeasurementRecord method to get the non-default values are entered or updated "IsAddedManually" is needed for setting advance charts
	 * 
	 * @param timeStamp
	 *            timeStamp from scale
	 * @param weight
	 *            Weight in Kg
	 * @param userCurrentUserId
	 *            current user id
	 * @param deviceId
	 *            id of the scale
	 * @param impedance
	 *            impedance from scale
	 * @param bmi
	 *            bmi from scale
	 * @param fatContent
	 *            body fat percentage
	 * @param waterContent
	 *            water percentage
	 * @param muscleInPercent
	 *            muscle percentage
	 * @param mbone
	 *            bone mass in Kg
	 * @param usersActivity
	 *            activity grade, -1 if not given
	 * @return ContentValues with measurement data
	 */
	private ContentValues getScaleMeasurementRecord(long timeStamp, double weight, int userCurrentUserId, int deviceId, int impedance, double bmi,
			double fatContent, double waterContent, double muscleInPercent, double mbone, int usersActivity) {
		String measurementDate = "";
		String measurementTime = "";
		String updatedDate = "";
		String createdDate = "";
		String globalTime = "";

		// MeasurementDate (yyyy-MM-dd) and MeasurementTime (yyyy-MM-dd HH:mm:ss) are formatted in
		// the default locale and time zone; later queries compare and sort these strings as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = new Date(timeStamp);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// A decoded timestamp whose year is before 2000 is replaced by the current moment, so such
		// a reading is stored as taken now.
		if (calendar.get(Calendar.YEAR) < 2000) {
			date = new Date();
		}
		measurementDate = sdf.format(date);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		measurementTime = sdf.format(date);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// UpdatedDate uses local time without milliseconds, CreatedDate local time with a T
		// separator and milliseconds, and GlobalTime the same pattern in UTC; each calls new
		// Date() separately, so they can differ by a few milliseconds.
		updatedDate = sdf.format(new Date());
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		createdDate = sdf.format(new Date());
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		globalTime = sdf.format(new Date());

		ContentValues insertValues = new ContentValues();
		insertValues.put("UserId", userCurrentUserId);
		insertValues.put("MeasurementDate", measurementDate);
		insertValues.put("MeasurementTime", measurementTime);
		insertValues.put("UpdatedDate", updatedDate);
		insertValues.put("WeightKg", weight);
		// Pounds come from Utilities.convertKgToPound with true as its flag, while the bone mass
		// conversion below passes false.
		insertValues.put("WeightPound", Utilities.convertKgToPound(weight, true));
		insertValues.put("CreatedDate", createdDate);
		insertValues.put("GlobalTime", globalTime);
		// IncludeInGraph is set so the average queries, which keep only IncludeInGraph = 1, count
		// this reading; IsAddedManually and IsUpdatedManually are false for scale data.
		insertValues.put("IncludeInGraph", true);
		insertValues.put("IsAddedManually", false);
		insertValues.put("BMI", bmi);
		insertValues.put("IsUpdatedManually", false);
		insertValues.put("DeviceId", deviceId);

		// Stays 0 when Utilities.getBMRKCal throws ParseException; the error is only logged and 0
		// is stored as BMRKCal.
		int bmrValue = 0;
		try {
			bmrValue = Utilities.getBMRKCal(weight);
		} catch (ParseException e) {
			log.error(TAG + "  getScaleMeasurementRecord error : " + e.getMessage());
		}
		insertValues.put("BMRKCal", bmrValue);

		// ActivityGrade and AMRKCal are written only when a grade is given; AMRKCal is computed
		// from bmrValue, so a failed BMR step feeds 0 into it.
		if (usersActivity != -1) {
			insertValues.put("ActivityGrade", usersActivity);
			insertValues.put("AMRKCal", Utilities.getAMRCal(bmrValue, usersActivity));
		}

		// Body composition columns are written only for BF720 and SBF73 readings; other devices
		// get just the common columns.
		if (deviceId == Enumeration.Device.BF720.getValue() || deviceId == Enumeration.Device.SBF73.getValue()) {
			// The name is used only in the log message below.
			String deviceName = deviceId == Enumeration.Device.BF720.getValue() ? "BF720" : "SBF73";
			// A relationship id is written only when the configuration of this device is set.
			if ((deviceId == Enumeration.Device.BF720.getValue() ? Constants.BF720DeviceConfiguration : Constants.SBF73DeviceConfiguration) == null) {
				log.debug(TAG + " getScaleMeasurementRecord Constants." + deviceName + "DeviceConfiguration is null");
			} else {
				insertValues.put("DeviceClientRelationshipId",
						deviceId == Enumeration.Device.BF720.getValue() ? Constants.BF720DeviceConfiguration.getId() : Constants.SBF73DeviceConfiguration
								.getId());
			}
			// Each percentage is stored only when positive, so a zero reading leaves the column
			// NULL; avg() in the average queries skips NULLs, and the charts also drop values not
			// above zero.
			if (fatContent > 0) {
				insertValues.put("BodyFatPct", fatContent);
			}
			if (waterContent > 0) {
				insertValues.put("WaterPct", waterContent);
			}
			if (muscleInPercent > 0) {
				insertValues.put("MusclePct", muscleInPercent);
			}
			// Bone mass is written in kilograms and, through convertKgToPound with false, in
			// pounds, only when positive.
			if (mbone > 0) {
				insertValues.put("BoneMassKg", mbone);
				insertValues.put("BoneMassPound", Utilities.convertKgToPound(mbone, false));
			}
			// Impedance is written for these devices even when it is 0.
			insertValues.put("Impedance", impedance);
		}
		// GS435 is compared with Enumeration.CVSDeviceId rather than Enumeration.Device, and only
		// its relationship id is added, when its configuration is set.
		if (deviceId == Enumeration.CVSDeviceId.GS435.getValue()) {
			if (Constants.GS435DeviceConfiguration != null) {
				insertValues.put("DeviceClientRelationshipId",
						Constants.GS435DeviceConfiguration.getId());
			}
		}

		// Source is not set here; insertScaleMeasurementRecord adds it just before each row is
		// inserted.
		return insertValues;
	}

	/**
	 * To insert Multiple Scale measurements
	 * 
	 * @param valuesList
	 *            ArrayList<ContentValues> of received measurements
	 * @return number of inserted records, 1 if all records were duplicates, 0 on failure
	 */
	public int insertScaleMeasurementRecord(ArrayList<ContentValues> valuesList) {
		// Number of rows written and returned to the caller, apart from the special value 1 for an
		// all-duplicate batch below.
		int insertCount = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// This first pass only filters: each entry is checked against rows already in the
			// table by user, date and time before any insert happens.
			ArrayList<ContentValues> nonDuplicateScaleList = new ArrayList<ContentValues>();
			for (ContentValues contentValues : valuesList) {
				int duplicateCount = checkForDuplicateByUserId(
						contentValues.getAsInteger("UserId"),
						contentValues.getAsString("MeasurementDate"),
						contentValues.getAsString("MeasurementTime"),
						contentValues.getAsFloat("WeightKg"),
						contentValues.getAsFloat("WeightPound"));
				if (duplicateCount == 0) {
					nonDuplicateScaleList.add(contentValues);
				}
			}

			int scaleMeasurementMaxValue = 0;
			// Cleared before inserting so the list afterwards holds only this call's new ids; it
			// stays empty when every entry was a duplicate.
			scaleMeasurementIds.clear();
			// Source numbers start from the largest ScaleMeasurementID in the whole table, all
			// users and deleted rows included, and advance by one per successful insert: with a
			// maximum of 41, the first new row gets getRecordNumber(41), the next
			// getRecordNumber(42).
			scaleMeasurementMaxValue = getScaleMeasurementMaxValue();
			for (ContentValues contentValues : nonDuplicateScaleList) {
				// Source is the app type and version, the device id, the marker "SCM" and the
				// record number; deleteScaleMeasurementRecord later cuts the text from "SCM"
				// onward to build UpdatedSource.
				contentValues.put("Source",
						Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SCM" + Utilities.getRecordNumber(scaleMeasurementMaxValue));

				int id = (int) db.insert("ScaleMeasurements", null, contentValues);

				// insert returns -1 when SQLite rejects a row; such a row is skipped without
				// advancing the Source number or the count.
				if (id > 0) {
					scaleMeasurementIds.add(id);
					scaleMeasurementMaxValue++;
					insertCount++;
					// manageHistory must run after the insert because it reads the stored row back
					// by id; the averages are then rebuilt with the row's MeasurementDate as both
					// dates, so exactly that day, week, month and year are refreshed.
					manageHistory(id);
					reCalculateAverages(contentValues.getAsInteger("UserId"),
							contentValues.getAsString("MeasurementDate"),
							contentValues.getAsString("MeasurementDate"));
				}
			}
			// all received records were already stored
			if (valuesList.size() > 0 && nonDuplicateScaleList.size() == 0 && insertCount == 0) {
				// An all-duplicate batch reports 1, the same as one real insert, leaving 0 for an
				// empty input list, a batch whose inserts all failed, or an exception before any
				// insert.
				insertCount = 1;
				log.debug("insertScaleMeasurementRecord : New Delete Measurement Condition");
			}

			log.debug("insertScaleMeasurementRecord : Total Transfered Records : " + valuesList.size());
			log.debug("insertScaleMeasurementRecord : Duplicate Records : " + (valuesList.size() - nonDuplicateScaleList.size()));
			log.debug("insertScaleMeasurementRecord : Inserted Records : " + insertCount);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "insertScaleMeasurementRecord() - " + e);
			log.error("insertScaleMeasurementRecord() - " + e);
		} finally {
			// Closes through the manager only while the handle is still open.
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return insertCount;
	}

	/**
	 * returns List of ids
	 * 
	 * @return
	 */
	public ArrayList<Integer> getScaleMeasurementIds() {
		// Returns the live list, not a copy; its contents change on the next list insert through
		// this instance.
		return scaleMeasurementIds;
	}

	/**
	 * Updating record to ScaleMeasurements
	 * 
	 * @param scaleMeasurement
	 * @return
	 */
	public int updateScaleMeasurementRecord(ContentValues scaleMeasurement, int id) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Returns the number of rows changed, 0 if no row has that id; the averages and
		// synchronization queue are left as they are.
		int id2 = db.update("ScaleMeasurements", scaleMeasurement, "ScaleMeasurementID=" + id, null);
		DatabaseManager.getInstance().closeDatabase();
		return id2;
	}

	/**
	 * Method to getScaleMeasurementMaxValue
	 * 
	 * @return
	 */
	public int getScaleMeasurementMaxValue() {
		int maxId = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Covers every user and deleted rows too, since there is no filter; the list insert uses
		// it as the starting number for Source strings.
		String sql = "select max(ScaleMeasurementID) from ScaleMeasurements";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst();
			maxId = cursor.getInt(0);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return maxId;
	}

	/**
	 * Method to getMedicationRefMaxValue
	 * 
	 * @return
	 */
	public int getMedicationRefMaxValue() {
		int maxId = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Same pattern for MeasurementMedicationRef ids, across all users and deleted rows.
		String sql = "select max(MeasurementMedicationId) from MeasurementMedicationRef";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst();
			maxId = cursor.getInt(0);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return maxId;
	}

	/**
	 * Serialises the whole stored row through CommonDataHelper.getJSONString and appends it to
	 * SynchronizationQueue under the table name "ScaleMeasurement", for the user in
	 * Constants.USER_ID rather than the row's own UserId; the row must already exist, so it runs
	 * after the insert.
	 */
	public void manageHistory(int scaleMeasurementId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "Select * from ScaleMeasurements Where ScaleMeasurementID=" + scaleMeasurementId;
		Cursor cursor = db.rawQuery(sql, null);
		String jsonString = CommonDataHelper.getJSONString(context, cursor);
		ContentValues values = new ContentValues();
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "ScaleMeasurement");
		values.put("RecordData", jsonString);
		db.insert("SynchronizationQueue", null, values);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds the queue entry for one medication link: the row as JSON with MeasurementID renamed,
	 * plus the Source of the linked scale measurement and of the medication, then appends it to
	 * SynchronizationQueue.
	 */
	public void manageMedicationRefHistory(int measurementMedicationId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sql = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + measurementMedicationId;

		Cursor cursor = db.rawQuery(sql, null);
		// Renames the key text "MeasurementID" to "BPMeasurementId"; the quotes are part of the
		// pattern, so keys that merely contain the word, such as ScaleMeasurementID, keep their
		// names.
		String jsonString = CommonDataHelper.getJSONString(context, cursor).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

		// adding the scale measurement record Source
		cursor.moveToFirst();
		// Reads MedicationId and the linked ScaleMeasurementID from the first row, so the link row
		// must exist before this is called.
		int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));

		sql = "Select Source from ScaleMeasurements Where ScaleMeasurementID="
				+ cursor.getInt(cursor.getColumnIndex("ScaleMeasurementID"));
		cursor.close();
		// The second query fetches the linked scale measurement's Source by id; the first cursor
		// is closed before the variable is reused.
		cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		// Adds a field by dropping the last character of the JSON text and appending; the Java
		// literal yields backslash-escaped quotes, so text ending in X} becomes
		// X,\"ScaleMeasurementRecordSource\":\"<Source>\"}.
		jsonString = jsonString.substring(0, jsonString.length() - 1) + "," + "\\\"ScaleMeasurementRecordSource\\\":\\\""
				+ cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";

		// adding the medication Source
		sql = "Select Source from Medication Where MedicationId=" + medicationId;
		cursor.close();
		cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		// The same drop-and-append adds MedicationRecordSource after the field added above, so the
		// final text ends with both fields in that order.
		jsonString = jsonString.substring(0, jsonString.length() - 1) + "," + "\\\"MedicationRecordSource\\\":\\\""
				+ cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";

		ContentValues values = new ContentValues();
		values.put("UserId", Constants.USER_ID);
		values.put("TableName", "MeasurementMedicationRef");
		values.put("RecordData", jsonString);
		db.insert("SynchronizationQueue", null, values);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Inserting Record to MeasurementMedicationRef
	 * 
	 * @param values
	 * @return
	 */
	public int insertMedicationRefRecord(ContentValues values) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Plain insert returning the new id, or -1 cast to int when SQLite rejects it; nothing is
		// queued here, and manageMedicationRefHistory takes such an id to queue the row.
		int id = (int) db.insert("MeasurementMedicationRef", null, values);
		DatabaseManager.getInstance().closeDatabase();
		return id;
	}

	/**
	 * checking scale measurement record id for insertion or updation
	 * 
	 * @param measurementId
	 */
	public int checkScaleMeasurementRecord(int measurementId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int count = 0;
		// Counts non-deleted rows with that id, so 0 means absent or soft-deleted.
		Cursor cursor = db.rawQuery("Select * From ScaleMeasurements where IsDeleted=0 AND ScaleMeasurementID=" + measurementId, null);
		count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * get the Medication name
	 * 
	 * @param measurementId
	 * @return
	 */
	public ArrayList<Medication> getMedicationName(int measurementId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<Medication> medicationList = new ArrayList<>();
		// Joins links to medications, both non-deleted; a medication linked twice to the same
		// measurement appears twice in the result.
		Cursor cursor = db.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m"
				+ " where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and ScaleMeasurementID=" + measurementId, null);
		if (cursor.getCount() != 0 && cursor.moveToFirst()) { // move to top position of cursor object
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				Medication medication = new Medication();
				medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
				medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
				medicationList.add(medication);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return medicationList;
	}

	/**
	 * check for Daily Old Date
	 * 
	 * @param currentDate
	 * @return
	 */
	public String getDailyOldDate(String currentDate) {
		// Parses currentDate with Constants.DATE_FORMAT; a parse failure is logged and date stays
		// null for the formatting step.
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(currentDate);
		} catch (ParseException e) {
			Log.e(TAG, "getDailyOldDate()", e);
			log.error("getDailyOldDate() - ", e);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String currentDate1 = sdf.format(date);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Looks for a graph-included, non-deleted row of the current user on the same calendar
		// day, with both sides reduced to yyyy-MM-dd by strfTime.
		String sql = "Select * from ScaleMeasurements " + " Where IsDeleted=0" + " AND "
				+ "strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d','" + currentDate1 + "')) and UserId = " + Constants.USER_ID
				+ " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Returns that row's MeasurementDate as stored; with no ORDER BY, which matching row
			// is read is left to SQLite.
			currentDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
		} else {
			// With no row on that day, currentDate is parsed again as MM/dd/yyyy and returned as
			// yyyy-MM-dd, so this path relies on that pattern rather than Constants.DATE_FORMAT.
			sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			try {
				date = sdf.parse(currentDate);
			} catch (Exception e) {
				Log.e(TAG, "getDailyOldDate()", e);
				log.error("getDailyOldDate() - ", e);
			}
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			currentDate = sdf.format(date);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return currentDate;
	}

	/**
	 * check for Weekly Old Date
	 * 
	 * @param currentDate
	 * @return
	 */
	public String getWeeklyOldDate(String currentDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(currentDate);
		} catch (ParseException e) {
			Log.e(TAG, "getWeeklyOldDate()", e);
			log.error("getWeeklyOldDate() - ", e);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String currentDate1 = sdf.format(date);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Week key: 'weekday 6' moves a date forward to the next Saturday, or keeps it if it is
		// one, and '-6 days' steps back to that week's Sunday; any Wednesday maps to the Sunday
		// three days earlier. This lookup uses the Sunday-started key whatever
		// Constants.FIRST_DAY_OF_WEEK holds.
		String sql = "Select * from ScaleMeasurements " + " Where IsDeleted=0" + " AND "
				+ "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')" + " in (date('" + currentDate1
				+ "', 'start of day', 'weekday 6', '-6 days')) and UserId = " + Constants.USER_ID
				+ " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Returns the stored MeasurementDate of a row in that week; otherwise the fallback
			// reformats currentDate from MM/dd/yyyy.
			currentDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
		} else {
			sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			try {
				date = sdf.parse(currentDate);
			} catch (Exception e) {
				Log.e(TAG, "getWeeklyOldDate()", e);
				log.error("getWeeklyOldDate() - ", e);
			}
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			currentDate = sdf.format(date);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return currentDate;
	}

	/**
	 * check for Monthly Old Date
	 * 
	 * @param currentDate
	 * @return
	 */
	public String getMonthlyOldDate(String currentDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(currentDate);
		} catch (ParseException e) {
			Log.e(TAG, "getMonthlyOldDate()", e);
			log.error("getMonthlyOldDate() - ", e);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String currentDate1 = sdf.format(date);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Matches rows whose year and month both equal those of the given date.
		String sql = "Select * from ScaleMeasurements " + " where IsDeleted=0" + " AND " + "(strfTime('%Y', MeasurementDate) = strfTime('%Y','" + currentDate1
				+ "') and strfTime('%m', MeasurementDate) =" + "strfTime('%m','" + currentDate1 + "')) and UserId = " + Constants.USER_ID
				+ " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// A matching row's MeasurementDate is returned, so in both branches the result lies in
			// the same month as currentDate.
			currentDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
		} else {
			sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			try {
				date = sdf.parse(currentDate);
			} catch (Exception e) {
				Log.e(TAG, "getMonthlyOldDate()", e);
				log.error("getMonthlyOldDate() - ", e);
			}
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			currentDate = sdf.format(date);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return currentDate;
	}

	/**
	 * check for Yearly Old Date
	 * 
	 * @param currentDate
	 * @return
	 */
	public String getYearlyOldDate(String currentDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(currentDate);
		} catch (ParseException e) {
			Log.e(TAG, "getYearlyOldDate()", e);
			log.error("getYearlyOldDate() - ", e);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String currentDate1 = sdf.format(date);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Matches rows in the same year only, so the returned date lies in the same year as
		// currentDate.
		String sql = "Select * from ScaleMeasurements " + " where IsDeleted=0" + " AND " + "strfTime('%Y', MeasurementDate) in (strfTime('%Y', '" + currentDate1
				+ "')) and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			currentDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
		} else {
			sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			try {
				date = sdf.parse(currentDate);
			} catch (Exception e) {
				Log.e(TAG, "getYearlyOldDate()", e);
				log.error("getYearlyOldDate() - ", e);
			}
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			currentDate = sdf.format(date);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return currentDate;
	}

	/**
	 * delete Scale Daily Average Of User
	 * 
	 * @param UserId
	 * @param oldDate
	 * @param currentDate
	 */
	public void deleteScaleDailyAverageOfUser(int UserId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// This select only checks that the user has any daily rows; if none exist, nothing is
		// deleted.
		String selectSql = "Select * from ScaleDailyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			// Deletes rows whose Date equals either given date reduced to yyyy-MM-dd; passing the
			// same date twice removes one day, and soft-deleted average rows are removed too,
			// since IsDeleted is not checked.
			String sql = "Delete from ScaleDailyAverages" + " where " + "Date" + " in (" + "strfTime('%Y-%m-%d', ?) ," + "strfTime('%Y-%m-%d', ?))"
					+ " and " + "UserId" + " = " + UserId;
			db.execSQL(sql, new Object[] { oldDate, currentDate });
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Daily Average Of User
	 * 
	 * @param userId
	 * @param oldDate
	 * @param currentDate
	 *            -- this date Fom DB should be converted to yyyy-MM-dd format
	 */
	public void insertScaleDailyAverageOfUser(int userId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Rebuilds one row per calendar day for up to two days; avg() skips NULLs, so a day with
		// 70.0 and 71.0 kg gives AvgWeightKg 70.5 while AvgBodyFatPct averages only rows having a
		// fat value. IsManualRecord takes IsAddedManually from one row of the group, as SQLite
		// allows bare columns beside aggregates.
		String DAILY_AVG_INSERT_QUERY = "Insert into ScaleDailyAverages(UserId, Date, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, "
				+ "AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, "
				+ "IsManualRecord)" + " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, "
				+ "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, "
				+ "avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, "
				+ "IsAddedManually AS IsManualRecord" + " from ScaleMeasurements"
				+ " Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?))"
				+ " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0" + " Group By strfTime('%Y-%m-%d', MeasurementDate)"
				+ " Order by 2, 3";

		// The statement inserts one row per selected day, up to two; recalculateScaleAverages and
		// reCalculateAverages delete the same days before calling it.
		SQLiteStatement insertStmt = db.compileStatement(DAILY_AVG_INSERT_QUERY);
		// Binding order matches the placeholders: oldDate, currentDate, then the user id.
		insertStmt.bindString(1, oldDate);
		insertStmt.bindString(2, currentDate);
		insertStmt.bindLong(3, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * delete Scale Weekly Average Of User
	 * 
	 * @param UserId
	 * @param oldDate
	 * @param currentDate
	 */
	public void deleteScaleWeeklyAverageOfUser(int UserId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only checks that the user has weekly rows before deleting.
		String selectSql = "Select * from ScaleWeeklyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			// Both dates are mapped to their week, starting as in the weekly insert, before they
			// are compared with WeekStartDate.
			String weekDay = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
			String sql = "Delete from ScaleWeeklyAverages" + " where "
					+ "WeekStartDate" + " in (date(?, 'start of day', '" + weekDay + "', '-6 days')" + ", "
					+ "date(?, 'start of day', '" + weekDay + "', '-6 days'))" + " and " + "UserId" + " = "
					+ UserId;
			db.execSQL(sql, new Object[] { oldDate, currentDate });
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Weekly Average Of User
	 * 
	 * @param userId
	 * @param oldDate
	 * @param currentDate
	 *            -- this date Fom DB should be converted to yyyy-MM-dd format
	 */
	public void insertScaleWeeklyAverageOfUser(int userId, String oldDate, String currentDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String WEEKLY_AVG_INSERT_QUERY = "";

		// WeekEndDate is the same forward step without '-6 days', so each row spans seven days
		// from start to end, and readings are grouped by the start.
		if (Constants.FIRST_DAY_OF_WEEK == 0) {
			WEEKLY_AVG_INSERT_QUERY = "Insert into ScaleWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper,"
					+ " AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
					+ " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, "
					+ " avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, "
					+ "avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, "
					+ "avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
					+ " from ScaleMeasurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in"
					+ " (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) "
					+ " and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')"
					+ " Order by 2,4";

		} else {
			// Monday-started variant for any FIRST_DAY_OF_WEEK other than 0: a Sunday maps to
			// itself as WeekEndDate and to the Monday six days earlier as WeekStartDate.
			WEEKLY_AVG_INSERT_QUERY = "Insert into ScaleWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper,"
					+ " AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
					+ " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, "
					+ " avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, "
					+ "avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, "
					+ "avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
					+ " from ScaleMeasurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in"
					+ " (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) "
					+ " and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')"
					+ " Order by 2,4";
		}
		SQLiteStatement insertStmt = db.compileStatement(WEEKLY_AVG_INSERT_QUERY);
		// Placeholders bind oldDate, currentDate and the user id in that order.
		insertStmt.bindString(1, oldDate);
		insertStmt.bindString(2, currentDate);
		insertStmt.bindLong(3, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Delete Scale Monthly Average Of User
	 * 
	 * @param UserId
	 * @param oldDate
	 * @param currentDate
	 */
	public void deleteScaleMonthlyAverageOfUser(int UserId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String selectSql = "Select * from ScaleMonthlyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			// Year and Month are compared with strfTime text, a four-digit year and a zero-padded
			// two-digit month, which is how the monthly insert writes them; '==' and '=' mean the
			// same in SQLite.
			String sql = "Delete from ScaleMonthlyAverages" + " where (" + "(Year" + " = " + "strfTime('%Y', ?) and " + "Month =" + "strfTime('%m', ?)"
					+ ") or " + "(Year" + " == " + "strfTime('%Y', ?) and " + "Month" + " = " + "strfTime('%m', ?)"
					+ ")" + ") and " + "UserId" + " = " + UserId;

			// Four bindings follow the placeholder order: oldDate for the first pair, currentDate
			// for the second.
			db.execSQL(sql, new Object[] { oldDate, oldDate, currentDate, currentDate });
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Monthly Average Of User
	 * 
	 * @param userId
	 * @param oldDate
	 * @param currentDate
	 *            -- this date Fom DB should be converted to yyyy-MM-dd format
	 */
	public void insertScaleMonthlyAverageOfUser(int userId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Groups by year and month and writes Year and Month as separate strfTime strings;
		// readings of 70.0 and 72.0 kg in one month give one row with AvgWeightKg 71.0.
		String MONTHLY_AVG_INSERT_QUERY = "Insert into ScaleMonthlyAverages(UserId, Year, Month, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
				+ " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, "
				+ "avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, "
				+ "avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
				+ " from ScaleMeasurements" + " where " + "((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) ="
				+ "strfTime('%m', ?)) or " + "(strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = " + "strfTime('%m', ?)))"
				+ " and UserId = ?" + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0" + " Group By strfTime('%Y-%m', MeasurementDate)"
				+ " Order by 2, 3, 4";

		SQLiteStatement insertStmt = db.compileStatement(MONTHLY_AVG_INSERT_QUERY);
		// oldDate fills the first year and month placeholders, currentDate the next two, and the
		// user id the fifth.
		insertStmt.bindString(1, oldDate);
		insertStmt.bindString(2, oldDate);
		insertStmt.bindString(3, currentDate);
		insertStmt.bindString(4, currentDate);
		insertStmt.bindLong(5, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Delete Scale Yearly Average Of User
	 * 
	 * @param UserId
	 * @param oldDate
	 * @param currentDate
	 */
	public void deleteScaleYearlyAverageOfUser(int UserId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String selectSql = "Select * from ScaleYearlyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			// Deletes the yearly rows matching the four-digit year of either date.
			String sql = "Delete from ScaleYearlyAverages" + " where " + "Year" + " in (" + "strfTime('%Y', ?)," + "strfTime('%Y', ?)"
					+ ")" + " and " + "UserId" + " = " + UserId;
			db.execSQL(sql, new Object[] { oldDate, currentDate });
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Yearly Average Of User
	 * 
	 * @param userId
	 * @param oldDate
	 * @param currentDate
	 *            -- this date Fom DB should be converted to yyyy-MM-dd format
	 */
	public void insertScaleYearlyAverageOfUser(int userId, String oldDate, String currentDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// One row per calendar year, for the years of the two given dates.
		String YEARLY_AVG_INSERT_QUERY = "Insert into ScaleYearlyAverages(UserId, Year, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, "
				+ "AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord)"
				+ " Select UserId, strfTime('%Y', MeasurementDate) AS Year, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, "
				+ "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, "
				+ "avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
				+ " from ScaleMeasurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?))" + " and UserId = ?"
				+ " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0" + " Group By strfTime('%Y', MeasurementDate)" + " Order by 2, 3";

		SQLiteStatement insertStmt = db.compileStatement(YEARLY_AVG_INSERT_QUERY);
		// Bind order: oldDate, currentDate, user id.
		insertStmt.bindString(1, oldDate);
		insertStmt.bindString(2, currentDate);
		insertStmt.bindLong(3, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Returning ArrayList of selected measurement
	 * 
	 * @param id
	 * @return
	 */
	public ArrayList<ScaleMeasurement> getSelectedMeasurement(int id) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = { "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound", "BoneMassKg", "BoneMassPound", "BodyFatPct", "WaterPct",
				"MusclePct", "BMRKCal", "AMRKCal", "Comment", "Source", "IsAddedManually", "DeviceId" };

		// Selects by id only, without a user or IsDeleted filter, so a soft-deleted row is also
		// returned; the list has zero or one element.
		Cursor cursor = db.query("ScaleMeasurements", columns, "ScaleMeasurementID=?", new String[] { id + "" }, null, null, null);

		ArrayList<ScaleMeasurement> scalemeasurements = new ArrayList<ScaleMeasurement>();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ScaleMeasurement scaleMeasurement = new ScaleMeasurement();

			scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[0])));
			scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[1])));
			scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[2])));
			scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[3])));
			scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
			scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
			scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
			scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
			scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
			scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[9])));
			scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[10])));
			scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[11])));
			scaleMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[12])));
			// The flag is stored as an integer and becomes true only when it equals 1.
			scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[13])) == 1);
			scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[14])));
			scalemeasurements.add(scaleMeasurement);
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return scalemeasurements;

	}

	/**
	 * delete medication measurement
	 * 
	 * @param scaleMeasurementId
	 */
	public void deleteMedicationRef(int scaleMeasurementId) {

		// Soft-deletes every live medication link of the measurement and queues one
		// synchronization entry per link, each carrying both related Source values.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("MeasurementMedicationRef", new String[] { "MeasurementMedicationId", "Source" },
				"ScaleMeasurementID=? AND IsDeleted=0", new String[] { String.valueOf(scaleMeasurementId) }, null,
				null, null);
		// Nothing is changed when the measurement has no live links.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The Source of one link is read and used to build a single UpdatedSource shared by
			// all links updated below.
			String medicationRefSource = cursor.getString(cursor.getColumnIndex("Source"));
			// Closed here because the variable is reassigned below; when there are no links, the
			// close after the if closes this first cursor instead.
			cursor.close();

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String updatedDate = sdf.format(date);
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = sdf.format(date);

			// UpdatedSource keeps the part of the link's Source from "MMR" to the end and puts the
			// current app prefix and device id in front.
			String updatedSourceString = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
					+ medicationRefSource.substring(medicationRefSource.indexOf("MMR"), medicationRefSource.length());

			ContentValues values = new ContentValues();
			values.put("IsDeleted", 1);
			values.put("UpdatedDate", updatedDate);
			values.put("GlobalTime", globalTime);
			values.put("UpdatedSource", updatedSourceString);

			// One update soft-deletes all live links of this measurement with the same timestamps
			// and UpdatedSource.
			db.update("MeasurementMedicationRef", values, "ScaleMeasurementID=" + scaleMeasurementId + " AND IsDeleted=0", null);

			// Finds the rows just updated by matching the UpdatedSource and GlobalTime values
			// written a moment ago.
			cursor = db.query("MeasurementMedicationRef", new String[] { "MeasurementMedicationId" },
					"UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?",
					new String[] { updatedSourceString, globalTime }, null, null, null);

			cursor.moveToFirst();
			// For each updated link, builds the same JSON as manageMedicationRefHistory and queues
			// it; the row is read after the update, so its JSON reflects the deleted state.
			while (!cursor.isAfterLast()) {
				// adding the medication measurement record Source
				String sql = "Select * from MeasurementMedicationRef Where MeasurementMedicationId="
						+ cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
				Cursor measurementMedicationCursor = db.rawQuery(sql, null);
				// Same key renaming as in manageMedicationRefHistory.
				String jsonString = CommonDataHelper.getJSONString(context, measurementMedicationCursor).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
				measurementMedicationCursor.moveToFirst();
				int medicationId = measurementMedicationCursor
						.getInt(measurementMedicationCursor.getColumnIndex("MedicationId"));

				// Looks up the Source of the linked scale measurement for the first appended
				// field.
				sql = "Select Source from ScaleMeasurements Where ScaleMeasurementID="
						+ measurementMedicationCursor.getInt(measurementMedicationCursor.getColumnIndex("ScaleMeasurementID"));
				measurementMedicationCursor.close();
				measurementMedicationCursor = db.rawQuery(sql, null);
				measurementMedicationCursor.moveToFirst();
				// Drop-last-character-and-append, as in manageMedicationRefHistory, adds
				// ScaleMeasurementRecordSource.
				jsonString = jsonString.substring(0, jsonString.length() - 1) + ","
						+ "\\\"ScaleMeasurementRecordSource\\\":\\\""
						+ measurementMedicationCursor.getString(measurementMedicationCursor.getColumnIndex("Source"))
						+ "\\\"}";

				// adding the medication Source
				sql = "Select Source from Medication Where MedicationId=" + medicationId;
				measurementMedicationCursor.close();
				measurementMedicationCursor = db.rawQuery(sql, null);
				measurementMedicationCursor.moveToFirst();
				// The second append adds MedicationRecordSource after it.
				jsonString = jsonString.substring(0, jsonString.length() - 1) + ","
						+ "\\\"MedicationRecordSource\\\":\\\""
						+ measurementMedicationCursor.getString(measurementMedicationCursor.getColumnIndex("Source")) + "\\\"}";
				measurementMedicationCursor.close();

				ContentValues historyValues = new ContentValues();
				historyValues.put("UserId", Constants.USER_ID);
				historyValues.put("TableName", "MeasurementMedicationRef");
				historyValues.put("RecordData", jsonString);
				db.insert("SynchronizationQueue", null, historyValues);

				// Advances the outer cursor; the inner cursor was closed just above.
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * delete scale measurement record
	 * 
	 * @param scaleMeasurementId
	 */
	public void deleteScaleMeasurementRecord(int scaleMeasurementId) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only a live row is changed; soft-deleted or absent ids leave everything as it is.
		Cursor cursor = db.query("ScaleMeasurements", new String[] { "ScaleMeasurementID", "Source" },
				"ScaleMeasurementID=? AND IsDeleted=0", new String[] { String.valueOf(scaleMeasurementId) }, null,
				null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String scaleMeasurementSource = cursor.getString(cursor.getColumnIndex("Source"));

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String updatedDate = sdf.format(date);
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = sdf.format(date);

			ContentValues values = new ContentValues();
			values.put("IsDeleted", 1);
			values.put("UpdatedDate", updatedDate);
			values.put("GlobalTime", globalTime);
			// UpdatedSource keeps the Source text from "SCM" onward and puts the current app
			// prefix and device id in front.
			values.put("UpdatedSource", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
					+ scaleMeasurementSource.substring(scaleMeasurementSource.indexOf("SCM"), scaleMeasurementSource.length()));

			// Soft delete only: the row stays with IsDeleted 1, while medication links, averages
			// and the synchronization queue are handled by deleteMedicationRef and the average
			// methods.
			db.update("ScaleMeasurements", values, "ScaleMeasurementID=" + scaleMeasurementId, null);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * delete scale measurement average records
	 * 
	 * @param measurementDate
	 */
	public void deleteScaleMeasurementAverageRecords(String measurementDate) {
		// Flags average rows IsDeleted = 1 instead of removing them; measurementDate is expected
		// as MM/dd/yyyy.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put("IsDeleted", 1);

		// DailyAverages
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		Date date = null;
		String dailyAverageDateFormat = "";
		try {
			// On a parse failure the error is logged and dailyAverageDateFormat stays an empty
			// string for the update below.
			date = dateFormat.parse(measurementDate);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			dailyAverageDateFormat = dateFormat.format(date);
		} catch (ParseException e) {
			Log.e(TAG, "deleteScaleMeasurementAverageRecords()", e);
			log.error("deleteScaleMeasurementAverageRecords() - ", e);
		}
		// Flags the daily row of that exact yyyy-MM-dd date.
		db.update("ScaleDailyAverages", values, "UserId=? and Date=?", new String[] { Constants.USER_ID + "",
				dailyAverageDateFormat });

		// MonthlyAverages
		String year = "", month = "";
		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		try {
			// Year is formatted as yyyy and month as two-digit MM, the text forms the monthly and
			// yearly inserts write; on failure both stay empty strings.
			date = dateFormat.parse(measurementDate);
			dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			year = dateFormat.format(date);
			dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
			month = dateFormat.format(date);
		} catch (ParseException e) {
			Log.e(TAG, "deleteScaleMeasurementAverageRecords()", e);
			log.error("deleteScaleMeasurementAverageRecords() - ", e);
		}

		// Flags the monthly row for that year and month; the weekly update that follows matches
		// only a week whose WeekStartDate or WeekEndDate equals the date exactly, and the yearly
		// one the whole year.
		db.update("ScaleMonthlyAverages", values, "UserId=? and Year=? and Month=?", new String[] { Constants.USER_ID + "",
				year, month });

		// WeeklyAverages
		db.update("ScaleWeeklyAverages", values, "UserId=? and (WeekStartDate=? or WeekEndDate=?)", new String[] {
				Constants.USER_ID + "", dailyAverageDateFormat, dailyAverageDateFormat });

		// YearlyAverages
		db.update("ScaleYearlyAverages", values, "UserId=? and Year=?", new String[] { Constants.USER_ID + "", year });
		// The delete methods later remove these flagged rows as well, since they match on date
		// keys without checking IsDeleted, and the chart queries skip them through IsDeleted=0.
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Filling dose and frequency of the given medications
	 * 
	 * @param medicationlist
	 * @return
	 */
	public ArrayList<Medication> setMedicationData(ArrayList<Medication> medicationlist) {
		// Fills dose, dose unit and frequency into the given objects in place and returns the same
		// list; a medication that is deleted or missing keeps its current values.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		for (Medication medication : medicationlist) {

			// One query per medication, each cursor closed before the next one opens.
			String sql = "Select * from Medication where IsDeleted=0 AND MedicationId=" + medication.getMedicationId();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
				medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
				medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));

				cursor.moveToNext();
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return medicationlist;
	}

	/**
	 * get array of data from gewicht availble in database
	 * 
	 * @return ArrayList<ScaleMeasurement>
	 */
	public ArrayList<ScaleMeasurement> getGewichtData() {
		// Lists every non-deleted row of the current user, newest day first, then newest time,
		// with ScaleMeasurementID descending ordering rows of equal time.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = { "ScaleMeasurementID", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound", "BMI", "BodyFatPct", "WaterPct",
				"MusclePct", "BoneMassKg", "ActivityGrade", "Comment", "IncludeInGraph", "IsAddedManually", "BoneMassPound", "DeviceId" };

		String whereClause = "UserId=" + Constants.USER_ID + " AND " + "IsDeleted=0";

		// SELECT * returns all columns; the columns array only supplies names to getColumnIndex.
		Cursor cursor = db.rawQuery("Select * From ScaleMeasurements where UserId = " + Constants.USER_ID
				+ " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc, ScaleMeasurementID desc", null);
		ArrayList<ScaleMeasurement> scales1 = new ArrayList<ScaleMeasurement>();
		// moveToNext from the initial before-first position visits every row, including the first.
		while (cursor.moveToNext()) {
			ScaleMeasurement scale1 = new ScaleMeasurement();

			scale1.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
			scale1.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
			scale1.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
			scale1.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
			scale1.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
			scale1.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
			scale1.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
			scale1.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
			scale1.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
			scale1.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
			// IsAddedManually is passed in its string form to setAddedManually.
			scale1.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
			scale1.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
			scale1.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[15])));

			scales1.add(scale1);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return scales1;
	}

	/**
	 * getting last 7 records of given columnname in chronological order
	 * 
	 * @param columnData
	 * @return ArrayList<GraphData>
	 */
	public ArrayList<GraphData> getGewichtChartGraphData(String columnData) {
		ArrayList<GraphData> arrayData = new ArrayList<GraphData>();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = null;

		if (columnData.equals(BODY_FAT)) {
			columns = new String[] { "BodyFatPct", "MeasurementTime" };
		} else if (columnData.equals(WATER)) {
			columns = new String[] { "WaterPct", "MeasurementTime" };
		} else if (columnData.equals(MUSCLE)) {
			columns = new String[] { "MusclePct", "MeasurementTime" };
		} else if (columnData.equals(WEIGHT)) {
			// WEIGHT reads pounds or kilograms depending on Constants.METRIC_FORMAT.
			if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
				columns = new String[] { "WeightPound", "MeasurementTime" };
			} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
				columns = new String[] { "WeightKg", "MeasurementTime" };
			}
		}

		// Keeps graph-included, non-deleted rows whose value is present and above zero.
		String whereClause = "UserId=" + currentUserId + " AND " + "IncludeInGraph=1" + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND "
				+ columns[0] + " > " + 0;

		// Newest seven rows by MeasurementTime.
		Cursor cursor = db.query("ScaleMeasurements", columns, whereClause, null, null, null, columns[1] + " DESC", "7");
		if (cursor.getCount() > 0) {
			cursor.moveToLast(); // oldest of the selected records
			// Walking from the last row to the first reverses the newest-first result, so the list
			// runs oldest to newest; with seven rows, the oldest of them is element 0.
			while (!cursor.isBeforeFirst()) { // returns true if cursor is at beginning
				GraphData data = new GraphData();
				data.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
				data.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
				arrayData.add(data);
				cursor.moveToPrevious();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return arrayData;
	}

	/**
	 * Getting Weight chart graph data
	 * 
	 * @param periodOfTime
	 * @param periodID
	 * @return
	 */
	public ArrayList<GraphData> getWeightChartGraphData(String periodOfTime, int periodID) {

		// Returns average weights newest first for one period and granularity, in pounds or
		// kilograms according to Constants.METRIC_FORMAT.
		ArrayList<GraphData> weightGraphData = new ArrayList<GraphData>();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = null;
		String tableName = "";
		// For the DAY, WEEK and MONTH views, day or none reads daily averages, month or year reads
		// monthly averages, and week reads weekly averages.
		if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
			switch (periodID) {
			case GRAPHDAY:
			case GRAPHNONE:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "Date", "date(Date)" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "Date", "date(Date)" };
				}
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHMONTH:
			case GRAPHYEAR:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					// Month rows have no Date column, so one is built from Year and Month:
					// substr('00' || Month, -2, 2) keeps the last two characters, turning 3 into
					// '03' and 12 into '12', giving Year-03-01 style text; the shared Date filter
					// then uses this alias, which SQLite accepts in WHERE.
					columns = new String[] { "AvgWeightPound", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				}
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHWEEK:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "WeekStartDate", "date(WeekStartDate) as Date" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "WeekStartDate", "date(WeekStartDate) as Date" };
				}
				tableName = "ScaleWeeklyAverages";
				break;
			default:
				break;
			}
		} else if (periodOfTime.equals(YEAR)) {
			// For the YEAR view, none or month reads monthly averages, day reads daily, week reads
			// weekly, and year reads the yearly table, whose Date is built as the first of
			// January.
			switch (periodID) {
			case GRAPHNONE:
			case GRAPHMONTH:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				}
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHDAY:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "Date", "date(Date)" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "Date", "date(Date)" };
				}
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHWEEK:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "WeekStartDate", "date(WeekStartDate) as Date" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "WeekStartDate", "date(WeekStartDate) as Date" };
				}
				tableName = "ScaleWeeklyAverages";
				break;
			case GRAPHYEAR:
				if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
					columns = new String[] { "AvgWeightPound", "Year", "date(YEAR || '-01-01') as Date" };
				} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
					columns = new String[] { "AvgWeightKg", "Year", "date(YEAR || '-01-01') as Date" };
				}
				tableName = "ScaleYearlyAverages";
				break;
			default:
				break;
			}
		}
		// Keeps positive, non-deleted averages from the start of the year three years back, so the
		// current year and the three before it are covered.
		String whereClause = "UserId=" + currentUserId + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND " + columns[0] + " > " + 0 + " AND "
				+ "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";

		String orderByColumns = "";

		// Month-based results sort by Year then Month descending; all others by their first key
		// column descending, newest first.
		if (periodID == GRAPHMONTH || (periodOfTime.equals(YEAR) && periodID == GRAPHNONE)) {
			orderByColumns = columns[1] + " DESC" + ", " + columns[2] + " DESC";
		} else {
			orderByColumns = columns[1] + " DESC";
		}

		Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderByColumns);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				// Under DAY, WEEK and MONTH, GRAPHYEAR reads the monthly table but fills only
				// value and year, GRAPHMONTH fills value, year and month, and other codes fill
				// value and the text of Date or WeekStartDate.
				if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						// The four-digit Year text is read with getInt.
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				} else if (periodOfTime.equals(YEAR)) { // This is for all data
					// Under YEAR, GRAPHYEAR fills value and year from the yearly table, GRAPHMONTH
					// and GRAPHNONE add the month, and day or week rows fill the date text.
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH || periodID == GRAPHNONE) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				}
				weightGraphData.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return weightGraphData;
	}

	/**
	 * Getting BodyFat chart graph data
	 * 
	 * @param periodOfTime
	 * @param periodID
	 * @return
	 */
	public ArrayList<GraphData> getBodyFatChartGraphData(String periodOfTime, int periodID) {

		// Same table choice, filters, ordering and row mapping as getWeightChartGraphData, but it
		// always reads AvgBodyFatPct, with no unit switch.
		ArrayList<GraphData> bodyFatGraphData = new ArrayList<GraphData>();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = null;
		String tableName = "";
		if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
			switch (periodID) {
			case GRAPHDAY:
			case GRAPHNONE:
				columns = new String[] { "AvgBodyFatPct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHMONTH:
			case GRAPHYEAR:
				columns = new String[] { "AvgBodyFatPct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgBodyFatPct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			default:
				break;
			}
		} else if (periodOfTime.equals(YEAR)) {
			switch (periodID) {
			case GRAPHNONE:
			case GRAPHMONTH:
				columns = new String[] { "AvgBodyFatPct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHDAY:
				columns = new String[] { "AvgBodyFatPct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgBodyFatPct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			case GRAPHYEAR:
				columns = new String[] { "AvgBodyFatPct", "Year", "date(YEAR || '-01-01') as Date" };
				tableName = "ScaleYearlyAverages";
				break;
			default:
				break;
			}
		}
		// A period whose body fat average is NULL, because none of its readings had a fat value,
		// or is zero, is left out of the chart.
		String whereClause = "UserId=" + currentUserId + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND " + columns[0] + " > " + 0 + " AND "
				+ "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";

		String orderByColumns = "";

		if (periodID == GRAPHMONTH || (periodOfTime.equals(YEAR) && periodID == GRAPHNONE)) {
			orderByColumns = columns[1] + " DESC" + ", " + columns[2] + " DESC";
		} else {
			orderByColumns = columns[1] + " DESC";
		}

		Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderByColumns);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				} else if (periodOfTime.equals(YEAR)) { // This is for all data
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH || periodID == GRAPHNONE) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				}
				bodyFatGraphData.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return bodyFatGraphData;
	}

	/**
	 * Getting water chart graph data
	 * 
	 * @param periodOfTime
	 * @param periodID
	 * @return
	 */
	public ArrayList<GraphData> getWaterChartGraphData(String periodOfTime, int periodID) {

		// Same structure as the body fat chart, reading AvgWaterPct.
		ArrayList<GraphData> waterGraphData = new ArrayList<GraphData>();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = null;
		String tableName = "";
		if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
			switch (periodID) {
			case GRAPHDAY:
			case GRAPHNONE:
				columns = new String[] { "AvgWaterPct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHMONTH:
			case GRAPHYEAR:
				columns = new String[] { "AvgWaterPct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgWaterPct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			default:
				break;
			}
		} else if (periodOfTime.equals(YEAR)) {
			switch (periodID) {
			case GRAPHNONE:
			case GRAPHMONTH:
				columns = new String[] { "AvgWaterPct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHDAY:
				columns = new String[] { "AvgWaterPct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgWaterPct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			case GRAPHYEAR:
				columns = new String[] { "AvgWaterPct", "Year", "date(YEAR || '-01-01') as Date" };
				tableName = "ScaleYearlyAverages";
				break;
			default:
				break;
			}
		}
		// Water averages exist only for periods with at least one stored WaterPct, which
		// getScaleMeasurementRecord writes only for BF720 and SBF73 readings with a positive
		// value.
		String whereClause = "UserId=" + currentUserId + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND " + columns[0] + " > " + 0 + " AND "
				+ "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";

		String orderByColumns = "";

		if (periodID == GRAPHMONTH || (periodOfTime.equals(YEAR) && periodID == GRAPHNONE)) {
			orderByColumns = columns[1] + " DESC" + ", " + columns[2] + " DESC";
		} else {
			orderByColumns = columns[1] + " DESC";
		}

		Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderByColumns);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				} else if (periodOfTime.equals(YEAR)) { // This is for all data
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH || periodID == GRAPHNONE) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				}
				waterGraphData.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return waterGraphData;
	}

	/**
	 * Getting Muscle chart graph data
	 * 
	 * @param periodOfTime
	 * @param periodID
	 * @return
	 */
	public ArrayList<GraphData> getMuscleChartGraphData(String periodOfTime, int periodID) {

		// Same structure as the body fat chart, reading AvgMusclePct.
		ArrayList<GraphData> muscleGraphData = new ArrayList<GraphData>();
		int currentUserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] columns = null;
		String tableName = "";
		if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
			switch (periodID) {
			case GRAPHDAY:
			case GRAPHNONE:
				columns = new String[] { "AvgMusclePct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHMONTH:
			case GRAPHYEAR:
				columns = new String[] { "AvgMusclePct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgMusclePct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			default:
				break;
			}
		} else if (periodOfTime.equals(YEAR)) {
			switch (periodID) {
			case GRAPHNONE:
			case GRAPHMONTH:
				columns = new String[] { "AvgMusclePct", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHDAY:
				columns = new String[] { "AvgMusclePct", "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { "AvgMusclePct", "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			case GRAPHYEAR:
				columns = new String[] { "AvgMusclePct", "Year", "date(YEAR || '-01-01') as Date" };
				tableName = "ScaleYearlyAverages";
				break;
			default:
				break;
			}
		}
		// As with water, only periods that have at least one positive MusclePct reading produce a
		// point here.
		String whereClause = "UserId=" + currentUserId + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND " + columns[0] + " > " + 0 + " AND "
				+ "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";

		String orderByColumns = "";

		if (periodID == GRAPHMONTH || (periodOfTime.equals(YEAR) && periodID == GRAPHNONE)) {
			orderByColumns = columns[1] + " DESC" + ", " + columns[2] + " DESC";
		} else {
			orderByColumns = columns[1] + " DESC";
		}

		Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderByColumns);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				} else if (periodOfTime.equals(YEAR)) { // This is for all data
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH || periodID == GRAPHNONE) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				}
				muscleGraphData.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return muscleGraphData;
	}

	/**
	 * Recalculating Averages If user change the date
	 * 
	 * @param userId
	 * @param currentDate
	 */
	public void recalculateScaleAverages(int userId, String currentDate) {
		// For each period, finds a date in the same day, week, month or year as currentDate, then
		// deletes and rebuilds those average rows; all four deletes run before the four inserts so
		// no period is left with both old and new rows.
		try {
			// Fetch Old Dates
			String oldDateForDailyAverage = getDailyOldDate(currentDate);
			String oldDateForWeeklyAverage = getWeeklyOldDate(currentDate);
			String oldDateForMonthlyAverage = getMonthlyOldDate(currentDate);
			String oldDateForYearlyAverage = getYearlyOldDate(currentDate);
			// currentDate must also parse as MM/dd/yyyy here; on failure the catch logs it and no
			// average row is deleted or rebuilt, though the four lookups have already run.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			Date date = sdf.parse(currentDate);
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// The yyyy-MM-dd form is what the strfTime and date() expressions in the SQL expect.
			String currentDate1 = sdf.format(date);
			// delete daily table old records
			deleteScaleDailyAverageOfUser(userId, oldDateForDailyAverage, currentDate1);
			// delete weekly table old records
			deleteScaleWeeklyAverageOfUser(userId, oldDateForWeeklyAverage, currentDate1);
			// delete monthly table old records
			deleteScaleMonthlyAverageOfUser(userId, oldDateForMonthlyAverage, currentDate1);
			// delete yearly table old records
			deleteScaleYearlyAverageOfUser(userId, oldDateForYearlyAverage, currentDate1);
			// Calculate daily average and insert into table
			insertScaleDailyAverageOfUser(userId, oldDateForDailyAverage, currentDate1);
			// Calculate weekly average and insert into table
			insertScaleWeeklyAverageOfUser(userId, oldDateForWeeklyAverage, currentDate1);
			// Calculate monthly average and insert into table
			insertScaleMonthlyAverageOfUser(userId, oldDateForMonthlyAverage, currentDate1);
			// Calculate yearly average and insert into table
			insertScaleYearlyAverageOfUser(userId, oldDateForYearlyAverage, currentDate1);
		} catch (Exception e) {
			// Any exception from a lookup, delete or insert is only logged, so changes made by the
			// steps before it stay in place.
			log.error("Error in recalculateScaleAverages method", e);
		}
	}

	/**
	 * check for duplicate entry by gewicht fields
	 * 
	 * @param UserId
	 * @param date
	 * @param time
	 * @return
	 */
	public int checkForDuplicateByUserId(int UserId, String date, String time, double weightKg, double wieghtlb) {
		int count = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only UserId, MeasurementDate and MeasurementTime take part in the match, each compared
		// as exact text; rows with IsDeleted NULL count as live.
		Cursor cursor = db.query("ScaleMeasurements", null,
				"UserId=? AND MeasurementDate=? AND MeasurementTime=? AND ifnull(IsDeleted,0) = 0",
				new String[] { String.valueOf(UserId), date, time }, null, null, null);
		// Returns the number of matching live rows, 0 when there is none.
		if (cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * Delete Scale Weekly Average Of User
	 * 
	 * @param UserId
	 */
	public void deleteScaleWeeklyAverageOfUser(int UserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Removes all weekly rows of the user, once the select shows that any exist.
		String selectSql = "Select * from ScaleWeeklyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			if (cursor != null) {
				db.delete("ScaleWeeklyAverages", "UserId=?", new String[] { UserId + "" });
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Weekly Average Of User
	 * 
	 * @param userId
	 */
	public void insertScaleWeeklyAverageOfUser(int userId) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String WEEKLY_AVG_INSERT_QUERY = "";

		// Whole-user rebuild with the same week keys as the two-date variant, but over every
		// graph-included, non-deleted reading of the user; reCalculateAverages runs the whole-user
		// delete first.
		if (Constants.FIRST_DAY_OF_WEEK == 0) {
			WEEKLY_AVG_INSERT_QUERY = "Insert into ScaleWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, "
					+ "AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
					+ " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, "
					+ " avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, "
					+ "avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, "
					+ "avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
					+ " from ScaleMeasurements where "
					+ " UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')"
					+ " Order by 2,4";

		} else {
			WEEKLY_AVG_INSERT_QUERY = "Insert into ScaleWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, "
					+ "AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
					+ " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, "
					+ " avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, "
					+ "avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, "
					+ "avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
					+ " from ScaleMeasurements where "
					+ " UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')"
					+ " Order by 2,4";
		}
		SQLiteStatement insertStmt = db.compileStatement(WEEKLY_AVG_INSERT_QUERY);
		// Only the user id is bound here.
		insertStmt.bindLong(1, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Delete Scale Daily Average Of User
	 * 
	 * @param UserId
	 */
	public void deleteScaleDailyAverageOfUser(int UserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Removes all daily rows of the user.
		String selectSql = "Select * from ScaleDailyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			if (cursor != null) {
				db.delete("ScaleDailyAverages", "UserId=?", new String[] { UserId + "" });
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Delete Scale Monthly Average Of User
	 * 
	 * @param UserId
	 */
	public void deleteScaleMonthlyAverageOfUser(int UserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Removes all monthly rows of the user.
		String selectSql = "Select * from ScaleMonthlyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			if (cursor != null) {
				db.delete("ScaleMonthlyAverages", "UserId=?", new String[] { UserId + "" });
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Delete Scale Yearly Average Of User
	 * 
	 * @param UserId
	 */
	public void deleteScaleYearlyAverageOfUser(int UserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Removes all yearly rows of the user.
		String selectSql = "Select * from ScaleYearlyAverages where UserId=" + UserId;
		Cursor cursor = db.rawQuery(selectSql, null);
		if (cursor.getCount() > 0) {
			if (cursor != null) {
				db.delete("ScaleYearlyAverages", "UserId=?", new String[] { UserId + "" });
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Daily Average Of User
	 * 
	 * @param userId
	 */
	public void insertScaleDailyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// One row per day over all of the user's graph-included, non-deleted readings.
		String DAILY_AVG_INSERT_QUERY = "Insert into ScaleDailyAverages(UserId, Date, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, "
				+ "AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, "
				+ "IsManualRecord)" + " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, "
				+ "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, "
				+ "avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, "
				+ "IsAddedManually AS IsManualRecord" + " from ScaleMeasurements" + " Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0"
				+ " Group By strfTime('%Y-%m-%d', MeasurementDate)" + " Order by 2, 3";
		SQLiteStatement insertStmt = db.compileStatement(DAILY_AVG_INSERT_QUERY);
		insertStmt.bindLong(1, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Monthly Average Of User
	 * 
	 * @param userId
	 */
	public void insertScaleMonthlyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// One row per year and month over all of the user's readings.
		String MONTHLY_AVG_INSERT_QUERY = "Insert into ScaleMonthlyAverages(UserId, Year, Month, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, "
				+ "AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) "
				+ " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, "
				+ "avg(BodyFatPct) AS AvgBodyFatPct, avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, "
				+ "avg(MusclePct) AS AvgMusclePct, avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
				+ " from ScaleMeasurements where UserId = ?" + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0" + " Group By strfTime('%Y-%m', MeasurementDate)"
				+ " Order by 2, 3, 4";

		SQLiteStatement insertStmt = db.compileStatement(MONTHLY_AVG_INSERT_QUERY);
		insertStmt.bindLong(1, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Insert Scale Yearly Average Of User
	 * 
	 * @param userId
	 */
	public void insertScaleYearlyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// One row per year over all of the user's readings.
		String YEARLY_AVG_INSERT_QUERY = "Insert into ScaleYearlyAverages(UserId, Year, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, "
				+ "AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord)"
				+ " Select UserId, strfTime('%Y', MeasurementDate) AS Year, avg(WeightKg) AS AvgWeightKg, avg(WeightPound) AS AvgWeightPound, avg(BodyFatPct) AS AvgBodyFatPct, "
				+ "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, avg(BodyFatPctLower) AS AvgBodyFatPctLower, avg(WaterPct) AS AvgWaterPct, avg(MusclePct) AS AvgMusclePct, "
				+ "avg(MusclePctUpper) AS AvgMusclePctUpper, avg(MusclePctLower) AS AvgMusclePctLower, IsAddedManually AS IsManualRecord"
				+ " from ScaleMeasurements where UserId = ? and IncludeInGraph = 1" + " and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', MeasurementDate)"
				+ " Order by 2, 3";
		SQLiteStatement insertStmt = db.compileStatement(YEARLY_AVG_INSERT_QUERY);
		insertStmt.bindLong(1, userId);
		insertStmt.executeInsert();
		insertStmt.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Recalculating all Averages of the user
	 * 
	 * @param userId
	 */
	public void reCalculateAverages(int userId) {
		// delete daily table old records
		deleteScaleDailyAverageOfUser(userId);
		// delete weekly table old records
		deleteScaleWeeklyAverageOfUser(userId);
		// delete monthly table old records
		deleteScaleMonthlyAverageOfUser(userId);
		// delete yearly table old records
		deleteScaleYearlyAverageOfUser(userId);
		// Calculate daily average and insert into table
		insertScaleDailyAverageOfUser(userId);
		// Calculate weekly average and insert into table
		insertScaleWeeklyAverageOfUser(userId);
		// Calculate monthly average and insert into table
		insertScaleMonthlyAverageOfUser(userId);
		// Calculate yearly average and insert into table
		insertScaleYearlyAverageOfUser(userId);
	}

	/**
	 * Recalculating Averages for the periods of the given dates
	 * 
	 * @param UserId
	 * @param oldDate
	 * @param currentDate
	 */
	public void reCalculateAverages(int UserId, String oldDate, String currentDate) {
		// delete daily table old records
		deleteScaleDailyAverageOfUser(UserId, oldDate, currentDate);
		// delete weekly table old records
		deleteScaleWeeklyAverageOfUser(UserId, oldDate, currentDate);
		// delete monthly table old records
		deleteScaleMonthlyAverageOfUser(UserId, oldDate, currentDate);
		// delete yearly table old records
		deleteScaleYearlyAverageOfUser(UserId, oldDate, currentDate);
		// Calculate daily average and insert into table
		insertScaleDailyAverageOfUser(UserId, oldDate, currentDate);
		// Calculate weekly average and insert into table
		insertScaleWeeklyAverageOfUser(UserId, oldDate, currentDate);
		// Calculate monthly average and insert into table
		insertScaleMonthlyAverageOfUser(UserId, oldDate, currentDate);
		// Calculate yearly average and insert into table
		insertScaleYearlyAverageOfUser(UserId, oldDate, currentDate);
	}

	/**
	 * Select impedance of the last measurement taken by a scale
	 * 
	 * @return
	 */
	public ScaleMeasurement getLastScaleMeasurementImpedence() {
		// Returns null when the user has no live non-manual reading; otherwise a new object with
		// only Impedance set, taken from the newest such row by MeasurementTime.
		ScaleMeasurement scaleMeasurement = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "Impedance" };
			Cursor cursor = db.query("ScaleMeasurements", columns, "UserId= ? AND IsAddedManually = 0 AND IsDeleted = 0 ",
					new String[] { String.valueOf(Constants.USER_ID) }, null, null, "MeasurementTime DESC", "1");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setImpedance(cursor.getInt(cursor.getColumnIndex(columns[0])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			// Errors are logged and null is returned.
			Log.e(TAG, "getLastScaleMeasurementImpedence()", e);
			log.error("getLastScaleMeasurementImpedence() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return scaleMeasurement;
	}

	/**
	 * Returns one empty GraphData entry per average row of the given period
	 * 
	 * @param userId
	 * @param WeekDuration
	 * @return List of GraphData
	 */
	public ArrayList<GraphData> selectScaleWeeklyAveragesByUserId(int userId, String WeekDuration) {
		// Returns one empty GraphData per live average row of the user for the period, so only the
		// list's size carries information; YEAR counts rows of the monthly table, one per month.
		ArrayList<GraphData> graphDataList = new ArrayList<GraphData>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = null;
		String table = "";

		if (WeekDuration.equals(DAY)) {
			columns = new String[] { "Date" };
			table = "ScaleDailyAverages";
		} else if (WeekDuration.equals(WEEK)) {
			columns = new String[] { "WeekStartDate", "WeekEndDate" };
			table = "ScaleWeeklyAverages";
		} else if (WeekDuration.equals(MONTH)) {
			columns = new String[] { "Year", "Month" };
			table = "ScaleMonthlyAverages";
		} else if (WeekDuration.equals(YEAR)) {
			columns = new String[] { "Year" };
			table = "ScaleMonthlyAverages";
		}

		String whereClause = "UserId=" + userId + " AND  IsDeleted=0";
		Cursor cursor = db.query(table, columns, whereClause, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				graphDataList.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return graphDataList;
	}

	/**
	 * getting the Last Scale Measurement Timestamp.
	 */
	public String getLastScaleMeasurementTimestamp() {
		// Empty string when the user has no live row; ordering by MeasurementDate and then
		// MeasurementTime picks the newest.
		String lastTimestamp = "";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "MeasurementTime" };
			Cursor cursor = db.query("ScaleMeasurements", columns, "UserId= ? AND IsDeleted = 0", new String[] { String.valueOf(Constants.USER_ID) }, null, null,
					"MeasurementDate DESC, MeasurementTime DESC", "1");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					lastTimestamp = cursor.getString(cursor.getColumnIndex(columns[0]));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastScaleMeasurementTimestamp()", e);
			log.error("getLastScaleMeasurementTimestamp() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return lastTimestamp;
	}

	/**
	 * Return Limited list of Scale measurements from SQLDB.
	 */
	public ArrayList<ScaleMeasurement> getScaleMeasurmentListByMeasurementTime(int measurementId, String measurementTime, int limit) {

		// Lists live readings of the current user at or before measurementTime, excluding the
		// given id, newest first and capped at limit; SQLite returns no rows for a limit of 0.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<ScaleMeasurement> measurmentList = new ArrayList<ScaleMeasurement>();
		try {
			String[] columns = { "ScaleMeasurementID", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound", "BMI", "BodyFatPct", "WaterPct",
					"MusclePct", "BoneMassKg", "ActivityGrade", "Comment", "IncludeInGraph", "IsAddedManually", "BoneMassPound", "DeviceId" };

			Cursor cursor = db.query("ScaleMeasurements", columns, "UserId = " + Constants.USER_ID + " AND ScaleMeasurementID != " + measurementId
					+ " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime <= ?", new String[] { measurementTime }, null, null,
					"MeasurementTime DESC", String.valueOf(limit));

			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				while (cursor.moveToNext()) {
					ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
					scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
					// MeasurementTime is parsed as yyyy-MM-dd HH:mm:ss in the default time zone
					// into epoch milliseconds; a row in another form throws ParseException, which
					// the catch logs, returning the rows read so far.
					scaleMeasurement.setMeasurementTimeStamp(sdf.parse(cursor.getString(cursor.getColumnIndex(columns[2]))).getTime());
					scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
					scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
					scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
					scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
					scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
					scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
					scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
					scaleMeasurement.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
					scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
					scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[15])));

					measurmentList.add(scaleMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getScaleMeasurmentListByMeasurementTime()", e);
			log.error("getScaleMeasurmentListByMeasurementTime() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return measurmentList;
	}

	/**
	 * getting the Measurement count available for user.
	 */
	public int getMeasurementsCount() {
		// COUNT(*) always returns one row; 0 is returned for a user without live readings and also
		// when the query throws.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int count = 0;
		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) as count FROM ScaleMeasurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0",
					new String[] { String.valueOf(Constants.USER_ID) });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getMeasurementsCount()", e);
			log.error("getMeasurementsCount() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return count;
	}

	/**
	 * Getting the header ranges of the scale graph for the last years
	 * 
	 * @param userId
	 * @param WeekDuration
	 * @return
	 */
	public ArrayList<GraphData> getScaleGraphHeaderRanges(int userId, String WeekDuration) {
		// Returns the period keys of the current year and the three before it, in ascending order,
		// for graph headers.
		ArrayList<GraphData> graphDataList = new ArrayList<GraphData>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = null;
			String table = "";
			String orderBy = "";
			// DAY reads dates directly, WEEK builds Date from WeekEndDate, MONTH builds it from
			// Year and Month as the chart methods do and orders by it, and YEAR builds the first
			// of January.
			if (WeekDuration.equals(DAY)) {
				table = "ScaleDailyAverages";
				columns = new String[] { "Date", "date(Date)" };
				orderBy = columns[0];
			} else if (WeekDuration.equals(WEEK)) {
				table = "ScaleWeeklyAverages";
				columns = new String[] { "WeekStartDate", "WeekEndDate", "date(WeekEndDate) as Date" };
				orderBy = columns[0];
			} else if (WeekDuration.equals(MONTH)) {
				table = "ScaleMonthlyAverages";
				columns = new String[] { "Month", "Year", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				orderBy = "Date";
			} else if (WeekDuration.equals(YEAR)) {
				table = "ScaleYearlyAverages";
				columns = new String[] { "Year", "date(YEAR || '-01-01') as Date" };
				orderBy = columns[0];
			}
			// An unmatched WeekDuration leaves the table name empty, so the query throws and the
			// catch returns the empty list.
			String whereClause = "UserId=" + userId + " AND IsDeleted=0" + " AND " + "Date >= "
					+ "(SELECT date('now', 'start of year', '-3 year'))";
			Cursor cursor = db.query(table, columns, whereClause, null, null, null, orderBy);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) { // returns true if cursor is at end
					GraphData graphData = new GraphData();
					if (WeekDuration.equals(DAY)) {
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[0])));
					} else if (WeekDuration.equals(WEEK)) {
						graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						graphData.setWeekStartDate(cursor.getString(cursor.getColumnIndex(columns[0])));
						graphData.setWeekEndDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					} else if (WeekDuration.equals(MONTH)) {
						graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (WeekDuration.equals(YEAR)) {
						graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[0])));
					}
					graphDataList.add(graphData);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getScaleGraphHeaderRanges()", e);
			log.error("getScaleGraphHeaderRanges() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return graphDataList;
	}

	/**
	 * Getting scale measurement from measurement id else null.
	 */
	public ScaleMeasurement getScaleMeasurementByMeasurementId(int id) {
		// Returns null when the id is absent or soft-deleted, or when any read throws; otherwise
		// every listed column is copied.
		ScaleMeasurement scaleMeasurement = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "ScaleMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "WeightKg",
					"WeightPound", "BodyFatPct", "BodyFatPctUpper", "BodyFatPctLower", "WaterPct", "MusclePct",
					"MusclePctUpper", "MusclePctLower", "BoneMassKg", "BoneMassPound", "BMI", "BMRKCal", "AMRKCal",
					"ActivityGrade", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
					"DeviceId", "CreatedDate", "UpdatedDate", "DeletedDate", "Revision", "IsDeleted", "GlobalTime",
					"IsNewRecord", "Impedance", "Source", "UpdatedSource", "DeviceClientRelationshipId" };
			Cursor cursor = db.query("ScaleMeasurements", columns, "ScaleMeasurementID=? AND IsDeleted = ?",
					new String[] { String.valueOf(id), String.valueOf(0) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				if (cursor.moveToFirst()) {

					scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
					scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
					scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
					scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));
					// The timestamp is parsed from MeasurementTime as in
					// getScaleMeasurmentListByMeasurementTime; a parse failure ends in the catch
					// and null.
					scaleMeasurement.setMeasurementTimeStamp(sdf.parse(cursor.getString(cursor.getColumnIndex(columns[3]))).getTime());
					scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
					scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
					scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
					scaleMeasurement.setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(columns[7])));
					scaleMeasurement.setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(columns[8])));
					scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[9])));
					scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[10])));
					scaleMeasurement.setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(columns[11])));
					scaleMeasurement.setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(columns[12])));
					scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[13])));
					scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
					scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[15])));
					scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[16])));
					scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[17])));
					scaleMeasurement.setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[18])));
					scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[19])));
					// Flag columns become booleans by comparing the stored integer with 1.
					scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[20])) == 1);
					scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1);
					scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1);
					scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[23])));
					scaleMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[24])));
					scaleMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
					scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
					scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
					scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[28])) == 1);
					scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[29])));
					scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(columns[30])) == 1);
					scaleMeasurement.setImpedance(cursor.getInt(cursor.getColumnIndex(columns[31])));
					scaleMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[32])));
					scaleMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[33])));
					scaleMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(columns[34])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getScaleMeasurementByMeasurementId()", e);
			log.error("getScaleMeasurementByMeasurementId() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return scaleMeasurement;
	}

	/**
	 * Return Limited list of Scale measurements from final limit and sort data order by time DESC
	 */
	public ArrayList<ScaleMeasurement> getScaleMeasurmentListFromStartDateToEndDate(String startDateAddedByUser, String currentDate, int limit) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<ScaleMeasurement> measurmentList = new ArrayList<ScaleMeasurement>();
		try {
			String[] columns = { "ScaleMeasurementID", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound", "BMI", "BodyFatPct", "WaterPct",
					"MusclePct", "BoneMassKg", "ActivityGrade", "Comment", "IncludeInGraph", "IsAddedManually", "BoneMassPound", "DeviceId" };

			// Both bounds are inclusive and compared as text with MeasurementTime, so they must
			// use the same yyyy-MM-dd HH:mm:ss form to compare chronologically.
			String selection = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ?" + " AND MeasurementTime <= ?";
			String[] selectionArgs = new String[] { startDateAddedByUser, currentDate };
			Cursor cursor = null;

			// A limit of zero or less means no limit; a positive limit keeps that many newest
			// rows.
			if (limit <= 0) {
				cursor = db.query("ScaleMeasurements", columns, selection, selectionArgs, null, null, "MeasurementTime DESC", null);
			} else {
				cursor = db.query("ScaleMeasurements", columns, selection, selectionArgs, null, null, "MeasurementTime DESC", String.valueOf(limit));
			}

			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				while (cursor.moveToNext()) {
					ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
					scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
					scaleMeasurement.setMeasurementTimeStamp(sdf.parse(cursor.getString(cursor.getColumnIndex(columns[2]))).getTime());
					scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
					scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
					scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
					scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
					scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
					scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
					scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
					scaleMeasurement.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
					scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
					scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[15])));

					measurmentList.add(scaleMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getScaleMeasurmentListFromStartDateToEndDate()", e);
			log.error("getScaleMeasurmentListFromStartDateToEndDate() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return measurmentList;
	}

	/**
	 * Getting chart graph data
	 * 
	 * @param periodOfTime
	 * @param periodID
	 * @param columnName
	 * @param addedByDateStr
	 * @param currentDate
	 * @return
	 */
	public ArrayList<GraphData> getChartGraphData(String periodOfTime, int periodID, String columnName, String addedByDateStr, String currentDate) {

		// Reads averages between two explicit Date bounds instead of the three-year window; the
		// selector picks the average column, with weight in pounds or kilograms by
		// Constants.METRIC_FORMAT.
		ArrayList<GraphData> weightGraphData = new ArrayList<GraphData>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String selectionColumn = "";
		if (columnName.equals(WEIGHT)) {
			if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
				selectionColumn = "AvgWeightPound";
			} else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
				selectionColumn = "AvgWeightKg";
			}
		} else if (columnName.equals(BODY_FAT)) {
			selectionColumn = "AvgBodyFatPct";
		} else if (columnName.equals(WATER)) {
			selectionColumn = "AvgWaterPct";
		} else if (columnName.equals(MUSCLE)) {
			selectionColumn = "AvgMusclePct";
		}

		String[] columns = null;
		String tableName = "";
		if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
			switch (periodID) {
			case GRAPHDAY:
			case GRAPHNONE:
				columns = new String[] { selectionColumn, "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHMONTH:
			case GRAPHYEAR:
				columns = new String[] { selectionColumn, "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { selectionColumn, "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			default:
				break;
			}
		} else if (periodOfTime.equals(YEAR)) { // This is for all data
			switch (periodID) {
			case GRAPHMONTH:
			case GRAPHNONE:
				columns = new String[] { selectionColumn, "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "ScaleMonthlyAverages";
				break;
			case GRAPHDAY:
				columns = new String[] { selectionColumn, "Date", "date(Date)" };
				tableName = "ScaleDailyAverages";
				break;
			case GRAPHWEEK:
				columns = new String[] { selectionColumn, "WeekStartDate", "date(WeekStartDate) as Date" };
				tableName = "ScaleWeeklyAverages";
				break;
			case GRAPHYEAR:
				columns = new String[] { selectionColumn, "Year", "date(YEAR || '-01-01') as Date" };
				tableName = "ScaleYearlyAverages";
				break;
			default:
				break;
			}
		}
		// Date is compared as text and is the first day of the month or year for the monthly and
		// yearly tables, so a lower bound later than that first day excludes the month or year
		// containing it.
		String whereClause = "UserId=" + Constants.USER_ID + " AND " + columns[0] + " IS NOT NULL" + " AND " + "IsDeleted=0" + " AND " + columns[0] + " > " + 0
				+ " AND Date >= ?" + " AND Date <= ?";

		String orderByColumns = "";

		if (periodID == GRAPHMONTH || (periodOfTime.equals(YEAR) && periodID == GRAPHNONE)) {
			orderByColumns = columns[1] + " DESC" + ", " + columns[2] + " DESC";
		} else {
			orderByColumns = columns[1] + " DESC";
		}

		// addedByDateStr binds the lower bound and currentDate the upper.
		Cursor cursor = db.query(tableName, columns, whereClause, new String[] { addedByDateStr, currentDate }, null, null, orderByColumns);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				GraphData graphData = new GraphData();
				if (periodOfTime.equals(DAY) || periodOfTime.equals(WEEK) || periodOfTime.equals(MONTH)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				} else if (periodOfTime.equals(YEAR)) {
					if (periodID == GRAPHYEAR) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
					} else if (periodID == GRAPHMONTH || periodID == GRAPHNONE) {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
						graphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[2])));
					} else {
						graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
						graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
					}
				}
				weightGraphData.add(graphData);
				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return weightGraphData;
	}

	/**
	 * count Scale Measurments From Start Date To End Date
	 * 
	 * @param startDateAddedByUser
	 * @param currentDate
	 * @return
	 */
	public int countScaleMeasurmentsFromStartDateToEndDate(String startDateAddedByUser, String currentDate) {
		// Counts the readings that getScaleMeasurmentListFromStartDateToEndDate would list with no
		// limit, using the same inclusive text bounds.
		int count = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "COUNT(*) as count" };
			String selection = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ?" + " AND MeasurementTime <= ?";
			Cursor cursor = db.query("ScaleMeasurements", columns, selection, new String[] { startDateAddedByUser, currentDate }, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "countScaleMeasurmentsFromStartDateToEndDate()", e);
			log.error("countScaleMeasurmentsFromStartDateToEndDate() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return count;
	}

	/**
	 * list for showing all the dates that has Weights
	 * 
	 * @param userId
	 * @return
	 */
	public ArrayList<String> getWeightDates(int userId) {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {

			// DISTINCT applies to the full stored value before the first ten characters are kept,
			// so two stored forms of the same day each add an entry.
			String sql = "Select DISTINCT MeasurementDate from ScaleMeasurements where UserId = " + userId + " and IsDeleted=0 order by MeasurementDate";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) { // returns true if cursor is at end
					// substring(0, 10) keeps the yyyy-MM-dd part of each stored value.
					list.add(cursor.getString(cursor.getColumnIndex("MeasurementDate")).substring(0, 10));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getWeightDates()", e);
			log.error("getWeightDates() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return list;

	}

	/**
	 * Returning array of data values based on selected Date
	 * 
	 * @return
	 */
	public ArrayList<ScaleMeasurement> SelectScaleMeasurementsByDate(String measurementDate, int currentUser) {
		// Android Log at error level records the inputs.
		Log.e("WeiCurrent User", "Current User => " + currentUser + " MeasurementDate => " + measurementDate);
		Date date = new Date();
		// The input is expected as yyyy-MM-dd HH:mm:ss and cut to yyyy-MM-dd; on a parse failure
		// it is used unchanged as the prefix below. Both formats take the default locale
		// implicitly.
		SimpleDateFormat OriginalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = OriginalFormat.parse(measurementDate);
			measurementDate = targetFormat.format(date);
			Log.e("parsedDate", "parsedDate : " + measurementDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		ArrayList<ScaleMeasurement> weight = new ArrayList<ScaleMeasurement>();
		String[] columns = { "ScaleMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound",
				"BodyFatPct", "BodyFatPctUpper", "BodyFatPctLower", "WaterPct", "MusclePct", "MusclePctUpper",
				"MusclePctLower", "BoneMassKg", "BoneMassPound", "BMI", "BMRKCal", "AMRKCal", "ActivityGrade",
				"Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
				"UpdatedDate", "DeletedDate", "Revision", "IsDeleted", "GlobalTime", "IsNewRecord", "Impedance",
				"Source", "UpdatedSource", "DeviceClientRelationshipId" };

		// LIKE with the day followed by % matches any MeasurementDate starting with that day,
		// whether it is stored with or without a time.
		String sql = "Select * From ScaleMeasurements where UserId = " + currentUser + " and MeasurementDate LIKE ?"
				+ " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc";

		Cursor cursor = db.rawQuery(sql, new String[] { measurementDate + "%" });

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
					scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
					scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
					scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));
					scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
					scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
					scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
					scaleMeasurement.setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(columns[7])));
					scaleMeasurement.setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(columns[8])));
					scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[9])));
					scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[10])));
					scaleMeasurement.setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(columns[11])));
					scaleMeasurement.setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(columns[12])));
					scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[13])));
					scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
					scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[15])));
					scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[16])));
					scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[17])));
					scaleMeasurement.setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[18])));
					scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[19])));
					scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[20])) == 1 ? true : false);
					scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1 ? true : false);
					scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1 ? true : false);
					scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[23])));
					// Nullable text columns are copied only when present, leaving the object's own
					// value otherwise.
					if (cursor.getString(cursor.getColumnIndex(columns[24])) != null) {
						scaleMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[24])));
					}
					if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) {
						scaleMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
					}
					scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
					if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) {
						scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
					}
					scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[28])) == 1 ? true : false);
					if (cursor.getString(cursor.getColumnIndex(columns[29])) != null) {
						scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[29])));
					}
					scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(columns[30])) == 1 ? true : false);
					weight.add(scaleMeasurement);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return weight;
	}

	/**
	 * Returning all measurements with a measurement date between the given dates
	 * 
	 * @param toDate
	 * @param fromDate
	 * @return
	 */
	public ArrayList<ScaleMeasurement> getScaleMeasurementData(String toDate, String fromDate) {
		// Returns live readings of every user, not only the current one, whose MeasurementDate
		// lies between the two bounds, inclusive and compared as text.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<ScaleMeasurement> scaleMeasurementSource = new ArrayList<>();
		String[] columns = { "ScaleMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound",
				"BodyFatPct", "BodyFatPctUpper", "BodyFatPctLower", "WaterPct", "MusclePct", "MusclePctUpper",
				"MusclePctLower", "BoneMassKg", "BoneMassPound", "BMI", "BMRKCal", "AMRKCal", "ActivityGrade",
				"Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
				"UpdatedDate", "DeletedDate", "Revision", "IsDeleted", "GlobalTime", "IsNewRecord", "Impedance",
				"Source", "UpdatedSource", "DeviceClientRelationshipId" };

		String sql = "Select * From ScaleMeasurements WHERE ifnull(IsDeleted,0) = 0 AND MeasurementDate BETWEEN ? AND ?";

		// fromDate binds the lower bound and toDate the upper, the reverse of the parameter order
		// in the signature.
		Cursor cursor = db.rawQuery(sql, new String[] { fromDate, toDate });

		if (cursor.getCount() > 0) {

			if (cursor.moveToFirst()) {

				do {

					ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
					scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
					scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
					scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
					Log.d(TAG, "measurementDate => " + scaleMeasurement.getMeasurementDate());
					scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));
					scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
					scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
					scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
					scaleMeasurement.setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(columns[7])));
					scaleMeasurement.setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(columns[8])));
					scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[9])));
					scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[10])));
					scaleMeasurement.setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(columns[11])));
					scaleMeasurement.setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(columns[12])));
					scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[13])));
					scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
					scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[15])));
					scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[16])));
					scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[17])));
					scaleMeasurement.setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[18])));
					scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[19])));
					scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[20])) == 1 ? true : false);
					scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1 ? true : false);
					scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1 ? true : false);
					scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[23])));
					if (cursor.getString(cursor.getColumnIndex(columns[24])) != null) {
						scaleMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[24])));
					}
					if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) {
						scaleMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
					}
					scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
					if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) {
						scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
					}
					scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[28])) == 1 ? true : false);
					if (cursor.getString(cursor.getColumnIndex(columns[29])) != null) {
						scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[29])));
					}
					scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(columns[30])) == 1 ? true : false);
					scaleMeasurementSource.add(scaleMeasurement);

				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return scaleMeasurementSource;
	}

	/**
	 * Returning all measurement dates of the user
	 * 
	 * @param currentUserId
	 * @return
	 */
	public ArrayList<String> getScaleDatesForDiary(int currentUserId) {
		// Distinct raw MeasurementDate values of the user in no set order; the id is embedded as
		// quoted text.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT DISTINCT MeasurementDate FROM ScaleMeasurements where UserId = '" + currentUserId + "'"
						+ " and ifnull(IsDeleted,0) = 0",
				null);

		ArrayList<String> scaleMeasurementDates = new ArrayList<String>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				scaleMeasurementDates.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return scaleMeasurementDates;
	}

	/**
	 * get the Medication Data
	 * 
	 * @param scaleMeasurementId
	 * @return
	 */
	public ArrayList<Medication> getMedicationData(int scaleMeasurementId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<Medication> medicationList = new ArrayList<>();
		// Returns full medication details for every live link of the measurement to a live
		// medication; SELECT * spans both tables, and each column is read by name.
		Cursor cursor = db.rawQuery("Select * From MeasurementMedicationRef mref,Medication m"
				+ " where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and ScaleMeasurementID=" + scaleMeasurementId, null);
		if (cursor.getCount() != 0 && cursor.moveToFirst()) { // move to top position of cursor object
			while (!cursor.isAfterLast()) { // returns true if cursor is at end
				Medication medication = new Medication();
				medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
				medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
				medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
				medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
				medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
				medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
				medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
				medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
				medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
				medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
				medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
				medicationList.add(medication);

				cursor.moveToNext();
			}
		}
		cursor.close(); // closing cursor
		DatabaseManager.getInstance().closeDatabase();
		return medicationList;
	}

}
