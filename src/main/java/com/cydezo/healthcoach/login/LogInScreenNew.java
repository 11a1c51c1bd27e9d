/*
 * Runs the login screen: it checks the typed e-mail and password, signs the user in online through
 * the server or offline against the local User table, and then opens the tabbed main screen.
 * Online, a sync-version check leads to the validate-user call, after which the server's user and
 * settings are inserted or refreshed locally, with a prompt before another stored account is
 * replaced. In cloud mode the local guest is instead posted as a new server account and its rows
 * are re-tagged. Work runs in AsyncTasks that return integer codes and share state through static
 * Constants, the webResponse, validateUser and newUserDetails fields, and two preference files.
 */
package com.cydezo.healthcoach.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.BCrypt;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetDeviceIdService;
import com.obbetia.connect.healthmanager.core.webservices.GetSendUserForgotPasswordService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.core.webservices.PostCreateNewUserService;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.cydezo.healthcoach.settings.Synchronization;
import com.cydezo.util.BaseActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login screen where the user enters e-mail address and password.
 */
public class LogInScreenNew extends BaseActivity implements View.OnClickListener {

    /** The Constant LOGIN_USER_DETAILS. */
    public static final String LOGIN_USER_DETAILS = "LogInUserDetails";

    /** The Constant LOGIN_USER_EMAIL. */
    public static final String LOGIN_USER_EMAIL = "E-Mail";

    /** The Constant LOGIN_USER_SALT. */
    public static final String LOGIN_USER_SALT = "Salt";

    /**
     * Key in the ConnectionPreferences file. UserOperationTask writes true after it inserts a new
     * local row for the account, and false after it refreshes a row that already existed.
     */
    public static final String IS_FRESH_LOGIN = "IsFreshLogin";

	/** The Constant IS_OFFLINE_LOGIN. */
	public static final String IS_OFFLINE_LOGIN = "IsOfflineLogin";

    /** The Constant USER_DOES_NOT_EXIST. */
    private static final String USER_DOES_NOT_EXIST = "UserDoesNotExist";


    /** The Constant ERROR_IN_MAIL_SENDING. */
    private static final String ERROR_IN_MAIL_SENDING = "ErrorInMailSending";

	/** The Constant USER_EXISTS. */
	private static final int USER_EXISTS = 1;

    /** The Constant ANOTHERUSER_EXISTS. */
    private static final int ANOTHER_USER_EXISTS = 2;

    /** The Constant ERROR. */
    private static final int ERROR = 3;

    /** The Constant INTERNET_NOT_WORKING. */
    private static final int INTERNET_NOT_WORKING = 0;
    
    /** The Constant TAG. */
    private static final String TAG = "LogInScreenNew";

    /** The EdiTex t field loginEmailField. */
    private EditText etLogInEmail = null;

    /** The EdiTex t field loginPasswordField. */
    private EditText etLogInPassword = null;

    /** The progress dialog. */
    private ProgressDialog progressDialog = null;

    /** The user name. */
    private String userEmail = "";

    /** The user password. */
    private String userPassword = "";

    /** The web response. */
    private String webResponse;

    /** The lbl forgot your password. */
    private TextView lblForgotYourPassword = null;

    /** The alert dialog. */
    private android.app.AlertDialog alertDialog;

    /** The Constant log. */
    private final Logger log = LoggerFactory.getLogger( LogInScreenNew.class );

    /** The flag. */
    private boolean flag = true;

    /** The user data helper. */
    private UserDataHelper userDataHelper = null;

    /** The settings data helper. */
    private SettingsDataHelper settingsDataHelper = null;

    /** The validate user. */
    private GetValidateUserDetails validateUser;

    /** The new user details. */
    private PostCreateNewUserDetails newUserDetails;

    /** The current access token. */
    private String currentAccessToken;

    /** The btn name info next. */
    private Button btnNameInfoNext = null;

    /** The btn name info prev. */
    private Button btnNameInfoPrev = null;

	/** The shared preferences. */
	private SharedPreferences sharedPreferences = null;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        /** Set Login Screen content view. */
        setContentView( R.layout.fragment_login_screen_new );

        /** Initialize ui components. */
        etLogInEmail = (EditText) findViewById( R.id.ed_login_emailadd );
        etLogInPassword = (EditText) findViewById( R.id.ed_login_password );


        lblForgotYourPassword = (TextView) findViewById( R.id.lblForgotYourPassword );

        // The forgot-password label is wrapped in underline and bold tags so that Html.fromHtml
        // renders it like a link. The label is also a click target, routed through this activity's
        // onClick by its view id.
        final String primaryApp = "<u><b>" + getResources().getString( R.string.CredentialInfo_Lbl_ForgotPassword ) + "</b></u>";
        lblForgotYourPassword.setText( Html.fromHtml( primaryApp ) );

        lblForgotYourPassword.setOnClickListener( this );

        btnNameInfoNext = (Button) findViewById( R.id.btn_name_info_next );
        btnNameInfoPrev = (Button) findViewById( R.id.btn_name_info_prev );

        // Both navigation buttons and the forgot-password label share the single onClick below,
        // which tells them apart only by view id, so a new clickable view needs its own branch
        // there.
        btnNameInfoNext.setOnClickListener( this );
        btnNameInfoPrev.setOnClickListener( this );

        /** Initialize data helper classes. */
        userDataHelper = new UserDataHelper( );
        // The settings helper takes a Context but the user helper does not. onResume recreates the
        // settings helper if the field is ever null, because the login paths depend on it.
        settingsDataHelper = new SettingsDataHelper( this );
        // This private file holds only the IS_FRESH_LOGIN and IS_OFFLINE_LOGIN flags. The e-mail
        // and salt needed for offline login are kept in the separate LOGIN_USER_DETAILS file.
        sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);

        displayToolbar();
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save text, neither
     * of which this screen uses.
     */
    private void displayToolbar()
    {
        final Toolbar toolbar = (Toolbar)findViewById( R.id.toolbar );
        toolbar.setVisibility( View.VISIBLE );
        toolbar.setTitle( "" );

        final ImageView info = (ImageView) toolbar.findViewById( R.id.ivInfo );
        info.setVisibility( View.GONE );

        final TextView save = (TextView) toolbar.findViewById( R.id.tvSave );
        save.setVisibility( View.GONE );
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick( final View v ) {

        // Back button. Outside cloud mode the welcome screen is started before this one finishes,
        // so the user lands there. In cloud mode the screen only finishes. onBackPressed applies
        // the same rule.
        if ( v.getId( ) == R.id.btn_name_info_prev ) {
            if ( !Constants.IS_CLOUD ) {
                final Intent intent = new Intent( this, WelcomeScreenNew.class );
                startActivity( intent );
            }
            finish( );
        }
        else if ( v.getId( ) == R.id.btn_name_info_next ) {
            // Routing for the next button. Invalid input stops at the dialog shown by
            // validation(). With a network, cloud mode upgrades the local guest through
            // performTask, while normal mode checks the sync version first. Without a network, the
            // credentials are checked only against local rows.
            try {
                if ( validation( ) ) {
                    if ( haveInternet( ) ) {
                        if ( Constants.IS_CLOUD ) {
                            performTask( );
                        }
                        else {
                            // Guest mode is cleared before the online chain starts, so the User
                            // values built later in getUserContentValues record IsGuestUser as
                            // false.
                            Constants.IS_GUEST = false;
                            log.error("Login Start");
                            // CheckSyncVersion chains onward from its onPostExecute. A matching
                            // version starts WebServiceTask, an unknown error falls back to
                            // CheckUserExistsTask, and a mismatch stops with a message.
                            new CheckSyncVersion( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else {
                        /** Check user login offline */
                        new CheckUserExistsTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            catch ( final Exception e ) {
                // An exception thrown while validating or starting a task is logged to logcat and
                // to the slf4j logger and is otherwise swallowed, so the screen stays as it was.
                Log.e( TAG, "onClick()", e );
                log.error( "onClick() - ", e );
            }
        }
        else if ( v.getId( ) == R.id.lblForgotYourPassword ) {
            // For a password reset the e-mail field only has to be non-empty. The format check
            // that login applies through validateEmail is not run here.
            if ( etLogInEmail.getText( ).length( ) > 0 ) {
                if ( haveInternet( ) ){
                    try {
                        // The trimmed address is passed as the task parameter, but
                        // ForgotPasswordTask.doInBackground reads the text field again instead of
                        // using it.
                        new ForgotPasswordTask( ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, etLogInEmail.getText( ).toString( ).trim( ) );
                    } catch ( final Exception e ) {
                        Log.e( TAG, "Error in ForgotPasswordTask : " + e );
                        log.error( TAG, "Error in ForgotPasswordTask : " + e );
                    }
                }
                else {
                    showError( getString( R.string.Warning_NoInternet ) );
                }
            }
            else {
                showError( getString( R.string.Validations_EmailValidationMessage ) );
            }
        }
    }
    /**
     * Finishes an online login after the server has answered. It re-parses webResponse, fills
     * Constants from it, and then inserts or refreshes the local rows keyed by FinalIdentifier.
     * Its Boolean parameter asks it to delete the current local user first, which userExistDialog
     * requests. Its own result codes shadow the outer ones, for example ERROR is 4 here, and
     * onPostExecute turns each code into the next screen or an error dialog.
     */
    private class UserOperationTask extends AsyncTask<Boolean, String, Integer> {

        /** The Constant START_TABBED_ACTIVITY. */
        public static final int START_TABBED_ACTIVITY = 0;

        /** The Constant UPDATESITE_USER. */
        public static final int UPDATE_SITE_USER = 2;

        /** The Constant INVALID_USERDETAILS. */
        public static final int INVALID_USER_DETAILS = 3;

        /** The Constant ERROR. */
        public static final int ERROR = 4;

		/** The Constant START_DEVICE_SCREEN. */
		public static final int START_DEVICE_SCREEN = 1;

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute( ) {
            // One progress dialog is created lazily and shared by every task of this screen. Each
            // task resets the message and makes the dialog non-cancelable before showing it, so
            // the message shown comes from the task that started last.
            if ( progressDialog == null )
            {
                progressDialog = new ProgressDialog( LogInScreenNew.this );
            }
            progressDialog.setMessage( getResources( ).getString( R.string.login_dialog_desc ) );
            progressDialog.setCancelable( false );
            showProgressDialog("UserOperationTask onPreExecute");
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground( final Boolean ... isFinalDelete ) {
            // The value true comes from the Yes button of the replace dialog. deleteUserDetails
            // removes the local user whose id userOperations stored in Constants.USER_ID, and
            // clears the session Constants before the new account is written.
            if ( isFinalDelete[ 0 ] ) {
                deleteUserDetails( );
            }
            try {
                final Gson gson = new Gson( );
                // WebServiceTask filled webResponse. Parsing it again here replaces the
                // validateUser that userOperations parsed on the main thread with this task's own
                // copy.
                validateUser = gson.fromJson( webResponse, GetValidateUserDetails.class );

                final boolean isValidUser = Boolean.valueOf( validateUser.getIsValidUser( ) );
                final boolean isUpdateSiteUser = Boolean.valueOf( validateUser.getIsUpdateSiteUser( ) );

                String deviceID = validateUser.getDeviceId( );
                // Three outcomes follow. A valid user that is not an update-site user is inserted
                // or refreshed locally. A valid update-site user is sent to PersonalInfoScreen.
                // Everything else becomes INVALID_USER_DETAILS.
                if ( validateUser != null && isValidUser ) {
                    if ( !isUpdateSiteUser ) {
                        // setDetails copies the server profile and settings into Constants and
                        // commits the e-mail and salt for offline login. A DOB in any other format
                        // throws a ParseException here, and the task returns ERROR.
                        setDetails( );
                        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );

                        // Looks up a local row for this server identity. The cursor stays open
                        // because the device-id choice and both branches below read it.
                        final Cursor cursor = database.rawQuery( "Select * from User Where FinalIdentifier=?",
                                new String[]{ String.valueOf( validateUser.getFinalIdentifier( ) ) } );
                        cursor.moveToFirst( );
                        // When the server sends no device id, a non-empty DeviceId on the local
                        // row is reused. Otherwise a new id is requested with
                        // getDeviceIdForDevice, which returns an empty string when the token call
                        // fails.
                        if ( deviceID == null ) {
                            if ( cursor.getCount( ) > 0 ) {
                                if ( cursor.getString( cursor.getColumnIndex( "DeviceId" ) ).length( ) > 0 ) {
                                    deviceID = cursor.getString( cursor.getColumnIndex( "DeviceId" ) );
                                }
                                else {
                                    deviceID = getDeviceIdForDevice( validateUser.getFinalIdentifier( ), "AN", Utilities
                                            .getVersionNumber( 1 ) );
                                }
                            }
                            else {
                                deviceID = getDeviceIdForDevice( validateUser.getFinalIdentifier( ), "AN", Utilities
                                        .getVersionNumber( 1 ) );
                            }
                        }
                        // Set before any row is built, because getUserContentValues and the
                        // refresh update below both read APP_DEVICE_ID.
                        Constants.APP_DEVICE_ID = deviceID;

                        // No local row means this account is logging in for the first time on the
                        // device, so every per-user table gets its first row in this branch.
                        if ( cursor.getCount( ) == 0 ) {

                            log.error( "Insert values in Database Start" );
                            /**
                             * Insert user information
                             */
                            database.insert( "User", null, getUserContentValues( ) );
                            // The new row's database-assigned UserId is read back by
                            // FinalIdentifier into Constants.USER_ID. Every insert that follows
                            // uses it as the user key, so this read has to come before them or the
                            // settings rows would carry the previous session's id.
                            final Cursor cursor1 = database.rawQuery( "Select * from User Where FinalIdentifier=?",
                                    new String[]{ String.valueOf( validateUser.getFinalIdentifier( ) ) } );
                            cursor1.moveToFirst( );
                            Constants.USER_ID = cursor1.getInt( cursor1.getColumnIndex( "UserId" ) );
                            cursor1.close( );

                            /**
                             * Insert user system settings information
                             */
                            database.insert( "Settings", null, getSystemSettingContentValues( ) );

                            /**
                             * Insert user activity sensor settings information
                             */
                            insertActivitySensorSettings( validateUser.getActivitySensorSettings( ) );

                            /**
                             * Insert device class duration settings.
                             */
                            for ( int i = 0; i < validateUser.getDeviceClassDurationSetting( ).size( ); i++ ) {
                                // One DeviceClassDurationSettings row is added for each element of
                                // the server list, built from index i by
                                // getDeviceClassSettingContentValues.
                                database.insert( "DeviceClassDurationSettings", null, getDeviceClassSettingContentValues( i ) );
                            }

                            /**
                             * Insert glucose setting information
                             */
                            database.insert( "GlucoseSettings", null, getGlucoseSettingsContentValues( ) );

                            /**
                             * Update is last active
                             */
                            final Cursor c = database.rawQuery( "Select * from User where UserId=" + Constants.USER_ID, null );

                            // Marks this user as the active one. The statement after the cursor is
                            // closed then clears IsLastActive on every other user row, so only
                            // this user keeps the flag.
                            if ( c != null && c.getCount( ) > 0 ) {
                                if ( c.moveToFirst( ) ) {
                                    final ContentValues values = new ContentValues( );
                                    values.put( "IsLastActive", true );
                                    database.update( "User", values, "UserId=" + Constants.USER_ID, null );
                                }
                            }
                            c.close( );
                            database.execSQL( "Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID );

                            // The lookup cursor and the database are released here because this
                            // branch returns early and never reaches the shared closing code after
                            // the else.
                            cursor.close( );
                            DatabaseManager.getInstance( ).closeDatabase( );

                            // Sync bookkeeping rows are added only when a user row has just been
                            // inserted. The refresh branch does not add them again.
                            insert_SyncRecordHistory( );
                            insertUserSyncSettings( );
                            log.error( "Insert values in Database Finish" );
                            // changeLocale reads the Language column written just above and
                            // applies it through Utilities.setLocale, so the locale switch must
                            // come after the Settings insert.
                            changeLocale( );

                            // Any tabbed activity still open is closed before the result reaches
                            // onPostExecute, which then starts a new TabbedActivity.
                            ApplicationMgmt.closeTabbedActivity( );
                            if( sharedPreferences != null) {
                                final SharedPreferences.Editor editor = sharedPreferences.edit( );
                                editor.putBoolean( IS_FRESH_LOGIN, true );
                                editor.commit( );
                            }
                            log.error( "Login Finish" );
                            return START_TABBED_ACTIVITY;
                        }
                        else {
                            // An existing local row supplies the session UserId. The row is then
                            // refreshed with the device id, the server's encrypted password and
                            // the global time. The cursor already sits on its first row from the
                            // earlier moveToFirst.
                            Constants.USER_ID = cursor.getInt( cursor.getColumnIndex( "UserId" ) );
                            final int userId = Constants.USER_ID;
                            if ( cursor.moveToFirst( ) ) {
                                if ( userId > 0 ) {

                                    log.error( "Insert values in Database Start" );

                                    final ContentValues values = new ContentValues( );
                                    values.put( "UserId", userId );
                                    values.put( "DeviceId", Constants.APP_DEVICE_ID );
                                    values.put( "Password", validateUser.getEncryptedPassword( ) );
                                    values.put( "GlobalTime", validateUser.getGlobalTime( ).toString( ) );
                                    database.update( "User", values, "UserId=" + userId, null );
                                    cursor.close( );

                                    // Each of the next blocks reads the first row of a settings
                                    // table for this user and compares its GlobalTime with the
                                    // server copy. When they differ and the stored UserId is
                                    // positive, an update that writes the UserId column is issued.
                                    final Cursor cur = database.rawQuery( "Select * from Settings Where UserId=" + userId, null );
                                    if ( cur != null ) {
                                        if ( cur.moveToFirst( ) ) {
                                            final int id = cur.getInt( cur.getColumnIndex( "UserId" ) );
                                            final String globalTime = cur.getString( cur.getColumnIndex( "GlobalTime" ) );

                                            // globalTime comes from the local column. A NULL
                                            // stored there would throw on equals, and the task
                                            // would end with ERROR.
                                            if ( !globalTime.equals( validateUser.getSettings( ).getGlobalTime( ) ) ) {
                                                if ( id > 0 ) {
                                                    final ContentValues values1 = new ContentValues( );
                                                    values1.put( "UserId", userId );
                                                    database.update( "Settings", values1, "UserId=" + userId, null );
                                                }
                                            }
                                            cur.close( );
                                        }
                                    }

                                    final Cursor cur2 = database.rawQuery( "Select * from GlucoseSettings Where UserId=" + userId, null );
                                    if ( cur2 != null ) {
                                        if ( cur2.moveToFirst( ) ) {
                                            final int glucoseUserId = cur2.getInt( cur2.getColumnIndex( "UserId" ) );
                                            final String globalTime2 = cur2.getString( cur2.getColumnIndex( "GlobalTime" ) );

                                            if ( !globalTime2.equals( validateUser.getGlucoseSettings( ).getGlobalTime( ) ) ) {
                                                if ( glucoseUserId > 0 ) {
                                                    final ContentValues values1 = new ContentValues( );
                                                    values1.put( "UserId", userId );
                                                    database.update( "GlucoseSettings", values1, "UserId=" + userId, null );
                                                }
                                            }
                                            cur2.close( );
                                        }
                                    }

                                    final Cursor cur3 = database.rawQuery( "Select * from ASSettings Where UserId=" + userId, null );
                                    if ( cur3 != null ) {
                                        if ( cur3.moveToFirst( ) ) {
                                            final int asUserId = cur3.getInt( cur3.getColumnIndex( "UserId" ) );
                                            final String globalTime3 = cur3.getString( cur3.getColumnIndex( "GlobalTime" ) );

                                            if ( !globalTime3.equals( validateUser.getActivitySensorSettings( ).getGlobalTime( ) ) ) {
                                                if ( asUserId > 0 ) {
                                                    final ContentValues values1 = new ContentValues( );
                                                    values1.put( "UserId", userId );
                                                    database.update( "ASSettings", values1, "UserId=" + userId, null );
                                                }
                                            }
                                            cur3.close( );
                                        }
                                    }

                                    // This branch keeps the local ASSettings row. The session
                                    // activity settings are loaded from it, overriding the goal
                                    // values that setDetails took from the server response.
                                    setAsSettingsDetails( );

                                    final Cursor cursor4 = database.rawQuery( "Select * from DeviceClassDurationSettings Where UserId=" + userId, null );
                                    if ( cursor4 != null ) {
                                        if ( cursor4.moveToFirst( ) ) {
                                            final int deviceClassId = cursor4.getInt( cursor4.getColumnIndex( "UserId" ) );
                                            final String globalTime4 = cursor4.getString( cursor4.getColumnIndex( "GlobalTime" ) );

                                            // Only the first server duration setting is compared
                                            // with the first local row, and only when the server
                                            // list is present.
                                            if ( validateUser.getDeviceClassDurationSetting( ) != null ) {
                                                if ( !globalTime4.equals( validateUser.getDeviceClassDurationSetting( ).get( 0 ).getGlobalTime( ) ) ) {
                                                    if ( deviceClassId > 0 ) {
                                                        final ContentValues values1 = new ContentValues( );
                                                        values1.put( "UserId", userId );
                                                        database.update( "DeviceClassDurationSettings", values1, "UserId=" + userId, null );
                                                    }
                                                }
                                            }
                                            cursor4.close( );
                                        }
                                    }
                                }
                            }
                        }

                        /**
                         * Update is last active
                         */
                        final Cursor c = database.rawQuery( "Select * from User where UserId=" + Constants.USER_ID, null );

                        // Shared end of the refresh path. It marks this user active and clears the
                        // flag on every other user row, the same way the insert branch does.
                        if ( c != null && c.getCount( ) > 0 ) {
                            if ( c.moveToFirst( ) ) {
                                final ContentValues values = new ContentValues( );
                                values.put( "IsLastActive", true );
                                database.update( "User", values, "UserId=" + Constants.USER_ID, null );
                            }
                        }
                        c.close( );
                        database.execSQL( "Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID );

                        DatabaseManager.getInstance( ).closeDatabase( );

                        log.error( "Insert values in Database Finish" );
                        changeLocale( );

                        ApplicationMgmt.closeTabbedActivity( );
                        if ( sharedPreferences != null ) {
							final SharedPreferences.Editor editor = sharedPreferences.edit( );
							editor.putBoolean( IS_FRESH_LOGIN, false );
							editor.commit( );
						}

                        log.error( "Login Finish" );
                        return START_TABBED_ACTIVITY;
                    }
                    else {
                        // An update-site user is not stored locally. Only the names, e-mail, typed
                        // password and key identifier go into Constants before onPostExecute opens
                        // PersonalInfoScreen.
                        setUpdatesiteUserDetails( );
                        return UPDATE_SITE_USER;
                    }
                }
                // Reached when the server reports the user as not valid. A null parse result fails
                // earlier, while reading the flags, and ends as ERROR instead.
                log.error( "UserOperationTask : INVALID_USER_DETAILS" );
                return INVALID_USER_DETAILS;
            } catch ( final Exception e ) {
                // Any failure in parsing, date handling, the device-id call or the database work
                // ends as ERROR, which is shown as the generic server-failure message.
                log.error( "UserOperationTask : ERROR" );
                Log.e( TAG, "UserOperationTask", e );
                log.error( "UserOperationTask - ", e );
                return ERROR;
            }
        }

        @Override
        protected void onProgressUpdate( final String ... status ) {
            progressDialog.setMessage( status[ 0 ] );
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute( final Integer result ) {
            hideProgressDialog("UserOperationTask PostExecute");
            try {
                // START_TABBED_ACTIVITY replaces this screen with TabbedActivity. The finish()
                // override below also sets Constants.IS_NEW_TASK.
                if ( result == START_TABBED_ACTIVITY ) {
                    final SharedPreferences preference = getSharedPreferences( "pref", MODE_PRIVATE );
                    final boolean isTourShown = preference.getBoolean( "IS_APP_TOUR_SHOWN", false );

                    final Intent intent = new Intent( LogInScreenNew.this, TabbedActivity.class );

                    startActivity( intent );
                    finish( );
                } else if ( result == START_DEVICE_SCREEN ) {
					/** start device list screen. */
					final Intent startDeviceListScreen = new Intent( LogInScreenNew.this, DeviceInfoListScreen.class);
					startActivity( startDeviceListScreen );
					finish( );
				}
                else if ( result == UPDATE_SITE_USER ) {
                    final Intent personalInfoScreen = new Intent( LogInScreenNew.this, PersonalInfoScreen.class );
                    // The update-site flag is set in Constants before the personal info screen is
                    // started and this screen finishes.
                    Constants.IS_UPDATE_SITE_USER = true;
                    startActivity( personalInfoScreen );
                    finish( );
                    ApplicationMgmt.closeTabbedActivity( );
                }
                else if ( result == INVALID_USER_DETAILS ) {
                    // Error dialogs are shown only while the activity is not finishing, since
                    // Android refuses to attach a dialog window to an activity that is going away.
                    if ( !LogInScreenNew.this.isFinishing( ) ) {
                        showError( getString( R.string.Validations_InvalidCredentials ) );
                    }
                }
                else if ( result == ERROR ) {
                    if ( !LogInScreenNew.this.isFinishing( ) ) {
                        showError( getString( R.string.ServerRequest_Msg_Failed ) );
                    }
                }
            } catch ( final Exception e ) {
                log.error( TAG + " UserOperationTask PostExecute hideProgressDialog - error:" + e.toString( ) + ", " + e.getCause( ) );
            }
        }

    }

    /**
     * Validation.
     * 
     * @return true, if successful
     */
    private boolean validation( ) {
        // Collects every problem into one message before showing it: a missing e-mail, a missing
        // password, and a malformed e-mail. With both fields empty, for example, the text is the
        // required-field header, then the e-mail label, then the password label, each on its own
        // line. The format check is skipped when the e-mail is empty.
        boolean flag = false;
        boolean isEmailEmpty = false;
        String message = "";
        // The e-mail is trimmed but the password keeps any surrounding spaces. Both values are
        // stored in fields that WebServiceTask and createUserInfoMap send to the server.
        userEmail = etLogInEmail.getText( ).toString( ).trim( );
        userPassword = etLogInPassword.getText( ).toString( );

        if ( userEmail.length( ) == 0 ) {
            message = getString( R.string.Validations_RequireFieldMessage ) + "\n" + getString( R.string.CredentialInfo_Lbl_Email );
            flag = true;
            isEmailEmpty = true;
        }

        if ( userPassword.length( ) == 0 ) {
            // With the e-mail present, the required-field header has not been added yet, so it is
            // started here before the password label is appended.
            if ( !isEmailEmpty ) {
                message = getString( R.string.Validations_RequireFieldMessage );
            }
            message = message + "\n" + getString( R.string.CredentialInfo_Lbl_Password );
            flag = true;
        }

        if ( !isEmailEmpty ) {
            if ( !validateEmail( ) ) {
                if ( message.length( ) != 0 ) {
                    message = message + "\n" + getString( R.string.Validations_EmailValidationMessage );
                }
                else {
                    message = getString( R.string.Validations_EmailValidationMessage );
                }
                flag = true;
            }
        }

        // This flag is the local variable, which shadows the field of the same name used by
        // performTask. Returning false stops the caller from starting any task.
        if ( flag ) {
            showError( message );
            return false;
        }
        return true;
    }

    /**
     * Show error.
     * 
     * @param message
     *            the message
     */
    private void showError( final String message ) {
        // Builds a one-button alert. The OK handler dismisses whatever dialog the alertDialog
        // field holds at that moment, which is the one this method created most recently.
        try {
            final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder( this );
            dialogBuilder.setTitle( getResources( ).getString( R.string.Alert_Header ) );
            dialogBuilder.setMessage( message );
            dialogBuilder.setNeutralButton( getResources( ).getString( R.string.Btn_Ok ), new DialogInterface.OnClickListener( ) {
                @Override
                public void onClick( final DialogInterface dialog, final int whichButton ) {
                    alertDialog.dismiss( );
                }
            } );
            alertDialog = dialogBuilder.create( );
            alertDialog.show( );
        }
        catch ( final Exception e ) {
           log.error(TAG + " showError - error:" + e.toString( ) + ", " + e.getCause( ) );
        }
    }

    /**
     * Validate email.
     * 
     * @return true, if successful
     */
    private boolean validateEmail( ) {
        // The pattern needs a local part of letters, digits, underscore, hyphen or plus,
        // optionally in dot-separated pieces where plus is allowed only in the first piece. Then
        // come one at sign and a domain whose last label has two or more letters. A domain without
        // a dot fails, because the final group needs a dot before those letters.
        final Pattern pattern = Pattern.compile( "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$" );
        final Matcher matcher = pattern.matcher( userEmail );
        if ( matcher.matches( ) ) {
            return matcher.matches( );
        }
        return false;
    }

    /**
     * Change locale.
     */
    private void changeLocale( ) {
        // Reads the Settings row of Constants.USER_ID, so that id must already be set. With no
        // row, Constants.LANGUAGE and the locale are left unchanged.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cur = database.rawQuery( "Select * From Settings where UserId=" + Constants.USER_ID, null );
        if ( cur.getCount( ) != 0 ) {
            if ( cur.moveToFirst( ) ) {
                Constants.LANGUAGE = cur.getString( cur.getColumnIndex( "Language" ) );
                Utilities.setLocale( Constants.LANGUAGE, this );
            }
        }
        cur.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
    }

    /**
     * User operations.
     * 
     */
    private void userOperations( ) {
        // Runs on the main thread after WebServiceTask and decides the outcome of an online
        // attempt. Gson returns null for a null response, which happens when the web call failed.
        // That case falls back to the local check, using the salt stored at the last successful
        // login.
        final Gson gson = new Gson( );
        validateUser = gson.fromJson( webResponse, GetValidateUserDetails.class );
        if ( validateUser == null ) {
            final SharedPreferences sharedPreferences = getSharedPreferences( LOGIN_USER_DETAILS, MODE_PRIVATE );
            final String storedSalt = sharedPreferences.getString( LOGIN_USER_SALT, "" );
            final int userOperationResult = checkForLoginUser(etLogInEmail.getText().toString().trim(), getEncryptedPassword(etLogInPassword.getText().toString().trim(), storedSalt));
            // Only USER_EXISTS opens the main screen. Every other code from checkForLoginUser
            // shows the invalid-credentials message.
            if(userOperationResult == USER_EXISTS) {
                final Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);
                startActivity( intent );
                finish();
            }else{
                hideProgressDialog("userOperations validateUser is null");
                // Clearing the field flag stops performTask from starting UpdateGuestUser until a
                // later valid login or a Yes in the replace dialog sets it again.
                flag = false;
                log.error("userOperations : InvalidCredentials");
                showError( getResources().getString(R.string.Validations_InvalidCredentials));
            }
        }
		else {
			final boolean isValidUser = Boolean.valueOf(validateUser
					.getIsValidUser());
			log.error("Check Response :: IsValidUser : " + isValidUser);

			boolean accountBlocked = false;
            // A server-side lock after too many failed passwords takes precedence over the
            // valid-user flag and ends the attempt with the account-blocked message.
            accountBlocked = validateUser.getsendMaxFailedPasswordAttemptEmail();
			if ( !accountBlocked ) {

				if ( isValidUser ) {
					final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
					// Selects local users whose upper-cased e-mail differs from the typed one. Any
					// such row means a different account is stored on the device. Its UserId is
					// kept in Constants so that the replace dialog's Yes path can delete it.
					final Cursor cursor = database.query("User", null, "UPPER(" + "EmailId" + ")" + "<>?",
                            new String[]{userEmail.toUpperCase()}, null, null, null);

					try {
						if (cursor != null && cursor.moveToFirst()) {
							hideProgressDialog("userOperations is valid user");
							Constants.USER_ID = cursor.getInt( cursor.getColumnIndex( "UserId" ) );
							userExistDialog();
						}
						else {
							flag = true;
							// No other account is stored, so the task runs with false and nothing
							// is deleted before the server's user is written.
							new UserOperationTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
						}

					} catch ( final Exception e ) {
						Log.e( TAG, "userOperations()", e );
						log.error( "userOperations() - ", e );
					} finally {
						// The cursor and the database are released on every path, including after
						// the replace dialog has been shown.
						cursor.close( );
						DatabaseManager.getInstance( ).closeDatabase( );
					}
				}
				else {
                    // The server rejected the credentials, so the typed password is encrypted with
                    // the unsalted DESede variant of getEncryptedPassword and compared with the
                    // local Password column.
                    final int userOperationResult = checkForLoginUser(etLogInEmail.getText().toString().trim(), getEncryptedPassword(etLogInPassword.getText().toString().trim()));
                    if(userOperationResult == USER_EXISTS) {
                        final Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);
                        startActivity( intent );
                        finish();
                    }else{
                        hideProgressDialog("userOperations is not valid user");
                        flag = false;
                        log.error("userOperations : InvalidCredentials");
                        showError( getResources().getString(R.string.Validations_InvalidCredentials));
                    }
				}

			}else{
				log.error("userOperations : Account_Blocked");
				hideProgressDialog("userOperations Account_Blocked");
				flag = false;
				 showError( getResources().getString(R.string.Account_Blocked) );
			 }

		}
	}
    /**
     * User exist dialog.
     */
    private void userExistDialog( ) {

        // Non-cancelable confirmation. Yes reruns UserOperationTask with true, so the stored
        // account is deleted before the new one is written. No only clears the field flag and
        // leaves the database untouched.
        final AlertDialog.Builder alertDialoBuilder = new AlertDialog.Builder( this );

        alertDialoBuilder.setTitle( R.string.Alert_Header ).setMessage( R.string.Registration_AnotherUserAlreadyExists ).setCancelable( false )
                .setPositiveButton( R.string.btn_Yes, new DialogInterface.OnClickListener( ) {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id ) {
                        /**
                         * if this button is clicked, replace the
                         * existing local user with the logged in one
                         */
                        dialog.dismiss( );
                        flag = true;
                        new UserOperationTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
                    }
                } ).setNegativeButton( R.string.btn_No, new DialogInterface.OnClickListener( ) {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id ) {
                        /**
                         * if this button is clicked, just
                         * close the dialog box and do nothing
                         */
                        flag = false;
                        dialog.dismiss( );
                    }
                } );

        final AlertDialog alertDialog = alertDialoBuilder.create( );
        alertDialog.show( );

    }

    /**
     * Performs next button click (Update guest user process).
     */
    private void performTask( ) {
        // The field flag gates the guest upgrade. It starts true, failed online checks and the No
        // button clear it, and a Yes answer or a valid login with no competing account sets it
        // again.
        if ( flag ) {
            new UpdateGuestUser( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
    /**
     * The Class UpdateGuestUser to update guest user to site user and
     * sync all its data
     */
    private class UpdateGuestUser extends AsyncTask<Void, String, Integer> {

        /** The Constant START_TABBED_ACTIVITY. */
        public static final int START_TABBED_ACTIVITY = 0;

        /** The Constant INVALID_USERDETAILS. */
        public static final int INVALID_USER_DETAILS = 1;

        /** The Constant ACCOUNT_BLOCKED. */
        public static final int ACCOUNT_BLOCKED = 2;

        /** The Constant ERROR. */
        public static final int ERROR = 3;

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute( ) {
            if ( progressDialog == null ) {
                progressDialog = new ProgressDialog( LogInScreenNew.this );
            }
            progressDialog.setMessage( getResources( ).getString( R.string.login_dialog_desc ) );
            progressDialog.setCancelable( false );
            showProgressDialog("UpdateGuestUser onPreExecute");
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground( final Void ... arg0 ) {
            // Cloud mode only. The local guest profile is posted to create a server account, and
            // on success the local rows are rewritten to belong to that account. Without a
            // network, outside cloud mode, or after any exception, the result is ERROR.
            if ( haveInternet( ) ) {
                try {
                    if ( Constants.IS_CLOUD ) {
                        // This local webResponse shadows the field. callExistingUserWebService
                        // writes the field as well.
                        final String webResponse = callExistingUserWebService( );
                        final Gson gson = new Gson( );
                        newUserDetails = gson.fromJson( webResponse, PostCreateNewUserDetails.class );
                        boolean accountBlocked = false;

                        // The returns below map a null parse result to ERROR, a blocked account to
                        // ACCOUNT_BLOCKED, and a response without FinalIdentifier to
                        // INVALID_USER_DETAILS.
                        if (newUserDetails != null) {

							accountBlocked = newUserDetails.getsendMaxFailedPasswordAttemptEmail();
                            if(!accountBlocked) {
                                if ( newUserDetails.getFinalIdentifier( ) != null ) {
                                    final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
                                    String deviceID = newUserDetails.getDeviceId();
                                    // The e-mail and encrypted password go into Constants first,
                                    // because getDeviceIdForDevice builds its token request from
                                    // them.
                                    Constants.encryptedPassword = newUserDetails.getEncryptedPassword();
                                    Constants.EMAIL_ID = newUserDetails.getEmail();
                                    // Reads the guest's current row by the session UserId. Its
                                    // count later decides whether the updates run at all.
                                    final Cursor cursor = database.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
                                    cursor.moveToFirst();
                                    // The server's device id wins when present. Otherwise a stored
                                    // DeviceId is reused, unless it is null or equal to the
                                    // asterisk string, in which case a new id is requested.
                                    if (deviceID == null) {
                                        if (cursor.getCount() > 0) {
                                            if (cursor.getString(cursor.getColumnIndex("DeviceId")) != null) {
                                                if (cursor.getString(cursor.getColumnIndex("DeviceId")).equals("******")) {
                                                    Constants.APP_DEVICE_ID = getDeviceIdForDevice(newUserDetails.getFinalIdentifier()
                                                            , "AN", Utilities.getVersionNumber(1));
                                                }else {
                                                    Constants.APP_DEVICE_ID = cursor.getString(cursor.getColumnIndex("DeviceId"));
                                                }
                                            } else {
                                                Constants.APP_DEVICE_ID = getDeviceIdForDevice(newUserDetails.getFinalIdentifier()
                                                        , "AN", Utilities.getVersionNumber(1));
                                            }
                                        } else {
                                            Constants.APP_DEVICE_ID = getDeviceIdForDevice(newUserDetails.getFinalIdentifier()
                                                    , "AN", Utilities.getVersionNumber(1));
                                        }
                                    }else{
                                        Constants.APP_DEVICE_ID = deviceID;
                                    }
                                    /** To update the source in all tables - Start */

                                    final String[] selectedTableForSource = {"User", "Settings", "GlucoseSettings", "ASSettings", "DeviceClassDurationSettings",
                                            "Measurements", "ScaleMeasurements", "GlucoseMeasurements", "Medication", "UserDevices", "MeasurementMedicationRef", "DeviceClientRelationship",
                                            "ASMeasurementDetails", "ASMeasurements", "SleepMaster", "TemperatureMeasurements"};

                                    // The new source tag is the app type and version followed by
                                    // the device id chosen just above.
                                    final String requiredSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID;
                                    final Cursor c = database.query("User", new String[]{"Source"}, "UserId=" + Constants.USER_ID, null, null, null, null);
                                    if (c != null && c.getCount() > 0) {
                                        c.moveToFirst();
                                        final String deviceSource = c.getString(0);
                                        // The first 11 characters of the guest's Source are taken
                                        // as the old prefix. A shorter Source throws
                                        // StringIndexOutOfBoundsException, and the task returns
                                        // ERROR. The LIKE pattern is that prefix followed by %%,
                                        // which matches the same rows as a single %.
                                        final String source = deviceSource.substring(0, 11);
                                        final String sourcePattern = source + "%%";
                                        for (final String tableName : selectedTableForSource) {
                                            // In each listed table, rows of this user whose Source
                                            // or UpdatedSource starts with the old prefix have it
                                            // replaced by the new tag. SQL replace swaps every
                                            // occurrence, not just the leading one: with prefix P
                                            // and tag T, the value P123 becomes T123.
                                            database.execSQL("Update " + tableName + " Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where UserId = " + Constants.USER_ID + " And (Source like ? OR UpdatedSource like ?)",
                                                    new Object[]{source, requiredSource, source, requiredSource, sourcePattern, sourcePattern});
                                        }
                                        // DeviceClientDetails has no UserId condition, so matching
                                        // rows of any user are rewritten.
                                        database.execSQL("Update DeviceClientDetails Set Source = replace(Source, ?, ?), UpdatedSource = replace(UpdatedSource, ?, ?) where (Source like ? OR UpdatedSource like ?)",
                                                new Object[]{source, requiredSource, source, requiredSource, sourcePattern, sourcePattern});
                                        // SleepDetails has only its Source column rewritten, still
                                        // limited to this user and to values that start with the
                                        // old prefix.
                                        database.execSQL("Update SleepDetails Set Source = replace(Source, ?, ?) where UserId = " + Constants.USER_ID + " And (Source like ?)",
                                                new Object[]{source, requiredSource, sourcePattern});
                                        // SynchronizationQueue rows of this user have the prefix
                                        // replaced anywhere inside RecordData, with no LIKE
                                        // filter, so queued payloads carry the new tag.
                                        database.execSQL("Update SynchronizationQueue Set RecordData = replace(RecordData, ?, ?) where UserId = " + Constants.USER_ID,
                                                new Object[]{source, requiredSource});
                                        c.close();
                                    }

                                    /** To update the source in all tables - End */
                                    final int userCount = cursor.getCount();
                                    cursor.close();
                                    if(userCount > 0) {
                                        // getUpdateduserCV also commits the server e-mail and salt
                                        // to LOGIN_USER_DETAILS, which later offline logins read
                                        // in CheckUserExistsTask.
                                        database.update("User", getUpdateduserCV(), "UserId=" + Constants.USER_ID, null);

                                        /**
                                         * Update user system settings
                                         * information
                                         */
                                        database.update("Settings", getUpdatedSystemSettingsCV(), "UserId=" + Constants.USER_ID, null);

                                        /**
                                         * Update user activity sensor settings
                                         * information
                                         */
                                        final ActivitySensorSettings updatedASSettings = getCurrentActivitySensorSettings(newUserDetails.getActivitySensorSettings());
                                        // The server activity settings are copied into the shared
                                        // Constants object only when a local ASSettings row
                                        // exists. The helper then writes that object.
                                        settingsDataHelper.updateASSettingsForHC(updatedASSettings);
                                        /**
                                         * Update glucose settings information
                                         */
                                        database.update("GlucoseSettings", getUpdatedGlucoseSettingsCV(), "UserId=" + Constants.USER_ID, null);

                                        /**
                                         * Update device duration settings
                                         * information
                                         */

                                        if (newUserDetails.getDeviceClassDurationSetting().size() != 0) {
                                            // Each server duration setting updates the local row
                                            // for this user with the same Duration. A server
                                            // duration that has no local match changes nothing.
                                            for (int i = 0; i < newUserDetails.getDeviceClassDurationSetting().size(); i++) {
                                                database.update("DeviceClassDurationSettings", getUpdatedDevicesettingsCV(i), "UserId=? and Duration=?", new String[]{
                                                        "" + Constants.USER_ID, newUserDetails.getDeviceClassDurationSetting().get(i).getDuration()});
                                            }
                                        }
                                        /**
                                         * Update is last active
                                         */
                                        final Cursor cur3 = database.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);

                                        if (cur3 != null && cur3.getCount() > 0) {
                                            if (cur3.moveToFirst()) {
                                                final ContentValues values = new ContentValues();
                                                values.put("IsLastActive", true);
                                                database.update("User", values, "UserId=" + Constants.USER_ID, null);
                                            }
                                        }
                                        cur3.close();
                                        database.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID);

                                        // Sync bookkeeping rows for the upgraded user: one history
                                        // row per listed table and one sync-settings row.
                                        insert_SyncRecordHistory();
                                        insertUserSyncSettings();
                                        DatabaseManager.getInstance().closeDatabase();

                                        // The session leaves cloud and guest mode before
                                        // synchronization starts, so any later click on next
                                        // follows the normal login path.
                                        Constants.IS_CLOUD = false;
                                        Constants.IS_GUEST = false;

                                        // publishProgress switches the dialog text on the main
                                        // thread, while synchronization is started from this
                                        // background thread.
                                        publishProgress(getString(R.string.Progress_Synchronization));
                                        ApplicationMgmt.closeTabbedActivity();
                                        // Synchronization gets this activity as its context. The
                                        // task returns START_TABBED_ACTIVITY right after starting
                                        // it and does not wait for it to finish.
                                        final Synchronization synchro = new Synchronization(LogInScreenNew.this);
                                        synchro.startSynchronization();
                                        return START_TABBED_ACTIVITY;
                                    }else{
                                        DatabaseManager.getInstance().closeDatabase();
                                        return INVALID_USER_DETAILS;
                                    }
                                }
                                return INVALID_USER_DETAILS;
                            }
                        }
                        return newUserDetails != null ? ACCOUNT_BLOCKED : ERROR;
                    }
                } catch ( final Exception e ) {
                    Log.e( TAG, "performTask()", e );
                    log.error( "performTask() - ", e );
                    return ERROR;
                }
            }
            return ERROR;
        }

        @Override
        protected void onProgressUpdate( final String ... progressInfo ) {
            // Receives the synchronization message that doInBackground publishes just before the
            // sync starts.
            progressDialog.setMessage( progressInfo[ 0 ] );
        }

        @Override
        protected void onPostExecute( final Integer result ) {
            hideProgressDialog("UpdateGuestUser onPostExecute");
            if ( result == START_TABBED_ACTIVITY ) {
                Constants.IS_LANGUAGE = true;
                final Intent intent = new Intent( LogInScreenNew.this, TabbedActivity.class );

                startActivity( intent );
                finish( );
            }
            else if ( result == INVALID_USER_DETAILS ) {
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getResources( ).getString( R.string.Validations_InvalidCredentials ) );
                }
            }
            else if ( result == ACCOUNT_BLOCKED ) {
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getResources( ).getString( R.string.Account_Blocked ) );
                }
            }
            else if ( result == ERROR ) {
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getResources( ).getString( R.string.ServerRequest_Msg_Failed ) );
                }
            }
        }
    }

    /**
     * Gets the glucose settings map.
     * 
     * @return the glucose settings map
     */
    private Map<Object, Object> getGlucoseSettingsMap( ) {
        // Refreshes the glucose Constants from the local row of Constants.USER_ID and then builds
        // the map from those Constants. With no row, the map carries whatever values the Constants
        // already held. createUserInfoMap sends it under GlucoseSettings.
        final Map<Object, Object> glucoseSettingsMap = new HashMap<Object, Object>( );
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.query( "GlucoseSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null );
        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                if ( !cursor.isAfterLast( ) ) {
                    Constants.DisplayUnit = cursor.getString( cursor.getColumnIndex( "DisplayUnit" ) );
                    Constants.TargetStartValue_mmol = cursor.getFloat( cursor.getColumnIndex( "TargetStartValue_mmol" ) );
                    Constants.TargetEndValue_mmol = cursor.getFloat( cursor.getColumnIndex( "TargetEndValue_mmol" ) );
                    Constants.TargetStartValue_mgdl = cursor.getFloat( cursor.getColumnIndex( "TargetStartValue_mgdl" ) );
                    Constants.TargetEndValue_mgdl = cursor.getFloat( cursor.getColumnIndex( "TargetEndValue_mgdl" ) );
                    Constants.GLOBAL_TIME = cursor.getString( cursor.getColumnIndex( "GlobalTime" ) );
                }

            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
        glucoseSettingsMap.put( "DisplayUnit", Constants.DisplayUnit );
        glucoseSettingsMap.put( "TargetStartValue_mmol", Constants.TargetStartValue_mmol );
        glucoseSettingsMap.put( "TargetEndValue_mmol", Constants.TargetEndValue_mmol );
        glucoseSettingsMap.put( "TargetStartValue_mgdl", Constants.TargetStartValue_mgdl );
        glucoseSettingsMap.put( "TargetEndValue_mgdl", Constants.TargetEndValue_mgdl );
        glucoseSettingsMap.put( "GLOBAL_TIME", Constants.GLOBAL_TIME );
        return glucoseSettingsMap;

    }

    /**
     * Gets the AS settings map.
     * 
     * @return the AS settings map
     */
    private Map<Object, Object> getASSettingsMap( ) {
        // Same read-then-copy pattern for ASSettings. Only goal steps and the six stride values
        // enter the map, read back from Constants.
        final Map<Object, Object> ASSettingsMap = new HashMap<Object, Object>( );
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.query( "ASSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null );
        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                if ( !cursor.isAfterLast( ) ) {
                    Constants.GoalSteps = cursor.getInt(cursor.getColumnIndex("GoalSteps"));
                    Constants.StrideWalkCm = cursor.getInt(cursor.getColumnIndex("StrideWalkCm"));
                    Constants.StrideWalkFt = cursor.getInt(cursor.getColumnIndex("StrideWalkFt"));
                    Constants.StrideWalkInch = cursor.getInt(cursor.getColumnIndex("StrideWalkInch"));
                    Constants.StrideRunCm = cursor.getInt(cursor.getColumnIndex("StrideRunCm"));
                    Constants.StrideRunFt = cursor.getInt(cursor.getColumnIndex("StrideRunFt"));
                    Constants.StrideRunInch = cursor.getInt(cursor.getColumnIndex("StrideRunInch"));
                }

            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
        ASSettingsMap.put( "GoalSteps", Constants.GoalSteps );
        ASSettingsMap.put( "StrideWalkCm", Constants.StrideWalkCm );
        ASSettingsMap.put( "StrideWalkFt", Constants.StrideWalkFt );
        ASSettingsMap.put( "StrideWalkInch", Constants.StrideWalkInch );
        ASSettingsMap.put( "StrideRunCm", Constants.StrideRunCm );
        ASSettingsMap.put( "StrideRunFt", Constants.StrideRunFt );
        ASSettingsMap.put( "StrideRunInch", Constants.StrideRunInch );
        return ASSettingsMap;

    }

    /**
     * Gets the system settings map.
     * 
     * @return the system settings map
     */
    private Map<Object, Object> getSystemSettingsMap( ) {
        // Same pattern for the Settings row. TEMPERATURE_FORMAT is derived on the way, Fahrenheit
        // for IMPERIAL and Celsius otherwise, but only the five listed keys enter the map.
        final Map<Object, Object> systemSettingsMap = new HashMap<Object, Object>( );
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.query( "Settings", null, "UserId=" + Constants.USER_ID, null, null, null, null );
        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                if ( !cursor.isAfterLast( ) ) {
                    Constants.DATE_FORMAT = cursor.getString( cursor.getColumnIndex( "DateFormat" ) );
                    Constants.TIME_FORMAT = cursor.getString( cursor.getColumnIndex( "TimeFormat" ) );
                    Constants.METRIC_FORMAT = cursor.getString( cursor.getColumnIndex( "MetricFormat" ) );
                    Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals( Constants.IMPERIAL ) ? "Fahrenheit" : "Celsius"; //$NON-NLS-1$
                    Constants.LANGUAGE = cursor.getString( cursor.getColumnIndex( "Language" ) );
                    Constants.FIRST_DAY_OF_WEEK = cursor.getInt( cursor.getColumnIndex( "FirstDayOfWeek" ) );
                }
            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );

        systemSettingsMap.put( "TimeFormat", Constants.TIME_FORMAT );
        systemSettingsMap.put( "DateFormat", Constants.DATE_FORMAT );
        systemSettingsMap.put( "MetricFormat", Constants.METRIC_FORMAT );
        systemSettingsMap.put( "Language", Constants.LANGUAGE );
        systemSettingsMap.put( "FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK );

        return systemSettingsMap;
    }

    /**
     * Call existing user web service.
     * 
     * @return the web service response
     * @throws IOException
     */
    private String callExistingUserWebService( ) throws IOException {
        // Loads DOB, heights and gender of the local guest into Constants, then posts
        // createUserInfoMap to the create-user endpoint under SERVER_ROOT. The raw response is
        // stored in the webResponse field and also returned.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.query( "User", null, "UserId=" + Constants.USER_ID, null, null, null, null );
        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                if ( !cursor.isAfterLast( ) ) {
                    // DOB is stored as epoch milliseconds. It is moved to local midnight and
                    // formatted with milliseconds, so a stored time of 14:30:15.250 becomes
                    // 00:00:00.000 on the same local day.
                    final long myDOB = cursor.getLong( cursor.getColumnIndex( "DOB" ) );
                    final Date DOB = new Date( myDOB );
                    final Calendar calendar = Calendar.getInstance( );
                    calendar.setTime( DOB );
                    calendar.set( Calendar.HOUR_OF_DAY, 0 );
                    calendar.set( Calendar.MINUTE, 0 );
                    calendar.set( Calendar.SECOND, 0 );
                    calendar.set( Calendar.MILLISECOND, 0 );
                    long timestamp = calendar.getTimeInMillis( );
                    final Date updatedDOB = new Date( timestamp );
                    final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault( ) );
                    Constants.DOB = format.format( updatedDOB );
                    Constants.HeightCM = cursor.getInt( cursor.getColumnIndex( "HeightCM" ) );
                    Constants.HeightInch = cursor.getInt( cursor.getColumnIndex( "HeightInch" ) );
                    Constants.HeightFeet = cursor.getInt( cursor.getColumnIndex( "HeightFeet" ) );
                    Constants.Gender = cursor.getInt( cursor.getColumnIndex( "Gender" ) );
                }
            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
        webResponse = "";
        // The request runs only after the cursor and database are closed, so the settings maps
        // built inside createUserInfoMap can open the database themselves.
        webResponse = new PostCreateNewUserService( ).callWebErvice( Constants.SERVER_ROOT + "/BHMCWebAPI/User/PostCreateNewUser/", createUserInfoMap( ) );
        return webResponse;
    }
    /**
     * Creates the user info map.
     * 
     * @return the map
     */
    private Map<Object, Object> createUserInfoMap( ) {
        // Request body for account creation: the typed e-mail and password, the guest profile from
        // Constants, and three settings sub-maps read fresh from the database. IsCreateFromIPhone
        // and IsAlreadyCloudUser are sent as true, and KeyIdentifier and
        // DeviceClassDurationSetting as null.
        final Map<Object, Object> userInfoMap = new HashMap<Object, Object>( );
        userInfoMap.put( "Email", userEmail );
        userInfoMap.put( "Password", userPassword );
        userInfoMap.put( "FirstName", Constants.FIRST_NAME );
        userInfoMap.put( "LastName", Constants.LAST_NAME );
        userInfoMap.put( "Gender", Constants.Gender );
        userInfoMap.put( "UserLevel", "Advanced" );
        userInfoMap.put( "DOB", Constants.DOB );
        userInfoMap.put( "HeightCm", Constants.HeightCM );
        userInfoMap.put( "HeightFeet", Constants.HeightFeet );
        userInfoMap.put( "HeightInch", Constants.HeightInch );
        userInfoMap.put( "Source", Constants.APP_TYPE_AND_VERSION );
        userInfoMap.put( "IsCreateFromIPhone", true );
        userInfoMap.put( "IsAlreadyCloudUser", true );
        userInfoMap.put( "KeyIdentifier", null );
        // Each sub-map call also overwrites the matching Constants with the stored row values
        // before they are sent.
        userInfoMap.put( "Settings", getSystemSettingsMap( ) );
        userInfoMap.put( "GlucoseSettings", getGlucoseSettingsMap( ) );
        userInfoMap.put("ActivitySensorSettings", getASSettingsMap());
        userInfoMap.put( "DeviceClassDurationSetting", null );
        userInfoMap.put( "culture", Constants.LANGUAGE );

        return userInfoMap;
    }
    /**
     * Gets the updated system settings CV.
     * 
     * @return the updated system settings CV
     */
    private ContentValues getUpdatedSystemSettingsCV( ) {
        // Builds the Settings update from the server copy, but only when a local Settings row
        // exists. Otherwise the values stay empty, SQLiteDatabase.update throws on empty values,
        // and UpdateGuestUser turns that into ERROR. It also sets Constants.LANGUAGE to the server
        // language.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cur = database.rawQuery( "Select * From Settings where UserId=" + Constants.USER_ID, null );
        ContentValues defaultSystemSettingsContentValues = new ContentValues( );
        if ( cur.getCount( ) != 0 ) {
            if ( cur.moveToFirst( ) ) {
                defaultSystemSettingsContentValues.put( "UserId", Constants.USER_ID );
                defaultSystemSettingsContentValues.put( "DateFormat", newUserDetails.getSettings( ).getDateFormat( ) );
                defaultSystemSettingsContentValues.put( "TimeFormat", newUserDetails.getSettings( ).getTimeFormat( ) );
                defaultSystemSettingsContentValues.put( "MetricFormat", newUserDetails.getSettings( ).getMetricFormat( ) );
                defaultSystemSettingsContentValues.put( "Language", newUserDetails.getSettings( ).getLanguage( ) );
                defaultSystemSettingsContentValues.put( "Version", newUserDetails.getSettings( ).getVersion( ) );
                // FirstDayOfWeek keeps the session value. It is the only field here not taken from
                // the server response.
                defaultSystemSettingsContentValues.put( "FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK );
                defaultSystemSettingsContentValues.put( "GlobalTime", newUserDetails.getSettings( ).getGlobalTime( ) );
                defaultSystemSettingsContentValues.put( "CreatedDate", newUserDetails.getSettings( ).getCreatedDate( ) );
                defaultSystemSettingsContentValues.put( "UpdatedDate", newUserDetails.getSettings( ).getUpdatedDate( ) );
                defaultSystemSettingsContentValues.put( "Revision", newUserDetails.getSettings( ).getRevision( ) );
                defaultSystemSettingsContentValues.put( "DeletedDate", newUserDetails.getSettings( ).getDeletedDate( ) );
                defaultSystemSettingsContentValues.put( "IsDeleted", newUserDetails.getSettings( ).getIsDeleted( ) );
                defaultSystemSettingsContentValues.put( "IsNewRecord", newUserDetails.getSettings( ).getIsNewRecord( ) );
                defaultSystemSettingsContentValues.put( "Source", newUserDetails.getSettings( ).getSource( ) );
                Constants.LANGUAGE = newUserDetails.getSettings( ).getLanguage( );
            }
        }
        cur.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
        return defaultSystemSettingsContentValues;
    }

    /**
     * Gets the updated glucose settings CV.
     * 
     * @return the updated glucose settings CV
     */
    private ContentValues getUpdatedGlucoseSettingsCV( ) {
        // Builds the GlucoseSettings update from the server copy when a local row exists, and
        // leaves the values empty otherwise. IsNewRecord is forced to true regardless of the
        // server flag.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.rawQuery( "Select * From GlucoseSettings where UserId=" + Constants.USER_ID, null );
        ContentValues glucoseSettingsContentValues = new ContentValues( );
        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                glucoseSettingsContentValues.put( "UserId", Constants.USER_ID );
                glucoseSettingsContentValues.put( "DisplayUnit", newUserDetails.getGlucoseSettings( ).getDisplayUnit( ) );
                // The four targets are stored as Double values. setGlucoseSettings and
                // getGlucoseSettingsMap read them back as floats.
                glucoseSettingsContentValues.put( "TargetStartValue_mmol", Double.valueOf( newUserDetails.getGlucoseSettings( ).getTargetStartValue_mmol( ) ) );
                glucoseSettingsContentValues.put( "TargetEndValue_mmol", Double.valueOf( newUserDetails.getGlucoseSettings( ).getTargetEndValue_mmol( ) ) );
                glucoseSettingsContentValues.put( "TargetStartValue_mgdl", Double.valueOf( newUserDetails.getGlucoseSettings( ).getTargetStartValue_mgdl( ) ) );
                glucoseSettingsContentValues.put( "TargetEndValue_mgdl", Double.valueOf( newUserDetails.getGlucoseSettings( ).getTargetEndValue_mgdl( ) ) );
                glucoseSettingsContentValues.put( "Revision", newUserDetails.getGlucoseSettings( ).getRevision( ) );
                glucoseSettingsContentValues.put( "IsDeleted", newUserDetails.getGlucoseSettings( ).getIsDeleted( ) );
                glucoseSettingsContentValues.put( "IsNewRecord", true );
                glucoseSettingsContentValues.put( "GlobalTime", newUserDetails.getGlucoseSettings( ).getGlobalTime( ) );
                glucoseSettingsContentValues.put( "Source", newUserDetails.getGlucoseSettings( ).getSource( ) );

            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );

        return glucoseSettingsContentValues;
    }
    /**
     * Gets the current user activity sensor settings related to the device.
     *
     * @return the current user Activity sensor settings
     */
    private ActivitySensorSettings getCurrentActivitySensorSettings( final ActivitySensorSettings activitySensorSettings ) {
        // Copies the server activity settings into the shared
        // Constants.currentUserActivitySensorSettings only when the user has a local ASSettings
        // row, and returns that shared object in either case. Errors are logged, and the database
        // is always released in finally.
        final String sql = "Select * From ASSettings where UserId=" + Constants.USER_ID;
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.rawQuery( sql, null );
        try {
            if ( cursor.getCount( ) != 0 ) {
                if ( cursor.moveToFirst( ) ) {
                    Constants.currentUserActivitySensorSettings.setUserId( Constants.USER_ID );
                    Constants.currentUserActivitySensorSettings.setGoalSteps( activitySensorSettings.getGoalSteps( ) );
                    Constants.currentUserActivitySensorSettings.setGoalUnit( activitySensorSettings.getGoalUnit( ) );
                    Constants.currentUserActivitySensorSettings.setGoalSleep( activitySensorSettings.getGoalSleep( ) );
                    Constants.currentUserActivitySensorSettings.setWeightKg( activitySensorSettings.getWeightKg( ) );
                    Constants.currentUserActivitySensorSettings.setWeightPound( activitySensorSettings.getWeightPound( ) );
                    Constants.currentUserActivitySensorSettings.setStrideWalkCM( activitySensorSettings.getStrideWalkCM( ) );
                    Constants.currentUserActivitySensorSettings.setStrideWalkFt( activitySensorSettings.getStrideWalkFt( ) );
                    Constants.currentUserActivitySensorSettings.setStrideWalkInch( activitySensorSettings.getStrideWalkInch( ) );
                    Constants.currentUserActivitySensorSettings.setStrideRunCM( activitySensorSettings.getStrideRunCM( ) );
                    Constants.currentUserActivitySensorSettings.setStrideRunFt( activitySensorSettings.getStrideRunFt( ) );
                    Constants.currentUserActivitySensorSettings.setStrideRunInch( activitySensorSettings.getStrideRunInch( ) );
                    Constants.currentUserActivitySensorSettings.setCreatedDate( activitySensorSettings.getCreatedDate( ) );
                    Constants.currentUserActivitySensorSettings.setRevision( activitySensorSettings.getRevision( ) );
                    Constants.currentUserActivitySensorSettings.setDeletedDate( activitySensorSettings.getDeletedDate( ) );
                    Constants.currentUserActivitySensorSettings.setIsDeleted( activitySensorSettings.getIsDeleted( ) );
                    Constants.currentUserActivitySensorSettings.setIsNewRecord( activitySensorSettings.getIsNewRecord( ) );
                    Constants.currentUserActivitySensorSettings.setSource( activitySensorSettings.getSource( ) );
                    Constants.currentUserActivitySensorSettings.setUpdatedSource( activitySensorSettings.getUpdatedSource( ) );
                    Constants.currentUserActivitySensorSettings.setAlarmStatus( activitySensorSettings.getAlarmStatus( ) );
                    Constants.currentUserActivitySensorSettings.setAlarmHour( activitySensorSettings.getAlarmHour( ) );
                    Constants.currentUserActivitySensorSettings.setAlarmMinute( activitySensorSettings.getAlarmMinute( ) );
                    Constants.currentUserActivitySensorSettings.setMacAddress( activitySensorSettings.getMacAddress( ) );
                    Constants.currentUserActivitySensorSettings.setOver100PctGoal( activitySensorSettings.getOver100PctGoal( ) );
                    Constants.currentUserActivitySensorSettings.setActiveMode( activitySensorSettings.getActiveMode( ) );
                    Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep( activitySensorSettings.getCalorieBurnedPerStep( ) );
                }
            }
            cursor.close( );
        } catch ( final Exception e ) {
            e.printStackTrace( );
            Log.d( TAG, "getCurrentActivitySensorSettings : " + e );
        }
        finally {
            DatabaseManager.getInstance( ).closeDatabase( );
        }
        return Constants.currentUserActivitySensorSettings;
    }


    /**
     * Besides building the User update, it has side effects. It ends guest mode in Constants,
     * copies the names, identifier and encrypted password there, and commits the server e-mail and
     * salt to LOGIN_USER_DETAILS for offline logins. The row values are filled only when the
     * session's User row exists.
     */
    private ContentValues getUpdateduserCV( ) throws ParseException {
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cursor = database.rawQuery( "Select * From User where UserId=" + Constants.USER_ID, null );
        ContentValues userContentValues = new ContentValues( );

        Constants.IS_GUEST = false;
        Constants.FIRST_NAME = newUserDetails.getFirstName( );
        Constants.LAST_NAME = newUserDetails.getLastName( );
        Constants.FINAL_IDENTIFIER = newUserDetails.getFinalIdentifier( );
        Constants.encryptedPassword = newUserDetails.getEncryptedPassword( );

        final SharedPreferences sharedPreferences = getSharedPreferences( LOGIN_USER_DETAILS, MODE_PRIVATE );
        final SharedPreferences.Editor sheredPreferencesEditor = sharedPreferences.edit( );
        sheredPreferencesEditor.putString( LOGIN_USER_EMAIL, newUserDetails.getEmail() );
        sheredPreferencesEditor.putString( LOGIN_USER_SALT, newUserDetails.getSalt() );
        sheredPreferencesEditor.commit( );

        if ( cursor.getCount( ) != 0 ) {
            if ( cursor.moveToFirst( ) ) {
                userContentValues.put( "UserId", Constants.USER_ID );
                userContentValues.put( "FirstName", newUserDetails.getFirstName( ) );
                userContentValues.put( "LastName", newUserDetails.getLastName( ) );
                userContentValues.put( "Gender", newUserDetails.getGender( ) );
                userContentValues.put( "HeightCM", newUserDetails.getHeightCm( ) );
                userContentValues.put( "HeightFeet", newUserDetails.getHeightFeet( ) );
                userContentValues.put( "HeightInch", newUserDetails.getHeightInch( ) );
                userContentValues.put( "EMailId", newUserDetails.getEmail( ) );
                userContentValues.put( "Password", newUserDetails.getEncryptedPassword( ) );
                // IS_GUEST was set to false above, so the updated row stops being a guest row.
                userContentValues.put( "IsGuestUser", Constants.IS_GUEST );
                userContentValues.put( "ShowTutorial", true );
                userContentValues.put( "GlobalTime", newUserDetails.getGlobalTime( ) );
                userContentValues.put( "FinalIdentifier", newUserDetails.getFinalIdentifier( ) );
                userContentValues.put( "DeviceId", Constants.APP_DEVICE_ID );
                userContentValues.put( "Source", newUserDetails.getSource( ) );
            }
        }
        cursor.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
        return userContentValues;
    }

    /**
     * Gets the updated devicesettings CV.
     * 
     * @return the updated devicesettings CV
     */
    private ContentValues getUpdatedDevicesettingsCV( final int i ) {
        // Values for the i-th server duration setting. Revision comes from the top-level user
        // response rather than from the list element.
        final ContentValues deviceClassDurationSettingsContentValues = new ContentValues( );

        deviceClassDurationSettingsContentValues.put( "UserId", Constants.USER_ID );
        deviceClassDurationSettingsContentValues.put( "DeviceClassId", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getDeviceClassId( ) );
        deviceClassDurationSettingsContentValues.put( "Duration", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getDuration( ) );
        deviceClassDurationSettingsContentValues.put( "StartTime", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getStartTime( ) );
        deviceClassDurationSettingsContentValues.put( "EndTime", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getEndTime( ) );
        deviceClassDurationSettingsContentValues.put( "CreatedDate", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getCreatedDate( ) );
        deviceClassDurationSettingsContentValues.put( "UpdatedDate", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getUpdatedDate( ) );
        deviceClassDurationSettingsContentValues.put( "Revision", newUserDetails.getRevision( ) );
        deviceClassDurationSettingsContentValues.put( "DeletedDate", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getDeletedDate( ) );
        deviceClassDurationSettingsContentValues.put( "GlobalTime", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getGlobalTime( ) );
        deviceClassDurationSettingsContentValues.put( "Source", newUserDetails.getDeviceClassDurationSetting( ).get( i ).getSource( ) );
        return deviceClassDurationSettingsContentValues;
    }

    /**
     * Insert_ sync record history.
     */
    private void insert_SyncRecordHistory( ) {
        // Adds one SyncRecordHistory row for each listed table, 19 in all, each with
        // LastsyncHistoryID 0 for the session user. Each insert opens and releases the database
        // through syncHistoryTableName.
        syncHistoryTableName( "ASSettings" );
        syncHistoryTableName( "DeviceClassDurationSettings" );
        syncHistoryTableName( "GlucoseMeasurement" );
        syncHistoryTableName( "GlucoseSettings" );
        syncHistoryTableName( "MeasurementMedicationRef" );
        syncHistoryTableName( "Measurements" );
        syncHistoryTableName( "Medication" );
        syncHistoryTableName( "ScaleMeasurement" );
        syncHistoryTableName( "User" );
        syncHistoryTableName( "Settings" );
        syncHistoryTableName( "UserDevices" );
        syncHistoryTableName( "UserTargetWeight" );
        syncHistoryTableName( "UserWHRManagement" );
        syncHistoryTableName( "ASMeasurements" );
        syncHistoryTableName( "ASMeasurementDetails" );
        syncHistoryTableName( "SleepDetails" );
        syncHistoryTableName( "SleepMaster" );
        syncHistoryTableName( "POMeasurement" );
        syncHistoryTableName( "TemperatureMeasurements" );

    }

    /**
     * Sync history table name.
     * 
     * @param tableName
     *            the table name
     */
    private void syncHistoryTableName( final String tableName ) {
        // Reads Constants.USER_ID at call time, so the session id must be set before the history
        // rows are written.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        ContentValues values = null;
        values = new ContentValues( );
        values.put( "TableName", tableName );
        values.put( "LastsyncHistoryID", 0 );
        values.put( "UserId", Constants.USER_ID );
        database.insert( "SyncRecordHistory", null, values );
        DatabaseManager.getInstance( ).closeDatabase( );
    }

    /**
     * Insert user sync settings.
     */
    private void insertUserSyncSettings( ) {
        // Default sync preferences for the session user: auto-sync on with an interval value of
        // 30, wireless allowed, and mobile data and roaming off.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        ContentValues values = null;
        values = new ContentValues( );
        values.put( "UserId", Constants.USER_ID );
        values.put( "IsAutoSync", true );
        values.put( "SyncTimeInterval", 30 );
        values.put( "IsDeleted", 0 );
        values.put( "Wireless", true );
        values.put( "MobileDataConnection", false );
        values.put( "Roaming", false );
        database.insert( "UserSyncSettings", null, values );
        DatabaseManager.getInstance( ).closeDatabase( );
    }

    /**
     * Builds the token JSON by concatenation from Constants.EMAIL_ID, Constants.encryptedPassword
     * and the identifier. For values u, p and f the login form is
     * {"UserName":"u","Password":"p","FinalIdentifier":"f","LoginPlatform":"Android"}. With
     * forLogin false, the form also ends with CurrentAccessToken taken from the field.
     */
    @Override
    protected String getAccessTokenJsonData( final boolean forLogin, final String finalIdentifier ) {
        String jsonData = "";
        if ( forLogin ) {
            jsonData = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
            jsonData = jsonData + "\"Password\":\"" + Constants.encryptedPassword + "\",";
            jsonData = jsonData + "\"FinalIdentifier\":\"" + finalIdentifier + "\",";
            jsonData = jsonData + "\"LoginPlatform\":\"Android\"";
        }
        else {
            jsonData = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
            jsonData = jsonData + "\"Password\":\"" + Constants.encryptedPassword + "\",";
            jsonData = jsonData + "\"FinalIdentifier\":\"" + finalIdentifier + "\",";
            jsonData = jsonData + "\"LoginPlatform\":\"Android\",";
            jsonData = jsonData + "\"CurrentAccessToken\":\"" + currentAccessToken + "\"";
        }
        jsonData = jsonData + "}";
        return jsonData;
    }

    /**
     * Gets the device id for device.
     * 
     * @return the device id for device
     */
    private String getDeviceIdForDevice( final String finalIdentifier, final String applicationType, final String applicationRevision ) {
        // Makes three calls in order: get an access token with the login JSON, request a device id
        // with that token, then expire the token with the JSON that includes it.
        // currentAccessToken must be set before the expiry JSON is built. A UserStatus other than
        // Valid, or any exception, yields an empty string, which the callers store as the device
        // id.
        String deviceId = "";
        try {
            final String webResponse = GetAccessTokenService.callWebErvice( getAccessTokenJsonData( true, finalIdentifier ) );
            final Gson gson = new Gson( );
            final AccessToken accessToken = gson.fromJson( webResponse, AccessToken.class );
            if ( accessToken.getUserStatus( ).equals( "Valid" ) ) {
                currentAccessToken = "";
                currentAccessToken = accessToken.getAccessToken( );
                deviceId = GetDeviceIdService.getDeviceIdForDevice( finalIdentifier, applicationType, applicationRevision, currentAccessToken );
                ExpireAccessTokenService.callWebErvice( getAccessTokenJsonData( false, finalIdentifier ) );
            }
            else {
                deviceId = "";
            }
        } catch ( final Exception e ) {
            Log.e( TAG, "getDeviceIdForDevice()", e );
            log.error( "getDeviceIdForDevice() - ", e );
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Copies the validated server user into Constants and commits the e-mail and salt to
     * LOGIN_USER_DETAILS for later offline logins. When the response has no Settings, the
     * settings, glucose and activity values are taken from local rows of the current USER_ID and
     * written back into validateUser, so the reads below still work.
     */
    private void setDetails( ) throws ParseException, java.text.ParseException {

        Constants.FIRST_NAME = validateUser.getFirstName( );
        Constants.LAST_NAME = validateUser.getLastName( );
        final String dobTime = validateUser.getDOB( );
        final SimpleDateFormat simpleDateTimeFor = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault( ) );
        // DOB must match yyyy-MM-dd'T'HH:mm:ss. The parsed value is moved to local midnight and
        // reformatted with milliseconds, so a DOB ending in T08:45:00 becomes T00:00:00.000 on the
        // same day.
        final Date DOB = simpleDateTimeFor.parse( dobTime );
        final Calendar calendar = Calendar.getInstance( );
        calendar.setTime( DOB );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        long timestamp = calendar.getTimeInMillis( );
        final Date updatedDOB = new Date( timestamp );
        final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault( ) );
        Constants.DOB = format.format( updatedDOB );
        Constants.Gender = validateUser.getGender( );
        Constants.HeightCM = validateUser.getHeightCm( );
        Constants.HeightFeet = validateUser.getHeightFeet( );
        Constants.HeightInch = validateUser.getHeightInch( );
        Constants.EMAIL_ID = validateUser.getEmail( );
        Constants.PASSWORD = etLogInPassword.getText( ).toString( );
        Constants.encryptedPassword = validateUser.getEncryptedPassword( );
        Constants.FINAL_IDENTIFIER = validateUser.getFinalIdentifier( );
        Constants.Gender = validateUser.getGender( );
        if ( validateUser.getSettings( ) == null ) {
            validateUser.Settings = settingsDataHelper.getCurrentUserSettings( Constants.USER_ID );
            setUserSettings(validateUser.Settings);

            validateUser.GlucoseSettings = settingsDataHelper.getGlucoseSettingsForUser( );
            setGlucoseSettings(validateUser.GlucoseSettings);

            validateUser.ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID);
            setActivitySensorSettings( validateUser.ActivitySensorSettings );

        }

        Constants.LANGUAGE = validateUser.getSettings( ).getLanguage( );
        Constants.METRIC_FORMAT = validateUser.getSettings( ).getMetricFormat( );
        // IMPERIAL selects Fahrenheit, and every other metric format selects Celsius.
        Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals( Constants.IMPERIAL ) ? "Fahrenheit" : "Celsius"; // $NON-NLS-1$ //$NON-NLS-2$
        Constants.DATE_FORMAT = validateUser.getSettings( ).getDateFormat( );
        Constants.TIME_FORMAT = validateUser.getSettings( ).getTimeFormat( );
        Constants.TargetStartValue_mgdl = Float.valueOf( validateUser.getGlucoseSettings( ).getTargetStartValue_mgdl( ) );
        Constants.TargetEndValue_mgdl = Float.valueOf( validateUser.getGlucoseSettings( ).getTargetEndValue_mgdl( ) );
        Constants.TargetStartValue_mmol = Float.valueOf( validateUser.getGlucoseSettings( ).getTargetStartValue_mmol( ) );
        Constants.TargetEndValue_mmol = Float.valueOf( validateUser.getGlucoseSettings( ).getTargetEndValue_mmol( ) );
        Constants.DisplayUnit = validateUser.getGlucoseSettings( ).getDisplayUnit( );

        // Only goal steps, goal sleep and goal are set here. The rest of the activity settings
        // come later, from insertActivitySensorSettings or setAsSettingsDetails.
        Constants.currentUserActivitySensorSettings.setGoalSteps(validateUser.getActivitySensorSettings().getGoalSteps());
        Constants.currentUserActivitySensorSettings.setGoalSleep(validateUser.getActivitySensorSettings().getGoalSleep());
        Constants.currentUserActivitySensorSettings.setGoal(validateUser.getActivitySensorSettings().getGoal());

        final SharedPreferences sharedPreferences = getSharedPreferences( LOGIN_USER_DETAILS, MODE_PRIVATE );
        final SharedPreferences.Editor sheredPreferencesEditor = sharedPreferences.edit( );
        sheredPreferencesEditor.putString( LOGIN_USER_EMAIL, validateUser.getEmail( ) );
        sheredPreferencesEditor.putString( LOGIN_USER_SALT, validateUser.getSalt( ) );
        sheredPreferencesEditor.commit( );
    }

    /**
     * Sets the updatesite user details.
     */
    private void setUpdatesiteUserDetails( ) {
        Constants.FIRST_NAME = validateUser.getFirstName( );
        Constants.LAST_NAME = validateUser.getLastName( );
        Constants.EMAIL_ID = validateUser.getEmail( );
        Constants.PASSWORD = etLogInPassword.getText( ).toString( );
        Constants.KEY_IDENTIFIER = validateUser.getKeyIdentifier( );
    }

    /**
     * Gets the user content values.
     * 
     * @return the user content values
     * @throws Exception
     */
    private ContentValues getUserContentValues( ) throws Exception {
        // Values for a new local User row from the server response. DOB and CreatedDate are parsed
        // with the same pattern as in setDetails and stored as epoch milliseconds in double form,
        // while GlobalTime is kept as text. UserId is left out so the database assigns it.
        Constants.encryptedPassword = validateUser.getEncryptedPassword( );
        final ContentValues userContentValues = new ContentValues( );
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault( ) );
        final String dobTime = validateUser.getDOB( );
        final Date dob = simpleDateFormat.parse( dobTime );
        final Date globalTime = simpleDateFormat.parse( validateUser.getGlobalTime( ).toString( ) );
        userContentValues.put( "FirstName", validateUser.getFirstName( ) );
        userContentValues.put( "LastName", validateUser.getLastName( ) );
        userContentValues.put( "Gender", validateUser.getGender( ) );
        userContentValues.put( "DOB", (double) dob.getTime( ) );
        userContentValues.put( "HeightCM", validateUser.getHeightCm( ) );
        userContentValues.put( "HeightFeet", validateUser.getHeightFeet( ) );
        userContentValues.put( "HeightInch", validateUser.getHeightInch( ) );
        userContentValues.put( "EMailId", validateUser.getEmail( ) );
        userContentValues.put( "Password", validateUser.getEncryptedPassword( ) );
        userContentValues.put( "CreatedDate", (double) globalTime.getTime( ) );
        userContentValues.put( "ShowTutorial", true );
        userContentValues.put( "IsNewRecord", true );
        userContentValues.put( "IsGuestUser", Constants.IS_GUEST );
        userContentValues.put( "GlobalTime", validateUser.getGlobalTime( ).toString( ) );
        userContentValues.put( "FinalIdentifier", validateUser.getFinalIdentifier( ) );
        userContentValues.put( "DeviceId", Constants.APP_DEVICE_ID );
        userContentValues.put( "Source", validateUser.getSource( ) );
        return userContentValues;
    }
    /**
     * Gets the system setting content values.
     * 
     * @return the system setting content values
     */
    private ContentValues getSystemSettingContentValues( ) {
        // Version is put twice. ContentValues keeps the last put, so the stored value is the word
        // Version followed by the installed versionName, or an empty string when the package
        // lookup fails.
        final ContentValues defaultSystemSettingsContentValues = new ContentValues( );
        defaultSystemSettingsContentValues.put( "UserId", Constants.USER_ID );
        defaultSystemSettingsContentValues.put( "DateFormat", validateUser.getSettings( ).getDateFormat( ) );
        defaultSystemSettingsContentValues.put( "TimeFormat", validateUser.getSettings( ).getTimeFormat( ) );
        defaultSystemSettingsContentValues.put( "MetricFormat", validateUser.getSettings( ).getMetricFormat( ) );
        defaultSystemSettingsContentValues.put( "Language", validateUser.getSettings( ).getLanguage( ) );
        defaultSystemSettingsContentValues.put( "Version", validateUser.getSettings( ).getVersion( ) );
        defaultSystemSettingsContentValues.put( "FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK );
        defaultSystemSettingsContentValues.put( "GlobalTime", validateUser.getSettings( ).getGlobalTime( ) );
        // CreatedDate takes the user's global time rather than a date from the settings.
        defaultSystemSettingsContentValues.put( "CreatedDate", validateUser.getGlobalTime( ) );
        defaultSystemSettingsContentValues.put( "UpdatedDate", validateUser.getSettings( ).getUpdatedDate( ) );
        defaultSystemSettingsContentValues.put( "Revision", validateUser.getSettings( ).getRevision( ) );
        defaultSystemSettingsContentValues.put( "DeletedDate", validateUser.getSettings( ).getDeletedDate( ) );
        defaultSystemSettingsContentValues.put( "IsDeleted", validateUser.getSettings( ).getIsDeleted( ) );
        defaultSystemSettingsContentValues.put( "IsNewRecord", validateUser.getSettings( ).getIsNewRecord( ) );
        defaultSystemSettingsContentValues.put( "Source", validateUser.getSettings( ).getSource( ) );
        String appVersion = "";
        final PackageManager manager = getPackageManager( );
        try {
            final PackageInfo info = manager.getPackageInfo( getPackageName( ), 0 );
            appVersion = "Version " + info.versionName; //$NON-NLS-1$
        } catch ( final PackageManager.NameNotFoundException e ) {
            appVersion = "";
        }
        defaultSystemSettingsContentValues.put( "Version", appVersion );
        return defaultSystemSettingsContentValues;
    }

    /**
     * Fills the shared Constants.currentUserActivitySensorSettings from the server values and
     * inserts it through the settings helper. Goal starts at 0. BMR comes from
     * Utilities.calculateBMR and falls back to 0 if that throws. Any other failure is logged, and
     * the insert is skipped.
     */
    private void insertActivitySensorSettings( final ActivitySensorSettings activitySensorSettings ) {
        try {

            Constants.currentUserActivitySensorSettings.setUserId( Constants.USER_ID );
            Constants.currentUserActivitySensorSettings.setGoalSteps( activitySensorSettings.getGoalSteps( ) );
            Constants.currentUserActivitySensorSettings.setStrideWalkCM( activitySensorSettings.getStrideWalkCM( ) );
            Constants.currentUserActivitySensorSettings.setStrideWalkFt( activitySensorSettings.getStrideWalkFt( ) );
            Constants.currentUserActivitySensorSettings.setStrideWalkInch( activitySensorSettings.getStrideWalkInch( ) );
            Constants.currentUserActivitySensorSettings.setStrideRunCM( activitySensorSettings.getStrideRunCM( ) );
            Constants.currentUserActivitySensorSettings.setStrideRunFt( activitySensorSettings.getStrideRunFt( ) );
            Constants.currentUserActivitySensorSettings.setStrideRunInch( activitySensorSettings.getStrideRunInch( ) );
            Constants.currentUserActivitySensorSettings.setGoalUnit( activitySensorSettings.getGoalUnit( ) );
            Constants.currentUserActivitySensorSettings.setGoal( 0 );
            Constants.currentUserActivitySensorSettings.setGoalSleep( activitySensorSettings.getGoalSleep( ) );
            Constants.currentUserActivitySensorSettings.setAlarmStatus( activitySensorSettings.getAlarmStatus( ) );
            Constants.currentUserActivitySensorSettings.setAlarmHour( activitySensorSettings.getAlarmHour( ) );
            Constants.currentUserActivitySensorSettings.setAlarmMinute( activitySensorSettings.getAlarmMinute( ) );
            Constants.currentUserActivitySensorSettings.setMacAddress( activitySensorSettings.getMacAddress( ) );
            Constants.currentUserActivitySensorSettings.setOver100PctGoal( activitySensorSettings.getOver100PctGoal( ) );
            Constants.currentUserActivitySensorSettings.setWeightKg( activitySensorSettings.getWeightKg( ) );
            Constants.currentUserActivitySensorSettings.setWeightPound( activitySensorSettings.getWeightPound( ) );
            // CalorieBurnedPerStep is derived from weight as weightKg times 693 minus 4500. For 70
            // kg that is 48510 minus 4500, which is 44010.
            Constants.currentUserActivitySensorSettings
                    .setCalorieBurnedPerStep( Constants.currentUserActivitySensorSettings.getWeightKg( ) * 693.0F - 4500.0F );
            int bmrValue = 0;
            try {
                bmrValue = Utilities.calculateBMR( Constants.currentUserActivitySensorSettings.getWeightKg( ) );
            } catch ( final Exception e ) {
                e.printStackTrace( );
            }
            Constants.currentUserActivitySensorSettings.setCreatedDate( activitySensorSettings.getCreatedDate( ) );
            // UpdatedDate is set to the server's created date, so a newly inserted row starts with
            // both dates equal.
            Constants.currentUserActivitySensorSettings.setUpdatedDate( activitySensorSettings.getCreatedDate( ) );
            Constants.currentUserActivitySensorSettings.setGlobalTime( activitySensorSettings.getGlobalTime( ) );
            Constants.currentUserActivitySensorSettings.setSource( activitySensorSettings.getSource( ) );
            Constants.currentUserActivitySensorSettings.setUpdatedSource( activitySensorSettings.getUpdatedSource( ) );
            Constants.currentUserActivitySensorSettings.setBMR( bmrValue );
            Constants.currentUserActivitySensorSettings.setCalorieGoal( activitySensorSettings.getCalorieGoal( ) );

            settingsDataHelper.insertASSettingsForHC( Constants.currentUserActivitySensorSettings );

        } catch ( final Exception e ) {
            Log.d( TAG, "insertActivitySensorSettings : " + e );
            e.printStackTrace( );
        }
    }

    /**
     * Values for a new row from the i-th server duration setting. CreatedDate is the user's global
     * time, and Revision is the user's revision.
     */
    private ContentValues getDeviceClassSettingContentValues( final int i ) {
        final ContentValues deviceClassDurationSettingsContentValues = new ContentValues( );
        deviceClassDurationSettingsContentValues.put( "UserId", Constants.USER_ID );
        deviceClassDurationSettingsContentValues.put( "DeviceClassId", validateUser.getDeviceClassDurationSetting( ).get( i ).getDeviceClassId( ) );
        deviceClassDurationSettingsContentValues.put( "Duration", validateUser.getDeviceClassDurationSetting( ).get( i ).getDuration( ) );
        deviceClassDurationSettingsContentValues.put( "StartTime", validateUser.getDeviceClassDurationSetting( ).get( i ).getStartTime( ) );
        deviceClassDurationSettingsContentValues.put( "EndTime", validateUser.getDeviceClassDurationSetting( ).get( i ).getEndTime( ) );
        deviceClassDurationSettingsContentValues.put( "CreatedDate", validateUser.getGlobalTime( ) );
        deviceClassDurationSettingsContentValues.put( "UpdatedDate", validateUser.getDeviceClassDurationSetting( ).get( i ).getUpdatedDate( ) );
        deviceClassDurationSettingsContentValues.put( "Revision", validateUser.getRevision( ) );
        deviceClassDurationSettingsContentValues.put( "DeletedDate", validateUser.getDeviceClassDurationSetting( ).get( i ).getDeletedDate( ) );
        deviceClassDurationSettingsContentValues.put( "GlobalTime", validateUser.getDeviceClassDurationSetting( ).get( i ).getGlobalTime( ) );
        deviceClassDurationSettingsContentValues.put( "Source", validateUser.getDeviceClassDurationSetting( ).get( i ).getSource( ) );
        return deviceClassDurationSettingsContentValues;
    }
    /**
     * Gets the glucose settings content values.
     * 
     * @return the glucose settings content values
     */
    private ContentValues getGlucoseSettingsContentValues( ) {
        // IsNewRecord is put twice and ContentValues keeps the last put, so new glucose rows get
        // true. GlobalTime and CreatedDate both take the user's global time rather than the
        // glucose settings' own.
        final ContentValues glucoseSettingsContentValues = new ContentValues( );
        glucoseSettingsContentValues.put( "UserId", Constants.USER_ID );
        glucoseSettingsContentValues.put( "DisplayUnit", validateUser.getGlucoseSettings( ).getDisplayUnit( ) );
        glucoseSettingsContentValues.put( "TargetStartValue_mmol", Double.valueOf( validateUser.getGlucoseSettings( ).getTargetStartValue_mmol( ) ) );
        glucoseSettingsContentValues.put( "TargetEndValue_mmol", Double.valueOf( validateUser.getGlucoseSettings( ).getTargetEndValue_mmol( ) ) );
        glucoseSettingsContentValues.put( "TargetStartValue_mgdl", Double.valueOf( validateUser.getGlucoseSettings( ).getTargetStartValue_mgdl( ) ) );
        glucoseSettingsContentValues.put( "TargetEndValue_mgdl", Double.valueOf( validateUser.getGlucoseSettings( ).getTargetEndValue_mgdl( ) ) );
        glucoseSettingsContentValues.put( "CreatedDate", validateUser.getGlobalTime( ) );
        glucoseSettingsContentValues.put( "Revision", validateUser.getGlucoseSettings( ).getRevision( ) );
        glucoseSettingsContentValues.put( "IsDeleted", validateUser.getGlucoseSettings( ).getIsDeleted( ) );
        glucoseSettingsContentValues.put( "IsNewRecord", validateUser.getGlucoseSettings( ).getIsNewRecord( ) );
        glucoseSettingsContentValues.put( "GlobalTime", validateUser.getGlobalTime( ) );
        glucoseSettingsContentValues.put( "IsNewRecord", true );
        glucoseSettingsContentValues.put( "Source", validateUser.getGlucoseSettings( ).getSource( ) );
        return glucoseSettingsContentValues;
    }

    /**
     * Deleted user all information.
     */

    private void deleteUserDetails( ) {
        // Deletes the local user for the current session id through UserDataHelper. It then resets
        // the session fields and the device configurations and current device users held in
        // Constants. The activity settings object is replaced by a new empty instance rather than
        // left null, because later login steps call setters on it.
        userDataHelper.deleteUser( Constants.USER_ID, this );
        Constants.USER_ID = 0;
        Constants.PASSWORD = "";
        Constants.FIRST_NAME = "";
        Constants.LAST_NAME = "";
        Constants.DOB = "";
        Constants.HeightCM = 0;
        Constants.HeightFeet = 0;
        Constants.HeightInch = 0;
        Constants.IS_CLOUD = false;
        Constants.IS_GUEST = false;
        Constants.Gender = 0;
        Constants.FINAL_IDENTIFIER = "";
        Constants.APP_DEVICE_ID = null;
        Constants.BM75DeviceConfiguration = null;
        Constants.BM67DeviceConfiguration = null;
        Constants.BC57DeviceConfiguration = null;
        Constants.BM81DeviceConfiguration = null;
        Constants.SBM37DeviceConfiguration = null;
        Constants.SBC53DeviceConfiguration = null;
        Constants.GL50DeviceConfiguration = null;
        Constants.PO60DeviceConfiguration = null;
        Constants.SBM67DeviceConfiguration = null;
        Constants.FT95DeviceConfiguration = null;
        Constants.currentSBM67User = null;
        Constants.currentBm75User = null;
        Constants.currentBM67User = null;
        Constants.currentSBM37User = null;
        Constants.currentSBC53User = null;
        Constants.currentBc57User = null;
        Constants.currentBm81User = null;
        Constants.currentUserActivitySensorSettings = null;
        Constants.currentUserActivitySensorSettings = new ActivitySensorSettings( );
        Constants.currentGS435User = null;
        Constants.GS435DeviceConfiguration = null;
        Constants.BF720DeviceConfiguration = null;
        Constants.currentBF720User = null;

    }

    /**
     * Hide progress dialog.
     */
    private void hideProgressDialog(final String msgPrint) {
        // The label only identifies the caller in the error log. Dismiss errors are logged and
        // swallowed so the task flow continues.
        try {
            if ( progressDialog != null ) {
                if ( progressDialog.isShowing( ) ) {
                    progressDialog.dismiss( );
                }
            }
        }
        catch ( final Exception e ) {
            log.error(TAG + " " + msgPrint + " hideProgressDialog - error:" + e.toString( ) + ", " + e.getCause( ) );
        }
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog( final String msgPrint ) {
        // Shows the shared dialog only if it exists and is not already visible, so repeated calls
        // from chained tasks show it once.
        try {
            if ( progressDialog != null ) {
                if ( !progressDialog.isShowing( ) ) {
                    progressDialog.show( );
                }
            }
        }
        catch ( final Exception e ) {
            log.error( TAG + " " + msgPrint + " showProgressDialog - error:" + e.toString( ) + ", " + e.getCause( ) );
        }
    }

    /**
     * Sets the as settings details.
     */
    private void setAsSettingsDetails( ) {
        // Loads the session user's ASSettings row into the Constants step and stride fields and
        // into currentUserActivitySensorSettings. Integer flags become true when greater than 0,
        // and Goal is set from GoalSteps. With no row, nothing changes.
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        final Cursor cur = database.rawQuery( "Select * from ASSettings where UserId=" + Constants.USER_ID, null );
        if ( cur != null ) {
            if ( cur.getCount( ) > 0 ) {
                cur.moveToFirst( );
                Constants.GoalSteps = cur.getInt( cur.getColumnIndex( "GoalSteps" ) );
                Constants.StrideWalkFt = cur.getInt( cur.getColumnIndex( "StrideWalkFt" ) );
                Constants.StrideWalkCm = cur.getInt(cur.getColumnIndex("StrideWalkCm"));
                Constants.StrideWalkInch = cur.getInt(cur.getColumnIndex("StrideWalkInch"));
                Constants.StrideRunCm = cur.getInt(cur.getColumnIndex("StrideRunCm"));
                Constants.StrideRunFt = cur.getInt(cur.getColumnIndex("StrideRunFt"));
                Constants.StrideRunInch = cur.getInt(cur.getColumnIndex("StrideRunInch"));

                Constants.currentUserActivitySensorSettings.setUserId( Constants.USER_ID );
                Constants.currentUserActivitySensorSettings.setGoalSteps( cur.getInt( cur.getColumnIndex( "GoalSteps" ) ) );
                Constants.currentUserActivitySensorSettings.setWeightKg( cur.getInt( cur.getColumnIndex( "WeightKg" ) ) );
                Constants.currentUserActivitySensorSettings.setWeightPound( cur.getInt( cur.getColumnIndex( "WeightPound" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideWalkCM( cur.getInt( cur.getColumnIndex( "StrideWalkCm" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideWalkFt( cur.getInt( cur.getColumnIndex( "StrideWalkFt" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideWalkInch( cur.getInt( cur.getColumnIndex( "StrideWalkInch" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideRunCM( cur.getInt( cur.getColumnIndex( "StrideRunCm" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideRunFt( cur.getInt( cur.getColumnIndex( "StrideRunFt" ) ) );
                Constants.currentUserActivitySensorSettings.setStrideRunInch( cur.getInt( cur.getColumnIndex( "StrideRunInch" ) ) );
                Constants.currentUserActivitySensorSettings.setCreatedDate( cur.getString( cur.getColumnIndex( "CreatedDate" ) ) );
                Constants.currentUserActivitySensorSettings.setUpdatedDate( cur.getString( cur.getColumnIndex( "UpdatedDate" ) ) );
                Constants.currentUserActivitySensorSettings.setRevision( cur.getInt( cur.getColumnIndex( "Revision" ) ) );
                Constants.currentUserActivitySensorSettings.setDeletedDate( cur.getString( cur.getColumnIndex( "DeletedDate" ) ) );
                Constants.currentUserActivitySensorSettings.setIsDeleted( cur.getInt( cur.getColumnIndex( "IsDeleted" ) ) > 0 ? true : false );
                Constants.currentUserActivitySensorSettings.setGlobalTime( cur.getString( cur.getColumnIndex( "GlobalTime" ) ) );
                Constants.currentUserActivitySensorSettings.setIsNewRecord( cur.getInt( cur.getColumnIndex( "IsNewRecord" ) ) > 0 ? true : false );
                Constants.currentUserActivitySensorSettings.setSource( cur.getString( cur.getColumnIndex( "Source" ) ) );
                Constants.currentUserActivitySensorSettings.setUpdatedSource( cur.getString( cur.getColumnIndex( "UpdatedSource" ) ) );
                Constants.currentUserActivitySensorSettings.setGoalUnit( cur.getInt( cur.getColumnIndex( "GoalUnit" ) ) );
                Constants.currentUserActivitySensorSettings.setGoalSleep( cur.getInt( cur.getColumnIndex( "GoalSleep" ) ) );
                Constants.currentUserActivitySensorSettings.setAlarmStatus( cur.getInt( cur.getColumnIndex( "AlarmStatus" ) ) > 0 ? true : false );
                Constants.currentUserActivitySensorSettings.setAlarmHour( cur.getInt( cur.getColumnIndex( "AlarmHour" ) ) );
                Constants.currentUserActivitySensorSettings.setAlarmMinute( cur.getInt( cur.getColumnIndex( "AlarmMinute" ) ) );
                Constants.currentUserActivitySensorSettings.setMacAddress( cur.getString( cur.getColumnIndex( "MACAddress" ) ) );
                Constants.currentUserActivitySensorSettings.setOver100PctGoal( cur.getInt( cur.getColumnIndex( "Over100PctGoal" ) ) > 0 ? true : false );
                Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep( cur.getInt( cur.getColumnIndex( "CalorieBurnedPerStep" ) ) );
                Constants.currentUserActivitySensorSettings.setBMR( cur.getInt( cur.getColumnIndex( "BMR" ) ) );
                Constants.currentUserActivitySensorSettings.setCalorieGoal( cur.getInt( cur.getColumnIndex( "CalorieGoal" ) ) );
                Constants.currentUserActivitySensorSettings.setGoal( cur.getInt( cur.getColumnIndex( "GoalSteps" ) ) );
            }
        }
        cur.close( );
        DatabaseManager.getInstance( ).closeDatabase( );
    }

    @Override
    public void onDestroy() {
        super.onDestroy( );
        // IS_NEW_TASK is set to true both here and in the finish() override, so the flag is raised
        // whichever way the screen closes.
        Constants.IS_NEW_TASK = true;
    }

    @Override
    public void onResume( ) {
        super.onResume( );
        if ( settingsDataHelper == null ) {
            settingsDataHelper = new SettingsDataHelper( this );
        }
    }

    @Override
    public void onBackPressed( ) {
        // Same rule as the back button in onClick: outside cloud mode the welcome screen is
        // started before the default back handling closes this one.
        if ( !Constants.IS_CLOUD ) {
            final Intent intent = new Intent( this, WelcomeScreenNew.class );
            startActivity( intent );
        }
        super.onBackPressed( );
    }

    @Override
    public void finish( ) {
        super.finish( );
        Constants.IS_NEW_TASK = true;
    }

/**
     * check whether user is already login with this account or not
     *
     * @return USER_EXISTS, ANOTHER_USER_EXISTS, INTERNET_NOT_WORKING or ERROR
     */
    private int checkForLoginUser( final String userName, final String password ) {
        // Local credential check in two steps. First a case-insensitive e-mail match is looked up;
        // without one, the result is ERROR when a network is up and INTERNET_NOT_WORKING
        // otherwise. If the e-mail is found but no row also matches the password, the result is
        // ANOTHER_USER_EXISTS. A full match loads the user into Constants and returns USER_EXISTS,
        // and any exception keeps the initial ERROR.
        int userOperationResult = ERROR;
        final SQLiteDatabase database = DatabaseManager.getInstance( ).openDatabase( );
        try {

            final Cursor userCursor = database.query("User", null, "UPPER(" + "EmailId" + ")" + "=?", new String[]{userName.toUpperCase()}, null, null, null);
            if (userCursor != null && userCursor.moveToFirst() && userCursor.getCount() > 0) {
                userCursor.close();
                // The password argument must already be in stored form, either the BCrypt suffix
                // or the DESede Base64 text, depending on which caller computed it.
                final Cursor cursor = database.query("User", null, "UPPER(" + "EmailId" + ")" + "=? AND " + "Password" + "=?", new String[]{userName.toUpperCase(), password}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                    final int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
                    // setUserDetails sets Constants.USER_ID to this user, and the IsLastActive
                    // update below depends on it.
                    setUserDetails(userDataHelper.getCurrentUserDetails(userId));
                    setUserSettings(settingsDataHelper.getCurrentUserSettings(userId));
                    setGlucoseSettings(settingsDataHelper.getGlucoseSettingsForUser());
                    setActivitySensorSettings(settingsDataHelper.getActivitySensorSettingsForUser(userId));
                    cursor.close();

                    final Cursor cur2 = database.query("User", null, "UserId=?", new String[]{String.valueOf(userId)}, null, null, null);
                    if (cur2 != null) {
                        if (cur2.moveToFirst()) {
                            if (cur2.getCount() > 0) {
                                ContentValues values = new ContentValues();
                                values.put("IsLastActive", true);
                                database.update("User", values, "UserId=" + Constants.USER_ID, null);
                            }
                        }
                    }
                    cur2.close();

                    // IS_OFFLINE_LOGIN is written only here in this class, and only when the match
                    // happened without a network.
                    if(!haveInternet()){
                        if(sharedPreferences!=null) {
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean(IS_OFFLINE_LOGIN, true);
                            editor.commit();
                        }
                    }
                    userOperationResult = USER_EXISTS;

                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    userOperationResult = ANOTHER_USER_EXISTS;
                }
            }else{
                if (userCursor != null) {
                    userCursor.close();
                }
                if(haveInternet()){
                    userOperationResult = ERROR;
                }else{
                    userOperationResult = INTERNET_NOT_WORKING;
                }
            }
        } catch(final Exception e){
            Log.e(TAG, "checkForLoginUser : " + e);
            log.error(TAG + " : checkForLoginUser", e );
        } finally {
            // The database is released only if it is still open, whichever branch ran.
            if(database!=null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return userOperationResult;
    }

    @Override
    public boolean haveInternet( ) {
        // Connected means the active network reports isConnected. When there is no active network,
        // the check reports offline.
        final NetworkInfo activeNetworkInfo = ( (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo( );
        return activeNetworkInfo != null && activeNetworkInfo.isConnected( );
    }

    /**
     * Retrun encrypted password for given password.
     *
     * @param password password
     * @return encrypted password.
     */
    private String getEncryptedPassword(final String password) {

        // Encrypts the UTF-8 password with DESede in ECB mode with PKCS5 padding. The key is the
        // 16-byte MD5 digest of Constants.MD5_HASH_KEY. The ciphertext is returned as Base64
        // without line breaks, and any failure yields an empty string.
        String encryptedPassword;
        try {
            String tempPassword = password;
            byte[] plainTextBytes = tempPassword.getBytes("UTF-8");
            String encKey = Constants.MD5_HASH_KEY;
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(encKey.getBytes(), 0, encKey.length());
            byte[] md5key = digest.digest();
            final Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5key, "DESede"));
            byte[] encryptedBytes = cipher.doFinal(plainTextBytes);
            encryptedPassword = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);

        } catch(Exception e){
            encryptedPassword = "";
            e.printStackTrace();
            log.error("Problem in encrypt given password", e);
        }

        return encryptedPassword;

    }

    /**
     * Retrun hashed password for given password and salt.
     *
     * @param password password
     * @param salt salt
     * @return hashed password without the salt prefix.
     */
    private String getEncryptedPassword(final String password, final String salt) {

        // A BCrypt hash is 60 characters long. The version and cost take 7 of them and the salt
        // 22, so cutting off the first 29 leaves the 31-character hash part, which
        // checkForLoginUser compares with the Password column.
        return BCrypt.hashpw(password, salt).substring(29);
      }

    /**
     * Sets the user details.
     */
    private void setUserDetails( final UserDetails myuser ) throws java.text.ParseException {
        // Copies a local UserDetails record into the session Constants. USER_ID and APP_DEVICE_ID
        // come from the record, and DOB is moved to local midnight the same way as in setDetails.
        Constants.USER_ID = myuser.getUserId( );
        Constants.APP_DEVICE_ID = myuser.getDeviceId( );
        Constants.FIRST_NAME = myuser.getFirstName( );
        Constants.LAST_NAME = myuser.getLastName( );
        final String dobTime = myuser.getDOB( );

        final SimpleDateFormat simpleDateTimeFor = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault( ) );
        final java.util.Date DOB = simpleDateTimeFor.parse(dobTime);
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(DOB);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        long timestamp = calendar.getTimeInMillis();
        final java.util.Date updatedDOB = new java.util.Date(timestamp);

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", java.util.Locale.getDefault());
        Constants.DOB = format.format(updatedDOB);

        Constants.Gender = myuser.getGender( );
        Constants.HeightCM = myuser.getHeightCm( );
        Constants.HeightFeet = myuser.getHeightFeet( );
        Constants.HeightInch = myuser.getHeightInch( );
        Constants.EMAIL_ID = myuser.getEmail( );
        Constants.PASSWORD = etLogInPassword.getText( ).toString( );
        Constants.encryptedPassword = myuser.getPassword( );
        Constants.FINAL_IDENTIFIER = myuser.getFinalIdentifier( );
        Constants.Gender = myuser.getGender( );
    }

    private void setUserSettings( final Settings settings )
    {
        // Sets language, metric, temperature, date and time formats for the session. Temperature
        // is Fahrenheit only for IMPERIAL.
        Constants.LANGUAGE = settings.getLanguage( );
        Constants.METRIC_FORMAT = settings.getMetricFormat( );
        Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals( Constants.IMPERIAL ) ? "Fahrenheit" : "Celsius"; // $NON-NLS-1$ //$NON-NLS-2$
        Constants.DATE_FORMAT = settings.getDateFormat( );
        Constants.TIME_FORMAT = settings.getTimeFormat( );
    }

    private void setGlucoseSettings( final GlucoseSettings glucoseSettings )
    {
        // The four glucose targets are converted with Float.valueOf and stored in the session
        // Constants together with the display unit.
        Constants.TargetStartValue_mgdl = Float.valueOf( glucoseSettings.getTargetStartValue_mgdl( ) );
        Constants.TargetEndValue_mgdl = Float.valueOf( glucoseSettings.getTargetEndValue_mgdl( ) );
        Constants.TargetStartValue_mmol = Float.valueOf( glucoseSettings.getTargetStartValue_mmol( ) );
        Constants.TargetEndValue_mmol = Float.valueOf( glucoseSettings.getTargetEndValue_mmol( ) );
        Constants.DisplayUnit = glucoseSettings.getDisplayUnit( );
    }

    /**
     * Set the ActivitySensorSettings related to the device
     */
    private void setActivitySensorSettings( final ActivitySensorSettings activitySensorSettings )
    {
        // Copies every field of a local activity-settings record into the shared object. A null or
        // empty MAC address becomes an empty string, and Goal mirrors GoalSteps.
        Constants.currentUserActivitySensorSettings.setUserId( activitySensorSettings.getUserId() );
        Constants.currentUserActivitySensorSettings.setGoalSteps( activitySensorSettings.getGoalSteps( ) );
        Constants.currentUserActivitySensorSettings.setWeightKg( activitySensorSettings.getWeightKg( ) );
        Constants.currentUserActivitySensorSettings.setWeightPound( activitySensorSettings.getWeightPound( ) );
        Constants.currentUserActivitySensorSettings.setStrideWalkCM( activitySensorSettings.getStrideWalkCM( ) );
        Constants.currentUserActivitySensorSettings.setStrideWalkFt( activitySensorSettings.getStrideWalkFt( ) );
        Constants.currentUserActivitySensorSettings.setStrideWalkInch( activitySensorSettings.getStrideWalkInch( ) );
        Constants.currentUserActivitySensorSettings.setStrideRunCM( activitySensorSettings.getStrideRunCM( ) );
        Constants.currentUserActivitySensorSettings.setStrideRunFt( activitySensorSettings.getStrideRunFt( ) );
        Constants.currentUserActivitySensorSettings.setStrideRunInch( activitySensorSettings.getStrideRunInch( ) );
        Constants.currentUserActivitySensorSettings.setCreatedDate( activitySensorSettings.getCreatedDate( ) );
        Constants.currentUserActivitySensorSettings.setUpdatedDate( activitySensorSettings.getUpdatedDate( ) );
        Constants.currentUserActivitySensorSettings.setRevision( activitySensorSettings.getRevision( ) );
        Constants.currentUserActivitySensorSettings.setDeletedDate( activitySensorSettings.getDeletedDate( ) );
        Constants.currentUserActivitySensorSettings.setIsDeleted( activitySensorSettings.getIsDeleted( ) );
        Constants.currentUserActivitySensorSettings.setGlobalTime( activitySensorSettings.getGlobalTime( ) );
        Constants.currentUserActivitySensorSettings.setIsNewRecord( activitySensorSettings.getIsNewRecord( ) );
        Constants.currentUserActivitySensorSettings.setSource( activitySensorSettings.getSource( ) );
        Constants.currentUserActivitySensorSettings.setUpdatedSource( activitySensorSettings.getUpdatedSource( ) );
        Constants.currentUserActivitySensorSettings.setGoalUnit( activitySensorSettings.getGoalUnit( ) );
        Constants.currentUserActivitySensorSettings.setGoalSleep( activitySensorSettings.getGoalSleep( ) );
        Constants.currentUserActivitySensorSettings.setAlarmStatus( activitySensorSettings.getAlarmStatus( ) );
        Constants.currentUserActivitySensorSettings.setAlarmHour( activitySensorSettings.getAlarmHour( ) );
        Constants.currentUserActivitySensorSettings.setAlarmMinute( activitySensorSettings.getAlarmMinute( ) );
        if(activitySensorSettings.getMacAddress( ) != null && activitySensorSettings.getMacAddress( ).length( ) > 0){
            Constants.currentUserActivitySensorSettings.setMacAddress( activitySensorSettings.getMacAddress( ) );
        }else {
            Constants.currentUserActivitySensorSettings.setMacAddress( "" );
        }
        Constants.currentUserActivitySensorSettings.setOver100PctGoal( activitySensorSettings.getOver100PctGoal( ) );
        Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep( activitySensorSettings.getCalorieBurnedPerStep( ) );
        Constants.currentUserActivitySensorSettings.setBMR( activitySensorSettings.getBMR( ) );
        Constants.currentUserActivitySensorSettings.setCalorieGoal( activitySensorSettings.getCalorieGoal( ) );
        Constants.currentUserActivitySensorSettings.setGoal( activitySensorSettings.getGoalSteps() );
    }

    /**
     * The Class WebServiceTask to send web service.
     */
    private class WebServiceTask extends AsyncTask<Void, Void, Void> {

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute( ) {
            if ( progressDialog == null ) {
                progressDialog = new ProgressDialog( LogInScreenNew.this );
            }
            progressDialog.setMessage( getResources( ).getString( R.string.login_dialog_desc ) );
            progressDialog.setCancelable( false );
            showProgressDialog("WebServiceTask onPreExecute");
        }

        /**
         * Call web Service.
         * 
         * 
         * @return the void
         */
        @Override
        protected Void doInBackground( final Void ... arg0 ) {
            // Calls the validate-user service with the typed e-mail and password and leaves the
            // raw JSON in the webResponse field. On failure the field is set to null and the
            // dialog is hidden on the main thread.
            try {
                log.error( "Calling Webservice GetValidateUserService" );
                webResponse = GetValidateUserService.callWebErvice( userEmail, userPassword );
            }
            catch ( final Exception e ) {
                Log.e( TAG, "WebServiceTask", e );
                log.error( "WebServiceTask - ", e );
                webResponse = null;
                runOnUiThread( new Runnable( ) {

                    @Override
                    public void run( ) {
                        hideProgressDialog("WebServiceTask doInBackground");
                    }
                } );
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute( final Void arg0 ) {
            try {
                log.error( "Getting Response from Webservice" );
                // userOperations takes over on the main thread. A null webResponse leads it to the
                // local check with the stored salt, and anything it throws here shows the
                // server-failure message.
                userOperations( );
                
            } catch ( final Exception e ) {
                Log.e( TAG, "WebServiceTask", e );
                log.error( "WebServiceTask - ", e );
                hideProgressDialog("WebServiceTask onPostExecute");
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getResources( ).getString( R.string.ServerRequest_Msg_Failed ) );
                }
            }
        }
    }
    /**
     * The Class ForgotPasswordTask used to get forgot password information
     * from server.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute( ) {
            if ( progressDialog == null  )
            {
                progressDialog = new ProgressDialog( LogInScreenNew.this );
            }
            progressDialog.setMessage( getResources( ).getString( R.string.login_dialog_desc ) );
            progressDialog.setCancelable( false );
            showProgressDialog("ForgotPasswordTask onPreExecute");
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground( final String ... userEmail ) {
            String response = "";
            try {
                // The address is read from the field again rather than from the task parameter. An
                // IOException turns into an empty response.
                response = GetSendUserForgotPasswordService.getUserForgotPasswordMail( etLogInEmail.getText( ).toString( ).trim( ) );

            } catch ( final IOException e ) {
                e.printStackTrace( );
                response = "";
            }
            Log.d( TAG, "ForgotPassword Response : " + response );
            return response;
        }

        @Override
        protected void onPostExecute( final String result ) {
            hideProgressDialog("ForgotPasswordTask onPostExecute");
            String message;
            // Only two response strings are recognised. UserDoesNotExist shows the e-mail
            // validation message and ErrorInMailSending the sending-failure message; any other
            // text shows the mail-sent message.
            if ( result.equals( USER_DOES_NOT_EXIST ) ) {
                message = getString( R.string.Validations_EmailValidationMessage );

            }
            else if ( result.equals( ERROR_IN_MAIL_SENDING ) ) {
                message = getString( R.string.ForgotPassword_MailSendingFailed );
            }
            else {
                message = getString( R.string.ForgotPassword_MailSent );
            }
            if ( !LogInScreenNew.this.isFinishing( ) ) {
                showError( message );
            }
        }

    }

    /**
     * The Class CheckUserExistsTask checks the login against the locally
     * stored users.
     */
    private class CheckUserExistsTask extends AsyncTask<Void, Void, Integer> {

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute( ) {
            if ( progressDialog == null  )
            {
                progressDialog = new ProgressDialog( LogInScreenNew.this );
            }
            progressDialog.setMessage( getResources( ).getString( R.string.login_dialog_desc ) );
            progressDialog.setCancelable( false );
            showProgressDialog("CheckUserExistsTask onPreExecute");
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground( final  Void ... params  ) {
            // Local login. Both values stored at the last online login are required: if either the
            // e-mail or the salt is empty, the result is INTERNET_NOT_WORKING without touching the
            // database. Otherwise the typed password is hashed with the stored salt and checked
            // locally.
            int result = ERROR;
            final SharedPreferences sharedPreferences = getSharedPreferences( LOGIN_USER_DETAILS, MODE_PRIVATE );
            final String storedEmail = sharedPreferences.getString( LOGIN_USER_EMAIL, "" );
            final String storedSalt = sharedPreferences.getString( LOGIN_USER_SALT, "" );

            if((storedEmail != null && storedEmail.length() == 0) || (storedSalt != null && storedSalt.length() == 0)){
                result = INTERNET_NOT_WORKING;
            }else{
                // The typed e-mail, not the stored one, is what checkForLoginUser looks up. The
                // stored e-mail only decides whether a local login is possible at all.
                result = checkForLoginUser(etLogInEmail.getText().toString().trim(), getEncryptedPassword(etLogInPassword.getText().toString().trim(), storedSalt));
            }
            return result;
        }

        @Override
        protected void onPostExecute( final Integer result ) {
            hideProgressDialog("CheckUserExistsTask onPostExecute");
            // Each code from checkForLoginUser maps to one outcome. USER_EXISTS opens
            // TabbedActivity, INTERNET_NOT_WORKING shows the no-network warning,
            // ANOTHER_USER_EXISTS shows the offline invalid-credentials text, and ERROR shows the
            // server-failure message.
            if(result == USER_EXISTS) {
                final Intent intent = new Intent(LogInScreenNew.this, TabbedActivity.class);
                startActivity( intent );
                finish();
            }else if(result == INTERNET_NOT_WORKING){
                showError( getResources().getString(R.string.Warning_NoInternet));
            } else if(result == ANOTHER_USER_EXISTS){
                showError( getResources().getString(R.string.offline_login_invalid_credentials_message));
            } else if (result == ERROR){
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getString( R.string.ServerRequest_Msg_Failed ) );
                }
            }
        }
    }
    /**
     * Asks the server whether this app's synchronization version is accepted before any
     * credentials are sent. Its result decides whether the online login proceeds.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        /**
         * These codes are private to this task and compared with intValue in onPostExecute. The
         * value 9 is also the starting result in doInBackground.
         */
        final Integer SYNCVERSION_OTHERERROR = 9;
        final Integer SYNCVERSION_UPDATE = 8;
        final Integer SYNCVERSION_SUCCESS = 7;

        @Override
        protected void onPreExecute( ) {
            // No progress dialog is shown during this check; only a log line is written.
            log.error( "Check Synchronization Version" );
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            int result = SYNCVERSION_OTHERERROR;
            try {

                final String version = CheckSyncVersionService.callWebErvice();
                log.error("Synchronization Version Response : " + version);

                // A response containing a quoted Message key is treated as a server error.
                // Otherwise the text goes through Boolean.valueOf, so true in any letter case
                // means the versions match, and any other text, such as false, means an update is
                // needed.
                if (!version.contains("\"Message\"")) {
                    Boolean syncVersion = Boolean.valueOf(version);
                    if (syncVersion) {
                        log.error("Synchronization Version Match");
                        result = SYNCVERSION_SUCCESS;
                    } else if (!syncVersion) {
                        log.error("Synchronization Version Not Match");
                        result = SYNCVERSION_UPDATE;
                    } else {
                        log.error("Getting Other Error");
                        result = SYNCVERSION_OTHERERROR;
                    }
                } else {
                    log.error("Response contain message : Other Error");
                    result = SYNCVERSION_OTHERERROR;
                }
            } catch (final Exception e) {
                result = SYNCVERSION_OTHERERROR;
                Log.e(TAG, "CheckSyncVersion", e);
                log.error("CheckSyncVersion - ", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute( final Integer result ) {
            // Only a match continues to WebServiceTask. A version mismatch stops with a message,
            // and any other error falls back to the local check in CheckUserExistsTask.
            if ( result.intValue( ) == SYNCVERSION_UPDATE ) {
                if ( !LogInScreenNew.this.isFinishing( ) ) {
                    showError( getResources( ).getString( R.string.Synchronization_Version_NotMatched ));
                }
            }
            else if ( result.intValue( ) == SYNCVERSION_SUCCESS ) {
                new WebServiceTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if( result.intValue( ) == SYNCVERSION_OTHERERROR ) {
                new CheckUserExistsTask( ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

}
