/*
 * Lets the user pick medications from the current user's stored medication list and returns the
 * ticked ones to the caller. onCreate loads every non-deleted Medication row for
 * Constants.USER_ID, then shows them under a single header through SeparatedListAdapter, which
 * places one header row before each section's rows. Ticks start from the caller's extras: in
 * update mode they match by medication id against a passed list, otherwise they match by name
 * against a semicolon-separated string. The Save text in the toolbar returns every ticked
 * Medication as the result under MEDICATION_DATA.
 */
package com.cydezo.healthcoach.medication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.util.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MedicationInfoList extends BaseActivity {

    private ArrayList<Medication> medicationData = null;
    private ArrayList<String> sectionList = null;
    private String medicationName;
    private MedicationAdapter medicationAdapter = null;
    private SeparatedListAdapter separatedListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_info_screen);
        ListView listView = (ListView) findViewById(R.id.medication_list_listview);
        // This must run before the adapters are built, because it fills both sectionList and
        // medicationData.
        prepareSectionList();
        medicationAdapter = new MedicationAdapter(getApplicationContext(), R.layout.medicationinfo_list_item, medicationData);
        separatedListAdapter = new SeparatedListAdapter(this);
        // Every section name is linked to the same MedicationAdapter; prepareSectionList adds only
        // one name, so the list shows one header and one run of medications.
        for (String name : sectionList) {
            separatedListAdapter.addSection(name, medicationAdapter);
        }
        listView.setAdapter(separatedListAdapter);
        Intent intent = getIntent();
        // Getting the int and boolean extras below needs this Bundle, so the caller must pass at
        // least one extra or b would be null.
        Bundle b = intent.getExtras();
        // An orientation other than 1 or 2 leaves the orientation unchanged.
        int orientationType = b.getInt("orientation");
        if (orientationType == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientationType == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        boolean isUpdateRecord = b.getBoolean("isUpdateRecord");
        if (isUpdateRecord) {
            // Each stored medication is ticked if its id matches any passed one; the inner break
            // stops at the first match, so duplicate ids in the passed list tick it only once.
            ArrayList<Medication> selecteddata = (ArrayList<Medication>) b.getSerializable("MEDICATION_DATA");
            for (Medication data : medicationData) {
                for (Medication medication : selecteddata) {
                    if (data.getMedicationId() == medication.getMedicationId()) {
                        data.setChecked(true);
                        break;
                    }
                }
            }
            medicationAdapter.notifyDataSetChanged();
            separatedListAdapter.notifyDataSetChanged();
        } else {
            medicationName = b.getString("MedicationName", "");
            checkAddMedicationExistance();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Log.d("MedicationInfoList", "Position : " + position);
                // Position 0 is the header, which isEnabled turns off, so with the single section
                // subtracting one gives the index into medicationData; for example, tapping
                // position 3 toggles the medication at index 2.
                Medication medication = medicationAdapter.getItem(position - 1);
                medication.setChecked(!medication.isChecked());
                medicationAdapter.notifyDataSetChanged();
                separatedListAdapter.notifyDataSetChanged();
            }
        });
        displayToolbar();
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView infoIcon = (ImageView) toolbar.findViewById(R.id.ivInfo);
        TextView saveText = (TextView) toolbar.findViewById(R.id.tvSave);

        saveText.setVisibility(View.VISIBLE);
        infoIcon.setVisibility(View.GONE);

        // Only the checked flag on each Medication is read, so ticks made in this screen are
        // returned without being stored anywhere else.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Medication> selectedMedication = new ArrayList<Medication>();
                for (Medication medication : medicationData) {
                    if (medication.isChecked()) {
                        selectedMedication.add(medication);
                    }
                }
                Intent data = new Intent();
                data.putExtra("MEDICATION_DATA", selectedMedication);
                // finish() runs straight after setResult, so the caller receives RESULT_OK with
                // the list, which can be empty if nothing is ticked.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void prepareSectionList() {
        sectionList = new ArrayList<String>();
        sectionList.add(getResources().getString(R.string.title_Medication));
        medicationData = getMedicationData();
    }

    private ArrayList<Medication> getMedicationData() {
        SQLiteDatabase database;
        ArrayList<Medication> medicationList = new ArrayList<Medication>();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        // Only rows for the current user that are not marked deleted are read; the user id is
        // passed as a string bind argument.
        cursor = database.query("Medication",
                new String[]{"MedicationId", "MedicationName"},
                "UserId=? AND IsDeleted=?",
                new String[]{"" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, "0"}, null, null, null);
        // An empty result skips the loop and returns an empty list, which leaves the section with
        // only its header.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Medication medication = new Medication();
                medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                medication.setChecked(false);
                medicationList.add(medication);
                cursor.moveToNext();
            }
        }
        // The shared database is released through DatabaseManager instead of being closed
        // directly, then the cursor is closed.
        DatabaseManager.getInstance().closeDatabase();
        cursor.close();
        return medicationList;
    }

    /**
     * Besides the usual ArrayAdapter behaviour, it adds a four-argument getView that
     * SeparatedListAdapter calls with a section number. That section number is not used, and the
     * row comes from data by position.
     */
    private class MedicationAdapter extends ArrayAdapter<Medication> {

        private List<Medication> data;
        private LayoutInflater inflater;

        public MedicationAdapter(Context context, int textViewResourceId, List<Medication> data) {
            super(context, textViewResourceId, data);
            this.data = data;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int section, int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Medication medication = data.get(position);
            if (convertView == null) {
                // A recycled view is reused only if it was passed in. The row views are looked up
                // again on each call, because no view holder is kept.
                view = inflater.inflate(R.layout.medicationinfo_list_item, null);
            }
            TextView tvMedicantName = (TextView) view.findViewById(R.id.medication_name_tv);
            CheckBox chkBoxSelectMedicnt = (CheckBox) view.findViewById(R.id.medication_select_chk);
            tvMedicantName.setText(medication.getMedicationName());
            // The CheckBox only shows the model's checked flag; changes happen through the list's
            // item click handler, which toggles the flag and refreshes the view.
            chkBoxSelectMedicnt.setChecked(medication.isChecked());
            return view;
        }
    }

    /**
     * Flattens each section into one header row followed by that section's rows. With one section
     * of 3 medications, position 0 is the header and positions 1 to 3 are items 0 to 2.
     */
    private class SeparatedListAdapter extends BaseAdapter {

        public static final int TYPE_SECTION_HEADER = 0;
        public final Map<String, MedicationAdapter> sections = new LinkedHashMap<String, MedicationAdapter>();
        public final ArrayAdapter<String> headers;

        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<String>(context,
                    R.layout.list_header);
        }

        public void addSection(String section, MedicationAdapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }

        /**
         * Returns an empty list for a header and a two-element list for a row. For example, with 3
         * items position 2 gives size 4, so the result is [0, item at index 1]; a position past
         * the end returns null.
         */
        @Override
        public List<Object> getItem(int position) {
            int sectionnum = 0;
            List<Object> listData = new ArrayList<Object>();
            for (Object section : sections.keySet()) {
                MedicationAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return listData;
                if (position < size) {
                    listData.add(sectionnum);
                    listData.add(adapter.getItem(position - 1));
                    return listData;
                }
                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public int getCount() {
            int total = 0;
            for (MedicationAdapter adapter : sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            int total = 1;
            for (MedicationAdapter adapter : sections.values())
                total += adapter.getViewTypeCount();
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 1;
            for (Object section : sections.keySet()) {
                MedicationAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return TYPE_SECTION_HEADER;
                if (position < size)
                    return type + adapter.getItemViewType(position - 1);
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so tapping one does not reach the item click handler in
            // onCreate.
            return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionnum = 0;

            for (Object section : sections.keySet()) {
                MedicationAdapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
                if (position == 0)
                    return headers.getView(sectionnum, convertView, parent);
                if (position < size)
                    return adapter.getView(sectionnum, position - 1,
                            convertView, parent);
                position -= size;
                sectionnum++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just the flattened positions, so they are not stable when the list contents
            // change.
            return position;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The shared flag is set after every finish, whether the user saved or left this screen
        // some other way.
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Ticks every medication whose name exactly matches one of the semicolon-separated names
     * passed in. An empty string skips the check, and any stored duplicates with a matching name
     * are all ticked.
     */
    private void checkAddMedicationExistance() {
        Log.i("Status", "Inside AddcheckUserExistance");
        List<Medication> listData = medicationAdapter.data;
        if (!medicationName.equals("")) {
            // For example, "A;B" ticks every medication named A or B, and a name like "A;" still
            // matches A because split drops the trailing empty part.
            String[] strUserName = medicationName.split(";");
            for (int i = 0; i < strUserName.length; i++) {
                for (int j = 0; j < listData.size(); j++) {
                    Medication medication = listData.get(j);
                    if (medication.getMedicationName().equals(strUserName[i])) {
                        Log.i("UserId", "" + strUserName[i]);
                        medication.setChecked(true);
                    }
                }
            }
        }
    }
}
