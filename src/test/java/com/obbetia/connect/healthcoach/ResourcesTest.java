/*
 * Inflates the two start layouts with no parent and checks what their screens rely on: the initial
 * splash has a background and a non-empty first text, and the splash has a RelativeLayout root and
 * a logo with a drawable.
 */
package com.obbetia.connect.healthcoach;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start layouts inflate from the real resources with the views their screens look up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void startLayoutsInflateWithTheViewsTheScreensUse() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

        // With no parent the root is returned as is, so the cast holds only while the layout's
        // root is a ViewGroup, and its first child must be a TextView.
        ViewGroup initial = (ViewGroup) inflater.inflate(R.layout.activity_initial_splash_screen, null);
        assertTrue(initial.getBackground() != null);
        assertTrue(((TextView) initial.getChildAt(0)).getText().length() > 0);

        View splash = inflater.inflate(R.layout.activity_splash_screen, null);
        assertTrue(splash.findViewById(R.id.layout_root) instanceof RelativeLayout);
        ImageView logo = splash.findViewById(R.id.imgLogo);
        assertTrue(logo.getDrawable() != null);
    }
}
