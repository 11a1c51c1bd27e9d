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
 * Offers Sunday (0) and Monday (1) as the first day of the week with the current one checked, and
 * stores the tapped one in Settings.FirstDayOfWeek and Constants.FIRST_DAY_OF_WEEK.
 */
public class FirstDayofWeekSelectionScreen extends SettingsSelectionScreen {

    private static final String TAG = "FirstDayofWeekSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(FirstDayofWeekSelectionScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        values.add("0");
        texts.add(getString(R.string.Settings_lbl_Sunday));
        values.add("1");
        texts.add(getString(R.string.Settings_lbl_Monday));

        showChoices(R.string.Settings_lbl_FirstDayOfWeek, String.valueOf(Constants.FIRST_DAY_OF_WEEK));
    }

    @Override
    protected void save(String firstDay) {
        log.debug(TAG + " first day of week " + Constants.FIRST_DAY_OF_WEEK + " -> " + firstDay);
        if (Integer.parseInt(firstDay) == Constants.FIRST_DAY_OF_WEEK) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("FirstDayOfWeek", Integer.parseInt(firstDay));
        updateSettings(values);
        Constants.FIRST_DAY_OF_WEEK = Integer.parseInt(firstDay);
        // The week tabs of the graphs are rebuilt on this flag.
        Constants.isDateFormatChanged = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        BleApi.getNotificationInstance().post(event);
    }
}
