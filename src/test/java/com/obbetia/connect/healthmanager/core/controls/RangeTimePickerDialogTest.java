/*
 * Calls RangeTimePickerDialog's onTimeChanged directly with the range set to 08:30 through 18:00.
 * It then reads back the time the dialog keeps from onSaveInstanceState.
 */
package com.obbetia.connect.healthmanager.core.controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeTimePickerDialogTest {

    @Test
    public void timesOutsideTheRangeSnapBackToTheLastAcceptedTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RangeTimePickerDialog dialog = new RangeTimePickerDialog(activity, null, 10, 0, true);
        dialog.setMin(8, 30);
        dialog.setMax(18, 0);
        TimePicker picker = new TimePicker(activity);

        // 09:15 is inside the range and is kept. 08:15 and 18:01 fall outside, so the dialog stays
        // at 09:15. 08:30 equals the minimum and is accepted, so the lower bound is inclusive.
        dialog.onTimeChanged(picker, 9, 15);
        assertTime(dialog, 9, 15);
        dialog.onTimeChanged(picker, 8, 15);
        assertTime(dialog, 9, 15);
        dialog.onTimeChanged(picker, 18, 1);
        assertTime(dialog, 9, 15);
        dialog.onTimeChanged(picker, 8, 30);
        assertTime(dialog, 8, 30);
    }

    private static void assertTime(RangeTimePickerDialog dialog, int hour, int minute) {
        Bundle state = dialog.onSaveInstanceState();
        assertEquals(hour, state.getInt("hour"));
        assertEquals(minute, state.getInt("minute"));
    }
}
