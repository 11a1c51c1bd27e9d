package com.obbetia.connect.healthmanager.core.json;

/**
 * The objSyncDownload object of a sync answer. No part of the app reads a value of it, so it carries
 * no fields; the record count of an answer is SynchronizationResponse.TotalProcessRecordsCounts.
 */
public class UploadDataCounts {
}
