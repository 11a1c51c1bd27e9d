/*
 * Checks that a BM67 blood-pressure monitor added from its settings screen for user slot 1 stores
 * only that slot's reading. It also checks that a refused passkey opens the wrong-passkey screen.
 * pairAndConnect is the shared setup that each test runs first: it starts a guest dashboard and
 * pauses it, opens the settings screen, picks the slot and saves, then resumes the dashboard and
 * waits for its scan before the monitor advertises. The tests then drive the monitor's traffic and
 * read either the Measurements table or the next started intent. pairAndConnect also fills the
 * tabbed field, so it must run before a test uses that field.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.dalnenor.bleapi.ActivityWrongPasskeyDialog;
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

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BM67DeviceSettingsScreenTest {

    /**
     * Dashboard of the current guest, set by pairAndConnect and used by the tests to let time pass
     * and to read the visible texts.
     */
    private TabbedActivity tabbed;

    /** BM67 added for user slot 1; the reading it sends for that slot lands in Measurements and is shown. */
    @Test
    public void pairsBm67AndStoresTheReadingOfItsSlot() {
        GattDevice bm67 = pairAndConnect(true);
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 8, 15, 0);
        // Two readings five minutes apart, the first tagged with user index 0 and the second with
        // index 1; slot 1 on the settings screen corresponds to index 0, so only the 132/84/71
        // reading may be stored.
        bm67.send(0x2A35, SigReadings.bloodPressure(132, 84, 71, 0, at));
        at.add(Calendar.MINUTE, 5);
        bm67.send(0x2A35, SigReadings.bloodPressure(150, 95, 80, 1, at));
        // The monitor disconnects before the dashboard is settled, so the app finishes the
        // transfer and writes what it received.
        bm67.disconnect();
        AppDriver.settle(tabbed, 1000);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT Systolic, Diastolic, Pulse, MeasurementTime FROM Measurements WHERE UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)})) {
            // Exactly one row is expected: the index-0 reading is kept and the index-1 reading
            // (150/95/80) is dropped.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(132, c.getInt(0));
            assertEquals(84, c.getInt(1));
            assertEquals(71, c.getInt(2));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // the blood-pressure view, opened when the settings screen closed, and then the dashboard show it.
        assertTrue(String.join("|", AppDriver.visibleTexts(tabbed)).contains("132/84 mmHg 71 /min"));
        // Popping the back stack leaves the blood-pressure view, so the dashboard card is what is
        // visible next.
        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        List<String> card = AppDriver.visibleTexts(tabbed);
        assertTrue(card.toString(), card.contains("132") && card.contains("84"));
    }

    /** A BM67 that is not bonded and refuses the passkey: the app opens ActivityWrongPasskeyDialog for it. */
    @Test
    public void refusedPasskeyOpensTheWrongPasskeyDialog() {
        GattDevice bm67 = pairAndConnect(false);
        bm67.refusePasskey();
        AppDriver.settle(tabbed, 300);

        // The wrong-passkey screen is not launched in this test; the assertions read the intent
        // the app asked Robolectric to start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityWrongPasskeyDialog.class.getName(), next.getComponent().getClassName());
        assertEquals("BM67", next.getStringExtra("deviceName"));
    }

    /** A guest adds BM67 for slot 1 in its settings screen, then the dashboard connects to the monitor it finds. */
    private GattDevice pairAndConnect(boolean bonded) {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        tabbed = GuestStart.newGuest();
        // The dashboard is paused as if the settings screen covered it; AppDriver.resume brings it
        // back below, and the scan loop waits for the dashboard's scan after that.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        GattDevice bm67 = new GattDevice("BM67", "A4:C1:38:00:06:7B").service(0x1810, 0x2A35);
        // An unbonded monitor has to go through the passkey exchange, which the refused-passkey
        // test relies on.
        if (bonded) {
            bm67.bonded();
        }

        Intent intent = new Intent(app, BM67DeviceSettingsScreen.class)
                .putExtra("device", DeviceDataHelper.getDevice("BM67")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        BM67DeviceSettingsScreen screen = Robolectric.buildActivity(BM67DeviceSettingsScreen.class, intent).setup().get();
        ListView slots = screen.findViewById(R.id.lstUsersList);
        // A freshly opened screen shows no validation message before any slot is chosen.
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.lblValidationSettings).getVisibility());
        // Position 1 picks user slot 1 and position 6 is the row that saves; after that the screen
        // must be finishing.
        slots.performItemClick(null, 1, 1);
        slots.performItemClick(null, 6, 6);
        AppDriver.settle(screen, 500);
        assertTrue(screen.isFinishing());
        AppDriver.resume(tabbed);

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Waits at most 100 steps of 100 ms for the dashboard to register a scan callback, so the
        // monitor does not advertise before anything listens.
        for (int t = 0; t < 100 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(tabbed, 100);
        }
        bm67.advertise();
        AppDriver.settle(tabbed, 500);
        assertTrue(bm67.isConnected());
        return bm67;
    }
}
