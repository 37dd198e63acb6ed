/*
 * Tests the analytics emitted while ad slots play: break start and end, and per-ad start, pause,
 * resume, progress, completion and error events. These carry slot data and, for most of them, an
 * AdInsight of pod or ad metrics. Ad playback is timed on the main looper, so tests sleep in real
 * time while advancing the clock, which lets audible and viewable durations build up. The device
 * volume is set through the audio service before playing, to control the audible measure.
 */
package com.brightcove.freewheel;

import static com.brightcove.player.model.CuePoint.PositionType.POINT_IN_TIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.brightcove.player.analytics.insights.AdInsight;
import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;

import org.junit.Test;

import java.util.Map;

import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass;

public class FreeWheelAnalyticsTest extends PluginTestBase {

    private void awaitAdStarted() throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, idling the looper each round because the ad
        // starts asynchronously. The assertion fails the test if the ad never started.
        for (int i = 0; i < 300 && last("adStarted") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(last("adStarted"));
    }

    private void setVolume(int volume) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private static AdInsight insight(Event event) {
        return (AdInsight) event.properties.get("adInsights");
    }

    private IConstants constants() {
        return context().getConstants();
    }

    @Test
    public void reportsALinearBreakAndItsAds() throws InterruptedException {
        setVolume(5);
        // A 3-second ad with a renderer name, one wrapper system and a content type, which
        // reappear below as insight fields.
        AdInstance ad = new AdInstance(3, "renderer", "wrapper", "video/mp4");
        slots = request -> request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad);
        Video video = video("v1", 60_000);
        start(video);
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 10_000));

        Map<String, Object> started = last("adBreakStarted").properties;
        assertEquals("linear", started.get("type"));
        assertEquals("mid", started.get("customId"));
        assertSame(context().getSlotByCustomId("mid"), started.get("slot"));
        assertSame(video, started.get("video"));
        AdInsight pod = insight(last("adBreakStarted"));
        // Pod metrics: the first pod has index 0, and the duration is the sum of its ads, 3.0 s
        // here. The time offset is the slot's 10 s position as a long.
        assertEquals(0, pod.get("AdsPodIndex"));
        assertEquals(1, pod.get("AdsPodAdCount"));
        assertEquals(3.0, pod.get("AdsPodDuration"));
        assertEquals("ads.example.com", pod.get("AdsPodHost"));
        assertEquals(AdInsight.AdPodType.MID, pod.get("AdPodType"));
        assertEquals(10L, pod.get("AdsPodTimeOffset"));

        awaitAdStarted();
        // No viewable impression exists at ad start; it appears only after the ad has played for a
        // while.
        assertNull(last("adViewableImpression"));
        assertEquals(ad.getAdId(), last("adStarted").properties.get("adId"));
        dispatch(constants().EVENT_AD_PAUSE(), "mid");
        dispatch(constants().EVENT_AD_RESUME(), "mid");
        assertEquals("mid", last("adPaused").properties.get("customId"));
        // Pause events carry the slot's custom id but no insight.
        assertFalse(last("adPaused").properties.containsKey("adInsights"));
        assertEquals(ad.getAdId(), last("adResumed").properties.get("adId"));

        // Thirty 100 ms steps of both real and looper time give the 3 s the ad needs to complete.
        for (int step = 0; step < 30; step++) {
            Thread.sleep(100);
            advance(0.1);
        }
        idle();
        assertNotNull(last("adViewableImpression"));
        Map<String, Object> progress = all("adProgress").get(0).properties;
        assertTrue((Long) progress.get("playheadPositionLong") > 0);
        // Progress is reported in milliseconds, so the 3 s ad gives a duration of 3000.
        assertEquals(3000L, progress.get("durationLong"));

        AdInsight completed = insight(last("adCompleted"));
        assertEquals("ad_complete", completed.get("EventName"));
        assertEquals(0, completed.get("AdsAdIndex"));
        // The deal id field holds the slot's custom id.
        assertEquals("mid", completed.get("AdsAdDealId"));
        assertEquals(Integer.toString(ad.creative.creativeId), completed.get("AdsAdCreativeId"));
        assertEquals("renderer", completed.get("AdsAdTitle"));
        assertEquals("video/mp4", completed.get("AdsAdContentType"));
        assertArrayEquals(new String[]{"wrapper"}, (String[]) completed.get("AdsAdWrapperSystems"));
        // At volume 5, the whole 3 s counts as audible, with 10 ms of slack for timing.
        assertEquals(3.0, (Double) completed.get("AdsAdAudibleDuration"), 0.01);
        assertEquals(3.0, completed.get("AdsAdPlayDuration"));
        assertEquals(false, completed.get("AdsAdSkipped"));
        assertEquals(false, completed.get("AdsAdInteraction"));
        // A regular mid-roll asks for a video-resumed report when its break completes.
        assertEquals(true, last("adBreakCompleted").properties.get("sendVideoResumed"));
    }

    @Test
    public void aPauseMidRollIsAMidPodThatSendsNoVideoResumed() throws InterruptedException {
        slots = request -> request.addSlot("pause", TimePositionClass.PAUSE_MIDROLL, 10, ad(1));
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 10_000));
        assertEquals(AdInsight.AdPodType.MID, insight(last("adBreakStarted")).get("AdPodType"));
        awaitAdStarted();
        advance(1);
        // A pause mid-roll is still reported as a MID pod, but its break completion carries no
        // sendVideoResumed key.
        assertFalse(last("adBreakCompleted").properties.containsKey("sendVideoResumed"));
    }

    @Test
    public void theAudibleDurationLeavesOutMutedTime() throws InterruptedException {
        setVolume(0);
        slots = request -> request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad(2));
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 10_000));
        awaitAdStarted();
        advance(2);
        // With the volume at 0 for the whole ad, no audible time builds up. The 0.05 s slack
        // absorbs timing.
        assertEquals(0.0, (Double) insight(last("adCompleted")).get("AdsAdAudibleDuration"), 0.05);
    }

    @Test
    public void adErrorIsReportedForLinearSlotsOnly() {
        slots = request -> {
            request.addSlot("overlay", TimePositionClass.OVERLAY, 5, ad(5));
            request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad(5));
        };
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 5_000));
        dispatch(constants().ERROR_NO_RENDERER(), "overlay");
        // An error on the overlay slot produces no adError; only the linear mid-roll's error below
        // does.
        assertNull(last("adError"));

        cue(new Event("play"), cuePoint(POINT_IN_TIME, 10_000));
        dispatch(constants().ERROR_TIMEOUT(), "mid");
        assertEquals("mid", last("adError").properties.get("customId"));
        assertEquals("ad_error", insight(last("adError")).get("EventName"));
    }
}
