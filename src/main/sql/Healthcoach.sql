-- Healthcoach.db: the schema and seed rows the app reads. The build runs this file through sqlite3
-- and packs the result as assets/databases/Healthcoach.db for DatabaseHelper (SQLiteAssetHelper).
-- No indexes, views or triggers: DatabaseManager.clearTablesForSyncDateChange deletes from every
-- name in sqlite_master.

-- 1. User and settings -------------------------------------------------------------------------
CREATE TABLE User (UserId INTEGER PRIMARY KEY AUTOINCREMENT, FirstName TEXT, LastName TEXT, Gender INTEGER,
  DOB REAL, HeightCM INTEGER, HeightFeet INTEGER, HeightInch INTEGER, EmailId TEXT, Password TEXT,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  ShowTutorial INTEGER, IsNewRecord INTEGER, IsGuestUser INTEGER DEFAULT 0, GlobalTime TEXT, FinalIdentifier TEXT,
  DeviceId TEXT, Source TEXT, UpdatedSource TEXT, IsLastActive INTEGER DEFAULT 0, SafeLogin INTEGER DEFAULT 0,
  SafeLoginPIN TEXT);
CREATE TABLE Settings (SettingsId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, DateFormat TEXT, TimeFormat TEXT,
  MetricFormat TEXT, Language TEXT, FirstDayOfWeek INTEGER DEFAULT 0, Version TEXT,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE GlucoseSettings (GlucoseSettingsId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, DisplayUnit TEXT,
  TargetStartValue_mmol REAL, TargetEndValue_mmol REAL, TargetStartValue_mgdl REAL, TargetEndValue_mgdl REAL,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE ASSettings (ASSettingsId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, GoalSteps INTEGER,
  WeightKg REAL, WeightPound REAL, StrideWalkCm INTEGER, StrideWalkFt INTEGER, StrideWalkInch INTEGER,
  StrideRunCm INTEGER, StrideRunFt INTEGER, StrideRunInch INTEGER, GoalUnit INTEGER, GoalSleep INTEGER,
  AlarmStatus INTEGER, AlarmHour INTEGER, AlarmMinute INTEGER, MACAddress TEXT, Over100PctGoal INTEGER,
  CalorieBurnedPerStep INTEGER, BMR INTEGER, CalorieGoal INTEGER,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE DeviceClassDurationSettings (DeviceClassDurationSettingId INTEGER PRIMARY KEY AUTOINCREMENT,
  UserId INTEGER, DeviceClassId INTEGER, Duration TEXT, StartTime TEXT, EndTime TEXT,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE TemperatureSettings (TemperatureSettingsID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  TemperatureUnit INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT,
  IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE UserSyncSettings (UserSyncSettingsId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  IsAutoSync INTEGER DEFAULT 0, SyncTimeInterval INTEGER DEFAULT 30, IsDeleted INTEGER DEFAULT 0, Wireless INTEGER DEFAULT 0,
  MobileDataConnection INTEGER DEFAULT 0, Roaming INTEGER DEFAULT 0);
CREATE TABLE SyncRecordHistory (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, TableName TEXT,
  LastsyncHistoryID INTEGER);
CREATE TABLE SynchronizationQueue (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, TableName TEXT,
  RecordData TEXT, Resync INTEGER DEFAULT 0);
CREATE TABLE LastUsedIdentity (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, TableName TEXT,
  RecordNumber INTEGER);

-- 2. Devices -------------------------------------------------------------------------------------
CREATE TABLE Devices (DeviceID INTEGER PRIMARY KEY, DeviceClassId INTEGER, DeviceName TEXT,
  NoOfSupportedUsers INTEGER, Sequence INTEGER, CreatedDate TEXT, ShowDevice INTEGER, Unit TEXT,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ObbetiaDevices (ID INTEGER PRIMARY KEY, DeviceClass INTEGER, DeviceCategory TEXT, DeviceName TEXT,
  CreatedDate TEXT, IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT);
CREATE TABLE DeviceClasses (DeviceClassId INTEGER PRIMARY KEY, DeviceClassPrefix TEXT, DeviceClassName TEXT,
  ShowInPlatform INTEGER, Sequence INTEGER);
CREATE TABLE DeviceClientRelationship (DeviceClientRelationshipId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  DeviceId INTEGER, UDID TEXT, DeviceName TEXT, OptionalDeviceName TEXT, DeviceUnit INTEGER,
  NoOfCreatedUsers INTEGER, UserDetectionLimits INTEGER, ScaleFirmwareVersion REAL, BTFirmwareVersion REAL,
  BetteryLevel INTEGER, IsTrusted INTEGER DEFAULT 0,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE DeviceClientDetails (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  DeviceClientRelationshipID INTEGER, UUID INTEGER, OldUUID INTEGER, UserIndex INTEGER, ConsentCode INTEGER,
  Initial TEXT, DOB TEXT, Gender INTEGER, Height INTEGER, ActivityLevel INTEGER, DatabaseChangeIncrement INTEGER,
  Status INTEGER, LastWeightBFTime TEXT, OfflineUser INTEGER DEFAULT 0,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE UserDevices (UserDeviceId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, DeviceId INTEGER, UDID TEXT,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);

-- 3. Measurements (column order is read by position for POMeasurements and GlucoseMeasurements) --
CREATE TABLE Measurements (MeasurementID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, MeasurementDate TEXT,
  MeasurementTime TEXT, Systolic INTEGER, Diastolic INTEGER, Pulse INTEGER, Comment TEXT, IncludeInGraph INTEGER,
  IsAddedManually INTEGER, IsUpdatedManually INTEGER, DeviceId INTEGER, DeviceClassDurationSettingId INTEGER,
  HeartRhythmDisorder INTEGER, RestingIndicator INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER,
  DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0, MAD INTEGER, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT, DeviceClientRelationshipId INTEGER);
CREATE TABLE ScaleMeasurements (ScaleMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MeasurementDate TEXT, MeasurementTime TEXT, WeightKg REAL, WeightPound REAL, BodyFatPct REAL,
  BodyFatPctUpper REAL, BodyFatPctLower REAL, WaterPct REAL, MusclePct REAL, MusclePctUpper REAL,
  MusclePctLower REAL, BoneMassKg REAL, BoneMassPound REAL, BMI REAL, BMRKCal REAL, AMRKCal REAL,
  ActivityGrade INTEGER, Comment TEXT, IncludeInGraph INTEGER, IsAddedManually INTEGER, IsUpdatedManually INTEGER,
  DeviceId INTEGER, CreatedDate TEXT, UpdatedDate TEXT, DeletedDate TEXT, Revision INTEGER,
  IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Impedance INTEGER, Source TEXT,
  UpdatedSource TEXT, DeviceClientRelationshipId INTEGER);
CREATE TABLE GlucoseMeasurements (GlucoseMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MeasurementDate TEXT, MeasurementTime TEXT, SugarLevel_mgdl REAL, SugarLevel_mmol REAL, Comment TEXT,
  IncludeInGraph INTEGER, IsAddedManually INTEGER, IsUpdatedManually INTEGER, DeviceId INTEGER,
  DeviceClassDurationSettingId INTEGER, Marking INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER,
  DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT, DeviceClientRelationshipId INTEGER, SerialNumber TEXT, hBA1c REAL, BreadUnits REAL,
  Insulin REAL, InsulinLong REAL);
CREATE TABLE POMeasurements (POMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, StartDate TEXT,
  StartTime TEXT, EndDate TEXT, EndTime TEXT, PulseMaxVal INTEGER, PulseMinVal INTEGER, PulseAvgVal INTEGER,
  SPO2MaxVal INTEGER, SPO2MinVal INTEGER, SPO2AvgVal INTEGER, Duration INTEGER, Comment TEXT,
  IncludeInGraph INTEGER, IsAddedManually INTEGER, IsUpdatedManually INTEGER, DeviceId INTEGER,
  CreatedDate TEXT, UpdatedDate TEXT, DeletedDate TEXT, Revision INTEGER, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT, DeviceClientRelationshipId INTEGER);
CREATE TABLE TemperatureMeasurements (TemperatureMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MeasurementDate TEXT, MeasurementTime TEXT, Fahrenheit REAL, Celsius REAL, HasFever INTEGER,
  MeasurementType INTEGER, Comment TEXT, IncludeInGraph INTEGER, IsAddedManually INTEGER,
  IsUpdatedManually INTEGER, DeviceId INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER,
  DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT, DeviceClientRelationshipId INTEGER);
CREATE TABLE SleepMaster (SleepMasterId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT,
  TotalSleep INTEGER, DeepSleep INTEGER, LightSleep INTEGER, Awake INTEGER, GoalSleep INTEGER, Comment TEXT,
  IncludeInGraph INTEGER, IsAddedManually INTEGER, IsUpdatedManually INTEGER, DeviceId INTEGER,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, Source TEXT, UpdatedSource TEXT, IsPartiallyTransferData INTEGER DEFAULT 0);
CREATE TABLE SleepDetails (SleepDetailId INTEGER PRIMARY KEY AUTOINCREMENT, SleepMasterId INTEGER, UserId INTEGER,
  Datetime TEXT, ByteValue INTEGER, SleepMode INTEGER, DeviceId INTEGER, CreatedDate TEXT, GlobalTime TEXT,
  Source TEXT, UpdatedSource TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ASMeasurements (ASMeasurementId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MeasurementDate TEXT, TotalSteps INTEGER, TotalDistanceKm REAL, TotalDistanceMiles REAL,
  TotalNormalDistanceKm REAL, TotalNormalDistanceMiles REAL, TotalDuration INTEGER, DailyCalConsumption REAL,
  BMR INTEGER, Goal INTEGER, CalorieGoal INTEGER, GoalUnit INTEGER, StrideWalkCm INTEGER, StrideRunCm INTEGER,
  DeviceId INTEGER, IsPartiallyTransferData INTEGER DEFAULT 0, Comment TEXT, IncludeInGraph INTEGER,
  IsAddedManually INTEGER, IsUpdatedManually INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER,
  DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT, DeviceClientRelationshipId INTEGER);
CREATE TABLE ASMeasurementDetails (ASMeasurementDetailId INTEGER PRIMARY KEY AUTOINCREMENT, ASMeasurementId INTEGER,
  UserId INTEGER, MeasurementDate TEXT, MeasurementTime TEXT, MeasurementTimeWithDate TEXT, StepWalked INTEGER,
  NormalDuration INTEGER, IntensiveDuration INTEGER, DeviceId INTEGER, IncludeInGraph INTEGER,
  IsAddedManually INTEGER, IsUpdatedManually INTEGER, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER,
  DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT,
  UpdatedSource TEXT);

-- 4. Medication ----------------------------------------------------------------------------------
CREATE TABLE Medication (MedicationId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, MedicationName TEXT,
  Strength REAL, StrengthUnit TEXT, Dose REAL, DoseUnit TEXT, HowTaken TEXT, HowOftenTaken TEXT,
  ReasonForTaking TEXT, Note TEXT, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT,
  IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE MedicationTaken (MedicationTakenId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MedicationName TEXT, Strength REAL, StrengthUnit TEXT, Dose REAL, DoseUnit TEXT, HowTaken TEXT,
  HowOftenTaken TEXT, ReasonForTaking TEXT, Note TEXT, MedicationTakenDate TEXT, MedicationTakenTime TEXT,
  CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT, IsDeleted INTEGER DEFAULT 0,
  GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);
CREATE TABLE MeasurementMedicationRef (MeasurementMedicationId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,
  MedicationId INTEGER, MeasurementID INTEGER, ScaleMeasurementID INTEGER, GlucoseMeasurementId INTEGER,
  POMeasurementId INTEGER, SleepMasterId INTEGER, TemperatureMeasurementID INTEGER, Dose REAL, DoseUnit TEXT,
  HowOftenTaken TEXT, CreatedDate TEXT, UpdatedDate TEXT, Revision INTEGER, DeletedDate TEXT,
  IsDeleted INTEGER DEFAULT 0, GlobalTime TEXT, IsNewRecord INTEGER, Source TEXT, UpdatedSource TEXT);

-- 5. Averages (filled by DELETE + INSERT ... SELECT in the data helpers) --------------------------
CREATE TABLE BPDailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT, DayDuration INTEGER,
  AvgSystolic REAL, AvgDiastolic REAL, AvgPulse REAL, AvgMAD REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE BPWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, DayDuration INTEGER, AvgSystolic REAL, AvgDiastolic REAL, AvgPulse REAL, AvgMAD REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE BPMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER, Month INTEGER,
  DayDuration INTEGER, AvgSystolic REAL, AvgDiastolic REAL, AvgPulse REAL, AvgMAD REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE BPYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  DayDuration INTEGER, AvgSystolic REAL, AvgDiastolic REAL, AvgPulse REAL, AvgMAD REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE GlucoseDailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT,
  DayDuration INTEGER, AvgValuemmol REAL, AvgValuemgdl REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE GlucoseWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, DayDuration INTEGER, AvgValuemmol REAL, AvgValuemgdl REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE GlucoseMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  Month INTEGER, DayDuration INTEGER, AvgValuemmol REAL, AvgValuemgdl REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE GlucoseYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  DayDuration INTEGER, AvgValuemmol REAL, AvgValuemgdl REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ScaleDailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT,
  AvgWeightKg REAL, AvgWeightPound REAL, AvgBodyFatPct REAL, AvgBodyFatPctUpper REAL, AvgBodyFatPctLower REAL,
  AvgWaterPct REAL, AvgMusclePct REAL, AvgMusclePctUpper REAL, AvgMusclePctLower REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ScaleWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, AvgWeightKg REAL, AvgWeightPound REAL, AvgBodyFatPct REAL, AvgBodyFatPctUpper REAL,
  AvgBodyFatPctLower REAL, AvgWaterPct REAL, AvgMusclePct REAL, AvgMusclePctUpper REAL, AvgMusclePctLower REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ScaleMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  Month INTEGER, AvgWeightKg REAL, AvgWeightPound REAL, AvgBodyFatPct REAL, AvgBodyFatPctUpper REAL,
  AvgBodyFatPctLower REAL, AvgWaterPct REAL, AvgMusclePct REAL, AvgMusclePctUpper REAL, AvgMusclePctLower REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ScaleYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  AvgWeightKg REAL, AvgWeightPound REAL, AvgBodyFatPct REAL, AvgBodyFatPctUpper REAL, AvgBodyFatPctLower REAL,
  AvgWaterPct REAL, AvgMusclePct REAL, AvgMusclePctUpper REAL, AvgMusclePctLower REAL, IsManualRecord INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE PODailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT, AvgSPO2 REAL,
  AvgPulse REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE POWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, AvgSPO2 REAL, AvgPulse REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE POMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, YEAR INTEGER, MONTH INTEGER,
  AvgSPO2 REAL, AvgPulse REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE POYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, YEAR INTEGER, AvgSPO2 REAL,
  AvgPulse REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE TemperatureHourlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT,
  Hour INTEGER, AvgFahrenheit REAL, AvgCelsius REAL, IsManualRecord INTEGER, MeasurementType INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE TemperatureDailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT,
  AvgFahrenheit REAL, AvgCelsius REAL, IsManualRecord INTEGER, MeasurementType INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE TemperatureWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, AvgFahrenheit REAL, AvgCelsius REAL, IsManualRecord INTEGER, MeasurementType INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE TemperatureMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  Month INTEGER, AvgFahrenheit REAL, AvgCelsius REAL, IsManualRecord INTEGER, MeasurementType INTEGER,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE TemperatureYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  AvgFahrenheit REAL, AvgCelsius REAL, IsManualRecord INTEGER, MeasurementType INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE SleepWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, TotalSleep REAL, DeepSleep REAL, LightSleep REAL, Awake REAL, GoalSleep REAL,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE SleepMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  Month INTEGER, TotalSleep REAL, DeepSleep REAL, LightSleep REAL, Awake REAL, GoalSleep REAL,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE SleepYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  TotalSleep REAL, DeepSleep REAL, LightSleep REAL, Awake REAL, GoalSleep REAL, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ASDailyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Date TEXT, StepsWalked REAL,
  NormalDuration REAL, NormalDistanceKm REAL, NormalDistanceMiles REAL, CalConsumption REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ASWeeklyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, WeekStartDate TEXT,
  WeekEndDate TEXT, StepsWalked REAL, NormalDuration REAL, NormalDistanceKm REAL, NormalDistanceMiles REAL,
  CalConsumption REAL, IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ASMonthlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER, Month INTEGER,
  StepsWalked REAL, NormalDuration REAL, NormalDistanceKm REAL, NormalDistanceMiles REAL, CalConsumption REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ASYearlyAverages (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, Year INTEGER,
  StepsWalked REAL, NormalDuration REAL, NormalDistanceKm REAL, NormalDistanceMiles REAL, CalConsumption REAL,
  IsManualRecord INTEGER, IsDeleted INTEGER DEFAULT 0);

-- 6. Lookup and content masters (kept when the sync date changes) --------------------------------
CREATE TABLE AppConfig (ID INTEGER PRIMARY KEY, Type TEXT, Key TEXT, Value TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE LookUpMaster (LookupMasterId INTEGER PRIMARY KEY, Name TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE LookupDetails (LookupDetailsId INTEGER PRIMARY KEY, LookupMasterId INTEGER, Value TEXT,
  DisplayText TEXT, Culture TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE LegalInformation (ID INTEGER PRIMARY KEY, Type TEXT, Culture TEXT, Info TEXT, CreatedDate TEXT,
  IsDeleted INTEGER DEFAULT 0);
CREATE TABLE DeviceClassInfo (Id INTEGER PRIMARY KEY, Info TEXT, Culture TEXT, Type TEXT, CreatedDate TEXT,
  CreatedBy TEXT, UpdatedDate TEXT, UpdatedBy TEXT, DeletedDate TEXT, DeletedBy TEXT, IsDeleted INTEGER DEFAULT 0,
  Revision INTEGER);
CREATE TABLE ScaleInfo (ID INTEGER PRIMARY KEY, Info TEXT, Culture TEXT, CreatedDate TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE BPInfo (ID INTEGER PRIMARY KEY, Info TEXT, Culture TEXT, CreatedDate TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE GlucoseInfo (ID INTEGER PRIMARY KEY, Info TEXT, Culture TEXT, CreatedDate TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ReleaseVersionMasterTable (ID INTEGER PRIMARY KEY, Application TEXT, VersionNr INTEGER,
  OriginalVersion TEXT, SyncVersion TEXT);
CREATE TABLE ProductOverview (ID INTEGER PRIMARY KEY, Sequence INTEGER, ProductCategoryName TEXT, ImageName TEXT,
  ProductOverviewValue TEXT, Culture TEXT, IsDeleted INTEGER DEFAULT 0);
CREATE TABLE ProductOverviewDetails (ID INTEGER PRIMARY KEY, Sequence INTEGER, ProductName TEXT,
  ShortDescription TEXT, SmallImageName TEXT, DetailDescription TEXT, ProductOverviewValue TEXT, Culture TEXT,
  IsDeleted INTEGER DEFAULT 0, IsActive INTEGER DEFAULT 1);

-- Seed rows -------------------------------------------------------------------------------------
-- Device classes: the home cards, in Sequence order (BloodGlucose is not shown).
INSERT INTO DeviceClasses VALUES (1, 'BloodPressure', 'Blood pressure', 1, 2);
INSERT INTO DeviceClasses VALUES (2, 'BloodGlucose', 'Blood glucose', 0, 7);
INSERT INTO DeviceClasses VALUES (3, 'Scale', 'Scale', 1, 1);
INSERT INTO DeviceClasses VALUES (4, 'Activity', 'Activity', 1, 3);
INSERT INTO DeviceClasses VALUES (5, 'Sleep', 'Sleep', 1, 4);
INSERT INTO DeviceClasses VALUES (6, 'PulseOximeter', 'Pulse oximeter', 1, 5);
INSERT INTO DeviceClasses VALUES (7, 'Temperature', 'Temperature', 1, 6);

-- Devices: DeviceID as Enumeration.CVSDeviceId; SAS75, SBM37 and SBC53 get ids of their own.
INSERT INTO Devices VALUES (1, 4, 'AS81', 1, 12, '2019-03-26 14:54:35', 1, 'km', 0);
INSERT INTO Devices VALUES (2, 1, 'BM67', 2, 3, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (3, 1, 'BC57', 2, 7, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (4, 6, 'PO60', 1, 14, '2019-03-26 14:54:35', 1, '%', 0);
INSERT INTO Devices VALUES (5, 3, 'BF70', 8, 9, '2019-03-26 14:54:35', 1, 'kg', 0);
INSERT INTO Devices VALUES (6, 1, 'BM76', 0, 5, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (7, 1, 'SBM67', 2, 4, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (8, 3, 'SBF70', 8, 10, '2019-03-26 14:54:35', 1, 'kg', 0);
INSERT INTO Devices VALUES (9, 3, 'GS435', 8, 11, '2019-03-26 14:54:35', 1, 'kg', 0);
INSERT INTO Devices VALUES (10, 7, 'FT95', 1, 15, '2019-03-26 14:54:35', 1, '°C', 0);
INSERT INTO Devices VALUES (11, 3, 'BF720', 8, 1, '2019-03-26 14:54:35', 1, 'kg', 0);
INSERT INTO Devices VALUES (12, 1, 'BM81', 2, 6, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (13, 3, 'SBF73', 8, 2, '2019-03-26 14:54:35', 1, 'kg', 0);
INSERT INTO Devices VALUES (14, 4, 'SAS75', 1, 13, '2019-03-26 14:54:35', 1, 'km', 0);
INSERT INTO Devices VALUES (15, 1, 'SBM37', 2, 8, '2019-03-26 14:54:35', 1, 'mmHg', 0);
INSERT INTO Devices VALUES (16, 1, 'SBC53', 2, 16, '2019-03-26 14:54:35', 1, 'mmHg', 0);

-- Bluetooth names the scan recognises, by DeviceClass (1 blood pressure, 3 scale, 4 activity,
-- 6 pulse oximeter, 7 temperature); DeviceCategory is the device family.
INSERT INTO ObbetiaDevices VALUES (1, 4, 'AS81', 'AS81', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (2, 1, 'BM67', 'BM67', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (3, 1, 'BC57', 'BC57', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (4, 6, 'PO60', 'PO60', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (5, 3, 'BF70', 'BF70', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (6, 1, 'BM76', 'BM76', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (7, 1, 'SBM67', 'SBM67', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (8, 3, 'SBF70', 'SANITAS SBF70', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (9, 3, 'GS435', 'GS435', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (10, 7, 'FT95', 'FT95', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (11, 3, 'BF720', 'BF720', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (12, 1, 'BM81', 'BM81', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (13, 3, 'SBF73', 'SBF73', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (14, 4, 'SAS75', 'SAS75', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (15, 1, 'SBM37', 'Sanitas SBM37', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);
INSERT INTO ObbetiaDevices VALUES (16, 1, 'SBC53', 'SBC53', '2019-03-26 14:54:35', 0, NULL, 0, NULL, NULL);

-- The app version: VersionNr feeds the Source prefix, SyncVersion is compared with the server's.
INSERT INTO ReleaseVersionMasterTable VALUES (1, 'Android', 1, '1.0', '1.0');

-- Rate-app settings and the supported locales (Type = date format without separators,
-- Key = language, Value = locale).
INSERT INTO AppConfig VALUES (1, 'RateAppConfig', 'ReminderDay', '3', 0);
INSERT INTO AppConfig VALUES (2, 'RateAppConfig', 'UseCount', '10', 0);
INSERT INTO AppConfig VALUES (3, 'RateAppConfig', 'AndroidRateAppLink', 'market://details?id=com.obbetia.connect.healthcoach', 0);
INSERT INTO AppConfig VALUES (4, 'ddmmyyyy', 'en-GB', 'en-GB', 0);
INSERT INTO AppConfig VALUES (5, 'mmddyyyy', 'en-US', 'en-US', 0);
INSERT INTO AppConfig VALUES (6, 'ddmmyyyy', 'de-DE', 'de-DE', 0);
INSERT INTO AppConfig VALUES (7, 'yyyymmdd', 'en-GB', 'en-GB', 0);
INSERT INTO AppConfig VALUES (8, 'yyyymmdd', 'de-DE', 'de-DE', 0);
INSERT INTO AppConfig VALUES (9, 'mmddyyyy', 'en-GB', 'en-US', 0);
INSERT INTO AppConfig VALUES (10, 'ddmmyyyy', 'en-US', 'en-GB', 0);

INSERT INTO LookUpMaster VALUES (1, 'StrengthUnit', 0);
INSERT INTO LookUpMaster VALUES (2, 'DoseUnit', 0);
INSERT INTO LookUpMaster VALUES (3, 'HowTaken', 0);
INSERT INTO LookUpMaster VALUES (4, 'DateFormat', 0);
INSERT INTO LookUpMaster VALUES (9, 'Language', 0);

-- Medication units and ways of taking, per culture.
INSERT INTO LookupDetails (LookupMasterId, Value, DisplayText, Culture) VALUES
  (1, 'mg', 'mg', 'en-GB'), (1, 'g', 'g', 'en-GB'), (1, 'µg', 'µg', 'en-GB'), (1, 'ml', 'ml', 'en-GB'), (1, 'IU', 'IU', 'en-GB'),
  (1, 'mg', 'mg', 'en-US'), (1, 'g', 'g', 'en-US'), (1, 'µg', 'µg', 'en-US'), (1, 'ml', 'ml', 'en-US'), (1, 'IU', 'IU', 'en-US'),
  (1, 'mg', 'mg', 'de-DE'), (1, 'g', 'g', 'de-DE'), (1, 'µg', 'µg', 'de-DE'), (1, 'ml', 'ml', 'de-DE'), (1, 'IU', 'IE', 'de-DE'),
  (2, 'Tablet', 'Tablet', 'en-GB'), (2, 'Capsule', 'Capsule', 'en-GB'), (2, 'Drop', 'Drop', 'en-GB'), (2, 'ml', 'ml', 'en-GB'),
  (2, 'Tablet', 'Tablet', 'en-US'), (2, 'Capsule', 'Capsule', 'en-US'), (2, 'Drop', 'Drop', 'en-US'), (2, 'ml', 'ml', 'en-US'),
  (2, 'Tablet', 'Tablette', 'de-DE'), (2, 'Capsule', 'Kapsel', 'de-DE'), (2, 'Drop', 'Tropfen', 'de-DE'), (2, 'ml', 'ml', 'de-DE'),
  (3, 'Oral', 'Oral', 'en-GB'), (3, 'Injection', 'Injection', 'en-GB'), (3, 'Topical', 'Topical', 'en-GB'), (3, 'Inhalation', 'Inhalation', 'en-GB'),
  (3, 'Oral', 'Oral', 'en-US'), (3, 'Injection', 'Injection', 'en-US'), (3, 'Topical', 'Topical', 'en-US'), (3, 'Inhalation', 'Inhalation', 'en-US'),
  (3, 'Oral', 'Oral', 'de-DE'), (3, 'Injection', 'Injektion', 'de-DE'), (3, 'Topical', 'Äußerlich', 'de-DE'), (3, 'Inhalation', 'Inhalation', 'de-DE');
-- Date formats and languages.
INSERT INTO LookupDetails (LookupMasterId, Value, DisplayText, Culture) VALUES
  (4, 'dd.MM.yyyy', 'dd.MM.yyyy', NULL), (4, 'dd-MM-yyyy', 'dd-MM-yyyy', NULL), (4, 'dd/MM/yyyy', 'dd/MM/yyyy', NULL),
  (4, 'MM/dd/yyyy', 'MM/dd/yyyy', NULL), (4, 'yyyy-MM-dd', 'yyyy-MM-dd', NULL),
  (9, 'en-GB', 'English (UK)', NULL), (9, 'en-US', 'English (US)', NULL), (9, 'de-DE', 'Deutsch', NULL),
  (9, 'es-ES', 'Español', NULL), (9, 'it-IT', 'Italiano', NULL), (9, 'fr-FR', 'Français', NULL),
  (9, 'nl-NL', 'Nederlands', NULL), (9, 'sv-SE', 'Svenska', NULL), (9, 'pl-PL', 'Polski', NULL),
  (9, 'pt-PT', 'Português', NULL), (9, 'da-DK', 'Dansk', NULL), (9, 'fi-FI', 'Suomi', NULL),
  (9, 'cs-CZ', 'Čeština', NULL), (9, 'sl-SI', 'Slovenščina', NULL), (9, 'hu-HU', 'Magyar', NULL),
  (9, 'ro-RO', 'Română', NULL), (9, 'sk-SK', 'Slovenčina', NULL), (9, 'el-GR', 'Ελληνικά', NULL),
  (9, 'bg-BG', 'Български', NULL);

-- Legal texts and device information shown in WebViews.
INSERT INTO LegalInformation (Type, Culture, Info, CreatedDate) VALUES
  ('Disclaimer', 'en-GB', '<html><body><h3>Disclaimer</h3><p>This app does not replace medical advice.</p></body></html>', '2019-03-26 14:54:35'),
  ('Disclaimer', 'en-US', '<html><body><h3>Disclaimer</h3><p>This app does not replace medical advice.</p></body></html>', '2019-03-26 14:54:35'),
  ('Disclaimer', 'de-DE', '<html><body><h3>Haftungsausschluss</h3><p>Diese App ersetzt keine ärztliche Beratung.</p></body></html>', '2019-03-26 14:54:35'),
  ('Imprint', 'en-GB', '<html><body><h3>Imprint</h3><p>Health coach app.</p></body></html>', '2019-03-26 14:54:35'),
  ('Imprint', 'en-US', '<html><body><h3>Imprint</h3><p>Health coach app.</p></body></html>', '2019-03-26 14:54:35'),
  ('Imprint', 'de-DE', '<html><body><h3>Impressum</h3><p>Health-Coach-App.</p></body></html>', '2019-03-26 14:54:35');
INSERT INTO DeviceClassInfo (Info, Culture, Type, CreatedDate) VALUES
  ('<html><body><p>Activity: steps, distance and calories per day.</p></body></html>', 'en-GB', 'ActivitySensor', '2019-03-26 14:54:35'),
  ('<html><body><p>Sleep: total, deep and light sleep per night.</p></body></html>', 'en-GB', 'Sleep', '2019-03-26 14:54:35'),
  ('<html><body><p>Pulse oximeter: oxygen saturation (SpO2) and pulse.</p></body></html>', 'en-GB', 'PulseOximeter', '2019-03-26 14:54:35'),
  ('<html><body><p>Temperature: body temperature; 38 °C and above counts as fever.</p></body></html>', 'en-GB', 'Temperature', '2019-03-26 14:54:35'),
  ('<html><body><p>Activity: steps, distance and calories per day.</p></body></html>', 'en-US', 'ActivitySensor', '2019-03-26 14:54:35'),
  ('<html><body><p>Sleep: total, deep and light sleep per night.</p></body></html>', 'en-US', 'Sleep', '2019-03-26 14:54:35'),
  ('<html><body><p>Pulse oximeter: oxygen saturation (SpO2) and pulse.</p></body></html>', 'en-US', 'PulseOximeter', '2019-03-26 14:54:35'),
  ('<html><body><p>Temperature: body temperature; 100.4 °F and above counts as fever.</p></body></html>', 'en-US', 'Temperature', '2019-03-26 14:54:35'),
  ('<html><body><p>Aktivität: Schritte, Strecke und Kalorien pro Tag.</p></body></html>', 'de-DE', 'ActivitySensor', '2019-03-26 14:54:35'),
  ('<html><body><p>Schlaf: Gesamt-, Tief- und Leichtschlaf pro Nacht.</p></body></html>', 'de-DE', 'Sleep', '2019-03-26 14:54:35'),
  ('<html><body><p>Pulsoximeter: Sauerstoffsättigung (SpO2) und Puls.</p></body></html>', 'de-DE', 'PulseOximeter', '2019-03-26 14:54:35'),
  ('<html><body><p>Temperatur: Körpertemperatur; ab 38 °C gilt als Fieber.</p></body></html>', 'de-DE', 'Temperature', '2019-03-26 14:54:35');
INSERT INTO ScaleInfo (Info, Culture, CreatedDate) VALUES
  ('<html><body><p>Scale: weight, body fat, water, muscle and bone mass, BMI.</p></body></html>', 'en-GB', '2019-03-26 14:54:35'),
  ('<html><body><p>Scale: weight, body fat, water, muscle and bone mass, BMI.</p></body></html>', 'en-US', '2019-03-26 14:54:35'),
  ('<html><body><p>Waage: Gewicht, Körperfett, Wasser, Muskel- und Knochenmasse, BMI.</p></body></html>', 'de-DE', '2019-03-26 14:54:35');
INSERT INTO BPInfo (Info, Culture, CreatedDate) VALUES
  ('<html><body><p>Blood pressure: systolic and diastolic pressure and pulse.</p></body></html>', 'en-GB', '2019-03-26 14:54:35'),
  ('<html><body><p>Blood pressure: systolic and diastolic pressure and pulse.</p></body></html>', 'en-US', '2019-03-26 14:54:35'),
  ('<html><body><p>Blutdruck: systolischer und diastolischer Druck und Puls.</p></body></html>', 'de-DE', '2019-03-26 14:54:35');
INSERT INTO GlucoseInfo (Info, Culture, CreatedDate) VALUES
  ('<html><body><p>Blood glucose in mg/dL or mmol/L.</p></body></html>', 'en-GB', '2019-03-26 14:54:35'),
  ('<html><body><p>Blood glucose in mg/dL or mmol/L.</p></body></html>', 'en-US', '2019-03-26 14:54:35'),
  ('<html><body><p>Blutzucker in mg/dL oder mmol/L.</p></body></html>', 'de-DE', '2019-03-26 14:54:35');

PRAGMA user_version = 15;
