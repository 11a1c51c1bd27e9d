package com.obbetia.connect.devicestub;

import java.util.Calendar;

/**
 * Stand-in for a BF720 / SBF73 body-composition scale: the SIG weight scale, body composition,
 * user data and current time services plus the vendor characteristics 0x0000-0x000B (scale
 * setting, user list, initials, activity level, take measurement, reference weight). It answers
 * the app's user-list read, user registration and consent writes as the scale does, and builds
 * the weight and body composition notifications of a reading.
 */
public final class SmartScale {

    private SmartScale() {
    }

    /** A bonded scale called {@code name} with no users yet; registered users get index 1, 2, .... */
    public static GattDevice create(String name, String address) {
        int[] users = {0};
        return new GattDevice(name, address).bonded().descriptorRepliesLater()
                .service(0x181D, 0x2A9E, 0x2A9D)
                .service(0x181B, 0x2A9B, 0x2A9C)
                .service(0x181C, 0x2A85, 0x2A8C, 0x2A8E, 0x2A99, 0x2A9A, 0x2A9F)
                .service(0x1805, 0x2A2B)
                .service(0xFFF0, 0x0000, 0x0001, 0x0002, 0x0004, 0x0006, 0x000B)
                // user list: one packet per user (counter 0), then the end packet (counter 1)
                .onWrite(0x0001, (scale, written) -> scale.send(0x0001, new byte[]{1}))
                // user control point: register (1) answers the new index, consent (2) success
                .onWrite(0x2A9F, (scale, written) -> {
                    if (written[0] == 1) {
                        scale.send(0x2A9F, new byte[]{0x20, 1, 1, (byte) ++users[0]});
                    } else if (written[0] == 2) {
                        scale.send(0x2A9F, new byte[]{0x20, 2, 1});
                    }
                });
    }

    /**
     * The same scale already holding user 1 ({@code initials}, born 1 Jan 1980, 175 cm, male,
     * activity level 3) whose consent code is {@code pin}: it lists that user, shows the code when
     * asked (0x10 + index), grants consent only for that code (else "not authorized", 5) and
     * deletes the consented user when told to (UCP 0x03).
     */
    public static GattDevice withUser(String name, String address, String initials, int pin) {
        byte[] i = initials.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return create(name, address)
                .onWrite(0x0001, (scale, written) -> {
                    if (written[0] == 0) {
                        scale.send(0x0001, new byte[]{0, 1, i[0], i[1], i[2], (byte) 1980, (byte) (1980 >> 8), 1, 1, (byte) 175, 0, 3});
                        scale.send(0x0001, new byte[]{1});
                    } else {
                        scale.send(0x0001, new byte[]{0x11});
                    }
                })
                .onWrite(0x2A9F, (scale, written) -> {
                    if (written[0] == 2) {
                        int code = (written[2] & 0xFF) | (written[3] & 0xFF) << 8;
                        scale.send(0x2A9F, new byte[]{0x20, 2, (byte) (code == pin ? 1 : 5)});
                    } else if (written[0] == 3) {
                        scale.send(0x2A9F, new byte[]{0x20, 3, 1});
                    }
                });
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
