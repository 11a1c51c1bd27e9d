package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.cydezo.healthcoach.settings.CloudAccountSteps;
import com.cydezo.util.BleApi;
import com.dalnenor.bleapi.BleUtilities;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.devicestub.Bf800Scale;
import com.obbetia.connect.devicestub.GattDevice;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Bf800PairingTest {

    static final String ADDRESS = "C4:7C:8D:00:70:01";

    /** A guest pairs a BF70 from its list; the scale user is made on the scale, and the guest's weighing is stored and shown. */
    @Test
    public void guestPairsBf70AndItsWeighingIsStoredAndShown() {
        // The guest of an en-US phone weighs in pounds: 72.6 kg shows as 160.1 lb.
        pairAndWeigh(guestWithBluetooth(), "BF70", new Bf800Scale("BF70", ADDRESS), "160.1");
        assertEquals(101, queryInt(SCALE_USER + " AND r.DeviceId=5"));
    }

    /** For a cloud user: an SBF70, found under its Bluetooth name, gets a scale user with the UUID the cloud hands out. */
    @Test
    public void cloudUserPairsSbf70AndItsWeighingIsStoredAndShown() throws Exception {
        AppDriver.newProcess();
        CloudServer server = CloudServer.start(0);
        try {
            Constants.SERVER_ROOT = server.getRoot();
            server.createUser("scale@example.org", "Secret#123", "Sam", "Scale");
            CloudAccountSteps.networkUp();
            AppDriver.bluetoothOn();
            TabbedActivity tabbed = CloudAccountSteps.logIn("scale@example.org", "Secret#123");
            CloudAccountSteps.dropPendingScreens();
            pairAndWeigh(tabbed, "SBF70", new Bf800Scale("SANITAS SBF70", ADDRESS), "72.6");
            assertEquals(10000, queryInt(SCALE_USER + " AND r.DeviceId=8"));
        } finally {
            server.stop();
        }
    }

    /** The UUID of the user's scale user, stored for its trusted pairing. */
    private static final String SCALE_USER = "SELECT d.UUID FROM DeviceClientDetails d JOIN DeviceClientRelationship r"
            + " ON r.DeviceClientRelationshipId = d.DeviceClientRelationshipID WHERE r.UserId=? AND r.IsTrusted=1";

    /**
     * Pairs {@code scale} from its list over the paused dashboard; after a relaunch it wakes for a weighing:
     * the live weight shows {@code shown}, the measurement is stored at its own time and the weight card shows it.
     */
    private static void pairAndWeigh(TabbedActivity tabbed, String device, Bf800Scale scale, String shown) {
        tabbed = pairAndRelaunch(tabbed, device, scale);
        GattDevice measuring = wake(scale, tabbed, 0x01);
        LiveWeightActivity live = liveWeight(measuring, tabbed, shown);

        long seconds = System.currentTimeMillis() / 1000 - 60;
        measuring.send(0xFFE1, scale.measurement(seconds, 72.6, 21.5));
        AppDriver.settle(live, 1500);
        assertTrue(live.isFinishing());
        assertEquals("72.6|21.5|" + localTime(seconds), GuestStart.query("SELECT WeightKg || '|' || BodyFatPct || '|' || MeasurementTime"
                + " FROM ScaleMeasurements WHERE UserId=?", String.valueOf(Constants.USER_ID)));
        AppDriver.resume(tabbed);
        AppDriver.settle(tabbed, 1000);
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains(shown));
    }

    /** The weighings a BF70 kept of its user while the phone was away are stored at their own date and time. */
    @Test
    public void weighingsKeptOnTheScaleAreStoredAtTheirOwnTime() {
        Bf800Scale scale = new Bf800Scale("BF70", ADDRESS);
        TabbedActivity tabbed = pairAndRelaunch(guestWithBluetooth(), "BF70", scale);
        long yesterday = sevenFifteen(-1);
        long dayBefore = sevenFifteen(-2);
        scale.keep(101, dayBefore, 73.5, 22.0);
        scale.keep(101, yesterday, 73.1, 21.8);

        wake(scale, tabbed, 0x01);
        AppDriver.settle(tabbed, 3000);
        assertEquals(localTime(dayBefore) + "|73.5," + localTime(yesterday) + "|73.1", GuestStart.query("SELECT group_concat(t, ',') FROM"
                + " (SELECT MeasurementTime || '|' || WeightKg AS t FROM ScaleMeasurements WHERE UserId=? ORDER BY MeasurementTime)",
                String.valueOf(Constants.USER_ID)));
    }

    /** A weighing the BF70 recognised no user for, confirmed with Yes on the live weight screen, is the user's at its own time. */
    @Test
    public void unrecognisedWeighingAssignedFromTheLiveScreenIsStoredAtItsOwnTime() {
        Bf800Scale scale = new Bf800Scale("BF70", ADDRESS);
        TabbedActivity tabbed = pairAndRelaunch(guestWithBluetooth(), "BF70", scale);
        GattDevice measuring = wake(scale, tabbed, 0x01);
        LiveWeightActivity live = liveWeight(measuring, tabbed, "160.1");

        long seconds = System.currentTimeMillis() / 1000 - 60;
        measuring.send(0xFFE1, scale.unrecognised(seconds, 72.6, 21.5));
        AppDriver.settle(live, 500);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(live.getString(R.string.unkown_measurement_meassage), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(live, 1500);

        assertTrue(live.isFinishing());
        assertEquals("72.6|" + localTime(seconds), GuestStart.query("SELECT WeightKg || '|' || MeasurementTime FROM ScaleMeasurements"
                + " WHERE UserId=?", String.valueOf(Constants.USER_ID)));
        assertTrue(scale.unknownIds().isEmpty());
    }

    /** Another trusted scale shows up while the dashboard is with the paired one: the app connects to the scale it picks, the paired one. */
    @Test
    public void anotherTrustedScaleLeavesTheAppOnThePickedScale() throws Exception {
        Bf800Scale scale = new Bf800Scale("BF70", ADDRESS);
        TabbedActivity tabbed = pairAndRelaunch(guestWithBluetooth(), "BF70", scale);
        GattDevice paired = wake(scale, tabbed, 0x01);
        // the other scale is one this phone trusts too, listed after the paired one
        BleUtilities.addDeviceToTrustedList(RuntimeEnvironment.getApplication(), "BF70", "C4:7C:8D:00:70:02");
        BleApi.getInstance(RuntimeEnvironment.getApplication()).updateTrustedList();
        paired.advertise();
        GattDevice other = new Bf800Scale("BF70", "C4:7C:8D:00:70:02").device(0x01);
        other.advertise();
        AppDriver.settle(tabbed, 2500);
        assertFalse(other.isConnected());
        assertTrue(paired.isConnected());
    }

    /** Pairs {@code scale} from its list over the paused dashboard and relaunches the dashboard as the pairing screen does. */
    private static TabbedActivity pairAndRelaunch(TabbedActivity tabbed, String device, Bf800Scale scale) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        GattDevice pairing = scale.device(0x04);
        ActivityController<Bf800PairingScaleSelectionList> controller = pair(device, pairing);
        Intent dashboard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), dashboard.getComponent().getClassName());
        controller.pause().stop().destroy();
        pairing.disconnect();

        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabbed);
        return Robolectric.buildActivity(TabbedActivity.class, dashboard).setup().get();
    }

    /** The scale wakes advertising {@code state} and the dashboard connects to it. */
    private static GattDevice wake(Bf800Scale scale, TabbedActivity tabbed, int state) {
        GattDevice measuring = scale.device(state);
        advertise(measuring, tabbed);
        AppDriver.settle(tabbed, 2500);
        assertTrue(measuring.isConnected());
        return measuring;
    }

    /** The scale sends live weights up to a fixed 72.6 kg; the live weight screen opens and shows {@code shown}. */
    private static LiveWeightActivity liveWeight(GattDevice measuring, TabbedActivity tabbed, String shown) {
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.4, false));
        AppDriver.settle(tabbed, 300);
        LiveWeightActivity live = (LiveWeightActivity) AppDriver.startNext();
        // The live view takes its unit from its first reading and shows the readings after it.
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.5, false));
        AppDriver.settle(live, 300);
        measuring.send(0xFFE1, Bf800Scale.liveWeight(72.6, true));
        AppDriver.settle(live, 300);
        assertEquals(shown, ((TextView) live.findViewById(R.id.tvLiveWeightValue)).getText().toString());
        return live;
    }

    /** 07:15 local time {@code days} from today, in seconds since 1970. */
    private static long sevenFifteen(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 15);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static String localTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /** Unpair: the list of a paired BF70 offers Remove, which deletes the pairing and untrusts the scale. */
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

    /** For a BF70: device information shows the scale and the firmware version it reports, and stores the name given there. */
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

    /** Opens the pairing list for {@code device}, taps the scale it lists, the scale accepts the pairing and the app's user. */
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
        // The app then creates its user on the scale (a cloud user's UUID comes from the cloud first).
        for (int t = 0; t < 50 && !screen.isFinishing(); t++) {
            AppDriver.settle(screen, 100);
        }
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
