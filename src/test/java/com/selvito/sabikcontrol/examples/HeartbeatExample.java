package com.selvito.sabikcontrol.examples;

import android.content.Context;

import app.device.AppUtils;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.l.g;
import com.google.firebase.l.h;
import com.google.firebase.l.j;
import com.google.firebase.l.k;
import com.google.firebase.o.d_2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Heartbeat: builds the heartbeat controller (l.g) and the user-agent publisher (o.d_2) through
 * their component factories, records today's heartbeat and prints the payload decoded to JSON.
 * Run: mvn -q test -Dtest=HeartbeatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatExample {

    /** The components plus what they need; the agent is "sabikcontrol/<manifest versionName>". */
    public static ComponentRuntime runtime() {
        Context app = RuntimeEnvironment.getApplication();
        return new ComponentRuntime(g.b(), d_2.b())
                .add(Context.class, app)
                .add(com.google.firebase.h.class, new com.google.firebase.h("sabikcontrol"))
                .add(h.class, new h() { })
                .add(com.google.firebase.o.g.class,
                        new com.google.firebase.o.g("sabikcontrol", AppUtils.getVersionName(app)));
    }

    /** Waits for the payload task and decodes it: URL-safe Base64 (no padding), gzip, UTF-8 JSON. */
    public static JSONObject payload(ComponentRuntime runtime) throws Exception {
        com.google.android.gms.tasks.f<String> task = runtime.a(j.class).a();
        if (!task.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("payload task timed out");
        }
        byte[] gzip = Base64.getUrlDecoder().decode(task.getResult());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void heartbeat() throws Exception {
        ComponentRuntime runtime = runtime();
        com.google.android.gms.tasks.f<Void> recorded = runtime.a(k.class).j();
        if (!recorded.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("heartbeat task timed out");
        }
        recorded.getResult();
        System.out.println(payload(runtime).toString(2));
    }
}
