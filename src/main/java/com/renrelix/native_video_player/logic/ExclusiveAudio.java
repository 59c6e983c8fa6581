package com.renrelix.native_video_player.logic;

import a5.j_2;

import java.util.LinkedHashMap;
import java.util.List;

/** Enforces that only one player audio source is live at a time */
public final class ExclusiveAudio {

    /**
     * Callbacks are keyed by id and kept in registration order, so claim silences the others in
     * that order.
     */
    private final LinkedHashMap<Integer, n5.a_2> silence = new LinkedHashMap<>();

    private int nextId;

    private Integer owner;

    public final int register(n5.a_2 silence) {
        silence.getClass();
        // Ids start at 1 and grow with each registration.
        this.nextId++;
        this.silence.put(Integer.valueOf(this.nextId), silence);
        return this.nextId;
    }

    public final void unregister(int id) {
        this.silence.remove(Integer.valueOf(id));
        Integer num = this.owner;
        // Only removing the owner clears ownership. Removing any other id leaves the owner in
        // place.
        if (num != null && num.intValue() == id) {
            this.owner = null;
        }
    }

    public final void claim(int id) {
        // The id does not need to be registered. Every other registered callback runs on each
        // claim, even if that source is already silent.
        this.owner = Integer.valueOf(id);
        List<Integer> stale = j_2.P(this.silence.keySet());
        for (Object candidate : stale) {
            int trackId = ((Number) candidate).intValue();
            if (trackId != id) {
                n5.a_2 action = this.silence.get(Integer.valueOf(trackId));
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
