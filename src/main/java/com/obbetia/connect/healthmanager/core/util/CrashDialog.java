/*
 * Shows a crash dialog and saves a crash report to external storage. On creation it writes the
 * stack trace and device information from the launching intent into a report file, then shows a
 * dialog that cannot be cancelled. The dialog's Cancel button dismisses the dialog and ends the
 * activity. sendEmail builds a send intent that attaches that report and, based on checkedOptions,
 * files from the HealthManager folder. addDetails has to run before addAttachments, because it
 * stores the intent that addAttachments reads.
 */
package com.obbetia.connect.healthmanager.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obbetia.connect.healthmanager.core.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CrashDialog extends Activity {

    private Dialog alertDialog = null;
    /**
     * addAttachments checks index 0 for system information and index 1 for the two log files.
     */
    private boolean[] checkedOptions = null;
    private File fileCrashReport = null;
    private File fileErrorLog = null;
    private File fileDataTransfer = null;
    private File fileSystemInformation = null;
    /**
     * Set by addDetails; addAttachments reads the "deviceInfo" extra from it, so it must be set
     * first.
     */
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertDialog = new Dialog(CrashDialog.this, R.style.CustomDialog);
        alertDialog.setContentView(R.layout.alert_dialog_layout);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back presses and outside touches cannot close the dialog; only the Cancel listener does.
        alertDialog.setCancelable(false);
        Button buttonCancel = (Button) alertDialog.findViewById(R.id.buttonCancel);
        /*
         * boolean [] value of true indicates that the option is selected and false is not selected.
         * based on these values we add attachments in the mail.
		 */
        checkedOptions = new boolean[]{false, false, false};
        // Runs before the dialog is shown, so the report is written as soon as the activity is
        // created.
        addDetails();
        //close the dialog and the activity.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() always runs, but dismiss is skipped once the activity is already
                // finishing.
                if (!isFinishing())
                    alertDialog.dismiss();
                finish();
            }
        });
        // Keeps the dialog from being attached to an activity that is already going away.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    public void addDetails() {
        try {
            // Has a trailing separator so the application name becomes a subfolder; a missing
            // extra concatenates as the folder name "null".
            String root = Environment.getExternalStorageDirectory() + File.separator;
            intent = getIntent();
            String applicationName = intent.getStringExtra("applicationName");
            File dir = new File(root + applicationName);
            // An existing directory is left alone; the mkdirs result is not checked, so a failure
            // shows up as an IOException below and is caught.
            if (dir.exists() && dir.isDirectory()) {
            } else {
                dir.mkdirs();
            }
            /*
             * write the stack trace to the crash report file.
             */
            fileCrashReport = new File(dir, "crash_report.txt");
            final Throwable throwable = (Throwable) intent.getSerializableExtra("throwable");
            if (!fileCrashReport.exists()) {
                fileCrashReport.createNewFile();
            }
            // The true flag opens the file in append mode, so each crash is added after earlier
            // reports instead of replacing them.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileCrashReport, true)));
            // If the "throwable" extra is missing this throws a NullPointerException, the generic
            // catch takes it, and nothing is written.
            throwable.printStackTrace(printWriter);
            //added device information to crash report file.
            final String deviceInfo = intent.getStringExtra("deviceInfo");
            printWriter.println();
            printWriter.println();
            printWriter.println("=====================Device Information===============");
            printWriter.println();
            printWriter.print(deviceInfo);
            printWriter.println();
            printWriter.println("======================================================");
            // Closing flushes the buffered text to the file; without it the report could stay
            // empty.
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEmail() {
        //created an arraylist that will contain the attachemnts file path
        ArrayList<Uri> uris = new ArrayList<Uri>();
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Crash Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello Support,");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crash-reports.example"});
        // Guarantees fileCrashReport is non-null before Uri.fromFile uses it.
        if (fileCrashReport == null)
            addDetails();
        uris.add(Uri.fromFile(fileCrashReport));
        /**
         * added the selected attachments to the mail.
         */
        uris.addAll(addAttachments());

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chooser lets the user pick a mail app, with the subject, greeting and recipient
        // already filled in.
        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * @return attachment file path which is added as an attachment.
     */
    public ArrayList<Uri> addAttachments() {
        String root = Environment.getExternalStorageDirectory() + File.separator;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (checkedOptions[0]) {
//            add system info details here.
            final String deviceInfo = intent.getStringExtra("deviceInfo");
            // Uses the fixed HealthManager folder, not the applicationName folder.
            // PrintWriter(File) truncates, so this file is rewritten each time.
            File file = new File(new File(root + "HealthManager" + File.separator), "system_info.txt");
            fileSystemInformation = file;
            try {
                if (!file.exists()) {
                    fileSystemInformation.createNewFile();
                }
                PrintWriter out = new PrintWriter(fileSystemInformation);
                out.println("=====================Device Information===============");
                out.println();
                out.print(deviceInfo);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The URI is added even if the write above failed.
            uris.add(Uri.fromFile(fileSystemInformation));
        }
        // The log files are only referenced; they are not created or checked for existence.
        if (checkedOptions[1]) {
            File fileValue = new File(new File(root + "HealthManager" + File.separator), "errors.log");
            File fileProvum = new File(new File(root + "HealthManager" + File.separator), "data_transfer.log");

            fileErrorLog = fileValue;
            fileDataTransfer = fileProvum;
//			add error.log and data_transfer.log to uri list.
            Uri uriError = Uri.fromFile(fileErrorLog);
            Uri uriProvum = Uri.fromFile(fileDataTransfer);

            uris.add(uriError);
            uris.add(uriProvum);
        }
        return uris;
    }
}
