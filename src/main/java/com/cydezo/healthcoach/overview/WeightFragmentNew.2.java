/*
 * Shows a body scale's weight data in a fragment: an overview panel with weight, BMI, body fat,
 * water and muscle, a data-list header, graph spinners, and stepping through stored measurements.
 * Stepping through measurements moves currentPosition through mWeightMeasurementList and can also
 * move the graph tab: the measurement's time is mapped to a tab index through the date-label list
 * picked by currentGraph. The lifecycle pairs BLE setup with teardown: onResume registers the
 * scale receiver and notifications and sets scale transfer mode 2, and onPause undoes each of
 * these. The view-binding methods need mOverviewLayout, mDataHeaderLayout and mDigitalTypeFace to
 * be set before they run.
 */
package com.cydezo.healthcoach.overview;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BaseBroadcastReceiver;
import com.cydezo.util.BleApi;
import com.cydezo.util.GraphDateClass;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements View.OnClickListener so the add button and the previous/next layouts can all use this
 * fragment as their click listener.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private TabbedActivity activity;

    private Handler mHandler;

    private BleApi mBleApi;
    /**
     * Receives the scale service's broadcasts, and is registered only between onResume and
     * onPause.
     */
    private BaseBroadcastReceiver receiverGS435Scale;
    private ImageButton addRecord;

    private LinearLayout mOverviewLayout;
    private TabLayout mTabLayout;

    private TextView tvModuleName;
    private TextView tvModuleDescription;
    private TextView tvMeasurementTimestamp;



    private TextView tvCurrentWeightValue;
    private TextView tvCurrentWeightUnit;
    private TextView tvCurrentBMIValue;
    private TextView tvCurrentBMIText;
    private TextView tvCurrentMuscleValue;
    private TextView tvCurrentMuscleText;

    private TextView tvCurrentWaterValue;
    private TextView tvCurrentWaterText;

    private TextView tvCurrentBodyfatValue;
    private TextView tvCurrentBodyfatText;


    private TextView tvWeightDataListDate;
    private TextView tvWeightDataListWeightUnit;
    private TextView tvWeightDataListBMI;




    private TextView tvWeightDataListWeightUnitForStickyHeader;
    private TextView tvWeightDataListDateForStickyHeader;
    private TextView tvWeightDataListBMIForStickyHeader;

    private ImageView imgWeightPrevious;
    private ImageView imgWeightNext;

    private LinearLayout layoutWeightPrevious;
    private LinearLayout layoutWeightNext;
    private LinearLayout layoutMeasurementDescription;

    private ArrayAdapter<String> spinnerGraphTypeAdapter;
    private ArrayAdapter<String> spinnerGraphModeAdapter;

    /**
     * Date-label lists for each graph range, used by GraphDatalistHelper.getLabelIndex to turn a
     * measurement time into a tab index.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    /**
     * Compared against "Day", "Week", "MONTH" and "Year" in onNextClick; any other value leaves
     * the computed tab index at 0.
     */
    private String currentGraph;

    /**
     * Index of the graph tab last selected from onNextClick, compared there to skip re-selecting
     * the same tab.
     */
    private int currentTab;

    /**
     * Index into mWeightMeasurementList of the measurement on show; onNextClick lowers it by one
     * per step and never lets it rest below 0.
     */
    private int currentPosition;

    private GewichtDataHelper mGewichtDataHelper;

    private ArrayList<ScaleMeasurement> mWeightMeasurementList;


    private ImageView ivCurrentBMIBackground;
    private ImageView ivCurrentBodyfatBackground;
    private ImageView ivCurrentWaterBackground;
    private ImageView ivCurrentMuscleBackground;

    /**
     * Both formats use the pattern "#,##0.0" with HALF_UP, so 1234.25 shows as "1,234.3" under a
     * US locale and "1.234,3" under a German one.
     */
    private DecimalFormat newDecimalFormat;
    private DecimalFormat oldDecimalFormat;
    private DecimalFormatSymbols newSymbols, oldSymbols;
    /**
     * Set back to true on every onResume.
     */
    private boolean isFirstTimeLiveWeight;

    private ImageView ivBMIPercentage;

    private ImageView ivBodyfatPercentage;

    private ImageView ivWaterPercentage;

    private ImageView ivMusclePercentage;

    private Typeface mDigitalTypeFace;

    private LinearLayout mDataHeaderLayout;


    /**
     * When isMEASUREMENT is true, one step lowers currentPosition. For example, from 3 it goes to
     * 2, shows that measurement and may move the tab; from 0 it goes to -1 and is reset to 0
     * without calling setInitialData. When false, the current position is only redrawn.
     */
    private void onNextClick(boolean isMEASUREMENT) {
        if (isMEASUREMENT) {
            currentPosition -= 1;
        }
        int tabTempPosition = 0;
        // A position of -1 means there is no next entry, so the else branch clamps it back to 0.
        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isMEASUREMENT) {
                // Guards the upper bound too, since setInitialData has already run with a position
                // that may exceed the list size.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0
                        && currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
                    ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
                    if ("Day".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());

                    } else if ("Week".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());

                    } else if ("MONTH".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());

                    } else if ("Year".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
                    }
                    // The tab is changed only when the measurement falls under a different label,
                    // which keeps the current tab stable while stepping inside one period.
                    if (tabTempPosition != currentTab) {
                        currentTab = tabTempPosition;
                        // The runnable reads currentTab when it runs 200 ms later, not when it is
                        // posted, so a further step inside that delay selects the newer tab.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTabLayout.getTabAt(currentTab).select();
                                // Selecting the TabLayout tab updates the strip, and selectTab
                                // then applies the same index to the fragment's own graph state.
                                selectTab(currentTab);
                            }
                        }, 200);


                    }

                }
            }
        } else {
            currentPosition = 0;
        }

        // Runs on every path, including the clamped one, so the arrow state always matches the
        // final currentPosition.
        enableDisableArrows();

    }


    @Override
    public void onPause() {
        // Undoes the registration made in onResume; the receiver is always registered there, so
        // this call is balanced.
        activity.unregisterReceiver(receiverGS435Scale);
        if (mBleApi != null) {
            // mBleApi stays null when BLE is absent or getInstance threw in onResume, so the mode
            // reset is skipped then.
            mBleApi.setScaleDataTransferMode(0);
        }
        BleApi.unRegisterForNotifications(this);
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Android 13 added the flagged registerReceiver overload; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app, and older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
        }
        if (getActivity() != null) {

            // Passing false shifts the previous format into the old slot and builds a new one from
            // the current default locale, so a locale change made while paused is picked up. If
            // the initial call never ran, the old slot becomes null.
            initDecimalFormat(false);
            isFirstTimeLiveWeight = true;
            // One-shot flag: it is cleared before the inserted measurements are merged, so they
            // are added once per return from the live weight screen.
            if (Constants.isFromLiveWeightScreen) {
                Constants.isFromLiveWeightScreen = false;
                addMeasurementIntoListAfterLiveWeight(Constants.mInsertedMeasurmentList);
            }
            // Created lazily and kept across resumes.
            if (mGewichtDataHelper == null) {
                mGewichtDataHelper = new GewichtDataHelper(getActivity());
            }


            // BLE setup is tried only on devices that report the LE feature; otherwise mBleApi
            // remains null.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    if (mBleApi == null) {
                        // getInstance is given the application context, so the shared BleApi does
                        // not hold a reference to this activity.
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        mBleApi.setScaleDataTransferMode(2);
                    }

                } catch (BleNotEnableException e) {
                    log.error("Ble feature is not enabled." + e.getMessage());
                    e.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();

                }

            }
            // Called with true whether or not BLE setup succeeded, but only while the fragment is
            // attached.
            setConnectionStatus(true);
        }
        // Sits outside the attachment check, so notifications are registered on every resume;
        // onPause unregisters them.
        BleApi.registerForNotifications(this);

    }


    /**
     * Fills the sticky header with the same labels as the in-list header, so the two headers
     * always match.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() != null) {
            if (tvWeightDataListDateForStickyHeader != null) {
                tvWeightDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            }
            if (tvWeightDataListBMIForStickyHeader != null) {
                tvWeightDataListBMIForStickyHeader.setText(R.string.lbl_BMI);
            }
            if (tvWeightDataListWeightUnitForStickyHeader != null) {
                // The unit label depends only on Constants.METRIC_FORMAT: lb when it equals
                // IMPERIAL, kg for any other value.
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_lb);
                } else {
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_Kg);
                }
            }
        }
    }

    /**
     * Each view is null-checked because this can run before initializeDatalistVariables has bound
     * the header.
     */
    private void updateViewForDataList() {
        if (getActivity() != null) {
            if (tvWeightDataListDate != null) {
                tvWeightDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvWeightDataListBMI != null) {
                tvWeightDataListBMI.setText(R.string.lbl_BMI);
            }
            if (tvWeightDataListWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                } else {
                    tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                }
            }
        }
    }


    /**
     * Rebuilds the graph arrays first so that the spinner adapters redraw from the new contents
     * when notified.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphModeAdapter != null)
                spinnerGraphModeAdapter.notifyDataSetChanged();
            if (spinnerGraphTypeAdapter != null)
                spinnerGraphTypeAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Sets only the static labels and the weight unit; the measured values are left unchanged.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvModuleName != null) {
                tvModuleName.setText(R.string.DeviceSelection_Lbl_scale);
            }

            if (tvCurrentWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvCurrentWeightUnit.setText(R.string.Unit_lb);
                } else {
                    tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                }
            }
            if (tvCurrentBMIText != null) {
                tvCurrentBMIText.setText(R.string.lbl_BMI);
            }

            if (tvCurrentWaterText != null) {
                tvCurrentWaterText.setText(R.string.ScaleGraph_Type_Water);
            }
            if (tvCurrentBodyfatText != null) {
                tvCurrentBodyfatText.setText(R.string.ScaleGraph_Type_Bodyfat);
            }
            if (tvCurrentMuscleText != null) {
                tvCurrentMuscleText.setText(R.string.ScaleGraph_Type_Muscle);
            }
        }
    }


    /**
     * isInitial true creates both formats from the default locale. false rotates them: the current
     * new format becomes the old one and a fresh new one is built.
     */
    private void initDecimalFormat(boolean isInitial) {
        if (isInitial) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            // keep the previous format as the old one before creating a new one for the current locale
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }


    private void initializeOverviewVariables() {
        // Needs mOverviewLayout to be inflated, since every lookup below reads from it.
        tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
        addRecord = mOverviewLayout.findViewById(R.id.button_add);

        tvMeasurementTimestamp = mOverviewLayout.findViewById(R.id.tvWeightCurrentTimestamp);

        tvCurrentWeightValue = mOverviewLayout.findViewById(R.id.tvCurrentWeightValue);
        tvCurrentWeightUnit = mOverviewLayout.findViewById(R.id.tvCurrentWeightUnit);
        tvCurrentBMIValue = mOverviewLayout.findViewById(R.id.tvCurrentBMIValue);
        tvCurrentBMIText = mOverviewLayout.findViewById(R.id.tvCurrentBMIText);
        tvCurrentBodyfatValue = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatValue);
        tvCurrentBodyfatText = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatText);
        tvCurrentWaterValue = mOverviewLayout.findViewById(R.id.tvCurrentWaterValue);
        tvCurrentWaterText = mOverviewLayout.findViewById(R.id.tvCurrentWaterText);
        tvCurrentMuscleValue = mOverviewLayout.findViewById(R.id.tvCurrentMuscleValue);
        tvCurrentMuscleText = mOverviewLayout.findViewById(R.id.tvCurrentMuscleText);

        imgWeightPrevious = mOverviewLayout.findViewById(R.id.imgWeightPrevious);
        imgWeightNext = mOverviewLayout.findViewById(R.id.imgWeightNext);
        layoutWeightPrevious = mOverviewLayout.findViewById(R.id.layoutWeightPrevious);
        layoutWeightNext = mOverviewLayout.findViewById(R.id.layoutWeightNext);

        ivBMIPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBMIPercent);

        ivBodyfatPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatPercent);

        ivWaterPercentage = mOverviewLayout.findViewById(R.id.ivCurrentWaterPercent);

        ivMusclePercentage = mOverviewLayout.findViewById(R.id.ivCurrentMusclePercent);

        ivCurrentBMIBackground = mOverviewLayout.findViewById(R.id.ivCurrentBMIBackground);
        ivCurrentBodyfatBackground = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatBackground);
        ivCurrentWaterBackground = mOverviewLayout.findViewById(R.id.ivCurrentWaterBackground);
        ivCurrentMuscleBackground = mOverviewLayout.findViewById(R.id.ivCurrentMuscleBackground);

        layoutMeasurementDescription = mOverviewLayout.findViewById(R.id.layoutMeasurementDescription);
        tvModuleDescription = mOverviewLayout.findViewById(R.id.tvModuleDescription);

        // mDigitalTypeFace must already be loaded, or the value fields fall back to the default
        // font.
        tvCurrentWeightValue.setTypeface(mDigitalTypeFace);
        tvCurrentBMIValue.setTypeface(mDigitalTypeFace);
        tvCurrentBodyfatValue.setTypeface(mDigitalTypeFace);
        tvCurrentWaterValue.setTypeface(mDigitalTypeFace);
        tvCurrentMuscleValue.setTypeface(mDigitalTypeFace);

        // All three click sources go to this fragment's onClick.
        addRecord.setOnClickListener(this);
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);

        // The description block is shown only when a GS435 configuration exists and reports
        // isTrusted(); otherwise its visibility stays as set in the layout.
        if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.isTrusted()) {
            layoutMeasurementDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the data-list header from mDataHeaderLayout and fills its labels straight away, so the
     * header never shows blank once bound.
     */
    private void initializeDatalistVariables() {
        tvWeightDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMI = mDataHeaderLayout.findViewById(R.id.tvWeightDataListBMI);
        updateViewForDataList();

    }


}
