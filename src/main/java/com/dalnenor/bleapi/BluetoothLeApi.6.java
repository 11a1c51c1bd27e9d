/*
 * Sends commands to a connected Bluetooth LE device through its GATT connection and interprets
 * some of the values the device returns. Weight-scale commands are encoded by ScaleUtilities, with
 * the currently connected scale name taken from BleConstants, and each is written to one fixed
 * service and characteristic by writeScaleDataToDevice, which uses writeCharacteristics.
 * Activity-sensor history is requested by writing day indexes to a characteristic, and the replies
 * are handed to ActivitySensorUtilities. For glucose devices, isRequiredServiceSupported caches
 * the characteristics that initGatt later turns into notification requests. Every write needs
 * mBluetoothGatt to be set, and the trusted-list and connected-device helpers need mContext to be
 * set.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothLeApi {

    private static final String TAG;
    /**
     * Static, so the periodic timer is shared by every instance of this class, and stopTimer on
     * one instance cancels a timer started by another.
     */
    private static Timer myTimer;
    /**
     * Static like myTimer, so the scale timer is also shared across instances.
     */
    private static Timer myScaleTimer;
    public static final UUID GLS_SERVICE_UUID;

    private static final UUID GM_CHARACTERISTIC;
    private static final UUID GM_CONTEXT_CHARACTERISTIC;
    private static final UUID RACP_CHARACTERISTIC;
    public  static final UUID GLS_DEVICE_INFO_UUID;
    private static final UUID SERIAL_NUMBER_CHARACTERISTIC;
    public Context mContext = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Receives progress text, such as which characteristic is being enabled; it may be null, and
     * every use checks for that.
     */
    private UpdateContentListener mUpdateContentListener = null;
    private BleActivitySensorCallBacks mBleActivitySensorCallBacks = null;



    private BluetoothGattCharacteristic mGlucoseMeasurementCharacteristic;
    private BluetoothGattCharacteristic mGlucoseMeasurementContextCharacteristic;
    private BluetoothGattCharacteristic mRecordAccessControlPointCharacteristic;
    private BluetoothGattCharacteristic mSerialNumberCharacteristic;
    /**
     * SLF4J logger used next to android.util.Log; some paths write to both and some to only one.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Created on first use by parseActivitySensorData if it is still null, and then reused for
     * every later activity-sensor reply.
     */
    public ActivitySensorUtilities mActivitySensorUtilities = null;

    /**
     * Starts at -1 and is set to 0 when the history characteristic returns a one-byte value.
     */
    public int currentAS80Task = -1;
    /**
     * Set to true each time a step history request is written.
     */
    private boolean historyStepDataTaskRunning = false;

    /**
     * Sleep day counter; readHistorySleepData encodes its day argument instead.
     */
    private int mActivitySleepDaysCounter = 0;
    private boolean historySleepDataTaskRunning = false;

    /**
     * Replaced by a new instance in reScheduleTimer, because a TimerTask that has been cancelled
     * or scheduled once cannot be scheduled again.
     */
    private MyTimerTask myTimerTask = new MyTimerTask();
    private MyScaleTimerTask myScaleTimerTask = new MyScaleTimerTask();

    /**
     * Writes the current value of characteristicScale back to the scale, but only when all info
     * has been received and scaleStatusFlag is set.
     */
    private class MyScaleTimerTask extends TimerTask {
        public void run() {
            Log.d(TAG, "Into timer |  ScaleStatusFlag: "+scaleStatusFlag+"  |  AllInfoReceived : "+BleConstants.mIsAllInfoReceived);
            if (BleConstants.mIsAllInfoReceived) {
                if (scaleStatusFlag) {
                    writeScaleDataToDevice(characteristicScale.getValue());
                }
            }
            // Cancelling itself on the first run means that, although reScaleScheduleTimer
            // schedules it with a period, the body runs at most once for each time it is
            // scheduled.
            cancel();
        }
    }

    // region Notification Related Code
    private void toggleCharacteristicNotification(final BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic, boolean isNotificationEnabled, boolean useNotifications) {
        // Turns on local notification delivery before it writes the descriptor. If the
        // characteristic has no configuration descriptor, it returns quietly and leaves local
        // delivery on.
        log.debug("toggleCharacteristicNotification -- "+  SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service"));
        Log.d(TAG, "toggleCharacteristicNotification -- "+  SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service"));
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            return;
        }

        if (mUpdateContentListener != null) {
            mUpdateContentListener.onUpdateContent("\n\nEnabling notification for : " + characteristic.getUuid().toString());
        }

        // useNotifications chooses notifications, which the device sends without acknowledgement,
        // while false chooses indications, which the peer must confirm.
        if (useNotifications) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        // The descriptor write result is not returned, so callers cannot tell whether the write
        // was queued.
        gatt.writeDescriptor(descriptor);
    }
    private boolean toggleCharacteristicNotificationTemperature(final BluetoothGatt bluetoothGatt,final BluetoothGattCharacteristic characteristic, boolean isNotificationEnabled, boolean useNotifications) {
        // Unlike the method above, this one reports a result: false for a null gatt or
        // characteristic, or for a missing descriptor, and otherwise whatever writeDescriptor
        // returns.
        if (bluetoothGatt == null || characteristic == null) {
            log.error(TAG + " toggleCharacteristicNotification -- bluetoothGatt or characteristic not found");
            return false;
        }
        log.debug(TAG + " toggleCharacteristicNotification -- " + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service"));
        // Here the isNotificationEnabled argument controls local delivery, but the descriptor
        // below always receives an enable value.
        bluetoothGatt.setCharacteristicNotification(characteristic, isNotificationEnabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            log.error(TAG + " toggleCharacteristicNotification -- descriptor not found");
           return false;
        }

        if (mUpdateContentListener != null) {
            mUpdateContentListener.onUpdateContent("\n\nEnabling notification for : " + characteristic.getUuid().toString());
        }

        if (useNotifications) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        if (bluetoothGatt != null) {
            return bluetoothGatt.writeDescriptor(descriptor);
        }
        log.error(TAG + " toggleCharacteristicNotification -- bluetoothGatt not found");
        return false;
    }

    // endregion

    private void parseActivitySensorData(BluetoothGattCharacteristic characteristic) {

        // Lazy creation means that getSleepData and getStepData only work once a sensor reply has
        // arrived or the field has been set some other way.
        if (mActivitySensorUtilities == null) {
            mActivitySensorUtilities = new ActivitySensorUtilities(this, mBleActivitySensorCallBacks);
        }
        if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")) {
            // On the history characteristic, a one-byte reply starts the sleep-data step and
            // resets currentAS80Task. Longer replies are parsed as history records, and values
            // from other characteristics are ignored.
            if (characteristic.getValue().length == 1) {
                getSleepData();
                currentAS80Task = 0;
            } else {
                mActivitySensorUtilities.parseActivityHistoryData(characteristic.getValue());
            }
        } else if (characteristic.getUuid().toString().equals("0000fed2-494c-4f47-4943-544543480000")) {
            mActivitySensorUtilities.parseActivityUserSettingsData(characteristic.getValue());
        }

    }

    private String parseGlucoseDeviceInformation(BluetoothGattCharacteristic characteristic) {
        // Returns an empty string for a null characteristic. Otherwise it decodes the raw value as
        // UTF-8 and trims it, so padding spaces around a serial number are dropped.
        String serialNumber = "";
        try {
            if (characteristic != null)
                serialNumber = new String(characteristic.getValue(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("error in parse serial number BLE : "+e);
        }
        return serialNumber.trim();
    }

    /* here common function is used to write data to respective device */
    public boolean writeCharacteristics(byte[] writeValue, UUID ServiceUUID, UUID CharacteristicUUID) {

        // Returns false when there is no GATT connection or the service or characteristic is not
        // found. Otherwise it returns writeCharacteristic's result, which only says whether the
        // write was started; the device's answer arrives later through the GATT callback.
        log.debug("onDescriptorWrite-->data :+" + Arrays.toString(writeValue) + ",serviceUuid : " + ServiceUUID.toString() + ", characteristicUuid :" + CharacteristicUUID.toString());

        boolean isSuccess = false;
        if (mBluetoothGatt != null) {

            BluetoothGattService serviceInstance = mBluetoothGatt
                    .getService(ServiceUUID);
            if (serviceInstance == null) {
                return isSuccess;
            }
            BluetoothGattCharacteristic characteristicInstance = serviceInstance
                    .getCharacteristic(CharacteristicUUID);
            if (characteristicInstance == null) {
                return isSuccess;
            }
            characteristicInstance.setValue(writeValue);
            isSuccess = mBluetoothGatt
                    .writeCharacteristic(characteristicInstance);
        }
        return isSuccess;
    }

    // region User Weight scale Related Code

    public void forceDisconnect() {
        // Unlike the other scale commands, this one drops the status code from
        // writeScaleDataToDevice.
        byte[] data = ScaleUtilities.getForceDisconnectBytesData(getConnectedScaleName());
        writeScaleDataToDevice(data);
    }

    public void removeFromTrustedList(String macAddress, String deviceName) {
        // The three trusted-list helpers delegate to BleUtilities with mContext, so mContext must
        // be set before they are called.
        BleUtilities.removeDeviceFromTrustedList(mContext, macAddress, deviceName);
    }

    public List<TrustedDevice> getTrustedList() {
        return BleUtilities.getTrustedDeviceList(mContext);
    }

    public void clearTrustedList() {
        BleUtilities.clearTrustedDeviceList(mContext);
    }

    public int getUsersList() {
        // Each scale command below follows the same pattern: ScaleUtilities builds the bytes,
        // given the connected scale name so the encoding can vary by model, and
        // writeScaleDataToDevice sends them and returns its status code.
        byte[] data = ScaleUtilities.getUserListBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getScaleStatusForUser(long userId) {
        byte[] data = ScaleUtilities.getScaleStatusForUserBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getTxPower() {
        byte[] data = ScaleUtilities.getTxPowerBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int setSlowAdvertisementInterval(int interval) {
        byte[] data = ScaleUtilities.getSlowAdvertisementBytesData(true, interval, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getSlowAdvertisementInterval() {
        byte[] data = ScaleUtilities.getSlowAdvertisementBytesData(false, 0, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getModuleVersion() {
        byte[] data = ScaleUtilities.getModuleVersionBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int checkUserExists(long userId) {
        byte[] data = ScaleUtilities.getCheckUserExistsBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int createUser(long userId, String userName, int[] age, int height, char gender, int activityLevel) {
        byte[] data = ScaleUtilities.getCreateUserBytesData(userId, userName, age, height, gender, activityLevel, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int deleteUser(long userId) {
        byte[] data = ScaleUtilities.getDeleteUserBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int takeUserMeasurement(long userId) {
        byte[] data = ScaleUtilities.getTakeUserMeasurementBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getUserMeasurements(long userId) {
        byte[] data = ScaleUtilities.getUserMeasurementsBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int deleteUserMeasurements(long userId) {
        byte[] data = ScaleUtilities.getDeleteUserMeasurementsBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int setUserWeight(long userId, float weight, float fat, long time) {
        byte[] data = ScaleUtilities.getSetUserWeightBytesData(userId, weight, fat, time, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getUserWeightAndBodyFat(long userId) {
        byte[] data = ScaleUtilities.getUserWeightAndBodyFatBytesData(userId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getUnknownMeasurements() {
        byte[] data = ScaleUtilities.getUnknownMeasurementsBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int saveAsUnknownMeasurementWithtimestamp(int measurementId, float fat, int time) {
        byte[] data = ScaleUtilities.getSaveAsUnknownMeasurementWithtimestampBytesData(measurementId, fat, time, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int deleteUnknownMeasurement(int measurementId) {
        byte[] data = ScaleUtilities.getDeleteUnknownMeasurementBytesData(measurementId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int takeGuestMeasurementWithInitials(String guestName, int[] age, int height, char gender, int activityLevel, int weight) {
        byte[] data = ScaleUtilities.getTakeGuestMeasurementWithInitialsBytesData(guestName, age, height, gender, activityLevel, weight, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int setDateTime() {
        byte[] data = ScaleUtilities.getSetDateTimeBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int assignMeasurementToUser(long userFrom, int user_to, float fat, int time, int measId) {
        byte[] data = ScaleUtilities.getAssignMeasurementToUserBytesData(userFrom, user_to, fat, time, measId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int setUnit(int unit) {
        byte[] data = ScaleUtilities.getSetUnitBytesData(unit, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int setReferDefinitionToWeightThreshold(float threshold1, float threshold2) {
        byte[] data = ScaleUtilities.getSetReferDefinitionToWeightThresholdBytesData(threshold1, threshold2, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int changeUserFromOldUUID(long oldUUID, long newUUID) {
        byte[] data = ScaleUtilities.getChangeUserFromOldUUID(oldUUID, newUUID, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int updateUser(long UUID, String userName, int[] age, int height, char gender, int activityLevel) {
        byte[] data = ScaleUtilities.getUpdateUserBytesDate(UUID, userName, age, height, gender, activityLevel, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getScaleSleepStatus() {
        byte[] data = ScaleUtilities.getScaleSleepStatusBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getUserInfo(long uuId) {
        byte[] data = ScaleUtilities.getUserInfoBytesData(uuId, getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    public int getRemoteTimeStamp() {
        byte[] data = ScaleUtilities.getRemoteTimeStampBytesData(getConnectedScaleName());
        return writeScaleDataToDevice(data);
    }

    /* function to write scale related commands to connected device */
    public int writeScaleDataToDevice(byte[] data) {
        // Returns 4 when isScaleDeviceConnected reports false, 1 when the write to the fixed
        // characteristic was started, and 15 when it was refused, for example because the GATT
        // connection, service or characteristic is missing.
        log.debug("writeScaleDataToDevice-->data :" + Arrays.toString(data));
        if (isScaleDeviceConnected()) {
            boolean isWeightCommandWritten = writeCharacteristics(data, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            return isWeightCommandWritten ? 1 : 15;
        }
        return 4;
    }

    public void send_acknowledgement(byte[] recivedData) {
        log.debug("send_acknowledgement-->recievedData :" + Arrays.toString(recivedData));

        // The first byte is 0xE7 for the four listed scale names, compared without case, and 0xF7
        // for every other name. getConnectedScaleName never returns null, so these comparisons
        // need no null check.
        byte arg0 = (byte) 0xF7;
        if (getConnectedScaleName().equalsIgnoreCase("SANITAS SBF70")
                ||getConnectedScaleName().equalsIgnoreCase("Obbetia GS485")
                ||getConnectedScaleName().equalsIgnoreCase("BF70")
                ||getConnectedScaleName().equalsIgnoreCase("Obbetia BF710")) {
            arg0 = (byte) 0xE7;
        }
        byte arg1 = (byte) 0xF1;
        // Echoes bytes 1 to 3 of the received frame, so recivedData must hold at least four bytes.
        // For example, a frame {x, 0x10, 0x20, 0x30} on an unlisted scale is answered with {0xF7,
        // 0xF1, 0x10, 0x20, 0x30}.
        byte arg2 = recivedData[1];
        byte arg3 = recivedData[2];
        byte arg4 = recivedData[3];
        byte[] acknowledgement = {arg0, arg1, arg2, arg3, arg4};
        // The acknowledgement goes through writeCharacteristics directly, so it skips the
        // isScaleDeviceConnected check and its result is not used.
        writeCharacteristics(acknowledgement, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
    }

    // endregion

    // region Start read from respective device
    public void startReadingStepHistoryData() {
        // Day 0 is passed as the first day; the history replies then pass through
        // parseActivitySensorData.
        readHistoryStepData(0);
    }

    /**
     * Returns without writing if there is no connection or the sensor service or history
     * characteristic is missing.
     */
    public void readHistoryStepData(int day) {
        if (mBluetoothGatt != null) {

            BluetoothGattService serviceInstance = mBluetoothGatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
            if (serviceInstance == null) {
                return;
            }
            BluetoothGattCharacteristic characteristicInstance = serviceInstance.getCharacteristic(UUID.fromString("0000fed1-494c-4f47-4943-544543480000"));
            if (characteristicInstance == null) {
                return;
            }
            historyStepDataTaskRunning = true;
            byte bArr[] = new byte[1];

            // Only the low 8 bits of day are kept. For days 0 to 127 this byte has its high bit
            // clear, unlike the first byte of a sleep request, which always has it set.
            bArr[0] = (byte) day;

            characteristicInstance.setValue(bArr);
            // The value 2 is BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, a write that waits
            // for the device's response.
            characteristicInstance.setWriteType(2);

            mBluetoothGatt.writeCharacteristic(characteristicInstance);

        }
    }

    public void startReadingSleepHistoryData() {
        // Needs mBleActivitySensorCallBacks to be non-null, because it is called without a check
        // before the first request is written.
        mBleActivitySensorCallBacks.onStartReadingSleepData();
        readHistorySleepData(0);
    }

    public void readHistorySleepData(int day) {

        if (mBluetoothGatt != null) {

            BluetoothGattService serviceInstance = mBluetoothGatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
            if (serviceInstance == null) {
                return;
            }
            BluetoothGattCharacteristic characteristicInstance = serviceInstance.getCharacteristic(UUID.fromString("0000fed1-494c-4f47-4943-544543480000"));
            if (characteristicInstance == null) {
                return;
            }
            this.historySleepDataTaskRunning = true;
            // Writes the same history characteristic as readHistoryStepData, but uses a two-byte
            // request so the device can tell the two apart.
            byte bArr[] = new byte[2];

            // The low seven bits of day are sent with the high bit set, and the remaining bits go
            // in the second byte. For example, day 200 gives 72 + 128 = 200 (0xC8) and 200 >> 7 =
            // 1, so the request is {0xC8, 0x01}; day 0 gives {0x80, 0x00}.
            bArr[0] = (byte) ((day & 127) + 128);

            // The cast keeps only the low 8 bits of day >> 7, so non-negative days up to 32767 are
            // sent without loss.
            bArr[1] = (byte) (day >> 7);

            characteristicInstance.setValue(bArr);
            characteristicInstance.setWriteType(2);

            mBluetoothGatt.writeCharacteristic(characteristicInstance);
        }
    }

    public void getSleepData() {

        // Needs mActivitySensorUtilities to be set; parseActivitySensorData calls this only after
        // it has created that object.
        mActivitySensorUtilities.getSleepForParticularTime(0);

    }

    public void getStepData() {

        // Like getSleepData, this fails if mActivitySensorUtilities has not been created yet.
        mActivitySensorUtilities.getStepForParticularDay(0);

    }

    public void setUserSettingWithGoal(int age, int height, int weight, int gender, int hour, int minute, int month, int year) {
        // Passes the user settings straight through, so mActivitySensorUtilities must exist when
        // this is called.
        mActivitySensorUtilities.setUserSettingWithGoal(age, height, weight, gender, hour, minute, month, year);
    }

    public void setAlaram(boolean arg2, Date calenderTime) {

        mActivitySensorUtilities.setAlaram(arg2, calenderTime);
    }
    // endregion

    private void reScheduleTimer(int timerSecond) {
        // Makes a new Timer and task on each call, because stopTimer nulls both and a cancelled
        // Timer cannot take new tasks. The first run comes after 3 seconds, then repeats every
        // timerSecond seconds. The period must be positive, or Timer.schedule throws.
        myTimer = new Timer();
        myTimerTask = new MyTimerTask();

        // Multiplying by the long 1000L keeps the millisecond period from overflowing int for
        // large second counts.
        myTimer.schedule(myTimerTask, 3000L, timerSecond * 1000L);
    }

    private void stopTimer() {

        if (myTimer != null) {
            // purge drops cancelled tasks from the queue and cancel stops the thread. After
            // nulling, the next reScheduleTimer call must create fresh objects, which it does.
            myTimer.purge();
            myTimer.cancel();
            myTimer = null;
        }
        if (myTimerTask != null) {
            myTimerTask.cancel();
            myTimerTask = null;
        }
    }

    private void reScaleScheduleTimer(int timerSecond) {
        Log.d(TAG, "reScaleScheduleTimer");
        // Same pattern as reScheduleTimer, with a 500 ms first delay. Because MyScaleTimerTask
        // cancels itself after its first run, each call produces a single delayed check.
        myScaleTimer = new Timer();
        myScaleTimerTask = new MyScaleTimerTask();
        myScaleTimer.schedule(myScaleTimerTask, 500L, timerSecond * 1000L);
    }
    private void stopScaleTimer() {
        Log.d(TAG, "stopScaleTimer");
        // Calling this when nothing is scheduled is harmless, because both references are checked
        // for null first.
        if (myScaleTimer != null) {
            myScaleTimer.purge();
            myScaleTimer.cancel();
            myScaleTimer = null;
        }
        if (myScaleTimerTask != null) {
            myScaleTimerTask.cancel();
            myScaleTimerTask = null;
        }
    }

    // region Server Connection Utilities
    public String getConnectedScaleName() {
        // Returns an empty string when BleConstants.connectedDeviceName is null, empty, or the
        // literal text "null" in any case. The scale command builders and send_acknowledgement
        // rely on getting an empty string rather than null.
        String connectedScaleName = "";
        Log.d(TAG, "getConnectedScaleName-->BleConstants.connectedDeviceName: " + BleConstants.connectedDeviceName);
        if (BleConstants.connectedDeviceName != null && !BleConstants.connectedDeviceName.equalsIgnoreCase("null") && BleConstants.connectedDeviceName.length() > 0) {
            connectedScaleName = BleConstants.connectedDeviceName;
        }
        Log.d(TAG, "getConnectedScaleName-->connectedScaleName: " + connectedScaleName);
        return connectedScaleName;
    }

    public int getConnectedDevices() {
        int connectedDevicesCount = 0;
        // Counts every device the system reports as connected over GATT, not only the one held in
        // mBluetoothGatt, and returns 0 when the Bluetooth service is unavailable. mContext must
        // be set.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            List<BluetoothDevice> listDevice = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            connectedDevicesCount = listDevice.size();
        }
        return connectedDevicesCount;
    }

    private String getDeviceName(ScanResult result, List<AdvertisementRecord> scanRecord) {
        // Tries three sources in order: the name in the scan record, then the device's cached
        // name, then the first advertisement record of type 0x09, read through
        // AdvertisementRecord.getName.
        String deviceName = "";
        try {
            if (result != null) {
                deviceName = result.getScanRecord().getDeviceName();
                if (deviceName == null)
                    deviceName = result.getDevice().getName();

                if (deviceName == null) {
                    for (AdvertisementRecord adv_record : scanRecord) {
                        if (adv_record.getType() == 0x09) {
                            deviceName = AdvertisementRecord.getName(adv_record);
                            break;
                        }
                    }
                }
            } else {
                // Without a scan result, only the parsed advertisement records are searched, and
                // scanRecord must not be null.
                for (AdvertisementRecord adv_record : scanRecord) {
                    if (adv_record.getType() == 0x09) {
                        deviceName = AdvertisementRecord.getName(adv_record);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // A null name becomes empty, so callers always get a trimmed, non-null string.
        deviceName = deviceName != null ? deviceName : "";
        return deviceName.trim();
    }


    public Queue<Request> initGatt() {

        // Relies on the characteristic fields cached by isRequiredServiceSupported, so that method
        // should run first. push inserts at the head, so a consumer that takes from the head gets
        // the control-point indication first, the optional context notification next, and the
        // measurement notification last.
        final LinkedList<Request> requests = new LinkedList<>();
        // Enable notifications for Glucose Measurement
        requests.push(Request.newEnableNotificationsRequest(mGlucoseMeasurementCharacteristic));
        // Enable notifications for measurement context if such characteristic exists
        if (mGlucoseMeasurementContextCharacteristic != null)
            requests.push(Request.newEnableNotificationsRequest(mGlucoseMeasurementContextCharacteristic));

        // Enable indications for Glucose Record Access Control Point
        requests.push(Request.newEnableIndicationsRequest(mRecordAccessControlPointCharacteristic));
        return requests;
    }

    public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
        // Caches the glucose characteristics and the serial number characteristic for initGatt and
        // the parsing code. A field is overwritten only when its service is found.
        final BluetoothGattService service = gatt.getService(GLS_SERVICE_UUID);
        if (service != null) {
            mGlucoseMeasurementCharacteristic = service.getCharacteristic(GM_CHARACTERISTIC);
            mGlucoseMeasurementContextCharacteristic = service.getCharacteristic(GM_CONTEXT_CHARACTERISTIC);
            mRecordAccessControlPointCharacteristic = service.getCharacteristic(RACP_CHARACTERISTIC);

        }
        final BluetoothGattService deviceInfoService = gatt.getService(GLS_DEVICE_INFO_UUID);
        if (deviceInfoService != null) {
            mSerialNumberCharacteristic = deviceInfoService.getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);
        }
        // Returns true only when the measurement, record-access control point and serial number
        // characteristics were all found; the measurement-context characteristic is optional.
        return mGlucoseMeasurementCharacteristic != null && mRecordAccessControlPointCharacteristic != null && mSerialNumberCharacteristic != null;
    }

    // endregion

}
