/*
 * Lets the user view and change automatic synchronization settings, stored per user in the
 * UserSyncSettings table: auto sync on or off, Wi-Fi, mobile data, roaming and an interval in
 * seconds. onCreate wires the views, then loadUserSyncSettings fills them from the row for
 * Constants.USER_ID, or applies defaults when there is no row. The toolbar's save text checks the
 * interval and writes the row through setUserSyncSettings, which also copies three of the choices
 * into static Constants flags. It then returns the auto sync state to the caller as the
 * AutoSyncStatus result extra. Each database method opens and closes the database through the
 * DatabaseManager singleton.
 */
package com.cydezo.healthcoach.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.util.BaseActivity;

public class SynchronizationSettings extends BaseActivity {

    private String TAG = "SynchronizationSettings";

    // UI Element
    private Switch switchRoaming	= null;
    private Switch switchWifi		= null;
    private Switch switchMobileData	= null;
    private Switch switchAutomatic	= null;
    private EditText txtSeconds		= null;
    private LinearLayout layoutSynchSettings = null;
    private ImageView ivRoaming     = null;
    /**
     * Holds the last interval parsed by the save handler. It keeps its previous value, initially
     * 0, when the field is empty at save time.
     */
    private int seconds				= 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronization_settings);

        txtSeconds       	= (EditText) findViewById(R.id.txtSeconds);
        switchRoaming 		= (Switch) findViewById(R.id.switchRoaming);
        switchWifi 			= (Switch) findViewById(R.id.switchWifi);
        switchMobileData 	= (Switch) findViewById(R.id.switchMobileData);
        switchAutomatic 	= (Switch) findViewById(R.id.switchAutomatic);
        layoutSynchSettings = (LinearLayout) findViewById(R.id.layoutSyncSetting);

        // The field starts at 30 and keeps that value when loading finds no row or finds auto sync
        // off, because neither path touches the text.
        txtSeconds.setText("30");

        // This listener is registered before loadUserSyncSettings runs, so the setChecked calls
        // made while loading also fire it whenever they change the switch state.
        switchAutomatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked)
                {
                    layoutSynchSettings.setVisibility(View.VISIBLE);
                    // Turning auto sync on resets Wi-Fi to on and mobile data and roaming to off,
                    // replacing the choices the user made earlier on this screen.
                    setDefaults();
                }
                else
                {
                    // Hiding the layout leaves the other switches as they are, and their states
                    // are still saved.
                    layoutSynchSettings.setVisibility(View.GONE);
                }
            }
        });
        ivRoaming = (ImageView) findViewById(R.id.ivRoaming);
        ivRoaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showError(getString(R.string.SynchronizationDetail_info_Roaming));
            }
        });

        loadUserSyncSettings();
        displayToolbar();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView)toolbar.findViewById(R.id.ivInfo);
        TextView toolbar_textview = (TextView)toolbar.findViewById(R.id.tvSave);
        ivInfo.setVisibility(View.GONE);
        toolbar_textview.setVisibility(View.VISIBLE);
        toolbar_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field leaves seconds at its prior value. On a first save with an empty
                // field, seconds is 0 and fails the 10-second check.
                if(txtSeconds.getText().length() > 0)
                {
                    seconds = Integer.parseInt(txtSeconds.getText().toString());
                }

                // Only intervals of 10 seconds or more are saved. Below that, with automatic sync
                // on, an error is shown and the screen stays open. With automatic sync off, the
                // settings are saved, the interval as 10, and the screen closes.
                if(seconds >= 10)
                {
                    Log.d(TAG, "AutoSyncStatus : "+ switchAutomatic.isChecked());
                    setUserSyncSettings();
                    Intent intent = new Intent();
                    // The caller receives only the auto sync state here; all the values were
                    // already written to the table by setUserSyncSettings.
                    intent.putExtra("AutoSyncStatus", switchAutomatic.isChecked());
                    setResult(RESULT_OK, intent);
                    SynchronizationSettings.this.finish();
                }
                else if(switchAutomatic.isChecked())
                {

                    showError(getResources().getString(R.string.Synchronization_Timer));
                }
                else {
                    setUserSyncSettings();
                    Intent intent = new Intent();
                    intent.putExtra("AutoSyncStatus", switchAutomatic.isChecked());
                    setResult(RESULT_OK, intent);
                    SynchronizationSettings.this.finish();
                }
            }
        });
    }

    /**
     * Function to set the user sync settings
     */
    private void setUserSyncSettings()
    {

        // The stored interval is read again from the text field rather than from seconds. For
        // example, "7" saved with auto sync off is stored as 10.
        String SyncTimeInterval = txtSeconds.getText().toString();
        if(SyncTimeInterval.isEmpty() || Integer.parseInt(SyncTimeInterval) < 10)
        {
            // An empty field or one below 10 is stored as 10, the smallest interval sync accepts.
            SyncTimeInterval = "10";
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The query is used only to see whether the user already has a row, which decides between
        // the update and the insert below.
        Cursor UserSyncSettingsCursor = db.rawQuery("SELECT * FROM UserSyncSettings WHERE UserId="+ Constants.USER_ID, null);

        ContentValues contentValues = new ContentValues();

        // These static flags are set before the database write, so other code reading Constants
        // sees the new choices. Roaming and the interval are kept only in the table.
        Constants.isAutomaticSyncStart = switchAutomatic.isChecked();
        Constants.isAutomaticSyncMobileDataSelected = switchMobileData.isChecked();
        Constants.isAutomaticSyncWifiSelected = switchWifi.isChecked();


        if(UserSyncSettingsCursor != null && UserSyncSettingsCursor.getCount() > 0)
        {
            // SQLite stores the boolean values as 1 or 0, which loadUserSyncSettings reads back
            // with getInt(...) > 0.
            contentValues.put("IsAutoSync", switchAutomatic.isChecked());
            contentValues.put("Wireless", switchWifi.isChecked());
            contentValues.put("MobileDataConnection", switchMobileData.isChecked());
            contentValues.put("Roaming", switchRoaming.isChecked());
            contentValues.put("SyncTimeInterval", Integer.parseInt(SyncTimeInterval));
            db.update("UserSyncSettings", contentValues, "UserId="+Constants.USER_ID, null);

        }
        else
        {
            // A new row needs UserId set so that later queries filtered by Constants.USER_ID find
            // it.
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("IsAutoSync", switchAutomatic.isChecked());
            contentValues.put("Wireless", switchWifi.isChecked());
            contentValues.put("MobileDataConnection", switchMobileData.isChecked());
            contentValues.put("Roaming", switchRoaming.isChecked());
            contentValues.put("SyncTimeInterval", Integer.parseInt(SyncTimeInterval));
            db.insert("UserSyncSettings", null, contentValues);
        }

        if(UserSyncSettingsCursor != null)
        {
            UserSyncSettingsCursor.close();
        }

        if(db!=null)
        {
            // This close is paired with the openDatabase call at the top of this method.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Function to load the user sync settings
     */
    private void loadUserSyncSettings()
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor UserSyncSettingsCursor = db.rawQuery("SELECT * FROM UserSyncSettings WHERE UserId="+ Constants.USER_ID, null);

        if(UserSyncSettingsCursor != null && UserSyncSettingsCursor.getCount() > 0)
        {
            // Only the first row for the user is read.
            UserSyncSettingsCursor.moveToFirst();

            if(UserSyncSettingsCursor.getInt(UserSyncSettingsCursor.getColumnIndex("IsAutoSync")) > 0)
            {
                // With auto sync on, the interval and all four switches are restored from the row.
                // With auto sync off, the switches and the interval stay as the layout and
                // onCreate left them.
                layoutSynchSettings.setVisibility(View.VISIBLE);
                String temp = UserSyncSettingsCursor.getString(UserSyncSettingsCursor.getColumnIndex("SyncTimeInterval"));
                txtSeconds.setText(temp.length() < 0 ?  "30" :  UserSyncSettingsCursor.getString(UserSyncSettingsCursor.getColumnIndex("SyncTimeInterval")));
                // Places the text cursor after the last character of the restored interval.
                txtSeconds.setSelection(txtSeconds.getText().toString().length());
                // The auto sync switch is set before the other three because checking it can fire
                // the listener's setDefaults(). The lines after it then overwrite those defaults
                // with the stored values.
                switchAutomatic.setChecked(UserSyncSettingsCursor.getInt(UserSyncSettingsCursor.getColumnIndex("IsAutoSync"))>0);
                switchWifi.setChecked(UserSyncSettingsCursor.getInt(UserSyncSettingsCursor.getColumnIndex("Wireless"))>0);
                switchMobileData.setChecked(UserSyncSettingsCursor.getInt(UserSyncSettingsCursor.getColumnIndex("MobileDataConnection"))>0);
                switchRoaming.setChecked(UserSyncSettingsCursor.getInt(UserSyncSettingsCursor.getColumnIndex("Roaming"))>0);
            }
            else
            {
                layoutSynchSettings.setVisibility(View.GONE);
            }
        }
        else
        {
            // With no row, defaults apply. If checking auto sync changes the switch, the listener
            // also shows the settings layout.
            setDefaults();
        }

        if(UserSyncSettingsCursor != null)
        {
            UserSyncSettingsCursor.close();
        }

        if(db!=null)
        {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Set the defaults
     */
    private void setDefaults()
    {
        // If this check changes the switch, the listener calls setDefaults again. The nested call
        // finds the switch already checked, so it goes no further.
        switchAutomatic.setChecked(true);
        switchWifi.setChecked(true);
        switchMobileData.setChecked(false);
        switchRoaming.setChecked(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Every call to finish(), including each save path above, sets the shared
        // Constants.IS_NEW_TASK flag after the activity finishes.
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Shows an alert with the given message and a single OK button that only dismisses it, so the
     * screen stays open with its current values.
     */
    private void showError(String alert){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.Alert_Header);
        alertDialogBuilder.setMessage(alert);
        alertDialogBuilder.setNeutralButton(R.string.Btn_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
