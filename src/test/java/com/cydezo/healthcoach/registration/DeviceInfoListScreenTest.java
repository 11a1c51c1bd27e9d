/*
 * Opens the device list from the settings in a new process. It checks that the list shows the
 * devices in order and that exactly 16 device rows are present, and that choosing BM67 starts its
 * settings screen carrying that device.
 */
package com.cydezo.healthcoach.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.cydezo.healthcoach.settings.BM67DeviceSettingsScreen;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthmanager.core.json.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoListScreenTest {

    /** The list shows the Devices table; choosing BM67 opens its settings screen with that device. */
    @Test
    public void listsDevicesAndOpensTheChosenOne() {
        AppDriver.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.bluetoothOn();
        Intent intent = new Intent(app, DeviceInfoListScreen.class).putExtra("From", DeviceInfoListScreen.FROM_SETTINGS);
        DeviceInfoListScreen screen = Robolectric.buildActivity(DeviceInfoListScreen.class, intent).setup().get();
        // A short settle lets the list fill before its texts are read.
        AppDriver.settle(screen, 300);

        List<String> texts = AppDriver.visibleTexts(screen);
        // AS81 must be shown, and above BC57.
        assertTrue(texts.toString(), texts.indexOf("AS81") >= 0 && texts.indexOf("AS81") < texts.indexOf("BC57"));

        ListView list = screen.findViewById(com.obbetia.connect.healthcoach.R.id.systemSettingListView);
        List<String> names = new ArrayList<>();
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<?> item = (List<?>) list.getAdapter().getItem(i);
            // Only items of two elements count as device rows, with the Device second; all others
            // are skipped.
            if (item.size() == 2) {
                names.add(((Device) item.get(1)).getDeviceName());
                // row ends as the index of the last BM67 row, or stays -1 if none is found.
                row = "BM67".equals(names.get(names.size() - 1)) ? i : row;
            }
        }
        assertEquals(16, names.size());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("BM67", "PO60", "FT95", "BF720", "SBF73", "GS435")));
        // The click passes no view and uses the position as the row id; the listener is expected
        // to open BM67's screen.
        list.performItemClick(null, row, row);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BM67DeviceSettingsScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("BM67", ((Device) next.getSerializableExtra("device")).getDeviceName());
    }
}
