/*
 * Collects the profile, validates it, copies it into the shared Constants fields and then
 * registers in the background RegisterTask. The mode is fixed in onCreate from the intent extras
 * and Constants. With a null email, a local guest user is inserted at once. Otherwise the task
 * posts the account to the server, keeps the login salt in shared preferences, and then either
 * inserts a new User row or, for a guest upgrade, rewrites the guest's Source prefixes, updates
 * its row and starts a sync. The database helpers read the Constants that setUserConstants fills,
 * so that call must come first. On success the task stack is replaced by TabbedActivity.
 */
package com.cydezo.healthcoach.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDeviceIdService;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.cydezo.healthcoach.settings.Synchronization;
import com.cydezo.util.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second sign-up step: name, birth date, gender and height. With an e-mail address from
 * EmailInfoScreenNew (or a site user from LogInScreenNew) it creates the cloud account through
 * PostCreateNewUser and stores the new user; a guest signing up to the cloud keeps the local
 * profile and its data, which are uploaded. Without an e-mail address it creates a guest profile.
 * The new user becomes the active one and TabbedActivity opens.
 */
public class PersonalInfoScreen extends BaseActivity implements View.OnClickListener, OnDateSetListener, OnDateCancelListener {

    private static final String TAG = "PersonalInfoScreen";
    private final Logger log = LoggerFactory.getLogger(PersonalInfoScreen.class);

    /**
     * Used both as the extra's key and as its expected value: the guest upgrade needs the extra to
     * equal this string.
     */
    private static final String SIGNUP_CLOUD = "SIGNUP_CLOUD";
    /** Device id of a guest; LogInScreenNew replaces it when the guest signs up. */
    private static final String GUEST_DEVICE_ID = "******";
    /**
     * Server timestamp layout, used for DOB and for the GlobalTime and CreatedDate stamps.
     * getGlobalTime formats it in UTC, while DOB uses the default time zone.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * An inclusive range: validation accepts 40 and 220 and rejects 39 and 221.
     */
    private static final int START_CM = 40;
    private static final int END_CM = 220;

    /**
     * Result codes passed from doInBackground to onPostExecute. Every code other than DONE leaves
     * the form open with an error dialog.
     */
    private static final int DONE = 0;
    private static final int NO_INTERNET = 1;
    private static final int USER_EXISTS = 2;
    private static final int ACCOUNT_BLOCKED = 3;
    private static final int ERROR = 4;

    private EditText etFirstName, etLastName, etBirthDate, etHeight;
    private RadioButton rdMale, rdFemale;
    /**
     * Null until the picker sets it or the guest profile is loaded. validation rejects null, and
     * setUserConstants and getUserContentValues dereference it afterwards.
     */
    private Calendar birthDate = null;
    private ProgressDialog progressDialog = null;

    /** Cloud account credentials; null for a guest profile. */
    private String email = null;
    private String password = null;
    /** A guest converting the local profile into a cloud account. */
    private boolean isGuestUpgrade = false;
    /**
     * Set in doInBackground before insertUser(false) reads its Source and duration settings. It
     * stays null on the guest path, where insertUser(true) does not read it.
     */
    private PostCreateNewUserDetails newUserDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_personal_info);

        etFirstName = (EditText) findViewById(R.id.etPersonalInfoFirstName);
        etLastName = (EditText) findViewById(R.id.etPersonalInfoLastName);
        etBirthDate = (EditText) findViewById(R.id.etPersonalInfoBirthDate);
        etHeight = (EditText) findViewById(R.id.etPersonalInfoHeight);
        rdMale = (RadioButton) findViewById(R.id.rdPersonalInfoMale);
        rdFemale = (RadioButton) findViewById(R.id.rdPersonalInfoFemale);
        Button btnRegister = (Button) findViewById(R.id.btnPersonalInfoRegister);
        etBirthDate.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        rdMale.setChecked(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        // Both extras are absent when the previous step used the guest button, which leaves email
        // null and selects the guest profile.
        email = getIntent().getStringExtra(EmailInfoScreenNew.EXTRA_EMAIL);
        password = getIntent().getStringExtra(EmailInfoScreenNew.EXTRA_PASSWORD);
        if (Constants.IS_UPDATE_SITE_USER) {
            // LogInScreenNew found a site account without a profile and kept its details.
            email = Constants.EMAIL_ID;
            // Overrides any extras with the kept site-account credentials, so this path always
            // counts as a cloud account.
            password = Constants.PASSWORD;
            etFirstName.setText(Constants.FIRST_NAME);
            etLastName.setText(Constants.LAST_NAME);
        }
        // All four conditions must hold: an e-mail, a current guest, a saved local user id and the
        // SIGNUP_CLOUD marker. A guest who has an e-mail but no marker gets a new User row
        // instead.
        isGuestUpgrade = email != null && Constants.IS_GUEST && Constants.USER_ID > 0
                && SIGNUP_CLOUD.equals(getIntent().getStringExtra(SIGNUP_CLOUD));
        if (isGuestUpgrade) {
            showStoredUser();
        }
    }

    /** Fills the form with the guest's stored profile. */
    private void showStoredUser() {
        // Reads the active user's row. If none is found, the form keeps its defaults: empty
        // fields, male selected and birthDate null.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from User where UserId=?", new String[]{String.valueOf(Constants.USER_ID)});
        if (cursor.moveToFirst()) {
            etFirstName.setText(cursor.getString(cursor.getColumnIndex("FirstName")));
            etLastName.setText(cursor.getString(cursor.getColumnIndex("LastName")));
            birthDate = Calendar.getInstance();
            // DOB is kept as epoch milliseconds; getUserContentValues writes it the same way.
            birthDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("DOB")));
            etBirthDate.setText(new SimpleDateFormat(getDateFormat(), Locale.getDefault()).format(birthDate.getTime()));
            etHeight.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("HeightCM"))));
            // Gender code 2 means female and any other value male, matching the 2 and 1 that
            // setUserConstants writes.
            rdFemale.setChecked(cursor.getInt(cursor.getColumnIndex("Gender")) == 2);
            rdMale.setChecked(cursor.getInt(cursor.getColumnIndex("Gender")) != 2);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.etPersonalInfoBirthDate) {
            // The picker opens on the chosen birth date if there is one, otherwise on today.
            Calendar shown = birthDate != null ? birthDate : Calendar.getInstance();
            Bundle args = new Bundle();
            args.putInt("Year", shown.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based (0 is January). onDateSet hands the month straight back
            // to Calendar.set, so the picker must keep the same base.
            args.putInt("Month", shown.get(Calendar.MONTH));
            args.putInt("Day", shown.get(Calendar.DAY_OF_MONTH));
            DatePickerFragment datePicker = new DatePickerFragment();
            datePicker.setArguments(args);
            datePicker.show(getFragmentManager(), "datePicker");
        } else if (v.getId() == R.id.btnPersonalInfoRegister) {
            if (validation()) {
                // Must run before the task, because createUserInfoMap, insertUser and
                // updateGuestUser read the Constants it fills.
                setUserConstants();
                // The thread-pool executor runs the task at once instead of queuing it behind
                // other serial AsyncTasks.
                new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        birthDate = Calendar.getInstance();
        // clear() zeroes the time fields, so the birth date is local midnight and carries no time
        // of day from now.
        birthDate.clear();
        birthDate.set(year, month, dayOfMonth);
        etBirthDate.setText(new SimpleDateFormat(getDateFormat(), Locale.getDefault()).format(birthDate.getTime()));
    }

    @Override
    public void onDateCancel() {
    }

    /**
     * Birth date and height are always required, and a cloud account also needs both names. The
     * empty fields are listed under the common required-field message.
     */
    private boolean validation() {
        // Each missing field's label is appended on its own line. For example, a blank last name
        // and height give the required-field message followed by "\nLast name\nHeight".
        String errorMsg = "";
        // Names are checked only for a cloud account; a guest profile may have none.
        if (email != null) {
            if (etFirstName.getText().toString().trim().length() == 0) {
                errorMsg += "\n" + getString(R.string.GeneralInfo_Lbl_FirstName);
            }
            if (etLastName.getText().toString().trim().length() == 0) {
                errorMsg += "\n" + getString(R.string.GeneralInfo_Lbl_LastName);
            }
        }
        if (birthDate == null) {
            errorMsg += "\n" + getString(R.string.PersonalInfo_Lbl_BirthDate);
        }
        if (etHeight.getText().toString().trim().length() == 0) {
            errorMsg += "\n" + getString(R.string.PersonalInfo_Lbl_Height);
        }
        if (errorMsg.length() > 0) {
            showError(getString(R.string.Validations_RequireFieldMessage) + errorMsg);
            return false;
        }
        int height = Integer.parseInt(etHeight.getText().toString().trim());
        // The range check runs only after every required field is present.
        if (height < START_CM || height > END_CM) {
            showError(getString(R.string.Registration_HeightRange));
            return false;
        }
        return true;
    }

    /** Puts the form values into Constants, as ProfileUpdateScreen does, with the same conversions. */
    private void setUserConstants() {
        Constants.FIRST_NAME = etFirstName.getText().toString().trim();
        Constants.LAST_NAME = etLastName.getText().toString().trim();
        // 2 for female, 1 for male; showStoredUser reads back the same codes.
        Constants.Gender = rdFemale.isChecked() ? 2 : 1;
        Constants.HeightCM = Integer.parseInt(etHeight.getText().toString().trim());
        // Whole feet, by truncation: 180 cm / 30.48 = 5.905, which gives 5.
        Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
        // The remaining inches, rounded. For 180 cm: 180 × 0.3937008 = 70.866 in, / 12 = 5.9055,
        // minus 5 = 0.9055, × 12 = 10.87, which rounds to 11, giving 5 ft 11 in.
        Constants.HeightInch = (int) Math.round((((float) (Constants.HeightCM * 0.3937008) / 12.0) - Constants.HeightFeet) * 12.0);
        // Rounding can reach 12. For 182 cm: 71.65 in gives 5 ft and 11.65 in, which rounds to 12
        // and becomes 6 ft 0 in.
        if (Constants.HeightInch == 12) {
            Constants.HeightFeet = Constants.HeightFeet + 1;
            Constants.HeightInch = 0;
        }
        // Formatted in the default time zone, so the picked day is sent as local midnight, e.g.
        // "1980-05-17T00:00:00.000".
        Constants.DOB = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault()).format(birthDate.getTime());
        Constants.DATE_FORMAT = getDateFormat();
        // Keeps an existing language, otherwise the system language, otherwise "en-GB". orDefault
        // treats empty strings as unset.
        Constants.LANGUAGE = orDefault(Constants.LANGUAGE, orDefault(Constants.SystemLanguage, "en-GB"));
        Constants.TIME_FORMAT = orDefault(Constants.TIME_FORMAT, "24-hours");
        Constants.METRIC_FORMAT = orDefault(Constants.METRIC_FORMAT, Constants.METRIC);
        // Derived from the metric format: imperial gives Fahrenheit, anything else Celsius.
        Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit" : "Celsius";
    }

    /**
     * Also used to show dates on the form, so the display matches the stored DATE_FORMAT.
     */
    private String getDateFormat() {
        return orDefault(Constants.DATE_FORMAT, "dd.MM.yyyy");
    }

    /**
     * Returns the default for null or for an empty string.
     */
    private static String orDefault(String value, String defaultValue) {
        return value != null && value.length() > 0 ? value : defaultValue;
    }

    /**
     * Shows a progress dialog on the UI thread, registers on a worker thread and hands a result
     * code back to the UI thread.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PersonalInfoScreen.this);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
            // Not cancelable, so the user cannot leave the dialog while the task writes to the
            // server and the database.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The guest path needs no network and no server reply.
                if (email == null) {
                    insertUser(true);
                    return DONE;
                }
                if (!haveInternet()) {
                    return NO_INTERNET;
                }
                // The reply is parsed with Gson. An empty reply parses to null, which gives ERROR
                // below.
                String webResponse = new PostCreateNewUserService().callWebErvice(
                        Constants.SERVER_ROOT + "/BHMCWebAPI/User/PostCreateNewUser/", createUserInfoMap());
                newUserDetails = new Gson().fromJson(webResponse, PostCreateNewUserDetails.class);
                if (newUserDetails == null) {
                    return ERROR;
                }
                // The blocked-account check comes before the identifier check, so a blocked reply
                // is reported as blocked even without an identifier.
                if (newUserDetails.getsendMaxFailedPasswordAttemptEmail()) {
                    return ACCOUNT_BLOCKED;
                }
                // A missing FinalIdentifier means no account was created. The existence flag then
                // chooses between USER_EXISTS and ERROR.
                if (newUserDetails.getFinalIdentifier() == null) {
                    return Boolean.valueOf(newUserDetails.getIsUserExist()) ? USER_EXISTS : ERROR;
                }
                // These Constants are set before any local write, because getDeviceIdForDevice,
                // insertUser and updateGuestUser read them.
                Constants.EMAIL_ID = email;
                Constants.PASSWORD = password;
                Constants.encryptedPassword = newUserDetails.getEncryptedPassword();
                Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier();
                // Uses the reply's device id when it is non-empty; otherwise it is requested from
                // the server, which needs the FINAL_IDENTIFIER set just above.
                final String deviceId = newUserDetails.getDeviceId() != null && newUserDetails.getDeviceId().length() > 0
                        ? newUserDetails.getDeviceId() : getDeviceIdForDevice();
                // Without a device id, the task stops here before any local row is written.
                if (deviceId == null || deviceId.length() == 0) {
                    return ERROR;
                }
                Constants.APP_DEVICE_ID = deviceId;

                // The offline login checks the password against this salt.
                SharedPreferences.Editor editor = getSharedPreferences(LogInScreenNew.LOGIN_USER_DETAILS, MODE_PRIVATE).edit();
                // The e-mail and salt are saved before the local rows are written; commit writes
                // them synchronously on this worker thread.
                editor.putString(LogInScreenNew.LOGIN_USER_EMAIL, email);
                editor.putString(LogInScreenNew.LOGIN_USER_SALT, newUserDetails.getSalt());
                editor.commit();

                // An upgrade keeps the guest's UserId and data; every other cloud sign-up inserts
                // a new User row.
                if (isGuestUpgrade) {
                    updateGuestUser();
                } else {
                    insertUser(false);
                }
                Constants.IS_CLOUD = false;
                Constants.IS_UPDATE_SITE_USER = false;
                // Runs only after the guest row and Source prefixes carry the new account's
                // values.
                if (isGuestUpgrade) {
                    // Uploads the guest's readings to the new account.
                    new Synchronization(PersonalInfoScreen.this).startSynchronization();
                }
                return DONE;
            } catch (Exception e) {
                log.error(TAG + " RegisterTask - error:", e);
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the dialog only if it still exists and is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result == DONE) {
                Constants.IS_LANGUAGE = true;
                // Any open TabbedActivity is closed, and the flags clear the task, so back does
                // not return to the registration screens.
                ApplicationMgmt.closeTabbedActivity();
                Intent intent = new Intent(PersonalInfoScreen.this, TabbedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The finish override also sets Constants.IS_NEW_TASK.
                finish();
            } else if (result == NO_INTERNET) {
                showError(getString(R.string.Warning_NoInternet));
            } else if (result == USER_EXISTS) {
                showError(getString(R.string.Registration_UserAlreadyExists));
            } else if (result == ACCOUNT_BLOCKED) {
                showError(getString(R.string.Account_Blocked));
            } else {
                showError(getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    /** The PostCreateNewUser body, as LogInScreenNew builds it, for a new account. */
    private Map<Object, Object> createUserInfoMap() {
        // Keys are the server's field names; nested maps carry the Settings, GlucoseSettings and
        // ActivitySensorSettings objects.
        final Map<Object, Object> userInfoMap = new HashMap<Object, Object>();
        userInfoMap.put("Email", email);
        userInfoMap.put("Password", password);
        userInfoMap.put("FirstName", Constants.FIRST_NAME);
        userInfoMap.put("LastName", Constants.LAST_NAME);
        userInfoMap.put("Gender", Constants.Gender);
        userInfoMap.put("UserLevel", "Advanced");
        userInfoMap.put("DOB", Constants.DOB);
        userInfoMap.put("HeightCm", Constants.HeightCM);
        userInfoMap.put("HeightFeet", Constants.HeightFeet);
        userInfoMap.put("HeightInch", Constants.HeightInch);
        userInfoMap.put("Source", Constants.APP_TYPE_AND_VERSION);
        userInfoMap.put("IsCreateFromIPhone", true);
        // A site user already has the account; it only gets the profile.
        userInfoMap.put("IsAlreadyCloudUser", Constants.IS_UPDATE_SITE_USER);
        // KeyIdentifier is sent only with IsAlreadyCloudUser; a new account sends null.
        userInfoMap.put("KeyIdentifier", Constants.IS_UPDATE_SITE_USER ? Constants.KEY_IDENTIFIER : null);

        final Map<Object, Object> settingsMap = new HashMap<Object, Object>();
        settingsMap.put("TimeFormat", Constants.TIME_FORMAT);
        settingsMap.put("DateFormat", Constants.DATE_FORMAT);
        settingsMap.put("MetricFormat", Constants.METRIC_FORMAT);
        settingsMap.put("Language", Constants.LANGUAGE);
        settingsMap.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
        userInfoMap.put("Settings", settingsMap);

        final Map<Object, Object> glucoseSettingsMap = new HashMap<Object, Object>();
        glucoseSettingsMap.put("DisplayUnit", Constants.DisplayUnit);
        glucoseSettingsMap.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);
        glucoseSettingsMap.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);
        glucoseSettingsMap.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);
        glucoseSettingsMap.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);
        glucoseSettingsMap.put("GLOBAL_TIME", Constants.GLOBAL_TIME);
        userInfoMap.put("GlucoseSettings", glucoseSettingsMap);

        final Map<Object, Object> asSettingsMap = new HashMap<Object, Object>();
        asSettingsMap.put("GoalSteps", Constants.GoalSteps);
        asSettingsMap.put("StrideWalkCm", Constants.StrideWalkCm);
        asSettingsMap.put("StrideWalkFt", Constants.StrideWalkFt);
        asSettingsMap.put("StrideWalkInch", Constants.StrideWalkInch);
        asSettingsMap.put("StrideRunCm", Constants.StrideRunCm);
        asSettingsMap.put("StrideRunFt", Constants.StrideRunFt);
        asSettingsMap.put("StrideRunInch", Constants.StrideRunInch);
        userInfoMap.put("ActivitySensorSettings", asSettingsMap);
        // No duration settings are sent; insertUser stores the ones the server returns instead.
        userInfoMap.put("DeviceClassDurationSetting", null);
        userInfoMap.put("culture", Constants.LANGUAGE);
        return userInfoMap;
    }

    /** Asks the server for this installation's device id, as LogInScreenNew does. */
    private String getDeviceIdForDevice() {
        // Returns "" on any failure or on a non-Valid token, which the caller treats as ERROR.
        String deviceId = "";
        try {
            // A token is requested (true), used only for the device-id call, then expired (false)
            // with the same token.
            final String webResponse = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, ""));
            final AccessToken accessToken = new Gson().fromJson(webResponse, AccessToken.class);
            // Only the exact status "Valid" leads to the device-id request.
            if (accessToken.getUserStatus().equals("Valid")) {
                deviceId = GetDeviceIdService.getDeviceIdForDevice(Constants.FINAL_IDENTIFIER, "AN",
                        Utilities.getVersionNumber(1), accessToken.getAccessToken());
                ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, accessToken.getAccessToken()));
            }
        } catch (final Exception e) {
            log.error(TAG + " getDeviceIdForDevice - error:", e);
        }
        return deviceId;
    }

    /**
     * Inserts the User row with its Settings, GlucoseSettings and ASSettings rows and makes it
     * the active user. A cloud user also gets the server's duration settings, the sync history
     * and the automatic sync settings, as after a login.
     */
    private void insertUser(boolean isGuest) {
        // A guest gets the placeholder device id and blank account fields, so the row and its
        // Source carry no account values.
        if (isGuest) {
            Constants.APP_DEVICE_ID = GUEST_DEVICE_ID;
            Constants.FINAL_IDENTIFIER = "";
            Constants.EMAIL_ID = "";
            Constants.encryptedPassword = "";
        }
        final Date now = new Date();
        final String globalTime = getGlobalTime(now);
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // The next record number is max(UserId) + 1, e.g. 4 when the highest id is 3. It only
            // numbers the Source; the row's actual id comes from insert.
            final Cursor maxCursor = database.rawQuery("Select max(UserId) from User", null);
            maxCursor.moveToFirst();
            final int recordNumber = maxCursor.getInt(0) + 1;
            maxCursor.close();
            // The Source is app type and version, then device id, then "USE", then the record
            // number. updateGuestUser later takes everything before "USE" as the guest's prefix.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "USE" + Utilities.getRecordNumber(recordNumber);
            // A cloud user takes the server's Source when the reply has one.
            if (!isGuest && newUserDetails.getSource() != null) {
                source = newUserDetails.getSource();
            }

            final ContentValues user = getUserContentValues();
            user.put("EMailId", Constants.EMAIL_ID);
            user.put("Password", Constants.encryptedPassword);
            user.put("CreatedDate", (double) now.getTime());
            user.put("ShowTutorial", true);
            user.put("IsNewRecord", true);
            user.put("IsGuestUser", isGuest);
            user.put("GlobalTime", globalTime);
            user.put("FinalIdentifier", Constants.FINAL_IDENTIFIER);
            user.put("DeviceId", Constants.APP_DEVICE_ID);
            user.put("Source", source);
            user.put("SafeLogin", false);
            user.put("SafeLoginPIN", "");
            user.put("IsLastActive", true);
            // insert returns the new row id (or -1 on failure), which becomes the active user id.
            Constants.USER_ID = (int) database.insert("User", null, user);
            // Leaves the new user as the only row marked last active.
            database.execSQL("Update User set IsLastActive=0 where UserId <> ?", new Object[]{Constants.USER_ID});

            final ContentValues settings = new ContentValues();
            settings.put("UserId", Constants.USER_ID);
            settings.put("DateFormat", Constants.DATE_FORMAT);
            settings.put("TimeFormat", Constants.TIME_FORMAT);
            settings.put("MetricFormat", Constants.METRIC_FORMAT);
            settings.put("Language", Constants.LANGUAGE);
            settings.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK);
            // "Version " plus the package's version name, or "" if the package is not found.
            settings.put("Version", getAppVersion());
            settings.put("CreatedDate", globalTime);
            settings.put("GlobalTime", globalTime);
            settings.put("IsDeleted", 0);
            settings.put("IsNewRecord", true);
            settings.put("Source", source);
            database.insert("Settings", null, settings);

            final ContentValues glucoseSettings = new ContentValues();
            glucoseSettings.put("UserId", Constants.USER_ID);
            glucoseSettings.put("DisplayUnit", Constants.DisplayUnit);
            glucoseSettings.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol);
            glucoseSettings.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol);
            glucoseSettings.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl);
            glucoseSettings.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl);
            glucoseSettings.put("CreatedDate", globalTime);
            glucoseSettings.put("GlobalTime", globalTime);
            glucoseSettings.put("IsDeleted", 0);
            glucoseSettings.put("IsNewRecord", true);
            glucoseSettings.put("Source", source);
            database.insert("GlucoseSettings", null, glucoseSettings);

            // Only a cloud user has server-side duration settings to copy.
            if (!isGuest && newUserDetails.getDeviceClassDurationSetting() != null) {
                for (DeviceClassDurationSetting duration : newUserDetails.getDeviceClassDurationSetting()) {
                    final ContentValues values = new ContentValues();
                    values.put("UserId", Constants.USER_ID);
                    values.put("DeviceClassId", duration.getDeviceClassId());
                    values.put("Duration", duration.getDuration());
                    values.put("StartTime", duration.getStartTime());
                    values.put("EndTime", duration.getEndTime());
                    values.put("CreatedDate", globalTime);
                    values.put("GlobalTime", duration.getGlobalTime());
                    values.put("Source", duration.getSource());
                    database.insert("DeviceClassDurationSettings", null, values);
                }
            }
        } finally {
            // The database is closed even when an insert throws, and the exception still reaches
            // doInBackground's catch.
            DatabaseManager.getInstance().closeDatabase();
        }

        // The ASSettings row is written after the database block, through SettingsDataHelper,
        // using the new user id.
        Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
        Constants.currentUserActivitySensorSettings.setGoalSteps(Constants.GoalSteps);
        Constants.currentUserActivitySensorSettings.setGlobalTime(globalTime);
        new SettingsDataHelper(this).insertASSettingsForHC(Constants.currentUserActivitySensorSettings);
        if (!isGuest) {
            insertCloudUserTables();
        }
        // Set last, after every row has been written.
        Constants.IS_GUEST = isGuest;
    }

    /**
     * Turns the active guest into the new cloud user: the guest's Source prefix becomes this
     * device's in every table (as LogInScreenNew does for an existing account), and the User row
     * gets the account and the form values.
     */
    private void updateGuestUser() {
        final String globalTime = getGlobalTime(new Date());
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            final String[] selectedTableForSource = {"User", "Settings", "GlucoseSettings", "ASSettings", "DeviceClassDurationSettings",
                    "Measurements", "ScaleMeasurements", "GlucoseMeasurements", "Medication", "UserDevices", "MeasurementMedicationRef", "DeviceClientRelationship",
                    "ASMeasurementDetails", "ASMeasurements", "SleepMaster", "TemperatureMeasurements"};
            // The new prefix is app type and version plus the device id just set by the server
            // step.
            final String requiredSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID;
            final Cursor c = database.query("User", new String[]{"Source"}, "UserId=?", new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);
            // The rewrite runs only if the stored Source contains "USE" after at least one
            // character. Otherwise only the User row below is updated.
            if (c.moveToFirst() && c.getString(0) != null && c.getString(0).indexOf("USE") > 0) {
                final String source = c.getString(0).substring(0, c.getString(0).indexOf("USE"));
                // The old prefix with trailing wildcards, so LIKE picks rows whose Source or
                // UpdatedSource starts with it.
                final String sourcePattern = source + "%%";
                for (final String tableName : selectedTableForSource) {
                    // replace() substitutes every occurrence of the old prefix in both columns,
                    // only in this user's matching rows of each listed table.
                    database.execSQL("Update " + tableName + " Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where UserId = ? And (Source like ? OR UpdatedSource like ?)",
                            new Object[]{source, requiredSource, source, requiredSource, Constants.USER_ID, sourcePattern, sourcePattern});
                }
                // DeviceClientDetails is filtered only by prefix, not by UserId, so every matching
                // row is rewritten.
                database.execSQL("Update DeviceClientDetails Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where (Source like ? OR UpdatedSource like ?)",
                        new Object[]{source, requiredSource, source, requiredSource, sourcePattern, sourcePattern});
                // SleepDetails is matched on Source alone.
                database.execSQL("Update SleepDetails Set Source = replace(Source, ?, ?) where UserId = ? And (Source like ?)",
                        new Object[]{source, requiredSource, Constants.USER_ID, sourcePattern});
                // Rewrites this user's queued record texts with no LIKE filter, so pending uploads
                // carry the new prefix.
                database.execSQL("Update SynchronizationQueue Set RecordData = replace(RecordData, ?, ?) where UserId = ?",
                        new Object[]{source, requiredSource, Constants.USER_ID});
            }
            c.close();

            // Only the profile and account columns change; CreatedDate, Source and the other
            // columns keep the guest's values.
            final ContentValues user = getUserContentValues();
            user.put("EMailId", Constants.EMAIL_ID);
            user.put("Password", Constants.encryptedPassword);
            user.put("FinalIdentifier", Constants.FINAL_IDENTIFIER);
            user.put("DeviceId", Constants.APP_DEVICE_ID);
            user.put("IsGuestUser", false);
            user.put("GlobalTime", globalTime);
            user.put("IsLastActive", true);
            database.update("User", user, "UserId=?", new String[]{String.valueOf(Constants.USER_ID)});
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // Runs after the database is closed here, so the sync rows are written through a separate
        // open and close.
        insertCloudUserTables();
        Constants.IS_GUEST = false;
    }

    /** The profile columns that the form edits. */
    private ContentValues getUserContentValues() {
        // birthDate must be set; validation makes sure of that before any caller runs.
        final ContentValues user = new ContentValues();
        user.put("FirstName", Constants.FIRST_NAME);
        user.put("LastName", Constants.LAST_NAME);
        user.put("Gender", Constants.Gender);
        user.put("DOB", (double) birthDate.getTimeInMillis());
        user.put("HeightCM", Constants.HeightCM);
        user.put("HeightFeet", Constants.HeightFeet);
        user.put("HeightInch", Constants.HeightInch);
        return user;
    }

    /** Sync history and automatic sync settings of a cloud user, with LogInScreenNew's values. */
    private void insertCloudUserTables() {
        // Each table gets one SyncRecordHistory row with LastsyncHistoryID 0 for this user.
        final String[] tableNames = {"ASSettings", "DeviceClassDurationSettings", "GlucoseMeasurement", "GlucoseSettings",
                "MeasurementMedicationRef", "Measurements", "Medication", "ScaleMeasurement", "User", "Settings", "UserDevices",
                "UserTargetWeight", "UserWHRManagement", "ASMeasurements", "ASMeasurementDetails", "SleepDetails", "SleepMaster",
                "POMeasurement", "TemperatureMeasurements"};
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (String tableName : tableNames) {
                final ContentValues values = new ContentValues();
                values.put("TableName", tableName);
                values.put("LastsyncHistoryID", 0);
                values.put("UserId", Constants.USER_ID);
                database.insert("SyncRecordHistory", null, values);
            }
            final ContentValues values = new ContentValues();
            values.put("UserId", Constants.USER_ID);
            values.put("IsAutoSync", true);
            values.put("SyncTimeInterval", 30);
            values.put("IsDeleted", 0);
            values.put("Wireless", true);
            values.put("MobileDataConnection", false);
            values.put("Roaming", false);
            // Automatic sync on, every 30, over wireless only, with mobile data and roaming off.
            database.insert("UserSyncSettings", null, values);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * GlobalTime stamps are formatted in UTC, unlike DOB.
     */
    private String getGlobalTime(Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private String getAppVersion() {
        try {
            return "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void showError(String message) {
        // The neutral button has no listener, so pressing it only dismisses the dialog and the
        // form stays open for another try.
        new AlertDialog.Builder(this).setTitle(R.string.Alert_Header).setMessage(message)
                .setNeutralButton(R.string.Btn_Ok, null).create().show();
    }

    @Override
    public void finish() {
        super.finish();
        // Set on every close, including the finish after a successful registration.
        Constants.IS_NEW_TASK = true;
    }
}
