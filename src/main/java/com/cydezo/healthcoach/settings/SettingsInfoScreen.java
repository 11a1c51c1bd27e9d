/*
 * Shows an HTML help text chosen by a checkpoint number from the launching intent. onCreate reads
 * the number, creates the data helper, finds the WebView and sets up the toolbar before
 * displayDeviceInfo runs, because that method uses all of them. Closing the screen also sets the
 * shared Constants.IS_NEW_TASK flag.
 */
package com.cydezo.healthcoach.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper;
import com.cydezo.util.BaseActivity;

public class SettingsInfoScreen extends BaseActivity {

	private static final String ACTIVITY = "ActivitySensor";
	private static final String PULSE = "PulseOximeter";
	private static final String SLEEP = "Sleep";
	private static final String TEMPERATURE = "Temperature";
	
	/** WebView used For displaying the Information to the Users. */
	private WebView informationWebView = null;

	/** Used for getting the Information For whichever Device User Might have selected. */
	private int currentCheckpoint = -1;
	private DeviceClassInfoDataHelper deviceClassInfoDataHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_information_screen);

		deviceClassInfoDataHelper = new DeviceClassInfoDataHelper(SettingsInfoScreen.this);
		Bundle bundle = getIntent().getExtras();
		// Without the key the checkpoint stays -1, and displayDeviceInfo then loads nothing.
		if(bundle != null && bundle.containsKey("currentCheckpoint"))
			currentCheckpoint = bundle.getInt("currentCheckpoint");

		informationWebView = (WebView) findViewById(R.id.informationWebView);

		displayToolbar();
		/*
         * Display the Information as per the Current CheckPoint.
		 */
		displayDeviceInfo();
	}

	private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView)toolbar.findViewById(R.id.ivInfo);
        TextView toolbar_textview = (TextView)toolbar.findViewById(R.id.tvSave);
        ivInfo.setVisibility(View.GONE);
        toolbar_textview.setVisibility(View.GONE);
    }

	/*
	 * Display the respective Info as per the current checkpoint.
	 */
	private void displayDeviceInfo() {
		// Checkpoints 0 and 1 use dedicated helper queries. Checkpoints 2, 3, 4 and 6 look up a
		// device class by name; for example, 3 loads the Sleep text. Checkpoint 5 wraps a string
		// resource in a black font tag. Any other value except -1 keeps this empty string, so an
		// empty page is loaded.
		String tempString = "";

		if (currentCheckpoint == 0) {
			tempString = deviceClassInfoDataHelper.getScaleInfo();
		} else if (currentCheckpoint == 1) {	
			tempString = deviceClassInfoDataHelper.getBloodpressureInfo();
		} else if (currentCheckpoint == 2) {
			tempString = deviceClassInfoDataHelper.getDeviceClassInfo(ACTIVITY);
		} else if (currentCheckpoint == 3) {
			tempString = deviceClassInfoDataHelper.getDeviceClassInfo(SLEEP);
		} else if (currentCheckpoint == 4) {
			tempString = deviceClassInfoDataHelper.getDeviceClassInfo(PULSE);
		} else if (currentCheckpoint == 6) {		
			tempString = deviceClassInfoDataHelper.getDeviceClassInfo(TEMPERATURE);
		}else if (currentCheckpoint == 5) {
			tempString = "<font color='black'>" + getResources().getString(R.string.ImperialUnit_Info);
			tempString = tempString+"</font>";
		}
		
		if (currentCheckpoint == -1)
			return;

		// The asset base URL lets relative image references in the HTML resolve to files under
		// assets/InfoImages.
		informationWebView.loadDataWithBaseURL("file:///android_asset/InfoImages/", tempString, "text/html", "utf-8", null);

		// A background of 0 is fully transparent, and layer type 1 is View.LAYER_TYPE_SOFTWARE, so
		// the WebView is drawn in software.
		informationWebView.setBackgroundColor(0);
		informationWebView.setLayerType(1, null);
	}

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
