/*
 * Prepares Bluetooth, a local sign-in server and two simulated devices in range, starts
 * MainActivity and saves its whole window as a PNG, printing the file path and the server address.
 * Native graphics mode makes drawing the decor view produce real pixels.
 */
package com.selvito.sabikcontrol.examples;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ble.SimulatedLantern;
import stubs.ble.SimulatedTextDevice;
import stubs.signin.SignInServer;

/**
 * The start: does the host's part (Robolectric stands in for the phone) — reports Bluetooth LE,
 * grants the permissions a user accepts, turns Bluetooth on, starts the stand-in sign-in server and
 * puts a simulated lantern and a simulated text-protocol device in range — then launches
 * MainActivity and renders its screen to a PNG. Prints the PNG's path and the server's address.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppDriver.grantBluetooth();
        SignInServer server = new SignInServer(0, Path.of("stubs/users.txt"));
        server.start();
        AppDriver.useServer(server.getBaseUrl());
        new SimulatedLantern("00:11:22:33:44:55", "Lantern A", 1, true).setInRange(true);
        new SimulatedTextDevice("00:11:22:33:44:66", "Harbour light").setInRange(true);

        MainActivity activity = AppDriver.start();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be started and
        // laid out first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and made absolute so the printed path can
        // be opened directly.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        System.out.println("Sign-in server: " + server.getBaseUrl());
        server.stop();
    }
}
