/*
 * Keeps start, end and difference as given; timeDifference is stored, not computed from the other
 * two.
 */
package com.cydezo.healthcoach.temperature;

public class GraphViewTime {
    public int startTime;
    public int endTime;
    public int timeDifference;

    public GraphViewTime(int startTime, int endTime, int timeDifference) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeDifference = timeDifference;
    }
}
