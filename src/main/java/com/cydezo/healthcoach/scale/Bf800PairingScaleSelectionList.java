package com.cydezo.healthcoach.scale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.BF70ScaleFound;
import com.dalnenor.bleapi.events.PairingCompleted;
import com.dalnenor.bleapi.events.SBF70ScaleFound;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pairs a BF70 or SBF70 scale (extra "device"): BleApi scans in settings mode, the scales of that
 * type in range are listed, and a tap connects to one; when BleApi reports the pairing, the
 * scale is stored for the user and the weight view opens. A scale already paired can be removed.
 */
public class Bf800PairingScaleSelectionList extends BaseActivity {

    private static final String TAG = "Bf800PairingScaleSelectionList";
    private final Logger log = LoggerFactory.getLogger(Bf800PairingScaleSelectionList.class);

    private Device device = null;
    private BleApi mBleApi = null;
    private DeviceDataHelper deviceDataHelper = null;
    private final ArrayList<DeviceClientRelationship> foundScales = new ArrayList<DeviceClientRelationship>();
    private ArrayAdapter<String> adapter = null;
    private TextView tvStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf800_pairing_scale_list);
        ApplicationMgmt.setBf800PairingSelcetionActivity(this);
        device = (Device) getIntent().getSerializableExtra("device");
        deviceDataHelper = new DeviceDataHelper(this);
        displayToolbar();

        tvStatus = (TextView) findViewById(R.id.tvPairingStatus);
        Button btnRemove = (Button) findViewById(R.id.btnPairingRemove);
        ListView listView = (ListView) findViewById(R.id.lvPairingScales);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);

        final DeviceClientRelationship paired = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, device.getDeviceId());
        if (paired != null && paired.isTrusted()) {
            tvStatus.setText(getString(R.string.Pairing_Lbl_Paired) + " " + paired.getDeviceName());
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeScale(paired);
                }
            });
            return;
        }
        btnRemove.setVisibility(View.GONE);
        tvStatus.setText(R.string.DeviceIntegration_SearchingForScale);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceClientRelationship scale = foundScales.get(position);
                log.debug(TAG + " connect " + scale.getUdid());
                tvStatus.setText(R.string.DeviceIntegration_Connecting);
                mBleApi.forceConnect(scale.getBluetoothDevice());
            }
        });
        try {
            mBleApi = BleApi.getInstance(getApplicationContext());
            // BleApi trusts a scale of this type only while the settings mode is on.
            Constants.currentDeviceId = device.getDeviceId();
            mBleApi.setScaleDataTransferMode(BleApi.SETTINGS_MODE);
            BleApi.registerForNotifications(this);
            mBleApi.startScanning();
            showFoundScales();
        } catch (BleNotEnableException e) {
            log.error(TAG + " Ble feature is not enabled.", e);
        } catch (BleNotSupportedException e) {
            log.error(TAG + " Ble feature is not supported.", e);
        }
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /** Lists the scales of the chosen type that BleApi has found in range. */
    private void showFoundScales() {
        foundScales.clear();
        adapter.clear();
        for (DeviceClientRelationship scale : BleApi.allScaleList) {
            if (scale != null && scale.getDeviceId() == device.getDeviceId() && scale.isInRange() && scale.getBluetoothDevice() != null) {
                foundScales.add(scale);
                adapter.add(scale.getDeviceName() + "  " + scale.getUdid());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onBF70ScaleFound(BF70ScaleFound event) {
        refreshList();
    }

    @Subscribe
    public void onSBF70ScaleFound(SBF70ScaleFound event) {
        refreshList();
    }

    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFoundScales();
            }
        });
    }

    /** BleApi has stored the scale for the user (DeviceClientRelationship); the weight view opens. */
    @Subscribe
    public void onPairingCompleted(PairingCompleted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " pairing completed");
                Constants.isGotoScale = true;
                Constants.isBluetoothDevicesAdded = true;
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                finish();
                startActivity(new Intent(Bf800PairingScaleSelectionList.this, TabbedActivity.class));
            }
        });
    }

    /** Unpairs: the relationship is kept as deleted and untrusted, and BleApi forgets the scale. */
    private void removeScale(DeviceClientRelationship paired) {
        paired.setTrusted(false);
        paired.setIsDeleted(true);
        deviceDataHelper.updateDeviceClientRelationship(paired);
        try {
            BleApi.getInstance(getApplicationContext()).removeFromTrustedList(paired.getDeviceName(), paired.getUdid());
        } catch (Exception e) {
            log.error(TAG + " removeScale - error:", e);
        }
        Constants.isGotoScale = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mBleApi != null) {
            BleApi.unRegisterForNotifications(this);
            mBleApi.stopScanning();
            mBleApi.setScaleDataTransferMode(BleApi.BACKGROUND_MODE);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
