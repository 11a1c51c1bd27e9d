/*
 * Seeds a guest with activity and sleep rows for today and for three weeks earlier. The test then
 * checks that the activity and sleep lists first show only today's row and show the older row
 * after the previous-period button. helpText taps the toolbar info icon, builds SettingsInfoScreen
 * from the recorded intent and returns the HTML its WebView loaded.
 */
package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentNewTest {

    /**
     * The activity and sleep views list the stored readings of the week, page back to an
     * older week, and their info icon shows the help text of their device class.
     */
    @Test
    public void activityAndSleepViewsPageThroughReadings() {
        TabbedActivity tabbed = GuestStart.newGuest();
        // Locale.ENGLISH keeps the stored dates in ASCII digits.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        String today = day.format(calendar.getTime());
        // 21 days is exactly three weeks, so the older date always falls in an earlier week than
        // today.
        calendar.add(Calendar.DAY_OF_MONTH, -21);
        String older = day.format(calendar.getTime());
        // Each entry is date, steps, sleep minutes; 455 min shows as 7:35 h and 390 min as 6:30 h.
        for (Object[] reading : new Object[][]{{today, 8123, 455}, {older, 4321, 390}}) {
            GuestStart.execute("insert into ASMeasurements (UserId, MeasurementDate, TotalSteps, IsDeleted) values (?, ?, ?, 0)",
                    Constants.USER_ID, reading[0] + " 00:00:00", reading[1]);
            GuestStart.execute("insert into SleepMaster (UserId, Date, TotalSleep, IsDeleted) values (?, ?, ?, 0)",
                    Constants.USER_ID, reading[0] + " 07:00:00", reading[2]);
        }
        // Confirms that both sleep rows are stored, from the older date through the end of today,
        // before any view is read.
        assertEquals(2, new SleepDataHelper(tabbed).getSleepMeasurementData(older, today + " 23:59:59").size());

        GuestStart.tapText(tabbed, tabbed.getString(R.string.Btn_Activity));
        String rows = String.join("|", AppDriver.visibleTexts(tabbed));
        assertTrue(rows, rows.contains("8123 steps"));
        assertFalse(rows, rows.contains("4321 steps"));
        tabbed.findViewById(R.id.btnMeasurementPeriodPrevious).performClick();
        AppDriver.settle(tabbed, 1000);
        rows = String.join("|", AppDriver.visibleTexts(tabbed));
        assertTrue(rows, rows.contains("4321 steps") && !rows.contains("8123 steps"));
        // The info text is read while the activity list is showing, so it is the activity help.
        assertTrue(helpText(tabbed).contains("Activity: steps"));

        // Popping the back stack leaves the activity list so the sleep label can be tapped.
        tabbed.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle(tabbed, 1000);
        GuestStart.tapText(tabbed, tabbed.getString(R.string.SleepDatalist_lblSleep));
        rows = String.join("|", AppDriver.visibleTexts(tabbed));
        assertTrue(rows, rows.contains("7:35 h") && !rows.contains("6:30 h"));
        tabbed.findViewById(R.id.btnMeasurementPeriodPrevious).performClick();
        AppDriver.settle(tabbed, 1000);
        assertTrue(String.join("|", AppDriver.visibleTexts(tabbed)).contains("6:30 h"));
        assertTrue(helpText(tabbed).contains("Sleep: total"));
    }

    /** Taps the toolbar's info icon and returns the HTML the info screen shows. */
    private static String helpText(TabbedActivity tabbed) {
        tabbed.findViewById(R.id.toolbar).findViewById(R.id.ivInfo).performClick();
        // The intent is read from the activity's shadow and passed to buildActivity, so the info
        // screen gets its extras.
        Intent started = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(SettingsInfoScreen.class.getName(), started.getComponent().getClassName());
        SettingsInfoScreen info = Robolectric.buildActivity(SettingsInfoScreen.class, started).setup().get();
        return shadowOf((WebView) info.findViewById(R.id.informationWebView)).getLastLoadDataWithBaseURL().data;
    }
}
