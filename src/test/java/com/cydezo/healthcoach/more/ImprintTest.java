/*
 * Exercises the Imprint screen reached from row 4 of the drawer's More list: its legal text, the
 * detailed-log switch and feedback sending. Each test creates a guest, opens Imprint, presses the
 * feedback button and reads the send intent out of the chooser Robolectric recorded. Without
 * send-log, no stream is attached. With send-log, the attachment is a zip, which is read through
 * the content resolver and checked by its entry names.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import ch.qos.logback.classic.LoggerContext;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

    /** Feedback with "Send log files" left unticked carries no attachment. */
    @Test
    public void feedbackWithoutSendLogAttachesNothing() {
        TabbedActivity tabbed = GuestStart.newGuest();
        ((ListView) tabbed.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppDriver.settle(tabbed, 500);
        ((ListView) tabbed.findViewById(R.id.lvMoreItems)).performItemClick(null, 4, 4);
        Imprint imprint = (Imprint) AppDriver.startNext();
        imprint.findViewById(R.id.btnSendFeedback).performClick();
        AppDriver.settle(imprint, 500);
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // No EXTRA_STREAM means no attachment at all.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** More → Imprint: shows the imprint text; the detail-log switch is stored; feedback with send-log ticked sends the zipped logs and database. */
    @Test
    public void feedbackSendsZippedLogsAndDatabase() throws Exception {
        // a later start: the files folder holds the last run's crash report, and logging starts unconfigured
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crash_report.txt").createNewFile());
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
        // createNewFile returns false when the file already exists, so the assert above needs a
        // folder without a crash report; the logback reset drops any logger configuration set up
        // earlier.
        TabbedActivity tabbed = GuestStart.newGuest();
        ((ListView) tabbed.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppDriver.settle(tabbed, 500);
        ((ListView) tabbed.findViewById(R.id.lvMoreItems)).performItemClick(null, 4, 4);
        Imprint imprint = (Imprint) AppDriver.startNext();
        // The imprint is loaded with loadDataWithBaseURL, so the shadow's last call holds the HTML
        // shown.
        String legal = shadowOf((WebView) imprint.findViewById(R.id.wvImprint)).getLastLoadDataWithBaseURL().data;
        assertTrue(legal, legal.contains("<h3>Imprint</h3>"));

        // Settling lets posted work run before the is_detailed_logging_on preference is read.
        imprint.findViewById(R.id.chkSendDetailLog).performClick();
        AppDriver.settle(imprint, 200);
        assertTrue(imprint.getSharedPreferences("Prefs_detailed_log", Context.MODE_PRIVATE).getBoolean("is_detailed_logging_on", false));

        // Send-log is ticked before feedback is pressed so the zip is built and attached.
        imprint.findViewById(R.id.chkSendLog).performClick();
        imprint.findViewById(R.id.btnSendFeedback).performClick();
        AppDriver.settle(imprint, 500);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        List<String> names = new ArrayList<>();
        // The content URI is opened through the resolver, and only entry names are collected.
        try (ZipInputStream in = new ZipInputStream(imprint.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The database entry is named after the library's app_name string, with or without a .db
        // suffix, so both forms are accepted.
        String appName = imprint.getString(com.dalnenor.bleapi.R.string.app_name);
        assertTrue(names.toString(), names.contains(appName) || names.contains(appName + ".db"));
        // The error log sits in a HealthManager folder inside the zip.
        assertTrue(names.toString(), names.contains("HealthManager/errors.log"));
        // The zip also remains in the external files folder, named after the app.
        assertTrue(new File(imprint.getExternalFilesDir(null), appName + ".zip").length() > 0);
    }
}
