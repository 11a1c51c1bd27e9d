/*
 * Lists six labelled screens and opens the one tapped. onCreateView resolves each label of
 * ITEM_TEXTS and shows them in a plain list. A tap stores the host activity in
 * Constants.activityContext, then starts the activity at the same position of ITEM_SCREENS.
 * onResume shows the host's toolbar and hides its info icon and save text.
 */
package com.cydezo.healthcoach.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The drawer's More item: lists the screens of the more package and opens the one tapped.
 */
public class MoreListViewFragment extends Fragment {

    private static final String TAG = "MoreListViewFragment";
    private static final Logger log = LoggerFactory.getLogger(MoreListViewFragment.class);

    /** Row labels and the screens they open, in the same order. */
    private static final int[] ITEM_TEXTS = {R.string.More_lbl_Export, R.string.More_lbl_AboutUs,
            R.string.More_lbl_Disclaimer, R.string.More_lbl_FAQ, R.string.More_lbl_Imprint, R.string.More_lbl_AppTour};
    /**
     * ITEM_SCREENS[i] is opened by the row that shows ITEM_TEXTS[i], and the list position indexes
     * both arrays, so they must keep the same length and order.
     */
    private static final Class<?>[] ITEM_SCREENS = {Export.class, AboutUs.class, Disclaimer.class,
            FAQActivity.class, Imprint.class, AppTour.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_listview, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lvMoreItems);
        String[] items = new String[ITEM_TEXTS.length];
        for (int i = 0; i < ITEM_TEXTS.length; i++) {
            // Labels are resolved when the view is created, so they follow the resources of the
            // current locale.
            items[i] = getString(ITEM_TEXTS[i]);
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                log.debug(TAG + " open " + ITEM_SCREENS[position].getSimpleName());
                // The host activity goes into the shared static field before the screen starts, as
                // MeasurementPeriodFragment also does before it opens an entry screen.
                Constants.activityContext = getActivity();
                startActivity(new Intent(getActivity(), ITEM_SCREENS[position]));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to TabbedActivity; this list uses neither of its actions.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // When the host has no view with this id, the toolbar is left as it is.
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
            // MeasurementPeriodFragment makes this icon visible and gives it a help listener, so
            // coming back here from one of those views would otherwise leave it showing.
            ivInfo.setVisibility(View.GONE);
            toolbar.findViewById(R.id.tvSave).setVisibility(View.GONE);
        }
    }
}
