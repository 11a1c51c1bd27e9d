/*
 * Runs the app against a local cloud server. setUp starts a fresh process state and the server,
 * points Constants.SERVER_ROOT at it, creates the account and sends the network broadcast, so each
 * test begins logged out against a server that knows the account. tearDown stops the server. The
 * first test enters a weight and turns on automatic sync, waits for the upload, then wipes the
 * database and preferences and logs in again to see the weight downloaded. The second test checks
 * what is saved when automatic sync is turned off with an empty interval.
 */
package com.cydezo.healthcoach.settings;

import static com.cydezo.healthcoach.overview.GuestStart.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.overview.WeightUpdateData;
import com.google.gson.JsonObject;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Sync: upload from one install, download on a second one; the automatic-sync settings. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    /**
     * Account that setUp creates on the server and that every login in this class uses.
     */
    private static final String EMAIL = "sync@example.org";
    private static final String PASSWORD = "Sync#123";

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        // The root URL is taken from the running server, so it is known only after start.
        server = CloudServer.start(0);
        Constants.SERVER_ROOT = server.getRoot();
        server.createUser(EMAIL, PASSWORD, "Sam", "Sync");
        // The broadcast is sticky, so receivers registered later during login still see the
        // network as up.
        CloudAccountSteps.networkUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readingEnteredOnOneInstallIsDownloadedOnAnother() {
        TabbedActivity tabbed = CloudAccountSteps.logIn(EMAIL, PASSWORD);
        GuestStart.tapText(tabbed, "Weight scale");
        tabbed.findViewById(R.id.button_add).performClick();
        WeightUpdateData entry = GuestStart.entryScreen(tabbed, WeightUpdateData.class);
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_weight)).setText("81.5");
        entry.findViewById(R.id.gewicht_update).performClick();
        GuestStart.finishInto(entry, tabbed);
        // Source identifies this reading; it is the key used to find the same record on the server
        // and after the reinstall.
        String source = query("select Source from ScaleMeasurements where IsDeleted=0");

        // Automatic sync over mobile data (the device's network here) starts the upload
        ListView settings = SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);
        SynchronizationSettings sync = (SynchronizationSettings) SettingsScreens.tapRow(tabbed, settings,
                tabbed.getString(R.string.SynchronizationDetail_lbl_Automatic));
        ((Switch) sync.findViewById(R.id.switchMobileData)).setChecked(true);
        ((EditText) sync.findViewById(R.id.txtSeconds)).setText("60");
        sync.findViewById(R.id.tvSave).performClick();
        GuestStart.finishInto(sync, tabbed);
        // Four columns joined with spaces, so one comparison checks automatic sync, wireless,
        // mobile data and the 60-second interval.
        assertEquals("1 1 1 60", query("select IsAutoSync||' '||Wireless||' '||MobileDataConnection||' '||SyncTimeInterval from UserSyncSettings where UserId=?",
                String.valueOf(Constants.USER_ID)));
        // Polls up to 100 steps of 100 ms until the server holds a scale measurement for the
        // account.
        for (int t = 0; t < 100 && server.countRecords(EMAIL, "ScaleMeasurement") == 0; t++) {
            AppDriver.settle(tabbed, 100);
        }
        JsonObject uploaded = server.getRecords(EMAIL, "ScaleMeasurement").get(0);
        assertEquals(source, uploaded.get("Source").getAsString());
        // An empty queue shows that the upload consumed every pending entry.
        assertEquals("0", query("select count(*) from SynchronizationQueue"));

        // A second install: new app data, same account
        SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);
        SettingsScreens.tapRow(tabbed, (ListView) tabbed.findViewById(R.id.list), tabbed.getString(R.string.lbl_Logout));
        CloudAccountSteps.dropPendingScreens();
        // Deleting the database and every shared-preferences file leaves no local copy, so the
        // weight can only come back from the server.
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("Healthcoach.db"));
        for (File prefs : new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs").listFiles()) {
            prefs.delete();
        }
        AppDriver.newProcess();
        CloudAccountSteps.logIn(EMAIL, PASSWORD);
        // The same Source with weight 81.5 as entered shows the record was downloaded at login.
        assertEquals("81.5", query("select WeightKg from ScaleMeasurements where Source=? and IsDeleted=0", source));
    }

    @Test
    public void automaticSyncTurnedOffWithClearedIntervalIsSaved() {
        TabbedActivity tabbed = CloudAccountSteps.logIn(EMAIL, PASSWORD);
        ListView settings = SettingsScreens.openDrawerItem(tabbed, 3, R.id.list);
        SynchronizationSettings sync = (SynchronizationSettings) SettingsScreens.tapRow(tabbed, settings,
                tabbed.getString(R.string.SynchronizationDetail_lbl_Automatic));
        ((EditText) sync.findViewById(R.id.txtSeconds)).setText("");
        ((Switch) sync.findViewById(R.id.switchAutomatic)).setChecked(false);
        sync.findViewById(R.id.tvSave).performClick();
        GuestStart.finishInto(sync, tabbed);
        // With automatic sync off and the interval field left empty, the stored interval is 10.
        assertEquals("0 10", query("select IsAutoSync||' '||SyncTimeInterval from UserSyncSettings where UserId=?",
                String.valueOf(Constants.USER_ID)));
    }
}
