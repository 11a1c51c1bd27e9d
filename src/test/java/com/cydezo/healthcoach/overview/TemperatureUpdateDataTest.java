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
public class TemperatureUpdateDataTest {

    /** J15 + J21: a temperature entered from the temperature view is stored, shown there and on the dashboard. */
    @Test
    public void enterTemperature() {
        TabbedActivity tabbed = GuestStart.newGuest();
        GuestStart.tapText(tabbed, "Body temperature");
        tabbed.findViewById(R.id.button_add).performClick();
        TemperatureUpdateData entry = GuestStart.entryScreen(tabbed, TemperatureUpdateData.class);
        EditText temperature = (EditText) entry.findViewById(R.id.edupdate_temperature);
        temperature.setText("");
        entry.findViewById(R.id.temperature_update).performClick();
        assertTrue(alertMessage(), alertMessage().contains(entry.getString(R.string.Validations_RequireFieldMessage)));
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        temperature.setText("99.5");
        entry.findViewById(R.id.temperature_update).performClick();
        GuestStart.finishInto(entry, tabbed);

        assertEquals("1", query("select count(*) from TemperatureMeasurements where Fahrenheit=99.5"));
        assertEquals("1", query("select count(*) from SynchronizationQueue where TableName='TemperatureMeasurements'"));
        assertEquals("1", query("select count(*) from TemperatureDailyAverages where AvgFahrenheit=99.5"));
        assertTrue(AppDriver.visibleTexts(tabbed).contains("99.5"));

        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        GuestStart.tapText(tabbed, "99.5");
    }
}
