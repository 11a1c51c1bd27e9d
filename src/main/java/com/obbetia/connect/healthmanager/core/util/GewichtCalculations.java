package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;

import com.obbetia.connect.healthmanager.core.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weight helpers: the reference ranges of BMI, body fat, water and muscle that the weight screen
 * draws its coloured bars from, and the number texts in the user's culture.
 *
 * Each range is a table whose row 0 holds 31 ascending boundaries. The bands the weight screen
 * reads are split at indices 3, 12 and 21 for BMI and body fat (low, normal, high, very high) and
 * at 9 and 23 for water and at 6 and 20 for muscle (low, normal, high); the boundaries between
 * are even steps.
 * Body fat, water and muscle depend on the active user's gender (Constants.Gender, 2 = female).
 */
public class GewichtCalculations {

    private static final String TAG = GewichtCalculations.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(GewichtCalculations.class);

    private static final int RANGE_SIZE = 31;

    private static GewichtCalculations instance;

    private GewichtCalculations() {
    }

    public static synchronized GewichtCalculations getInstance() {
        if (instance == null) {
            instance = new GewichtCalculations();
        }
        return instance;
    }

    private static boolean isFemale() {
        return Constants.Gender == 2;
    }

    /** BMI: under 18.5 low, to 25 normal, to 30 high, above very high. */
    public double[][] getBmiRange() {
        return buildRange(new int[]{0, 3, 12, 21, 30}, new double[]{10.0, 18.5, 25.0, 30.0, 40.0});
    }

    /** Body fat %: men low under 10, normal to 20, high to 25; women 20, 30, 35. */
    public double[][] getBodyfatRange() {
        if (isFemale()) {
            return buildRange(new int[]{0, 3, 12, 21, 30}, new double[]{5.0, 20.0, 30.0, 35.0, 50.0});
        }
        return buildRange(new int[]{0, 3, 12, 21, 30}, new double[]{2.0, 10.0, 20.0, 25.0, 40.0});
    }

    /** Water %: men normal 50 to 65, women 45 to 60. */
    public double[][] getWaterRange() {
        if (isFemale()) {
            return buildRange(new int[]{0, 9, 23, 30}, new double[]{30.0, 45.0, 60.0, 75.0});
        }
        return buildRange(new int[]{0, 9, 23, 30}, new double[]{35.0, 50.0, 65.0, 80.0});
    }

    /** Muscle %: men normal 33 to 39, women 24 to 30. */
    public double[][] getMuscleRange() {
        if (isFemale()) {
            return buildRange(new int[]{0, 6, 20, 30}, new double[]{15.0, 24.0, 30.0, 40.0});
        }
        return buildRange(new int[]{0, 6, 20, 30}, new double[]{20.0, 33.0, 39.0, 50.0});
    }

    /** Fills row 0 with even steps between the given boundary values at the given indices. */
    private static double[][] buildRange(int[] indices, double[] values) {
        double[][] range = new double[1][RANGE_SIZE];
        for (int part = 0; part < indices.length - 1; part++) {
            int from = indices[part];
            int to = indices[part + 1];
            double step = (values[part + 1] - values[part]) / (to - from);
            for (int i = from; i <= to; i++) {
                range[0][i] = Math.round((values[part] + step * (i - from)) * 100.0) / 100.0;
            }
        }
        return range;
    }

    /**
     * The number with exactly one decimal (rounding half up) and the decimal separator of the
     * app's language (the separator string), e.g. 72.25 gives "72.3", or "72,3" where the
     * separator is a comma.
     */
    public static String getCulturedNo(Context context, double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator(context.getResources().getString(R.string.separator).charAt(0));
        DecimalFormat formatter = new DecimalFormat("0.0", symbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        return formatter.format(value);
    }

    /**
     * The temperature with one decimal and a '.' separator, so callers can parse it back with
     * Double.parseDouble.
     */
    public static String getCulturedTemp(Context context, double value) {
        return String.format(Locale.ENGLISH, "%.1f", value);
    }
}
