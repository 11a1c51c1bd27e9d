package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the core, data and app layers: unit and date conversions, locale,
 * network state, version and device details, and the body values derived from a weight.
 * com.cydezo.util.Utilities extends this class with the helpers that need the app.
 */
public class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(Utilities.class);

    private static final double POUNDS_PER_KG = 2.20462;
    private static final double MILES_PER_KM = 0.621371192;

    protected Utilities() {
    }

    /**
     * Reads the whole stream as UTF-8 text, exactly as sent (no line ends added). A null stream,
     * as getErrorStream can return, gives "".
     */
    public static String readInputStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = is.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }

    /**
     * Application type and release number, e.g. 1 gives "AN001". The result is five characters
     * long for releases up to 999, which the record Source prefix relies on.
     */
    public static String getVersionNumber(int versionNr) {
        return "AN" + String.format(Locale.ENGLISH, "%03d", versionNr);
    }

    /** Record number part of a record Source, zero padded to eight digits. */
    public static String getRecordNumber(long recordNumber) {
        return String.format(Locale.ENGLISH, "%08d", recordNumber);
    }

    /**
     * Locale for a language tag such as "de-DE" or "de_DE". Null or empty gives null.
     */
    public static Locale getLocale(String language) {
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        String[] parts = language.split("[-_]");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /** Applies the locale of a language tag to the app; an empty tag changes nothing. */
    public static void setLocale(String language, Context context) {
        setLocale(getLocale(language), context);
    }

    /** Makes the locale the default and updates the resources of the context to it. */
    public static void setLocale(Locale locale, Context context) {
        if (locale == null || context == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The device's own locale (not the app's), e.g. "en-US". */
    public static String getDefaultLocale() {
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        return locale.toString().replace("_", "-");
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean haveWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the active network is a connected mobile data network. */
    public static boolean haveMobileDataConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    protected static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    /** versionName of the installed app, or "" when it cannot be read. */
    public static String getCurrentApplicationVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error(TAG + " getCurrentApplicationVersion error : " + e.getMessage());
            return "";
        }
    }

    /** Manufacturer and model, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /** Android release, e.g. "14". */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Kilograms to pounds, rounded to one decimal when isRounded is set. */
    public static double convertKgToPound(double kg, boolean isRounded) {
        double pound = kg * POUNDS_PER_KG;
        return isRounded ? roundToOneDecimal(pound) : pound;
    }

    /** Pounds to kilograms, rounded to one decimal. */
    public static double convertPoundToKg(double pound) {
        return roundToOneDecimal(pound / POUNDS_PER_KG);
    }

    public static double convertKmToMiles(double km) {
        return km * MILES_PER_KM;
    }

    public static double convertMilesToKm(double miles) {
        return miles / MILES_PER_KM;
    }

    /** Degrees Celsius to Fahrenheit, rounded to one decimal. */
    public static double getFahrenheitFromCelsius(double celsius) {
        return roundToOneDecimal(celsius * 9.0 / 5.0 + 32.0);
    }

    /** Degrees Fahrenheit to Celsius, rounded to one decimal. */
    public static double getCelsiusFromFahrenheit(double fahrenheit) {
        return roundToOneDecimal((fahrenheit - 32.0) * 5.0 / 9.0);
    }

    private static double roundToOneDecimal(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Minutes as hours and minutes. With isPadded the hours have two digits ("07:30", "00:00",
     * for tables); without it they do not ("7:30"), and no time at all gives "0".
     */
    public static String convertMinutesIntoTime(long minutes, boolean isPadded) {
        if (!isPadded && minutes <= 0) {
            return "0";
        }
        long total = Math.max(minutes, 0);
        return String.format(Locale.ENGLISH, isPadded ? "%02d:%02d" : "%d:%02d", total / 60, total % 60);
    }

    /**
     * Compares the day of the date with today: 0 on the same day, below 0 before, above 0 after.
     */
    public static int compareDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        int byYear = Integer.compare(day.get(Calendar.YEAR), today.get(Calendar.YEAR));
        if (byYear != 0) {
            return byYear;
        }
        return Integer.compare(day.get(Calendar.DAY_OF_YEAR), today.get(Calendar.DAY_OF_YEAR));
    }

    /** Compares the moment with now: above 0 when it lies in the future. */
    public static int compareTime(Date date) {
        return date.compareTo(new Date());
    }

    public static String stringFromDate(SimpleDateFormat format, Date date) {
        return format.format(date);
    }

    /**
     * Basal metabolic rate in kcal from the weight in kg, with the height, gender (1 male,
     * 2 female) and age (from Constants.DOB) of the active user. Another gender gives 0.
     */
    public static int getBMRKCal(double weightKg) throws ParseException {
        Date dob = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).parse(Constants.DOB);
        int age = getAgeInYears(dob);
        double bmr = 0.0;
        if (Constants.Gender == 1) {
            bmr = (13.751 * weightKg) + (5.0033 * Constants.HeightCM) - (6.755 * age) + 66.473;
        } else if (Constants.Gender == 2) {
            bmr = (9.463 * weightKg) + (1.8496 * Constants.HeightCM) - (4.6756 * age) + 655.0955;
        }
        return (int) bmr;
    }

    /** BMR for the activity sensor settings, computed as getBMRKCal. */
    public static int calculateBMR(double weightKg) throws ParseException {
        return getBMRKCal(weightKg);
    }

    /**
     * Active metabolic rate: the BMR times the factor of the activity level 1 to 5, which differs
     * for men (gender 1) and women. Other levels give 0.
     */
    public static int getAMRCal(int bmr, int activityLevel) {
        float[] factors = Constants.Gender == 1
                ? new float[]{1.15F, 1.4F, 1.5F, 1.85F, 2.1F}
                : new float[]{1.15F, 1.35F, 1.45F, 1.7F, 2.0F};
        if (activityLevel < 1 || activityLevel > factors.length) {
            return 0;
        }
        return (int) (bmr * factors[activityLevel - 1]);
    }

    private static int getAgeInYears(Date dob) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(dob);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    /**
     * A scale whose batteries run low still weighs but stops measuring the impedance. So the
     * low-battery notice is due when a measurement comes without body fat and impedance although
     * the user's last scale measurement had an impedance.
     */
    public static boolean isBatteryLevelDialogNeedToShow(double bodyFat, int impedance, ScaleMeasurement lastMeasurement) {
        return bodyFat <= 0 && impedance <= 0 && lastMeasurement != null && lastMeasurement.getImpedance() > 0;
    }

    /**
     * Body of the access token calls (LoginToAPI, and LogoutFromAPI with the token to expire when
     * isForLogin is false), from the active user's e-mail, encrypted password and identifier.
     */
    public static String getAccessTokenJsonData(boolean isForLogin, String currentAccessToken) {
        String jsonData = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
        jsonData += "\"Password\":\"" + Constants.encryptedPassword + "\",";
        jsonData += "\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\",";
        jsonData += "\"LoginPlatform\":\"Android\"";
        if (!isForLogin) {
            jsonData += ",\"CurrentAccessToken\":\"" + currentAccessToken + "\"";
        }
        jsonData += "}";
        return jsonData;
    }

    /**
     * Copies the app database databaseName(.db) into the app's external files directory as
     * targetName.db, so it can be sent along with the logs.
     */
    public static void copyDatabaseToSdCard(Context context, String databaseName, String targetName) {
        File source = context.getDatabasePath(databaseName.endsWith(".db") ? databaseName : databaseName + ".db");
        File targetDir = context.getExternalFilesDir(null);
        if (!source.exists() || targetDir == null) {
            log.error(TAG + " copyDatabaseToSdCard : database or target folder not found");
            return;
        }
        File target = new File(targetDir, targetName + ".db");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            log.error(TAG + " copyDatabaseToSdCard error : " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(TAG + " copyDatabaseToSdCard close error : " + e.getMessage());
            }
        }
    }
}
