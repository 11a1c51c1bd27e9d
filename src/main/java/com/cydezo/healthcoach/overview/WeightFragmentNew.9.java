/*
 * Shows a user's weight scale measurements in one ListView whose adapter mixes three row kinds: an
 * overview row holding the chart, a data-list header row, and one row per measurement.
 * FetchWeightMeasurementTask loads measurements through GewichtDataHelper into
 * mWeightMeasurementList and picks which one the overview shows. FetchGraphMeasurementTask builds
 * one date-range tab per label for the current graph mode. After a short delay it selects a tab
 * and calls fillData. FetchGraphDataTask loads the points for a range into a TimeSeries and
 * repaints the chart. The tasks share fragment fields and flags, and tapping a measurement row
 * opens WeightUpdateData for editing.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
    /**
     * Class variables declaration
     **/
    static class WeightItemHolder
    {
        /**
         * Views of a measurement row, looked up once at inflation and kept in the row's tag so
         * recycled rows skip findViewById.
         */
        TextView date;
        TextView time;
        TextView weight;
        TextView bmi;
        LinearLayout layoutArrow;
        LinearLayout layout;
    }

    /**
     * TAG is used with android Log and the slf4j logger below; errors in getView are written to
     * both.
     */
    private static final String TAG = WeightFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private TextView mFooterButton;
    private GewichtDataHelper mGewichtDataHelper;
    private ListView mScaleList;
    /**
     * Each non-empty fetch appends to this list with addAll; the list's own indexes are what
     * setInitialData receives.
     */
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    /**
     * Sorted x-axis label locations read back from the renderer after each graph load.
     */
    private Double dateLabels[];
    /**
     * Index of the measurement in use; it is stepped back when a fetch returns nothing and is sent
     * to the edit screen.
     */
    private int currentPosition;
    private LinearLayout mDataHeaderLayout;
    /**
     * Compared with Enumeration.DataRequestedFrom values in FetchWeightMeasurementTask and reset
     * to -1 after every fetch completes.
     */
    private int requestFrom;
    /**
     * A value of -1 means no specific measurement id was asked for, so currentPosition is used as
     * is.
     */
    private int overViewCurrentMeasurementId;
    private LinearLayout mOverviewLayout, mGraphLayout;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private TabLayout mTabLayout;
    private TimeSeries mCurrentSeries;
    private ArrayList<GraphData> graphDatas;
    /**
     * One list of tab labels per graph mode; all four are cleared on each header fetch and only
     * the one matching currentGraphModeText is refilled.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;
    private String currentSelectedGraph, currentGraphModeText;
    /**
     * Tab position to select after the tabs are rebuilt; it is clamped to the tab count before
     * use.
     */
    private int lastSelectedTab;
    private boolean isGraphReset;
    private boolean isRecordUpdatedForGraphAndDatalist;
    private boolean isRecordDateUpdated;
    /**
     * Set when the last header fetch found no ranges, so the next successful fetch selects the
     * last tab position.
     */
    private boolean isNoDataForGraphAndDatalist;
    private LinearLayout mLayoutWhite;
    // Adapter setup

    /**
     * Class for adapter items
     */
    private class WeightItem implements Comparable<WeightItem>
    {
        public static final int DEFAULT_SIZE = 2;
        /**
         * View type codes returned by getItemViewType; ListView needs them to lie from 0 to
         * NUMBER_OF_VIEWS - 1.
         */
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        public ScaleMeasurement measurement;
        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int viewType)
        {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        /**
         * Orders measurement items newest first by the difference in whole seconds. For example,
         * this at 1,000,000 ms against another at 4,000,000 ms gives 4000 - 1000 = 3000, so this
         * item sorts after the newer one. Against an overview or header item it returns 1.
         */
        public int compareTo(WeightItem compareWeightItem)
        {
            int result = 1;
            if (compareWeightItem.viewType == WeightItem.LIST)
            {
                result = (int) (compareWeightItem.measurement.getMeasurementTimeStamp() / 1000 - measurement.getMeasurementTimeStamp() / 1000);
            }
            return result;
        }
    }

    /**
     * Adapter for the list of weight items
     */
    private class WeightListAdapter extends ArrayAdapter<WeightItem> implements View.OnClickListener
    {
        /**
         * dateFormat1 parses the stored date and dateFormat2 renders it in Constants.DATE_FORMAT.
         * dateFormat3 parses the stored time as a full timestamp, and dateFormat4 is picked per
         * call from Constants.TIME_FORMAT.
         */
        private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        private SimpleDateFormat dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        private final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private SimpleDateFormat dateFormat4;
        private List<WeightItem> mItems;
        private Date gewichtDateTime = null;
        private String temp, strLb, strBmi;
        /**
         * Despite the names, oddRowBackground gets the list's alternating row colour and
         * evenRowBackground gets white.
         */
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private int color;
        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * constructor that will give details items for list
         */
        public WeightListAdapter(Context pContext, List<WeightItem> pItems)
        {
            super(pContext, R.layout.weight_portrait_list_item_new, pItems);
            mContext = pContext;
            mItems = pItems;
            mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
        }

        /**
         * ListView uses this with getViewTypeCount so it only hands back a recycled view of the
         * same row kind.
         */
        public int getItemViewType(int position)
        {
            return mItems.get(position).viewType;
        }

        /**
         * Rebuilds the display date format so a changed Constants.DATE_FORMAT applies to rows
         * drawn afterwards.
         */
        public void setDateFormat()
        {
            dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        }

        /**
         * Inflates a row only when none is recycled. Overview and header inflation also store
         * layouts in fragment fields and run their setup. Measurement rows are refilled on every
         * call.
         */
        public View getView(int pPosition, View pConvertView, ViewGroup pParent)
        {
            WeightItem p = mItems.get(pPosition);
            View v = pConvertView;
            WeightItemHolder weightHolder = null;
            if (v == null)
            {
                weightHolder = new WeightItemHolder();
                if (p.viewType == WeightItem.OVERVIEW)
                {
                    v = mInflater.inflate(R.layout.scale_overview_layout, pParent, false);
                    //initialize overview layout here
                    mOverviewLayout = (LinearLayout) v.findViewById(R.id.layoutOverview);
                    mGraphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphRootLayout);
                    initOverviewLayout();
                    initFilterGraphDataListLayout();
                }
                else if (p.viewType == WeightItem.LIST_HEADER)
                {
                    v = mInflater.inflate(R.layout.scale_list_header_layout, pParent, false);
                    mDataHeaderLayout = (LinearLayout) v.findViewById(R.id.layoutDatalistHeaderWeight);
                    initializeDatalistVariables();
                }
                else if (p.viewType == WeightItem.LIST)
                {
                    v = mInflater.inflate(R.layout.weight_portrait_list_item_new, pParent, false);
                    weightHolder.date = v.findViewById(R.id.label_date_range);
                    weightHolder.time = v.findViewById(R.id.label_time);
                    weightHolder.weight = v.findViewById(R.id.label_weight);
                    weightHolder.bmi = v.findViewById(R.id.label_bmi);
                    weightHolder.layoutArrow = v.findViewById(R.id.layoutGridArrow);
                    weightHolder.layout = v.findViewById(R.id.weightListRootLayout);
                }
                // Every new view gets a holder as its tag, but only measurement rows fill it in.
                v.setTag(weightHolder);
            }
            else
            {
                // On a recycled view, only measurement rows need their holder back; the other
                // kinds are returned unchanged.
                if (p.viewType == WeightItem.LIST)
                {
                    weightHolder = (WeightItemHolder) v.getTag();
                }
            }
            if (p.viewType == WeightItem.LIST)
            {
                String strDate = "";
                String strTime = "";
                try
                {
                    // strDate holds the raw stored value before parsing, so if parsing fails the
                    // row shows that raw date instead of an empty string.
                    strDate = p.measurement.getMeasurementDate();
                    gewichtDateTime = dateFormat1.parse(strDate);
                    strDate = dateFormat2.format(gewichtDateTime);
                    strTime = p.measurement.getMeasurementTime();
                    gewichtDateTime = dateFormat3.parse(strTime);
                    // The prefix of Constants.TIME_FORMAT picks 24-hour or 12-hour display; if it
                    // starts with neither, the pattern from the previous call stays in place.
                    if (Constants.TIME_FORMAT.startsWith("24"))
                    {
                        dateFormat4 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    }
                    else if (Constants.TIME_FORMAT.startsWith("12"))
                    {
                        dateFormat4 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    }
                    strTime = dateFormat4.format(gewichtDateTime);
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }

                //value
                if (Constants.METRIC_FORMAT.equals(Constants.METRIC))
                {
                    temp = "" + p.measurement.getWeightKg();
                }
                else
                {
                    temp = "" + p.measurement.getWeightPound();
                }

                // The number is turned into text and back, so zero or a negative value shows "-".
                // For example, a weight of 0.0 gives "-".
                if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0)
                {
                    strLb = temp;
                }
                else
                {
                    strLb = "-";
                }

                temp = "" + p.measurement.getBMI();

                // BMI follows the same rule: only a value above zero is shown.
                if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0)
                {
                    strBmi = temp;
                }
                else
                {
                    strBmi = "-";
                }

                // The position counts every adapter row, overview and header included, so stripes
                // alternate by absolute list position.
                if (pPosition % 2 != 0)
                {
                    color = oddRowBackground;
                }
                else
                {
                    color = evenRowBackground;
                }
                weightHolder.date.setBackgroundColor(color);
                weightHolder.date.setText(strDate);
                weightHolder.time.setBackgroundColor(color);
                weightHolder.time.setText(strTime);
                weightHolder.weight.setBackgroundColor(color);

                if (strLb.equals("-"))
                {
                    weightHolder.weight.setText(strLb);
                }
                else
                {
                    // Weight text goes through GewichtCalculations.getCulturedNo with the
                    // activity, rather than Double.toString.
                    weightHolder.weight.setText(GewichtCalculations.getCulturedNo(getActivity(), Double.valueOf(strLb)));
                }

                weightHolder.bmi.setBackgroundColor(color);
                if (strBmi.equals("-"))
                {
                    weightHolder.bmi.setText(strBmi);
                }
                else
                {
                    if (!TextUtils.isEmpty(Constants.LANGUAGE))
                    {
                        // One decimal with grouping in the locale from Constants.LANGUAGE, so
                        // 23.456 becomes "23.5" in an English locale. Without a language the cell
                        // is left blank and the value is logged.
                        weightHolder.bmi.setText(String.format(Utilities.getLocale(Constants.LANGUAGE), "%,.1f", Double.valueOf(strBmi)));
                    }
                    else
                    {
                        log.error(TAG + " WeightListAdapter getView " + Constants.LANGUAGE);
                        weightHolder.bmi.setText("");
                    }
                }
                weightHolder.layoutArrow.setBackgroundColor(color);
                // Each row's root layout reports clicks to this adapter, which finds the row
                // position from the view.
                weightHolder.layout.setOnClickListener(this);
            }
            return v;
        }

        @Override
        public void onClick(View v)
        {
            // -1 matches ListView's invalid position, so a click that cannot be mapped to a row
            // does nothing.
            int position = -1;
            if (v.getId() == R.id.weightListRootLayout)
            {
                position = mScaleList.getPositionForView(v);
            }
            if (position != -1)
            {
                WeightItem weightItem = mItems.get(position);
                ScaleMeasurement mBmiMeasurement = weightItem.measurement;
                // Static fields in Constants are set before the edit activity starts.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                // open the record for editing
                Intent intent = new Intent(getActivity(), WeightUpdateData.class);
                intent.putExtra("isUpdatedRecord", true);
                intent.putExtra("id", mBmiMeasurement.getScaleMeasurementID());
                intent.putExtra("orientation", 0);
                intent.putExtra("dataListPosition", position);
                intent.putExtra("currentPosition", currentPosition);
                // Started through the activity, so the result for request code 1002 is delivered
                // to the activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 1002);
            }
        }

        @Override
        public int getViewTypeCount()
        {
            // Has to match the count of view type codes, or ListView recycling breaks for the
            // highest code.
            return WeightItem.NUMBER_OF_VIEWS;
        }
    }

    /**
     * Class MeasurementParam
     */
    private class MeasurementParam
    {
        /**
         * Arguments for getScaleMeasurmentListByMeasurementTime: an id, a measurement time string
         * and a row limit.
         */
        private int id;
        private String measurementTime;
        private int limit;

        public MeasurementParam()
        {
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public String getMeasurementTime()
        {
            return measurementTime;
        }

        public void setMeasurementTime(String measurementTime)
        {
            this.measurementTime = measurementTime;
        }

        public int getLimit()
        {
            return limit;
        }

        public void setLimit(int limit)
        {
            this.limit = limit;
        }
    }

    /**
     * Class FetchWeightMeasurementTask
     */
    private class FetchWeightMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<ScaleMeasurement>>
    {
        /**
         * Runs off the UI thread. Only the first parameter is read, and the result is null when no
         * data helper is set.
         */
        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(MeasurementParam... param)
        {
            ArrayList<ScaleMeasurement> weightMeasurementList = null;
            if (mGewichtDataHelper != null)
            {
                weightMeasurementList = mGewichtDataHelper.getScaleMeasurmentListByMeasurementTime(param[0].getId(), param[0].getMeasurementTime(), param[0].getLimit());
            }
            return weightMeasurementList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> pWeightMeasurementList)
        {
            // Runs on the UI thread, so fragment fields and views may be changed here.
            if (pWeightMeasurementList != null && pWeightMeasurementList.size() > 0)
            {
                mWeightMeasurementList.addAll(pWeightMeasurementList);
                // Only overview or combined requests move the overview; data-list-only requests
                // just append rows.
                if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue())
                {
                    if (overViewCurrentMeasurementId != -1)
                    {

                        // setInitialData(currentPosition) is called for every non-matching element
                        // before the match, then once with the match's index. With the match at
                        // index 2, it is called twice with currentPosition and then with 2. With
                        // no match, it is called once per element.
                        for (ScaleMeasurement obj : mWeightMeasurementList) {
                            if (obj.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                                setInitialData(mWeightMeasurementList.indexOf(obj));
                                break;
                            } else {
                                setInitialData(currentPosition);
                            }
                        }
                    }
                    else
                    {
                        setInitialData(currentPosition);
                    }
                }
            }
            else
            {
                // An empty or null page means there is nothing further back, so the previous
                // button is disabled and currentPosition moves back one.
                disablePreviousButton();
                currentPosition--;
            }
            enableDisableArrows();
            // Arrows are refreshed on every completion, and the empty-data handling runs only when
            // nothing has ever been loaded.
            if (mWeightMeasurementList.size() <= 0)
            {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }
    }

    /**
     * Class FetchGraphMeasurementTask
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<GraphData>>
    {
        /**
         * Loads the date ranges with data for Constants.USER_ID in the given graph mode.
         */
        @Override
        protected ArrayList<GraphData> doInBackground(String... mode)
        {
            ArrayList<GraphData> getGraphRecords = null;
            if (mGewichtDataHelper != null)
            {
                getGraphRecords = mGewichtDataHelper.getScaleGraphHeaderRanges(Constants.USER_ID, mode[0]);
            }
            return getGraphRecords;
        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> pGraphMeasurementList)
        {
            // All four per-mode label lists are emptied on each result, so stale labels from
            // another mode do not remain.
            if (graphDateClassesForDay == null)
            {
                graphDateClassesForDay = new ArrayList<>();
            }
            else
            {
                graphDateClassesForDay.clear();
            }

            if (graphDateClassesForWeek == null)
            {
                graphDateClassesForWeek = new ArrayList<>();
            }
            else
            {
                graphDateClassesForWeek.clear();
            }

            if (graphDateClassesForMonth == null)
            {
                graphDateClassesForMonth = new ArrayList<>();
            }
            else
            {
                graphDateClassesForMonth.clear();
            }

            if (graphDateClassesForYear == null)
            {
                graphDateClassesForYear = new ArrayList<>();
            }
            else
            {
                graphDateClassesForYear.clear();
            }

            // A TabLayout is created only when the layout did not provide one; otherwise its old
            // tabs are removed before rebuilding.
            if (mTabLayout == null)
            {
                mTabLayout = new TabLayout(getActivity());
            }
            else
            {
                mTabLayout.removeAllTabs();
            }
            // Locale.ENGLISH keeps today's date string in ASCII digits for GraphDatalistHelper,
            // whatever the device locale.
            SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            if (pGraphMeasurementList != null && pGraphMeasurementList.size() > 0)
            {
                ArrayList<String> getAllRecordsDate = mGewichtDataHelper.getWeightDates(Constants.USER_ID);
                ArrayList<GraphDateClass> graphLabelsList = new ArrayList<>();
                // Labels run from the date of the first header range up to now, with every stored
                // weight date passed in as well.
                graphLabelsList.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, pGraphMeasurementList.get(0).getDate(), sourceDateFormat.format(Calendar.getInstance().getTime()), getAllRecordsDate));
                // Tabs are added last label first, and each tab's tag keeps the label's own index.
                // With 3 labels the tabs carry tags 2, 1, 0, so the last tab position shows label
                // 0.
                for (int index = graphLabelsList.size() - 1; index > -1; index--)
                {
                    // Mode names are matched with exact case ("MONTH" is upper case); another
                    // value fills no list but still creates tabs.
                    if (currentGraphModeText.equals("Day"))
                    {
                        graphDateClassesForDay.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("Week"))
                    {
                        graphDateClassesForWeek.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("MONTH"))
                    {
                        graphDateClassesForMonth.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("Year"))
                    {
                        graphDateClassesForYear.add(graphLabelsList.get(index));
                    }
                    TabLayout.Tab tabItem = mTabLayout.newTab();
                    tabItem.setTag(index);
                    tabItem.setText(graphLabelsList.get(index).getShowDate());
                    mTabLayout.addTab(tabItem, false);
                }
                // Fresh loads and loads after an empty state select the last tab position; after a
                // record edit the previous tab is kept unless it lies past the end.
                if (isNoDataForGraphAndDatalist)
                {
                    lastSelectedTab = graphLabelsList.size() - 1;
                }
                else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated)
                {
                    // A value equal to the label count passes this check; it is clamped later in
                    // the delayed runnable.
                    if (lastSelectedTab>graphLabelsList.size()) {
                        lastSelectedTab = graphLabelsList.size() - 1;
                    }
                }
                else
                {
                    lastSelectedTab = graphLabelsList.size() - 1;
                }
                // The Handler is built on the UI thread here, and the 50 ms delay lets the new
                // tabs be added before one is selected and fillData runs with isGraphReset set.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (lastSelectedTab >= mTabLayout.getTabCount())
                        {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (mTabLayout.getTabAt(lastSelectedTab) != null)
                            mTabLayout.getTabAt(lastSelectedTab).select();
                        isGraphReset = true;
                        fillData(currentSelectedGraph);
                    }
                }, 50);
                // Cleared only after a successful load, so the empty state lasts until data
                // returns.
                isNoDataForGraphAndDatalist = false;
            }
            else
            {
                // This branch expects mRenderer, mChart, mFooterButton and mLayoutWhite to be set
                // already.
                isNoDataForGraphAndDatalist = true;
                // Clears the points, series and axis labels, then repaints so the chart draws
                // empty, hides the footer button and shows the white layout.
                lastSelectedTab = 0;
                if (graphDatas != null)
                {
                    graphDatas.clear();
                }
                if (mCurrentSeries != null)
                {
                    mCurrentSeries.clear();
                }
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Class FetchGraphDataTask
     */
    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<GraphData>>
    {
        /**
         * Kept from doInBackground so onPostExecute can pass the graph type to the axis label
         * setters; it stays null if no data helper was set.
         */
        private GraphDataClass graphData = null;

        @Override
        protected ArrayList<GraphData> doInBackground(GraphDataClass... gdcs)
        {
            ArrayList<GraphData> getGraphRecords = null;
            if (mGewichtDataHelper != null)
            {
                graphData = gdcs[0];
                getGraphRecords = mGewichtDataHelper.getChartGraphData(gdcs[0].getType(), gdcs[0].getCurrentGraphMode(), gdcs[0].getGraphType(), gdcs[0].getStartDate(), gdcs[0].getEndDate());
            }
            return getGraphRecords;
        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> pGraphDatas)
        {
            if (graphDatas == null)
            {
                graphDatas = new ArrayList<>();
            }

            // The series is created and added to the dataset once, then reused and cleared for
            // each later load.
            if (mCurrentSeries == null)
            {
                mCurrentSeries = new TimeSeries("Dates");
                mDataset.addSeries(mCurrentSeries);
            }

            // Both are cleared before checking the result, so an empty or null result leaves a
            // blank chart.
            graphDatas.clear();
            mCurrentSeries.clear();

            if (pGraphDatas != null && pGraphDatas.size() > 0)
            {
                graphDatas.addAll(pGraphDatas);
                isGraphReset = true;
                // Axis labels are set first, because dateLabels is read back from the renderer and
                // sorted ascending afterwards.
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            // The null check covers a fragment that was detached while the query ran.
            // onPostExecute is already on the UI thread, so runOnUiThread repaints straight away.
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mChart.repaint();
                }
            });
        }
    }
}
