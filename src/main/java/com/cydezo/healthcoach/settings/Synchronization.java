/*
 * Synchronizes the current user's local SQLite data (Constants.USER_ID) with the server.
 * startSynchronization and uploadSynchronizationRequest first get an access token, which
 * postRequest sends in its Authorization header, and expire it in a finally block.
 * startSynchronization then uploads SynchronizationQueue in batches and downloads the records
 * newer than the per-table ids kept in SyncRecordHistory. It applies them table by table in
 * SYNC_TABLES order and recalculates averages for the tables that changed. Downloaded rows are
 * matched to local rows by user, duration setting or Source rather than by their ids. The static
 * SYNC_LOCK serializes both entry points across instances.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BleApi;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDownloadOnlyTables;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cloud sync engine. Uploads the rows queued in SynchronizationQueue, downloads the changes made on
 * the user's other installs (incremental per table through SyncRecordHistory) and applies them to
 * the local tables, and fetches the download-only master tables.
 * <p>
 * Result codes of startSynchronization and uploadSynchronizationRequest, as TabbedActivity,
 * BaseActivity and BaseFragmentActivity read them: 0 successful, 1 failed (server not reachable or
 * unusable reply), 3 invalid user (password changed elsewhere), 4 deleted user, 5 locked user,
 * 6 unexpected error. synchronizeDownloadOnlyTables returns 0 or 1.
 */
public class Synchronization {

    /**
     * Prefix of every log message; each error is written both to Android's Log and to the slf4j
     * logger.
     */
    private static final String TAG = Synchronization.class.getSimpleName() + " : ";
    private static final Logger log = LoggerFactory.getLogger(Synchronization.class);

    /**
     * Returned unchanged by the public methods; getStatusCode and getReplyStatus derive them from
     * server replies.
     */
    private static final int SYNCHRONIZATION_SUCCESSFUL = 0;
    private static final int SYNCHRONIZATION_UNSUCCESSFUL = 1;
    private static final int INVALID_USER = 3;
    private static final int DELETED_USER = 4;
    private static final int USER_LOCKED = 5;
    private static final int UNKNOWN_ERROR = 6;

    /**
     * Relative paths; postRequest prefixes them with Constants.SERVER_ROOT.
     */
    private static final String UPLOAD_URL = "/BHMCWebAPI/Synchronization/UploadSynchronizationData";
    private static final String DOWNLOAD_URL = "/BHMCWebAPI/Synchronization/DownloadSynchronizationData";

    /**
     * At most this many queue rows go into one upload request.
     */
    private static final int UPLOAD_BATCH_SIZE = 100;

    // Timer runs, upload requests after edits and the login sync must not send the same queue rows twice
    private static final Object SYNC_LOCK = new Object();

    // How a downloaded record finds its local row
    private static final int KIND_USER = 0;
    /**
     * Matched on UserId alone: the user's single row, e.g. Settings.
     */
    private static final int KIND_PER_USER = 1;
    /**
     * Matched on UserId, DeviceClassId and Duration.
     */
    private static final int KIND_DURATION = 2;
    /**
     * Matched on the record's Source text.
     */
    private static final int KIND_SOURCE = 3;
    /**
     * Handed to SleepDataHelper together with the nested SleepDetails.
     */
    private static final int KIND_SLEEP_MASTER = 4;
    /**
     * Loose details, which only update rows found by Source.
     */
    private static final int KIND_SLEEP_DETAILS = 5;

    /**
     * {queue and wire table name, SyncRecordHistory name, SynchronizationResponse key, local table, kind}.
     * The order is the order of applying: the rows MeasurementMedicationRef points at come first.
     */
    private static final Object[][] SYNC_TABLES = {
            {"User", "User", "userDetails", "User", KIND_USER},
            {"Settings", "Settings", "settings", "Settings", KIND_PER_USER},
            {"GlucoseSettings", "GlucoseSettings", "glucoseSettings", "GlucoseSettings", KIND_PER_USER},
            {"ASSettings", "ASSettings", "asSettings", "ASSettings", KIND_PER_USER},
            {"DeviceClassDurationSettings", "DeviceClassDurationSettings", "deviceClassDurationSettings", "DeviceClassDurationSettings", KIND_DURATION},
            {"UserDevices", "UserDevices", "userDevices", "UserDevices", KIND_SOURCE},
            {"DeviceClientRelationship", "DeviceClientRelationship", "deviceClientRelationship", "DeviceClientRelationship", KIND_SOURCE},
            {"DeviceClientDetails", "DeviceClientDetails", "deviceClientDetails", "DeviceClientDetails", KIND_SOURCE},
            {"Medication", "Medication", "medication", "Medication", KIND_SOURCE},
            {"MedicationTaken", "MedicationTaken", "MedicationTaken", "MedicationTaken", KIND_SOURCE},
            {"ScaleMeasurement", "ScaleMeasurement", "scaleMeasurement", "ScaleMeasurements", KIND_SOURCE},
            {"Measurements", "Measurements", "bpMeasurement", "Measurements", KIND_SOURCE},
            {"GlucoseMeasurement", "GlucoseMeasurement", "glucoseMeasurement", "GlucoseMeasurements", KIND_SOURCE},
            {"POMeasurements", "POMeasurement", "POMeasurements", "POMeasurements", KIND_SOURCE},
            {"TemperatureMeasurements", "TemperatureMeasurements", "TemperatureMeasurements", "TemperatureMeasurements", KIND_SOURCE},
            {"ASMeasurements", "ASMeasurements", "asMeasurement", "ASMeasurements", KIND_SOURCE},
            {"ASMeasurementDetails", "ASMeasurementDetails", "asMeasurementDetails", "ASMeasurementDetails", KIND_SOURCE},
            {"SleepMaster", "SleepMaster", "SleepMaster", "SleepMaster", KIND_SLEEP_MASTER},
            {"SleepDetails", "SleepDetails", "SleepDetails", "SleepDetails", KIND_SLEEP_DETAILS},
            {"MeasurementMedicationRef", "MeasurementMedicationRef", "measurementMedicationRef", "MeasurementMedicationRef", KIND_SOURCE},
    };

    /**
     * Download-only master lists of SynchronizationResponse and their tables.
     */
    private static final String[][] MASTER_TABLES = {
            {"appConfig", "AppConfig"}, {"bpInfo", "BPInfo"}, {"obbetiaDevices", "ObbetiaDevices"},
            {"deviceClassInfo", "DeviceClassInfo"}, {"devices", "Devices"}, {"glucoseInfo", "GlucoseInfo"},
            {"legalInformation", "LegalInformation"}, {"lookupMaster", "LookUpMaster"}, {"lookupDetails", "LookupDetails"},
            {"scaleInfo", "ScaleInfo"}, {"productOverview", "ProductOverview"}, {"productOverviewDetails", "ProductOverviewDetails"},
    };

    /**
     * Keys that CommonDataHelper.getJSONString renames, back to their column names.
     */
    private static final Map<String, String> RENAMED_KEYS = new HashMap<>();

    /**
     * "...RecordSource" keys that the helpers append to MeasurementMedicationRef rows:
     * {table holding the source, its id column, the MeasurementMedicationRef column}.
     */
    private static final Map<String, String[]> REFERENCE_SOURCES = new HashMap<>();

    /**
     * Local ids of other tables. A downloaded value is another install's id, so it is never stored;
     * the references are resolved by Source (RecordSource keys) or by DeviceDuration instead.
     */
    private static final Set<String> LOCAL_REFERENCE_COLUMNS = new HashSet<>();

    /**
     * User columns that only this install owns.
     */
    private static final Set<String> LOCAL_USER_COLUMNS = new HashSet<>();

    static {
        // Keys are lower-case because toContentValues lower-cases every JSON key before the
        // lookup.
        RENAMED_KEYS.put("sugarlevelmgdl", "SugarLevel_mgdl");
        RENAMED_KEYS.put("sugarlevelmmoll", "SugarLevel_mmol");
        RENAMED_KEYS.put("scaleversion", "ScaleFirmwareVersion");
        RENAMED_KEYS.put("firmwareversion", "BTFirmwareVersion");
        RENAMED_KEYS.put("batterylevel", "BetteryLevel");
        RENAMED_KEYS.put("noofusers", "NoOfCreatedUsers");
        RENAMED_KEYS.put("dailykkcal", "DailyCalConsumption");

        // For example, GlucoseMeasurementRecordSource finds
        // GlucoseMeasurements.GlucoseMeasurementID by Source and writes it into the
        // GlucoseMeasurementId column.
        REFERENCE_SOURCES.put("ScaleMeasurementRecordSource", new String[]{"ScaleMeasurements", "ScaleMeasurementID", "ScaleMeasurementID"});
        REFERENCE_SOURCES.put("BPMeasurementsRecordSource", new String[]{"Measurements", "MeasurementID", "MeasurementID"});
        REFERENCE_SOURCES.put("GlucoseMeasurementRecordSource", new String[]{"GlucoseMeasurements", "GlucoseMeasurementID", "GlucoseMeasurementId"});
        REFERENCE_SOURCES.put("POMeasurementRecordSource", new String[]{"POMeasurements", "POMeasurementID", "POMeasurementId"});
        REFERENCE_SOURCES.put("TemperatureMeasurementRecordSource", new String[]{"TemperatureMeasurements", "TemperatureMeasurementID", "TemperatureMeasurementID"});
        REFERENCE_SOURCES.put("SleepMasterRecordSource", new String[]{"SleepMaster", "SleepMasterId", "SleepMasterId"});
        REFERENCE_SOURCES.put("MedicationRecordSource", new String[]{"Medication", "MedicationId", "MedicationId"});

        for (String column : new String[]{"MeasurementID", "BPMeasurementId", "ScaleMeasurementID", "GlucoseMeasurementId",
                "POMeasurementId", "TemperatureMeasurementID", "SleepMasterId", "MedicationId",
                "DeviceClientRelationshipId", "DeviceClassDurationSettingId"}) {
            // Stored lower-case so toContentValues can test its lower-cased keys against the set.
            LOCAL_REFERENCE_COLUMNS.add(column.toLowerCase(Locale.US));
        }
        for (String column : new String[]{"UserId", "Password", "EMailId", "FinalIdentifier", "DeviceId", "IsGuestUser",
                "IsLastActive", "ShowTutorial"}) {
            // These columns are removed from downloaded User records so that another install's
            // values never replace them.
            LOCAL_USER_COLUMNS.add(column.toLowerCase(Locale.US));
        }
    }

    /**
     * Used for the preferences and for constructing the data helpers.
     */
    private final Context context;

    /**
     * Token of the current run. getAccessToken sets it, postRequest sends it and expireAccessToken
     * clears it. Each public method uses it only while holding SYNC_LOCK.
     */
    private String accessToken = null;

    public Synchronization(Context context) {
        this.context = context;
    }

    /**
     * Full sync: access token, upload of the queue, download and apply of the other installs'
     * changes, then the token is expired again. On the first sync of the install the download-only
     * tables are fetched as well.
     */
    public int startSynchronization() {
        // The whole run holds the lock, including the token fetch, so a second caller waits and
        // then sees only the queue rows still left.
        synchronized (SYNC_LOCK) {
            // On a token failure the method returns at once; accessToken is null then, so there is
            // nothing to expire.
            int status = getAccessToken();
            if (status != SYNCHRONIZATION_SUCCESSFUL) {
                return status;
            }
            try {
                // Upload runs before download; a non-zero upload status, e.g. 3 for an invalid
                // user, skips the download and is returned unchanged.
                status = uploadQueue();
                if (status == SYNCHRONIZATION_SUCCESSFUL) {
                    status = downloadChanges();
                }
                if (status == SYNCHRONIZATION_SUCCESSFUL) {
                    // The flag defaults to true, so a fresh install fetches the master tables
                    // after its first successful sync.
                    SharedPreferences preferences = context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
                    // The flag is cleared only when the master fetch returns 0. A failed fetch
                    // leaves the overall status at 0 and is tried again on the next successful
                    // run.
                    if (preferences.getBoolean("FirstTimeSynchronization", true)
                            && synchronizeDownloadOnlyTables() == SYNCHRONIZATION_SUCCESSFUL) {
                        // commit writes synchronously, so the flag is on disk before the lock is
                        // released.
                        preferences.edit().putBoolean("FirstTimeSynchronization", false).commit();
                    }
                }
            } catch (IOException e) {
                // Network and HTTP errors from postRequest map to 1. Any other exception, such as
                // a JSONException while building a request, maps to 6 below.
                Log.e(TAG, "startSynchronization", e);
                log.error(TAG + "startSynchronization - server request failed", e);
                status = SYNCHRONIZATION_UNSUCCESSFUL;
            } catch (Exception e) {
                Log.e(TAG, "startSynchronization", e);
                log.error(TAG + "startSynchronization - ", e);
                status = UNKNOWN_ERROR;
            } finally {
                // Runs on every path once a token was obtained, also after exceptions, so neither
                // the server token nor its stored copy outlives the run.
                expireAccessToken();
            }
            log.info(TAG + "startSynchronization finished with status " + status);
            return status;
        }
    }

    /**
     * Upload only, after local edits (BaseActivity/BaseFragmentActivity callSyncUploadRequest).
     */
    public int uploadSynchronizationRequest() {
        // Shares SYNC_LOCK with startSynchronization, so an upload after an edit cannot run while
        // a full sync is sending the same queue rows.
        synchronized (SYNC_LOCK) {
            int status = getAccessToken();
            if (status != SYNCHRONIZATION_SUCCESSFUL) {
                return status;
            }
            try {
                // Only the queue is sent: no download, no master tables.
                status = uploadQueue();
            } catch (IOException e) {
                Log.e(TAG, "uploadSynchronizationRequest", e);
                log.error(TAG + "uploadSynchronizationRequest - server request failed", e);
                status = SYNCHRONIZATION_UNSUCCESSFUL;
            } catch (Exception e) {
                Log.e(TAG, "uploadSynchronizationRequest", e);
                log.error(TAG + "uploadSynchronizationRequest - ", e);
                status = UNKNOWN_ERROR;
            } finally {
                expireAccessToken();
            }
            log.info(TAG + "uploadSynchronizationRequest finished with status " + status);
            return status;
        }
    }

    /**
     * Fetches the master tables (DownloadDataForDownloadOnlyTables) and stores the rows the server
     * sends, replacing rows with the same id. Returns 0 on success and 1 on failure.
     */
    public int synchronizeDownloadOnlyTables() {
        // Takes neither SYNC_LOCK nor a token itself. Called from startSynchronization, it runs
        // under the lock while the sync token is live.
        try {
            JSONObject request = new JSONObject();
            request.put("LastDBSyncDate", DatabaseManager.getLastDBSyncDate());
            request.put("SyncVersion", Constants.syncVersion);
            String response = new GetDownloadOnlyTables().callWebErvice(request.toString());
            JsonObject reply = parseReply(response);
            // A null reply fails, and so does one with a Message but no lookupDetails list. A
            // reply that has lookupDetails counts as data even if it also carries a Message.
            if (reply == null || (reply.has("Message") && !reply.has("lookupDetails"))) {
                log.error(TAG + "synchronizeDownloadOnlyTables - server reply: " + response);
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            try {
                // Each master list stands alone: a missing or empty list is skipped. The method
                // still returns 0 when rows of a list fail to store.
                for (String[] master : MASTER_TABLES) {
                    JsonArray rows = getArray(reply, master[0]);
                    if (rows == null || rows.size() == 0) {
                        continue;
                    }
                    // Column names come from the local schema, so JSON keys without a matching
                    // column are dropped by toContentValues.
                    Map<String, String> columns = getColumns(database, master[1]);
                    int stored = 0;
                    for (JsonElement row : rows) {
                        if (row.isJsonObject()) {
                            // forUserData is false, so the server ids are kept and
                            // CONFLICT_REPLACE overwrites a local row with the same key.
                            ContentValues values = toContentValues(row.getAsJsonObject(), columns, false);
                            // An empty ContentValues is not inserted. A return of -1 marks a
                            // failed row, which is only left out of the count.
                            if (values.size() > 0 && database.insertWithOnConflict(master[1], null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                                stored++;
                            }
                        }
                    }
                    log.info(TAG + "synchronizeDownloadOnlyTables - " + master[1] + " : " + stored + " rows");
                }
            } finally {
                // Paired with the openDatabase above in a finally, as every open in this class is.
                DatabaseManager.getInstance().closeDatabase();
            }
            return SYNCHRONIZATION_SUCCESSFUL;
        } catch (Exception e) {
            Log.e(TAG, "synchronizeDownloadOnlyTables", e);
            log.error(TAG + "synchronizeDownloadOnlyTables - ", e);
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    /**
     * LoginToAPI with the stored credentials. The token is kept under "AccessToken_<UserId>" in the
     * "Synchronization" preferences while it is live, where the scale flows read it.
     */
    private int getAccessToken() {
        // Cleared first so a failed login leaves no token from an earlier run for postRequest or
        // expireAccessToken.
        accessToken = null;
        try {
            // Passing null builds the login body without CurrentAccessToken.
            String response = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(null));
            AccessToken token = new Gson().fromJson(response, AccessToken.class);
            // A reply that Gson maps to null, or one without UserStatus, counts as failure (1)
            // rather than as a user state.
            if (token == null || token.getUserStatus() == null) {
                log.error(TAG + "getAccessToken - server reply: " + response);
                return SYNCHRONIZATION_UNSUCCESSFUL;
            }
            // Only "Valid" yields 0 and keeps the token; e.g. "Locked" returns 5 with accessToken
            // still null.
            int status = getStatusCode(token.getUserStatus());
            if (status == SYNCHRONIZATION_SUCCESSFUL) {
                accessToken = token.getAccessToken();
                // Stored per user, e.g. under "AccessToken_42" for user 42, and removed again by
                // expireAccessToken.
                context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE).edit()
                        .putString("AccessToken_" + Constants.USER_ID, accessToken).commit();
            }
            return status;
        } catch (Exception e) {
            // Any exception here, including a Gson parse error, counts as a failed login (1), not
            // as an unexpected error.
            Log.e(TAG, "getAccessToken", e);
            log.error(TAG + "getAccessToken - ", e);
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
    }

    private void expireAccessToken() {
        // No valid token was obtained, so there is nothing to expire.
        if (accessToken == null) {
            return;
        }
        try {
            // The expire request carries the same credentials plus the token as
            // CurrentAccessToken.
            ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(accessToken));
        } catch (Exception e) {
            Log.e(TAG, "expireAccessToken", e);
            log.error(TAG + "expireAccessToken - ", e);
        } finally {
            // The preference entry and the field are cleared even when the expire call throws, so
            // a later read finds no stale token.
            context.getSharedPreferences("Synchronization", Context.MODE_PRIVATE).edit()
                    .remove("AccessToken_" + Constants.USER_ID).commit();
            accessToken = null;
        }
    }

    /**
     * Builds the login body from the Constants credentials; with a non-null token it becomes the
     * expire body.
     */
    private String getAccessTokenJsonData(String currentAccessToken) throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("UserName", Constants.EMAIL_ID);
        jsonData.put("Password", Constants.encryptedPassword);
        jsonData.put("FinalIdentifier", Constants.FINAL_IDENTIFIER);
        jsonData.put("LoginPlatform", "Android");
        if (currentAccessToken != null) {
            jsonData.put("CurrentAccessToken", currentAccessToken);
        }
        return jsonData.toString();
    }

    /**
     * Matching is case-sensitive, so "valid" or any unknown text gives 1, as does null.
     */
    private static int getStatusCode(String userStatus) {
        if ("Valid".equals(userStatus)) {
            return SYNCHRONIZATION_SUCCESSFUL;
        } else if ("InValid".equals(userStatus)) {
            return INVALID_USER;
        } else if ("Deleted".equals(userStatus)) {
            return DELETED_USER;
        } else if ("Locked".equals(userStatus)) {
            return USER_LOCKED;
        }
        return SYNCHRONIZATION_UNSUCCESSFUL;
    }

    /**
     * The status of a sync reply: its UserStatus, or failure for a server message without one.
     */
    private static int getReplyStatus(JsonObject reply) {
        // parseReply returns null for text that is not a JSON object.
        if (reply == null) {
            return SYNCHRONIZATION_UNSUCCESSFUL;
        }
        // An explicit UserStatus decides alone: "Valid" gives success even when a Message is
        // present.
        if (reply.has("UserStatus") && !reply.get("UserStatus").isJsonNull()) {
            return getStatusCode(reply.get("UserStatus").getAsString());
        }
        // Without UserStatus, a Message marks a server-side error, and any other object counts as
        // success.
        return reply.has("Message") ? SYNCHRONIZATION_UNSUCCESSFUL : SYNCHRONIZATION_SUCCESSFUL;
    }

    /**
     * Sends the queued rows in batches. Rows listed in ProcessedClientHistoryIds are deleted; rows
     * the server did not take stay queued for the next run.
     */
    private int uploadQueue() throws IOException, JSONException {
        // rowid of the last queue row read; each batch selects only rows above it, so rows the
        // server did not take are not sent again in this run and the loop can end.
        long lastClientHistoryId = 0;
        int uploaded = 0;
        // Ends when a query finds no rows; e.g. 250 queued rows go out as 100, 100 and 50, then
        // the fourth query is empty and breaks.
        while (true) {
            JSONArray records = new JSONArray();
            ArrayList<Long> emptyRows = new ArrayList<>();
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            try {
                // The SQLite rowid serves as ClientHistoryId, which the server echoes in
                // ProcessedClientHistoryIds to confirm rows.
                Cursor cursor = database.rawQuery("SELECT rowid AS ClientHistoryId, TableName, RecordData FROM SynchronizationQueue"
                                + " WHERE UserId=? AND rowid>? ORDER BY rowid LIMIT " + UPLOAD_BATCH_SIZE,
                        new String[]{String.valueOf(Constants.USER_ID), String.valueOf(lastClientHistoryId)});
                while (cursor.moveToNext()) {
                    long clientHistoryId = cursor.getLong(0);
                    lastClientHistoryId = clientHistoryId;
                    String recordData = cursor.getString(2);
                    // getJSONString gives null for a row that was not found; there is nothing to send
                    if (recordData == null || recordData.trim().isEmpty()) {
                        // Blank rows are deleted after the cursor is closed, not while it is being
                        // read.
                        emptyRows.add(clientHistoryId);
                        continue;
                    }
                    JSONObject record = new JSONObject();
                    record.put("ClientHistoryId", clientHistoryId);
                    record.put("TableName", cursor.getString(1));
                    record.put("RecordData", recordData);
                    records.put(record);
                }
                cursor.close();
                for (Long id : emptyRows) {
                    database.delete("SynchronizationQueue", "rowid=?", new String[]{String.valueOf(id)});
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            // A batch of only blank rows sends nothing but must go on, since more rows may follow;
            // only an empty query ends the loop.
            if (records.length() == 0) {
                if (emptyRows.isEmpty()) {
                    break;
                }
                continue;
            }

            JSONObject request = new JSONObject();
            request.put("FinalIdentifier", Constants.FINAL_IDENTIFIER);
            request.put("DeviceId", Constants.APP_DEVICE_ID);
            request.put("Records", records);
            // A network error or HTTP error reply surfaces as IOException from postRequest; the
            // queue rows of this batch then stay in place.
            JsonObject reply = parseReply(postRequest(UPLOAD_URL, request.toString()));
            int status = getReplyStatus(reply);
            // A non-zero status stops the upload; rows confirmed by earlier batches are already
            // deleted.
            if (status != SYNCHRONIZATION_SUCCESSFUL) {
                return status;
            }
            JsonArray processed = getArray(reply, "ProcessedClientHistoryIds");
            if (processed != null && processed.size() > 0) {
                database = DatabaseManager.getInstance().openDatabase();
                try {
                    for (JsonElement id : processed) {
                        // Each confirmed id deletes at most one row, and only one of the current
                        // user; the counts add up to the uploaded total.
                        uploaded += database.delete("SynchronizationQueue", "rowid=? AND UserId=?",
                                new String[]{id.getAsString(), String.valueOf(Constants.USER_ID)});
                    }
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
            // Rows the server skipped remain queued for the next run; a reply without the list
            // counts as zero taken.
            if (processed == null || processed.size() < records.length()) {
                log.error(TAG + "uploadQueue - server took " + (processed == null ? 0 : processed.size())
                        + " of " + records.length() + " rows");
            }
        }
        log.info(TAG + "uploadQueue - uploaded rows : " + uploaded);
        return SYNCHRONIZATION_SUCCESSFUL;
    }

    /**
     * Asks for the changes newer than the last history id of each table, applies them and moves
     * the history ids on.
     */
    private int downloadChanges() throws IOException, JSONException {
        // Keyed by the wire name (column 0) with the id stored under the SyncRecordHistory name
        // (column 1); e.g. POMeasurements is sent with the id kept as POMeasurement.
        JSONObject lastSyncHistory = new JSONObject();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (Object[] table : SYNC_TABLES) {
                // Also creates a zero row for a table seen for the first time, so the first
                // download asks for all of its records.
                lastSyncHistory.put((String) table[0], getLastSyncHistoryId(database, (String) table[1]));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        JSONObject request = new JSONObject();
        request.put("FinalIdentifier", Constants.FINAL_IDENTIFIER);
        request.put("DeviceId", Constants.APP_DEVICE_ID);
        request.put("LastSyncHistory", lastSyncHistory);
        // IOException from the request propagates to startSynchronization, which returns 1.
        JsonObject reply = parseReply(postRequest(DOWNLOAD_URL, request.toString()));
        int status = getReplyStatus(reply);
        if (status != SYNCHRONIZATION_SUCCESSFUL) {
            return status;
        }

        // Collects local table names (column 3) that got applied records, for recalculation after
        // all tables.
        Set<String> changedTables = new HashSet<>();
        // Applying in SYNC_TABLES order means referenced rows, e.g. Medication rows, exist locally
        // before MeasurementMedicationRef resolves its MedicationRecordSource.
        for (Object[] table : SYNC_TABLES) {
            JsonArray records = getArray(reply, (String) table[2]);
            if (records == null || records.size() == 0) {
                continue;
            }
            // table[4] holds a KIND constant boxed as Integer.
            long maxHistoryId = applyRecords((String) table[3], (Integer) table[4], records, changedTables);
            // The history id advances even when every record was skipped as this install's own, so
            // they are not downloaded again. A table whose records carried no SyncHistoryId keeps
            // its old id.
            if (maxHistoryId > 0) {
                database = DatabaseManager.getInstance().openDatabase();
                try {
                    setLastSyncHistoryId(database, (String) table[1], maxHistoryId);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        if (!changedTables.isEmpty()) {
            // Runs once after all tables, so each helper recalculates at most once per sync.
            updateAveragesAndOverview(changedTables);
        }
        log.info(TAG + "downloadChanges - changed tables : " + changedTables);
        return SYNCHRONIZATION_SUCCESSFUL;
    }

    /**
     * Applies one table's records and returns the highest SyncHistoryId among them. Records last
     * written by this install are skipped, it holds them already.
     */
    private long applyRecords(String tableName, int kind, JsonArray records, Set<String> changedTables) {
        // A record without a numeric SyncHistoryId counts as 0 and does not raise the maximum.
        long maxHistoryId = 0;
        ArrayList<JsonObject> toApply = new ArrayList<>();
        for (JsonElement element : records) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject record = element.getAsJsonObject();
            long historyId = getLong(record, "SyncHistoryId");
            if (historyId > maxHistoryId) {
                maxHistoryId = historyId;
            }
            // Records from this install still raise maxHistoryId above, so the stored history id
            // moves past them.
            if (!isWrittenByThisInstall(record)) {
                toApply.add(record);
            }
        }
        // Nothing to write: the table is not marked changed, but its history id is still returned.
        if (toApply.isEmpty()) {
            return maxHistoryId;
        }
        // Sleep tables go through SleepDataHelper instead of the generic column mapping.
        if (kind == KIND_SLEEP_MASTER) {
            applySleepMasters(toApply);
        } else if (kind == KIND_SLEEP_DETAILS) {
            applySleepDetails(toApply);
        } else {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            try {
                Map<String, String> columns = getColumns(database, tableName);
                // getColumns gives an empty map when no such table exists; the table is then not
                // marked changed.
                if (columns.isEmpty()) {
                    log.error(TAG + "applyRecords - no local table " + tableName);
                    return maxHistoryId;
                }
                // applyRecord catches its own exceptions, so one bad record does not stop the
                // rest.
                for (JsonObject record : toApply) {
                    applyRecord(database, tableName, kind, record, columns);
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // Marked changed once any record reached the apply step, whether or not each write
        // succeeded.
        changedTables.add(tableName);
        return maxHistoryId;
    }

    private void applyRecord(SQLiteDatabase database, String tableName, int kind, JsonObject record, Map<String, String> columns) {
        try {
            // true drops the primary key and other installs' foreign ids before resolveReferences
            // fills in local ones.
            ContentValues values = toContentValues(record, columns, true);
            resolveReferences(database, tableName, record, columns, values);
            String userId = String.valueOf(Constants.USER_ID);
            // User is only updated, never inserted: the current user's row must exist already.
            if (kind == KIND_USER) {
                // Iterates over a copy of the keys because values is modified inside the loop.
                for (String column : new ArrayList<>(values.keySet())) {
                    // e.g. Password or ShowTutorial from another install never replace this
                    // install's values.
                    if (LOCAL_USER_COLUMNS.contains(column.toLowerCase(Locale.US))) {
                        values.remove(column);
                    } else if ("DOB".equalsIgnoreCase(column) || "CreatedDate".equalsIgnoreCase(column)
                            || "UpdatedDate".equalsIgnoreCase(column)) {
                        // User dates are stored as milliseconds and travel as text
                        Long millis = toMillis(values.getAsString(column));
                        // A date that is neither numeric nor in one of toMillis's patterns is
                        // dropped rather than stored as text.
                        if (millis == null) {
                            values.remove(column);
                        } else {
                            values.put(column, millis);
                        }
                    }
                }
                // Returning here skips the UserId override and the insert fallback below.
                database.update("User", values, "UserId=?", new String[]{userId});
                return;
            }
            // Whatever UserId the record carries is replaced by the current user's local id.
            if (columns.containsKey("userid")) {
                values.put(columns.get("userid"), Constants.USER_ID);
            }
            int updated;
            if (kind == KIND_PER_USER) {
                // KIND_PER_USER updates the user's single row, e.g. in Settings.
                updated = database.update(tableName, values, "UserId=?", new String[]{userId});
            } else if (kind == KIND_DURATION) {
                // Matched by user, device class and duration text, since the duration row's own id
                // differs between installs.
                updated = database.update(tableName, values, "UserId=? AND DeviceClassId=? AND Duration=?",
                        new String[]{userId, getString(record, "DeviceClassId"), getString(record, "Duration")});
            } else {
                // Source identifies a record across installs; without it the record cannot be
                // matched and is skipped.
                String source = getString(record, "Source");
                if (source == null) {
                    log.error(TAG + "applyRecord - " + tableName + " record without Source");
                    return;
                }
                updated = database.update(tableName, values, "Source=?", new String[]{source});
            }
            // No matching row means the record is new here, so the same values are inserted.
            if (updated == 0) {
                database.insert(tableName, null, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyRecord " + tableName, e);
            log.error(TAG + "applyRecord " + tableName + " - ", e);
        }
    }

    /**
     * Local ids that a record refers to, found again by the referenced row's Source (RecordSource
     * keys) or by the duration name (DeviceDuration).
     */
    private void resolveReferences(SQLiteDatabase database, String tableName, JsonObject record, Map<String, String> columns, ContentValues values) {
        // A RecordSource key applies only where its target column exists; e.g. a
        // MeasurementMedicationRef record with MedicationRecordSource gets MedicationId set to the
        // local Medication row with that Source.
        for (Map.Entry<String, String[]> reference : REFERENCE_SOURCES.entrySet()) {
            String source = getString(record, reference.getKey());
            String column = columns.get(reference.getValue()[2].toLowerCase(Locale.US));
            if (source == null || column == null) {
                continue;
            }
            Cursor cursor = database.query(reference.getValue()[0], new String[]{reference.getValue()[1]}, "Source=?",
                    new String[]{source}, null, null, null);
            // When the referenced row is not found, the column stays unset, as toContentValues
            // already dropped the foreign id.
            if (cursor.moveToFirst()) {
                values.put(column, cursor.getLong(0));
            }
            cursor.close();
        }
        // DeviceDuration names the duration setting; the DeviceClassDurationSettings table itself
        // is excluded because its rows own these ids.
        String duration = getString(record, "DeviceDuration");
        String durationColumn = columns.get("deviceclassdurationsettingid");
        if (duration != null && durationColumn != null && !"DeviceClassDurationSettings".equals(tableName)) {
            long durationId = 0;
            // The class id queried is "2" for GlucoseMeasurements and "1" for every other table.
            Cursor cursor = database.query("DeviceClassDurationSettings", new String[]{"DeviceClassDurationSettingId"},
                    "UserId=? AND Duration=? AND DeviceClassId=?", new String[]{String.valueOf(Constants.USER_ID), duration,
                            "GlucoseMeasurements".equals(tableName) ? "2" : "1"}, null, null, null);
            if (cursor.moveToFirst()) {
                durationId = cursor.getLong(0);
            }
            cursor.close();
            // Unlike the RecordSource case, a setting that is not found is stored as 0 rather than
            // left unset.
            values.put(durationColumn, durationId);
        }
    }

    /**
     * SleepMaster records, with their nested SleepDetails, through SleepDataHelper's sync methods.
     */
    private void applySleepMasters(ArrayList<JsonObject> records) {
        SleepDataHelper sleepDataHelper = new SleepDataHelper(context);
        Gson gson = createEntityGson();
        ArrayList<SleepMeasurements> inserts = new ArrayList<>();
        ArrayList<SleepMeasurements> updates = new ArrayList<>();
        ArrayList<SleepDetails> newDetailsOfKnownMasters = new ArrayList<>();
        for (JsonObject record : records) {
            try {
                // Stamps the local user id onto the master and its nested details before Gson maps
                // them.
                record.addProperty("UserId", Constants.USER_ID);
                JsonArray details = getArray(record, "SleepDetails");
                if (details != null) {
                    for (JsonElement detail : details) {
                        if (detail.isJsonObject()) {
                            detail.getAsJsonObject().addProperty("UserId", Constants.USER_ID);
                            // Boolean flags are fixed on each nested detail and on the master so
                            // that 0/1 values parse.
                            fixBooleans(detail.getAsJsonObject(), SleepDetails.class);
                        }
                    }
                }
                fixBooleans(record, SleepMeasurements.class);
                // createEntityGson maps keys such as SleepMasterId onto the bean fields.
                SleepMeasurements sleepMeasurements = gson.fromJson(record, SleepMeasurements.class);
                // Existence is checked by Source: unknown masters go to the insert list, known
                // ones to the update list.
                if (sleepDataHelper.checkMeasurementAlreadyExists(sleepMeasurements.getSource()) == null) {
                    inserts.add(sleepMeasurements);
                } else {
                    updates.add(sleepMeasurements);
                    // Local id of the known master, set on nested details that are missing locally
                    // so they can be inserted under it.
                    long masterId = findIdBySource("SleepMaster", "SleepMasterId", sleepMeasurements.getSource());
                    if (sleepMeasurements.getSleepDetails() != null) {
                        for (SleepDetails sleepDetails : sleepMeasurements.getSleepDetails()) {
                            // Details already found by Source are not inserted again here.
                            if (findIdBySource("SleepDetails", "SleepDetailId", sleepDetails.getSource()) == 0) {
                                sleepDetails.setSleepMasterId((int) masterId);
                                newDetailsOfKnownMasters.add(sleepDetails);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "applySleepMasters", e);
                log.error(TAG + "applySleepMasters - ", e);
            }
        }
        // Inserts first, then new details of known masters, then updates, each helper called once
        // for the batch.
        if (!inserts.isEmpty()) {
            sleepDataHelper.insertSleepMeasurementForSync(inserts);
        }
        if (!newDetailsOfKnownMasters.isEmpty()) {
            sleepDataHelper.insertSleepDetailForSync(newDetailsOfKnownMasters);
        }
        if (!updates.isEmpty()) {
            sleepDataHelper.updateSleepMeasurementForSync(updates);
        }
    }

    /**
     * Loose SleepDetails records update the details already stored. New details arrive nested in
     * their SleepMaster, because their SleepMasterId is another install's id.
     */
    private void applySleepDetails(ArrayList<JsonObject> records) {
        Gson gson = createEntityGson();
        ArrayList<SleepDetails> updates = new ArrayList<>();
        for (JsonObject record : records) {
            try {
                fixBooleans(record, SleepDetails.class);
                SleepDetails sleepDetails = gson.fromJson(record, SleepDetails.class);
                // Only details found locally by Source are updated; the others are dropped here.
                if (findIdBySource("SleepDetails", "SleepDetailId", sleepDetails.getSource()) > 0) {
                    updates.add(sleepDetails);
                }
            } catch (Exception e) {
                Log.e(TAG, "applySleepDetails", e);
                log.error(TAG + "applySleepDetails - ", e);
            }
        }
        if (!updates.isEmpty()) {
            new SleepDataHelper(context).updateSleepDetailsForSync(updates);
        }
    }

    private long findIdBySource(String tableName, String idColumn, String source) {
        // Returns 0 for not found, and for a null Source without querying.
        if (source == null) {
            return 0;
        }
        long id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // If several rows share the Source, the first one returned wins.
            Cursor cursor = database.query(tableName, new String[]{idColumn}, "Source=?", new String[]{source}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return id;
    }

    /**
     * The entity beans name their fields after the columns, in either initial case.
     */
    private static Gson createEntityGson() {
        // With UPPER_CAMEL_CASE a field sleepMasterId is read from the key SleepMasterId.
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    }

    /**
     * Rows travel with SQLite's 0/1 for booleans, which Gson refuses for boolean fields.
     */
    private static void fixBooleans(JsonObject record, Class<?> beanClass) {
        // Walks the superclasses too, so inherited boolean fields are fixed as well.
        for (Class<?> type = beanClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != boolean.class && field.getType() != Boolean.class) {
                    continue;
                }
                // Same naming policy as createEntityGson, so the key checked is the one Gson will
                // read.
                String key = FieldNamingPolicy.UPPER_CAMEL_CASE.translateName(field);
                JsonElement value = record.get(key);
                if (value != null && value.isJsonPrimitive() && !value.getAsJsonPrimitive().isBoolean()) {
                    JsonPrimitive primitive = value.getAsJsonPrimitive();
                    // Numbers: non-zero is true, e.g. 1 gives true and 0 false. Strings: "1" or
                    // "true" in any case is true, anything else, e.g. "0", is false.
                    boolean flag = primitive.isNumber() ? primitive.getAsDouble() != 0
                            : "1".equals(primitive.getAsString()) || "true".equalsIgnoreCase(primitive.getAsString());
                    record.addProperty(key, flag);
                }
            }
        }
    }

    /**
     * The record's values under the table's column names. For user data (forUserData) the
     * primary key and the ids of other tables are left out, they are another install's ids; master
     * rows keep their ids.
     */
    private static ContentValues toContentValues(JsonObject record, Map<String, String> columns, boolean forUserData) {
        ContentValues values = new ContentValues();
        // columns.get("") is the INTEGER primary key from getColumns. It is null when the table
        // has none or for master data, and then no column is excluded as primary key.
        String primaryKey = forUserData ? columns.get("") : null;
        for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
            // Matching is case-insensitive: JSON keys and column names are both compared
            // lower-cased.
            String key = entry.getKey().toLowerCase(Locale.US);
            JsonElement value = entry.getValue();
            // Renamed keys are mapped back first, e.g. sugarlevelmgdl becomes sugarlevel_mgdl,
            // which finds the column SugarLevel_mgdl.
            if (RENAMED_KEYS.containsKey(key)) {
                key = RENAMED_KEYS.get(key).toLowerCase(Locale.US);
            }
            // MeasurementTimeWithDate fills MeasurementTime; if both carry values, the one later
            // in the record wins.
            if ("measurementtimewithdate".equals(key)) {
                key = "measurementtime";
            } else if ("measurementtime".equals(key) && value.isJsonNull()) {
                // Written as null beside MeasurementTimeWithDate
                continue;
            }
            String column = columns.get(key);
            // Skips keys without a local column, the primary key, and for user data the local id
            // columns.
            if (column == null || column.equals(primaryKey)
                    || (forUserData && LOCAL_REFERENCE_COLUMNS.contains(key))) {
                continue;
            }
            if (value.isJsonNull()) {
                values.putNull(column);
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    values.put(column, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    double number = primitive.getAsDouble();
                    // Whole numbers are stored as long, e.g. 72.0 as 72; fractional ones stay
                    // double, e.g. 72.5. The magnitude check keeps getAsLong within long range.
                    if (number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE) {
                        values.put(column, primitive.getAsLong());
                    } else {
                        values.put(column, number);
                    }
                } else {
                    String text = primitive.getAsString();
                    if ("measurementtime".equals(key) && text.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                        // Stored as yyyy-MM-dd HH:mm:ss, sent as yyyy-MM-dd'T'HH:mm:ss
                        text = text.replace('T', ' ');
                    }
                    values.put(column, text);
                }
            }
        }
        return values;
    }

    /**
     * Lower-case column name to column name of a table, plus its INTEGER primary key under "".
     * Empty for a table that does not exist.
     */
    private static Map<String, String> getColumns(SQLiteDatabase database, String tableName) {
        Map<String, String> columns = new HashMap<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        int nameIndex = cursor.getColumnIndex("name");
        int pkIndex = cursor.getColumnIndex("pk");
        int typeIndex = cursor.getColumnIndex("type");
        while (cursor.moveToNext()) {
            String name = cursor.getString(nameIndex);
            columns.put(name.toLowerCase(Locale.US), name);
            // Only an INTEGER key column is recorded under ""; if several qualify, the last one
            // read stays.
            if (cursor.getInt(pkIndex) > 0 && "INTEGER".equalsIgnoreCase(cursor.getString(typeIndex))) {
                columns.put("", name);
            }
        }
        cursor.close();
        return columns;
    }

    /**
     * Returns the last applied history id; a missing row is created with 0, and 0 is returned.
     */
    private static long getLastSyncHistoryId(SQLiteDatabase database, String historyName) {
        long lastId = 0;
        Cursor cursor = database.rawQuery("SELECT LastsyncHistoryID FROM SyncRecordHistory WHERE UserId=? AND TableName=?",
                new String[]{String.valueOf(Constants.USER_ID), historyName});
        if (cursor.moveToFirst()) {
            lastId = cursor.getLong(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("TableName", historyName);
            values.put("LastsyncHistoryID", 0);
            values.put("UserId", Constants.USER_ID);
            database.insert("SyncRecordHistory", null, values);
        }
        cursor.close();
        return lastId;
    }

    /**
     * Updates the existing row and inserts one only when none was updated.
     */
    private static void setLastSyncHistoryId(SQLiteDatabase database, String historyName, long historyId) {
        ContentValues values = new ContentValues();
        values.put("LastsyncHistoryID", historyId);
        int updated = database.update("SyncRecordHistory", values, "UserId=? AND TableName=?",
                new String[]{String.valueOf(Constants.USER_ID), historyName});
        if (updated == 0) {
            values.put("TableName", historyName);
            values.put("UserId", Constants.USER_ID);
            database.insert("SyncRecordHistory", null, values);
        }
    }

    /**
     * Rebuilds the averages of the measurement tables that changed and tells the dashboard.
     */
    private void updateAveragesAndOverview(Set<String> changedTables) {
        int userId = Constants.USER_ID;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        try {
            // These are local table names (SYNC_TABLES column 3), e.g. ScaleMeasurements, not the
            // wire name ScaleMeasurement.
            if (changedTables.contains("Measurements")) {
                new BlutDruckDataHelper(context).reCalculateAverages(userId);
                event.setBloodPressureDataUpdated(true);
            }
            if (changedTables.contains("ScaleMeasurements")) {
                new GewichtDataHelper(context).reCalculateAverages(userId);
                event.setScaleDataUpdated(true);
            }
            if (changedTables.contains("GlucoseMeasurements")) {
                new GlucoseDataHelper(context).reCalculateAverages(userId);
                event.setGlucoseDataUpdated(true);
            }
            if (changedTables.contains("POMeasurements")) {
                new PulseDataHelper(context).reCalculateAverages(userId);
                event.setPulseDataUpdated(true);
            }
            if (changedTables.contains("TemperatureMeasurements")) {
                new TemperatureDataHelper(context).reCalculateAverages(userId);
                event.setTemperatureDataUpdated(true);
            }
            if (changedTables.contains("SleepMaster") || changedTables.contains("SleepDetails")) {
                new SleepDataHelper(context).reCalculateAverages(userId);
                event.setSleepDataUpdated(true);
            }
            // Activity and the settings tables get no recalculation here, only their event flags.
            if (changedTables.contains("ASMeasurements") || changedTables.contains("ASMeasurementDetails")) {
                event.setActivityDataUpdated(true);
            }
            if (changedTables.contains("Settings")) {
                event.setSettingsUpdated(true);
            }
            if (changedTables.contains("GlucoseSettings")) {
                event.setGlucoseSettingsUpdated(true);
            }
            // Posted whenever any table changed, even if no flag was set; an exception in a
            // recalculation skips the post.
            BleApi.getNotificationInstance().post(event);
        } catch (Exception e) {
            Log.e(TAG, "updateAveragesAndOverview", e);
            log.error(TAG + "updateAveragesAndOverview - ", e);
        }
    }

    private static boolean isWrittenByThisInstall(JsonObject record) {
        // UpdatedSource names the last writer; a record never updated falls back to its creator's
        // Source.
        String writer = getString(record, "UpdatedSource");
        if (writer == null || writer.isEmpty()) {
            writer = getString(record, "Source");
        }
        String prefix = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID;
        // With no device id, no record counts as this install's own, so every record is applied.
        return writer != null && Constants.APP_DEVICE_ID != null && !Constants.APP_DEVICE_ID.isEmpty()
                && writer.startsWith(prefix);
    }

    private static Long toMillis(String text) {
        if (text == null) {
            return null;
        }
        // Numeric text is taken as milliseconds, e.g. "1500" gives 1500 and "1500.9" gives 1500.
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Double.valueOf(text).longValue();
        }
        // Longest pattern first: parse accepts a matching prefix, so a shorter pattern tried first
        // would drop the time or the milliseconds of a longer value.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                // Non-lenient parsing rejects out-of-range fields such as a thirteenth month
                // instead of rolling them over.
                format.setLenient(false);
                return format.parse(text).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return null;
    }

    private static JsonObject parseReply(String response) {
        try {
            // A parse failure or a non-object reply gives null, which getReplyStatus turns into 1.
            JsonElement element = JsonParser.parseString(response);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            log.error(TAG + "parseReply - not a JSON object: " + response);
            return null;
        }
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Numbers come back as their text; JSON null, objects and arrays give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static long getLong(JsonObject object, String key) {
        try {
            JsonElement element = object.get(key);
            // Non-numeric text throws NumberFormatException and yields 0.
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * POST with the token in the Authorization header, like the services in core.webservices.
     */
    private String postRequest(String path, String payload) throws IOException {
        InputStream is = null;
        DataOutputStream os = null;
        HttpURLConnection conn = null;
        String response = "";
        try {
            String url = Constants.SERVER_ROOT + path;
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The header is "Android#" + FinalIdentifier + "#" + token; getAccessToken must have
            // set accessToken before any call.
            conn.setRequestProperty("Authorization", "Android#" + Constants.FINAL_IDENTIFIER + "#" + accessToken);
            conn.connect();
            os = new DataOutputStream(conn.getOutputStream());
            os.write(payload.getBytes("UTF-8"));
            os.flush();
            os.close();
            // A non-200 code is only logged; for HTTP error codes getInputStream throws
            // IOException, which the callers turn into status 1.
            if (conn.getResponseCode() != 200) {
                log.debug(TAG + "Requested Url : " + url + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            response = Utilities.readInputStream(is);
            conn.disconnect();
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
