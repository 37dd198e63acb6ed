/*
 * Tests how the cue-point component turns the temporal slots of an ad request into player cue
 * points and plays them when those points are reached. Each test declares slots through the
 * inherited slots hook and starts a video. It then fires cue events with cue(...), moves ad time
 * with advance(...) and reads back the events the component emitted. Most assertions compare the
 * ordered content-interruption event types, the last played slot and the lock flag, so they depend
 * on the exact order in which the component emits events. The helpers below narrow the recorded
 * events and read slot state from the current ad context.
 */
package com.brightcove.freewheel;

import static com.brightcove.player.model.CuePoint.PositionType.AFTER;
import static com.brightcove.player.model.CuePoint.PositionType.BEFORE;
import static com.brightcove.player.model.CuePoint.PositionType.POINT_IN_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brightcove.freewheel.cuepoint.AdCuePointComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.CuePoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.interfaces.IConstants.ActivityState;
import tv.freewheel.ad.interfaces.IConstants.TimePositionClass;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.state.AdPlayingState;

public class AdCuePointComponentTest extends PluginTestBase {
    /**
     * Event types that mark content being interrupted and resumed. contentEvents keeps only these,
     * so ad analytics events don't disturb the ordered comparisons. The order of this list has no
     * effect, because retainAll keeps the recorded order.
     */
    private static final List<String> CONTENT_EVENTS = Arrays.asList("willInterruptContent", "didInterruptContent",
            "freewheelLock", "hideSeekControls", "freewheelUnlock", "willResumeContent", "didResumeContent",
            "showSeekControls", "play");

    private AdCuePointComponent cuePoints() {
        return controller.getAdCuePointComponent();
    }

    private List<String> contentEvents() {
        List<String> types = types();
        // retainAll changes the list in place and keeps duplicates, so a type emitted twice
        // appears twice in the comparison.
        types.retainAll(CONTENT_EVENTS);
        return types;
    }

    private String playing() {
        List<ISlot> played = cuePoints().getPlayedSlots();
        // The slot played most recently is the last entry of getPlayedSlots. The result is null
        // when nothing has played, which the live-stream test uses to show that no slot started.
        return played.isEmpty() ? null : played.get(played.size() - 1).getCustomId();
    }

    private boolean isPlaying(String slotCustomId, int ad) {
        // The cast to AdInstance reaches the state field. The ad counts as playing only while that
        // state is an AdPlayingState.
        return ((AdInstance) context().getSlotByCustomId(slotCustomId).getAdInstances().get(ad)).state
                instanceof AdPlayingState;
    }

    @Test
    public void setsACuePointForEachTemporalSlot() {
        slots = request -> {
            request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
            request.addSlot("post", TimePositionClass.POSTROLL, -1, ad(5));
            request.addSlot("mid", TimePositionClass.MIDROLL, 12.3456, ad(5));
            request.addSlot("pause", TimePositionClass.PAUSE_MIDROLL, 20, ad(5));
            request.addSlot("overlay", TimePositionClass.OVERLAY, 30.5, ad(5));
            request.addSlot("banner", TimePositionClass.DISPLAY, 0, ad(5));
        };
        start(video("v1", 60_000));
        List<String> set = new ArrayList<>();
        for (CuePoint cuePoint : view.getCuePoints()) {
            set.add(cuePoint.getPositionType() == POINT_IN_TIME ? "" + cuePoint.getPosition()
                    : cuePoint.getPositionType().name());
        }
        // Only temporal slots get cue points, so the display slot is absent. Pre and post come
        // first, then the rest in declaration order. Times in seconds become whole milliseconds
        // with rounding: 12.3456 s gives 12346.
        assertEquals(Arrays.asList("BEFORE", "AFTER", "12346", "20000", "30500"), set);
    }

    @Test
    public void preRollsPlayInTurnUnderALock() {
        slots = request -> {
            request.addSlot("pre1", TimePositionClass.PREROLL, 0, ad(5));
            request.addSlot("pre2", TimePositionClass.PREROLL, 0, ad(5));
        };
        start(video("v1", 60_000));
        Event play = new Event("play");
        // Cueing BEFORE with a real play event interrupts content and takes the lock before the
        // first pre-roll starts.
        cue(play, cuePoint(BEFORE, 0));
        assertEquals(Arrays.asList("willInterruptContent", "didInterruptContent", "freewheelLock",
                "hideSeekControls"), contentEvents());
        assertEquals("pre1", playing());

        // Five seconds ends pre1's 5 s ad. The next pre-roll starts at once while the lock is
        // still held.
        advance(5);
        assertEquals("pre2", playing());
        assertTrue(cuePoints().isLocked());

        advance(5);
        // After the last pre-roll, the unlock comes first, then the resume, then the held play is
        // emitted again before the seek controls return.
        assertEquals(Arrays.asList("willInterruptContent", "didInterruptContent", "freewheelLock",
                "hideSeekControls", "freewheelUnlock", "willResumeContent", "didResumeContent", "play",
                "showSeekControls"), contentEvents());
        // The resume carries the very play event that was held at the cue.
        assertSame(play, last("willResumeContent").properties.get("original"));
    }

    @Test
    public void preRollWinsOverPostRollInOneCueEvent() {
        slots = request -> {
            request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
            request.addSlot("post", TimePositionClass.POSTROLL, -1, ad(5));
        };
        start(video("v1", 60_000));
        // Both cue points arrive in one event, with AFTER listed first. The pre-roll still wins,
        // and the post-roll stays queued without playing.
        cue(new Event("play"), cuePoint(AFTER, 0), cuePoint(BEFORE, 0));
        assertEquals("pre", playing());
        assertEquals(1, cuePoints().getPostRollSlots().size());
    }

    @Test
    public void midRollPlaysOnceUntilPlayedSlotsAreCleared() {
        slots = request -> request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad(5));
        start(video("v1", 60_000));
        CuePoint mid = cuePoint(POINT_IN_TIME, 10_000);
        cue(new Event("play"), mid);
        assertTrue(isPlaying("mid", 0));
        advance(5);

        Event again = new Event("play");
        // A second cue at the same position finds the slot already played. No ad runs, and the
        // play goes straight through with the same properties map.
        cue(again, mid);
        assertEquals(1, cuePoints().getPlayedSlots().size());
        assertSame(again.properties, last("play").properties);
        assertEquals(1, all("willInterruptContent").size());

        // A completed event with CLEAR_PLAYED_SLOTS set to true empties the played list, so the
        // next cue at 10 s interrupts content again.
        emitter.emit("completed", props(AdCuePointComponent.CLEAR_PLAYED_SLOTS, true));
        cue(new Event("play"), mid);
        assertEquals(2, all("willInterruptContent").size());
        assertTrue(isPlaying("mid", 0));
    }

    @Test
    public void resumingAfterTheVideoCompletedDoesNotRestartIt() {
        slots = request -> {
            request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
            request.addSlot("post", TimePositionClass.POSTROLL, -1, ad(5));
        };
        start(video("v1", 60_000));
        // With no original event, the component makes its own play event for the resume.
        cue(null, cuePoint(BEFORE, 0));
        advance(5);
        Event madeUp = (Event) last("willResumeContent").properties.get("original");
        assertEquals("play", madeUp.getType());
        assertEquals(true, madeUp.properties.get("skipCuePoints"));

        // After completed, the post-roll's resume carries no original and emits no play, so the
        // finished video isn't started again. The single play counted is the one made up for the
        // pre-roll.
        emitter.emit("completed");
        cue(null, cuePoint(AFTER, 0));
        assertEquals("post", playing());
        advance(5);
        assertEquals(2, all("willResumeContent").size());
        assertNull(last("willResumeContent").properties.get("original"));
        assertEquals(1, all("play").size());
    }

    @Test
    public void lockStopsPlayAndSeekUntilUnlocked() {
        List<String> passed = new ArrayList<>();
        // A @Default listener stands in for the player's own handling, so the test can see which
        // play and seek events the lock lets through.
        EventListener player = new EventListener() {
            @Default
            @Override
            public void processEvent(Event event) {
                passed.add(event.getType());
            }
        };
        emitter.on("play", player);
        emitter.on("seekTo", player);
        slots = request -> request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(BEFORE, 0));

        emitter.emit("play");
        emitter.emit("seekTo");
        // While the pre-roll holds the lock, a play and a seek emitted from outside both fail to
        // reach the default listener.
        assertTrue(passed.isEmpty());

        advance(5);
        // Once the break ends, one play and the new seek get through. Only one play arrives, not
        // two.
        emitter.emit("seekTo");
        assertEquals(Arrays.asList("play", "seekTo"), passed);
    }

    @Test
    public void overlayPlaysWithoutALockOrAfterContentResumes() {
        slots = request -> {
            request.addSlot("overlay1", TimePositionClass.OVERLAY, 5, ad(5));
            request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad(5));
            request.addSlot("overlay2", TimePositionClass.OVERLAY, 10, ad(5));
        };
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 5_000));
        assertTrue(isPlaying("overlay1", 0));
        // An overlay at 5 s starts its ad without interrupting content, so no content events are
        // recorded.
        assertTrue(contentEvents().isEmpty());

        // With no pre- or post-roll, cue points 1 and 2 are the mid-roll and the second overlay,
        // both at 10 s. The mid-roll plays first.
        cue(new Event("play"), view.getCuePoints().get(1), view.getCuePoints().get(2));
        assertEquals("mid", playing());
        advance(5);
        // The overlay that shared the mid-roll's cue starts only when the break ends, and it runs
        // with the lock released.
        assertTrue(isPlaying("overlay2", 0));
        assertFalse(cuePoints().isLocked());
        assertEquals(Arrays.asList("willInterruptContent", "didInterruptContent", "freewheelLock",
                "hideSeekControls", "freewheelUnlock", "willResumeContent", "didResumeContent", "play",
                "showSeekControls"), contentEvents());
    }

    @Test
    public void skipsTheCurrentAdOrTheWholeBreak() {
        slots = request -> {
            request.addSlot("pre1", TimePositionClass.PREROLL, 0, ad(5), ad(5));
            request.addSlot("pre2", TimePositionClass.PREROLL, 0, ad(5));
        };
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(BEFORE, 0));

        // skipCurrentAd marks only the playing ad as skipped and moves on to the slot's second ad.
        cuePoints().skipCurrentAd();
        assertTrue(((AdInstance) context().getSlotByCustomId("pre1").getAdInstances().get(0)).isSkipped);
        assertTrue(isPlaying("pre1", 1));

        // skipCurrentAdBreak drops the rest of pre1 and starts the next pre-roll slot.
        cuePoints().skipCurrentAdBreak();
        assertFalse(isPlaying("pre1", 1));
        assertEquals("pre2", playing());

        // skipCurrentAds ends every remaining ad of this cue, so content resumes exactly once and
        // the lock is released.
        cuePoints().skipCurrentAds();
        assertFalse(isPlaying("pre2", 0));
        assertEquals(1, all("willResumeContent").size());
        assertFalse(cuePoints().isLocked());
    }

    @Test
    public void liveStreamsGetNoMidOrPostRollAndSeekToTheLiveEdgeAfterABreak() {
        // The stream is made live before start, so that the controller and component treat the
        // video as live from the first request.
        view.getVideoDisplay().setLive(true);
        slots = request -> {
            request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
            request.addSlot("mid", TimePositionClass.MIDROLL, 10, ad(5));
            request.addSlot("post", TimePositionClass.POSTROLL, -1, ad(5));
        };
        start(video("live", 0));
        cue(new Event("play"), cuePoint(POINT_IN_TIME, 10_000));
        cue(new Event("play"), cuePoint(AFTER, 0));
        // On a live stream, mid-roll and post-roll cues play nothing.
        assertNull(playing());

        cue(new Event("play"), cuePoint(BEFORE, 0));
        assertEquals("pre", playing());
        // The seek to the live edge waits for the break to finish, then happens once after
        // adBreakCompleted.
        assertEquals(0, view.getLiveEdgeSeeks());
        advance(5);
        assertEquals(1, all("adBreakCompleted").size());
        assertEquals(1, view.getLiveEdgeSeeks());
    }

    @Test
    public void lifecycleEventsSetTheActivityState() {
        start(video("v1", 60_000));
        // Each lifecycle event name is paired with the activity state it should set. Activity and
        // fragment events map to the same states.
        Object[][] steps = {{"activityStarted", ActivityState.STARTED}, {"activityStopped", ActivityState.STOPPED},
                {"fragmentStarted", ActivityState.STARTED}, {"fragmentStopped", ActivityState.STOPPED},
                {"activityRestarted", ActivityState.RESTARTED}, {"activityResumed", ActivityState.RESUMED},
                {"activityPaused", ActivityState.PAUSED}, {"fragmentResumed", ActivityState.RESUMED},
                {"fragmentPaused", ActivityState.PAUSED}};
        for (Object[] step : steps) {
            emitter.emit((String) step[0]);
            // The event name is the failure message, so a failing step shows which event went
            // wrong.
            assertEquals((String) step[0], step[1], context().getActivityState());
        }
    }

    @Test
    public void disableLeavesSlotEndingsWithoutEffect() {
        slots = request -> request.addSlot("pre", TimePositionClass.PREROLL, 0, ad(5));
        start(video("v1", 60_000));
        cue(new Event("play"), cuePoint(BEFORE, 0));
        // Disabling mid-break releases the lock at once, and the slot's later end emits neither
        // resume nor unlock.
        controller.disable();
        assertFalse(cuePoints().isLocked());

        advance(5);
        assertNull(last("willResumeContent"));
        assertNull(last("freewheelUnlock"));
    }
}
