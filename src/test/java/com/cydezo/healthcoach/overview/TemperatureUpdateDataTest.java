/*
 * Enters a body temperature through TemperatureUpdateData as a guest and checks the empty-field
 * alert, the stored measurement, its daily average, the sync row and the dashboard. It then edits
 * the reading from its row through the picker dialog and checks that the average follows.
 */
package com.cydezo.healthcoach.overview;

import static com.cydezo.healthcoach.overview.GuestStart.alertMessage;
import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.cydezo.TabbedActivity;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemperatureUpdateDataTest {

    /** A temperature entered from the temperature view is stored, shown there and on the dashboard;
     * tapping its row edits it. */
    @Test
    public void enterTemperature() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Body temperature");
        tabbed.findViewById(R.id.button_add).performClick();
        // entryScreen fails unless the add button started this screen for a result, and builds the
        // screen from that intent.
        TemperatureUpdateData entry = GuestStart.entryScreen(tabbed, TemperatureUpdateData.class);
        EditText temperature = (EditText) entry.findViewById(R.id.edupdate_temperature);
        temperature.setText("");
        entry.findViewById(R.id.temperature_update).performClick();
        // The emptied field is refused with the required-field alert; the neutral button closes it
        // so a value can be typed.
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.Validations_RequireFieldMessage)));
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        temperature.setText("99.5");
        entry.findViewById(R.id.temperature_update).performClick();
        GuestStart.finishInto(entry, tabbed);

        // A single reading of 99.5 is also its day's average, and one sync row is queued for it.
        assertEquals("1", query("select count(*) from TemperatureMeasurements where Fahrenheit=99.5"));
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='TemperatureMeasurements'"));
        assertEquals("1", query("select count(*) from TemperatureDailyAverages where AvgFahrenheit=99.5"));
        assertTrue(AppDriver.visibleTexts(tabbed).contains("99.5"));

        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        // tapText throws unless the dashboard shows 99.5, so this line also checks the card.
        GuestStart.tapText(tabbed, "99.5");

        // The temperature field takes no typing: a tap opens the whole/tenths pickers.
        GuestStart.tapRow(tabbed, R.id.temperatureList, 2);
        entry = GuestStart.entryScreen(tabbed, TemperatureUpdateData.class);
        entry.findViewById(R.id.edupdate_temperature).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(100);
        ((NumberPicker) picker.findViewById(R.id.decimal_picker)).setValue(4);
        // The whole-number picker at 100 and the tenths picker at 4 give 100.4.
        picker.findViewById(R.id.buttonSet).performClick();
        entry.findViewById(R.id.temperature_update).performClick();
        // finishInto hands the edit screen's result to the tabbed screen, so the list redraws with
        // 100.4.
        GuestStart.finishInto(entry, tabbed);
        assertEquals("1", query("select count(*) from TemperatureMeasurements where Fahrenheit=100.4"));
        assertEquals("1", query("select count(*) from TemperatureDailyAverages where AvgFahrenheit=100.4"));
        // Editing replaces the day's old average rather than adding a second one.
        assertEquals("0", query("select count(*) from TemperatureDailyAverages where AvgFahrenheit=99.5"));
        assertTrue(AppDriver.visibleTexts(tabbed).toString(), AppDriver.visibleTexts(tabbed).contains("100.4"));
    }
}
