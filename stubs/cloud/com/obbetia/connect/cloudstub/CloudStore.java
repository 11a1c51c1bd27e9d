/*
 * Stand-in for the app's cloud sync server (see CloudServer): the server's state and rules, held in
 * memory. Not part of the app; it only lets the app's account and sync jobs run on this machine.
 */
package com.obbetia.connect.cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts, access tokens, device ids, synchronised rows, master rows, the sync version and the
 * outbox of mails. Every method that touches the state is synchronized; the HTTP threads share one
 * store.
 */
class CloudStore {

    private static final Logger log = LoggerFactory.getLogger(CloudStore.class);
    private static final String TAG = CloudStore.class.getSimpleName() + " : ";

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    static final DateTimeFormatter DATE_TIME_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);

    /** Wrong passwords in a row after which GetValidateUser locks the account. */
    static final int MAX_FAILED_ATTEMPTS = 5;
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
    private static final String DEVICE_ID_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Tables held once per account; their rows are keyed by the table name instead of a Source. */
    private static final String[] PER_USER_TABLES = {"User", "Settings", "GlucoseSettings", "ASSettings", "TemperatureSettings"};

    private final SecureRandom random = new SecureRandom();
    private final List<CloudUser> users = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** Device id to {FinalIdentifier, SoftwareType, ReleaseVersion}. */
    private final Map<String, String[]> devices = new LinkedHashMap<>();
    private final List<CloudMail> outbox = new ArrayList<>();
    /** Master list (a SynchronizationResponse key) to its published rows, oldest first, with their change dates. */
    private final Map<String, LinkedHashMap<JsonObject, String>> masterRows = new HashMap<>();
    /**
     * The sync version the server serves; by default the SyncVersion of the app's bundled
     * ReleaseVersionMasterTable, which the app sends.
     */
    private String syncVersion = "1.0";
    private long historyCounter = 0;
    private long uuidCounter = 10000;

    // ---------------------------------------------------------------- accounts

    /**
     * The account with this e-mail (case-insensitive); a live account before a deleted one.
     */
    synchronized CloudUser findUser(String email) {
        if (email == null) {
            return null;
        }
        CloudUser deleted = null;
        for (CloudUser user : users) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                if (!CloudUser.STATUS_DELETED.equals(user.status)) {
                    return user;
                }
                deleted = user;
            }
        }
        return deleted;
    }

    synchronized CloudUser findUserByFinalIdentifier(String finalIdentifier) {
        for (CloudUser user : users) {
            if (user.finalIdentifier.equalsIgnoreCase(finalIdentifier)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Creates an account with the profile and settings of a PostCreateNewUser body (fields not
     * given get the app's defaults). Returns null when a live account holds the e-mail.
     */
    synchronized CloudUser createUser(String email, String password, JsonObject details) {
        CloudUser existing = findUser(email);
        if (existing != null && !CloudUser.STATUS_DELETED.equals(existing.status)) {
            return null;
        }
        String now = now();
        CloudUser user = new CloudUser(users.size() + 1, UUID.randomUUID().toString(), email.trim(), now);
        user.setPassword(password);
        user.firstName = getString(details, "FirstName", "");
        user.lastName = getString(details, "LastName", "");
        user.gender = (int) getLong(details, "Gender", 0);
        user.dob = toDateTime(details.get("DOB"), "1980-01-01T00:00:00");
        user.heightCm = (int) getLong(details, "HeightCm", 0);
        user.heightFeet = (int) getLong(details, "HeightFeet", 0);
        user.heightInch = (int) getLong(details, "HeightInch", 0);

        JsonObject given = getObject(details, "Settings");
        user.settings = new JsonObject();
        user.settings.addProperty("DateFormat", getString(given, "DateFormat", "dd.MM.yyyy"));
        user.settings.addProperty("TimeFormat", getString(given, "TimeFormat", "24-hours"));
        user.settings.addProperty("MetricFormat", getString(given, "MetricFormat", "Metric"));
        user.settings.addProperty("Language", getString(given, "Language", getString(details, "culture", "en-GB")));
        user.settings.addProperty("FirstDayOfWeek", getLong(given, "FirstDayOfWeek", 1));
        user.settings.addProperty("Version", "");
        addRecordFields(user.settings, user, "SET");

        given = getObject(details, "GlucoseSettings");
        user.glucoseSettings = new JsonObject();
        user.glucoseSettings.addProperty("DisplayUnit", getString(given, "DisplayUnit", "mg_dL"));
        user.glucoseSettings.addProperty("TargetStartValue_mmol", getDouble(given, "TargetStartValue_mmol", 3.9));
        user.glucoseSettings.addProperty("TargetEndValue_mmol", getDouble(given, "TargetEndValue_mmol", 10.0));
        user.glucoseSettings.addProperty("TargetStartValue_mgdl", getDouble(given, "TargetStartValue_mgdl", 70));
        user.glucoseSettings.addProperty("TargetEndValue_mgdl", getDouble(given, "TargetEndValue_mgdl", 180));
        addRecordFields(user.glucoseSettings, user, "GLS");

        given = getObject(details, "ActivitySensorSettings");
        user.activitySensorSettings = new JsonObject();
        user.activitySensorSettings.addProperty("GoalSteps", getLong(given, "GoalSteps", 10000));
        user.activitySensorSettings.addProperty("GoalUnit", 0);
        user.activitySensorSettings.addProperty("GoalSleep", 480);
        user.activitySensorSettings.addProperty("Goal", getLong(given, "GoalSteps", 10000));
        user.activitySensorSettings.addProperty("WeightKg", 70);
        user.activitySensorSettings.addProperty("WeightPound", 154.3);
        user.activitySensorSettings.addProperty("StrideWalkCM", getLong(given, "StrideWalkCm", 0));
        user.activitySensorSettings.addProperty("StrideWalkFt", getLong(given, "StrideWalkFt", 0));
        user.activitySensorSettings.addProperty("StrideWalkInch", getLong(given, "StrideWalkInch", 0));
        user.activitySensorSettings.addProperty("StrideRunCM", getLong(given, "StrideRunCm", 0));
        user.activitySensorSettings.addProperty("StrideRunFt", getLong(given, "StrideRunFt", 0));
        user.activitySensorSettings.addProperty("StrideRunInch", getLong(given, "StrideRunInch", 0));
        user.activitySensorSettings.addProperty("AlarmStatus", false);
        user.activitySensorSettings.addProperty("AlarmHour", 8);
        user.activitySensorSettings.addProperty("AlarmMinute", 0);
        user.activitySensorSettings.addProperty("MacAddress", "");
        user.activitySensorSettings.addProperty("Over100PctGoal", true);
        user.activitySensorSettings.addProperty("CalorieBurnedPerStep", 0);
        user.activitySensorSettings.addProperty("BMR", 0);
        user.activitySensorSettings.addProperty("CalorieGoal", 0);
        addRecordFields(user.activitySensorSettings, user, "ASS");
        user.activitySensorSettings.addProperty("UpdatedSource", user.source);

        // Blood pressure morning and evening, the durations the app's readings are sorted into
        user.durationSettings = new JsonArray();
        user.durationSettings.add(durationSetting(user, "Morning", "2000-01-01T05:00:00", "2000-01-01T11:59:59"));
        user.durationSettings.add(durationSetting(user, "Evening", "2000-01-01T17:00:00", "2000-01-01T23:59:59"));

        users.add(user);
        log.info(TAG + "createUser - " + user.email + " : " + user.finalIdentifier);
        return user;
    }

    private static void addRecordFields(JsonObject object, CloudUser user, String tableCode) {
        object.addProperty("CreatedDate", user.createdDate);
        object.addProperty("UpdatedDate", user.createdDate);
        object.add("DeletedDate", JsonNull.INSTANCE);
        object.addProperty("GlobalTime", user.createdDate);
        object.addProperty("Revision", 1);
        object.addProperty("IsDeleted", false);
        object.addProperty("IsNewRecord", false);
        object.addProperty("Source", "WEB000000" + tableCode + String.format("%08d", user.userId));
    }

    private static JsonObject durationSetting(CloudUser user, String duration, String startTime, String endTime) {
        JsonObject setting = new JsonObject();
        setting.addProperty("DeviceClassId", 1);
        setting.addProperty("Duration", duration);
        setting.addProperty("StartTime", startTime);
        setting.addProperty("EndTime", endTime);
        addRecordFields(setting, user, "DC" + duration.charAt(0));
        return setting;
    }

    /**
     * GetValidateUser's rule: the right password clears the failed attempts; a wrong one counts,
     * and the MAX_FAILED_ATTEMPTS-th locks the account and mails the user.
     */
    synchronized boolean validatePassword(CloudUser user, String plainPassword) {
        if (user.checkPassword(plainPassword)) {
            user.failedAttempts = 0;
            return true;
        }
        user.failedAttempts++;
        if (user.failedAttempts >= MAX_FAILED_ATTEMPTS && CloudUser.STATUS_VALID.equals(user.status)) {
            user.status = CloudUser.STATUS_LOCKED;
            addMail(CloudMail.KIND_ACCOUNT_LOCKED, user.email, "Account locked",
                    "Your account was locked after " + user.failedAttempts + " failed log-ins.");
        }
        return false;
    }

    synchronized void setStatus(CloudUser user, String status) {
        user.status = status;
        if (CloudUser.STATUS_VALID.equals(status)) {
            user.failedAttempts = 0;
        }
        if (!CloudUser.STATUS_VALID.equals(status)) {
            tokens.values().removeIf(token -> token.user == user);
        }
        log.info(TAG + "setStatus - " + user.email + " : " + status);
    }

    /**
     * GetUpdatePassword: the current password may come as plain text or as the stored hash tail.
     */
    synchronized boolean updatePassword(CloudUser user, String currentPassword, String newPassword) {
        boolean current = user.checkPassword(currentPassword) || user.getEncryptedPassword().equals(currentPassword);
        if (!current || newPassword == null || newPassword.isEmpty()) {
            return false;
        }
        user.setPassword(newPassword);
        user.failedAttempts = 0;
        user.resetCode = null;
        return true;
    }

    /** Forgot password: a reset code mailed to the user. False for an unknown or deleted account. */
    synchronized boolean requestPasswordReset(String email) {
        CloudUser user = findUser(email);
        if (user == null || CloudUser.STATUS_DELETED.equals(user.status)) {
            return false;
        }
        user.resetCode = newCode(8);
        addMail(CloudMail.KIND_FORGOT_PASSWORD, user.email, "Password reset",
                "A new password was requested for " + user.email + ". Reset code: " + user.resetCode);
        return true;
    }

    /** Account delete request: recorded and mailed for confirmation; the account stays until then. */
    synchronized void requestDeletion(CloudUser user, String fromDevice) {
        user.deleteRequested = true;
        user.deleteCode = newCode(8);
        addMail(CloudMail.KIND_DELETE_ACCOUNT, user.email, "Confirm account deletion",
                "Deletion of " + user.email + " was requested from device " + fromDevice
                        + ". Confirmation code: " + user.deleteCode);
    }

    synchronized long getScaleUuid(CloudUser user) {
        if (user.scaleUuid == 0) {
            user.scaleUuid = uuidCounter++;
        }
        return user.scaleUuid;
    }

    // ---------------------------------------------------------------- tokens and devices

    synchronized String issueToken(CloudUser user) {
        String value = newHex(32);
        tokens.put(value, new Token(user, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        return value;
    }

    /** Revokes the token if it is this user's. */
    synchronized boolean revokeToken(CloudUser user, String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token == null || token.user != user) {
            return false;
        }
        tokens.remove(value);
        return true;
    }

    /**
     * The user of a live token; with a FinalIdentifier given, it must be that user's.
     */
    synchronized CloudUser authenticate(String finalIdentifier, String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token == null) {
            return null;
        }
        if (token.expires < System.currentTimeMillis()) {
            tokens.remove(value);
            return null;
        }
        if (finalIdentifier != null && !finalIdentifier.isEmpty()
                && !token.user.finalIdentifier.equalsIgnoreCase(finalIdentifier)) {
            return null;
        }
        return token.user;
    }

    synchronized String allocateDeviceId(CloudUser user, String softwareType, String releaseVersion) {
        String deviceId;
        do {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                id.append(DEVICE_ID_CHARACTERS.charAt(random.nextInt(DEVICE_ID_CHARACTERS.length())));
            }
            deviceId = id.toString();
        } while (devices.containsKey(deviceId));
        devices.put(deviceId, new String[]{user.finalIdentifier, softwareType, releaseVersion});
        return deviceId;
    }

    synchronized List<String> getDeviceIds(CloudUser user) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String[]> device : devices.entrySet()) {
            if (device.getValue()[0].equals(user.finalIdentifier)) {
                ids.add(device.getKey());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- synchronised rows

    /**
     * Stores one uploaded row as the newest change of its record. Returns false for a row without
     * the key it is stored under.
     */
    synchronized boolean storeRecord(CloudUser user, String deviceId, String table, JsonObject data) {
        String key = getRecordKey(table, data);
        if (key == null) {
            return false;
        }
        if ("User".equals(table)) {
            // The password only changes through GetUpdatePassword
            data.remove("Password");
            updateProfile(user, data);
        } else if ("Settings".equals(table)) {
            overlay(user.settings, data);
        } else if ("GlucoseSettings".equals(table)) {
            overlay(user.glucoseSettings, data);
        } else if ("ASSettings".equals(table)) {
            overlay(user.activitySensorSettings, data);
        } else if ("DeviceClassDurationSettings".equals(table)) {
            storeDurationSetting(user, data);
        }

        LinkedHashMap<String, CloudUser.SyncedRecord> tableRecords = user.records.get(table);
        if (tableRecords == null) {
            tableRecords = new LinkedHashMap<>();
            user.records.put(table, tableRecords);
        }
        CloudUser.SyncedRecord record = tableRecords.get(key);
        if (record == null) {
            record = new CloudUser.SyncedRecord(table, key);
            tableRecords.put(key, record);
        }
        record.data = data;
        record.deviceId = deviceId;
        record.historyId = ++historyCounter;

        if ("SleepMaster".equals(table)) {
            String localId = getString(data, "SleepMasterId", null);
            if (localId != null) {
                user.sleepMasterSources.put(deviceId + "#" + localId, key);
            }
        } else if ("SleepDetails".equals(table)) {
            CloudUser.SyncedRecord master = findSleepMaster(user, record);
            if (master != null) {
                // The master changed with its details; it travels again with them nested
                master.historyId = ++historyCounter;
            }
        }
        return true;
    }

    private static String getRecordKey(String table, JsonObject data) {
        for (String perUserTable : PER_USER_TABLES) {
            if (perUserTable.equals(table)) {
                return table;
            }
        }
        if ("DeviceClassDurationSettings".equals(table)) {
            String deviceClassId = getString(data, "DeviceClassId", null);
            String duration = getString(data, "Duration", null);
            if (deviceClassId != null && duration != null) {
                return deviceClassId + "|" + duration;
            }
        }
        String source = getString(data, "Source", null);
        return source == null || source.isEmpty() ? null : source;
    }

    private void updateProfile(CloudUser user, JsonObject data) {
        user.firstName = getString(data, "FirstName", user.firstName);
        user.lastName = getString(data, "LastName", user.lastName);
        user.gender = (int) getLong(data, "Gender", user.gender);
        user.dob = toDateTime(data.get("DOB"), user.dob);
        user.heightCm = (int) getLong(data, "HeightCM", user.heightCm);
        user.heightFeet = (int) getLong(data, "HeightFeet", user.heightFeet);
        user.heightInch = (int) getLong(data, "HeightInch", user.heightInch);
        user.globalTime = now();
        user.revision++;
    }

    private static void storeDurationSetting(CloudUser user, JsonObject data) {
        String deviceClassId = getString(data, "DeviceClassId", null);
        String duration = getString(data, "Duration", null);
        for (JsonElement element : user.durationSettings) {
            JsonObject setting = element.getAsJsonObject();
            if (getString(setting, "DeviceClassId", "").equals(deviceClassId)
                    && getString(setting, "Duration", "").equals(duration)) {
                overlay(setting, data);
                return;
            }
        }
        JsonObject setting = durationSetting(user, duration, "2000-01-01T00:00:00", "2000-01-01T00:00:00");
        overlay(setting, data);
        user.durationSettings.add(setting);
    }

    /**
     * Copies the row's values onto the keys the object already has (column names match them
     * case-insensitively); SQLite's 0/1 become booleans where the object holds a boolean.
     */
    private static void overlay(JsonObject target, JsonObject row) {
        for (String key : new ArrayList<>(target.keySet())) {
            for (Map.Entry<String, JsonElement> column : row.entrySet()) {
                if (!column.getKey().equalsIgnoreCase(key)) {
                    continue;
                }
                JsonElement value = column.getValue();
                JsonElement current = target.get(key);
                if (current.isJsonPrimitive() && current.getAsJsonPrimitive().isBoolean() && value.isJsonPrimitive()) {
                    JsonPrimitive primitive = value.getAsJsonPrimitive();
                    value = new JsonPrimitive(primitive.isBoolean() ? primitive.getAsBoolean()
                            : "1".equals(primitive.getAsString()) || "true".equalsIgnoreCase(primitive.getAsString()));
                } else if (value.isJsonNull() && current.isJsonPrimitive() && !current.getAsJsonPrimitive().isString()) {
                    continue;
                }
                target.add(key, value);
            }
        }
    }

    private static CloudUser.SyncedRecord findSleepMaster(CloudUser user, CloudUser.SyncedRecord details) {
        if (details.masterSource == null) {
            String localId = getString(details.data, "SleepMasterId", null);
            details.masterSource = user.sleepMasterSources.get(details.deviceId + "#" + localId);
        }
        LinkedHashMap<String, CloudUser.SyncedRecord> masters = user.records.get("SleepMaster");
        return details.masterSource == null || masters == null ? null : masters.get(details.masterSource);
    }

    /**
     * The records of a table changed after the given history id, oldest change first, each a copy
     * of the row with its "SyncHistoryId". SleepMaster records carry their SleepDetails nested.
     */
    synchronized JsonArray getChanges(CloudUser user, String table, long lastHistoryId) {
        List<CloudUser.SyncedRecord> changed = new ArrayList<>();
        LinkedHashMap<String, CloudUser.SyncedRecord> tableRecords = user.records.get(table);
        if (tableRecords != null) {
            for (CloudUser.SyncedRecord record : tableRecords.values()) {
                if (record.historyId > lastHistoryId) {
                    changed.add(record);
                }
            }
        }
        changed.sort((a, b) -> Long.compare(a.historyId, b.historyId));
        JsonArray rows = new JsonArray();
        for (CloudUser.SyncedRecord record : changed) {
            JsonObject row = toRow(record);
            if ("SleepMaster".equals(table)) {
                JsonArray details = new JsonArray();
                LinkedHashMap<String, CloudUser.SyncedRecord> allDetails = user.records.get("SleepDetails");
                if (allDetails != null) {
                    for (CloudUser.SyncedRecord detail : allDetails.values()) {
                        if (findSleepMaster(user, detail) == record) {
                            details.add(toRow(detail));
                        }
                    }
                }
                row.add("SleepDetails", details);
            }
            rows.add(row);
        }
        return rows;
    }

    private static JsonObject toRow(CloudUser.SyncedRecord record) {
        JsonObject row = record.data.deepCopy();
        row.addProperty("SyncHistoryId", record.historyId);
        return row;
    }

    synchronized List<JsonObject> getRecords(CloudUser user, String table) {
        List<JsonObject> rows = new ArrayList<>();
        LinkedHashMap<String, CloudUser.SyncedRecord> tableRecords = user.records.get(table);
        if (tableRecords != null) {
            for (CloudUser.SyncedRecord record : tableRecords.values()) {
                rows.add(toRow(record));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- sync version and master rows

    synchronized void setSyncVersion(String syncVersion) {
        this.syncVersion = syncVersion;
    }

    /** GetCheckSyncVersion: whether the client's version is the one the server serves. */
    synchronized boolean matchesSyncVersion(String deviceSyncVersion) {
        return syncVersion.equals(deviceSyncVersion);
    }

    /** A row of a master list, changed at its UpdatedDate, else its CreatedDate, else now. */
    synchronized void publishMasterRow(String list, JsonObject row) {
        LinkedHashMap<JsonObject, String> rows = masterRows.get(list);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            masterRows.put(list, rows);
        }
        rows.put(row.deepCopy(), toDateTime(row.get("UpdatedDate"), toDateTime(row.get("CreatedDate"), now())));
    }

    /** The rows of a master list changed after the client's last sync date; all of them without one. */
    synchronized JsonArray getMasterRows(String list, JsonElement lastSyncDate) {
        String after = toDateTime(lastSyncDate, "");
        JsonArray changed = new JsonArray();
        LinkedHashMap<JsonObject, String> rows = masterRows.get(list);
        if (rows != null) {
            for (Map.Entry<JsonObject, String> row : rows.entrySet()) {
                if (row.getValue().compareTo(after) > 0) {
                    changed.add(row.getKey().deepCopy());
                }
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- outbox

    private void addMail(String kind, String to, String subject, String body) {
        outbox.add(new CloudMail(kind, to, subject, body));
        log.info(TAG + "mail " + kind + " to " + to);
    }

    synchronized List<CloudMail> getOutbox() {
        return new ArrayList<>(outbox);
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    private String newHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    private String newCode(int length) {
        return newHex(length).toUpperCase(Locale.ENGLISH);
    }

    /** A date as yyyy-MM-dd'T'HH:mm:ss, from that text (with or without milliseconds) or milliseconds. */
    private static String toDateTime(JsonElement value, String fallback) {
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        String text = value.getAsString();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            long millis = (long) Double.parseDouble(text);
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE_TIME);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) {
            return text.substring(0, 19);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return text + "T00:00:00";
        }
        return fallback;
    }

    static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble())) {
            // 7 and 7.0 name the same local id
            return String.valueOf(primitive.getAsLong());
        }
        return primitive.getAsString();
    }

    static long getLong(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && element.isJsonPrimitive() ? (long) element.getAsDouble() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double getDouble(JsonObject object, String key, double fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static class Token {
        final CloudUser user;
        final long expires;

        Token(CloudUser user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }
}
