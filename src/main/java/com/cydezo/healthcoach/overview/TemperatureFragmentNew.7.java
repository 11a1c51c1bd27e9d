/*
 * A fragment that shows temperature measurements in a list whose rows are an overview block, a
 * list header and one row per measurement. Inflating the overview row starts the loading: it
 * counts the measurements, reads the latest timestamp and fetches up to ten measurements on a
 * background thread. onPostExecute appends the results to temperatureMeasurementsArrayList and,
 * when requestFrom asks for it, fills the overview at currentPosition or at the measurement
 * matching overViewCurrentMeasurementId. A temperature-device disconnect event reloads the
 * overview and graph data. Tapping a measurement row opens TemperatureUpdateData for that
 * measurement's id.
 */
package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.dalnenor.bleapi.events.TemperatureDeviceConnected;
import com.dalnenor.bleapi.events.TemperatureDeviceDisconnected;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.squareup.otto.Subscribe;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener{   
	
	private static final  String TAG = TemperatureFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);
	
	/**
	 * requestFrom decides in onPostExecute whether the overview is filled and is reset to -1 after
	 * every fetch; currentPosition is stepped back when a fetch returns nothing;
	 * overViewCurrentMeasurementId of -1 means no particular measurement is targeted.
	 */
	private int noOfMeasurements,currentPosition,requestFrom,overViewCurrentMeasurementId;
	private String strLastTimestamp,currentGraphType;
	/**
	 * Indexed by getImageForStatus: 0 for the lowest temperature band, 1 for the middle band and 2
	 * for the highest band.
	 */
	private int[] temperatureIndicatorImages;
	private TextView tvCurrentTemperatureValue;
	private TemperatureDataHelper temperatureDataHelper;
	/**
	 * setNumbers parses the displayed value with oldDecimalFormat and writes it back with
	 * newDecimalFormat.
	 */
	private DecimalFormat oldDecimalFormat,newDecimalFormat;	
	/**
	 * Backs the list adapter; clearTempretureItems always keeps the first two entries, so
	 * measurement rows are appended after them.
	 */
	private List<TempretureItem> mTempretureItems ;
	/**
	 * Every non-empty fetch result is appended here with addAll, and its size decides whether the
	 * no-data view is hidden.
	 */
	private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList;
	
	private ListView temperatureListView;
	private LinearLayout mOverviewLayout;
	private LinearLayout mDataHeaderLayout;

	/**
	 * Set just before the graph data is fetched again after a device disconnect.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist;

	//Reformat the current temperature value from the old into the new number format
	private void setNumbers() {
		try {
			// The "-" placeholder is skipped, and any text the old format cannot parse throws and
			// is only printed.
			if (tvCurrentTemperatureValue != null&& !tvCurrentTemperatureValue.getText().toString().equals("-")) {
				tvCurrentTemperatureValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentTemperatureValue.getText().toString())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only once the overview layout has been found in an inflated overview row; otherwise
	 * nothing is loaded.
	 */
	private void initOverviewLayout(){
		if(mOverviewLayout != null){
			initializeOverviewVariables();
			updateViewForOverview();

			//Fetch Total Measurement Count
			noOfMeasurements = temperatureDataHelper.getMeasurementsCount();
			
			//Fetch Last Measurement TimeStamp
			strLastTimestamp = getLastTemperatureMeasurementTimestamp();  
			
			// With a known last timestamp, up to ten measurements at that time are fetched;
			// without one, the no-data handling runs instead.
			if(strLastTimestamp!=null && strLastTimestamp!=""){				
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(-1);
				measurementParam.setMeasurementTime(strLastTimestamp);
				measurementParam.setLimit(10);
				
				//Fetch Measurements for Data List and set Overview Data
				FetchTemperatureMeasurementTask dialistMeasurementTaskTask = new FetchTemperatureMeasurementTask();
				// THREAD_POOL_EXECUTOR lets this fetch run in parallel with other tasks instead of
				// waiting on AsyncTask's serial executor.
				dialistMeasurementTaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,measurementParam);
			}else{
				//No measurements available
				hideTextViewForNoData();
			}
		}
	}
	
	private void initFilterGraphDataListLayout(){
		initializeGraphVariables();
		updateViewForGraph();
	}
	
	/**
	 * Repeatedly removing index 2 shifts later items down, so a list of 5 loses three items (i =
	 * 5, 4, 3) and ends at size 2; lists of two or fewer are untouched.
	 */
	private void clearTempretureItems(){
		if(mTempretureItems != null && mTempretureItems.size()>2){
			for (int i = mTempretureItems.size(); i > 2; i--) {
				mTempretureItems.remove(2);
			}
		}
	}
	
	
	/*
	 * addTempretureItems method used to add measurement items to be displayed in Data List.
	 */
	private void addTempretureItems(List<TemperatureMeasurements> measurementsItems){
		// Each measurement becomes a LIST row, so the adapter renders it with the measurement item
		// layout.
		for (TemperatureMeasurements measurementItem : measurementsItems) {
			mTempretureItems.add(new TempretureItem(measurementItem, TempretureItem.LIST));
		}
	}

	/**
	 * Delivered by the Otto event bus, so it only fires while this fragment is registered on the
	 * bus.
	 */
	@Subscribe
	public void onTemperatureDeviceConnected(TemperatureDeviceConnected event) {		
		log.debug(TAG+"_TemperatureDeviceConnected Connect");
		setConnectionStatus(false);
	}

	/**
	 * A disconnect is treated as the end of a data transfer, and the views are refreshed with the
	 * new data.
	 */
	@Subscribe
	public void onTemperatureDataTransferFinish(TemperatureDeviceDisconnected event) {
		log.debug(TAG+"_TemperatureDeviceDisconnected disconnect in transfer finished");
		setDeviceConnectedRefreshView();
	}

	private void setDeviceConnectedRefreshView(){
		
		// If measurements are already loaded, only the overview is updated; otherwise a new fetch
		// is built around the last known timestamp.
		if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0)
			setTemperatureOverviewAfterUpdate();
		else{
			
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			Calendar localCalndar = Calendar.getInstance();
			MeasurementParam measurementParam = new MeasurementParam();
			measurementParam.setId(-1);
			measurementParam.setLimit(10);
			try {
				// A timestamp that does not match the pattern throws here; the catch below then
				// skips the fetch, but the graph update further down still runs.
				localCalndar.setTime(sdf.parse(strLastTimestamp));
				localCalndar.setTime(GraphDatalistHelper.getMaximumOfDay(localCalndar.getTime()));
				// The query time is the adjusted date formatted back with the same pattern that
				// was used to parse it.
				measurementParam.setMeasurementTime(sdf.format(localCalndar.getTime()));
				FetchTemperatureMeasurementTask fetchTemperatureMeasurementTask = new FetchTemperatureMeasurementTask(); 
				fetchTemperatureMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,measurementParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Update graph data
		isRecordUpdatedForGraphAndDatalist = true;
		FetchGraphMeasurementTask fetchGraphMeasurementTask = new FetchGraphMeasurementTask();
		fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
		
		setConnectionStatus(false);
	}
	
	//Percentage of the status indicator for the given temperature
	private int getPercentageForStatus(double temperature){
		if(Constants.TEMPERATURE_FORMAT.equalsIgnoreCase("Celsius")){
			if(temperature >= 38.0)
				return 73;
			if(temperature >= 37.5 && temperature <= 37.9)
				return 42;
			return 20;
		}
		if(temperature >= 100.23)
			return 73;
		if(temperature >= 99.5 && temperature <= 100.22)
			return 42;
		return 20;
	}
	
	//Indicator image for the given temperature
	private int getImageForStatus(double temperature){
		if(Constants.TEMPERATURE_FORMAT.equalsIgnoreCase("Celsius")){
			if(temperature >= 38.0)
				return temperatureIndicatorImages[2];
			else if(temperature >= 37.5 && temperature <= 37.9)
				return temperatureIndicatorImages[1];
			else
				return temperatureIndicatorImages[0];
		}
		if(temperature >= 100.23)
			return temperatureIndicatorImages[2];
		else if(temperature >= 99.5 && temperature <= 100.22)
			return temperatureIndicatorImages[1];
		else
			return temperatureIndicatorImages[0];
	}
	
	/**
	 * Renders three row types from mItems and handles taps on measurement rows through its own
	 * onClick.
	 */
	private class TemperatureListAdapter extends ArrayAdapter<TempretureItem> implements View.OnClickListener{

		/**
		 * dateFormat1 parses the stored date, dateFormat2 formats it for display, and dateFormat3
		 * parses the stored time, which carries a full date-time string.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date tempertureDateTime = null;
		private Context mContext = null;
		private List<TempretureItem> mItems = null;
		private LayoutInflater mInflater = null;
		/**
		 * oddRowBackground holds the list's even-row colour and evenRowBackground holds white;
		 * getView uses the first for odd positions.
		 */
		private int oddRowBackground = 0,evenRowBackground = 0;
		private int color;
		
		public TemperatureListAdapter(Context context, List<TempretureItem> items) {
			super(context, R.layout.temperature_portrait_list_item_new, items);
			this.mContext = context;
			this.mItems = items;
			this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// getActivity() is used, so the adapter has to be created while the fragment is
			// attached to an activity.
			oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
		}

        @Override
        public int getItemViewType(int position) {
            // The value must stay between 0 and NUMBER_OF_VIEWS - 1 so that ListView recycles each
            // row only into a view of the same type.
            return mItems.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return TempretureItem.NUMBER_OF_VIEWS;
        }

        /**
         * dateFormat2 keeps the pattern it was built with, so this must be called after
         * Constants.DATE_FORMAT changes for new dates to show in the new format.
         */
        public void setDateFormat(){
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		}
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TempretureItemHolder tempretureItemHolder = null;
			TempretureItem tempretureItem = mItems.get(position);
	        String strDate = "",strTime = ""; 
	       
			if(convertView == null){
			    tempretureItemHolder = new TempretureItemHolder();
				if(tempretureItem.viewType == TempretureItem.OVERVIEW){
					convertView = mInflater.inflate(R.layout.temperature_overview_layout, parent, false);
					// Every newly inflated overview row starts the overview loading and the graph
					// setup again.
					mOverviewLayout = (LinearLayout)convertView.findViewById(R.id.layoutOverview);
					initOverviewLayout();
					initFilterGraphDataListLayout();
				}
				else if(tempretureItem.viewType == TempretureItem.LIST_HEADER){
					convertView = mInflater.inflate(R.layout.temperature_list_header_layout, parent, false);
					mDataHeaderLayout = (LinearLayout)convertView.findViewById(R.id.layoutDatalistHeaderTemperature);
					initializeDatalistVariables();
				}
				else if(tempretureItem.viewType == TempretureItem.LIST){
					
					convertView = mInflater.inflate(R.layout.temperature_portrait_list_item_new, parent, false);
					
			        tempretureItemHolder.tvDate = (TextView)convertView.findViewById(R.id.label_date_range);
			        tempretureItemHolder.tvStartTime = (TextView)convertView.findViewById(R.id.label_time);
			        tempretureItemHolder.tvTempteture = (TextView)convertView.findViewById(R.id.label_temperature);
			        
			        tempretureItemHolder.dateview = convertView.findViewById(R.id.label_date_range);
			        tempretureItemHolder.timeview = convertView.findViewById(R.id.label_time);
			        tempretureItemHolder.temperatureview = convertView.findViewById(R.id.label_temperature);
			        
			        tempretureItemHolder.layoutGridArrow = (LinearLayout) convertView.findViewById(R.id.layoutGridArrow);
			        tempretureItemHolder.layout = (LinearLayout)convertView.findViewById(R.id.temperatureListRootLayout);
			        tempretureItemHolder.layoutArrow = (LinearLayout)convertView.findViewById(R.id.layoutGridArrow);
			        
				}
				
				// Overview and header views also get a holder, but its fields stay empty; only
				// LIST rows read the holder back.
				convertView.setTag(tempretureItemHolder);
			}
			else if(tempretureItem.viewType == TempretureItem.LIST)				
				tempretureItemHolder = (TempretureItemHolder)convertView.getTag();
		
			if(tempretureItem.viewType == TempretureItem.LIST){
				
				//On a parse error the unparsed value is shown
				try {											
					strDate = tempretureItem.measurement.getMeasurementDate();
					tempertureDateTime = dateFormat1.parse(strDate);
					strDate = dateFormat2.format(tempertureDateTime);
					strTime = tempretureItem.measurement.getMeasurementTime();
					tempertureDateTime = dateFormat3.parse(strTime);
					// The pattern follows the time-format setting: "24…" shows 14:05 and "12…"
					// shows 02:05 PM for the same time.
					if(Constants.TIME_FORMAT.startsWith("24"))
						dateFormat4 = new SimpleDateFormat("HH:mm",Locale.getDefault());
					else if(Constants.TIME_FORMAT.startsWith("12"))
						dateFormat4 = new SimpleDateFormat("hh:mm a",Locale.getDefault());
					strTime =  dateFormat4.format(tempertureDateTime);  
				} catch (ParseException e) {
					Log.e(TAG, "getView()",e);
					log.error("getView() - ",e);
				}
		
				// Rows alternate colours by position, so position 3 gets oddRowBackground and
				// position 4 gets evenRowBackground.
				if(position%2!=0)
					color = oddRowBackground;
				else
					color = evenRowBackground;	
				
				tempretureItemHolder.dateview.setBackgroundColor(color);
				tempretureItemHolder.timeview.setBackgroundColor(color);
				tempretureItemHolder.temperatureview.setBackgroundColor(color);
				tempretureItemHolder.layoutGridArrow.setBackgroundColor(color);
				
				tempretureItemHolder.tvDate.setText(strDate);
				tempretureItemHolder.tvStartTime.setText(strTime);
				
	        	if(Constants.TEMPERATURE_FORMAT.equals("Celsius")){						
	        		// Rounds to one decimal before formatting: 37.46 × 10 = 374.6, which rounds to
	        		// 375, giving 37.5.
	        		tempretureItemHolder.tvTempteture.setText(GewichtCalculations.getCulturedTemp(getActivity(), Math.round(tempretureItem.measurement.getCelsius()*10.0)/10.0));
				}else{
					tempretureItemHolder.tvTempteture.setText(GewichtCalculations.getCulturedTemp(getActivity(), Math.round(tempretureItem.measurement.getFahrenheit()*10.0)/10.0));    	
				} 
	        	
	        	// The adapter itself is the listener, and onClick finds the row from the clicked
	        	// view's list position.
	        	tempretureItemHolder.layout.setOnClickListener(this);
			}

			return convertView;
		}
		
		@Override
	    public void onClick(View v) {
	         // Only clicks on the row's root layout resolve to a position; any other view id gives
	         // -1 and is ignored.
	         final int position = (v.getId() == R.id.temperatureListRootLayout)? temperatureListView.getPositionForView(v):-1;   	        
	         if(position != -1){
		         TemperatureMeasurements huwMeasurement =  mItems.get(position).measurement;	         
				final Activity currentContext = getActivity();
				// These static values are set before the edit screen starts.
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = currentContext;
				
	         	Intent temperatureIntent = new Intent(currentContext, TemperatureUpdateData.class);
				temperatureIntent.putExtra("isUpdatedRecord", true);
				temperatureIntent.putExtra("id", huwMeasurement.getTemperatureMeasurementID());
				temperatureIntent.putExtra("orientation", 0);
				temperatureIntent.putExtra("dataListPosition", position);
				temperatureIntent.putExtra("currentPosition", currentPosition);
				// Request code 1024 identifies this edit request when the activity receives its
				// result.
				currentContext.startActivityForResult(temperatureIntent,1024);
	         }		
	    }
	}
	
	static class TempretureItemHolder{
		LinearLayout layout;
	    public TextView tvDate, tvStartTime, tvTempteture;
	    public View dateview, timeview,temperatureview;
	    LinearLayout layoutArrow,layoutGridArrow;
	}
	
	/**
	 * Pairs a measurement with a view type; OVERVIEW and LIST_HEADER rows carry no measurement of
	 * their own.
	 */
	private class TempretureItem implements Comparable<TempretureItem>{
	
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER=1;	
		public static final int LIST = 2;
		public static final int NUMBER_OF_VIEWS=3;
		public static final int DEFAULT_SIZE = 2;
		
		public TemperatureMeasurements measurement;
		public int viewType;
		
		public TempretureItem(TemperatureMeasurements measurement, int viewType) {
			super();
			this.measurement = measurement;
			this.viewType = viewType;
		}
		
		@Override
		public int compareTo(TempretureItem another) {
			// Returns 0 when the other item is a LIST row and 1 otherwise, whatever this item's
			// own type is.
			if(another.viewType == TempretureItem.LIST)
				return 0;
			else
				return 1;
		}
	}
	
	//Model for Measurement Param containing id,limit and date param
	private class MeasurementParam{
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getMeasurementTime() {
			return measurementTime;
		}
		public void setMeasurementTime(String measurementTime) {
			this.measurementTime = measurementTime;
		}
		public int getLimit() {
			return limit;
		}
		public void setLimit(int limit) {
			this.limit = limit;
		}
		private int id;
		private String measurementTime;
		private int limit;		
	}
	
	//AsyncTask to fetch Measurements from Params
	private class FetchTemperatureMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<TemperatureMeasurements>>{

		@Override
		protected ArrayList<TemperatureMeasurements> doInBackground(MeasurementParam... measurementParam) {
			// If no data helper is set, null is returned and onPostExecute takes the empty-result
			// branch.
			if(temperatureDataHelper != null)
				return temperatureDataHelper.getTempretureMeasurmentListByMeasurementTime(measurementParam[0].getId(), 
						measurementParam[0].getMeasurementTime(), measurementParam[0].getLimit());
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TemperatureMeasurements> result) {			
			if(result != null && result.size() > 0){
				// Results are appended rather than replacing the list, so indexes into it stay
				// valid across fetches.
				temperatureMeasurementsArrayList.addAll(result);		
				//Overview data loading
				if(requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()){
					
					// Looks for the measurement whose id matches overViewCurrentMeasurementId and
					// fills the overview at its index; if none matches, currentPosition is used.
					if(overViewCurrentMeasurementId != -1){
						for (TemperatureMeasurements measurement : temperatureMeasurementsArrayList) {

							if(measurement.getTemperatureMeasurementID() == overViewCurrentMeasurementId){
								setInitialData(temperatureMeasurementsArrayList.indexOf(measurement));
								break;
							}else setInitialData(currentPosition);
						}
					}
					else
						setInitialData(currentPosition);
				}
			}
			else{
				// An empty or null result disables the previous button and moves currentPosition
				// back by one, undoing the step that asked for more data.
				disablePreviousButton();
				currentPosition--;
			}

			enableDisableArrows();
			if(temperatureMeasurementsArrayList.size() <= 0)
				hideTextViewForNoData();
		
			// The reset means a later fetch only fills the overview if requestFrom is set again
			// before it runs.
			requestFrom = -1;
		}
	}
}
