/*
 * Stand-in for the AChartEngine chart library (org.achartengine): the point styles this app uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
