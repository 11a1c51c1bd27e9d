/*
 * Carries the result of a synchronization as one list per record kind, such as ScaleMeasurement,
 * BPMeasurements, GlucoseMeasurements, TemperatureMeasurements, sleep and ASMeasurement entries,
 * settings, lookup tables, device relations, product overview data and AppConfig, plus a
 * processed-record count and an UploadDataCounts object. It has no logic of its own. Each setter
 * stores the reference it is given, and each getter hands back that same reference, so a list
 * changed through a getter changes what every later caller sees. Nothing is initialised, so every
 * list getter returns null until its setter has run, and the count reads 0.
 */
package com.obbetia.connect.healthmanager.core.json;

import com.dalnenor.bleapi.enums.POMeasurements;

import java.util.ArrayList;

/**
 * There is only the implicit no-argument constructor. The fields are package-private, so other
 * classes in this package can also read and write them directly, bypassing the accessors.
 */
public class SynchronizationResponse {
	
	/**
	 * In an expression the simple name MedicationTaken resolves to the field, not the class of the
	 * same name, because Java prefers a variable when a name could mean either.
	 */
	public ArrayList<MedicationTaken> getMedicationTaken() {
		return MedicationTaken;
	}

	public void setMedicationTaken(ArrayList<MedicationTaken> medicationTaken) {
		// No this. is needed here because the parameter is spelled medicationTaken in lower case
		// and so does not hide the field.
		MedicationTaken = medicationTaken;
	}

	// For Activity Sensor
	public ArrayList<ASMeasurement> getAsMeasurement() {
		return asMeasurement;
	}

	/**
	 * The fully qualified ASMeasurement names the same class as the unqualified one in the getter,
	 * because no import hides this package's ASMeasurement.
	 */
	public void setAsMeasurement(ArrayList<com.obbetia.connect.healthmanager.core.json.ASMeasurement> asMeasurement) {
		this.asMeasurement = asMeasurement;
	}

	public ArrayList<ASMeasurementDetail> getAsMeasurementDetails() {
		return asMeasurementDetails;
	}

	public void setAsMeasurementDetails(
			ArrayList<ASMeasurementDetail> asMeasurementDetails) {
		this.asMeasurementDetails = asMeasurementDetails;
	}

	// For Sleep 
	public ArrayList<SleepMeasurements> getSleepMaster() {
		// Returns the list stored in SleepMaster, whose elements are SleepMeasurements; the getter
		// and setter names follow the field, not the element type.
		return SleepMaster;
	}

	public void setSleepMaster(ArrayList<SleepMeasurements> sleepMaster) {
		SleepMaster = sleepMaster;
	}

	public ArrayList<SleepDetails> getSleepDetails() {
		// As with MedicationTaken, SleepDetails here resolves to the field, while the same word in
		// the return type names the class.
		return SleepDetails;
	}

	public void setSleepDetails(ArrayList<SleepDetails> sleepDetails) {
		SleepDetails = sleepDetails;
	}

	// End For Sleep
	
	ArrayList<MeasurementMedicationRef> measurementMedicationRef;
	ArrayList<ObbetiaDevices> obbetiaDevices;
	ArrayList<DeviceClientRelationship> deviceClientRelationship;
	ArrayList<DeviceClientDetails> deviceClientDetails;
	ArrayList<LegalInformation>legalInformation;
	ArrayList<Settings> settings;
	ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings;
	ArrayList<GlucoseSettings> glucoseSettings;
	ArrayList<ActivitySensorSettings> asSettings;
	ArrayList<LookupDetails> lookupDetails;
	ArrayList<LookUpMaster> lookupMaster;
	ArrayList<MasterMedication> medicationsMaster;
	ArrayList<BPInfo> bpInfo;
	ArrayList<AppConfig> appConfig;
	ArrayList<GlucoseInfo> glucoseInfo;
	ArrayList<ProductOverview> productOverview;
	ArrayList<ProductOverviewDetails> productOverviewDetails;
	ArrayList<ScaleInfo>scaleInfo;
	/**
	 * Both image lists hold plain strings rather than typed records, and they are set apart from
	 * productOverview and productOverviewDetails, so nothing in this class ties an image to an
	 * entry.
	 */
	ArrayList<String> ProductOverviewImageList;
	ArrayList<String> ProductOverviewDetailsImageList;
  	ArrayList<DeviceClassInfo> deviceClassInfo;
  	ArrayList<ASDeviceSettingsForSync> asDeviceSettings;
  	/**
  	 * The element type is the imported com.dalnenor.bleapi.enums.POMeasurements, not a class from
  	 * this package, because a single-type import takes precedence over a same-package type of the
  	 * same name. The field reuses that name, which compiles only because the generic argument is a
  	 * type position.
  	 */
  	ArrayList<POMeasurements> POMeasurements;
  	
  	// for Temperature
  	ArrayList<TemperatureMeasurements> TemperatureMeasurements;
  	
  	/**
  	 * The accessor names are singular while the field is plural, so callers must use
  	 * getTemperatureMeasurement and setTemperatureMeasurement; no getTemperatureMeasurements
  	 * exists.
  	 */
  	public ArrayList<TemperatureMeasurements> getTemperatureMeasurement() {
		return TemperatureMeasurements;
	}

	public void setTemperatureMeasurement(
			ArrayList<TemperatureMeasurements> TemperatureMeasurements) {
		// The parameter shares the field's name and hides it inside this method, so this. is
		// required. Without it the parameter would just be assigned to itself and the field would
		// stay unchanged.
		this.TemperatureMeasurements = TemperatureMeasurements;
	}

	ArrayList<ScaleMeasurement> scaleMeasurement;
	ArrayList<BPMeasurements> bpMeasurement;
	ArrayList<GlucoseMeasurements> glucoseMeasurement;
	ArrayList<Medication> medication;
	ArrayList<UserDevices> userDevices;
	ArrayList<UserDetails> userDetails;
	ArrayList<Devices> devices;
	ArrayList<SleepDetails> SleepDetails;
	ArrayList<SleepMeasurements> SleepMaster;
	ArrayList<MedicationTaken> MedicationTaken;

	public void setSettings(ArrayList<Settings> settings) {
		this.settings = settings;
	}

	public void setDeviceClassDurationSettings(ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings) {
		this.deviceClassDurationSettings = deviceClassDurationSettings;
	}

	public void setGlucoseSettings(ArrayList<GlucoseSettings> glucoseSettings) {
		this.glucoseSettings = glucoseSettings;
	}

	public void setAsSettings(ArrayList<ActivitySensorSettings> asSettings) {
		this.asSettings = asSettings;
	}

	public void setUserDetails(ArrayList<UserDetails> userDetails) {
		this.userDetails = userDetails;
	}

	public void setDevices(ArrayList<Devices> devices) {
		this.devices = devices;
	}

	public void setScaleMeasurement(ArrayList<ScaleMeasurement> scaleMeasurement) {
		this.scaleMeasurement = scaleMeasurement;
	}

	public void setBpMeasurement(ArrayList<BPMeasurements> bpMeasurement) {
		this.bpMeasurement = bpMeasurement;
	}

	public void setGlucoseMeasurement(
			ArrayList<GlucoseMeasurements> glucoseMeasurement) {
		this.glucoseMeasurement = glucoseMeasurement;
	}

	public void setMedication(ArrayList<Medication> medication) {
		this.medication = medication;
	}

	public void setUserDevices(ArrayList<UserDevices> userDevices) {
		this.userDevices = userDevices;
	}

	public void setLookupDetails(ArrayList<LookupDetails> lookupDetails) {
		this.lookupDetails = lookupDetails;
	}

	public void setLookupMaster(ArrayList<LookUpMaster> lookupMaster) {
		this.lookupMaster = lookupMaster;
	}

	public void setMedicationsMaster(ArrayList<MasterMedication> medicationsMaster) {
		this.medicationsMaster = medicationsMaster;
	}

	public void setBpInfo(ArrayList<BPInfo> bpInfo) {
		this.bpInfo = bpInfo;
	}

	public void setGlucoseInfo(ArrayList<GlucoseInfo> glucoseInfo) {
		this.glucoseInfo = glucoseInfo;
	}

	public void setProductOverview(ArrayList<ProductOverview> productOverview) {
		this.productOverview = productOverview;
	}

	public void setProductOverviewDetails(
			ArrayList<ProductOverviewDetails> productOverviewDetails) {
		this.productOverviewDetails = productOverviewDetails;
	}


	public void setScaleInfo(ArrayList<ScaleInfo> scaleInfo) {
		this.scaleInfo = scaleInfo;
	}

	/**
	 * objSyncDownload is the only member that holds a single object rather than a list, and it
	 * stays null until this setter runs.
	 */
	public void setObjSyncDownload(UploadDataCounts objSyncDownload) {
		this.objSyncDownload = objSyncDownload;
	}

	public void setMeasurementMedicationRef(
			ArrayList<MeasurementMedicationRef> measurementMedicationRef) {
		this.measurementMedicationRef = measurementMedicationRef;
	}

	public void setProductOverviewImageList(
			ArrayList<String> productOverviewImageList) {
		ProductOverviewImageList = productOverviewImageList;
	}

	public void setProductOverviewDetailsImageList(
			ArrayList<String> productOverviewDetailsImageList) {
		ProductOverviewDetailsImageList = productOverviewDetailsImageList;
	}

	public void setLegalInformation(ArrayList<LegalInformation> legalInformation) {
		this.legalInformation = legalInformation;
	}

	public void setAppConfig(ArrayList<AppConfig> appConfig) {
		this.appConfig = appConfig;
	}

	public void setDeviceClientRelationship(
			ArrayList<DeviceClientRelationship> deviceClientRelationship) {
		this.deviceClientRelationship = deviceClientRelationship;
	}

	public void setDeviceClientDetails(
			ArrayList<DeviceClientDetails> deviceClientDetails) {
		this.deviceClientDetails = deviceClientDetails;
	}

	public void setObbetiaDevices(ArrayList<ObbetiaDevices> obbetiaDevices) {
		this.obbetiaDevices = obbetiaDevices;
	}

	/**
	 * This count defaults to 0 when never set, so a 0 from getTotalProcessRecordsCounts does not
	 * tell an unset count from a real zero.
	 */
	int TotalProcessRecordsCounts;

	UploadDataCounts objSyncDownload;
	
	public void setTotalProcessRecordsCounts(int totalProcessRecordsCounts) {
		TotalProcessRecordsCounts = totalProcessRecordsCounts;
	}

	public ArrayList<ObbetiaDevices> getObbetiaDevices() {
		return obbetiaDevices;
	}

	public ArrayList<DeviceClientRelationship> getDeviceClientRelationship() {
		return deviceClientRelationship;
	}

	public ArrayList<DeviceClientDetails> getDeviceClientDetails() {
		return deviceClientDetails;
	}

	public ArrayList<LegalInformation> getLegalInformation() {
		return legalInformation;
	}

	public ArrayList<String> getProductOverviewImageList() {
		return ProductOverviewImageList;
	}

	public ArrayList<String> getProductOverviewDetailsImageList() {
		return ProductOverviewDetailsImageList;
	}

	public ArrayList<MeasurementMedicationRef> getMeasurementMedicationRef() {
		return measurementMedicationRef;
	}

	public ArrayList<GlucoseInfo> getGlucoseInfo() {
		return glucoseInfo;
	}

	public UploadDataCounts getObjSyncDownload() {
		return objSyncDownload;
	}

	public ArrayList<Settings> getSettings() {
		return settings;
	}

	public ArrayList<DeviceClassDurationSetting> getDeviceClassDurationSettings() {
		return deviceClassDurationSettings;
	}

	public ArrayList<GlucoseSettings> getGlucoseSettings() {
		return glucoseSettings;
	}

	public ArrayList<ActivitySensorSettings> getAsSettings() {
		return asSettings;
	}

	public ArrayList<UserDetails> getUserDetails() {
		return userDetails;
	}

	public ArrayList<Devices> getDevices() {
		return devices;
	}

	public ArrayList<ScaleMeasurement> getScaleMeasurement() {
		return scaleMeasurement;
	}

	public ArrayList<BPMeasurements> getBpMeasurement() {
		return bpMeasurement;
	}

	public ArrayList<GlucoseMeasurements> getGlucoseMeasurement() {
		return glucoseMeasurement;
	}

	public ArrayList<Medication> getMedication() {
		return medication;
	}

	public ArrayList<UserDevices> getUserDevices() {
		return userDevices;
	}

	public ArrayList<LookupDetails> getLookupDetails() {
		return lookupDetails;
	}

	public ArrayList<LookUpMaster> getLookupMaster() {
		return lookupMaster;
	}

	public ArrayList<MasterMedication> getMedicationsMaster() {
		return medicationsMaster;
	}

	public ArrayList<BPInfo> getBpInfo() {
		return bpInfo;
	}

	public ArrayList<ProductOverview> getProductOverview() {
		return productOverview;
	}

	public ArrayList<ProductOverviewDetails> getProductOverviewDetails() {
		return productOverviewDetails;
	}

	public ArrayList<ScaleInfo> getScaleInfo() {
		return scaleInfo;
	}

	public ArrayList<AppConfig> getAppConfig() {
		return appConfig;
	}

	public int getTotalProcessRecordsCounts() {
		return TotalProcessRecordsCounts;
	}

	public ArrayList<DeviceClassInfo> getDeviceClassInfo() {
		return deviceClassInfo;
	}

	public void setDeviceClassInfo(ArrayList<DeviceClassInfo> deviceClassInfo) {
		this.deviceClassInfo = deviceClassInfo;
	}

	public ArrayList<ASDeviceSettingsForSync> getAsDeviceSettings() {
		return asDeviceSettings;
	}

	public void setAsDeviceSettings(
			ArrayList<ASDeviceSettingsForSync> asDeviceSettings) {
		this.asDeviceSettings = asDeviceSettings;
	}

	/**
	 * The bare POMeasurements here is the field, not the enum type named in the return type, by
	 * the same variable-over-type rule as MedicationTaken.
	 */
	public ArrayList<POMeasurements> getPoMeasurements() {
		return POMeasurements;
	}

	public void setPoMeasurements(ArrayList<POMeasurements> poMeasurements) {
		// The lower-case parameter does not hide the field, so the bare name on the left assigns
		// the field.
		POMeasurements = poMeasurements;
	}
	
	/**
	 * These two fields back the activity sensor accessors near the top of the class; Java allows a
	 * field to be declared after the methods that use it.
	 */
	ArrayList<ASMeasurement> asMeasurement;
	ArrayList<ASMeasurementDetail> asMeasurementDetails;
}
