package com.obbetia.connect.devicestub;

import java.util.Calendar;

/**
 * Stand-in for the replies of a PO60 pulse oximeter on its ff02 characteristic (7-bit data bytes,
 * layout in the header of com.dalnenor.bleapi.PulseOximeterUtilities): the acknowledgement of the
 * time sync (command 0x83) and one stored session as a 20-byte 0xE9 record (reply to 0x99).
 */
public final class Po60Replies {

    public static final byte[] TIME_SYNC_ACK = {(byte) 0xF3, 0x00};

    private Po60Replies() {
    }

    /** One session: start, length in seconds, SpO2 max/min/average and pulse max/min/average. */
    public static byte[] record(Calendar start, int seconds, int[] spo2, int[] pulse) {
        byte[] out = new byte[20];
        out[0] = (byte) 0xE9;
        int[] values = {spo2[0], spo2[1], spo2[2], pulse[0], pulse[1], pulse[2]};
        for (int n = 0; n < 6; n++) {
            out[1] |= (byte) (((values[n] >> 7) & 1) << n);
            out[10 + n] = (byte) (values[n] & 0x7F);
        }
        out[2] = (byte) (start.get(Calendar.YEAR) - 2000);
        out[3] = (byte) (start.get(Calendar.MONTH) + 1);
        out[4] = (byte) start.get(Calendar.DAY_OF_MONTH);
        out[5] = (byte) start.get(Calendar.HOUR_OF_DAY);
        out[6] = (byte) start.get(Calendar.MINUTE);
        out[7] = (byte) start.get(Calendar.SECOND);
        out[8] = (byte) (seconds / 128);
        out[9] = (byte) (seconds % 128);
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += out[i] & 0xFF;
        }
        out[19] = (byte) (sum & 0x7F);
        return out;
    }
}
