/*
 * Shows a frequently-asked-questions page from a remote web site in a WebView with JavaScript
 * enabled. Above it sits a support action bar styled with the navigation bar drawable, a blank
 * title and icon, and an up button. Leaving through finish sets Constants.IS_NEW_TASK.
 */
package com.cydezo.healthcoach.more;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.util.BaseActivity;

public class FAQActivity  extends BaseActivity {
	
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Drawable backgroundColor = getResources().getDrawable(
				R.drawable.navigationbar);
		// The support action bar is set up before setContentView.
		getSupportActionBar().setBackgroundDrawable(backgroundColor);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setIcon(R.drawable.ic_blank);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_faq_view);
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page is fetched again each time the activity is created; nothing is cached by this
		// code.
		webView.loadUrl("https://vendor-online.example/web/de/service/faq/faq.php");
	}
	
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
	}

}
