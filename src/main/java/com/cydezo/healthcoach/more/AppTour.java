/*
 * Hosts an HTML app tour packaged in the app's assets inside a WebView, and routes the user onward
 * when the page's script reports that the tour is over. The launching intent may carry an ACTION
 * code and an ACTION_URL route; without them the tour starts at the introduction route and nothing
 * follows it. onCreate builds the asset URL from the route plus the two-letter language of the
 * default locale, and exposes MyJavaScriptInterface to the page as "AppTour". When the page calls
 * stop(), the ACTION code decides which "pref" flags are written and which screen is started, and
 * the activity then finishes.
 */
package com.cydezo.healthcoach.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.registration.DeviceInfoListScreen;
import com.cydezo.util.BaseActivity;

import java.util.Locale;

public class AppTour extends BaseActivity {

	private WebView wvAppTour;

	/**
	 * Defaults used when the intent has no ACTION extra: no follow-up screen, and the introduction
	 * route.
	 */
	private int mGOTO = ACTION_GOTO_NO_WHERE;
	private String mUrl = ACTION_URL_INTRODUCTION;

	public static final String ACTION = "ACTION";
	public static final String ACTION_URL = "ACTION_URL";

	public static final String ACTION_URL_INTRODUCTION = "home/";
	public static final String ACTION_URL_MAIN_TOUR_CONTINUE = "instructionstart/";
	public static final String GUEST = "/guest";
	/**
	 * Gives "instructionstart/guest"; onCreate recognises this route and rebuilds it so the
	 * language code sits between "instructionstart/" and "/guest".
	 */
	public static final String ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES = ACTION_URL_MAIN_TOUR_CONTINUE
			+ "guest";

	public static final int ACTION_GOTO_NO_WHERE = 0;

	public static final int ACTION_GOTO_TABACTIVITY = 1;
	public static final int ACTION_GOTO_WELCOMSCREEN = 2;
	public static final int ACTION_GOTO_DEVICELIST_SCREEN = 3;

	public static final int ACTION_REDIRECT_TO_TABACTIVITY = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_tour);

		displayToolbar();
		Bundle bundle = getIntent().getExtras();
		// Both extras are read only when ACTION is present; ACTION_URL is then taken as given.
		if (bundle != null && bundle.containsKey(ACTION)) {
			mGOTO = bundle.getInt(ACTION);
			mUrl = bundle.getString(ACTION_URL);
		}

		wvAppTour = (WebView) findViewById(R.id.wvAppTour);

		wvAppTour.setWebChromeClient(new WebChromeClient());
		// JavaScript is needed so the page can reach stop() through the interface added below.
		wvAppTour.getSettings().setJavaScriptEnabled(true);
		wvAppTour.getSettings().setAllowUniversalAccessFromFileURLs(true);
		wvAppTour.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Consume long clicks so no text selection or context menu appears
				return true;
			}
		});
		wvAppTour.setLongClickable(false);
		wvAppTour.setHapticFeedbackEnabled(false);

		// "AppTour" is the name of the JavaScript object the page sees, so the page ends the tour
		// with AppTour.stop().
		wvAppTour
				.addJavascriptInterface(new MyJavaScriptInterface(), "AppTour");

		Log.i("TAG", Constants.LANGUAGE + " :: "
				+ Locale.getDefault().toString());
		String locale = Locale.getDefault().toString();

		// The fragment is "#/" plus route plus language: route "home/" with locale "de_DE" loads
		// index.html#/home/de, and the guest route gives #/instructionstart/de/guest. An empty
		// locale falls back to "en".
		if (locale != null && locale.length() > 0) {
			if (mUrl.equals(ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES)) {
				wvAppTour.loadUrl("file:///android_asset/app_tour/index.html#/"
						+ ACTION_URL_MAIN_TOUR_CONTINUE
						+ locale.substring(0, 2) + GUEST);
			} else {
				wvAppTour.loadUrl("file:///android_asset/app_tour/index.html#/"
						+ mUrl + locale.substring(0, 2));
			}
		} else {
			if (mUrl.equals(ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES)) {
				wvAppTour
						.loadUrl("file:///android_asset/app_tour/index.html#/"
								+ ACTION_URL_MAIN_TOUR_CONTINUE + "en" + GUEST);
			} else {
				wvAppTour.loadUrl("file:///android_asset/app_tour/index.html#/"
						+ mUrl + "en");
			}
		}
		wvAppTour.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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

	class MyJavaScriptInterface {

		/**
		 * Called from the page's script when the tour ends; the WebView runs such calls on its own
		 * background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void stop() {

			// The tab and device-list targets both mark the tour and the guest introduction as
			// shown and clear IS_APP_UPGRADE, then load the stored language before starting the
			// next screen. The welcome target marks only the introduction. Each commit writes
			// synchronously.
			if (mGOTO == ACTION_GOTO_TABACTIVITY) {
				final SharedPreferences sharedPref = getSharedPreferences(
						"pref", Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("IS_APP_TOUR_SHOWN",
						true).commit();

				sharedPref.edit().putBoolean(
						"IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN",
						true).commit();

				sharedPref.edit().putBoolean("IS_APP_UPGRADE", false)
						.commit();
				startTabbedActivity();
			} else if (mGOTO == ACTION_GOTO_WELCOMSCREEN) {
				final SharedPreferences sharedPref = getSharedPreferences(
						"pref", Context.MODE_PRIVATE);
				sharedPref
						.edit()
						.putBoolean("IS_APP_TOUR_INTRODUCTION_SHOWN",
								true).commit();
				startWelcomeActivity();
			} else if (mGOTO == ACTION_GOTO_DEVICELIST_SCREEN) {
				final SharedPreferences sharedPref = getSharedPreferences(
						"pref", Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("IS_APP_TOUR_SHOWN",
						true).commit();
				sharedPref.edit().putBoolean(
						"IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN",
						true).commit();

				sharedPref.edit().putBoolean("IS_APP_UPGRADE", false)
						.commit();

				startDeviceListScreen();
			} else if (mGOTO == ACTION_REDIRECT_TO_TABACTIVITY) {
				// No screen is started for this code; only the shared flag is set before
				// finishing.
				Constants.isGotoTabActivity = true;
			}
			// Reached for every code, including ACTION_GOTO_NO_WHERE or an unknown value, so the
			// tour closes after any stop() call.
			finish();
		}

	}

	@Override
	public void finish() {
		Constants.IS_NEW_TASK = true;
		super.finish();
	}

	private void startWelcomeActivity() {
		Intent intent = new Intent(this, WelcomeScreenNew.class);
		intent.putExtra("From", 1);
		startActivity(intent);
	}

	private void startTabbedActivity() {
		changeLocale();
		Intent intent = new Intent(this, TabbedActivity.class);
		intent.putExtra("From", 1);
		startActivity(intent);
	}

	private void startDeviceListScreen() {
		changeLocale();
		Intent intent = new Intent(this, DeviceInfoListScreen.class);
		intent.putExtra("From", 0);
		startActivity(intent);
	}

	/**
	 * Reads the Settings row for Constants.USER_ID and, when one exists, stores its Language
	 * column in Constants.LANGUAGE and applies it through Utilities.setLocale, so the next screen
	 * opens in the user's language; the cursor and database are closed afterwards.
	 */
	private void changeLocale() {
		Cursor cursor = null;
		cursor = DatabaseManager
				.getInstance()
				.openDatabase()
				.rawQuery(
						"Select * From " + "Settings where UserId="
								+ Constants.USER_ID, null);
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				Constants.LANGUAGE = cursor.getString(cursor
						.getColumnIndex("Language"));
				Utilities.setLocale(Constants.LANGUAGE, this);
			}
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	// Back navigation is disabled while the tour is shown
	@Override
	public void onBackPressed() {
	}

}
