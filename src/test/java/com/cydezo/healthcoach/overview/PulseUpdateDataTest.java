/*
 * Drives pulse-oximeter entry as a guest user would: from the dashboard card to the pulse view,
 * then through its add button or a row tap into PulseUpdateData, with GuestStart handing the
 * result back. After each step the tests read the database (the POMeasurements row, its
 * PODailyAverages row and the SynchronizationQueue entry) and then check the shown texts. Each
 * test makes its own guest from the launcher.
 */
package com.cydezo.healthcoach.overview;

import static com.cydezo.healthcoach.overview.GuestStart.alertMessage;
import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.EditText;

import com.cydezo.TabbedActivity;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PulseUpdateDataTest {

    /** A pulse-oximeter reading entered from the pulse view is stored, listed and on the dashboard. */
    @Test
    public void enterPulseOximeterReading() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Pulse oximeter");
        tabbed.findViewById(R.id.button_add).performClick();
        PulseUpdateData entry = GuestStart.entryScreen(tabbed, PulseUpdateData.class);
        // With both fields empty, the update is refused by an alert naming the average SpO2 field.
        // The neutral button closes it, and the screen stays open for the values.
        entry.findViewById(R.id.btnUpdate).performClick();
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.DataExport_PDF_SPOAVG)));
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) entry.findViewById(R.id.etPulseSpoAvgUpdate)).setText("96");
        ((EditText) entry.findViewById(R.id.etPulseAvgUpdate)).setText("72");
        entry.findViewById(R.id.btnUpdate).performClick();
        GuestStart.finishInto(entry, tabbed);

        // One entry gives one measurement, a daily average equal to that single value, and one
        // queued sync row.
        assertEquals("1", query("select count(*) from POMeasurements where SPO2AvgVal=96 and PulseAvgVal=72"));
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='POMeasurements'"));
        assertEquals("1", query("select count(*) from PODailyAverages where AvgSPO2=96 and AvgPulse=72"));
        assertTrue(AppDriver.visibleTexts(tabbed).contains("96"));
        // Popping the pulse view goes back to the dashboard. tapText throws when no "72" is shown,
        // so this also asserts that the pulse reached the dashboard card.
        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        GuestStart.tapText(tabbed, "72");
    }

    /**
     * Tapping a reading's row edits it through the value pickers, keeping an empty comment
     * empty and the creation date, and its delete icon removes it.
     */
    @Test
    public void editAndDeletePulseOximeterReadingFromItsRow() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Pulse oximeter");
        tabbed.findViewById(R.id.button_add).performClick();
        PulseUpdateData entry = GuestStart.entryScreen(tabbed, PulseUpdateData.class);
        ((EditText) entry.findViewById(R.id.etPulseSpoAvgUpdate)).setText("96");
        ((EditText) entry.findViewById(R.id.etPulseAvgUpdate)).setText("72");
        entry.findViewById(R.id.btnUpdate).performClick();
        GuestStart.finishInto(entry, tabbed);
        // A null comment and a fixed creation date let the later query prove that the edit keeps
        // the comment empty and the date unchanged.
        GuestStart.execute("update POMeasurements set Comment=null, CreatedDate='2024-01-02 03:04:05'");

        // Position 3 is taken as the row of this test's only reading; tapRow scrolls there first.
        GuestStart.tapRow(tabbed, R.id.pulseOxiList, 3);
        entry = GuestStart.entryScreen(tabbed, PulseUpdateData.class);
        // A tap on the pulse field opens a number-picker dialog, and the 81 set there replaces 72.
        entry.findViewById(R.id.etPulseAvgUpdate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(81);
        picker.findViewById(R.id.buttonSet).performClick();
        entry.findViewById(R.id.btnUpdate).performClick();
        GuestStart.finishInto(entry, tabbed);
        assertEquals("1", query("select count(*) from POMeasurements where SPO2AvgVal=96 and PulseAvgVal=81 and IsDeleted=0"
                + " and ifnull(Comment,'')='' and CreatedDate='2024-01-02 03:04:05'"));
        assertEquals("1", query("select count(*) from PODailyAverages where AvgPulse=81 and IsDeleted=0"));
        // The day's average moves with the edit instead of keeping the old 72 beside the new
        // value.
        assertEquals("0", query("select count(*) from PODailyAverages where AvgPulse=72 and IsDeleted=0"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains("81"));

        GuestStart.tapRow(tabbed, R.id.pulseOxiList, 3);
        entry = GuestStart.entryScreen(tabbed, PulseUpdateData.class);
        entry.findViewById(R.id.ivInfo).performClick();
        GuestStart.answerAlert(DialogInterface.BUTTON_POSITIVE);
        GuestStart.finishInto(entry, tabbed);
        assertEquals("0", query("select count(*) from POMeasurements where IsDeleted=0"));
        assertEquals("0", query("select count(*) from PODailyAverages where IsDeleted=0"));
        // One queued row for the table carries the deletion. replace strips backslashes so the
        // match holds when RecordData escapes its quotes.
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='POMeasurements'"
                + " and replace(RecordData, '\\', '') like '%\"IsDeleted\":1%'"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), !AppDriver.visibleTexts(tabbed).contains("81"));
    }
}
