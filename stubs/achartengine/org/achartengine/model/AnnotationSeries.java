/*
 * Stand-in for the AChartEngine chart library (org.achartengine): a series of annotated points.
 */
package org.achartengine.model;

public class AnnotationSeries extends XYSeries {

    public AnnotationSeries() {
        super("");
    }
}
