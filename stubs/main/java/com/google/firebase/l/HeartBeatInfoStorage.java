// Stand-in for a Firebase internal that firebase-common keeps package-private, written from its
// callers (com.google.firebase.l.DefaultHeartBeatController).
package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Heartbeat storage in SharedPreferences named from the persistence key: one string-set entry per
 * user agent, holding the UTC dates (yyyy-MM-dd) it was recorded on.
 */
public class HeartBeatInfoStorage {
    private final SharedPreferences preferences;

    public HeartBeatInfoStorage(Context context, String persistenceKey) {
        this.preferences = context.getSharedPreferences(
                "FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    /** All stored heartbeats, agents in name order, dates ascending. */
    public synchronized List<HeartBeatResult> getAllHeartBeats() {
        List<HeartBeatResult> heartBeats = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
            if (entry.getValue() instanceof Set) {
                List<String> dates = new ArrayList<>();
                for (Object date : (Set<?>) entry.getValue()) {
                    dates.add(String.valueOf(date));
                }
                Collections.sort(dates);
                heartBeats.add(HeartBeatResult.create(entry.getKey(), dates));
            }
        }
        return heartBeats;
    }

    /** Deletes all stored heartbeats. */
    public synchronized void deleteAllHeartBeats() {
        preferences.edit().clear().commit();
    }

    /** Records the UTC date of {@code millis} for {@code userAgent}, once per agent per day. */
    public synchronized void storeHeartBeat(long millis, String userAgent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(millis));

        // The stored set must not be modified in place, so copy it.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, Collections.emptySet()));
        if (dates.add(date)) {
            preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }
}
