/*
 * Feeds BluetoothLeApi raw notification bytes through the GATT callback of a connection it opened
 * itself. Every listener call is recorded through dynamic proxies, so the tests can read back the
 * decoded values. setUp resets the process, enables LE and the adapter, opens the database and
 * hands the library its device lists; connect, notify and disconnect then play the device's side.
 * The tests cover blood pressure, scale and oximeter decoding, the trusted-device file, closing of
 * replaced connections and the shorter constructors.
 */
package com.dalnenor.bleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnenor.bleapi.enums.PO60Options;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth library on bytes a device sends: notifications handed to the GATT callback of a
 * connection that BluetoothLeApi opened, with the supported-device lists the app gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeApiTest {

    private Application app;
    private BluetoothLeApi api;
    /** Last arguments of each callback method the library called, by method name. */
    private final Map<String, Object[]> calls = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Static singletons and connection flags outlive each Robolectric test, so they are reset
        // before anything else touches them.
        AppDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // DatabaseManager is initialized before the DeviceDataHelper queries that follow.
        DatabaseManager.initializeInstance(new DatabaseHelper(app));
        DeviceDataHelper devices = new DeviceDataHelper(app);
        // the lists in the order BleApi hands them over
        api = new BluetoothLeApi(app, devices.getObbetiaDevices(3), devices.getObbetiaDevices(1), devices.getObbetiaDevices(4),
                new ArrayList<String>(), devices.getObbetiaDevices(6), devices.getObbetiaDevices(7));
        // Both listeners write into calls, where a test finds a callback's arguments by its method
        // name.
        api.setBleApiCallbacksListener(recorder(BleApiCallBacks.class));
        api.setBleScaleCallBacksListener(recorder(BleScaleCallbacks.class));
    }

    /**
     * Each interface method only stores its arguments, replacing earlier ones of the same name, so
     * a test sees the last call. Primitive boolean and int results get false and 0 because a proxy
     * returning null for a primitive return type throws NullPointerException.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        }));
    }

    /**
     * Every connection uses the same address, so the name alone decides which device family the
     * library treats it as; the first GATT client the shadow recorded is the one forceConnect
     * opened.
     */
    private BluetoothGatt connect(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        api.forceConnect(device, false);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * Values are taken as ints so bytes above 0x7F can be written; each is cut to its low eight
     * bits, e.g. 0xE8 becomes -24. The callback is called directly, as the stack would on a
     * notification.
     */
    private static void notify(BluetoothGatt gatt, String uuid, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * A successful status with STATE_DISCONNECTED is the normal end of a session, on which the
     * library hands over what it collected.
     */
    private static void disconnect(BluetoothGatt gatt) {
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void bloodPressureMeasurementsReachTheAppOnDisconnect() {
        BluetoothGatt gatt = connect("SBM67");
        // 0x2A35: mmHg, time stamp, pulse, user, status; 120/80 MAP 93, 2024-03-15 08:30:00,
        // pulse 70, user 1, irregular pulse
        notify(gatt, "00002a35-0000-1000-8000-00805f9b34fb",
                0x1E, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 3, 15, 8, 30, 0, 70, 0, 1, 0x04, 0);
        // in kPa (16 kPa = 120 mmHg, 11 kPa = 82 mmHg), without time stamp
        notify(gatt, "00002a35-0000-1000-8000-00805f9b34fb", 0x1D, 16, 0, 11, 0, 13, 0, 66, 0, 2, 0, 0);
        disconnect(gatt);

        @SuppressWarnings("unchecked")
        List<BloodPressureMeasurement> received = (List<BloodPressureMeasurement>) calls.get("onBpDeviceDisconnected")[1];
        assertEquals(2, received.size());
        BloodPressureMeasurement first = received.get(0);
        assertEquals(120, first.getSystolic());
        assertEquals(80, first.getDiastolic());
        assertEquals(93, first.getMad());
        assertEquals(70, first.getPulse());
        assertEquals(1, first.getUserOnMemory());
        assertTrue(first.isHeartRhythmDisorder());
        // The year bytes 0xE8, 0x07 are little-endian 0x07E8 = 2024; Locale.US keeps the formatted
        // digits independent of the default locale.
        assertEquals("2024-03-15 08:30:00",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(first.getMeasurementDate()));
        BloodPressureMeasurement second = received.get(1);
        assertEquals(120, second.getSystolic());
        // 11 kPa is about 82.5 mmHg and the expected value is 82, so the conversion drops the
        // fraction rather than rounding it.
        assertEquals(82, second.getDiastolic());
        assertEquals(66, second.getPulse());
        // Pulse 66 and user 2 come from the bytes 66, 0 and 2; the zero status word leaves the
        // irregular-pulse flag clear.
        assertEquals(2, second.getUserOnMemory());
        assertEquals(false, second.isHeartRhythmDisorder());
    }

    @Test
    public void scaleLiveWeightIsDecoded() {
        BluetoothGatt gatt = connect("BF70");
        // 0x58 live weight, fixed, 75.30 kg in 10 g steps
        notify(gatt, "0000ffe1-0000-1000-8000-00805f9b34fb", 0xE7, 0x58, 1, 0x1D, 0x6A);
        // a packet of another model family is ignored
        notify(gatt, "0000ffe1-0000-1000-8000-00805f9b34fb", 0xF7, 0x58, 0, 0x10, 0x00);

        // Bytes 0x1D, 0x6A read as 0x1D6A = 7530, so 75.30 kg at 10 g per step, and the third byte
        // 1 gives the fixed flag. Because calls keeps only the last arguments, a decoded 0xF7
        // packet would have replaced them with 0x1000 = 4096, 40.96 kg.
        Object[] live = calls.get("didGetLiveWeight");
        assertEquals(75.30, (Double) live[0], 0.001);
        assertEquals(true, live[1]);
    }

    @Test
    public void po60SessionsAreHandedOnWhenTheOximeterDisconnects() {
        BluetoothGatt gatt = connect("PO60");
        // state after the app's record request (getMeasurementDataPO60)
        api.po60Options = PO60Options.getNextMeasuremenDataPO60;
        // 2024-03-15 22:10:05, 3 h (10800 s = 84 * 128 + 48), SpO2 99/90/95, pulse 130/52/61
        // (130 = 0x82: its high bit is bit 3 of byte 1)
        int[] slot = {0xE9, 0x08, 24, 3, 15, 22, 10, 5, 84, 48, 99, 90, 95, 0x02, 52, 61, 0, 0, 0, 0};
        // The checksum is the sum of bytes 0 to 18 kept to seven bits: here 851 & 0x7F = 83.
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += slot[i];
        }
        slot[19] = sum & 0x7F;
        notify(gatt, "0000ff02-0000-1000-8000-00805f9b34fb", slot);
        // notify copies the values into a new byte array each time, so flipping the low bit (83 to
        // 82) affects only the second slot.
        slot[19] ^= 1; // a slot with a wrong checksum is skipped
        notify(gatt, "0000ff02-0000-1000-8000-00805f9b34fb", slot);
        disconnect(gatt);

        @SuppressWarnings("unchecked")
        List<POMeasurements> sessions = (List<POMeasurements>) calls.get("onPoDeviceDisconnected")[1];
        assertEquals(1, sessions.size());
        POMeasurements session = sessions.get(0);
        assertEquals("2024-03-15 22:10:05", session.getStartTime());
        // The end time is the start plus 10800 s, crossing midnight into the 16th, and the
        // duration is given as 180 minutes.
        assertEquals("2024-03-16 01:10:05", session.getEndTime());
        assertEquals(180, session.getDuration());
        assertEquals(99, session.getSPO2MaxVal());
        assertEquals(90, session.getSPO2MinVal());
        assertEquals(95, session.getSPO2AvgVal());
        assertEquals(130, session.getPulseMaxVal());
        assertEquals(52, session.getPulseMinVal());
        assertEquals(61, session.getPulseAvgVal());
    }

    @Test
    public void trustedListIsSavedAndReadBack() throws Exception {
        // the scale accepts the pairing PIN (reply 0x02, status 0)
        notify(connect("BF70"), "0000ffe1-0000-1000-8000-00805f9b34fb", 0xE7, 0x02, 0);
        // The pairing status is the third argument of pairingCompletedForScale.
        assertEquals(BleConstants.STATUS_PIN_ACCEPTED, calls.get("pairingCompletedForScale")[2]);
        // BleApi trusts a found SBF70 itself
        BleUtilities.addDeviceToTrustedList(app, "SANITAS SBF70", "66:77:88:99:AA:BB");
        BleUtilities.addDeviceToTrustedList(app, "SANITAS SBF70", "66:77:88:99:AA:BB");
        // The same name and address were added twice; the counts here and after removal (2 now,
        // one SBF70 left) require the repeat to add no second entry.
        assertEquals(2, api.getTrustedList().size());
        // as Bf800PairingScaleSelectionList unpairs through BleApi: name, then address
        api.removeFromTrustedList("BF70", "00:11:22:33:44:55");

        AppDriver.newProcess(); // read from trusted_list.xml, not from memory
        List<TrustedDevice> trusted = api.getTrustedList();
        assertEquals(1, trusted.size());
        assertEquals("SANITAS SBF70", trusted.get(0).getDeviceName());
        assertEquals("66:77:88:99:AA:BB", trusted.get(0).getDeviceMacAddress());
        assertTrue(BleUtilities.isTrustedDevice(app, "SANITAS SBF70", "66:77:88:99:AA:BB"));
    }

    @Test
    public void eachConnectAttemptClosesTheClientItReplaces() {
        // a connection that fails with status 133 is closed and tried again
        BluetoothGatt failed = connect("SBM67");
        BluetoothDevice monitor = failed.getDevice();
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(failed).isClosed());
        // The retry is counted only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(monitor).getBluetoothGatts().size());

        // an untrusted scale that keeps advertising its pairing state (fe04) is connected once at a time
        api.startScanningDevice();
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("C4:64:E3:00:09:36");
        shadowOf(scale).setName("GS435");
        // The advertisement holds the flags, the complete local name GS435 and a 16-bit service
        // UUID list with 0xFE04; RSSI is -60.
        ScanResult result = new ScanResult(scale, ScanRecord.parseFromBytes(new byte[]{
                2, 0x01, 0x06, 6, 0x09, 'G', 'S', '4', '3', '5', 3, 0x03, 0x04, (byte) 0xFE}), -60, 0);
        // The scanner's only registered callback, the one startScanningDevice added.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();
        // A second identical result; the library must close the first attempt before opening
        // another, leaving two clients of which only the newest is open.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();
        List<BluetoothGatt> attempts = shadowOf(scale).getBluetoothGatts();
        assertEquals(2, attempts.size());
        assertTrue(shadowOf(attempts.get(0)).isClosed());
        assertEquals(false, shadowOf(attempts.get(1)).isClosed());
    }

    @Test
    public void theShorterConstructorsCanScan() throws Exception {
        DeviceDataHelper devices = new DeviceDataHelper(app);
        // Each of these scans registers its own callback, and setUp's api never scans in this
        // test, so exactly two are expected.
        new BluetoothLeApi(app, devices.getObbetiaDevices(3), devices.getObbetiaDevices(1), devices.getObbetiaDevices(4)).startScanningDevice();
        new BluetoothLeApi(app, devices.getObbetiaDevices(3), devices.getObbetiaDevices(1)).startScanningDevice();
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
