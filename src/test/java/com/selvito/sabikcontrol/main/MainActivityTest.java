/*
 * Robolectric tests of MainActivity's opening state. After setup and a recreate, the fragment
 * container holds exactly one child, and the login form is shown with the default server text, an
 * enabled login button and a hidden progress view. The About menu item raises a toast with the
 * app's name and version.
 */
package com.selvito.sabikcontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvito.sabikcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheLoginScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // a rotation shows the login screen once
        MainActivity activity = screen.recreate().get();
        // Runs whatever the recreate posted to the main looper, so the child count is read only
        // after pending fragment work has settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());

        EditText username = activity.findViewById(R.id.username_text);
        EditText password = activity.findViewById(R.id.password_text);
        TextView server = activity.findViewById(R.id.server_address);
        Button login = activity.findViewById(R.id.loginButton);

        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(activity.getString(R.string.default_server), server.getText().toString());
        assertTrue(login.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_about);

        // The expected text is a fixed literal, so changing the app's name or version string
        // breaks this test.
        assertEquals("Sabik Control 1.0.0", ShadowToast.getTextOfLatestToast());
    }
}
