/*
 * Reads and writes medication records, taken-medication records and the LookupDetails code lists
 * for the user in Constants.USER_ID, and queues changed rows for synchronization. Each method gets
 * the database from DatabaseManager.getInstance().openDatabase(), runs its queries, closes its
 * cursors and then calls closeDatabase(), so no connection or cursor is kept between calls. The
 * strength, dose and how-taken lists are filtered by LookupMasterId 1, 2 and 3 and by
 * Constants.LANGUAGE. The array and index variants of each list run the same query text, so a
 * position chosen in one array is read again at the same row position. Deletes are soft: they set
 * IsDeleted to 1 and stamp a local time, a UTC time and an UpdatedSource, and the history methods
 * copy a row as JSON into SynchronizationQueue.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetia.connect.healthmanager.core.json.MedicationTaken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Has no state of its own apart from the Context, so an instance can be made wherever a Context is
 * at hand. Each call opens and closes the database on its own.
 */
public class MedicationDataHelper {
	/**
	 * Used for the device locale in the display-text lookup and passed to
	 * CommonDataHelper.getJSONString when rows are queued for sync.
	 */
	private Context context;
	public MedicationDataHelper(Context context) {
		this.context = context;
	}
	
	/* Get medication data from medication table*/
	public ArrayList<Medication> getMedicationData(){
		// Returns only the current user's rows that are not soft-deleted, sorted by name without
		// regard to case. The result is an empty list, never null, when nothing matches.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				 
				String[] columns = { "MedicationId", "MedicationName","ReasonForTaking","Note"};
				// IsDeleted is matched against the string "0", so rows with a NULL IsDeleted are
				// left out here. The tables of medication taken treat NULL as live instead.
				Cursor cursor = database.query("Medication", columns, "UserId=? AND IsDeleted=?",
				                               new String[]{""+Constants.USER_ID,"0"}, null, null, "MedicationName COLLATE NOCASE");
				
		        ArrayList<Medication> takenlist = new ArrayList<Medication>();

		        /*checking if data is present or not if present we process it else return empty list*/
		        if(cursor != null && cursor.getCount() > 0)
		        {
		        	takenlist = new ArrayList<Medication>();
		        	
		        	while(cursor.moveToNext()) 
		        	{
		        		Medication takendata = new Medication();

		        		// Columns are looked up by name with getColumnIndex, so reordering the
		        		// columns array does not change which value reaches each setter.
		        		takendata.setMedicationId(cursor.getInt(cursor.getColumnIndex(columns[0])));
		        		takendata.setMedicationName(cursor.getString(cursor.getColumnIndex(columns[1])));
		        		takendata.setReasonForTaking(cursor.getString(cursor.getColumnIndex(columns[2])));
		        		takendata.setNote(cursor.getString(cursor.getColumnIndex(columns[3])));

		        		takenlist.add(takendata);
		        	}
		        }
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		return takenlist;
	}

	/**
	 * 
	 * @return
	 *  list of selected record of medication table
	 */
	public ArrayList<Medication> getSelectedMedicationData(int medicationId){
		// Returns null when no row has this id, otherwise a list with exactly one Medication.
		// There is no IsDeleted filter, so a soft-deleted row is still returned. MedicationId is
		// not read back into the object.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

				String[] columns = { "MedicationName", "Strength","StrengthUnit","Dose","DoseUnit","HowTaken",
						"HowOftenTaken","ReasonForTaking","Note","Source"};

				Cursor cursor = database.query("Medication", columns, "MedicationId=?", new String[]{""+ medicationId}, null, null, null);
		ArrayList<Medication> takenlist = null;
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			takenlist = new ArrayList<Medication>();

			Medication memData = new Medication();

			memData.setMedicationName(cursor.getString(cursor.getColumnIndex(columns[0])));
			// Strength and Dose are read as doubles, so a stored value such as "2.5" comes back as
			// 2.5.
			memData.setStrength(cursor.getDouble(cursor.getColumnIndex((columns[1]))));
			memData.setStrengthUnit(cursor.getString(cursor.getColumnIndex(columns[2])));
			memData.setDoseValue(cursor.getDouble(cursor.getColumnIndex(columns[3])));
			memData.setDoseUnit(cursor.getString(cursor.getColumnIndex(columns[4])));
			memData.setHowTaken(cursor.getString(cursor.getColumnIndex(columns[5])));
			memData.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(columns[6])));
			memData.setReasonForTaking(cursor.getString(cursor.getColumnIndex(columns[7])));
			memData.setNote(cursor.getString(cursor.getColumnIndex(columns[8])));
			memData.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));

			takenlist.add(memData);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return takenlist;
	}

	/* Get display text from lookupdetails table based on value and current locale*/

	public String getSelectedMedicationData(String valueId)
	{
		// Looks up the DisplayText of one LookupDetails value for the device's current locale, not
		// for Constants.LANGUAGE as the list methods below do.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				// Locale.toString gives a form such as "en_US"; the replace turns it into "en-US"
				// to match the Culture column. UPPER on both sides makes "en-us" and "EN-US" match
				// as well.
				String locale = (context.getResources().getConfiguration().locale).toString().replace("_", "-");

				String[] columns = { "DisplayText"};
				String whereClause = "UPPER(culture)=UPPER(?) and Value = ?";
				Cursor cursor = database.query("LookupDetails", columns,whereClause, new String[]{locale, String.valueOf(valueId)}, null, null, null);
				String displayText = null;
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					// Only the first matching row is used. When no row matches, the method returns
					// null rather than an empty string.
					displayText = cursor.getString(0);
				}
				cursor.close();
				
				DatabaseManager.getInstance().closeDatabase();
				
		return displayText;
	}

	/* Update medication record if name does not exists in table*/
	
	public int updateMedicationRecord(int id, ContentValues contentValues,String medicationName)
	{
		// Returns 0 without touching the database when the new name clashes with another row.
		// Otherwise it returns the number of rows that update changed, which is 0 or 1 for a
		// single id.
		int iRows = 0;
		//Ensure that name is not exists in the database
		if(!isNameExistsCheck(contentValues, medicationName))
		{
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				 // The id is an int, so building the where clause by joining strings gives a plain
				 // numeric match such as MedicationId=7.
				 iRows = database.update("Medication", contentValues, "MedicationId" + "=" + id, null);
				DatabaseManager.getInstance().closeDatabase();
		}
		return iRows;
	}
	
	/* Check if name already exits in the list*/ 
	public boolean isNameExistsCheck(ContentValues contentValues,String medicationName)
	{
		// medicationName is the record's current name. If the name in contentValues equals it, the
		// record keeps its own name and no scan runs. contentValues must hold a MedicationName
		// entry, or toString is called on null.
		Boolean isExists = false;
		if(contentValues.get("MedicationName").toString().equals(medicationName))
		{
			return false;
		}
		else
		{
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				String[] columns = { "MedicationName"};

				String callName = "0";

				// The scan covers all non-deleted rows of every user, not just Constants.USER_ID.
				// The comparison below uses String.equals, so it is case-sensitive: "aspirin" does
				// not clash with "Aspirin".
				Cursor cursor = database.query("Medication", columns,"IsDeleted=?",new String[]{callName}, null, null, null);
				
				
				while(cursor.moveToNext())
				{
					String nameList = cursor.getString(0);

					if(nameList.equals(contentValues.get("MedicationName").toString()))
					{
						isExists = true;
						// The first match is enough to answer, so the loop stops there.
						break;
					}
				}
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
			}
		return isExists;
	}

	/* Get record from Medication table and insert it into SynchronizationQueue table*/

	public void manageHistory(int medicationId) 
	{
		// Serializes whatever the row holds at call time. It captures an insert, update or soft
		// delete only if it is called after that change.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = database.rawQuery("Select * from Medication Where MedicationId="+medicationId, null);		

				// The cursor is handed to CommonDataHelper to build the JSON. It is closed only
				// after the queue insert, so it must stay open until then.
				String queueData = CommonDataHelper.getJSONString(context, cursor);

				ContentValues contenntValues =new ContentValues();
				contenntValues.put("UserId", Constants.USER_ID);
				contenntValues.put("TableName","Medication");
				contenntValues.put("RecordData",queueData);
				
				// Each call adds a new queue row tagged with the user and the table name. Calling
				// it twice for one change queues two entries.
				database.insert("SynchronizationQueue", null, contenntValues);
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
	}

	/* Insert medication record if name does not exists in medication table*/

	public int insertMedicationRecord(ContentValues contentValues)
	{
		int iRows = 0;
		// Passing "" as the current name means the early return only fires when the new name is
		// itself empty. Any other name is checked against every live row.
		if(!isNameExistsCheck(contentValues, ""))
		{
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
					// SQLiteDatabase.insert returns the new row id, or -1 on failure, cast here to
					// int. The method returns 0 when the name already exists.
					iRows = (int) database.insert("Medication", null, contentValues);
					DatabaseManager.getInstance().closeDatabase();
		}
		return iRows;
	}

	/* Get maximum value of medicationId from Medication table*/

	public int getMedicationMaxValue()
	{
		// Takes the maximum over all rows, including soft-deleted ones and other users' rows.
		int iReturnValue = 0;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				// An aggregate query always yields exactly one row. On an empty table that row
				// holds NULL in place of a number.
				Cursor cursor = database.rawQuery("select max(MedicationId) from Medication", null);
				if(cursor != null)
				{
					cursor.moveToFirst();
					iReturnValue = cursor.getInt(0);

					
				}
				cursor.close();
				
				DatabaseManager.getInstance().closeDatabase();
		return iReturnValue;
	}
	

	//Delete Medication record
		public void deleteMedicationRecord( int iMedicationId)
		{
			// Soft-deletes the row only if it is still live. For an unknown id or a row that is
			// already deleted, nothing is written.
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
					
					Cursor cursor = database.query("Medication", new String[] { "MedicationId","Source" }, "MedicationId=? AND IsDeleted=0",
					                               new String[]{String.valueOf(iMedicationId)}, null, null, null);
					if (cursor.getCount() > 0) 
					{
						cursor.moveToFirst();
						String strSource = cursor.getString(cursor.getColumnIndex("Source"));
						Date currentDate = new Date();
						//get local datetime
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
						String strUpdatedDate = dateFormat.format(currentDate);

						//get UTC datetime
						SimpleDateFormat globalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
						// GlobalTime uses the same instant rendered in UTC, with a literal T and
						// milliseconds. The two stamps can therefore differ by the zone offset.
						globalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						String strGlobalTime = globalDateFormat.format(currentDate);

						// Keeps the part of Source from the first "MED" onward and prefixes the
						// app type, version and device id. For example, with a source of
						// "abcMED12", the result is those constants followed by "MED12". Source
						// must contain "MED", because indexOf otherwise returns -1 and substring
						// throws.
						String strUpdatedSource = Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID+strSource.substring(strSource.indexOf("MED"),strSource.length());

						ContentValues contentValues = new ContentValues();
						contentValues.put("IsDeleted", 1);
						contentValues.put("UpdatedDate", strUpdatedDate);
						contentValues.put("GlobalTime", strGlobalTime);
						contentValues.put("UpdatedSource", strUpdatedSource);
						
						// Only the four fields above are changed. The row stays in the table with
						// IsDeleted set to 1, so readers must filter on IsDeleted.
						database.update("Medication", contentValues, "MedicationId" + "=" + iMedicationId, null);
					}
					
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
		}
		
	/* Get strength unit data from lookupdetails table and we are storing same in list.
	* Based on currently selected language.*/

	public String[] getStrengthUnit(){
		// Returns the DisplayText of every live LookupDetails row in code list 1 for
		// Constants.LANGUAGE. The texts come in cursor order, since the query has no ORDER BY.
		String selectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				// The language is placed inside the SQL text with quotes around it, and UPPER on
				// both sides makes the match ignore case.
				Cursor cursor = database.query("LookupDetails", new String[] { "DisplayText" }, "LookupMasterId="+1 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+selectedLanguage+"')", null, null, null, null);
				
				
				// The array is sized from the row count, so each row has exactly one slot. With no
				// rows the method returns an empty array, not null.
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("DisplayText")) ;
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
				
		return strArray;
		
	}

	/* Get strength value data from lookupdetails table we are storing same in list.
	* Based on currently selected language.*/

	public String[] getStrengthValue()
	{
		// Returns the Value column of the same rows, with the same filter and query shape as
		// getStrengthUnit. Entry i here pairs with entry i there as long as both queries return
		// rows in the same order.
		String strSelectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+1 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+strSelectedLanguage+"')", null, null, null, null);
				
				
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("Value"));
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		
		return strArray;
	}

	/* Get strength value data from lookupdetails table based on selected index.
	* Based on currently selected language.
	* and return that value*/

	public String getStrengthValue(int index)
	{
		// Walks the rows until the counter reaches index and returns that row's Value. For index 2
		// it reads the third row. A negative index or one past the last row returns "".
		String seletcedLanguage = Constants.LANGUAGE;
		String strReturnValue = "";
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+1 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+seletcedLanguage+"')", null, null, null, null);

				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						if(index == i)
						{
							strReturnValue = cursor.getString(cursor.getColumnIndex("Value")) ;
							break;
						}
						i++;
						cursor.moveToNext();
					}
				}
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();

		return strReturnValue;
	}

	/* Get HowTaken data from lookupdetails table and we are storing same in list.
	* Based on currently selected language.*/

	public String[] getHowTakenUnit()
	{
		// Code list 3, read the same way as the strength list: DisplayText in cursor order, or an
		// empty array when no rows match.
		String selectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "DisplayText" }, "LookupMasterId="+3 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+selectedLanguage+"')", null, null, null, null);
				
				
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("DisplayText")) ;
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		return strArray;
		
	}

	/* Get HowTaken value data from lookupdetails table we are storing same in list.
	* Based on currently selected language.*/

	public String[] getHowTakenValue()
	{
		// Value column of code list 3, parallel by position to getHowTakenUnit.
		String strSelectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+3 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+strSelectedLanguage+"')", null, null, null, null);
				
				
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("Value"));
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		
		return strArray;
	}

	/* Get HowTaken value data from lookupdetails table based on selected index.
	* Based on currently selected language.
	* and return that value*/

	public String getHowTakenValue(int index)
	{
		// Returns the Value at the given row position of code list 3, or "" when the index is
		// outside 0..count-1.
		String seletcedLanguage = Constants.LANGUAGE;
		String strReturnValue = "";
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+3 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+seletcedLanguage+"')", null, null, null, null);

				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						if(index == i)
						{
							strReturnValue = cursor.getString(cursor.getColumnIndex("Value")) ;
							break;
						}
						i++;
						cursor.moveToNext();
					}
				}
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();

		return strReturnValue;
	}

	/* Get Dose data from lookupdetails table and we are storing same in list.
	* Based on currently selected language.*/

	public String[] getDoseUnit()
	{
		// Code list 2, read the same way as the strength list: DisplayText in cursor order, or an
		// empty array when no rows match.
		String selectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = database.query("LookupDetails", new String[] { "DisplayText" }, "LookupMasterId="+2 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+selectedLanguage+"')", null, null, null, null);
				
				
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("DisplayText")) ;
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		return strArray;
		
	}
	/* Get Dose value data from lookupdetails table we are storing same in array list.
	* Based on currently selected language.*/

	public String[] getDoseValue()
	{
		// Value column of code list 2, parallel by position to getDoseUnit.
		String strSelectedLanguage = Constants.LANGUAGE;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+2 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+strSelectedLanguage+"')", null, null, null, null);
				
				
				String[] strArray = new String[cursor.getCount()];
				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						strArray[i] = cursor.getString(cursor.getColumnIndex("Value"));
						i++;
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		
		return strArray;
	}
	
	/* Get Dose value data from lookupdetails table based on selected index.
	* Based on currently selected language.
	* and return that value*/
	public String getDoseValue(int index)
	{
		// Returns the Value at the given row position of code list 2, or "" when the index is
		// outside 0..count-1.
		String strSelectedLanguage = Constants.LANGUAGE;
		String strReturnValue = "";
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				
				Cursor cursor = database.query("LookupDetails", new String[] { "Value" }, "LookupMasterId="+2 +" AND IsDeleted=0 "
                                               +"AND UPPER(Culture)=UPPER('"+strSelectedLanguage+"')", null, null, null, null);

				int i = 0;
				
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						if(index == i)
						{
							strReturnValue = cursor.getString(cursor.getColumnIndex("Value")) ;
							break;
						}
						i++;
						cursor.moveToNext();
					}
				}
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		
		return strReturnValue;
	}

	/* Get count of record from Medication table*/

	public int countMedicationRecords()
	{
		// Uses the same user and IsDeleted filter as getMedicationData, so the count equals the
		// size of the list that method returns.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

				Cursor cursor = database.query("Medication", new String[]{"MedicationId"}, "UserId=? AND IsDeleted=?",
				                               new String[]{Constants.USER_ID+"","0"}, null, null, null);
				int iCount = cursor.getCount();
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
		return iCount;
	}

	/* Get dose value, dose unit and how often taken from Medication table based on medication id and return same*/
	public ArrayList<Medication> setMedicationData(ArrayList<Medication> medicationDataList)
	{
		// Fills Dose, DoseUnit and HowOftenTaken into each item in place and returns the same list
		// object. The database stays open across all the per-item queries and is closed once at
		// the end.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		for(Medication medicationData : medicationDataList)
		{
			Cursor cursor = database.rawQuery("Select * from Medication where IsDeleted=0 AND MedicationId="+medicationData.getMedicationId(), null);
			// An item whose id is missing or soft-deleted keeps its old dose fields rather than
			// being removed from the list.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				medicationData.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
				medicationData.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
				medicationData.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		DatabaseManager.getInstance().closeDatabase();
		
		return medicationDataList;
		
	}

	/* Get Measurement MedicationRef maximum values*/

	public int getMedicationRefMaxValue()
	{
		int iReturnValue = 0;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Takes the maximum over all MeasurementMedicationRef rows. The count check skips the read
		// only when the cursor has no rows.
		Cursor cursor = database.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef", null);
		
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			iReturnValue = cursor.getInt(0);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return iReturnValue;
	}

	//Medication taken

	public int getMedicationTakenMaxValue()
	{
		int iReturnValue = 0;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Takes the maximum over all MedicationTaken rows, including deleted ones and other users'
		// rows.
		Cursor cursor = database.rawQuery("select max(MedicationTakenId) from MedicationTaken", null);
			
			if(cursor != null)
			{
				cursor.moveToFirst();
				iReturnValue = cursor.getInt(0);
			}
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		return iReturnValue;
	}

/**
 * Returns the new row id when the row is inserted. It returns 0 when an identical entry already
 * exists for that date and time, or when any exception is thrown.
 */
public int insertMedicationTakenRecord(ContentValues contentValues, Medication medicationData, String medicationDate, String medicationTime)
{
	int iRows = 0;
	try{
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		//Check if same medication is not taken at one point of time
		if(!isDuplicateMedication(database,medicationDate,medicationTime,medicationData))
		{
			// The values written come from contentValues, while the duplicate check uses
			// medicationData's name and the separate date and time arguments. The three inputs
			// must describe the same entry.
			iRows = (int) database.insert("MedicationTaken", null, contentValues);
			DatabaseManager.getInstance().closeDatabase();
		}
	}catch (Exception e) {
		e.printStackTrace();
		return 0;
	}finally{
		DatabaseManager.getInstance().closeDatabase();
	}
	
	return iRows;
}

/**
 * Works on the database handle passed in and neither opens nor closes it, so the caller owns the
 * connection's lifetime.
 */
public boolean isDuplicateMedication(SQLiteDatabase database,String medicationDate,String medicationTime,Medication medicationData)
{
	boolean isDuplicate = false;
	
	// A row counts as a duplicate when user, medication name, taken date and taken time all
	// match. A NULL IsDeleted is treated as not deleted.
	Cursor cursor = database.rawQuery("select Count(*) from MedicationTaken where UserId = "+Constants.USER_ID+" and MedicationName = ? and MedicationTakenDate = ? and MedicationTakenTime = ? and ifnull(IsDeleted,0) = 0",
			new String[]{String.valueOf(medicationData.getMedicationName()), String.valueOf(medicationDate), String.valueOf(medicationTime)});
	// Count(*) always returns one row, so moveToFirst always lands on a row here.
	cursor.moveToFirst();
	if(cursor.getInt(0)>0)
	{
		isDuplicate = true;
	}
	cursor.close();
	return isDuplicate;
}

/**
 * Queues the current state of one MedicationTaken row in the same way manageHistory does for
 * Medication. An id with no row still produces a queue entry from an empty cursor.
 */
public void manageTakenHistory(int iMedcationTakenId) 
{
	SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			
			Cursor cursor = database.rawQuery("Select * from MedicationTaken Where MedicationTakenId="+iMedcationTakenId, null);		

			String strQueueData = CommonDataHelper.getJSONString(context, cursor);
	
			ContentValues contentValues =new ContentValues();
			contentValues.put("UserId", Constants.USER_ID);
			contentValues.put("TableName","MedicationTaken");
			contentValues.put("RecordData",strQueueData);
			
			database.insert("SynchronizationQueue", null, contentValues);
			
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
}

/**
 * Returns null when the id has no row, otherwise a list with one entry. Soft-deleted rows are not
 * filtered out.
 */
public ArrayList<MedicationTaken> getMedicationTakenById(int medicationTakenId)
{
	SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
	 
	String[] columns = { "MedicationName", "Strength","StrengthUnit","Dose","DoseUnit","HowTaken","HowOftenTaken"
			,"ReasonForTaking", "Note", "Source", "MedicationTakenId", "MedicationTakenDate", "MedicationTakenTime"};
	
			Cursor cursor = database.query("MedicationTaken", columns, "MedicationTakenId=?",
			                               new String[]{""+medicationTakenId}, null, null, null);
			
	ArrayList<MedicationTaken> arrMedicationTaken = null;
	
	if(cursor != null && cursor.getCount() > 0)
	{
		cursor.moveToFirst();
		arrMedicationTaken = new ArrayList<MedicationTaken>();
		
		MedicationTaken medication = new MedicationTaken();
		
		// columns[10] is MedicationTakenId. The array order differs from the setter order, which
		// is why each value is fetched by name.
		medication.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex(columns[10])));
		medication.setMedicationName(cursor.getString(cursor.getColumnIndex(columns[0])));
		medication.setStrength(cursor.getDouble(cursor.getColumnIndex(columns[1])));
		medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex(columns[2])));
		medication.setDose(cursor.getDouble(cursor.getColumnIndex(columns[3])));
		medication.setDoseUnit(cursor.getString(cursor.getColumnIndex(columns[4])));
		medication.setHowTaken(cursor.getString(cursor.getColumnIndex(columns[5])));
		medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(columns[6])));
		medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex(columns[7])));
		medication.setNote(cursor.getString(cursor.getColumnIndex(columns[8])));
		medication.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));
		medication.setMedicationDate(cursor.getString(cursor.getColumnIndex(columns[11])));
		medication.setMedicationTime(cursor.getString(cursor.getColumnIndex(columns[12])));
		
		arrMedicationTaken.add(medication);
	}
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
	return arrMedicationTaken;
}

/**
 * Updates one MedicationTaken row by id with a bound argument. It returns the number of rows
 * changed, or 0 when an exception is thrown.
 */
public int updateMedicationTakenRecord(ContentValues contentValues, String medicationDate, String medicationTime, int iMedicationTakenId)
{
	int iRows = 0;
	try{
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			{	
				iRows = database.update("MedicationTaken", contentValues, "MedicationTakenId = ?", new String[]{""+iMedicationTakenId});
				DatabaseManager.getInstance().closeDatabase();
			}
	}catch (Exception e) {
		e.printStackTrace();
		return 0;
	}finally{
		DatabaseManager.getInstance().closeDatabase();
	}
	
	return iRows;
}

//Delete Medication Taken record
public void deleteMedicationTakenRecord( int medicationTakenId)
{
	SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		
	// Soft-deletes a live row in the same way deleteMedicationRecord does, with the same local and
	// UTC stamps.
	Cursor cursor = database.query("MedicationTaken", new String[] { "MedicationTakenId","Source" }, "MedicationTakenId=? AND IsDeleted=0",
	                               new String[]{String.valueOf(medicationTakenId)}, null, null, null);
	if (cursor.getCount() > 0) 
	{
		cursor.moveToFirst();
		String strSource = cursor.getString(cursor.getColumnIndex("Source"));
		Date currentDate = new Date();
		//get local datetime
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		String strUpdatedDate = dateFormat.format(currentDate);

		//get UTC datetime
		SimpleDateFormat globalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		globalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String strGlobalTime = globalDateFormat.format(currentDate);

		// Here the tail of Source is kept from the first "MET", not "MED". Source must contain
		// "MET", or substring throws.
		String strUpdatedSource = Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID+strSource.substring(strSource.indexOf("MET"),strSource.length());

		ContentValues contentValues = new ContentValues();
		contentValues.put("IsDeleted", 1);
		contentValues.put("UpdatedDate", strUpdatedDate);
		contentValues.put("GlobalTime", strGlobalTime);
		contentValues.put("UpdatedSource", strUpdatedSource);
		
		database.update("MedicationTaken", contentValues, "MedicationTakenId" + "=" + medicationTakenId, null);
	}
	
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
}

//Get all Medication taken 
public ArrayList<MedicationTaken> getMedicationTakenData()
{
	// Reads every MedicationTaken row, for all users, soft-deleted ones included.
	SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
	 
	String[] columns = { "MedicationName", "Strength","StrengthUnit","Dose","DoseUnit","HowTaken","HowOftenTaken"
			,"ReasonForTaking", "Note", "Source", "MedicationTakenId", "MedicationTakenDate", "MedicationTakenTime"};
	
			Cursor cursor = database.query("MedicationTaken", columns, null,
			                               null, null, null, null);
			
	ArrayList<MedicationTaken> arrMedicationTaken = new ArrayList<MedicationTaken>();
	
	// moveToFirst returns false on an empty cursor, so the do-while body never runs on an empty
	// cursor and the result is an empty list.
	if(cursor != null && cursor.moveToFirst())
	{
		do
		{
				MedicationTaken medication = new MedicationTaken();
				
				medication.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex(columns[10])));
				medication.setMedicationName(cursor.getString(cursor.getColumnIndex(columns[0])));
				medication.setStrength(cursor.getDouble(cursor.getColumnIndex(columns[1])));
				medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex(columns[2])));
				medication.setDose(cursor.getDouble(cursor.getColumnIndex(columns[3])));
				medication.setDoseUnit(cursor.getString(cursor.getColumnIndex(columns[4])));
				medication.setHowTaken(cursor.getString(cursor.getColumnIndex(columns[5])));
				medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(columns[6])));
				medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex(columns[7])));
				medication.setNote(cursor.getString(cursor.getColumnIndex(columns[8])));
				medication.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));
				medication.setMedicationDate(cursor.getString(cursor.getColumnIndex(columns[11])));
				medication.setMedicationTime(cursor.getString(cursor.getColumnIndex(columns[12])));
				
				arrMedicationTaken.add(medication);
			}while (cursor.moveToNext());
	}
	cursor.close();
	DatabaseManager.getInstance().closeDatabase();
	return arrMedicationTaken;
}
//Get all Medication taken by a particular date 
public ArrayList<MedicationTaken> getMedicationTakenbyDate(String strDate,int iUserId)
{
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		// The date is bound as an argument and compared as exact text. A row stored as
		// "2020-01-05" does not match "2020-1-5". Rows with IsDeleted NULL or 0 count as live.
		Cursor cursor = database.rawQuery("Select * From " + "MedicationTaken" 
											+ " where UserId = "+ iUserId + " and " + "MedicationTakenDate"
											+ "= ? and ifnull(IsDeleted,0) = 0 Order By date(MedicationTakenDate) desc", new String[]{String.valueOf(strDate)});

		ArrayList<MedicationTaken> arrMedicationTaken = new ArrayList<MedicationTaken>();

		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
					MedicationTaken data = new MedicationTaken();

					data.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex("MedicationTakenId")));
					data.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
					data.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
					data.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
					data.setDose(cursor.getDouble(cursor.getColumnIndex("Dose")));
					data.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
					data.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
					data.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
					data.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
					data.setNote(cursor.getString(cursor.getColumnIndex("Note")));
					data.setSource(cursor.getString(cursor.getColumnIndex("Source")));
					data.setMedicationDate(cursor.getString(cursor.getColumnIndex("MedicationTakenDate")));
					data.setMedicationTime(cursor.getString(cursor.getColumnIndex("MedicationTakenTime")));
					
					arrMedicationTaken.add(data);
			}while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	return arrMedicationTaken;
}
/** Get Distinct dates of medication taken**/
public ArrayList<String> getMedicationTakenForDiary(int iUserId)
{
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Returns each stored MedicationTakenDate string once for the given user's live rows. Two
		// spellings of the same day come back as separate entries.
		Cursor cursor = database.rawQuery("SELECT DISTINCT MedicationTakenDate FROM "+"MedicationTaken"+ " where UserId = '"+iUserId+"' and ifnull(IsDeleted,0) = 0", null);

		ArrayList<String> arrDistinctDate = new ArrayList<String>();

		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
				arrDistinctDate.add(cursor.getString(0));
			}while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	return arrDistinctDate;
}
}
