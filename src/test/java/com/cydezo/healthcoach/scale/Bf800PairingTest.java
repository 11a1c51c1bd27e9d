package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.overview.LiveWeightActivity;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.dalnenor.bleapi.BleUtilities;
import com.obbetia.connect.devicestub.Bf800Scale;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Bf800PairingTest {

    static final String ADDRESS = "C4:7C:8D:00:70:01";

    /** J33: a BF70 in pairing mode is listed, paired and stored; then the live weight shows and the measurement is stored. */
    @Test
    public void pairsBf70ThenShowsLiveWeightAndStoresTheMeasurement() {
        Application app = RuntimeEnvironment.getApplication();
        TabbedActivity tabbed = guestWithBluetooth();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        GattDevice scale = Bf800Scale.create("BF70", ADDRESS, 0x04);
        ActivityController<Bf800PairingScaleSelectionList> controller = pair("BF70", scale);
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), dashboard.getComponent().getClassName());
        int relationshipId = queryInt("SELECT DeviceClientRelationshipId FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=5 AND UDID='"
                + ADDRESS + "' AND IsTrusted=1");
        controller.pause().stop().destroy();
        scale.disconnect();

        // The scale user of the guest (made by the scale's user screens, which the present code lacks).
        DeviceClientDetails user = new DeviceClientDetails();
        user.setUserId(Constants.USER_ID);
        user.setDeviceClientRelationshipId(relationshipId);
        user.setUuid(4711);
        new DeviceDataHelper(app).insertIntoDeviceClientDetails(user);

        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabbed);
        tabbed = Robolectric.buildActivity(TabbedActivity.class, dashboard).setup().get();
        GattDevice measuring = Bf800Scale.create("BF70", ADDRESS, 0x01);
        advertise(measuring, tabbed);
        AppDriver.settle(tabbed, 1500);
        assertTrue(measuring.isConnected());
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.4, false));
        AppDriver.settle(tabbed, 300);
        LiveWeightActivity live = (LiveWeightActivity) AppDriver.startNext();
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.5, false));
        AppDriver.settle(live, 300);
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.6, true));
        AppDriver.settle(live, 300);
        // The guest of an en-US phone weighs in pounds: 72.6 kg shows as 160.1 lb.
        assertEquals("160.1", ((TextView) live.findViewById(R.id.tvLiveWeightValue)).getText().toString());

        measuring.send(0xFFE1, Bf800Scale.measurement(4711, 1700000000L, 72.6, 21.5));
        AppDriver.settle(live, 500);
        assertTrue(live.isFinishing());
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("SELECT WeightKg, BodyFatPct FROM ScaleMeasurements WHERE UserId=?", new String[]{String.valueOf(Constants.USER_ID)})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(72.6, c.getDouble(0), 0.001);
            assertEquals(21.5, c.getDouble(1), 0.001);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** An SBF70 is found under its Bluetooth name "SANITAS SBF70" and paired as an SBF70 (device 8). */
    @Test
    public void pairsSbf70FoundByItsBluetoothName() {
        guestWithBluetooth();
        pair("SBF70", Bf800Scale.create("SANITAS SBF70", ADDRESS, 0x04));
        assertEquals(1, queryInt("SELECT count(*) FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=8 AND IsTrusted=1"));
    }

    /** J32 unpair: the list of a paired BF70 offers Remove, which deletes the pairing and untrusts the scale. */
    @Test
    public void removingThePairedScaleDeletesThePairing() {
        guestWithBluetooth();
        pair("BF70", Bf800Scale.create("BF70", ADDRESS, 0x04)).pause().stop().destroy();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bf800PairingScaleSelectionList.class)
                .putExtra("device", DeviceDataHelper.getDevice("BF70")).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        Bf800PairingScaleSelectionList screen = Robolectric.buildActivity(Bf800PairingScaleSelectionList.class, intent).setup().get();
        screen.findViewById(R.id.btnPairingRemove).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(1, queryInt("SELECT count(*) FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=5 AND IsDeleted=1 AND IsTrusted=0"));
        assertFalse(BleUtilities.isTrustedDevice(RuntimeEnvironment.getApplication(), "BF70", ADDRESS));
    }

    /** J32 for a BF70: device information shows the scale and the firmware version it reports, and stores the name given there. */
    @Test
    public void deviceInformationShowsTheFirmwareAndStoresTheScaleName() {
        guestWithBluetooth();
        pair("BF70", Bf800Scale.create("BF70", ADDRESS, 0x04)).pause().stop().destroy();

        Bf800DeviceInformation info = Robolectric.buildActivity(Bf800DeviceInformation.class).setup().get();
        AppDriver.settle(info, 500);
        assertEquals("BF70", ((TextView) info.findViewById(R.id.tvDeviceNameData)).getText().toString());
        assertEquals("1.05", ((TextView) info.findViewById(R.id.tvFwVersionData)).getText().toString());
        ((EditText) info.findViewById(R.id.edScaleNameOptionalData)).setText("Bathroom");
        // Back closes the screen through finish(), which Robolectric's onBackPressed passes by.
        info.finish();
        assertEquals("Bathroom", GuestStart.query("SELECT OptionalDeviceName FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=5",
                String.valueOf(Constants.USER_ID)));
    }

    static TabbedActivity guestWithBluetooth() {
        AppDriver.bluetoothOn();
        return GuestStart.newGuest();
    }

    /** Opens the pairing list for {@code device}, taps the scale it lists, and the scale accepts the pairing. */
    static ActivityController<Bf800PairingScaleSelectionList> pair(String device, GattDevice scale) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bf800PairingScaleSelectionList.class)
                .putExtra("device", DeviceDataHelper.getDevice(device)).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        ActivityController<Bf800PairingScaleSelectionList> controller = Robolectric.buildActivity(Bf800PairingScaleSelectionList.class, intent).setup();
        Bf800PairingScaleSelectionList screen = controller.get();
        advertise(scale, screen);
        ListView list = screen.findViewById(R.id.lvPairingScales);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AppDriver.settle(screen, 1000);
        assertTrue(scale.isConnected());
        scale.send(0xFFE1, Bf800Scale.pairing(0));
        AppDriver.settle(screen, 500);
        assertTrue(screen.isFinishing());
        return controller;
    }

    /** Waits for the app's scan and lets the scale advertise to it. */
    private static void advertise(GattDevice scale, Activity screen) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (int t = 0; t < 100 && shadowOf(scanner).getScanCallbacks().isEmpty(); t++) {
            AppDriver.settle(screen, 100);
        }
        scale.advertise();
        AppDriver.settle(screen, 300);
    }

    static int queryInt(String sql) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)})) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
