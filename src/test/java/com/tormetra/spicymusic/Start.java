package com.tormetra.spicymusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: it creates the application, launches the launcher activity as
 * Android does, and prints what the screen shows. Steps given as arguments act as the user:
 * "automatic" turns on the automatic sign-in before the launch, "tap=ID" taps the view with that
 * id; each activity that the app starts is launched in turn, and the screen printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the steps go by a system property.
        System.setProperty("start.steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] steps = System.getProperty("start.steps", "").trim().split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app, new String[]{"Garota de Ipanema", "Tom Jobim"});
        for (String step : steps) {
            if (step.equals("automatic")) {
                DataHolder.getInstance().setAutomatic(true);
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = show(launch);
        for (String step : steps) {
            if (step.startsWith("tap=")) {
                System.out.println("> tap " + step.substring(4));
                int id = app.getResources().getIdentifier(step.substring(4), "id", app.getPackageName());
                activity.findViewById(id).performClick();
                Intent next = settle(activity);
                activity = next == null ? print(activity) : show(next);
            }
        }
    }

    /** Launches the activity an intent names, as Android does, and prints its screen. */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = settle(activity);
        return next == null ? print(activity) : show(next);
    }

    /** Lets the app's background work finish; returns the activity it started, if any. */
    private static Intent settle(Activity activity) {
        for (int i = 0; i < 60; i++) {
            // The device's GPS keeps giving its fix, as the app may ask for one at any time.
            Device.setLocation(RuntimeEnvironment.getApplication(), -23.55, -46.63);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                print(activity);
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private static Activity print(Activity activity) {
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + shadowOf(dialog).getMessage());
        }
        return activity;
    }

    /** Lists the shown texts, buttons and clickable images, in layout order. */
    static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof Button) {
            System.out.println("  [button " + id + "] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println("  [image button " + id + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
