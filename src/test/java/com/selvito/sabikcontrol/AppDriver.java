/*
 * Test helpers that prepare Robolectric's sandbox and walk the login flow. A test normally calls
 * newProcess, grantBluetooth and useServer before start or signIn, because the login reads the
 * server setting and the singletons built by an earlier test would otherwise carry over. Every
 * wait runs the main looper by hand through idleUntil, because background work only shows up once
 * its posted callbacks run there. Server wraps a SignInServer in a JUnit rule so that one server
 * serves a whole test class.
 */
package com.selvito.sabikcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import app.auth.ApiUrls;
import app.auth.AuthManager;
import app.device.AppSettings;
import app.device.SortSettings;
import app.device.UnitsSettings;

import com.selvito.sabikcontrol.main.DeviceListFragment;
import com.selvito.sabikcontrol.main.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.signin.SignInServer;

/**
 * Drives the app as a user does, for the tests: the phone's part (permissions, Bluetooth on),
 * waiting for the app's threads, and signing in through the login screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The app's singletons outlive a test inside Robolectric's sandbox; a new process has none. */
    public static void newProcess() {
        // Each class must declare a static field named exactly "instance". Setting it to null
        // drops the object a previous test built. A missing field fails the test with an
        // AssertionError and does not pass silently.
        for (Class<?> type : new Class<?>[] {AuthManager.class, ApiUrls.class, UnitsSettings.class, SortSettings.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is measured on the monotonic nanoTime clock, in real time, because the
        // looper's simulated clock does not advance while the test sleeps.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Each pass first runs every task already queued on the main looper, so results that
            // worker threads have posted get delivered before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always tested before the deadline, so a condition that becomes true
            // on the last pass still passes.
            if (System.nanoTime() > end) {
                fail("condition not reached in time");
            }
            try {
                // The 10 ms pause gives background threads such as network or Bluetooth work real
                // time to post their next result.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A phone with Bluetooth LE: the permissions a user accepts, and Bluetooth switched on. */
    public static void grantBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // All three parts are needed: the LE feature flag, the runtime permissions for location,
        // connect and scan, and an enabled adapter. If one is missing, the app's scan path sees a
        // phone that cannot scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Points the app's server setting at the given address. */
    public static void useServer(String baseUrl) {
        AppSettings.setServerAddress(RuntimeEnvironment.getApplication(), baseUrl);
    }

    /** Starts MainActivity on the login screen. */
    public static MainActivity start() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever those callbacks posted, so the login screen is fully shown on return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the credentials and presses login. */
    public static void typeLogin(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username_text)).setText(username);
        ((EditText) activity.findViewById(R.id.password_text)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** Signs in through the login screen and waits for the device list. */
    public static MainActivity signIn(String username, String password) {
        // The controller is not kept, so the test cannot drive this screen's life cycle
        // afterwards; the overload below takes a controller for that.
        return signIn(Robolectric.buildActivity(MainActivity.class).setup(), username, password);
    }

    /** Signs in on a started screen whose life cycle the test drives. */
    public static MainActivity signIn(ActivityController<MainActivity> screen, String username, String password) {
        MainActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        typeLogin(activity, username, password);
        // Reaching the device list in fragment_container is the only sign that the login
        // succeeded. Bad credentials therefore fail here only after the 10 s limit.
        idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceListFragment);
        return activity;
    }

    /** The stand-in sign-in server on a free port, for the tests of a class (a JUnit class rule). */
    public static final class Server extends ExternalResource {
        /**
         * Set in before() and used by getBaseUrl and after(), so it is only valid between the
         * rule's two callbacks.
         */
        private SignInServer server;

        @Override
        protected void before() throws IOException {
            // Port 0 lets the system choose a free port, and getBaseUrl then reports the one
            // chosen. The users file path is relative, so it resolves against the test's working
            // directory.
            server = new SignInServer(0, Path.of("stubs/users.txt"));
            server.start();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public String getBaseUrl() {
            return server.getBaseUrl();
        }
    }
}
