/*
 * Sets up the graph and data-list parts of a weight overview screen: period tabs, two spinners for
 * period and measure, a line chart, a list footer that loads older entries, and the
 * connection-status header. Spinner and tab callbacks write shared fields (currentGraphType,
 * currentGraphModeText, currentGraphMode, currentTab, isGraphReset), then hand off to
 * FetchGraphMeasurementTask, fillData or selectTab. mGraphLayout, weightFragment and mScaleList
 * must be assigned before the init methods run. The first callback of the type spinner only
 * switches the period spinner to week mode and clears isFirstTime, so only later selections reload
 * data. The date helpers return "" when the input is null, empty or unparseable.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.util.GraphDateClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

  /**
   * Tag for android.util.Log calls; the slf4j logger below also receives errors from
   * getLastScaleMeasurementTimestamp.
   */
  private static final String TAG = WeightFragmentNew.class.getSimpleName();
  private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

  private View weightFragment;
  private RelativeLayout connectionStatusLayoutWeight;
  private TextView tvLastConnectedDeviceText;
  private TextView tvLastConnectedDeviceTimestamp;
  private ImageView imgConnectionIndicatorDevice;
  private GewichtDataHelper mGewichtDataHelper;
  private LinearLayout mGraphLayout;
  private LinearLayout mDataGridHeader;
  private ListView mScaleList;
  private LinearLayout graphLayout;

  // Chart
  private XYMultipleSeriesDataset mDataset;
  private XYMultipleSeriesRenderer mRenderer;
  private GraphicalView mChart;
  private Spinner spinnerWeightGraphMode;
  private Spinner spinnerWeightGraphType;
  private String[] mGraphType;
  private String[] mGraphMode;

  /**
   * Date ranges per period mode; the footer click indexes these lists with currentTab, so each
   * needs an entry for every tab position.
   */
  private ArrayList<GraphDateClass> graphDateClassesForDay;
  private ArrayList<GraphDateClass> graphDateClassesForWeek;
  private ArrayList<GraphDateClass> graphDateClassesForMonth;
  private ArrayList<GraphDateClass> graphDateClassesForYear;
  private String currentSelectedGraph;
  /**
   * Holds exactly "Day", "Week", "MONTH" or "Year"; the footer click compares against these
   * spellings, so case matters.
   */
  private String currentGraphModeText;
  private String currentGraph;
  private String currentGraphType;
  private int currentGraphMode;
  private TabLayout mTabLayout;
  /**
   * Position of the selected tab, used both for selectTab and as the index into the
   * graphDateClassesFor lists.
   */
  private int currentTab;
  private boolean isGraphReset;
  private TextView mFooterButton;
  private LinearLayout mLayoutWhite;
  private View mDatalistFooterview;
  /**
   * Stays true until the type spinner's first callback, and both spinners ignore selections while
   * it is true.
   */
  private boolean isFirstTime = true;
  private ArrayAdapter<String> spinnerGraphModeAdapter;
  private ArrayAdapter<String> spinnerGraphTypeAdapter;
  /**
   * This flag and isRecordDateUpdated make a reselect of the current tab redraw it;
   * onTabReselected clears both afterwards.
   */
  private boolean isRecordUpdatedForGraphAndDatalist;
  /**
   * Entries backing the data list; the measurement time of the last entry bounds the next page the
   * footer loads.
   */
  private List<WeightItem> mWeightItems;
  private TextView tvWeightDataListDateForStickyHeader;
  private TextView tvWeightDataListWeightUnitForStickyHeader;
  private TextView tvWeightDataListBMIForStickyHeader;
  private boolean isRecordDateUpdated;
  private ImageView imgScrollToTop;

  /**
   * Order matters: labels are filled before the adapters read mGraphMode and mGraphType, and
   * graphLayout is looked up before initializeChart adds the chart to it.
   */
  private void initializeGraphVariables() {
    initializeGraphArray();

    graphDateClassesForDay = new ArrayList<GraphDateClass>();
    graphDateClassesForWeek = new ArrayList<GraphDateClass>();
    graphDateClassesForMonth = new ArrayList<GraphDateClass>();
    graphDateClassesForYear = new ArrayList<GraphDateClass>();

    graphLayout = (LinearLayout) mGraphLayout.findViewById(R.id.graphLayout);
    mTabLayout = (TabLayout) mGraphLayout.findViewById(R.id.slidingTabsWeight);

    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        Log.d("Jordan", "onTabSelected");
        // Integer.valueOf is unboxed straight back into the int field.
        currentTab = Integer.valueOf(tab.getPosition());
        selectTab(currentTab);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        Log.d("Jordan", "onTabReselected");
        // A tap on the already selected tab redraws only after a record changed; otherwise it does
        // nothing.
        if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
          selectTab(currentTab);
          isRecordDateUpdated = false;
          isRecordUpdatedForGraphAndDatalist = false;
        }
      }
    });
    spinnerWeightGraphMode = (Spinner) mGraphLayout.findViewById(R.id.spinnerWeightGraphMode);
    spinnerWeightGraphType = (Spinner) mGraphLayout.findViewById(R.id.spinnerWeightGraphType);

    spinnerGraphModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
    spinnerGraphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_type, mGraphType);
    spinnerWeightGraphMode.setAdapter(spinnerGraphModeAdapter);
    spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);

    initializeChart();

    spinnerWeightGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // isFirstTime is cleared only by the type spinner's first callback, so earlier period
        // selections are not acted on.
        if (!isFirstTime) {
          // Positions 0 to 2 (day, week, month) fetch with graph type "Day", while position 3
          // (year) fetches with "MONTH"; currentGraphModeText keeps the period name for the
          // footer.
          if (position == 0) {

            currentGraphType = "Day";
            currentGraphModeText = "Day";
            currentGraphMode = 0;

            // The background thread marks the graph for reset, stores the period name in
            // currentGraph and then sets currentGraphMode to -1, or to 2 for year, replacing the
            // value set just above once it runs.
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
          // Runs on the thread pool with currentGraphType as its only argument; a position outside
          // 0 to 3 reuses the previous type.
          new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
              currentGraphType);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    spinnerWeightGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (!isFirstTime) {
          // Positions follow the order of the labels in mGraphType: 0 weight, 1 body fat, 2 water,
          // 3 muscle.
          if (position == 0) {
            currentSelectedGraph = "Weight";
          } else if (position == 1) {
            currentSelectedGraph = "Bodyfat";
          } else if (position == 2) {
            currentSelectedGraph = "Water";
          } else if (position == 3) {
            currentSelectedGraph = "Muscle";
          }

          // Every measure change forces a reset before fillData redraws with the chosen measure
          // name.
          isGraphReset = true;
          fillData(currentSelectedGraph);
        } else {
          // First callback after setup: start in week mode
          spinnerWeightGraphMode.setSelection(1);
          isFirstTime = false;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  /**
   * Both arrays must already hold at least four slots. Slot 0 of mGraphType gets a kg or lb label
   * from Constants.METRIC_FORMAT; if that matches neither METRIC nor IMPERIAL, slot 0 keeps its
   * earlier value.
   */
  private void initializeGraphArray() {
    mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
    mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
    mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
    mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

    if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
      mGraphType[0] = getResources().getString(R.string.graph_weight_kg);
    } else if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
      mGraphType[0] = getResources().getString(R.string.graph_weight_lb);
    }
    mGraphType[1] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
    mGraphType[2] = getResources().getString(R.string.WaterGraph_YAxis_Title);
    mGraphType[3] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
  }

  /**
   * loadChart runs only while no chart view exists; a later call builds a new view from the
   * current mDataset and mRenderer and adds it to graphLayout.
   */
  private void initializeChart() {
    if (mChart == null) {
      loadChart();
    }
    mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
    // Disables hardware acceleration for the chart view so it draws in software.
    mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mChart.setBackgroundResource(R.color.ilink_white);
    // Sets the touch tolerance around chart points to 20 for point selection.
    mRenderer.setSelectableBuffer(20);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    graphLayout.addView(mChart, params);
  }

  /**
   * The footer is inflated against mScaleList without attaching it, so it takes the list's layout
   * params; mScaleList must already be assigned.
   */
  private void initializeDataListingVariables() {

    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mScaleList, false);
    mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
    mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);

    mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Paging starts only with more than two entries, the same count as
        // WeightItem.DEFAULT_SIZE.
        if (mWeightItems.size() > 2) {

          // Load entries older than the last one shown, within the selected tab's range
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
          GraphDateClass gdc = new GraphDateClass();
          Calendar cal = Calendar.getInstance();

          try {
            cal.setTime(format.parse(
                mWeightItems.get(mWeightItems.size() - 1).measurement.getMeasurementTime()));
            // Stepping back one second keeps the last shown entry out of the next query; Calendar
            // is lenient, so 10:15:00 becomes 10:14:59.
            cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - 1);
          } catch (ParseException e) {
            e.printStackTrace();
          }

          gdc.setEndDate(format.format(cal.getTime()));
          // The start of the new range is the start of the selected tab's range in the current
          // period mode, so only older entries within that tab are fetched.
          if (currentGraphModeText.equals("Day")) {
            gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("Week")) {
            gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("MONTH")) {
            gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("Year")) {
            gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
          }

          // If currentGraphModeText matches none of the four names, the start date stays unset and
          // no fetch starts.
          if (gdc.getStartDate() != null && gdc.getEndDate() != null
              && !gdc.getStartDate().equals("") && !gdc.getEndDate().equals("")) {

            new FetchWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR, gdc);
          }
        }
      }
    });
  }

  /**
   * weightFragment must already be inflated. The sticky header and the scroll-to-top button start
   * hidden, and the button jumps the list back to its first row.
   */
  private void initializeConnectionStatusVariables() {
    connectionStatusLayoutWeight =
        (RelativeLayout) weightFragment.findViewById(R.id.connectionStatusLayoutWeight);
    tvLastConnectedDeviceText =
        (TextView) weightFragment.findViewById(R.id.tvLastConnectedDeviceText);
    tvLastConnectedDeviceTimestamp =
        (TextView) weightFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
    imgConnectionIndicatorDevice =
        (ImageView) weightFragment.findViewById(R.id.imgConnectionIndicatorDevice);
    mDataGridHeader = (LinearLayout) weightFragment.findViewById(R.id.dataGridHeader);
    imgScrollToTop = (ImageView) weightFragment.findViewById(R.id.img_scroll_to_top);

    initializeStickyDataListVariable();
    mDataGridHeader.setVisibility(View.GONE);
    imgScrollToTop.setVisibility(View.GONE);

    imgScrollToTop.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mScaleList.setSelection(0);
      }
    });
  }

  /**
   * mDataGridHeader must be assigned first, which initializeConnectionStatusVariables does before
   * calling this; updateViewForStickyHeader then fills the three bound views.
   */
  private void initializeStickyDataListVariable() {
    tvWeightDataListDateForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListDate);
    tvWeightDataListWeightUnitForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListWeightUnit);
    tvWeightDataListBMIForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListBMI);
    updateViewForStickyHeader();
  }

  /**
   * Parses the stored string with the input pattern and reformats it, e.g. "yyyy-MM-dd HH:mm:ss"
   * to "HH:mm" turns a time of 10:15:30 into "10:15". A null, empty or unparseable input yields
   * "".
   */
  private String getFormattedDate(String inputFormatFromDB, String outputFormat,
                                  String strDateFromDB) {
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(outputFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }

  private String getFormattedDateForDay(String inputFormatFromDB, String outputFormat,
                                        String strDateFromDB) {
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          // Day and month part of the user's date format
          String dateFormat = "";
          // For "yyyy-MM-dd", substring(5) gives "MM-dd"; any other format keeps its first five
          // characters, e.g. "dd.MM.yyyy" gives "dd.MM". The outputFormat argument is not used
          // here.
          if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
            dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
          } else {
            dateFormat = Constants.DATE_FORMAT.substring(0, 5);
          }
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(dateFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }

  /**
   * Works the same way as getFormattedDate: the input pattern parses, outputFormat formats, and ""
   * comes back on null, empty or unparseable input.
   */
  private String getFormattedDateForYear(String inputFormatFromDB, String outputFormat,
                                         String strDateFromDB) {
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(outputFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }

  /**
   * Pairs a scale measurement with one of three list view types (OVERVIEW, LIST_HEADER, LIST);
   * NUMBER_OF_VIEWS counts them for the list's view types.
   */
  private class WeightItem implements Comparable<WeightItem> {
    public final static int OVERVIEW = 0;
    public final static int LIST_HEADER = 1;
    public final static int LIST = 2;
    public static final int NUMBER_OF_VIEWS = 3;
    public static final int DEFAULT_SIZE = 2;
    public ScaleMeasurement measurement;
    public int viewType;

    public WeightItem(ScaleMeasurement m, int viewType) {
      this.measurement = m;
      this.viewType = viewType;
    }

    @Override
    public int compareTo(WeightItem wi) {
      // When the other item is a LIST item, millisecond timestamps are cut to seconds and
      // subtracted, giving newest first: this at 2000 s against another at 1000 s gives -1000, so
      // this sorts first. Against any other item the result is 1, so this sorts after it.
      if (wi.viewType == LIST) {
        return (int) ((wi.measurement.getMeasurementTimeStamp() / 1000) -
            (measurement.getMeasurementTimeStamp() / 1000));
      } else {
        return 1;
      }
    }
  }

  /**
   * Returns the end of the day of the latest stored measurement, e.g. a stored time of 08:20:11
   * becomes 23:59:59 on the same date. The result is "" if there is no helper or timestamp, or if
   * parsing fails; a failure is logged to both loggers.
   */
  private String getLastScaleMeasurementTimestamp() {
    String strDate = "";
    SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    try {

      if (mGewichtDataHelper != null) {
        String lastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
        if (lastTimestamp != null && lastTimestamp != "") {

          // End of the day of the last measurement
          Calendar cal = Calendar.getInstance();
          cal.setTime(simpleDateFormat.parse(lastTimestamp));
          cal.set(Calendar.HOUR_OF_DAY, 23);
          cal.set(Calendar.MINUTE, 59);
          cal.set(Calendar.SECOND, 59);
          strDate = simpleDateFormat.format(cal.getTime());
        }
      }
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
      log.error(TAG, e.getMessage());
    }

    return strDate;
  }
}
