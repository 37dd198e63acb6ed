/*
 * Before each test, builds a Robolectric activity, a player view and a FreeWheelController with
 * fixed ad settings, then gives subclasses helpers to drive the plug-in and inspect what it
 * emitted. Every emission of a recorded type is appended to one shared list in delivery order, and
 * the reading helpers copy from it under its lock. Ad requests are answered on the paused main
 * looper, so setSource() runs idle() and advance() moves the looper's clock for timed work. A
 * subclass sets slots before a request is submitted to declare what comes back, and cue() and
 * dispatch() then act as the player and the ad SDK would.
 */
package com.brightcove.freewheel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.freewheel.controller.FreeWheelController;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tv.freewheel.ad.AdContext;
import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.request.config.AdRequestConfiguration;

/** Joins the plug-in to the player stand-in as the player does, and records the events on its emitter. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final String AD_URL = "https://ads.example.com/ad/g/1";
    /**
     * Types whose every emission is appended to events. A type that is not listed, such as
     * cuePoint, never appears in types() or all().
     */
    private static final String[] RECORDED = {"registerPlugin", "didLoadAdManager", "freewheelWillSubmitAdRequest",
            "freewheelDidSubmitAdRequest", "setCuePoints", "freewheelShowDisplayAd", "didSetSource",
            "willInterruptContent", "didInterruptContent", "hideSeekControls", "freewheelLock", "freewheelUnlock",
            "willResumeContent", "didResumeContent", "showSeekControls", "play", "seekTo", "adBreakStarted",
            "adStarted", "adViewableImpression", "adProgress", "adPaused", "adResumed", "adCompleted",
            "adBreakCompleted", "adError"};

    protected Activity activity;
    protected BaseVideoView view;
    protected EventEmitter emitter;
    protected FreeWheelController controller;
    /**
     * Shared by the recording listeners and the reading helpers; every access holds its monitor,
     * since listeners run on whichever thread emits.
     */
    protected final List<Event> events = new ArrayList<>();
    /** Declares the slots of each request, as app code does. */
    protected Consumer<AdRequestConfiguration> slots = request -> { };

    @Before
    public void joinPlugin() {
        // setup() takes the activity through its create, start and resume steps, so the view gets
        // a running context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        emitter = view.getEventEmitter();
        // The recorders are added as ordinary listeners and so run before the view's default
        // actions. For willInterruptContent, the list therefore gets willInterruptContent first
        // and then the didInterruptContent that the default action emits.
        for (String type : RECORDED) {
            emitter.on(type, event -> {
                synchronized (events) {
                    events.add(event);
                }
            });
        }
        // Hands the configuration stored under AD_REQUEST_CONFIGURATION_KEY to slots. An absent
        // property passes null, and a value of another type makes the cast throw.
        emitter.on("freewheelWillSubmitAdRequest", event -> slots.accept((AdRequestConfiguration)
                event.properties.get(FreeWheelController.AD_REQUEST_CONFIGURATION_KEY)));
        controller = new FreeWheelController(activity, view, emitter);
        controller.setAdURL(AD_URL);
        controller.setAdNetworkId(42);
        controller.setProfile("42:profile");
        controller.setSiteSectionId("section");
    }

    protected static AdInstance ad(double seconds) {
        return new AdInstance(seconds, null, null, "video/mp4");
    }

    protected static Video video(String id, long durationMillis) {
        return new Video(id, durationMillis);
    }

    /**
     * Reads the arguments as key, value pairs: props("video", v) gives {video=v}. A repeated key
     * keeps its last value, a key that is not a String throws ClassCastException, and an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    protected static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /** Enables the plug-in and sets a video, letting the ad server answer. */
    protected void start(Video video) {
        controller.enable();
        setSource(video);
    }

    protected void setSource(Video video) {
        // The view's default action stores the video as the current one only after every ordinary
        // listener has seen the event.
        emitter.emit("didSetSource", props("video", video));
        // Runs what the emission queued on the main looper, such as the ad context's answer to a
        // submitted request, so its outcome is visible when this returns.
        idle();
    }

    protected static void idle() {
        // Runs every task due now without moving the looper's clock; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(double seconds) {
        // Moves the clock forward and runs the tasks that come due. Seconds are rounded to whole
        // milliseconds, so advance(1.5) idles for 1500 ms and advance(0.0004) for 0 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    protected AdContext context() {
        // The cast throws if the controller holds another kind of context; a missing context stays
        // null.
        return (AdContext) controller.getCurrentContext();
    }

    protected CuePoint cuePoint(CuePoint.PositionType type, int position) {
        // Searches only the list from the view's last setCuePoints event and compares positions
        // exactly; a BEFORE or AFTER cue point is found with position 0, which its constructor
        // sets.
        for (CuePoint cuePoint : view.getCuePoints()) {
            if (cuePoint.getPositionType() == type && cuePoint.getPosition() == position) {
                return cuePoint;
            }
        }
        // Fails the test instead of returning null, so a missing cue point shows up where it is
        // looked for.
        throw new AssertionError("no cue point " + type + " " + position);
    }

    /** Fires a cuePoint event as the player does when playback reaches the cue points. */
    protected void cue(Event original, CuePoint... cuePoints) {
        // The cue points are copied into a mutable list. cuePoint is not a recorded type, so only
        // the events it causes show in types().
        emitter.emit("cuePoint", props("cue_points", new ArrayList<>(Arrays.asList(cuePoints)), "original", original));
    }

    /**
     * Returns a snapshot in emission order, so later events do not change a list that a test
     * already holds.
     */
    protected List<String> types() {
        List<String> types = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                types.add(event.getType());
            }
        }
        return types;
    }

    protected List<Event> all(String type) {
        List<Event> matching = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                // Types are matched exactly; a type that is unknown or not recorded gives an empty
                // list.
                if (event.getType().equals(type)) {
                    matching.add(event);
                }
            }
        }
        return matching;
    }

    protected Event last(String type) {
        List<Event> matching = all(type);
        // Gives null when nothing of the type was recorded, so a test can assert absence without
        // catching an exception.
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    protected void dispatch(String name, String slotCustomId) {
        // The listeners run at once, on this thread. context() is read twice, so it must return
        // the same non-null context both times.
        context().dispatchEvent(name, props(context().getConstants().INFO_KEY_SLOT_CUSTOM_ID(), slotCustomId));
    }
}
