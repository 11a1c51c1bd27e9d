/*
 * Builds a PDF report of the user's profile and stored health measurements, then hands it to a
 * mail app as an attachment. A tap on the export button first checks for a connected network, then
 * runs ExportTask, whose background step calls createPDF. createPDF creates the PDFDocument over a
 * file in the external cache directory and appends the personal details. It then adds a heading
 * and a table for each of scale, blood pressure, activity, sleep, pulse oximetry and temperature
 * data, finishes the pages and opens a mail chooser. Table cells come from addPDFCell and
 * getDateTime, which read the shared fields pdfDocument and dateFormat, so the document must exist
 * before any section runs. Profile values and unit choices are read from static fields on
 * Constants.
 */
package com.cydezo.healthcoach.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.PDFDocument;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Export extends BaseActivity {
    /**
     * Used as the logcat tag and as a prefix in slf4j messages; most failures here are logged to
     * both logcat and the slf4j logger.
     */
    private String TAG = "Export";

    private final Logger log = LoggerFactory.getLogger(Export.class);

    /**
     * Shared and reassigned on every getDateTime call and in addUserDetails, so it holds whichever
     * pattern was set last; each user sets its own pattern right before parsing or formatting.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Prints exactly one decimal digit, e.g. 72.26 becomes 72.3 under a dot-decimal default
     * locale; used for weights, body percentages and temperatures.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Holds the last value parsed by getDateTime and is only read within that same call.
     */
    private Date measureDate = null;
    private Button btnExport = null;
    /**
     * Created on the first export and reused by every later run of ExportTask.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Asset paths loaded in createPDFDocument as the regular and bold typefaces of the report.
     */
    public static final String FONT_NORMAL = "fonts/FreeSans.ttf";
    public static final String FONT_BOLD = "fonts/FreeSansBold.ttf";

    /**
     * Supplies the scale and blood pressure lists; unlike the other helpers it is built without a
     * Context.
     */
    private MoreDataHelper mMoreDataHelper = null;
    private ActivitySensorDataHelper mActivitySensorDataHelper = null;
    private SleepDataHelper mSleepDataHelper = null;
    private PulseDataHelper pulseDataHelper = null;
    private TemperatureDataHelper temperatureDataHelper = null;
    /**
     * Replaced by createPDFDocument at the start of every export; addPDFCell reads its typefaces,
     * so cells can only be built after it is set.
     */
    private PDFDocument pdfDocument;

    /**
     * Width and height handed to createPdfPage for the report pages.
     */
    private int pdfPageWidth = 595;
    private int pdfPageHeight = 842;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_export);

        displayToolbar();

        // All five data helpers are built here, before the button listener is attached, so an
        // export never starts with them unset; onResume rebuilds three of them if they are null.
        mMoreDataHelper = new MoreDataHelper();

        mActivitySensorDataHelper = new ActivitySensorDataHelper(this);

        mSleepDataHelper = new SleepDataHelper(this);

        pulseDataHelper = new PulseDataHelper(this);

        temperatureDataHelper = new TemperatureDataHelper(this);

        btnExport = (Button) findViewById(R.id.btnExport);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export starts only with a connected active network; otherwise an alert shows the
                // no-internet warning and no file is written.
                if (haveInternet()) {
                    try {
                        // Each tap starts a new task on the shared thread pool; an exception while
                        // starting it is only logged.
                        new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "ExportTask : " + e.getMessage());
                        log.error(TAG + "ExportTask : " + e.getMessage());
                    }
                } else {
                    showError(getResources().getString(R.string.Warning_NoInternet));
                }
            }
        });

        // Applied at the end of onCreate, after the layout has been inflated and the listener
        // attached.
        Utilities.setLocale(Constants.LANGUAGE, this);
    }

    private void displayToolbar() {
        // The toolbar is shown with an empty title, and its info icon and save label are hidden on
        // this screen.
        Toolbar mToobar = (Toolbar) findViewById(R.id.toolbar);
        mToobar.setVisibility(View.VISIBLE);
        mToobar.setTitle("");

        ImageView ivInfo = (ImageView) mToobar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) mToobar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public boolean haveInternet() {
        // Returns true only when an active network exists and reports itself connected; with no
        // active network the info is null and the result is false.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The file name is fixed and the folder is the external cache directory, so every export
     * replaces the previous report. If createNewFile fails, the error is only logged and the File
     * is still returned.
     */
    private File generateFile() {

        File pdfFolder = new File(getExternalCacheDir().getAbsolutePath());
        File pdfFile = new File(pdfFolder, "HealthCoachApp_DataExport.pdf");

        // createNewFile creates nothing when the file already exists, so the old report is deleted
        // first.
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        try {
            pdfFile.createNewFile();
        } catch (IOException ie) {
            Log.e(TAG, "generateFile()", ie);
            log.error("generateFile() - ", ie);
        }

        Log.i(TAG, "PDF Path: " + pdfFile.getAbsolutePath());

        return pdfFile;
    }

    private void openPDF(File pdfFile) {
        // Builds a view intent carrying the file URI from Uri.fromFile with the PDF MIME type;
        // setFlags replaces any flags with FLAG_ACTIVITY_CLEAR_TOP.
        Uri path = Uri.fromFile(pdfFile);
        Intent objPdfIntent = new Intent(Intent.ACTION_VIEW);
        objPdfIntent.setDataAndType(path, "application/pdf");
        objPdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(objPdfIntent);
    }

    private void sendEmail(File pdfFile) {

        // The message/rfc822 type asks the chooser for apps that handle mail messages.
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType("message/rfc822");
        // When both names are null, the subject template is used unchanged, except that guest
        // users get "[FirstName] [LastName]" replaced by Guest.
        if (Constants.FIRST_NAME == null && Constants.LAST_NAME == null) {
            String mailSubject = getResources().getString(R.string.DataExport_Subject);
            if (Constants.IS_GUEST) {
                mailSubject = mailSubject.replace("[FirstName] [LastName]", "Guest");
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            } else {
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            }

        } else {
            String mailSubject = getResources().getString(R.string.DataExport_Subject);
            // A guest with both names set to empty strings gets Guest. Anyone else gets each
            // placeholder replaced on its own, with a null name becoming empty; e.g. a set first
            // name and a null last name leave the first name followed by a space where the pair
            // stood.
            if ("".equals(Constants.FIRST_NAME) && "".equals(Constants.LAST_NAME) && Constants.IS_GUEST) {
                mailSubject = mailSubject.replace("[FirstName] [LastName]", "Guest");
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            } else {
                mailSubject = mailSubject.replace("[FirstName]", Constants.FIRST_NAME == null ? "" : Constants.FIRST_NAME).replace("[LastName]", Constants.LAST_NAME == null ? "" : Constants.LAST_NAME);
            }
            // Put after either inner branch, so the extra always holds the final subject; in the
            // guest case it simply overwrites the same value.
            sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        }

        // The mail body is a fixed English line, not a localized string.
        sendEmail.putExtra(Intent.EXTRA_TEXT, "Sent from my android");

        // The authority must match a FileProvider declared for the app, and the cache folder must
        // be covered by its paths. Otherwise getUriForFile throws IllegalArgumentException,
        // createPDF catches it and no chooser appears.
        Uri uri = FileProvider.getUriForFile(this, "com.obbetia.connect.healthcoach.fileprovider", pdfFile);

        sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
        // Wrapping in a chooser lets the user pick the mail app each time; the chooser title is
        // the fixed text "Email:".
        startActivity(Intent.createChooser(sendEmail, "Email:"));
    }

    private void addUserDetails(@NonNull PDFDocument pdfDocument) {

        // One try covers the whole block, so an exception stops the remaining fields of this block
        // only; it is logged and the later sections still run.
        try {
            pdfDocument.addParagraph(getResources().getString(R.string.export_details), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_PersonalInfoHeader), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);

            String gender = null;

            // A Gender of exactly 1 selects the male label; every other value prints the female
            // label.
            if (Constants.Gender == 1) {
                gender = getResources().getString(R.string.PersonalInfo_Segment_Male);
            } else {
                gender = getResources().getString(R.string.PersonalInfo_Segment_Female);
            }

            // Constants.DOB is parsed with this pattern. If parsing fails, fDate stays null and
            // the birthday line is left blank.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date fDate = null;

            try {

                fDate = dateFormat.parse(Constants.DOB);

                // The field is switched to the display pattern only after a successful parse, and
                // the birthday line below formats with it.
                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

            } catch (Exception e) {
                log.error(TAG + " addUserDetails() - ", e);
            }

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_Gender) + " : " + gender, pdfDocument.getTypefaceParagraphTextNormal());

            // A null name still prints its label with an empty value, so the block always has the
            // same lines.
            if (Constants.FIRST_NAME != null) {
                pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_FirstName) + " : " + Constants.FIRST_NAME, pdfDocument.getTypefaceParagraphTextNormal());
            } else {
                pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_FirstName) + " : ", pdfDocument.getTypefaceParagraphTextNormal());
            }

            if (Constants.LAST_NAME != null) {
                pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_LastName) + " : " + Constants.LAST_NAME, pdfDocument.getTypefaceParagraphTextNormal());
            } else {
                pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_LastName) + " : ", pdfDocument.getTypefaceParagraphTextNormal());
            }

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_Birthday) + " : " + (fDate != null ? dateFormat.format(fDate) : ""), pdfDocument.getTypefaceParagraphTextNormal());

            // Imperial prints feet and inches, e.g. 5 and 11 give 5' 11''. Any METRIC_FORMAT other
            // than IMPERIAL prints centimetres.
            if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                pdfDocument.addParagraph(getResources().getString(R.string.PersonalInfo_Lbl_Height) + " : " + Constants.HeightFeet + "'"
                        + " " + Constants.HeightInch + "''", pdfDocument.getTypefaceParagraphTextNormal());
            } else {
                pdfDocument.addParagraph(getResources().getString(R.string.PersonalInfo_Lbl_Height) + " : " + Constants.HeightCM + " "
                        + "cm", pdfDocument.getTypefaceParagraphTextNormal());
            }
        } catch (Exception ex) {
            log.error(TAG + " addUserDetails() - ", ex);
        }
    }

    private void addEmptyLine(PDFDocument pdfDocument, int number) {
        // Adds `number` paragraphs holding a single space as vertical spacing; zero or a negative
        // count adds nothing.
        for (int i = 0; i < number; i++) {
            pdfDocument.addParagraph(" ");
        }
    }

    private void addScaleDetails(@NonNull PDFDocument pdfDocument) {

        // The heading has its own try, so it is still written when the query or the table below
        // fails. With no measurements, only the heading appears.
        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_ScaleHeader), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);
        } catch (Exception ex) {
            log.error(TAG + " addScaleDetails() - ", ex);
        }

        if (mMoreDataHelper != null) {
            ArrayList<ScaleMeasurement> ltScale = null;

            try {
                ltScale = mMoreDataHelper.getScaleMeasurementList();

                if (ltScale != null && ltScale.size() > 0) {

                    // One width per column, in this order: date, time, weight, BMI, body fat,
                    // water, muscle, bone mass.
                    float[] columnWidth = {2F, 2.05F, 1.95F, 1.6F, 2.6F, 3.2F, 3.25F, 3.5F};

                    // Row 0 is the header and rows 1 to size hold the measurements, filled in list
                    // order through index.
                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[ltScale.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Time), 1, 1));
                    // The weight header unit is chosen by the same METRIC and IMPERIAL test that
                    // picks pound or kilogram values in the data rows, so header and values agree.
                    if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                        tableColumns.add(addPDFCell(getResources().getString(R.string.Unit_Kg), 2, 1));
                    } else if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                        tableColumns.add(addPDFCell(getResources().getString(R.string.Unit_lb), 2, 1));
                    }
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Scale_BMI), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Scale_BF), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Scale_Water), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Scale_Muscle), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Scale_Bonemass), 2, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (ScaleMeasurement scaleMeasurement : ltScale) {

                        tableColumns = new ArrayList<>();

                        // Flag 1 formats the date part and flag 0 the time part; a value that
                        // fails to parse is printed as stored.
                        tableColumns.add(addPDFCell(getDateTime(scaleMeasurement.getMeasurementDate(), 1), 1, 0));
                        tableColumns.add(addPDFCell(getDateTime(scaleMeasurement.getMeasurementTime(), 0), 1, 0));

                        if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                            tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getWeightPound()), 2, 0));
                        } else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                            tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getWeightKg()), 2, 0));
                        }

                        // The "% ,.1f" pattern pads positive numbers with a leading space, groups
                        // thousands and keeps one decimal. For example, 23.46 prints as " 23.5" in
                        // a locale with a dot decimal separator.
                        tableColumns.add(addPDFCell(String.format(com.cydezo.util.Utilities.getLocale(Constants.LANGUAGE), "% ,.1f", (scaleMeasurement.getBMI())), 2, 0));

                        tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getBodyFatPct()), 2, 0));
                        tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getWaterPct()), 2, 0));
                        tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getMusclePct()), 2, 0));

                        if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                            tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getBoneMassPound()), 2, 0));
                        } else if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                            tableColumns.add(addPDFCell(decimalFormat.format(scaleMeasurement.getBoneMassKg()), 2, 0));
                        }

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }

                    // The table is added only when at least one measurement exists. An exception
                    // in any row skips the whole table after logging, because createTable is never
                    // reached.
                    pdfDocument.createTable(columnWidth, rows);
                }
            } catch (Exception ex) {
                log.error(TAG + " addScaleDetails() - ", ex);
            }
        }
    }

    private void addBloodPressureDetails(@NonNull PDFDocument pdfDocument) {

        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_BPHeader), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);
        } catch (Exception ex) {
            log.error(TAG + " addBloodPressureDetails() - ", ex);
        }

        if (mMoreDataHelper != null) {

            ArrayList<BPMeasurements> ltBP = null;

            try {

                ltBP = mMoreDataHelper.getBloodPressureMeasurementList();

                if (ltBP != null && ltBP.size() > 0) {
                    // Seven widths in this order: date, time, systolic, diastolic, pulse, MAD and
                    // heart rhythm; the last column is the widest and holds the icon.
                    float[] columnWidth = {3.0F, 3.0F, 1.1F, 1.1F, 1.8F, 1.8F, 5F};

                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[ltBP.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Time), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_BPSystolic), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_BPDiastolic), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_BPPulse), 2, 1));

                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_BPMAD), 2, 1));
                    // The heart rhythm header is centered (alignment 0) to line up with the
                    // centered icon or blank cells below it.
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_BPHeartRhythm), 0, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (BPMeasurements bpMeasurements : ltBP) {

                        tableColumns = new ArrayList<>();

                        tableColumns.add(addPDFCell(getDateTime(bpMeasurements.getMeasurementDate(), 1), 1, 0));
                        tableColumns.add(addPDFCell(getDateTime(bpMeasurements.getMeasurementTime(), 0), 1, 0));
                        tableColumns.add(addPDFCell(String.valueOf(bpMeasurements.getSystolic()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(bpMeasurements.getDiastolic()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(bpMeasurements.getPulse()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(bpMeasurements.getMAD()), 2, 0));

                        // Heart rhythm is stored as text. A value of 1 adds the icon cell and any
                        // other number adds a blank centered cell. Text that is not a number
                        // throws NumberFormatException, which the catch below handles, so the
                        // whole table and its note are dropped.
                        int heartRhythm = Integer.parseInt(bpMeasurements.getHeartRhythm());

                        if (heartRhythm == 1) {
                            tableColumns.add(getPDFHeartRhythmImageCell());
                        } else {
                            tableColumns.add(addPDFCell(" ", 0, 0));
                        }

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }

                    pdfDocument.createTable(columnWidth, rows);
                    // The bold explanatory note is printed under the table, and only when the
                    // table was created.
                    addEmptyLine(pdfDocument, 1);
                    pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_MAD_String), pdfDocument.getTypefaceParagraphTextBold());
                }
            } catch (Exception ex) {
                log.error(TAG + " addBloodPressureDetails() - ", ex);
            }
        }
    }

    private void addActivitySensorDetails(@NonNull PDFDocument pdfDocument) {

        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getString(R.string.Btn_Activity), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);
        } catch (Exception ex) {
            log.error(TAG + " addActivitySensorDetails() - ", ex);
        }

        if (mActivitySensorDataHelper != null) {

            ArrayList<ASMeasurement> ltASData = null;

            try {

                // Only activity records for the current USER_ID are exported.
                ltASData = mActivitySensorDataHelper.selectAllASMeasurementsByUserId(Constants.USER_ID);

                if (ltASData != null && ltASData.size() > 0) {

                    float[] columnWidth = {3.0F, 3.0F, 3.0F, 3.0F, 3.0F};

                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[ltASData.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();

                    // The unit is kilometres for METRIC and miles for any other format. It labels
                    // the distance header and matches the getter chosen for each row.
                    String unit = "";

                    if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                        unit = getResources().getString(R.string.lbl_Route_km);
                    } else {
                        unit = getResources().getString(R.string.lbl_Route_mile);
                    }

                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_TotalStep), 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_TotalDistance) + " (" + unit + ")", 2, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Duration), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Achieved), 0, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (ASMeasurement asMeasurement : ltASData) {

                        tableColumns = new ArrayList<>();

                        tableColumns.add(addPDFCell(getDateTime(asMeasurement.getMeasurementDate(), 1), 1, 0));
                        tableColumns.add(addPDFCell(String.valueOf(asMeasurement.getTotalSteps()), 2, 0));
                        // The "%,.2f" pattern groups thousands and keeps two decimals; e.g. 1234.5
                        // prints as 1,234.50 in an English-style locale.
                        tableColumns.add(addPDFCell(String.format(com.cydezo.util.Utilities.getLocale(Constants.LANGUAGE), "%,.2f", (Constants.METRIC_FORMAT.equals(Constants.METRIC) ? asMeasurement.getTotalDistanceKm() : asMeasurement.getTotalDistanceMiles())), 2, 0));
                        // The stored duration divided by 60 is passed to convertMinutesIntoTime as
                        // a count of minutes.
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(Integer.parseInt(String.valueOf(asMeasurement.getTotalDuration() / 60)), true), 1, 0));

                        int percent = 0;

                        // For a step goal, percent is the integer share of steps. For example,
                        // 4500 steps against a goal of 10000 gives 450000 / 10000 = 45; a goal of
                        // zero or below gives 0.
                        if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                            percent = asMeasurement.getGoal() > 0 ? (asMeasurement.getTotalSteps() * 100) / asMeasurement.getGoal() : 0;
                        } else {
                            double daily_cal_consumption = asMeasurement.getDailyCalConsumption();

                            // Otherwise consumption is scaled by 100 and by 1000 before dividing
                            // by the calorie goal and truncating. For example, 0.25 against a goal
                            // of 500 gives 25000 / 500 = 50; a goal of zero or below gives 0.
                            percent = asMeasurement.getCalorieGoal() > 0 ? (int) ((daily_cal_consumption * 100d * 1000d) / asMeasurement.getCalorieGoal()) : 0;
                        }

                        // Pads single digits to two: 0 gives "00 %", 7 gives "07 %" and 45 gives
                        // "45 %". Values of 100 or more print unchanged, e.g. "120 %".
                        String strRatio = (percent == 0) ? "00 %" : (percent < 10) ? "0" + percent + " %" : "" + percent + " %";

                        tableColumns.add(addPDFCell(strRatio, 0, 0));

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }

                    pdfDocument.createTable(columnWidth, rows);
                }
            } catch (Exception ex) {
                log.error(TAG + " addActivitySensorDetails() - ", ex);
            }
        }
    }

    private void addSleepMasterDetails(@NonNull PDFDocument pdfDocument) {

        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_SleepHeader), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);
        } catch (Exception ex) {
            log.error(TAG + " addSleepMasterDetails() - ", ex);
        }

        if (mSleepDataHelper != null) {

            ArrayList<SleepMeasurements> ltSleep = null;

            try {
                // Only sleep records for the current USER_ID are exported.
                ltSleep = mSleepDataHelper.selectSleepMeasurementsByUserId(Constants.USER_ID);

                if (ltSleep != null && ltSleep.size() > 0) {

                    // Six equal widths for date, total sleep, deep sleep, light sleep, awake time
                    // and achievement.
                    float[] columnWidth = {2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F};

                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[ltSleep.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_SleepHeader), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Deep_Sleep), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Light_Sleep), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Awake), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Achieved), 0, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (SleepMeasurements sleepMeasurements : ltSleep) {

                        tableColumns = new ArrayList<>();

                        tableColumns.add(addPDFCell(getDateTime(sleepMeasurements.getDate(), 1), 1, 0));
                        // The sleep figures go straight to convertMinutesIntoTime as minutes, the
                        // same helper used for activity durations.
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(sleepMeasurements.getTotalSleep(), true), 1, 0));
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(sleepMeasurements.getDeepSleep(), true), 1, 0));
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(sleepMeasurements.getLightSleep(), true), 1, 0));
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(sleepMeasurements.getAwake(), true), 1, 0));

                        // Integer division truncates; e.g. 420 against a goal of 480 gives 42000 /
                        // 480 = 87, printed as "87 %". A goal of zero or below gives 0, printed as
                        // "00 %".
                        int percent = sleepMeasurements.getGoalSleep() > 0 ? (sleepMeasurements.getTotalSleep() * 100) / sleepMeasurements.getGoalSleep() : 0;

                        String strRatio = "";

                        if (percent == 0) {
                            strRatio = "00 %";
                        } else if (percent < 10) {
                            strRatio = "0" + percent + " %";

                        } else {
                            strRatio = "" + percent + " %";
                        }

                        tableColumns.add(addPDFCell(strRatio, 0, 0));

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }
                    pdfDocument.createTable(columnWidth, rows);
                }
            } catch (Exception ex) {
                log.error(TAG + " addSleepMasterDetails() - ", ex);
            }


        }
    }

    public void addPoMeasurementDetails(@NonNull PDFDocument pdfDocument) {

        // Unlike the earlier sections, the heading and the table share one try here, so a failure
        // while writing the heading also skips the table.
        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_PulseHeader), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);

            if (pulseDataHelper != null) {

                ArrayList<POMeasurements> ltPo = null;

                ltPo = pulseDataHelper.SelectPOMeasurementsByUserId(Constants.USER_ID);

                if (ltPo != null && ltPo.size() > 0) {

                    // Eight equal widths for date, start, end, duration, SpO2 minimum, maximum and
                    // average, and pulse average.
                    float[] columnWidth = {2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F};

                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[ltPo.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_StartTime), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_EndTime), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Duration), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_SPOMIN), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_SPOMAX), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_SPOAVG), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_PULSEAVG), 1, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (POMeasurements poMeasurements : ltPo) {

                        tableColumns = new ArrayList<>();

                        tableColumns.add(addPDFCell(getDateTime(poMeasurements.getStartDate(), 1), 1, 0));
                        // The first getDateTime call turns a "yyyy-MM-dd HH:mm:ss" value into
                        // HH:mm or hh:mm a. The second call cannot parse that short text with the
                        // full pattern, so it logs a ParseException and returns its input, and the
                        // cell shows the first result.
                        tableColumns.add(addPDFCell(getDateTime(getDateTime(poMeasurements.getStartTime(), 0), 0), 1, 0));
                        tableColumns.add(addPDFCell(getDateTime(getDateTime(poMeasurements.getEndTime(), 0), 0), 1, 0));
                        // The stored duration is passed directly as minutes.
                        tableColumns.add(addPDFCell(Utilities.convertMinutesIntoTime(poMeasurements.getDuration(), true), 1, 0));
                        tableColumns.add(addPDFCell(String.valueOf(poMeasurements.getSPO2MinVal()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(poMeasurements.getSPO2MaxVal()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(poMeasurements.getSPO2AvgVal()), 2, 0));
                        tableColumns.add(addPDFCell(String.valueOf(poMeasurements.getPulseAvgVal()), 2, 0));

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }
                    pdfDocument.createTable(columnWidth, rows);
                }
            }
        } catch (Exception ex) {
            log.error(TAG + " addSleepMasterDetails() - ", ex);
        }
    }

    private void addTempDetails(@NonNull PDFDocument pdfDocument) {
        try {
            addEmptyLine(pdfDocument, 4);

            pdfDocument.addParagraph(getResources().getString(R.string.Export_lbl_Temperature), pdfDocument.getTypefaceParagraphTextBold());

            addEmptyLine(pdfDocument, 1);

            if (temperatureDataHelper != null) {

                ArrayList<TemperatureMeasurements> temparrayList = null;

                // All stored temperature records are read; unlike the activity and sleep sections,
                // this call takes no user id.
                temparrayList = temperatureDataHelper.getAllTempreturedata();
                if (temparrayList != null && temparrayList.size() > 0) {

                    float[] columnWidth = {2.5F, 2.3F, 2.1F};

                    PDFDocument.PDFTableRow[] rows = new PDFDocument.PDFTableRow[temparrayList.size() + 1];

                    ArrayList<PDFDocument.PDFTableColumn> tableColumns = new ArrayList<>();
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Date), 1, 1));
                    tableColumns.add(addPDFCell(getResources().getString(R.string.DataExport_PDF_Time), 1, 1));
                    // Only the exact text "Fahrenheit" selects the Fahrenheit header. Every other
                    // value selects Celsius, and the rows below apply the same test, so header and
                    // values match.
                    tableColumns.add(addPDFCell(Constants.TEMPERATURE_FORMAT.equals("Fahrenheit") ? getResources().getString(R.string.Common_lbl_UnitFahrenheitExport) : getResources().getString(R.string.Common_lbl_UnitCelsiusExport), 2, 1));

                    rows[0] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                    int index = 1;

                    for (TemperatureMeasurements tempMeasurements : temparrayList) {

                        tableColumns = new ArrayList<>();

                        tableColumns.add(addPDFCell(getDateTime(tempMeasurements.getMeasurementDate(), 1), 1, 0));
                        tableColumns.add(addPDFCell(getDateTime(tempMeasurements.getMeasurementTime(), 0), 1, 0));


                        tableColumns.add(addPDFCell(Constants.TEMPERATURE_FORMAT.equals("Fahrenheit") ? decimalFormat.format(tempMeasurements.getFahrenheit()) : decimalFormat.format(tempMeasurements.getCelsius()), 2, 0));

                        rows[index] = new PDFDocument.PDFTableRow(tableColumns.toArray(new PDFDocument.PDFTableColumn[0]));

                        index = index + 1;
                    }
                    pdfDocument.createTable(columnWidth, rows);
                }
            }
        } catch (Exception ex) {
            log.error(TAG + " -->addTempDetails error- ", ex);
        }
    }

    // isShowDate == 1 formats a date value, otherwise a time value
    private String getDateTime(String initalDateTime, int isShowDate) {

        // The date branch reads the leading yyyy-MM-dd part. DateFormat.parse does not need to
        // consume the whole text, so a full date-time value also yields its date, which is then
        // printed in Constants.DATE_FORMAT.
        if (isShowDate == 1) {

            // A new formatter is made on each call and stored in the shared field, replacing
            // whatever pattern addUserDetails or an earlier call left there.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {

                measureDate = dateFormat.parse(initalDateTime);

                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

                initalDateTime = dateFormat.format(measureDate);
            } catch (ParseException e) {
                Log.e(TAG, "getDateTime()", e);
                log.error("getDateTime() - ", e);
            }

        } else {

            // The time branch needs the full date and time. For example, a stored time of 14:07:00
            // becomes 14:07 in 24-hour mode, or 02:07 with the locale's PM marker otherwise.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try {
                measureDate = dateFormat.parse(initalDateTime);

                // A TIME_FORMAT starting with "24" selects 24-hour output; any other value selects
                // 12-hour output with an AM/PM marker.
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }

                initalDateTime = dateFormat.format(measureDate);
            } catch (ParseException e) {
                Log.e(TAG, "getDateTime()", e);
                log.error("getDateTime() - ", e);
            }
        }

        return initalDateTime;

    }

    // Alignment: 0 = center, 1 = left, otherwise right; font style 1 = bold
    private PDFDocument.PDFTableColumn addPDFCell(String cellText, int pdfCellAlignPosition, int pdfFontStyle) {

        // The defaults are right alignment and the normal face. The typefaces come from the
        // pdfDocument field, so this may only be called after createPDFDocument has run.
        Paint.Align isAlignLeft = Paint.Align.RIGHT;
        Typeface font = pdfDocument.getTypefaceParagraphTextNormal();

        if (pdfCellAlignPosition == 0) {
            isAlignLeft = Paint.Align.CENTER;
        } else if (pdfCellAlignPosition == 1) {
            isAlignLeft = Paint.Align.LEFT;
        }

        if (pdfFontStyle == 1) {
            font = pdfDocument.getTypefaceParagraphTextBold();
        }

        return new PDFDocument.PDFTableColumn(cellText, isAlignLeft, font);
    }

    private PDFDocument.PDFTableColumn getPDFHeartRhythmImageCell() {

        // Builds the centered 21 by 14 icon cell placed in the heart rhythm column when a reading
        // is flagged with 1.
        Drawable imgDrawable = getResources().getDrawable(R.drawable.heart_rhythm_disorder_black);

        return new PDFDocument.PDFTableColumn(imgDrawable, 21, 14, Paint.Align.CENTER);
    }

    private PDFDocument.PDFTableColumn addPDFImageCell(int levelNo) {

        // Level 1 maps to the full-apple image, level 2 to the half-apple image, and any other
        // level to the general image; each is placed in a centered 23 by 23 cell.
        Drawable imgDrawable = null;

        if (levelNo == 1) {
            imgDrawable = getResources().getDrawable(R.drawable.fullapple_black);
        } else if (levelNo == 2) {
            imgDrawable = getResources().getDrawable(R.drawable.halfapple_black);
        } else {
            imgDrawable = getResources().getDrawable(R.drawable.general_black);
        }

        return new PDFDocument.PDFTableColumn(imgDrawable, 23, 23, Paint.Align.CENTER);
    }

    private void showError(String message) {
        // Shows a titled alert with a single neutral OK button that only dismisses it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.Alert_Header);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterfac, int arg1) {
                dialogInterfac.dismiss();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    @Override
    public void finish() {
        // The static flag is set before delegating, so it is already true by the time the activity
        // finishes.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreates the three helpers only if they are null; the pulse and temperature helpers
        // keep the instances from onCreate.
        if (mMoreDataHelper == null) {
            mMoreDataHelper = new MoreDataHelper();
        }

        if (mActivitySensorDataHelper == null) {
            mActivitySensorDataHelper = new ActivitySensorDataHelper(this);
        }

        if (mSleepDataHelper == null) {
            mSleepDataHelper = new SleepDataHelper(this);
        }
    }

    private class ExportTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread. It covers the whole report and the launch of the mail
            // chooser, and returns no result.
            createPDF();
            return null;
        }

        @Override
        protected void onPreExecute() {

            // The dialog is created lazily and reused across exports. It is made non-cancelable so
            // it stays up until onPostExecute.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(Export.this);
            }
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismissed only if still showing. This runs after createPDF returns, which is after
            // the mail chooser has been requested.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void createPDFDocument() {
        // Loads both typefaces from assets and replaces the shared document, so cells from an
        // earlier export are never reused.
        pdfDocument = new PDFDocument(this, TAG, Typeface.createFromAsset(getAssets(), FONT_NORMAL), Typeface.createFromAsset(getAssets(), FONT_BOLD));

        // Line height and paragraph text size are both set to 10 before any text is added.
        pdfDocument.setLineHeight(10);

        pdfDocument.setParagraphTextSize(10);

        pdfDocument.setMargin(40F, 80f);

        // generateFile is called here, so the previous report is deleted and a fresh file is
        // created before any page is drawn.
        pdfDocument.createPdfPage(pdfPageWidth, pdfPageHeight, 1, generateFile());
    }

    private void createPDF() {

        try {

            // Sections run in a fixed order and each catches its own exceptions, so one failing
            // section still lets the later ones and the mail step run. Exceptions thrown by
            // createPDFDocument, finishAllPageWork or sendEmail land in the catch below and skip
            // the mail.
            createPDFDocument();

            addUserDetails(pdfDocument);

            addScaleDetails(pdfDocument);

            addBloodPressureDetails(pdfDocument);

            addActivitySensorDetails(pdfDocument);

            addSleepMasterDetails(pdfDocument);

            addPoMeasurementDetails(pdfDocument);

            addTempDetails(pdfDocument);

            // Pages are finished before getPdfFile and sendEmail, so the attachment holds the
            // completed document.
            pdfDocument.finishAllPageWork();

            sendEmail(pdfDocument.getPdfFile());

        } catch (Exception ex) {
            log.error(TAG + " createPDF error- " + ex.getMessage(), ex);
        }
    }
}
