/*
 * Shows an introduction message, then opens AppTour when the next button is tapped. It forwards
 * the "From", "ACTION" and "ACTION_URL" values it received and finishes itself. The message
 * depends on the guest flag and on "From". The back key is ignored, and finish() sets the new-task
 * flag.
 */
package com.cydezo.healthcoach.apptour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.more.AppTour;
import com.cydezo.util.BaseActivity;

public class AppTourIntroductionScreen extends BaseActivity {

	private LinearLayout layoutTourIntroductionBtnNext = null;
	/**
	 * Defaults used when no extras arrive: 0, 0 and "home/".
	 */
	private int from = 0;
	private int action = 0;
	private String appTourUrl = "home/";
	private TextView tvIntroductionMessage = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        setContentView(R.layout.activity_app_tour_introduction);
        displaytoolbar();
        // With no extras the defaults above stay. With extras, missing keys fall back to the same
        // defaults through getInt and getString.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			from = extras.getInt("From",0);
			action = extras.getInt("ACTION",0);
			appTourUrl = extras.getString("ACTION_URL","home/");
		}
        tvIntroductionMessage = (TextView)findViewById(R.id.tvIntroductionMessage);
        // Only a guest with From equal to 0 gets the guest wording; any other combination shows
        // the standard message.
        if(Constants.IS_GUEST){
            if(from==0){
                tvIntroductionMessage.setText(getResources().getString(R.string.app_tour_introduction_message_guest));
            }
            else {
                tvIntroductionMessage.setText(getResources().getString(R.string.app_tour_introduction_message));
            }
        }else {
            tvIntroductionMessage.setText(getResources().getString(R.string.app_tour_introduction_message));
        }

		layoutTourIntroductionBtnNext = (LinearLayout)findViewById(R.id.layoutTourIntroductionBtnNext);
		layoutTourIntroductionBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Passes on the three received values unchanged, so AppTour starts with the same
				 // source, action and URL, then finishes this screen.
				 if(Constants.IS_GUEST)
        		 {
					 Intent intentAppTour = new Intent(AppTourIntroductionScreen.this,AppTour.class);
					 intentAppTour.putExtra("From",from);
					 intentAppTour.putExtra("ACTION",action);
					 intentAppTour.putExtra("ACTION_URL",appTourUrl);
					 startActivity(intentAppTour);
					 finish();
        		 }
        		 else
        		 {
         			 Intent intentAppTour = new Intent(AppTourIntroductionScreen.this,AppTour.class);
					 intentAppTour.putExtra("From",from);
					 intentAppTour.putExtra("ACTION",action);
					 intentAppTour.putExtra("ACTION_URL",appTourUrl);
				     startActivity(intentAppTour);
				     finish();
        		 }				 
			}
		});
	}


    private void displaytoolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle("");
        ImageView toolbarInfo = (ImageView) mToolbar.findViewById(R.id.ivInfo);
        TextView saveSettings = (TextView) mToolbar.findViewById(R.id.tvSave);
        toolbarInfo.setVisibility(View.GONE);
        saveSettings.setVisibility(View.GONE);
    }

	/**
	 * Sets IS_NEW_TASK after every finish, including the one in the next button handler.
	 */
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
	}
	
	/**
	 * Empty so that back presses do nothing; the next button is the only way forward.
	 */
	@Override
	public void onBackPressed() {
	}
}
