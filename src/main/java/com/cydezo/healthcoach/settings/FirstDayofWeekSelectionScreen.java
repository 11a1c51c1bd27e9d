package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers Sunday (0) and Monday (1) as the first day of the week with the current one checked, and
 * stores the tapped one in Settings.FirstDayOfWeek and Constants.FIRST_DAY_OF_WEEK.
 */
public class FirstDayofWeekSelectionScreen extends BaseActivity {

    private static final String TAG = "FirstDayofWeekSelectionScreen";
    private final Logger log = LoggerFactory.getLogger(FirstDayofWeekSelectionScreen.class);

    private final ArrayList<String> values = new ArrayList<String>();
    private final ArrayList<String> texts = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_selection);
        displayToolbar();
        ((TextView) findViewById(R.id.tvSelectionTitle)).setText(R.string.Settings_lbl_FirstDayOfWeek);

        values.add("0");
        texts.add(getString(R.string.Settings_lbl_Sunday));
        values.add("1");
        texts.add(getString(R.string.Settings_lbl_Monday));

        ListView listView = (ListView) findViewById(R.id.lvSelection);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, texts));
        listView.setItemChecked(values.indexOf(String.valueOf(Constants.FIRST_DAY_OF_WEEK)), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveFirstDayOfWeek(values.get(position));
                finish();
            }
        });
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    private void saveFirstDayOfWeek(String firstDay) {
        log.debug(TAG + " first day of week " + Constants.FIRST_DAY_OF_WEEK + " -> " + firstDay);
        if (Integer.parseInt(firstDay) == Constants.FIRST_DAY_OF_WEEK) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("FirstDayOfWeek", Integer.parseInt(firstDay));
        updateSettings(values);
        Constants.FIRST_DAY_OF_WEEK = Integer.parseInt(firstDay);
        // The week tabs of the graphs are rebuilt on this flag.
        Constants.isDateFormatChanged = true;
        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
        event.setSettingsUpdated(true);
        BleApi.getNotificationInstance().post(event);
    }

    /** Writes the changed Settings columns of the current user and queues the row for sync. */
    private void updateSettings(ContentValues values) {
        Date now = new Date();
        SimpleDateFormat globalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        globalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put("GlobalTime", globalFormat.format(now));
        values.put("UpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now));
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] userId = new String[]{String.valueOf(Constants.USER_ID)};
        database.update("Settings", values, "UserId=?", userId);
        Cursor cursor = database.rawQuery("Select * from Settings where UserId=?", userId);
        ContentValues queue = new ContentValues();
        queue.put("UserId", Constants.USER_ID);
        queue.put("TableName", "Settings");
        queue.put("RecordData", CommonDataHelper.getJSONString(this, cursor));
        database.insert("SynchronizationQueue", null, queue);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
