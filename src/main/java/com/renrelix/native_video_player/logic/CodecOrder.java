/*
 * Reorders candidate codecs so that software decoders come first, but only when secure decoding is
 * required. Otherwise, or when no name has a software prefix, the input list itself is returned.
 */
package com.renrelix.native_video_player.logic;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Orders candidate codecs, putting software codecs first when asked. */
public final class CodecOrder {

    public static final CodecOrder INSTANCE = new CodecOrder();

    private CodecOrder() {
    }

    public final List<NamedCodec> order(List<NamedCodec> codecs, boolean requiresSecureDecode) {
        codecs.getClass();
        if (codecs.isEmpty() || !requiresSecureDecode) {
            // This returns the caller's own list instance, not a copy.
            return codecs;
        }
        List<NamedCodec> software = new ArrayList<>();
        for (NamedCodec next : codecs) {
            if (INSTANCE.isSoftware(next.getName())) {
                software.add(next);
            }
        }
        if (software.isEmpty()) {
            return codecs;
        }
        List<NamedCodec> hardware = new ArrayList<>();
        for (NamedCodec codec : codecs) {
            if (!INSTANCE.isSoftware(codec.getName())) {
                hardware.add(codec);
            }
        }
        // Input order is kept within each group, so [hw.a, c2.android.b, omx.google.c] becomes
        // [c2.android.b, omx.google.c, hw.a].
        return CollectionsKt.plus(software, hardware);
    }

    public final boolean isSoftware(String name) {
        name.getClass();
        // Locale.ROOT makes the lowercasing independent of the device locale, so "OMX.Google.x"
        // matches everywhere.
        String lowerCase = name.toLowerCase(Locale.ROOT);
        return lowerCase.startsWith("omx.google.") || lowerCase.startsWith("c2.android.");
    }
}
