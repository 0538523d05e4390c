package com.tormetra.spicymusic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseTesting;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh device and app state for each test, and waiting for Parse's
 * background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DataHolder fresh = new DataHolder();
        for (Field field : DataHolder.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(DataHolder.getInstance(), field.get(fresh));
            }
        }
        Device.setUp(app, new String[]{"Garota de Ipanema", "Tom Jobim"},
                new String[]{"Aguas de Marco", "Elis Regina"});
    }

    @After
    public void tearDownParse() {
        System.clearProperty("facebook.account");
        // Requests still running would finish once Parse is torn down, in the next test: they finish first.
        runUntil(() -> ParseTesting.idle() && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
        ParseTesting.destroy();
    }

    /**
     * Makes a new Facebook account the one the Facebook stand-in signs in, and returns its id.
     * Birthday as MM/DD/YYYY.
     */
    protected String account(String name, String birthday, String gender, String location) throws Exception {
        String id = "fb" + System.nanoTime();
        JSONObject account = new JSONObject().put("id", id).put("name", name).put("birthday", birthday)
                .put("gender", gender).put("location", new JSONObject().put("id", "l" + id).put("name", location))
                .put("friends", new JSONArray());
        File file = File.createTempFile("account", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("facebook.account", file.getPath());
        return id;
    }

    /**
     * Signs in through Login_'s Facebook button as a new account, as the app does, and waits until
     * the profile is saved. Returns the signed-in user.
     */
    protected ParseUser signIn(String name, String birthday, String gender, String location) throws Exception {
        account(name, birthday, gender, location);
        Activity login = launch();
        login.findViewById(R.id.facebook).performClick();
        waitFor(login::isFinishing);
        ParseUser user = ParseUser.getCurrentUser();
        waitFor(() -> user.getString("fbLocation") != null && user.getString("ringtone") != null && !user.isDirty());
        return user;
    }

    /** A condition that may throw; a throw counts as not yet. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void waitFor(Condition condition) {
        if (!runUntil(condition, 20000)) {
            fail("timed out waiting");
        }
    }

    /** Runs the main looper until the condition holds or the time is up, and says whether it held. */
    private static boolean runUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean holds;
            try {
                holds = condition.holds();
            } catch (Exception e) {
                holds = false;
            }
            if (holds || System.currentTimeMillis() > end) {
                return holds;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of a TextView on the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a TextView in a view, such as a list row. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for background work that leaves nothing to wait for. */
    public static void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Starts the launcher activity as Android does. */
    protected Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }
}
