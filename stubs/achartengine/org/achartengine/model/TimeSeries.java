/*
 * Stand-in for the AChartEngine chart library (org.achartengine): a series whose x values are dates
 * (milliseconds since the epoch).
 */
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
