/*
 * Lets the user enter initials and pick an activity level from 1 to 5 on a five-step seek bar,
 * then creates and writes that user on a connected scale through a BLE wrapper chosen by the scale
 * name "BF720" or "SBF73". onCreate binds views, reads the intent bundle and creates the matching
 * wrapper, prefills the form from a stored record or the in-memory current scale user, and asks
 * the scale for its settings. Pressing Next validates, shows a progress dialog and starts user
 * creation; the Otto events CreateNewUserResponse and WriteUserDataSuccess then carry the flow on
 * until ScaleUserAllocation is started. Profile values come from static fields in Constants, and
 * BleConstants and ApplicationMgmt hold shared state that this screen sets and clears. Pressing
 * back writes the edited initials and level to the current scale user.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.NewScalePostEvent.CreateNewUserResponse;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleSetting;
import com.dalnenor.bleapi.events.NewScalePostEvent.WriteUserDataSuccess;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own click, seek-bar, touch and text-watcher listener, so each of those callbacks
 * below is wired to views of this one layout.
 */
public class DeviceAddWeightSettingActivityLevel extends BaseActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener, View.OnTouchListener,TextWatcher{
    /**
     * Only the wrapper whose name matches currentScaleName is created, in initVariable; the other
     * stays null, and every scale call below picks the wrapper by comparing the scale name.
     */
    private BleApiForNewScale bleApiForNewScale;
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    /**
     * The default holds only until initVariable copies "currentScaleName" from the bundle.
     */
    private String currentScaleName = "BF720";
    private Bundle bndArgs;
    /**
     * isFromClass steers the flow: "GS435ScaleSetting" hides Next and skips the settings
     * write-back, and "ScaleUserAssignAndCreate" skips the write done on back press.
     */
    private String isFromClass,currentAccessToken = "",uuidReceivedFromServer = "";
    private Button btnNext;
    /**
     * mode stays -1 unless the bundle has a "mode" key; it is compared against EXISTING and
     * APP_USER below.
     */
    private int weightThreshold = 0,unit=0, mode = -1;
    public final static String TAG = DeviceAddWeightSettingActivityLevel.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(DeviceAddWeightSettingActivityLevel.class);
    private Device device;
    private DeviceClientDetails deviceData = new DeviceClientDetails();
    private double bodyFatThreshold=0;
    private SharedPreferences sharedPreferences = null;
    private DeviceDataHelper mDeviceDataHelper = null;
    private DeviceDataHelper deviceDataHelper = null;
    private EditText etInitials;
    private TextView indicatorText1,indicatorText2,indicatorText3,indicatorText4,indicatorText5;
    /**
     * currentUser collects the profile being set up; deletedUser receives the stored record that
     * the APP_USER path reads.
     */
    private DeviceClientDetails currentUser = new DeviceClientDetails(), deletedUser = new DeviceClientDetails();
    private boolean isFirstResponse = true;
    private Utilities utility= new Utilities();
    /**
     * Values of the "mode" extra: APP_USER prefills from the stored record, and EXISTING stops
     * seek-bar moves from changing currentUser's level.
     */
    public static final int EXISTING = 0;
    public static final int APP_USER=1;
    public static final int SCALE_USER=2;
    private List<String> activityLevelList;
    private SeekBar sbActivityLevel=null;
    private TextView tvActivityLevelDesc=null;
    /**
     * Always progress plus one, so it ranges from 1 to 5.
     */
    private int activityLevel=0;
    private SharedPreferences synchronizationPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frg_scale_activity_level);
        // Clears the static slot for this screen; initVariable registers this instance again
        // through the ApplicationMgmt setter.
        ApplicationMgmt.DeviceAddWeightSettingActivityLevel=null;
        // The order matters: initVariable uses the seek bar bound in initViews, setSpinnerData
        // fills the list that initVariable creates, and loadData needs bndArgs and the scale
        // wrapper that initVariable sets up.
        initViews();
        initVariable();
        postInitViews();
        addListeners();
        loadData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // initVariable resets the seek bar to its middle position, so the user's position is read
        // first and put back afterwards.
        int progress = sbActivityLevel.getProgress();
        initVariable();
        sbActivityLevel.setProgress(progress);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same "device" key that initVariable reads from the intent extras.
        if(device != null)
            outState.putSerializable("device",device);

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the device from the top-level extras, then switches bndArgs to a nested "bndArgs"
     * bundle when there is one, so the flow fields come from the inner bundle. For example, extras
     * {device, bndArgs: {currentScaleName: "SBF73"}} give the outer device and the scale name
     * "SBF73".
     */
    public void initVariable(){
        Bundle extras = getIntent().getExtras();
        bndArgs = extras;

        if (bndArgs != null)
        {
            if (bndArgs.containsKey ("device"))
            {
                device = (Device) bndArgs.getSerializable ("device");
            }

            if (bndArgs.containsKey ("bndArgs"))
                bndArgs = bndArgs.getBundle ("bndArgs");

            if ( bndArgs != null)
            {
                isFromClass = bndArgs.getString("isFromClass");
                currentScaleName = bndArgs.getString ("currentScaleName");
            }
        }

        ApplicationMgmt.setDeviceAddWeightSettingActivityLevel(this);
        activityLevelList = new ArrayList<>();
        deviceDataHelper = new DeviceDataHelper(this);
        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        mDeviceDataHelper = new DeviceDataHelper(this);
        displayToolbar();

        // Comparisons ignore case; a name matching neither value leaves both wrappers null.
        if ("SBF73".equalsIgnoreCase (currentScaleName))
            bleApiForNewScaleSBF73 =  new BleApiForNewScaleSBF73(DeviceAddWeightSettingActivityLevel.this);
        else if ("BF720".equalsIgnoreCase (currentScaleName))
            bleApiForNewScale = new BleApiForNewScale(DeviceAddWeightSettingActivityLevel.this);

        // Sets the shared BleConstants operation flag to the settings operation before this screen
        // sends any scale request.
        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation();
        synchronizationPreferences = getSharedPreferences("Synchronization",Context.MODE_PRIVATE);
        sbActivityLevel.setOnSeekBarChangeListener(this);
        sbActivityLevel.setOnTouchListener(this);
        // Five positions, 0 to 4, map to activity levels 1 to 5. The listener is already attached,
        // so moving from 0 to 2 fires onProgressChanged, which sets level 3 and its description.
        // This method also runs on every restart, after which onRestart restores the previous position.
        sbActivityLevel.setMax(4);
        sbActivityLevel.setProgress(2);

        // Tints both the track and the thumb with the same colour resource.
        sbActivityLevel.getProgressDrawable().setColorFilter(getResources().getColor(R.color.scale_settings_activity_selection_seekbar), PorterDuff.Mode.SRC_IN);
        sbActivityLevel.getThumb().setColorFilter(getResources().getColor(R.color.scale_settings_activity_selection_seekbar), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the toolbar with empty titles and hides its info, save and back-image views, so the
     * navigation arrow is the only control left on it.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        // The arrow goes through onBackPressed, so it writes the user data to the scale just as
        // the system back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView ivToolbarInfoBtn = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivToolbarInfoBtn.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        ImageView ivBack = (ImageView) toolbar.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.GONE);
    }


    @Override
    public void onDestroy() {
        // Clears the shared scale name and the static reference to this screen so that neither
        // points at a destroyed activity.
        BleConstants.currentScaleName = "";
        ApplicationMgmt.DeviceAddWeightSettingActivityLevel=null;
        super.onDestroy();
    }

    public void postInitViews() {
        setSpinnerData();
        setDefaultData();
    }

    private void setDefaultData()
    {

            // The Done key hides the soft keyboard and consumes the event; any other action
            // returns false so the default handling still runs.
            etInitials.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                    return false;
                }
            });

           // Prefills with the initials held in Constants when they are non-empty; getData can
           // overwrite this later.
           if (!TextUtils.isEmpty(Constants.INITIALS))
                etInitials.setText(Constants.INITIALS);

    }

    /**
     * Returns the first position whose item text matches str ignoring case, or 0 when nothing
     * matches or the spinner is empty, so a miss looks the same as a match at position 0.
     */
    private int getIndex(Spinner spn, String str)
    {
        for(int i=0; i<spn.getCount(); i++)
        {
            if(spn.getItemAtPosition(i).toString().equalsIgnoreCase(str))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * The labels are added in seek-bar order, so list index equals progress: 0 is the "none" label
     * and 4 is the very-high label.
     */
    private void setSpinnerData() {
        activityLevelList.add(0, getResources().getString(R.string.none));
        activityLevelList.add(1, getResources().getString(R.string.DeviceAddWeightSetting_lbl_ActivityLevelLow));
        activityLevelList.add(2, getResources().getString(R.string.DeviceAddWeightSetting_lbl_ActivityLevelModerate));
        activityLevelList.add(3, getResources().getString(R.string.DeviceAddWeightSetting_lbl_ActivityLevelHigh));
        activityLevelList.add(4, getResources().getString(R.string.DeviceAddWeightSetting_lbl_ActivityLevelVeryHigh));
    }

    public void addListeners() {
        btnNext.setOnClickListener(this);
    }

    public void loadData() {
        getData();
    }

    /**
     * Acts only when bndArgs is non-null. Fields are applied in order: the APP_USER prefill from
     * the stored record comes first, then the in-memory current scale user overrides the initials
     * and level, so the latter wins when both exist.
     */
    private void getData()
    {
        log.debug("DeviceAddWeightSettingActivityLevel", "getDatacurrent ScaleName => " + currentScaleName);

        if (bndArgs != null)
        {
            if (bndArgs.containsKey ("currentScaleName"))
            {
                currentScaleName = bndArgs.getString("currentScaleName");
                BleConstants.currentScaleName = currentScaleName;
            }

            // A missing key becomes an empty string, so the later equalsIgnoreCase calls on
            // isFromClass always have a non-null receiver.
            if (bndArgs.containsKey("isFromClass"))
                isFromClass = bndArgs.getString ("isFromClass");
            else
                isFromClass = "";

            if (bndArgs.containsKey("mode"))
                mode = bndArgs.getInt("mode");

            if(mode== APP_USER){
                // Any name other than "BF720", compared ignoring case, selects the SBF73
                // configuration id.
                deletedUser = deviceDataHelper.getDeviceClientDetailsOnRelationshipId((currentScaleName.equalsIgnoreCase("BF720") ? Constants.BF720DeviceConfiguration : Constants.SBF73DeviceConfiguration).getId());
                currentUser = new DeviceClientDetails();
                // A uuid above zero marks a stored record. Its level is shown at level minus one,
                // so a stored level 4 puts the thumb at progress 3.
                if(deletedUser!= null && deletedUser.getUuid()>0) {
                    etInitials.setText(deletedUser.getInitial());
                    currentUser.setInitial(deletedUser.getInitial());
                    currentUser.setActivityLevel(deletedUser.getActivityLevel());
                    currentUser.setUuid(deletedUser.getUuid());
                    etInitials.setText(currentUser.getInitial());
                    Log.d(TAG, "Current Activity Level:"+currentUser.getActivityLevel());
                    sbActivityLevel.setProgress(currentUser.getActivityLevel() - 1);
                }
                // Gender, height and date of birth always come from Constants, whether or not a
                // stored record was found.
                currentUser.setGender(Constants.Gender);
                currentUser.setHeight(Constants.HeightCM);
                currentUser.setDob(Constants.DOB);
                log.debug("DOB", "Create->" + currentUser.getDob());
                currentUser.setDeviceClientRelationshipId((currentScaleName.equalsIgnoreCase("BF720") ? Constants.BF720DeviceConfiguration : Constants.SBF73DeviceConfiguration).getId());
                // Set last from the seek bar, so without a stored record the level is the default
                // middle position plus one, which is 3.
                currentUser.setActivityLevel(sbActivityLevel.getProgress()+1);
            }

            // Requests the scale settings; onGetScaleSetting handles the GetScaleSetting event,
            // which carries the body-fat threshold.
            readScaleSettings();

            // Used only when the current user has non-empty initials; a stored level of 2 moves
            // the thumb to progress 1, and the description is set explicitly as well.
            if (currentScaleName.equalsIgnoreCase("BF720") && Constants.currentBF720User != null && !TextUtils.isEmpty(Constants.currentBF720User.getInitial())) {
                etInitials.setText(Constants.currentBF720User.getInitial());
                sbActivityLevel.setProgress(Constants.currentBF720User.getActivityLevel()-1);
                setActivityLevelDescription(Constants.currentBF720User.getActivityLevel());
            }else if (currentScaleName.equalsIgnoreCase("SBF73") && Constants.currentSBF73User != null && !TextUtils.isEmpty(Constants.currentSBF73User.getInitial())) {
                etInitials.setText(Constants.currentSBF73User.getInitial());
                sbActivityLevel.setProgress(Constants.currentSBF73User.getActivityLevel()-1);
                setActivityLevelDescription(Constants.currentSBF73User.getActivityLevel());

            }

            // When opened from "GS435ScaleSetting" the screen only edits an existing user, so Next
            // is hidden and changes go to the scale on back press.
            if (isFromClass.equalsIgnoreCase("GS435ScaleSetting"))
                btnNext.setVisibility(View.GONE);
            else
                btnNext.setVisibility(View.VISIBLE);
		}
	}

    @Subscribe
    public void onDisConnectDevice (DisConnectDevice disConnectDevice)
    {
        // An empty deviceName is treated as a BF720 disconnect, while SBF73 must be named exactly;
        // the screen closes only when the scale name matches and its wrapper exists.
        if (TextUtils.isEmpty (disConnectDevice.deviceName))
        {
            if ("BF720".equalsIgnoreCase (currentScaleName) && bleApiForNewScale != null)
            {
				ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
                this.finish();
            }
        }
        else if ("SBF73".equals (disConnectDevice.deviceName) && "SBF73".equalsIgnoreCase (currentScaleName) && bleApiForNewScaleSBF73 != null)
        {
			ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
            this.finish();
        }
    }

    /**
     * Sends the settings read through the wrapper for the current scale; any other name does
     * nothing.
     */
    public void readScaleSettings() {

        log.debug("DeviceAddWeightSettingActivityLevel readScaleSettings ScaleName => " + currentScaleName);

        if (this.currentScaleName.equalsIgnoreCase("BF720"))
        {
            bleApiForNewScale.readScaleSetting ();
        }
        else if(this.currentScaleName.equalsIgnoreCase("SBF73"))
        {
            bleApiForNewScaleSBF73.readScaleSetting ();
        }
    }

    /**
     * Passes the threshold unchanged to the matching wrapper; any other name does nothing.
     */
    public void writeScaleData(double bodyFatThreshold) {

        if (this.currentScaleName.equalsIgnoreCase("BF720"))
        {
            bleApiForNewScale.writeScaleData (bodyFatThreshold);
        }
        else if (this.currentScaleName.equalsIgnoreCase("SBF73"))
        {
            bleApiForNewScaleSBF73.writeScaleData (bodyFatThreshold);
        }
    }

    public void initViews() {
        sbActivityLevel = (SeekBar) findViewById(R.id.sbActivityLevel);
        tvActivityLevelDesc = (TextView) findViewById(R.id.tvActivityLevelDesc);
        btnNext = (Button) findViewById(R.id.btnNext);
        etInitials = (EditText) findViewById(R.id.etInitials);

        // These five labels under the seek bar supply the x positions that onTouch snaps to.
        indicatorText1 = (TextView) findViewById(R.id.tv1);
        indicatorText2 = (TextView) findViewById(R.id.tv2);
        indicatorText3 = (TextView) findViewById(R.id.tv3);
        indicatorText4 = (TextView) findViewById(R.id.tv4);
        indicatorText5 = (TextView) findViewById(R.id.tv5);

    }

    /**
     * Next validates the initials and shows a progress dialog, which is created on first use and
     * reused after that. It then asks the scale to create a user with level progress plus one, so
     * progress 2 sends 3. onCreateNewUserResponse continues the flow.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
           case R.id.btnNext:
                hideKeyboard (this);
                if (currentScaleName.equalsIgnoreCase("BF720") || currentScaleName.equalsIgnoreCase("SBF73")){
					
                    if (!validation())
                        return;
                    if (null == progressDialog) 
                    {
                        progressDialog = new ProgressDialog (DeviceAddWeightSettingActivityLevel.this);
                        progressDialog.setTitle("");
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getString(R.string.Scale_creating_user));
                    }
                    progressDialog.setTitle("");
                    progressDialog.setCanceledOnTouchOutside(false);
                    DeviceAddWeightSettingActivityLevel.this.show(TAG,progressDialog);

                    if (currentScaleName.equalsIgnoreCase("BF720"))
                        bleApiForNewScale.creteNewUser(sbActivityLevel.getProgress()+1);
                    else if (currentScaleName.equalsIgnoreCase("SBF73"))
                        bleApiForNewScaleSBF73.creteNewUser(sbActivityLevel.getProgress()+1);
                }

                break;
        }
    }

    /**
     * Only the initials are required; the message is the required-field text, a newline, and the
     * initials label.
     */
    private boolean validation() {

        boolean isValidated = true;
        String validationMessage = getString(R.string.Common_lbl_ValidationRequiredField);
        if (etInitials.getText().toString().trim().length() == 0) 
        {
            isValidated = false;
            validationMessage = validationMessage + "\n" + getString(R.string.Common_lbl_Initials);
        }
        if(!isValidated)
            showDialogNotification (getResources().getString (R.string.Alert_Header),validationMessage, getResources().getString (R.string.Common_btn_Ok),true);
        return isValidated;
    }

    /**
     * The connection check returns the wrapper to keep, and that result replaces the field for the
     * current scale.
     */
    @Override
    public void onResume() {
        super.onResume();
        log.debug(TAG + "onResume()");
        
        if ("BF720".equalsIgnoreCase (currentScaleName))
			bleApiForNewScale = checkBF720ConnectionStatus (currentScaleName, bleApiForNewScale,this);
		else if ("SBF73".equalsIgnoreCase (currentScaleName))
			bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus (currentScaleName, bleApiForNewScaleSBF73,this);
    }

    /**
     * Dismisses a dialog that is still showing and unregisters notifications on the current
     * scale's wrapper while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        log.debug(TAG + "onPause()");
        hideKeyboard (this);
        if (progressDialog != null && progressDialog.isShowing()){
            DeviceAddWeightSettingActivityLevel.this.dismiss(TAG,progressDialog);
        }
        log.debug(TAG+" isAppIsInBackground => "+Utilities.isAppIsInBackground(this));
        if ("SBF73".equalsIgnoreCase (currentScaleName))
        {
            if (bleApiForNewScaleSBF73 !=  null)
                bleApiForNewScaleSBF73.unRegisterForNotifications ();
        }
        else if ("BF720".equalsIgnoreCase (currentScaleName))
        {
            if (bleApiForNewScale !=  null)
                bleApiForNewScale.unRegisterForNotifications ();
        }
    }

    /**
     * Writes back the threshold that was just read unless the screen was opened from
     * "GS435ScaleSetting"; both branches make the same call, and writeScaleData picks the wrapper.
     */
    @Subscribe
    public void onGetScaleSetting(GetScaleSetting getScaleSetting)
    {
        if ("BF720".equalsIgnoreCase (currentScaleName) && !isFromClass.equalsIgnoreCase("GS435ScaleSetting"))
            writeScaleData (getScaleSetting.bodyFatThreshold);
        else if ("SBF73".equalsIgnoreCase (currentScaleName) && !isFromClass.equalsIgnoreCase("GS435ScaleSetting"))
            writeScaleData (getScaleSetting.bodyFatThreshold);
    }

    /**
     * The same deviceName rule as for disconnects applies. The user data takes the untrimmed
     * initials, the Constants profile and level progress plus one, with 1 as the final argument
     * where onBackPressed passes the user's change increment.
     */
    @Subscribe
    public void onCreateNewUserResponse (CreateNewUserResponse createNewUserResponse)
    {
        if (TextUtils.isEmpty (createNewUserResponse.deviceName) && "BF720".equalsIgnoreCase (currentScaleName))
        {
            if (bleApiForNewScale != null)
            {
                bleApiForNewScale.writeUserData(etInitials.getText().toString(), Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress()+1, Constants.DOB, 1);
            }
        }
        else if ("SBF73".equals (createNewUserResponse.deviceName) && "SBF73".equalsIgnoreCase (currentScaleName))
        {
            if (bleApiForNewScaleSBF73 != null)
            {
                bleApiForNewScaleSBF73.writeUserData(etInitials.getText().toString(), Constants.HeightCM, Constants.Gender, sbActivityLevel.getProgress()+1, Constants.DOB, 1);
            }
        }
    }

    /**
     * After a successful write the dialog is dismissed and the shared bundle is marked with the
     * scale name and isFromActivityLevel true before ScaleUserAllocation is started. This activity
     * is not finished, so it stays in the back stack.
     */
    @Subscribe
    public void onWriteUserDataSuccess (WriteUserDataSuccess writeUserDataSuccess)
    {
        log.debug(TAG+" onWriteUserDataSuccess call currentScaleName : " + currentScaleName);
        if ("BF720".equalsIgnoreCase (currentScaleName))
        {
			if (progressDialog != null && progressDialog.isShowing()){
				DeviceAddWeightSettingActivityLevel.this.dismiss(TAG,progressDialog);
			}
			if (bndArgs == null)
				bndArgs = new Bundle ();
			bndArgs.putString ("currentScaleName", "BF720");
			bndArgs.putBoolean("isFromActivityLevel",true);
			
            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise, so the activity is always started from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					Intent tabIntent = new Intent (DeviceAddWeightSettingActivityLevel.this, ScaleUserAllocation.class);
					tabIntent.putExtra("bndArgs",bndArgs);
					if(device!=null){
						tabIntent.putExtra("device",device);
					}
					log.debug (TAG + " onWriteUserDataSuccess start activity");
					startActivity (tabIntent);
                    return;
				}
            });
        }
        else if ("SBF73".equalsIgnoreCase (currentScaleName))
        {
			if (progressDialog != null && progressDialog.isShowing()){
				DeviceAddWeightSettingActivityLevel.this.dismiss(TAG,progressDialog);
			}
            if (bndArgs == null)
				bndArgs = new Bundle ();
			bndArgs.putString ("currentScaleName", "SBF73");
			bndArgs.putBoolean("isFromActivityLevel",true);
			
			runOnUiThread(new Runnable() {
				public void run() {
					Intent tabIntent = new Intent (DeviceAddWeightSettingActivityLevel.this, ScaleUserAllocation.class);
					tabIntent.putExtra("bndArgs",bndArgs);
					if(device!=null){
						tabIntent.putExtra("device",device);
					}
					log.debug (TAG + " onWriteUserDataSuccess start activity");
					startActivity (tabIntent);
					return;
				}
			});
		}
    }

    @Override
    public void onBackPressed() {

        log.debug(TAG+"onResume()");
        hideKeyboard(this);
        // Unless this screen is part of the create-and-assign flow, leaving it writes the edited
        // initials and level back to the scale for the current scale user. Empty or
        // whitespace-only initials write nothing. A fresh wrapper is created for this write, which
        // happens only when the matching Constants user is non-null.
        if (!isFromClass.equalsIgnoreCase("ScaleUserAssignAndCreate"))
        {
            if ("BF720".equalsIgnoreCase (currentScaleName) && etInitials != null && !TextUtils.isEmpty (etInitials.getText().toString().trim()) && Constants.currentBF720User != null)
            {
				bleApiForNewScale = new BleApiForNewScale(DeviceAddWeightSettingActivityLevel.this);
				// The shared common user points at the per-scale user before the write, which
				// sends trimmed initials and level progress plus one together with that user's
				// stored height, gender, date of birth and change increment.
				Constants.currentCommonUser = Constants.currentBF720User;
				bleApiForNewScale.writeUserData (etInitials.getText().toString().trim(), Constants.currentBF720User.getHeight(), Constants.currentBF720User.getGender(), sbActivityLevel.getProgress()+1, Constants.currentBF720User.getDob(), Constants.currentBF720User.getDatabaseChangeIncrement());
			}
            if ("SBF73".equalsIgnoreCase (currentScaleName) && etInitials != null && !TextUtils.isEmpty (etInitials.getText().toString().trim()) && Constants.currentSBF73User != null)
            {
				bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(DeviceAddWeightSettingActivityLevel.this);
				Constants.currentCommonUser = Constants.currentSBF73User;
				bleApiForNewScaleSBF73.writeUserData (etInitials.getText().toString().trim(), Constants.currentSBF73User.getHeight(), Constants.currentSBF73User.getGender(), sbActivityLevel.getProgress()+1, Constants.currentSBF73User.getDob(), Constants.currentSBF73User.getDatabaseChangeIncrement());
			}
		}
        // Called after any write has been issued, so the write request goes out before the
        // activity finishes.
        super.onBackPressed();

    }

    @Override
	public boolean haveInternet(){
        return Utilities.isInternetTobeUsed(this);
    }

    /**
     * Builds a dialog whose single positive button dismisses it. Any exception is logged and the
     * method then returns null, or an unshown dialog if the failure came after create.
     */
    private AlertDialog showDialogNotification(String title,String message,String OK,boolean isCancelable) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder dialogBuilder;

            dialogBuilder = new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(isCancelable).setPositiveButton(OK, new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            dialog = dialogBuilder.create();
            dialog.show();

        } catch (Exception e) {
            log.error(TAG + "showDialogNotification", e);
        }
        return dialog;
    }

    /**
     * Builds the JSON text by string concatenation. Both variants share the four login fields, and
     * the second also adds CurrentAccessToken from the field, which starts as an empty string.
     */
    private String getAccessTokenJsonData(boolean isForNewUserCreation){

        String data = "{";
        if(isForNewUserCreation){
            data = data + "\"UserName\":" + "\"" +Constants.EMAIL_ID+"\",";
            data = data + "\"Password\":" + "\"" +Constants.encryptedPassword+"\",";
            data = data + "\"FinalIdentifier\":" + "\"" +Constants.FINAL_IDENTIFIER+"\",";
            data = data + "\"LoginPlatform\":" + "\"" +"Android"+"\"";

        }else {
            data = data + "\"UserName\":" + "\"" +Constants.EMAIL_ID+"\",";
            data = data + "\"Password\":" + "\"" +Constants.encryptedPassword+"\",";
            data = data + "\"FinalIdentifier\":" + "\"" +Constants.FINAL_IDENTIFIER+"\",";
            data = data + "\"LoginPlatform\":" + "\"" +"Android"+"\",";
            data = data + "\"CurrentAccessToken\":" + "\"" +currentAccessToken+"\"";
        }
            data = data + "}";
        return data;
    }

    /**
     * Maps levels 1 to 5 to their description strings; any other value clears the text.
     */
    private void setActivityLevelDescription(int selectedLevelId) {
        String activityLevelDesc = "";
        switch (selectedLevelId) {
            case 5:activityLevelDesc = getResources().getString(R.string.DeviceSettings_lblActivityLevel5);
                break;
            case 4:activityLevelDesc = getResources().getString(R.string.DeviceSettings_lblActivityLevel4);
                break;
            case 3:activityLevelDesc = getResources().getString(R.string.DeviceSettings_lblActivityLevel3);
                break;
            case 2:activityLevelDesc = getResources().getString(R.string.DeviceSettings_lblActivityLevel2);
                break;
            case 1:activityLevelDesc = getResources().getString(R.string.DeviceSettings_lblActivityLevel1);
                break;
        }
        tvActivityLevelDesc.setText(activityLevelDesc);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Runs for programmatic setProgress calls as well as user drags, so every prefill above also
     * refreshes the description; only the EXISTING mode leaves currentUser's level unchanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activityLevel = progress+1;//Activity level index varies from 1 to 5 while seek bar progress varies from 0 to 4
        if(mode!= EXISTING)
        currentUser.setActivityLevel(activityLevel);
        setActivityLevelDescription(activityLevel);
    }



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snaps the thumb to the label nearest the touch. Each label's x is shifted right by
     * multiplicationFactor times 4, 14, 22 or 33, and a touch goes to the nearer end of its gap.
     * Returning true consumes every event, so the seek bar's own drag handling never runs, and
     * touches at or left of the first label, or exactly on a label, leave progress unchanged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float xPosLabel1 = indicatorText1.getX();
            float xPosLabel2 = (float) (indicatorText2.getX()+Constants.multiplicationFactor*4.0);
            float xPosLabel3 = (float) (indicatorText3.getX()+Constants.multiplicationFactor*14.0);
            float xPosLabel4 = (float) (indicatorText4.getX()+Constants.multiplicationFactor*22.0);
            float xPosLabel5 = (float) (indicatorText5.getX()+Constants.multiplicationFactor*33.0);
            float xPos = event.getX();
            float greaterThanPos = 0;

            if (xPos > xPosLabel1 && xPos < xPosLabel2) {
                greaterThanPos = (xPosLabel2 - xPosLabel1) / 2 + xPosLabel1;
                // The test means xPos is before the midpoint: with labels at 0 and 100 the
                // midpoint is 50, so x 40 gives progress 0 and x 60 gives 1.
                if (xPos - xPosLabel1 < greaterThanPos - xPosLabel1) {//to be displayed on first position
                    sbActivityLevel.setProgress(0);
                } else {//to be displayed on second position
                    sbActivityLevel.setProgress(1);
                }
            } else if (xPos > xPosLabel2 && xPos < xPosLabel3) {
                greaterThanPos = (xPosLabel3 - xPosLabel2) / 2 + xPosLabel2;
                if (xPos - xPosLabel2 < greaterThanPos - xPosLabel2) {//to be displayed on second position
                    sbActivityLevel.setProgress(1);
                } else {//to be displayed on third position
                    sbActivityLevel.setProgress(2);
                }
            } else if (xPos > xPosLabel3 && xPos < xPosLabel4) {
                greaterThanPos = (xPosLabel4 - xPosLabel3) / 2 + xPosLabel3;
                if (xPos - xPosLabel3 < greaterThanPos - xPosLabel3) {//to be displayed on third position
                    sbActivityLevel.setProgress(2);
                } else {//to be displayed on fourth position
                    sbActivityLevel.setProgress(3);
                }
            } else if (xPos > xPosLabel4) {
                // Anything past the fourth label falls here, so a touch beyond the fifth label
                // still lands on progress 4.
                greaterThanPos = (xPosLabel5 - xPosLabel4) / 2 + xPosLabel4;
                if (xPos - xPosLabel4 < greaterThanPos - xPosLabel4) {//to be displayed on fourth position
                    sbActivityLevel.setProgress(3);
                } else {//to be displayed on fifth position
                    sbActivityLevel.setProgress(4);
                }
            }
        }
        return true;
    }
}
