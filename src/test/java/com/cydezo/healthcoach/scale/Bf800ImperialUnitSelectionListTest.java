/*
 * Drives the BF70 unit list screen in two cases. With Bluetooth on, a guest pairs a stub scale
 * through Bf800PairingTest's helpers, picks list row 2 and leaves. The test then checks the first
 * write the stub recorded and the DeviceUnit stored for the pairing. With Bluetooth off, leaving
 * only has to close the screen.
 */
package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.devicestub.Bf800Scale;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Bf800ImperialUnitSelectionListTest {

    /** Unit setting of a paired, connected BF70: choosing lb and leaving writes unit 2 to the scale and to its pairing. */
    @Test
    public void chosenUnitIsWrittenToTheScaleAndItsPairing() {
        Bf800PairingTest.guestWithBluetooth();
        // Handed to the stub scale so the test can inspect the bytes the app writes to it.
        List<byte[]> written = new ArrayList<>();
        // The pairing screen is torn down before the unit screen opens over the new pairing.
        Bf800PairingTest.pair("BF70", Bf800Scale.create("BF70", Bf800PairingTest.ADDRESS, 0x04, written)).pause().stop().destroy();

        Bf800ImperialUnitSelectionList screen = Robolectric.buildActivity(Bf800ImperialUnitSelectionList.class).setup().get();
        ListView units = screen.findViewById(R.id.list);
        units.performItemClick(null, 2, 2);
        // Cleared after the click, so written.get(0) is the first write sent on leaving, not one
        // from pairing or the click.
        written.clear();
        screen.onBackPressed();
        AppDriver.settle(screen, 500);

        // The last byte, 2, matches the chosen row 2 and the DeviceUnit value asserted next.
        assertArrayEquals(new byte[]{(byte) 0xE7, 0x4D, 0x02}, written.get(0));
        assertEquals(2, Bf800PairingTest.queryInt("SELECT DeviceUnit FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=5"));
    }

    /** With Bluetooth off the scale cannot be reached: choosing a unit and leaving closes the screen. */
    @Test
    public void leavingWithBluetoothOffClosesTheScreen() {
        // Unlike guestWithBluetooth, Bluetooth is not switched on here.
        GuestStart.newGuest();
        Bf800ImperialUnitSelectionList screen = Robolectric.buildActivity(Bf800ImperialUnitSelectionList.class).setup().get();
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 2, 2);
        screen.onBackPressed();
        // Checked right after Back with no settle, so closing must not wait on the scale.
        assertTrue(screen.isFinishing());
    }
}
