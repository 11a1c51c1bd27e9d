/*
 * Stand-in for the AChartEngine chart library (org.achartengine), which no package registry serves.
 * Only the members this app calls; the returned GraphicalView is a plain View that draws the series.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /** A chart that joins the points of each series with lines. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, true);
    }

    /** A chart that shows the points of each series only. */
    public static GraphicalView getScatterChartView(Context context, XYMultipleSeriesDataset dataset,
                                                    XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, false);
    }
}
