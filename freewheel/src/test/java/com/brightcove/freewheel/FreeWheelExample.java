/*
 * Runs the plug-in end to end under Robolectric and prints one line for each event it emits. It
 * configures and enables a controller and declares five slots when the request is submitted. It
 * then sets a video and idles the main looper so the request completes. Finally it walks the cue
 * points in time order, firing a cue event for each and running the looper clock in real time so
 * each ad finishes. The printing listeners are registered before the controller is built, so
 * registerPlugin and didLoadAdManager are caught too.
 */
package com.brightcove.freewheel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.freewheel.controller.FreeWheelController;
import com.brightcove.player.analytics.insights.AdInsight;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.AdContext;
import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;

/**
 * Plays the player's part for the plug-in, through the stand-ins in stubs/, and prints what the
 * plug-in emits. Run it from the repository's root with
 * {@code mvn -B -q test -Dtest=FreeWheelExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeWheelExample {
    /**
     * Event types that get print as a listener. They must be registered before the controller
     * exists, so that events from construction and enable are seen.
     */
    private static final String[] PLUGIN_EVENTS = {"registerPlugin", "didLoadAdManager",
            "freewheelWillSubmitAdRequest", "freewheelDidSubmitAdRequest", "setCuePoints", "freewheelShowDisplayAd",
            "didSetSource", "willInterruptContent", "hideSeekControls", "freewheelLock", "freewheelUnlock",
            "willResumeContent", "showSeekControls", "adBreakStarted", "adStarted", "adViewableImpression",
            "adProgress", "adPaused", "adResumed", "adCompleted", "adBreakCompleted", "adError"};

    private BaseVideoView view;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        EventEmitter emitter = view.getEventEmitter();
        for (String type : PLUGIN_EVENTS) {
            emitter.on(type, this::print);
        }

        FreeWheelController controller = new FreeWheelController(activity, view, emitter);
        controller.setAdURL("https://ads.example.com/ad/g/1");
        controller.setAdNetworkId(42);
        controller.setProfile("42:example-profile");
        controller.setSiteSectionId("example_site_section");
        // enable needs the ad URL and network id set first, or it throws.
        controller.enable();

        // The app declares the slots that the request asks for.
        emitter.on("freewheelWillSubmitAdRequest", event -> {
            // Runs for each request; the slots added here are the ones the context later plays.
            AdRequestConfiguration request = (AdRequestConfiguration)
                    event.properties.get(FreeWheelController.AD_REQUEST_CONFIGURATION_KEY);
            // Two pre-roll ads of 3 s and 2 s. The first names a renderer and the second a wrapper
            // system, so both show up in the insights.
            request.addSlot("pre", TimePositionClass.PREROLL, 0,
                    new AdInstance(3, "video-renderer", null, "video/mp4"),
                    new AdInstance(2, null, "wrapper-system", "video/mp4"));
            request.addSlot("mid", TimePositionClass.MIDROLL, 30, new AdInstance(3, null, null, "video/mp4"));
            request.addSlot("overlay", TimePositionClass.OVERLAY, 60, new AdInstance(2, null, null, "image/png"));
            // The post-roll slot uses position -1, as in the tests.
            request.addSlot("post", TimePositionClass.POSTROLL, -1, new AdInstance(2, null, null, "video/mp4"));
            request.addSlot("banner", TimePositionClass.DISPLAY, 0, new AdInstance(10, null, null, "image/png"));
        });

        // 120 000 ms of content is long enough to reach the mid-roll at 30 s and the overlay at 60
        // s.
        Video video = new Video("video-1", 120_000);
        Map<String, Object> source = new HashMap<>();
        source.put("video", video);
        emitter.emit("didSetSource", source);
        // Prints false, because the controller holds the video back while the ad request is out.
        System.out.println("player has loaded the video after didSetSource: " + (view.getCurrentVideo() != null));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper lets the request finish and hands the video to the player, so
        // this line prints true.
        System.out.println("player has loaded the video after the ad request: " + (view.getCurrentVideo() != null));

        List<CuePoint> cuePoints = new ArrayList<>(view.getCuePoints());
        // order() sorts BEFORE first and AFTER last, with point-in-time cues between them by
        // position.
        cuePoints.sort((a, b) -> Integer.compare(order(a), order(b)));
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getPositionType() == CuePoint.PositionType.AFTER) {
                // completed is emitted before the AFTER cue, as in the post-roll test, so the
                // post-roll plays after content ends.
                emitter.emit("completed");
            }
            System.out.println("-- cue point " + describe(cuePoint));
            Map<String, Object> properties = new HashMap<>();
            List<CuePoint> reached = new ArrayList<>();
            reached.add(cuePoint);
            // The cue event carries the reached points under cue_points and a play event as
            // original. The component holds that event during a break and hands it back on resume.
            properties.put("cue_points", reached);
            properties.put("original", new Event("play"));
            emitter.emit("cuePoint", properties);
            // Every cue here starts a slot, so the last played slot is the one just cued.
            ISlot slot = controller.getAdCuePointComponent().getPlayedSlots()
                    .get(controller.getAdCuePointComponent().getPlayedSlots().size() - 1);
            System.out.println("slot " + slot.getCustomId() + " plays, player locked: "
                    + controller.getAdCuePointComponent().isLocked());
            if (cuePoint.getPositionType() == CuePoint.PositionType.BEFORE) {
                // The pre-roll cue runs both of its ads back to back. Each call runs a little past
                // the ad's length, 3 s and 2 s, so that ad surely ends.
                play(3.2);
                play(2.2);
            } else if ("mid".equals(slot.getCustomId())) {
                // After 1 s of the mid-roll, a pause and a resume keyed by the slot's custom id
                // make adPaused and adResumed print. The remaining 2.2 s finish the 3 s ad.
                play(1);
                AdContext context = (AdContext) controller.getCurrentContext();
                Map<String, Object> data = new HashMap<>();
                data.put(context.getConstants().INFO_KEY_SLOT_CUSTOM_ID(), "mid");
                context.dispatchEvent(context.getConstants().EVENT_AD_PAUSE(), data);
                context.dispatchEvent(context.getConstants().EVENT_AD_RESUME(), data);
                play(2.2);
            } else {
                // The overlay and post-roll ads last 2 s each.
                play(2.2);
            }
        }
    }

    private static int order(CuePoint cuePoint) {
        // Sort key: BEFORE is -1, below any position, and AFTER is Integer.MAX_VALUE, above any.
        // Others use their position in ms, e.g. 30000 for the mid-roll.
        switch (cuePoint.getPositionType()) {
            case BEFORE:
                return -1;
            case AFTER:
                return Integer.MAX_VALUE;
            default:
                return cuePoint.getPosition();
        }
    }

    private static String describe(CuePoint cuePoint) {
        // Point-in-time cues print their position, e.g. "at 30000 ms"; others print their type
        // name.
        return cuePoint.getPositionType() == CuePoint.PositionType.POINT_IN_TIME
                ? "at " + cuePoint.getPosition() + " ms" : cuePoint.getPositionType().toString();
    }

    /** Advances the main looper's clock as fast as real time, so that the analytics see the ads play. */
    private static void play(double seconds) throws InterruptedException {
        // Ten 100 ms steps per second, so 3.2 s gives 32 steps. Each step sleeps in real time,
        // then moves the looper clock by the same 100 ms.
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @SuppressWarnings("unchecked")
    private void print(Event event) {
        Map<String, Object> p = event.properties;
        StringBuilder line = new StringBuilder(event.getType());
        // Adds detail for a few event types. The rest print only their type plus the shared parts
        // below.
        switch (event.getType()) {
            case "setCuePoints":
                for (CuePoint cuePoint : (List<CuePoint>) p.get("cue_points")) {
                    line.append(' ').append(describe(cuePoint));
                }
                break;
            case "freewheelDidSubmitAdRequest":
                // Success shows as whether the did-submit event holds a context.
                line.append(" success: ").append(p.containsKey(FreeWheelController.AD_CONTEXT_KEY));
                break;
            case "freewheelShowDisplayAd":
                for (ISlot slot : (List<ISlot>) p.get(FreeWheelController.AD_SLOTS_KEY)) {
                    line.append(' ').append(slot.getCustomId());
                }
                break;
            case "didSetSource":
                line.append(" video: ").append(((Video) p.get("video")).getId());
                break;
            case "willResumeContent":
                Event original = (Event) p.get("original");
                // A resume with no original event prints null, as happens after the post-roll.
                line.append(" original: ").append(original == null ? null : original.getType());
                break;
            case "adProgress":
                line.append(" at ").append(p.get("playheadPositionLong")).append(" of ").append(p.get("durationLong"))
                        .append(" ms");
                break;
            default:
                break;
        }
        if (p.containsKey("customId")) {
            line.append(" slot: ").append(p.get("customId"));
        }
        // Break-level insights have no AdsAdIndex and print the pod's ad count; ad-level insights
        // print the ad index instead.
        AdInsight insight = (AdInsight) p.get("adInsights");
        if (insight != null) {
            line.append(" pod: ").append(insight.get("AdPodType")).append(" #").append(insight.get("AdsPodIndex"));
            if (insight.get("AdsAdIndex") == null) {
                line.append(", ").append(insight.get("AdsPodAdCount")).append(" ads");
            } else {
                line.append(", ad #").append(insight.get("AdsAdIndex"));
            }
        }
        // Printed only when the break-completed event asks for a video-resumed report.
        if (p.containsKey("sendVideoResumed")) {
            line.append(" sendVideoResumed");
        }
        System.out.println(line);
    }
}
