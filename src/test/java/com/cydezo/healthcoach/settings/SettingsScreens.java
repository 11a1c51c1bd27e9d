package com.cydezo.healthcoach.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydezo.TabbedActivity;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

/** Drives TabbedActivity's drawer and the rows of its lists as a user taps them. */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** Taps the drawer item at {@code position} (0 Home, 1 Medication, 2 More, 3 Settings). */
    static ListView openDrawerItem(TabbedActivity tabbed, int position, int listId) {
        ListView drawer = (ListView) tabbed.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        AppDriver.settle(tabbed, 500);
        return (ListView) tabbed.findViewById(listId);
    }

    /** Taps the row of {@code list} that shows {@code text}, and returns the activity it starts. */
    static Activity tapRow(Activity host, ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = row instanceof TextView ? (TextView) row : findText(row, text);
            if (label != null && text.equals(label.getText().toString())) {
                list.performItemClick(row, i, i);
                AppDriver.settle(host, 300);
                return AppDriver.startNext();
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static TextView findText(View row, String text) {
        if (row instanceof TextView) {
            return text.equals(((TextView) row).getText().toString()) ? (TextView) row : null;
        }
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
