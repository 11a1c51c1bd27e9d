package com.cydezo.healthcoach.scale;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetMaxUUIDfromUserDevicesService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.BF70ScaleFound;
import com.dalnenor.bleapi.events.PairingCompleted;
import com.dalnenor.bleapi.events.SBF70ScaleFound;
import com.dalnenor.bleapi.events.UserCreated;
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
 * scale is stored for the user, the user is created on the scale and stored with its UUID, and the
 * weight view opens. A scale already paired can be removed.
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
    /** Activity level (1-5) of the new scale user: the middle one, where the BF720/SBF73 user screen starts. */
    private static final int ACTIVITY_LEVEL = 3;
    private long scaleUuid = 0;
    private boolean isOfflineUser = true;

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

    /** BleApi has stored the scale for the user (DeviceClientRelationship); the user is created on the scale next. */
    @Subscribe
    public void onPairingCompleted(PairingCompleted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " pairing completed");
                tvStatus.setText(R.string.Scale_creating_user);
                createScaleUser();
            }
        });
    }

    /**
     * The scale UUID as the other scale pairings make it: the one the user already has; for a
     * cloud user online without one, the cloud's (GetMaxUUIDfromUserDevices); else a local one
     * (a guest's from 101, an offline cloud user's from 1001) past the UUIDs the scale holds.
     */
    private void createScaleUser() {
        long uuid = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
        boolean online = !Constants.IS_GUEST && haveInternet();
        if (online && uuid == 0) {
            isOfflineUser = false;
            new GetMaxUuidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        if (!online) {
            boolean isNew = uuid == 0;
            long limit = Constants.IS_GUEST ? 999 : 9999;
            if (isNew) {
                uuid = Constants.IS_GUEST ? 101 : 1001;
            }
            for (DeviceClientDetails user : Constants.BF800DeviceConfiguration.getUsersOnDevices()) {
                if (isNew && user.getUuid() >= uuid && user.getUuid() < limit) {
                    uuid = user.getUuid() + 1;
                }
            }
        }
        writeScaleUser(uuid);
    }

    /** Creates the user on the scale (BleApi still in settings mode) with the profile's date of birth, height and gender. */
    private void writeScaleUser(long uuid) {
        scaleUuid = uuid;
        // Constants.DOB is yyyy-MM-dd'T'HH:mm:ss.SSS; the scale takes year, month (0-11) and day.
        String dob = Constants.DOB;
        int[] birthDate = {Integer.parseInt(dob.substring(0, 4)), Integer.parseInt(dob.substring(5, 7)) - 1, Integer.parseInt(dob.substring(8, 10))};
        int result = mBleApi.createUser(uuid, Constants.INITIALS, birthDate, Constants.HeightCM, Constants.Gender == 1 ? 'M' : 'F', ACTIVITY_LEVEL);
        log.debug(TAG + " createUser uuid : " + uuid + ", result : " + result);
    }

    /**
     * The scale holds the new user (or held that UUID already): it is stored for the pairing, where
     * BleApi reads it, and the weight view opens.
     */
    @Subscribe
    public void onUserCreated(final UserCreated event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " user created, status : " + event.getStatus());
                int status = event.getStatus();
                if (status != BleConstants.USER_CREATION_SUCCESS && status != BleConstants.USER_CREATION_SAME_UUID) {
                    tvStatus.setText(status == BleConstants.USER_CREATION_NO_MORE_SLOTS ? R.string.Validations_NoMoreSlotsOnDevice : R.string.Scale_Pairing_Alert_Header);
                    return;
                }
                int relationshipId = Constants.BF800DeviceConfiguration.getId();
                DeviceClientDetails user = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(relationshipId);
                user.setUserId(Constants.USER_ID);
                user.setDeviceClientRelationshipId(relationshipId);
                user.setUuid(scaleUuid);
                user.setInitial(Constants.INITIALS);
                user.setDob(Constants.DOB);
                user.setHeight(Constants.HeightCM);
                user.setGender(Constants.Gender);
                user.setActivityLevel(ACTIVITY_LEVEL);
                user.setOfflineUser(isOfflineUser);
                if (user.getId() > 0) {
                    deviceDataHelper.updateDeviceClientDetails(user);
                } else {
                    deviceDataHelper.insertIntoDeviceClientDetails(user);
                }
                Constants.currentBF800User = user;
                Constants.isGotoScale = true;
                Constants.isBluetoothDevicesAdded = true;
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                finish();
                startActivity(new Intent(Bf800PairingScaleSelectionList.this, TabbedActivity.class));
            }
        });
    }

    /** A cloud user's scale UUID from the cloud, asked with an access token that is expired afterwards. */
    private class GetMaxUuidTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                if (Boolean.valueOf(CheckSyncVersionService.callWebErvice())) {
                    AccessToken token = new Gson().fromJson(GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, "")), AccessToken.class);
                    if ("Valid".equals(token.getUserStatus())) {
                        String uuid = GetMaxUUIDfromUserDevicesService.callWebErvice(token.getAccessToken());
                        ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, token.getAccessToken()));
                        return uuid;
                    }
                }
            } catch (Exception e) {
                log.error(TAG + " GetMaxUuidTask - ", e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String uuid) {
            try {
                writeScaleUser(Long.parseLong(uuid));
            } catch (NumberFormatException e) {
                log.error(TAG + " no scale UUID from the server : " + uuid, e);
                tvStatus.setText(R.string.ServerRequest_Msg_Failed);
            }
        }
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
