/*
 * Tracks audio sources by id, each registered with a silencing callback. Claiming an id makes it
 * the owner and invokes every other source's callback. Ids start at 1 and are never reused.
 * Unregistering the owner clears ownership.
 */
package com.renrelix.native_video_player.logic;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;
import java.util.List;

/** Enforces that only one player audio source is live at a time */
public final class ExclusiveAudio {

    private final LinkedHashMap<Integer, Function0> silence = new LinkedHashMap<>();

    private int nextId;

    private Integer owner;

    public final int register(Function0 silence) {
        silence.getClass();
        this.nextId++;
        this.silence.put(Integer.valueOf(this.nextId), silence);
        return this.nextId;
    }

    public final void unregister(int id) {
        this.silence.remove(Integer.valueOf(id));
        if (this.owner != null && this.owner.intValue() == id) {
            this.owner = null;
        }
    }

    public final void claim(int id) {
        // The owner is set even for an unregistered id, and the claimer's own callback is not
        // invoked.
        this.owner = Integer.valueOf(id);
        // Iteration runs over a snapshot of the ids, so a callback may unregister sources without
        // breaking the loop. A removed id then yields null and is skipped.
        List<Integer> stale = CollectionsKt.toList(this.silence.keySet());
        for (Integer otherId : stale) {
            if (otherId != id) {
                Function0 action = this.silence.get(otherId);
                if (action != null) {
                    action.invoke();
                }
            }
        }
    }

    public final int getRegisteredCount() {
        return this.silence.size();
    }

    public final Integer getOwner() {
        return this.owner;
    }
}
