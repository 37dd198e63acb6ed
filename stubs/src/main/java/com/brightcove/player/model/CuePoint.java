// Stand-in for the player SDK (not served by any registry): a point of the video where the player fires "cuePoint".
package com.brightcove.player.model;

import java.util.Map;

public class CuePoint {
    public enum PositionType { BEFORE, POINT_IN_TIME, AFTER }

    public enum CuePointType { AD }

    private final PositionType positionType;
    private final int position;
    private final CuePointType cuePointType;
    private final Map<String, Object> properties;

    /** A cue point before or after the content. */
    public CuePoint(PositionType positionType, CuePointType cuePointType, Map<String, Object> properties) {
        this(positionType, 0, cuePointType, properties);
    }

    /** A cue point at a position of the content, in milliseconds. */
    public CuePoint(int position, CuePointType cuePointType, Map<String, Object> properties) {
        this(PositionType.POINT_IN_TIME, position, cuePointType, properties);
    }

    private CuePoint(PositionType positionType, int position, CuePointType cuePointType,
                     Map<String, Object> properties) {
        this.positionType = positionType;
        this.position = position;
        this.cuePointType = cuePointType;
        this.properties = properties;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public int getPosition() {
        return position;
    }

    public CuePointType getCuePointType() {
        return cuePointType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
