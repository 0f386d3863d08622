package com.dorrirel.AsthmaMD.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone plays it: starts the manifest's launcher, starts the activities the
 * app asks for (handing results back), and reads what the screen shows.
 */
public final class AppHost {

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private AppHost() {
    }

    /**
     * A fresh install for each test: Robolectric gives each test new app data, but the app's
     * singletons live in static fields of a class loader that tests share, so they are dropped
     * here. Also starts the server stand-in once for the JVM and points the app at it.
     */
    public static void freshInstall() throws Exception {
        if (System.getProperty("asthmamd.keychain.url") == null) {
            String url = "http://127.0.0.1:" + gaestub.GaeStubServer.start(0).getPort();
            System.setProperty("asthmamd.keychain.url", url);
            System.setProperty("asthmamd.datasrv.url", url);
        }
        clearStatic("com.dorrirel.AsthmaMD.model.MDModel", "ourInstance");
        clearStatic("com.dorrirel.AsthmaMD.utils.PreferencesManager", "instance");
        clearStatic("com.dorrirel.AsthmaMD.utils.Lang", "instance");
        clearStatic("com.dorrirel.AsthmaMD.ui.fragments.PEFZoneSetMaximum", "oldValue");
        clearStatic("com.dorrirel.AsthmaMD.ui.fragments.FEV1ZoneSetMaximum", "oldValue");
    }

    private static void clearStatic(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, field.getType() == int.class ? (Object) 0 : null);
    }

    /**
     * An account made as the sign-up screens make it (credentials kept for a month, then
     * MDModel.signupWithUser against the server stand-in), for tests of the jobs behind the log-in.
     */
    public static MDUser signedUp(String firstName) throws Exception {
        final MDModel model = MDModel.getInstance(RuntimeEnvironment.getApplication());
        MDUser user = new MDUser();
        user.email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        user.password = "secret1";
        user.setFirstName(firstName);
        model.saveAccountForInterval(user, MDModel.SaveAccountInterval.SAVE_FOR_MONTH);
        final boolean[] done = new boolean[1];
        model.signupWithUser(user, new OperationCallback() {
            @Override
            public void operationCompleted(boolean cancelled, APIException exception) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return user;
    }

    /** Lets the main looper and the app's background work run until `done` holds (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Starts the activity that the manifest names as launcher, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        return start((Class<? extends Activity>) Class.forName(name), main.setClassName(context, name));
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup().visible();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that `from` asked for last, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity followStarted(Activity from) throws Exception {
        Intent next = shadowOf(from).peekNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        shadowOf(from).getNextStartedActivity();
        return start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** Hands the result of a finished `child` back to `parent`, as the system does. */
    public static void returnResult(Activity parent, Activity child, int requestCode) {
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()).putExtra("requestCode", requestCode),
                shadowChild.getResultCode(), shadowChild.getResultIntent());
        idle();
    }

    /** The activity is covered (as by the modal it started) and shown again: stop, restart, resume. */
    public static void coverAndShow(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        idle();
    }

    /** The system re-creates the activity (as after a configuration change or a killed process) and returns the new one. */
    public static Activity recreate(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the first shown view whose text is `text`. */
    public static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" among " + texts(activity));
        }
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view with id " + id);
        }
        view.performClick();
        idle();
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the activity's window shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
