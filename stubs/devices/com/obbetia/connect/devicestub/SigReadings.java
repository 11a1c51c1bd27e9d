package com.obbetia.connect.devicestub;

import java.util.Calendar;

/**
 * Stand-in for the measurement bytes that Bluetooth SIG standard health devices send: the
 * Temperature Measurement (0x2A1C) of a thermometer and the Blood Pressure Measurement (0x2A35)
 * of a blood-pressure monitor, each with its time stamp, in the SIG field order (little-endian).
 */
public final class SigReadings {

    private SigReadings() {
    }

    /** 0x2A1C in degrees Celsius: flags (time stamp present), IEEE-11073 FLOAT, time stamp. */
    public static byte[] temperature(double celsius, Calendar at) {
        int mantissa = (int) Math.round(celsius * 100);
        byte[] time = timeStamp(at);
        byte[] out = new byte[5 + time.length];
        out[0] = 0x02;
        out[1] = (byte) mantissa;
        out[2] = (byte) (mantissa >> 8);
        out[3] = (byte) (mantissa >> 16);
        out[4] = (byte) -2;
        System.arraycopy(time, 0, out, 5, time.length);
        return out;
    }

    /**
     * 0x2A35 in mmHg: flags (time stamp, pulse rate, user id and status present), systolic,
     * diastolic and mean arterial pressure as SFLOAT, time stamp, pulse rate, user id, status 0.
     */
    public static byte[] bloodPressure(int systolic, int diastolic, int pulse, int userId, Calendar at) {
        byte[] time = timeStamp(at);
        byte[] out = new byte[7 + time.length + 5];
        out[0] = 0x02 | 0x04 | 0x08 | 0x10;
        sfloat(out, 1, systolic);
        sfloat(out, 3, diastolic);
        sfloat(out, 5, (systolic + 2 * diastolic) / 3);
        System.arraycopy(time, 0, out, 7, time.length);
        sfloat(out, 7 + time.length, pulse);
        out[9 + time.length] = (byte) userId;
        return out;
    }

    private static void sfloat(byte[] out, int offset, int value) {
        out[offset] = (byte) value;
        out[offset + 1] = (byte) ((value >> 8) & 0x0F);
    }

    private static byte[] timeStamp(Calendar at) {
        int year = at.get(Calendar.YEAR);
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (at.get(Calendar.MONTH) + 1), (byte) at.get(Calendar.DAY_OF_MONTH),
                (byte) at.get(Calendar.HOUR_OF_DAY), (byte) at.get(Calendar.MINUTE), (byte) at.get(Calendar.SECOND)};
    }
}
