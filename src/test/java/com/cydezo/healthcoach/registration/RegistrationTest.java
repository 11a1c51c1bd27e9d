/*
 * Runs both ways out of the sign-up screen against a local CloudServer. One registers a cloud
 * account, checks it on the server and in the User table, and then relaunches; the other stores a
 * guest user locally. Each test starts from a new process and points the app's server root at the
 * stub, which is stopped afterwards.
 */
package com.cydezo.healthcoach.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Launch, register a cloud account, use as guest: from the launcher, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        // The server is started before the app makes any request, and SERVER_ROOT is set from its
        // own root so the app's calls reach it.
        server = CloudServer.start(0);
        Constants.SERVER_ROOT = server.getRoot();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees it for the next one.
        server.stop();
    }

    /** Launcher → welcome → sign-up e-mail screen; returns the EmailInfoScreenNew reached. */
    private static EmailInfoScreenNew launchToSignUp() {
        // Four screens are followed from the splash: the one before last must be the welcome
        // screen, and the last the e-mail screen.
        List<Activity> screens = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 4, 10000);
        assertTrue(screens.toString(), screens.get(screens.size() - 2) instanceof WelcomeScreenNew);
        return (EmailInfoScreenNew) screens.get(screens.size() - 1);
    }

    private static PersonalInfoScreen fillPersonalInfo(Activity screen) {
        PersonalInfoScreen info = (PersonalInfoScreen) screen;
        ((EditText) info.findViewById(R.id.etPersonalInfoFirstName)).setText("Ada");
        ((EditText) info.findViewById(R.id.etPersonalInfoLastName)).setText("Lovelace");
        ((EditText) info.findViewById(R.id.etPersonalInfoHeight)).setText("170");
        // The birth date is set through the date dialog the field opens, the way a user picks it.
        info.findViewById(R.id.etPersonalInfoBirthDate).performClick();
        AppDriver.settle(info, 200);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, as Android's DatePicker does.
        picker.updateDate(1980, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(info, 200);
        info.findViewById(R.id.btnPersonalInfoRegister).performClick();
        return info;
    }

    /**
     * Fails unless a user has IsLastActive 1, and returns the cursor on that row; the caller
     * closes it.
     */
    private static Cursor activeUser(SQLiteDatabase db) {
        Cursor c = db.rawQuery("Select * from User where IsLastActive = 1", null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void registerCloudAccountThenRelaunchOpensDashboard() {
        EmailInfoScreenNew email = launchToSignUp();
        ((EditText) email.findViewById(R.id.etRegistrationEmail)).setText("ada@example.org");
        ((EditText) email.findViewById(R.id.etRegistrationPassword)).setText("Secret#1");
        ((EditText) email.findViewById(R.id.etRegistrationConfirmPassword)).setText("Secret#1");
        // Next passes the e-mail and password on to the personal-info screen, which
        // AppDriver.startNext returns once started.
        email.findViewById(R.id.btnRegistrationEmailNext).performClick();
        PersonalInfoScreen info = fillPersonalInfo(AppDriver.startNext());
        List<Activity> next = AppDriver.follow(info, 1, 10000);
        assertTrue(next.toString(), next.get(next.size() - 1) instanceof TabbedActivity);

        // The account must exist on the server, and its final identifier must match the local row.
        assertNotNull(server.findUser("ada@example.org"));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = activeUser(db);
        assertEquals("ada@example.org", c.getString(c.getColumnIndex("EmailId")));
        assertEquals(0, c.getInt(c.getColumnIndex("IsGuestUser")));
        assertEquals(server.findUser("ada@example.org").getFinalIdentifier(), c.getString(c.getColumnIndex("FinalIdentifier")));
        // read as the sync reads it (getString), the creation time comes back whole
        long created = Double.valueOf(c.getString(c.getColumnIndex("CreatedDate"))).longValue();
        // The creation time, in milliseconds, must be within a minute of now.
        assertTrue(created + " vs " + System.currentTimeMillis(), Math.abs(System.currentTimeMillis() - created) < 60000);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        // the next start goes straight to the dashboard
        List<Activity> relaunch = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 3, 10000);
        // A user exists now, so three screens from the splash end on the dashboard instead of the
        // welcome flow.
        assertTrue(relaunch.toString(), relaunch.get(relaunch.size() - 1) instanceof TabbedActivity);
    }

    @Test
    public void continueAsGuestStoresLocalUser() {
        EmailInfoScreenNew email = launchToSignUp();
        email.findViewById(R.id.btnRegistrationGuest).performClick();
        PersonalInfoScreen info = fillPersonalInfo(AppDriver.startNext());
        List<Activity> next = AppDriver.follow(info, 1, 10000);
        assertTrue(next.toString(), next.get(next.size() - 1) instanceof TabbedActivity);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = activeUser(db);
        // The guest row is stored locally with IsGuestUser 1 and the typed first name.
        assertEquals(1, c.getInt(c.getColumnIndex("IsGuestUser")));
        assertEquals("Ada", c.getString(c.getColumnIndex("FirstName")));
        c.close();
        // Each open through DatabaseManager is paired with a close.
        DatabaseManager.getInstance().closeDatabase();
    }
}
