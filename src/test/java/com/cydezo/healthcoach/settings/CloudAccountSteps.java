package com.cydezo.healthcoach.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Logs in from the launcher with a cloud account, as the settings tests start. */
public final class CloudAccountSteps {

    private CloudAccountSteps() {
    }

    /** The device's network is up: Android keeps this broadcast sticky, each receiver gets it on registering. */
    public static void networkUp() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Forgets the screens the app asked for and nobody opened: a new process has none. */
    public static void dropPendingScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Launcher → welcome → Log in with these credentials; returns the dashboard. */
    public static TabbedActivity logIn(String email, String password) {
        List<Activity> start = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 4, 10000);
        ((WelcomeScreenNew) start.get(start.size() - 2)).findViewById(R.id.btn_fragment_login).performClick();
        LogInScreenNew login = (LogInScreenNew) AppDriver.startNext();
        ((EditText) login.findViewById(R.id.ed_login_emailadd)).setText(email);
        ((EditText) login.findViewById(R.id.ed_login_password)).setText(password);
        login.findViewById(R.id.btn_name_info_next).performClick();
        List<Activity> reached = AppDriver.follow(login, 1, 15000);
        TabbedActivity tabbed = (TabbedActivity) reached.get(reached.size() - 1);
        AppDriver.settle(tabbed, 3000);
        return tabbed;
    }
}
