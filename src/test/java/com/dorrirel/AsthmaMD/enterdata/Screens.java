package com.dorrirel.AsthmaMD.enterdata;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/** What these tests do as a user does it: a tap lands on the row that shows a text. */
final class Screens {

    private Screens() {
    }

    static MDModel model() {
        return MDModel.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A signed-up user whose best peak flow is 500, on the tabs, synced. */
    static Activity launchWithMaxPef() throws Exception {
        AppHost.signedUp("Ann");
        MDUser user = model().user;
        user.maxPef = 500;
        model().saveUser(user);
        Activity tabs = AppHost.launch();
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Ann"));
        return tabs;
    }

    /** A record as Enter Data's Save adds it, `daysAgo` days back. */
    static MDRecord record(long daysAgo, int peakFlow, String symptom) throws Exception {
        MDRecord record = new MDRecord();
        record.date = new Date(System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000);
        record.peakFlow = peakFlow;
        record.maxPf = 500;
        if (symptom != null) {
            record.symptoms.add(symptom);
        }
        model().addRecord(record);
        return record;
    }

    /** Taps the shown text: the click goes to the nearest clickable view holding it. */
    static void tap(Activity activity, String text) {
        View view = AppHost.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" among " + AppHost.texts(activity));
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        AppHost.idle();
    }

    /** Swipes the row that shows `text` to the right, across its whole width. */
    static void swipe(Activity activity, String text) {
        View view = AppHost.findText(activity.getWindow().getDecorView(), text);
        while (view.getParent() != null && !(view.getParent() instanceof android.widget.TableLayout)) {
            view = (View) view.getParent();
        }
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, view.getWidth() - 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, view.getWidth() - 5, y, 0));
        AppHost.idle();
    }

    /** Drags a wheel by `steps` items: up for the next ones, down for the previous ones. */
    static void turn(Activity activity, int wheelId, int steps) {
        View wheel = activity.findViewById(wheelId);
        float item = wheel.getHeight() / 3f;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y - steps * item, 0));
        AppHost.idle();
    }

    /** The message of the dialog the app showed last, once the app's background work shows one. */
    static String dialogMessage() throws Exception {
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
