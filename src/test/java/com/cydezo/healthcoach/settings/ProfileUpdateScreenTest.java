/*
 * Drives the profile screen that Settings → General opens for a new guest. The first test checks
 * that saving with an empty birth date shows the required-field alert naming that field. It then
 * fills in name, birth date, height and gender, and checks both the User row and the last User
 * entry of the synchronization queue. The second test starts in metric units, switches the unit in
 * the height dialog and cancels, then checks that saving still closes the screen.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateScreenTest {

    /** Settings → General: an emptied birth date is named; the edited profile is stored and queued. */
    @Test
    public void editProfileStoresUserAndQueuesIt() {
        TabbedActivity tabbed = GuestStart.newGuest();
        ProfileUpdateScreen profile = (ProfileUpdateScreen) SettingsScreens.tapRow(tabbed,
                SettingsScreens.openDrawerItem(tabbed, 3, R.id.list), tabbed.getString(R.string.Settings_lbl_General));
        EditText birthDate = (EditText) profile.findViewById(R.id.ed_profile_dob);
        birthDate.setText("");
        profile.findViewById(R.id.tvSave).performClick();
        // The alert text is the required-field message followed by the birth-date label on a new
        // line.
        assertEquals(profile.getString(R.string.Validations_RequireFieldMessage) + "\n"
                        + profile.getString(R.string.PersonalInfo_Lbl_BirthDate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) profile.findViewById(R.id.ed_Profile_firstname)).setText("Ada");
        // The click opens the date picker, and its callback is then called directly; the month is
        // 0-based, so Calendar.MAY is month 4.
        birthDate.performClick();
        profile.onDateSet(1975, Calendar.MAY, 20);
        profile.findViewById(R.id.ed_profile_height).performClick();
        // The two pickers are set to 6 and 0 below, which gives a height of 6 ft 0 in.
        Dialog heightDialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) heightDialog.findViewById(R.id.number_picker1)).setValue(6);
        ((NumberPicker) heightDialog.findViewById(R.id.number_picker2)).setValue(0);
        heightDialog.findViewById(R.id.buttonSet).performClick();
        profile.findViewById(R.id.rd_female).performClick();
        profile.findViewById(R.id.tvSave).performClick();
        AppDriver.settle(profile, 1000);
        assertTrue(profile.isFinishing());

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor user = db.rawQuery("Select FirstName, DOB, Gender, HeightCM, HeightFeet, HeightInch from User where UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)});
        user.moveToFirst();
        Calendar dob = Calendar.getInstance();
        // DOB is stored as epoch milliseconds and checked field by field in the default time zone.
        dob.setTimeInMillis(user.getLong(1));
        assertEquals("Ada", user.getString(0));
        assertEquals(1975, dob.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, dob.get(Calendar.MONTH));
        assertEquals(20, dob.get(Calendar.DAY_OF_MONTH));
        // 2 is the gender value that the female radio button stores.
        assertEquals(2, user.getInt(2));
        // 6 ft 0 in is 72 in × 2.54 = 182.88 cm, stored as 183 next to the feet and inch values.
        assertEquals(183, user.getInt(3));
        assertEquals(6, user.getInt(4));
        assertEquals(0, user.getInt(5));
        user.close();
        Cursor queued = db.rawQuery("Select RecordData from SynchronizationQueue where TableName='User'", null);
        // The last User entry the query returns must contain the new first name.
        assertTrue(queued.moveToLast());
        assertTrue(queued.getString(0), queued.getString(0).contains("Ada"));
        queued.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /** A metric user switches the height dialog to feet and cancels: the profile still saves. */
    @Test
    public void cancelledUnitSwitchStillSaves() {
        TabbedActivity tabbed = GuestStart.newGuest();
        // Set before the screen opens so it starts in metric; the screen reads this shared static
        // constant.
        Constants.METRIC_FORMAT = Constants.METRIC;
        ProfileUpdateScreen profile = (ProfileUpdateScreen) SettingsScreens.tapRow(tabbed,
                SettingsScreens.openDrawerItem(tabbed, 3, R.id.list), tabbed.getString(R.string.Settings_lbl_General));
        profile.findViewById(R.id.ed_profile_height).performClick();
        Dialog heightDialog = ShadowDialog.getLatestDialog();
        // Calls the unit picker's listener directly, as a change from position 0 to 1 would,
        // before the dialog is cancelled.
        profile.valueChange.onValueChange(heightDialog.findViewById(R.id.text_picker), 0, 1);
        heightDialog.findViewById(R.id.buttonCancel).performClick();
        profile.findViewById(R.id.tvSave).performClick();
        AppDriver.settle(profile, 1000);
        // The screen finishing shows the save went through after the cancelled unit switch.
        assertTrue(profile.isFinishing());
    }
}
