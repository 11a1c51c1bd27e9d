package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.scale.Gs435Scale.GS435ScaleSetting;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleExistingUserAssignPin;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleInstruction;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAllocation;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAssignAndCreate;
import com.dalnenor.bleapi.GS435ScaleService;
import com.obbetia.connect.devicestub.GattDevice;
import com.obbetia.connect.devicestub.Gs435Scale;
import com.obbetia.connect.devicestub.SmartScale;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;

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
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Gs435ScaleTest {

    private static final String ADDRESS = "C4:64:E3:00:09:35";

    private final List<byte[]> settings = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private GS435ScaleService service;
    private TabbedActivity tabbed;
    private GattDevice scale;

    /**
     * A guest pairs a new GS435 from ScaleInstruction (create scale user → reference
     * measurement); the reference weight lands in ScaleMeasurements, and a later weighing reaches
     * the dashboard, which stores it and tells the weight overview to refresh.
     */
    @Test
    public void pairsGs435AndStoresItsReadings() {
        pair();
        String user = String.valueOf(Constants.USER_ID);
        assertEquals("72.5|9", GuestStart.query("SELECT WeightKg || '|' || DeviceId FROM ScaleMeasurements WHERE UserId=?", user));
        assertEquals(ADDRESS + "|1|1|101", GuestStart.query("SELECT r.UDID || '|' || r.IsTrusted || '|' || d.UserIndex || '|' || d.UUID"
                + " FROM DeviceClientDetails d JOIN DeviceClientRelationship r ON r.DeviceClientRelationshipId = d.DeviceClientRelationshipID"
                + " WHERE r.UserId=? AND r.DeviceId=9", user));
        // the unit the app keeps for the scale went to the scale with the reference measurement
        assertEquals(GuestStart.query("SELECT DeviceUnit FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=9", user),
                String.valueOf(settings.get(0)[1]));

        AppDriver.resume(tabbed);
        run(1000, tabbed);
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 6, 7, 30, 0);
        scale.send(0x2A9D, SmartScale.weight(72.0, 1, 23.5, at));
        run(1000, tabbed);
        assertEquals("2", GuestStart.query("SELECT COUNT(*) FROM ScaleMeasurements WHERE UserId=?", user));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "UpdateWeightOverview".equals(i.getAction())));
    }

    /**
     * GS435ScaleSetting → unit kg (the app's en-US default is lb) and detection limit are written to the scale and the
     * pairing; device information shows and stores what the scale reports; unpair deletes the scale user and the pairing.
     */
    @Test
    public void scaleSettingsAndUnpairReachTheScale() {
        pair();
        ActivityController<GS435ScaleSetting> setting = Robolectric.buildActivity(GS435ScaleSetting.class,
                new Intent(RuntimeEnvironment.getApplication(), GS435ScaleSetting.class).putExtra("device", DeviceDataHelper.getDevice("GS435"))).setup();
        setting.get().findViewById(R.id.tvUnit).performClick();
        setting.pause();
        ActivityController<Bf800ImperialUnitSelectionList> units = Robolectric.buildActivity(Bf800ImperialUnitSelectionList.class,
                shadowOf(setting.get()).getNextStartedActivity()).setup();
        run(1000, units.get(), units);
        settings.clear();
        ((ListView) units.get().findViewById(R.id.list)).performItemClick(null, 1, 1);
        run(1000, units.get(), units);
        assertEquals(0, settings.get(0)[1]);
        String user = String.valueOf(Constants.USER_ID);
        assertEquals("0", GuestStart.query("SELECT DeviceUnit FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=9", user));
        units.get().finish();
        run(100, units.get(), units);
        setting.resume();

        // detection limit: the screen checks the limit read back from the scale (2, stored at pairing, row 1);
        // "permissive" (4) goes to the scale (in tenths) and the pairing
        setting.get().findViewById(R.id.tvUpdateUserAssignment).performClick();
        setting.pause();
        ActivityController<Bf800UserAllocationLimitList> limits = Robolectric.buildActivity(Bf800UserAllocationLimitList.class,
                shadowOf(setting.get()).getNextStartedActivity()).setup();
        run(3000, limits.get(), limits);
        ListView list = limits.get().findViewById(R.id.list);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.chkLanguage)).isChecked());
        settings.clear();
        list.performItemClick(null, 3, 3);
        limits.get().onBackPressed();
        run(1000, limits.get(), limits);
        assertEquals(40, settings.get(0)[4]);
        assertEquals("4", GuestStart.query("SELECT UserDetectionLimits FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=9", user));
        setting.resume();

        // device information: what the scale reports is shown and, on leaving, stored with the pairing
        setting.get().findViewById(R.id.tvDeviceinformation).performClick();
        setting.pause();
        ActivityController<Bf800DeviceInformation> info = Robolectric.buildActivity(Bf800DeviceInformation.class,
                shadowOf(setting.get()).getNextStartedActivity()).setup();
        run(9000, info.get(), info);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.tvDeviceNameData, R.id.tvBatteryLevelData, R.id.tvNoOfActiveUserData, R.id.tvFwVersionData, R.id.tvSwVersionData, R.id.tvScaleUserData}) {
            shown.append(((TextView) info.get().findViewById(id)).getText()).append('|');
        }
        assertEquals("GS435|87%|1|1.5|2.5|P1|", shown.toString());
        info.get().onBackPressed();
        run(100, info.get(), info);
        assertEquals("1.5|2.5|1", GuestStart.query("SELECT BTFirmwareVersion || '|' || ScaleFirmwareVersion || '|' || NoOfCreatedUsers"
                + " FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=9", user));
        setting.resume();

        setting.get().findViewById(R.id.btnUnpairScale).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ok).performClick();
        run(2000, setting.get(), setting);
        // the scale user is deleted on the scale (UCP 0x03) and the link is dropped
        assertArrayEquals(new byte[]{3}, commands.get(commands.size() - 1));
        assertFalse(GS435ScaleService.isConnected);
        assertEquals("0|1", GuestStart.query("SELECT IsTrusted || '|' || IsDeleted FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=9", user));
    }

    /** A user the GS435 already holds: listed from the scale, a wrong consent PIN is refused, the right one assigns its slot. */
    @Test
    public void assignsTheGs435UserOnTheScaleWithItsPin() {
        tabbed = GuestStart.newGuest();
        scale = Gs435Scale.withUser(ADDRESS, Constants.HeightCM, 4321);
        ActivityController<ScaleUserAssignAndCreate> assign = connect();
        run(1000, assign.get(), assign);
        assertEquals("P1", ((TextView) assign.get().findViewById(R.id.tvUserName)).getText().toString());
        assign.get().findViewById(R.id.recyclerHeaderView).performClick();
        assign.pause();
        ActivityController<ScaleExistingUserAssignPin> pin = Robolectric.buildActivity(ScaleExistingUserAssignPin.class,
                shadowOf(assign.get()).getNextStartedActivity()).setup();

        ((EditText) pin.get().findViewById(R.id.etScaleUserPin)).setText("1234");
        pin.get().findViewById(R.id.btnEnterPin).performClick();
        run(1000, pin.get(), pin);
        assertEquals(pin.get().getString(R.string.Scale_wrongPIN_Message), GuestStart.alertMessage());

        ((EditText) pin.get().findViewById(R.id.etScaleUserPin)).setText("4321");
        pin.get().findViewById(R.id.btnEnterPin).performClick();
        run(3000, pin.get(), pin);
        assertEquals(ScaleUserAllocation.class.getName(), shadowOf(pin.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ADDRESS + "|1|4321", GuestStart.query("SELECT r.UDID || '|' || d.UserIndex || '|' || d.ConsentCode FROM DeviceClientDetails d"
                + " JOIN DeviceClientRelationship r ON r.DeviceClientRelationshipId = d.DeviceClientRelationshipID"
                + " WHERE r.UserId=? AND r.DeviceId=9", String.valueOf(Constants.USER_ID)));
    }

    @After
    public void noScaleConnected() {
        if (service != null) {
            service.stopScanningDevices();
        }
        GS435ScaleService.isConnected = false;
        GS435ScaleService.mBluetoothGatt = null;
        GS435ScaleService.receivedUserList = null;
    }

    /** A new guest pairs the GS435 through ScaleInstruction, ScaleUserAssignAndCreate and ScaleUserAllocation. */
    private void pair() {
        tabbed = GuestStart.newGuest();
        scale = Gs435Scale.create(ADDRESS, settings, commands);
        // No users on the scale yet: a new scale user is created and measured.
        ActivityController<ScaleUserAssignAndCreate> create = connect();
        create.get().findViewById(R.id.ll_CreateNewUser).performClick();
        run(3000, create.get(), create);
        create.pause();
        ActivityController<ScaleUserAllocation> allocation = Robolectric.buildActivity(ScaleUserAllocation.class,
                shadowOf(create.get()).getNextStartedActivity()).setup();
        run(6000, allocation.get(), allocation);

        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 7, 30, 0);
        scale.send(0x2A9D, SmartScale.weight(72.5, 1, 23.7, at));
        run(1000, allocation.get(), allocation, create);
        assertTrue(allocation.get().isDestroyed());
        assertTrue(Constants.isGotoScale);
    }

    /** The guest's ScaleInstruction finds and connects {@link #scale}, reads its users and opens ScaleUserAssignAndCreate. */
    private ActivityController<ScaleUserAssignAndCreate> connect() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabbed);
        service = Robolectric.buildService(GS435ScaleService.class).create().get();

        ActivityController<ScaleInstruction> instruction = Robolectric.buildActivity(ScaleInstruction.class,
                new Intent(app, ScaleInstruction.class).putExtra("device", DeviceDataHelper.getDevice("GS435"))).setup();
        // The scale advertises every moment until the service's scan (started by a timer 2 s after the command) finds it.
        for (int t = 0; t < 300 && !scale.isConnected(); t++) {
            run(100, instruction.get(), instruction);
            scale.advertise();
        }
        run(6000, instruction.get(), instruction);
        assertTrue(scale.isConnected());
        return Robolectric.buildActivity(ScaleUserAssignAndCreate.class, shadowOf(instruction.get()).getNextStartedActivity()).setup();
    }

    /**
     * Lets the app run, handing each command it starts GS435ScaleService with to the service and
     * closing each of these screens once the app finishes it, as the system does.
     */
    private void run(long millis, Activity front, ActivityController<?>... screens) {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 100) {
            AppDriver.settle(front.isDestroyed() ? null : front, 100);
            for (Intent command = shadowOf(app).getNextStartedService(); command != null; command = shadowOf(app).getNextStartedService()) {
                if (GS435ScaleService.class.getName().equals(command.getComponent().getClassName())) {
                    service.onStartCommand(command, 0, 1);
                }
            }
            for (ActivityController<?> screen : screens) {
                if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                    if (screen.get().isResumed()) {
                        screen.pause();
                    }
                    screen.stop().destroy();
                }
            }
        }
    }
}
