/*
 * Shows the current user's non-deleted medications from the local database as one titled list with
 * a checkbox per row, and returns the checked ones to the caller. onCreate loads the rows into
 * medicationData and wraps them in a MedicationAdapter. It puts that adapter under a single header
 * through SeparatedListAdapter, so list position 0 is the header and position n is medication n-1.
 * Initial ticks come either from a serialized list of previously selected medications, matched by
 * id, or from a semicolon-separated name string. Row taps toggle the shared Medication objects,
 * and Save sends back the checked ones.
 */
package com.cydezo.healthcoach.overview;

import android.app.Activity;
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

	/**
	 * MedicationAdapter.data holds this same list reference, so check flags set here, in the
	 * adapter or in the Save handler are all seen by each other.
	 */
	private ArrayList<Medication> medicationData = null;
	private ArrayList<String> sectionList = null;
	private MedicationAdapter medicationAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;

	/* Selected Medication */
	private String medicationName;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medication_info_screen);
		displayToolbar();

		ListView listView = (ListView) findViewById(R.id.medication_list_listview);

		// Must run before the adapter is built, because it fills medicationData; otherwise the
		// adapter would receive null.
		prepareSectionList();

		medicationAdapter = new MedicationAdapter(getApplicationContext(),
				R.layout.medicationinfo_list_item, medicationData);

		separatedListAdapter = new SeparatedListAdapter(this);

		// sectionList holds one title, so the list gets exactly one header followed by every
		// medication row.
		for (String sectionName : sectionList)
			separatedListAdapter.addSection(sectionName, medicationAdapter);

		listView.setAdapter(separatedListAdapter);

		Bundle bundle = getIntent().getExtras();
		// 1 requests portrait and 2 requests sensor landscape; any other value, including a
		// missing key (0), leaves the default orientation.
		int orientationType = bundle.getInt("orientation");
		if (orientationType == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientationType == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		boolean isUpdateRecord = bundle.getBoolean("isUpdateRecord");
		if (isUpdateRecord) {
			// Rows are matched to the passed selections by medication id; the break stops scanning
			// once a row is found in the selection list.
			ArrayList<Medication> selectedMed = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA");
			for (Medication med1: medicationData) {
				for (Medication med2:selectedMed) {
					if (med1.getMedicationId() == med2.getMedicationId()) {
						med1.setChecked(true);
						break;
					}
				}
			}
			medicationAdapter.notifyDataSetChanged();
			separatedListAdapter.notifyDataSetChanged();
		} else {
			// The default empty string means no medication is preselected by name.
			medicationName = bundle.getString("MedicationName", "");
			checkAddMedicationExistance();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("MedicationInfoList", "Position : " + position);
				// position 0 is the section header
				Medication medication = medicationAdapter.getItem(position - 1);
				medication.setChecked(!medication.isChecked());
				// Both adapters are notified so the row's checkbox redraws with the toggled flag.
				medicationAdapter.notifyDataSetChanged();
				separatedListAdapter.notifyDataSetChanged();
			}
		});
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");

		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.VISIBLE);

		ImageView ivInfo = (ImageView)toolbar.findViewById(R.id.ivInfo);
		// Only the Save action is shown in the toolbar; the info icon is hidden.
		ivInfo.setVisibility(View.GONE);

		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked medications are collected in their load order. The list is returned
				// under the same MEDICATION_DATA key that onCreate reads in update mode.
				ArrayList<Medication> selectedMed = new ArrayList<>();
				for (Medication med : medicationData) {
					if (med.isChecked()) {
						selectedMed.add(med);
					}
				}
				Intent intent = new Intent();
				intent.putExtra("MEDICATION_DATA", selectedMed);
				setResult(Activity.RESULT_OK, intent);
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
		ArrayList<Medication> medications = new ArrayList<Medication>();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Selects id and name for rows whose UserId equals Constants.USER_ID and whose IsDeleted
		// is "0"; both values are passed as string arguments.
		Cursor medicationCursor = db.query("Medication", new String[] {
				"MedicationId", "MedicationName" }, "UserId=?"
				+ " AND " + "IsDeleted=?", new String[] {
				"" + Constants.USER_ID, "0" }, null, null, null);
		// An empty result skips the loop and returns an empty list, so the screen shows only the
		// header.
		if (medicationCursor.getCount() > 0) {
			medicationCursor.moveToFirst();
			while (!medicationCursor.isAfterLast()) {
				Medication medication = new Medication();
				medication.setMedicationId(medicationCursor
						.getInt(medicationCursor.getColumnIndex("MedicationId")));
				medication.setMedicationName(medicationCursor
						.getString(medicationCursor
								.getColumnIndex("MedicationName")));
				// Every loaded row starts unchecked; onCreate applies any preselection afterward.
				medication.setChecked(false);
				medications.add(medication);

				medicationCursor.moveToNext();
			}
		}

		// The shared database handle obtained from DatabaseManager is released here, after all
		// rows have been read.
		DatabaseManager.getInstance().closeDatabase();
		medicationCursor.close();

		return medications;
	}

	private void checkAddMedicationExistance() {
		Log.i("Status", "Inside AddcheckUserExistance");
		List<Medication> medicationlist = medicationAdapter.data;
		if (!medicationName.equals("")) {
			// Each part is compared by exact, case-sensitive equality with no trimming. For "A;B",
			// rows named A and B get ticked, but for "A; B" the part " B" matches nothing. Every
			// row with a matching name is ticked, including duplicates.
			String[] splitNameWithCommas = medicationName.split(";");
			for(int j=0; j< splitNameWithCommas.length; j++) {
				for (int i = 0; i < medicationlist.size(); i++) {
					Medication medication = medicationlist.get(i);
					if (medication.getMedicationName().equals(splitNameWithCommas[j])) {
						Log.i("UserId", "" + splitNameWithCommas[j]);
						medication.setChecked(true);
					}
				}
			}
		}
	}

	private class MedicationAdapter extends ArrayAdapter<Medication> {
		private LayoutInflater inflater;
		private List<Medication> data;

		public MedicationAdapter(Context context, int resource,
				List<Medication> objects) {
			super(context, resource, objects);
			data = objects;
			inflater = (LayoutInflater) MedicationInfoList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * This overload is not ArrayAdapter's own getView; SeparatedListAdapter calls it directly.
		 * It ignores the first argument and uses childPosition as the index into data.
		 */
		public View getView(int position, int childPosition, View convertView,
				ViewGroup parent) {
			final Medication medication = data.get(childPosition);
			// A recycled row view is reused, and its text and checkbox are always rewritten, so
			// stale values never show.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.medicationinfo_list_item, null);
			}
			TextView medicationNameTV = (TextView) convertView
					.findViewById(R.id.medication_name_tv);
			CheckBox medicationCB = (CheckBox) convertView
					.findViewById(R.id.medication_select_chk);
			medicationNameTV.setText(medication.getMedicationName());
			medicationCB.setChecked(medication.isChecked());
			return convertView;
		}

	}

	/**
	 * Flattens sections into one list in insertion order; each section takes one header row plus
	 * its adapter's count.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		public final Map<String, MedicationAdapter> sections = new LinkedHashMap<String, MedicationAdapter>();
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, MedicationAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		@Override
		public List<Object> getItem(int position) {

			List<Object> obj = new ArrayList<Object>();

			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				MedicationAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return obj;
				if (position < size) {
					obj.add(sectionnum);
					obj.add(adapter.getItem(--position));
					return obj;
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
			// One view type covers headers, and each section's types are added after it.
			int total = 1;
			for (MedicationAdapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Types are offset so that header rows are 0 and medication rows start at 1; a
			// position past the end yields -1.
			int type = 1;
			for (Object section : this.sections.keySet()) {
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
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		/**
		 * The ListView recycles views per view type, so a header view is only handed back for
		 * header positions.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				MedicationAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return adapter.getView(sectionnum, --position,
							convertView, parent);
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The flag is set every time this activity finishes, including through Save.
		Constants.IS_NEW_TASK = true;
	}
}
