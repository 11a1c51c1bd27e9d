/*
 * Runs TemperatureConnectionActivity against a stub GATT thermometer from pairing to removal. The
 * test waits for the screen's scan, lets the stub advertise and connect, then sends one
 * temperature reading and disconnects. It checks the jump to TabbedActivity, the stored device
 * relationship and the single TemperatureMeasurements row. A second screen built from the same
 * intent removes the device and must clear the saved last-connected address.
 */
package com.cydezo.healthcoach.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.cydezo.util.BleApi;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.devicestub.SigReadings;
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
public class TemperatureConnectionActivityTest {

    /** Pairing an FT95 stores its relationship, and the reading it sends lands in TemperatureMeasurements. */
    @Test
    public void pairsFt95AndStoresItsReading() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        GuestStart.newGuest();
        // The stub offers service 0x1809 with characteristic 0x2A1C and is already bonded; its
        // address is the one the preference check near the end expects.
        GattDevice ft95 = new GattDevice("FT95", "C0:26:DA:00:09:5A").service(0x1809, 0x2A1C).bonded();

        Intent intent = new Intent(app, TemperatureConnectionActivity.class)
                .putExtra("device", DeviceDataHelper.getDevice("FT95")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        TemperatureConnectionActivity screen = Robolectric.buildActivity(TemperatureConnectionActivity.class, intent).setup().get();
        // Up to 100 rounds of 100 ms, about 10 s of app time, until the screen has registered an
        // LE scan callback; an advertisement sent before that would reach no scanner.
        for (int t = 0; t < 100 && shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(screen, 100);
        }
        ft95.advertise();
        AppDriver.settle(screen, 500);
        // The test never connects the stub itself, so the connection must follow from the
        // advertisement and half a second of app time.
        assertTrue(ft95.isConnected());

        Calendar at = Calendar.getInstance();
        // Calendar.set keeps the milliseconds of the current time, which the seconds-precision
        // stored time checked below leaves out.
        at.set(2024, Calendar.MARCH, 5, 7, 30, 0);
        ft95.send(0x2A1C, SigReadings.temperature(38.25, at));
        ft95.disconnect();
        // The checks run only after the disconnect and a full second of app time; by then the
        // reading must be stored and TabbedActivity requested.
        AppDriver.settle(screen, 1000);

        // getNextStartedActivity takes the intent off Robolectric's record of started activities.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(new DeviceDataHelper(app).getDeviceClientRelationshipForUserId(Constants.USER_ID, DeviceDataHelper.getDevice("FT95").getDeviceId()));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT Celsius, MeasurementTime FROM TemperatureMeasurements WHERE UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)})) {
            assertTrue(c.moveToFirst());
            assertEquals(38.25, c.getDouble(0), 0.001);
            assertEquals("2024-03-05 07:30:00", c.getString(1));
            // Exactly one row for the user, so the reading is stored once.
            assertEquals(1, c.getCount());
        } finally {
            // Closing in finally balances openDatabase even when an assertion above fails.
            DatabaseManager.getInstance().closeDatabase();
        }

        // removing the thermometer forgets it as the last connected one
        SharedPreferences connection = app.getSharedPreferences(BleApi.CONNECTION_PREFERENCES, Context.MODE_PRIVATE);
        // Pairing saved the thermometer's MAC under the temperature key of the connection
        // preferences.
        assertEquals("C0:26:DA:00:09:5A", connection.getString("pref_last_connected_device_mac_temperature", null));
        // A new screen from the same intent, since the first has moved on to TabbedActivity.
        screen = Robolectric.buildActivity(TemperatureConnectionActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnRemoveDevice).performClick();
        AppDriver.settle(screen, 500);
        // assertNull needs the key gone or null; an empty string left behind would fail.
        assertNull(connection.getString("pref_last_connected_device_mac_temperature", null));
    }
}
