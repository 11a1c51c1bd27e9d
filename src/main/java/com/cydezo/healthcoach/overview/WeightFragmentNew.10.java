/*
 * Loads weight scale measurements for a date range on background threads and feeds them into two
 * views: a single-measurement overview with arrows, and a paged list backed by mWeightItems and
 * mAdapter. Each AsyncTask queries mGewichtDataHelper in doInBackground and changes fragment state
 * only in onPostExecute on the main thread. The list path runs in order: the count task stores
 * datalistTotalMeasurements and then starts the initial fetch, which replaces the items. Later
 * by-date fetches append items. The overview path rebuilds mWeightMeasurementList and picks
 * currentPosition from overViewCurrentMeasurementId.
 */
package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.cydezo.util.GraphDateClass;
import java.util.ArrayList;
import java.util.List;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private View mDatalistFooterview;

    /* List View */
    private ListView mScaleList;
    /**
     * Holds entries of all three view types. The by-date fetch appends LIST entries here, and the
     * footer check compares this list's size with datalistTotalMeasurements.
     */
    private List<WeightItem> mWeightItems;
    /* Adapter */
    private WeightListAdapter mAdapter;
    private Handler mHandler;

    private GewichtDataHelper mGewichtDataHelper;
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    
    /**
     * Reset to -1 at the end of every overview fetch result, whether or not data came back.
     */
    private int requestFrom;
    /**
     * Total number of measurements in the list's date range. The count task writes it, and the
     * by-date fetch compares loaded items against it to decide when the footer goes.
     */
    private int datalistTotalMeasurements;
    /**
     * ID of the measurement the overview should show. After a reload, the position of the matching
     * measurement becomes currentPosition.
     */
    private int overViewCurrentMeasurementId;
    /**
     * Index into mWeightMeasurementList of the shown measurement. It is kept across reloads and
     * adjusted when its ID is no longer found.
     */
    private int currentPosition;
    private int noOfMeasurements;

    /**
     * Pairs a measurement with the adapter view type it is shown with. Only LIST items take part
     * in timestamp ordering.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int NUMBER_OF_VIEWS = 3;
        public static final int DEFAULT_SIZE = 2;
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;

        public int viewType;

        public ScaleMeasurement measurement;

        public WeightItem(final ScaleMeasurement measurement,
                          final int viewType) {
            super();
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(final WeightItem item) {
            // Compares by whole seconds with the argument's time first, so newer measurements sort
            // ahead. For example, this at 2000 ms against an item at 5000 ms gives 5 - 2 = 3,
            // placing this after it.
            if (item.viewType == LIST)
                return (int) ((item.measurement.getMeasurementTimeStamp() / 1000) - (measurement
                        .getMeasurementTimeStamp() / 1000));

            // When the other item is not a LIST row, this item always reports itself as greater.
            return LIST_HEADER;
        }
    }

    static class WeightItemHolder {
        TextView weight;
        TextView date;
        TextView bmi;
        TextView time;
        LinearLayout layout;
        LinearLayout layoutArrow;

    }

    private class FetchWeightMeasurementTaskBetweenDates extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(
                GraphDateClass... graphDateClasses) {
            // Returns null when no data helper is set, and onPostExecute handles that like an
            // empty result.
            if (null != mGewichtDataHelper)
                return mGewichtDataHelper
                        .getScaleMeasurmentListFromStartDateToEndDate(
                                graphDateClasses[0].getStartDate(),
                                graphDateClasses[0].getEndDate(), -1);
            else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            if (null != result && result.size() > 0) {
                noOfMeasurements = result.size();
                if (null == mWeightMeasurementList) {
                    mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
                }
                mWeightMeasurementList.clear();
                mWeightMeasurementList.addAll(result);
                boolean isFound = false;
                // Looks for the measurement the overview was showing, so the same one stays
                // selected after the data changes.
                for (final ScaleMeasurement scaleMeasurement : mWeightMeasurementList) {
                    if (scaleMeasurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                        currentPosition = mWeightMeasurementList
                                .indexOf(scaleMeasurement);
                        setInitialData(mWeightMeasurementList
                                .indexOf(scaleMeasurement));
                        isFound = true;
                        break;
                    }
                }
                // When that measurement is gone, the position moves back one step and is clamped
                // to the last index. For example, position 5 with 3 results becomes 4, then 2.
                // Position 0 stays 0.
                if (!isFound) {
                    if (noOfMeasurements == 1) {
                        currentPosition = 0;
                    } else if (noOfMeasurements > 1 && currentPosition != 0) {
                        --currentPosition;
                        if (currentPosition >= noOfMeasurements) {
                            currentPosition = noOfMeasurements - 1;
                        }
                    }
                    setInitialData(currentPosition);
                }
            } else {
                noOfMeasurements = 0;
                if (null != mWeightMeasurementList) {
                    mWeightMeasurementList.clear();
                }
            }
            // Runs for both empty and non-empty results, so the arrow state follows the latest
            // noOfMeasurements.
            enableDisableArrows();
            if (null == mWeightMeasurementList || mWeightMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }
    }

    private class FetchWeightMeasurementTaskForDatalistByDate extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... graphDateClasses) {
            if (null != mGewichtDataHelper) {
                String fromDate = graphDateClasses[0].getStartDate();
                String endDate = graphDateClasses[0].getEndDate();
                // Null or empty bounds yield null instead of a query, and onPostExecute then adds
                // nothing.
                if (fromDate != null && endDate != null && !fromDate.equals("")
                        && !endDate.equals("")) {
                    return mGewichtDataHelper
                            .getScaleMeasurmentListFromStartDateToEndDate(fromDate,
                                    endDate,
                                    50);
                } else {
                    return null;
                }
            } else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            if (null != result && result.size() > 0) {
                // New rows are appended after the existing ones, so each by-date fetch extends
                // what the initial task loaded.
                for (final ScaleMeasurement object : result) {
                    mWeightItems.add(new WeightItem(object,
                            WeightItem.LIST));
                }
                // The adapter refresh is posted through mHandler rather than called directly, and
                // the footer check below does not wait for it.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // All measurements loaded: no more "loading" footer needed
                if (mWeightItems.size() - WeightItem.DEFAULT_SIZE >= datalistTotalMeasurements) {
                    // DEFAULT_SIZE is subtracted before comparing. With 52 items and a total of
                    // 50, 52 - 2 = 50 reaches the total and the footer is removed.
                    mScaleList.removeFooterView(mDatalistFooterview);
                }
            }
        }
    }

    private class FetchWeightMeasurementInitialTaskForDatalist extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        /**
         * Uses the same date checks and query as the by-date fetch. Its onPostExecute replaces the
         * rows instead of appending to them.
         */
        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(
                GraphDateClass... graphDateClasses) {
            if (null != mGewichtDataHelper) {
                if (graphDateClasses[0].getStartDate() != null
                        && graphDateClasses[0].getEndDate() != null
                        && !graphDateClasses[0].getStartDate().equals("")
                        && !graphDateClasses[0].getEndDate().equals("")) {
                    return mGewichtDataHelper
                            .getScaleMeasurmentListFromStartDateToEndDate(
                                    graphDateClasses[0].getStartDate(),
                                    graphDateClasses[0].getEndDate(),
                                    50);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            // Items are cleared before the result is checked, so a null or empty result leaves no
            // measurement rows.
            clearWeightItems();

            if (null != result && result.size() > 0) {
                addWeightItems(result);
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            // Called on every result, empty or not, after the adapter refresh is queued.
            setFooterView();
        }
    }

    /**
     * First step of the list load: it counts measurements in the range and starts the initial
     * fetch only when there is at least one.
     */
    private class FetchCountOfWeightMeasurementTaskForDatalistByDate extends
            AsyncTask<GraphDateClass, Void, Integer> {
        /**
         * Copy of the requested range, made in doInBackground and handed to the initial fetch. It
         * stays null when no data helper is set, and that case always returns 0, so a null copy is
         * never passed on.
         */
        GraphDateClass graphDateClass = null;

        @Override
        protected Integer doInBackground(
                GraphDateClass... graphDateClassesParams) {
            if (mGewichtDataHelper != null) {
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(graphDateClassesParams[0]
                        .getStartDate());
                graphDateClass.setEndDate(graphDateClassesParams[0]
                        .getEndDate());
                String fromDate = graphDateClassesParams[0].getStartDate();
                String endDate = graphDateClassesParams[0].getEndDate();
                // Missing or empty bounds count as zero measurements, which sends onPostExecute
                // down the clearing branch.
                if (fromDate != null && endDate != null && !fromDate.equals("")
                        && !endDate.equals(""))
                    return mGewichtDataHelper
                            .countScaleMeasurmentsFromStartDateToEndDate(
                                    fromDate, endDate);
                else
                    return 0;

            } else
                return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                // Runs on the thread pool executor with the copied range, so the initial fetch
                // starts only after the total is stored.
                new FetchWeightMeasurementInitialTaskForDatalist()
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                graphDateClass);
            } else {
                // With no measurements, the list is cleared and the adapter notified directly
                // instead of through the handler, and setFooterView still runs.
                clearWeightItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }


}
