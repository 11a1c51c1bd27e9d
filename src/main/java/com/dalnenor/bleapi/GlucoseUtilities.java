package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Glucose Measurement (0x2A18) and Glucose Measurement Context (0x2A34) values. Records go
 * into the glucoseMeasurementsList and glucoseMeasurementContextMap of the BluetoothLeApi given
 * to the constructor, keyed by sequence number, so a repeated record replaces the earlier one.
 */
public class GlucoseUtilities {

    private static final String TAG = GlucoseUtilities.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");
    private BluetoothLeApi mBluetoothLeApi;

    public GlucoseUtilities(BluetoothLeApi mBluetoothLeApi) {
        this.mBluetoothLeApi = mBluetoothLeApi;
    }

    /**
     * Layout: flags (bit 0 time offset, bit 1 concentration with type and location, bit 2 unit
     * mol/L instead of kg/L, bit 3 sensor status), sequence number uint16, base time (year uint16,
     * month, day, hours, minutes, seconds), optional time offset sint16 in minutes, optional
     * concentration SFLOAT with a type (low nibble) and location (high nibble) byte, optional
     * sensor status uint16. All multi-byte fields are little-endian.
     */
    public void parseGlucoseMeasurementData(BluetoothGatt gatt, byte[] data, String serialNumber) {
        try {
            int flags = data[0] & 0xFF;
            int sequenceNumber = uint16(data, 1);
            Calendar calendar = Calendar.getInstance();
            calendar.set(uint16(data, 3), (data[5] & 0xFF) - 1, data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF, data[9] & 0xFF);
            calendar.set(Calendar.MILLISECOND, 0);
            int index = 10;
            if ((flags & 0x01) != 0) {
                calendar.add(Calendar.MINUTE, (short) uint16(data, index));
                index += 2;
            }
            GlucoseMeasurements glucoseMeasurements = new GlucoseMeasurements();
            glucoseMeasurements.setSequenceNumber(sequenceNumber);
            glucoseMeasurements.setMeasurementDate(calendar.getTime());
            glucoseMeasurements.setSerialNumber(serialNumber);
            if ((flags & 0x02) != 0) {
                double concentration = parseSfloat(data, index);
                if ((flags & 0x04) != 0) {
                    // mol/L to mmol/L
                    glucoseMeasurements.setSugarLevelMMOLL(concentration * 1000);
                    glucoseMeasurements.setSugarLevelMgDL(Math.round(concentration * 1000 * 18.0));
                } else {
                    // kg/L to mg/dL
                    glucoseMeasurements.setSugarLevelMgDL(Math.round(concentration * 100000));
                    glucoseMeasurements.setSugarLevelMMOLL(BleUtilities.convertMgdlToMmol(concentration * 100000));
                }
                glucoseMeasurements.setType(data[index + 2] & 0x0F);
                glucoseMeasurements.setSampleLocation((data[index + 2] & 0xF0) >> 4);
                index += 3;
            }
            if ((flags & 0x08) != 0) {
                glucoseMeasurements.setSensorStatus(uint16(data, index));
            }
            mBluetoothLeApi.glucoseMeasurementsList.put(sequenceNumber, glucoseMeasurements);
            Log.d(TAG, "parseGlucoseMeasurementData-->sequence : " + sequenceNumber + ", mg/dL : " + glucoseMeasurements.getSugarLevelMgDL());
            log.debug(TAG + " parseGlucoseMeasurementData-->sequence : " + sequenceNumber + ", mg/dL : " + glucoseMeasurements.getSugarLevelMgDL());
        } catch (Exception e) {
            Log.d(TAG, "Error parsing glucose measurement", e);
            log.debug("Error parsing glucose measurement", e);
        }
    }

    /**
     * Layout: flags (bit 0 carbohydrate, bit 1 meal, bit 7 extended flags), sequence number
     * uint16, optional extended flags byte, optional carbohydrate id with SFLOAT amount, optional
     * meal byte (1 preprandial, 2 postprandial, 3 fasting, 4 casual, 5 bedtime). The meal is
     * stored for the record's sequence number; a context without meal stores 0.
     */
    public void parseGlucoseMeasurementContextData(BluetoothGatt gatt, byte[] data) {
        try {
            int flags = data[0] & 0xFF;
            int sequenceNumber = uint16(data, 1);
            int index = 3;
            if ((flags & 0x80) != 0) {
                index += 1;
            }
            if ((flags & 0x01) != 0) {
                index += 3;
            }
            int meal = 0;
            if ((flags & 0x02) != 0) {
                meal = data[index] & 0xFF;
            }
            mBluetoothLeApi.glucoseMeasurementContextMap.put(sequenceNumber, meal);
            Log.d(TAG, "parseGlucoseMeasurementContextData-->sequence : " + sequenceNumber + ", meal : " + meal);
            log.debug(TAG + " parseGlucoseMeasurementContextData-->sequence : " + sequenceNumber + ", meal : " + meal);
        } catch (Exception e) {
            Log.d(TAG, "Error parsing glucose measurement context", e);
            log.debug("Error parsing glucose measurement context", e);
        }
    }

    private static int uint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * IEEE-11073 16-bit SFLOAT, little-endian: a signed 12-bit mantissa and a signed 4-bit base-10
     * exponent.
     */
    static double parseSfloat(byte[] data, int offset) {
        int raw = uint16(data, offset);
        int mantissa = raw & 0x0FFF;
        int exponent = raw >> 12;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        if (exponent >= 0x08) {
            exponent -= 0x10;
        }
        return mantissa * Math.pow(10, exponent);
    }
}
