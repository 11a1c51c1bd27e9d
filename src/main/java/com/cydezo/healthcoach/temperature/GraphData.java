/*
 * Each constructor fills only its own subset of fields, so the others keep Java defaults: a zero
 * date and zero values, or a null array.
 */
package com.cydezo.healthcoach.temperature;

import org.json.JSONArray;

/** Data model that represents single data-point in Graph */
public class GraphData {
    public long date;
    public double graphValue;
    public double spo2Value;
    public double pulseValue;
    /**
     * Raw JSON array for a whole graph; only the single-argument constructor sets it.
     */
    public JSONArray jArrayGraphData;

    public GraphData(JSONArray jArrayGraphData) {
        this.jArrayGraphData = jArrayGraphData;
    }

    public GraphData(long date, double graphValue) {
        this.date = date;
        this.graphValue = graphValue;
    }

    public GraphData(long date, double spo2, double pulse) {
        this.date = date;
        this.spo2Value = spo2;
        this.pulseValue = pulse;
    }
}
