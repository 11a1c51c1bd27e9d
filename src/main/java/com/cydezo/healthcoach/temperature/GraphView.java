/*
 * Renders health readings on a custom Android view, as a line chart for the weight, blood
 * pressure, pulse oximeter and temperature titles and as a bar chart for any other title. Each
 * onDraw rebuilds fixed JSON layout descriptors and collects the distinct x values from the
 * GraphData series. init then derives the column width and row height from the canvas size, the y
 * range and the gap. After that it draws background bands and grid lines, a target line, the axis
 * labels and finally the series. Every step reads pixel fields that init and drawGridLines set, so
 * this order must be kept. Settings come from XML attributes and public setters, setArrGraphData
 * supplies the data and requests a redraw, and the plotted points end up in xyLocation.
 */
package com.cydezo.healthcoach.temperature;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obbetia.connect.healthcoach.R;
import com.cydezo.healthcoach.overview.GraphTitle;
import com.cydezo.healthcoach.overview.TemperatureFragmentNew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphView extends View {

	/**
	 * Rebuilt on every line or bar draw. The line chart adds one GraphViewXYLocation per
	 * chartProperty entry, while the bar chart adds one per GraphData series.
	 */
	ArrayList<GraphViewXYLocation> xyLocation;

	/*
	 * Padding canvas from top , bottom , left , right
	 */
	int innerPaddingLeft = 40;
	int innerPaddingTop = 30;
	int innerPaddingRight = 30;
	int innerPaddingBottom = 30;
	/**
	 * Only set by setData from a non-empty JSON array string. The bar chart's fallback x placement
	 * reads it by index.
	 */
	public JSONArray data;

	/*
	 * Canvas height and width
	 */
	int canvasWidth = 0;
	int canvasHeight = 0;

	/*
	 * ********* Color
	 */
	int majorLineColor = Color.BLACK;
	int lineColor = Color.BLACK;
	int color = Color.BLACK;
	int backgroundColor = Color.BLACK;
	public int labelColor;
	int yLegendColor = Color.BLACK;

	/*
	 * ********* Other properties
	 */
	int fontSize;
	String fontStyle = "";
	String fontName = "";
	String culture = "";
	String yAxisNumberFormat = "";
	String xLegendLabel = "";
	String yLegendLabel = "";
	String xAxisType = "";
	String yAxisType = "";
	/**
	 * Both are parsed with Integer.parseInt during drawing. In time mode, setBarMaxRange rewrites
	 * maxRange from "HH:mm" to whole hours first.
	 */
	String minRange = "";
	String maxRange = "";
	/**
	 * Number of columns to pass over between labelled or banded columns. With 3, columns 0, 4, 8
	 * and so on are used.
	 */
	int stepSkipfromX;
	int stepSkipfromY;
	String xLineValD2 = "";
	/**
	 * Regenerated in drawChart on each draw. Its XLineValues array names the JSON field that holds
	 * each point's x value ("X").
	 */
	public JSONObject xLineValues;
	/**
	 * Regenerated in drawChart on each draw. Its chartProperty array gives the y field name
	 * ("Yvalue") and an optional x field name for each plotted series.
	 */
	public JSONObject chartDataProperty;
	String pointType = "";
	/**
	 * Value in y units. The target line is drawn only when it is above zero and
	 * isTargetLineDisplay is set.
	 */
	public int targetValue;
	public String sleepTargetValue;
	String graphTitle = "";
	int sleepTargetLineWidth;
	boolean isDayMode;

	/**
	 * When positive, only every xGapCalculate-th x label gets text, counted by label index.
	 */
	public int xGapCalculate;

	/**
	 * Size of one y range step in data units. init turns 0 into 1 before dividing by it.
	 */
	int gap;

	int xMinRange;
	int xMaxRange;
	String minRange2 = "";
	String maxRange2 = "";

	/*
	 * ********* x Unique value + final width , Height of Visible Graph
	 */
	ArrayList<String> xUniqueValues;
	float visibleGraphWidth = 0;
	float visibleGraphHeight = 0;

	/*
	 * ********* Distance between two y values and between two x values
	 */
	float horizontalStepSize;
	/**
	 * Pixel width of one x column, set in init. horizontalStepSize above is the pixel height of
	 * one y row.
	 */
	float verticalStepSize;

	/*
	 * Y coordinate where the bars end, set while drawing the horizontal grid lines
	 */
	int bottomEndLine;

	/**
	 * Stroke width of the horizontal grid lines. It is also subtracted from a line's y so that y
	 * labels sit just above the line and bars end just above the last line.
	 */
	int gridHorizontalLineHeight = 5;

	public Typeface labelTypeface;

	private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);

	/**
	 * Font size of the label
	 */
	public float labelSize = 10;

	int pointSize;
	Context mainContext;
	String blackColor = "#000000";
	/**
	 * Pixels per single y unit. In time mode with a non-zero maxRange it is pixels per minute.
	 */
	float singleYPoint;
	int rangeCount;
	/**
	 * Colour resource IDs resolved through ContextCompat.getColor, indexed by series position.
	 * There must be one entry for each GraphData series.
	 */
	public int[] colorsData;
	Canvas mainCanvas;
	boolean isPoint;
	public boolean isVerticalLineBetPoints;
	/**
	 * Recreated by init on each draw, so the centre points collected for series 0 and 1 never pile
	 * up across redraws.
	 */
	ArrayList<SystolicXYValue> arrSystolicXYValue;
	ArrayList<DiastolicXYValue> arrDiastolicXYValue;
	ArrayList<GraphData> arrGraphData;
	/**
	 * A colour value, not a resource ID. It is passed straight to Paint.setColor for the last
	 * series' segments in vertical-line mode.
	 */
	public int horizontalLineColor;
	public boolean isTargetLineDisplay;
	boolean hour12;
	boolean isMiniute;
	/**
	 * Extra pixels added to the top offset of the grid, the labels, the target lines and every
	 * plotted y.
	 */
	public int yPadding;
	boolean labelOnXAxis;
	boolean isOnlyHourDisplay = true;
	/**
	 * Pixel height of the vertical background bands drawn by drawGridLines.
	 */
	public int graphTotalHeight;

	public GraphView(Context context) {
		this(context, null);
	}

	public GraphXAxis getCurrentXAxisLoadFor() {
		return currentXAxisLoadFor;
	}

	public void setCurrentXAxisLoadFor(GraphXAxis currentXAxisLoadFor) {
		this.currentXAxisLoadFor = currentXAxisLoadFor;
	}

	/**
	 * The match is case-sensitive, so only "MONTH", "Week" and "Year" select those axes, and any
	 * other text selects DAY. A null argument throws NullPointerException.
	 */
	public void setCurrentXAxisLoadFor(String currentXAxisLoadFor) {
		if (currentXAxisLoadFor.equals("MONTH")) {
			this.currentXAxisLoadFor = GraphXAxis.MONTH;
		} else if (currentXAxisLoadFor.equals("Week")) {
			this.currentXAxisLoadFor = GraphXAxis.WEEK;
		} else if (currentXAxisLoadFor.equals("Year")) {
			this.currentXAxisLoadFor = GraphXAxis.YEAR;
		} else {
			this.currentXAxisLoadFor = GraphXAxis.DAY;
		}
	}

	/**
	 * WEEK unless a setter changes it. plotAxisLabels reads it to nudge x labels when columns are
	 * skipped.
	 */
	GraphXAxis currentXAxisLoadFor = GraphXAxis.WEEK;

	/**
	 * Reads the styled attributes by raw index into the R.styleable.GraphView array, so these
	 * indexes must follow the attribute order in that styleable.
	 */
	public GraphView(Context mainContext, AttributeSet attrs) {
		super(mainContext, attrs);
		this.mainContext = mainContext;

		// get the attributes specified in attrs.xml
		TypedArray a = mainContext.obtainStyledAttributes(attrs, R.styleable.GraphView);

		// canvasWidth is replaced by the real canvas width on every onDraw.
		setCanvasWidth(a.getInt(3, 1000));
		// setCanvasHeight ignores this value and uses 205dp, because mainContext is already set.
		setCanvasHeight(a.getInt(2, 700));
		setVisibleGraphWidth(a.getInt(13, 1000));
		setVisibleGraphHeight(a.getInt(12, 700));
		setMajorLineColor(a.getString(11));
		setFontSize(a.getInt(6, 15));

		setBarGraphLineColor(a.getString(10));
		setBarGraphColor(a.getString(4));

		setBarGraphBackgroundColor(a.getString(1));
		setyLegendColor(a.getString(15));
		setFontStyle(a.getString(7));
		setFontName(a.getString(5));

		setCulture(a.getString(27));
		setyAxisNumberFormat(a.getString(29));
		setBarGraphXLegendLabel(a.getString(14));
		setBarGraphYLegendLabel(a.getString(16));
		setHour12(a.getBoolean(28, true));

		setPoint(a.getBoolean(8, true));
		// setBarYAxisType must run before setBarMaxRange, because the time branch there reads
		// yAxisType.
		setBarXAxisType(a.getString(23));
		setBarYAxisType(a.getString(26));
		// The gap of 0 passed here is replaced by setBarGap below. The minRange written inside
		// setBarMaxRange is replaced by setBarMinRange on the next line.
		setBarMaxRange(a.getString(18), 0);
		setBarMinRange(a.getString(19));
		setBarStepSkipfromX(a.getInt(20, 0));

		setBarStepSkipfromY(a.getInt(21, 0));
		setBarGap(a.getInt(0, 1));
		setBarXMaxRange(a.getInt(24, 1));
		setBarXMinRange(a.getInt(25, 1));
		setLabelOnXAxis(a.getBoolean(17, false));
		// The TypedArray must be recycled after the last read.
		a.recycle();
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Kept so the helper methods can draw. It is only valid during this onDraw call.
		mainCanvas = canvas;

		canvasWidth = canvas.getWidth();

		drawChart();
	}

	private void drawChart() {
		if (yAxisType == null) {
			yAxisType = "";
		}

		DisplayMetrics mDisplay = getResources().getDisplayMetrics();
		// densityDpi selects the left padding, which leaves room for the y labels. Below
		// DENSITY_MEDIUM (160) the previous value is kept, which is 40 at first.
		double density = mDisplay.densityDpi;

		if (density >= DisplayMetrics.DENSITY_MEDIUM && density < DisplayMetrics.DENSITY_HIGH) {
			innerPaddingLeft = 50;
		} else if (density >= DisplayMetrics.DENSITY_HIGH && density < 280) {
			innerPaddingLeft = 60;
		} else if (density >= 280 && density < DisplayMetrics.DENSITY_XHIGH) {
			innerPaddingLeft = 60;
		} else if (density >= DisplayMetrics.DENSITY_XHIGH && density < 360) {
			innerPaddingLeft = 78;
		} else if (density >= 360 && density < DisplayMetrics.DENSITY_400) {
			innerPaddingLeft = 78;
		} else if (density >= DisplayMetrics.DENSITY_400 && density < DisplayMetrics.DENSITY_420) {
			innerPaddingLeft = 78;
		} else if (density >= DisplayMetrics.DENSITY_420 && density < DisplayMetrics.DENSITY_XXHIGH) {
			innerPaddingLeft = 125;
		} else if (density >= DisplayMetrics.DENSITY_XXHIGH && density < DisplayMetrics.DENSITY_560) {
			innerPaddingLeft = 125;
		} else if (density >= DisplayMetrics.DENSITY_560 && density < DisplayMetrics.DENSITY_XXXHIGH) {
			innerPaddingLeft = 125;
		} else if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
			innerPaddingLeft = 155;
		}

		// These override the field defaults on every draw, so setting the fields elsewhere has no
		// lasting effect.
		innerPaddingTop = 40;
		innerPaddingRight = 10;

		sleepTargetLineWidth = 4;

		// The title decides both the JSON descriptors built here and which chart routine runs
		// below.
		if (graphTitle.equals(GraphTitle.WEIGHT.toString()) || graphTitle.equals(GraphTitle.BLOODPRESSURE.toString())
				|| graphTitle.equals(GraphTitle.PULSEOXIMETER.toString())
				|| graphTitle.equals(GraphTitle.TEMPERATURE.toString())) {
			// An empty string leaves data unchanged.
			setData("");
			setXLineValues();
			setChartDataProperty();
		} else {
			setXLineValuesForBarGraph();
			setChartDataPropertyForBarGraph();
		}

		// Nothing is drawn unless series data exists and both descriptors were built. A failure in
		// setXLineValues or setChartDataProperty leaves its field null.
		if (arrGraphData != null && arrGraphData.size() > 0 && xLineValues != null && chartDataProperty != null) {
			try {
				// A false result, meaning a reversed numeric y range, skips all drawing for this
				// frame.
				if (init()) {
					drawGridLines();

					if (yAxisType.equals("time")) {
						setSleepTargetLine();
					} else {
						setTargetLine();
					}

					plotAxisLabels();

					if (graphTitle.equals(GraphTitle.WEIGHT.toString())
							|| graphTitle.equals(GraphTitle.BLOODPRESSURE.toString())
							|| graphTitle.equals(GraphTitle.PULSEOXIMETER.toString())
							|| graphTitle.equals(GraphTitle.TEMPERATURE.toString())) {
						drawLineChart();
					} else {
						drawBarChart();
					}
				}
			} catch (ArithmeticException e) {
				// An empty x value list causes integer division by zero in init. It is logged
				// here, and the frame stays blank apart from the background.
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Sets the layout fields the drawing steps use. verticalStepSize comes from integer division
	 * of the usable width by the count of distinct x values. For example, a width of 1080 with
	 * paddings 125 and 10 over 7 values gives 945 / 7 = 135, so the visible width is 945.
	 */
	private boolean init() throws ArithmeticException {
		try {
			// Each entry overwrites xUniqueValues, so the last XLineValues field wins. The
			// generated descriptors have exactly one entry.
			for (int index = 0; index < xLineValues.getJSONArray("XLineValues").length(); index++) {
				JSONObject xLineValue = xLineValues.getJSONArray("XLineValues").getJSONObject(index);
				xUniqueValues = combineXData(xLineValue.getString("field"), arrGraphData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// calculate horizontal step distance
		verticalStepSize = (canvasWidth - (innerPaddingLeft + innerPaddingRight)) / xUniqueValues.size();
		// calculate visible graph width
		visibleGraphWidth = xUniqueValues.size() * verticalStepSize;

		// calculate vertical step distance
		if (!((minRange.contains(":") && maxRange.contains(":"))
				|| (Integer.parseInt(minRange) <= Integer.parseInt(maxRange)))) {
			// Refuses a numeric range whose minimum is above its maximum.
			return false;
		}

		if (gap == 0) {
			gap = 1;
		}

		// Counts the rows, for example (42 - 34) / 1 = 8.
		rangeCount = (Integer.parseInt(maxRange) - Integer.parseInt(minRange)) / gap;

		// Integer division. xLineValues.length() counts the keys of the root object, which is 1
		// here. With canvasHeight 538, (538 - 30) / 8 = 63 pixels per row.
		horizontalStepSize = ((canvasHeight - (xLineValues.length() * innerPaddingBottom))) / (rangeCount == 0 ? 1 : rangeCount);

		// A time axis with a non-zero maximum spreads each row over 60 minutes. Otherwise a row
		// covers gap units.
		singleYPoint = yAxisType.equals("time") ? maxRange.equals("0") ? horizontalStepSize / gap : horizontalStepSize / 60 : horizontalStepSize / gap;

		// This clamp comes after horizontalStepSize is computed, which already treated zero as
		// one.
		if (rangeCount <= 0) {
			rangeCount = 1;
		}

		// calculate visible graph height
		visibleGraphHeight = rangeCount * horizontalStepSize + (innerPaddingTop + yPadding);
		// visibleGraphHeight is 8 * 63 + 40 + yPadding in the example, and it later bounds the
		// grid and label loops.
		arrSystolicXYValue = new ArrayList<SystolicXYValue>();
		arrDiastolicXYValue = new ArrayList<DiastolicXYValue>();

		return true;
	}

	/**
	 * Returns each value of xfield in order of first appearance across all series. Objects without
	 * that field are skipped after printing the exception.
	 */
	private ArrayList<String> combineXData(String xfield, ArrayList<GraphData> arrayGraphData) {
		ArrayList<String> xUniqueValuesTemp = new ArrayList<String>();

		for (int index = 0; index < arrayGraphData.size(); index++) {
			for (int index1 = 0; index1 < arrayGraphData.get(index).jArrayGraphData.length(); index1++) {
				try {
					JSONObject dataObject = arrayGraphData.get(index).jArrayGraphData.getJSONObject(index1);
					if (!xUniqueValuesTemp.contains(dataObject.getString(xfield))) {
						xUniqueValuesTemp.add(dataObject.getString(xfield));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return xUniqueValuesTemp;
	}

	/**
	 * Background bands are vertical rectangles that each reach past the right edge. Every later
	 * band is painted over the tail of the previous one, so each visible band ends where the next
	 * one starts.
	 */
	private void drawGridLines() {
		////// *********************** Grid lines drawing for band, *******************************/////
		Paint paint = new Paint();

		// The sleep graph gets no background bands, only horizontal lines.
		if (!graphTitle.equals(GraphTitle.SLEEP.toString())) {

			int colorfirst, colorsecond;
			// Day and night mode swap which of the two colours comes first.
			if (isDayMode) {
				colorfirst = R.color.graph_grid_vertical_line;
				colorsecond = R.color.white;
			} else {
				colorfirst = R.color.white;
				colorsecond = R.color.graph_grid_vertical_line;
			}

			paint.setColor(ContextCompat.getColor(mainContext, colorsecond));
			// Paints the first column with the second colour before the loop, which starts one
			// column further right.
			mainCanvas.drawRect(innerPaddingLeft, 0, innerPaddingLeft + verticalStepSize, graphTotalHeight, paint);

			int xCoOrdinate = (int) (innerPaddingLeft + verticalStepSize);
			int count = 0;
			int skip = 0;
			// Walks one column at a time until one column beyond the visible width.
			while (xCoOrdinate <= innerPaddingLeft + visibleGraphWidth) {
				if (stepSkipfromX > 0) {
					// Draws only on every (stepSkipfromX + 1)-th column, so that the bands match
					// the labelled columns.
					if ((skip++ % (stepSkipfromX + 1)) == 0) {
						if (!isDayMode) {
							// Night mode alternates the two colours per drawn band, starting each
							// band a third of a column left of the column line.
							paint.setColor(ContextCompat.getColor(mainContext, count % 2 == 0 ? colorfirst : colorsecond));
							mainCanvas.drawRect(xCoOrdinate - (verticalStepSize / 3), 0, (xCoOrdinate - (verticalStepSize / 3)) + (visibleGraphWidth), graphTotalHeight, paint);
						} else {
							paint.setColor(ContextCompat.getColor(mainContext, colorfirst));
							// Day mode splits each drawn group into two colours. For ACTIVITY with
							// stepSkipfromX 3 the split point is 2 columns to the right. Other
							// titles split one column plus half the left padding to the right.
							int extraSkipFroMCenter = graphTitle.equals(GraphTitle.ACTIVITY.toString()) ? (stepSkipfromX + 1) / 2 : 1;
							float midXCordinate = xCoOrdinate + (verticalStepSize * extraSkipFroMCenter + (graphTitle.equals(GraphTitle.ACTIVITY.toString()) ? 0 : (innerPaddingLeft / 2)));
							mainCanvas.drawRect(xCoOrdinate - (verticalStepSize / 3), 0, midXCordinate, graphTotalHeight, paint);
							paint.setColor(ContextCompat.getColor(mainContext, colorsecond));
							float resWidth = xCoOrdinate + (visibleGraphWidth) - (verticalStepSize / 3);
							mainCanvas.drawRect(midXCordinate, 0, resWidth, graphTotalHeight, paint);
						}
						count++;
					}
				} else {
					// With no skipping, every column alternates between the grid and white
					// colours, starting one column to the left.
					paint.setColor(ContextCompat.getColor(mainContext, count++ % 2 == 0 ? R.color.graph_grid_vertical_line : R.color.white));
					mainCanvas.drawRect(xCoOrdinate - verticalStepSize, 0, (xCoOrdinate) + visibleGraphWidth, graphTotalHeight, paint);
				}
				xCoOrdinate += verticalStepSize;
			}
		}
		//// Draws the horizontal grid lines
		Path horziontalLinePath = new Path();
		Paint horizontalLine = new Paint();
		int iterator = 0;
		// Rows start at innerPaddingTop * 1.5 + yPadding (60 with padding 0). The int += float
		// truncates each step. With 63-pixel rows and a limit of 574, lines fall at 60, 123, … up
		// to 564, which is 9 lines for 8 rows.
		for (int yCoOrdinate = innerPaddingTop + ((innerPaddingTop / 2) + yPadding); yCoOrdinate <= visibleGraphHeight + innerPaddingBottom; yCoOrdinate += horizontalStepSize) {
			if (stepSkipfromY > 0) {
				// only every second line is drawn
				if (iterator++ % 2 == 0) {
					horizontalLine.setStyle(Paint.Style.STROKE);
					horizontalLine.setColor(ContextCompat.getColor(mainContext, R.color.graph_grid_horizontal_line));
					horizontalLine.setStrokeWidth((float) gridHorizontalLineHeight);
					horziontalLinePath.moveTo(0, yCoOrdinate);
					horziontalLinePath.lineTo(canvasWidth, yCoOrdinate);
					mainCanvas.drawPath(horziontalLinePath, horizontalLine);
				}
			}

			else {
				horizontalLine.setStyle(Paint.Style.STROKE);
				horizontalLine.setColor(ContextCompat.getColor(mainContext, R.color.graph_grid_horizontal_line));
				horizontalLine.setStrokeWidth((float) gridHorizontalLineHeight);
				horziontalLinePath.moveTo(0, yCoOrdinate);
				horziontalLinePath.lineTo(canvasWidth, yCoOrdinate);
				mainCanvas.drawPath(horziontalLinePath, horizontalLine);
			}
			// Left at the last line drawn, 564 - 5 = 559 in the example. drawBarChart uses it as
			// the bottom of each bar, so the grid must be drawn first.
			bottomEndLine = yCoOrdinate - gridHorizontalLineHeight;
		}
	}

	/**
	 * Draws a full-width blue line at the target value plus a blue marker at its right end.
	 */
	private void setTargetLine() {
		if (isTargetLineDisplay && (targetValue > 0)) {
			Paint paint = new Paint();
			Path path = new Path();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(ContextCompat.getColor(mainContext, R.color.blue));
			// Measures down from the top grid line by (maxRange - target) units. With max 42,
			// target 37 and 63 pixels per unit, 60 + 5 * 63 = 375, which is exactly the sixth grid
			// line.
			float yPos = maxRange.equals("0") ? innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + singleYPoint : innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + (singleYPoint * (Float.parseFloat(maxRange) - targetValue));

			path.moveTo(0, yPos);
			path.lineTo(canvasWidth, yPos);
			mainCanvas.drawPath(path, paint);

			// The blue colour resource is loaded as a drawable. It is placed right-aligned and 2
			// pixels above the line, using its intrinsic size for the bounds.
			Drawable OrangeIcon = ContextCompat.getDrawable(mainContext, R.color.blue);
			int IWidth = OrangeIcon.getIntrinsicWidth();
			int IHeight = OrangeIcon.getIntrinsicHeight();
			OrangeIcon.setBounds(canvasWidth - IWidth - innerPaddingRight, (int) (yPos - IHeight) - 2, canvasWidth - innerPaddingRight, (int) (yPos - 2));
			OrangeIcon.draw(mainCanvas);
		}
	}

	/**
	 * Time-axis version of the target line. sleepTargetValue must be "HH:mm".
	 */
	private void setSleepTargetLine() {
		if (!TextUtils.isEmpty(sleepTargetValue)) {
			Paint paint = new Paint();
			Path path = new Path();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(sleepTargetLineWidth);
			paint.setColor(ContextCompat.getColor(mainContext, R.color.blue));
			// Works in minutes. With maxRange 22 and a target of "07:30", 1320 - 450 = 870 minutes
			// times the pixels per minute, which is 14.5 rows below the top line.
			float yPos = maxRange.equals("0") ? innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + singleYPoint : innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + (singleYPoint * ((Integer.parseInt(maxRange) * 60) - getMinuteFromTime(sleepTargetValue)));

			path.moveTo(0, yPos);
			path.lineTo(canvasWidth, yPos);
			mainCanvas.drawPath(path, paint);

			Drawable circleIcon = ContextCompat.getDrawable(mainContext, R.color.blue);

			int IWidth = circleIcon.getIntrinsicWidth();
			int IHeight = circleIcon.getIntrinsicHeight();
			circleIcon.setBounds(canvasWidth - IWidth - innerPaddingRight, (int) (yPos - IHeight) - 2, canvasWidth - innerPaddingRight, (int) (yPos - 2));
			circleIcon.draw(mainCanvas);
		}
	}

	/**
	 * Draws the x labels under the grid and then the y labels down the left side. It relies on
	 * init and drawGridLines having set the step sizes and heights.
	 */
	private void plotAxisLabels() {

		// create text paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(labelColor);
		if (labelTypeface != null) {
			paint.setTypeface(labelTypeface);
		}

		/////////// *********** Create Label of y axis, x axis **********///////////////

		/*
		 * Draws the xUniqueValues label
		 */
		for (int index1 = xLineValues.length() - 1; index1 >= 0; index1--) {

			// Only the first pass does any work. The loop counts the root descriptor's keys, of
			// which there is one.
			if (index1 == 0) {

				int xCoOrdinate = innerPaddingLeft;
				int lstItem = 0;
				int iterator2 = 0;

				// Runs one column past the last value, so that the end case below can put the
				// final label on the right edge.
				while (xCoOrdinate <= innerPaddingLeft + visibleGraphWidth + verticalStepSize) {
					// Y-coordinate in the canvas where the label is drawn
					float yCoOrdinate = visibleGraphHeight + (innerPaddingBottom + heightBottomAddValue());
					// Stays empty, and nothing is drawn, when the index runs past the distinct x
					// values.
					String labelValue = "";
					int xPos = 0;

					if (stepSkipfromX > 0) {

						// The first label is at column 0. Labels are normally offset by half a
						// column so that they are centred in the column.
						if (lstItem == 0) {
							Paint paint1 = new Paint();
							Rect rect = new Rect();
							paint1.getTextBounds(labelValue, 0, labelValue.length(), rect);
							int xCenter = labelOnXAxis ? -rect.width() / 2 : (int) (verticalStepSize / 2);
							xPos = xCoOrdinate + (xCenter);
							labelValue = (lstItem <= xUniqueValues.size() - 1) ? xUniqueValues.get(lstItem) : "";
						} else {
							// Together with the lstItem++ at the end of the loop, this moves by
							// stepSkipfromX + 1 columns. With 3 the labelled indexes are 0, 4, 8,
							// matching the grid bands.
							lstItem = lstItem + (stepSkipfromX);
							xCoOrdinate = xCoOrdinate + (int) (verticalStepSize * (stepSkipfromX));
							Paint paint1 = new Paint();
							Rect rect = new Rect();
							paint1.getTextBounds(labelValue, 0, labelValue.length(), rect);
							int xCenter = labelOnXAxis ? -rect.width() / 2 : (int) (verticalStepSize / 2);
							xPos = xCoOrdinate + (xCenter);

							labelValue = (lstItem <= xUniqueValues.size() - 1) ? xUniqueValues.get(lstItem) : "";
							// A jump landing exactly one past the end reuses the last value and
							// drops the centring offset.
							if (lstItem == xUniqueValues.size()) {
								labelValue = xUniqueValues.get(xUniqueValues.size() - 1);
								xPos = xCoOrdinate;
							}
						}

					} else {
						if (lstItem < xUniqueValues.size()) {
							labelValue = xUniqueValues.get(lstItem);
							Paint paint1 = new Paint();
							Rect rect = new Rect();
							paint1.getTextBounds(labelValue, 0, labelValue.length(), rect);
							int xCenter = labelOnXAxis ? -rect.width() / 2 : (int) (verticalStepSize / 2);
							xPos = xCoOrdinate + (xCenter);
						}
					}

					// Skips empty labels, so columns past the data get no text.
					if (!TextUtils.isEmpty(labelValue) && labelValue != null) {
						// With a label gap, text is drawn one column further right and only at
						// indexes divisible by xGapCalculate. Other positions draw an empty
						// string.
						if (xGapCalculate > 0) {
							mainCanvas.drawText((lstItem % xGapCalculate == 0) ? labelValue : "", xPos + (verticalStepSize), yCoOrdinate, paint);
						} else {
							if (xGapCalculate == 0 && stepSkipfromX > 0) {
								// The last label moves left by 6dp (-16 pixels at 420 dpi after
								// rounding) and the others move right by 3. A further 2 is added
								// for MONTH and 4 for DAY.
								int centerValues = lstItem == xUniqueValues.size() - 1 ? Math.round(convertDpToPixel(-6, mainContext)) : 3;
								int week = currentXAxisLoadFor.getValue() == GraphXAxis.MONTH.getValue() ? 2 : (currentXAxisLoadFor.getValue() == GraphXAxis.DAY.getValue() ? 4 : 0);
								float xLabel = xPos + centerValues + week;
								mainCanvas.drawText(labelValue, xLabel, yCoOrdinate, paint);

								// tick mark below the label
								Paint xLines = new Paint();
								xLines.setStyle(Paint.Style.STROKE);
								float strokeWidth = 5;
								xLines.setStrokeWidth(strokeWidth);
								xLines.setAntiAlias(true);
								xLines.setColor(labelColor);
								// Draws a tick from the bottom of the grid down a third of the
								// label gap, at the same x as the label.
								mainCanvas.drawLine(xLabel, GraphView.this.visibleGraphHeight + (GraphView.this.innerPaddingBottom), xLabel, GraphView.this.visibleGraphHeight + (GraphView.this.innerPaddingBottom + heightBottomAddValue() / 3), xLines);

							} else {
								// Without skipping or a label gap, the text is drawn at the
								// centred column position.
								mainCanvas.drawText(labelValue, xPos, yCoOrdinate, paint);

								Paint xLines = new Paint();
								xLines.setStyle(Paint.Style.FILL_AND_STROKE);
								xLines.setStrokeWidth(xPos);
								xLines.setAntiAlias(true);
								if (iterator2++ % 2 == 0)
									xLines.setColor(ContextCompat.getColor(mainContext, R.color.graph_grid_vertical_line));
								else
									xLines.setColor(ContextCompat.getColor(mainContext, R.color.white));
							}
						}
					}

					lstItem++;
					xCoOrdinate = (int) (xCoOrdinate + verticalStepSize);
				}
			}
		}

		/////////// *********** Draw y axis label, values **********///////////////
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2.0f);
		paint.setColor(labelColor);
		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		if (labelTypeface != null) {
			paint.setTypeface(labelTypeface);
		}
		paint.setAntiAlias(true);

		// Labels count down from maxRange, which must be an integer string by now.
		int yValue = Integer.parseInt(maxRange);

		// Used only when isOnlyHourDisplay is false, giving "HH:mm" labels such as "06:00".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(isOnlyHourDisplay ? "HH" : "HH:mm", Locale.getDefault());
		// Uses the same start and row step as the horizontal grid lines, so that each label sits
		// just above its line.
		for (int yCoOrdinate = innerPaddingTop + ((innerPaddingTop / 2) + yPadding); yCoOrdinate <= visibleGraphHeight + innerPaddingBottom; yCoOrdinate += horizontalStepSize) {

			// When maxRange is "0" every label is placed at the same fixed y. The loop ends after
			// the first label, because the next yValue falls below minRange.
			yCoOrdinate = maxRange.equals("0") ? (int) (innerPaddingTop + singleYPoint) : yCoOrdinate;

			// Skipping labels: after drawing, the extra advance below plus the loop's own step
			// moves stepSkipfromY + 1 rows.
			if (stepSkipfromY >= 1) {
				int convertTime = 0;

				if (yAxisType.equals("time")) {
					convertTime = yValue;
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					calendar.set(Calendar.HOUR_OF_DAY, convertTime);
					calendar.set(Calendar.MINUTE, 0);

					String yStr = null;
					// Hour 24 is spelled out, because setting HOUR_OF_DAY to 24 on the Calendar
					// would roll over to 0.
					if (convertTime == 24) {
						yStr = isOnlyHourDisplay ? "24" : "24:00";
					} else {
						if (isOnlyHourDisplay) {
							yStr = String.valueOf(convertTime);
						} else {
							yStr = String.valueOf(simpleDateFormat.format(calendar.getTime()));
						}
					}

					if (isOnlyHourDisplay) {
						// Keeps only the last character when the text begins with "0".
						yStr = yStr.startsWith("0") ? (yStr.substring(yStr.length() - 1)) : yStr;
					}

					// Right-aligned at a third plus a half of the left padding (41 + 62 = 103 when
					// the padding is 125, using integer division).
					mainCanvas.drawText(yStr, innerPaddingLeft / 3 + innerPaddingLeft / 2, yCoOrdinate - gridHorizontalLineHeight, paint);
				} else {
					convertTime = yValue;
					mainCanvas.drawText(String.valueOf(convertTime), innerPaddingLeft / 2, yCoOrdinate - gridHorizontalLineHeight, paint);
				}

				// With stepSkipfromY 1 and gap 1 from 42, the labels read 42, 40, 38 on rows 0, 2,
				// 4.
				yCoOrdinate += (horizontalStepSize * (stepSkipfromY));

			} else if (yAxisType.equals("time")) {

				int convertTime = yValue;
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.set(Calendar.HOUR_OF_DAY, convertTime);
				calendar.set(Calendar.MINUTE, 0);

				String yStr = null;
				if (convertTime == 24) {
					yStr = isOnlyHourDisplay ? "24" : "24:00";
				} else {
					if (isOnlyHourDisplay) {
						yStr = String.valueOf(convertTime);
					} else {
						yStr = String.valueOf(simpleDateFormat.format(calendar.getTime()));
					}
				}

				if (isOnlyHourDisplay) {
					yStr = yStr.startsWith("0") ? (yStr.substring(yStr.length() - 1)) : yStr;
				}

				mainCanvas.drawText(yStr, innerPaddingLeft / 3 + innerPaddingLeft / 2, yCoOrdinate - gridHorizontalLineHeight, paint);
			} else {
				int convertTime = yValue;
				mainCanvas.drawText(String.valueOf(convertTime), innerPaddingLeft / 3 + innerPaddingLeft / 2, yCoOrdinate - gridHorizontalLineHeight, paint);
			}

			// Drops the value by the same number of rows the y position advanced, so label and
			// line stay paired.
			yValue = yValue - (gap * (stepSkipfromY == 0 ? 1 : (stepSkipfromY + 1)));
			// Stops once the value falls below minRange, even if more grid lines remain below.
			if (Integer.parseInt(minRange) > yValue) {
				break;
			}
		}
	}

	/**
	 * Plots each chartProperty series as connected segments and then optional circles. Each
	 * point's x column comes from the lookup helpers and its y comes from the distance below
	 * maxRange in units.
	 */
	public void drawLineChart() {
		/////////// *********** Draw the lines and points **********///////////////
		JSONObject chartProperty = null;
		xyLocation = new ArrayList<GraphViewXYLocation>();
		try {

			JSONArray jsonArray = chartDataProperty.getJSONArray("chartProperty");
			JSONObject jsonObjectxLineVal;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(20);

			// line width depends on the screen density
			int pointCenterVal = 0;
			// Sets the line width by density: 5 below 400 dpi, 7 from 400 dpi up, and 0 below
			// DENSITY_MEDIUM.
			double density = getResources().getDisplayMetrics().densityDpi;
			if (density >= DisplayMetrics.DENSITY_MEDIUM && density < DisplayMetrics.DENSITY_HIGH) {
				pointCenterVal = 5;
			} else if (density >= DisplayMetrics.DENSITY_HIGH && density < 280) {
				pointCenterVal = 5;
			} else if (density >= 280 && density < DisplayMetrics.DENSITY_XHIGH) {
				pointCenterVal = 5;
			} else if (density >= DisplayMetrics.DENSITY_XHIGH && density < 360) {
				pointCenterVal = 5;
			} else if (density >= 360 && density < DisplayMetrics.DENSITY_400) {
				pointCenterVal = 5;
			} else if (density >= DisplayMetrics.DENSITY_400 && density < DisplayMetrics.DENSITY_420) {
				pointCenterVal = 7;
			} else if (density >= DisplayMetrics.DENSITY_420 && density < DisplayMetrics.DENSITY_XXHIGH) {
				pointCenterVal = 7;
			} else if (density >= DisplayMetrics.DENSITY_XXHIGH && density < DisplayMetrics.DENSITY_560) {
				pointCenterVal = 7;
			} else if (density >= DisplayMetrics.DENSITY_560 && density < DisplayMetrics.DENSITY_XXXHIGH) {
				pointCenterVal = 7;
			} else if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
				pointCenterVal = 7;
			}

			// The generated descriptor has one entry, so one GraphViewXYLocation is added per
			// draw.
			for (int index = 0; index < jsonArray.length(); index++) {
				ArrayList<GraphViewDataPoint> pointLists = new ArrayList<GraphViewDataPoint>();
				chartProperty = jsonArray.getJSONObject(index);

				String YpropertyName = chartProperty.getString("YpropertyName");
				boolean drawLine = chartProperty.getBoolean("drawLine");

				String XpropertyName = chartProperty.getString("XpropertyName");

				// The default x field is "X". A non-empty XpropertyName replaces it and switches
				// to the sub-column placement in getXLocationBaseOnDataNew.
				jsonObjectxLineVal = xLineValues.getJSONArray("XLineValues").getJSONObject(0);
				String xField = jsonObjectxLineVal.getString("field");
				String xPoint = xField;

				if (XpropertyName != null && !XpropertyName.equals("")) {
					xPoint = XpropertyName;
				}

				float verticalStepSzie = verticalStepSize;
				// This local shadows the field and turns the row height into pixels per unit, for
				// example 63 / 1 = 63.
				float horizontalStepSize = this.horizontalStepSize / gap;

				// Draw of points for all graph 1.Systolic and 2. Diastolic
				if (drawLine) {

					Paint linePaint = new Paint();
					linePaint.setStyle(Paint.Style.STROKE);
					linePaint.setStrokeCap(Paint.Cap.SQUARE);
					linePaint.setStrokeWidth(pointCenterVal);
					linePaint.setAntiAlias(true);

					// Each GraphData series keeps its own previous point, so segments never join
					// two series.
					for (int jSystolicArrayIndex = 0; jSystolicArrayIndex < arrGraphData.size(); jSystolicArrayIndex++) {
						float previousXPoint = 0;
						float previousYPoint = 0;

						for (int jArrayIndex = 0; jArrayIndex < arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.length(); jArrayIndex++) {
							Path path = new Path();
							JSONObject dataObject = arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.getJSONObject(jArrayIndex);

							// Skips points whose y text is "0" or empty and points with an empty
							// x. These get neither a segment nor a circle.
							if (!dataObject.getString(YpropertyName).equals("0") && (!dataObject.getString(xPoint).equals("") && dataObject.getString(xPoint) != null && !dataObject.getString(YpropertyName).equals("") && dataObject.getString(YpropertyName) != null)) {

								float xPointVal;
								float yPoint;

								if (TextUtils.isEmpty(XpropertyName)) {

									if (xAxisType.equals("time")) {

										// In minute mode the x text is split on the character 0,
										// and the first two pieces are read as an hour count and a
										// minute count.
										if (isMiniute) {
											String[] minuteTempXpoint = dataObject.getString(xPoint).split("0");
											int timeVal = Integer.parseInt(minuteTempXpoint[0]);
											int timeMinute = Integer.parseInt(minuteTempXpoint[1]);
											xPointVal = innerPaddingLeft + (verticalStepSzie * ((timeVal * 60) + (timeMinute)));
										} else {
											xPointVal = getXLocation(dataObject.getString(xPoint));
										}

									} else {
										xPointVal = getXLocation(dataObject.getString(xPoint));
									}
								} else {
									xPointVal = getXLocationBaseOnDataNew(dataObject.getString(xField), dataObject.getString(xPoint));
								}

								// For max 42 and a value of 37.5 at 63 pixels per unit: 60 + 63 *
								// 4.5 = 343.5.
								if (maxRange.equals("0")) {
									yPoint = innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + horizontalStepSize;
								} else {
									yPoint = (innerPaddingTop + ((innerPaddingTop / 2) + yPadding) + (horizontalStepSize * (Float.parseFloat(maxRange) - Float.parseFloat(dataObject.getString(YpropertyName)))));
								}

								// A previous point of (0, 0) marks the first point of a series,
								// which only records its column centre and draws no segment.
								if (previousXPoint == 0 && previousYPoint == 0) {
									previousXPoint = xPointVal + (verticalStepSize / 2);

									// In vertical-line mode, series 0 centres go to the systolic
									// list and series 1 centres go to the diastolic list, for the
									// connectors drawn later.
									if (isVerticalLineBetPoints) {
										if (jSystolicArrayIndex == 0) {
											arrSystolicXYValue.add(new SystolicXYValue(previousXPoint, yPoint));
										}
										if (jSystolicArrayIndex == 1) {
											arrDiastolicXYValue.add(new DiastolicXYValue(previousXPoint, yPoint));
										}
									}
								} else {
									if (isVerticalLineBetPoints) {
										if (jSystolicArrayIndex == 0) {
											arrSystolicXYValue.add(new SystolicXYValue(xPointVal + (verticalStepSize / 2), yPoint));
										}
										if (jSystolicArrayIndex == 1) {
											arrDiastolicXYValue.add(new DiastolicXYValue(xPointVal + (verticalStepSize / 2), yPoint));
										}
									}

									// In vertical-line mode, only the last series gets connecting
									// segments, in horizontalLineColor.
									if (isVerticalLineBetPoints) {
										if (jSystolicArrayIndex == arrGraphData.size() - 1) {
											linePaint.setColor(horizontalLineColor);
											float xVal = (xPointVal + (verticalStepSize / 2));
											path.moveTo(previousXPoint, previousYPoint);
											path.lineTo(xVal, yPoint);
											mainCanvas.drawPath(path, linePaint);
										}
									} else {
										// In the normal mode each series is drawn in its own
										// colour from colorsData.
										linePaint.setColor(ContextCompat.getColor(mainContext, colorsData[jSystolicArrayIndex]));
										float xVal = (xPointVal + (verticalStepSize / 2));
										path.moveTo(previousXPoint, previousYPoint);
										path.lineTo(xVal, yPoint);
										mainCanvas.drawPath(path, linePaint);
									}
									previousXPoint = xPointVal + (verticalStepSize / 2);
								}

								// The stored x is the column's left edge. The circle code adds
								// half a column, just as the segments do.
								int col = ContextCompat.getColor(mainContext, colorsData[jSystolicArrayIndex]);
								GraphViewDataPoint gvdp = new GraphViewDataPoint(dataObject.getString(xPoint), dataObject.getString(YpropertyName), xPointVal, yPoint, col, YpropertyName);

								pointLists.add(gvdp);

								previousYPoint = yPoint;

							}
						}
					}
				}

				// Vertical line between points based on flag
				if (isVerticalLineBetPoints) {
					// Pairs the lists by index, so series 0 and 1 need the same number of plotted
					// points. Each pair gets a vertical stroke in the first series colour.
					if (arrSystolicXYValue != null && arrSystolicXYValue.size() > 0 && arrDiastolicXYValue != null && arrDiastolicXYValue.size() > 0) {
						for (int i = 0; i < arrSystolicXYValue.size(); i++) {
							Paint linePaint = new Paint();
							linePaint.setStyle(Paint.Style.STROKE);
							linePaint.setStrokeCap(Paint.Cap.SQUARE);
							linePaint.setStrokeWidth(7);
							linePaint.setColor(ContextCompat.getColor(mainContext, colorsData[0]));
							linePaint.setAntiAlias(true);
							mainCanvas.drawLine(arrSystolicXYValue.get(i).systolicXValue, arrSystolicXYValue.get(i).systolicYValue, arrDiastolicXYValue.get(i).diastolicXValue, arrDiastolicXYValue.get(i).diastolicYValue, linePaint);
						}
					}
				}

				// Check flag for show point or not
				if (isPoint && pointLists.size() > 0) {
					// Circles use pointSize as the radius and a stroke of 1.75 times the line
					// width, in each point's own series colour.
					Paint pointPaint = new Paint();
					pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					pointPaint.setStrokeWidth(pointCenterVal * 1.75f);
					pointPaint.setAntiAlias(true);

					for (int i = 0; i < pointLists.size(); i++) {
						// Points with a y of "0" were already filtered out above. This keeps the
						// same rule for the circles.
						if (!pointLists.get(i).yValue.equals("0")) {
							pointPaint.setColor(pointLists.get(i).pointColor);
							float xPoint1 = pointLists.get(i).xPoint;
							float yPoint1 = pointLists.get(i).yPoint;

							mainCanvas.drawCircle(xPoint1 + (verticalStepSize / 2), yPoint1, pointSize, pointPaint);
						}
					}
				}

				// Records the plotted points of this chartProperty entry for later use outside the
				// drawing code.
				GraphViewXYLocation graphViewXYLocation = new GraphViewXYLocation(pointLists);
				this.xyLocation.add(graphViewXYLocation);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/****** Bar graph *****/
	private void drawBarChart() {
		/////////// *********** Draw the rectangle for bar graph **********///////////////
		JSONObject chartProperty = null;
		// Draws each data point as a narrow filled bar from its value down to bottomEndLine, which
		// drawGridLines set.
		xyLocation = new ArrayList<GraphViewXYLocation>();
		try {
			JSONArray jsonArray = chartDataProperty.getJSONArray("chartProperty");
			JSONObject jsonObjectxLineVal;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// bar width depends on the screen density
			int barLineWidth = 20;
			// Bar stroke width by density: 6 below 360 dpi, 10 from 360 dpi up, and 20 below
			// DENSITY_MEDIUM.
			double density = getResources().getDisplayMetrics().densityDpi;
			if (density >= DisplayMetrics.DENSITY_MEDIUM && density < DisplayMetrics.DENSITY_HIGH) {
				barLineWidth = 6;
			} else if (density >= DisplayMetrics.DENSITY_HIGH && density < 280) {
				barLineWidth = 6;
			} else if (density >= 280 && density < DisplayMetrics.DENSITY_XHIGH) {
				barLineWidth = 6;
			} else if (density >= DisplayMetrics.DENSITY_XHIGH && density < 360) {
				barLineWidth = 6;
			} else if (density >= 360 && density < DisplayMetrics.DENSITY_400) {
				barLineWidth = 10;
			} else if (density >= DisplayMetrics.DENSITY_400 && density < DisplayMetrics.DENSITY_420) {
				barLineWidth = 10;
			} else if (density >= DisplayMetrics.DENSITY_420 && density < DisplayMetrics.DENSITY_XXHIGH) {
				barLineWidth = 10;
			} else if (density >= DisplayMetrics.DENSITY_XXHIGH && density < DisplayMetrics.DENSITY_560) {
				barLineWidth = 10;
			} else if (density >= DisplayMetrics.DENSITY_560 && density < DisplayMetrics.DENSITY_XXXHIGH) {
				barLineWidth = 10;
			} else if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
				barLineWidth = 10;
			}

			float singleBar = barLineWidth;

			paint.setStrokeWidth(singleBar);
			// The bar descriptor has one entry, with y field "Yvalue" and an empty XpropertyName.
			for (int index = 0; index < jsonArray.length(); index++) {
				ArrayList<GraphViewDataPoint> pointLists = new ArrayList<GraphViewDataPoint>();
				chartProperty = jsonArray.getJSONObject(index);

				String YpropertyName = chartProperty.getString("YpropertyName");

				String XpropertyName = chartProperty.getString("XpropertyName");

				jsonObjectxLineVal = xLineValues.getJSONArray("XLineValues").getJSONObject(0);
				String xPoint = jsonObjectxLineVal.getString("field");

				// An empty XpropertyName keeps the "X" field from the XLineValues descriptor.
				if (XpropertyName != null && !TextUtils.isEmpty(XpropertyName)) {
					xPoint = XpropertyName;
				}

				// Points of every series share the same columns and are coloured by series index.
				for (int jSystolicArrayIndex = 0; jSystolicArrayIndex < arrGraphData.size(); jSystolicArrayIndex++) {

					for (int jArrayIndex = 0; jArrayIndex < arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.length(); jArrayIndex++) {

						JSONObject dataObject = arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.getJSONObject(jArrayIndex);

						// Skips points with an empty x or y, and records nothing for them.
						if (TextUtils.isEmpty(dataObject.getString(xPoint)) || dataObject.getString(xPoint) == null || TextUtils.isEmpty(dataObject.getString(YpropertyName)) || dataObject.getString(YpropertyName) == null) {
							continue;
						}

						float xPointVal;
						// Places the bar at the column centre, using the column found in the
						// distinct x values.
						if (XpropertyName != null) {
							xPointVal = getXLocation(dataObject.getString(xPoint));
							xPointVal += (verticalStepSize / 2);
						} else {
							jsonObjectxLineVal = xLineValues.getJSONArray("XLineValues").getJSONObject(0);
							String xFieldVal = jsonObjectxLineVal.getString("field");

							int middleVal = Integer.parseInt(data.getJSONObject(jArrayIndex).getString(xFieldVal));

							int newValue = Integer.parseInt(xPoint);

							xPointVal = (getXLocationBaseOnData(middleVal, newValue) - (verticalStepSize / 2));

							xPointVal = xPointVal + 30;
						}

						float yPoint;
						// Bars are offset down by the 4-pixel target line width, so that their
						// tops sit below a target line at the same value.
						if (!yAxisType.equals("time")) {
							if (maxRange.equals("0")) {
								yPoint = (innerPaddingTop + ((innerPaddingTop / 2) + yPadding)) + sleepTargetLineWidth + singleYPoint;
							} else {
								// Uses units below maxRange, like the line chart. For max 42 and a
								// value of 40 at 63 pixels per unit, the top is at 60 + 4 + 126 =
								// 190.
								yPoint = (innerPaddingTop + ((innerPaddingTop / 2) + yPadding)) + sleepTargetLineWidth + (singleYPoint * (Integer.parseInt(maxRange) - Float.parseFloat(dataObject.getString(YpropertyName))));
							}
						} else {
							// a point without a time value is skipped
							String yTimeValue;
							try {
								yTimeValue = dataObject.getString(YpropertyName);
							} catch (JSONException e) {
								continue;
							}
							if (maxRange.equals("0")) {
								yPoint = (innerPaddingTop + ((innerPaddingTop / 2) + yPadding)) + sleepTargetLineWidth + singleYPoint;
							} else {
								// Time values are turned into minutes with getMinuteFromTime.
								// "08:15" gives 495, measured against maxRange * 60.
								yPoint = (innerPaddingTop + ((innerPaddingTop / 2) + yPadding)) + sleepTargetLineWidth + (singleYPoint * (Integer.parseInt(maxRange) * 60 - getMinuteFromTime(yTimeValue)));
							}
						}

						float barHeight = (Math.abs(visibleGraphHeight - yPoint));

						// The rectangle is 5 pixels wide. FILL_AND_STROKE with the bar width
						// widens it further around that outline.
						RectF rect = new RectF(xPointVal, yPoint, xPointVal + 5, bottomEndLine);

						int col = ContextCompat.getColor(mainContext, colorsData[jSystolicArrayIndex]);

						Paint linePaint = new Paint();
						linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
						linePaint.setStrokeWidth(singleBar);
						linePaint.setColor(col);

						// Zero values ("00:00" or not above 0) draw no bar but are still recorded
						// below.
						if (dataObject.getString(YpropertyName).contains(":")) {
							if (barHeight >= 0 && !dataObject.getString(YpropertyName).equals("00:00"))
								mainCanvas.drawRect(rect, linePaint);
						} else {
							if (Float.parseFloat(dataObject.getString(YpropertyName)) > 0) {
								if (barHeight >= 0) {
									mainCanvas.drawRect(rect, linePaint);
								}
							}
						}
						// The stored x is the bar's left edge, which is the column centre.
						GraphViewDataPoint gvdp = new GraphViewDataPoint(dataObject.getString(xPoint), dataObject.getString(YpropertyName), xPointVal, yPoint, col, YpropertyName);

						pointLists.add(gvdp);
					}

					// Adds one entry per series inside the chartProperty loop.
					GraphViewXYLocation graphViewXYLocation = new GraphViewXYLocation(pointLists);
					this.xyLocation.add(graphViewXYLocation);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the left x of the column whose distinct value equals xPoint, or 0 when no match is
	 * found before the right edge. With padding 125 and 135-pixel columns, index 2 gives 395.
	 */
	private int getXLocation(String xPoint) {
		int xCoOrdinate = innerPaddingLeft;
		int count = 0;
		int returnxCoOrdinate = 0;

		// Each step truncates to int, matching the column positions that drawGridLines and
		// plotAxisLabels walk.
		while ((xCoOrdinate < canvasWidth - innerPaddingRight)) {
			if (xUniqueValues.get(count).equals(xPoint)) {
				returnxCoOrdinate = xCoOrdinate;
				break;
			}
			count++;
			xCoOrdinate = (int) (xCoOrdinate + verticalStepSize);
		}
		return returnxCoOrdinate;
	}

	/**
	 * Finds the column of the x value dataObject, then offsets it by one pixel more than the index
	 * of tempXpoint among the series' "X" values.
	 */
	private int getXLocationBaseOnDataNew(String dataObject, String tempXpoint) {
		int xCoOrdinate = innerPaddingLeft;
		int count = 0;
		int returnxCoOrdinate = 0;

		while (xCoOrdinate < canvasWidth - innerPaddingRight) {
			if (xUniqueValues.get(count).equals(dataObject)) {

				int extraVal = 0;
				for (int jSystolicArrayIndex = 0; jSystolicArrayIndex < arrGraphData.size(); jSystolicArrayIndex++) {
					for (int i = 0; i < arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.length(); i++) {
						String dataObjectTempXPoint = "";

						try {
							dataObjectTempXPoint = (arrGraphData.get(jSystolicArrayIndex).jArrayGraphData.getJSONObject(i).getString("X"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The last matching index over all series wins.
						if (tempXpoint.equals((dataObjectTempXPoint))) {
							extraVal = i;
						}
					}
				}

				returnxCoOrdinate = xCoOrdinate + (extraVal + 1);
				break;
			}
			count++;
			xCoOrdinate = (int) (xCoOrdinate + verticalStepSize);
		}
		return returnxCoOrdinate;
	}

	/**
	 * Splits a column into data.length() + 1 slots and returns the slot after the index where
	 * tempXpoint appears in data.
	 */
	private int getXLocationBaseOnData(int dataObject, int tempXpoint) {
		// For example, a 135-pixel column with 4 data entries gives 27 pixels per slot.
		float xCordinatePoint = verticalStepSize / (data.length() + 1);
		int xCoOrdinate = innerPaddingLeft;
		int count = 0;
		int returnxCoOrdinate = 0;

		while (xCoOrdinate < canvasWidth - innerPaddingRight) {
			if (xUniqueValues.get(count).equals(String.valueOf(dataObject))) {
				int extraVal = 0;
				for (int i = 0; i < data.length(); i++) {
					int tempXpoint1;
					try {
						tempXpoint1 = Integer.parseInt(data.getJSONObject(i).getString("X"));
					} catch (JSONException e) {
						e.printStackTrace();
						tempXpoint1 = 0;
					}

					if (tempXpoint == (tempXpoint1)) {
						extraVal = i;
					}
				}

				// With index 1, the result is the column's left edge plus 2 * 27 = 54.
				returnxCoOrdinate = (int) (xCoOrdinate + xCordinatePoint * (extraVal + 1));
				break;
			}
			count++;
			xCoOrdinate = (int) (xCoOrdinate + verticalStepSize);
		}
		return returnxCoOrdinate;
	}

	/**
	 * Converts "HH:mm" to minutes after midnight, for example "07:30" to 450. The text must
	 * contain a colon.
	 */
	private int getMinuteFromTime(String strTime) {
		String[] times = strTime.split(":");
		int h = Integer.parseInt(times[0]);
		int m = Integer.parseInt(times[1]);

		Calendar cal = Calendar.getInstance();
		// The Calendar is lenient, so out-of-range hours or minutes roll over to the next hour or
		// day before being read back.
		cal.set(2007, 1, 1, h, m);

		int result = 0;

		// "24:00" is mapped to 1440 minutes, because the Calendar would turn hour 24 into 0.
		if (strTime.equals("24:00")) {
			result = 24;
		} else {
			result = cal.get(Calendar.HOUR_OF_DAY);
		}
		result = result * 60;
		result = result + cal.get(Calendar.MINUTE);
		return result;
	}

	/**
	 * Keeps only the hour part of each "H:mm" text. For example, "6:00" and "22:00" give 6, 22 and
	 * a step of 16.
	 */
	private ArrayList<GraphViewTime> calculateTime(String startTime, String endTime) {

		ArrayList<GraphViewTime> graphViewTime = new ArrayList<GraphViewTime>();
		String[] stArray = startTime.split(":");
		int startFirst = Integer.parseInt(stArray[0]);

		String[] endArray = endTime.split(":");
		int endFirst = Integer.parseInt(endArray[0]);

		int skipStep = endFirst - startFirst;
		graphViewTime.add(new GraphViewTime(startFirst, endFirst, skipStep));

		return graphViewTime;

	}

	/**
	 * Extra pixels under the grid for the x labels, chosen by density. The value is 0 below
	 * DENSITY_MEDIUM.
	 */
	public int heightBottomAddValue() {
		int heightBottomAddValue = 0;
		DisplayMetrics mDisplay = getResources().getDisplayMetrics();
		double density = mDisplay.densityDpi;

		if (density >= DisplayMetrics.DENSITY_MEDIUM && density < DisplayMetrics.DENSITY_HIGH) {
			heightBottomAddValue = 10;
		} else if (density >= DisplayMetrics.DENSITY_HIGH && density < 280) {
			heightBottomAddValue = 15;
		} else if (density >= 280 && density < DisplayMetrics.DENSITY_XHIGH) {
			heightBottomAddValue = 15;
		} else if (density >= DisplayMetrics.DENSITY_XHIGH && density < 360) {
			heightBottomAddValue = 15;
		} else if (density >= 360 && density < DisplayMetrics.DENSITY_400) {
			heightBottomAddValue = 45;
		} else if (density >= DisplayMetrics.DENSITY_400 && density < DisplayMetrics.DENSITY_420) {
			heightBottomAddValue = 45;
		} else if (density >= DisplayMetrics.DENSITY_420 && density < DisplayMetrics.DENSITY_XXHIGH) {
			heightBottomAddValue = 60;
		} else if (density >= DisplayMetrics.DENSITY_XXHIGH && density < DisplayMetrics.DENSITY_560) {
			heightBottomAddValue = 60;
		} else if (density >= DisplayMetrics.DENSITY_560 && density < DisplayMetrics.DENSITY_XXXHIGH) {
			heightBottomAddValue = 60;
		} else if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
			heightBottomAddValue = 60;
		}
		return heightBottomAddValue;
	}

	/**
	 * Pairs a period count with a grouping number. plotAxisLabels compares getValue results, and
	 * because the values 24, 7, 31 and 12 all differ, that comparison identifies a single
	 * constant.
	 */
	enum GraphXAxis {

		DAY(24, 4), WEEK(7, 1), MONTH(31, 7), YEAR(12, 1);

		int value, grouping;

		GraphXAxis(int value, int grouping) {
			this.value = value;
			this.grouping = grouping;
		}

		public int getValue() {
			return value;
		}

		public int getGrouping() {
			return grouping;
		}
	}

	/***************************  Getter and Setter *********************************/
	public void setCanvasWidth(int canvasWidth) {
		this.canvasWidth = canvasWidth;
	}

	/**
	 * The argument is ignored. Once a context is set, the height is always 205dp in pixels (538 at
	 * 420 dpi after rounding).
	 */
	public void setCanvasHeight(int canvasHeight) {
		if (mainContext != null) {
			canvasHeight = Math.round(convertDpToPixel(205, mainContext));
			this.canvasHeight = canvasHeight;
		}
	}

	public void setVisibleGraphWidth(float visibleGraphWidth) {
		this.visibleGraphWidth = visibleGraphWidth;
	}

	public void setVisibleGraphHeight(float visibleGraphHeight) {
		this.visibleGraphHeight = visibleGraphHeight;
	}

	public void setMajorLineColor(String majorLineColor) {
		// A null or empty colour falls back to "#000000". Color.parseColor throws
		// IllegalArgumentException for text it cannot parse.
		this.majorLineColor = Color.parseColor((majorLineColor == null || TextUtils.isEmpty(majorLineColor)) ? blackColor : majorLineColor);
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setBarGraphLineColor(String barGraphLineColor) {
		this.lineColor = Color.parseColor((barGraphLineColor == null || TextUtils.isEmpty(barGraphLineColor)) ? blackColor : barGraphLineColor);
	}

	public void setFontStyle(String fontStyle) {
		// An empty style becomes "bold", and an empty font name below becomes "Sans-Serif".
		this.fontStyle = TextUtils.isEmpty(fontStyle) ? "bold" : fontStyle;
	}

	public void setFontName(String fontName) {
		this.fontName = TextUtils.isEmpty(fontName) ? "Sans-Serif" : fontName;
	}

	public String getCulture() {
		return culture;
	}

	public void setCulture(String culture) {
		this.culture = (culture == null || TextUtils.isEmpty(culture)) ? "en-US" : culture;
	}

	public void setyAxisNumberFormat(String yAxisNumberFormat) {
		this.yAxisNumberFormat = yAxisNumberFormat == null || TextUtils.isEmpty(yAxisNumberFormat) ? "decimal" : yAxisNumberFormat;
	}

	public void setBarGraphXLegendLabel(String xLegendLabel) {
		this.xLegendLabel = xLegendLabel;
	}

	public void setBarGraphYLegendLabel(String yLegendLabel) {
		this.yLegendLabel = yLegendLabel;
	}

	public void setHour12(boolean hour12) {
		this.hour12 = hour12;
	}

	public void setPoint(boolean isPoint) {
		this.isPoint = isPoint;
	}

	public void setBarGraphColor(String color) {
		this.color = Color.parseColor((color == null || TextUtils.isEmpty(color)) ? blackColor : color);
	}

	public void setBarGraphBackgroundColor(String backgroundColor) {
		this.backgroundColor = Color.parseColor((backgroundColor == null || TextUtils.isEmpty(backgroundColor)) ? blackColor : backgroundColor);
	}

	public void setyLegendColor(String yLegendColor) {
		this.yLegendColor = Color.parseColor((yLegendColor == null || TextUtils.isEmpty(yLegendColor)) ? blackColor : yLegendColor);
	}

	/**
	 * Invalid JSON leaves data unchanged after printing the exception.
	 */
	public void setData(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONArray dataOut = new JSONArray(data);
				this.data = dataOut;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the line-chart x descriptor. Its single entry points at the "X" field of each data
	 * object.
	 */
	private void setXLineValues() {
		JSONObject root = new JSONObject();
		JSONArray jRowArray = new JSONArray();
		JSONObject jRowObject = new JSONObject();
		try {
			jRowObject.put("field", "X");

			JSONObject jRowLabels = new JSONObject();
			jRowLabels.put("Color", "#fff");
			jRowLabels.put("display", "onAxisLine");

			jRowObject.put("labels", jRowLabels);
			jRowArray.put(jRowObject);

			root.put("XLineValues", jRowArray);
			this.xLineValues = root;
		} catch (JSONException e) {
			e.printStackTrace();
			this.xLineValues = null;
		}
	}

	/**
	 * Same as the line version but without the "display" key. The wrapping array exists only for
	 * the log line.
	 */
	private void setXLineValuesForBarGraph() {
		JSONArray topArray = new JSONArray();
		JSONObject root = new JSONObject();
		JSONArray jRowArray = new JSONArray();
		JSONObject jRowObject = new JSONObject();
		try {
			jRowObject.put("field", "X");

			JSONObject jRowLabels = new JSONObject();
			jRowLabels.put("Color", "#fff");

			jRowObject.put("labels", jRowLabels);
			jRowArray.put(jRowObject);

			root.put("XLineValues", jRowArray);
			topArray.put(root);
			this.xLineValues = root;
			Log.i("-jsonArrayXL-", topArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			this.xLineValues = null;
		}
	}

	/**
	 * Builds a single line series read from "Yvalue", with connecting lines on. The field is
	 * assigned before filling, and it is reset to null if filling fails.
	 */
	private void setChartDataProperty() {
		JSONObject root = new JSONObject();
		this.chartDataProperty = root;
		try {
			root.put("chartType", "line");

			JSONArray jRowArray = new JSONArray();
			JSONObject jRowObject = new JSONObject();
			jRowObject.put("lineColor", "#ffffff");
			jRowObject.put("lineThickness", 4);
			jRowObject.put("lineLegend", "Test");
			jRowObject.put("drawLine", true);
			jRowObject.put("YpropertyName", "Yvalue");
			jRowObject.put("XpropertyName", "");
			jRowObject.put("pointColorField", "#f46542");
			jRowArray.put(jRowObject);

			root.put("chartProperty", jRowArray);
			root.put("showVerticalGrid", true);

		} catch (JSONException e) {
			e.printStackTrace();
			this.chartDataProperty = null;
		}
	}

	/**
	 * Bar counterpart of the descriptor above. The field keeps the partly filled root if a put
	 * fails.
	 */
	private void setChartDataPropertyForBarGraph() {
		JSONObject root = new JSONObject();
		this.chartDataProperty = root;
		try {
			root.put("chartType", "stackedColumn");

			JSONArray jRowArray = new JSONArray();
			JSONObject jRowObject = new JSONObject();
			jRowObject.put("barColor", "#ffffff");
			jRowObject.put("barLegend", "Test");
			jRowObject.put("showBarLegend", false);
			jRowObject.put("YpropertyName", "Yvalue");
			jRowObject.put("XpropertyName", "");
			jRowObject.put("pointColorField", "#f46542");
			jRowArray.put(jRowObject);

			root.put("chartProperty", jRowArray);
			root.put("showVerticalGrid", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setBarXAxisType(String xAxisType) {
		this.xAxisType = xAxisType == null || TextUtils.isEmpty(xAxisType) ? "" : xAxisType;
	}

	public void setBarYAxisType(String yAxisType) {
		this.yAxisType = yAxisType == null || TextUtils.isEmpty(yAxisType) ? "" : yAxisType;
	}

	public void setBarMinRange(String minRange) {
		this.minRange = minRange == null || TextUtils.isEmpty(minRange) ? "0" : minRange;
	}

	/**
	 * Also sets the gap. In time mode both range ends are given a ":00" suffix when they lack a
	 * colon, and are then reduced to their hour parts.
	 */
	public void setBarMaxRange(String maxRange, int gap) {
		setBarGap(gap);
		this.maxRange = maxRange == null || TextUtils.isEmpty(maxRange) ? "0" : maxRange;

		// yAxisType must already be set, or the range stays as given.
		if (yAxisType.equals("time")) {
			if (!minRange.contains(":")) {
				minRange = (TextUtils.isEmpty(minRange) ? "0" : minRange) + ":00";
			}
			if (!this.maxRange.contains(":")) {
				this.maxRange += ":00";
			}

			ArrayList<GraphViewTime> arrGraphViewTime = calculateTime(minRange, this.maxRange);

			// Replaces both ends with the values read back from GraphViewTime. init and the label
			// code parse maxRange with Integer.parseInt, which needs text without a colon.
			minRange = String.valueOf(arrGraphViewTime.get(0).startTime);
			this.maxRange = String.valueOf(arrGraphViewTime.get(0).endTime);
		}
	}

	public void setBarStepSkipfromX(int stepSkipfromX) {
		this.stepSkipfromX = stepSkipfromX;
	}

	public void setBarStepSkipfromY(int stepSkipfromY) {
		this.stepSkipfromY = stepSkipfromY;
	}

	public void setBarGap(int gap) {
		this.gap = gap;
	}

	public void setBarXMinRange(int xMinRange) {
		this.xMinRange = xMinRange;
	}

	public void setBarXMaxRange(int xMaxRange) {
		this.xMaxRange = xMaxRange;
	}

	public void setLabelOnXAxis(boolean labelOnXAxis) {
		this.labelOnXAxis = labelOnXAxis;
	}

	public void setPointType(String pointType) {
		this.pointType = pointType;
	}

	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	public void setGraphTitle(String graphTitle) {
		this.graphTitle = graphTitle;
	}

	public void setTargetValue(int targetValue) {
		this.targetValue = targetValue;
	}

	/**
	 * Only this setter requests a redraw. After changing other settings on a view already on
	 * screen, call invalidate or this setter again.
	 */
	public void setArrGraphData(ArrayList<GraphData> arrGraphData) {
		this.arrGraphData = arrGraphData;
		invalidate();
	}

	public void setLabelSize(float labelSize) {
		this.labelSize = labelSize;
		// A size of 0 falls back to 10.
		if (labelSize == 0) {
			this.labelSize = 10f;
		}
	}

	public void setLabelTypeface(Typeface typeface) {
		this.labelTypeface = typeface;
	}

	public void setxGapCalculate(int xGapCalculate) {
		this.xGapCalculate = xGapCalculate;
	}

	public void setLabelColor(int color) {
		this.labelColor = color;

		// A colour value of 0 (fully transparent) falls back to black.
		if (color == 0) {
			this.labelColor = Color.BLACK;
		}
	}

	/**
	 * Flag for Vertical line on between points
	 */
	public void setVerticalLineBetPoints(boolean verticalLineBetPoints) {
		this.isVerticalLineBetPoints = verticalLineBetPoints;
	}

	/**
	 * Must hold at least as many colour resource IDs as there are GraphData series.
	 */
	public void setColorsData(int[] colorsData) {
		this.colorsData = colorsData;
	}

	public void setHorizontalLineColor(int horizontalLineColor) {
		this.horizontalLineColor = horizontalLineColor;
	}

	public void setTargetLineDisplay(boolean isTargetLineDisplay) {
		this.isTargetLineDisplay = isTargetLineDisplay;
	}

	public void setDayMode(boolean isDayMode) {
		this.isDayMode = isDayMode;
	}

	/**
	 * Scales by densityDpi / 160. For example, 205dp at 420 dpi gives 538.125 pixels.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public void setSleepTargetValue(String sleepTargetValue) {
		this.sleepTargetValue = sleepTargetValue;
	}

	/**
	 * When true, y labels on a time axis show the bare hour number instead of "HH:mm".
	 */
	public void setOnlyHourDisplay(boolean onlyHourDisplay) {
		isOnlyHourDisplay = onlyHourDisplay;
	}

	public void setyPadding(int yPadding) {
		this.yPadding = yPadding;
	}

	/**
	 * Should cover the plot area, since the background bands are drawn from 0 to this height.
	 */
	public void setGraphTotalHeight(int graphTotalHeight) {
		this.graphTotalHeight = graphTotalHeight;
	}
}
