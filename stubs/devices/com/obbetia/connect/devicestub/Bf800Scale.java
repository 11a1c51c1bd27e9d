package com.obbetia.connect.devicestub;

/**
 * Stand-in for a BF70 / SANITAS SBF70 scale (the E family of the vendor scale protocol on service
 * ffe0, characteristic ffe1): it advertises its state byte as service a5xx, answers the app's
 * connection handshake E6 01 with the acknowledgement E7 F0 01 00 and the module version query
 * with version 1.05, and builds the replies the scale sends (pairing result, live weight, finished
 * measurement).
 */
public final class Bf800Scale {

    private Bf800Scale() {
    }

    /** A scale called {@code name} whose advertisement carries {@code state} (bit 2 pairing, bit 0 measurement). */
    public static GattDevice create(String name, String address, int state) {
        return create(name, address, state, new java.util.ArrayList<>());
    }

    /** The same, keeping each command the app writes to the scale in {@code written}. */
    public static GattDevice create(String name, String address, int state, java.util.List<byte[]> written) {
        GattDevice scale = new GattDevice(name, address).service(0xFFE0, 0xFFE1).service(0xA500 | state).listedWhileConnected();
        return scale.onWrite(0xFFE1, (device, command) -> {
            written.add(command);
            if ((command[0] & 0xFF) == 0xE6 && command[1] == 0x01) {
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x01, 0x00));
            } else if (command[1] == 0x3D) {
                // module version 1.05
                device.send(0xFFE1, bytes(0xE7, 0x3D, 1, 5));
            }
        });
    }

    /** Pairing result: 0 accepted, 1 rejected, 2 timed out. */
    public static byte[] pairing(int status) {
        return bytes(0xE7, 0x02, status);
    }

    /** Live weight in kg, fixed once the scale has settled. */
    public static byte[] liveWeight(double kg, boolean fixed) {
        int w = (int) Math.round(kg * 100);
        return bytes(0xE7, 0x58, fixed ? 1 : 0, w >> 8, w);
    }

    /** Measurement finished for the scale user {@code uuid}: weight in kg, body fat in %, at {@code seconds} since 1970. */
    public static byte[] measurement(long uuid, long seconds, double kg, double fat) {
        byte[] data = new byte[35];
        data[0] = (byte) 0xE7;
        data[1] = 0x40;
        for (int i = 0; i < 8; i++) {
            data[3 + i] = (byte) (uuid >> (56 - 8 * i));
        }
        for (int i = 0; i < 4; i++) {
            data[11 + i] = (byte) (seconds >> (24 - 8 * i));
        }
        put16(data, 15, (int) Math.round(kg * 100));
        put16(data, 17, 500);
        put16(data, 21, (int) Math.round(fat * 10));
        return data;
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }
}
