/*
 * Lets the user edit the daily step and sleep targets. On save, it writes them to the shared
 * settings object in Constants, persists that object and posts an update event. onCreate fills
 * both fields from Constants.currentUserActivitySensorSettings and wires the toolbar save label to
 * saveTargets. saveTargets parses both fields, rejects any value not above zero, and only then
 * changes state and closes the screen.
 */
package com.cydezo.healthcoach.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The daily targets: steps and sleep (minutes). Shows the current ones and stores the new ones in
 * ASSettings and Constants, where the activity and sleep views read them.
 */
public class TargetSettingScreen extends BaseActivity {

    private static final String TAG = "TargetSettingScreen";
    private final Logger log = LoggerFactory.getLogger(TargetSettingScreen.class);

    private EditText etGoalSteps, etGoalSleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target_setting);
        etGoalSteps = (EditText) findViewById(R.id.etTargetSteps);
        etGoalSleep = (EditText) findViewById(R.id.etTargetSleep);
        // The fields start from the in-memory settings object, so they show whatever was last put
        // in Constants rather than a fresh database read.
        etGoalSteps.setText(String.valueOf(Constants.currentUserActivitySensorSettings.getGoalSteps()));
        etGoalSleep.setText(String.valueOf(Constants.currentUserActivitySensorSettings.getGoalSleep()));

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
                saveTargets();
            }
        });
    }

    private void saveTargets() {
        int steps = parsePositive(etGoalSteps);
        int sleep = parsePositive(etGoalSleep);
        // Both values must be positive. For example, steps "8000" with an empty sleep field gives
        // sleep 0, so the alert shows and nothing is stored or posted.
        if (steps <= 0 || sleep <= 0) {
            new AlertDialog.Builder(this).setTitle(R.string.Alert_Header).setMessage(R.string.Target_InvalidValue)
                    .setNeutralButton(R.string.Btn_Ok, null).create().show();
            return;
        }
        log.debug(TAG + " targets: steps " + steps + ", sleep " + sleep);
        // Constants.GoalSteps keeps a separate static copy of the step target. Sleep has no such
        // copy and lives only in the settings object.
        Constants.GoalSteps = steps;
        Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID);
        Constants.currentUserActivitySensorSettings.setGoalSteps(steps);
        Constants.currentUserActivitySensorSettings.setGoalSleep(sleep);
        new SettingsDataHelper(this).updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
        // Both the activity and the sleep flags are set, since either target may have changed.
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setActivityDataUpdated(true);
        event.setSleepDataUpdated(true);
        BleApi.getNotificationInstance().post(event);
        finish();
    }

    /**
     * Returns the field's integer, or 0 for empty, non-numeric or out-of-int-range text. Negative
     * input such as "-5" comes back as -5 and is rejected by the check in saveTargets.
     */
    private static int parsePositive(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including back navigation, not only after a successful save.
        Constants.IS_NEW_TASK = true;
    }
}
