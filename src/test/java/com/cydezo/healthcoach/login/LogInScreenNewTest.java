/*
 * Robolectric tests of the log-in screen against a local CloudServer stub. Each test begins in a
 * fresh app process, with Constants.SERVER_ROOT pointed at a new stub that holds one account. The
 * helpers open the log-in screen from the launcher, enter credentials, and report the last screen
 * reached and the alert message shown. The tests cover online log-in and what it stores, offline
 * log-in checked against the stored hash, a sync-version mismatch, an empty email, and forgot
 * password.
 */
package com.cydezo.healthcoach.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.obbetia.connect.cloudstub.CloudMail;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Log in (online, and offline against the stored hash), forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LogInScreenNewTest {

    private static final String EMAIL = "bob@example.org";
    private static final String PASSWORD = "Pass#123";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        server = CloudServer.start(0);
        // Making SERVER_ROOT point at the stub sends every request the app makes to this test's
        // server.
        Constants.SERVER_ROOT = server.getRoot();
        // The account exists only on the server, so the local database has no user until log-in
        // succeeds.
        server.createUser(EMAIL, PASSWORD, "Bob", "Builder");
    }

    @After
    public void tearDown() {
        // A test may have stopped the server already and set the field to null.
        if (server != null) {
            server.stop();
        }
    }

    /** Launcher → welcome screen → its Log in button. */
    private static LogInScreenNew openLogIn() {
        // Follows at most 4 screen starts within 10 s from the splash screen. The welcome screen
        // is the second-to-last screen reached.
        List<Activity> screens = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 4, 10000);
        WelcomeScreenNew welcome = (WelcomeScreenNew) screens.get(screens.size() - 2);
        welcome.findViewById(R.id.btn_fragment_login).performClick();
        return (LogInScreenNew) AppDriver.startNext();
    }

    /** Types the credentials, taps Log in and returns the last screen reached. */
    private static Activity logIn(LogInScreenNew login, String email, String password) {
        ((EditText) login.findViewById(R.id.ed_login_emailadd)).setText(email);
        ((EditText) login.findViewById(R.id.ed_login_password)).setText(password);
        login.findViewById(R.id.btn_name_info_next).performClick();
        // When no new screen starts, the list ends with the log-in screen itself, which the
        // failure cases expect.
        List<Activity> reached = AppDriver.follow(login, 1, 15000);
        return reached.get(reached.size() - 1);
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no alert is shown, either because none was created or because the latest one
        // was dismissed.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void logInStoresServerAccountThenOfflineLoginChecksStoredHash() {
        assertTrue(logIn(openLogIn(), EMAIL, PASSWORD) instanceof TabbedActivity);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor user = db.rawQuery("Select UserId, FinalIdentifier, DeviceId, IsGuestUser from User where IsLastActive = 1 and EmailId = ?", new String[]{EMAIL});
        assertTrue(user.moveToFirst());
        // The FinalIdentifier is copied from the server's account record.
        assertEquals(server.findUser(EMAIL).getFinalIdentifier(), user.getString(1));
        // The local DeviceId must be one of those the server has registered for the account.
        assertTrue(server.getDeviceIds(EMAIL).contains(user.getString(2)));
        assertEquals(0, user.getInt(3));
        String userId = user.getString(0);
        user.close();
        // Log-in must seed at least one row for the user in each of these per-user settings
        // tables.
        for (String table : new String[]{"Settings", "GlucoseSettings", "ASSettings", "DeviceClassDurationSettings", "UserSyncSettings"}) {
            Cursor rows = db.rawQuery("Select count(*) from " + table + " where UserId = ?", new String[]{userId});
            rows.moveToFirst();
            assertTrue(table, rows.getInt(0) > 0);
            rows.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Server down: the stored hash decides
        server.stop();
        server = null;
        // The screen is built directly, with no splash or welcome screen, because the account is
        // already stored locally.
        LogInScreenNew offline = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        assertTrue(logIn(offline, EMAIL, "Wrong#999") instanceof LogInScreenNew);
        // A wrong password offline stays on the log-in screen and shows the offline
        // invalid-credentials message.
        assertEquals(offline.getString(R.string.offline_login_invalid_credentials_message), shownMessage());
        assertTrue(logIn(offline, EMAIL, PASSWORD) instanceof TabbedActivity);
    }

    @Test
    public void serverOfAnotherSyncVersionRefusesTheLogIn() {
        // A sync version different from the app's makes log-in fail with the version-mismatch
        // message.
        server.setSyncVersion("2.0");
        LogInScreenNew login = openLogIn();
        assertTrue(logIn(login, EMAIL, PASSWORD) instanceof LogInScreenNew);
        assertEquals(login.getString(R.string.Synchronization_Version_NotMatched), shownMessage());
    }

    @Test
    public void emptyEmailAndForgotPasswordShowTheScreensMessages() {
        LogInScreenNew login = openLogIn();
        assertTrue(logIn(login, "", PASSWORD) instanceof LogInScreenNew);
        // The expected message is the required-field text and the email label, joined by a
        // newline.
        assertEquals(login.getString(R.string.Validations_RequireFieldMessage) + "\n" + login.getString(R.string.CredentialInfo_Lbl_Email),
                shownMessage());

        ((EditText) login.findViewById(R.id.ed_login_emailadd)).setText(EMAIL);
        login.findViewById(R.id.lblForgotYourPassword).performClick();
        // The wait gives the forgot-password request time to reach the server and the reply time
        // to show.
        AppDriver.settle(login, 3000);
        assertEquals(login.getString(R.string.ForgotPassword_MailSent), shownMessage());
        List<CloudMail> outbox = server.getOutbox();
        // Exactly one mail is expected: a forgot-password mail addressed to the entered email.
        assertEquals(1, outbox.size());
        assertEquals(CloudMail.KIND_FORGOT_PASSWORD, outbox.get(0).getKind());
        assertEquals(EMAIL, outbox.get(0).getTo());
    }
}
