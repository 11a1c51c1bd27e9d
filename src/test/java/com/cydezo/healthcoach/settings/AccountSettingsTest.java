/*
 * Drives account flows end to end against a local CloudServer stub, checking both the server's
 * records and the app's local User table. Each test gets a new app process and a new server, which
 * setUp points Constants.SERVER_ROOT at before bringing the network up. Tests either log in
 * through CloudAccountSteps or start as a guest, then reach the settings list through drawer item
 * 3. openFromSettings, textOf and expectMessage cover the waiting and row matching that these
 * steps share.
 */
package com.cydezo.healthcoach.settings;

import static com.cydezo.healthcoach.overview.GuestStart.alertMessage;
import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.obbetia.connect.cloudstub.CloudMail;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Guest to cloud account, change password, log out, delete account, a locked account at sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * The server starts empty for each test, so every test that logs in creates this user itself;
     * the sign-up test has the app register it instead.
     */
    private static final String EMAIL = "carol@example.org";
    private static final String PASSWORD = "Carol#123";

    /**
     * Started in setUp and stopped in tearDown, so each test sees only the users and mail it
     * created.
     */
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        server = CloudServer.start(0);
        // The root is read only after start, so the app talks to whatever address this server was
        // given for the argument 0.
        Constants.SERVER_ROOT = server.getRoot();
        CloudAccountSteps.networkUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps a Settings row and returns the screen it opens, after the app's own checks with the server. */
    private static Activity openFromSettings(TabbedActivity tabbed, int row) {
        // tapRow returns null when tapping the row starts nothing directly; the screen then comes
        // only after the app's own server round trip.
        Activity next = SettingsScreens.tapRow(tabbed, SettingsScreens.openDrawerItem(tabbed, 3, R.id.list), tabbed.getString(row));
        if (next == null) {
            // Runs the app from the dashboard for up to 10000 ms and takes the last screen it
            // reached.
            List<Activity> reached = AppDriver.follow(tabbed, 1, 10000);
            next = reached.get(reached.size() - 1);
        }
        return next;
    }

    /** The texts a row of the list shows. */
    private static String textOf(android.view.View view) {
        // Any TextView, buttons and edit fields included, gives its text; a ViewGroup concatenates
        // its children depth first, in order; any other view adds nothing. A row holding "Sign up"
        // and a group with "x" gives "Sign upx".
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            text += textOf(((android.view.ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** Runs the app until the alert shows this message (at most 10 s), and checks that it does. */
    private static void expectMessage(Activity screen, String message) {
        // Polls at most 100 times with 100 ms of app time each, stopping early on a match; the
        // final assert then reports the message actually shown.
        for (int t = 0; t < 100 && !message.equals(alertMessage()); t++) {
            AppDriver.settle(screen, 100);
        }
        assertEquals(message, alertMessage());
    }

    @Test
    public void changedPasswordIsNeededAtTheNextLoginAfterLogOut() {
        server.createUser(EMAIL, PASSWORD, "Carol", "Change");
        TabbedActivity tabbed = CloudAccountSteps.logIn(EMAIL, PASSWORD);
        UpdatePasswordScreen update = (UpdatePasswordScreen) openFromSettings(tabbed, R.string.Settings_lbl_AccountSettings);
        ((EditText) update.findViewById(R.id.etCurrentPassword)).setText(PASSWORD);
        ((EditText) update.findViewById(R.id.etNewPassword)).setText("Carol#456");
        ((EditText) update.findViewById(R.id.etConfirmNewPassword)).setText("Carol#456");
        update.findViewById(R.id.tvSave).performClick();
        expectMessage(update, update.getString(R.string.UpdatePassword_Success));
        // Both checks are needed: the new password must be accepted and the old one must no longer
        // work on the server.
        assertTrue(server.findUser(EMAIL).checkPassword("Carol#456"));
        assertFalse(server.findUser(EMAIL).checkPassword(PASSWORD));

        // log out: back to the welcome screen, the user no longer active
        String userId = String.valueOf(Constants.USER_ID);
        assertTrue(SettingsScreens.tapRow(tabbed, SettingsScreens.openDrawerItem(tabbed, 3, R.id.list),
                tabbed.getString(R.string.lbl_Logout)) instanceof WelcomeScreenNew);
        // userId was read before logging out, so this looks up the account that was just logged
        // out.
        assertEquals("0", query("select IsLastActive from User where UserId=?", userId));
        assertTrue("the dashboard stays under the welcome screen", tabbed.isFinishing());
        CloudAccountSteps.dropPendingScreens();

        // Built directly rather than reached from the welcome screen, so only the credential check
        // is exercised.
        LogInScreenNew login = Robolectric.buildActivity(LogInScreenNew.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_login_emailadd)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.ed_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_name_info_next).performClick();
        // The old password must now be refused by the server, not merely accepted from a cached
        // local login.
        expectMessage(login, login.getString(R.string.Validations_InvalidCredentials));
        ((EditText) login.findViewById(R.id.ed_login_password)).setText("Carol#456");
        login.findViewById(R.id.btn_name_info_next).performClick();
        List<Activity> reached = AppDriver.follow(login, 1, 15000);
        assertTrue(reached.get(reached.size() - 1) instanceof TabbedActivity);
    }

    @Test
    public void deleteAccountSendsTheRequest() {
        server.createUser(EMAIL, PASSWORD, "Carol", "Delete");
        TabbedActivity tabbed = CloudAccountSteps.logIn(EMAIL, PASSWORD);
        SettingsScreens.tapRow(tabbed, SettingsScreens.openDrawerItem(tabbed, 3, R.id.list), tabbed.getString(R.string.alert_delete_account));
        // Confirms the delete prompt that the row opened.
        GuestStart.answerAlert(DialogInterface.BUTTON_POSITIVE);
        expectMessage(tabbed, tabbed.getString(R.string.Delete_Email_Confirmation));
        assertTrue(server.findUser(EMAIL).isDeleteRequested());
        // Index 0 holds only because this test sent no other mail through the fresh server.
        assertEquals(CloudMail.KIND_DELETE_ACCOUNT, server.getOutbox().get(0).getKind());
    }

    @Test
    public void lockedAccountAtSyncEndsTheSession() {
        server.createUser(EMAIL, PASSWORD, "Carol", "Locked");
        TabbedActivity tabbed = CloudAccountSteps.logIn(EMAIL, PASSWORD);
        String userId = String.valueOf(Constants.USER_ID);
        // Locked only after a successful login, so the block is noticed first by the sync that
        // saving starts.
        server.lockUser(EMAIL);
        SynchronizationSettings sync = (SynchronizationSettings) openFromSettings(tabbed, R.string.SynchronizationDetail_lbl_Automatic);
        ((Switch) sync.findViewById(R.id.switchMobileData)).setChecked(true);
        sync.findViewById(R.id.tvSave).performClick();
        // The blocked-account alert shows over the dashboard, so the sync screen must give way to
        // it first.
        GuestStart.finishInto(sync, tabbed);
        expectMessage(tabbed, tabbed.getString(R.string.Account_Blocked));
        // Dismissing the alert is what ends the session, marking the user inactive below.
        GuestStart.answerAlert(DialogInterface.BUTTON_NEUTRAL);
        AppDriver.settle(tabbed, 500);
        assertEquals("0", query("select IsLastActive from User where UserId=?", userId));
    }

    @Test
    public void guestSignsUpToTheCloudKeepingTheProfile() {
        TabbedActivity tabbed = GuestStart.newGuest();
        String userId = String.valueOf(Constants.USER_ID);
        // The section header above the row shows the same text: tap the row, the last one
        ListView settings = SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);
        // The list is searched from the bottom up, so the first match is the row rather than the
        // section header above it that shows the same text.
        int row = settings.getAdapter().getCount() - 1;
        while (!textOf(settings.getAdapter().getView(row, null, settings)).equals(tabbed.getString(R.string.Settings_lbl_SignUpToCloud))) {
            row--;
        }
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, row);
        // The choice between a new and an existing account comes in a dialog that may appear late;
        // waits up to 10 s for it.
        for (int t = 0; t < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.radioNewUser) == null; t++) {
            AppDriver.settle(tabbed, 100);
        }
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radioNewUser)).setChecked(true);
        EmailInfoScreenNew email = (EmailInfoScreenNew) AppDriver.startNext();
        ((EditText) email.findViewById(R.id.etRegistrationEmail)).setText(EMAIL);
        ((EditText) email.findViewById(R.id.etRegistrationPassword)).setText(PASSWORD);
        ((EditText) email.findViewById(R.id.etRegistrationConfirmPassword)).setText(PASSWORD);
        email.findViewById(R.id.btnRegistrationEmailNext).performClick();
        PersonalInfoScreen personal = (PersonalInfoScreen) AppDriver.startNext();
        ((EditText) personal.findViewById(R.id.etPersonalInfoFirstName)).setText("Gina");
        ((EditText) personal.findViewById(R.id.etPersonalInfoLastName)).setText("Guest");
        personal.findViewById(R.id.btnPersonalInfoRegister).performClick();
        List<Activity> reached = AppDriver.follow(personal, 1, 15000);
        assertTrue(reached.get(reached.size() - 1) instanceof TabbedActivity);

        // The same local UserId now carries the server's FinalIdentifier, is no longer a guest and
        // is still active: the guest profile became the cloud account.
        assertEquals(server.findUser(EMAIL).getFinalIdentifier(),
                query("select FinalIdentifier from User where UserId=? and IsGuestUser=0 and IsLastActive=1", userId));
        assertEquals("Gina", server.findUser(EMAIL).getFirstName());
    }
}
