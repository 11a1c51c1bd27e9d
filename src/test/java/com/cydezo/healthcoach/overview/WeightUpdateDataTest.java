/*
 * Enters a weight in pounds through WeightUpdateData as a guest, then edits and deletes it from
 * its row. After each step it checks the ScaleMeasurements row, its ScaleDailyAverages row, the
 * sync queue, and the texts in the weight view and on the dashboard.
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
public class WeightUpdateDataTest {

    /** A weight entered from the weight view is stored, shown there and on the dashboard. */
    @Test
    public void enterWeight() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Weight scale");
        tabbed.findViewById(R.id.button_add).performClick();
        WeightUpdateData entry = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        EditText weight = (EditText) entry.findViewById(R.id.edupdate_gewicht_weight);
        weight.setText("");
        // With the field emptied, the update is refused by the required-field alert, and the
        // neutral button closes it.
        entry.findViewById(R.id.gewicht_update).performClick();
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.Validations_RequireFieldMessage)));
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        weight.setText("176.4");
        entry.findViewById(R.id.gewicht_update).performClick();
        GuestStart.finishInto(entry, tabbed);

        // The typed pounds are stored in both units: 176.4 lb is expected as 80 kg, and one sync
        // row is queued.
        assertEquals("1", query("select count(*) from ScaleMeasurements where WeightKg=80 and WeightPound=176.4 and IsDeleted=0"));
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='ScaleMeasurement'"));
        assertEquals("1", query("select count(*) from ScaleDailyAverages where AvgWeightKg=80 and IsDeleted=0"));
        assertTrue(AppDriver.visibleTexts(tabbed).contains("176.4"));

        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        // After popping back, the dashboard card shows the new weight too.
        assertTrue(AppDriver.visibleTexts(tabbed).contains("176.4"));
    }

    /** Tapping a weight's row edits it, and its delete icon removes it with its averages. */
    @Test
    public void editAndDeleteWeightFromItsRow() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Weight scale");
        tabbed.findViewById(R.id.button_add).performClick();
        WeightUpdateData entry = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_weight)).setText("176.4");
        entry.findViewById(R.id.gewicht_update).performClick();
        GuestStart.finishInto(entry, tabbed);

        // Position 2 is taken as the row of this test's only weight; tapping it opens the entry
        // screen to edit that reading.
        GuestStart.tapRow(tabbed, R.id.scaleList, 2);
        entry = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_weight)).setText("171.96");
        entry.findViewById(R.id.gewicht_update).performClick();
        GuestStart.finishInto(entry, tabbed);
        // 171.96 lb is expected as 78 kg, and the list shows it rounded to one decimal as 172.0.
        assertEquals("1", query("select count(*) from ScaleMeasurements where WeightKg=78 and IsDeleted=0"));
        assertEquals("1", query("select count(*) from ScaleDailyAverages where AvgWeightKg=78 and IsDeleted=0"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains("172.0"));

        GuestStart.tapRow(tabbed, R.id.scaleList, 2);
        entry = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        // On the edit screen ivInfo is the delete icon; it asks first, and the positive button
        // confirms.
        entry.findViewById(R.id.ivInfo).performClick();
        GuestStart.answerAlert(DialogInterface.BUTTON_POSITIVE);
        GuestStart.finishInto(entry, tabbed);
        // Both counts look only at rows with IsDeleted=0, so the measurement and its day's average
        // must be marked deleted or removed.
        assertEquals("0", query("select count(*) from ScaleMeasurements where IsDeleted=0"));
        assertEquals("0", query("select count(*) from ScaleDailyAverages where IsDeleted=0"));
        // The queued row for the table must carry IsDeleted 1. replace strips backslashes so
        // escaped quotes in RecordData still match.
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='ScaleMeasurement'"
                + " and replace(RecordData, '\\', '') like '%\"IsDeleted\":1%'"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), !AppDriver.visibleTexts(tabbed).contains("172.0"));
        // The dashboard card, reached by popping the weight view, no longer shows the deleted
        // weight either.
        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        assertTrue(!AppDriver.visibleTexts(tabbed).contains("172.0"));
    }
}
