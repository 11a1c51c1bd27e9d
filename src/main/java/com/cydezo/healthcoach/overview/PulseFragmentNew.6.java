/*
 * Shows one pulse oximeter record at a time from an in-memory list, with its average and
 * minimum/maximum SpO2, average pulse, start date and time, and a status marker slid along a
 * background scale. currentPosition picks the record from dataList, and the previous/next arrows
 * are enabled or disabled from that position and the noOfMeasurements count. onActivityResult
 * keeps the list in step with the edit screens: request 1021 adds a record, and request 1022
 * deletes or updates one, depending on the static Constants.pulse_record_delete flag. Both paths
 * then refresh the shared list adapter and refetch graph data on the thread pool.
 */
package com.cydezo.healthcoach.overview;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = PulseFragmentNew.class.getSimpleName();
	private TextView tvMeasurementTimestamp;

	private TextView tvCurrentspo2Value;
	private TextView tvPulselbl;
	private ImageView imgPulseOxiPrevious;
	private ImageView imgPulseOxiNext;
	private LinearLayout layoutPulseOxiPrevious;
	private LinearLayout layoutPulseOxiNext;
	private Handler mHandler;

	/**
	 * Values of the record shown now, copied in setInitialData; zero means no value and is
	 * displayed as "-".
	 */
	private int avgSPO2;
	private int avgPulse;
	private int minSPO2;
	private int maxSPO2;

	/**
	 * Records in display order; at index 0 the next arrow is disabled, and at the last counted
	 * index the previous arrow is disabled.
	 */
	ArrayList<POMeasurements> dataList;


	private int currentPosition;
	/**
	 * Kept apart from dataList.size(): the update path compares the two and checks whether the
	 * size is a multiple of 10 before re-inserting a record.
	 */
	private int noOfMeasurements;

	private TextView tvCurrentMinSpo2Value;
	private TextView tvCurrentMaxSpo2Value;
	private ImageView ivCurrentWHOPercentage;
	private ImageView ivCurrentWHOBackground;

	/**
	 * Fills every view from dataList[currentPosition], falling back to hideTextViewForNoData for a
	 * null list, an empty list, an out-of-range index or a null entry; it does not change the
	 * arrows itself.
	 */
	private void setInitialData(int currentPosition) {
		Log.d(TAG, "setInitialData" + currentPosition);
		if(dataList != null && dataList.size() > 0)
		{
			if(currentPosition >= 0 && currentPosition < dataList.size())
			{
				POMeasurements poMeasurement = dataList.get(currentPosition);
				if (poMeasurement != null) {
					Log.d(TAG, "setInitialData" + dataList.get(currentPosition));

					Log.d(TAG, "poMeasurement" + poMeasurement);

					avgSPO2 = poMeasurement.getSPO2AvgVal();
					avgPulse = poMeasurement.getPulseAvgVal();
					minSPO2 = poMeasurement.getSPO2MinVal();
					maxSPO2 = poMeasurement.getSPO2MaxVal();

					if(avgPulse == 0)
						tvPulselbl.setText("-");
					else
						tvPulselbl.setText(String.valueOf(avgPulse));

					if(avgSPO2 == 0)
						tvCurrentspo2Value.setText("-");
					else
						tvCurrentspo2Value.setText(String.valueOf(avgSPO2));

					if(maxSPO2 == 0)
						tvCurrentMaxSpo2Value.setText("-");
					else
						tvCurrentMaxSpo2Value.setText(String.valueOf(maxSPO2));

					if(minSPO2 == 0)
						tvCurrentMinSpo2Value.setText("-");
					else
						tvCurrentMinSpo2Value.setText(String.valueOf(minSPO2));

					// Only the maximum value's color is reset here; the other value views keep
					// their color.
					tvCurrentMaxSpo2Value.setTextColor(getResources().getColor(R.color.overview_status_unit));

					// Same test as avgSPO2 != 0, because the average view was set to "-" exactly
					// when the average is zero; with no average the marker keeps its last
					// visibility and position.
					if(! tvCurrentspo2Value.getText().toString().equals("-")){

						// position the status marker along the background scale, clamped to its width
						float backgroundWidth = ivCurrentWHOBackground.getWidth();
						// With a 480 px background, each unit is 10 px, so a percentage of 30 puts
						// the marker at 300 px, and 60 gives 600 px, which is clamped to 480;
						// before layout getWidth() returns 0, so the marker sits at 0.
						float x = (backgroundWidth / 48) * getPercentageForStatus(avgSPO2);
						if(x > ivCurrentWHOBackground.getWidth())
							x = ivCurrentWHOBackground.getWidth();

						ivCurrentWHOPercentage.setVisibility(View.VISIBLE);
						ivCurrentWHOPercentage.setImageResource(getImageForStatus(avgSPO2));

						ivCurrentWHOPercentage.setX(x);
					}

					setMeasurementDateTime(poMeasurement);
				}
				else
					hideTextViewForNoData();
			}
			else
			{
				hideTextViewForNoData();
			}
		}
		else
		{
			hideTextViewForNoData();
		}
	}

	/**
	 * Blanks the timestamp, shows "-" in every value view, hides the marker and disables both
	 * arrows.
	 */
	private void hideTextViewForNoData(){
		tvMeasurementTimestamp.setText("");
		tvCurrentspo2Value.setText("-");
		tvPulselbl.setText("-");
		tvCurrentMinSpo2Value.setText("-");
		ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
		tvCurrentMaxSpo2Value.setText("-");
		disablePreviousButton();
		disableNextButton();
	}

	private void disablePreviousButton() {
		layoutPulseOxiPrevious.setEnabled(false);
		imgPulseOxiPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}

	private void enablePreviousButton() {
		layoutPulseOxiPrevious.setEnabled(true);
		imgPulseOxiPrevious.setImageResource(R.drawable.white_arrow_pre);
	}

	private void disableNextButton() {
		layoutPulseOxiNext.setEnabled(false);
		imgPulseOxiNext.setImageResource(R.drawable.white_arrow_disable);
	}

	private void enableNextButton() {
		layoutPulseOxiNext.setEnabled(true);
		imgPulseOxiNext.setImageResource(R.drawable.white_arrow);
	}

	/**
	 * Index 0 disables next; index noOfMeasurements - 1 disables previous, so with one record both
	 * arrows are off.
	 */
	private void enableDisableArrows() {
		if(dataList != null && dataList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else{
				enableNextButton();
			}

			if(currentPosition + 1 == noOfMeasurements){
				disablePreviousButton();
			}else{
				enablePreviousButton();
			}
		}else{
			disableNextButton();
			disablePreviousButton();
		}
	}

	/**
	 * Shows the measurement's start date and time.
	 *
	 * @param measurement
	 */
	private void setMeasurementDateTime(POMeasurements measurement) {
		String dateTime;
		String tempTime;
		String finalDate;
		String fianlTime;
		String finalDateAndTime;
		dateTime = measurement.getStartDate();
		tempTime = measurement.getStartTime();
		Date date;
		// When both strings are empty, the timestamp view is left unchanged and keeps whatever it
		// showed before; if only one is empty, its parse throws and the catch blanks the view.
		if (dateTime.equals("") && tempTime.equals("")) {
		} else {
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				date = inputFormat.parse(dateTime);
				SimpleDateFormat finalSDF = new SimpleDateFormat(
                        Constants.DATE_FORMAT, Locale.getDefault());
				finalDate = finalSDF.format(date);


				SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// The start time holds a full date and time, so it needs its own pattern rather
				// than the date-only one above.
				date = SDF.parse(tempTime);

				// If TIME_FORMAT starts with neither "24" nor "12", SDF keeps the full input
				// pattern, and the output repeats the date with seconds.
				if (Constants.TIME_FORMAT.startsWith("24")) {
					SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
				} else if (Constants.TIME_FORMAT.startsWith("12")) {
					SDF = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}

				fianlTime = SDF.format(date);
				finalDateAndTime = finalDate + " " + fianlTime;
				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText(finalDateAndTime);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDateAndTime()", e);

				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText("");
				}
			}
		}
	}

	/**
	 * Set to true when a record is deleted or its start time changes, so those paths refetch
	 * rather than patch.
	 */
	private boolean isRecordDateUpdated;

	/**
	 * The host activity starts the edit screen, so the result with request code 1021 arrives there
	 * first; the static Constants fields are set before launch for the opened screen to read.
	 */
	private void openDataEditScreen() {
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		final Intent updateInfoIntent = new Intent(getActivity(), PulseUpdateData.class);
		updateInfoIntent.putExtra("isUpdatedRecord", false);
		updateInfoIntent.putExtra("orientation", 0);
		getActivity().startActivityForResult(updateInfoIntent,
				1021);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "pulseoxiFragmentNew" + " :: " + "onActivityResult :" + "RequestCode : " + requestCode + "  :: " + " ResultCode : " + resultCode);

		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == 1021) {

				Bundle bundle = data.getExtras();
				Log.d(TAG,">>>>>>>>>"+bundle);
				POMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurementBP");

				//PULSEOXI
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);


				// If the start date fails to parse, this stays at the current time, which always
				// passes the four-year check below.
				Calendar newCalendar=Calendar.getInstance();
				try {
						newCalendar.setTime(sdf2.parse(currentMeasurement.getStartDate()));
				}
				 catch (ParseException e) {
					 e.printStackTrace();
				}

				Calendar oldCalendar=Calendar.getInstance();
				// Cutoff of four years before now; only records dated on or after it trigger a
				// graph refetch.
				oldCalendar.set(Calendar.YEAR,oldCalendar.get(Calendar.YEAR)-4);

				if(dataList == null)
					dataList = new ArrayList<>();

				if(dataList.size() > 0){
					Date newDate = null;
					Date newestDataDate = null;
					Date oldestDataDate = null;
					try {

						oldestDataDate = sdf.parse(dataList.get(0)
								.getStartTime());
						newDate = sdf.parse(currentMeasurement.getStartTime());
						newestDataDate = sdf.parse(dataList.get(dataList.size() - 1)
								.getStartTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if(newDate != null && newestDataDate != null && oldestDataDate != null && newDate.getTime()>newestDataDate.getTime()) // newly added record is newer than the last record in the list
					{
						// A record newer than the last entry and not older than the first goes to
						// index 0 and becomes the shown record, with next disabled and previous
						// enabled only if another record exists.
						if(newDate.getTime() >= oldestDataDate.getTime())
						{
							dataList.add(0, currentMeasurement);
							currentPosition = 0;
							setInitialData(currentPosition);
							disableNextButton();
							if(dataList.size() > 1)
								enablePreviousButton();

						}else{
							dataList.add(currentMeasurement);
							Collections.sort(dataList);
							enableDisableArrows();
						}

						noOfMeasurements ++;
					}
					else if(dataList.size() == noOfMeasurements) {
						dataList.add(currentMeasurement);
						Collections.sort(dataList);
						noOfMeasurements ++;
						enablePreviousButton();
					}
				}else{
					// First record in an empty list: it is shown at once, and both arrows end up
					// disabled.
					dataList.add(currentMeasurement);
					noOfMeasurements = 1;

					currentPosition = 0;
					setInitialData(currentPosition);
					disablePreviousButton();
				}
				if (newCalendar.getTimeInMillis()>= oldCalendar.getTimeInMillis()){
					FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
					fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
				}
			}
			else if (requestCode == 1022) {

				//DELETE ACTIONS OR UPDATE ACTIONS

				if(Constants.pulse_record_delete){
					// The flag is cleared first, so a later 1022 result is treated as an update
					// unless it is set again.
					Constants.pulse_record_delete = false;
					if(dataList != null && dataList.size() > 0){
						// A missing extra yields 0, and the search then looks for a record with id
						// 0.
						int delRecordId = data.getIntExtra("DeletedRecordId", 0);
						try {
							int index = -1;
							if (dataList != null) {
								for (POMeasurements poMeasurement : dataList) {
									if (poMeasurement.getPOMeasurementId() == delRecordId) {
										index = dataList.indexOf(poMeasurement);
										break;
									}
								}
								if(index > -1){
									dataList.remove(index);
									noOfMeasurements --;
								}

								if(noOfMeasurements > 0){
									// When the shown record was deleted, the view steps back one
									// place, staying at 0 for the first entry. Deleting an earlier
									// record moves the position back so it keeps the shown record.
									if(index == currentPosition){
										if(index > 0){
											currentPosition = currentPosition - 1;
										}
										setInitialData(currentPosition);
									}else if(index > -1 && index < currentPosition){
										currentPosition = currentPosition - 1;
									}
								}else{
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							// The list item at the shared index is removed whether or not the
							// record was found in dataList; any exception in this block is only
							// printed.
							isRecordDateUpdated = true;
							mPulseOxiItems.remove(Constants.pulse_list_itemposition);
							mAdapter.notifyDataSetChanged();
							FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
							fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}else{
					Bundle bundle = data.getExtras();
					// Index into mPulseOxiItems of the edited item, read from the same static
					// field that the delete path uses.
					final int position = Constants.pulse_list_itemposition;
					POMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurementBP");
					SimpleDateFormat sdf = null;
					Date newDate = null;
					Date newestDataDate = null;
					Date oldestDataDate = null;


					if(currentMeasurement != null)
					{
						if(dataList != null && dataList.size() > 0){
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

							try {
								// All three times are parsed before the old copy is removed, so
								// later comparisons use the list's boundaries as they were before
								// the edit.
								newDate = sdf.parse(currentMeasurement.getStartTime());
								newestDataDate = sdf.parse(dataList.get(dataList.size() - 1)
										.getStartTime());
								oldestDataDate = sdf.parse(dataList.get(0)
										.getStartTime());
								int index = -1;
								for (POMeasurements poMeasurement : dataList) {
									if (poMeasurement.getPOMeasurementId() == currentMeasurement.getPOMeasurementId()) {
										index = dataList.indexOf(poMeasurement);
										break;
									}
								}

								// The old copy is replaced by the edited one; if no copy is found
								// by id, the list is left as is.
								if (index > -1) {
									dataList.remove(index);
									noOfMeasurements --;

									if(dataList.size() > 0){
										if(newDate.getTime() > oldestDataDate.getTime()){
											dataList.add(0, currentMeasurement);
											noOfMeasurements ++;
										}else {
											// Worked case: with 10 entries left after removal and
											// a count of 19, both conditions fail, so the record
											// stays out of the list while the count remains
											// lowered.
											if (newDate.getTime() < newestDataDate.getTime() && (dataList.size() % 10 != 0 || dataList.size() == noOfMeasurements)) {
												// newly added record older date then last record
												dataList.add(dataList.size() - 1, currentMeasurement);
												noOfMeasurements ++;

												Collections.sort(dataList);
											} else if(dataList.size() % 10 != 0) {
												dataList.add(currentMeasurement);
												noOfMeasurements ++;
												Collections.sort(dataList);
											}
										}
									}else{
										dataList.add(currentMeasurement);
										noOfMeasurements ++;
									}
								}

								// currentPosition is not moved here, so the view shows whatever
								// record now sits at that index.
								setInitialData(currentPosition);
								enableDisableArrows();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						// SimpleDateFormat.parse(String) ignores trailing text, so the seconds in
						// the stored times are dropped and the comparison is to the minute.
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
						try {
							long currentDate = sdf1.parse(currentMeasurement.getStartTime()).getTime();
							long prevDate = sdf1.parse(mPulseOxiItems.get(position).measurement.getStartTime()).getTime();
							// Same minute and same id means only values changed: the list item is
							// patched in place and the graph is redrawn from the posted runnable;
							// any other case refetches the graph.
							if(currentDate == prevDate && currentMeasurement.getPOMeasurementId() == mPulseOxiItems.get(position).measurement.getPOMeasurementId())
							{
								// Posted rather than called, so fillData runs later on mHandler's
								// thread, not inline.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										fillData(currentSelectedGraph);
									}
								});

								mPulseOxiItems.get(position).measurement = currentMeasurement;
								mAdapter.notifyDataSetChanged();
							}else{
								isRecordDateUpdated = true;
								FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
								fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
							}

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
	}

	/**
	 * currentGraphType is passed to every graph fetch, and currentSelectedGraph to fillData.
	 */
	private String currentSelectedGraph;
	private String currentGraphType;
	private BloodPressureListAdapter mAdapter;
	/**
	 * Items behind mAdapter, addressed by Constants.pulse_list_itemposition in both the delete and
	 * update paths.
	 */
	private List<PulseOxiItem> mPulseOxiItems;
}
