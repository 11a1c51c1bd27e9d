package com.cydezo.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.NetworkInfo;

import com.dalnenor.bleapi.BleUtilities;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App helpers on top of the shared core Utilities (whose static methods are reachable through
 * this class too): network use, app state, trusted Bluetooth devices, display texts and the
 * JSON form of table rows for the synchronization queue.
 */
public class Utilities extends com.obbetia.connect.healthmanager.core.util.Utilities {

    private static final String TAG = Utilities.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(Utilities.class);

    /** Text size the label widths are measured at. */
    private static final float LABEL_TEXT_SIZE = 14f;

    /** True when a network connection is up, whatever its kind. */
    public static boolean isInternetTobeUsed(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /** True unless one of the app's processes is in the foreground (see BleUtilities). */
    public static boolean isAppIsInBackground(Context context) {
        return BleUtilities.isAppIsInBackground(context);
    }

    /**
     * Writes a line to the detailed log of the device kind (0 scale, 1 general) when detailed
     * logging is switched on in the settings.
     */
    public void writeDetailLogs(Context context, String tag, String message, int device) {
        BleUtilities.writeDetailLogs(context, tag, message, device, true);
    }

    /**
     * Sets Constants.isBluetoothDevicesAdded from the database: true when the active user has at
     * least one trusted device.
     */
    public static void checkAddedBluetoothDevices() {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.rawQuery("SELECT COUNT(*) FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId"
                    + " Where DCR.UserId = ? And ifNull(DCR.IsTrusted, 0) = 1", new String[]{String.valueOf(Constants.USER_ID)});
            boolean isAdded = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isAdded = cursor.getInt(0) > 0;
                }
            }
            Constants.isBluetoothDevicesAdded = isAdded;
            log.debug(TAG + " checkAddedBluetoothDevices : " + isAdded);
        } catch (Exception e) {
            log.error(TAG + " checkAddedBluetoothDevices error : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /** Time of the last device connection in the user's date and time format. */
    public static String getFormattedConnectionStatusTime(Date date) {
        String timePattern = Constants.TIME_FORMAT.startsWith("24") ? " HH:mm" : " hh:mm a";
        return new SimpleDateFormat(Constants.DATE_FORMAT + timePattern, Locale.getDefault()).format(date);
    }

    /** Width of the text in pixels at the label text size. */
    public static float getStringWidth(String text) {
        Paint paint = new Paint();
        paint.setTextSize(LABEL_TEXT_SIZE);
        return paint.measureText(text == null ? "" : text);
    }

    /** The rows of the cursor as JSON for the synchronization queue (see CommonDataHelper). */
    public static String getJSONString(Context context, Cursor cursor) {
        return CommonDataHelper.getJSONString(context, cursor);
    }

    /** As above, with the column formats given as "Column@TYPE@pattern". */
    public static String getJSONString(Context context, Cursor cursor, String... columnTypes) {
        return CommonDataHelper.getJSONString(context, cursor, columnTypes);
    }

    /**
     * The scale UUID to use for a user whose UUID is stored: the stored one, raised by one until no
     * user on the scale holds it. For example, 105 with 106 and 105 on the scale gives 107.
     */
    public static long firstFreeUuid(long uuid, List<DeviceClientDetails> usersOnScale) {
        boolean uuidTaken = true;
        while (uuidTaken) {
            uuidTaken = false;
            for (DeviceClientDetails user : usersOnScale) {
                if (user.getUuid() == uuid) {
                    uuid++;
                    uuidTaken = true;
                }
            }
        }
        return uuid;
    }
}
