/*
 * Tests the controller's side of an ad request. It covers registering with the player, creating or
 * keeping an ad manager, and holding a video back while a request runs. It also covers releasing
 * that video afterwards with cue points and display ads set. Tests drive the controller with
 * player events such as didSetSource and videoDurationChanged, then idle the main looper so the
 * request's completion runs. The configuration handed out in freewheelWillSubmitAdRequest is the
 * object the tests inspect afterwards.
 */
package com.brightcove.freewheel;

import static com.brightcove.freewheel.controller.FreeWheelController.AD_CONTEXT_KEY;
import static com.brightcove.freewheel.controller.FreeWheelController.AD_REQUEST_CONFIGURATION_KEY;
import static com.brightcove.freewheel.controller.FreeWheelController.AD_SLOTS_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brightcove.freewheel.controller.FreeWheelController;
import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;

import org.junit.Test;

import java.util.List;

import tv.freewheel.ad.AdContext;
import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass;
import tv.freewheel.ad.interfaces.IConstants.VideoState;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;

public class FreeWheelControllerTest extends PluginTestBase {

    private AdRequestConfiguration lastRequest() {
        // Reads the configuration from the most recent will-submit event. Because last returns
        // null when no such event exists, calling this before any request fails.
        return (AdRequestConfiguration) last("freewheelWillSubmitAdRequest").properties.get(AD_REQUEST_CONFIGURATION_KEY);
    }

    @Test
    public void registersAndConfiguresTheAdRequest() {
        assertEquals("freewheel", last("registerPlugin").properties.get("pluginName"));

        // The timeout is set before start, so it reaches the new context's request timeout.
        controller.setSubmissionTimeout(5);
        start(video("v1", 95_500));

        AdRequestConfiguration request = lastRequest();
        assertEquals(AD_URL, request.getServerUrl());
        assertEquals("42:profile", request.getProfile());
        assertEquals("section", request.getSiteSectionConfiguration().getId());
        assertEquals("v1", request.getVideoAssetConfiguration().getId());
        // Durations become whole seconds by dropping the milliseconds: 95 500 ms gives 95.0.
        assertEquals(95.0, request.getVideoAssetConfiguration().getDuration(), 0);
        assertEquals(AD_URL, context().getServerUrl());
        assertEquals(5.0, context().getRequestTimeout(), 0);
    }

    @Test
    public void enableMakesAnAdManagerAndDisableStopsInterception() {
        controller.enable();
        assertTrue(controller.isActive());
        // Without a manager of its own, enable builds one for network 42 and announces it once.
        assertEquals(42, ((AdManager) controller.getAdManager()).getNetworkId());
        assertEquals(1, all("didLoadAdManager").size());

        controller.disable();
        assertFalse(controller.isActive());
        Video video = video("v1", 60_000);
        // Once the controller is disabled, didSetSource goes straight to the player: the video
        // loads and no request is made.
        emitter.emit("didSetSource", props("video", video));
        assertSame(video, view.getCurrentVideo());
        assertNull(last("freewheelWillSubmitAdRequest"));
    }

    @Test
    public void enableKeepsAnOwnAdManagerAndOtherwiseNeedsAdUrlAndNetwork() {
        IAdManager own = AdManager.getInstance(activity);
        // A manager passed to the constructor is kept as is, and no didLoadAdManager is emitted
        // for it.
        FreeWheelController withOwn = new FreeWheelController(activity, view, emitter, own);
        withOwn.enable();
        assertSame(own, withOwn.getAdManager());
        assertNull(last("didLoadAdManager"));

        FreeWheelController noUrl = new FreeWheelController(activity, view, emitter);
        noUrl.setAdNetworkId(42);
        // Without a manager, enable needs both the ad URL and the network id; if either is
        // missing, it throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, noUrl::enable);
        FreeWheelController noNetwork = new FreeWheelController(activity, view, emitter);
        noNetwork.setAdURL(AD_URL);
        assertThrows(IllegalArgumentException.class, noNetwork::enable);
    }

    @Test
    public void holdsTheVideoBackUntilTheAdRequestCompletes() {
        controller.enable();
        Video video = video("v1", 60_000);
        emitter.emit("didSetSource", props("video", video));
        // While the request is out, the player has no video yet.
        assertNull(view.getCurrentVideo());
        Event willSubmit = last("freewheelWillSubmitAdRequest");
        assertNotNull(willSubmit.properties.get(AD_CONTEXT_KEY));
        assertSame(video, willSubmit.properties.get("video"));

        // Idling lets the request finish. The did-submit event carries the same context, and the
        // player receives the video through a second didSetSource.
        idle();
        assertSame(willSubmit.properties.get(AD_CONTEXT_KEY),
                last("freewheelDidSubmitAdRequest").properties.get(AD_CONTEXT_KEY));
        assertSame(video, view.getCurrentVideo());
        assertEquals(2, all("didSetSource").size());
    }

    @Test
    public void passesVideosThroughWithoutARequest() {
        controller.enable();
        Video free = video("free", 60_000);
        // A video whose economics property is FREE passes straight through, with no request.
        free.getProperties().put("economics", "FREE");
        emitter.emit("didSetSource", props("video", free));
        assertSame(free, view.getCurrentVideo());

        setSource(video("v1", 60_000));
        Video again = video("v1", 60_000);
        // A didSetSource for the id that is already the current source passes through without a
        // new request.
        emitter.emit("didSetSource", props("video", again));
        assertSame(again, view.getCurrentVideo());
        // An event without a video is ignored without error.
        emitter.emit("didSetSource", props());

        controller.setAdRequestingEnabled(false);
        Video notRequested = video("v2", 60_000);
        emitter.emit("didSetSource", props("video", notRequested));
        assertSame(notRequested, view.getCurrentVideo());
        // With requesting turned off, videos pass through, so the one request counted is v1's.
        assertEquals(1, all("freewheelWillSubmitAdRequest").size());
    }

    @Test
    public void waitsForADurationUnlessTheStreamIsLive() {
        controller.enable();
        // A non-live video with duration 0 waits: no request and no video until a duration
        // arrives.
        setSource(video("v1", 0));
        assertNull(last("freewheelWillSubmitAdRequest"));
        assertNull(view.getCurrentVideo());

        // durationLong wins over duration when both are present: 95 999 ms is cut to 95 s.
        emitter.emit("videoDurationChanged", props("durationLong", 95_999L, "duration", 1));
        assertEquals(95.0, lastRequest().getVideoAssetConfiguration().getDuration(), 0);
        idle();
        assertNotNull(view.getCurrentVideo());

        // Without durationLong, the int duration is read as milliseconds: 30 000 gives 30 s, which
        // the request made by setupContext uses.
        emitter.emit("videoDurationChanged", props("duration", 30_000));
        controller.setupContext();
        assertEquals(30.0, lastRequest().getVideoAssetConfiguration().getDuration(), 0);

        setSource(video("v2", 0));
        // v2, with no duration, waits again. The two requests so far are v1's first and the one
        // from setupContext.
        assertEquals(2, all("freewheelWillSubmitAdRequest").size());
        emitter.emit("videoDurationChanged", props("durationLong", 40_000L));
        assertEquals(40.0, lastRequest().getVideoAssetConfiguration().getDuration(), 0);

        // On a live stream, duration 0 is accepted at once: the request goes out with 0 and the
        // video loads.
        view.getVideoDisplay().setLive(true);
        Video live = video("live", 0);
        setSource(live);
        assertEquals(0.0, lastRequest().getVideoAssetConfiguration().getDuration(), 0);
        assertSame(live, view.getCurrentVideo());
    }

    @Test
    public void aFailedOrWithdrawnRequestStillLoadsTheVideo() {
        // An unparseable ad URL makes the request fail. The did-submit event lacks a context, yet
        // the video still loads and no cue points are set.
        controller.setAdURL("not a url");
        start(video("v1", 60_000));
        assertFalse(last("freewheelDidSubmitAdRequest").properties.containsKey(AD_CONTEXT_KEY));
        assertNotNull(view.getCurrentVideo());
        assertNull(last("setCuePoints"));

        slots = request -> request.addSlot("banner", TimePositionClass.DISPLAY, 0, ad(10));
        controller.setAdURL(AD_URL);
        setSource(video("v2", 60_000));
        controller.setAdURL("not a url");
        // v2 succeeds and sets its cue points and banner once. v3's failed request leaves those
        // counts unchanged, while v3 still loads.
        setSource(video("v3", 60_000));
        assertEquals("v3", view.getCurrentVideo().getId());
        assertEquals(1, all("setCuePoints").size());
        assertEquals(1, all("freewheelShowDisplayAd").size());

        // A listener that removes the context from the will-submit event withdraws the request, so
        // the player gets the video without waiting for idle.
        emitter.on("freewheelWillSubmitAdRequest", event -> event.properties.remove(AD_CONTEXT_KEY));
        Video withdrawn = video("v4", 60_000);
        emitter.emit("didSetSource", props("video", withdrawn));
        assertSame(withdrawn, view.getCurrentVideo());
        idle();
        assertEquals(3, all("freewheelDidSubmitAdRequest").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheDisplayAds() {
        slots = request -> {
            request.addSlot("banner", TimePositionClass.DISPLAY, 0, ad(10));
            request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
        };
        start(video("v1", 60_000));
        // Only DISPLAY slots are shown as display ads; the pre-roll is left to the cue points.
        List<ISlot> shown = (List<ISlot>) last("freewheelShowDisplayAd").properties.get(AD_SLOTS_KEY);
        assertEquals(1, shown.size());
        assertEquals("banner", shown.get(0).getCustomId());
    }

    @Test
    public void videoStateFollowsThePlayer() {
        start(video("v1", 60_000));
        // The player's pause, play and completion events set the context's video state.
        emitter.emit("didPause");
        assertEquals(VideoState.PAUSED, context().getVideoState());
        emitter.emit("didPlay");
        assertEquals(VideoState.PLAYING, context().getVideoState());
        emitter.emit("completed");
        assertEquals(VideoState.COMPLETED, context().getVideoState());
    }

    @Test
    public void setupContextRequestsAgainForTheCurrentVideo() {
        start(video("v1", 60_000));
        AdContext first = context();

        // setupContext builds a fresh context and request for the video already set. After idle,
        // it loads that video into the player again.
        controller.setupContext();
        idle();
        assertNotSame(first, context());
        assertEquals("v1", lastRequest().getVideoAssetConfiguration().getId());
        assertEquals(2, all("freewheelDidSubmitAdRequest").size());
        assertEquals(2, all("didSetSource").size());
    }

    @Test
    public void buildFlagIsCompiledIn() {
        assertTrue(BuildConfig.DEBUG);
    }
}
