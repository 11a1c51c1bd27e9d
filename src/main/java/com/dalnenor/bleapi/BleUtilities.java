/*
 * Supplies static helpers for hex and byte conversions, unit and timestamp arithmetic, log
 * routing, and a trusted-device list kept in trusted_list.xml under the app's files directory. The
 * list is held as one DOM in static fields. Each public list method first calls
 * createTrustedListXml when xmlDocument is null, which creates the file with an empty
 * TrustedDevices root if needed and parses it; the method then queries that DOM with XPath.
 * Methods that change the list edit the DOM and call saveTrustedList, which rewrites the whole
 * file. alertOnBondNone links the BleConstants pairing-key list to the wrong-passkey dialog
 * intent.
 */
package com.dalnenor.bleapi;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BleUtilities {
	private static final String TAG = BleUtilities.class.getSimpleName();
	private final static boolean DEBUG_MODE = BleConstants.DEBUG_MODE;
	private static final Logger log = LoggerFactory.getLogger("api_log");
	/**
	 * Both loggers are fetched under the name "api_log", so writeLogsData sends device 0 and
	 * device 1 messages to the same logger.
	 */
	private static final Logger log_scale_detailed_logging = LoggerFactory.getLogger("api_log");

	private static DocumentBuilderFactory builderFactory = null;
	private static DocumentBuilder builder = null;
	/**
	 * Shared DOM cache for the trusted list. It stays null until a parse succeeds, so after a
	 * failed parse each list method tries again to create or load the file.
	 */
	private static Document xmlDocument = null;

    /**
     * Indexed by a 4-bit value to give an uppercase digit; bytesToHex uses it for both halves of
     * each byte.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Converts int to a hex string without spaces. If boolean flag be 'true', uses one byte, otherwise two bytes.
	 */
	public static String convertIntToHexFormatString(int commandInt, boolean isByteArrayLength)
	{
        // true keeps only the low byte and false keeps two bytes. Both go through
        // convertHexByteArrayToString, so the digits come out lowercase. For 300, false gives
        // bytes 0x01 0x2C, text "01 2c " and result "012c"; true gives "2c".
        byte[] byteArray =  isByteArrayLength ? convertIntTobytesHexaFormat(commandInt) : convertIntTo2bytesHexaFormat(commandInt);
        String commandHexString =BleUtilities.convertHexByteArrayToString(byteArray);

        // Removes the separator space that the byte-to-string helper puts after every byte.
        return commandHexString.replaceAll(" ","");
	}
	
/*
	 * Converts the byte array to hex string.
	 * e.g. [1110, 1101]
	 * returns "0e 0d "
	 * */
	public static String convertHexByteArrayToString(byte[] hexByteArray){
		String hexString = "";

		for(int i=0; i<hexByteArray.length; i++){
			// Adds 256 to a negative byte so it prints as 128 to 255; for example -1 becomes "ff".
			// Values 0 to 15 get a leading zero, so every byte is two digits, and an empty array
			// yields "".
			if(hexByteArray[i]<0)
				hexString+=Integer.toString(hexByteArray[i]+256, 16)+" ";
			else if(hexByteArray[i] <= 0x0F)	//to prefix the single digit hex value with 0.
				hexString+="0"+Integer.toString(hexByteArray[i], 16)+" ";
			else
				hexString+=Integer.toString(hexByteArray[i], 16)+" ";
		}
		return hexString;
	}

	/**
	 * Splits a into a high byte (a / 256) and a low byte (a - quotient * 256), in big-endian
	 * order. From 0 to 65535 the result is exact; 300 gives 0x01 0x2C. Larger values lose bits in
	 * the byte cast: 70000 gives quotient 273, stored as 0x11, and low byte 0x70. Division
	 * truncates toward zero, so -1 gives 0x00 0xFF.
	 */
	public static byte[] convertIntTo2bytesHexaFormat(int a) {
		byte[] bytes = new byte[2];
		int quotient = a / 256;
		int remainder = a - quotient * 256;
		bytes[0] = (byte) quotient;
		bytes[1] = (byte) remainder;
		return bytes;
	}

	/**
	 * Keeps only the low byte of a; 300 gives 0x2C and 256 gives 0x00.
	 */
	public static byte[] convertIntTobytesHexaFormat(int a) {
		byte[] bytes = new byte[1];
		int quotient = a / 256;
		int remainder = a - quotient * 256;
		bytes[0] = (byte) remainder;
		return bytes;
	}

	/**
	 * On any exception, including a missing or malformed file, it only logs and xmlDocument keeps
	 * its previous value. try-with-resources closes the stream in every case.
	 */
	private static void initializeXmlDocument(File file){
		try(InputStream inputStream = new FileInputStream(file)){
			
			builderFactory = DocumentBuilderFactory.newInstance();
			builder = builderFactory.newDocumentBuilder();
			
			xmlDocument = builder.parse(inputStream);
		}
		catch(Exception e){
			log.info("Unable to initialize xml document.");
			if(DEBUG_MODE) Log.d(TAG, "Unable to initialize xml document.");
		}
	}
	
	/**
	 * This path must match the one saveTrustedList writes to.
	 */
	private static void createTrustedListXml(Context applicationContext){
		File file = new File(applicationContext.getFilesDir().getAbsolutePath() + File.separator+"trusted_list.xml");
		if(file.exists()){
			log.info("trusted_list.xml file already exist.");
			if(DEBUG_MODE) Log.d(TAG, "trusted_list.xml file already exist.");
			initializeXmlDocument(file);
		}
		else{
			try {
				file.createNewFile();
				
				FileOutputStream fileStream = null;
				try {
				    fileStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					log.error("File trusted_list.xml not found.", e);
					if(DEBUG_MODE) Log.d(TAG, "File trusted_list.xml not found.");
				}
				XmlSerializer serializer = Xml.newSerializer();
				
				try {
				    serializer.setOutput(fileStream, "UTF-8");
					serializer.startDocument(null, Boolean.valueOf(true));
				    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				    // The root must be named TrustedDevices because every XPath query in this
				    // class starts at /TrustedDevices.
				    serializer.startTag(null, "TrustedDevices");
				    serializer.endTag(null, "TrustedDevices");
				    serializer.flush();
				    // The stream is flushed and closed before initializeXmlDocument below reads
				    // the same file, so the parser sees the complete root element.
				    fileStream.close();
				    
				    log.info("Xml info set to trusted_list.xml file.");
					if(DEBUG_MODE) Log.d(TAG, "Xml info set to trusted_list.xml file.");
				} catch (Exception e) {
					log.error("Unable to set xml info to trusted_list.xml file.", e);
					if(DEBUG_MODE) Log.d(TAG, "Unable to set xml info to trusted_list.xml file.");
				}
				
				// Loads the file just written so that the calling list method has a document to
				// query.
				initializeXmlDocument(file);
				
			} catch (IOException e) {
				log.error("Unable to create trusted_list.xml file.", e);
				if(DEBUG_MODE) Log.d(TAG, "Unable to create trusted_list.xml file.");
			}
		}
	}
	
	/**
	 * Returns true only when a single Device element has both the given mac and the given name, so
	 * the same address under another name is not trusted. Any exception, including one from a
	 * failed load, gives false.
	 */
	public static boolean isTrustedDevice(Context applicationContext, String name, String macAddress){
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
		try {
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			// Name and address are bound as variables so quotes in them cannot alter the query.
			xpath.setXPathVariableResolver(variableName -> "mac".equals(variableName.getLocalPart()) ? String.valueOf(macAddress) : String.valueOf(name));
			// The resolver returns macAddress for $mac and name for every other variable.
			// String.valueOf turns a null argument into the text "null", which matches only an
			// attribute whose value is literally "null".
			String Xpath =  "/TrustedDevices/Device[@mac=$mac and @name=$name]";
			XPathExpression expression = xpath.compile(Xpath);

			Node deviceNode = (Node) expression.evaluate(xmlDocument, XPathConstants.NODE);
			
			if(deviceNode != null){
				return true;
			}
		} catch (Exception e) {
			log.error("Unable to read trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to read trusted_list.xml file.");
		}
		return false;
	}
	
	/**
	 * Deletes only the first matching Device, because the query is evaluated as a single NODE, and
	 * rewrites the file only when something was removed.
	 */
	public static void removeDeviceFromTrustedList(Context applicationContext, String name, String macAddress){
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
	    try{
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        // Name and address are bound as variables so quotes in them cannot alter the query.
	        xpath.setXPathVariableResolver(variableName -> "mac".equals(variableName.getLocalPart()) ? String.valueOf(macAddress) : String.valueOf(name));
	        String expression = "/TrustedDevices/Device[@mac=$mac and @name=$name]";
	        XPathExpression xPathExpressionCompiled = xpath.compile(expression);
	        Node deviceNode = (Node)xPathExpressionCompiled.evaluate(xmlDocument, XPathConstants.NODE);
	        
			if(deviceNode != null){
				deviceNode.getParentNode().removeChild( deviceNode );
				saveTrustedList(applicationContext);
			}
	    }catch (Exception e){
			log.error("Unable to remove device from trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to remove device from trusted_list.xml file.");
	    }
	}
	
	public static void clearTrustedDeviceList(Context applicationContext){
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
	    try{
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        // Matches every element child of the root, not just Device elements, so the root is
	        // left empty.
	        String expression = "/TrustedDevices/*";
	        XPathExpression xPathExpressionCompiled = xpath.compile(expression);
	        NodeList deviceList = (NodeList)xPathExpressionCompiled.evaluate(xmlDocument, XPathConstants.NODESET);
	        
	        if(deviceList != null){
	            for(int i = 0; i < deviceList.getLength(); i++) {
	                Element device = ((Element)deviceList.item(i));
	                if(device != null){
	                	device.getParentNode().removeChild( device );
	                }
	            }
	        	// Runs whenever the query returns a list, so the file is rewritten even when the
	        	// list was already empty.
	        	saveTrustedList(applicationContext);
	        }
	    }catch (Exception e){
			log.error("Unable to clear trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to clear trusted_list.xml file.");
	    }
	}
	
	/**
	 * Each child element of the root becomes a TrustedDevice carrying its name and mac attributes;
	 * a missing attribute reads as an empty string under DOM rules. If the query fails, the method
	 * returns the list collected so far, which is usually empty.
	 */
	public static List<TrustedDevice> getTrustedDeviceList(Context applicationContext){
		
		List<TrustedDevice> trustedDeviceList = new ArrayList<>();
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
	    try{
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        String expression = "/TrustedDevices/*";
	        XPathExpression xPathExpressionCompiled = xpath.compile(expression);
	        NodeList deviceList = (NodeList)xPathExpressionCompiled.evaluate(xmlDocument, XPathConstants.NODESET);
	        
	        if(deviceList != null){
	            for(int i = 0; i < deviceList.getLength(); i++) {
	                Element device = ((Element)deviceList.item(i));
	                if(device != null){
	                	TrustedDevice trustedDevice = new TrustedDevice();
	                	trustedDevice.setDeviceName(device.getAttribute(BleConstants.NAME));
	                	trustedDevice.setDeviceMacAddress(device.getAttribute("mac"));
	                	trustedDeviceList.add(trustedDevice);
	                }
	            }
	        }
	    }catch (Exception e){
			log.error("Unable to clear trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to clear trusted_list.xml file.");
	    }
		
		return trustedDeviceList;
	}
	
	/**
	 * Counts all element children of the root. It returns 0 both for an empty list and when the
	 * query fails.
	 */
	public static int getTrustedDeviceCount(Context applicationContext){
		int count = 0;
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
	    try{
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        String expression = "/TrustedDevices/*";
	        XPathExpression xPathExpressionCompiled = xpath.compile(expression);
	        NodeList deviceList = (NodeList)xPathExpressionCompiled.evaluate(xmlDocument, XPathConstants.NODESET);
	        
	        if(deviceList != null){
	        	count = deviceList.getLength();
	        }
	    }catch (Exception e){
			log.error("Unable to read trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to read trusted_list.xml file.");
	    }
	    
	    return count;
	}
	
	public static void addDeviceToTrustedList(Context applicationContext, String name, String macAddress){
		
		if(xmlDocument == null)
		{
			createTrustedListXml(applicationContext);
		}
		
	    try{
			// Skips the add when the exact name and address pair already exists, so two identical
			// calls store one entry. The same address with a new name adds a second Device.
			if(!isTrustedDevice(applicationContext, name, macAddress)){
				Element rootElement = xmlDocument.getDocumentElement();
				Element deviceElement = xmlDocument.createElement("Device");
				
		        deviceElement.setAttribute("name", name);
		        deviceElement.setAttribute("mac", macAddress);
		        
		        rootElement.appendChild(deviceElement);
			    // Saves at once. If saving fails, the new element stays in the in-memory DOM, so
			    // later reads in this process still see it.
			    saveTrustedList(applicationContext);
			}
	    }catch (Exception e){
			log.error("Unable to add device to trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to add device to trusted_list.xml file.");
	    }
	}
	
	/**
	 * Serializes the whole DOM with a default Transformer over trusted_list.xml, replacing the
	 * file's contents; errors are only logged.
	 */
	private static void saveTrustedList(Context applicationContext){
	    try{
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        Source source = new DOMSource(xmlDocument);
	        File file = new File(applicationContext.getFilesDir().getAbsolutePath()+File.separator + "trusted_list.xml");
	        Result result = new StreamResult(file);
	        transformer.transform(source, result);
	    }catch (Exception e){
			log.error("Unable to save trusted_list.xml file.", e);
			if(DEBUG_MODE) Log.d(TAG, "Unable to save trusted_list.xml file.");
	    }
	}
	
	/**
	 * Returns time stamp in seconds.
	 */
	public static int getTimeStampInSeconds(long timeStamp) {
		// Divides milliseconds by 1000 with truncation, so 1999 gives 1, and then narrows the
		// result to int.
		return (int)(timeStamp/1000);
	}
	
	/**
	 * Writes the most significant byte first: index ii takes the bits shifted right by 8 * (7 -
	 * ii). So 0x0102 gives six zero bytes followed by 0x01 0x02, the layout that
	 * convertBytesToLong reads back.
	 */
	public static byte[] convertLongToBytes(long longfield) {
		byte[] writeBuffer = new byte[8];
		for (int ii = 0; ii < 8; ii++) {
			writeBuffer[ii] = (byte) (longfield >> (8 * (7 - ii)));
		}
		return writeBuffer;
	}
	
	public static byte[] convertIntToBytes(int a){
	byte[] writeBuffer = new byte[8];
	for (int i = 0; i < 4; i++) {
	    // offset is 56, 48, 40 and 32 for i = 0 to 3, but an int shift uses only the low five
	    // bits, giving 24, 16, 8 and 0. The first four bytes therefore hold the int in big-endian
	    // order and the last four stay zero: 0x01020304 gives 01 02 03 04 00 00 00 00.
	    int offset = (writeBuffer.length - 1 - i) * 8;
	    writeBuffer[i] = (byte) ((a >>> offset) & 0xFF);
	}
	return writeBuffer;
	}

	/**
	 * Any length other than 8 returns 0L, which callers cannot tell from a real zero. Otherwise
	 * ByteBuffer reads the bytes in big-endian order.
	 */
	public static long convertBytesToLong(byte[] longInBytes) {
		if (longInBytes.length != 8)
			return 0L;
		ByteBuffer b = ByteBuffer.allocate(8);

		b.put(longInBytes);
		b.flip();
		return b.getLong();
		
	}

	public static int convertByteToInt(byte b) {
		int convertedToInt = 0;
        // Formatting a negative byte with %X yields its unsigned form, so -1 gives "FF" and then
        // 255. The result always lies in 0 to 255.
        String hexString = String.format("%X", b);
        convertedToInt = Integer.parseInt(hexString, 16);
        return convertedToInt;
	}
	
	/**
	 * Follows the same pattern as convertBytesToLong for 4 bytes: any other length returns 0, and
	 * otherwise the bytes are read in big-endian order.
	 */
	public static int convertBytesToInt(byte[] bytes) {
		if (bytes.length != 4)
			return 0;
		ByteBuffer b = ByteBuffer.allocate(4);

		b.put(bytes);
		b.flip();

		return b.getInt();
	}
	
	/**
	 * Multiplies by 18.0 and rounds to the nearest integer; 6.1 mmol/L gives 109.8 and then 110.
	 */
	public static int convertMmolToMgdl(double bloodSugarData) throws ParseException {

        final double factor = 18.0;
        return (int)Math.round(bloodSugarData * factor);

    }
	
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF prevents sign extension, so -1 becomes 255 and prints "FF". The
	        // output is uppercase with no separators, unlike convertHexByteArrayToString.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2){
	        // Reads two characters per byte, high digit first, and accepts either letter case:
	        // "0aFF" gives 0x0A and 0xFF. An odd length makes charAt(i+1) run past the end and
	        // throw, and a non-hex character contributes -1 from Character.digit.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	public static void writeDetailLogs(Context context, String TAG,String log,int device,boolean detailedlogs){
		SharedPreferences sharedPreferences=context.getSharedPreferences("Prefs_detailed_log", Context.MODE_PRIVATE);
		// Messages flagged as non-detailed always pass; detailed ones pass only when the
		// is_detailed_logging_on preference is true. Each accepted message is prefixed with the
		// tag and " : ".
		if(sharedPreferences.getBoolean("is_detailed_logging_on", false) ||!detailedlogs){

			writeLogsData(TAG+" : " +log,device);
		}
	}

	/**
	 * device 0 and device 1 each pick a logger and write at debug level; any other value discards
	 * the message.
	 */
	public static void writeLogsData(String message,int device){
		if(device==0) {
			log_scale_detailed_logging.debug(message);
		}
		else if(device==1) {
			log.debug(message);
		}
	}

	/**
	 * Starts at true and changes to false only when a foreground-importance process lists this
	 * app's package. Any exception during the scan is logged and leaves the result true.
	 */
	public static boolean isAppIsInBackground(Context context) {
		boolean isInBackground = true;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		try {
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		}catch (Exception e){
			log.debug(BleUtilities.TAG+" "+e.getMessage());
		}
		return isInBackground;
	}

	/**
	 * Shows the wrong-passkey dialog only when the name and address are non-null, the name is in
	 * the pairing-key list and the bond state is BOND_NONE; every other case only logs. For
	 * example, "BM67" with BOND_NONE opens the dialog, while "BM77" does not. The log parameter
	 * shadows the class logger.
	 */
	public static void alertOnBondNone(Context mContext, BluetoothDevice bluetoothDevice,Logger log) {
		try {
			if (bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null) {
				if (BleUtilities.isDeviceSupportsPairingKey(bluetoothDevice.getName())) {
					if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {

						if (DEBUG_MODE)
							log.info(TAG + " alertOnBondNone - Ble device ("+bluetoothDevice.getName()+") have pairing/pass key");
						mContext.startActivity(getWrongPasskeyIntent(mContext,bluetoothDevice.getName()));
					} else {
						if (DEBUG_MODE)
							log.info(TAG + " alertOnBondNone - Bond State:" + bluetoothDevice.getBondState());
					}
				} else {
					if(DEBUG_MODE)
						log.info(TAG+" alertOnBondNone - Ble device ("+bluetoothDevice.getName()+") does not have pairing/pass key");
				}
			}
			else
			{
				if (DEBUG_MODE)
					log.info(TAG + " alertOnBondNone - bluetoothDevice Name or Address is null, Bond State:" + bluetoothDevice.getBondState());

			}
		}catch (Exception e){
			if(DEBUG_MODE)
				log.error(TAG+" alertOnBondNone - error:"+e);
		}
	}

	/**
	 * Does an exact, case-sensitive lookup in the live BleConstants list, so it returns false
	 * until setPairingKeySupportDeviceList has filled that list.
	 */
	public static boolean isDeviceSupportsPairingKey(String deviceName){

		if(BleConstants.getPairingKeySupportDeviceList().contains(deviceName)){
			return true;
		}
		else{
			return false;
		}
	}

	public static Intent getWrongPasskeyIntent(Context mContext, String deviceName) {
		Intent wrongPasskeyIntent = new Intent(mContext, ActivityWrongPasskeyDialog.class);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context, and
		// EXCLUDE_FROM_RECENTS keeps the dialog out of the recent tasks list. The device name
		// travels in the "deviceName" extra.
		wrongPasskeyIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
		wrongPasskeyIntent.putExtra("deviceName", deviceName);
		return wrongPasskeyIntent;
	}

	public static double convertMgdlToMmol(double mgDlValue) {

		final double factor = 18.0;
		// The int cast applies before the division and drops any fraction of the mg/dL value: 99.9
		// becomes 99 and then 5.5.
		return ((int) mgDlValue / factor);

	}

	/**
	 * The long literal makes the product a long, so 3,000,000 seconds gives 3,000,000,000 ms
	 * instead of overflowing int.
	 */
	public static long getTimeStampInMilliSeconds(int timeStamp) {
		return timeStamp * 1000L;
	}
}
