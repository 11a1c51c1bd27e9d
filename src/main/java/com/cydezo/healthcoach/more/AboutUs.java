/*
 * Shows an about screen whose three text labels each open a web page in an external browser.
 * onCreate inflates the layout, trims the toolbar to a blank title with its info and save icons
 * hidden, then registers the activity as click listener for all three labels. onClick matches the
 * clicked view's id against the labels and hands a site string resource to openBrowser. Leaving
 * through finish sets the shared Constants.IS_NEW_TASK flag.
 */
package com.cydezo.healthcoach.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.util.BaseActivity;

public class AboutUs extends BaseActivity implements View.OnClickListener {

	private String TAG = "AboutFragment";
	private TextView lblbeurerSite, lblbeurerConnect, lblimpirionSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_about);

		displayToolbar();

		lblbeurerSite = (TextView) findViewById(R.id.lblObbetiaSite);
		lblbeurerConnect = (TextView) findViewById(R.id.lblObbetiaConnect);
		lblimpirionSite = (TextView) findViewById(R.id.lblCydezoSite);

		// The labels must be looked up first, because onClick compares the clicked view against
		// their ids.
		lblbeurerSite.setOnClickListener(this);
		lblbeurerConnect.setOnClickListener(this);
		lblimpirionSite.setOnClickListener(this);

	}

	/*
	 * Displays the Toolbar
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView infoIcon = (ImageView) toolbar.findViewById(R.id.ivInfo);
		TextView saveIcon = (TextView) toolbar.findViewById(R.id.tvSave);
		saveIcon.setVisibility(View.GONE);
		infoIcon.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {

		// Matching by id means a click from any view other than the three labels does nothing.
		if (v.getId() == lblbeurerSite.getId()) {
			Log.i(TAG, "Obbetia Site:: " + getString(R.string.obbetia_site));
			openBrowser(getString(R.string.obbetia_site));
		} else if (v.getId() == lblbeurerConnect.getId()) {
			Log.i(TAG, "ObbetiaConnect Site:: "
					+ getString(R.string.Dynamic_site));
			openBrowser(getString(R.string.Dynamic_site));
		} else if (v.getId() == lblimpirionSite.getId()) {
			Log.i(TAG, "Cydezo Site:: " + getString(R.string.Dynamic_site));
			openBrowser(getString(R.string.Dynamic_site));
		}

	}

	private void openBrowser(String currentUrl) {
		String url = "http://" + currentUrl;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void finish() {
		// The flag is raised before super.finish so it is already set as the screen closes.
		Constants.IS_NEW_TASK = true;
		super.finish();
	}
}
