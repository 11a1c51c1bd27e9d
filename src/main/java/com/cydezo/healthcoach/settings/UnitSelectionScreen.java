/*
 * Offers Constants.METRIC and Constants.IMPERIAL through the inherited choice list. When the pick
 * differs from Constants.METRIC_FORMAT, it writes the pick to the MetricFormat column, updates the
 * unit and temperature constants and posts a settings event.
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
 * Offers metric and imperial units with the current one checked, and stores the tapped one in
 * Settings.MetricFormat and Constants.METRIC_FORMAT (temperature follows: Celsius or Fahrenheit).
 */
public class UnitSelectionScreen extends SettingsSelectionScreen {

    private static final String TAG = "UnitSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(UnitSelectionScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values are the Constants codes themselves, so the current format compares equal to
        // one of them with equals. Labels are added at matching indexes.
        values.add(Constants.METRIC);
        texts.add(getString(R.string.Settings_lbl_UnitMetric));
        values.add(Constants.IMPERIAL);
        texts.add(getString(R.string.Settings_lbl_UnitImperial));

        showChoices(R.string.Settings_lbl_UnitSelection, Constants.METRIC_FORMAT);
    }

    @Override
    protected void save(String metricFormat) {
        log.debug(TAG + " unit " + Constants.METRIC_FORMAT + " -> " + metricFormat);
        // Re-picking the current unit returns before any write, flag or event.
        if (metricFormat.equals(Constants.METRIC_FORMAT)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("MetricFormat", metricFormat);
        updateSettings(values);
        Constants.METRIC_FORMAT = metricFormat;
        // Temperature is derived rather than chosen: IMPERIAL gives Fahrenheit, and METRIC or any
        // other value gives Celsius.
        Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit" : "Celsius";
        // The views redraw their values, with the new units, on this flag.
        Constants.isLanguageChanged = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        BleApi.getNotificationInstance().post(event);
    }
}
