package com.obbetia.connect.devicestub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a BF720 / SBF73 body-composition scale: the SIG weight scale, body composition,
 * user data and current time services plus the vendor characteristics 0x0000-0x000B (scale
 * setting, user list, initials, activity level, take measurement, reference weight). It keeps the
 * users the app registers with the data the app writes for them, answers the app's user-list
 * read, user registration, consent and delete writes from them as the scale does, and builds the
 * weight and body composition notifications of a reading.
 */
public final class SmartScale {

    /** User-list record of each user by index: 0, index, initials, birth year (2 bytes), month, day, height, gender, activity level. */
    private final Map<Integer, byte[]> users = new TreeMap<>();
    private final Map<Integer, Integer> consentCodes = new HashMap<>();
    /** The user whose consent code the app gave last; the user data writes are that user's. */
    private int consented;

    private SmartScale() {
    }

    /** A bonded scale called {@code name} with no users yet; registered users get the lowest free index from 1. */
    public static GattDevice create(String name, String address) {
        return new SmartScale().device(name, address);
    }

    /**
     * The same scale already holding user 1 ({@code initials}, born 1 Jan 1980, 175 cm, male,
     * activity level 3) whose consent code is {@code pin}.
     */
    public static GattDevice withUser(String name, String address, String initials, int pin) {
        SmartScale scale = new SmartScale();
        byte[] i = initials.getBytes(StandardCharsets.US_ASCII);
        scale.users.put(1, new byte[]{0, 1, i[0], i[1], i[2], (byte) 1980, (byte) (1980 >> 8), 1, 1, (byte) 175, 0, 3});
        scale.consentCodes.put(1, pin);
        return scale.device(name, address);
    }

    private GattDevice device(String name, String address) {
        return new GattDevice(name, address).bonded().descriptorRepliesLater()
                .service(0x181D, 0x2A9E, 0x2A9D)
                .service(0x181B, 0x2A9B, 0x2A9C)
                .service(0x181C, 0x2A85, 0x2A8C, 0x2A8E, 0x2A99, 0x2A9A, 0x2A9F)
                .service(0x1805, 0x2A2B)
                .service(0xFFF0, 0x0000, 0x0001, 0x0002, 0x0004, 0x0006, 0x000B)
                .onWrite(0x0001, (scale, written) -> {
                    if (written[0] == 0) {
                        // user list: one packet per user (counter 0), then the end packet (counter 1)
                        for (byte[] user : users.values()) {
                            scale.send(0x0001, user);
                        }
                        scale.send(0x0001, new byte[]{1});
                    } else {
                        // 0x10 + index: the scale shows that user's consent code (0x11), or has no such user (0x12)
                        scale.send(0x0001, new byte[]{(byte) (users.containsKey(written[0] - 0x10) ? 0x11 : 0x12)});
                    }
                })
                .onWrite(0x2A9F, (scale, written) -> scale.send(0x2A9F, controlPoint(written)))
                .onWrite(0x0002, (scale, written) -> store(written, 2))
                .onWrite(0x2A85, (scale, written) -> store(written, 5))
                .onWrite(0x2A8E, (scale, written) -> store(written, 9))
                .onWrite(0x2A8C, (scale, written) -> store(written, 10))
                .onWrite(0x0004, (scale, written) -> store(written, 11));
    }

    /**
     * User control point: register (1, consent code) answers the new index, consent (2, index,
     * code) success (1) or "not authorized" (5), delete (3) removes the consented user.
     */
    private byte[] controlPoint(byte[] written) {
        if (written[0] == 1) {
            int index = 1;
            while (users.containsKey(index)) {
                index++;
            }
            byte[] user = new byte[12];
            Arrays.fill(user, (byte) 0xFF);
            user[0] = 0;
            user[1] = (byte) index;
            users.put(index, user);
            consentCodes.put(index, (written[1] & 0xFF) | (written[2] & 0xFF) << 8);
            return new byte[]{0x20, 1, 1, (byte) index};
        } else if (written[0] == 2) {
            Integer code = consentCodes.get(written[1] & 0xFF);
            boolean right = code != null && code == ((written[2] & 0xFF) | (written[3] & 0xFF) << 8);
            consented = right ? written[1] & 0xFF : 0;
            return new byte[]{0x20, 2, (byte) (right ? 1 : 5)};
        }
        consentCodes.remove(consented);
        return new byte[]{0x20, 3, (byte) (users.remove(consented) != null ? 1 : 5)};
    }

    /** Puts what the app wrote into the consented user's record at {@code at}. */
    private void store(byte[] written, int at) {
        byte[] user = users.get(consented);
        if (user != null) {
            System.arraycopy(written, 0, user, at, written.length);
        }
    }

    /**
     * Lets {@code scale} report what the app reads from it: its setting (0x0000: unit 0 kg, 1 lb,
     * 2 st; detection limit and reference in tenths; the app's writes replace it), reference weight
     * 45 kg (0x000B), database change increment 1 (0x2A99), battery level (0x2A19) and hardware,
     * firmware and software revision (0x2A27, 0x2A26, 0x2A28).
     */
    public static GattDevice reporting(GattDevice scale, int unit, int limit, int battery, String firmware, String software) {
        return scale.service(0x180F, 0x2A19).service(0x180A, 0x2A27, 0x2A26, 0x2A28)
                .value(GattDevice.uuid16(0x0000), new byte[]{(byte) 0xFF, (byte) unit, (byte) 0xFF, (byte) 0xFF, (byte) (limit * 10), 0, (byte) 0xC2, 0x01})
                .value(GattDevice.uuid16(0x000B), new byte[]{0x28, 0x23})
                .value(GattDevice.uuid16(0x2A99), new byte[]{1, 0, 0, 0})
                .value(GattDevice.uuid16(0x2A19), new byte[]{(byte) battery})
                .value(GattDevice.uuid16(0x2A27), "1.0".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .value(GattDevice.uuid16(0x2A26), firmware.getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .value(GattDevice.uuid16(0x2A28), software.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** Weight measurement (0x2A9D): flags, weight in 5 g, time stamp, user id, BMI x10. */
    public static byte[] weight(double kg, int userIndex, double bmi, Calendar at) {
        int raw = (int) Math.round(kg / 0.005);
        int b = (int) Math.round(bmi * 10);
        int year = at.get(Calendar.YEAR);
        return new byte[]{0x0E, (byte) raw, (byte) (raw >> 8), (byte) year, (byte) (year >> 8),
                (byte) (at.get(Calendar.MONTH) + 1), (byte) at.get(Calendar.DAY_OF_MONTH), (byte) at.get(Calendar.HOUR_OF_DAY),
                (byte) at.get(Calendar.MINUTE), (byte) at.get(Calendar.SECOND), (byte) userIndex, (byte) b, (byte) (b >> 8), 0, 0};
    }

    /** Body composition measurement (0x2A9C): flags, fat % x10, BMR, muscle % x10, muscle mass, water mass (5 g), impedance x10. */
    public static byte[] bodyComposition(double fatPercent, double musclePercent, double muscleKg, double waterKg, double impedance) {
        int fat = (int) Math.round(fatPercent * 10);
        int musclePct = (int) Math.round(musclePercent * 10);
        int muscle = (int) Math.round(muscleKg / 0.005);
        int water = (int) Math.round(waterKg / 0.005);
        int imp = (int) Math.round(impedance * 10);
        return new byte[]{(byte) 0x98, 0x02, (byte) fat, (byte) (fat >> 8), 0, 0, (byte) musclePct, (byte) (musclePct >> 8),
                (byte) muscle, (byte) (muscle >> 8), (byte) water, (byte) (water >> 8), (byte) imp, (byte) (imp >> 8)};
    }
}
