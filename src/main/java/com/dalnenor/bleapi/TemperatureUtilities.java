package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Temperature Measurement (0x2A1C) values from a thermometer. Each parsed reading is
 * appended to the temperatureMeasurements list of the BluetoothLeApi given to the constructor.
 */
public class TemperatureUtilities {

    private static final String TAG = TemperatureUtilities.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Celsius from which a reading counts as fever (the highest band of the temperature overview).
     */
    private static final double FEVER_CELSIUS = 38.0;
    private BluetoothLeApi mBluetoothLeApi;

    public TemperatureUtilities(BluetoothLeApi mBluetoothLeApi) {
        this.mBluetoothLeApi = mBluetoothLeApi;
    }

    /**
     * Layout: flags (bit 0 Fahrenheit, bit 1 time stamp present, bit 2 temperature type present),
     * the temperature as IEEE-11073 32-bit FLOAT, then the optional time stamp (year uint16
     * little-endian, month, day, hours, minutes, seconds) and the optional type byte. Without a
     * time stamp the time of reception is used. A short or malformed value is logged and dropped.
     */
    public void parseFT95Data(BluetoothGatt gatt, byte[] data) {
        try {
            int flags = data[0];
            double value = parseFloat(data, 1);
            if (Double.isNaN(value)) {
                Log.d(TAG, "parseFT95Data-->temperature value is not a number");
                log.debug(TAG + " parseFT95Data-->temperature value is not a number");
                return;
            }
            int index = 5;
            Calendar calendar = Calendar.getInstance();
            if ((flags & 0x02) != 0) {
                int year = (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8);
                calendar.set(year, (data[index + 2] & 0xFF) - 1, data[index + 3] & 0xFF,
                        data[index + 4] & 0xFF, data[index + 5] & 0xFF, data[index + 6] & 0xFF);
                index += 7;
            }
            int measurementType = 0;
            if ((flags & 0x04) != 0) {
                measurementType = data[index] & 0xFF;
            }
            double celsius;
            double fahrenheit;
            if ((flags & 0x01) != 0) {
                fahrenheit = value;
                celsius = (value - 32) * 5 / 9;
            } else {
                celsius = value;
                fahrenheit = value * 9 / 5 + 32;
            }
            TemperatureMeasurement temperatureMeasurement = new TemperatureMeasurement();
            temperatureMeasurement.setCelsius(Math.round(celsius * 100) / 100.0);
            temperatureMeasurement.setFahrenheit(Math.round(fahrenheit * 100) / 100.0);
            temperatureMeasurement.setMeasurementType(measurementType);
            temperatureMeasurement.setHasFever(celsius >= FEVER_CELSIUS);
            temperatureMeasurement.setMeasurementDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime()));
            temperatureMeasurement.setMeasurementTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime()));
            temperatureMeasurement.setComment("");
            mBluetoothLeApi.temperatureMeasurements.add(temperatureMeasurement);
            Log.d(TAG, "parseFT95Data-->celsius : " + temperatureMeasurement.getCelsius() + ", time : " + temperatureMeasurement.getMeasurementTime());
            log.debug(TAG + " parseFT95Data-->celsius : " + temperatureMeasurement.getCelsius() + ", time : " + temperatureMeasurement.getMeasurementTime());
        } catch (Exception e) {
            Log.d(TAG, "Error parsing temperature data", e);
            log.debug("Error parsing temperature data", e);
        }
    }

    /**
     * IEEE-11073 32-bit FLOAT, little-endian: a signed 24-bit mantissa and a signed 8-bit base-10
     * exponent. The reserved mantissas (NaN, NRes, +/-INFINITY) give NaN.
     */
    static double parseFloat(byte[] data, int offset) {
        int mantissa = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16);
        int exponent = data[offset + 3];
        if (mantissa == 0x7FFFFF || mantissa == 0x800000 || mantissa == 0x7FFFFE || mantissa == 0x800002 || mantissa == 0x800001) {
            return Double.NaN;
        }
        if ((mantissa & 0x800000) != 0) {
            mantissa -= 0x1000000;
        }
        return mantissa * Math.pow(10, exponent);
    }
}
