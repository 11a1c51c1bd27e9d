/*
 * Activity that records the app mode, configures logback and then hands over to SplashScreen.
 * onCreate stores "AppStart" under ApplicationMode in the PermissionStatus preferences. It then
 * runs checkAndCreateLogFolder, which loads the bundled logback.xml asset into the logger context
 * with LOG_DIR pointing into the app's external files directory. Only after that does it start the
 * next screen and finish, so the preference and logging setup are complete before SplashScreen is
 * created.
 */
package com.cydezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.obbetia.connect.healthcoach.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialSplashScreen extends Activity {

    private final Logger log = LoggerFactory.getLogger(InitialSplashScreen.class);
    private static final String TAG = "InitialSplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_initial_splash_screen);
            SharedPreferences permissionStatus = getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putString("ApplicationMode", "AppStart");
            // commit writes synchronously, so the value is stored before startSplashScreen runs.
            editor.commit();

            checkAndCreateLogFolder();
            startSplashScreen();
    }

    private void startSplashScreen() {
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
            // finish takes this screen off the back stack, so pressing back in the next screen
            // doesn't return here.
            finish();
    }

    /**
     * Reconfigures logback from the logback.xml asset; every failure is logged through log and
     * does not stop startup.
     */
    protected void checkAndCreateLogFolder() {

        try {
            String root = getExternalFilesDir(null).getAbsolutePath() + File.separator;
            File logDir = new File(root);
            // Configure logback from the bundled asset on every start, so that the log files keep
            // going to LOG_DIR once the folder holds logs from an earlier start
            if (logDir.exists() || logDir.mkdirs()) {

                LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

                try {
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(lc);

                    // reset drops the existing appenders and properties, so LOG_DIR is set after
                    // it and before doConfigure parses the asset.
                    lc.reset();
                    lc.putProperty("LOG_DIR", root + "HealthManager");
                    StringBuilder sb = new StringBuilder();
                    InputStream inputStream = null;

                    try {

                        inputStream = getAssets().open("logback.xml");
                        BufferedReader readIn = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                        String line = null;

                        while ((line = readIn.readLine()) != null) {
                            // readLine strips the line endings and none are added back, so the XML
                            // is parsed as a single line.
                            sb.append(line);
                        }

                        readIn.close();
                        inputStream.close();

                    } catch (IOException exIO) {
                        log.error(TAG + " checkAndCreateLogFolder - exIO", exIO);
                    }

                    // Runs even when reading failed, using whatever text was collected.
                    configurator.doConfigure(new ByteArrayInputStream(sb.toString().getBytes()));
                } catch (JoranException exJ) {
                    log.error(TAG + " checkAndCreateLogFolder - exJ", exJ);
                }
            }
        } catch (Exception ex) {
            log.error(TAG + " checkAndCreateLogFolder - ex", ex);
        }
    }
}
