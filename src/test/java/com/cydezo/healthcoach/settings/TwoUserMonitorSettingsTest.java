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
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** SBM67, and the two-user monitors SBM37, SBC53, BC57 and BM81, each with its own screens and store path. */
@RunWith(RobolectricTestRunner.class)
public class TwoUserMonitorSettingsTest {

    private TabbedActivity tabbed;

    /** SBM37 (it advertises as "Sanitas SBM37") added for user 1: only user 1's reading is stored. */
    @Test
    public void sbm37StoresTheReadingOfItsUser() {
        assertStoresUserOnesReading(open(SBM37DeviceSettingsScreen.class, "SBM37"), "Sanitas SBM37", 0);
    }

    /** SBC53 added for user 1: only user 1's reading is stored. */
    @Test
    public void sbc53StoresTheReadingOfItsUser() {
        assertStoresUserOnesReading(open(SBC53DeviceSettingsScreen.class, "SBC53"), "SBC53", 0);
    }

    /** BC57 added for user 1 (it numbers its users from 1): only user 1's reading is stored. */
    @Test
    public void bc57StoresTheReadingOfItsUser() {
        assertStoresUserOnesReading(open(BC57DeviceSettingsScreen.class, "BC57"), "BC57", 1);
    }

    /** BM81's pairing screen leads to its settings screen; added for user 1, only user 1's reading is stored. */
    @Test
    public void bm81PairsThroughItsPairingScreenAndStoresTheReadingOfItsUser() {
        Activity pairing = open(BM81PairingDeviceScreen.class, "BM81");
        pairing.findViewById(R.id.btnNext).performClick();
        assertTrue(pairing.isFinishing());
        assertStoresUserOnesReading(AppDriver.startNext(), "BM81", 0);
    }

    /**
     * SBM67: its pairing screen leads to its settings screen (slot 1, saved in row 6); the monitor
     * bonds when the dashboard connects, the dashboard shows the transfer, and slot 1's reading is stored.
     */
    @Test
    public void sbm67BondsWhenConnectedAndStoresTheReadingOfItsSlot() {
        Activity pairing = open(SBM67PairingDeviceScreen.class, "SBM67");
        pairing.findViewById(R.id.btnNext).performClick();
        assertStoresUserOnesReading(AppDriver.startNext(), "SBM67", 0, 6, false);
    }

    /** A new guest's dashboard, paused, then the device's screen opened from Settings. */
    private Activity open(Class<? extends Activity> screenClass, String deviceName) {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        tabbed = GuestStart.newGuest();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        Intent intent = new Intent(app, screenClass)
                .putExtra("device", DeviceDataHelper.getDevice(deviceName)).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        return Robolectric.buildActivity(screenClass, intent).setup().get();
    }

    private void assertStoresUserOnesReading(Activity screen, String advertisedName, int userOne) {
        assertStoresUserOnesReading(screen, advertisedName, userOne, 4, true);
    }

    private void assertStoresUserOnesReading(Activity screen, String advertisedName, int userOne, int saveRow, boolean bonded) {
        GattDevice monitor = new GattDevice(advertisedName, "A4:C1:38:00:05:37").service(0x1810, 0x2A35);
        if (bonded) {
            monitor.bonded();
        }
        ListView users = screen.findViewById(R.id.lstUsersList);
        users.performItemClick(null, 1, 1);
        users.performItemClick(null, saveRow, saveRow);
        AppDriver.settle(screen, 500);
        assertTrue(screen.isFinishing());
        AppDriver.resume(tabbed);

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (int t = 0; t < 150 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(tabbed, 100);
        }
        monitor.advertise();
        AppDriver.settle(tabbed, 500);
        assertTrue(monitor.isConnected());
        if (!bonded) {
            monitor.acceptPasskey();
            AppDriver.settle(tabbed, 300);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 8, 15, 0);
        monitor.send(0x2A35, SigReadings.bloodPressure(128, 82, 66, userOne, at));
        at.add(Calendar.MINUTE, 5);
        monitor.send(0x2A35, SigReadings.bloodPressure(150, 95, 80, userOne + 1, at));
        monitor.disconnect();
        AppDriver.settle(tabbed, 1000);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT Systolic, Diastolic, Pulse FROM Measurements WHERE UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)})) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(128, c.getInt(0));
            assertEquals(82, c.getInt(1));
            assertEquals(66, c.getInt(2));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
