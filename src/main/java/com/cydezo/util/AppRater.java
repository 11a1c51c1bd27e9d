/*
 * Counts app launches in the private "AppRater" preferences, records the first launch time, reads
 * the launch threshold, reminder days and store link from the rate-app config, and shows a
 * three-button rating dialog once the launch count reaches the threshold and a network is
 * connected. rateApplication stores the context in a static field that showRateDialog,
 * startGooglePlay and haveInternet all use, so it must run before them. The dialog buttons write
 * the NoThanks and RemindMeLater flags that the next call checks first.
 */
package com.cydezo.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;

public class AppRater
{

	/**
	 * Set on each rateApplication call; the Ok button only opens the store when it is non-empty.
	 */
	private static String rateApplink = "";
	private static Context context;
	private static CommonDataHelper commonDataHelper;
	private static final String TAG = AppRater.class.getSimpleName();

	public static void rateApplication(Context mContext)
	{
		final SharedPreferences prefs = mContext.getSharedPreferences("AppRater", Context.MODE_PRIVATE);

		Log.d(TAG, "Launch AppRater : " + prefs.getBoolean("NoThanks", false));

		// Ok or Cancel in the dialog sets NoThanks, so after either the method returns here and
		// counts no more launches.
		if (prefs.getBoolean("NoThanks", false)) {
			return;
		}

		context = mContext;

		final SharedPreferences.Editor editor = prefs.edit();

		// Counts this launch; the editor is committed at the end of the method, so the new count
		// is saved even when no dialog is shown.
		long launch_count = prefs.getLong("LaunchCount", 0) + 1;
		editor.putLong("LaunchCount", launch_count);

		Long date_firstLaunch = prefs.getLong("FirstLaunchDate", 0);
		// Zero means no first launch has been stored yet, so the current time is saved once and
		// kept for the reminder check.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("FirstLaunchDate", date_firstLaunch);
		}

		commonDataHelper = new CommonDataHelper(context);
		// The config values must parse as integers, otherwise Integer.parseInt throws a
		// NumberFormatException before anything is committed.
		int reminderDays = Integer.parseInt(commonDataHelper.getRateAppValue("RateAppConfig", "ReminderDay"));
		int launchUseCount = Integer.parseInt(commonDataHelper.getRateAppValue("RateAppConfig", "UseCount"));
		rateApplink = commonDataHelper.getRateAppValue("RateAppConfig", "AndroidRateAppLink");

		// Wait till a specific no of times then show the rate dialog
		if (launch_count >= launchUseCount && haveInternet()) {
			// Reached only when launch count is at least UseCount and haveInternet is true. After
			// Remind Me Later, the delay is measured from the first launch, not from the click:
			// with ReminderDay 3 the dialog returns once 3 × 86,400,000 = 259,200,000 ms have
			// passed since FirstLaunchDate.
			if (prefs.getBoolean("RemindMeLater", false)) {
				if (System.currentTimeMillis() >= (date_firstLaunch + (reminderDays * 24L * 60 * 60 * 1000))) {
					showRateDialog(context, editor);
				}
			}
			else {
				showRateDialog(context, editor);
			}

		}

		Log.d(TAG, "Launch Count : " + launch_count);

		editor.commit();

	}

	/**
	 * Builds a dialog that cannot be cancelled by back or outside taps, so the user must choose a
	 * button. Each button writes its flags through the caller's editor and commits them itself.
	 */
	private static void showRateDialog(Context context, final SharedPreferences.Editor rateEditor)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.Alert_Header));
		builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.MoreScreen_RateApp_Message)));
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();

		// Ok button
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(
						R.string.MoreScreen_RateApp_Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (rateEditor != null) {
					rateEditor.putBoolean("NoThanks", true);
					rateEditor.putBoolean("RemindMeLater", false);
					rateEditor.commit();
				}

				dialog.dismiss();

				try {
					Log.d(TAG, "App Link : " + rateApplink);
					// An empty or null link closes the dialog without opening anything.
					if (rateApplink != null && rateApplink.length() > 0) {
						startGooglePlay(rateApplink);
					}
				} catch (Exception e) {
					Log.d(TAG, "Unable to launch Google Play");
				}
			}
		});

		// Remind me later button
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(
						R.string.MoreScreen_RateApp_Remind), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (rateEditor != null) {
					rateEditor.putBoolean("RemindMeLater", true);
					rateEditor.commit();
				}

				dialog.dismiss();
			}
		});

		// Cancel button
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(
						R.string.MoreScreen_RateApp_Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (rateEditor != null) {
					rateEditor.putBoolean("NoThanks", true);
					rateEditor.putBoolean("RemindMeLater", false);
					rateEditor.commit();
				}

				dialog.dismiss();
			}
		});

		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});
	}

	/**
	 * Opens the link with an ACTION_VIEW intent and shows a short Toast if no app can handle it.
	 */
	private static void startGooglePlay(final String applink)
	{
		// Start Google Play Store
		Uri uri = Uri.parse(applink);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(uri);
		if (!startMyActivity(goToMarket)) {
			Toast.makeText(context, "Could not open Android market, please install the market app.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false only when startActivity throws ActivityNotFoundException.
	 */
	private static boolean startMyActivity(Intent goToMarket)
	{
		try {
			context.startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	private static boolean haveInternet()
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = conMan.getActiveNetworkInfo();
		if (network == null)
			return false;

		return network != null && network.isConnected();
	}

}
