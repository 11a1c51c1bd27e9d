/*
 * Shows the disclaimer text stored in the local database in a WebView. onCreate trims the toolbar,
 * then selectDisclaimerData queries LegalInformation for the newest non-deleted disclaimer row
 * whose culture matches Constants.LANGUAGE. It passes that row's Info HTML to displayDisclaimer.
 * Leaving through finish sets Constants.IS_NEW_TASK.
 */
package com.cydezo.healthcoach.more;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.util.BaseActivity;

public class Disclaimer extends BaseActivity {

	private WebView disclaimerWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		displayToolbar();
		disclaimerWebView = (WebView) findViewById(R.id.wvDisclaimer);
		selectDisclaimerData();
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

	// To select the Disclaimer from db
	private void selectDisclaimerData() {
		String mDisclaimer = "";
		SQLiteDatabase sqldatabase = DatabaseManager.getInstance()
				.openDatabase();
		String column[] = { "Info" };
		// Culture is lowered on both sides, so a stored "DE" matches the language "de"; the third
		// argument "0" keeps only rows not marked deleted.
		String whereClause = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
		String[] whereArgs = { Constants.LANGUAGE.toLowerCase(),
				"Disclaimer", "0" };

		// Ordering by CreatedDate descending with limit "1" selects only the newest row, so the
		// loop below appends at most one Info value.
		Cursor cursor = sqldatabase.query("LegalInformation", column,
				whereClause, whereArgs, null, null,
				"CreatedDate DESC", "1");

		// With no matching row, mDisclaimer keeps its initial value and the WebView shows no text.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mDisclaimer += cursor.getString(cursor
						.getColumnIndex("Info"));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// The database can be released before display because the text has already been read out
		// of the cursor.
		DatabaseManager.getInstance().closeDatabase();
		displayDisclaimer(mDisclaimer);
	}

	// To load the webview
	private void displayDisclaimer(String data) {
		// The text is rendered as UTF-8 HTML with no base URL; the transparent background lets the
		// layout behind it show through.
		disclaimerWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8",
				null);
		disclaimerWebView.setBackgroundColor(Color.TRANSPARENT);
		disclaimerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void finish() {
		Constants.IS_NEW_TASK = true;
		super.finish();
	}
}
