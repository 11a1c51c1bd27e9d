/*
 * Stand-in for the app's cloud sync server (see CloudServer): one account as that server keeps it.
 * Not part of the app; it only lets the app's account and sync jobs run on this machine.
 */
package com.obbetia.connect.cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.mindrot.jbcrypt.BCrypt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cloud account: profile, bcrypt hash, status, failed password attempts, the settings objects
 * that GetValidateUser hands out, and the rows synchronised from the account's installs.
 */
public class CloudUser {

    public static final String STATUS_VALID = "Valid";
    public static final String STATUS_INVALID = "InValid";
    public static final String STATUS_LOCKED = "Locked";
    public static final String STATUS_DELETED = "Deleted";

    final int userId;
    final String finalIdentifier;
    final String email;
    /** Full 60-character bcrypt hash; the app holds its salt (29 characters) and the rest. */
    String passwordHash;
    String status = STATUS_VALID;
    int failedAttempts;

    String firstName;
    String lastName;
    int gender;
    String dob;
    int heightCm;
    int heightFeet;
    int heightInch;
    final String source;
    final String createdDate;
    String globalTime;
    int revision = 1;

    long scaleUuid;
    boolean deleteRequested;
    String resetCode;
    String deleteCode;

    JsonObject settings;
    JsonObject glucoseSettings;
    JsonObject activitySensorSettings;
    JsonArray durationSettings;

    /** Table name to record key (Source, or a fixed key for per-user tables) to record. */
    final Map<String, LinkedHashMap<String, SyncedRecord>> records = new HashMap<>();
    /** "DeviceId#SleepMasterId" of an uploading install to the SleepMaster's Source. */
    final Map<String, String> sleepMasterSources = new HashMap<>();

    CloudUser(int userId, String finalIdentifier, String email, String createdDate) {
        this.userId = userId;
        this.finalIdentifier = finalIdentifier;
        this.email = email;
        this.createdDate = createdDate;
        this.globalTime = createdDate;
        this.source = "WEB000000USE" + String.format("%08d", userId);
    }

    void setPassword(String plainPassword) {
        passwordHash = BCrypt.hashpw(plainPassword, BCrypt.gensalt(10));
    }

    /** The salt the app stores ("$2a$10$" and 22 characters). */
    String getSalt() {
        return passwordHash.substring(0, 29);
    }

    /** The app's stored password: the hash without its salt. */
    String getEncryptedPassword() {
        return passwordHash.substring(29);
    }

    public boolean checkPassword(String plainPassword) {
        try {
            return plainPassword != null && BCrypt.checkpw(plainPassword, passwordHash);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String getEmail() {
        return email;
    }

    public String getFinalIdentifier() {
        return finalIdentifier;
    }

    public String getStatus() {
        return status;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isDeleteRequested() {
        return deleteRequested;
    }

    /**
     * One synchronised row: the row as the last install sent it, the history id of that change
     * and the install that sent it.
     */
    static class SyncedRecord {
        final String table;
        final String key;
        JsonObject data;
        long historyId;
        String deviceId;
        /** For SleepDetails: the Source of its SleepMaster, once known. */
        String masterSource;

        SyncedRecord(String table, String key) {
            this.table = table;
            this.key = key;
        }
    }
}
