/*
 * Shows the user's medication records in a list and opens MedicationUpdateData to add or edit one.
 * The list is filled by GetTableDataTask: it reads every record through MedicationDataHelper on a
 * pool thread, then swaps the rows into listData, which is the same list the adapter reads.
 * Reloads are triggered by returning from the edit screen, by shared Constants flags checked in
 * onResume, and by bus events received while the fragment is between onResume and onPause. A
 * reload started with true also asks the host activity for a sync upload when the user is not a
 * guest and the device has internet.
 */
package com.cydezo.healthcoach.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.cydezo.TabbedActivity;
import com.cydezo.util.BaseFragmentActivity;
import com.cydezo.util.BleApi;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a BaseFragmentActivity for the upload step and a TabbedActivity for
 * the navigation button, because both are reached by casting getActivity().
 */
public class MedicationDataListFragment extends Fragment {
    private ProgressBar progressBar = null;
    /**
     * Guards the one-time setup in onActivityCreated; onPause clears it, so setup runs again if
     * onActivityCreated is called later.
     */
    private boolean mIsViewInitiated = false;
    private ImageButton buttonAddRecordManually = null;
    private LinearLayout medicationDataScreen;
    private MedicationDataHelper medicationDataHelper = null;
    private TextView lblMedication, lblReason, lblNote;
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The adapter is built on this exact list object, so later loads must clear and refill it
     * rather than replace it, or the adapter would keep showing the old rows.
     */
    private List<Medication> listData = new ArrayList<Medication>();
    private Handler mHandler = new Handler();

    /**
     * Caches the three row TextViews on each recycled row view through setTag, so getView does not
     * search the view tree again for a reused row.
     */
    private class ViewHolder {
        public TextView label_medication, label_reason, label_note;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, because the fragment manager attaches the
        // returned view itself.
        medicationDataScreen = (LinearLayout) inflater.inflate(
                R.layout.medication_list_item, container, false);
        // Forces portrait on the host activity while this fragment is shown, even though the edit
        // screen is opened with a landscape orientation extra.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        lblMedication = (TextView) medicationDataScreen.findViewById(R.id.label_medication);
        lblReason = (TextView) medicationDataScreen.findViewById(R.id.label_reason);
        lblNote = (TextView) medicationDataScreen.findViewById(R.id.label_note);
        lstDataList = (ListView) medicationDataScreen.findViewById(R.id.lstMedicationLandscape);
        buttonAddRecordManually = (ImageButton) medicationDataScreen.findViewById(R.id.button_add);
        medicationDataHelper = new MedicationDataHelper(getActivity());
        displayToolbar();
        return medicationDataScreen;
    }

    /**
     * Reuses the host activity's toolbar: it is made visible, the info icon and the save text are
     * hidden, and the navigation button opens the host's drawer from the left.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ImageView infoIcon = (ImageView) toolbar.findViewById(R.id.ivInfo);
        infoIcon.setVisibility(View.GONE);

        toolbar.findViewById(R.id.tvSave).setVisibility(View.GONE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All listeners, the adapter and the first load are set up only once while the flag is
        // false, so repeated calls do not add duplicate listeners or start extra loads.
        if (!mIsViewInitiated) {
            mIsViewInitiated = true;
            // The progress bar is first looked up here, so GetTableDataTask must not start before
            // this line runs, because its callbacks use progressBar.
            progressBar = (ProgressBar) medicationDataScreen.findViewById(R.id.progressBar);
            buttonAddRecordManually.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The current activity is stored in a shared static before the edit screen
                    // starts, so code elsewhere can reach it while that screen is open.
                    com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
                    Intent addRecord = new Intent(getActivity(), MedicationUpdateData.class);
                    addRecord.putExtra("isUpdatedRecord", false);
                    addRecord.putExtra("orientation", android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    startActivityForResult(addRecord, RequestIdentifier.MEDICATION_ADD_RECORD);
                }
            });
            adapter = new DataListAdapter(getActivity(), R.layout.medication_landscape_list_item, listData);
            lstDataList.setAdapter(adapter);
            lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                    // arg2 is the tapped row position, which matches the index in listData because
                    // the adapter shows listData in order with no header rows.
                    Medication medication = listData.get(arg2);
                    com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
                    Intent updateRecord = new Intent(getActivity(), MedicationUpdateData.class);
                    updateRecord.putExtra("isUpdatedRecord", true);
                    updateRecord.putExtra("id", medication.getMedicationId());
                    updateRecord.putExtra("orientation", android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    startActivityForResult(updateRecord, RequestIdentifier.MEDICATION_UPDATE_RECORD);
                }
            });
            // The first load waits one second and passes false, so it only fills the list and
            // never triggers a sync upload.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            }, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For an edit, the reload needs both RESULT_OK and a non-null result Intent; for an add,
        // RESULT_OK is enough. Either path clears the shared added-or-updated flag first, so
        // onResume does not start a second reload.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.MEDICATION_UPDATE_RECORD) {

            if (data != null) {
                Constants.isMedicationRecordAddedOrUpdated = false;
                new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.MEDICATION_ADD_RECORD) {
            Constants.isMedicationRecordAddedOrUpdated = false;
            new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any of the three shared flags triggers a delayed reload with upload. Only the two
        // medication flags are cleared here; isDateTimeFormatChange is left as it is.
        if ((Constants.isMedicationRecordAddedOrUpdated) || Constants.isMedicationDataActivityUpdate || Constants.isDateTimeFormatChange) {
            Constants.isMedicationRecordAddedOrUpdated = false;
            Constants.isMedicationDataActivityUpdate = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
            }, 1000);
        }
        // Header texts are set again from resources on every resume, so they pick up any change to
        // the app's strings, such as a new language, made while the fragment was hidden.
        if (lblMedication != null)
            lblMedication.setText(R.string.MedicationDatalist_HDR_MedicationName);
        if (lblReason != null)
            lblReason.setText(R.string.MedicationDatalist_HDR_ReasonForTaking);
        if (lblNote != null)
            lblNote.setText(R.string.MedicationDatalist_HDR_Note);
        if (medicationDataHelper == null) {
            medicationDataHelper = new MedicationDataHelper(getActivity());
        }

        // Registers this fragment for the @Subscribe handlers below; onPause unregisters it, so
        // bus events reach the fragment only while it is resumed.
        BleApi.registerForNotifications(this);
    }

    @Subscribe
    public void onUpdateDataTableHeader(UpdateOtherScreenEvent event) {
        // Bus events may arrive off the main thread, so the header changes and the AsyncTask start
        // are moved onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lblMedication != null)
                    lblMedication.setText(R.string.MedicationDatalist_HDR_MedicationName);
                if (lblReason != null)
                    lblReason.setText(R.string.MedicationDatalist_HDR_ReasonForTaking);
                if (lblNote != null)
                    lblNote.setText(R.string.MedicationDatalist_HDR_Note);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsViewInitiated = false;
        BleApi.unRegisterForNotifications(this);
    }

    @Subscribe
    public void onUpdateDataTable(UpdateMedicationDataTableEvent event) {
        // Reloads right away with upload enabled, unlike the other reload paths, which wait one
        // second.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                Constants.isMedicationRecordAddedOrUpdated = false;
            }
        });
    }

    /**
     * The adapter reads the same list object as the fragment's listData and colours whole rows by
     * position parity.
     */
    private class DataListAdapter extends ArrayAdapter<Medication> {
        private List<Medication> data;
        private LayoutInflater inflater = null;
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private String medication_name, reason_for_taking, note;
        private int color;


        public DataListAdapter(Context context, int textViewResourceId, List<Medication> data) {
            super(context, textViewResourceId, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The colour names are crossed over: the colour held in oddRowBackground comes from
            // the even-row resource and is used for odd positions, while even positions get
            // ilink_white.
            oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            final Medication medication = data.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.medication_landscape_list_item, null);
                holder.label_medication = (TextView) view.findViewById(R.id.label_medication);
                holder.label_reason = (TextView) view.findViewById(R.id.label_reason);
                holder.label_note = (TextView) view.findViewById(R.id.label_note);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();


            // These are adapter fields rather than locals, so they hold only the values of the row
            // drawn most recently.
            medication_name = medication.getMedicationName();
            reason_for_taking = medication.getReasonForTaking();
            note = medication.getNote();
            // For example, position 0 gets ilink_white, position 1 gets the even-row resource
            // colour, and position 2 gets white again.
            if ((position % 2) != 0) {
                color = oddRowBackground;
            } else {
                color = evenRowBackground;
            }

            holder.label_medication.setBackgroundColor(color);
            holder.label_medication.setText(medication_name);
            holder.label_reason.setBackgroundColor(color);
            holder.label_reason.setText(reason_for_taking);
            holder.label_note.setBackgroundColor(color);
            holder.label_note.setText(note);

            return view;
        }

    }


    /**
     * The Boolean parameter decides whether a finished load may trigger a sync upload. Several
     * instances can run at once on the thread pool, and whichever finishes last sets the list
     * contents.
     */
    private class GetTableDataTask extends AsyncTask<Boolean, Void, ArrayList<Medication>> {
        Boolean status;

        @Override
        protected ArrayList<Medication> doInBackground(Boolean... params) {
            // The flag is saved in a field because onPostExecute, which runs later on the UI
            // thread, does not receive the original parameters.
            status = params[0];
            return medicationDataHelper.getMedicationData();
        }

        @Override
        protected void onPostExecute(ArrayList<Medication> result) {

            // This runs on the UI thread, so it can change listData and call notifyDataSetChanged
            // without extra locking.
            progressBar.setVisibility(View.GONE);
            listData.clear();
            listData.addAll(result);
            adapter.notifyDataSetChanged();

            if (!Constants.IS_GUEST) {
                // getActivity() can be null if the fragment was detached while the query ran, so
                // the upload is skipped in that case.
                BaseFragmentActivity activity = (BaseFragmentActivity) MedicationDataListFragment.this.getActivity();
                if (activity != null) {

                    if (activity.haveInternet()) {
                        if (status) {
                            activity.callSyncUploadRequest(MedicationDataListFragment.this.getActivity());

                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

    }
}
