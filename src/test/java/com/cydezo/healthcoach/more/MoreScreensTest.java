/*
 * Opens single screens from the drawer's More list and checks what each one shows or starts: the
 * About site link, the disclaimer text, the FAQ web page and the app tour's close bridge. The
 * disclaimer comes from the local LegalInformation table, or from a row that a local CloudServer
 * publishes. openMoreItem switches the drawer to More and taps the row at the given position.
 * nextStarted pops the next intent the application recorded and returns null when none is left.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.cydezo.healthcoach.settings.CloudAccountSteps;
import com.google.gson.JsonObject;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The screens of the More list a new guest opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /** Opens the row of the drawer's More list at {@code position}. */
    private static Activity openMoreItem(int position) {
        // Starts a fresh guest on each call.
        return openMoreItem(GuestStart.newGuest(), position);
    }

    /**
     * Drawer position 2 is More; settling before the row tap lets the list appear.
     */
    private static Activity openMoreItem(TabbedActivity tabbed, int position) {
        ((ListView) tabbed.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppDriver.settle(tabbed, 500);
        ((ListView) tabbed.findViewById(R.id.lvMoreItems)).performItemClick(null, position, position);
        return AppDriver.startNext();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutUsOpensTheSiteInTheBrowser() {
        // Row 1 of More is About Us.
        AboutUs about = (AboutUs) openMoreItem(1);
        about.findViewById(R.id.lblObbetiaSite).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + about.getString(R.string.obbetia_site), browser.getDataString());
        assertEquals("www.obbetia.example", browser.getData().getHost());
    }

    @Test
    public void disclaimerShowsTheLegalTextOfTheLanguage() {
        Disclaimer disclaimer = (Disclaimer) openMoreItem(2);
        String shown = shadowOf((WebView) disclaimer.findViewById(R.id.wvDisclaimer)).getLastLoadDataWithBaseURL().data;
        // Culture is compared in lower case on both sides, so "de-DE" in the table matches a
        // language of "de-de".
        assertEquals(GuestStart.query("select Info from LegalInformation where Type='Disclaimer' and lower(Culture)=lower(?)",
                Constants.LANGUAGE), shown);
        assertTrue(shown, shown.contains("Disclaimer"));
    }

    @Test
    public void disclaimerShowsTheTextTheServerPublished() throws Exception {
        CloudServer server = CloudServer.start(0);
        try {
            // SERVER_ROOT is set before the guest starts, so the app's requests go to the local
            // server.
            Constants.SERVER_ROOT = server.getRoot();
            TabbedActivity tabbed = GuestStart.newGuest();
            JsonObject row = new JsonObject();
            row.addProperty("ID", 100);
            row.addProperty("Type", "Disclaimer");
            row.addProperty("Culture", Constants.LANGUAGE);
            row.addProperty("Info", "<html><body><p>Revised disclaimer.</p></body></html>");
            row.addProperty("CreatedDate", "2024-05-02T10:00:00");
            row.addProperty("IsDeleted", false);
            // The row is published after the guest exists, so only the download that starts when
            // the network comes up can bring it in.
            server.publishMasterRow("legalInformation", row);
            // Online: the guest's download of the master tables
            CloudAccountSteps.networkUp();
            // Two seconds of settling give that download time to store the row before Disclaimer
            // reads it.
            AppDriver.settle(tabbed, 2000);
            Disclaimer disclaimer = (Disclaimer) openMoreItem(tabbed, 2);
            // The disclaimer shows the published Info HTML unchanged, in place of the bundled
            // text.
            assertEquals(row.get("Info").getAsString(),
                    shadowOf((WebView) disclaimer.findViewById(R.id.wvDisclaimer)).getLastLoadDataWithBaseURL().data);
        } finally {
            server.stop();
        }
    }

    @Test
    public void faqLoadsTheRemotePage() {
        FAQActivity faq = (FAQActivity) openMoreItem(3);
        WebView page = (WebView) faq.findViewById(R.id.webView1);
        // The FAQ loads a remote URL with JavaScript enabled, not local data.
        assertEquals("https://vendor-online.example/web/de/service/faq/faq.php", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void appTourFromMoreClosesAtItsEnd() throws Exception {
        AppTour tour = (AppTour) openMoreItem(5);
        WebView page = (WebView) tour.findViewById(R.id.wvAppTour);
        assertEquals("file:///android_asset/app_tour/index.html#/home/en", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = tour.getAssets().open("app_tour/index.html")) {
            // The bundled page must contain the AppTour.stop() call, which is how its last page
            // reaches the bridge.
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("AppTour.stop()"));
        }

        // the tour's last page calls the bridge
        ((AppTour.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("AppTour")).stop();
        // stop() finishes the tour and starts no other screen.
        assertTrue(tour.isFinishing());
        assertNull(nextStarted());
    }
}
