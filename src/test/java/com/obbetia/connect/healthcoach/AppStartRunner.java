package com.obbetia.connect.healthcoach;

import android.app.Activity;

import com.cydezo.InitialSplashScreen;
import com.obbetia.connect.cloudstub.CloudServer;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the cloud server stand-in on this machine, then the
 * launcher activity as a device does, follows the activities it starts and prints each screen
 * with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRunner {

    @Test
    public void start() throws Exception {
        AppDriver.newProcess();
        CloudServer server = CloudServer.start(0);
        try {
            Constants.SERVER_ROOT = server.getRoot();
            System.out.println("Cloud server stand-in at " + server.getRoot());
            Activity launcher = Robolectric.buildActivity(InitialSplashScreen.class).setup().get();
            for (Activity screen : AppDriver.follow(launcher, 10, 10000)) {
                System.out.println("== " + screen.getClass().getName());
                for (String text : AppDriver.visibleTexts(screen)) {
                    System.out.println("   " + text);
                }
            }
        } finally {
            server.stop();
        }
    }
}
