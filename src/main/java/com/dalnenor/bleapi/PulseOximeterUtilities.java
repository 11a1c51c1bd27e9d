package com.dalnenor.bleapi;

import android.util.Log;

import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the PO60 record bytes collected by BluetoothLeApi (one 20-byte slot per notification on
 * ff02) into sessions. Like the commands written to the PO60 (0x83, 0x99 with a 7-bit checksum),
 * the replies use 7-bit data bytes:
 * <pre>
 * 0      0xE9, reply to the 0x99 data request (slots starting otherwise are skipped)
 * 1      high bits: bit n adds 0x80 to byte 10 + n (n = 0..5)
 * 2..7   start: year - 2000, month, day, hour, minute, second
 * 8, 9   duration in seconds: byte 8 * 128 + byte 9
 * 10..12 SpO2 maximum, minimum, average in %
 * 13..15 pulse maximum, minimum, average per minute
 * 19     checksum: sum of bytes 0..18, low 7 bits
 * </pre>
 * A slot whose checksum does not match, or whose date is zero, is skipped.
 */
public class PulseOximeterUtilities {

    private static final String TAG = PulseOximeterUtilities.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");
    private static final int SLOT_SIZE = 20;
    private static final byte RECORD_REPLY = (byte) 0xE9;

    public ArrayList<POMeasurements> getModelData(byte[] recordBytes) {
        ArrayList<POMeasurements> measurements = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for (int offset = 0; offset + SLOT_SIZE <= recordBytes.length; offset += SLOT_SIZE) {
            if (recordBytes[offset] != RECORD_REPLY) {
                continue;
            }
            int sum = 0;
            for (int i = 0; i < SLOT_SIZE - 1; i++) {
                sum += recordBytes[offset + i] & 0xFF;
            }
            if ((sum & 0x7F) != (recordBytes[offset + SLOT_SIZE - 1] & 0x7F)) {
                Log.d(TAG, "getModelData-->checksum mismatch in slot " + offset / SLOT_SIZE);
                log.debug(TAG + " getModelData-->checksum mismatch in slot " + offset / SLOT_SIZE);
                continue;
            }
            int month = recordBytes[offset + 3] & 0x7F;
            int day = recordBytes[offset + 4] & 0x7F;
            if (month == 0 || day == 0) {
                continue;
            }
            int highBits = recordBytes[offset + 1] & 0x7F;
            int[] values = new int[6];
            for (int n = 0; n < 6; n++) {
                values[n] = (recordBytes[offset + 10 + n] & 0x7F) | (((highBits >> n) & 0x01) << 7);
            }
            Calendar start = Calendar.getInstance();
            start.set(2000 + (recordBytes[offset + 2] & 0x7F), month - 1, day, recordBytes[offset + 5] & 0x7F,
                    recordBytes[offset + 6] & 0x7F, recordBytes[offset + 7] & 0x7F);
            start.set(Calendar.MILLISECOND, 0);
            int durationSeconds = (recordBytes[offset + 8] & 0x7F) * 128 + (recordBytes[offset + 9] & 0x7F);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.SECOND, durationSeconds);

            POMeasurements measurement = new POMeasurements();
            measurement.setStartDate(dateFormat.format(start.getTime()));
            measurement.setStartTime(timeFormat.format(start.getTime()));
            measurement.setEndDate(dateFormat.format(end.getTime()));
            measurement.setEndTime(timeFormat.format(end.getTime()));
            measurement.setDuration(durationSeconds / 60);
            measurement.setSPO2MaxVal(values[0]);
            measurement.setSPO2MinVal(values[1]);
            measurement.setSPO2AvgVal(values[2]);
            measurement.setPulseMaxVal(values[3]);
            measurement.setPulseMinVal(values[4]);
            measurement.setPulseAvgVal(values[5]);
            measurement.setIncludeInGraph(true);
            measurements.add(measurement);
        }
        Log.d(TAG, "getModelData-->sessions : " + measurements.size());
        log.debug(TAG + " getModelData-->sessions : " + measurements.size());
        return measurements;
    }
}
