/*
 * Robolectric tests that drive MainActivity through AppDriver against a SignInServer. A new server
 * is built and started before each test and stopped after it, and its base URL is handed to the
 * app. The tests cover the form refusing an empty field or a wrong password, offline sign-in with
 * saved credentials, choosing and validating the server address, and logging out from both the
 * device list and DeviceActivity. The helpers open dialogs and menus through Robolectric shadows
 * and idle the main looper after each click so posted work runs. idleUntil is used wherever the
 * outcome depends on a round trip to a server.
 */
package com.selvito.sabikcontrol.main;

import static com.selvito.sabikcontrol.AppDriver.idleUntil;
import static com.selvito.sabikcontrol.AppDriver.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthManager;
import app.ble.device.BleDevice;
import app.device.AppSettings;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.device.DeviceActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stubs.ble.SimulatedLantern;
import stubs.signin.SignInServer;

/** Sign in, choose the server and sign out from MainActivity, against the stand-in sign-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * A relative path, so it resolves against the directory the tests run from. The tests expect
     * it to hold the viewer/lookonly and operator/secret accounts.
     */
    private static final Path USERS = Path.of("stubs/users.txt");

    private final Context context = RuntimeEnvironment.getApplication();
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh process and granted Bluetooth come before the server is chosen, so each test
        // starts from the same app state.
        AppDriver.newProcess();
        AppDriver.grantBluetooth();
        server = new SignInServer(0, USERS);
        server.start();
        AppDriver.useServer(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so no server outlives its test.
        server.stop();
    }

    /**
     * Checks whatever fragment currently fills R.id.fragment_container; an empty container gives
     * false, since isInstance(null) is false.
     */
    private static boolean shows(Activity activity, Class<?> fragment) {
        return fragment.isInstance(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /**
     * Compares with the newest toast only; calling equals on the expected text keeps a null latest
     * toast (none shown yet) from throwing.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The form is back at rest after an attempt: login is enabled again and the progress view is
     * not shown, which includes being hidden through an ancestor.
     */
    private static void assertFormUsable(Activity activity) {
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertFalse(activity.findViewById(R.id.login_progress).isShown());
    }

    // An address where nothing listens.
    private static String closedAddress() throws Exception {
        // Starting and then stopping a server yields a URL that was valid a moment ago but now has
        // nothing listening behind it.
        SignInServer gone = new SignInServer(0, USERS);
        gone.start();
        gone.stop();
        return gone.getBaseUrl();
    }

    /**
     * Idles after the click so the dialog exists before getLatestAlertDialog reads it, and again
     * after confirming so the work the choice posts is run.
     */
    private static void choose(Activity activity, String address) {
        activity.findViewById(R.id.server_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.server_address_text)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires the logout item to be visible, selects it directly through onOptionsItemSelected,
     * then answers the confirmation with the given button. In these tests NEGATIVE keeps the
     * session and NEUTRAL logs out.
     */
    private static void logoutFromMenu(Activity activity, int button) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Three attempts on the same form. The empty password is refused at once, with no idleUntil
     * needed. The wrong password is refused once the server replies. The viewer account then signs
     * in with rank 0.
     */
    @Test
    public void signsInAfterAnEmptyFieldAndAWrongPassword() {
        MainActivity activity = AppDriver.start();

        typeLogin(activity, "viewer", "");
        assertTrue(toastIs(activity.getString(R.string.username_password_required)));
        assertFormUsable(activity);
        // A refused empty field leaves no username saved.
        assertEquals("", AppSettings.getUsername(context));

        typeLogin(activity, "viewer", "wrong");
        idleUntil(() -> toastIs(activity.getString(R.string.error_access_denied)));
        assertFormUsable(activity);
        assertFalse(AppSettings.isLoggedIn(context));

        typeLogin(activity, "viewer", "lookonly");
        idleUntil(() -> shows(activity, DeviceListFragment.class));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        assertTrue(menu.findItem(R.id.action_menu_sort_by).isVisible());
        assertEquals(0, AppSettings.getUserRank(context));
        // what ParameterListFragment reads to make the parameter lists read-only
        assertTrue(AuthManager.getInstance(activity).getSavedSession().isReadOnlyRank());
    }

    /**
     * Signs operator in online so the credentials are saved, then starts a new process with the
     * server down. The saved credentials are prefilled, another user gets the network error, and
     * the saved user still gets in. It then checks a server that answers without a session.
     */
    @Test
    public void savedUserGetsInOfflineAndOthersGetTheNetworkError() throws Exception {
        AppDriver.signIn("operator", "secret");
        server.stop();

        AppDriver.newProcess();
        MainActivity activity = AppDriver.start();
        assertEquals("operator", ((TextView) activity.findViewById(R.id.username_text)).getText().toString());
        assertEquals("secret", ((TextView) activity.findViewById(R.id.password_text)).getText().toString());

        typeLogin(activity, "viewer", "lookonly");
        String networkError = activity.getString(R.string.login_network_error);
        // Passes as long as the toast contains the network error text, so a longer message that
        // includes it also passes. The null check keeps contains from throwing before any toast is
        // shown.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(networkError));
        assertFormUsable(activity);

        typeLogin(activity, "operator", "secret");
        idleUntil(() -> shows(activity, DeviceListFragment.class));
        assertTrue(AppSettings.isLoggedIn(context));

        // a server whose login reply holds no session refuses, and the typed password isn't kept
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with the same XML body, which holds a salt and no session
        // element.
        refusing.createContext("/", exchange -> {
            byte[] reply = "<response><salt>5</salt></response>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        AppDriver.useServer("http://127.0.0.1:" + refusing.getAddress().getPort());
        // The second attempt is made from a new activity started after the server was switched.
        MainActivity again = AppDriver.start();
        typeLogin(again, "operator", "guess");
        idleUntil(() -> toastIs(again.getString(R.string.error_access_denied)));
        assertFalse(AppSettings.isLoggedIn(context));
        // With the refusing server stopped, the same login finds nothing listening, so it ends in
        // the network error rather than access denied. No null check is needed here, since earlier
        // toasts exist.
        refusing.stop(0);
        typeLogin(again, "operator", "guess");
        idleUntil(() -> ShadowToast.getTextOfLatestToast().contains(networkError));
        assertFormUsable(again);
    }

    /**
     * Starts with no saved server. A non-URL disables OK, and the live server's URL is accepted
     * and saved. An unreachable URL leaves the previous one in place, and an empty entry falls
     * back to the default.
     */
    @Test
    public void choosesTheServer() throws Exception {
        AppDriver.useServer(null);
        MainActivity activity = AppDriver.start();
        TextView shown = activity.findViewById(R.id.server_address);
        String url = server.getBaseUrl();

        activity.findViewById(R.id.server_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText entry = dialog.findViewById(R.id.server_address_text);
        entry.setText("not a web address");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        entry.setText(url);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label changes only after the chosen server has been reached, hence idleUntil rather
        // than a single idle.
        idleUntil(() -> url.equals(shown.getText().toString()));
        assertEquals(url, AppSettings.getServerAddress(context));

        choose(activity, closedAddress());
        idleUntil(() -> toastIs(activity.getString(R.string.error_unable_to_connect_to_server)));
        assertEquals(url, shown.getText().toString());
        assertEquals(url, AppSettings.getServerAddress(context));

        // An empty entry needs no round trip: the label shows the default text at once and the
        // saved address becomes null.
        choose(activity, "");
        assertEquals(activity.getString(R.string.default_server), shown.getText().toString());
        assertNull(AppSettings.getServerAddress(context));
    }

    /**
     * Cancelling logout keeps both the local and the server session. Confirming it from the list
     * returns to the login screen, hides the logout item and stops scanning. Confirming it from
     * DeviceActivity finishes that activity and gives the same result in MainActivity.
     */
    @Test
    public void signsOutFromTheListAndFromTheDeviceScreen() {
        MainActivity activity = AppDriver.signIn("operator", "secret");
        assertEquals(1, AppSettings.getUserRank(context));
        // Kept so the test can check later that the server ends exactly this session.
        String session = AppSettings.getSessionId(context);

        logoutFromMenu(activity, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shows(activity, DeviceListFragment.class));
        assertTrue(AppSettings.isLoggedIn(context));
        assertTrue(server.isLive(session));

        // a lantern advertising meanwhile: the list's scan ends with it, and its next advertisement
        // reaches no scan
        new SimulatedLantern("00:11:22:33:44:66", "Lantern B", 1, false).setInRange(true);
        // idleFor advances the paused looper's clock, so the scan's timed callbacks run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        logoutFromMenu(activity, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shows(activity, LoginFragment.class));
        assertFalse(AppSettings.isLoggedIn(context));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_logout).isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // The server may end the session after the local logout has completed, so this waits
        // instead of asserting at once.
        idleUntil(() -> !server.isLive(session));

        typeLogin(activity, "operator", "secret");
        idleUntil(() -> shows(activity, DeviceListFragment.class));
        String second = AppSettings.getSessionId(context);
        // Only the address and the Selvito device type are set; that is enough for
        // onDeviceSelected to start an activity for a result.
        DeviceListDevice lantern = new DeviceListDevice("00:11:22:33:44:55");
        lantern.setDeviceType(BleDevice.DeviceType.DEVICE_TYPE_SELVITO);
        activity.onDeviceSelected(lantern);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6006, started.requestCode);

        // Built from the intent MainActivity started, so DeviceActivity gets the same extras it
        // would in the app.
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, started.intent).setup().get();
        logoutFromMenu(device, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(device.isFinishing());
        // Hands the finished activity's result code and intent back to MainActivity, as the system
        // would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, LoginFragment.class));
        assertFalse(AppSettings.isLoggedIn(context));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_logout).isVisible());
        // The second session, not the first, is the one that must end now.
        idleUntil(() -> !server.isLive(second));
    }
}
