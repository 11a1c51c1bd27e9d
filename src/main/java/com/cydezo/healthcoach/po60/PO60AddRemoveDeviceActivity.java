/*
 * Shows the PO60 pairing screen and lets the user add or remove the device for the current user.
 * onCreate reads the caller's "From" flag and Device from the intent, and bolds each instruction
 * label up to its colon. It shows the remove button instead of add when a device-client
 * relationship already exists. Adding either re-trusts the relationship held in the global
 * Constants or inserts a new one and reloads it; removing marks it untrusted and deleted and
 * clears the remembered connection preferences. Both paths close the device info screen, reopen
 * the tabbed screen when From is 0, and finish.
 */
package com.cydezo.healthcoach.po60;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PO60AddRemoveDeviceActivity extends BaseActivity {

    private String TAG = PO60AddRemoveDeviceActivity.class.getSimpleName();
    private Logger log = LoggerFactory.getLogger(PO60AddRemoveDeviceActivity.class);
    /**
     * The caller's "From" extra; getInt also yields 0 when the extra is missing, and 0 makes
     * leaving this screen start TabbedActivity.
     */
    private int from = 0;
    /**
     * Its device id keys the relationship lookup in onCreate and the read-back after an insert.
     */
    private Device mDevice = null;
    TextView PO60_brightness_function, PO60_switchon_function, PO60_datatransfer_synchronization, PO60_display_function;

    private TextView addDevice = null, removeDevice;
    private DeviceDataHelper deviceDataHelper = null;
    private SharedPreferences sharedPreferences = null;
    private LayoutInflater inflater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_po60_pairing_screen);
        displayToolbar();

        // The helper, the preferences and every view lookup are set up only when the intent
        // carries extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getInt("From");
            mDevice = (Device) extras.getSerializable("device");
            deviceDataHelper = new DeviceDataHelper(this);
            sharedPreferences = getSharedPreferences(BleApi.CONNECTION_PREFERENCES, Context.MODE_PRIVATE);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            PO60_switchon_function = (TextView) findViewById(R.id.PO60_switchon_function);
            PO60_datatransfer_synchronization = (TextView) findViewById(R.id.PO60_datatransfer_synchronization);
            PO60_display_function = (TextView) findViewById(R.id.PO60_display_function);
            PO60_brightness_function = (TextView) findViewById(R.id.PO60_brightness_function);

            addDevice = (TextView) findViewById(R.id.add_po60_device);
            removeDevice = (TextView) findViewById(R.id.remove_po60_device);

            // Each label string must contain a colon, since indexOf returns -1 otherwise and
            // setSpan rejects a negative end. For a label such as "Display: ...", the spans cover
            // indices 0 to 7, so "Display" is bold while the colon and the text after it keep
            // normal weight; the 1.0f relative size leaves the size unchanged.
            String tobe_bold = getResources().getString(R.string.PO60_display_function);
            SpannableStringBuilder str = new SpannableStringBuilder(tobe_bold);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(1.0f), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            PO60_display_function.setText(str);

            tobe_bold = getResources().getString(R.string.PO60_datatransfer_synchronization);
            str = new SpannableStringBuilder(tobe_bold);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(1.0f), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            PO60_datatransfer_synchronization.setText(str);

            tobe_bold = getResources().getString(R.string.PO60_switchon_function);
            str = new SpannableStringBuilder(tobe_bold);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(1.0f), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            PO60_switchon_function.setText(str);

            tobe_bold = getResources().getString(R.string.PO60_brightness_function);
            str = new SpannableStringBuilder(tobe_bold);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(1.0f), 0, tobe_bold.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            PO60_brightness_function.setText(str);

            // A stored relationship for this user and device means it is already paired, so only
            // the remove action is offered.
            if (deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId()) != null) {
                addDevice.setVisibility(View.GONE);
                removeDevice.setVisibility(View.VISIBLE);
            }
        }

        addDevice.setOnClickListener(new View.OnClickListener() {
            // addDeviceToSettings navigates on: the tabbed screen when from is 0, else back.
            @Override
            public void onClick(View view) {
                addDeviceToSettings();
                Log.d("Add Device", "Add Device");
            }
        });

        // removeSelectedDeviceFromList does nothing unless a trusted PO60 configuration is held in
        // Constants.
        removeDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("RemoveDevice Clicked", "RemoveDevice Clicked");
                removeSelectedDeviceFromList();
            }
        });
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save action.
     */
    private void displayToolbar() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setVisibility(View.VISIBLE);
        tb.setTitle("");
        ImageView ivInfo = (ImageView) tb.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) tb.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    private void addDeviceToSettings() {
        Log.e("AddDevice Clicked", "AddDevice Clicked");
        // An existing configuration with a positive database id that is still untrusted is
        // re-trusted and saved in place, instead of inserting another row. The current PO60 user
        // record then points at its id.
        if (Constants.PO60DeviceConfiguration != null && Constants.PO60DeviceConfiguration.getId() > 0 && !Constants.PO60DeviceConfiguration.isTrusted()) {
            Constants.PO60DeviceConfiguration.setTrusted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.PO60DeviceConfiguration);
            Constants.currentPO60User.setDeviceClientRelationshipId(Constants.PO60DeviceConfiguration.getId());
            // This path sets only isGotoPulseOxi and isBluetoothDevicesAdded, not the two pulse
            // update flags that the insert path also sets.
            Constants.isGotoPulseOxi = true;
            Constants.isBluetoothDevicesAdded = true;
            navigateToPulseOximeter();
        } else {
            DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
            deviceClientRelationship.setUserId(Constants.USER_ID);
            deviceClientRelationship.setDeviceId(4);
            deviceClientRelationship.setDeviceName("PO60");
            deviceClientRelationship.setTrusted(true);
            deviceClientRelationship.setIsDeleted(false);

            ArrayList<DeviceClientRelationship> deviceClientRelationships = new ArrayList<>();
            deviceClientRelationships.add(deviceClientRelationship);
            deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
            // The new row is read back by user and mDevice's id, so the stored copy with its
            // database id becomes the global configuration. If that lookup returns null, no flag
            // is set and the screen stays open.
            DeviceClientRelationship deviceRegistered = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, mDevice.getDeviceId());

            if (deviceRegistered != null) {
                Constants.PO60DeviceConfiguration = deviceRegistered;
                Constants.isGotoPulseOxi = true;
                Constants.isPulseDataFragmentUpdate = true;
                Constants.isPulsetGraphNeedToUpdate = true;
                Constants.isBluetoothDevicesAdded = true;
                navigateToPulseOximeter();
            }
        }
    }

    private void navigateToPulseOximeter() {
        ApplicationMgmt.closeDeviceInfoScreenActivity();
        // defaultOverviewScreen is assigned before startActivity, so it is already 1 when
        // TabbedActivity starts.
        if (from == 0) {
            Intent intent = new Intent(PO60AddRemoveDeviceActivity.this, TabbedActivity.class);
            Constants.defaultOverviewScreen = 1;
            startActivity(intent);
        }
        finish();
    }

    private void removeSelectedDeviceFromList() {
        // Removal is a soft delete: the row stays but is flagged untrusted and deleted. The update
        // must run before the global reference is nulled, and after that a later add takes the
        // insert path.
        if (Constants.PO60DeviceConfiguration != null && Constants.PO60DeviceConfiguration.isTrusted()) {
            Log.e("RemoveDevice Clicked", "RemoveDevice Clicked");
            Constants.PO60DeviceConfiguration.setTrusted(false);
            Constants.PO60DeviceConfiguration.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.PO60DeviceConfiguration);
            // Forgets the remembered pulse-oximeter name and MAC in the connection preferences.
            clearPreferences();
            ApplicationMgmt.closeDeviceInfoScreenActivity();
            Constants.isGotoPulseOxi = false;
            Constants.PO60DeviceConfiguration = null;
            if (from == 0) {
                Intent intent = new Intent(this, TabbedActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * putString with a null value removes the key, and commit writes synchronously. The null check
     * covers a start without extras, where the preferences were never loaded.
     */
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_last_connected_device_name_pulse_oxi", null);
            editor.putString("pref_last_connected_device_mac_pulse_oxi", null);
            editor.commit();
        }
    }

    /**
     * Both navigation paths end here, so IS_NEW_TASK is set to true whenever this screen closes
     * through finish.
     */
    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
