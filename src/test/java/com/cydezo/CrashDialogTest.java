/*
 * Robolectric test of the app's crash path. It starts a fresh app process and screen, then feeds
 * an exception to the default uncaught-exception handler while a SecurityManager turns the
 * handler's System.exit into a SecurityException. The test then takes the next started activity,
 * expects it to be CrashDialog with a showing dialog, checks the crash report written to external
 * files, and taps cancel to finish the activity.
 */
package com.cydezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashDialogTest {

    /** The crash handler ends the process with System.exit; the test keeps its JVM. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Runs even when an assertion fails, so later tests in the same JVM can exit normally.
     */
    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    @Test
    public void uncaughtExceptionOpensCrashReport() throws Exception {
        AppDriver.newProcess();
        Robolectric.buildActivity(EmailInfoScreenNew.class).setup().get();
        // Installed only after the activity is set up, so only the crash handler's exit is
        // intercepted.
        System.setSecurityManager(new NoExit());
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("reading lost"));
        } catch (SecurityException expected) {
            // The handler is expected to exit with status 10.
            assertEquals("exit 10", expected.getMessage());
        }
        System.setSecurityManager(null);

        Activity crash = AppDriver.startNext();
        assertTrue(crash instanceof CrashDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The report is read from crash_report.txt in the crash activity's external files
        // directory, decoded as UTF-8.
        String report = new String(Files.readAllBytes(new File(crash.getExternalFilesDir(null), "crash_report.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(report, report.contains("IllegalStateException: reading lost"));
        assertTrue(report, report.contains("Phone Model: "));

        dialog.findViewById(R.id.buttonCancel).performClick();
        assertTrue(crash.isFinishing());
    }
}
