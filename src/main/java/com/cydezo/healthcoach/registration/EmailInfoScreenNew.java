/*
 * Collects and checks the e-mail address and password for a new account, then starts
 * PersonalInfoScreen. Both buttons go through onClick, which first copies any extras this screen
 * received onto the next intent. Only Next validates and adds EXTRA_EMAIL and EXTRA_PASSWORD, so
 * the guest button reaches PersonalInfoScreen without an e-mail, and that screen then builds a
 * guest profile. The guest button is hidden when the shared Constants already hold a guest with a
 * saved user id. Closing the screen sets the shared Constants.IS_NEW_TASK flag.
 */
package com.cydezo.healthcoach.registration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.util.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First sign-up step: e-mail address and password of the new cloud account. Next hands them,
 * with the extras this screen got, to PersonalInfoScreen. Without an account the user can go on
 * as a guest (a local profile only).
 */
public class EmailInfoScreenNew extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "EmailInfoScreenNew";
    private final Logger log = LoggerFactory.getLogger(EmailInfoScreenNew.class);

    /** Extras handed to PersonalInfoScreen. */
    public static final String EXTRA_EMAIL = "Email";
    /**
     * PersonalInfoScreen reads both keys back, and treats a missing EXTRA_EMAIL as a guest
     * sign-up.
     */
    public static final String EXTRA_PASSWORD = "Password";

    private EditText etEmail = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_email_info);

        etEmail = (EditText) findViewById(R.id.etRegistrationEmail);
        etPassword = (EditText) findViewById(R.id.etRegistrationPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etRegistrationConfirmPassword);
        Button btnNext = (Button) findViewById(R.id.btnRegistrationEmailNext);
        Button btnGuest = (Button) findViewById(R.id.btnRegistrationGuest);
        btnNext.setOnClickListener(this);
        btnGuest.setOnClickListener(this);
        // A guest signing up to the cloud already has the local profile.
        if (Constants.IS_GUEST && Constants.USER_ID > 0) {
            btnGuest.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        // The shared toolbar's info icon and save action are hidden, since this step has neither.
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, PersonalInfoScreen.class);
        // Forwarding the incoming extras carries caller flags, such as the SIGNUP_CLOUD extra that
        // PersonalInfoScreen checks, through this step unchanged.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Only Next validates and adds credentials. The guest button falls through with just the
        // forwarded extras, which is how PersonalInfoScreen learns there is no cloud account.
        if (v.getId() == R.id.btnRegistrationEmailNext) {
            if (!validation()) {
                return;
            }
            // The e-mail is trimmed but the password is not, so leading or trailing spaces stay
            // part of the password.
            intent.putExtra(EXTRA_EMAIL, etEmail.getText().toString().trim());
            intent.putExtra(EXTRA_PASSWORD, etPassword.getText().toString());
        }
        // Logs whether the next screen will see an e-mail extra, which tells the cloud path from
        // the guest path.
        log.debug(TAG + " next, cloud account: " + intent.hasExtra(EXTRA_EMAIL));
        startActivity(intent);
    }

    /**
     * The checks run in order and stop at the first failure, which shows one dialog. For example,
     * a valid e-mail with an empty password reports only the missing password, even if the
     * confirmation also differs.
     */
    private boolean validation() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.Validations_EmailValidationMessage));
            return false;
        }
        if (password.length() == 0) {
            showError(getString(R.string.Validations_RequireFieldMessage) + "\n" + getString(R.string.CredentialInfo_Lbl_Password));
            return false;
        }
        // The comparison is exact and case-sensitive on the untrimmed texts, so "abc" and "abc "
        // do not match.
        if (!password.equals(etConfirmPassword.getText().toString())) {
            showError(getString(R.string.Registration_PasswordMismatch));
            return false;
        }
        return true;
    }

    /**
     * The neutral button has no listener, so pressing it only dismisses the dialog, and the user
     * stays on the form.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.Alert_Header).setMessage(message)
                .setNeutralButton(R.string.Btn_Ok, null).create().show();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every close, whether by back or otherwise, after the activity has been asked to
        // finish.
        Constants.IS_NEW_TASK = true;
    }
}
