/*
 * Collects the current and new password and checks them locally. It then runs a background task
 * that gets an access token, asks the server to change the password and releases the token; on
 * success it stores the result and queues the User row. The task reports one of three codes,
 * UPDATED, INVALID_PASSWORD or ERROR, which onPostExecute turns into an alert, and only the
 * success alert closes the screen. progressDialog is shared by onPreExecute and onPostExecute and
 * blocks the UI while the requests run.
 */
package com.cydezo.healthcoach.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetUpdatePasswordService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.util.BaseActivity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account settings: changes the cloud password. The server checks the current password and
 * answers with the new encrypted password and salt, which are stored for the next (also offline)
 * login, and the User row is queued for sync.
 */
public class UpdatePasswordScreen extends BaseActivity {

    private static final String TAG = "UpdatePasswordScreen";
    private final Logger log = LoggerFactory.getLogger(UpdatePasswordScreen.class);

    /**
     * Result codes returned by doInBackground and matched in onPostExecute.
     */
    private static final int UPDATED = 0;
    private static final int INVALID_PASSWORD = 1;
    private static final int ERROR = 2;

    private EditText etCurrentPassword, etNewPassword, etConfirmPassword;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        etCurrentPassword = (EditText) findViewById(R.id.etCurrentPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmNewPassword);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passwords are read on the UI thread and passed to the task as params,
                // current first and new second, so doInBackground never touches the views.
                if (validation()) {
                    new UpdatePasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            etCurrentPassword.getText().toString(), etNewPassword.getText().toString());
                }
            }
        });
    }

    private boolean validation() {
        // Checks run in order and stop at the first failure: an empty current or new field, then a
        // mismatch with the confirm field, then connectivity. An empty confirm field with a
        // non-empty new password fails at the mismatch check.
        if (etCurrentPassword.getText().length() == 0 || etNewPassword.getText().length() == 0) {
            showMessage(getString(R.string.Validations_RequireFieldMessage), false);
            return false;
        }
        if (!etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            showMessage(getString(R.string.Registration_PasswordMismatch), false);
            return false;
        }
        if (!haveInternet()) {
            showMessage(getString(R.string.Warning_NoInternet), false);
            return false;
        }
        return true;
    }

    private class UpdatePasswordTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UpdatePasswordScreen.this);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
            // Not cancelable, so a back press cannot dismiss it while the requests run.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... passwords) {
            try {
                AccessToken accessToken = new Gson().fromJson(
                        GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, "")), AccessToken.class);
                // Any user status other than "Valid" stops before the password call.
                if (!"Valid".equals(accessToken.getUserStatus())) {
                    return ERROR;
                }
                String response = GetUpdatePasswordService.callWebErvice(Constants.FINAL_IDENTIFIER, passwords[0], passwords[1],
                        accessToken.getAccessToken());
                // The token is expired right after the update call and before its answer is read,
                // so it is released whether the server accepted the change or not.
                ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, accessToken.getAccessToken()));
                JSONObject result = new JSONObject(response);
                // A missing IsPasswordUpdated key reads as false and counts as a wrong current
                // password.
                if (!result.optBoolean("IsPasswordUpdated")) {
                    return INVALID_PASSWORD;
                }
                // Constants.PASSWORD is set before the stored values are written. A response
                // without EncryptedPassword throws on the next line and the catch reports ERROR,
                // while a missing salt becomes an empty string.
                Constants.PASSWORD = passwords[1];
                updateAccountSettings(result.getString("EncryptedPassword"), result.optString("salt"));
                queueUser();
                return UPDATED;
            } catch (Exception e) {
                log.error(TAG + " UpdatePasswordTask - error:", e);
                return ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // These comparisons unbox the Integer, which is never null because every path in
            // doInBackground returns a code.
            if (result == UPDATED) {
                showMessage(getString(R.string.UpdatePassword_Success), true);
            } else if (result == INVALID_PASSWORD) {
                showMessage(getString(R.string.Invalid_Password), false);
            } else {
                showMessage(getString(R.string.ServerRequest_Msg_Failed), false);
            }
        }
    }

    /** Queues the User row, with the new password, in SynchronizationQueue. */
    private void queueUser() {
        // Runs on the task's background thread, and openDatabase is paired with closeDatabase at
        // the end.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from User Where UserId=?", new String[]{String.valueOf(Constants.USER_ID)});
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "User");
        // CommonDataHelper serializes the row from the cursor. The entry also carries UserId and
        // TableName, which record whose row it is and which table it came from.
        values.put("RecordData", CommonDataHelper.getJSONString(this, cursor, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@"));
        database.insert("SynchronizationQueue", null, values);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * finishOnOk is true only for the success message, so errors leave the form open for another
     * try.
     */
    private void showMessage(String message, final boolean finishOnOk) {
        new AlertDialog.Builder(this).setTitle(R.string.Alert_Header).setMessage(message)
                .setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            finish();
                        }
                    }
                }).create().show();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including back navigation.
        Constants.IS_NEW_TASK = true;
    }
}
