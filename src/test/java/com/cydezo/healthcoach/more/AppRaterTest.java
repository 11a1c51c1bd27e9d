/*
 * Drives two app starts under Robolectric to check that the rate-app prompt waits for the stored
 * use count and that accepting it opens a store page and sets the NoThanks preference. The first
 * start creates a guest. The test then lowers the UseCount threshold in the AppConfig table
 * directly through the shared database manager. The second start runs from the splash screen in a
 * new process and is followed to the tabbed screen. rateDialog finds the prompt among
 * Robolectric's shown dialogs by its message text.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /** The rate-app dialog of the start it was shown on, or null. */
    private static AlertDialog rateDialog(Activity activity) {
        // Robolectric's list holds every dialog shown so far, including ones from earlier screens,
        // so only an open AlertDialog whose message equals the rate-app string is taken; the loop
        // returns null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && activity.getString(R.string.MoreScreen_RateApp_Message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The rate-app dialog comes at the start that reaches the configured use count; Ok opens the store link. */
    @Test
    public void rateDialogAfterConfiguredStarts() {
        Constants.isFirstTimeLaunch = true;
        TabbedActivity first = GuestStart.newGuest();
        // On the first start the prompt must not appear yet.
        assertNull(rateDialog(first));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // A threshold of 2 makes the next start, the second, the one that reaches it; the database
        // is opened and closed through the manager around the update.
        db.execSQL("update AppConfig set Value=? where Type='RateAppConfig' and Key='UseCount'", new Object[]{"2"});
        DatabaseManager.getInstance().closeDatabase();
        first.finish();

        AppDriver.newProcess();
        // The flag is set again after the new process starts and before the splash screen is
        // built.
        Constants.isFirstTimeLaunch = true;
        List<Activity> reached = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 3, 10000);
        // The last activity in the followed chain is the tabbed screen that shows the prompt.
        TabbedActivity second = (TabbedActivity) reached.get(reached.size() - 1);
        AlertDialog dialog = rateDialog(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the click lets posted work run before the started intent is read.
        AppDriver.settle(second, 100);

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obbetia.connect.healthcoach", store.getDataString());
        // Accepting also stores NoThanks=true in the AppRater preferences.
        assertTrue(second.getSharedPreferences("AppRater", Context.MODE_PRIVATE).getBoolean("NoThanks", false));
    }
}
