package com.cydezo.healthcoach.overview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.InitialSplashScreen;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.obbetia.connect.healthcoach.AppDriver;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * From the launcher, makes a new guest user the app's own way and opens its TabbedActivity; then
 * taps, and hands entry screens their caller's intent and the caller their result, as the system does.
 */
public final class GuestStart {

    private GuestStart() {
    }

    public static TabbedActivity newGuest() {
        AppDriver.newProcess();
        List<Activity> start = AppDriver.follow(Robolectric.buildActivity(InitialSplashScreen.class).setup().get(), 5, 10000);
        EmailInfoScreenNew email = (EmailInfoScreenNew) start.get(start.size() - 1);
        email.findViewById(R.id.btnRegistrationGuest).performClick();
        PersonalInfoScreen personal = (PersonalInfoScreen) AppDriver.startNext();
        ((EditText) personal.findViewById(R.id.etPersonalInfoHeight)).setText("175");
        personal.onDateSet(1980, 0, 1);
        personal.findViewById(R.id.btnPersonalInfoRegister).performClick();
        List<Activity> reached = AppDriver.follow(personal, 1, 10000);
        TabbedActivity tabbed = (TabbedActivity) reached.get(reached.size() - 1);
        AppDriver.settle(tabbed, 1000);
        return tabbed;
    }

    /** Taps the shown view with this text, or the nearest parent of it that takes taps. */
    public static void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        androidx.recyclerview.widget.RecyclerView cards = activity.findViewById(R.id.recyclerView);
        for (int i = 0; view == null && cards != null && cards.isShown() && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            AppDriver.settle(activity, 200);
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppDriver.visibleTexts(activity));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppDriver.settle(activity, 1000);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen the caller started for a result, set up with the caller's intent. */
    public static <T extends Activity> T entryScreen(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        AppDriver.settle(screen, 500);
        return screen;
    }

    /** Runs the entry screen until it finishes and hands its result to the caller. */
    public static void finishInto(Activity screen, Activity caller) {
        for (int t = 0; t < 100 && !screen.isFinishing(); t++) {
            AppDriver.settle(screen, 100);
        }
        if (!screen.isFinishing()) {
            throw new AssertionError("still open: " + AppDriver.visibleTexts(screen) + " " + alertMessage());
        }
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppDriver.settle(caller, 2000);
    }

    /** The message of the latest alert, or null. */
    public static String alertMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The first column of the first row of a query on the app's database, or null. */
    public static String query(String sql, String... args) {
        android.database.sqlite.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (android.database.Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Runs a statement on the app's database, as a device's reading would be stored. */
    public static void execute(String sql, Object... args) {
        DatabaseManager.getInstance().openDatabase().execSQL(sql, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Scrolls the list to the row and taps it. */
    public static void tapRow(Activity activity, int listId, int position) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(listId);
        list.setSelection(position);
        AppDriver.settle(activity, 300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row that takes taps itself gets the touch; the list's item click fires only otherwise.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else if (list.getOnItemClickListener() != null) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            clickable(row).performClick();
        }
        AppDriver.settle(activity, 500);
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button of the showing alert. */
    public static void answerAlert(int whichButton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
    }
}
