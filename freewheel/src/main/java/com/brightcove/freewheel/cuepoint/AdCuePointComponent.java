/*
 * Turns the pre-roll, post-roll and mid-roll or overlay slots of a FreeWheel ad context into ad
 * cue points, emits them with "setCuePoints", and plays the matching slots when a "cuePoint" event
 * reaches them. addCuePoints must run first, because every cue point is ignored while no ad
 * context is set. Playback goes through playNextSlot, which takes slots one at a time from
 * currentVideoAdSlots and records each in playedSlots. The ad context's slot-ended listener then
 * starts the next slot, or calls resumeContent once the queue is empty. While linear ads play, the
 * lock flag stops "play" and "seekTo" events, and activity and fragment lifecycle events are
 * passed on to the ad context.
 */
package com.brightcove.freewheel.cuepoint;

import android.util.Log;

import androidx.annotation.Nullable;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.CuePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * Creates ad cue points for the temporal slots of a FreeWheel ad context and
 * plays the slots when their cue points are reached.
 */

@Emits(events = { "play", "setCuePoints", "willInterruptContent", "willResumeContent",
        "freewheelLock", "freewheelUnlock", "showSeekControls", "hideSeekControls" })
@ListensFor(events = { "completed", "cuePoint", "didInterruptContent",
        "didResumeContent", "play", "seekTo",
        "activityStarted", "fragmentStarted", "activityRestarted",
        "activityResumed", "fragmentResumed", "activityPaused",
        "fragmentPaused", "activityStopped", "fragmentStopped" })
public class AdCuePointComponent extends AbstractComponent {
    public static final String TYPE = "type";
    public static final String LINEAR = "linear";
    public static final String NONLINEAR = "non-linear";
    // A "completed" event whose properties contain this key, whatever its value, empties
    // playedSlots so already played slots can play again.
    public static final String CLEAR_PLAYED_SLOTS = "clearPlayedSlots";
    public static final String CUSTOM_ID = "customId";
    public static final String SLOT = "slot";

    // Cue point property holding the slot's index in adContext.getTemporalSlots(), or -1 for the
    // pre-roll and post-roll cue points.
    private static final String TEMPORAL_POSITION_KEY = "slotPosition";
    private static final String TAG = AdCuePointComponent.class.getSimpleName();

    // Rebuilt on each addCuePoints; when one of these lists becomes currentVideoAdSlots,
    // playNextSlot removes slots from it, so it is drained as its slots play.
    private final List<ISlot> preRollSlots;
    private final List<ISlot> postRollSlots;
    // Every slot passed through playNextSlot, in order; the last entry is the one the skip methods
    // act on, and playTemporalAds uses the list to avoid replaying mid-rolls.
    private final List<ISlot> playedSlots;
    // Queue of slots still to play in the current break; null until a first break starts, and it
    // may be the same list object as preRollSlots or postRollSlots.
    private List<ISlot> currentVideoAdSlots;

    private boolean isLocked;
    private IAdContext adContext;
    // True after "completed" until an unlocked play or seek; while true, resumeContent does not
    // create a fresh play event.
    private boolean hasCompleted;
    // The event that carried the reached cue point, taken from its "original" property; replayed
    // on resume and then cleared.
    private Event originalEvent;

    @Nullable
    private LiveVideoChecker liveVideoChecker;

    // Listeners are not registered here; enable must be called for the component to react to
    // events.
    public AdCuePointComponent(EventEmitter eventEmitter) {
        super(eventEmitter, AdCuePointComponent.class);

        isLocked = false;
        preRollSlots = new ArrayList<>();
        postRollSlots = new ArrayList<>();
        playedSlots = new ArrayList<>();
    }

    /**
     * Set an instance of {@link LiveVideoChecker}
     *
     * @param liveVideoChecker the checker used to tell whether the video is live
     */
    public void setLiveVideoChecker(@Nullable LiveVideoChecker liveVideoChecker) {
        this.liveVideoChecker = liveVideoChecker;
    }

    // One LockEventListener instance serves both play and seek, and one lifecycle handler serves
    // all nine lifecycle events.
    public void enable() {
        addListener("completed", new OnCompletedListener());
        addListener("cuePoint", new OnCuePointListener());
        LockEventListener lockEventListener = new LockEventListener();
        addListener("play", lockEventListener);
        addListener("seekTo", lockEventListener);
        FreeWheelActivityStateHandler freeWheelActivityStateHandler = new FreeWheelActivityStateHandler();
        addListener("activityStarted", freeWheelActivityStateHandler);
        addListener("fragmentStarted", freeWheelActivityStateHandler);
        addListener("activityRestarted", freeWheelActivityStateHandler);
        addListener("activityResumed", freeWheelActivityStateHandler);
        addListener("fragmentResumed", freeWheelActivityStateHandler);
        addListener("activityPaused", freeWheelActivityStateHandler);
        addListener("fragmentPaused", freeWheelActivityStateHandler);
        addListener("activityStopped", freeWheelActivityStateHandler);
        addListener("fragmentStopped", freeWheelActivityStateHandler);
    }

    // Clears the lock by setting the field directly, so no "freewheelUnlock" is emitted here,
    // unlike unlock().
    public void disable() {
        isLocked = false;
        removeListeners();
        if (adContext != null) {
            adContext.removeEventListener(adContext.getConstants().EVENT_SLOT_ENDED(),
                    adSlotFinishedListener);
        }
    }

    // These getters return the internal lists themselves, so callers see, and can change, the
    // component's live state.
    public List<ISlot> getPreRollSlots() {
        return preRollSlots;
    }

    public List<ISlot> getPostRollSlots() {
        return postRollSlots;
    }

    public List<ISlot> getCurrentVideoAdSlots() {
        return currentVideoAdSlots;
    }

    public List<ISlot> getPlayedSlots() {
        return playedSlots;
    }

    @Nullable
    private ISlot getLastSlot() {
        // Null when no slot has played yet, which makes both skip methods do nothing.
        ISlot lastSlot = null;
        int numberOfPlayedSlots = playedSlots.size();
        if (numberOfPlayedSlots > 0) {
            lastSlot = playedSlots.get(numberOfPlayedSlots - 1);
        }
        return lastSlot;
    }

    /**
     * Skips the current advertisement of the last played slot, if any.
     *
     * @see ISlot#skipCurrentAd()
     */
    public void skipCurrentAd() {
        ISlot lastSlot = getLastSlot();
        if (lastSlot != null) {
            Log.d(TAG, "Skipping current advertisement in break: slot = " + lastSlot);
            lastSlot.skipCurrentAd();
        }
    }

    private boolean isLive() {
        // Without a checker, the video always counts as not live.
        return (liveVideoChecker != null) && liveVideoChecker.isLiveVideo();
    }

    /**
     * Skips all advertisements in the current "break" by stopping the last
     * played slot, if any.
     *
     * @see ISlot#stop()
     */
    public void skipCurrentAdBreak() {
        ISlot lastSlot = getLastSlot();
        if (lastSlot != null) {
            Log.d(TAG, "Skipping all advertisements in current break: slot = " + lastSlot);
            lastSlot.stop();
        }
    }

    /**
     * Skips all advertisements in the current "break".
     *
     * @deprecated Use {@link #skipCurrentAdBreak()} instead.
     */
    @Deprecated
    public void skipCurrentAds() {
        skipCurrentAdBreak();
    }

    /**
     * Releases playback control from FreeWheel.
     */
    public void unlock() {
        // Emits only on a real state change, so repeated calls emit "freewheelUnlock" once.
        if (isLocked) {
            Log.d(TAG, "Releasing Control from FreeWheel!");
            isLocked = false;
            eventEmitter.emit("freewheelUnlock");
        }
    }

    /**
     * Locks playback control to FreeWheel, blocking play and seek events.
     */
    public void lock() {
        if (!isLocked) {
            Log.d(TAG, "Locking FreeWheel");
            isLocked = true;
            eventEmitter.emit("freewheelLock");
        }
    }

    /**
     * Gets the value of the component's internal locked flag.
     *
     * @return true if video playback is locked, otherwise false.
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Initializes the {@code AdCuePointComponent} for the specified context.
     *
     * @param adContext the context for which to create ad cue points
     */
    public void addCuePoints(final IAdContext adContext) {
        // The slot-ended listener registered here drives the chaining from one slot to the next.
        this.adContext = adContext;
        adContext.addEventListener(adContext.getConstants().EVENT_SLOT_ENDED(),
                adSlotFinishedListener);
        Log.d(TAG, "Creating cue points for " + adContext.getTemporalSlots() + " temporal ads");

        // Create cue points
        ArrayList<CuePoint> adCuePoints = new ArrayList<>();
        // Create pre-roll cue point
        preRollSlots.clear();
        // All pre-roll slots share one BEFORE cue point: with three pre-roll slots, only one cue
        // point is added, with slotPosition -1.
        preRollSlots.addAll(adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL));

        Log.v(TAG, "preRollSlots: " + preRollSlots);
        if (preRollSlots.size() > 0) {
            adCuePoints.add(createCuePoint(CuePoint.PositionType.BEFORE));
        }
        // Create post-roll cue point
        postRollSlots.clear();
        postRollSlots.addAll(adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.POSTROLL));

        Log.v(TAG, "postRollSlots: " + postRollSlots);

        if (postRollSlots.size() > 0) {
            adCuePoints.add(createCuePoint(CuePoint.PositionType.AFTER));
        }

        // Index j must match the index used later in adContext.getTemporalSlots().get(position)
        // inside playTemporalAds.
        List<ISlot> temporalSlots = new ArrayList<>(adContext.getTemporalSlots());
        int temporalSlotSize = temporalSlots.size();

        for (int j = 0; j < temporalSlotSize; j++) {
            ISlot slot = temporalSlots.get(j);
            if (slot.getSlotTimePositionClass() == IConstants.TimePositionClass.MIDROLL ||
                    slot.getSlotTimePositionClass() == IConstants.TimePositionClass.PAUSE_MIDROLL ||
                    slot.getSlotTimePositionClass() == IConstants.TimePositionClass.OVERLAY) {
                // Time positions are in seconds and become rounded milliseconds: a slot at 12.3456
                // s gets a cue point at 12346 ms.
                Log.d(TAG,
                        "*** Creating midroll cuepoint for position: " + (int) Math.round(slot.getTimePosition() * 1000.0));
                adCuePoints.add(createCuePoint((int) Math.round(slot.getTimePosition() * 1000.0), j));
            } else if (slot.getSlotTimePositionClass() == IConstants.TimePositionClass.PREROLL ||
                    slot.getSlotTimePositionClass() == IConstants.TimePositionClass.POSTROLL) {
                // Pre-roll and post-roll slots are handled separately above.
            } else {
                Log.i(TAG, "Ignoring temporal slot with TimePositionClass of:" + slot.getSlotTimePositionClass());
            }
        }

        // A new context starts with no played slots, so its mid-rolls are not filtered out by
        // slots from an earlier context.
        playedSlots.clear();

        // Register cue points
        emitCuePoints(adCuePoints);
    }

    private CuePoint createCuePoint(CuePoint.PositionType positionType) {
        // -1 marks a cue point with no temporal slot index; playTemporalAds rejects it by its
        // range check.
        return createCuePoint(positionType, -1);
    }

    private CuePoint createCuePoint(CuePoint.PositionType positionType, int slotPosition) {
        return new CuePoint(positionType,
                CuePoint.CuePointType.AD, buildCuePointProperties(slotPosition));
    }

    private CuePoint createCuePoint(int position, int slotPosition) {
        return new CuePoint(position, CuePoint.CuePointType.AD,
                buildCuePointProperties(slotPosition));
    }

    private Map<String, Object> buildCuePointProperties(final int slotPosition) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(TEMPORAL_POSITION_KEY, slotPosition);
        return properties;
    }

    private void emitCuePoints(ArrayList<CuePoint> cuePoints) {
        Map<String, Object> properties = new HashMap<>();
        // All cue points travel together in one "cue_points" list property.
        properties.put("cue_points", cuePoints);
        eventEmitter.emit("setCuePoints", properties);
    }

    // While locked, play and seek are stopped and their default action is prevented, so content
    // cannot start or move during a linear ad; an unlocked play or seek marks content as no longer
    // completed.
    private class LockEventListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            if (isLocked) {
                event.stopPropagation();
                event.preventDefault();
            } else {
                hasCompleted = false;
            }
        }
    }

    private class OnCompletedListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            if (event.properties.containsKey(CLEAR_PLAYED_SLOTS)) {
                playedSlots.clear();
            }
            hasCompleted = true;
        }
    }

    private class OnCuePointListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnCuePointListener: " + event);

            if (adContext != null) {
                // Stored before any ad starts so that resumeContent, or playTemporalAds when it
                // finds nothing to play, can replay it; it may be null.
                originalEvent = (Event) event.properties.get("original");
                Log.v(TAG, "original event: " + originalEvent);

                if (event.properties.containsKey("cue_points")) {
                    List<CuePoint> cuePoints = (List<CuePoint>) event.properties.get("cue_points");

                    boolean shouldPlayPre = false;
                    boolean shouldPlayPost = false;

                    for (CuePoint cuePoint : cuePoints) {

                        if (cuePoint.getCuePointType() == CuePoint.CuePointType.AD) {

                            // Try to play a preroll if possible
                            if (cuePoint.getPositionType() == CuePoint.PositionType.BEFORE) {
                                shouldPlayPre = true;
                            } else if (cuePoint.getPositionType() == CuePoint.PositionType.AFTER) {
                                // Try to play postroll if possible
                                shouldPlayPost = true;
                            }
                        }
                    }

                    // Pre-roll wins over post-roll, which wins over mid-roll: an event carrying a
                    // BEFORE cue point and a mid-roll cue point plays only the pre-rolls.
                    if (shouldPlayPre) {
                        // Prevent original event from playing
                        event.preventDefault();
                        playPreRollAds();
                    } else if (shouldPlayPost) {
                        // Prevent original event from playing
                        event.preventDefault();
                        // For live video, post-roll and mid-roll slots are not played.
                        if (!isLive()) {
                            playPostRollAds();
                        }
                    } else {
                        if (!isLive()) {
                            playTemporalAds(cuePoints);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Cue point ignored, because the AdContext is null.");
            }
        }
    }

    // Clears the lock before announcing the resume, so the replayed event is not stopped by
    // LockEventListener.
    private void resumeContent() {
        unlock();

        Log.d(TAG, "Restoring playback of main video via event: " + originalEvent);

        Map<String, Object> eventProperties = new HashMap<>();

        // With no stored event and content not yet finished, a play event marked skipCuePoints is
        // built so that resuming does not trigger cue points again; after completion, the original
        // property is null.
        if (originalEvent == null && !hasCompleted) {
            originalEvent = new Event("play");
            originalEvent.properties.put("skipCuePoints", true);
        }

        eventProperties.put("original", originalEvent);
        eventEmitter.emit("willResumeContent", eventProperties);
        eventEmitter.emit("showSeekControls");
        // Cleared so a later break does not replay a stale event.
        originalEvent = null;
    }

    // Pre-roll, mid-roll and post-roll slots are linear.
    private boolean isLinear(ISlot slot) {
        // PAUSE_MIDROLL and OVERLAY slots count as non-linear here, so playNextSlot plays them
        // over running content.
        return slot.getSlotTimePositionClass() == IConstants.TimePositionClass.PREROLL ||
                slot.getSlotTimePositionClass() == IConstants.TimePositionClass.MIDROLL ||
                slot.getSlotTimePositionClass() == IConstants.TimePositionClass.POSTROLL;
    }

    // Looks up the ended slot by its custom id; endings of non-linear slots are ignored, so they
    // neither advance the queue nor resume content.
    private final IEventListener adSlotFinishedListener = new IEventListener() {

        @Override
        public void run(IEvent event) {
            String customId = (String) event.getData().get(
                    adContext.getConstants()
                            .INFO_KEY_SLOT_CUSTOM_ID());
            ISlot slot = adContext.getSlotByCustomId(customId);
            if (isLinear(slot)) {
                if (currentVideoAdSlots != null && !currentVideoAdSlots.isEmpty()) {
                    playNextSlot();
                } else {
                    resumeContent();
                }
            }
        }
    };

    private void playPostRollAds() {
        // postRollSlots itself becomes the queue, so playing drains it; with no post-rolls,
        // content resumes at once.
        if (!postRollSlots.isEmpty()) {
            currentVideoAdSlots = postRollSlots;
            playNextSlot();
        } else {
            resumeContent();
        }
    }

    private void playNextSlot() {
        // The queue must not be empty here, because remove(0) throws on an empty list; each caller
        // checks this first.
        final ISlot slot = currentVideoAdSlots.remove(0);
        // Recorded before playback starts, so a skip during this slot acts on it.
        playedSlots.add(slot);
        Log.v(TAG, "playNextSlot: slot = " + slot + ", isLocked = " + isLocked);
        slot.preload();

        if (!isLinear(slot)) {
            // A non-linear slot needs content running: when locked, content is resumed first and
            // the slot plays once "didResumeContent" arrives.
            if (isLocked) {
                eventEmitter.once("didResumeContent", new EventListener() {
                    @Override
                    @Default
                    public void processEvent(Event event) {
                        slot.play();
                    }
                });
                resumeContent();
            } else {
                slot.play();
            }
        } else {
            if (!isLocked) {
                // The one-time listener is registered before "willInterruptContent" is emitted, so
                // the "didInterruptContent" reply cannot arrive before it exists; only then is
                // control locked and the slot played.
                eventEmitter.once("didInterruptContent", new EventListener() {
                    @Override
                    @Default
                    public void processEvent(Event event) {
                        lock();
                        slot.play();
                    }
                });

                eventEmitter.emit("willInterruptContent");
                eventEmitter.emit("hideSeekControls");
            } else {
                // Already locked, as between consecutive linear slots, so the next slot plays
                // without interrupting content again.
                slot.play();
            }
        }
    }

    private void playPreRollAds() {
        if (!preRollSlots.isEmpty()) {
            currentVideoAdSlots = preRollSlots;
            playNextSlot();
        } else {
            resumeContent();
        }
    }

    private void playTemporalAds(List<CuePoint> cuePoints) {
        // A fresh queue, so mid-rolls never drain preRollSlots or postRollSlots.
        currentVideoAdSlots = new ArrayList<>();

        int temporalSlotsSize = 0;
        // A null slot list gives size 0, so every position fails the range check below.
        if (adContext.getTemporalSlots() != null) {
            temporalSlotsSize = adContext.getTemporalSlots().size();
        }

        // Collect the not yet played slots of the reached cue points
        for (CuePoint cuePoint : cuePoints) {
            Log.v(TAG, "playTemporalAds: cuePoint = " + cuePoint);

            if (cuePoint.getProperties().containsKey(TEMPORAL_POSITION_KEY)) {
                Object value = cuePoint.getProperties().get(TEMPORAL_POSITION_KEY);
                // The value is parsed from its text form: slotPosition 2 with four temporal slots
                // selects index 2, and that slot is queued unless playedSlots already contains it.
                int position = Integer.parseInt(value.toString());

                Log.v(TAG, "playTemporalAds: position = " + position);

                // Protect the system against a pre-roll with position -1
                // being passed to the adSlots in FreeWheel
                if (position > -1 && position < temporalSlotsSize) {
                    // get object adslot
                    ISlot currentSlot = adContext.getTemporalSlots().get(position);
                    if (!playedSlots.contains(currentSlot)) {
                        currentVideoAdSlots.add(currentSlot);
                    }
                }
            }
        }

        Log.v(TAG, "playTemporalAds: currentVideoAdSlots = " + currentVideoAdSlots);

        // Play the slots
        if (!currentVideoAdSlots.isEmpty()) {
            playNextSlot();
        } else if (originalEvent != null) {
            eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
        }
    }

    // Maps lifecycle events onto the ad context's activity state; events arriving before
    // addCuePoints are dropped, and "activityRestarted" has no fragment counterpart.
    private class FreeWheelActivityStateHandler implements EventListener {

        @Override
        public void processEvent(Event event) {
            if (adContext == null) {
                return;
            }

            switch (event.getType()) {
                case "activityStarted":
                case "fragmentStarted":
                    adContext.setActivityState(IConstants.ActivityState.STARTED);
                    break;

                case "activityRestarted":
                    adContext.setActivityState(IConstants.ActivityState.RESTARTED);
                    break;

                case "activityResumed":
                case "fragmentResumed":
                    adContext.setActivityState(IConstants.ActivityState.RESUMED);
                    break;

                case "activityPaused":
                case "fragmentPaused":
                    adContext.setActivityState(IConstants.ActivityState.PAUSED);
                    break;

                case "activityStopped":
                case "fragmentStopped":
                    adContext.setActivityState(IConstants.ActivityState.STOPPED);
                    break;
            }
        }
    }
}
