/*
 * Turns values such as the date and time, user control point commands, user profile fields, scale
 * settings and initials into little-endian byte payloads and hands each one to
 * BluetoothLeApi.writeCharacteristic, or issues reads directly on the BluetoothGatt. Each method
 * returns early when the gatt is null, and in most of them a null target characteristic is only
 * logged. Methods that read several characteristics space the reads with Handler.postDelayed
 * instead of sending them back to back, because the Android GATT client runs one request at a
 * time. writeUcpConsentCode and writeTakeMeasurement also reset static state in GS435ScaleService
 * when TAG is exactly "GS435ScaleService", so TAG serves as a selector as well as a log prefix.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state except the logger, so instances are interchangeable and every method works only
 * from its arguments.
 */
public class ScaleCommonBLE {
	private Logger log = null;
	public ScaleCommonBLE(){
		// Each instance looks up the shared slf4j logger named "api_log", so all output lands in
		// the same log.
		log = LoggerFactory.getLogger("api_log");
	}

	/**
	 * sets time for all the scales
	 *
	 * @param TAG
	 * @param  mBluetoothGatt
	 * @param  bleGattCharCurrentTime
	 * @param  date
	 *
	 */
	public void writeCurrentTime(Context context, final String TAG, BluetoothGatt mBluetoothGatt,
			BluetoothGattCharacteristic bleGattCharCurrentTime, Date date)
	{
		// The date is formatted into the log even on this early-return path, so date must be
		// non-null whichever way the method goes.
		if (mBluetoothGatt == null) {
			log.debug(TAG + " writeCurrentTime => Date : " + date.toString() + " mBluetoothGatt is null or undefined");
			return ;
		}

		BluetoothDevice device = mBluetoothGatt.getDevice();
		// An empty string is used when the gatt has no device; a device without a name still
		// yields null here.
		String weightScaleName= device != null ? device.getName(): "";

		log.debug(TAG + " writeCurrentTime => Date : " + date.toString() + " on device: " + weightScaleName );

		// Calendar.getInstance uses the default time zone, so the fields below are local time, not
		// UTC.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Ten bytes: the year as a 16-bit little-endian value (0x07D0 becomes 0xD0, 0x07), the
		// month shifted to 1-based because Calendar.MONTH counts from 0, then day, hour, minute
		// and second one byte each, and three zero bytes.
		byte value[] ={
				(byte) cal.get(Calendar.YEAR),
				(byte) (cal.get(Calendar.YEAR) >> 8),
				(byte) (cal.get(Calendar.MONTH) +1),
				(byte) cal.get(Calendar.DAY_OF_MONTH),
				(byte) cal.get(Calendar.HOUR_OF_DAY),
				(byte) cal.get(Calendar.MINUTE),
				(byte) cal.get(Calendar.SECOND),
				(byte) 00,
				(byte) 00,
				(byte) 00
		};

		// When the characteristic is missing, nothing is sent and the call only logs.
		if( bleGattCharCurrentTime != null  )
		{
			bleGattCharCurrentTime.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , bleGattCharCurrentTime);
		}else{
			log.debug(TAG + " : CurrentTime => "+bleGattCharCurrentTime);
		}

	}
	/**
	 * readUserList writing value for Char Param.
	 *
	 * @param mBluetoothGatt
	 * @param CustomGS435_UserList
	 */
	public void readUserList(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomGS435_UserList)
	{
		log.debug(TAG + " readUserList "+mBluetoothGatt);

		if(mBluetoothGatt == null)
		{
			return;
		}

		// Despite the method name, this writes instead of reading: the payload is one 0x00 byte.
		byte[] values = {0};

		if( CustomGS435_UserList != null  )
		{
			CustomGS435_UserList.setValue(values);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomGS435_UserList);
		}else{
			log.debug(TAG+" : CustomGS435_UserList : "+CustomGS435_UserList);
		}
	}


	public void writeUcpRegisterUser(Context context, final String TAG,  BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic UserControlPoint, int newUserIndex)
	{
		if(mBluetoothGatt == null)
		{
			return;
		}

		// Opcode 1, then the user index as 16 bits little-endian; index 300 (0x012C) gives {0x01,
		// 0x2C, 0x01}, and bits above 16 are dropped.
		byte value[] = { (byte)1 ,(byte)newUserIndex, (byte) (newUserIndex >> 8)};

		if( UserControlPoint != null  )
		{
			UserControlPoint.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , UserControlPoint);
		}else{
			log.debug(TAG+" : writeUcpRegisterUser : UserControlPoint => "+UserControlPoint);
		}
	}


	public void writeUcpConsentCode(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic UserControlPoint, int userIndex, int consentCode)
	{

		if(mBluetoothGatt == null)
		{
			return;
		}
		// The GS435 mode and measurement list are reset before the write goes out.
		setDataTransferModeForScale(TAG);
		// Opcode 2, the user index in a single byte (only its low 8 bits), then the consent code
		// as 16 bits little-endian; index 1 with code 1234 (0x04D2) gives {0x02, 0x01, 0xD2,
		// 0x04}.
		byte value[] = { (byte)2, (byte)userIndex, (byte)consentCode, (byte) (consentCode >> 8)};

		if( UserControlPoint != null  )
		{
			UserControlPoint.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , UserControlPoint);
		}else{
			log.debug(TAG+" : writeUcpConsentCode : UserControlPoint => "+UserControlPoint);
		}
	}

	public void writeUcpDeleteUser(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic UserControlPoint)
	{
		if(mBluetoothGatt == null)
		{
			return;
		}

		// The payload is opcode 3 alone and carries no user index.
		byte value[] = {(byte)3};

		if( UserControlPoint != null  )
		{
			UserControlPoint.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , UserControlPoint);
		}else{
			log.debug(TAG+" : writeUcpDeleteUser : UserControlPoint => "+UserControlPoint);
		}
	}


	public void writeDatabaseChangeIncrement(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic DatabaseChangeIncrement, long databaseId){

		if(mBluetoothGatt == null )
		{
			return;
		}

		// Only the low 32 bits of databaseId are sent, least significant byte first; 0x0102030405
		// becomes {0x05, 0x04, 0x03, 0x02}.
		byte value[] = {(byte)databaseId, (byte)(databaseId>>8), (byte)(databaseId>>16), (byte)(databaseId>>24)};

		if( DatabaseChangeIncrement != null  )
		{
			DatabaseChangeIncrement.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , DatabaseChangeIncrement);
		}else{
			log.debug(TAG+" : writeDatabaseChangeIncrement : DatabaseChangeIncrement => "+DatabaseChangeIncrement);
		}

	}


	public void writeDateOfBirth(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic DateOfBirth, Date Value){

		if(mBluetoothGatt == null )
		{
			return;
		}

		Calendar cal = Calendar.getInstance();
		// Value must be non-null; setTime would throw here.
		cal.setTime(Value);

		// Four bytes in the same layout as the first four of writeCurrentTime: little-endian year,
		// 1-based month, day.
		byte value[] ={
				(byte) cal.get(Calendar.YEAR),
				(byte) (cal.get(Calendar.YEAR) >> 8),
				(byte) (cal.get(Calendar.MONTH) +1),
				(byte) cal.get(Calendar.DAY_OF_MONTH),
		};
		if( DateOfBirth != null  )
		{
			DateOfBirth.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , DateOfBirth);
		}else{
			log.debug(TAG+" : DateOfBirth => "+DateOfBirth);
		}
	}

	public void writeHeight(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic Height, int Valuecm){

		if(mBluetoothGatt == null )
		{
			return;
		}

		// Only the low byte of the height is kept, so heights above 255 wrap; 300 cm is sent as
		// 44.
		byte value[] ={(byte)Valuecm};
		if( Height != null  )
		{
			Height.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , Height);
		}else{
			log.debug(TAG+" : Height => "+Valuecm);
		}
	}


	/**
	 * writing Activity Level Characteristic for BF600
	 *
	 * @param mBluetoothGatt
	 * @param CustomBF600_ActivityLevel
	 * @param activityLevelValue
	 */
	public void writeActivityLevel( Context context, final String TAG, BluetoothGatt mBluetoothGatt,
									BluetoothGattCharacteristic CustomBF600_ActivityLevel, int activityLevelValue )
	{
		// This check is stricter than the plain null test elsewhere: a gatt whose device or device
		// name is null also makes the method return without logging.
		if (isBluetoothGattNotValid(mBluetoothGatt)) return ;

		byte value[] = { (byte) activityLevelValue};

		if( CustomBF600_ActivityLevel != null  )
		{
			CustomBF600_ActivityLevel.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomBF600_ActivityLevel);
		}else{
			log.debug(TAG+" : CustomBF600_ActivityLevel => "+CustomBF600_ActivityLevel);
		}
	}

	/**
	 * True when the gatt, its device or the device name is null; used by writeActivityLevel and
	 * writeGender.
	 */
	private boolean isBluetoothGattNotValid(BluetoothGatt mBluetoothGatt) {
		return mBluetoothGatt == null || mBluetoothGatt.getDevice() ==
				null || mBluetoothGatt.getDevice().getName() == null;
	}

	/**
	 * writing Gender Characteristic for BF600
	 *
	 * @param mBluetoothGatt
	 * @param CustomBF600_Gender
	 * @param genderValue
	 */
	public void writeGender(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF600_Gender, int genderValue )
	{
		if (isBluetoothGattNotValid(mBluetoothGatt)) return ;

		// Only the low byte of genderValue is sent.
		byte value[] = { (byte) genderValue};

		if( CustomBF600_Gender != null  )
		{
			CustomBF600_Gender.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomBF600_Gender);
		}else{
			log.debug(TAG+" : Gender => "+CustomBF600_Gender);
		}

	}


	/***
	 * writeScaleSetting
	 * @param mBluetoothGatt
	 * @param CustomBF600_ScaleSetting
	 * @param scaleUnit
	 * @param pregNotifLowerLimit
	 * @param pregNotifUpperLimit
	 * @param systemOfUnit
	 * @param scaleTime
	 *
	 */

	public void writeScaleSetting(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF600_ScaleSetting, int scaleUnit,
								  int pregNotifLowerLimit, int pregNotifUpperLimit, String systemOfUnit, String scaleTime){

		if( mBluetoothGatt == null )
		{
			return;
		}


		// Eight bytes: 0xFF at offsets 0, 2 and 3, the unit byte at offset 1, then the lower and
		// upper limits as 16 bits little-endian each; a lower limit of 500 (0x01F4) is sent as
		// 0xF4, 0x01.
		byte value[] = {(byte)0xFF,
				(byte) scaleUnit,
				(byte)0xFF,
				(byte)0xFF,
				(byte) (pregNotifLowerLimit & 0xFF), (byte) ((pregNotifLowerLimit>>8) & 0xFF),
				(byte) (pregNotifUpperLimit & 0xFF), (byte) ((pregNotifUpperLimit>>8) & 0xFF)};

		if( CustomBF600_ScaleSetting != null  )
		{
			CustomBF600_ScaleSetting.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomBF600_ScaleSetting);
		}else{
			log.debug(TAG+" : writeScaleSetting : CustomBF600_ScaleSetting => "+CustomBF600_ScaleSetting);
		}

	}

	public void writeTakeMeasurement(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF600_TakeMeasurement){

		log.debug(TAG + " writeTakeMeasurement","writeTakeMeasurement");
		if(mBluetoothGatt == null)
		{
			return;
		}
		// The GS435 mode and measurement list are reset before the trigger is written, so the list
		// only holds measurements that come in after this call.
		setDataTransferModeForScale(TAG);

		// The trigger payload is one 0x00 byte.
		byte value[] ={(byte) 0};
		if( CustomBF600_TakeMeasurement != null  )
		{
			CustomBF600_TakeMeasurement.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomBF600_TakeMeasurement);
		}else{
			log.debug(TAG+" : CustomBF600_TakeMeasurement => "+CustomBF600_TakeMeasurement);
		}
	}


	public void readDatabaseChangeIncrement(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic DatabaseChangeIncrement)
	{
		if(mBluetoothGatt == null)
		{
			return;
		}

		if( DatabaseChangeIncrement != null  )
		{
			// The read is only requested here; the value is delivered later through the gatt
			// callback (onCharacteristicRead), not returned by this method.
			mBluetoothGatt.readCharacteristic(DatabaseChangeIncrement);

		}else{
			log.debug(TAG+" : DatabaseChangeIncrement => "+DatabaseChangeIncrement);
		}

	}


	public void readScaleSetting(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF600_ScaleSetting){

		if( mBluetoothGatt == null )
		{
			return;
		}

		if( CustomBF600_ScaleSetting != null  )
		{
			mBluetoothGatt.readCharacteristic(CustomBF600_ScaleSetting);

		}else{
			log.debug(TAG+" : CustomBF600_ScaleSetting => "+CustomBF600_ScaleSetting);
		}

	}


	public void readAdvancedUserSettings(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic AdvancedUserCharacteristic){

		if( mBluetoothGatt == null )
		{
			return;
		}

		if( AdvancedUserCharacteristic != null  )
		{
			mBluetoothGatt.readCharacteristic(AdvancedUserCharacteristic);

		}else{
			log.debug(TAG+" : CustomBF600_ScaleSetting => "+AdvancedUserCharacteristic);
		}

	}


	public void readReferWeightBf(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF600_ReferWeightBf)
	{
		if( mBluetoothGatt == null )
		{
			return;
		}

		if( CustomBF600_ReferWeightBf != null  )
		{
			mBluetoothGatt.readCharacteristic(CustomBF600_ReferWeightBf);

		}else{
			log.debug(TAG+" : CustomBF600_ReferWeightBf => "+CustomBF600_ReferWeightBf);
		}

	}


	public void readBatteryLevel(Context context, final String TAG, final BluetoothGatt mBluetoothGatt,
								 BluetoothGattCharacteristic HardwareRevisionString, final BluetoothGattCharacteristic FirmwareRevisionString,
								 final BluetoothGattCharacteristic SoftwareRevisionString, final BluetoothGattCharacteristic BatteryLevel) {
		if (mBluetoothGatt == null) {
			return;
		}

		// All later reads depend on the hardware characteristic: if it is null, none of the
		// firmware, software or battery reads is scheduled.
		if (HardwareRevisionString != null) {
			mBluetoothGatt.readCharacteristic(HardwareRevisionString);

			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, and the delayed reads run on that thread.
			Handler handler = new Handler();

			// Firmware, software and battery reads fire 1, 2 and 3 seconds after the first read,
			// using the captured gatt; nothing cancels them if the connection drops in the
			// meantime.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (FirmwareRevisionString != null) {
						mBluetoothGatt.readCharacteristic(FirmwareRevisionString);

					} else {
						log.debug(TAG + " : FirmwareRevisionString => " + FirmwareRevisionString);
					}
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if (SoftwareRevisionString != null) {
						mBluetoothGatt.readCharacteristic(SoftwareRevisionString);

					} else {
						log.debug(TAG + " : SoftwareRevisionString => " + SoftwareRevisionString);
					}
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if (BatteryLevel != null) {
						mBluetoothGatt.readCharacteristic(BatteryLevel);

					} else {
						log.debug(TAG + " : BatteryLevel => " + BatteryLevel);
					}
				}
			}, 3000);


		} else {
			log.debug(TAG + " : HardwareRevisionString => " + HardwareRevisionString);
		}

	}


	public void readUserData(Context context, final String TAG, final BluetoothGatt mBluetoothGatt,
							 BluetoothGattCharacteristic DateOfBirth, final BluetoothGattCharacteristic Gender, final BluetoothGattCharacteristic Height,
							 final BluetoothGattCharacteristic UserIndex,	 final BluetoothGattCharacteristic CustomBF600_ActivityLevel) {

		if (mBluetoothGatt == null) {
			return;
		}

		// Same gating as readBatteryLevel: without DateOfBirth, the gender, height, index and
		// activity reads are never scheduled.
		if (DateOfBirth != null) {
			mBluetoothGatt.readCharacteristic(DateOfBirth);

			Handler handler = new Handler();

			// Reads are spaced one second apart, so the last one (activity level) fires 4 seconds
			// after DateOfBirth.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (Gender != null) {
						mBluetoothGatt.readCharacteristic(Gender);

					} else {
						log.debug(TAG + " : Gender => " + Gender);
					}
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if (Height != null) {
						mBluetoothGatt.readCharacteristic(Height);

					} else {
						log.debug(TAG + " : Height => " + Height);
					}
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if (UserIndex != null) {
						mBluetoothGatt.readCharacteristic(UserIndex);

					} else {
						log.debug(TAG + " : UserIndex => " + UserIndex);
					}
				}
			}, 3000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if (CustomBF600_ActivityLevel != null) {
						mBluetoothGatt.readCharacteristic(CustomBF600_ActivityLevel);

					} else {
						log.debug(TAG + " : CustomBF600_ActivityLevel => " + CustomBF600_ActivityLevel);
					}
				}
			}, 4000);

		} else {
			log.debug(TAG + " : DateOfBirth => " + DateOfBirth);
		}

	}


	public void writeUserInitials(Context context, final String TAG, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic CustomBF850_UserInitial, String str ){

		if( mBluetoothGatt == null )
		{
			return;
		}

		// The array starts as three zero bytes; for an empty string it is sent unchanged.
		byte value[] = new byte[3];

		// str must be non-null; toCharArray would throw here.
		char chars[] = str.toCharArray();

		if (str.length() > 0)
		{
			// pad missing initials with spaces
			for (int i = 0; i< value.length; i++){
				// Only the first three characters are used and each is cut to its low 8 bits; "AB"
				// becomes {'A', 'B', 0x20}.
				if (i < str.length()){
					value[i] = (byte)chars[i];
				} else {
					value[i] = (byte)32;
				}
			}
		}

		if( CustomBF850_UserInitial != null  )
		{
			CustomBF850_UserInitial.setValue(value);
			BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , CustomBF850_UserInitial);
		}else{
			log.debug(TAG+" : CustomBF850_UserInitial => "+CustomBF850_UserInitial);
		}

	}


	/**
	 * Overload that adds the initials read and uses half-second spacing, so the six reads run from
	 * 0 to 2.5 seconds.
	 */
	public void readUserData(Context context, final String TAG, final BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic DateOfBirth, final BluetoothGattCharacteristic Gender, final BluetoothGattCharacteristic Height,
							 final BluetoothGattCharacteristic UserIndex,	 final BluetoothGattCharacteristic CustomBF600_ActivityLevel, final BluetoothGattCharacteristic CustomBF850_UserInitial ){

		if(mBluetoothGatt == null )
		{
			return;
		}

		if(  DateOfBirth != null  )
		{
			mBluetoothGatt.readCharacteristic(DateOfBirth);

			// As in the other overload, the Handler needs a Looper on the calling thread.
			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					if(  Gender != null  )
					{
						mBluetoothGatt.readCharacteristic(Gender);

					}else{
						log.debug(TAG+" : Gender => "+Gender);
					}
				}
			}, 500);

			handler.postDelayed(new Runnable() {
				public void run() {
					if(  Height != null  )
					{
						mBluetoothGatt.readCharacteristic(Height);

					}else{
						log.debug(TAG+" : Height => "+Height);
					}
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if(  UserIndex != null  )
					{
						mBluetoothGatt.readCharacteristic(UserIndex);

					}else{
						log.debug(TAG+" : UserIndex => "+UserIndex);
					}
				}
			}, 1500);

			handler.postDelayed(new Runnable() {
				public void run() {
					if(  CustomBF600_ActivityLevel != null  )
					{
						mBluetoothGatt.readCharacteristic(CustomBF600_ActivityLevel);

					}else{
						log.debug(TAG+" : CustomBF600_ActivityLevel => "+CustomBF600_ActivityLevel);
					}
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				public void run() {
					if(  CustomBF850_UserInitial != null  )
					{
						mBluetoothGatt.readCharacteristic(CustomBF850_UserInitial);

					}else{
						log.debug(TAG+" : CustomBF850_UserInitial => "+CustomBF850_UserInitial);
					}
				}
			}, 2500);

		}else{
			log.debug(TAG+" : DateOfBirth => "+DateOfBirth);
		}

	}

	public void writeAdvancedUserSettings(Context context, final String TAG,
										  BluetoothGatt mBluetoothGatt,
										  BluetoothGattCharacteristic AdvancedUserCharacteristic, int value) {

		// Unlike the other writers, a null characteristic and a null gatt both take the same
		// logged early return.
		if (AdvancedUserCharacteristic == null || mBluetoothGatt == null) {
			log.debug(TAG + " : AdvancedUserCharacteristic => " + AdvancedUserCharacteristic);
			return;
		}

		// Only the low byte of value is sent.
		byte[] val = {(byte) value};
		AdvancedUserCharacteristic.setValue(val);
		BluetoothLeApi.writeCharacteristic(getClass(), mBluetoothGatt, AdvancedUserCharacteristic);

	}



	private void setDataTransferModeForScale(String type){

		// Exact string match: any other TAG leaves GS435ScaleService untouched.
		if(type.equals("GS435ScaleService")){
			GS435ScaleService.scaleDataTransferMode = BleConstants.SCALEDATATRANSFERMODE.BACKGROUND_OR_TAKE_MEASUREMENT.getMode();
			// The static list is replaced with a new empty one rather than cleared, so code still
			// holding the old list keeps its old contents.
			GS435ScaleService.receivedMeasurements = new ArrayList<>();
		}

	}

	public boolean showConsentCodeForExistingUser(Context context, final String TAG,
												  BluetoothGatt mBluetoothGatt,
												  BluetoothGattCharacteristic bleGattCharUserList, int currentUserIndex)
	{
		// Any exception, including a null device from getDevice, is caught below and turned into a
		// false result.
		try{
			log.debug(TAG + " showConsentCodeForExistingUser ");
			if (mBluetoothGatt == null) {
				log.error(TAG + " showConsentCodeForExistingUser=> mBluetoothGatt: "+mBluetoothGatt+"  bleGattCharUserList : "+bleGattCharUserList);
				return false;
			}

			// A device with a null name is logged as "null".
			BleUtilities.writeDetailLogs(context, TAG, "showConsentCodeForExistingUser called for Scale => " +
					" currentUserIndex: "+currentUserIndex+ mBluetoothGatt.getDevice().getName(),0,true);
			// One byte of 0x10 plus the user index; index 2 gives 0x12, and indexes above 239 wrap
			// past 0xFF.
			byte value[] = {(byte)(0x10 + currentUserIndex)};
			if( bleGattCharUserList != null  )
			{
				bleGattCharUserList.setValue(value);
				// The only path that can return true; it passes on the result of
				// writeCharacteristic. A null gatt, a null characteristic or an exception all end
				// in false.
				return BluetoothLeApi.writeCharacteristic(getClass(),  mBluetoothGatt , bleGattCharUserList);
			}else{
				log.debug(TAG+" showConsentCodeForExistingUser => bleGattCharUserList : "+bleGattCharUserList);
			}
		}catch(Exception e){
			log.error(TAG + " showConsentCodeForExistingUser => error : "+e.getMessage(),e);
		}

		return false;
	}

}
