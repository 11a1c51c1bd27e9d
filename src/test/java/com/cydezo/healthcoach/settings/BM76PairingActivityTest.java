/*
 * Checks that a BM76 monitor added from Settings goes through its pairing screen to the BM67 slot
 * screen. After slot 1 is saved, only the slot-1 reading may be stored, and it must carry the BM76
 * device id. The test opens the pairing activity over a paused guest dashboard and follows the
 * next started screen. It then resumes the dashboard and waits for its scan, lets the bonded
 * monitor advertise, send two readings and disconnect, and finally reads the Measurements table.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.devicestub.SigReadings;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BM76PairingActivityTest {

    /** BM76: the pairing step leads to the slot screen; after slot 1 is chosen the BM76's reading for that slot lands in Measurements. */
    @Test
    public void pairsBm76AndStoresTheReadingOfItsSlot() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        TabbedActivity tabbed = GuestStart.newGuest();
        // Paused as if covered by the pairing screen; the dashboard is resumed after the slot is
        // saved, and the scan loop below waits for its scan.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        // Bonded from the start, so the connection involves no passkey step.
        GattDevice bm76 = new GattDevice("BM76", "A4:C1:38:00:07:6B").service(0x1810, 0x2A35).bonded();

        Intent intent = new Intent(app, BM76PairingActivity.class)
                .putExtra("device", DeviceDataHelper.getDevice("BM76")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        BM76PairingActivity pairing = Robolectric.buildActivity(BM76PairingActivity.class, intent).setup().get();
        pairing.findViewById(R.id.btnNext).performClick();
        // The Next button starts the slot screen as a new activity, and startNext returns that
        // activity from the pending intent.
        Activity screen = AppDriver.startNext();
        assertTrue(screen instanceof BM67DeviceSettingsScreen);
        ListView slots = screen.findViewById(R.id.lstUsersList);
        // Position 1 is slot 1 and position 6 is the saving row; the screen finishing shows the
        // choice was accepted.
        slots.performItemClick(null, 1, 1);
        slots.performItemClick(null, 6, 6);
        AppDriver.settle(screen, 500);
        assertTrue(screen.isFinishing());
        AppDriver.resume(tabbed);

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Waits up to 100 steps of 100 ms until a scan callback exists; advertising earlier would
        // reach no scanner.
        for (int t = 0; t < 100 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(tabbed, 100);
        }
        bm76.advertise();
        AppDriver.settle(tabbed, 500);
        assertTrue(bm76.isConnected());
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 8, 15, 0);
        // Index 0 is slot 1's reading; the index-1 reading sent five minutes later must not be
        // stored, which the row count of 1 checks.
        bm76.send(0x2A35, SigReadings.bloodPressure(132, 84, 71, 0, at));
        at.add(Calendar.MINUTE, 5);
        bm76.send(0x2A35, SigReadings.bloodPressure(150, 95, 80, 1, at));
        bm76.disconnect();
        AppDriver.settle(tabbed, 1000);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT Systolic, Diastolic, Pulse, DeviceId FROM Measurements WHERE UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)})) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(132, c.getInt(0));
            assertEquals(84, c.getInt(1));
            assertEquals(71, c.getInt(2));
            // Although the slot screen belongs to BM67, the stored row must carry BM76's device
            // id.
            assertEquals(Enumeration.CVSDeviceId.BM76.getValue(), c.getInt(3));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
