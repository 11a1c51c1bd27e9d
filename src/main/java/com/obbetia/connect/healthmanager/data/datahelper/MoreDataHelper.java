/*
 * Reads localized legal text and the current user's stored health readings from the local SQLite
 * database through the shared DatabaseManager. Each method opens the database, runs one query,
 * copies the cursor rows into a string or plain value objects, then in its finally block closes
 * the cursor and hands the database back through closeDatabase, so calls need no set-up or
 * particular order. Measurement queries filter on Constants.USER_ID, skip rows flagged IsDeleted
 * and put the newest first, while legal text is filtered on Constants.LANGUAGE. Exceptions are
 * logged, not thrown, so callers must cope with an empty string or a null list.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

public class MoreDataHelper {
	/**
	 * Log tag used by every catch block below.
	 */
	private String TAG = MoreDataHelper.class.getSimpleName();
	/**
	 * Accepted values for the type argument of getLegalInformation, compared against the Type
	 * column.
	 */
	public static final String TERMS_OF_USE = "TermsOfUse";
	public static final String TERMS_OF_SALE = "TermsOfSale";
	public static final String DISCLAIMER = "Disclaimer";
	public static final String PRIVACY_POLICY = "PrivacyPolicy";
	public static final String IMPRINT = "Imprint";
	
	public MoreDataHelper(){
		
	}
	
	/**
	 * return the information for the type and current selected language 
	 */
	public String getLegalInformation(String type) {
		// The handle comes from the shared manager and must be handed back through closeDatabase
		// on every path, including a failed query, which is why the release sits in finally.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Starting from an empty string means a missing row or a failed query returns empty text,
		// never null.
		String legalInformation ="";
		Cursor cursor = null;
		String[] columns = { "Info" };
		try {
			// Culture is lower-cased on both sides, so a stored "EN" matches a LANGUAGE of "en";
			// ordering by CreatedDate DESC with limit "1" keeps only the newest non-deleted row,
			// so the loop below appends at most one Info value.
			cursor = db.query("LegalInformation",
					columns, "Lower(Culture)=? AND Type=? AND IsDeleted=?",
					new String[] {Constants.LANGUAGE.toLowerCase(),type,"0" }, null, null,
					"CreatedDate DESC", "1");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							legalInformation = legalInformation + cursor.getString(cursor.getColumnIndex("Info"));
							cursor.moveToNext();
						}
					}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getLegalInformation() : "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// The database is released only while its handle is still open, so this method calls
			// closeDatabase at most once for its one openDatabase.
			if (db.isOpen() && db != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return legalInformation;
	}
	
	/**
	 * Returns the user's non-deleted scale readings, newest day first, then later MeasurementTime,
	 * then higher ScaleMeasurementID to order readings taken at the same moment; returns null when
	 * there are no rows or the query itself fails.
	 */
	public  ArrayList<ScaleMeasurement> getScaleMeasurementList(){
		ArrayList<ScaleMeasurement> scaleMeasurementList = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		// The reads below use these positions, column[0] to column[9], so reordering or inserting
		// a name changes which setter receives which value.
		String[] column = { "MeasurementDate","MeasurementTime",
				"WeightPound","WeightKg",
				  "BMI", "BodyFatPct", "WaterPct","MusclePct","BoneMassKg",
				  "BoneMassPound"};
		// The user id is written into the SQL text rather than bound, which is why selectionArgs
		// is null in the query below.
		String where = "UserId=" + Constants.USER_ID
				+ " AND IsDeleted=0" ;
		try {
			// date(MeasurementDate) sorts on the calendar day only, so readings from the same day
			// fall back to MeasurementTime and then to the row id.
			cursor = db.query("ScaleMeasurements",
					column, where, null,
					null, null,
					"date(MeasurementDate) desc, MeasurementTime desc, ScaleMeasurementID desc", null);
		if (cursor != null && cursor.getCount() > 0) {
			// The list is created only once rows exist; if an exception occurs mid-loop, the
			// readings added before it are still returned.
			scaleMeasurementList = new ArrayList<ScaleMeasurement>();
			// The cursor starts before the first row, so moveToNext visits each row exactly once.
			while(cursor.moveToNext()){
				ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
				scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(column[0])));
				scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(column[1])));
				scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(column[2])));
				scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(column[3])));
				scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(column[4])));
				scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(column[5])));
				scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(column[6])));
				scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(column[7])));
				scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(column[8])));
				scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(column[9])));
				
				scaleMeasurementList.add(scaleMeasurement);
			}
		}
		} catch (Exception ex) {
			Log.e(TAG, "getScaleMeasurementList() : "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return scaleMeasurementList;
	}
	
	/**
	 * Same query, ordering and null-on-empty rules as the scale list, applied to the Measurements
	 * table for blood pressure readings.
	 */
	public  ArrayList<BPMeasurements> getBloodPressureMeasurementList(){
		ArrayList<BPMeasurements> bpMeasurementList = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		String[] column = { "MeasurementDate","MeasurementTime",
				"Systolic","Diastolic", "Pulse", "MAD", "HeartRhythmDisorder"};
		String where = "UserId=" + Constants.USER_ID
				+ " AND IsDeleted=0" ;
		try {
			cursor = db.query("Measurements",
					column, where, null,
					null, null,
					"date(MeasurementDate) desc, MeasurementTime desc, MeasurementID desc", null);
		if (cursor != null && cursor.getCount() > 0) {
			bpMeasurementList = new ArrayList<BPMeasurements>();
			while(cursor.moveToNext()){
				BPMeasurements measurements = new BPMeasurements();
				measurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(column[0])));
				measurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(column[1])));
				// Systolic, diastolic, pulse and MAD are read as integers, while the rhythm column
				// below is read as text.
				measurements.setSystolic(cursor.getInt(cursor.getColumnIndex(column[2])));
				measurements.setDiastolic(cursor.getInt(cursor.getColumnIndex(column[3])));
				measurements.setPulse(cursor.getInt(cursor.getColumnIndex(column[4])));
				measurements.setMAD(cursor.getInt(cursor.getColumnIndex(column[5])));
				measurements.setHeartRhythm(cursor.getString(cursor.getColumnIndex(column[6])));

				bpMeasurementList.add(measurements);
			}
		}
		} catch (Exception ex) {
			Log.e(TAG, "getBloodPressureMeasurementList() : "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return bpMeasurementList;
	}
	
	/**
	 * Same pattern as the scale list for the GlucoseMeasurements table, ordered by date, time and
	 * then GlucoseMeasurementID.
	 */
	public  ArrayList<GlucoseMeasurements> getGlucoseMeasurementList(){
		ArrayList<GlucoseMeasurements> glucoseMeasurementList = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		String[] column = { "MeasurementDate","MeasurementTime",
				"SugarLevel_mgdl","SugarLevel_mmol", "Marking"};
		String where = "UserId=" + Constants.USER_ID
				+ " AND IsDeleted=0" ;
		try {
			cursor = db.query("GlucoseMeasurements",
					column, where, null,
					null, null,
					"date(MeasurementDate) desc, MeasurementTime desc, GlucoseMeasurementID desc", null);
		if (cursor != null && cursor.getCount() > 0) {
			glucoseMeasurementList = new ArrayList<GlucoseMeasurements>();
			while(cursor.moveToNext()){
				GlucoseMeasurements measurements = new GlucoseMeasurements();
				measurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(column[0])));
				measurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(column[1])));
				// Both units are copied as stored; neither value is computed from the other here.
				measurements.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(column[2])));
				measurements.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(column[3])));
				measurements.setMarking(cursor.getInt(cursor.getColumnIndex(column[4])));

				glucoseMeasurementList.add(measurements);
			}
		}
		} catch (Exception ex) {
			Log.e(TAG, "getGlucoseMeasurementList() : "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return glucoseMeasurementList;
	}
	
}
