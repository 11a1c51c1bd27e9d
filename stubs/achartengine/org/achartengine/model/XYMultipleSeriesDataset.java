/*
 * Stand-in for the AChartEngine chart library (org.achartengine): the series of one chart and the
 * legend items shown with them.
 */
package org.achartengine.model;

import org.achartengine.util.SeriesItem;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> mSeries = new ArrayList<>();
    private final List<SeriesItem> mSeriesItems = new ArrayList<>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public synchronized List<XYSeries> getSeries() {
        return new ArrayList<>(mSeries);
    }

    public synchronized void addSeriesItem(SeriesItem item) {
        mSeriesItems.add(item);
    }

    public synchronized SeriesItem getSeriesItem(int index) {
        return mSeriesItems.get(index);
    }
}
