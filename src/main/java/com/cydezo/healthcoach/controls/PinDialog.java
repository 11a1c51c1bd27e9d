package com.cydezo.healthcoach.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code-lock dialog: the user types the PIN and the listener decides what it means (check it
 * against User.SafeLoginPIN, or store it as the new PIN). The dialog stays open until the
 * listener dismisses it, so a wrong PIN can be typed again.
 */
public class PinDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "PinDialog";
    private static final Logger log = LoggerFactory.getLogger(PinDialog.class);

    /** Receives the typed PIN on OK, and the dialog on Cancel (button, back key or outside tap). */
    public interface PinDialogListener {
        void onOk(Dialog dialog, String pin);

        void onCancel(Dialog dialog);
    }

    private final PinDialogListener listener;
    /** True for the prompt at start and on return from background: only the Cancel button leaves it. */
    private final boolean isLockScreen;
    /** True when a PIN is asked for (unlock or a new PIN); false when the stored PIN turns the lock off. */
    private final boolean isEnterPin;
    private EditText etPin = null;

    public PinDialog(Context context, PinDialogListener listener, boolean isLockScreen, boolean isEnterPin) {
        super(context);
        this.listener = listener;
        this.isLockScreen = isLockScreen;
        this.isEnterPin = isEnterPin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin_code);

        TextView tvTitle = (TextView) findViewById(R.id.tvPinDialogTitle);
        tvTitle.setText(isEnterPin ? R.string.SecurityPIN_Lbl_EnterPIN : R.string.SecurityPIN_Lbl_EnterPINToDisable);
        etPin = (EditText) findViewById(R.id.etPinDialogPin);
        Button btnOk = (Button) findViewById(R.id.btnPinDialogOk);
        Button btnCancel = (Button) findViewById(R.id.btnPinDialogCancel);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The lock prompt cannot be dismissed by the back key or an outside tap.
        setCancelable(!isLockScreen);
        setCanceledOnTouchOutside(!isLockScreen);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(PinDialog.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPinDialogOk) {
            String pin = etPin.getText().toString().trim();
            log.debug(TAG + " onOk, PIN length " + pin.length());
            listener.onOk(this, pin);
            etPin.setText("");
        } else if (v.getId() == R.id.btnPinDialogCancel) {
            listener.onCancel(this);
        }
    }
}
