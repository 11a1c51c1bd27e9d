/*
 * onCreate reads the mode from the intent, fills three spinners from MedicationDataHelper and,
 * when editing, loads the record into the form. Save builds one ContentValues row from the form
 * and passes it to updateMedicationRecord or insertMedicationRecord. A result of zero or less
 * shows a duplicate-name error and leaves the screen open. After a successful save or a confirmed
 * delete, manageHistory runs for the id and finishWithResult returns that id with RESULT_OK. Each
 * spinner shows a label array, while the saved string comes from the matching values array at the
 * same index.
 */
package com.cydezo.healthcoach.medication;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.cydezo.util.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a medication ("isUpdatedRecord" false) or edits or deletes the one with extra "id".
 * Each change is queued for sync, and the result tells MedicationDataListFragment to reload.
 */
public class MedicationUpdateData extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MedicationUpdateData";
    private final Logger log = LoggerFactory.getLogger(MedicationUpdateData.class);

    private EditText etName, etStrength, etDose, etHowOften, etReason, etNote;
    private Spinner spStrengthUnit, spDoseUnit, spHowTaken;
    /**
     * These run parallel to the spinners' label arrays: position i in a spinner maps to values[i],
     * and that value is what gets saved and what is matched when loading.
     */
    private String[] strengthValues, doseValues, howTakenValues;

    private MedicationDataHelper medicationDataHelper = null;
    private boolean isUpdatedRecord = false;
    /**
     * When adding, this stays 0 until an insert succeeds. When editing, it comes from the extra
     * "id".
     */
    private int medicationId = 0;
    /** The stored name of the edited medication; keeping it is not a duplicate. */
    private String storedName = "";
    /**
     * Source string of the edited record. Its tail from "MED" onward is reused when building
     * UpdatedSource.
     */
    private String storedSource = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_update_data);
        // When the caller passes an orientation, this screen keeps it.
        if (getIntent().hasExtra("orientation")) {
            setRequestedOrientation(getIntent().getIntExtra("orientation", 0));
        }
        isUpdatedRecord = getIntent().getBooleanExtra("isUpdatedRecord", false);
        medicationId = getIntent().getIntExtra("id", 0);
        medicationDataHelper = new MedicationDataHelper(this);

        etName = (EditText) findViewById(R.id.etMedicationName);
        etStrength = (EditText) findViewById(R.id.etMedicationStrength);
        etDose = (EditText) findViewById(R.id.etMedicationDose);
        etHowOften = (EditText) findViewById(R.id.etMedicationHowOften);
        etReason = (EditText) findViewById(R.id.etMedicationReason);
        etNote = (EditText) findViewById(R.id.etMedicationNote);
        spStrengthUnit = (Spinner) findViewById(R.id.spMedicationStrengthUnit);
        spDoseUnit = (Spinner) findViewById(R.id.spMedicationDoseUnit);
        spHowTaken = (Spinner) findViewById(R.id.spMedicationHowTaken);
        Button btnDelete = (Button) findViewById(R.id.btnMedicationDelete);
        btnDelete.setOnClickListener(this);

        strengthValues = medicationDataHelper.getStrengthValue();
        doseValues = medicationDataHelper.getDoseValue();
        howTakenValues = medicationDataHelper.getHowTakenValue();
        setSpinner(spStrengthUnit, medicationDataHelper.getStrengthUnit());
        setSpinner(spDoseUnit, medicationDataHelper.getDoseUnit());
        setSpinner(spHowTaken, medicationDataHelper.getHowTakenUnit());

        // showRecord runs after every spinner has an adapter, because it selects positions in
        // them. An add has nothing to delete, so the Delete button is hidden.
        if (isUpdatedRecord) {
            showRecord();
        } else {
            btnDelete.setVisibility(View.GONE);
        }
        displayToolbar();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setOnClickListener(this);
    }

    private void setSpinner(Spinner spinner, String[] texts) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void showRecord() {
        ArrayList<Medication> records = medicationDataHelper.getSelectedMedicationData(medicationId);
        // If there is no row for medicationId, the form stays blank and storedName and
        // storedSource stay "".
        if (records == null || records.isEmpty()) {
            return;
        }
        Medication medication = records.get(0);
        storedName = medication.getMedicationName();
        storedSource = medication.getSource();
        etName.setText(medication.getMedicationName());
        etStrength.setText(formatNumber(medication.getStrength()));
        etDose.setText(formatNumber(medication.getDoseValue()));
        etHowOften.setText(medication.getHowOftenTaken());
        etReason.setText(medication.getReasonForTaking());
        etNote.setText(medication.getNote());
        selectValue(spStrengthUnit, strengthValues, medication.getStrengthUnit());
        selectValue(spDoseUnit, doseValues, medication.getDoseUnit());
        selectValue(spHowTaken, howTakenValues, medication.getHowTaken());
    }

    private static String formatNumber(double value) {
        // Whole numbers are shown without a decimal part: 5.0 gives "5", while 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static void selectValue(Spinner spinner, String[] values, String value) {
        // A stored value that is not in the array leaves the spinner's current selection
        // unchanged.
        int index = Arrays.asList(values).indexOf(value);
        if (index >= 0) {
            spinner.setSelection(index);
        }
    }

    private static String selectedValue(Spinner spinner, String[] values) {
        // No selection (position -1) or a position past the end of the values array saves as "".
        int index = spinner.getSelectedItemPosition();
        return index >= 0 && index < values.length ? values[index] : "";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSave) {
            saveRecord();
        } else if (v.getId() == R.id.btnMedicationDelete) {
            // Deletion runs only after Yes. The screen then closes with RESULT_OK whatever
            // deleteMedicationRecord returns.
            new AlertDialog.Builder(this).setTitle(R.string.Confirm_Delete_Title).setMessage(R.string.Confirm_Delete_Desc)
                    .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            medicationDataHelper.deleteMedicationRecord(medicationId);
                            medicationDataHelper.manageHistory(medicationId);
                            finishWithResult();
                        }
                    }).setNegativeButton(R.string.btn_No, null).create().show();
        }
    }

    private void saveRecord() {
        String name = etName.getText().toString().trim();
        // The name is the only required field. The message puts the field's label on its own line
        // after the generic text.
        if (name.length() == 0) {
            showError(getString(R.string.Validations_RequireFieldMessage) + "\n" + getString(R.string.MedicationDatalist_HDR_MedicationName));
            return;
        }
        Date now = new Date();
        // UpdatedDate and CreatedDate use device local time without milliseconds. GlobalTime is
        // the same instant in UTC, with a 'T' separator and milliseconds.
        SimpleDateFormat globalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        globalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now);

        ContentValues values = new ContentValues();
        values.put("MedicationName", name);
        // Empty or non-numeric Strength and Dose text is stored as 0.
        values.put("Strength", parseNumber(etStrength));
        values.put("StrengthUnit", selectedValue(spStrengthUnit, strengthValues));
        values.put("Dose", parseNumber(etDose));
        values.put("DoseUnit", selectedValue(spDoseUnit, doseValues));
        values.put("HowTaken", selectedValue(spHowTaken, howTakenValues));
        values.put("HowOftenTaken", etHowOften.getText().toString().trim());
        values.put("ReasonForTaking", etReason.getText().toString().trim());
        values.put("Note", etNote.getText().toString().trim());
        values.put("UpdatedDate", localTime);
        values.put("GlobalTime", globalFormat.format(now));

        int result;
        if (isUpdatedRecord) {
            // The record keeps its tail from "MED" onward, placed behind the current
            // app-type-and-version and device-id prefix. A source without "MED" gets no
            // UpdatedSource.
            if (storedSource != null && storedSource.indexOf("MED") >= 0) {
                values.put("UpdatedSource", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + storedSource.substring(storedSource.indexOf("MED")));
            }
            result = medicationDataHelper.updateMedicationRecord(medicationId, values, storedName);
        } else {
            values.put("UserId", Constants.USER_ID);
            values.put("CreatedDate", localTime);
            values.put("IsDeleted", 0);
            values.put("IsNewRecord", true);
            // A new Source is the app prefix, then the device id, then "MED", then the helper's
            // highest existing value plus one as formatted by Utilities.getRecordNumber.
            values.put("Source", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MED"
                    + Utilities.getRecordNumber(medicationDataHelper.getMedicationMaxValue() + 1));
            result = medicationDataHelper.insertMedicationRecord(values);
            // The insert result is used as the new record's id, both for manageHistory and for the
            // result intent.
            medicationId = result;
        }
        log.debug(TAG + " saveRecord result: " + result);
        // 0 means another medication already has this name.
        if (result <= 0) {
            showError(getString(R.string.Medication_NameExists));
            return;
        }
        // History is recorded only after a successful insert or update.
        medicationDataHelper.manageHistory(medicationId);
        finishWithResult();
    }

    private static double parseNumber(EditText editText) {
        try {
            // A decimal comma is accepted, so "2,5" parses as 2.5. Empty or non-numeric text gives
            // 0.
            return Double.parseDouble(editText.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void finishWithResult() {
        // The change is flagged globally in addition to the id being returned in the result
        // intent.
        Constants.isMedicationRecordAddedOrUpdated = true;
        Intent data = new Intent();
        data.putExtra("id", medicationId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.Alert_Header).setMessage(message)
                .setNeutralButton(R.string.Btn_Ok, null).create().show();
    }

    @Override
    public void finish() {
        // Every call to finish, whether after save, after delete or from elsewhere, sets
        // IS_NEW_TASK.
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
