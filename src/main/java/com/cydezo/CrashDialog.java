/*
 * Shows a non-cancelable dialog after a crash and writes the crash details to a report file that
 * can be sent by email. onCreate keeps the launching intent and calls addDetails, which appends
 * that intent's "throwable" and "deviceInfo" extras to crash_report.txt in the app's external
 * files directory. It then shows the dialog, whose cancel button closes both the dialog and the
 * activity. sendEmail attaches that report, creating it again if the first attempt returned null,
 * plus whatever addAttachments selects through checkedOptions. The intent field must be set by
 * onCreate before either method runs.
 */
package com.cydezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obbetia.connect.healthcoach.R;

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
     * Flags read by addAttachments: index 0 selects the system information file, index 1 selects
     * the error and data transfer logs; onCreate starts them all false.
     */
    private boolean[] checkedOptions = null;
    private File fileCrashReport = null;
    private File fileErrorLog = null;
    private File fileDataTransfer = null;
    private File fileSystemInformation = null;

    /**
     * Launching intent, kept so sendEmail and addAttachments can read its extras after onCreate.
     */
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 26 the activity is locked to portrait; on newer versions the orientation is
        // left as it is.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        alertDialog = new Dialog(CrashDialog.this, R.style.CustomDialog);
        alertDialog.setContentView(R.layout.alert_dialog_layout);
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps don't close the dialog, so the cancel button handler is
        // what closes it.
        alertDialog.setCancelable(false);
        Button buttonNo = (Button) alertDialog.findViewById(R.id.buttonCancel);

        checkedOptions = new boolean[]{false, false, false};
        intent = getIntent();
        // Written at once on launch; a null result is tried again in sendEmail.
        fileCrashReport = addDetails(CrashDialog.this, intent);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Skips the dismiss once the activity is finishing; finish runs either way.
                    if (!isFinishing()) {
                        alertDialog.dismiss();
                    }
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        try {
            // Showing a dialog for a finishing activity can fail, so the show is guarded and any
            // exception is only printed.
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Appends the stack trace and device info to crash_report.txt, creating the folder and file as
     * needed. Returns the file, or null when anything throws, for example when the throwable extra
     * is missing or the external files dir is unavailable.
     */
    public File addDetails(Context context, Intent intent) {


        try {

            String root = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
            File logDirectory = new File(root);

            if (!logDirectory.exists() || !logDirectory.isDirectory()) {
                logDirectory.mkdirs();
            }

            File reportFile = new File(logDirectory, "crash_report.txt");

            Throwable ex = (Throwable) intent.getSerializableExtra("throwable");

            if (!reportFile.exists()) {
                reportFile.createNewFile();
            }

            // Append mode: each crash adds to the earlier reports instead of replacing them.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(reportFile, true)));

            ex.printStackTrace(printWriter);

            String deviceInfo = intent.getStringExtra("deviceInfo");

            printWriter.println();
            printWriter.println();
            printWriter.println("=====================Device Information===============");
            printWriter.println();
            // print writes a null deviceInfo as the text null.
            printWriter.print(deviceInfo);
            printWriter.println();
            printWriter.println("======================================================");
            // close flushes the buffered writer; until then the text may not reach the file.
            printWriter.close();

            return reportFile;

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a multi-attachment mail intent, attaches the crash report first and the optional
     * files after it, and opens a chooser.
     */
    public void sendEmail() {

        ArrayList<Uri> uriList = new ArrayList<>();

        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello Support,");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

        if (fileCrashReport == null) {
            fileCrashReport = addDetails(CrashDialog.this, intent);
        }

        uriList.add(Uri.fromFile(fileCrashReport));
        uriList.addAll(addAttachments());

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    public ArrayList<Uri> addAttachments() {

        String root = Environment.getExternalStorageDirectory() + File.separator;
        ArrayList<Uri> uriList = new ArrayList<>();

        if (checkedOptions[0]) {
            PrintWriter printWriter = null;
            String deviceInfo = intent.getStringExtra("deviceInfo");
            File filename = new File(new File(root + "HealthManager" + File.separator), "system_info.txt");
            fileSystemInformation = filename;

            try {

                if (!filename.exists()) {
                    fileSystemInformation.createNewFile();
                }

                // PrintWriter(File) truncates the file, so system_info.txt holds only the latest
                // device info, unlike the appended crash report.
                printWriter = new PrintWriter(fileSystemInformation);
                printWriter.println("=====================Device Information===============");
                printWriter.println();
                printWriter.print(deviceInfo);
                printWriter.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Added even when writing failed, because the catch blocks only print the exception.
            uriList.add(Uri.fromFile(fileSystemInformation));
        }
        if (checkedOptions[1]) {

            // The logs are attached as they stand, without checking that they exist.
            fileErrorLog = new File(new File(root + "HealthManager" + File.separator), "errors.log");
            fileDataTransfer = new File(new File(root + "HealthManager" + File.separator), "data_transfer.log");

            Uri errorLogUri = Uri.fromFile(fileErrorLog);
            Uri dataTransferUri = Uri.fromFile(fileDataTransfer);

            uriList.add(errorLogUri);
            uriList.add(dataTransferUri);
        }

        return uriList;
    }
}
