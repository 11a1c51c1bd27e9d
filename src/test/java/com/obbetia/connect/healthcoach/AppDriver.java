package com.obbetia.connect.healthcoach;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part for the tests and the start runner: runs the main looper and the
 * background tasks, and starts each activity the app asks for, as the system would.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Forgets the singletons a device would lose with its process, so that each test starts like a
     * new install (Robolectric gives each test a new application and data folder, but keeps the
     * static fields of the app's classes). Call it first in each test.
     */
    public static void newProcess() {
        // Nor the results of the background work the last one left running: the AsyncTask pool
        // outlives a test, and what it finishes would reach this process's main thread.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int t = 0; t < 100 && pool.getActiveCount() > 0; t++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            java.lang.reflect.Field results = android.os.AsyncTask.class.getDeclaredField("sHandler");
            results.setAccessible(true);
            if (results.get(null) != null) {
                ((android.os.Handler) results.get(null)).removeCallbacksAndMessages(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clearStatic("com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager", "instance");
        clearStatic("com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager", "mDatabaseHelper");
        clearStatic("com.cydezo.util.BleApi", "mBleApi");
        clearStatic("com.cydezo.util.BleApi", "mNotification");
        clearStatic("com.cydezo.util.BleApi", "mContext");
        // A new bus comes with a new list of the classes registered on it.
        com.cydezo.util.BleApi.getNotificationInstance();
        clearStatic("com.dalnenor.bleapi.BleUtilities", "xmlDocument");
        // No Bluetooth device is connected to a new process.
        com.dalnenor.bleapi.BleConstants.mIsDeviceConnected = com.dalnenor.bleapi.BleConstants.mIsBPDeviceConnected = false;
        com.dalnenor.bleapi.BleConstants.mIsPO60DeviceConnected = com.dalnenor.bleapi.BleConstants.mIsTemperatureDeviceConnected = false;
        com.dalnenor.bleapi.BleConstants.mIsScaleConnected = com.dalnenor.bleapi.BleConstants.mIsAS80Connected = false;
        com.dalnenor.bleapi.BleConstants.mIsGlucoseDeviceConnected = false;
        // Nor are the paired devices and their user slots loaded yet.
        for (java.lang.reflect.Field f : com.obbetia.connect.healthmanager.core.util.Constants.class.getFields()) {
            Class<?> type = f.getType();
            if (type.getSimpleName().equals("DeviceClientRelationship") || type.getSimpleName().equals("DeviceClientDetails")) {
                clearStatic(f.getDeclaringClass().getName(), f.getName());
            }
        }
        com.obbetia.connect.healthmanager.core.util.Constants.BF800DeviceConfiguration =
                new com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship();
        // Nor the folders FileProvider resolved for its authority (each test has new data folders).
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(String className, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    /** The phone has Bluetooth LE, switched on, and the app holds the Bluetooth permissions it asks for. */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The screen comes back to the front after one it started has finished, its fragments with it,
     * as Robolectric's ActivityController.resume does, for a screen the test holds without its controller.
     */
    public static void resume(Activity screen) {
        try {
            Method performResume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
            performResume.setAccessible(true);
            performResume.invoke(screen, false, "resume");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run for about {@code millis} of its own time: main looper, timers, background
     * tasks, and the frames of the screen in front (which run its view animations).
     */
    public static void settle(Activity screen, long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (screen != null) {
                drawFrame(screen.getWindow().getDecorView());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ZERO);
    }

    private static void drawFrame(View root) {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The next activity the app asked to start, created and resumed with its intent; null if none. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Follows the activities the app starts, from {@code first} on, giving each up to
     * {@code millis} of app time to start the next; returns every activity reached, in order.
     */
    public static List<Activity> follow(Activity first, int maxScreens, long millis) {
        List<Activity> reached = new ArrayList<>();
        reached.add(first);
        while (reached.size() <= maxScreens) {
            Activity next = null;
            for (long t = 0; t < millis && next == null; t += 100) {
                settle(reached.get(reached.size() - 1), 100);
                next = startNext();
            }
            if (next == null) {
                break;
            }
            reached.add(next);
        }
        return reached;
    }

    /** The texts of the views that are shown on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
