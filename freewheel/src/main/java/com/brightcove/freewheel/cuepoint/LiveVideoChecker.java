/*
 * Tells the cue point component whether the current video is live.
 */
package com.brightcove.freewheel.cuepoint;

public interface LiveVideoChecker {
    boolean isLiveVideo();
}
