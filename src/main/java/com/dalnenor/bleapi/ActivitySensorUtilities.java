/*
 * Decodes sleep and step history packets from an activity sensor and encodes alarm and
 * user-setting packets for it, sending them through BluetoothLeApi and reporting results through
 * BleActivitySensorCallBacks. A sleep read must start with getSleepForParticularTime, which fixes
 * the reference time that every sleep reading is dated back from. parseActivityUserSettingsData
 * must have set noOfSleep, since the sleep packet whose readings reach that count triggers
 * delivery. Sleep readings gather into sleepDetails as one run and are filed per day into
 * sleepMeasurement at 0xFF bytes and at the end. Step packets fill the dataHistory table, which is
 * passed whole on every step packet.
 */
package com.dalnenor.bleapi;

import android.util.Log;

import com.dalnenor.bleapi.enums.ActivitySensorStatus;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorUtilities {
	
	private final Logger log = LoggerFactory.getLogger("api_log");

	private static final String TAG = "ActivitySensorUtilities";

    private BluetoothLeApi mBluetoothLeApi=null;
    private BleActivitySensorCallBacks mBleActivitySensorCallBacks=null;
    
    /**
     * One 16-byte row per step packet number 0 to 29, holding the bytes that follow the
     * packet-number byte.
     */
    private byte[][] dataHistory = new byte[30][16];
    /**
     * -1 means no history byte has been seen since getSleepForParticularTime reset it; otherwise
     * it holds the converted previous byte.
     */
    private int lastSleepByte = -1;
    /**
     * Set by parseActivityUserSettingsData; noOfSleep is the total sleep reading count that marks
     * the last sleep packet.
     */
    public int noOfSleep = 0;
    public int noOfStep = 0;
    /**
     * Reference time, rounded down to a 10-minute boundary by getSleepForParticularTime.
     */
    private Date dataTransferStartTime = null;
    private Calendar sleepDateComponent = null;
    /**
     * Maps a day key (midnight, in dateFormat) to a map of reading timestamp to value. TreeMap
     * keeps keys in text order, which with this zero-padded format is also time order.
     */
    private Map<String,Map<String,Integer>> sleepMeasurement = new TreeMap<String, Map<String, Integer>>();
    private Map<String, Integer> sleepDetails = new TreeMap<String, Integer>();
    /**
     * Shared by formatting and parsing; SimpleDateFormat is not thread-safe, so the parse methods
     * must not run concurrently.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    
    /**
     * 
     * @param bluetoothLeApi - mBluetoothLeApi instance.
     * @param bleActivitySensorCallBacks - mBleActivitySensorCallBacks instance.
     */
    public ActivitySensorUtilities( BluetoothLeApi bluetoothLeApi, BleActivitySensorCallBacks bleActivitySensorCallBacks ){
    	this.mBluetoothLeApi = bluetoothLeApi;
    	this.mBleActivitySensorCallBacks = bleActivitySensorCallBacks;
    }
    
    /******************************************************************************************************************************************************
    														BLUETOOTH Message Handling.
     ******************************************************************************************************************************************************/
    /**
     * Method to parse sleep and step history data.
     */
    public void parseActivityHistoryData( byte[] data ) {
		try {
			Date workDate = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(workDate);
			
			byte[] tempByteArray = new byte[4];
			tempByteArray[0] = 0;
			tempByteArray[1] = 0;
			tempByteArray[2] = 0;
			tempByteArray[3] = data[0];
			
			int packetNumber = BleUtilities.convertBytesToInt(tempByteArray);
			// High bit set: sleep history packet, otherwise step history packet
			if ((packetNumber & 128) != 0 ) {  
				// Index of the packet's newest reading, built from the low 7 bits of byte 0 plus
				// byte 1 shifted above them; for example, data[0]=0x83 and data[1]=1 give 3 + 128
				// = 131.
				int index = (data[0] & 127) + ((((int)data[1]) << 7));  
				// Walks the payload from the last byte down to byte 2, so p=0 is the packet's
				// newest reading and each step back is 10 minutes older.
				for (int i =data.length -1, p= 0; i  >= 2; --i, ++p) {				
					// Any byte other than 0xFF counts as a reading, whatever lastSleepByte holds.
					if( (lastSleepByte < 0 && data[i] != (byte) 0xFF) || (lastSleepByte >= 0 && data[i] != (byte) 0xFF) ){
						sleepDateComponent.setTime(dataTransferStartTime);
						// Dates the reading (index + p) ten-minute slots before the reference
						// time; with index 131 and p 2, that is 1330 minutes earlier. If
						// getSleepForParticularTime has not run, this throws and control lands in
						// the catch below.
						sleepDateComponent.add(Calendar.MINUTE , (index + p) * -10);
						Date date = sleepDateComponent.getTime();
						
						byte[] bytes =  new byte[4];
						bytes[0] = 0;
						bytes[1] = 0;
						bytes[2] = 0;
						bytes[3] = data[i] ;
						
						int sleepByte = BleUtilities.convertBytesToInt(bytes);
						sleepDetails.put(dateFormat.format(date), sleepByte);
					}else{					
						// A 0xFF byte after any earlier byte closes the current run and files it.
						if(data[i] == (byte) 0xFF && lastSleepByte != -1 && lastSleepByte >= 0){
							String dateKey = "";
							
							if(sleepDetails.size() > 0){
								// The last entry of the TreeMap is the latest reading of the run.
								for(Map.Entry<String, Integer> entry : sleepDetails.entrySet()){
									dateKey = entry.getKey();
								}
								
								calendar = Calendar.getInstance();
								calendar.setTime(dateFormat.parse(dateKey));
								// Clears hour, minute and millisecond. Seconds are already zero
								// because readings are dated from a reference set to second 0, so
								// the key is that day's midnight.
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								dateKey = dateFormat.format(calendar.getTime());
								if(sleepMeasurement.containsKey(dateKey)){
									Map<String, Integer> sleepMap = sleepMeasurement.get(dateKey);
									// Merging copies the entries, so the fresh map created below
									// leaves the day's stored map untouched.
									sleepMap.putAll(sleepDetails);
								}else{
									// A run not matching an existing key is filed under its day
									// key, midnight of its latest reading's day.
									sleepMeasurement.put(dateKey, sleepDetails);
								}
							}
							// Needed because an unmatched run is stored by reference; reusing it
							// would write later readings into that day.
							sleepDetails = new TreeMap<String, Integer>();						
						}
					}
					byte[] bytes = new byte[4];
					bytes[0] = 0;
					bytes[1] = 0;
					bytes[2] = 0;
					bytes[3] = data[i];
					// Records each byte, 0xFF included, as the previous byte for the next
					// iteration and for the next packet.
					lastSleepByte = BleUtilities.convertBytesToInt(bytes);
				}	
				
				// Fires on the packet whose readings reach noOfSleep; for example, index 131 with
				// 16-byte data covers 14 readings, so 145 must equal noOfSleep.
				if(index + (data.length - 2) == noOfSleep){
					String dateKey = "";
					
					if(sleepDetails.size() > 0){
						for(Map.Entry<String, Integer> entry : sleepDetails.entrySet()){
							dateKey = entry.getKey();
						}
						
						calendar = Calendar.getInstance();
						calendar.setTime(dateFormat.parse(dateKey));
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						dateKey = dateFormat.format(calendar.getTime());
						if(sleepMeasurement.containsKey(dateKey)){
							Map<String, Integer> sleepMap = sleepMeasurement.get(dateKey);
							sleepMap.putAll(sleepDetails);
						}else{
							sleepMeasurement.put(dateKey, sleepDetails);
						}
					}
					sleepDetails = new TreeMap<String, Integer>();
					
					if (mBleActivitySensorCallBacks != null) {
						mBleActivitySensorCallBacks.didGetSleepMeasurements( sleepMeasurement );
						// The callback gets the same map instance that is cleared right after, so
						// it must use or copy the data before returning. With no callback, days
						// keep accumulating.
						sleepMeasurement.clear();
					 }
				}
			} else {
				// Packet numbers 30 and up are not stored, but the callback below still runs.
				if (packetNumber < 30) {
				
					for (int i = 1, j =0; i < data.length; i++,j++) {
						// Copies bytes 1 onward into row packetNumber; data longer than 17 bytes
						// overruns the 16-byte row and throws into the catch.
						dataHistory[packetNumber][j] = data[i];
					}
				}    
				if (mBleActivitySensorCallBacks != null) {
					// Hands over the whole table, not just this packet's row, on every step
					// packet.
					mBleActivitySensorCallBacks.didGetStepData( dataHistory );
				}
			}
        }catch(Exception ex) {
            Log.e(TAG, "Error activity sensor history data", ex);
			log.debug("Error activity sensor history data",ex);
			// Any failure, sleep or step, calls getSleepData on the API and sets currentAS80Task
			// to 0.
			mBluetoothLeApi.getSleepData();
			mBluetoothLeApi.currentAS80Task=0;
		}
    }
    
    /**
     *Method to parse User Settings data.
     */
    public void parseActivityUserSettingsData(byte[] data) {
        try {
		    Log.d(TAG,"parseActivityUserSettingsData :: Data Length : "+data.length+"  data Data-> "+ Arrays.toString(data));
            int dayHour = data[2];
            int dayMinute =  data[1];
            int daySecond = data[0];
			
			byte[] bValue = new byte[4];
			bValue[0] = 0;
			bValue[1] = 0;
			bValue[2] = 0;
			bValue[3] = data[5];
			this.noOfStep = BleUtilities.convertBytesToInt(bValue);
			
			bValue = new byte[4];
			bValue[0] = 0;
			bValue[1] = 0;
			bValue[2] = data[7];
			bValue[3] = data[6];
			// data[7] goes in the higher byte position and data[6] in the lowest, so the sleep
			// count spans two bytes.
			this.noOfSleep = BleUtilities.convertBytesToInt(bValue);
			
            if(mBleActivitySensorCallBacks!=null){
                // Passes the raw packet along with both counts.
                mBleActivitySensorCallBacks.didGetActivityDataForToday( data,this.noOfStep,this.noOfSleep);
            }
        }catch(Exception ex) {
            Log.e(TAG, "Error activity sensor User Settings data", ex);
			log.debug("Error activity sensor User Settings data",ex);
		}
        
    }
    
    /**
     * Starts reading the step history data.
     * @return success status, or no-connection status if no device is connected.
     */
    public int getStepForParticularDay( int day ) {
        int message;
    	
    	if( BleConstants.mIsDeviceConnected) {
            // The returned status reports the connection check, not the outcome of the read.
            mBluetoothLeApi.startReadingStepHistoryData();

        	message = ActivitySensorStatus.STATUS_SUCCESS.getStatus();
        }
    	else {
        	message = ActivitySensorStatus.STATUS_NO_CONNECTION_EXISTS.getStatus();
        }
    	
        return message;
    }
    
    /**
     * Starts reading the sleep history data, using the current time rounded down to 10 minutes as reference.
     * @return success status, or no-connection status if no device is connected.
     */
    public int getSleepForParticularTime(int day) {
        int message;

    	// The reset happens even when no device is connected, so each new sleep read starts from a
    	// cleared marker and a fresh reference time.
    	lastSleepByte = -1;
		dataTransferStartTime = new Date();
		
		sleepDateComponent = Calendar.getInstance();
		sleepDateComponent.setTime(dataTransferStartTime);		
		// Rounds the minute down to a multiple of 10: at 14:37:42, mod10 is 7 and the reference
		// becomes 14:30:00.
		int mod10 = sleepDateComponent.get(Calendar.MINUTE) % 10;
		sleepDateComponent.set(Calendar.MINUTE, sleepDateComponent.get(Calendar.MINUTE) - mod10);
		sleepDateComponent.set(Calendar.SECOND, 0);
		dataTransferStartTime = sleepDateComponent.getTime();
		
    	if( BleConstants.mIsDeviceConnected) {		
            mBluetoothLeApi.startReadingSleepHistoryData();
        	
        	message = ActivitySensorStatus.STATUS_SUCCESS.getStatus();
        }
    	else {
        	message = ActivitySensorStatus.STATUS_NO_CONNECTION_EXISTS.getStatus();
        }
    	
        return message;
    }
    
    
    public int setAlaram( boolean enable, Date date){
    	int message;
    	
    	if( BleConstants.mIsDeviceConnected){
    		// Payload is {0, flag, hour of day, minute}, with byte 1 set to 0x80 when enabled; an
    		// enabled alarm at 07:45 gives {0x00, 0x80, 7, 45}.
    		byte[] byteValue = new byte[4];
    		byteValue[0] = 0;
    		if (enable) {
    			byteValue[1] = (byte)0x80;
    		}
    		else {
    			byteValue[1] = (byte)0x00;
    		}
    	    
    	    Calendar cal = Calendar.getInstance();
    		cal.setTime(date);
    		int alarmMinute = cal.get(Calendar.HOUR_OF_DAY);
            int alarmSecond = cal.get(Calendar.MINUTE);
    		
    		byteValue[2] = (byte) alarmMinute;
    		byteValue[3] = (byte) alarmSecond;
    	    
    		// Written to characteristic fed2 of service fed0.
    		mBluetoothLeApi.writeCharacteristics(byteValue, UUID.fromString("0000fed0-494c-4f47-4943-544543480000"),UUID.fromString("0000fed2-494c-4f47-4943-544543480000"));
    		
    		message = ActivitySensorStatus.STATUS_SUCCESS.getStatus();
        }
    	else {
        	message = ActivitySensorStatus.STATUS_NO_CONNECTION_EXISTS.getStatus();
        }
    	
    	return message;
    }
    
    public int setUserSettingWithGoal( int _deviceGoalSteps, int _weight, int _height, int _birthDay, int _sex, int _deviceTime1224, int _distanceUnit, int _deviceGoalType ) {
    	int message;
		
    	if( BleConstants.mIsDeviceConnected){
    		// Layout: bytes 0-2 hold the current hour (0x80 set when _deviceTime1224 is 1), minute
    		// and second; 3-5 the goal; 6-7 a weight-derived value; 8-11 height; 12-14 _birthDay
    		// times 100; 15 a fixed 1.
    		byte[] byteArray = new byte[16];
    		Date appDate = new Date();
            

			Calendar cal = Calendar.getInstance();
    		cal.setTime(appDate);
            int dayHour = cal.get(Calendar.HOUR_OF_DAY);
            int dayMinute =  cal.get(Calendar.MINUTE);
            int daySecond = cal.get(Calendar.SECOND);
    		
    		//time
    		if (_deviceTime1224 == 1) {
    			byteArray[0] = (byte) (0x80 | dayHour);
    		} else {
    			byteArray[0] = (byte) (0x00 | dayHour);
    		}
    		
    		byteArray[1] = (byte)dayMinute;
    		byteArray[2] = (byte)daySecond;
    		
    		//goal
    		byteArray[3] = (byte) (_deviceGoalSteps & 0xff);
    		// With byte 3, the goal is little-endian over 23 bits, and the top bit of byte 5 flags
    		// _deviceGoalType 1; for 10000 (0x2710), bytes 3-5 are 0x10, 0x27, 0x00 (0x80 with
    		// that type).
    		byteArray[4] = (byte) (_deviceGoalSteps >> 8 & 0xff);
    		
			if(_deviceGoalType == 1){ 
				byteArray[5] = (byte) (0x80 | (_deviceGoalSteps >> 16 & 0x7f));
			}else {
				byteArray[5] = (byte) (0x00 | (_deviceGoalSteps >> 16 & 0x7f));
			}
    		
			int distance = 0;
			// Bytes 6-7 take weight times 62.1371192 when _distanceUnit is 1, else times 100,
			// truncated; weight 70 gives 4349 (0x10FD), so bytes 6-7 are 0xFD, 0x10. Byte 11 gets
			// 0x80 when _distanceUnit is not 1.
			if(_distanceUnit == 1){
				distance = (int)(_weight * 62.1371192);
				byteArray[11] = (byte) (0x00 | (_height >> 24 & 0x7f));
			}else {
				distance = (int)(_weight * 100.0);
				byteArray[11] = (byte) (0x80 | (_height >> 24 & 0x7f));
			}
    		
    		byteArray[6] = (byte) (distance & 0xff);
    		byteArray[7] = (byte) (distance >> 8 & 0xff);
    		
    		// Height is little-endian in bytes 8-10, with bits 24-30 in byte 11 beside the unit
    		// flag.
    		byteArray[8] = (byte) (_height & 0xff);
    		byteArray[9] = (byte) (_height >> 8 & 0xff);
    		
    		
    		byteArray[10] = (byte) (_height >> 16 & 0xff);
			// Stores the low 24 bits of _birthDay times 100, little-endian, in bytes 12-14.
			int goalValue = _birthDay * 100;
			byteArray[12] = (byte) (goalValue & 0xff);
			byteArray[13] = (byte) (goalValue >> 8 & 0xff);
			byteArray[14] = (byte) (goalValue >> 16 & 0xff);
    		byteArray[15] = (byte) 1;

    		// Written to characteristic fed1 of service fed0.
    		mBluetoothLeApi.writeCharacteristics(byteArray, UUID.fromString("0000fed0-494c-4f47-4943-544543480000"),UUID.fromString("0000fed1-494c-4f47-4943-544543480000"));
    		
    		message = ActivitySensorStatus.STATUS_SUCCESS.getStatus();
        }
    	else {
        	message = ActivitySensorStatus.STATUS_NO_CONNECTION_EXISTS.getStatus();
        }
    	
		return message;
    }


	/**
	 * These are non-static inner classes, so creating one needs an enclosing
	 * ActivitySensorUtilities; Data pairs a key with one byte and DataSet pairs a key with a Data.
	 */
	public class DataSet{
		public Data value;
		public String key;
	}

	public class Data {
		public byte value;
		public String key;
	}
}
