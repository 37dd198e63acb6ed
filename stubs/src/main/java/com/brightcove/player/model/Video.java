// Stand-in for the player SDK (not served by any registry): a video of the player's catalog.
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Video {
    private final String id;
    private final long durationLong;
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * @param id           the video's id
     * @param durationLong the duration in milliseconds, 0 when not known yet
     */
    public Video(String id, long durationLong) {
        this.id = id;
        this.durationLong = durationLong;
    }

    public String getId() {
        return id;
    }

    public long getDurationLong() {
        return durationLong;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Video && Objects.equals(id, ((Video) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
