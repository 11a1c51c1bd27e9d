/*
 * Shows a dashboard list of measurement cards for weight, blood pressure, activity, sleep, pulse
 * and temperature, each with the latest stored value and its date, read through the per-type data
 * helpers. initializeLists builds two lists from the device class names in CommonDataHelper: one
 * with every class and one with only the classes marked to show. Show flags and card positions are
 * kept in SharedPreferences, and refreshView reruns initializeLists and hands the result to the
 * adapter. A toolbar icon toggles the global Constants.isEditModeChanged flag, which reveals
 * checkboxes and drag handles, and leaving edit mode saves the checkbox states. A broadcast and
 * several @Subscribe handlers refresh the list, open the live weight screen or switch the BLE
 * connection to the strongest trusted scale. onCreateView must run first, because every other
 * method relies on the helpers, adapter and preferences it sets up.
 */
package com.cydezo.healthcoach.overview;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.ItemTouchHelperAdapter;
import com.cydezo.healthcoach.helper.ItemTouchHelperViewHolder;
import com.cydezo.healthcoach.helper.SimpleItemTouchHelperCallback;
import com.cydezo.util.BaseBroadcastReceiver;
import com.cydezo.util.BleApi;
import com.cydezo.util.DeviceClass;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverviewScreenNew extends Fragment {
    /**
     * Tag for the android.util.Log calls; the SLF4J logger below is used for the BLE related
     * messages.
     */
    private static final String TAG = "OverviewScreenNew";
    /**
     * Name of the private SharedPreferences file. It holds one boolean per device class name
     * (whether the card is shown) and one int per view type, written as a string key, for the
     * card's position.
     */
    public static final String DEVICE_PREFERENCE = "DevicePreference";
    private final Logger log = LoggerFactory.getLogger(OverviewScreenNew.class);
    /**
     * Inflated only on the first onCreateView; later calls return the same View instance instead
     * of inflating again.
     */
    private View overviewScreen = null;
    /**
     * Host activity cast to TabbedActivity, set only when getActivity() is non-null; onResume and
     * onPause use it to register and unregister the scale broadcast receiver.
     */
    private TabbedActivity activity;

    //Device Types
    private final String WEIGHT = "weight";
    /**
     * These keys, together with WEIGHT above, name the six entries of chkHashMap, one per card
     * checkbox. They differ from the device class names ("Scale", "BloodPressure", ...) used as
     * SharedPreferences keys.
     */
    private final String BLOODPRESSURE = "bloodpressure";
    private final String ACTIVITY = "activity";
    private final String SLEEP = "sleep";
    private final String PULSE = "pulse";
    private final String TEMPERATURE = "temperature";

    // Vibrate when dragging the list. 50 milliseconds.
    private final int DRAG_VIBRATE_DURATION = 50;
    /**
     * Taken from the system service in onCreateView; each long-press handler checks it for null
     * before vibrating.
     */
    private Vibrator mVibrator;

    /**
     * The single list view of the screen, laid out vertically by a LinearLayoutManager.
     */
    private RecyclerView recyclerView = null;
    /**
     * Holds its own copy of the list it shows, so callers must push a new list through setData and
     * then notify it.
     */
    private DataListAdapter adapter = null;

    /**
     * Every device class reported by commonDataHelper, shown or not; edit mode displays this list
     * so hidden cards can be checked again.
     */
    private ArrayList<DeviceClass> listData = new ArrayList<>();
    /**
     * The subset of listData whose showDevice flag is true; normal (non-edit) mode displays this
     * list.
     */
    private ArrayList<DeviceClass> filteredListData = new ArrayList<>();

    /**
     * Device class names whose latest measurement date is present, rebuilt on each
     * initializeLists; these classes are always shown and their show flag is saved as true.
     */
    private ArrayList<String> deviceClassNamesWhoHasData = new ArrayList<>();

    /**
     * Set in onCreateView inside a try block; if the constructor throws, the error is logged and
     * the field stays null.
     */
    private CommonDataHelper commonDataHelper = null;
    private GewichtDataHelper gewichtDataHelper = null;
    private BlutDruckDataHelper blutDruckDataHelper = null;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    private PulseDataHelper pulseDataHelper = null;
    private TemperatureDataHelper temperatureDataHelper = null;

    /**
     * Latest activity, sleep, pulse and temperature records, refreshed by the set*LastMeasurement
     * methods; null means no record was found.
     */
    private ASMeasurement asMeasurement = null;
    private SleepMeasurements sleepMeasurements = null;
    private POMeasurements poMeasurements = null;
    private TemperatureMeasurements temperatureMeasurements = null;

    /**
     * Activity step formats with pattern "#,##0" (whole numbers with grouping), so 12345 becomes
     * "12,345" in an English locale. The "new" pair is the current one and the "old" pair keeps
     * the one it replaced.
     */
    private DecimalFormatSymbols newSymbolsActivity = null;
    private DecimalFormat newDecimalFormatActivity = null;
    private DecimalFormatSymbols oldSymbolsActivity = null;
    private DecimalFormat oldDecimalFormatActivity = null;

    /**
     * Weight formats with pattern "#,##0.0" and HALF_UP rounding; the new/old pairing follows the
     * same scheme as the activity formats.
     */
    private DecimalFormatSymbols newSymbolsWeight = null;
    private DecimalFormat newDecimalFormatWeight = null;
    private DecimalFormatSymbols oldSymbolsWeight = null;
    private DecimalFormat oldDecimalFormatWeight = null;

    /**
     * Loaded from the assets in onCreateView; every view holder constructor applies it to its
     * value labels, so it must be loaded before the first holder is built.
     */
    private Typeface mDigitalTypeFace = null;

    /**
     * Stays null when the device lacks the BLE feature or BleApi.getInstance throws; onResume
     * tries again, and most call sites check for null first.
     */
    private BleApi mBleApi = null;
    /**
     * Opened in onCreateView with the DEVICE_PREFERENCE name; written by initializeLists, the
     * adapter's savePreferences and onItemMove.
     */
    private SharedPreferences deviceClassSharedPreferences = null;
    /**
     * Read by the drag listener handed to the adapter. It is assigned just after the adapter is
     * built, and the listener only reads it when a drag starts, so it is set by then.
     */
    private ItemTouchHelper mItemTouchHelper = null;

    /**
     * Lets only one LiveWeightActivity launch happen per weighing. It is cleared when a live
     * weight event launches the screen and set again in onResume and on MeasurementReceived or
     * MeasurementCompleted.
     */
    private boolean isFirstTimeLiveWeight = true;
    /**
     * The scale currently chosen by connectToNearestScale. It starts as an empty relationship
     * whose UDID is null, which that method treats as "no scale picked yet".
     */
    private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
    /**
     * Checked state of each card's checkbox, keyed by the six type keys. It is used to refuse
     * unchecking the last checked card, reset to all false in onCreateView and set to true when a
     * shown card is bound.
     */
    private HashMap<String, Boolean> chkHashMap = new HashMap<>();
    /**
     * Display strings for each card's last measurement date, rebuilt by initializeLists. The
     * weight, blood pressure, pulse and temperature values are "date time" joined by a space, so
     * with no data they hold a single space, not an empty string.
     */
    private String weightDate = null;
    private String bloodDate = null;
    private String activityDate = null;
    private String sleepDate = null;
    private String pulseDate = null;
    private String temperatureDate = null;

    /**
     * Reused for every navigation: each card tap or startXxxScreen call begins a new transaction
     * on the host's support fragment manager and stores it here.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Detail screens created in onCreateView. The startXxxScreen methods replace them with fresh
     * instances, and the isXxxScreenVisible checks use whichever instance is current.
     */
    private WeightFragmentNew weightFragmentNew;
    private BloodPressureFragmentNew bloodPressureFragmentNew;
    private SleepFragmentNew sleepFragmentNew;
    private PulseFragmentNew pulseFragmentNew;
    private ActivityFragmentNew activityFragmentNew;
    private TemperatureFragmentNew temperatureFragmentNew;


    /**
     * Listens for the "UpdateWeightOverview" action, compared ignoring case, and rebuilds the list
     * on the UI thread. Other actions in the scale intent filter are ignored.
     */
    private BaseBroadcastReceiver receiverGS435Scale = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Intents without an action are skipped by the null check above, so
                // equalsIgnoreCase is only reached with a real action string.
                if ("UpdateWeightOverview".equalsIgnoreCase(action)) {
                    // The receiver callback may not be on a thread that may touch views, so the
                    // refresh is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds all state the fragment needs, in order: host activity, helpers, BLE access, number
     * formats, detail fragments, data helpers, preferences, the two lists, and finally the adapter
     * and drag support.
     */
    @Override
    public View onCreateView(LayoutInflater inflaterView, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once, so later calls return the same view and skip the layout inflation.
        if (overviewScreen == null) {
            overviewScreen = inflaterView.inflate(R.layout.fragment_overview_screen_new, container, false);
        }

        // Locks the host to portrait and keeps a typed reference to it. The later calls on
        // getActivity() assume it is non-null.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity = (TabbedActivity) getActivity();
        }

        // A failure creating the common helper is logged with the "getDeviceClasses" label and
        // leaves commonDataHelper null.
        try {
            commonDataHelper = new CommonDataHelper(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getDeviceClasses : " + e.getMessage());
        }

        // May return null on devices without a vibrator; each drag handler checks for that.
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Configures the shared toolbar owned by the host activity; it must run after the host is
        // attached.
        displayToolbar();

        // BLE setup is tried only when the package manager reports Bluetooth LE. If the adapter is
        // off or BLE is unsupported, the exception is logged and mBleApi stays null until onResume
        // retries.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                // Refreshes the list of trusted devices that connectToNearestScale later filters
                // on through isTrusted().
                mBleApi.updateTrustedList();
            } catch (BleNotEnableException e1) {
                log.error("Ble feature is not enabled." + e1.getMessage());
                e1.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported." + e.getMessage());
                e.printStackTrace();
            }
        }

        // true builds both the new and old formats from the current default locale.
        initDecimalFormatForWeight(true);
        initDecimalFormatForActivity(true);

        // Creates one instance of each detail screen up front, so card taps and onActivityResult
        // have a fragment to use before any startXxxScreen call runs.
        weightFragmentNew = new WeightFragmentNew();
        bloodPressureFragmentNew = new BloodPressureFragmentNew();
        sleepFragmentNew = new SleepFragmentNew();
        pulseFragmentNew = new PulseFragmentNew();
        activityFragmentNew = new ActivityFragmentNew();
        temperatureFragmentNew = new TemperatureFragmentNew();

        // The per-type helpers must exist before initializeLists, which reads the last measurement
        // dates through them.
        gewichtDataHelper = new GewichtDataHelper(getActivity());
        blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        sleepDataHelper = new SleepDataHelper(getActivity());
        pulseDataHelper = new PulseDataHelper(getActivity());
        temperatureDataHelper = new TemperatureDataHelper(getActivity());

        // The preferences must be open before initializeLists, which reads the show flags and
        // positions from them.
        deviceClassSharedPreferences = getActivity().getSharedPreferences(DEVICE_PREFERENCE,
                Context.MODE_PRIVATE);

        // Fills listData and filteredListData. The adapter below copies filteredListData, so this
        // must come first.
        initializeLists();

        // The layout must contain a RecyclerView with this id; the lookup is not checked for null.
        recyclerView = (RecyclerView) overviewScreen.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter copies the filtered list into its own list. A long-press in edit mode calls
        // this listener, which hands the holder to the ItemTouchHelper to start a drag.
        adapter = new DataListAdapter(getActivity(), filteredListData, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                mItemTouchHelper.startDrag(viewHolder);
            }
        });

        recyclerView.setAdapter(adapter);

        // The callback forwards row moves to the adapter's onItemMove, which swaps the rows and
        // saves the new positions.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // The typeface must be loaded before the RecyclerView builds its first holder, because the
        // holders apply it in their constructors.
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");


        // Every checkbox starts as unchecked here; onBindViewHolder sets the entries of shown
        // cards back to true as it binds them.
        chkHashMap.put(WEIGHT, false);
        chkHashMap.put(BLOODPRESSURE, false);
        chkHashMap.put(ACTIVITY, false);
        chkHashMap.put(SLEEP, false);
        chkHashMap.put(PULSE, false);
        chkHashMap.put(TEMPERATURE, false);

        return overviewScreen;
    }

    /**
     * Shows the host toolbar with an empty title and a settings icon that toggles edit mode. It
     * hides the save label and makes the navigation icon open the drawer.
     */
    public void displayToolbar() {
        // The toolbar and the ivInfo and tvSave views belong to the host activity's layout, not to
        // this fragment.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        final ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.home_setting));
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit state lives in the global flag, so view holders built later also read
                // it in their constructors.
                Constants.isEditModeChanged = !Constants.isEditModeChanged;

                // The flag flips even when the fragment is detached, but the list is only updated
                // while the fragment is added.
                if (isAdded()) {
                    isInEditMode(Constants.isEditModeChanged);
                    // Leaving edit mode saves each checkbox into the preferences and switches the
                    // list back to shown cards only; entering it shows every card through
                    // isInEditMode.
                    if (Constants.isEditModeChanged == false) {
                        savePreferences();
                    }
                }
            }
        });

        // The save label is not used on this screen, so it is hidden.
        final TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        // The cast assumes the host is a TabbedActivity with a public drawer layout.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * true builds fresh new and old formats. false moves the current new format into the old slot
     * and builds a new one from the current default locale, so after a locale change 12345 is
     * written with the new grouping separator while the old format keeps the previous one.
     */
    private void initDecimalFormatForActivity(boolean checkForInit) {
        // Initailize decimal format
        if (checkForInit) {
            // The symbols come from the locale in effect at this moment, so a later locale change
            // does not reach this format until it is rebuilt.
            newSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormatActivity = new DecimalFormat("#,##0");
            newDecimalFormatActivity.setDecimalFormatSymbols(newSymbolsActivity);

            // Initialize decimal format for old value.
            oldSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormatActivity = new DecimalFormat("#,##0");
            oldDecimalFormatActivity.setDecimalFormatSymbols(oldSymbolsActivity);
        } else {
            // Initailize decimal format
            oldSymbolsActivity = newSymbolsActivity;
            // Only references move into the old slot; the old and new fields then point at
            // different format objects, because a new one is built right after.
            oldDecimalFormatActivity = newDecimalFormatActivity;

            newSymbolsActivity = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormatActivity = new DecimalFormat("#,##0");
            newDecimalFormatActivity.setDecimalFormatSymbols(newSymbolsActivity);
        }
    }

    /**
     * To initialize decimal format.
     *
     * @param mInit TRUE to initialize both new and old format, FALSE to keep the
     * current format as old format and initialize a new one.
     */
    private void initDecimalFormatForWeight(boolean mInit) {
        // Initailize decimal format
        if (mInit) {
            // HALF_UP rounds a weight such as 70.25 to "70.3", whereas DecimalFormat's default
            // HALF_EVEN would give "70.2".
            newSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormatWeight = new DecimalFormat("#,##0.0");
            newDecimalFormatWeight.setDecimalFormatSymbols(newSymbolsWeight);
            newDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);

            // Initialize decimal format for old value.
            oldSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormatWeight = new DecimalFormat("#,##0.0");
            oldDecimalFormatWeight.setDecimalFormatSymbols(oldSymbolsWeight);
            oldDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            // Initailize decimal format
            oldSymbolsWeight = newSymbolsWeight;
            // The current weight format is kept as the old one before a fresh format is built from
            // the current default locale.
            oldDecimalFormatWeight = newDecimalFormatWeight;

            newSymbolsWeight = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormatWeight = new DecimalFormat("#,##0.0");
            newDecimalFormatWeight.setDecimalFormatSymbols(newSymbolsWeight);
            newDecimalFormatWeight.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * Rebuilds the two card lists from scratch. It reads each type's latest date, marks classes
     * with data as shown, applies the saved show flags and positions, and sorts both lists.
     */
    private void initializeLists() {
        // Both lists are cleared in place, so the same list objects passed around earlier see the
        // new contents.
        filteredListData.clear();
        listData.clear();

        // Each date getter formats its helper's latest date; with no data the "date time" getters
        // return a single space.
        weightDate = getWeightMeasurementDateTime();
        bloodDate = getBloodPressureMeasurementDateTime();
        // Must run before getActivityMeasurementDate, which reads the asMeasurement this call
        // sets.
        setActivitySensorLastMeasurement();
        activityDate = getActivityMeasurementDate();
        // Must run before getSleepMeasurementDate below, which reads sleepMeasurements. The pulse
        // call refreshes poMeasurements, which setPulseDetails later reads.
        setSleepLastMeasurement();
        setPulseLastMeasurement();

        sleepDate = getSleepMeasurementDate();
        pulseDate = getPulseMeasurementDateTime();
        // The temperature date comes straight from its helper; temperatureMeasurements is
        // refreshed later, when the card is bound.
        temperatureDate = getTemperatureMeasurementDateTime();

        // Rebuilt from scratch so a type whose data was removed stops being forced visible.
        deviceClassNamesWhoHasData.clear();

        // length() > 1 rejects the single space returned when there is no data ("" + " " + "" has
        // length 1). It also rejects the empty string returned by the activity and sleep getters.
        if (weightDate != null && weightDate.length() > 1) {
            deviceClassNamesWhoHasData.add("Scale");
        }
        if (bloodDate != null && bloodDate.length() > 1) {
            deviceClassNamesWhoHasData.add("BloodPressure");
        }
        if (activityDate != null && activityDate.length() > 1) {
            deviceClassNamesWhoHasData.add("Activity");
        }
        if (sleepDate != null && sleepDate.length() > 1) {
            deviceClassNamesWhoHasData.add("Sleep");
        }
        if (pulseDate != null && pulseDate.length() > 1) {
            deviceClassNamesWhoHasData.add("PulseOximeter");
        }

        if (temperatureDate != null && temperatureDate.length() > 1) {
            deviceClassNamesWhoHasData.add("Temperature");
        }

        // The class names come from the common helper. Each name becomes one card, matched below
        // against the "Scale", "BloodPressure", "Activity", "Sleep", "PulseOximeter" and
        // "Temperature" names.
        ArrayList<String> deviceClassNames = commonDataHelper.getDeviceClasses();
        Log.d("COMMONDATAHELPER  =>", "" + deviceClassNames);

        // A new DeviceClass is built for each name, so flags and indexes from an earlier build are
        // not carried over.
        for (String deviceClassName : deviceClassNames) {
            DeviceClass deviceClass = new DeviceClass();
            deviceClass.setName(deviceClassName);

            // A class with data is always shown and its flag is saved as true, so unchecking it in
            // edit mode is undone here on the next rebuild. Classes without data use their saved
            // flag, which defaults to true when no flag was ever saved.
            if (deviceClassNamesWhoHasData.contains(deviceClassName)) {
                deviceClass.setShowDevice(true);
                deviceClassSharedPreferences.edit().putBoolean(deviceClassName, true).commit();
            } else {
                deviceClass.setShowDevice(deviceClassSharedPreferences.getBoolean(deviceClassName, true));
            }

            // The position key is the class's view type as a string, as written by onItemMove; -1
            // means the user has never reordered the cards.
            deviceClass.setIndex(deviceClassSharedPreferences.getInt(String.valueOf(deviceClass.getViewType()), -1));

            // Only shown classes enter the filtered list, while every class enters listData.
            if (deviceClass.isShowDevice()) {
                filteredListData.add(deviceClass);
            }

            listData.add(deviceClass);
        }

        // Both lists are ordered by DeviceClass's natural ordering, since Collections.sort
        // requires the elements to be Comparable.
        Collections.sort(listData);
        Collections.sort(filteredListData);
    }

    /**
     * Returns the latest weight date and time as "date time" for display. With no stored weight it
     * returns a single space.
     */
    private String getWeightMeasurementDateTime() {
        // The helper returns a two-element array: the date as "yyyy-MM-dd" and the time as a full
        // "yyyy-MM-dd HH:mm:ss" timestamp.
        String[] arrWeight = gewichtDataHelper.getUserDateTime();

        String newDate = arrWeight[0];
        String newTime = arrWeight[1];

        // With no data both parts are empty, and the result is just the separating space.
        if (newDate.equals("") && newTime.equals("")) {
            return newDate + " " + newTime;
        }

        // The stored date is parsed with the fixed "yyyy-MM-dd" pattern and rewritten in the app's
        // display pattern Constants.DATE_FORMAT.
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = fromUser.parse(newDate);
            newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
            fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // The time part is parsed as a full timestamp, and only its hours and minutes are
            // printed.
            Date time = fromUser.parse(newTime);
            // A TIME_FORMAT starting with "24" prints "14:05", and one starting with "12" prints
            // "02:05 PM" in an English locale. With any other value fromUser keeps the full
            // timestamp pattern, so the whole timestamp is printed.
            if (Constants.TIME_FORMAT.startsWith("24")) {
                fromUser = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else if (Constants.TIME_FORMAT.startsWith("12")) {
                fromUser = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
            newTime = fromUser.format(time);

        } catch (ParseException e) {
            // If parsing fails, the parts already converted stay converted and the rest keep their
            // raw text, so the date can be formatted while the time is not.
            Log.e(TAG, "setDateAndTime()", e);
        }

        return newDate + " " + newTime;
    }

    /**
     * Same conversion as the weight version, for the latest blood pressure record; with no data it
     * also returns a single space.
     */
    private String getBloodPressureMeasurementDateTime() {
        String[] arrBloodPressure = blutDruckDataHelper.getUserDateTime();
        String newDate = arrBloodPressure[0];
        String newTime = arrBloodPressure[1];

        // The empty branch leaves both parts empty, so the method returns " ".
        if (newDate.equals("") && newTime.equals("")) {
        } else {
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = fromUser.parse(newDate);
                newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
                fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date time = fromUser.parse(newTime);
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    fromUser = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    fromUser = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }
                newTime = fromUser.format(time);
            } catch (ParseException e) {
                Log.e(TAG, "setDateAndTime()", e);
            }

        }

        return newDate + " " + newTime;
    }

    /**
     * To update view in edit mode.
     */
    public void isInEditMode(boolean isEditMode) {
        // Shows or hides the edit controls on the holders bound so far, then shows every device
        // class. Rebinding after notifyDataSetChanged sets the checkbox states again.
        adapter.hideShowItems(isEditMode);
        adapter.setData(listData);
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns the latest weight in kilograms when Constants.METRIC_FORMAT equals Constants.METRIC,
     * and in pounds otherwise.
     */
    private float getWeightData() {
        ScaleMeasurement scaleMeasurement = gewichtDataHelper.getUserWeight();

        float weight;
        // The unit label in setWeightDetails uses the same test, so the number and the unit always
        // match.
        if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
            weight = scaleMeasurement.getWeightKg();
        } else {
            weight = scaleMeasurement.getWeightPound();
        }

        return weight;
    }

    /**
     * The helper returns 0 when it has no value, and setBloodPressureDetails then shows "-".
     */
    private int getSystolicValueBP() {
        return blutDruckDataHelper.getUserData("sys");
    }

    private int getDiastolicValueBP() {
        return blutDruckDataHelper.getUserData("dia");
    }

    /**
     * Stores the newest activity record found by the helper for the current timestamp, or null
     * when the helper returns null or an empty list.
     */
    private void setActivitySensorLastMeasurement() {
        Calendar calendar = Calendar.getInstance();
        // The query timestamp uses the same "yyyy-MM-dd HH:mm:ss" layout as the stored times.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = simpleDateFormat.format(calendar.getTime());

        ArrayList<ASMeasurement> asMeasurementList = activitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(-1, strDate, 1);
        // Only the first element of the returned list is kept.
        if (asMeasurementList != null && asMeasurementList.size() > 0) {
            asMeasurement = asMeasurementList.get(0);
        } else {
            asMeasurement = null;
        }
    }

    /**
     * Returns the last activity date in Constants.DATE_FORMAT. With no record it returns "", and
     * if the record's date is null it returns null; initializeLists checks for both.
     */
    private String getActivityMeasurementDate() {
        String newDate = "";

        if (asMeasurement != null) {
            newDate = asMeasurement.getMeasurementDate();

            if (newDate != null && !newDate.equals("")) {
                // Activity records store only a date, so no time part is added here.
                SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                try {
                    Date date = fromUser.parse(newDate);
                    newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
                } catch (ParseException e) {
                    // On a parse failure the raw stored date string is returned unchanged.
                    Log.e(TAG, "setDateAndTime()", e);
                }
            }
        }

        return newDate;
    }

    /**
     * Returns "" with no record, "--" when the step total is zero or less, and otherwise the total
     * through the current activity format, so 12345 becomes "12,345" in an English locale.
     */
    private String getTotalSteps() {
        String setText = "";

        if (asMeasurement != null) {
            int totalSteps = asMeasurement.getTotalSteps();

            if (totalSteps > 0) {
                // Uses the "new" format, so a locale change made through onOverviewDataUpdate
                // shows here on the next bind.
                setText = newDecimalFormatActivity.format(totalSteps);
            } else {
                setText = "--";
            }
        }

        return setText;
    }

    /**
     * Same lookup as the activity version, for the newest sleep record; the field is null when
     * none is found.
     */
    private void setSleepLastMeasurement() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = simpleDateFormat.format(calendar.getTime());

        ArrayList<SleepMeasurements> sleepMeasurementsList = sleepDataHelper.getSleepMeasurmentListByMeasurementDate(-1, strDate, 1);
        if (sleepMeasurementsList != null && sleepMeasurementsList.size() > 0) {
            sleepMeasurements = sleepMeasurementsList.get(0);
        } else {
            sleepMeasurements = null;
        }
    }

    /**
     * Stores the last pulse record for Constants.USER_ID, which may be null. Unlike the other
     * lookups it does not query by timestamp.
     */
    private void setPulseLastMeasurement() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String startDate = simpleDateFormat.format(calendar.getTime());

        poMeasurements = pulseDataHelper.getLastPOMeasurementByUserId(Constants.USER_ID);
    }

    /**
     * Same "date time" conversion as the weight version, for the latest pulse record; with no data
     * it returns a single space.
     */
    private String getPulseMeasurementDateTime() {
        String[] arrPulse = pulseDataHelper.getUserDateTime();
        String newDate = arrPulse[0];
        String newTime = arrPulse[1];

        if (newDate.equals("") && newTime.equals("")) {
        } else {
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = fromUser.parse(newDate);
                newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
                fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date time = fromUser.parse(newTime);
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    fromUser = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    fromUser = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }
                newTime = fromUser.format(time);
            } catch (ParseException e) {
                Log.e(TAG, "setDateAndTime()", e);
            }

        }

        return newDate + " " + newTime;
    }

    /**
     * Refreshes temperatureMeasurements at bind time from setTemperatureDetails; initializeLists
     * takes the temperature date from the helper instead.
     */
    private void setTemperatureLastMeasurement() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String startDate = simpleDateFormat.format(calendar.getTime());

        ArrayList<TemperatureMeasurements> temperatureMeasurementsList = temperatureDataHelper.getTemperatureListByMeasurementDate(-1, startDate, 1);
        if (temperatureMeasurementsList != null && temperatureMeasurementsList.size() > 0) {
            temperatureMeasurements = temperatureMeasurementsList.get(0);
        } else {
            temperatureMeasurements = null;
        }
    }

    /**
     * Same "date time" conversion as the weight version, for the latest temperature record; with
     * no data it returns a single space.
     */
    private String getTemperatureMeasurementDateTime() {
        String[] arrTemperature = temperatureDataHelper.getUserDateTime();
        String newDate = arrTemperature[0];
        String newTime = arrTemperature[1];

        if (newDate.equals("") && newTime.equals("")) {
        } else {
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = fromUser.parse(newDate);
                newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
                fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date time = fromUser.parse(newTime);
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    fromUser = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    fromUser = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }
                newTime = fromUser.format(time);
            } catch (ParseException e) {
                Log.e(TAG, "setDateAndTime()", e);
            }

        }

        return newDate + " " + newTime;
    }

    /**
     * Returns the last sleep date in Constants.DATE_FORMAT, "" with no record, or the raw text if
     * parsing fails.
     */
    private String getSleepMeasurementDate() {
        String newDate = "";

        if (sleepMeasurements != null) {
            newDate = sleepMeasurements.getDate();

            if (newDate != null && !newDate.equals("")) {
                SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    Date date = fromUser.parse(newDate);
                    newDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
                } catch (ParseException e) {
                    Log.e(TAG, "setDateAndTime()", e);
                }
            }
        }
        return newDate;
    }

    /**
     * Returns null when there is no sleep record; otherwise the total sleep minutes are turned
     * into display text by Utilities.convertMinutesIntoTime with false as its second argument.
     */
    private String getTotalSleep() {
        String totalSleep = null;
        if (sleepMeasurements != null) {
            totalSleep = Utilities.convertMinutesIntoTime(sleepMeasurements.getTotalSleep(), false);
        }
        return totalSleep;
    }

    /**
     * To update the preferences.
     */
    public void savePreferences() {
        // The adapter saves the checkbox states of the list it currently shows and rebuilds both
        // lists from the new preferences. Only after that is it switched to the rebuilt filtered
        // list.
        adapter.savePreferences();
        adapter.setData(filteredListData);
        adapter.notifyDataSetChanged();
    }

    /**
     * True while that detail fragment instance is added to a fragment manager; the other five
     * checks below work the same way for their screens.
     */
    public boolean isWeightScreenVisible() {
        return weightFragmentNew != null && weightFragmentNew.isAdded();
    }

    public boolean isBloodPressureScreenVisible() {
        return bloodPressureFragmentNew != null && bloodPressureFragmentNew.isAdded();
    }

    public boolean isActivityScreenVisible() {
        return activityFragmentNew != null && activityFragmentNew.isAdded();
    }

    public boolean isSleepScreenVisible() {
        return sleepFragmentNew != null && sleepFragmentNew.isAdded();
    }

    public boolean isPulseScreenVisible() {
        return pulseFragmentNew != null && pulseFragmentNew.isAdded();
    }

    public boolean isTemperatureScreenVisible() {
        return temperatureFragmentNew != null && temperatureFragmentNew.isAdded();
    }

    /**
     * Forwards the result to the first added detail screen in a fixed order: weight, blood
     * pressure, activity, sleep, pulse, temperature. At most one of them receives it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "OverviewScreenNew :: onActivityResult");

        if (isWeightScreenVisible()){
            weightFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
        else if(isBloodPressureScreenVisible()){
            bloodPressureFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
        else if(isActivityScreenVisible()){
            activityFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
        else if(isSleepScreenVisible()){
            sleepFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
        else if(isPulseScreenVisible()){
            pulseFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
        else if(isTemperatureScreenVisible()){
            temperatureFragmentNew.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * To display alert if user deselect last selected device.
     */
    public void lastCheckBoxAlertDialog() {
        // Shown by a checkbox listener when the user clears the last checked card. The listener
        // re-checks the box itself, so this dialog only informs the user.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setTitle(R.string.Alert_Header);

        builder1.setMessage(getResources().getString(R.string.dashboard_select_category_message))
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        dialog.cancel();
                    }
                });

        // The dialog cannot be dismissed by back or outside touches; only the OK button closes it.
        builder1.setCancelable(false);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Registers the scale broadcast receiver and resets the live weight guard. It then handles any
     * pending jump to a detail screen and puts the BLE library into scale mode 2 while the
     * overview is showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app or the system reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
        }
        if (getActivity() != null) {
            // A fresh resume allows the next live weight event to open LiveWeightActivity again.
            isFirstTimeLiveWeight = true;

            // Returning from the live weight screen may have added a weight, so the list is
            // rebuilt. The flag is cleared first, so this happens once per return.
            if (Constants.isFromLiveWeightScreen) {
                Constants.isFromLiveWeightScreen = false;

                refreshView();
            }

            // Navigation requested elsewhere through the one-shot Constants flags is carried out
            // here.
            openSelectedScreen();

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {

                    // Retries the BLE setup that may have failed in onCreateView, for example
                    // because Bluetooth was off at that time.
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                        mBleApi.updateTrustedList();
                    }


                    if (mBleApi != null) {
                        // Mode 2 is kept while the overview is visible. onPause sets mode 0, and
                        // the card taps set 2 or 0 depending on the screen they open.
                        mBleApi.setScaleDataTransferMode(2);
                    }
                } catch (BleNotEnableException e1) {
                    log.error("Ble feature is not enabled." + e1.getMessage());
                    e1.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Paired with BleApi.unRegisterForNotifications in onPause, so the @Subscribe handlers
        // below are tied to the resumed state.
        BleApi.registerForNotifications(this);

    }

    @Override
    public void onPause() {
        // Undoes the onResume registration. Unregistering a receiver that was never registered
        // throws, so onResume must have run first.
        activity.unregisterReceiver(receiverGS435Scale);
        if (mBleApi != null) {
            // Both transfer modes are set to 0 when leaving the screen; with no BLE access there
            // is nothing to reset.
            mBleApi.setScaleDataTransferMode(0);
        }

        if (mBleApi != null) {
            mBleApi.setAS80TransferMode(0);
        }
        // Stops notifications before the fragment is paused, so no handler runs against a paused
        // screen.
        BleApi.unRegisterForNotifications(this);
        super.onPause();
    }

    /**
     * Opens at most one detail screen per call. The first set flag in the order scale, activity,
     * blood pressure, pulse oximeter, temperature is cleared and acted on; any other set flags
     * stay set for a later onResume.
     */
    private void openSelectedScreen(){
        if (Constants.isGotoScale) {
            Constants.isGotoScale = false;
            startWeightScreen();
        } else if (Constants.isGotoActivity) {
            Constants.isGotoActivity = false;
            startActivityScreen();
        } else if (Constants.isGotoBloodPressure) {
            Constants.isGotoBloodPressure = false;
            startBloodpressureScreen();
        } else if (Constants.isGotoPulseOxi) {
            Constants.isGotoPulseOxi = false;
            startPulseScreen();
        } else if (Constants.isGotoTemperature) {
            Constants.isGotoTemperature = false;
            startTemperatureScreen();
        }
    }

    /**
     * Every path assigns a new ActivityFragmentNew: a null or detached one is replaced in the
     * first branch, and an added one passes the inner test and is replaced too.
     */
    private void startActivityScreen(){
        if (activityFragmentNew == null || !activityFragmentNew.isAdded()) {
            activityFragmentNew = new ActivityFragmentNew();
        } else if (activityFragmentNew != null && activityFragmentNew.isAdded()) {
            if (activityFragmentNew == null || activityFragmentNew.isAdded()) {
                activityFragmentNew = new ActivityFragmentNew();
            }
        }

        // The fragment replaces whatever fills the container view defined by the BLE library's
        // resources. It is put on the back stack under its class name, so Back returns to the
        // overview.
        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, activityFragmentNew);
        fragmentTransaction.addToBackStack("ActivityFragmentNew");
        // commit() only schedules the transaction; it runs later on the main thread.
        fragmentTransaction.commit();
    }

    /**
     * Same scheme as startActivityScreen: a new BloodPressureFragmentNew is always created and
     * swapped into the container with a back stack entry.
     */
    private void startBloodpressureScreen(){

        if (bloodPressureFragmentNew == null || !bloodPressureFragmentNew.isAdded()) {
            bloodPressureFragmentNew = new BloodPressureFragmentNew();
        } else if (bloodPressureFragmentNew != null && bloodPressureFragmentNew.isAdded()) {
            if (bloodPressureFragmentNew == null || bloodPressureFragmentNew.isAdded()) {
                bloodPressureFragmentNew = new BloodPressureFragmentNew();
            }
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, bloodPressureFragmentNew);
        fragmentTransaction.addToBackStack("BloodPressureFragmentNew");
        fragmentTransaction.commit();
    }

    /**
     * Same scheme as startActivityScreen, for WeightFragmentNew.
     */
    private void startWeightScreen(){
        if (weightFragmentNew == null || !weightFragmentNew.isAdded()) {
            weightFragmentNew = new WeightFragmentNew();
        } else if (weightFragmentNew != null && weightFragmentNew.isAdded()) {
            if (weightFragmentNew == null || weightFragmentNew.isAdded()) {
                weightFragmentNew = new WeightFragmentNew();
            }
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, weightFragmentNew);
        fragmentTransaction.addToBackStack("WeightFragmentNew");
        fragmentTransaction.commit();
    }

    /**
     * Same scheme as startActivityScreen, for PulseFragmentNew.
     */
    private void startPulseScreen(){

        if (pulseFragmentNew == null || !pulseFragmentNew.isAdded()) {
            pulseFragmentNew = new PulseFragmentNew();
        } else if (pulseFragmentNew != null && pulseFragmentNew.isAdded()) {
            if (pulseFragmentNew == null || pulseFragmentNew.isAdded()) {
                pulseFragmentNew = new PulseFragmentNew();
            }
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, pulseFragmentNew);
        fragmentTransaction.addToBackStack("PulseFragmentNew");
        fragmentTransaction.commit();
    }

    /**
     * Same scheme as startActivityScreen, for TemperatureFragmentNew.
     */
    private void startTemperatureScreen(){
        if (temperatureFragmentNew == null || !temperatureFragmentNew.isAdded()) {
            temperatureFragmentNew = new TemperatureFragmentNew();
        } else if (temperatureFragmentNew != null && temperatureFragmentNew.isAdded()) {
            if (temperatureFragmentNew == null || temperatureFragmentNew.isAdded()) {
                temperatureFragmentNew = new TemperatureFragmentNew();
            }
        }

        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, temperatureFragmentNew);
        fragmentTransaction.addToBackStack("TemperatureFragmentNew");
        fragmentTransaction.commit();
    }

    // Handle Bus messages received
    @Subscribe
    public void onGetLiveWeight(GetLiveWeight getLiveWeight) {
        // The event is ignored when the fragment is detached; otherwise the launch is posted to
        // the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only the first live weight event after a reset opens the screen; later
                    // events are dropped until a reset.
                    if (isFirstTimeLiveWeight) {
                        isFirstTimeLiveWeight = false;
                        // Constants.IS_NEW_TASK is set before startActivity so the new activity
                        // can read it.
                        Constants.IS_NEW_TASK = true;

                        Intent iLiveWeightActivity = new Intent(getActivity(), LiveWeightActivity.class);
                        startActivity(iLiveWeightActivity);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onMeasurementReceived(MeasurementReceived measurementReceived) {
        // A received measurement ends the current weighing, so the next live weight event may open
        // the live screen again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFirstTimeLiveWeight = true;
            }
        });
    }

    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted measurementCompleted) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same reset as for a received measurement, when the measurement completes.
                isFirstTimeLiveWeight = true;
            }
        });
    }


    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert measurementInsert) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only rebuilds the list when the event carries at least one inserted measurement
                // id; a null or empty id list changes nothing.
                if (measurementInsert.getMeasurementId() != null && measurementInsert.getMeasurementId().size() > 0) {
                    refreshView();
                }
            }
        });
    }

    /**
     * A candidate must be non-null, have a UDID, be in range and trusted, and have its pairing bit
     * clear. It replaces scaleToConnect when its UDID differs and either no scale has been picked
     * yet or its RSSI is numerically above the current pick's, that is, a stronger signal. Each
     * comparison uses the pick updated so far, so several replacements
     * can happen in one pass and the last one wins.
     */
    @Subscribe
    public void connectToNearestScale(final AnotherScaleFound anotherScaleFound) {
        // Logs the device that raised the event. The selection below scans the whole shared
        // BleApi.allScaleList, not just that device.
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + anotherScaleFound.getDevice().getName() + " : Device Address : " + anotherScaleFound.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());

        // The choice and the reconnect run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Becomes true only if a scan entry replaced scaleToConnect in this pass.
                boolean scaleFound = false;

                for (DeviceClientRelationship scanned : BleApi.allScaleList) {
                    // Entries that are null or have no UDID are skipped before any field is read.
                    if (null != scanned && scanned.getUdid() != null) {

                        log.debug("connectToNearestScale-->Scanned List : isInRange->"+scanned.isInRange() + " :: isTrusted : " + scanned.isTrusted()+ " :: isPairingBit : " + scanned.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : "+scanned.getUdid() + " :: RSSI : " + scanned.getRssi());
                        log.debug("connectToNearestScale-->scaleToConnect : UDID : "+scaleToConnect.getUdid() + " :: RSSI : " + scaleToConnect.getRssi());

                        if (scanned.isInRange() && scanned.isTrusted() && !scanned.isPairingBit()) {

                            Log.d(TAG, "Scanned List: UDID->" + scanned.getUdid() + " == RSSI->" + scanned.getRssi());
                            Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());

                            // For example, with the current pick at UDID A and RSSI -70, an entry
                            // B at -60 replaces it because -60 > -70, while an entry at -80 does
                            // not. An entry with the same UDID as the pick never replaces it.
                            if (!scanned.getUdid().equals(scaleToConnect.getUdid()) && (scaleToConnect.getUdid() == null || scanned.getRssi() > scaleToConnect.getRssi())) {
                                scaleToConnect = scanned;
                                // It connects to its own scale, found by its address (UDID), which
                                // need not be the device this event carries.
                                scaleToConnect.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scaleToConnect.getUdid()));
                                scaleFound = true;
                            }
                        }
                    }
                }

                log.debug("connectToNearestScale-->scaleFound : "+scaleFound);

                // The current connection is dropped before connecting to the chosen scale. When
                // nothing changed, the existing connection is left alone.
                if (scaleFound) {
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }
            }
        });
    }

    /**
     * Rebuilds the list once the activity sensor has finished transferring its data, unless the
     * fragment is detached.
     */
    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered as80Forward) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    /**
     * Reloads both lists from the helpers and preferences, then shows the filtered list, whatever
     * the current edit state.
     */
    private void refreshView() {
        initializeLists();

        adapter.setData(filteredListData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list when the event reports a settings change or any listed data change. A
     * settings change also rebuilds the activity number format from the current locale, keeping
     * the previous one as the old format.
     */
    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent overviewDataUpdateEvent) {

        boolean isDataUpdated = false;

        if (overviewDataUpdateEvent.isSettingsUpdated()) {
            initDecimalFormatForActivity(false);
            isDataUpdated = true;
        }

        // Each branch of this chain only sets the same flag, so the first true data flag is
        // enough.
        if (overviewDataUpdateEvent.isActivityDataUpdated()) {
            isDataUpdated = true;
        } else if (overviewDataUpdateEvent.isBloodPressureDataUpdated()) {
            isDataUpdated = true;
        } else if (overviewDataUpdateEvent.isGlucoseDataUpdated()) {
            isDataUpdated = true;
        } else if (overviewDataUpdateEvent.isScaleDataUpdated()) {
            isDataUpdated = true;
        } else if (overviewDataUpdateEvent.isSleepDataUpdated()) {
            isDataUpdated = true;
        }else if (overviewDataUpdateEvent.isPulseDataUpdated()) {
            isDataUpdated = true;
        }

        if (isDataUpdated) {
            // The refresh touches the adapter, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    /**
     * Lets the adapter start a drag without knowing about the ItemTouchHelper; the fragment
     * supplies an implementation that calls startDrag.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Builds and binds one card layout per view type. Each bound holder is stored in a per-type
     * field, and those fields drive edit controls, checkbox saving and navigation. Rows reorder
     * through ItemTouchHelperAdapter.onItemMove.
     */
    private class DataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
        /**
         * The adapter's own list; setData copies into it, so later changes to the fragment's lists
         * are not seen until setData runs again.
         */
        private ArrayList<DeviceClass> data = new ArrayList<DeviceClass>();
        private final OnStartDragListener mDragStartListener;
        /**
         * Holds the card most recently inflated by onCreateViewHolder.
         */
        private CardView cardView = null;

        public DataListAdapter(Context context, ArrayList<DeviceClass> objects, OnStartDragListener dragListener) {
            // The given list is copied, not kept, so filteredListData can be cleared and rebuilt
            // without touching the rows shown.
            data.addAll(objects);
            mDragStartListener = dragListener;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the DeviceClass itself; onCreateViewHolder and
            // onBindViewHolder pick the card layout by this number.
            return data.get(position).getViewType();
        }

        public DeviceClass getItem(int position) {
            return data.get(position);
        }

        /**
         * Each field keeps the most recently bound holder of its type. savePreferences,
         * hideShowItems and the click handlers act on these, not on the holder passed to the
         * listener.
         */
        private WeightViewHolder weightViewHolder = null;
        private BloodpressureViewHolder bloodpressureViewHolder = null;
        private ActivityViewHolder activityViewHolder = null;
        private SleepViewHolder sleepViewHolder = null;
        private PulseViewHolder pulseViewHolder = null;
        private TemperatureViewHolder temperatureViewHolder = null;

        // View types: 0 scale, 1 blood pressure, 3 activity, 4 sleep, 5 pulse, 6 temperature.
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type inflates its own card layout and wraps it in the matching holder; any
            // other type leaves the result null.
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == 0) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_weight, parent, false);
                viewHolder = new WeightViewHolder(cardView);

            } else if (viewType == 1) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_bloodpressure, parent, false);
                viewHolder = new BloodpressureViewHolder(cardView);
            } else if (viewType == 3) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_activity, parent, false);
                viewHolder = new ActivityViewHolder(cardView);
            } else if (viewType == 4) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_sleep, parent, false);
                viewHolder = new SleepViewHolder(cardView);
            } else if (viewType == 5) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_pulse, parent, false);
                viewHolder = new PulseViewHolder(cardView);
            } else if (viewType == 6) {
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item_temperature, parent, false);
                viewHolder = new TemperatureViewHolder(cardView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // Each branch stores the holder in its field and checks the box of a shown card. It
            // then installs long-press (drag) and click (navigate or toggle) handlers and fills
            // the card from the current data.
            if (getItemViewType(position) == 0) {
                weightViewHolder = (WeightViewHolder) holder;

                // The box is only ever set to checked here, never cleared. setChecked(true) also
                // fires the holder's listener, which records the state in chkHashMap.
                if (getItem(position).isShowDevice()) {
                    weightViewHolder.chkWeight.setChecked(true);
                    chkHashMap.put(WEIGHT, true);
                }

                // In edit mode a long press vibrates for DRAG_VIBRATE_DURATION and starts a drag
                // of the stored weight holder; outside edit mode it does nothing. Returning false
                // leaves the long press unconsumed.
                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(weightViewHolder);
                        }

                        return false;
                    }
                };

                // Outside edit mode a tap opens the weight screen; in edit mode it toggles the
                // checkbox, but only for a card with no date shown.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {

                                    if (mBleApi != null) {
                                        // The weight screen keeps scale mode 2, whereas the blood
                                        // pressure, activity, sleep and pulse cards switch to 0
                                        // and disconnect first.
                                        mBleApi.setScaleDataTransferMode(2);
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    // Uses whichever WeightFragmentNew instance the field holds,
                                    // the one from onCreateView or the last one made by
                                    // startWeightScreen.
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, weightFragmentNew);
                                    fragmentTransaction.addToBackStack("WeightFragmentNew");
                                    fragmentTransaction.commit();

                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    // The menu refresh is posted 200 ms later on the main looper,
                                    // so it runs after the fragment transaction that commit()
                                    // scheduled just before it.
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);
                                }
                            }
                        }

                        if (Constants.isEditModeChanged) {

                            // Cards that have data already have a disabled, checked box; tapping
                            // toggles only cards with an empty date label, i.e. no data.
                            if (weightViewHolder.lblWeightMeasurementDateTime == null || weightViewHolder.lblWeightMeasurementDateTime.getText().toString().equals("")) {
                                if (weightViewHolder.chkWeight.isChecked()) {
                                    weightViewHolder.chkWeight.setChecked(false);
                                } else {
                                    weightViewHolder.chkWeight.setChecked(true);
                                }
                            }
                        }
                    }
                };

                // The same listeners go on both the whole row and the module icon, so either can
                // be tapped or long-pressed.
                weightViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                weightViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                weightViewHolder.ivModule.setOnClickListener(onClickListener);
                weightViewHolder.rootLayout.setOnClickListener(onClickListener);

                // Fills the stored weightViewHolder from weightDate and the latest weight.
                setWeightDetails();
            } else if (getItemViewType(position) == 1) {
                // Same flow as the weight card, for blood pressure.
                bloodpressureViewHolder = (BloodpressureViewHolder) holder;

                if (getItem(position).isShowDevice()) {
                    bloodpressureViewHolder.chkBloodPressure.setChecked(true);
                    chkHashMap.put(BLOODPRESSURE, true);
                }

                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(bloodpressureViewHolder);
                        }
                        return false;
                    }
                };

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {

                                    if (mBleApi != null) {
                                        // Before opening the blood pressure screen, the scale
                                        // transfer mode is set to 0 and any open connection is
                                        // dropped.
                                        mBleApi.setScaleDataTransferMode(0);
                                        mBleApi.forceDisconnect();
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, bloodPressureFragmentNew);
                                    fragmentTransaction.addToBackStack("BloodPressureFragmentNew");
                                    fragmentTransaction.commit();


                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);

                                }
                            }
                        }
                        if (Constants.isEditModeChanged) {
                            if (bloodpressureViewHolder.lblBloodpressureMeasurementDateTime == null || bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.getText().toString().equals("")) {
                                if (bloodpressureViewHolder.chkBloodPressure.isChecked()) {
                                    bloodpressureViewHolder.chkBloodPressure.setChecked(false);
                                } else {
                                    bloodpressureViewHolder.chkBloodPressure.setChecked(true);
                                }
                            }
                        }
                    }
                };

                bloodpressureViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                bloodpressureViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                bloodpressureViewHolder.ivModule.setOnClickListener(onClickListener);
                bloodpressureViewHolder.rootLayout.setOnClickListener(onClickListener);

                setBloodPressureDetails();
            } else if (getItemViewType(position) == 3) {
                // Same flow as the weight card, for activity; opening its screen switches scale
                // mode to 0 and disconnects.
                activityViewHolder = (ActivityViewHolder) holder;

                if (getItem(position).isShowDevice()) {
                    activityViewHolder.chkActivity.setChecked(true);
                    chkHashMap.put(ACTIVITY, true);
                }

                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(activityViewHolder);
                        }
                        return false;
                    }
                };

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {
                                    if (mBleApi != null) {
                                        mBleApi.setScaleDataTransferMode(0);

                                        mBleApi.forceDisconnect();
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, activityFragmentNew);
                                    fragmentTransaction.addToBackStack("ActivityFragmentNew");
                                    fragmentTransaction.commit();

                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);
                                }
                            }
                        }

                        if (Constants.isEditModeChanged) {
                            if (activityViewHolder.lblActivityMeasurementDate == null || activityViewHolder.lblActivityMeasurementDate.getText().toString().equals("")) {
                                if (activityViewHolder.chkActivity.isChecked()) {
                                    activityViewHolder.chkActivity.setChecked(false);
                                } else {
                                    activityViewHolder.chkActivity.setChecked(true);
                                }
                            }
                        }
                    }
                };

                activityViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                activityViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                activityViewHolder.ivModule.setOnClickListener(onClickListener);
                activityViewHolder.rootLayout.setOnClickListener(onClickListener);
                setActivityDetails();
            } else if (getItemViewType(position) == 4) {
                // Same flow as the weight card, for sleep; opening its screen switches scale mode
                // to 0 and disconnects.
                sleepViewHolder = (SleepViewHolder) holder;

                if (getItem(position).isShowDevice()) {
                    sleepViewHolder.chkSleep.setChecked(true);
                    chkHashMap.put(SLEEP, true);
                }

                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(sleepViewHolder);
                        }
                        return false;
                    }
                };

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {
                                    if (mBleApi != null) {
                                        mBleApi.setScaleDataTransferMode(0);

                                        mBleApi.forceDisconnect();
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, sleepFragmentNew);
                                    fragmentTransaction.addToBackStack("SleepFragmentNew");
                                    fragmentTransaction.commit();

                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);
                                }
                            }
                        }

                        if (Constants.isEditModeChanged) {
                            if (sleepViewHolder.lblSleepMeasurementDate == null || sleepViewHolder.lblSleepMeasurementDate.getText().toString().equals("")) {
                                if (sleepViewHolder.chkSleep.isChecked()) {
                                    sleepViewHolder.chkSleep.setChecked(false);
                                } else {
                                    sleepViewHolder.chkSleep.setChecked(true);
                                }
                            }
                        }
                    }
                };

                sleepViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                sleepViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                sleepViewHolder.ivModule.setOnClickListener(onClickListener);
                sleepViewHolder.rootLayout.setOnClickListener(onClickListener);
                setSleepDetails();
            } else if (getItemViewType(position) == 5) {
                // Same flow as the weight card, for pulse; opening its screen switches scale mode
                // to 0 and disconnects.
                pulseViewHolder = (PulseViewHolder) holder;

                if (getItem(position).isShowDevice()) {
                    pulseViewHolder.chkPulse.setChecked(true);
                    chkHashMap.put(PULSE, true);
                }

                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(pulseViewHolder);
                        }
                        return false;
                    }
                };

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {
                                    if (mBleApi != null) {
                                        mBleApi.setScaleDataTransferMode(0);

                                        mBleApi.forceDisconnect();
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, pulseFragmentNew);
                                    fragmentTransaction.addToBackStack("PulseFragmentNew");
                                    fragmentTransaction.commit();

                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);
                                }
                            }
                        }

                        if (Constants.isEditModeChanged) {
                            if (pulseViewHolder.lblPulseMeasurementDate == null || pulseViewHolder.lblPulseMeasurementDate.getText().toString().equals("")) {
                                if (pulseViewHolder.chkPulse.isChecked()) {
                                    pulseViewHolder.chkPulse.setChecked(false);
                                } else {
                                    pulseViewHolder.chkPulse.setChecked(true);
                                }
                            }
                        }
                    }
                };

                pulseViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                pulseViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                pulseViewHolder.ivModule.setOnClickListener(onClickListener);
                pulseViewHolder.rootLayout.setOnClickListener(onClickListener);

                setPulseDetails();
            } else if (getItemViewType(position) == 6) {
                // Same flow as the weight card, for temperature.
                temperatureViewHolder = (TemperatureViewHolder) holder;

                if (getItem(position).isShowDevice()) {
                    temperatureViewHolder.chkTemperature.setChecked(true);
                    chkHashMap.put(TEMPERATURE, true);
                }

                final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (Constants.isEditModeChanged) {
                            if (mVibrator != null) {
                                mVibrator.vibrate(DRAG_VIBRATE_DURATION);
                            }
                            mDragStartListener.onStartDrag(temperatureViewHolder);
                        }
                        return false;
                    }
                };

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() != R.id.dragHandle) {
                            if (view.getId() != R.id.buttonUp) {
                                if (!Constants.isEditModeChanged) {

                                    // Like the weight card, the temperature card keeps scale mode
                                    // 2 and does not disconnect.
                                    if (mBleApi != null) {
                                        mBleApi.setScaleDataTransferMode(2);
                                    }

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, temperatureFragmentNew);
                                    fragmentTransaction.addToBackStack("TemperatureFragmentNew");
                                    fragmentTransaction.commit();

                                    // Create the Handler object (on the main thread by default)
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    }, 200);
                                }
                            }
                        }

                        if (Constants.isEditModeChanged) {

                            if (temperatureViewHolder.lblTemperatureMeasurementDateTime == null || temperatureViewHolder.lblTemperatureMeasurementDateTime.getText().toString().equals("")) {
                                if (temperatureViewHolder.chkTemperature.isChecked()) {
                                    temperatureViewHolder.chkTemperature.setChecked(false);
                                } else {
                                    temperatureViewHolder.chkTemperature.setChecked(true);
                                }
                            }
                        }
                    }
                };

                temperatureViewHolder.rootLayout.setOnLongClickListener(onLongClickListener);
                temperatureViewHolder.ivModule.setOnLongClickListener(onLongClickListener);
                temperatureViewHolder.ivModule.setOnClickListener(onClickListener);
                temperatureViewHolder.rootLayout.setOnClickListener(onClickListener);
                setTemperatureDetails();
            }
        }

        /**
         * Replaces the contents rather than the list, so the adapter never shares a list with the
         * fragment.
         */
        protected void setData(ArrayList<DeviceClass> objects) {
            data.clear();
            data.addAll(objects);
        }

        /**
         * Draws the weight card in its active or disabled style. weightDate with no data is a
         * single space, which trim() turns into "", so the disabled branch runs.
         */
        public void setWeightDetails() {
            if (weightDate != null && !weightDate.trim().equals("")) {
                weightViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                weightViewHolder.ivModule.setImageResource(R.drawable.home_weight);
                weightViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                weightViewHolder.lblWeight.setText(getResources().getString(R.string.DeviceSelection_Lbl_scale));
                weightViewHolder.lblWeight.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                // The value is read fresh from the helper in the unit chosen by getWeightData, and
                // then formatted by GewichtCalculations.getCulturedNo.
                String strCulturedWeight = GewichtCalculations.getCulturedNo(getActivity(), getWeightData());
                weightViewHolder.lblWeightData.setText(strCulturedWeight);
                weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.ilink_black));
                weightViewHolder.lblWeightDataUnit.setText(Constants.METRIC_FORMAT.equals(Constants.METRIC) ? getResources().getString(R.string.Unit_Kg) : getResources().getString(R.string.Unit_lb));
                weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.ilink_black));
                weightViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                weightViewHolder.lblWeightMeasurementDateTime.setText(weightDate);

                // A card with data cannot be unchecked, which matches initializeLists forcing such
                // classes visible.
                weightViewHolder.chkWeight.setEnabled(false);
            } else {
                // The disabled card shows "-" and greyed icons, but still shows the unit matching
                // the metric setting.
                weightViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                weightViewHolder.ivModule.setImageResource(R.drawable.home_weight_disable);
                weightViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                weightViewHolder.lblWeight.setText(getResources().getString(R.string.DeviceSelection_Lbl_scale));
                weightViewHolder.lblWeight.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                weightViewHolder.lblWeightData.setText("-");
                weightViewHolder.lblWeightData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                weightViewHolder.lblWeightDataUnit.setText(Constants.METRIC_FORMAT.equals(Constants.METRIC) ? getResources().getString(R.string.Unit_Kg) : getResources().getString(R.string.Unit_lb));
                weightViewHolder.lblWeightDataUnit.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                weightViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                weightViewHolder.lblWeightMeasurementDateTime.setText("");

                // Without data the checkbox stays usable, so the user can hide or show this empty
                // card in edit mode.
                weightViewHolder.chkWeight.setEnabled(true);
            }
        }

        /**
         * Draws the blood pressure card; like the weight card, it relies on trim() turning the
         * single-space "no data" date into an empty string.
         */
        public void setBloodPressureDetails() {
            if (bloodDate != null && !bloodDate.trim().equals("")) {
                bloodpressureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                bloodpressureViewHolder.ivModule.setImageResource(R.drawable.home_bloodpressure);
                bloodpressureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
                bloodpressureViewHolder.lblBloodpressure.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                // A zero from the helper means no value and is shown as "-", so a card with a date
                // but no systolic value reads "-".
                String strSysBP = String.valueOf(getSystolicValueBP());
                bloodpressureViewHolder.lblBloodpressureDataSys.setText(strSysBP.equals("0") ? "-" : strSysBP);
                bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.ilink_black));

                String strDiaBP = String.valueOf(getDiastolicValueBP());
                bloodpressureViewHolder.lblBloodpressureDataDia.setText(strDiaBP.equals("0") ? "-" : strDiaBP);
                bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.ilink_black));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.ilink_black));
                bloodpressureViewHolder.lblBloodpressureDataUnitDia.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitDia.setTextColor(getResources().getColor(R.color.ilink_black));
                bloodpressureViewHolder.lblSys.setText(getResources().getString(R.string.sys));
                bloodpressureViewHolder.lblSys.setTextColor(getResources().getColor(R.color.ilink_black));
                bloodpressureViewHolder.lblDia.setText(getResources().getString(R.string.dia));
                bloodpressureViewHolder.lblDia.setTextColor(getResources().getColor(R.color.ilink_black));
                bloodpressureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText(bloodDate);

                bloodpressureViewHolder.chkBloodPressure.setEnabled(false);
            } else {
                bloodpressureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                bloodpressureViewHolder.ivModule.setImageResource(R.drawable.home_bloodpressure_disable);
                bloodpressureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                bloodpressureViewHolder.lblBloodpressure.setText(getResources().getString(R.string.Btn_BP));
                bloodpressureViewHolder.lblBloodpressure.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                bloodpressureViewHolder.lblBloodpressureDataSys.setText("-");
                bloodpressureViewHolder.lblBloodpressureDataSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.lblBloodpressureDataDia.setText("-");
                bloodpressureViewHolder.lblBloodpressureDataDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.lblBloodpressureDataUnitDia.setText(getResources().getString(R.string.mmhg));
                bloodpressureViewHolder.lblBloodpressureDataUnitDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.lblSys.setText(getResources().getString(R.string.sys));
                bloodpressureViewHolder.lblSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.lblDia.setText(getResources().getString(R.string.dia));
                bloodpressureViewHolder.lblDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                bloodpressureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                bloodpressureViewHolder.lblBloodpressureMeasurementDateTime.setText("");

                bloodpressureViewHolder.chkBloodPressure.setEnabled(true);
            }
        }

        /**
         * Refreshes asMeasurement before reading the step total. The date shown still comes from
         * the last initializeLists.
         */
        public void setActivityDetails() {
            setActivitySensorLastMeasurement();

            // activityDate is "" with no record, so the disabled style is used; no trim is needed
            // because this date has no time part.
            if (activityDate != null && !activityDate.equals("")) {
                activityViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                activityViewHolder.ivModule.setImageResource(R.drawable.home_activity);
                activityViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
                activityViewHolder.lblActivity.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                // If the refresh above found no record, getTotalSteps returns "" and the label is
                // left empty.
                String strTotalSteps = getTotalSteps();
                activityViewHolder.lblActivityData.setText(strTotalSteps.equals("0") ? "--" : strTotalSteps);
                activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.ilink_black));
                activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
                activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.ilink_black));
                activityViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                activityViewHolder.lblActivityMeasurementDate.setText(activityDate);

                activityViewHolder.chkActivity.setEnabled(false);
            } else {
                activityViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                activityViewHolder.ivModule.setImageResource(R.drawable.home_activity_disable);
                activityViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                activityViewHolder.lblActivity.setText(getResources().getString(R.string.Btn_Activity));
                activityViewHolder.lblActivity.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                activityViewHolder.lblActivityData.setText("--");
                activityViewHolder.lblActivityData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                activityViewHolder.lblActivitySteps.setText(getResources().getString(R.string.lbl_Steps));
                activityViewHolder.lblActivitySteps.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                activityViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                activityViewHolder.lblActivityMeasurementDate.setText("");

                activityViewHolder.chkActivity.setEnabled(true);
            }
        }

        /**
         * Refreshes sleepMeasurements so the total below reflects the newest record; the date
         * comes from the last initializeLists.
         */
        public void setSleepDetails() {
            setSleepLastMeasurement();

            if (sleepDate != null && !sleepDate.equals("")) {
                sleepViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                sleepViewHolder.ivModule.setImageResource(R.drawable.home_sleep);
                sleepViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
                sleepViewHolder.lblSleep.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                // The total is only read when sleepDate is non-empty, which in initializeLists
                // required a sleep record.
                String totalSleep = getTotalSleep();
                sleepViewHolder.lblSleepData.setText(totalSleep.equals("0") ? "-" : totalSleep);
                sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.ilink_black));
                sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
                sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.ilink_black));
                sleepViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                sleepViewHolder.lblSleepMeasurementDate.setText(sleepDate);

                sleepViewHolder.chkSleep.setEnabled(false);
            } else {
                sleepViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                sleepViewHolder.ivModule.setImageResource(R.drawable.home_sleep_disable);
                sleepViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                sleepViewHolder.lblSleep.setText(getResources().getString(R.string.SleepDatalist_lblSleep));
                sleepViewHolder.lblSleep.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                sleepViewHolder.lblSleepData.setText("-");
                sleepViewHolder.lblSleepData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                sleepViewHolder.lblTotalSleep.setText(getResources().getString(R.string.lbl_Time));
                sleepViewHolder.lblTotalSleep.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                sleepViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                sleepViewHolder.lblSleepMeasurementDate.setText("");

                sleepViewHolder.chkSleep.setEnabled(true);
            }
        }

        /**
         * Refreshes poMeasurements, then draws the active style only when there is both a date and
         * a pulse record; either one missing gives the disabled style.
         */
        public void setPulseDetails() {
            setPulseLastMeasurement();

            // pulseDate with no data is a single space, which is not equal to "", so the
            // poMeasurements check below decides the style in that case.
            if (pulseDate != null && !pulseDate.equals("")) {
                if (poMeasurements != null) {
                    pulseViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                    pulseViewHolder.ivModule.setImageResource(R.drawable.home_pulse);
                    pulseViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                    pulseViewHolder.lblPulse.setText(getResources().getString(R.string.DeviceSelection_Lbl_PO60));
                    pulseViewHolder.lblPulse.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                    // The average SpO2 is turned into text by string concatenation, and "0" is
                    // shown as "-". The pulse average below is shown as is, even when it is zero.
                    String spo2Value = poMeasurements.getSPO2AvgVal() + "";
                    pulseViewHolder.lblSPo2value.setText(spo2Value.equals("0") ? "-" : spo2Value);
                    pulseViewHolder.lblSPo2value.setTextColor(getResources().getColor(R.color.ilink_black));

                    String strPulsesValue = poMeasurements.getPulseAvgVal() + "";
                    pulseViewHolder.lblPulesValue.setText("" + strPulsesValue);
                    pulseViewHolder.lblPulesValue.setTextColor(getResources().getColor(R.color.ilink_black));
                    pulseViewHolder.lblSPo2valueUnitSys.setTextColor(getResources().getColor(R.color.ilink_black));
                    pulseViewHolder.lblPulesValueUnitDia.setText(getResources().getString(R.string.min));
                    pulseViewHolder.lblPulesValueUnitDia.setTextColor(getResources().getColor(R.color.ilink_black));
                    pulseViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                    pulseViewHolder.lblPulseMeasurementDate.setText(pulseDate);

                    pulseViewHolder.chkPulse.setEnabled(false);
                } else {
                    // No pulse record although a date string exists: the card gets the same
                    // disabled look as the no-date branch below.
                    pulseViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                    pulseViewHolder.ivModule.setImageResource(R.drawable.home_pulse_disable);
                    pulseViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                    pulseViewHolder.lblPulse.setText(getResources().getString(R.string.DeviceSelection_Lbl_PO60));
                    pulseViewHolder.lblPulse.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                    pulseViewHolder.lblSPo2value.setText("-");
                    pulseViewHolder.lblSPo2value.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    pulseViewHolder.lblPulesValue.setText(getResources().getString(R.string.lbl_Time));
                    pulseViewHolder.lblPulesValue.setText("-");
                    pulseViewHolder.lblPulesValue.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    pulseViewHolder.lblSPo2valueUnitSys.setText(getResources().getString(R.string.percentage));
                    pulseViewHolder.lblSPo2valueUnitSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    pulseViewHolder.lblPulesValueUnitDia.setText(getResources().getString(R.string.min));
                    pulseViewHolder.lblPulesValueUnitDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    pulseViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                    pulseViewHolder.lblPulseMeasurementDate.setText("");

                    pulseViewHolder.chkPulse.setEnabled(true);
                }
            } else {

                pulseViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                pulseViewHolder.ivModule.setImageResource(R.drawable.home_pulse_disable);
                pulseViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                pulseViewHolder.lblPulse.setText(getResources().getString(R.string.DeviceSelection_Lbl_PO60));
                pulseViewHolder.lblPulse.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                pulseViewHolder.lblSPo2value.setText("-");
                pulseViewHolder.lblSPo2value.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                pulseViewHolder.lblPulesValue.setText(getResources().getString(R.string.lbl_Time));
                pulseViewHolder.lblPulesValue.setText("-");
                pulseViewHolder.lblPulesValue.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                pulseViewHolder.lblSPo2valueUnitSys.setText(getResources().getString(R.string.percentage));
                pulseViewHolder.lblSPo2valueUnitSys.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                pulseViewHolder.lblPulesValueUnitDia.setText(getResources().getString(R.string.min));
                pulseViewHolder.lblPulesValueUnitDia.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                pulseViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                pulseViewHolder.lblPulseMeasurementDate.setText("");

                pulseViewHolder.chkPulse.setEnabled(true);
            }
        }

        /**
         * Refreshes temperatureMeasurements and draws the active style only when there is a
         * non-blank date and a record; otherwise it uses the disabled style.
         */
        public void setTemperatureDetails() {
            setTemperatureLastMeasurement();

            if (temperatureDate != null && !temperatureDate.trim().equals("")) {
                if (temperatureMeasurements != null) {
                    temperatureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.ilink_white));
                    temperatureViewHolder.ivModule.setImageResource(R.drawable.ic_temp);
                    temperatureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_normal_value_indicator_dot);
                    temperatureViewHolder.lblTemperature.setText(getResources().getString(R.string.Export_lbl_Temperature));
                    temperatureViewHolder.lblTemperature.setTextColor(getResources().getColor(R.color.initial_screen_module_text_color));

                    // Constants.TEMPERATURE_FORMAT equal to "Celsius", ignoring case, selects the
                    // Celsius reading; any other value selects Fahrenheit.
                    if (Constants.TEMPERATURE_FORMAT.equalsIgnoreCase("Celsius")) {
                        double celcius = temperatureMeasurements.getCelsius();
                        // Rounds to one decimal: 36.76 * 10 = 367.6, which rounds to 368, and 368
                        // / 10 = 36.8.
                        celcius = (double) Math.round(celcius * 10) / (double) 10;

                        String strCulturedTemperatureCelcius = GewichtCalculations.getCulturedNo(getActivity(), celcius);
                        temperatureViewHolder.lblTemperatureData.setText(strCulturedTemperatureCelcius);

                    } else {
                        double Fahrenheit = temperatureMeasurements.getFahrenheit();
                        // Same one-decimal rounding for Fahrenheit, so 98.24 becomes 98.2.
                        Fahrenheit = (double) Math.round(Fahrenheit * 10) / (double) 10;
                        String strCulturedTemperatureFahrenheit = GewichtCalculations.getCulturedNo(getActivity(), Fahrenheit);
                        temperatureViewHolder.lblTemperatureData.setText(strCulturedTemperatureFahrenheit);
                    }

                    temperatureViewHolder.lblTemperatureData.setTextColor(getResources().getColor(R.color.ilink_black));
                    temperatureViewHolder.lblTemperatureDataUnit.setText(Constants.TEMPERATURE_FORMAT.equals("Celsius") ? getResources().getString(R.string.Common_lbl_UnitCelsius) : getResources().getString(R.string.Common_lbl_UnitFahrenheit));
                    temperatureViewHolder.lblTemperatureDataUnit.setTextColor(getResources().getColor(R.color.ilink_black));
                    temperatureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow);
                    temperatureViewHolder.lblTemperatureMeasurementDateTime.setText(temperatureDate);

                    temperatureViewHolder.chkTemperature.setEnabled(false);
                } else {
                    temperatureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                    temperatureViewHolder.ivModule.setImageResource(R.drawable.ic_temp_disable);
                    temperatureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                    temperatureViewHolder.lblTemperature.setText(getResources().getString(R.string.Export_lbl_Temperature));
                    temperatureViewHolder.lblTemperature.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                    temperatureViewHolder.lblTemperatureData.setText("-");
                    temperatureViewHolder.lblTemperatureData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    temperatureViewHolder.lblTemperatureDataUnit.setText(Constants.TEMPERATURE_FORMAT.equals("Celsius") ? getResources().getString(R.string.Common_lbl_UnitCelsius) : getResources().getString(R.string.Common_lbl_UnitFahrenheit));
                    temperatureViewHolder.lblTemperatureDataUnit.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                    temperatureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                    temperatureViewHolder.lblTemperatureMeasurementDateTime.setText("");

                    temperatureViewHolder.chkTemperature.setEnabled(true);
                }
            } else {
                // No usable date: the card is greyed out, and the unit label still follows the
                // temperature setting.
                temperatureViewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.initial_screen_disable_background_color));
                temperatureViewHolder.ivModule.setImageResource(R.drawable.ic_temp_disable);
                temperatureViewHolder.ivNormalValueIndicator.setImageResource(R.drawable.home_no_value_indicator_dot);
                temperatureViewHolder.lblTemperature.setText(getResources().getString(R.string.Export_lbl_Temperature));
                temperatureViewHolder.lblTemperature.setTextColor(getResources().getColor(R.color.initial_screen_disable_module_font_color));
                temperatureViewHolder.lblTemperatureData.setText("-");
                temperatureViewHolder.lblTemperatureData.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                temperatureViewHolder.lblTemperatureDataUnit.setText(Constants.TEMPERATURE_FORMAT.equals("Celsius") ? getResources().getString(R.string.Common_lbl_UnitCelsius) : getResources().getString(R.string.Common_lbl_UnitFahrenheit));
                temperatureViewHolder.lblTemperatureDataUnit.setTextColor(getResources().getColor(R.color.initial_screen_disable_data_unit_font_color));
                temperatureViewHolder.ivButtonUp.setImageResource(R.drawable.home_arrow_disable);
                temperatureViewHolder.lblTemperatureMeasurementDateTime.setText("");

                temperatureViewHolder.chkTemperature.setEnabled(true);
            }
        }

        /**
         * Writes each shown card's checkbox state under its device class name, taken from the
         * stored holder of that view type. Types with no bound holder keep their old flag.
         */
        protected void savePreferences() {
            SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();

            // Walks the adapter's current list, which is listData while in edit mode.
            for (int index = 0; index < data.size(); index++) {
                DeviceClass deviceClass = data.get(index);

                if (deviceClass.getViewType() == 0) {
                    if (weightViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), weightViewHolder.chkWeight.isChecked());
                    }
                } else if (deviceClass.getViewType() == 1) {
                    if (bloodpressureViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), bloodpressureViewHolder.chkBloodPressure.isChecked());
                    }
                } else if (deviceClass.getViewType() == 3) {
                    if (activityViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), activityViewHolder.chkActivity.isChecked());
                    }
                } else if (deviceClass.getViewType() == 4) {
                    if (sleepViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), sleepViewHolder.chkSleep.isChecked());
                    }
                } else if (deviceClass.getViewType() == 5) {
                    if (pulseViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), pulseViewHolder.chkPulse.isChecked());
                    }
                } else if (deviceClass.getViewType() == 6) {
                    if (temperatureViewHolder != null) {
                        editor.putBoolean(deviceClass.getName(), temperatureViewHolder.chkTemperature.isChecked());
                    }
                }
            }
            // commit() writes the preferences synchronously, so the rebuild below reads the new
            // flags.
            editor.commit();

            // Rebuilds both fragment lists; the caller then hands the filtered one to the adapter.
            initializeLists();
        }

        /**
         * To display or hide checkbox, drag handle, line separator between two
         * rows by allowing user to edit data list.
         */
        public void hideShowItems(boolean isVisible) {
            // Only the holders bound so far are updated here; holders built later read
            // Constants.isEditModeChanged in their own constructors.
            if (isVisible == false) {
                if (weightViewHolder != null) {
                    weightViewHolder.chkWeight.setVisibility(View.GONE);
                    weightViewHolder.dragHandle.setVisibility(View.GONE);
                    weightViewHolder.ivSeparator1.setVisibility(View.GONE);
                    weightViewHolder.ivSeparator4.setVisibility(View.GONE);
                }
                if (bloodpressureViewHolder != null) {
                    bloodpressureViewHolder.chkBloodPressure.setVisibility(View.GONE);
                    bloodpressureViewHolder.dragHandle.setVisibility(View.GONE);
                    bloodpressureViewHolder.ivSeparator1.setVisibility(View.GONE);
                    bloodpressureViewHolder.ivSeparator4.setVisibility(View.GONE);
                }
                if (activityViewHolder != null) {
                    activityViewHolder.chkActivity.setVisibility(View.GONE);
                    activityViewHolder.dragHandle.setVisibility(View.GONE);
                    activityViewHolder.ivSeparator1.setVisibility(View.GONE);
                    activityViewHolder.ivSeparator4.setVisibility(View.GONE);
                }

                if (sleepViewHolder != null) {
                    sleepViewHolder.chkSleep.setVisibility(View.GONE);
                    sleepViewHolder.dragHandle.setVisibility(View.GONE);
                    sleepViewHolder.ivSeparator1.setVisibility(View.GONE);
                    sleepViewHolder.ivSeparator4.setVisibility(View.GONE);
                }

                if (pulseViewHolder != null) {
                    pulseViewHolder.chkPulse.setVisibility(View.GONE);
                    pulseViewHolder.dragHandle.setVisibility(View.GONE);
                    pulseViewHolder.ivSeparator1.setVisibility(View.GONE);
                    pulseViewHolder.ivSeparator4.setVisibility(View.GONE);
                }

                if (temperatureViewHolder != null) {
                    temperatureViewHolder.chkTemperature.setVisibility(View.GONE);
                    temperatureViewHolder.dragHandle.setVisibility(View.GONE);
                    temperatureViewHolder.ivSeparator1.setVisibility(View.GONE);
                    temperatureViewHolder.ivSeparator4.setVisibility(View.GONE);
                }
            } else {

                if (weightViewHolder != null) {

                    weightViewHolder.chkWeight.setVisibility(View.VISIBLE);
                    weightViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    weightViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    weightViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }
                if (bloodpressureViewHolder != null) {
                    bloodpressureViewHolder.chkBloodPressure.setVisibility(View.VISIBLE);
                    bloodpressureViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    bloodpressureViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    bloodpressureViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }
                if (activityViewHolder != null) {
                    activityViewHolder.chkActivity.setVisibility(View.VISIBLE);
                    activityViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    activityViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    activityViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }

                if (sleepViewHolder != null) {
                    sleepViewHolder.chkSleep.setVisibility(View.VISIBLE);
                    sleepViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    sleepViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    sleepViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }

                if (pulseViewHolder != null) {
                    pulseViewHolder.chkPulse.setVisibility(View.VISIBLE);
                    pulseViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    pulseViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    pulseViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }
                if (temperatureViewHolder != null) {
                    temperatureViewHolder.chkTemperature.setVisibility(View.VISIBLE);
                    temperatureViewHolder.dragHandle.setVisibility(View.VISIBLE);
                    temperatureViewHolder.ivSeparator1.setVisibility(View.VISIBLE);
                    temperatureViewHolder.ivSeparator4.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Swipe-to-dismiss has no effect on this list.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // The row moves in the adapter's own list first, and the RecyclerView is told about
            // the move.
            Collections.swap(data, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            // After every single move, all rows get their current position as the index, saved
            // under the view type as a string key and read back by initializeLists. For example,
            // dragging row 0 onto row 1 saves the two swapped types with indexes 0 and 1.
            SharedPreferences.Editor editor = deviceClassSharedPreferences.edit();
            for (int index = 0; index < data.size(); index++) {
                DeviceClass deviceClass = data.get(index);
                // The index is also set on the DeviceClass object itself, so the objects in memory
                // agree with the preferences.
                deviceClass.setIndex(index);

                editor.putInt(String.valueOf(deviceClass.getViewType()), index);
            }

            // Saved synchronously on each move, so a crash mid-drag keeps the order reached so
            // far.
            editor.commit();
        }

        /**
         * Card holder for the weight type. It looks up its views, gives the value label the
         * digital typeface and installs the rule that at least one card stays checked. It shows or
         * hides its edit controls from the global edit flag.
         */
        public class WeightViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblWeight = null;
            public TextView lblWeightMeasurementDateTime = null;
            public TextView lblWeightData = null;
            public TextView lblWeightDataUnit = null;
            public CheckBox chkWeight = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;
            public ImageView ivNormalValueIndicator = null;

            public WeightViewHolder(View view) {
                super(view);
                // Create objects of TextView.
                lblWeight = (TextView) view.findViewById(R.id.tvWeight);
                lblWeightMeasurementDateTime = (TextView) view.findViewById(R.id.tvWeightMeasurementDateTime);
                lblWeightData = (TextView) view.findViewById(R.id.tvWeightData);
                // mDigitalTypeFace must already be loaded here; onCreateView loads it before any
                // holder is built.
                lblWeightData.setTypeface(mDigitalTypeFace);
                lblWeightDataUnit = (TextView) view.findViewById(R.id.tvWeightDataUnit);

                // create object of CheckBox
                chkWeight = (CheckBox) view.findViewById(R.id.chkWeight);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Records the new state, then counts the true entries among all six keys. If none
                // are left, it shows the alert and re-checks this box. The re-check fires this
                // listener again, which then counts 1 and stops.
                chkWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        chkHashMap.put(WEIGHT, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();
                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        // For example, with only weight checked, unchecking it makes the count 0,
                        // so the box is turned back on.
                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkWeight.setChecked(true);
                            chkHashMap.put(WEIGHT, true);
                        }


                    }
                });

                // Holders built after a toggle pick up the edit state from the global flag, since
                // hideShowItems only reaches holders that already exist.
                if (Constants.isEditModeChanged == false) {
                    chkWeight.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkWeight.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Drag selection and release change nothing on the card.
             */
            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Card holder for the temperature type; it works like the weight holder, with the
         * TEMPERATURE key in chkHashMap.
         */
        public class TemperatureViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblTemperature = null;
            public TextView lblTemperatureMeasurementDateTime = null;
            public TextView lblTemperatureData = null;
            public TextView lblTemperatureDataUnit = null;
            public CheckBox chkTemperature = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;
            public ImageView ivNormalValueIndicator = null;

            public TemperatureViewHolder(View view) {
                super(view);
                // Create objects of TextView.
                lblTemperature = (TextView) view.findViewById(R.id.tvTemperature);
                lblTemperatureMeasurementDateTime = (TextView) view.findViewById(R.id.tvTemperatureMeasurementDateTime);
                lblTemperatureData = (TextView) view.findViewById(R.id.tvTemperatureData);
                lblTemperatureData.setTypeface(mDigitalTypeFace);
                lblTemperatureDataUnit = (TextView) view.findViewById(R.id.tvTemperatureDataUnit);

                // create object of CheckBox
                chkTemperature = (CheckBox) view.findViewById(R.id.chkTemperature);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Same at-least-one-checked rule as the weight holder, applied to the temperature
                // checkbox.
                chkTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        chkHashMap.put(TEMPERATURE, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();

                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkTemperature.setChecked(true);
                            chkHashMap.put(TEMPERATURE, true);
                        }

                    }
                });


                if (Constants.isEditModeChanged == false) {
                    chkTemperature.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkTemperature.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }
        }

        /**
         * Card holder for the pulse type. It shows two values, both in the digital typeface, and
         * otherwise works like the weight holder.
         */
        private class PulseViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblPulse = null;
            public TextView lblPulseMeasurementDate = null;
            public TextView lblSPo2valueUnitSys = null;
            public TextView lblPulesValueUnitDia = null;
            public TextView lblSPo2value = null;
            public TextView lblPulesValue = null;
            public CheckBox chkPulse = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivNormalValueIndicator = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;

            public PulseViewHolder(View view) {
                super(view);

                lblPulse = (TextView) view.findViewById(R.id.tvPulse);
                lblPulseMeasurementDate = (TextView) view.findViewById(R.id.tvPulseMeasurementDateTime);
                lblSPo2value = (TextView) view.findViewById(R.id.tvSPo2value);
                lblPulesValue = (TextView) view.findViewById(R.id.tvPulesValue);

                lblSPo2valueUnitSys = (TextView) view.findViewById(R.id.tvSPo2valueUnitSys);
                lblPulesValueUnitDia = (TextView) view.findViewById(R.id.tvPulesValueUnitDia);

                lblSPo2value.setTypeface(mDigitalTypeFace);
                lblPulesValue.setTypeface(mDigitalTypeFace);

                chkPulse = (CheckBox) view.findViewById(R.id.chkPulse);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Same at-least-one-checked rule as the weight holder, using the PULSE key.
                chkPulse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        chkHashMap.put(PULSE, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();

                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkPulse.setChecked(true);
                            chkHashMap.put(PULSE, true);
                        }

                    }
                });
                if (Constants.isEditModeChanged == false) {
                    chkPulse.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkPulse.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }

        }

        /**
         * Card holder for the sleep type; it works like the weight holder, with the SLEEP key.
         */
        private class SleepViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblSleep = null;
            public TextView lblSleepMeasurementDate = null;
            public TextView lblSleepData = null;
            public TextView lblTotalSleep = null;
            public CheckBox chkSleep = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivNormalValueIndicator = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;

            public SleepViewHolder(View view) {
                super(view);

                // Create objects of TextView.
                lblSleep = (TextView) view.findViewById(R.id.tvSleep);
                lblSleepMeasurementDate = (TextView) view.findViewById(R.id.tvSleepMeasurementDate);
                lblSleepData = (TextView) view.findViewById(R.id.tvSleepData);
                lblSleepData.setTypeface(mDigitalTypeFace);

                lblTotalSleep = (TextView) view.findViewById(R.id.tvTotalSleep);

                // create object of CheckBox
                chkSleep = (CheckBox) view.findViewById(R.id.chkSleep);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Same at-least-one-checked rule as the weight holder, using the SLEEP key.
                chkSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        chkHashMap.put(SLEEP, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();

                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkSleep.setChecked(true);
                            chkHashMap.put(SLEEP, true);
                        }

                    }
                });
                if (Constants.isEditModeChanged == false) {
                    chkSleep.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkSleep.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }

        }

        /**
         * Card holder for the activity type; it works like the weight holder, with the ACTIVITY
         * key.
         */
        private class ActivityViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblActivity = null;
            public TextView lblActivityMeasurementDate = null;
            public TextView lblActivityData = null;
            public TextView lblActivitySteps = null;
            public CheckBox chkActivity = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivNormalValueIndicator = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;

            public ActivityViewHolder(View view) {
                super(view);

                // Create objects of TextView.
                lblActivity = (TextView) view.findViewById(R.id.tvActivity);
                lblActivityMeasurementDate = (TextView) view.findViewById(R.id.tvActivityMeasurementDate);
                lblActivityData = (TextView) view.findViewById(R.id.tvActivityData);
                lblActivityData.setTypeface(mDigitalTypeFace);
                lblActivitySteps = (TextView) view.findViewById(R.id.tvSteps);

                // create object of CheckBox
                chkActivity = (CheckBox) view.findViewById(R.id.chkActivity);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Same at-least-one-checked rule as the weight holder, using the ACTIVITY key.
                chkActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        chkHashMap.put(ACTIVITY, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();

                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkActivity.setChecked(true);
                            chkHashMap.put(ACTIVITY, true);
                        }

                    }
                });
                if (Constants.isEditModeChanged == false) {
                    chkActivity.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkActivity.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }

        }

        /**
         * Card holder for the blood pressure type. It has separate systolic and diastolic value,
         * unit and caption labels, and otherwise works like the weight holder.
         */
        private class BloodpressureViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public TextView lblBloodpressure = null;
            public TextView lblBloodpressureMeasurementDateTime = null;
            public TextView lblSys = null;
            public TextView lblBloodpressureDataSys = null;
            public TextView lblBloodpressureDataUnitSys = null;
            public TextView lblDia = null;
            public TextView lblBloodpressureDataDia = null;
            public TextView lblBloodpressureDataUnitDia = null;
            public CheckBox chkBloodPressure = null;
            public LinearLayout dragHandle = null;
            public LinearLayout rootLayout = null;
            public ImageView ivModule = null;
            public ImageView ivNormalValueIndicator = null;
            public ImageView ivSeparator1 = null;
            public ImageView ivSeparator4 = null;
            public ImageView ivButtonUp = null;

            public BloodpressureViewHolder(View view) {
                super(view);

                // Create objects of TextView.
                lblBloodpressure = (TextView) view.findViewById(R.id.tvBloodPressure);
                lblBloodpressureMeasurementDateTime = (TextView) view.findViewById(R.id.tvBloodPressureMeasurementDateTime);

                lblSys = (TextView) view.findViewById(R.id.tvSys);
                lblBloodpressureDataSys = (TextView) view.findViewById(R.id.tvBloodPressureDataSys);
                // Both the systolic and diastolic values use the digital typeface, so it must be
                // loaded before this holder is built.
                lblBloodpressureDataSys.setTypeface(mDigitalTypeFace);
                lblBloodpressureDataUnitSys = (TextView) view.findViewById(R.id.tvBloodPressureDataUnitSys);

                lblDia = (TextView) view.findViewById(R.id.tvDia);
                lblBloodpressureDataDia = (TextView) view.findViewById(R.id.tvBloodPressureDataDia);
                lblBloodpressureDataDia.setTypeface(mDigitalTypeFace);
                lblBloodpressureDataUnitDia = (TextView) view.findViewById(R.id.tvBloodPressureDataUnitDia);

                // create object of CheckBox
                chkBloodPressure = (CheckBox) view.findViewById(R.id.chkBloodPressure);
                ivSeparator1 = (ImageView) view.findViewById(R.id.iv_separator1);
                ivSeparator4 = (ImageView) view.findViewById(R.id.iv_separator4);
                ivButtonUp = (ImageView) view.findViewById(R.id.buttonUp);
                ivModule = (ImageView) view.findViewById(R.id.imageViewModule);
                ivNormalValueIndicator = (ImageView) view.findViewById(R.id.imageViewActive);
                dragHandle = (LinearLayout) view.findViewById(R.id.dragHandle);
                rootLayout = (LinearLayout) view.findViewById(R.id.rootLayout);

                // Same at-least-one-checked rule as the weight holder, using the BLOODPRESSURE
                // key.
                chkBloodPressure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        chkHashMap.put(BLOODPRESSURE, isChecked);

                        int cntChoice = 0;
                        Set<Map.Entry<String, Boolean>> set = chkHashMap.entrySet();

                        Iterator<Map.Entry<String, Boolean>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> me = iterator.next();
                            if (me.getValue()) {
                                cntChoice++;
                            }
                        }

                        if (cntChoice == 0) {
                            lastCheckBoxAlertDialog();
                            chkBloodPressure.setChecked(true);
                            chkHashMap.put(BLOODPRESSURE, true);
                        }

                    }
                });
                if (Constants.isEditModeChanged == false) {
                    chkBloodPressure.setVisibility(View.GONE);
                    dragHandle.setVisibility(View.GONE);
                    ivSeparator1.setVisibility(View.GONE);
                    ivSeparator4.setVisibility(View.GONE);
                } else {
                    chkBloodPressure.setVisibility(View.VISIBLE);
                    dragHandle.setVisibility(View.VISIBLE);
                    ivSeparator1.setVisibility(View.VISIBLE);
                    ivSeparator4.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemSelected() {
            }

            @Override
            public void onItemClear() {
            }

        }

    }
}
