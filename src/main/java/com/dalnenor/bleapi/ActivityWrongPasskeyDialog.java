/*
 * Shows a non-cancelable alert, built from string resources, telling the user a passkey was wrong,
 * and closes the activity when OK is pressed. onCreate reads the "deviceName" extra for logging
 * and shows the dialog unless one is already visible. onDestroy dismisses any dialog still on
 * screen.
 */
package com.dalnenor.bleapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityWrongPasskeyDialog extends Activity {
	private final Logger log = LoggerFactory.getLogger("api_log");
	private final String TAG = ActivityWrongPasskeyDialog.class.getSimpleName();
	private AlertDialog pairingAlertDialog;
	private String deviceName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrong_passkey);
		
		// With setCancelable(false) on the dialog, touches outside close neither the dialog nor
		// the activity.
		setFinishOnTouchOutside(false);
		
		InitDialog();
	}

	private void InitDialog() {
		// The launching intent must carry extras; this lookup sits outside the try, so missing
		// extras throw out of onCreate.
		Bundle data = getIntent().getExtras();
		deviceName = data.getString("deviceName");
		log.info(TAG + " InitDialog - deviceName:" + deviceName + ", pairingAlertDialog:" + ((pairingAlertDialog != null) ? pairingAlertDialog.isShowing() : "is null"));
		String alertMessage = String.format("%s\n%s",
				getResources().getString(R.string.lbl_passkey_text1),
				getResources().getString(R.string.lbl_passkey_text2));
		try {
			// Skips building a second dialog while one is already visible.
			if (pairingAlertDialog == null || (pairingAlertDialog != null && !pairingAlertDialog.isShowing())) {
				showIncorrectKeyAlert(
						ActivityWrongPasskeyDialog.this,
						getResources().getString(R.string.lbl_passkey_title),
						alertMessage,
						getResources().getString(R.string.lbl_OK));
			}
		} catch (Exception e) {
			log.error(TAG + " InitDialog - error: " + e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
			pairingAlertDialog.dismiss();
		}
		super.onDestroy();
	}

    public void showIncorrectKeyAlert(
            final Context context,
            final String title,
            final String message,
            final String buttonTitle)
    {
        final String POSITIVE = buttonTitle;

        try
        {
            pairingAlertDialog = new AlertDialog.Builder(context,R.style.WrongPasskeyDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pairingAlertDialog.dismiss();
                            // Default back handling finishes the activity once the dialog is gone.
                            ActivityWrongPasskeyDialog.this.onBackPressed();
                        }
                    })
                    .create();

            pairingAlertDialog.show();
            // Stretches the dialog to full width and wraps its height, applied after show when its
            // window is in place.
            pairingAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch(Exception e)
        {
            log.error(TAG + " showIncorrectKeyAlert - Error: " + e);
        }

        return;
    }
}
