package com.tormetra.spicymusic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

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
        ParseTesting.destroy();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as Android does. */
    protected Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }
}
