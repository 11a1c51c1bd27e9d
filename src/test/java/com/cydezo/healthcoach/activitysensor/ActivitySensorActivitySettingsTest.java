/*
 * Robolectric tests of the activity sensor settings screen, driven against the simulated AS81 from
 * the device stub. The first test pairs a new sensor. It waits for the screen to start a Bluetooth
 * LE scan, lets the stub advertise, follows the connection into the sync screen, and then checks
 * the stored pairing, the settings and alarm bytes the sensor received, and the step and sleep
 * rows written to the database. The second test seeds a pairing directly and checks that Remove
 * undoes it.
 */
package com.cydezo.healthcoach.activitysensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.obbetia.connect.devicestub.ActivitySensorDevice;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySensorActivitySettingsTest {

    /**
     * A guest pairs an AS81 in its settings screen; the app writes the user's goal and alarm to
     * it, the sync screen closes once the alarm is set, and the sensor's steps and sleep land in
     * ASMeasurements/ASMeasurementDetails and SleepMaster/SleepDetails.
     */
    @Test
    public void pairsTheSensorWritesSettingsAndAlarmAndStoresStepsAndSleep() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        TabbedActivity tabbed = GuestStart.newGuest();
        // Drives the tabbed screen into the paused state.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        // The settings object is static shared state, which the settings screen reads when it
        // writes to the sensor. Changing it here sets what the sensor must receive.
        ActivitySensorSettings settings = Constants.currentUserActivitySensorSettings;
        settings.setGoalSteps(12345);
        settings.setAlarmStatus(true);
        settings.setAlarmHour(6);
        settings.setAlarmMinute(45);
        // Today 4321 steps in 50 min; two days of history; six sleep slots (deep, light, awake).
        ActivitySensorDevice as81 = new ActivitySensorDevice("AS81", "A4:C1:38:00:08:81", 4321, 50,
                new int[][]{{8000, 90, 10000, 70}, {3000, 30, 10000, 70}}, new int[]{40, 10, 10, 20, 20, 10});

        Intent intent = new Intent(app, ActivitySensorActivitySettings.class)
                .putExtra("device", DeviceDataHelper.getDevice("AS81")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        // FROM_SETTINGS in the "From" extra selects the settings-screen entry path.
        ActivitySensorActivitySettings screen = Robolectric.buildActivity(ActivitySensorActivitySettings.class, intent).setup().get();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Waits up to 150 rounds of 100 ms for the screen to register a scan callback. Advertising
        // before that point would go unseen.
        for (int t = 0; t < 150 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(screen, 100);
        }
        as81.gatt.advertise();
        // Idling the main looper delivers the scan result and the connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(as81.gatt.isConnected());
        ActivitySensorSyncSettings sync = (ActivitySensorSyncSettings) AppDriver.startNext();
        AppDriver.settle(sync, 3000);

        assertTrue(sync.isFinishing());
        assertTrue(screen.isFinishing());
        // The pairing stores the sensor's Bluetooth address as its Udid.
        assertEquals("A4:C1:38:00:08:81", new DeviceDataHelper(app)
                .getDeviceClientRelationshipForUserId(Constants.USER_ID, DeviceDataHelper.getDevice("AS81").getDeviceId()).getUdid());
        byte[] written = as81.userSettings.get(0);
        assertEquals(16, written.length);
        // Goal steps are read little-endian from bytes 3 to 5, with the top bit of byte 5 masked.
        // 12345 is 0x3039, so the bytes are 0x39, 0x30 and 0x00.
        assertEquals(12345, (written[3] & 0xFF) | (written[4] & 0xFF) << 8 | (written[5] & 0x7F) << 16);
        // The last two bytes of the first alarm write are the hour 6 and minute 45 set above.
        assertArrayEquals(new byte[]{0, (byte) 0x80, 6, 45}, as81.alarms.get(0));

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] user = {String.valueOf(Constants.USER_ID)};
        try (Cursor days = db.rawQuery("SELECT d.StepWalked, d.NormalDuration FROM ASMeasurements m JOIN ASMeasurementDetails d"
                + " ON d.ASMeasurementId=m.ASMeasurementId WHERE m.UserId=? ORDER BY m.MeasurementDate DESC", user);
             Cursor sleep = db.rawQuery("SELECT DeepSleep, LightSleep, Awake, (SELECT count(*) FROM SleepDetails s"
                     + " WHERE s.SleepMasterId=m.SleepMasterId) FROM SleepMaster m WHERE UserId=?", user)) {
            // Three days are expected: today plus the two history entries, newest first because of
            // the descending MeasurementDate order.
            assertEquals(3, days.getCount());
            // NormalDuration is expected in seconds, which is minutes times 60. For example,
            // today's 50 minutes becomes 3000.
            int[][] expected = {{4321, 50 * 60}, {8000, 90 * 60}, {3000, 30 * 60}};
            for (int[] day : expected) {
                assertTrue(days.moveToNext());
                assertEquals(day[0], days.getInt(0));
                assertEquals(day[1], days.getInt(1));
            }
            assertEquals(1, sleep.getCount());
            assertTrue(sleep.moveToFirst());
            // The six sleep slots give one SleepMaster row with totals of deep 30, light 20 and
            // awake 10.
            assertEquals(30, sleep.getInt(0));
            assertEquals(20, sleep.getInt(1));
            assertEquals(10, sleep.getInt(2));
            // One SleepDetails row is expected per slot.
            assertEquals(6, sleep.getInt(3));
        } finally {
            // Runs after try-with-resources has closed both cursors.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** A paired sensor's screen says so; Remove ends the pairing and forgets the sensor's address. */
    @Test
    public void removingThePairedSensorEndsThePairing() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the LE feature flag is set here, because this test needs no scan or connection.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        GuestStart.newGuest();
        DeviceDataHelper devices = new DeviceDataHelper(app);
        Device as81 = DeviceDataHelper.getDevice("AS81");
        DeviceClientRelationship pairing = new DeviceClientRelationship();
        pairing.setUserId(Constants.USER_ID);
        pairing.setDeviceId(as81.getDeviceId());
        pairing.setDeviceName("AS81");
        pairing.setUdid("A4:C1:38:00:08:81");
        pairing.setTrusted(true);
        // The pairing is written straight to the database instead of being made through a scan.
        devices.insertIntoDeviceClientRelationship(pairing);
        Constants.currentUserActivitySensorSettings.setMacAddress("A4:C1:38:00:08:81");

        Intent intent = new Intent(app, ActivitySensorActivitySettings.class).putExtra("device", as81);
        ActivitySensorActivitySettings screen = Robolectric.buildActivity(ActivitySensorActivitySettings.class, intent).setup().get();
        // The pairing status label ends with the paired device's name.
        assertTrue(((TextView) screen.findViewById(R.id.tvSensorPairingStatus)).getText().toString().endsWith("AS81"));
        screen.findViewById(R.id.btnSensorRemove).performClick();

        assertTrue(screen.isFinishing());
        assertNull(devices.getDeviceClientRelationshipForUserId(Constants.USER_ID, as81.getDeviceId()));
        // Remove clears the MAC address to an empty string, not null.
        assertEquals("", Constants.currentUserActivitySensorSettings.getMacAddress());
    }
}
