package com.google.firebase.l;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.m.b_2;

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
public class g implements j, k {

    private static final ThreadFactory f =
            runnable -> new Thread(runnable, "heartbeat-information-executor");

    private final Context b;
    private final Set<h> d;
    private final b_2<l> a;
    private final Executor e;
    private final b_2<com.google.firebase.o.i> c;

    private g(Context context, String persistenceKey,
              Set<h> heartBeatComponents, b_2<com.google.firebase.o.i> platformInfoProvider) {
        // Core size 0, maximum 1 and an unbounded queue allow at most one worker thread, so tasks
        // run one at a time in submission order. The idle thread ends after 30 seconds.
        this(
                () -> new l(context, persistenceKey),
                heartBeatComponents,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30 /* keepAliveTime */,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        f),
                platformInfoProvider,
                context);
    }

    public static n<g> b() {
        n.b_2 bVar = n.b(g.class, j.class, k.class);
        bVar.b(u.i(Context.class));
        bVar.b(u.i(com.google.firebase.h.class));
        bVar.b(u.k(h.class));
        bVar.b(u.j(com.google.firebase.o.i.class));

        bVar.e(
                c -> {
                    g controller = new g(
                        c.a(Context.class),
                        c.a(com.google.firebase.h.class).l(),
                        c.e(h.class),
                        c.c(com.google.firebase.o.i.class));
                    return controller;
                });
        n<g> controller = bVar.c();
        return controller;
    }

    /**
     * Both this and g() lock on this instance, so a heartbeat cannot be stored between reading the
     * list and calling b().
     */
    private String d() throws IOException, JSONException {
        // Builds the gzip-compressed, URL-safe Base64 encoded JSON of the stored heartbeats
        String str = null;

        synchronized (this) {
            l heartBeatStorage = a.get();
            // The list is read before b() is called on the storage.
            List<m> storedHeartBeats = heartBeatStorage.c();
            heartBeatStorage.b();

            JSONArray array = new JSONArray();
            for (int i = 0; i < storedHeartBeats.size(); i++) {
                m heartBeat = storedHeartBeats.get(i);

                JSONObject singleHeartBeatJSON = new JSONObject();
                singleHeartBeatJSON.put("agent", heartBeat.c());
                singleHeartBeatJSON.put("dates", new JSONArray(heartBeat.b()));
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

                gzipStream.write(heartBeatJSON.toString().getBytes("UTF-8"));
            }
            // This must stay after the try block. Reading inside it would miss the gzip trailer
            // and the last Base64 characters.
            str = outputStream.toString("UTF-8");

            return str;
        }
    }

    private Void g() {
        synchronized (this) {
            l storage = a.get();
            String userAgentString = c.get().a();
            storage.e(System.currentTimeMillis(), userAgentString);
            return null;
        }
    }

    @Override
    public com.google.android.gms.tasks.f<String> a() {
        String string;

        // When this check fails, the task completes at once with an empty string and storage is
        // not touched.
        if (!UserManagerCompat.isUserUnlocked(b)) {
            string = "";
            return com.google.android.gms.tasks.i.e(string);
        }
        com.google.android.gms.tasks.f<String> c = com.google.android.gms.tasks.i.c(e, () -> d());
        return c;
    }

    public com.google.android.gms.tasks.f<Void> j() {
        // Do not store a heartbeat if there are no components
        if (d.size() <= 0) {
            return com.google.android.gms.tasks.i.e(null);
        }

        if (!UserManagerCompat.isUserUnlocked(b)) {
            return com.google.android.gms.tasks.i.e(null);
        }

        com.google.android.gms.tasks.f<Void> c = com.google.android.gms.tasks.i.c(e, () -> g());
        return c;
    }

    /**
     * Package-private so storage, executor and providers can be passed in directly. The private
     * constructor delegates here.
     */
    g(
            b_2<l> storageProvider,
            Set<h> heartBeatComponents,
            Executor executor,
            b_2<com.google.firebase.o.i> platformInfoProvider,
            Context context) {
        this.a = storageProvider;
        this.d = heartBeatComponents;
        this.e = executor;
        this.c = platformInfoProvider;
        this.b = context;
    }
}
