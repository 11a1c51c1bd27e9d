/*
 * Keeps the Android context given at construction for PO60 pulse-oximeter measurement handling,
 * and logs its own creation to the shared api_log logger.
 */
package com.cydezo.healthcoach.po60;

import android.content.Context;

import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.dalnenor.bleapi.PulseOximeterMeasurements;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlePO60Data {
    private final Logger log = LoggerFactory.getLogger("api_log");
    private static final String TAG = BlePO60Data.class.getSimpleName();

    private Context mContext = null;

    /**
     * The context is stored exactly as passed, with no null check, so the caller decides its
     * lifetime.
     */
    public BlePO60Data(Context context) {
        this.mContext = context;
        log.info("Initializing BlePoData");
    }

    public void insertPoMeasurements(ArrayList<PulseOximeterMeasurements> measurements, int userId) {
        Enumeration.Device.PO60.getValue();
    }
}
