/*
 * Builds the choice list from lookup rows, with one entry per language value and its display text,
 * then marks Constants.LANGUAGE as current. save ignores the language already in use. Any other
 * language is written to Settings and Constants.LANGUAGE and handed to Utilities.setLocale with
 * this activity. It then raises both language flags and posts a settings-updated event.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BleApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the app languages (LookupDetails master 9) with the current one checked, and stores the
 * tapped one in Settings.Language and Constants.LANGUAGE.
 */
public class LanguageSelectionScreen extends SettingsSelectionScreen {

    private static final String TAG = "LanguageSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(LanguageSelectionScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One row per language; the text in the current language is preferred.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Rows whose Culture matches the current language, ignoring case, sort first, because that
        // comparison yields 1 for them and desc puts 1 before 0. rowid keeps the table order
        // within each group, so the matching row of a value comes before its rows in other
        // cultures.
        Cursor cursor = database.rawQuery("Select Value, DisplayText from LookupDetails where LookupMasterId=9 and IsDeleted=0"
                + " order by (UPPER(Culture)=UPPER(?)) desc, rowid", new String[]{String.valueOf(Constants.LANGUAGE)});
        while (cursor.moveToNext()) {
            // Only the first row seen for each Value is kept. Its text is the current-language one
            // when such a row exists; otherwise it is the earliest by rowid.
            if (!values.contains(cursor.getString(0))) {
                values.add(cursor.getString(0));
                texts.add(cursor.getString(1));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        showChoices(R.string.Settings_lbl_Languages, Constants.LANGUAGE);
    }

    @Override
    protected void save(String language) {
        log.debug(TAG + " language " + Constants.LANGUAGE + " -> " + language);
        if (language.equals(Constants.LANGUAGE)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Language", language);
        updateSettings(values);
        Constants.LANGUAGE = language;
        Utilities.setLocale(language, this);
        Constants.IS_LANGUAGE = true;
        Constants.isLanguageChanged = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        BleApi.getNotificationInstance().post(event);
    }
}
