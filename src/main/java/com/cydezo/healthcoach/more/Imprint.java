/*
 * Shows the app's imprint text, taken from the local database, in a WebView, and lets the user
 * send feedback by email. On start it restores the detailed-logging checkbox from the private
 * preferences file and loads the newest imprint row for the current language. The send button
 * first checks connectivity. It then copies the database into the app's external files folder,
 * zips that folder and builds a mail body with version and device details. The zip is attached
 * only when the send-log box is ticked. The detailed-logging box writes a flag and a start time
 * that other code can read.
 */
package com.cydezo.healthcoach.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.AppZip;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.util.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for the imprint and feedback; it relies on BaseActivity for the shared activity behaviour
 * and overrides its connectivity check.
 */
public class Imprint extends BaseActivity {

    String temp;
    private WebView imprintWebView;
    private Button btnSendFeedback;
    private AlertDialog alertDialog;
    private CheckBox chkSendLog, chkSendDetailLog;
    private SharedPreferences sharedPreferences;

    /**
     * Buffer shared by showSelectedDevices, which appends to it, and getDeviceInformation, which
     * clears it before each refill so that repeated sends do not repeat names.
     */
    private ArrayList<String> displayedDevices = new ArrayList<String>();

    private final Logger log = LoggerFactory.getLogger(Imprint.class);
    private final String TAG = "Imprint";

    /**
     * The prefix test is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
     * while model "X1" gives "Acme X1" by joining the two.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased and the rest is kept as is, so "abc" becomes "Abc".
     * Null or empty input yields "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        displayToolbar();
        btnSendFeedback = (Button) findViewById(R.id.btnSendFeedback);
        imprintWebView = (WebView) findViewById(R.id.wvImprint);
        chkSendLog = (CheckBox) findViewById(R.id.chkSendLog);
        chkSendDetailLog = (CheckBox) findViewById(R.id.chkSendDetailLog);

        sharedPreferences = getSharedPreferences("Prefs_detailed_log", Context.MODE_PRIVATE);

        // The saved state is restored before the checkbox listener is attached, so setChecked here
        // does not show the dialog or overwrite the stored start time.
        setDetailData();
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Without a connection no files are copied or zipped; the user only sees a
                    // warning dialog.
                    if (haveInternet()) {
                        sendLogFiles(getResources().getString(com.dalnenor.bleapi.R.string.app_name)); // send
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Imprint.this);
                        builder.setTitle(getResources().getString(R.string.Alert_Header));
                        builder.setMessage(R.string.Warning_NoInternet);
                        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the field set just below, which is assigned before the
                                // dialog can be shown and clicked.
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    // Failures while copying, zipping or starting the chooser are only logged; the
                    // user gets no message.
                    log.error(TAG + " onCreate btnSendFeedback - error:" + Log.getStackTraceString(e));
                }
            }
        });

        chkSendLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            }
        });

        chkSendDetailLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableDisableDetailLogging(isChecked);
            }
        });

        selectImprintData();
    }

    private void setDetailData() {
        // Defaults to unchecked when the key has never been written.
        chkSendDetailLog.setChecked(sharedPreferences.getBoolean("is_detailed_logging_on", false));
    }

    /**
     * Turning the option on shows an info dialog and stores true plus the current time in
     * milliseconds. Turning it off stores false and drops the timestamp, so a timestamp exists
     * only while the flag is on.
     */
    public void enableDisableDetailLogging(boolean isChecked) {
        if (isChecked) {
            AlertDialog.Builder faultAlertBuilder = new AlertDialog.Builder(this);
            faultAlertBuilder.setTitle(R.string.Alert_Header);
            faultAlertBuilder.setMessage(R.string.Setting_lbl_MoreMenuDetailLogin);
            faultAlertBuilder.setNeutralButton(R.string.Common_btn_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog faultAlert = faultAlertBuilder.create();
            faultAlert.show();

            sharedPreferences.edit().putBoolean("is_detailed_logging_on", true).apply();
            sharedPreferences.edit().putLong("DetailedLoggingOn_TimeStamp", new Date().getTime()).apply();
        } else {
            sharedPreferences.edit().putBoolean("is_detailed_logging_on", false).apply();
            sharedPreferences.edit().remove("DetailedLoggingOn_TimeStamp").apply();
        }
    }

    // Display application toolbar
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Resolves the name inside the app-specific external files folder and deletes any existing
     * file there. It returns the File whether or not one existed.
     */
    private File deleteOldFile(String fileName) {
        File file = new File(new File(getExternalFilesDir(null).getAbsolutePath()), fileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    protected void sendLogFiles(String retro_db_name) {
        // The database copy must come first so that it is present in the folder that gets zipped.
        Utilities.copyDatabaseToSdCard(Imprint.this, "Healthcoach", retro_db_name);
        String sourceDir = getExternalFilesDir(null).getAbsolutePath();
        String zipName = getExternalFilesDir(null).getAbsolutePath() + "/" + retro_db_name + ".zip";
        // The archive is written into the same folder it is built from, so the previous archive is
        // removed before the file list is made.
        deleteOldFile(retro_db_name + ".zip");
        AppZip appZip = new AppZip(sourceDir);
        appZip.generateFileList(new File(sourceDir));
        appZip.zipIt(zipName);

        String body = getDeviceInformation();
        // The archive is built in every case, but it is attached only when this box is ticked;
        // otherwise the mail carries just the text body.
        if(chkSendLog.isChecked()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.Text_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Text_EmailSubject));
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType(getResources().getString(R.string.Txt_DocType));
            File file = new File(zipName);
            // FileProvider turns the file into a content URI under this authority, which has to
            // match the provider declared for the app so that the mail app can read the
            // attachment.
            Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "com.obbetia.connect.healthcoach.fileprovider", file);

            intent.putExtra(Intent.EXTRA_STREAM, apkURI);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.Txt_Send_Email)));
        }else{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.Text_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Text_EmailSubject));
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType(getResources().getString(R.string.Txt_DocType));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.Txt_Send_Email)));
        }
    }

    public String getDeviceInformation() {
        String osVersion = Build.VERSION.RELEASE;
        String appVersion;
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }

        // Clearing first matters because showSelectedDevices only appends.
        displayedDevices.clear();
        showSelectedDevices();
        StringBuilder sb = new StringBuilder();
        // Joins the names with ", ", for example ["BC57", "AS81"] becomes "BC57, AS81". An empty
        // list leaves the device line blank.
        if (displayedDevices != null && displayedDevices.size() > 0) {
            for (int i = 0; i < displayedDevices.size(); i++) {
                sb.append(displayedDevices.get(i));
                if (i != displayedDevices.size() - 1) {
                    sb.append(", ");
                }
            }
        }

        // The body has an intro text, then a block between "---" lines listing the app version
        // prefixed with "V", the Android release, the phone name and the connected devices, then a
        // closing text.
        String text = getResources().getString(R.string.Feedback_mail_body)
                + "\n\n" +
                " ---" + "\n" +
                getResources().getString(R.string.Feedback_mail_body_version_hc) + " V" + appVersion + "\n" +
                getResources().getString(R.string.Feedback_mail_body_operatin_system) + " Android " + osVersion + "\n" +
                getResources().getString(R.string.Feedback_mail_body_smartphone) + " " + getDeviceName() + "\n" +
                getResources().getString(R.string.Feedback_mail_body_connected_device) + " " + sb + "\n" +
                "---" + "\n" + "\n" +
                getResources().getString(R.string.Feedback_mail_body_end);
        return text;
    }

    /**
     * Opens the system details page for this app's package.
     */
    private void startAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public ArrayList<String> showSelectedDevices() {
        String displayedDevice;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Picks distinct devices linked to the current user whose IsTrusted is 1, treating NULL as
        // 0, in DeviceID order. The user id is concatenated straight into the SQL.
        String query = "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = "
                + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";
        Cursor cursorDevice = database.rawQuery(query, null);
        if (cursorDevice != null && cursorDevice.moveToFirst()) {
            while (!cursorDevice.isAfterLast()) {
                displayedDevice = cursorDevice.getString(cursorDevice.getColumnIndex("DeviceName"));
                // Only names in this fixed set are listed. SBF70, SBM67 and GS435 match in any
                // letter case; the rest must match exactly.
                if (displayedDevice.equals("BC57") || displayedDevice.equals("BF70") || displayedDevice.equalsIgnoreCase("SBF70") || displayedDevice.equals("BM67")
                        || displayedDevice.equals("PO60") || displayedDevice.equals("FT95") || displayedDevice.equals("BM76") || displayedDevice.equalsIgnoreCase("SBM67")
                        || displayedDevice.equalsIgnoreCase("GS435")) {
                    displayedDevices.add(displayedDevice);
                }
                cursorDevice.moveToNext();
            }
        }

        // "AS81" is added after the database names whenever the activity sensor settings hold a
        // non-empty MAC address.
        if (Constants.currentUserActivitySensorSettings.getMacAddress() != null && !Constants.currentUserActivitySensorSettings.getMacAddress().equals("")) {
            displayedDevices.add("AS81");
        }
        Log.e("displayedDevices :", "" + displayedDevices.toString());
        cursorDevice.close();
        // Each openDatabase call here is paired with closeDatabase on the manager.
        DatabaseManager.getInstance().closeDatabase();
        return displayedDevices;
    }

    private void selectImprintData() {

        String[] columns = {"Info"};
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Matches the culture case-insensitively against the current language and takes only rows
        // of type Imprint that are not deleted. With newest CreatedDate first and a limit of 1,
        // the loop below runs at most once.
        Cursor dbCursor = database.query("LegalInformation", columns,
                "Lower(Culture)=? AND Type=? AND IsDeleted=?",
                new String[]{Constants.LANGUAGE.toLowerCase(), "Imprint", "0"}, null, null, "CreatedDate DESC", "1");
        if (dbCursor != null && dbCursor.getCount() > 0) {
            dbCursor.moveToFirst();
            String information = "";
            while (!dbCursor.isAfterLast()) {
                information = information + dbCursor.getString(dbCursor.getColumnIndex("Info"));
                dbCursor.moveToNext();
            }
            // A null base URL means the stored HTML is rendered without a page origin for relative
            // links.
            imprintWebView.loadDataWithBaseURL(null, information, "text/html", "utf-8", null);
        }
        if (dbCursor != null) {
            dbCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * override the finish method to get back to home page
     */
    @Override
    public void finish() {
        // The flag is set before the activity closes so the next screen can see it.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    /**
     * Method to note the status of internet connection
     *
     * @return status of network availability: is it available or not
     */
    @Override
    public boolean haveInternet() {
        // make sure connection is currently available
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

}
