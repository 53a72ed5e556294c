/*
 * Keeps a record of when, and under which user-agent string, the app was active, and hands those
 * records out compressed as a header value. registerHeartBeat stores the current time with the
 * user agent, and getHeartBeatsHeader reads, clears and encodes everything stored. Both return
 * Tasks that complete at once without work while the device user is locked, and otherwise run on a
 * single-thread executor. Storage is reached only through a provider at call time, and component()
 * wires the Context, the app's persistence key, the consumer set and the user-agent publisher into
 * the constructors.
 */
package com.google.firebase.l;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records heartbeats into storage and serves them as one compressed string. Both paths run on the
 * executor below and lock on this instance.
 */
public class DefaultHeartBeatController implements HeartBeatController, HeartBeatInfo {

    private static final ThreadFactory THREAD_FACTORY =
            runnable -> new Thread(runnable, "heartbeat-information-executor");

    private final Context applicationContext;
    /**
     * Only its size is read: an empty set turns registerHeartBeat into a no-op.
     */
    private final Set<HeartBeatConsumer> consumers;
    /**
     * Called inside each locked section rather than once, so storage is not built until a
     * heartbeat is stored or read.
     */
    private final Provider<HeartBeatInfoStorage> storageProvider;
    private final Executor backgroundExecutor;
    /**
     * Asked on each store, so a heartbeat carries the user agent current at that moment.
     */
    private final Provider<UserAgentPublisher> userAgentProvider;

    /**
     * The provider below builds a new HeartBeatInfoStorage for the persistence key on every get(),
     * so stored heartbeats reach a later read only through what that storage keeps under the key.
     */
    private DefaultHeartBeatController(Context context, String persistenceKey,
              Set<HeartBeatConsumer> heartBeatComponents, Provider<UserAgentPublisher> platformInfoProvider) {
        // Core size 0, maximum 1 and an unbounded queue allow at most one worker thread, so tasks
        // run one at a time in submission order. The idle thread ends after 30 seconds.
        this(
                () -> new HeartBeatInfoStorage(context, persistenceKey),
                heartBeatComponents,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30 /* keepAliveTime */,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        THREAD_FACTORY),
                platformInfoProvider,
                context);
    }

    public static Component<DefaultHeartBeatController> component() {
        // Registering under its own class and both interfaces lets it be requested by its class or
        // by either interface.
        Component.Builder<DefaultHeartBeatController> builder = Component.builder(
                DefaultHeartBeatController.class, HeartBeatController.class, HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.required(FirebaseApp.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.add(Dependency.requiredProvider(UserAgentPublisher.class));

        // FirebaseApp is used only for its persistence key, which is handed to each
        // HeartBeatInfoStorage.
        builder.factory(
                container -> new DefaultHeartBeatController(
                        container.get(Context.class),
                        container.get(FirebaseApp.class).getPersistenceKey(),
                        container.setOf(HeartBeatConsumer.class),
                        container.getProvider(UserAgentPublisher.class)));
        return builder.build();
    }

    /**
     * Both this and storeHeartBeat() lock on this instance, so a heartbeat cannot be stored between
     * reading the list and deleting it.
     */
    private String heartBeatsPayload() throws IOException, JSONException {
        // Builds the gzip-compressed, URL-safe Base64 encoded JSON of the stored heartbeats
        synchronized (this) {
            HeartBeatInfoStorage heartBeatStorage = storageProvider.get();
            // The list is read before the storage is cleared.
            List<HeartBeatResult> storedHeartBeats = heartBeatStorage.getAllHeartBeats();
            heartBeatStorage.deleteAllHeartBeats();

            JSONArray array = new JSONArray();
            // Each stored result becomes one object holding its agent string and its used dates as
            // a JSON array.
            for (int i = 0; i < storedHeartBeats.size(); i++) {
                HeartBeatResult heartBeat = storedHeartBeats.get(i);

                JSONObject singleHeartBeatJSON = new JSONObject();
                singleHeartBeatJSON.put("agent", heartBeat.getUserAgent());
                singleHeartBeatJSON.put("dates", new JSONArray(heartBeat.getUsedDates()));
                array.put(singleHeartBeatJSON);
            }

            // Payload shape: {"heartbeats":[{"agent":..,"dates":[..]}],"version":"2"}. With no
            // stored heartbeats the array is empty, but the payload is still built and compressed.
            JSONObject heartBeatJSON = new JSONObject();
            heartBeatJSON.put("heartbeats", array);
            heartBeatJSON.put("version", "2");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Resources close in reverse order, gzip first, so its trailer passes through the
            // Base64 stream before outputStream is read. The output uses the URL-safe alphabet,
            // with no line breaks and no padding.
            try (Base64OutputStream base64Stream =
                         new Base64OutputStream(outputStream, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                 GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {

                // The JSON text goes in as UTF-8 bytes and is compressed before the Base64
                // encoding sees it.
                gzipStream.write(heartBeatJSON.toString().getBytes("UTF-8"));
            }
            // This must stay after the try block. Reading inside it would miss the gzip trailer
            // and the last Base64 characters.
            return outputStream.toString("UTF-8");
        }
    }

    /**
     * Returns Void so the method can serve as the Callable that Tasks.call needs; the null result
     * only completes the task.
     */
    private Void storeHeartBeat() {
        synchronized (this) {
            HeartBeatInfoStorage storage = storageProvider.get();
            String userAgentString = userAgentProvider.get().getUserAgent();
            // The timestamp is wall-clock milliseconds at the moment the task runs, not when
            // registerHeartBeat was called.
            storage.storeHeartBeat(System.currentTimeMillis(), userAgentString);
            return null;
        }
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // When this check fails, the task completes at once with an empty string and storage is
        // not touched.
        if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
            return Tasks.forResult("");
        }
        // Tasks.call runs the callable on the executor, so an IOException or JSONException from
        // the payload fails the returned task instead of being thrown here.
        return Tasks.call(backgroundExecutor, () -> heartBeatsPayload());
    }

    @Override
    public Task<Void> registerHeartBeat() {
        // Do not store a heartbeat if there are no components
        if (consumers.size() <= 0) {
            return Tasks.forResult(null);
        }

        // Checked after the consumer test, so nothing is queued while the user is locked.
        if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
            return Tasks.forResult(null);
        }

        // Calls from many threads queue up and are stored one after another on the single worker.
        return Tasks.call(backgroundExecutor, () -> storeHeartBeat());
    }

    /**
     * Package-private so storage, executor and providers can be passed in directly. The private
     * constructor delegates here.
     */
    DefaultHeartBeatController(
            Provider<HeartBeatInfoStorage> storageProvider,
            Set<HeartBeatConsumer> heartBeatComponents,
            Executor executor,
            Provider<UserAgentPublisher> platformInfoProvider,
            Context context) {
        // Only stores the collaborators; nothing is read from storage or the providers until a
        // public method runs.
        this.storageProvider = storageProvider;
        this.consumers = heartBeatComponents;
        this.backgroundExecutor = executor;
        this.userAgentProvider = platformInfoProvider;
        this.applicationContext = context;
    }
}
