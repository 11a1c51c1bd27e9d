package com.dalnenor.bleapi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One AD structure of a Bluetooth LE advertisement or scan response: a length byte, a type byte
 * and length - 1 data bytes. Types used here: 2 and 3 (incomplete / complete list of 16-bit
 * service UUIDs), 9 (complete local name), 22 (16-bit service data).
 */
public class AdvertisementRecord {

	private static final String TAG = AdvertisementRecord.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(AdvertisementRecord.class);

	private final int length;
	private final int type;
	private final byte[] data;

	public AdvertisementRecord(int length, int type, byte[] data) {
		this.length = length;
		this.type = type;
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Splits a raw scan record into its AD structures. Parsing stops at the first zero length
	 * (the zero padding at the end of a scan record) or at a structure that runs past the end.
	 */
	public static List<AdvertisementRecord> parseScanRecord(byte[] scanRecord) {
		List<AdvertisementRecord> records = new ArrayList<>();
		if (scanRecord == null) {
			return records;
		}
		int index = 0;
		while (index < scanRecord.length) {
			int length = scanRecord[index] & 0xFF;
			if (length == 0 || index + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[index + 1] & 0xFF;
			byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
			records.add(new AdvertisementRecord(length, type, data));
			index += length + 1;
		}
		log.debug(TAG + " parseScanRecord-->records : " + records.size());
		return records;
	}

	/**
	 * The 16-bit service UUIDs of a type 2 or 3 record as lower-case 4-digit hex strings
	 * ("fe0d"); each UUID is little-endian in the record.
	 */
	public static String[] getServiceUuid_16(AdvertisementRecord record) {
		byte[] data = record.getData();
		String[] uuids = new String[data.length / 2];
		for (int i = 0; i < uuids.length; i++) {
			int uuid = (data[2 * i] & 0xFF) | ((data[2 * i + 1] & 0xFF) << 8);
			uuids[i] = String.format(Locale.US, "%04x", uuid);
		}
		return uuids;
	}

	/**
	 * The local name of a type 8 or 9 record, UTF-8 decoded.
	 */
	public static String getName(AdvertisementRecord record) {
		return new String(record.getData(), StandardCharsets.UTF_8);
	}

	/**
	 * The data of a type 22 record after its 16-bit service UUID.
	 */
	public static byte[] getServiceData(AdvertisementRecord record) {
		byte[] data = record.getData();
		if (data.length < 2) {
			return new byte[0];
		}
		return Arrays.copyOfRange(data, 2, data.length);
	}

	@Override
	public String toString() {
		return "AdvertisementRecord{length=" + length + ", type=" + type + ", data=" + Arrays.toString(data) + "}";
	}
}
