package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.cydezo.WelcomeScreenNew;
import com.obbetia.connect.cloudstub.CloudServer;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.scale.Gs435Scale.DeviceAddWeightSettingActivityLevel;
import com.cydezo.healthcoach.scale.Gs435Scale.GS435ScaleSetting;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleExistingUserAssignPin;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleInstruction;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAllocation;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAssignAndCreate;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BleApi;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.SBF73ScaleService;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.devicestub.SmartScale;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.squareup.otto.Subscribe;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartScalePairingTest {

    private final List<OverviewDataUpdateEvent> dashboardUpdates = new ArrayList<>();

    /**
     * A new BF720 gets a scale user (initials, activity level) from ScaleInstruction; its
     * reading lands in ScaleMeasurements, and once the dashboard resumes, the scale still lists that
     * user and its next weighing is stored too, without asking to create the user again.
     */
    @Test
    public void pairsBf720AndStoresItsReading() throws Exception {
        offerService(BF720ScaleService.class);
        TabbedActivity tabbed = GuestStart.newGuest();
        GattDevice scale = pairAndMeasure(tabbed, "BF720", 11, BF720ScaleService.class);

        // The scale switches off; back on the dashboard, the app finds it again when it wakes for the next weighing.
        scale.disconnect();
        AppDriver.settle(tabbed, 1000);
        AppDriver.resume(tabbed);
        for (int t = 0; t < 100 && !scale.isConnected(); t++) {
            AppDriver.settle(tabbed, 100);
            scale.advertise();
        }
        AppDriver.settle(tabbed, 4000);
        scale.send(0x2A9D, SmartScale.weight(74.0, 1, 24.2, Calendar.getInstance()));
        scale.send(0x2A9C, SmartScale.bodyComposition(21.0, 40.5, 57.0, 40.0, 498.0));
        AppDriver.settle(tabbed, 1000);
        assertEquals("75.0|74.0", GuestStart.query("SELECT GROUP_CONCAT(WeightKg, '|') FROM ScaleMeasurements WHERE UserId=?",
                String.valueOf(Constants.USER_ID)));
        assertEquals(2, dashboardUpdates.size());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertFalse(prompt != null && prompt.isShowing() && prompt.findViewById(R.id.Remove) != null);

        // the service reports itself unbound: the app lets go of it, so the next start binds again
        BleApiForNewScale.bf720ScaleService.onUnbind(new Intent());
        assertNull(BleApiForNewScale.bf720ScaleService);
    }

    /** A cloud user's new scale user takes its UUID from the cloud (token, GetMaxUUIDfromUserDevices), not the offline range. */
    @Test
    public void cloudUserGetsTheScaleUuidFromTheServer() throws Exception {
        AppDriver.newProcess();
        CloudServer server = CloudServer.start(0);
        try {
            Constants.SERVER_ROOT = server.getRoot();
            offerService(BF720ScaleService.class);
            server.createUser("scale@example.org", "Secret#123", "Sam", "Scale");
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            List<Activity> start = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 4, 10000);
            ((WelcomeScreenNew) start.get(start.size() - 2)).findViewById(R.id.btn_fragment_login).performClick();
            LogInScreenNew login = (LogInScreenNew) AppDriver.startNext();
            ((EditText) login.findViewById(R.id.ed_login_emailadd)).setText("scale@example.org");
            ((EditText) login.findViewById(R.id.ed_login_password)).setText("Secret#123");
            login.findViewById(R.id.btn_name_info_next).performClick();
            List<Activity> reached = AppDriver.follow(login, 1, 15000);
            TabbedActivity tabbed = (TabbedActivity) reached.get(reached.size() - 1);
            AppDriver.settle(tabbed, 3000);
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // screens the dashboard asked for and nobody opens
            }

            pairAndMeasure(tabbed, "BF720", 11, BF720ScaleService.class);
            // the first scale UUID the cloud hands out
            assertEquals("10000", GuestStart.query("SELECT UUID FROM DeviceClientDetails WHERE UserId=?",
                    String.valueOf(Constants.USER_ID)));
        } finally {
            server.stop();
        }
    }

    /** The same for an SBF73, which runs through its own service and BleApiForNewScaleSBF73. */
    @Test
    public void pairsSbf73AndStoresItsReading() throws Exception {
        offerService(SBF73ScaleService.class);
        pairAndMeasure(GuestStart.newGuest(), "SBF73", 13, SBF73ScaleService.class);
        BleApiForNewScaleSBF73.sbf73ScaleService.onUnbind(new Intent());
        assertNull(BleApiForNewScaleSBF73.sbf73ScaleService);
    }

    /** A user the BF720 already holds: picked from the scale's list, a wrong consent PIN is refused, the right one assigns it. */
    @Test
    public void assignsTheBf720UserOnTheScaleWithItsPin() throws Exception {
        offerService(BF720ScaleService.class);
        ScaleExistingUserAssignPin pin = pinScreen("BF720", SmartScale.withUser("BF720", "C4:64:E3:00:07:21", "JDO", 4321));
        enterPin(pin, "1234");
        assertEquals(pin.getString(R.string.Scale_wrongPIN_Message), GuestStart.alertMessage());

        enterPin(pin, "4321");
        assertEquals(ScaleUserAllocation.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertEquals("JDO|1|4321", GuestStart.query("SELECT d.Initial || '|' || d.UserIndex || '|' || d.ConsentCode FROM DeviceClientDetails d"
                + " JOIN DeviceClientRelationship r ON r.DeviceClientRelationshipId = d.DeviceClientRelationshipID"
                + " WHERE r.UserId=? AND r.DeviceId=11", String.valueOf(Constants.USER_ID)));
    }

    /**
     * ScaleInstruction opens the settings of the paired, connected BF720; the unit and the
     * detection limit chosen there are written to the scale and the pairing, device information shows
     * what the scale reports, and unpair deletes the scale user on the scale and the pairing and ends
     * the link.
     */
    @Test
    public void bf720SettingsReachTheScaleAndThePairing() throws Exception {
        changeSettingsAndUnpair("BF720", 11, BF720ScaleService.class);
    }

    /** For an SBF73, whose settings run through its own service and BleApiForNewScaleSBF73. */
    @Test
    public void sbf73SettingsReachTheScaleAndThePairing() throws Exception {
        changeSettingsAndUnpair("SBF73", 13, SBF73ScaleService.class);
    }

    private void changeSettingsAndUnpair(String name, int deviceId, Class<? extends Service> serviceClass) throws Exception {
        offerService(serviceClass);
        GattDevice scale = SmartScale.reporting(SmartScale.withUser(name, "C4:64:E3:00:07:" + deviceId, "JDO", 4321), 0, 3, 77, "1.7", "2.25");
        List<byte[]> settings = scale.writes(0x0000);
        enterPin(pinScreen(name, scale), "4321");
        Application app = RuntimeEnvironment.getApplication();
        ScaleInstruction instruction = Robolectric.buildActivity(ScaleInstruction.class,
                new Intent(app, ScaleInstruction.class).putExtra("device", DeviceDataHelper.getDevice(name))).setup().get();
        ActivityController<GS435ScaleSetting> setting = Robolectric.buildActivity(GS435ScaleSetting.class,
                shadowOf(instruction).getNextStartedActivity()).setup();
        AppDriver.settle(setting.get(), 2000);
        String pairing = "SELECT DeviceUnit || '|' || UserDetectionLimits || '|' || IsTrusted || '|' || IsDeleted"
                + " FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=?";
        String[] ids = {String.valueOf(Constants.USER_ID), String.valueOf(deviceId)};

        ActivityController<? extends Activity> units = open(setting, R.id.tvUnit);
        ((ListView) units.get().findViewById(R.id.list)).performItemClick(null, 2, 2);
        AppDriver.settle(units.get(), 1000);
        close(units, setting);
        assertEquals(1, settings.get(settings.size() - 1)[1]);
        assertEquals("1|3|1|0", GuestStart.query(pairing, ids));

        ActivityController<? extends Activity> limits = open(setting, R.id.tvUpdateUserAssignment);
        ((ListView) limits.get().findViewById(R.id.list)).performItemClick(null, 3, 3);
        close(limits, setting);
        assertArrayEquals(new byte[]{1, 40}, new byte[]{settings.get(settings.size() - 1)[1], settings.get(settings.size() - 1)[4]});
        assertEquals("1|4|1|0", GuestStart.query(pairing, ids));

        ActivityController<? extends Activity> info = open(setting, R.id.tvDeviceinformation);
        List<String> texts = AppDriver.visibleTexts(info.get());
        assertEquals(Arrays.asList("Battery level", "77%", "Active users", "1", "Scale user", "P-01", "Initials", "JDO",
                "Firmware version", "1.7", "Software version", "2.25"), texts.subList(texts.indexOf("Battery level"), texts.size()));
        close(info, setting);

        setting.get().findViewById(R.id.btnUnpairScale).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ok).performClick();
        AppDriver.settle(setting.get(), 2000);
        assertTrue(setting.get().isFinishing());
        assertArrayEquals(new byte[]{3}, scale.writes(0x2A9F).get(scale.writes(0x2A9F).size() - 1));
        assertFalse(scale.isConnected());
        assertEquals("1|4|0|1", GuestStart.query(pairing, ids));
    }

    /** A new process (and the next test) has no scale connected and no scale service bound. */
    @After
    public void noScaleConnected() {
        BF720ScaleService.isConnected = false;
        SBF73ScaleService.isConnected = false;
        BF720ScaleService.mBluetoothGatt = null;
        SBF73ScaleService.mBluetoothGatt = null;
        BleApiForNewScale.bf720ScaleService = null;
        BleApiForNewScaleSBF73.sbf73ScaleService = null;
    }

    /** The app binds its own service: Robolectric hands the bound client that service's real binder. */
    private void offerService(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        noScaleConnected();
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    private GattDevice pairAndMeasure(TabbedActivity tabbed, String name, int deviceId, Class<? extends Service> serviceClass) throws Exception {
        BleApi.getNotificationInstance().register(new Object() {
            @Subscribe
            public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
                dashboardUpdates.add(event);
            }
        });
        GattDevice scale = SmartScale.create(name, "C4:64:E3:00:07:" + deviceId);
        ScaleInstruction instruction = connect(tabbed, name, scale);

        // No users on the scale yet: the app goes on to the initials and activity level of the new scale user.
        DeviceAddWeightSettingActivityLevel level = Robolectric.buildActivity(DeviceAddWeightSettingActivityLevel.class,
                shadowOf(instruction).getNextStartedActivity()).setup().get();
        ((EditText) level.findViewById(R.id.etInitials)).setText("ABC");
        level.findViewById(R.id.btnNext).performClick();
        AppDriver.settle(level, 6000);
        ScaleUserAllocation allocation = Robolectric.buildActivity(ScaleUserAllocation.class,
                shadowOf(level).getNextStartedActivity()).setup().get();
        AppDriver.settle(allocation, 2000);

        // The reference measurement the scale takes for its new user.
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 7, 30, 0);
        scale.send(0x2A9D, SmartScale.weight(75.0, 1, 24.5, at));
        scale.send(0x2A9C, SmartScale.bodyComposition(21.5, 40.0, 57.0, 40.0, 500.5));
        AppDriver.settle(allocation, 1000);

        assertTrue(allocation.isFinishing());
        assertTrue(Constants.isGotoScale);
        String user = String.valueOf(Constants.USER_ID);
        assertEquals("75.0|21.5|40.0", GuestStart.query("SELECT WeightKg || '|' || BodyFatPct || '|' || MusclePct"
                + " FROM ScaleMeasurements WHERE UserId=?", user));
        assertEquals("ABC|1|3", GuestStart.query("SELECT d.Initial || '|' || d.UserIndex || '|' || d.ActivityLevel FROM DeviceClientDetails d"
                + " JOIN DeviceClientRelationship r ON r.DeviceClientRelationshipId = d.DeviceClientRelationshipID"
                + " WHERE r.UserId=? AND r.DeviceId=?", user, String.valueOf(deviceId)));
        assertTrue(dashboardUpdates.get(0).isScaleDataUpdated());
        return scale;
    }

    /** A new guest connects to the {@code name} scale, which holds a user, and picks that user: the PIN screen opens. */
    private ScaleExistingUserAssignPin pinScreen(String name, GattDevice scale) throws Exception {
        ScaleInstruction instruction = connect(GuestStart.newGuest(), name, scale);
        ScaleUserAssignAndCreate assign = Robolectric.buildActivity(ScaleUserAssignAndCreate.class,
                shadowOf(instruction).getNextStartedActivity()).setup().get();
        AppDriver.settle(assign, 1000);
        assign.findViewById(R.id.recyclerHeaderView).performClick();
        ScaleExistingUserAssignPin pin = Robolectric.buildActivity(ScaleExistingUserAssignPin.class,
                shadowOf(assign).getNextStartedActivity()).setup().get();
        AppDriver.settle(pin, 1000);
        return pin;
    }

    private static void enterPin(ScaleExistingUserAssignPin pin, String code) {
        ((EditText) pin.findViewById(R.id.etScaleUserPin)).setText(code);
        pin.findViewById(R.id.btnEnterPin).performClick();
        AppDriver.settle(pin, 2000);
    }

    /** Taps {@code item} on the scale settings, which pause for the screen it opens; that screen has read the scale. */
    private static ActivityController<? extends Activity> open(ActivityController<GS435ScaleSetting> setting, int item) throws Exception {
        setting.get().findViewById(item).performClick();
        setting.pause();
        Intent next = shadowOf(setting.get()).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        AppDriver.settle(screen.get(), 1000);
        return screen;
    }

    /** Leaves {@code screen} with back, and the scale settings come to the front again. */
    private static void close(ActivityController<? extends Activity> screen, ActivityController<GS435ScaleSetting> setting) {
        screen.get().onBackPressed();
        AppDriver.settle(screen.get(), 1000);
        screen.pause().stop().destroy();
        setting.resume();
        AppDriver.settle(setting.get(), 500);
    }

    /** Opens ScaleInstruction for the {@code name} scale over the paused dashboard and lets it connect to {@code scale}. */
    private ScaleInstruction connect(TabbedActivity tabbed, String name, GattDevice scale) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        Intent intent = new Intent(app, ScaleInstruction.class).putExtra("device", DeviceDataHelper.getDevice(name));
        ScaleInstruction instruction = Robolectric.buildActivity(ScaleInstruction.class, intent).setup().get();
        // The scale advertises every moment until the app's scan finds it.
        for (int t = 0; t < 100 && !scale.isConnected(); t++) {
            Thread.sleep(50);
            AppDriver.settle(instruction, 100);
            scale.advertise();
        }
        AppDriver.settle(instruction, 6000);
        assertTrue(scale.isConnected());
        return instruction;
    }
}
