/*
 * Opens the app's database through DatabaseHelper under Robolectric, writes through the data
 * helpers and reads the results back with raw SQL via query. setUp runs before every test: it
 * calls AppDriver.newProcess, gives DatabaseManager a DatabaseHelper and sets the static
 * Constants.USER_ID that the readings are stored for. The reading tests compare the averages
 * tables against means worked out by hand. The last test inserts a user row directly and then goes
 * through UserDataHelper, both BCrypt classes and DeviceDataHelper.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.BCrypt;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The data layer on the database the app ships: readings stored through their helpers as the
 * entry screens and BleApiForNewScale store them, with the average tables the helpers rebuild;
 * users and device pairings; the offline password check of the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelpersTest {

    private static final int USER = 3;
    private Application app;

    @Before
    public void setUp() {
        AppDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app));
        Constants.USER_ID = USER;
    }

    /**
     * Joins the cells of each row with spaces and ends each row with ';', so two rows of two
     * columns read "a b;c d;". Float cells go through getDouble so they print as Java doubles,
     * e.g. 76.0. closeDatabase is in finally so each openDatabase is paired even if the query
     * throws.
     */
    private static String query(String sql, String... args) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(i == 0 ? "" : " ").append(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));
                }
                rows.append(';');
            }
            return rows.toString();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The cast keeps the low eight bits, so unsigned values up to 255, such as 245 or 0xE8, can be
     * written as they are.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** A BF720 reading: weight measurement 0x2A9D and the body composition that completes it. */
    private static ReceivedMeasurementPackage bf720(int weightRaw, int minute) {
        // weightRaw goes in low byte first and counts steps of 0.005 kg, so 15000 gives 75.0 kg.
        // minute goes into the time stamp, so the readings of one transfer get distinct times.
        ReceivedMeasurementPackage measurement = new ReceivedMeasurementPackage();
        // time stamp, user, BMI and height present; 2024-03-15 08:mm:00, BMI 24.5
        measurement.weightMeasurementData = bytes(0x0E, weightRaw & 0xFF, weightRaw >> 8, 0xE8, 0x07, 3, 15, 8, minute, 0,
                1, 245, 0, 0xAF, 0x06);
        // fat 21.5 %, BMR, muscle 40.0 %, muscle mass 57.0 kg, water 40.0 kg, impedance 500.5
        measurement.bodyCompositionData = bytes(0x38, 0x03, 215, 0, 0x1C, 0x07, 0x90, 0x01, 0x88, 0x2C, 0x40, 0x1F,
                0x8D, 0x13);
        return measurement;
    }

    @Test
    public void scaleReadingsAreStoredWithTheirAverages() {
        GewichtDataHelper helper = new GewichtDataHelper(app);
        ArrayList<ReceivedMeasurementPackage> received = new ArrayList<>();
        received.add(bf720(15000, 30)); // 75.0 kg
        received.add(bf720(15400, 45)); // 77.0 kg

        assertEquals(2, helper.insertMeasurementReceivedByScale(2, received, Enumeration.Device.BF720.getValue()));
        // WaterPct and BoneMassKg are derived. 40.0 kg of water is 53.333 % of 75.0 kg and 51.948
        // % of 77.0 kg. Bone mass is weight minus muscle mass minus fat mass: 75.0 minus 57.0
        // minus 16.125 gives 1.875, and 77.0 minus 57.0 minus 16.555 gives 3.445.
        assertEquals("75.0 21.5 40.0 53.333 1.875 500 24.5;77.0 21.5 40.0 51.948 3.445 500 24.5;",
                query("select WeightKg, BodyFatPct, MusclePct, round(WaterPct, 3), round(BoneMassKg, 3), Impedance, BMI"
                        + " from ScaleMeasurements where UserId=? and MeasurementTime like '2024-03-15 08:%' order by MeasurementTime", "" + USER));
        // The daily row is the mean of the two weights, (75.0 + 77.0) / 2 = 76.0, with fat 21.5
        // shared by both readings. The monthly row for March 2024 holds the same mean.
        assertEquals("2024-03-15 76.0 21.5;", query("select Date, AvgWeightKg, AvgBodyFatPct from ScaleDailyAverages where UserId=?", "" + USER));
        assertEquals("2024 3 76.0;", query("select Year, Month, AvgWeightKg from ScaleMonthlyAverages where UserId=?", "" + USER));

        // the same transfer again stores nothing new
        assertEquals(1, helper.insertMeasurementReceivedByScale(2, received, Enumeration.Device.BF720.getValue()));
        assertEquals("2;", query("select count(*) from ScaleMeasurements where UserId=?", "" + USER));
    }

    /**
     * MAD uses integer division, so 120/80 gives 80 + 40 / 3 = 93 and 130/90 gives 103.
     * MeasurementDate is the first ten characters, e.g. 2024-03-15.
     */
    private static ContentValues bloodPressure(String time, int systolic, int diastolic, int pulse) {
        ContentValues values = new ContentValues();
        values.put("UserId", USER);
        values.put("MeasurementDate", time.substring(0, 10));
        values.put("MeasurementTime", time);
        values.put("Systolic", systolic);
        values.put("Diastolic", diastolic);
        values.put("Pulse", pulse);
        values.put("MAD", diastolic + (systolic - diastolic) / 3);
        values.put("IsAddedManually", true);
        values.put("IsDeleted", false);
        values.put("IncludeInGraph", true);
        values.put("DeviceClassDurationSettingId", 1);
        return values;
    }

    @Test
    public void bloodPressureReadingsAreStoredWithTheirAverages() {
        BlutDruckDataHelper helper = new BlutDruckDataHelper(app);
        int first = helper.insertBlutDruckMeasurementRecord(bloodPressure("2024-03-15 08:30:00", 120, 80, 70));
        // Only this first reading goes through manageHistory, and the queue check below finds one
        // Measurements row.
        helper.manageHistory(first);
        helper.insertBlutDruckMeasurementRecord(bloodPressure("2024-03-15 20:00:00", 130, 90, 60));
        // Both readings carry duration setting 1, so each counts in the DayDuration 0 and 1 rows:
        // systolic (120 + 130) / 2 = 125, diastolic 85, pulse (70 + 60) / 2 = 65.
        helper.reCalculateAverages(USER, "2024-03-15", "2024-03-15");

        assertEquals("0 125.0 85.0 65.0;1 125.0 85.0 65.0;",
                query("select DayDuration, AvgSystolic, AvgDiastolic, AvgPulse from BPDailyAverages where UserId=? and Date='2024-03-15'"
                        + " order by DayDuration", "" + USER));
        assertEquals("1;", query("select count(*) from SynchronizationQueue where TableName='Measurements'"));
        // the same reading again is refused
        assertEquals(0, helper.insertBlutDruckMeasurementRecord(bloodPressure("2024-03-15 08:30:00", 120, 80, 70)));

        // a reading without a duration setting counts only in the DayDuration 0 rows, by range and in a full rebuild
        ContentValues noSetting = bloodPressure("2024-03-16 12:00:00", 140, 90, 80);
        noSetting.put("DeviceClassDurationSettingId", 0);
        helper.insertBlutDruckMeasurementRecord(noSetting);
        helper.reCalculateAverages(USER, "2024-03-16", "2024-03-16");
        assertEquals("0 140.0;", query("select DayDuration, AvgSystolic from BPDailyAverages where UserId=? and Date='2024-03-16'", "" + USER));
        // Set before the full rebuild, which also fills the weekly rows. Both dates land in one
        // week, so DayDuration 0 averages all three readings, (120 + 130 + 140) / 3 = 130, and
        // DayDuration 1 averages only the first two, 125.
        Constants.FIRST_DAY_OF_WEEK = 1;
        helper.reCalculateAverages(USER);
        assertEquals("0 130.0;1 125.0;", query("select DayDuration, AvgSystolic from BPWeeklyAverages where UserId=? order by DayDuration", "" + USER));
    }

    /**
     * Here MeasurementDate gets the whole time string. Fahrenheit is derived: 36.5 gives 97.7 and
     * 37.5 gives 99.5.
     */
    private static ContentValues temperature(String time, double celsius) {
        ContentValues values = new ContentValues();
        values.put("UserId", USER);
        values.put("MeasurementDate", time);
        values.put("MeasurementTime", time);
        values.put("Celsius", celsius);
        values.put("Fahrenheit", celsius * 9 / 5 + 32);
        values.put("IsAddedManually", true);
        values.put("IsDeleted", false);
        values.put("IncludeInGraph", true);
        values.put("MeasurementType", 1);
        return values;
    }

    @Test
    public void temperatureReadingsAreStoredWithTheirAverages() {
        TemperatureDataHelper helper = new TemperatureDataHelper(app);
        helper.insertTempratureMeasurement(temperature("2024-03-15 08:30:00", 36.5));
        helper.insertTempratureMeasurement(temperature("2024-03-15 20:00:00", 37.5));
        helper.reCalculateAverages(USER, "2024-03-15", "2024-03-15");

        // The averages are 37.0 and (97.7 + 99.5) / 2 = 98.6, rounded in SQL so tiny
        // floating-point error in the stored doubles does not break the comparison.
        assertEquals("2024-03-15 37.0 98.6;", query("select Date, AvgCelsius, round(AvgFahrenheit, 1) from TemperatureDailyAverages where UserId=?", "" + USER));
        // Both inserts are queued for sync without any manageHistory call. A refused duplicate
        // gives -1 here, where the blood pressure helper gives 0.
        assertEquals("2;", query("select count(*) from SynchronizationQueue where TableName='TemperatureMeasurements'"));
        // the same reading again is refused
        assertEquals(-1, helper.insertTempratureMeasurement(temperature("2024-03-15 08:30:00", 36.5)));
    }

    @Test
    public void userAndDevicePairingAreStoredFoundAndThePasswordCheckedOffline() {
        // the server keeps the salt and the hash without it; the login stores both
        String salt = org.mindrot.jbcrypt.BCrypt.gensalt(4);
        // Cost 4 is jbcrypt's lowest and keeps the test quick. The hash string starts with the
        // 29-character salt, $2a$04$ plus 22 characters, so substring(29) leaves only the
        // 31-character hash.
        String storedPassword = org.mindrot.jbcrypt.BCrypt.hashpw("Secret#1", salt).substring(29);
        ContentValues user = new ContentValues();
        user.put("FirstName", "Ada");
        user.put("EMailId", "ada@example.org");
        user.put("Password", storedPassword);
        user.put("DOB", (double) 0);
        user.put("IsLastActive", true);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        assertEquals(15, db.getVersion());
        // IsLastActive marks this row as the one getUserId should find.
        int userId = (int) db.insert("User", null, user);
        DatabaseManager.getInstance().closeDatabase();

        UserDataHelper users = new UserDataHelper();
        assertEquals(userId, users.getUserId());
        UserDetails details = users.getCurrentUserDetails(userId);
        assertEquals("ada@example.org", details.getEmail());
        // LogInScreenNew's offline check: the stored hash against the entered password
        assertEquals(details.getPassword(), BCrypt.hashpw("Secret#1", salt).substring(29));
        assertNotEquals(details.getPassword(), BCrypt.hashpw("secret#1", salt).substring(29));

        DeviceDataHelper devices = new DeviceDataHelper(app);
        DeviceClientRelationship pairing = new DeviceClientRelationship();
        pairing.setUserId(userId);
        pairing.setDeviceId(Enumeration.CVSDeviceId.PO60.getValue());
        pairing.setDeviceName("PO60");
        pairing.setUdid("00:11:22:33:44:55");
        pairing.setTrusted(true);
        long id = devices.insertIntoDeviceClientRelationship(pairing);

        DeviceClientRelationship found = devices.getDeviceClientRelationshipOnUserId(userId, "00:11:22:33:44:55");
        assertEquals(id, found.getId());
        assertEquals("PO60", found.getDeviceName());
        assertEquals(1, devices.getDeviceClientRelationshipsForUserId(userId, Enumeration.CVSDeviceId.PO60.getValue()).size());
        // No pairing was stored for userId + 1 here, and the single lookup gives null rather than
        // throwing.
        assertNull(devices.getDeviceClientRelationshipForUserId(userId + 1, Enumeration.CVSDeviceId.PO60.getValue()));
    }
}
