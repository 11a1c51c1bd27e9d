/*
 * Stand-in for the AChartEngine chart library (org.achartengine): how a chart is drawn — axis
 * ranges, text labels, colours, sizes and the renderer of each series. It keeps what the app sets
 * and gives it back; GraphicalView draws from it.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores every setting and draws nothing itself. GraphicalView here reads only the ranges,
 * margins, colours, text size, label alignment and padding, the custom y grid, point size and
 * antialiasing, so legend, zoom, pan, margins colour and label counts change nothing on screen,
 * unlike in AChartEngine.
 */
public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final TreeMap<Double, String> mXTextLabels = new TreeMap<>();
    private final TreeMap<Double, String> mYTextLabels = new TreeMap<>();
    private double mXAxisMin = Double.MAX_VALUE;
    private double mXAxisMax = -Double.MAX_VALUE;
    private double mYAxisMin = Double.MAX_VALUE;
    private double mYAxisMax = -Double.MAX_VALUE;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mMarginsColor = Color.TRANSPARENT;
    private int mGridColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private int mAlternateLabelBackgroundColor = Color.TRANSPARENT;
    private float mLabelsTextSize = 10;
    private float mAxisTitleTextSize = 12;
    private float mChartTitleTextSize = 15;
    private float mPointSize = 3;
    private float mAnnotationPointSize = 3;
    private float mXLabelsPadding;
    private float mYLabelsVerticalPadding;
    private float mAlternateLineHeight;
    private float mMultiplicationFactor = 1;
    private int mSelectableBuffer = 15;
    private Align mXLabelsAlign = Align.CENTER;
    private Align mYLabelsAlign = Align.CENTER;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomButtonsVisible;
    private boolean mShowLegend = true;
    private boolean mShowTickMarks = true;
    private boolean mShowCustomTextGridY;
    private boolean mShowAlternateLines;
    private boolean mShowSeriesItems;
    private boolean mShowAnnotations;
    private boolean mAntialiasing = true;
    private boolean mInScroll;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        mXTextLabels.clear();
    }

    /** The x positions that carry a text label. */
    public synchronized Double[] getXTextLabelLocations() {
        return mXTextLabels.keySet().toArray(new Double[0]);
    }

    public synchronized String getXTextLabel(Double x) {
        return mXTextLabels.get(x);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<>(mXTextLabels);
    }

    public synchronized void addYTextLabel(double y, String text) {
        mYTextLabels.put(y, text);
    }

    public synchronized void clearYTextLabels() {
        mYTextLabels.clear();
    }

    public synchronized Map<Double, String> getYTextLabels() {
        return new TreeMap<>(mYTextLabels);
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    /**
     * Stored only, since no numeric axis labels are drawn here, whereas AChartEngine takes this as
     * the approximate count of numeric x labels.
     */
    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor() {
        return mYLabelsColor;
    }

    /** Sets the y label colour of one scale; this chart has the one scale 0. */
    public void setYLabelsColor(int scale, int color) {
        // The scale argument is ignored, so every call sets the one colour all y labels share,
        // whereas AChartEngine keeps a y label colour for each scale.
        mYLabelsColor = color;
    }

    public void setAlternateLabelBackgroundColor(int color) {
        mAlternateLabelBackgroundColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public void setAnnotationPointSize(float size) {
        mAnnotationPointSize = size;
    }

    public float getXLabelsPadding() {
        return mXLabelsPadding;
    }

    public void setXLabelsPadding(float padding) {
        mXLabelsPadding = padding;
    }

    public float getYLabelsVerticalPadding() {
        return mYLabelsVerticalPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        mYLabelsVerticalPadding = padding;
    }

    public void setAlternateLineHeight(float height) {
        mAlternateLineHeight = height;
    }

    public void setMultiplicationFactor(float factor) {
        mMultiplicationFactor = factor;
    }

    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    public Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Align align) {
        mXLabelsAlign = align;
    }

    public Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsAlign(Align align) {
        mYLabelsAlign = align;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomXEnabled = x;
        mZoomYEnabled = y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanXEnabled = x;
        mPanYEnabled = y;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public void setShowTickMarks(boolean show) {
        mShowTickMarks = show;
    }

    public boolean isShowCustomTextGridY() {
        return mShowCustomTextGridY;
    }

    public void setShowCustomTextGridY(boolean show) {
        mShowCustomTextGridY = show;
    }

    public void setShowAlternateLines(boolean show) {
        mShowAlternateLines = show;
    }

    public void setShowSeriesItems(boolean show) {
        mShowSeriesItems = show;
    }

    public void setShowAnnotations(boolean show) {
        mShowAnnotations = show;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }
}
