/*
 * Walks a new guest's Settings list through units, date format, time format, first day of week and
 * language. For each it checks the value stored in the Settings table and the matching Constants
 * field. It then checks that the profile screen shows the new formats and that target steps and
 * sleep are saved. choose opens a row's selection screen, checks the preselected position and taps
 * another; stored reads one column back. Both use the tabbed and settings fields that the test
 * sets first, and the later checks depend on the choices made before them.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    private TabbedActivity tabbed;
    /**
     * Settings list, set once the drawer item is opened; choose and the later taps look up rows in
     * it.
     */
    private ListView settings;

    /** Opens the row's screen, checks the current choice is checked, taps {@code choice}. */
    private void choose(int row, int checked, int choice) {
        Activity screen = SettingsScreens.tapRow(tabbed, settings, tabbed.getString(row));
        ListView choices = (ListView) screen.findViewById(R.id.lvSelection);
        // The selection screen must preselect the current value, and the tap must close it.
        assertEquals(checked, choices.getCheckedItemPosition());
        choices.performItemClick(null, choice, choice);
        assertEquals(true, screen.isFinishing());
    }

    private String stored(String column) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // column is spliced into the SQL, so only the fixed column names used in this class are
        // passed in.
        Cursor cursor = db.rawQuery("Select " + column + " from Settings where UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }

    @Test
    public void systemSettingsAreStoredAndShown() {
        tabbed = GuestStart.newGuest();
        settings = SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);

        // Each screen checks the guest's current value; the test picks the other one.
        boolean imperial = Constants.IMPERIAL.equals(Constants.METRIC_FORMAT);
        // Unit position 0 is metric and position 1 is imperial, so an imperial guest is switched
        // to metric and a metric guest to imperial.
        choose(R.string.Settings_lbl_UnitSelection, imperial ? 1 : 0, imperial ? 0 : 1);
        assertEquals(imperial ? Constants.METRIC : Constants.IMPERIAL, stored("MetricFormat"));
        // The temperature unit follows the choice: metric gives Celsius and imperial gives
        // Fahrenheit.
        assertEquals(imperial ? "Celsius" : "Fahrenheit", Constants.TEMPERATURE_FORMAT);
        assertEquals("dd.MM.yyyy", Constants.DATE_FORMAT);
        // The date format starts at position 0 (dd.MM.yyyy), and position 4 is yyyy-MM-dd.
        choose(R.string.Settings_lbl_DateFormat, 0, 4);
        assertEquals("yyyy-MM-dd", stored("DateFormat"));
        boolean hours12 = "12-hours".equals(Constants.TIME_FORMAT);
        choose(R.string.Settings_lbl_TimeFormat, hours12 ? 0 : 1, hours12 ? 1 : 0);
        assertEquals(hours12 ? "24-hours" : "12-hours", stored("TimeFormat"));
        assertEquals(hours12 ? "24-hours" : "12-hours", Constants.TIME_FORMAT);
        int firstDay = Constants.FIRST_DAY_OF_WEEK;
        // The checked position equals the stored first day, and 1 - firstDay flips 0 to 1 and 1 to
        // 0.
        choose(R.string.Settings_lbl_FirstDayOfWeek, firstDay, 1 - firstDay);
        assertEquals(String.valueOf(1 - firstDay), stored("FirstDayOfWeek"));
        assertEquals("en-GB", Constants.LANGUAGE);
        // Position 2 is de-DE, which updates both the table and Constants.LANGUAGE.
        choose(R.string.Settings_lbl_Languages, 0, 2);
        assertEquals("de-DE", stored("Language"));
        assertEquals("de-DE", Constants.LANGUAGE);

        Activity profile = SettingsScreens.tapRow(tabbed, settings, tabbed.getString(R.string.Settings_lbl_General));
        // The birth date appears in the yyyy-MM-dd format chosen above.
        assertEquals("1980-01-01", ((EditText) profile.findViewById(R.id.ed_profile_dob)).getText().toString());
        // Height follows the new unit: 175 cm is about 68.9 in, shown as 5 ft 9 in.
        assertEquals(imperial ? "175 " + profile.getString(R.string.PersonalInfo_CentimeterDisplayUnit)
                        : "5" + profile.getString(R.string.PersonalInfo_FeetDisplayUnit) + " 9"
                        + profile.getString(R.string.PersonalInfo_InchesDisplayUnit),
                ((EditText) profile.findViewById(R.id.ed_profile_height)).getText().toString());

        Activity target = SettingsScreens.tapRow(tabbed, settings, tabbed.getString(R.string.Settings_lbl_Target));
        ((EditText) target.findViewById(R.id.etTargetSteps)).setText("8000");
        ((EditText) target.findViewById(R.id.etTargetSleep)).setText("420");
        target.findViewById(R.id.tvSave).performClick();
        AppDriver.settle(target, 300);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only the live ASSettings row counts, and a null IsDeleted is treated as not deleted.
        Cursor goals = db.rawQuery("Select GoalSteps, GoalSleep from ASSettings where UserId=? and ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(Constants.USER_ID)});
        goals.moveToFirst();
        assertEquals(8000, goals.getInt(0));
        assertEquals(420, goals.getInt(1));
        goals.close();
        DatabaseManager.getInstance().closeDatabase();
        // The saved step goal also reaches the shared constant.
        assertEquals(8000, Constants.GoalSteps);
    }
}
