/*
 * Shows one scale measurement from a list: weight, BMI, body fat, water and muscle as text, each
 * coloured by status with an indicator image placed along a background bar. For each metric,
 * getRangeForStatusSeekbar finds which segment of a GewichtCalculations range table the value
 * falls in, and getPercentageForStatus turns that segment into a position on a 0–99 or 0–98 scale.
 * getColorForStatus and getImageForStatus pick the band's colour resource and drawable from arrays
 * that initializeStatusColors must fill first. loadChart separately starts a background fetch of
 * graph data.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	/**
	 * Log tag used when parsing the measurement date or time fails in setMeasurementDateTime.
	 */
	private static final String TAG = WeightFragmentNew.class.getCanonicalName();
	/**
	 * Set to true by loadChart each time the chart starts over in week mode.
	 */
	private boolean isGraphReset = false;
	private int currentGraphMode;
	private String currentGraph;
	private String currentGraphType;
	private String currentGraphModeText;
	/**
	 * Measurements that setInitialData indexes into; null or empty leads to the no-data
	 * placeholders.
	 */
	private ArrayList<ScaleMeasurement> mWeightMeasurementList;
	private TextView tvCurrentWeightValue, tvCurrentBMIValue, tvCurrentBodyfatValue, tvCurrentWaterValue, tvCurrentMuscleValue,
			tvMeasurementTimestamp;

	/**
	 * Values of the measurement shown last; userWeight is in kilograms or pounds depending on the
	 * unit setting checked in setInitialData.
	 */
	private double userWeight, userBmiData, userBodyFatData, userMuscleData, userWaterData;
	/**
	 * These hold resource IDs, not colour values: indices 0–3 are the low, medium, high and very
	 * high bands for BMI and body fat, and 0–2 the three bands for water and muscle. They stay
	 * zero until initializeStatusColors runs, so it has to run before any status lookup.
	 */
	private int[] bmiBodyfatColors = new int[4], waterMuscleColors = new int[3];
	private int[] bmiBodyfatImages = new int[4], waterMuscleImages = new int[3];
	/**
	 * Formats BMI and the three percentages; it must be assigned before setInitialData meets any
	 * positive value.
	 */
	private DecimalFormat newDecimalFormat;

	/**
	 * Fills the summary views from the measurement at the given index, or shows placeholders when
	 * the list is null or empty, the index is out of range, or the entry is null.
	 */
	private void setInitialData(int measurementsPosition) {
		if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
			if (measurementsPosition >= 0 && measurementsPosition < mWeightMeasurementList.size()) {
				ScaleMeasurement measurementDBEntity = mWeightMeasurementList.get(measurementsPosition);
				if (measurementDBEntity != null) {
					userBmiData = measurementDBEntity.getBMI();
					userBodyFatData = measurementDBEntity.getBodyFatPct();
					userMuscleData = measurementDBEntity.getMusclePct();
					userWaterData = measurementDBEntity.getWaterPct();
					// If METRIC_FORMAT matches neither unit, userWeight keeps whatever value it
					// held from the previous measurement.
					if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
						userWeight = measurementDBEntity.getWeightKg();
					} else if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
						userWeight = measurementDBEntity.getWeightPound();
					}

					if (tvCurrentWeightValue != null) {
							tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userWeight));
					}

					String bmiText;
					// Zero or negative means the scale gave no value, so the indicator is hidden
					// and a dash is shown.
					if (userBmiData <= 0) {
						ivBMIPercentage.setVisibility(View.INVISIBLE);
						tvCurrentBMIValue.setTextColor(Color.BLACK);
						bmiText = "-";
					} else {
						bmiText = newDecimalFormat.format(userBmiData);
						tvCurrentBMIValue.setTextColor(getResources().getColor(getColorForStatus(userBmiData, "BMI")));
						// getWidth() returns an int, but dividing by 99.0F makes this float
						// arithmetic. Dividing by 99 makes the highest BMI percentage of 99 land
						// exactly on the bar's right edge. Example: a 300 px bar and percentage 37
						// give 300 / 99 × 37 ≈ 112.1. If the bar has not been laid out yet, its
						// width is 0 and the indicator sits at x 0.
						float seekbar_x_cordinates = (ivCurrentBMIBackground.getWidth() / 99.0F) * (getPercentageForStatus(userBmiData, "BMI"));
						// Clamps the indicator to the bar width, for any percentage above the
						// divisor.
						if (seekbar_x_cordinates > ivCurrentBMIBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentBMIBackground.getWidth();
						}
						ivBMIPercentage.setVisibility(View.VISIBLE);
						ivBMIPercentage.setImageResource(getImageForStatus(userBmiData, "BMI"));
						ivBMIPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentBMIValue != null) {
						tvCurrentBMIValue.setText(bmiText);
					}

					String waterText;
					if (userWaterData <= 0) {
						ivWaterPercentage.setVisibility(View.INVISIBLE);
						tvCurrentWaterValue.setTextColor(Color.BLACK);
						waterText = "-";
					} else {
						waterText = newDecimalFormat.format(userWaterData) + "%";
						tvCurrentWaterValue.setTextColor(getResources().getColor(getColorForStatus(userWaterData, "Water")));
						// Water and muscle divide by 98 because their scale in
						// getPercentageForStatus tops out at 98 rather than 99.
						float seekbar_x_cordinates = (ivCurrentWaterBackground.getWidth() / 98.0F) * (getPercentageForStatus(userWaterData, "Water"));
						if (seekbar_x_cordinates > ivCurrentWaterBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentWaterBackground.getWidth();
						}
						ivWaterPercentage.setVisibility(View.VISIBLE);
						ivWaterPercentage.setImageResource(getImageForStatus(userWaterData, "Water"));
						ivWaterPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentWaterValue != null) {
						tvCurrentWaterValue.setText(waterText);
					}

					String bodyFatText;
					if (userBodyFatData <= 0) {
						ivBodyfatPercentage.setVisibility(View.INVISIBLE);
						tvCurrentBodyfatValue.setTextColor(Color.BLACK);
						bodyFatText = "-";
					} else {
						bodyFatText = newDecimalFormat.format(userBodyFatData) + "%";
						tvCurrentBodyfatValue.setTextColor(getResources().getColor(getColorForStatus(userBodyFatData, "Bodyfat")));
						float seekbar_x_cordinates = (ivCurrentBodyfatBackground.getWidth() / 99.0F) * (getPercentageForStatus(userBodyFatData, "Bodyfat"));
						if (seekbar_x_cordinates > ivCurrentBodyfatBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentBodyfatBackground.getWidth();
						}
						ivBodyfatPercentage.setVisibility(View.VISIBLE);
						ivBodyfatPercentage.setImageResource(getImageForStatus(userBodyFatData, "Bodyfat"));
						ivBodyfatPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentBodyfatValue != null) {
						tvCurrentBodyfatValue.setText(bodyFatText);
					}

					// Preset to a dash here, unlike the other metrics, but the outcome is the
					// same: only a positive value replaces it.
					String muscleText = "-";
					if (userMuscleData <= 0) {
						ivMusclePercentage.setVisibility(View.INVISIBLE);
						tvCurrentMuscleValue.setTextColor(Color.BLACK);
					} else {
						muscleText = newDecimalFormat.format(userMuscleData) + "%";
						tvCurrentMuscleValue.setTextColor(getResources().getColor(getColorForStatus(userMuscleData, "Muscle")));
						float seekbar_x_cordinates = (ivCurrentMuscleBackground.getWidth() / 98.0F) * (getPercentageForStatus(userMuscleData, "Muscle"));
						if (seekbar_x_cordinates > ivCurrentMuscleBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentMuscleBackground.getWidth();
						}
						ivMusclePercentage.setVisibility(View.VISIBLE);
						ivMusclePercentage.setImageResource(getImageForStatus(userMuscleData, "Muscle"));
						ivMusclePercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentMuscleValue != null) {
						tvCurrentMuscleValue.setText(muscleText);
					}
					// The timestamp is updated only on this path; every no-data branch clears it
					// in hideTextViewForNoData instead.
					setMeasurementDateTime(measurementDBEntity);
				} else {
					hideTextViewForNoData();
				}
			} else {
				hideTextViewForNoData();
			}
		} else {
			hideTextViewForNoData();
		}
	}

	/**
	 * Resets every value to a dash in black, hides all four indicators and disables both
	 * navigation arrows, so nothing can be stepped through while no measurement is shown.
	 */
	private void hideTextViewForNoData() {
		tvMeasurementTimestamp.setText("");
		tvCurrentWeightValue.setText("-");
		tvCurrentBMIValue.setText("-");
		tvCurrentBMIValue.setTextColor(Color.BLACK);
		tvCurrentBodyfatValue.setText("-");
		tvCurrentBodyfatValue.setTextColor(Color.BLACK);
		tvCurrentWaterValue.setText("-");
		tvCurrentWaterValue.setTextColor(Color.BLACK);
		tvCurrentMuscleValue.setText("-");
		tvCurrentMuscleValue.setTextColor(Color.BLACK);
		ivBMIPercentage.setVisibility(View.INVISIBLE);
		ivWaterPercentage.setVisibility(View.INVISIBLE);
		ivBodyfatPercentage.setVisibility(View.INVISIBLE);
		ivMusclePercentage.setVisibility(View.INVISIBLE);
		disablePreviousButton();
		disableNextButton();
	}

	/**
	 * Each arrow is switched both by setEnabled on its layout and by swapping to a greyed or
	 * normal drawable, so the enable and disable helpers must be changed together.
	 */
	private void disablePreviousButton() {
		layoutWeightPrevious.setEnabled(false);
		imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}

	private void enablePreviousButton() {
		layoutWeightPrevious.setEnabled(true);
		imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre);
	}

	private void disableNextButton() {
		layoutWeightNext.setEnabled(false);
		imgWeightNext.setImageResource(R.drawable.white_arrow_disable);
	}

	private void enableNextButton() {
		layoutWeightNext.setEnabled(true);
		imgWeightNext.setImageResource(R.drawable.white_arrow);
	}

	/**
	 * Builds the timestamp label from the measurement's separate date and time strings,
	 * reformatted with the app's date and time settings.
	 */
	private void setMeasurementDateTime(ScaleMeasurement measurementDBEntity) {
		String dateString = measurementDBEntity.getMeasurementDate();
		String timeString = measurementDBEntity.getMeasurementTime();
		// Returns early only when both strings are empty, leaving the previous label text in
		// place. If only one is empty, parsing throws below and the label is cleared.
		if(dateString.equals("") && timeString.equals("")) {
			return;
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date date = formatter.parse(dateString);
			// Convert the date format
			String inputDateStr = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault()).format(date);

			// The time string is parsed with a full date-time pattern, so it must hold a value
			// like yyyy-MM-dd HH:mm:ss; a bare HH:mm:ss would fail to parse.
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date time = formatter.parse(timeString);
			String timePattern;
			// If TIME_FORMAT starts with neither "24" nor "12", the formatter keeps the full
			// date-time pattern, and the output repeats the date and includes seconds.
			if (Constants.TIME_FORMAT.startsWith("24")) {
				timePattern = "HH:mm";
				formatter = new SimpleDateFormat(timePattern, Locale.getDefault());
			} else if (Constants.TIME_FORMAT.startsWith("12")) {
				timePattern = "hh:mm a";
				formatter = new SimpleDateFormat(timePattern, Locale.getDefault());
			}
			String timeValue = formatter.format(time);

			if (tvMeasurementTimestamp != null) {
				tvMeasurementTimestamp.setText(inputDateStr + " " + timeValue);
			}
		} catch (Exception e) {
			// Any parse error ends here; the label is cleared rather than left showing an older
			// measurement's time.
			Log.e(TAG, "setDateAndTime()", e);
			if (tvMeasurementTimestamp != null) {
				tvMeasurementTimestamp.setText("");
			}
		}
	}

	/**
	 * Fills the band lookup arrays: BMI and body fat share four bands, water and muscle share
	 * three. Each colour index lines up with the drawable at the same index.
	 */
	private void initializeStatusColors() {
		bmiBodyfatColors[0] = R.color.overview_status_low_value_1;
		bmiBodyfatColors[1] = R.color.overview_status_medium_value_1;
		bmiBodyfatColors[2] = R.color.overview_status_high_value_1;
		bmiBodyfatColors[3] = R.color.overview_status_veryhigh_value_1;

		bmiBodyfatImages[0] = R.drawable.lowvalueindicator;
		bmiBodyfatImages[1] = R.drawable.indicator_normal;
		bmiBodyfatImages[2] = R.drawable.highvalueindicator;
		bmiBodyfatImages[3] = R.drawable.indicator_high;

		waterMuscleColors[0] = R.color.overview_status_low_value_2;
		waterMuscleColors[1] = R.color.overview_status_medium_value_2;
		waterMuscleColors[2] = R.color.overview_status_high_value_2;

		waterMuscleImages[0] = R.drawable.lowvalueindicator;
		waterMuscleImages[1] = R.drawable.normalvalueindicator;
		waterMuscleImages[2] = R.drawable.indicator_normal;
	}

	/**
	 * Returns a colour resource ID for the band the value falls in. BMI and body fat split row 0
	 * of their range table at indices 3, 12 and 21, water at 9 and 23, and muscle at 6 and 20.
	 * Upper bounds are inclusive. Example: a BMI above r[0][3] and up to r[0][12] gets the medium
	 * colour. A value of exactly 0 gets the lowest BMI colour for every status, and an unknown
	 * status returns 0.
	 */
	public int getColorForStatus(double value, String status) {
		int currentColorStatus = 0;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		if (value != 0) {
			if ("Bodyfat".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBodyfatRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatColors[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatColors[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[3];
			} else if ("BMI".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBmiRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatColors[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatColors[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[3];
			} else if ("Water".equals(status)) {
				double[][] rangeArrayWater = gewichtCalculations.getWaterRange();
				if (value >=0.0 && value <= rangeArrayWater[0][9])
					currentColorStatus = waterMuscleColors[0];
				else if (value > rangeArrayWater[0][9] && value <= rangeArrayWater[0][23])
					currentColorStatus = waterMuscleColors[1];
				else if (value > rangeArrayWater[0][23])
					currentColorStatus = waterMuscleColors[2];
			} else if ("Muscle".equals(status)) {
				double[][] rangeArrayMuscle = gewichtCalculations.getMuscleRange();
				if (value >=0.0 && value <= rangeArrayMuscle[0][6])
					currentColorStatus = waterMuscleColors[0];
				else if (value > rangeArrayMuscle[0][6] && value <= rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleColors[1];
				else if (value > rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleColors[2];
			}
		} else {
			currentColorStatus = bmiBodyfatColors[0];
		}
		return currentColorStatus;
	}

	/**
	 * Mirrors getColorForStatus with the same thresholds but returns a drawable ID. The water and
	 * muscle top band uses indicator_normal, the same drawable as the BMI and body fat medium
	 * band.
	 */
	public int getImageForStatus(double value, String status) {
		int currentColorStatus = 0;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		if (value != 0) {
			if ("Bodyfat".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBodyfatRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatImages[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatImages[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[3];
			} else if ("BMI".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBmiRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatImages[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatImages[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[3];
			} else if ("Water".equals(status)) {
				double[][] rangeArrayWater = gewichtCalculations.getWaterRange();
				if (value >=0.0 && value <= rangeArrayWater[0][9])
					currentColorStatus = waterMuscleImages[0];
				else if (value > rangeArrayWater[0][9] && value <= rangeArrayWater[0][23])
					currentColorStatus = waterMuscleImages[1];
				else if (value > rangeArrayWater[0][23])
					currentColorStatus = waterMuscleImages[2];
			} else if ("Muscle".equals(status)) {
				double[][] rangeArrayMuscle = gewichtCalculations.getMuscleRange();
				if (value >=0.0 && value <= rangeArrayMuscle[0][6])
					currentColorStatus = waterMuscleImages[0];
				else if (value > rangeArrayMuscle[0][6] && value <= rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleImages[1];
				else if (value > rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleImages[2];
			}
		} else {
			currentColorStatus = bmiBodyfatImages[0];
		}
		return currentColorStatus;
	}

	/**
	 * Turns the segment index from getRangeForStatusSeekbar into a horizontal position. The
	 * segment ends match the colour thresholds (3/12/21, 9/23 and 6/20), so each band gets its own
	 * stretch of the bar. An unknown status yields -1, which passes through unchanged.
	 */
	public int getPercentageForStatus(double value, String status) {
		int seekbar = getRangeForStatusSeekbar(value, status);
		// values outside the known segments are passed through unchanged
		int percentage = seekbar;
		if ("Bodyfat".equals(status) || "BMI".equals(status)) {
			// BMI and body fat use four quarters of about 25 points each. Segments 1–2 give 8 and
			// 16, segment 3 gives 24, and segment 7 gives 25 + (7 − 3) × 3 = 37. Segment 11
			// reaches 49, the same as the cap for 12. Segment 30, the value above the last
			// boundary, gives 99.
			if (seekbar <= 3) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 3) {
					percentage = 24;
				} else {
					percentage = seekbar * 8;
				}
			} else if (seekbar > 3 && seekbar <= 12) {
				if (seekbar == 4) {
					percentage = 25;
				} else if (seekbar == 12) {
					percentage = 49;
				} else {
					percentage = 25 + ((seekbar - 3) * 3);
				}
			} else if (seekbar > 12 && seekbar <= 21) {
				if (seekbar == 13) {
					percentage = 50;
				} else if (seekbar == 21) {
					percentage = 74;
				} else {
					percentage = 50 + ((seekbar - 12) * 3);
				}
			} else if (seekbar > 21 && seekbar <= 30) {
				if (seekbar == 22) {
					percentage = 75;
				} else if (seekbar == 30) {
					percentage = 99;
				} else {
					percentage = 75 + ((seekbar - 21) * 3);
				}
			}
		} else if ("Water".equals(status)) {
			// Water uses three thirds of about 33 points each. Segment 5 gives 15, segment 16
			// gives 33 + (16 − 9) × 2 = 47, segment 29 gives 66 + 6 × 4 = 90, and segment 30 gives
			// 98.
			if (seekbar <= 9) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 9) {
					percentage = 32;
				} else {
					percentage = seekbar * 3;
				}
			} else if (seekbar > 9 && seekbar <= 23) {
				if (seekbar == 10) {
					percentage = 33;
				} else if (seekbar == 23) {
					percentage = 65;
				} else {
					percentage = 33 + ((seekbar - 9) * 2);
				}
			} else if (seekbar > 23 && seekbar <= 30) {
				if (seekbar == 24) {
					percentage = 66;
				} else if (seekbar == 30) {
					percentage = 98;
				} else {
					percentage = 66 + ((seekbar - 23) * 4);
				}
			}
		} else if ("Muscle".equals(status)) {
			// Muscle follows the same thirds but with boundaries 6 and 20. Segment 19 gives 33 +
			// 13 × 2 = 59, segment 29 gives 66 + 9 × 3 = 93, and segment 30 gives 98.
			if (seekbar <= 6) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 6) {
					percentage = 32;
				} else {
					percentage = seekbar * 3;
				}
			} else if (seekbar > 6 && seekbar <= 20) {
				if (seekbar == 7) {
					percentage = 33;
				} else if (seekbar == 20) {
					percentage = 65;
				} else {
					percentage = 33 + ((seekbar - 6) * 2);
				}
			} else if (seekbar > 20 && seekbar <= 30) {
				if (seekbar == 21) {
					percentage = 66;
				} else if (seekbar == 30) {
					percentage = 98;
				} else {
					percentage = 66 + ((seekbar - 20) * 3);
				}
			}
		}
		return percentage;
	}

	/**
	 * Returns the index of the first segment of row 0 of the status's range table that contains
	 * the value, or 30 when the value is above the last boundary. Segment 0 is the range from 0 up
	 * to r[0][0]; segment i is r[0][i−1] up to r[0][i], lower bound inclusive. An unknown status
	 * returns -1. Despite the variable's name, the result is a segment index, not a colour.
	 */
	public int getRangeForStatusSeekbar(double value, String status) {
		int currentColorStatus = -1;
		boolean isArrayLoop = false;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		double rangeArray[][] = null;
		if ("Bodyfat".equals(status)) {
			rangeArray = gewichtCalculations.getBodyfatRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("BMI".equals(status)) {
			rangeArray = gewichtCalculations.getBmiRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("Water".equals(status)) {
			rangeArray = gewichtCalculations.getWaterRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("Muscle".equals(status)) {
			rangeArray = gewichtCalculations.getMuscleRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		}

		if (isArrayLoop) {
			// The scan relies on row 0 being in ascending order; the first match ends it.
			for (int i = 0; i < rangeArray[0].length; i++) {
				if (i == 0) {
					// A value of 0 or below never matches the first segment. Like a value exactly
					// equal to the last boundary, it matches nothing and leaves the result at 0,
					// which getPercentageForStatus maps to position 0.
					if (value > 0 && value < rangeArray[0][i]) {
						currentColorStatus = i;
						break;
					}
				} else {
					if (value >= rangeArray[0][i - 1] && value < rangeArray[0][i]) {
						currentColorStatus = i;
						break;
					} else if ((i == rangeArray[0].length - 1) && (value > rangeArray[0][rangeArray[0].length - 1])) {
						// above the last range boundary: top of the scale
						currentColorStatus = 30;
						break;
					}
				}
			}
		}

		return currentColorStatus;
	}

	private LinearLayout layoutWeightPrevious, layoutWeightNext;
	private ImageView imgWeightPrevious, imgWeightNext, ivCurrentBMIBackground, ivCurrentBodyfatBackground, ivCurrentWaterBackground, ivCurrentMuscleBackground,
			ivBMIPercentage, ivBodyfatPercentage, ivWaterPercentage, ivMusclePercentage;

	/**
	 * Resets the chart to week mode and fetches its data again. currentGraphType must already be
	 * set, because it is the task's only argument.
	 */
	private void loadChart() {
		initChart();
		setRenderingStyle();
		currentGraphModeText = "Week";
		isGraphReset = true;
		currentGraph = "Week";
		currentGraphMode = -1;
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets this fetch run in parallel with other
		// AsyncTasks instead of queuing behind them on the serial default.
		FetchGraphMeasurementTask task = new FetchGraphMeasurementTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						currentGraphType
				});
	}
}
