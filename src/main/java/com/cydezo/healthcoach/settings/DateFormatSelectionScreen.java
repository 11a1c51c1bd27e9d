/*
 * Fills the inherited values and texts lists with the same lookup strings, so each date format is
 * shown as itself, then marks the current one. save ignores the format already in use; any other
 * is written to Settings, copied to Constants.DATE_FORMAT, flagged as changed and announced as a
 * settings update.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BleApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the date formats (LookupDetails master 4) with the current one checked, and stores the
 * tapped one in Settings.DateFormat and Constants.DATE_FORMAT.
 */
public class DateFormatSelectionScreen extends SettingsSelectionScreen {

    private static final String TAG = "DateFormatSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(DateFormatSelectionScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // distinct drops repeated format strings, and ordering by rowid keeps the table's row
        // order; the query takes no arguments because master id 4 is fixed.
        Cursor cursor = database.rawQuery("Select distinct Value from LookupDetails where LookupMasterId=4 and IsDeleted=0 order by rowid", null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
            texts.add(cursor.getString(0));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        showChoices(R.string.Settings_lbl_DateFormat, Constants.DATE_FORMAT);
    }

    @Override
    protected void save(String dateFormat) {
        log.debug(TAG + " date format " + Constants.DATE_FORMAT + " -> " + dateFormat);
        // Picking the format already in use returns before any database write, flag change or
        // event.
        if (dateFormat.equals(Constants.DATE_FORMAT)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("DateFormat", dateFormat);
        updateSettings(values);
        Constants.DATE_FORMAT = dateFormat;
        Constants.isDateFormatChanged = true;
        Constants.isDateTimeFormatChange = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        // The settings-updated event goes out on the bus from BleApi.getNotificationInstance, so
        // its subscribers learn that the date format changed.
        BleApi.getNotificationInstance().post(event);
    }
}
