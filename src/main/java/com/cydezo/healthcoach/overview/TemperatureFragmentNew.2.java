/*
 * Shows body temperature in three parts: the latest reading with a marker placed on a scale image,
 * a line chart filtered by Day, Week, Month or Year with one tab per period, and a data list whose
 * footer loads older records. The init methods look up views from three roots (mOverviewLayout,
 * mDataHeaderLayout and temperatureFragment), so each root must be inflated before its method
 * runs. The spinner, the tabs and the footer share currentGraphModeText, currentTab and the four
 * graphDateClassesFor lists, which together pick the date range to fetch. Fetches run as
 * AsyncTasks on the thread pool. Every unit choice tests Constants.TEMPERATURE_FORMAT against
 * "Celsius" and falls back to Fahrenheit for any other value.
 */
package com.cydezo.healthcoach.overview;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.temperature.GraphView;
import com.cydezo.util.GraphDateClass;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the click listener for the add button and for both the previous and next
 * arrows and their surrounding layouts.
 */
public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);
    private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
    private LinearLayout mOverviewLayout;
    private View temperatureFragment;
    private TextView tvModuleName;
    private TextView tvMeasurementTimestamp;
    private TextView tvCurrentTemperatureValue;
    private TextView tvCurrentTemperatureUnit;
    private TextView tvCurrentTemperatureUnitName;
    private TextView tvTemperatureDataListDate;
    private TextView tvTemperatureDataListTemperatureUnit;
    private ImageButton addRecord;
    private ImageView imgTemperaturePrevious;
    private ImageView imgTemperatureNext;
    private ImageView ivCurrentTemperatureBackground;
    private ImageView ivCurrentTemperaturePercent;
    private LinearLayout layoutTemperaturePrevious;
    private LinearLayout layoutTemperatureNext;
    private LinearLayout lnrTmprGraphMainLayout;
    private RelativeLayout connectionStatusLayoutTemperature;
    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgConnectionIndicatorDevice;
    private ListView temperatureListView;
    private Typeface mDigitalTypeFace;
    /**
     * Current and previous number formats, kept in pairs by initDecimalFormat so the last locale's
     * format is still at hand after a rebuild.
     */
    private DecimalFormatSymbols newSymbols;
    private DecimalFormatSymbols oldSymbols;
    private DecimalFormat newDecimalFormat;
    private DecimalFormat oldDecimalFormat;
    /**
     * Stays null until assigned; while it is null, getLastTemperatureMeasurementTimestamp returns
     * an empty string.
     */
    private TemperatureDataHelper temperatureDataHelper = null;
    /**
     * Reading of the displayed measurement, already in the configured unit (Celsius or
     * Fahrenheit).
     */
    private double userTemperature;
    private LinearLayout graphLayout;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private ArrayAdapter<String> spinnerGraphModeAdapter;
    private TabLayout mTabLayout;
    private Spinner spinnerTemperatureGraphMode;
    /**
     * Four spinner labels whose indexes 0 to 3 match the positions handled in the spinner
     * listener.
     */
    private String mGraphMode[];
    /**
     * Date ranges per period, indexed by tab position; the footer reads the entry at currentTab to
     * get its start date.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    /**
     * Holds "Day", "Week", "MONTH" or "Year", spelled exactly as the footer's comparisons expect,
     * so these strings must change together.
     */
    private String currentGraphModeText;
    private String currentGraph;
    private String currentGraphType;
    private int currentGraphMode;
    private int currentTab;
    private boolean isGraphReset;
    private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList;
    private LinearLayout mDataGridHeader, mDataHeaderLayout;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private View mDatalistFooterview;
    /**
     * True only until the spinner's first selection callback, which is then used to force the Week
     * selection instead of fetching.
     */
    private boolean isFirstTime;
    /**
     * Either flag makes reselecting the current tab reload it; both are cleared after that reload.
     */
    private boolean isRecordUpdatedForGraphAndDatalist;
    /**
     * Rows of the data list. The footer acts only when it holds more than two items, and it reads
     * the measurement of the last item.
     */
    private List<TempretureItem> mTempretureItems;
    private boolean isRecordDateUpdated;
    private ImageView imgScrollToTop;

    /**
     * Wraps one measurement with the kind of row it is shown as: OVERVIEW, LIST_HEADER or LIST.
     * NUMBER_OF_VIEWS counts these three kinds.
     */
    private class TempretureItem implements Comparable<TempretureItem> {

        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        public static final int DEFAULT_SIZE = 2;
        public TemperatureMeasurements measurement;
        public int viewType;

        public TempretureItem(TemperatureMeasurements measurements, int viewType) {
            this.measurement = measurements;
            this.viewType = viewType;
        }

        /**
         * Orders items by view type: OVERVIEW first, then LIST_HEADER, then LIST rows. Items of
         * the same view type compare equal.
         */
        @Override
        public int compareTo(TempretureItem another) {
            return Integer.compare(viewType, another.viewType);
        }
    }

    /**
     * Sets the title and unit labels. Nothing happens while the fragment has no activity, and each
     * label is skipped until its view has been looked up.
     */
    private void updateViewForOverview() {

        if (getActivity() != null) {

            if (tvModuleName != null) {
                tvModuleName.setText(R.string.Common_lbl_Temperature);
            }
            if (tvCurrentTemperatureUnit != null) {
                if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                    tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitCelsius);
                } else {
                    tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitFahrenheit);
                }
            }
        }
    }

    /**
     * Both formats use "#,##0.0", which gives grouping and one decimal rounded HALF_UP; in an
     * English locale 1234.56 becomes "1,234.6". On the first call both pairs are built from the
     * current default locale. Each later call moves the current pair into old and builds a new
     * pair, so after a locale change old still formats with the previous symbols.
     */
    private void initDecimalFormat(boolean isFirstTime) {

        if (isFirstTime) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * Needs mOverviewLayout inflated first, and it applies mDigitalTypeFace to the value text, so
     * that typeface should already be loaded.
     */
    private void initializeOverviewVariables() {
        graphView = (GraphView) mOverviewLayout.findViewById(R.id.graphView);
        tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
        addRecord = (ImageButton) mOverviewLayout.findViewById(R.id.button_add);
        tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvTemperatureCurrentTimestamp);
        tvCurrentTemperatureValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureValue);
        tvCurrentTemperatureUnit = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureUnit);
        imgTemperaturePrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgTemperaturePrevious);
        imgTemperatureNext = (ImageView) mOverviewLayout.findViewById(R.id.imgTemperatureNext);
        layoutTemperaturePrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutTemperaturePrevious);
        layoutTemperatureNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutTemperatureNext);
        lnrTmprGraphMainLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.lnrTmprGraphMainLayout);

        // Only the large current value uses the digital typeface.
        tvCurrentTemperatureValue.setTypeface(mDigitalTypeFace);
        ivCurrentTemperatureBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTemperatureBackground);
        ivCurrentTemperaturePercent = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTemperaturePercent);

        addRecord.setOnClickListener(this);
        imgTemperaturePrevious.setOnClickListener(this);
        imgTemperatureNext.setOnClickListener(this);
        layoutTemperaturePrevious.setOnClickListener(this);
        layoutTemperatureNext.setOnClickListener(this);
    }

    /**
     * Needs mDataHeaderLayout inflated before it looks up the header labels, then refreshes them
     * through updateViewForDataList.
     */
    private void initializeDatalistVariables() {
        tvTemperatureDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvTemperatureDataListDate);
        tvTemperatureDataListTemperatureUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvTemperatureDataListTemperatureUnit);
        updateViewForDataList();
    }

    /**
     * Order matters here: mGraphMode must be filled before the spinner adapter is built from it,
     * and graphLayout must be found before initializeChart adds the chart to it. isFirstTime is
     * set after the initial Week fetch and before the listener is attached.
     */
    private void initializeGraphVariables() {
        //Graph array
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();

        //Layout
        graphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphLayout);

        //mTabLayout
        mTabLayout = (TabLayout) mOverviewLayout.findViewById(R.id.slidingTabsTemperature);

        // Selecting a tab stores its position and loads it. Reselecting the same tab reloads only
        // if a record changed, then clears both flags so a further reselect does nothing.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("Pratik", "onTabSelected");
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("Pratik", "onTabReselected");
                if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                    selectTab(currentTab);
                    isRecordDateUpdated = false;
                    isRecordUpdatedForGraphAndDatalist = false;
                }
            }
        });

        tvCurrentTemperatureUnitName = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureUnitName);
        // Builds a label such as "Temperature" followed by the exported unit name for the
        // configured unit.
        if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
            tvCurrentTemperatureUnitName.setText(getString(R.string.Common_lbl_Temperature) + " " + getString(R.string.Common_lbl_UnitCelsiusExport));
        } else {
            tvCurrentTemperatureUnitName.setText(getString(R.string.Common_lbl_Temperature) + " " + getString(R.string.Common_lbl_UnitFahrenheitExport));
        }
        //Spinner Day/Week/Month/Year selection
        spinnerTemperatureGraphMode = (Spinner) mOverviewLayout.findViewById(R.id.spinnerTemperatureGraphMode);

        spinnerGraphModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
        spinnerTemperatureGraphMode.setAdapter(spinnerGraphModeAdapter);

        initializeChart();
        isFirstTime = true;
        // The first callback only moves the selection to Week (position 1) and clears isFirstTime.
        // Every later selection sets the mode and fetches graph data.
        spinnerTemperatureGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isFirstTime) {
                    // Positions 0 to 2 fetch with graph type "Day" and mode text Day, Week or
                    // MONTH; position 3 fetches with type "MONTH" and text "Year". Each branch
                    // also starts a thread that sets isGraphReset, sets currentGraph to the mode
                    // text, and sets currentGraphMode to -1 (2 for Year).
                    if (position == 0) {
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Day";
                                currentGraphMode = -1;

                            }
                        }).start();
                    } else if (position == 1) {
                        currentGraphType = "Day";
                        currentGraphModeText = "Week";
                        currentGraphMode = 1;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Week";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (position == 2) {
                        currentGraphType = "Day";
                        currentGraphModeText = "MONTH";
                        currentGraphMode = 2;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "MONTH";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (position == 3) {
                        currentGraphType = "MONTH";
                        currentGraphModeText = "Year";
                        currentGraphMode = 3;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Year";
                                currentGraphMode = 2;
                            }
                        }).start();
                    }

                    // Parameter order is graph type, then mode text, the same order
                    // initializeChart uses.
                    String param[] = {currentGraphType, currentGraphModeText};
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                } else {
                    spinnerTemperatureGraphMode.setSelection(1);
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Allocates mGraphMode with four slots and fills them with the mode labels.
     */
    private void initializeGraphArray() {
        // The order of these labels fixes which spinner position means Day, Week, Month or Year.
        mGraphMode = new String[4];
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
    }

    /**
     * Initialize Charts
     */
    private void initializeChart() {
        // mDataset and mRenderer have to be ready before getLineChartView; loadChart runs only
        // while no chart exists yet. Each call still creates a new chart view and adds it to
        // graphLayout.
        if (mChart == null) {
            loadChart();
        }
        //Chart
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        // Widens the touch area around chart points to 20 so points are easier to select.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, params);
        // The default state is Week, matching the position the spinner is switched to on its first
        // callback.
        currentGraphType = "Day";
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;

        String param[] = {currentGraphType, currentGraphModeText};
        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Inflates the footer with temperatureListView as the parent for layout parameters but does
     * not attach it, so the footer still has to be added to the list separately.
     */
    private void initializeDataListingVariables() {
        // Initialize Footer button for datalist
        mDatalistFooterview = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, temperatureListView, false);
        mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);
        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Load more data list records, from the period's start date up to just before the last listed record
                if (mTempretureItems.size() > 2) {
                    // Stored timestamps are parsed with a fixed English locale, so parsing does
                    // not depend on the device language.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDateClass = new GraphDateClass();
                    Calendar c = Calendar.getInstance();

                    try {
                        c.setTime(sdf.parse(mTempretureItems.get(mTempretureItems.size() - 1).measurement.getMeasurementTime()));
                        int sec = c.get(Calendar.SECOND);
                        // Moves the end one second before the last listed record so that record is
                        // not loaded again. A lenient Calendar rolls a second of 0 back: 08:15:00
                        // becomes 08:14:59. If parsing fails, c keeps the current time and the end
                        // is now.
                        c.set(Calendar.SECOND, sec - 1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    graphDateClass.setEndDate(sdf.format(c.getTime()));

                    // The start comes from the range for the active mode at the current tab. If
                    // the mode text matches none of the four, no start is set and the check below
                    // skips the fetch.
                    if (currentGraphModeText.equals("Day"))
                        graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("Week"))
                        graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("MONTH"))
                        graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("Year"))
                        graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());

                    // Older records are fetched only when both dates are present and non-empty.
                    if (graphDateClass.getStartDate() != null && graphDateClass.getEndDate() != null) {
                        if (!graphDateClass.getStartDate().equals("") && !graphDateClass.getEndDate().equals("")) {
                            new FetchTemperatureMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads from the temperatureFragment root. The data grid header and the scroll-to-top button
     * start hidden, and tapping that button jumps the list back to its first row.
     */
    private void initializeConnectionStatusVariables() {
        connectionStatusLayoutTemperature = (RelativeLayout) temperatureFragment.findViewById(R.id.connectionStatusLayoutTemperature);
        tvLastConnectedDeviceText = (TextView) temperatureFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = (TextView) temperatureFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgConnectionIndicatorDevice = (ImageView) temperatureFragment.findViewById(R.id.imgConnectionIndicatorDevice);

        mDataGridHeader = (LinearLayout) temperatureFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = (ImageView) temperatureFragment.findViewById(R.id.img_scroll_to_top);
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureListView.setSelection(0);

            }
        });
    }

    /**
     * Returns the last day of the latest stored measurement, set to 23:59:59 of that day; for
     * example, a reading at 14:32:10 gives the same day at 23:59:59. The result is an empty string
     * when there is no helper or no timestamp, or when parsing fails, since the exception is
     * caught and logged.
     */
    private String getLastTemperatureMeasurementTimestamp() {
        String timestamp = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            if (temperatureDataHelper != null) {
                String lastTimestamp = temperatureDataHelper.getLastTempretureMeasurementTimestamp();
                if (lastTimestamp != null && !lastTimestamp.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(simpleDateFormat.parse(lastTimestamp));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    timestamp = simpleDateFormat.format(cal.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG, e.getMessage());
        }
        return timestamp;

    }

    /**
     * next indexes temperatureMeasurementsArrayList. A null or empty list, an out-of-range index
     * or a null entry all end in the no-data display.
     */
    private void setInitialData(int next) {
        if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
            if (next >= 0 && next < temperatureMeasurementsArrayList.size()) {
                TemperatureMeasurements temperatureMeasurements = temperatureMeasurementsArrayList.get(next);

                if (temperatureMeasurements != null) {

                    if(Constants.TEMPERATURE_FORMAT.equals("Celsius")){
                        userTemperature = temperatureMeasurements.getCelsius();
                    }else{
                        userTemperature = temperatureMeasurements.getFahrenheit();
                    }

                    if (tvCurrentTemperatureValue != null) {

                        tvCurrentTemperatureValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userTemperature));
                    }

                    // A reading of zero or below hides the marker but keeps its space (INVISIBLE),
                    // while the timestamp is still shown.
                    if (userTemperature <= 0) {
                        ivCurrentTemperaturePercent.setVisibility(View.INVISIBLE);
                    } else {


                        // Places the marker as a percentage of the scale's width, capped at the
                        // right edge. With a width of 400 px, 60 percent gives x = 240, and 120
                        // percent would give 480, which is capped to 400.
                        float xCoordinate = ((ivCurrentTemperatureBackground.getWidth() / 100f)
                                * getPercentageForStatus(userTemperature));

                        if (xCoordinate > ivCurrentTemperatureBackground.getWidth()) {
                            xCoordinate = ivCurrentTemperatureBackground.getWidth();
                        }

                        ivCurrentTemperaturePercent.setVisibility(View.VISIBLE);
                        ivCurrentTemperaturePercent.setImageResource(getImageForStatus(userTemperature));
                        ivCurrentTemperaturePercent.setX(xCoordinate);
                    }
                    setMeasurementDateTime(temperatureMeasurements);

                } else {
                    hideTextViewForNoData();
                }
            } else {
                hideTextViewForNoData();
            }
        } else {
            hideTextViewForNoData();
        }
    }

    /**
     * Clears the timestamp, shows "-" as the value, removes the marker from layout (GONE) and
     * disables both arrows so there is nothing to page through.
     */
    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText("");
        tvCurrentTemperatureValue.setText("-");
        ivCurrentTemperaturePercent.setVisibility(View.GONE);
        disablePreviousButton();
        disableNextButton();
    }
}
