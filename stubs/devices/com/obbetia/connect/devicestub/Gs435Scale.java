package com.obbetia.connect.devicestub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a GS435 smart scale: the SIG weight scale, user data (with user control point and
 * database change increment), current time, battery and device information services, plus the
 * vendor characteristics 0x0000 (scale setting), 0x0001 (user list), 0x0006 (take measurement),
 * 0xFFF3 (activity level) and 0xFFF5 (reference weight). It keeps its users (consent code and
 * height), answers the app's user-list request, user registration, consent and delete requests as
 * the scale does, and keeps each scale setting and user control point command the app writes.
 * Its weight notification has the SIG layout that {@link SmartScale#weight} builds.
 */
public final class Gs435Scale {

    private Gs435Scale() {
    }

    /** A bonded scale with no users; registered users get index 1, 2, ...; the app's writes go to {@code settings} and {@code commands}. */
    public static GattDevice create(String address, List<byte[]> settings, List<byte[]> commands) {
        return scale(address, settings, commands, new ArrayList<>());
    }

    /** A bonded scale that already holds user 1, {@code heightCm} tall, whose consent code is {@code pin}. */
    public static GattDevice withUser(String address, int heightCm, int pin) {
        List<int[]> users = new ArrayList<>();
        users.add(new int[]{pin, heightCm});
        return scale(address, new ArrayList<>(), new ArrayList<>(), users);
    }

    /** Each user is {consent code, height in cm} at its slot (user index = slot + 1; a deleted user leaves its slot empty). */
    private static GattDevice scale(String address, List<byte[]> settings, List<byte[]> commands, List<int[]> users) {
        int[] consented = {0};
        return new GattDevice("GS435", address).bonded()
                .service(0x181D, 0x2A9E, 0x2A9D)
                .service(0x181C, 0x2A85, 0x2A8C, 0x2A8E, 0x2A99, 0x2A9A, 0x2A9F)
                .service(0x1805, 0x2A2B)
                .service(0x180F, 0x2A19)
                .service(0x180A, 0x2A27, 0x2A26, 0x2A28)
                .service(0xFFF0, 0x0000, 0x0001, 0x0006, 0xFFF3, 0xFFF5)
                .value(GattDevice.uuid16(0x2A99), new byte[]{1, 0, 0, 0})
                .value(GattDevice.uuid16(0x2A19), new byte[]{87})
                .value(GattDevice.uuid16(0x2A27), "1.0".getBytes(StandardCharsets.US_ASCII))
                .value(GattDevice.uuid16(0x2A26), "1.5".getBytes(StandardCharsets.US_ASCII))
                .value(GattDevice.uuid16(0x2A28), "2.5".getBytes(StandardCharsets.US_ASCII))
                .value(GattDevice.uuid16(0x0000), new byte[]{(byte) 0xFF, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0})
                // user list: one packet per user (marker 0, user index at byte 1, height at byte 9), then the end packet (1)
                .onWrite(0x0001, (scale, written) -> {
                    for (int i = 0; i < users.size(); i++) {
                        if (users.get(i) != null) {
                            scale.send(0x0001, new byte[]{0, (byte) (i + 1), 0, 0, 0, 0, 0, 0, 0, (byte) users.get(i)[1]});
                        }
                    }
                    scale.send(0x0001, new byte[]{1});
                })
                .onWrite(0x0000, (scale, written) -> settings.add(written))
                .onWrite(0x2A8E, (scale, written) -> {
                    if (consented[0] > 0) {
                        users.get(consented[0] - 1)[1] = written[0] & 0xFF;
                    }
                })
                // user control point: register (1, consent code) answers the new index; consent (2, index, code)
                // succeeds (1) with the user's code, else the user is not authorised (5); delete (3) removes the consented user
                .onWrite(0x2A9F, (scale, written) -> {
                    commands.add(written);
                    if (written[0] == 1) {
                        int slot = users.indexOf(null);
                        int[] user = {(written[1] & 0xFF) | (written[2] & 0xFF) << 8, 0};
                        if (slot < 0) {
                            users.add(user);
                            slot = users.size() - 1;
                        } else {
                            users.set(slot, user);
                        }
                        scale.send(0x2A9F, new byte[]{0x20, 1, 1, (byte) (slot + 1)});
                    } else if (written[0] == 2) {
                        int index = written[1] & 0xFF;
                        int code = (written[2] & 0xFF) | (written[3] & 0xFF) << 8;
                        boolean ok = index >= 1 && index <= users.size() && users.get(index - 1) != null && users.get(index - 1)[0] == code;
                        consented[0] = ok ? index : 0;
                        scale.send(0x2A9F, new byte[]{0x20, 2, (byte) (ok ? 1 : 5)});
                    } else if (written[0] == 3) {
                        if (consented[0] > 0) {
                            users.set(consented[0] - 1, null);
                            consented[0] = 0;
                        }
                        scale.send(0x2A9F, new byte[]{0x20, 3, 1});
                    }
                });
    }
}
