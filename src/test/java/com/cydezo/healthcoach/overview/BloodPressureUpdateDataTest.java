/*
 * Drives manual blood-pressure entry for a guest. The first test saves a reading after an
 * empty-pulse alert, then checks the stored row, its sync queue entry, the daily average and the
 * list text, and edits the reading from the list. The second test checks that tapping an emptied
 * systolic field leaves the entry screen open. GuestStart helpers find the entry screen, answer
 * alerts and return to the tabbed activity.
 */
package com.cydezo.healthcoach.overview;

import static com.cydezo.healthcoach.overview.GuestStart.alertMessage;
import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cydezo.TabbedActivity;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureUpdateDataTest {

    /** The blood-pressure view lists the reading entered by hand, and the dashboard shows it. */
    @Test
    public void enterAndEditBloodPressure() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Blood pressure");
        // A new guest starts with the no-data text in the list.
        assertTrue(AppDriver.visibleTexts(tabbed).contains(tabbed.getString(R.string.frag_no_data)));
        tabbed.findViewById(R.id.btnMeasurementPeriodAdd).performClick();
        BloodPressureUpdateData entry = GuestStart.entryScreen(tabbed, BloodPressureUpdateData.class);
        EditText pulse = (EditText) entry.findViewById(R.id.edupdate_blutdruck_pulse);
        pulse.setText("");
        // With the pulse empty, saving must raise an alert that names the pulse field.
        entry.findViewById(R.id.blutdruck_update).performClick();
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.BPDatalist_lblPulse)));
        // The neutral button dismisses the alert and keeps the entry screen open for correction.
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_sys)).setText("128");
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_dia)).setText("84");
        pulse.setText("66");
        entry.findViewById(R.id.blutdruck_update).performClick();
        GuestStart.finishInto(entry, tabbed);

        // The SQL joins the three values, so 128, 84 and 66 read as "128/84 66".
        assertEquals("128/84 66", query("select Systolic||'/'||Diastolic||' '||Pulse from Measurements"));
        // Saving also queues exactly one Measurements row for sync.
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='Measurements'"));
        // count(*) > 0 yields 1 when a matching daily average exists.
        assertEquals("1", query("select count(*) > 0 from BPDailyAverages where AvgSystolic=128 and AvgDiastolic=84"));
        assertTrue(String.join("|", AppDriver.visibleTexts(tabbed)).contains("128/84 mmHg 66 /min"));

        // Row 0 of the list is the saved reading; tapping it opens the entry screen to edit it.
        GuestStart.tapRow(tabbed, R.id.lvMeasurementPeriod, 0);
        entry = GuestStart.entryScreen(tabbed, BloodPressureUpdateData.class);
        ((EditText) entry.findViewById(R.id.edupdate_blutdruck_sys)).setText("132");
        entry.findViewById(R.id.blutdruck_update).performClick();
        GuestStart.finishInto(entry, tabbed);
        // After the edit, a live daily average with AvgSystolic 132 must exist.
        assertEquals("1", query("select count(*) > 0 from BPDailyAverages where AvgSystolic=132 and IsDeleted=0"));
        // Back out of the list to the view whose text should now show 132.
        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        assertTrue(AppDriver.visibleTexts(tabbed).contains("132"));
    }

    /** Tapping an emptied systolic field opens no picker and leaves the screen open. */
    @Test
    public void tapEmptiedSystolicField() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Blood pressure");
        tabbed.findViewById(R.id.btnMeasurementPeriodAdd).performClick();
        BloodPressureUpdateData entry = GuestStart.entryScreen(tabbed, BloodPressureUpdateData.class);
        EditText systolic = (EditText) entry.findViewById(R.id.edupdate_blutdruck_sys);
        systolic.setText("");
        systolic.performClick();
        assertTrue(!entry.isFinishing());
    }
}
