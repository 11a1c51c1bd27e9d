/*
 * Decodes blood-pressure notification payloads into BloodPressureMeasurement objects and appends
 * each one to the bloodPressureMeasurements list of the BluetoothLeApi passed to the constructor.
 * All six parse methods share the same front layout: a flag byte at data[0], three two-byte values
 * at data[1..6] that flag bit 0x01 may rescale, and an optional seven-byte timestamp at
 * data[7..13] selected by flag bit 0x02. They differ only in where the pulse, user and status
 * bytes sit after that point. Nothing is returned, so callers see results only through the shared
 * list. Any exception drops that one measurement and is logged rather than thrown.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state; the only thing shared between calls is the list reached through
 * mBluetoothLeApi, which grows by at most one entry per successful parse.
 */
public class BloodPressureUtilities {

    /**
     * Tag for android.util.Log; every catch block also logs through the SLF4J logger below.
     */
    private static final String TAG = BloodPressureUtilities.class.getSimpleName();
    /**
     * SLF4J logger looked up by the name "api_log". It is per instance, although every instance
     * resolves to the same named logger.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Owner of the output list. If this is null, the final add throws NullPointerException inside
     * the try, so parsed values are silently lost apart from a debug log entry.
     */
    private BluetoothLeApi mBluetoothLeApi;

    public BloodPressureUtilities(BluetoothLeApi mBluetoothLeApi) {
        this.mBluetoothLeApi = mBluetoothLeApi;
    }

    //region Blood Pressure (all)
    public void parseData(BluetoothGatt gatt, byte[] data) {
        // Payload positions are fixed offsets into data. Without a timestamp the last byte read is
        // data[11], so at least 12 bytes are needed; with one it is data[18], so 19 bytes. A
        // shorter array, a null array or a date that fails to parse all land in the catch, and
        // nothing is added.
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            // A new formatter is created on each call and used by this call only. Its pattern
            // matches the text assembled from the timestamp bytes below.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            // Four-byte scratch buffer. Bytes 0 and 1 are never written, so each two-byte field is
            // carried in bytes[2] and bytes[3] alone. The buffer is reused for every field, so
            // whatever a previous read left in those two slots stays there until overwritten.
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            // The byte is sign-extended to int, but only bits 0x01 and 0x02 are tested, so a
            // negative flag byte behaves the same as its low bits.
            int measurementFlag = data[0];
            // Bit 0x01 set multiplies systolic and diastolic by 7.50061683 and truncates with the
            // int cast, e.g. a decoded 16 gives 120.0098... and is stored as 120. The mad value is
            // never scaled in either branch.
            if ((measurementFlag & 0x01) != 0x00) {
                // Each pair goes into the buffer in reverse order: the later byte data[2] goes to
                // bytes[2] and the earlier data[1] to bytes[3]. Pairs 3/4 and 5/6 follow the same
                // pattern.
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                // Same offsets and byte order as the branch above, but the decoded values are
                // stored without scaling.
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            // 7 is the first offset after the flag byte and three two-byte values (1 + 3 * 2).
            index = 7;

            // Bit 0x02 means a timestamp occupies data[7..13]: a two-byte year at 7..8 in the same
            // reversed order, then month, day, hour, minute and second as one byte each.
            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                // The parts are joined without zero padding, so a month of 5 appears as "-5-".
                // SimpleDateFormat still parses it because its numeric fields are separated by
                // punctuation. A ParseException goes to the catch and discards the whole
                // measurement. The default lenient parsing rolls out-of-range fields over instead
                // of rejecting them.
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                // 7 + 7 = 14, the first offset after the timestamp.
                index = index + 7;
            }

            // Clears the byte left over from the last pair read (data[8] after a timestamp,
            // data[6] without one), so the pulse is built from the single byte placed in bytes[3].
            bytes[2] = 0x00;
            // Post-increment reads at index, then moves past it. Pulse is read at data[7] without
            // a timestamp and data[14] with one; the user byte then follows at data[9] or
            // data[16].
            bytes[3] = data[index++];
            bloodPressureMeasurement.setPulse(BleUtilities.convertBytesToInt(bytes));

            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[++index]));

            // index is left unchanged, so status sits two bytes past the user byte: data[11]
            // without a timestamp and data[18] with one. Nothing reads data[10] or data[17].
            byte measurementStatus = data[index + 2];
            // The raw status byte is stored, and two of its bits are also decoded below: 0x4 for
            // heart rhythm and 0x40 for resting. Sign extension of the byte does not affect these
            // masks.
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // The same message and stack trace go to both loggers at debug level, and the
            // exception is not rethrown, so the caller cannot tell that the parse failed.
            Log.d(TAG, "Error parsing blood pressure data", e);
            log.debug("Error parsing blood pressure data", e);
        }
    }
    //endregion

    //region Blood Pressure (SBM67)
    public void parseDataForSBM67(BluetoothGatt gatt, byte[] data) {
        // Same front layout and scaling as parseData up to the timestamp. Here the pulse is read
        // as one byte and status sits one byte after the user byte. Without a timestamp: pulse
        // data[7], user data[9], status data[10]. With one: data[14], data[16], data[17]. At least
        // 11 or 18 bytes are needed.
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            // A per-call formatter, used as in parseData.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            // Used only for the three value pairs and the year, each of which overwrites both
            // bytes[2] and bytes[3].
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            int measurementFlag = data[0];
            if ((measurementFlag & 0x01) != 0x00) {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            index = 7;

            // Same timestamp offsets and string assembly as parseData, so a malformed date also
            // drops the measurement.
            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                // Absolute 14 here gives the same result as parseData's 7 + 7.
                index = 14;
            }

            // The pulse comes from a single byte via convertByteToInt, so leftovers in the scratch
            // buffer play no part, unlike parseData's buffered pulse read.
            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(data[index]));

            // Skips the byte right after the pulse; the user byte is two past the pulse offset (7
            // to 9, or 14 to 16).
            index = index + 2;
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[index]));

            // The pre-increment moves index to the byte just after the user byte, data[10] or
            // data[17], one position earlier than parseData and parseDataForBM76.
            byte measurementStatus = data[++index];
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // Logged with this model's name in the message; the measurement is dropped and the
            // method returns normally.
            Log.d(TAG, "Error parsing blood pressure data for SBM67", e);
            log.debug("Error parsing blood pressure data for SBM67", e);
        }
    }
    //endregion

    //region Blood Pressure (BM76)
    public void parseDataForBM76(BluetoothGatt gatt, byte[] data) {
        // Reads pulse and user like parseDataForSBM67 (data[7] and data[9], or data[14] and
        // data[16]), but takes status two past the user byte, as parseData does: data[11] or
        // data[18]. It therefore needs at least 12 or 19 bytes.
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            // Per-call formatter for the timestamp text.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            int measurementFlag = data[0];
            if ((measurementFlag & 0x01) != 0x00) {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            // First offset after the flag and the three value pairs.
            index = 7;

            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                index = 14;
            }

            // Single-byte pulse read, as in parseDataForSBM67.
            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(data[index]));

            // Moves from the pulse offset to the user offset, 7 to 9 or 14 to 16.
            index = index + 2;
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[index]));

            // index + 2 reads without advancing, giving data[11] or data[18]. Switching this to a
            // pre-increment would shift status one byte earlier and change the decoded flags.
            byte measurementStatus = data[index + 2];
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // The failure is logged and the measurement is not added.
            Log.d(TAG, "Error parsing blood pressure data for BM76", e);
            log.debug("Error parsing blood pressure data for BM76", e);
        }
    }
    //endregion

    //region Blood Pressure (SBM37)
    public void parseDataForSBM37(BluetoothGatt gatt, byte[] data) {
        // Offsets match parseDataForSBM67 throughout: pulse data[7] or data[14], user data[9] or
        // data[16], status data[10] or data[17].
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            int measurementFlag = data[0];
            if ((measurementFlag & 0x01) != 0x00) {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            index = 7;

            // Same seven-byte timestamp at data[7..13] as the other methods.
            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                index = 14;
            }

            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(data[index]));

            index = index + 2;
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[index]));

            // Status is the byte right after the user byte.
            byte measurementStatus = data[++index];
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // The failure is logged and the measurement is not added.
            Log.d(TAG, "Error parsing blood pressure data for SBM37", e);
            log.debug("Error parsing blood pressure data for SBM37", e);
        }
    }
    //endregion

    //region Blood Pressure (SBC53)
    public void parseDataForSBC53(BluetoothGatt gatt, byte[] data) {
        // Same offsets as parseDataForSBM67 and parseDataForSBM37: status is read one byte after
        // the user byte, at data[10] or data[17].
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            int measurementFlag = data[0];
            if ((measurementFlag & 0x01) != 0x00) {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            index = 7;

            // Flag bit 0x02 moves the pulse, user and status reads seven bytes later.
            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                index = 14;
            }

            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(data[index]));

            index = index + 2;
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[index]));

            // Pre-increment: status at data[10] or data[17].
            byte measurementStatus = data[++index];
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // The failure is logged and the measurement is not added.
            Log.d(TAG, "Error parsing blood pressure data for SBC53", e);
            log.debug("Error parsing blood pressure data for SBC53", e);
        }
    }
    //endregion

    //region Blood Pressure (BM81)
    public void parseDataForBM81(BluetoothGatt gatt, byte[] data) {
        // Same layout as parseDataForSBM67: pulse data[7] or data[14], user data[9] or data[16],
        // status data[10] or data[17], so at least 11 or 18 bytes are needed.
        try {
            BloodPressureMeasurement bloodPressureMeasurement = new BloodPressureMeasurement();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int index = 0;
            byte[] bytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            int measurementFlag = data[0];
            // Bit 0x01 scales systolic and diastolic by 7.50061683 with truncation; mad stays
            // unscaled.
            if ((measurementFlag & 0x01) != 0x00) {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(bytes) * 7.50061683));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            } else {
                bytes[2] = data[2];
                bytes[3] = data[1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[4];
                bytes[3] = data[3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(bytes));
                bytes[2] = data[6];
                bytes[3] = data[5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(bytes));
            }
            index = 7;

            if ((measurementFlag & 0x02) != 0x00) {
                bytes[2] = data[8];
                bytes[3] = data[7];
                bloodPressureMeasurement.setMeasurementDate(format.parse(BleUtilities.convertBytesToInt(bytes) + "-" + BleUtilities.convertByteToInt(data[9]) + "-" + BleUtilities.convertByteToInt(data[10]) + " " + BleUtilities.convertByteToInt(data[11]) + ":" + BleUtilities.convertByteToInt(data[12]) + ":" + BleUtilities.convertByteToInt(data[13])));
                index = 14;
            }

            // The pulse is one unsigned read of a single byte at the current offset.
            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(data[index]));

            index = index + 2;
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(data[index]));

            // Status is the byte right after the user byte.
            byte measurementStatus = data[++index];
            bloodPressureMeasurement.setMeasurementStatus(measurementStatus);

            //region Heart Rhythm Disorder
            if ((measurementStatus & 0x4) != 0x0)
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            else
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            //endregion

            //region Resting Indicator
            if ((measurementStatus & 0x40) != 0x0)
                bloodPressureMeasurement.setRestingIndicator(true);
            else
                bloodPressureMeasurement.setRestingIndicator(false);
            //endregion

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // Any exception, including an out-of-range index on a short payload, ends here; the
            // measurement is dropped and only logged.
            Log.d(TAG, "Error parsing blood pressure data for BM81", e);
            log.debug("Error parsing blood pressure data for BM81", e);
        }
    }
    //endregion
}
