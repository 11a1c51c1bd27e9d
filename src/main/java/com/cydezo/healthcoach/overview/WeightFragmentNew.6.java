/*
 * Shows a user's weight history from a body scale in three linked views: a pager over single
 * measurements, moved with next and previous arrows; a data list backed by mAdapter; and a graph
 * split into day, week, month and year periods. Records added, edited or deleted in the edit
 * screen come back through onActivityResult, which patches mWeightMeasurementList and the total
 * count noOfMeasurements in place and then starts background tasks to reload the graph. Otto bus
 * events from the scale connection open the live weight screen, reload the list and graph when a
 * measurement completes, and add inserted records. All list and flag changes are made on the UI
 * thread, through runOnUiThread or the Handler, before any background task starts.
 */
package com.cydezo.healthcoach.overview;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.gson.Gson;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{
    private static final String TAG = WeightFragmentNew.class.getSimpleName();
    private SharedPreferences sharedPreferences;
    private LinearLayout mLayoutWhite;
    private TextView mFooterButton;
    private WeightListAdapter mAdapter;

    /**
     * Rows of the data list shown through mAdapter; request 1002 indexes this list by the row
     * position the edit screen returns.
     */
    private List<WeightItem> mWeightItems;
    /**
     * Parsed with the pattern "yyyy-MM-dd HH:mm:ss" in onMeasurementFinished, so it must hold text
     * in that format.
     */
    private String strLastTimestamp;

    private Handler mHandler;
    /**
     * These four period lists are indexed by currentTab in selectTab; an index past the end is
     * skipped and leaves the range unset.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private String currentSelectedGraph;
    private String currentGraphModeText;
    private String currentGraphType;
    private int lastSelectedTab;
    private int currentTab;
    private boolean isGraphReset;


    /**
     * The code treats index 0 as the latest measurement and the last index as the oldest; this
     * list can hold fewer records than noOfMeasurements when only some pages are loaded.
     */
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    /**
     * Total number of measurements, raised or lowered with each add or remove; it is compared with
     * the list size to tell whether every record is already loaded.
     */
    private int noOfMeasurements;
    /**
     * Compared in setFooterView against the number of data list rows to decide whether the footer
     * button shows.
     */
    private int datalistTotalMeasurements;
    /**
     * Index into mWeightMeasurementList of the record shown in the pager; 0 is the latest, which
     * turns off the next arrow.
     */
    private int currentPosition;
    private TextView tvLastConnectedDeviceText;
    /**
     * Lets only the first GetLiveWeight event open the live weight screen; it is set back to true
     * by MeasurementReceived and MeasurementCompleted.
     */
    private boolean isFirstTimeLiveWeight;
    /**
     * Both flags are set just before FetchGraphMeasurementTask is started.
     */
    private boolean isRecordUpdatedForGraphAndDatalist;
    private boolean isRecordDateUpdated;

    /**
     * Select the given tab: count the datalist measurements for the current
     * period of the active graph mode and redraw the graph
     */
    private void selectTab(int lastSelectedTab)
    {
        try {


            // A GraphDateClass with no dates is passed on when the mode text matches none of the
            // four spellings or currentTab is out of range. Matching is exact and case-sensitive,
            // and the month branch expects "MONTH" in capitals.
            GraphDateClass graphDateClass = new GraphDateClass();
            if (currentGraphModeText.equals("Day")) {
                if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
                }
            } else if (currentGraphModeText.equals("Week")) {
                if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
                }
            } else if (currentGraphModeText.equals("MONTH")) {
                if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
                }
            } else if (currentGraphModeText.equals("Year")) {
                if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
                }
            }

            // The count task runs on the thread pool while fillData redraws the graph at once. The
            // range comes from currentTab, while the argument is only stored in lastSelectedTab.
            new FetchCountOfWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            this.lastSelectedTab = lastSelectedTab;
            isGraphReset = true;
            fillData(currentSelectedGraph);
        }catch (Throwable e){
            throw e;
        }
    }

    private boolean showSelectedScaleDevices()
    {
        try {


            // Returns true only when both the scale name and the MAC were saved; an error while
            // reading preferences is logged and gives false.
            boolean isActivating = false;
            try {
                if (sharedPreferences != null) {
                    String scalename = sharedPreferences.getString("LastConnectedScaleName", null);
                    String scalemac = sharedPreferences.getString("LastConnectedScaleMac", null);
                    if (scalemac != null && scalename != null) {
                        isActivating = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "showSelectedDevices : " + e);
            }
            return isActivating;
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * set textview width for last connected device
     */
    private void setLastConnectedDeviceTextViewWidth()
    {
        try {


            // Caps the width at 190 when the factor is 1 and at 225 otherwise. Both sides are
            // scaled by the factor, so with factor 2 a text width of 150 gives 300, below 450, and
            // the view is set to 300. A text width of 250 gives 500, so it is clipped to 450.
            int width = 190;
            if (Constants.multiplicationFactor == 1) {

                width = 190;
            } else {
                width = 225;
            }

            if ((Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString()) * Constants.multiplicationFactor) > (width * Constants.multiplicationFactor)) {
                tvLastConnectedDeviceText.setWidth((int) (width * Constants.multiplicationFactor));
            } else {
                tvLastConnectedDeviceText.setWidth((int) ((Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString())) * Constants.multiplicationFactor));
            }
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * Open the screen for adding a new weight record
     */
    private void openDataEditScreen()
    {
        try {


            // Request code 1001 matches the add branch in onActivityResult; "isUpdatedRecord"
            // false tells WeightUpdateData to open for a new record.
            Constants.IS_NEW_TASK = true;
            Constants.activityContext = getActivity();
            Intent intent = new Intent(getActivity(), WeightUpdateData.class);
            intent.putExtra("isUpdatedRecord", false);
            intent.putExtra("orientation", 0);
            getActivity().startActivityForResult(intent, 1001);
        }catch (Throwable e){
            throw e;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {


            super.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "WeightFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
            // Only successful results that carry an Intent are handled; the request code then
            // selects add (1001) or update and delete (1002).
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (requestCode == 1001) {
                    Bundle bundle = data.getExtras();
                    Gson gson = new Gson();
                    ScaleMeasurement measurement = gson.fromJson(bundle.getString("CurrentMeasurement"), ScaleMeasurement.class);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date newExaminationDate = null;
                    Date latestExaminationDate = null;
                    Date oldestExaminationDate = null;

                    // Stays at the current time if the date fails to parse.
                    Calendar selectedDate = Calendar.getInstance();
                    try {
                        selectedDate.setTime(sdfDate.parse(measurement.getMeasurementDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Same moment four years back; the graph is reloaded only when the new
                    // record's date falls on or after it.
                    Calendar limitDate = Calendar.getInstance();
                    limitDate.set(Calendar.YEAR, limitDate.get(Calendar.YEAR) - 4);

                    if (mWeightMeasurementList == null)
                        mWeightMeasurementList = new ArrayList<>();

                    // The new record's time is compared with the loaded latest (index 0) and
                    // oldest (last) entries to decide where it goes.
                    if (mWeightMeasurementList.size() > 0) {
                        try {
                            latestExaminationDate = sdf.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                            newExaminationDate = sdf.parse(measurement.getMeasurementTime());
                            oldestExaminationDate = sdf.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        if (newExaminationDate.getTime() > oldestExaminationDate.getTime()) {

                            // A record at or after the latest goes to the front and becomes the
                            // shown one. Next is turned off because the position is 0, and
                            // previous is turned on once there are two or more.
                            if (newExaminationDate.getTime() >= latestExaminationDate.getTime()) {
                                mWeightMeasurementList.add(0, measurement);
                                currentPosition = 0;
                                setInitialData(currentPosition);

                                disableNextButton();

                                if (mWeightMeasurementList.size() > 1) {
                                    enablePreviousButton();
                                }
                            } else {
                                // Falls between loaded records, so it is appended and the list
                                // sorted with ScaleMeasurement's own ordering.
                                mWeightMeasurementList.add(measurement);
                                Collections.sort(mWeightMeasurementList);

                                enableDisableArrows();
                            }

                            noOfMeasurements++;
                        } else if (mWeightMeasurementList.size() == noOfMeasurements) {
                            mWeightMeasurementList.add(measurement);
                            Collections.sort(mWeightMeasurementList);
                            noOfMeasurements++;

                            enablePreviousButton();
                        }

                    } else {
                        // Empty list: the record becomes the only entry, the count restarts at 1
                        // and there is nothing older to page to.
                        mWeightMeasurementList.add(measurement);
                        noOfMeasurements = 1;
                        currentPosition = 0;
                        setInitialData(currentPosition);

                        disablePreviousButton();

                    }

                    if (selectedDate.getTimeInMillis() >= limitDate.getTimeInMillis()) {
                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }
                } else if (requestCode == 1002) {
                    Bundle bundle = data.getExtras();
                    // Position of the edited row in mWeightItems. Any operation other than
                    // "Update" is handled as a deletion identified by the "id" extra.
                    int position = bundle.getInt("dataListPosition");
                    String operation = bundle.getString("operation");
                    if (operation.equals("Update")) {

                        Gson gson = new Gson();
                        ScaleMeasurement measurement = gson.fromJson(bundle.getString("CurrentMeasurement"), ScaleMeasurement.class);
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int position1 = -1;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            Date newExaminationDate = null;
                            Date latestExaminationDate = null;
                            Date oldestExaminationDate = null;
                            // The latest and oldest dates are read before the old copy is removed,
                            // so the new time is compared with the ends of the list as it was.
                            try {
                                newExaminationDate = sdf.parse(measurement.getMeasurementTime());
                                oldestExaminationDate = sdf.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                                latestExaminationDate = sdf.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                                // Finds the record by its measurement ID; if it is not found,
                                // nothing is moved and only the pager is redrawn.
                                for (ScaleMeasurement measure : mWeightMeasurementList) {
                                    if (measure.getScaleMeasurementID() == measurement.getScaleMeasurementID()) {
                                        position1 = mWeightMeasurementList.indexOf(measure);
                                        break;
                                    }
                                }
                                if (position1 > -1) {

                                    mWeightMeasurementList.remove(position1);
                                    noOfMeasurements--;
                                    if (mWeightMeasurementList.size() > 0) {
                                        // The edited copy is removed and put back by its new time:
                                        // at the front if newer than the old latest, otherwise
                                        // near the end or appended and sorted.
                                        if (newExaminationDate.getTime() > latestExaminationDate.getTime()) {
                                            mWeightMeasurementList.add(0, measurement);
                                            noOfMeasurements++;
                                        } else if (newExaminationDate.getTime() < oldestExaminationDate.getTime() &&
                                                (mWeightMeasurementList.size() % 10 != 0 || mWeightMeasurementList.size() == noOfMeasurements)) {
                                            mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, measurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        } else if (mWeightMeasurementList.size() % 10 != 0) {
                                            mWeightMeasurementList.add(measurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    } else {
                                        mWeightMeasurementList.add(measurement);
                                        noOfMeasurements++;
                                    }
                                }

                                // Redraws the record at the unchanged currentPosition and
                                // recomputes the arrows, since the order may have shifted.
                                setInitialData(currentPosition);

                                enableDisableArrows();

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                        // Compares at minute precision: SimpleDateFormat.parse ignores text after
                        // the pattern, so the seconds are dropped.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                        try {
                            Date date = sdf.parse(measurement.getMeasurementTime());
                            Date date1 = sdf.parse(mWeightItems.get(position).measurement.getMeasurementTime());
                            // Same time and same ID means the row stays in place, so it is
                            // replaced and the graph refilled on the Handler. Otherwise the row
                            // may need to move, so isRecordDateUpdated is set and the graph data
                            // is fetched again.
                            if (date.getTime() == date1.getTime() && measurement.getScaleMeasurementID() == mWeightItems.get(position).measurement.getScaleMeasurementID()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillData(currentSelectedGraph);
                                    }
                                });
                                mWeightItems.get(position).measurement = measurement;
                                mAdapter.notifyDataSetChanged();
                            } else {
                                isRecordDateUpdated = true;
                                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int id = bundle.getInt("id");
                            try {
                                int position1 = -1;

                                if (mWeightMeasurementList != null) {
                                    for (ScaleMeasurement measure : mWeightMeasurementList) {
                                        if (measure.getScaleMeasurementID() == id) {
                                            position1 = mWeightMeasurementList.indexOf(measure);
                                            break;
                                        }
                                    }

                                    if (position1 > -1) {
                                        mWeightMeasurementList.remove(position1);
                                        noOfMeasurements--;
                                    }

                                    // If the shown record was deleted, the pager steps one toward
                                    // newer records and redraws. For example, showing index 3
                                    // leads to the new index 2. At index 0 it stays at 0, which
                                    // now holds the next record.
                                    if (noOfMeasurements > 0) {
                                        if (position1 == currentPosition) {
                                            if (position1 > 0) {
                                                currentPosition--;
                                            }
                                            setInitialData(currentPosition);
                                        }
                                    } else {
                                        hideTextViewForNoData();
                                    }


                                    enableDisableArrows();
                                }

                                // The data list row is removed by the returned position,
                                // separately from the pager list, and the graph is fetched again.
                                isRecordDateUpdated = true;
                                mWeightItems.remove(position);
                                mAdapter.notifyDataSetChanged();
                                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }
            }
        }catch (Throwable e){
            throw e;
        }
    }

    private void enableDisableArrows()
    {
        try {


            if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                // Next moves toward newer records, so it is off at position 0. Previous moves
                // toward older ones and is off only at the last of noOfMeasurements, not of the
                // loaded list. With 10 loaded of 25, previous stays on at position 9.
                if (currentPosition == 0) {
                    disableNextButton();
                } else {
                    enableNextButton();
                }
                if (currentPosition + 1 == noOfMeasurements) {
                    disablePreviousButton();
                } else {
                    enablePreviousButton();
                }
            } else {
                disableNextButton();
                disablePreviousButton();
            }
        }catch (Throwable e){
            throw e;
        }
    }

    private void setFooterView()
    {
        try {


            // Two is subtracted from the row count before comparing. With 12 rows and 30 in total,
            // 10 < 30 and the footer button shows. With 32 rows and 30 in total, the white layout
            // shows instead.
            if ((mWeightItems.size() - 2) < datalistTotalMeasurements) {
                mFooterButton.setVisibility(View.VISIBLE);
                mLayoutWhite.setVisibility(View.GONE);
            } else {
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onGetLiveWeight(final GetLiveWeight event)
    {
        try {


            // Bus events can arrive off the UI thread, so the flag is read and the activity
            // started on the UI thread; a detached fragment skips the event.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirstTimeLiveWeight) {
                            isFirstTimeLiveWeight = false;
                            Constants.IS_NEW_TASK = true;
                            Intent intent = new Intent(getActivity(), LiveWeightActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived event)
    {
        try {


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-arms the flag so that the next live weight event opens the live weight
                    // screen again.
                    isFirstTimeLiveWeight = true;
                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementFinished(final MeasurementCompleted event)
    {
        try {


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFirstTimeLiveWeight = true;
                    // With records loaded, the overview is updated in place. With none loaded, the
                    // first page is fetched: id -1 and up to 10 records, up to the end of the day
                    // of strLastTimestamp.
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                        setWeightOverviewAfterUpdate();
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Calendar cal = Calendar.getInstance();
                        MeasurementParam param = new MeasurementParam();
                        param.setId(-1);
                        param.setLimit(10);
                        try {
                            cal.setTime(sdf.parse(strLastTimestamp));
                            Date maxDate = cal.getTime();
                            maxDate = GraphDatalistHelper.getMaximumOfDay(maxDate);
                            cal.setTime(maxDate);
                            param.setMeasurementTime(sdf.format(cal.getTime()));
                            new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // The flag is set before the graph reload starts, on both branches.
                    isRecordUpdatedForGraphAndDatalist = true;
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert event)
    {
        try {


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shared flag is cleared before the record is added, so each time the live
                    // weight screen sets it, only one insert event is handled.
                    if (Constants.isFromLiveWeightScreen) {
                        Constants.isFromLiveWeightScreen = false;
                        addMeasurementIntoListAfterLiveWeight(event.getMeasurementId());
                    }

                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * Arguments for FetchWeightMeasurementTask. Here id -1 and a limit of 10 are used, with
     * measurementTime formatted as "yyyy-MM-dd HH:mm:ss".
     */
    private class MeasurementParam
    {
        private int id;
        private int limit;
        private String measurementTime;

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

}
