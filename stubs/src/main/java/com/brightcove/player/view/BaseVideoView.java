// Stand-in for the player SDK (not served by any registry): the player's view. It plays no video and
// renders nothing; it answers the plug-in's events as a player does.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BaseVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final VideoDisplayComponent videoDisplay = new VideoDisplayComponent();
    private Video currentVideo;
    private List<CuePoint> cuePoints = new ArrayList<>();
    private int liveEdgeSeeks;

    @SuppressWarnings("unchecked")
    public BaseVideoView(Context context) {
        super(context);
        onDefault("didSetSource", event -> currentVideo = (Video) event.properties.get("video"));
        onDefault("setCuePoints", event -> cuePoints = (List<CuePoint>) event.properties.get("cue_points"));
        onDefault("willInterruptContent", event -> eventEmitter.emit("didInterruptContent"));
        onDefault("willResumeContent", event -> {
            eventEmitter.emit("didResumeContent");
            Event original = (Event) event.properties.get("original");
            if (original != null) {
                eventEmitter.emit(original.getType(), original.properties);
            }
        });
    }

    private void onDefault(String type, EventListener action) {
        eventEmitter.on(type, new EventListener() {
            @Default
            @Override
            public void processEvent(Event event) {
                action.processEvent(event);
            }
        });
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /** The video that the player has loaded, or null before a didSetSource reached its default action. */
    public Video getCurrentVideo() {
        return currentVideo;
    }

    /** The cue points that the last setCuePoints event gave the player. */
    public List<CuePoint> getCuePoints() {
        return cuePoints;
    }

    public VideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    /** Moves playback to the live edge. */
    public void seekToLive() {
        liveEdgeSeeks++;
    }

    /** How many times playback was moved to the live edge. */
    public int getLiveEdgeSeeks() {
        return liveEdgeSeeks;
    }
}
