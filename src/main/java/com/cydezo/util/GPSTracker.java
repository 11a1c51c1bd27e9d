/*
 * Checks through the system LocationManager whether the GPS or network provider is on, and when
 * needed shows a dialog that opens the system location settings. Both methods use the Context
 * given at construction. canGetLocation answers false instead of throwing when the service is
 * missing or a query fails.
 */
package com.cydezo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.obbetia.connect.healthcoach.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether the phone's location service is on, which Bluetooth LE scanning needs, and asks
 * the user to switch it on in the system settings when it is off.
 */
public class GPSTracker {

    private static final String TAG = GPSTracker.class.getSimpleName() + " : ";
    private static final Logger log = LoggerFactory.getLogger(GPSTracker.class);

    private final Context mContext;

    public GPSTracker(Context context) {
        this.mContext = context;
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public boolean canGetLocation() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // getSystemService can return null, for instance when the service is absent; that case
            // counts as no location.
            if (locationManager == null) {
                return false;
            }
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            log.debug(TAG + "canGetLocation - gps : " + isGPSEnabled + ", network : " + isNetworkEnabled);
            // Either provider is enough: GPS off with network on gives true.
            return isGPSEnabled || isNetworkEnabled;
        } catch (Exception e) {
            Log.e(TAG, "canGetLocation", e);
            log.error(TAG + "canGetLocation - ", e);
            return false;
        }
    }

    /**
     * Offers the location settings screen.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.GPSTracker_Alert_Title);
        alertDialog.setMessage(R.string.GPSTracker_Alert_Message);
        alertDialog.setPositiveButton(R.string.GPSTracker_Btn_Settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Starting an activity from a non-Activity context, such as an application
                // context, needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
                if (!(mContext instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
