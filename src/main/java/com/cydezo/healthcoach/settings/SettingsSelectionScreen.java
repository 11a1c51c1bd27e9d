package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.cydezo.util.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A settings screen that lists the choices of one setting with the current one checked; a tap
 * stores the choice (save) and closes the screen.
 */
public abstract class SettingsSelectionScreen extends BaseActivity {

    /** The stored value of each row. */
    protected final ArrayList<String> values = new ArrayList<String>();
    /** The text each row shows. */
    protected final ArrayList<String> texts = new ArrayList<String>();

    /** Stores the tapped choice where the app reads it. */
    protected abstract void save(String value);

    /** Shows the rows of values/texts under the title, with the row of {@code current} checked. */
    protected void showChoices(int title, String current) {
        setContentView(R.layout.activity_settings_selection);
        displayToolbar();
        ((TextView) findViewById(R.id.tvSelectionTitle)).setText(title);

        ListView listView = (ListView) findViewById(R.id.lvSelection);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, texts));
        listView.setItemChecked(values.indexOf(current), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                save(values.get(position));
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

    /** Writes the changed Settings columns of the current user and queues the row for sync. */
    protected void updateSettings(ContentValues values) {
        Date now = new Date();
        SimpleDateFormat globalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        globalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put("GlobalTime", globalFormat.format(now));
        values.put("UpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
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
