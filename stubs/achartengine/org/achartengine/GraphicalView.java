/*
 * Stand-in for the AChartEngine chart library (org.achartengine): a plain View that draws the
 * dataset's series as lines and points within the renderer's axis ranges, with its text labels.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;
import java.util.Map;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final boolean mLines;
    private final Paint mPaint = new Paint();

    /**
     * Built only through this stub's ChartFactory from a dataset and a renderer, whereas
     * AChartEngine's GraphicalView wraps an AbstractChart and handles touch for zoom and pan.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean lines) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mLines = lines;
    }

    /** Draws the chart again with the current data. */
    public void repaint() {
        postInvalidate();
    }

    /**
     * Draws only two axis lines, the text labels and the series. Unlike AChartEngine, no legend,
     * title, numeric axis labels or zoom buttons appear, whatever the renderer sets.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = mRenderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        canvas.drawColor(mRenderer.getBackgroundColor());
        if (right <= left || bottom <= top) {
            return;
        }
        double[] x = range(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), true);
        double[] y = range(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), false);
        mPaint.setAntiAlias(mRenderer.isAntialiasing());
        mPaint.setTextSize(mRenderer.getLabelsTextSize());

        mPaint.setColor(mRenderer.getGridColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);
        mPaint.setColor(mRenderer.getXLabelsColor());
        mPaint.setTextAlign(mRenderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            float px = scale(label.getKey(), x, left, right);
            if (px >= left && px <= right) {
                canvas.drawText(label.getValue(), px, bottom + mRenderer.getLabelsTextSize() + mRenderer.getXLabelsPadding(), mPaint);
            }
        }
        mPaint.setColor(mRenderer.getYLabelsColor());
        mPaint.setTextAlign(mRenderer.getYLabelsAlign());
        for (Map.Entry<Double, String> label : mRenderer.getYTextLabels().entrySet()) {
            float py = bottom - scale(label.getKey(), y, 0, bottom - top);
            canvas.drawText(label.getValue(), left, py - mRenderer.getYLabelsVerticalPadding(), mPaint);
            if (mRenderer.isShowCustomTextGridY()) {
                mPaint.setColor(mRenderer.getGridColor());
                canvas.drawLine(left, py, right, py, mPaint);
                mPaint.setColor(mRenderer.getYLabelsColor());
            }
        }

        List<XYSeries> series = mDataset.getSeries();
        for (int s = 0; s < series.size(); s++) {
            XYSeries current = series.get(s);
            XYSeriesRenderer seriesRenderer = s < mRenderer.getSeriesRendererCount() ? mRenderer.getSeriesRendererAt(s) : null;
            mPaint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : mRenderer.getLabelsColor());
            mPaint.setStrokeWidth(seriesRenderer != null ? seriesRenderer.getLineWidth() : 1);
            mPaint.setStyle(seriesRenderer == null || seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            float lastX = 0;
            float lastY = 0;
            for (int i = 0; i < current.getItemCount(); i++) {
                float px = scale(current.getX(i), x, left, right);
                float py = bottom - scale(current.getY(i), y, 0, bottom - top);
                if (mLines && i > 0) {
                    canvas.drawLine(lastX, lastY, px, py, mPaint);
                }
                // A circle marks every point whatever point style is set, while AChartEngine draws
                // markers by each series renderer's point style.
                canvas.drawCircle(px, py, mRenderer.getPointSize(), mPaint);
                lastX = px;
                lastY = py;
            }
        }
    }

    /** The axis range the renderer sets, or the range of the data where it sets none. */
    private double[] range(double min, double max, boolean xAxis) {
        if (min != Double.MAX_VALUE && max != -Double.MAX_VALUE && max > min) {
            return new double[]{min, max};
        }
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                double value = xAxis ? series.getX(i) : series.getY(i);
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
        }
        if (low > high) {
            return new double[]{0, 1};
        }
        return low == high ? new double[]{low - 1, high + 1} : new double[]{low, high};
    }

    private static float scale(double value, double[] range, float from, float to) {
        return (float) (from + (value - range[0]) / (range[1] - range[0]) * (to - from));
    }
}
