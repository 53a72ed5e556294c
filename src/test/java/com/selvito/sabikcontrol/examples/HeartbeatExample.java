/*
 * Builds a Firebase component runtime by hand with the heartbeat controller and the user-agent
 * publisher, registers today's heartbeat and prints the header decoded to JSON. runtime() supplies
 * the Context, the FirebaseApp, a heartbeat consumer and the app's library version that those
 * components take from the runtime; payload then asks the controller for the header and decodes
 * it. await exists because the tests run on the main thread.
 */
package com.selvito.sabikcontrol.examples;

import android.content.Context;

import app.device.AppUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.l.DefaultHeartBeatController;
import com.google.firebase.l.HeartBeatController;
import com.google.firebase.l.HeartBeatInfo;
import com.google.firebase.o.DefaultUserAgentPublisher;
import com.google.firebase.o.LibraryVersion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Heartbeat: builds the heartbeat controller and the user-agent publisher through
 * their component factories, records today's heartbeat and prints the payload decoded to JSON.
 * Run: mvn -q test -Dtest=HeartbeatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatExample {

    /** The components plus what they need; the agent is "sabikcontrol/<manifest versionName>". */
    public static ComponentRuntime runtime() {
        Context app = RuntimeEnvironment.getApplication();
        // initializeApp refuses a name that is already in use, so clearing first lets the named
        // app be created again in the same JVM.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(app,
                new FirebaseOptions.Builder().setApplicationId("sabikcontrol").build(), "sabikcontrol");
        // Runnable::run as the executor runs the runtime's work inline on the calling thread.
        return ComponentRuntime.builder(Runnable::run)
                .addComponent(DefaultHeartBeatController.component())
                .addComponent(DefaultUserAgentPublisher.component())
                .addComponent(Component.of(app, Context.class))
                .addComponent(Component.of(firebaseApp, FirebaseApp.class))
                .addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class))
                .addComponent(Component.intoSet(
                        new LibraryVersion("sabikcontrol", AppUtils.getVersionName(app)), LibraryVersion.class))
                .build();
    }

    /** Waits for the payload task and decodes it: URL-safe Base64 (no padding), gzip, UTF-8 JSON. */
    public static JSONObject payload(ComponentRuntime runtime) throws Exception {
        String header = await(runtime.get(HeartBeatController.class).getHeartBeatsHeader());
        // Java's URL-safe decoder accepts input without padding, so the header is decoded as is.
        byte[] gzip = Base64.getUrlDecoder().decode(header);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The task's result; Tasks.await refuses the main thread, on which the tests run. */
    public static <T> T await(Task<T> task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The listener runs inline and counts down on success and on failure alike; getResult then
        // throws if the task failed.
        task.addOnCompleteListener(Runnable::run, finished -> done.countDown());
        // Ten seconds without completion ends the wait with an exception instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("task timed out");
        }
        return task.getResult();
    }

    @Test
    public void heartbeat() throws Exception {
        ComponentRuntime runtime = runtime();
        // The heartbeat is recorded first so the header read next includes it.
        await(runtime.get(HeartBeatInfo.class).registerHeartBeat());
        System.out.println(payload(runtime).toString(2));
    }
}
