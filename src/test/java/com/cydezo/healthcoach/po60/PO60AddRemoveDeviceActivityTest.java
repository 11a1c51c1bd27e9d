/*
 * Adds a PO60 pulse oximeter from the settings, then lets a stubbed GATT device advertise, answer
 * the app's writes and send one stored session. It then checks the single POMeasurements row the
 * app stores for the current user.
 */
package com.cydezo.healthcoach.po60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.devicestub.Po60Replies;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PO60AddRemoveDeviceActivityTest {

    /** PO60 added; after the time sync it hands over a stored session, which lands in POMeasurements. */
    @Test
    public void addsPo60AndStoresTheSessionItSends() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        TabbedActivity tabbed = GuestStart.newGuest();
        // The tabbed screen is paused while the add screen is in front, as the system would do,
        // and resumed once the device is added.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, 5, 22, 10, 0);
        // The stub answers a write starting with 0x83 with the time-sync acknowledgement. A write
        // starting with 0x99, 0 gets one stored record, after which the stub drops the link.
        GattDevice po60 = new GattDevice("PO60", "00:1C:05:00:60:60").service(0xFF12, 0xFF01, 0xFF02).bonded()
                .onWrite(0xFF01, (device, written) -> {
                    if (written[0] == (byte) 0x83) {
                        device.send(0xFF02, Po60Replies.TIME_SYNC_ACK);
                    } else if (written[0] == (byte) 0x99 && written[1] == 0) {
                        // The assertions read each array as max, min, average: SpO2 min 94 and
                        // average 97, pulse max 130. The 600 comes back as a Duration of 10.
                        device.send(0xFF02, Po60Replies.record(start, 600, new int[]{99, 94, 97}, new int[]{130, 58, 64}));
                        device.disconnect();
                    }
                });

        Intent intent = new Intent(app, PO60AddRemoveDeviceActivity.class)
                .putExtra("device", DeviceDataHelper.getDevice("PO60")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        PO60AddRemoveDeviceActivity screen = Robolectric.buildActivity(PO60AddRemoveDeviceActivity.class, intent).setup().get();
        screen.findViewById(R.id.add_po60_device).performClick();
        // added from the settings, the screen closes back to them and starts no second tabbed screen
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabbed);

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Waits up to 100 rounds of 100 ms for the app to register a BLE scan, so the
        // advertisement goes out only once a scan is listening.
        for (int t = 0; t < 100 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(tabbed, 100);
        }
        po60.advertise();
        // The settle gives the connect, time sync and record transfer time to finish before the
        // database is read.
        AppDriver.settle(tabbed, 1500);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT SPO2MinVal, SPO2AvgVal, PulseMaxVal, StartTime, Duration FROM POMeasurements WHERE UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)})) {
            // Exactly one row proves the session was stored once for the current user.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(94, c.getInt(0));
            assertEquals(97, c.getInt(1));
            assertEquals(130, c.getInt(2));
            // Column 4 is Duration; StartTime in column 3 is selected but not checked.
            assertEquals(10, c.getInt(4));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
