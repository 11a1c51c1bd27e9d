package com.obbetia.connect.devicestub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a BF70 / SANITAS SBF70 scale (the E family of the vendor scale protocol on service
 * ffe0, characteristic ffe1): it advertises its state byte as service a5xx, answers the app's
 * connection handshake E6 01 with the acknowledgement E7 F0 01 00 and the module version query
 * with version 1.05, keeps the users the app creates on it (by UUID), the unit and detection
 * limits the app sets, each user's weighings (each with its time) until the app deletes them, each
 * user's reference weight, and the weighings it recognised no user for (UUID 0), each with an id.
 * It answers status, measurement and unknown-measurement queries, the assignment of an unknown
 * weighing to a user, its deletion and the setting of a user's weight from what it keeps, and
 * builds the replies the scale sends (pairing result, live weight, finished measurement).
 */
public final class Bf800Scale {

    private final String name;
    private final String address;
    private final List<byte[]> written;
    private final List<Long> users = new ArrayList<>();
    /** Each user's weighings, 24 bytes each as the scale sends them. */
    private final Map<Long, List<byte[]>> measurements = new HashMap<>();
    /** The weighings of no recognised user by id. */
    private final Map<Integer, byte[]> unknown = new LinkedHashMap<>();
    /** Each user's reference weight: UUID (8), weight (2), body fat (2), time (4) as the app sets it. */
    private final Map<Long, byte[]> referenceWeights = new HashMap<>();
    private int nextUnknownId = 1;
    private int unit = 1;
    /** Weight and body fat thresholds of the user detection, each x10. */
    private int[] limits = {20, 220};

    /** A scale called {@code name} at {@code address}, holding no users yet. */
    public Bf800Scale(String name, String address) {
        this(name, address, new ArrayList<>());
    }

    private Bf800Scale(String name, String address, List<byte[]> written) {
        this.name = name;
        this.address = address;
        this.written = written;
    }

    /** A new scale called {@code name} whose advertisement carries {@code state} (bit 2 pairing, bit 0 measurement). */
    public static GattDevice create(String name, String address, int state) {
        return new Bf800Scale(name, address).device(state);
    }

    /** The same, keeping each command the app writes to the scale in {@code written}. */
    public static GattDevice create(String name, String address, int state, List<byte[]> written) {
        return new Bf800Scale(name, address, written).device(state);
    }

    /** This scale as it wakes up advertising {@code state}, with the users and measurements it keeps. */
    public GattDevice device(int state) {
        GattDevice scale = new GattDevice(name, address).service(0xFFE0, 0xFFE1).service(0xA500 | state).listedWhileConnected();
        return scale.onWrite(0xFFE1, (device, command) -> {
            written.add(command);
            if ((command[0] & 0xFF) == 0xE6 && command[1] == 0x01) {
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x01, 0x00));
            } else if (command[1] == 0x3D) {
                // module version 1.05
                device.send(0xFFE1, bytes(0xE7, 0x3D, 1, 5));
            } else if (command[1] == 0x31) {
                // create user: status 2 when the scale holds that UUID already
                long uuid = uuid(command);
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x31, users.contains(uuid) ? 2 : 0));
                if (!users.contains(uuid)) {
                    users.add(uuid);
                }
            } else if (command[1] == 0x4F) {
                // status: battery %, limits, unit, user exists, reference weight kept, measurement kept, version 1.05
                long uuid = uuid(command);
                device.send(0xFFE1, bytes(0xE7, 0x4F, 100, limits[0], limits[1], unit, users.contains(uuid) ? 1 : 0,
                        referenceWeights.containsKey(uuid) ? 1 : 0, measurements.containsKey(uuid) ? 1 : 0, 0, 105));
            } else if (command[1] == 0x41) {
                // the user's weighings, one part each
                List<byte[]> kept = measurements.getOrDefault(uuid(command), new ArrayList<>());
                sendParts(device, 0x41, kept);
            } else if (command[1] == 0x43) {
                measurements.remove(uuid(command));
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x43, 0));
            } else if (command[1] == 0x46) {
                // the unknown weighings, one part each: id, time, weight, impedance
                List<byte[]> parts = new ArrayList<>();
                for (Map.Entry<Integer, byte[]> entry : unknown.entrySet()) {
                    byte[] part = new byte[9];
                    part[0] = (byte) (int) entry.getKey();
                    System.arraycopy(entry.getValue(), 0, part, 1, 8);
                    parts.add(part);
                }
                sendParts(device, 0x46, parts);
            } else if (command[1] == 0x4B) {
                // assign: UUID (8), time (4), weight (2), impedance (2), id; the weighing of that id and time becomes the user's
                byte[] kept = unknown.get(command[18] & 0xFF);
                long uuid = uuid(command);
                if (kept == null || !Arrays.equals(kept, 0, 4, command, 10, 14) || !users.contains(uuid)) {
                    device.send(0xFFE1, bytes(0xE7, 0xF0, 0x4B, 1));
                } else {
                    measurements.computeIfAbsent(uuid, u -> new ArrayList<>()).add(kept);
                    byte[] reply = new byte[26];
                    reply[0] = (byte) 0xE7;
                    reply[1] = 0x4B;
                    System.arraycopy(kept, 0, reply, 2, kept.length);
                    device.send(0xFFE1, reply);
                }
            } else if (command[1] == 0x49) {
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x49, unknown.remove(command[2] & 0xFF) != null ? 0 : 1));
            } else if (command[1] == 0x44) {
                long uuid = uuid(command);
                boolean known = users.contains(uuid);
                if (known) {
                    referenceWeights.put(uuid, Arrays.copyOfRange(command, 2, command.length));
                }
                device.send(0xFFE1, bytes(0xE7, 0xF0, 0x44, known ? 0 : 1));
            } else if (command[1] == 0x4D) {
                unit = command[2];
            } else if (command[1] == 0x4E) {
                limits = new int[]{command[2] & 0xFF, command[3] & 0xFF};
            }
        });
    }

    private static long uuid(byte[] command) {
        long uuid = 0;
        for (int i = 2; i < 10; i++) {
            uuid = (uuid << 8) | (command[i] & 0xFF);
        }
        return uuid;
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

    /**
     * Measurement finished: weight in kg, body fat in %, at {@code seconds} since 1970, for the
     * user the scale holds (UUID 0, an unknown user, while it holds none), who keeps it.
     */
    public byte[] measurement(long seconds, double kg, double fat) {
        return finished(users.isEmpty() ? 0 : users.get(0), seconds, kg, fat);
    }

    /** Measurement finished that the scale recognised no user for: it keeps it under the next id. */
    public byte[] unrecognised(long seconds, double kg, double fat) {
        return finished(0, seconds, kg, fat);
    }

    /** A weighing of the user {@code uuid} taken while the phone was away, kept until the app fetches it. */
    public void keep(long uuid, long seconds, double kg, double fat) {
        measurements.computeIfAbsent(uuid, u -> new ArrayList<>()).add(weighing(seconds, kg, fat));
    }

    /** The ids of the weighings kept for no recognised user. */
    public Set<Integer> unknownIds() {
        return unknown.keySet();
    }

    private byte[] finished(long uuid, long seconds, double kg, double fat) {
        byte[] m = weighing(seconds, kg, fat);
        if (uuid != 0) {
            measurements.computeIfAbsent(uuid, u -> new ArrayList<>()).add(m);
        } else {
            unknown.put(nextUnknownId++, m);
        }
        byte[] data = new byte[35];
        data[0] = (byte) 0xE7;
        data[1] = 0x40;
        for (int i = 0; i < 8; i++) {
            data[3 + i] = (byte) (uuid >> (56 - 8 * i));
        }
        System.arraycopy(m, 0, data, 11, m.length);
        return data;
    }

    /** A weighing as the scale keeps and sends it: time, weight in 10 g, impedance 500, body fat x10. */
    private static byte[] weighing(long seconds, double kg, double fat) {
        byte[] m = new byte[24];
        for (int i = 0; i < 4; i++) {
            m[i] = (byte) (seconds >> (24 - 8 * i));
        }
        put16(m, 4, (int) Math.round(kg * 100));
        put16(m, 6, 500);
        put16(m, 10, (int) Math.round(fat * 10));
        return m;
    }

    /** A list reply: one part per entry (index, total, entry), or index 0, total 0 for none. */
    private static void sendParts(GattDevice device, int code, List<byte[]> entries) {
        if (entries.isEmpty()) {
            device.send(0xFFE1, bytes(0xE7, code, 0, 0));
        }
        for (int i = 0; i < entries.size(); i++) {
            byte[] entry = entries.get(i);
            byte[] reply = new byte[4 + entry.length];
            reply[0] = (byte) 0xE7;
            reply[1] = (byte) code;
            reply[2] = (byte) i;
            reply[3] = (byte) entries.size();
            System.arraycopy(entry, 0, reply, 4, entry.length);
            device.send(0xFFE1, reply);
        }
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
