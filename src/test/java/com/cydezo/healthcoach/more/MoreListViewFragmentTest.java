/*
 * Checks that the drawer's More list holds six rows in a fixed order and that tapping each one
 * starts the matching screen. openMore switches the drawer to position 2, settles and returns the
 * list. tap clicks a row and returns the activity that the click started.
 */
package com.cydezo.healthcoach.more;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.overview.GuestStart;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



@RunWith(RobolectricTestRunner.class)
public class MoreListViewFragmentTest {

    private static ListView openMore(TabbedActivity tabbed) {
        ((ListView) tabbed.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppDriver.settle(tabbed, 500);
        return (ListView) tabbed.findViewById(R.id.lvMoreItems);
    }

    private static Activity tap(TabbedActivity tabbed, ListView more, int position) {
        more.performItemClick(null, position, position);
        return AppDriver.startNext();
    }

    /** The drawer's More lists the six screens, and each row opens its screen. */
    @Test
    public void moreListOpensEachScreen() {
        TabbedActivity tabbed = GuestStart.newGuest();
        ListView more = openMore(tabbed);
        Class<?>[] screens = {Export.class, AboutUs.class, Disclaimer.class, FAQActivity.class, Imprint.class, AppTour.class};
        // Row order is the index into screens, so a reordered or extra row fails here or on the
        // class check below.
        assertEquals(screens.length, more.getAdapter().getCount());
        assertEquals(tabbed.getString(R.string.More_lbl_Imprint), more.getAdapter().getItem(4));
        for (int i = 0; i < screens.length; i++) {
            // Each tap goes to the same More list on the tabbed activity; the started screen is
            // finished before the next row.
            Activity screen = tap(tabbed, more, i);
            assertEquals(screens[i], screen.getClass());
            screen.finish();
        }
    }
}
