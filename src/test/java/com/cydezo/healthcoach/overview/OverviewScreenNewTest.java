package com.cydezo.healthcoach.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.helper.ItemTouchHelperAdapter;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverviewScreenNewTest {

    /** Cards hidden and dragged in edit mode keep their state in DevicePreference and on the next start. */
    @Test
    public void editModeHidesAndReordersCards() {
        TabbedActivity tabbed = GuestStart.newGuest();
        List<String> texts = AppDriver.visibleTexts(tabbed);
        assertTrue(texts.indexOf("Weight scale") < texts.indexOf("Blood pressure"));

        tabbed.findViewById(R.id.ivInfo).performClick();
        AppDriver.settle(tabbed, 500);
        // In edit mode a tap on a card without readings clears its box; leaving edit mode hides it.
        GuestStart.tapText(tabbed, "Blood pressure");
        RecyclerView cards = tabbed.findViewById(R.id.recyclerView);
        // What the touch helper calls while weight is dragged below activity.
        ((ItemTouchHelperAdapter) cards.getAdapter()).onItemMove(0, 1);
        ((ItemTouchHelperAdapter) cards.getAdapter()).onItemMove(1, 2);
        tabbed.findViewById(R.id.ivInfo).performClick();
        AppDriver.settle(tabbed, 500);

        SharedPreferences preferences = tabbed.getSharedPreferences(OverviewScreenNew.DEVICE_PREFERENCE, Context.MODE_PRIVATE);
        assertEquals(2, preferences.getInt("0", -1));
        assertFalse(preferences.getBoolean("BloodPressure", true));
        assertFalse(AppDriver.visibleTexts(tabbed).contains("Blood pressure"));
        TabbedActivity again = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        AppDriver.settle(again, 1000);
        texts = AppDriver.visibleTexts(again);
        assertTrue(texts.toString(), texts.indexOf("Activity") < texts.indexOf("Weight scale") && !texts.contains("Blood pressure"));
    }
}
