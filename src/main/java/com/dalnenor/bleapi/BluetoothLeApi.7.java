/*
 * Drives a Bluetooth LE GATT link to several measuring devices by building command bytes and
 * handing them to characteristic reads, writes and notification or indication setup. Each GATT
 * helper checks that the shared mBluetoothGatt and the characteristic are non-null and that the
 * characteristic's properties allow the operation before calling the platform. Queued Request
 * objects are drained one per nextRequest call, and only while the device is bonded; an emptied
 * queue ends initialisation with a serial number read. Record requests and pulse-oximeter commands
 * set a characteristic's value immediately but write it later through mHandler, so mHandler and
 * mBluetoothGatt must be set first. Timer tasks run once each to continue history reads, resend
 * scale data or detect a lost glucose meter.
 */
package com.dalnenor.bleapi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalnenor.bleapi.enums.PO60Options;
import com.dalnenor.bleapi.interfaces.BleGlucoseCallbacks;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothLeApi {
    private static final String TAG;

    public Context mContext = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BleGlucoseCallbacks mBleGlucoseCallbacks = null;
    private Handler mHandler = null;
    private static final UUID GENERIC_ATTRIBUTE_SERVICE;
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID;

    /**
     * Glucose results keyed by an Integer; handed whole to onGlucoseDataTransferCompleted when the
     * GL50Evo timer finds the device gone.
     */
    public HashMap<Integer, GlucoseMeasurements> glucoseMeasurementsList = new HashMap<Integer, GlucoseMeasurements>();
    public HashMap<Integer, Integer> glucoseMeasurementContextMap = new HashMap<Integer, Integer>();
    public PO60Options po60Options;
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Target of every record request below; while it is null those methods return without doing
     * anything.
     */
    private BluetoothGattCharacteristic mRecordAccessControlPointCharacteristic;

    /**
     * Day counters passed to readHistoryStepData and readHistorySleepData by MyTimerTask; the two
     * running flags gate whether that task resumes a transfer at all.
     */
    private int mActivityStepDaysCounter = 0;
    private boolean historyStepDataTaskRunning = false;
    private int mActivitySleepDaysCounter = 0;
    private boolean historySleepDataTaskRunning = false;

    /**
     * Status flags read by the timer tasks: a transfer resumes only when its status flag and its
     * running flag are both true.
     */
    private boolean sleepStatusFlag = false;
    private boolean stepStatusFlag = false;
    private boolean scaleStatusFlag = false;

    private BluetoothGattCharacteristic characteristicScale = null;
    private byte[] connectionData = null;

    /**
     * Returns false at the first missing piece: no gatt, a device not bonded, no Generic Attribute
     * service or no Service Changed characteristic. Otherwise the result comes from
     * enableIndications, which acts on the mBluetoothGatt field and not on the gatt argument.
     */
    private boolean ensureServiceChangedEnabled(final BluetoothGatt gatt) {
        if (gatt == null)
            return false;

        // only a bonded device keeps the Service Changed indication enabled
        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED)
            return false;

        final BluetoothGattService service = gatt.getService(GENERIC_ATTRIBUTE_SERVICE);
        if (service == null)
            return false;
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(SERVICE_CHANGED_CHARACTERISTIC);
        if (characteristic == null)
            return false;

        Log.i(TAG, "Service Changed characteristic found on a bonded device");
        log.debug("Service Changed characteristic found on a bonded device");
        return enableIndications(characteristic);
    }

    /**
     * Turns notification on locally before looking for the client configuration descriptor, so a
     * false return for a missing descriptor still leaves the local setting on. A true result only
     * means the descriptor write was started.
     */
    protected final boolean enableIndications(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null)
            return false;

        // check characteristic properties
        final int properties = characteristic.getProperties();
        // A characteristic without the indicate property is rejected before any local or remote
        // change is made.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
            return false;

        // enable indications locally
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);

        // ask the descriptor to send indications, if supported
        final UUID uuid = CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID;
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if (descriptor == null)
            return false;

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        Log.d(TAG, "Enabling indications for " + characteristic.getUuid());
        Log.d(TAG, "gatt.writeDescriptor(" + uuid + ", value=0x02-00)");
        log.debug("Enabling indications for " + characteristic.getUuid());
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Same steps as enableIndications, but it needs the notify property and writes the
     * notification value to the descriptor.
     */
    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null)
            return false;

        // check characteristic properties
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        // enable notifications locally
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);

        // ask the descriptor to send notifications, if supported
        final UUID uuid = CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID;
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if (descriptor == null)
            return false;

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Log.d(TAG, "Enabling notifications for " + characteristic.getUuid());
        Log.d(TAG, "gatt.writeDescriptor(" + uuid + ", value=0x01-00)");
        log.debug("Enabling notifications for " + characteristic.getUuid());
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    private boolean mInitInProgress;
    private Queue<Request> mInitQueue;
    private BluetoothGattCharacteristic mSerialNumberCharacteristic;

    /**
     * Issues at most one queued request per call and does not call itself, so the queue advances
     * only when this is called again. Must not be called before mBluetoothGatt is set, because the
     * bond check dereferences it.
     */
    private void nextRequest() {
        Request request = mInitQueue.peek();

        // do we have anything more to do?
        if (request == null) {
            // The serial number read happens once per initialisation: the flag is cleared first,
            // so later calls on an empty queue only return.
            if (mInitInProgress) {
                mInitInProgress = false;

                // Device is ready, let's read the Serial Number
                readCharacteristic(mSerialNumberCharacteristic);
            }
            return;
        }

        // run the queued request only once the device is bonded
        if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            log.debug("nextRequest() : Device BONDED");
            // Removed before it is run, so a request whose helper returns false is dropped rather
            // than retried.
            mInitQueue.poll();
            switch (request.type) {
                case READ:
                    readCharacteristic(request.characteristic);
                    break;
                case WRITE:
                    // A write request carries its own bytes; they are put on the characteristic
                    // just before writing, so any value set on it earlier is replaced.
                    request.characteristic.setValue(request.value);
                    writeCharacteristic(request.characteristic);
                    break;
                case ENABLE_NOTIFICATIONS:
                    enableNotifications(request.characteristic);
                    break;
                case ENABLE_INDICATIONS:
                    enableIndications(request.characteristic);
                    break;
            }
        } else {
            log.debug("nextRequest() : Device not BONDED yet");
        }
    }

    //region Records Access Control Point

    /**
     * Method used sending a request for the number of all stored records to a Records Access Control Point on peer device.
     */
    public void getNumberOfRecords() {
        if (mRecordAccessControlPointCharacteristic == null)
            return;

        final BluetoothGattCharacteristic characteristic = mRecordAccessControlPointCharacteristic;
        // Builds a two-byte value (op code 4, operator 1) with no filter; see setOpCode for the
        // layout.
        setOpCode(characteristic, 4, 1);
        // The value is set now but written 600 ms later. Any other setValue on the same
        // characteristic in that window changes what is actually sent.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCharacteristic(characteristic);
            }
        }, 600);
    }

    public void getLastRecord() {
        if (mRecordAccessControlPointCharacteristic == null)
            return;
        final BluetoothGattCharacteristic characteristic = mRecordAccessControlPointCharacteristic;
        // Two-byte value with op code 1 and operator 6, written after the same 600 ms delay.
        setOpCode(characteristic, 1, 6);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCharacteristic(characteristic);
            }
        }, 600);
    }

    public void getAllRecords() {
        if (mRecordAccessControlPointCharacteristic == null)
            return;
        final BluetoothGattCharacteristic characteristic = mRecordAccessControlPointCharacteristic;
        // Two-byte value with op code 1 and operator 1, written after the same 600 ms delay.
        setOpCode(characteristic, 1, 1);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCharacteristic(characteristic);
            }
        }, 600);
    }

    /**
     * Builds by hand the same seven-byte shape that setOpCode makes with two parameters: op code
     * 1, operator 4, filter type 1, then each bound least significant byte first.
     */
    public void getRecordsBetweenSequenceNumber(int lowerRange, int upperRange) {
        if (mRecordAccessControlPointCharacteristic == null)
            return;
        final BluetoothGattCharacteristic characteristic = mRecordAccessControlPointCharacteristic;

        String hexLowerRange = BleUtilities.convertIntToHexFormatString(lowerRange, false);
        // The hex string must have at least two characters. The first two give the high byte and
        // the rest give the low byte; for example "012C" gives MSB 0x01 and LSB 0x2C, sent as
        // 0x2C, 0x01.
        int lowerRangeMSB = Integer.parseInt(hexLowerRange.substring(0, 2), 16);
        int lowerRangeLSB = Integer.parseInt(hexLowerRange.substring(2), 16);

        String hexUpperRange = BleUtilities.convertIntToHexFormatString(upperRange, false);
        int upperRangeMSB = Integer.parseInt(hexUpperRange.substring(0, 2), 16);
        int upperRangeLSB = Integer.parseInt(hexUpperRange.substring(2), 16);

        byte[] reportValue = new byte[]{0x01, 0x04, 0x01, (byte) lowerRangeLSB, (byte) lowerRangeMSB, (byte) upperRangeLSB, (byte) upperRangeMSB};
        characteristic.setValue(reportValue);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCharacteristic(characteristic);
            }
        }, 600);
    }

    /**
     * A queued GATT operation on a characteristic.
     */
    protected static final class Request {
        /**
         * Fields are final and the constructors are private, so a request can only be made through
         * the four factory methods and never changes after that.
         */
        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        private enum Type {
            WRITE, READ, ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS
        }

        /**
         * Used for reads and for enabling notifications or indications; value stays null because
         * nextRequest uses it only for writes.
         */
        private Request(final Type type, final BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = null;
        }

        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic);
        }

        public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic);
        }
    }

    //endregion

    protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null)
            return false;

        // check characteristic properties
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        Log.d(TAG, "Reading characteristic " + characteristic.getUuid());
        Log.d(TAG, "gatt.readCharacteristic(" + characteristic.getUuid() + ")");
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the Characteristic
     *
     * @param characteristic
     * @return TRUE on success, FALSE on error
     */
    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null)
            return false;

        // check characteristic properties
        final int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0)
            return false;
        Log.d(TAG, "Writing characteristic " + characteristic.getUuid());
        Log.d(TAG, "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Array length is op code plus operator, plus one filter byte and two bytes per parameter when
     * any parameter is given. No parameters gives 2 bytes; two parameters give 1 + 1 + 1 + 4 = 7
     * bytes.
     */
    private void setOpCode(final BluetoothGattCharacteristic characteristic, final int opCode, final int operator, final Integer... params) {
        final boolean paramsExists = params.length > 0;
        byte[] value;
        value = new byte[1 + 1 + (paramsExists ? 1 : 0) + params.length * 2];
        // The zeroed array is set first so the characteristic value has the right length before
        // setValue writes fields at fixed offsets.
        characteristic.setValue(value);

        // write the operation code
        characteristic.setValue(opCode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // and the operator
        characteristic.setValue(operator, BluetoothGattCharacteristic.FORMAT_UINT8, 1);

        if (paramsExists) {
            // write the filter type byte
            characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 2);

            // write parameters
            int offset = 3;
            // Each parameter is stored as an unsigned 16-bit value at offsets 3, 5, 7 and so on,
            // least significant byte first.
            for (final Integer param : params) {
                characteristic.setValue(param, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
            }
        }
    }

    /**
     * Runs once, because it cancels itself at the end. When both the sleep and the step transfer
     * are ready, only sleep resumes on this run.
     */
    private class MyTimerTask extends TimerTask {
        public void run() {
            log.debug("Into timer stepStatusFlag: " + stepStatusFlag + " sleepStatusFlag : " + sleepStatusFlag
                    + " sleepTransferStatus : " + historySleepDataTaskRunning + " stepTransferStatus : "
                    + historyStepDataTaskRunning);
            if (sleepStatusFlag && historySleepDataTaskRunning) {
                readHistorySleepData(mActivitySleepDaysCounter);
            } else if (stepStatusFlag && historyStepDataTaskRunning) {
                readHistoryStepData(mActivityStepDaysCounter);
            }
            cancel();
        }
    }

    /**
     * Builds a ten-byte time-sync command from the current local clock, sends it through writeData
     * and returns the same bytes. po60Options is changed before sending.
     */
    private byte[] writeDateTimeOnPO60() {
        po60Options = PO60Options.getMeasurementDataPO60;
        Log.d("PO60Options", String.valueOf(po60Options));
        Byte command = (byte) 0x83; // sync time with the pulse oximeter
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Only the year offset from 2000 fits in one byte; Calendar.MONTH starts at zero, so one
        // is added to get months 1 to 12.
        year = year - 2000;
        Integer month = calendar.get(Calendar.MONTH) + 1;
        Integer date = calendar.get(Calendar.DAY_OF_MONTH);
        Integer hours = calendar.get(Calendar.HOUR_OF_DAY);
        Integer minutes = calendar.get(Calendar.MINUTE);
        Log.d("datetime", year + ":" + month + ":" + date + ":" + hours + ":" + minutes);
        byte[] connectionData = new byte[10];
        connectionData[0] = command;  //Byte
        connectionData[1] = (byte) year; // String converted to Byte
        connectionData[2] = (byte) month.byteValue();
        connectionData[3] = (byte) date.byteValue();
        connectionData[4] = (byte) hours.byteValue();
        connectionData[5] = (byte) minutes.byteValue();
        connectionData[6] = 0x05;
        connectionData[7] = 0x05;
        connectionData[8] = 0x05;

        // checksum: sum of the command and data bytes, keeping the low 7 bits
        int sum = year + 0x83 + month + date + hours + minutes + 0x05 * 3;

        Log.d("checksum", sum + " : " + Integer.toBinaryString(sum));
        byte penultimateByte = (byte) (BleUtilities.convertByteToInt((byte) sum) & (128 - 1));
        Log.d("penultimateByte", BleUtilities.convertByteToInt(penultimateByte) + " : " + Integer.toBinaryString(penultimateByte));
        connectionData[9] = penultimateByte;
        byte[] data = new byte[10];

        for (int i = 0; i <= 9; i++) {
            data[i] = connectionData[i];
        }
        Log.d("connectiondata_d", String.valueOf(this.connectionData));
        // The bytes go through hex encoding and decoding before they are sent, so the array that
        // is written is separate from the one that is returned.
        writeData(BleUtilities.hexStringToByteArray(BleUtilities.bytesToHex(data)));
        return data;
    }

    /**
     * Writes to one fixed service and characteristic. If either is missing, the connection is
     * disconnected, closed and set to null; after that this method does nothing and the instance
     * GATT helpers return false.
     */
    private void writeData(byte[] data) {
        Log.d("writedata", String.valueOf(data));
        if (mBluetoothGatt != null) {
            final BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
            if (service == null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            } else {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
                if (characteristic == null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } else {
                    Log.d("Flag", String.valueOf(false));
                    characteristic.setValue(data);
                    Log.d("writedata", String.valueOf(data));
                    if (mBluetoothGatt != null) {
                        // The write runs 10 ms later on mHandler and sends the characteristic's
                        // value at that moment.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeCharacteristic(characteristic);
                            }
                        }, 10);
                        Log.d("writecharacteristics called...", "writecharacteristics called...");
                    }
                }
            }
        }
    }

    /**
     * Three-byte command: command, parameter and a 7-bit checksum of the two. For 0x99 and 0x00
     * the signed sum is -103, and the low 7 bits give 0x19.
     */
    public void getMeasurementDataPO60() {
        po60Options = PO60Options.getNextMeasuremenDataPO60;
        byte command = (byte) 0x99;  //Byte
        byte parameter1 = 0x00;  //Byte
        byte checksum = (byte) ((command + parameter1) & 0x7f);
        byte[] connectionData = {command, parameter1, checksum};
        byte[] data = new byte[3];
        for (int i = 0; i < 3; i++) {
            data[i] = connectionData[i];
        }
        Log.d("getMeasurementdata", Arrays.toString(data));
        writeData(data);
    }

    /**
     * Same command with parameter 0x01: -103 + 1 = -102, whose low 7 bits give a checksum of 0x1A.
     */
    public void getNextMeasuremenDataPO60() {
        byte command = (byte) 0x99;  //Byte
        byte p1 = (byte) 0x01;  //Byte
        byte checksum = (byte) ((command + p1) & 0x7f);
        byte[] connectionData = {command, p1, checksum};
        byte[] data = new byte[3];
        for (int i = 0; i < 3; i++) {
            data[i] = connectionData[i];
        }
        po60Options = PO60Options.getNextMeasuremenDataPO60;

        writeData(data);
    }


    /**
     * Unlike the instance version, this does no null or property checks. Any exception, including
     * one from a null characteristic or gatt, is caught and turned into false.
     */
    public static boolean writeCharacteristic(Class<?> cls, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        try {
            Log.d(TAG, " Devon : writeCharacteristic : " + characteristic.getUuid().toString());

            boolean b = gatt.writeCharacteristic(characteristic);

            return b;
        } catch (Exception localException) {
            return false;
        }

    }

    /**
     * Runs once. It resends the scale characteristic's current value only when all device
     * information has been received and scaleStatusFlag is set.
     */
    private class MyScaleTimerTask extends TimerTask {
        public void run() {
            Log.d(TAG, "Into timer |  ScaleStatusFlag: " + scaleStatusFlag + "  |  " + "AllInfoReceived" + " : "
                    + BleConstants.mIsAllInfoReceived);
            if (BleConstants.mIsAllInfoReceived) {
                if (scaleStatusFlag) {
                    writeScaleDataToDevice(characteristicScale.getValue());
                }
            }
            cancel();
        }
    }

    private Timer mGL50EvoTimer = null;
    private GL50EvoTimerTask mGL50EvoTimerTask = null;

    /**
     * Checks whether the device behind mBluetoothGatt is still connected. If it is not, the task
     * records in BleConstants.connectedDevices whether a device with the same name and address is
     * still among the platform's connected GATT devices, and then clears every connection flag.
     */
    private class GL50EvoTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i("RILEY", "GL50Evo timer started...");

            // check whether the paired device is still connected with the android device
            BluetoothDevice btDevice = mBluetoothGatt.getDevice();
            if (btDevice != null && !isDeviceConnected(btDevice)) {
                BluetoothManager btManager = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE));
                List<BluetoothDevice> btDeviceList = btManager.getConnectedDevices(BluetoothGatt.GATT);
                if (btDevice != null && btDevice.getName() != null && btDevice != null) {
                    if (btDeviceList.size() > 0) {
                        for (BluetoothDevice device : btDeviceList) {
                            // connectedDevices ends as 1 only if some entry matches in both name
                            // and address, because of the break. Otherwise the last mismatch
                            // leaves it at 0.
                            if (btDevice.getName().equals(device.getName()) && device.getAddress().equals(btDevice.getAddress())) {
                                BleConstants.connectedDevices = 1;
                                break;
                            } else {
                                BleConstants.connectedDevices = 0;
                            }
                        }
                    } else {
                        BleConstants.connectedDevices = 0;
                    }
                } else {
                    BleConstants.connectedDevices = 0;
                }
                BleConstants.mIsAllInfoReceived = false;
                BleConstants.mIsDeviceConnected = false;
                BleConstants.mIsScaleConnected = false;
                BleConstants.mIsBPDeviceConnected = false;
                BleConstants.mIsAS80Connected = false;
                BleConstants.mIsGlucoseDeviceConnected = false;
                // Partial data is reported as incomplete (false) whenever any measurement is held,
                // and the timer is then stopped.
                if (mBleGlucoseCallbacks != null && glucoseMeasurementsList.size() > 0) {
                    Log.i("RILEY", "Device is not connected while we have data in it...");
                    mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap,
                            false);
                    invalidateGL50Timer();
                }

            }

        }
    }

    /**
     * Cancels the task and then the timer, purges it and clears both fields. A second call finds
     * the timer null and does nothing.
     */
    public void invalidateGL50Timer() {
        if (mGL50EvoTimer != null) {
            if (mGL50EvoTimerTask != null) {
                mGL50EvoTimerTask.cancel();
                mGL50EvoTimerTask = null;
            }
            mGL50EvoTimer.cancel();
            mGL50EvoTimer.purge();
            mGL50EvoTimer = null;
        }
    }

    /**
     * Turns a bond state into a name for logging; any value other than the three platform
     * constants becomes "UNKNOWN".
     */
    private String bondStateToString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return "UNKNOWN";
        }
    }
}
