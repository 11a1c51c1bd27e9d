/*
 * Fills the inherited values and texts lists with the two clock formats, then shows them with
 * Constants.TIME_FORMAT as the current choice. save persists a changed format, updates Constants
 * and posts a settings event.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.os.Bundle;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BleApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers the 12-hour and 24-hour clock with the current one checked, and stores the tapped one in
 * Settings.TimeFormat and Constants.TIME_FORMAT.
 */
public class TimeFormatSelectionScreen extends SettingsSelectionScreen {

    private static final String TAG = "TimeFormatSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(TimeFormatSelectionScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is added with its label at the same index, and both pairs must be in place
        // before showChoices is called.
        values.add("12-hours");
        texts.add(getString(R.string.Settings_lbl_TimeFormat12));
        values.add("24-hours");
        texts.add(getString(R.string.Settings_lbl_TimeFormat24));

        showChoices(R.string.Settings_lbl_TimeFormat, Constants.TIME_FORMAT);
    }

    @Override
    protected void save(String timeFormat) {
        log.debug(TAG + " time format " + Constants.TIME_FORMAT + " -> " + timeFormat);
        // An unchanged choice returns early, so no database write, flag change or event happens.
        if (timeFormat.equals(Constants.TIME_FORMAT)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("TimeFormat", timeFormat);
        updateSettings(values);
        Constants.TIME_FORMAT = timeFormat;
        // Both change flags are raised, so code that reads either one sees the new format.
        Constants.isTimeFormatChanged = true;
        Constants.isDateTimeFormatChange = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        BleApi.getNotificationInstance().post(event);
    }
}
