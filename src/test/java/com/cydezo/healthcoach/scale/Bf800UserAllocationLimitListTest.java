/*
 * Exercises the detection limit list for a paired BF70, as the unit list test does. It pairs a
 * stub scale that records the app's writes, picks row 3 and leaves. It then checks the first
 * recorded write and the UserDetectionLimits column, and confirms that a freshly built screen
 * shows row 3 checked. A second case without Bluetooth only needs Back to close the screen.
 */
package com.cydezo.healthcoach.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.devicestub.Bf800Scale;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Bf800UserAllocationLimitListTest {

    /** Detection limit of a paired, connected BF70: choosing "permissive" writes thresholds 4/22 kg to the scale, stores limit 4, and the screen shows it checked when reopened. */
    @Test
    public void chosenLimitIsWrittenToTheScaleAndItsPairing() {
        Bf800PairingTest.guestWithBluetooth();
        List<byte[]> written = new ArrayList<>();
        // Pairing runs first and its screen is torn down, so the limit screen opens over an
        // existing BF70 pairing.
        Bf800PairingTest.pair("BF70", Bf800Scale.create("BF70", Bf800PairingTest.ADDRESS, 0x04, written)).pause().stop().destroy();

        ActivityController<Bf800UserAllocationLimitList> controller = Robolectric.buildActivity(Bf800UserAllocationLimitList.class).setup();
        Bf800UserAllocationLimitList screen = controller.get();
        ListView limits = screen.findViewById(R.id.list);
        limits.performItemClick(null, 3, 3);
        // Drops the writes from pairing and the click, leaving the write sent on Back as
        // written.get(0).
        written.clear();
        screen.onBackPressed();
        AppDriver.settle(screen, 500);
        // Destroyed before the checks, so the screen reopened below is a separate instance and
        // must read the choice back.
        controller.pause().stop().destroy();

        // 40 and 220 are the 4 and 22 kg thresholds in tenths; 220 needs the byte cast because it
        // exceeds 127 and wraps to -36.
        assertArrayEquals(new byte[]{(byte) 0xE7, 0x4E, 40, (byte) 220}, written.get(0));
        assertEquals(4, Bf800PairingTest.queryInt("SELECT UserDetectionLimits FROM DeviceClientRelationship WHERE UserId=? AND DeviceId=5"));
        limits = Robolectric.buildActivity(Bf800UserAllocationLimitList.class).setup().get().findViewById(R.id.list);
        // Row 3 is the row clicked earlier; its checkbox reflects the stored limit 4.
        CheckBox permissive = limits.getAdapter().getView(3, null, limits).findViewById(R.id.chkLanguage);
        assertTrue(permissive.isChecked());
    }

    /** With Bluetooth off the scale cannot be reached: choosing a limit and leaving closes the screen. */
    @Test
    public void leavingWithBluetoothOffClosesTheScreen() {
        // Bluetooth is not switched on, so the scale cannot be reached.
        GuestStart.newGuest();
        Bf800UserAllocationLimitList screen = Robolectric.buildActivity(Bf800UserAllocationLimitList.class).setup().get();
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 3, 3);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
