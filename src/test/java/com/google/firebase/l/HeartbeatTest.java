/*
 * Registers a heartbeat twice through the runtime that HeartbeatExample builds, then reads the
 * payload twice. The first read must hold a single entry for the agent, with today's date listed
 * once even though it was registered twice. The second read must be empty, so reading the payload
 * also clears what it returned.
 */
package com.google.firebase.l;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;
import com.selvito.sabikcontrol.examples.HeartbeatExample;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void recordsTodayOnceForTheAgentAndClearsAfterReading() throws Exception {
        ComponentRuntime runtime = HeartbeatExample.runtime();
        for (int i = 0; i < 2; i++) {
            HeartbeatExample.await(runtime.get(HeartBeatInfo.class).registerHeartBeat());
        }

        JSONArray heartbeats = HeartbeatExample.payload(runtime).getJSONArray("heartbeats");
        assertEquals(1, heartbeats.length());
        JSONObject heartbeat = heartbeats.getJSONObject(0);
        assertEquals("sabikcontrol/1.0.0", heartbeat.getString("agent"));
        // Today is taken in UTC, the zone the recorded date has to match.
        assertEquals(new JSONArray().put(LocalDate.now(ZoneOffset.UTC).toString()).toString(),
                heartbeat.getJSONArray("dates").toString());

        // The second read follows the first with no new registration, so any entry left here would
        // mean reading did not clear.
        assertEquals(0, HeartbeatExample.payload(runtime).getJSONArray("heartbeats").length());
    }
}
