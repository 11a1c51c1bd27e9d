/*
 * Checks the More list's export. The test seeds a guest with one reading in each of six
 * measurement tables, opens Export from the drawer, presses export and waits for the share
 * chooser. It then reads the written PDF from the external cache. ShadowPdfDocument is installed
 * through @Config, so PdfDocument writes a plain PDF whose text operators hold each drawn string
 * in parentheses. That lets the test search the file as text for the printed values.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ExportTest {

    /**
     * Inserts one row for the current user with IsDeleted 0. The varargs alternate column name and
     * value, so an odd count fails on the missing value. Each value is stored in its
     * String.valueOf form, so 81.3 becomes "81.3". The assert fails the test when insert returns
     * -1, and the finally still closes the database.
     */
    private static void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("IsDeleted", 0);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            assertTrue(db.insert(table, null, values) > 0);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** More → Export writes the user's readings of each kind into the PDF and hands it to a send intent. */
    @Test
    public void exportSendsPdfWithEveryKindOfReading() throws Exception {
        TabbedActivity tabbed = GuestStart.newGuest();
        insert("ScaleMeasurements", "MeasurementDate", "2024-03-15", "MeasurementTime", "2024-03-15 08:30:00",
                "WeightKg", 81.3, "WeightPound", 179.2, "BMI", 26.5, "BodyFatPct", 22.1, "WaterPct", 55.2, "MusclePct", 38.4, "BoneMassKg", 3.1);
        insert("Measurements", "MeasurementDate", "2024-03-15", "MeasurementTime", "2024-03-15 08:35:00",
                "Systolic", 131, "Diastolic", 87, "Pulse", 66, "MAD", 101, "HeartRhythmDisorder", 0);
        insert("ASMeasurements", "MeasurementDate", "2024-03-15", "TotalSteps", 12345, "TotalDistanceKm", 8.76,
                "TotalDuration", 3600, "Goal", 10000, "GoalUnit", 1);
        insert("SleepMaster", "Date", "2024-03-15", "TotalSleep", 455, "DeepSleep", 120, "LightSleep", 300, "Awake", 35, "GoalSleep", 480);
        insert("POMeasurements", "StartDate", "2024-03-15", "StartTime", "2024-03-15 09:00:00", "EndDate", "2024-03-15",
                "EndTime", "2024-03-15 09:02:00", "Duration", 2, "SPO2MinVal", 93, "SPO2MaxVal", 98, "SPO2AvgVal", 96, "PulseAvgVal", 71);
        insert("TemperatureMeasurements", "MeasurementDate", "2024-03-15", "MeasurementTime", "2024-03-15 09:10:00",
                "Celsius", 37.3, "Fahrenheit", 99.1);

        ((ListView) tabbed.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // Drawer position 2 opens More; settling lets the switch finish before lvMoreItems is
        // looked up.
        AppDriver.settle(tabbed, 500);
        ((ListView) tabbed.findViewById(R.id.lvMoreItems)).performItemClick(null, 0, 0);
        // Row 0 of More starts Export; startNext returns the activity that the tap started.
        Export export = (Export) AppDriver.startNext();
        export.findViewById(R.id.btnExport).performClick();
        Intent chooser = null;
        // the PDF is written on a background thread: give it up to 60 s of real time
        for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
            // Each pass runs pending main-thread work, then checks for a started activity. The
            // loop ends on the first intent or after 60 s, which leaves chooser null for the
            // assert.
            AppDriver.settle(export, 100);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no send intent", chooser);

        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(export.getExternalCacheDir(), "HealthCoachApp_DataExport.pdf");
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI on the ext_cache path of the app's file
        // provider, not as a file URI.
        assertEquals("content://com.obbetia.connect.healthcoach.fileprovider/ext_cache/HealthCoachApp_DataExport.pdf", uri.toString());
        // ISO-8859-1 maps each byte to one char, so the PDF can be searched as text without
        // decoding errors.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // weight, systolic, steps, sleep, SpO2 minimum and temperature as the tables print them, in the user's units
        String weight = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "(179.2)" : "(81.3)";
        String temperature = Constants.TEMPERATURE_FORMAT.equals("Fahrenheit") ? "(99.1)" : "(37.3)";
        // Sleep prints as hours and minutes, so TotalSleep 455 minutes is 7 h 35 min, hence
        // (07:35). The parentheses match the string delimiters the shadow writes around each text.
        for (String value : new String[]{weight, "(131)", "(12345)", "(07:35)", "(93)", temperature}) {
            assertTrue(value, pdf.contains(value));
        }
    }
}
