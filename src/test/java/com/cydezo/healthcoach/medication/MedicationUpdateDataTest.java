/*
 * Robolectric tests of adding, linking and editing medications as a guest, driven through the
 * GuestStart and AppDriver helpers, with results checked by SQL through GuestStart.query. The
 * first test adds a medication and checks that it is stored and queued for sync. It then links
 * that medication to a new weight entry, opening and saving the link list twice, and checks the
 * stored reference and its dose. The second test adds a medication, edits it from its list row,
 * and checks both the table and the visible texts.
 */
package com.cydezo.healthcoach.medication;

import static com.cydezo.healthcoach.overview.GuestStart.alertMessage;
import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.overview.WeightUpdateData;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MedicationUpdateDataTest {

    /**
     * A medication added from the drawer's medication list is stored and queued, and a
     * weight entered with it linked (and the link list opened and saved again) is stored with its
     * MeasurementMedicationRef, which keeps a half tablet's dose.
     */
    @Test
    public void addAndLinkMedication() {
        TabbedActivity tabbed = GuestStart.newGuest();
        // Drawer row 1 opens the medication list; the settle gives it time to load.
        GuestStart.tapRow(tabbed, R.id.left_drawer, 1);
        AppDriver.settle(tabbed, 1500);
        tabbed.findViewById(R.id.button_add).performClick();
        MedicationUpdateData entry = GuestStart.entryScreen(tabbed, MedicationUpdateData.class);
        entry.findViewById(R.id.tvSave).performClick();
        // Saving with an empty name shows a required-field alert, which the neutral button
        // dismisses.
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.Validations_RequireFieldMessage)));
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) entry.findViewById(R.id.etMedicationName)).setText("Ramipril");
        ((EditText) entry.findViewById(R.id.etMedicationReason)).setText("Blood pressure");
        ((EditText) entry.findViewById(R.id.etMedicationDose)).setText("0.5");
        entry.findViewById(R.id.tvSave).performClick();
        GuestStart.finishInto(entry, tabbed);
        assertEquals("Blood pressure", query("select ReasonForTaking from Medication where MedicationName='Ramipril' and IsDeleted=0"));
        // Saving a medication adds exactly one SynchronizationQueue row for the Medication table.
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='Medication'"));

        // Drawer row 0 goes back to the overview, where the weight scale entry is opened.
        GuestStart.tapRow(tabbed, R.id.left_drawer, 0);
        GuestStart.tapText(tabbed, "Weight scale");
        tabbed.findViewById(R.id.button_add).performClick();
        WeightUpdateData weight = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        // The link list opened again shows the linked medication checked, so saving keeps it.
        for (int pass = 0; pass < 2; pass++) {
            weight.findViewById(R.id.textview_gewicht_medicationlink).performClick();
            MedicationInfoList link = GuestStart.entryScreen(weight, MedicationInfoList.class);
            // Only the first pass checks a row. The second pass saves with the list as it reopens,
            // so the link survives only if the screen shows it already checked.
            if (pass == 0) {
                GuestStart.tapRow(link, R.id.medication_list_listview, 1);
            }
            link.findViewById(R.id.tvSave).performClick();
            GuestStart.finishInto(link, weight);
            assertEquals("Ramipril", ((EditText) weight.findViewById(R.id.edupdate_gewicht_medication)).getText().toString());
        }
        ((EditText) weight.findViewById(R.id.edupdate_gewicht_weight)).setText("176.4");
        weight.findViewById(R.id.gewicht_update).performClick();
        GuestStart.finishInto(weight, tabbed);
        // The joins require the reference to point at both the stored medication and a stored
        // scale measurement. A count of 1 also shows that saving the link twice did not create a
        // duplicate.
        assertEquals("1", query("select count(*) from MeasurementMedicationRef r join Medication m on m.MedicationId=r.MedicationId"
                + " join ScaleMeasurements s on s.ScaleMeasurementID=r.ScaleMeasurementID where m.MedicationName='Ramipril' and r.Dose=0.5"));
    }

    /** The added medication shows in the list, and tapping its row edits it there. */
    @Test
    public void editMedicationFromItsRow() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapRow(tabbed, R.id.left_drawer, 1);
        AppDriver.settle(tabbed, 1500);
        tabbed.findViewById(R.id.button_add).performClick();
        MedicationUpdateData entry = GuestStart.entryScreen(tabbed, MedicationUpdateData.class);
        ((EditText) entry.findViewById(R.id.etMedicationName)).setText("Ramipril");
        entry.findViewById(R.id.tvSave).performClick();
        GuestStart.finishInto(entry, tabbed);
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains("Ramipril"));

        // Row 0 of the medication list is the medication just added.
        GuestStart.tapRow(tabbed, R.id.lstMedicationLandscape, 0);
        entry = GuestStart.entryScreen(tabbed, MedicationUpdateData.class);
        assertEquals("Ramipril", ((EditText) entry.findViewById(R.id.etMedicationName)).getText().toString());
        ((EditText) entry.findViewById(R.id.etMedicationName)).setText("Lisinopril");
        entry.findViewById(R.id.tvSave).performClick();
        GuestStart.finishInto(entry, tabbed);
        // The edit must leave exactly one non-deleted row with the new name and none with the old
        // one.
        assertEquals("1", query("select count(*) from Medication where MedicationName='Lisinopril' and IsDeleted=0"));
        assertEquals("0", query("select count(*) from Medication where MedicationName='Ramipril' and IsDeleted=0"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains("Lisinopril"));
        // The old name must also be gone from the visible texts.
        assertTrue(!AppDriver.visibleTexts(tabbed).contains("Ramipril"));
    }
}
