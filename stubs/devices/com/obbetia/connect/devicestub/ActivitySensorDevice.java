package com.obbetia.connect.devicestub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the AS80/AS81 activity sensor on a {@link GattDevice}: its vendor service fed0 holds
 * fed1 (history requests and replies, user settings) and fed2 (today's data with the history counts,
 * alarm). It answers each step-day request on fed1 with that day's record and each sleep request
 * with its 10-minute sleep slots, in the layouts the app's parsers read (ActivitySensorUtilities,
 * BleApi.didGetStepData), and keeps what the app writes to it.
 */
public class ActivitySensorDevice {

    public static final UUID SERVICE = UUID.fromString("0000fed0-494c-4f47-4943-544543480000");
    public static final UUID HISTORY = UUID.fromString("0000fed1-494c-4f47-4943-544543480000");
    public static final UUID SETTINGS = UUID.fromString("0000fed2-494c-4f47-4943-544543480000");

    public final GattDevice gatt;
    /** The user settings (16 bytes on fed1) and alarms (4 bytes on fed2) the app wrote, in order. */
    public final List<byte[]> userSettings = new ArrayList<>();
    public final List<byte[]> alarms = new ArrayList<>();
    private final List<int[]> days = new ArrayList<>();
    private int[] sleep = new int[0];

    /**
     * A sensor whose today shows {@code stepsToday} steps in {@code minutesToday} minutes; it holds
     * {@code history} step days and {@code sleepSlots} sleep slots (oldest first, one per 10 minutes,
     * below 16 deep sleep, below 32 light sleep, else awake).
     */
    public ActivitySensorDevice(String name, String address, int stepsToday, int minutesToday, int[][] history, int[] sleepSlots) {
        for (int[] day : history) {
            days.add(day);
        }
        sleep = sleepSlots;
        byte[] today = {(byte) stepsToday, (byte) (stepsToday >> 8), (byte) (stepsToday >> 16),
                (byte) minutesToday, (byte) (minutesToday >> 8), (byte) history.length,
                (byte) sleepSlots.length, (byte) (sleepSlots.length >> 8), 0, 0};
        gatt = new GattDevice(name, address).service(SERVICE, HISTORY, SETTINGS).value(SETTINGS, today)
                .confirmWritesAfter(20).onWrite(HISTORY, this::onHistoryWrite)
                .onWrite(SETTINGS, (device, written) -> alarms.add(written));
    }

    private void onHistoryWrite(GattDevice device, byte[] written) {
        if (written.length == 1) {
            device.send(HISTORY, stepDay(written[0] & 0xFF));
        } else if (written.length == 2 && (written[0] & 0x80) != 0) {
            device.send(HISTORY, sleepFrom((written[0] & 0x7F) + ((written[1] & 0xFF) << 7)));
        } else {
            userSettings.add(written);
        }
    }

    /** Record of day {@code day} back ({steps, minutes, goal, stride cm}); zeros past the history. */
    private byte[] stepDay(int day) {
        int[] d = day < days.size() ? days.get(day) : new int[4];
        byte[] out = new byte[17];
        out[0] = (byte) day;
        out[1] = (byte) d[0];
        out[2] = (byte) (d[0] >> 8);
        out[3] = (byte) (d[0] >> 16);
        out[4] = (byte) d[1];
        out[5] = (byte) (d[1] >> 8);
        out[6] = (byte) d[2];
        out[7] = (byte) (d[2] >> 8);
        out[8] = (byte) ((d[2] >> 16) & 0x7F);
        out[9] = (byte) d[3];
        out[10] = (byte) (d[3] >> 8);
        out[13] = (byte) 0x80;
        return out;
    }

    /** Up to 18 sleep slots from slot {@code first} back from now; the newest is last. */
    private byte[] sleepFrom(int first) {
        int count = Math.max(0, Math.min(18, sleep.length - first));
        byte[] out = new byte[2 + count];
        out[0] = (byte) (0x80 | (first & 0x7F));
        out[1] = (byte) (first >> 7);
        for (int i = 0; i < count; i++) {
            out[2 + i] = (byte) sleep[sleep.length - first - count + i];
        }
        return out;
    }
}
