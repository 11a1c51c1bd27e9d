/*
 * Stand-in for the AChartEngine chart library (org.achartengine): axis arithmetic.
 */
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

public class MathHelper {

    private MathHelper() {
    }

    /** Returns {minimum, maximum} of the values. */
    public static double[] minmax(List<Double> values) {
        if (values.isEmpty()) {
            return new double[0];
        }
        double min = values.get(0);
        double max = min;
        for (double value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return new double[]{min, max};
    }

    /**
     * Returns about {@code approxNumLabels} evenly spaced label values on round steps (1, 2 or 5 times
     * a power of ten) that lie between {@code start} and {@code end}, in ascending order.
     */
    public static List<Double> getLabels(double start, double end, int approxNumLabels) {
        List<Double> labels = new ArrayList<>();
        double low = Math.min(start, end);
        double high = Math.max(start, end);
        if (approxNumLabels <= 0 || low == high || Double.isNaN(low) || Double.isInfinite(high)) {
            labels.add(low);
            return labels;
        }
        double rawStep = (high - low) / approxNumLabels;
        double power = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double fraction = rawStep / power;
        double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
        long first = (long) Math.ceil(low / step - 1e-9);
        long last = (long) Math.floor(high / step + 1e-9);
        for (long i = first; i <= last; i++) {
            labels.add(i * step);
        }
        return labels;
    }
}
