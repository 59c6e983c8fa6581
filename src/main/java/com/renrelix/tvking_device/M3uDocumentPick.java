/*
 * Lets the Flutter side pick an M3U playlist through the system document picker and receive a
 * local copy of it. start launches the picker and parks the channel result in a static slot. The
 * host activity must forward results to onActivityResult, which takes the parked result. A worker
 * thread then copies the chosen content into the app cache, and the answer is posted back on the
 * main thread. Every reply is a map with a status key, plus a path on success.
 */
package com.renrelix.tvking_device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;

/**
 * Sélecteur de fichier M3U via le SAF : copie l’URI choisie en fichier local (cache) et retourne
 * son chemin.
 */
public final class M3uDocumentPick {

    /**
     * Request code that onActivityResult uses to recognise its own picker result.
     */
    public static final int REQUEST = 41041;
    /** 60 Mo max. */
    private static final long MAX_BYTES = 60L * 1024 * 1024;

    /**
     * Holds the single outstanding channel result, shared between start and onActivityResult;
     * non-null means a picker is open, so only one pick runs at a time.
     */
    private static MethodChannel.Result pending;

    public static final M3uDocumentPick INSTANCE = new M3uDocumentPick();

    private M3uDocumentPick() {
    }

    public final void start(Activity activity, MethodChannel.Result result) {
        if (activity == null) {
            result.success(Collections.singletonMap("status", "unavailable"));
            return;
        }
        // A second request while one is pending is answered "unavailable" at once rather than
        // replacing the first.
        if (pending != null) {
            result.success(Collections.singletonMap("status", "unavailable"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Type générique requis ; les types M3U acceptés sont précisés via EXTRA_MIME_TYPES.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/x-mpegurl", "application/vnd.apple.mpegurl", "application/x-mpegurl", "text/plain"});
        try {
            activity.startActivityForResult(intent, REQUEST);
            // Stored only after the launch call returns, so a failed launch leaves no stale
            // pending result.
            pending = result;
        } catch (Exception ignored) {
            pending = null;
            result.success(Collections.singletonMap("status", "unavailable"));
        }
    }

    /** true si la requête nous appartient. */
    public final boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Other request codes are left to other handlers by returning false.
        if (requestCode != REQUEST) return false;
        final MethodChannel.Result result = pending;
        // Cleared before replying so a later start can proceed; a matching result with nothing
        // pending is still consumed.
        pending = null;
        if (result == null) return true;
        // A result other than RESULT_OK, missing data or URI, or no context all report
        // "cancelled".
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || context == null) {
            result.success(Collections.singletonMap("status", "cancelled"));
            return true;
        }
        final Uri uri = data.getData();
        final Context appCtx = context.getApplicationContext();
        // Copie hors du thread UI ; le résultat est délivré sur le main thread.
        new Thread(() -> copyInBackground(appCtx, uri, result), "zuno-m3u-copy").start();
        return true;
    }

    private static void copyInBackground(Context context, Uri uri, MethodChannel.Result result) {
        final Map<String, String> out = INSTANCE.copy(context, uri);
        new Handler(Looper.getMainLooper()).post(() -> result.success(out));
    }

    private Map<String, String> copy(Context context, Uri uri) {
        File out = null;
        try {
            File dir = new File(context.getCacheDir(), "m3u");
            if (!dir.exists()) dir.mkdirs();
            // Each pick gets a new file named with the current millisecond time, so earlier copies
            // are not overwritten.
            out = new File(dir, "liste-" + System.currentTimeMillis() + ".m3u");
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // A null stream from the resolver is reported as "empty".
                if (in == null) return Collections.singletonMap("status", "empty");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    long copied = 0;
                    int read;
                    while ((read = in.read(buf)) >= 0) {
                        copied += read;
                        // The running total is checked before writing. As soon as it passes
                        // MAX_BYTES, 60 × 1024 × 1024 = 62,914,560 bytes, the partial file is
                        // deleted and "too_big" is returned, so a 70 MB source stops within the 16
                        // KiB chunk that crosses that mark.
                        if (copied > MAX_BYTES) {
                            out.delete();
                            return Collections.singletonMap("status", "too_big");
                        }
                        if (read > 0) fos.write(buf, 0, read);
                    }
                }
            }
            // A zero-byte copy is deleted and reported as "empty".
            if (out.exists() && out.length() > 0) {
                return MapsKt.mapOf(new Pair[]{new Pair<>("status", "ok"), new Pair<>("path", out.getAbsolutePath())});
            }
            out.delete();
            return Collections.singletonMap("status", "empty");
        } catch (Exception e) {
            // Any failure removes the partial file and reports "unavailable".
            if (out != null) out.delete();
            return Collections.singletonMap("status", "unavailable");
        }
    }
}
