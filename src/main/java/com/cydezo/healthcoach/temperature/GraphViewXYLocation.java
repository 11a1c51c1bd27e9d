/*
 * Wraps a list of data points; the constructor replaces the initial empty list with the caller's
 * list reference.
 */
package com.cydezo.healthcoach.temperature;

import java.util.ArrayList;

public class GraphViewXYLocation {
    public ArrayList<GraphViewDataPoint> locations = new ArrayList<>();

    public GraphViewXYLocation(ArrayList<GraphViewDataPoint> _locations) {
        locations = _locations;
    }
}
