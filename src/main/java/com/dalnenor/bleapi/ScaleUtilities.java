/*
 * Builds the command packets sent to the scale and decodes the notifications it sends back. Each
 * static builder writes the family header and the command code, then appends the arguments as
 * big-endian fields. parse checks the header, reports the code to the update listener and the
 * scale callbacks, then branches on the reply code to pick the callback. Lists arrive one part per
 * notification. The parts are collected in instance arrays, each part is acknowledged through
 * BluetoothLeApi.send_acknowledgement, and the arrays go to the callback when the part with the
 * last index arrives. One instance must therefore see one list's parts in sequence, not mixed with
 * another list of the same kind.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command builder and reply parser for the scales that talk over the vendor service ffe0 /
 * characteristic ffe1 (BF700/BF710/BF800 family).
 * <p>
 * Every packet starts with the header byte of the model family: 0xE7 for Obbetia GS485, BF70,
 * SANITAS SBF70 and Obbetia BF710, 0xF7 for the other scales (the connection handshake written
 * after enabling notifications uses 0xE6 / 0xF6, the acknowledgement in
 * BluetoothLeApi.send_acknowledgement 0xE7 / 0xF7). Byte 1 is the command, or in a reply the
 * reply code, which is the code of the command answered. All numbers are big-endian.
 * <pre>
 * reply 0xF0  command acknowledgement: command, status (0 = done)
 * reply 0x02  pairing result: status (0 accepted, 1 rejected, 2 timed out)
 * reply 0x33  user list part: index, total, max users, uuid (8), initials (3)
 * reply 0x41  user measurement part: index, total, measurement
 * reply 0x46  unknown measurement part: index, total, id, time (4), weight (2), impedance (2)
 * reply 0x40  measurement finished: status, uuid (8), measurement
 * reply 0x4B  measurement assigned: measurement
 * reply 0x45  user weight: status, time (4), weight (2), body fat (2)
 * reply 0x4F  scale status: battery %, weight threshold x10, body fat threshold x10, unit,
 *             user exists, reference weight exists, measurement exists, version x100 (2)
 * reply 0x37  user info: status, initials (3), birth year (2), month (0-11), day, height,
 *             gender (ASCII), activity level
 * reply 0x58  live weight: fixed (0/1), weight (2)
 * reply 0x57  sleep status: status; 0x59 time stamp (4); 0x3A tx power (signed);
 *             0x3C advertisement interval; 0x3D module version: major, minor
 * </pre>
 * A measurement is 24 bytes: time (4, seconds since 1970), weight in 10 g (2), impedance (2), BMI
 * x10, body fat x10, water x10, muscle x10, bone mass x10 (2 each), BMR (2), AMR (2). Parts of a
 * list are acknowledged one by one and reported when the last part is in.
 */
public class ScaleUtilities {

    /**
     * Each diagnostic message is written twice: once to Android's Log under TAG, and once to the
     * slf4j logger named api_log.
     */
    private static final String TAG = ScaleUtilities.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * A reply carries the code of the command it answers, so parse can switch on these same
     * constants. The REPLY_ codes are only ever received and are never sent as commands.
     */
    public static final int CMD_CONNECT = 0x01;
    public static final int REPLY_PAIRING = 0x02;
    public static final int CMD_FORCE_DISCONNECT = 0x22;
    public static final int CMD_CREATE_USER = 0x31;
    public static final int CMD_DELETE_USER = 0x32;
    public static final int CMD_GET_USER_LIST = 0x33;
    public static final int CMD_UPDATE_USER = 0x35;
    public static final int CMD_CHECK_USER_EXISTS = 0x36;
    public static final int CMD_GET_USER_INFO = 0x37;
    public static final int CMD_GET_TX_POWER = 0x3A;
    public static final int CMD_SET_SLOW_ADVERTISEMENT = 0x3B;
    public static final int CMD_GET_SLOW_ADVERTISEMENT = 0x3C;
    public static final int CMD_GET_MODULE_VERSION = 0x3D;
    public static final int CMD_TAKE_USER_MEASUREMENT = 0x40;
    public static final int CMD_GET_USER_MEASUREMENTS = 0x41;
    public static final int CMD_DELETE_USER_MEASUREMENTS = 0x43;
    public static final int CMD_SET_USER_WEIGHT = 0x44;
    public static final int CMD_GET_USER_WEIGHT = 0x45;
    public static final int CMD_GET_UNKNOWN_MEASUREMENTS = 0x46;
    public static final int CMD_SAVE_UNKNOWN_MEASUREMENT = 0x48;
    public static final int CMD_DELETE_UNKNOWN_MEASUREMENT = 0x49;
    public static final int CMD_TAKE_GUEST_MEASUREMENT = 0x4A;
    public static final int CMD_ASSIGN_MEASUREMENT = 0x4B;
    public static final int CMD_SET_UNIT = 0x4D;
    public static final int CMD_SET_WEIGHT_THRESHOLD = 0x4E;
    public static final int CMD_GET_SCALE_STATUS = 0x4F;
    public static final int CMD_SET_DATE_TIME = 0x50;
    public static final int CMD_CHANGE_USER_UUID = 0x56;
    public static final int CMD_GET_SLEEP_STATUS = 0x57;
    public static final int REPLY_LIVE_WEIGHT = 0x58;
    public static final int CMD_GET_REMOTE_TIMESTAMP = 0x59;
    public static final int REPLY_ACKNOWLEDGEMENT = 0xF0;

    private static final int MEASUREMENT_SIZE = 24;

    private BluetoothLeApi mBluetoothLeApi;
    private UpdateContentListener mUpdateContentListener;
    private BleScaleCallbacks mBleScaleCallbacks;

    // Parts of the list being received
    private long[] userUuids;
    /**
     * userUuids and userInitials hold the user list while it is being received. They are null
     * between lists, and parseUserListPart sets their length from the part's total.
     */
    private String[] userInitials;
    /**
     * These ten parallel arrays hold one user-measurement list, one slot per part index.
     * parseUserMeasurementPart reallocates all of them when a part with index 0 arrives, when
     * measurementTimes is null, or when the total changes.
     */
    private long[] measurementTimes;
    private double[] measurementWeights;
    private int[] measurementImpedances;
    private float[] measurementBmi, measurementFat, measurementWater, measurementMuscle, measurementBone;
    private int[] measurementBmr, measurementAmr;
    /**
     * The unknown-measurement list is held the same way. unknownIds is the array whose null state
     * or length decides whether all four arrays are reallocated.
     */
    private int[] unknownIds;
    private long[] unknownTimes;
    private double[] unknownWeights;
    private int[] unknownImpedances;

    /**
     * Either the listener or the callbacks may be null. parse checks both before using them. With
     * no callbacks, no reply is decoded and no list part is acknowledged.
     */
    public ScaleUtilities(BluetoothLeApi bluetoothLeApi, UpdateContentListener updateContentListener, BleScaleCallbacks bleScaleCallbacks) {
        this.mBluetoothLeApi = bluetoothLeApi;
        this.mUpdateContentListener = updateContentListener;
        this.mBleScaleCallbacks = bleScaleCallbacks;
    }

    /**
     * The advertisement byte carried in the last two hex digits of the scale's 16-bit service
     * UUID: 'a5','0','d' gives 0x0D.
     */
    public static byte getAdvertisementByte(char thirdCharOfUUID, char fourthCharOfUUID) {
        // Each hex digit becomes one nibble, with the first digit as the high nibble. For example,
        // 'a' and '5' give 0xA5, which is -91 as a Java byte.
        return (byte) ((Character.digit(thirdCharOfUUID, 16) << 4) | Character.digit(fourthCharOfUUID, 16));
    }

    /**
     * Only the four model names listed here count as the E family, compared ignoring case, so
     * "bf70" also matches. A null name belongs to the other family.
     */
    static boolean isEFamily(String scaleName) {
        return scaleName != null && (scaleName.equalsIgnoreCase("Obbetia GS485") || scaleName.equalsIgnoreCase("BF70")
                || scaleName.equalsIgnoreCase("SANITAS SBF70") || scaleName.equalsIgnoreCase("Obbetia BF710"));
    }

    static byte getHeader(String scaleName) {
        // Because of this choice, a null or unrecognised name gets the 0xF7 header.
        return isEFamily(scaleName) ? (byte) 0xE7 : (byte) 0xF7;
    }

    // region Commands

    private static byte[] command(String scaleName, int command, byte[]... parts) {
        // The packet length is 2 plus the lengths of all parts. For example, a delete-user command
        // with its 8-byte id is 10 bytes long.
        int length = 2;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] data = new byte[length];
        // The header depends only on the name. A mismatched name produces a well-formed packet
        // that carries the other family's header.
        data[0] = getHeader(scaleName);
        data[1] = (byte) command;
        int index = 2;
        for (byte[] part : parts) {
            // The parts are copied in argument order. That order is the field order on the wire,
            // so the builders must pass their fields in protocol order.
            System.arraycopy(part, 0, data, index, part.length);
            index += part.length;
        }
        return data;
    }

    private static byte[] u8(int value) {
        // Only the low 8 bits are kept. For example, 300 is sent as 0x2C.
        return new byte[]{(byte) value};
    }

    private static byte[] u16(int value) {
        // The high byte comes first. For example, 7550 (75.5 kg in 10 g steps) becomes 0x1D 0x7E.
        // Bits above 16 are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] u32(long value) {
        // This writes the low 32 bits, most significant byte first.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] u64(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // When i is 0, the shift is by 56, so the most significant byte of the id lands at
            // index 0 and the result is big-endian.
            bytes[i] = (byte) (value >> (56 - 8 * i));
        }
        return bytes;
    }

    /**
     * Three ASCII initials, upper case, padded with blanks.
     */
    private static byte[] initials(String name) {
        // The buffer starts as three blanks. A null or short name therefore leaves blanks in the
        // unused positions, and a longer name is cut to three characters.
        byte[] bytes = new byte[]{' ', ' ', ' '};
        if (name != null) {
            // The name is upper-cased before encoding. Any character outside ASCII is encoded as
            // the charset's replacement byte.
            byte[] chars = name.toUpperCase().getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(chars, 0, bytes, 0, Math.min(3, chars.length));
        }
        return bytes;
    }

    /**
     * Birth date [year, month (0-11), day], height in cm, gender as ASCII and activity level.
     */
    private static byte[] person(int[] birthDate, int height, char gender, int activityLevel) {
        // The 7-byte layout is: year (2, big-endian), month, day, height, gender, activity level.
        // birthDate needs at least three entries. Height and the other single bytes keep only
        // their low 8 bits.
        byte[] bytes = new byte[7];
        System.arraycopy(u16(birthDate[0]), 0, bytes, 0, 2);
        bytes[2] = (byte) birthDate[1];
        bytes[3] = (byte) birthDate[2];
        bytes[4] = (byte) height;
        bytes[5] = (byte) gender;
        bytes[6] = (byte) activityLevel;
        return bytes;
    }

    public static byte[] getForceDisconnectBytesData(String scaleName) {
        return command(scaleName, CMD_FORCE_DISCONNECT);
    }

    public static byte[] getUserListBytesData(String scaleName) {
        return command(scaleName, CMD_GET_USER_LIST);
    }

    public static byte[] getScaleStatusForUserBytesData(long userId, String scaleName) {
        // The packet is the 2-byte header plus the 8-byte user id, 10 bytes in all. Several other
        // user-id builders below share this layout and differ only in the command code.
        return command(scaleName, CMD_GET_SCALE_STATUS, u64(userId));
    }

    public static byte[] getTxPowerBytesData(String scaleName) {
        return command(scaleName, CMD_GET_TX_POWER);
    }

    public static byte[] getSlowAdvertisementBytesData(boolean isSet, int interval, String scaleName) {
        // With isSet false, interval is not sent and the get command is built instead.
        if (isSet) {
            return command(scaleName, CMD_SET_SLOW_ADVERTISEMENT, u8(interval));
        }
        return command(scaleName, CMD_GET_SLOW_ADVERTISEMENT);
    }

    public static byte[] getModuleVersionBytesData(String scaleName) {
        return command(scaleName, CMD_GET_MODULE_VERSION);
    }

    public static byte[] getCheckUserExistsBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_CHECK_USER_EXISTS, u64(userId));
    }

    public static byte[] getCreateUserBytesData(long userId, String userName, int[] age, int height, char gender, int activityLevel, String scaleName) {
        // The packet is 2 + 8 + 3 + 7 = 20 bytes: id, initials, then person data.
        return command(scaleName, CMD_CREATE_USER, u64(userId), initials(userName), person(age, height, gender, activityLevel));
    }

    public static byte[] getDeleteUserBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_DELETE_USER, u64(userId));
    }

    public static byte[] getTakeUserMeasurementBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_TAKE_USER_MEASUREMENT, u64(userId));
    }

    public static byte[] getUserMeasurementsBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_GET_USER_MEASUREMENTS, u64(userId));
    }

    public static byte[] getDeleteUserMeasurementsBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_DELETE_USER_MEASUREMENTS, u64(userId));
    }

    /**
     * Weight in kg (sent in 10 g), body fat in % (sent x10), time in seconds since 1970.
     */
    public static byte[] getSetUserWeightBytesData(long userId, float weight, float fat, long time, String scaleName) {
        // Weight and fat are rounded before truncating to 16 bits. For example, 75.5 kg becomes
        // 7550 (0x1D 0x7E) and 22.3 % becomes 223 (0x00 0xDF). The packet is 18 bytes long.
        return command(scaleName, CMD_SET_USER_WEIGHT, u64(userId), u16(Math.round(weight * 100)), u16(Math.round(fat * 10)), u32(time));
    }

    public static byte[] getUserWeightAndBodyFatBytesData(long userId, String scaleName) {
        return command(scaleName, CMD_GET_USER_WEIGHT, u64(userId));
    }

    public static byte[] getUnknownMeasurementsBytesData(String scaleName) {
        return command(scaleName, CMD_GET_UNKNOWN_MEASUREMENTS);
    }

    public static byte[] getSaveAsUnknownMeasurementWithtimestampBytesData(int measurementId, float fat, int time, String scaleName) {
        // The measurement id is one byte, fat is sent x10 (22.3 becomes 223), and time is written
        // as 4 big-endian bytes.
        return command(scaleName, CMD_SAVE_UNKNOWN_MEASUREMENT, u8(measurementId), u16(Math.round(fat * 10)), u32(time));
    }

    public static byte[] getDeleteUnknownMeasurementBytesData(int measurementId, String scaleName) {
        return command(scaleName, CMD_DELETE_UNKNOWN_MEASUREMENT, u8(measurementId));
    }

    public static byte[] getTakeGuestMeasurementWithInitialsBytesData(String guestName, int[] age, int height, char gender, int activityLevel, int weight, String scaleName) {
        // weight is a whole number of kilograms, multiplied by 100 into 10 g steps. For example,
        // 70 becomes 7000. The packet carries initials, person data, then weight.
        return command(scaleName, CMD_TAKE_GUEST_MEASUREMENT, initials(guestName), person(age, height, gender, activityLevel), u16(weight * 100));
    }

    /**
     * Current time of the phone in seconds since 1970.
     */
    public static byte[] getSetDateTimeBytesData(String scaleName) {
        // The phone clock is read when the packet is built, so the bytes should be built right
        // before they are written.
        return command(scaleName, CMD_SET_DATE_TIME, u32(System.currentTimeMillis() / 1000));
    }

    /**
     * Gives the unknown measurement {@code measId} taken at {@code time} (seconds since 1970) to
     * the user {@code uuid}; weight in kg (sent in 10 g).
     */
    public static byte[] getAssignMeasurementToUserBytesData(long uuid, int time, float weight, int impedance, int measId, String scaleName) {
        // The packet is 19 bytes: uuid (8), time (4), weight (2), impedance (2), id (1).
        return command(scaleName, CMD_ASSIGN_MEASUREMENT, u64(uuid), u32(time), u16(Math.round(weight * 100)), u16(impedance), u8(measId));
    }

    public static byte[] getSetUnitBytesData(int unit, String scaleName) {
        return command(scaleName, CMD_SET_UNIT, u8(unit));
    }

    /**
     * Weight threshold in kg and body fat threshold in %, each sent x10.
     */
    public static byte[] getSetReferDefinitionToWeightThresholdBytesData(float threshold1, float threshold2, String scaleName) {
        // Each value is sent x10 in one byte, so a value of 0.5 becomes 5 and values above 25.5
        // wrap.
        return command(scaleName, CMD_SET_WEIGHT_THRESHOLD, u8(Math.round(threshold1 * 10)), u8(Math.round(threshold2 * 10)));
    }

    public static byte[] getChangeUserFromOldUUID(long oldUUID, long newUUID, String scaleName) {
        // The old id comes first, then the new id, making 18 bytes in all.
        return command(scaleName, CMD_CHANGE_USER_UUID, u64(oldUUID), u64(newUUID));
    }

    public static byte[] getUpdateUserBytesDate(long uuid, String userName, int[] age, int height, char gender, int activityLevel, String scaleName) {
        // The layout is the same as the create-user packet and differs only in the command code.
        return command(scaleName, CMD_UPDATE_USER, u64(uuid), initials(userName), person(age, height, gender, activityLevel));
    }

    public static byte[] getScaleSleepStatusBytesData(String scaleName) {
        return command(scaleName, CMD_GET_SLEEP_STATUS);
    }

    public static byte[] getUserInfoBytesData(long uuid, String scaleName) {
        return command(scaleName, CMD_GET_USER_INFO, u64(uuid));
    }

    public static byte[] getRemoteTimeStampBytesData(String scaleName) {
        return command(scaleName, CMD_GET_REMOTE_TIMESTAMP);
    }

    // endregion

    // region Replies

    /**
     * Replies of the E family (header 0xE6 or 0xE7).
     */
    public void parseDataForGS485(BluetoothGatt gatt, byte[] data, byte advertisementByte) {
        parse(gatt, data, (byte) 0xE6, (byte) 0xE7);
    }

    /**
     * Replies of the other scales (header 0xF6 or 0xF7).
     */
    public void parseData(BluetoothGatt gatt, byte[] data, byte advertisementByte) {
        parse(gatt, data, (byte) 0xF6, (byte) 0xF7);
    }

    private void parse(BluetoothGatt gatt, byte[] data, byte handshakeHeader, byte header) {
        // A packet is accepted with either the handshake header or the normal header of this
        // family. Anything shorter than header plus code, or carrying another family's header, is
        // logged and dropped before any listener is told.
        if (data == null || data.length < 2 || (data[0] != header && data[0] != handshakeHeader)) {
            Log.d(TAG, "parse-->packet ignored : " + Arrays.toString(data));
            log.debug(TAG + " parse-->packet ignored : " + Arrays.toString(data));
            return;
        }
        String deviceName = gatt.getDevice().getName();
        String macAddress = gatt.getDevice().getAddress();
        int code = data[1] & 0xFF;
        if (mUpdateContentListener != null) {
            // The listener is told about every accepted packet, even when no callbacks are set or
            // the code is unknown.
            mUpdateContentListener.onUpdateContent("Scale reply : " + String.format("0x%02X", code) + ", length : " + data.length);
        }
        if (mBleScaleCallbacks == null) {
            return;
        }
        mBleScaleCallbacks.onIncomingData(data[1], data.length);
        // Every field is read by fixed index. A packet that is too short throws
        // ArrayIndexOutOfBoundsException, either here or from readLong. The catch below logs that
        // exception and skips the callback.
        try {
            switch (code) {
                case REPLY_ACKNOWLEDGEMENT: {
                    int command = data[2] & 0xFF;
                    int status = data[3] & 0xFF;
                    // An acknowledgement of the connect command becomes didConnect, with status 0
                    // meaning completed and any other status meaning failed. Every other command's
                    // status is passed on unchanged.
                    if (command == CMD_CONNECT) {
                        mBleScaleCallbacks.didConnect(deviceName, macAddress,
                                status == 0 ? BleConstants.STATUS_CONNECTION_COMPLETED : BleConstants.STATUS_CONNECTION_FAILED);
                    } else {
                        mBleScaleCallbacks.scaleAcknowledgedCommand(command, status);
                    }
                    break;
                }
                case REPLY_PAIRING: {
                    int status = data[2] & 0xFF;
                    int result;
                    // Only status 0 records the device in the trusted list, and that happens
                    // before the callback runs. Status 2 means timed out, and every other value,
                    // not only 1, is reported as rejected.
                    if (status == 0) {
                        BleUtilities.addDeviceToTrustedList(mBluetoothLeApi.mContext, deviceName, macAddress);
                        result = BleConstants.STATUS_PIN_ACCEPTED;
                    } else if (status == 2) {
                        result = BleConstants.STATUS_PAIRING_TIMEDOUT;
                    } else {
                        result = BleConstants.STATUS_PIN_REJECTED;
                    }
                    mBleScaleCallbacks.pairingCompletedForScale(deviceName, macAddress, result);
                    break;
                }
                case CMD_GET_USER_LIST:
                    parseUserListPart(data);
                    break;
                case CMD_GET_USER_MEASUREMENTS:
                    parseUserMeasurementPart(data);
                    break;
                case CMD_GET_UNKNOWN_MEASUREMENTS:
                    parseUnknownMeasurementPart(data);
                    break;
                case CMD_TAKE_USER_MEASUREMENT: {
                    // The layout is status at byte 2, uuid at bytes 3 to 10, and the measurement
                    // from byte 11. The reads reach byte 32, so the packet needs at least 33
                    // bytes.
                    int status = data[2] & 0xFF;
                    long uuid = readLong(data, 3, 8);
                    int m = 11;
                    mBleScaleCallbacks.didFinishMeasurementOnTimestamp(millis(data, m), weight(data, m + 4), u16(data, m + 6),
                            tenth(data, m + 8), tenth(data, m + 10), tenth(data, m + 12), tenth(data, m + 14), tenth(data, m + 16),
                            u16(data, m + 18), u16(data, m + 20), uuid, status);
                    break;
                }
                case CMD_ASSIGN_MEASUREMENT: {
                    // Here the measurement starts right after the code, at byte 2, with no status
                    // or uuid before it.
                    int m = 2;
                    mBleScaleCallbacks.didAssignMeasurementFromtimeStamp(millis(data, m), weight(data, m + 4), u16(data, m + 6),
                            tenth(data, m + 8), tenth(data, m + 10), tenth(data, m + 12), tenth(data, m + 14), tenth(data, m + 16),
                            u16(data, m + 18), u16(data, m + 20));
                    break;
                }
                case CMD_GET_USER_WEIGHT:
                    // The time at bytes 3 to 6 is passed as raw seconds, not through millis. The
                    // weight is at bytes 7 and 8, and body fat x10 at bytes 9 and 10.
                    mBleScaleCallbacks.didGetUserWithStatus(data[2] & 0xFF, readLong(data, 3, 4), weight(data, 7), tenth(data, 9));
                    break;
                case CMD_GET_SCALE_STATUS:
                    // The thresholds are divided by 10 and the version by 100. For example, a
                    // version of 0x01 0x2C (300) becomes 3.0. Any nonzero flag byte counts as
                    // true.
                    mBleScaleCallbacks.didGetScaleStatusWithBatteryLevel(data[2] & 0xFF, (data[3] & 0xFF) / 10f, (data[4] & 0xFF) / 10f,
                            data[5] & 0xFF, data[6] != 0, data[7] != 0, data[8] != 0, u16(data, 9) / 100f);
                    break;
                case CMD_GET_USER_INFO: {
                    // The initials at bytes 3 to 5 are trimmed of padding blanks. The status at
                    // byte 2 is passed as the last argument.
                    String initial = new String(data, 3, 3, StandardCharsets.US_ASCII).trim();
                    int[] birthDate = new int[]{u16(data, 6), data[8] & 0xFF, data[9] & 0xFF};
                    mBleScaleCallbacks.didGetUserInfoOfInitials(initial, birthDate, data[10] & 0xFF, (char) (data[11] & 0xFF), data[12] & 0xFF, data[2] & 0xFF);
                    break;
                }
                case REPLY_LIVE_WEIGHT:
                    // The weight is at bytes 3 and 4. A nonzero byte 2 marks the weight as fixed.
                    mBleScaleCallbacks.didGetLiveWeight(weight(data, 3), data[2] != 0);
                    break;
                case CMD_GET_SLEEP_STATUS:
                    mBleScaleCallbacks.didGetScaleSleepWithStatus(data[2] != 0);
                    break;
                case CMD_GET_REMOTE_TIMESTAMP:
                    mBleScaleCallbacks.didGetRemoteTimeStamp(readLong(data, 2, 4));
                    break;
                case CMD_GET_TX_POWER:
                    // The byte is passed signed, so 0xF6 arrives as -10.
                    mBleScaleCallbacks.didGetTxPower(data[2]);
                    break;
                case CMD_GET_SLOW_ADVERTISEMENT:
                    mBleScaleCallbacks.didGetSlowAdvertisementInterval(data[2] & 0xFF);
                    break;
                case CMD_GET_MODULE_VERSION:
                    // Major plus minor over 100: a major of 1 and a minor of 5 give 1.05.
                    mBleScaleCallbacks.didGetModuleVersion((data[2] & 0xFF) + (data[3] & 0xFF) / 100f);
                    break;
                default:
                    Log.d(TAG, "parse-->unknown reply code : " + code);
                    log.debug(TAG + " parse-->unknown reply code : " + code);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "parse-->short packet for reply code " + code, e);
            log.debug(TAG + " parse-->short packet for reply code " + code, e);
        }
    }

    private void parseUserListPart(byte[] data) {
        // The header is index, total, and the user limit. The entry is then a uuid at bytes 5 to
        // 12 and initials at bytes 13 to 15.
        int index = data[2] & 0xFF;
        int total = data[3] & 0xFF;
        int maxUsers = data[4] & 0xFF;
        // An index of 0, a change of total, or null arrays each start a new list, so a list
        // restarted by the scale drops the earlier parts.
        if (index == 0 || userUuids == null || userUuids.length != total) {
            userUuids = new long[total];
            userInitials = new String[total];
        }
        // An index at or above total throws here. The exception is caught in parse, so no
        // acknowledgement is sent for that part.
        if (total > 0) {
            userUuids[index] = readLong(data, 5, 8);
            userInitials[index] = new String(data, 13, 3, StandardCharsets.US_ASCII).trim();
            mBluetoothLeApi.send_acknowledgement(data);
        }
        // A total of 0 reports empty arrays right away, without an acknowledgement. Otherwise the
        // part with index total - 1 triggers the report, whatever parts arrived before it. For
        // example, with a total of 3, the report fires on index 2 with three slots.
        if (total == 0 || index == total - 1) {
            mBleScaleCallbacks.didGetUUIDsListOfUsers(userUuids, userInitials, total, maxUsers);
            // Clearing the arrays makes the next list, even one whose first part index is not 0,
            // allocate fresh arrays instead of reusing this list's data.
            userUuids = null;
            userInitials = null;
        }
    }

    private void parseUserMeasurementPart(byte[] data) {
        int index = data[2] & 0xFF;
        int total = data[3] & 0xFF;
        if (index == 0 || measurementTimes == null || measurementTimes.length != total) {
            measurementTimes = new long[total];
            measurementWeights = new double[total];
            measurementImpedances = new int[total];
            measurementBmi = new float[total];
            measurementFat = new float[total];
            measurementWater = new float[total];
            measurementMuscle = new float[total];
            measurementBone = new float[total];
            measurementBmr = new int[total];
            measurementAmr = new int[total];
        }
        if (total > 0) {
            // The measurement begins at byte 4, after code, index and total. Its fields fill the
            // parallel arrays at the part's index.
            int m = 4;
            measurementTimes[index] = millis(data, m);
            measurementWeights[index] = weight(data, m + 4);
            measurementImpedances[index] = u16(data, m + 6);
            measurementBmi[index] = tenth(data, m + 8);
            measurementFat[index] = tenth(data, m + 10);
            measurementWater[index] = tenth(data, m + 12);
            measurementMuscle[index] = tenth(data, m + 14);
            measurementBone[index] = tenth(data, m + 16);
            measurementBmr[index] = u16(data, m + 18);
            measurementAmr[index] = u16(data, m + 20);
            mBluetoothLeApi.send_acknowledgement(data);
        }
        if (total == 0 || index == total - 1) {
            mBleScaleCallbacks.didGetUserMeasurementsTimeStamps(measurementTimes, measurementWeights, measurementImpedances, measurementBmi,
                    measurementFat, measurementWater, measurementMuscle, measurementBone, measurementBmr, measurementAmr, total);
            // Only measurementTimes is cleared, but the reallocation check tests that array, so
            // the next part reallocates all ten arrays.
            measurementTimes = null;
        }
    }

    private void parseUnknownMeasurementPart(byte[] data) {
        int index = data[2] & 0xFF;
        int total = data[3] & 0xFF;
        if (index == 0 || unknownIds == null || unknownIds.length != total) {
            unknownIds = new int[total];
            unknownTimes = new long[total];
            unknownWeights = new double[total];
            unknownImpedances = new int[total];
        }
        if (total > 0) {
            // The entry is an id at byte 4, time at bytes 5 to 8 as raw seconds (not converted
            // like user measurements), weight at bytes 9 and 10, and impedance at bytes 11 and 12.
            unknownIds[index] = data[4] & 0xFF;
            unknownTimes[index] = readLong(data, 5, 4);
            unknownWeights[index] = weight(data, 9);
            unknownImpedances[index] = u16(data, 11);
            mBluetoothLeApi.send_acknowledgement(data);
        }
        if (total == 0 || index == total - 1) {
            mBleScaleCallbacks.didGetUnknownMeasurementsIDs(unknownIds, unknownTimes, unknownWeights, unknownImpedances, total);
            // Nulling unknownIds forces all four arrays to be reallocated on the next part.
            unknownIds = null;
        }
    }

    private static long readLong(byte[] data, int offset, int length) {
        // The bounds check throws the same exception type as direct indexing, so parse's
        // IndexOutOfBoundsException handler covers short fields here too.
        if (offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException(offset + length - 1);
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            // The bytes are read as unsigned and most significant first. For example, 0x01 0x02
            // gives 258.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * The time of a measurement, sent in seconds since 1970, in milliseconds.
     */
    private static long millis(byte[] data, int offset) {
        // The 4-byte second count is narrowed to int before conversion.
        return BleUtilities.getTimeStampInMilliSeconds((int) readLong(data, offset, 4));
    }

    private static int u16(byte[] data, int offset) {
        return (int) readLong(data, offset, 2);
    }

    /**
     * Weight sent in 10 g steps, in kg.
     */
    private static double weight(byte[] data, int offset) {
        // For example, 7550 (0x1D 0x7E) is 75.5 kg.
        return u16(data, offset) / 100.0;
    }

    private static float tenth(byte[] data, int offset) {
        // For example, a raw value of 223 gives 22.3. This is used for BMI, body fat, water,
        // muscle and bone mass.
        return u16(data, offset) / 10f;
    }

    // endregion
}
