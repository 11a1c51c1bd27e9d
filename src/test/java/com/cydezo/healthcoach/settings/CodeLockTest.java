/*
 * Checks the PIN code lock. Turning it on in Settings stores the PIN for the guest, and the app
 * then asks for that PIN when the dashboard returns from the background and when a new process
 * starts from the splash screen. typePin is the shared step: it answers the latest dialog and
 * returns it. The caller can then tell a rejected PIN, where the dialog is still showing, from an
 * accepted one, where the dialog has closed.
 */
package com.cydezo.healthcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeLockTest {

    /**
     * Asserts that a PIN dialog is up before typing, so a missing prompt fails at this point.
     */
    private static PinDialog typePin(String pin) {
        PinDialog dialog = (PinDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etPinDialogPin)).setText(pin);
        dialog.findViewById(R.id.btnPinDialogOk).performClick();
        return dialog;
    }

    /** Security switch sets the PIN; the start and a return from the background then ask for it. */
    @Test
    public void codeLockAsksForPinAtStartAndOnReturn() {
        TabbedActivity tabbed = GuestStart.newGuest();
        // Drawer position 3 is Settings, and its list holds the security switch tapped next.
        SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);
        tabbed.findViewById(R.id.switch1).performClick();
        assertFalse(typePin("2468").isShowing());
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor user = db.rawQuery("Select SafeLogin, SafeLoginPIN from User where UserId=?",
                new String[]{String.valueOf(Constants.USER_ID)});
        user.moveToFirst();
        // SafeLogin becomes 1 and the PIN is stored as the same text that was typed.
        assertEquals(1, user.getInt(0));
        assertEquals("2468", user.getString(1));
        user.close();
        DatabaseManager.getInstance().closeDatabase();

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start and resume are the calls an activity receives when it comes
        // back from the background; the lock must respond to that sequence.
        instrumentation.callActivityOnPause(tabbed);
        instrumentation.callActivityOnStop(tabbed);
        instrumentation.callActivityOnRestart(tabbed);
        instrumentation.callActivityOnStart(tabbed);
        instrumentation.callActivityOnResume(tabbed);
        // A wrong PIN keeps the dialog open and shows the invalid-PIN toast; the correct one
        // closes the dialog.
        assertTrue(typePin("1111").isShowing());
        assertEquals(tabbed.getString(R.string.SecurityPIN_Lbl_InvalidPIN), ShadowToast.getTextOfLatestToast());
        assertFalse(typePin("2468").isShowing());

        AppDriver.newProcess();
        // Follows up to three screens from the splash within 10000 ms; the last one must be the
        // dashboard, which asks for the PIN stored before the restart.
        List<Activity> reached = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 3, 10000);
        assertTrue(reached.get(reached.size() - 1) instanceof TabbedActivity);
        assertTrue(typePin("1357").isShowing());
        assertFalse(typePin("2468").isShowing());
    }
}
