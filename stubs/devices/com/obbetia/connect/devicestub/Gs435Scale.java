package com.obbetia.connect.devicestub;

import java.util.List;

/**
 * Stand-in for a GS435 smart scale: the SIG weight scale, user data (with user control point and
 * database change increment), current time and battery services, plus the vendor characteristics
 * 0x0000 (scale setting), 0x0001 (user list), 0x0006 (take measurement), 0xFFF3 (activity level)
 * and 0xFFF5 (reference weight). It answers the app's user-list request, user registration,
 * consent and delete requests as the scale does, and keeps each scale setting and user control
 * point command the app writes.
 * Its weight notification has the SIG layout that {@link SmartScale#weight} builds.
 */
public final class Gs435Scale {

    private Gs435Scale() {
    }

    /** A bonded scale with no users; registered users get index 1, 2, ...; the app's writes go to {@code settings} and {@code commands}. */
    public static GattDevice create(String address, List<byte[]> settings, List<byte[]> commands) {
        int[] users = {0};
        return new GattDevice("GS435", address).bonded()
                .service(0x181D, 0x2A9E, 0x2A9D)
                .service(0x181C, 0x2A85, 0x2A8C, 0x2A8E, 0x2A99, 0x2A9A, 0x2A9F)
                .service(0x1805, 0x2A2B)
                .service(0x180F, 0x2A19)
                .service(0xFFF0, 0x0000, 0x0001, 0x0006, 0xFFF3, 0xFFF5)
                .value(GattDevice.uuid16(0x2A99), new byte[]{1, 0, 0, 0})
                .value(GattDevice.uuid16(0x0000), new byte[]{(byte) 0xFF, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0})
                // user list: no user packets (counter 0), only the end packet (counter 1)
                .onWrite(0x0001, (scale, written) -> scale.send(0x0001, new byte[]{1}))
                .onWrite(0x0000, (scale, written) -> settings.add(written))
                // user control point: register (1) answers the new index; consent (2) and delete (3) succeed
                .onWrite(0x2A9F, (scale, written) -> {
                    commands.add(written);
                    if (written[0] == 1) {
                        scale.send(0x2A9F, new byte[]{0x20, 1, 1, (byte) ++users[0]});
                    } else if (written[0] == 2 || written[0] == 3) {
                        scale.send(0x2A9F, new byte[]{0x20, written[0], 1});
                    }
                });
    }
}
