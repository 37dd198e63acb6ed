package com.brightcove.freewheel.cuepoint;

import android.util.Log;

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
import java.util.UUID;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * AbstractComponent created to listen for cuepoint events
 * and play the matching FreeWheel ad slots.
 */
@Emits(events = {"AD_COMPLETE",
        "AD_START",
        "play",
        "setCuePoints",
        "willInterruptContent",
        "willResumeContent",
        "freewheelLock",
        "freewheelUnlock"})
@ListensFor(events = {"completed",
        "cuePoint",
        "play",
        "seekTo",
        "willResumeContent",
        "willInterruptContent"})
public class AdCuePointComponent extends AbstractComponent {

    public static final String AD_START = "AD_START";
    public static final String AD_COMPLETE = "AD_COMPLETE";
    public static final String TYPE = "type";
    public static final String LINEAR = "linear";
    public static final String NONLINEAR = "non-linear";
    public static final String CLEAR_PLAYED_SLOTS = "clearPlayedSlots"; //Clear the playedSlots list.
    private static final String TAG = AdCuePointComponent.class.getSimpleName();
    private static final String TEMPORAL_POSITION_KEY = "slotPosition";
    private IAdContext adContext;
    /* Flag to indicate whether video is locked for ad playback. */
    private boolean isLocked;
    private List<ISlot> preRollSlots;
    private List<ISlot> postRollSlots;
    private List<ISlot> currentVideoAdSlots;
    private List<ISlot> playedSlots;
    private Event originalEvent;
    // Tags the next willResumeContent so that a slot waiting for that resume can recognise it.
    private UUID resumeKey;
    private boolean hasCompleted; //Did the main video finish?

    /**
     * Instantiates a new ad cue point component.
     *
     * @param eventEmitter The event emitter for this component's events.
     */
    public AdCuePointComponent(EventEmitter eventEmitter) {
        super(eventEmitter, AdCuePointComponent.class);
        isLocked = false;
        preRollSlots = new ArrayList<ISlot>();
        postRollSlots = new ArrayList<ISlot>();
        playedSlots = new ArrayList<ISlot>();
    }

    public void enable() {
        addListener("completed", new OnCompletedListener());
        addListener("cuePoint", new OnCuePointListener());
        // One instance guards both play and seekTo, because both only check the shared lock flag.
        LockEventListener lockEventListener = new LockEventListener();
        addListener("play", lockEventListener);
        addListener("seekTo", lockEventListener);
    }

    public void disable() {
        // Clears the lock without emitting freewheelUnlock.
        isLocked = false;
        removeListeners();
        // adContext stays null until addCuePoints runs, so there may be no FreeWheel listeners to
        // remove.
        if (adContext != null) {
            adContext.removeEventListener(
                    adContext.getConstants().
                            EVENT_SLOT_STARTED(),
                    adSlotStartedListener);
            adContext.removeEventListener(
                    adContext.getConstants().
                            EVENT_SLOT_ENDED(),
                    adSlotFinishedListener);
        }
    }

    // Returns the live list, not a copy.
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

    public void skipCurrentAd() {
        // Does nothing when no slot has played yet.
        if (!playedSlots.isEmpty()) {
            // The slot playing now is the last one added to the played slots.
            playedSlots.get(playedSlots.size() - 1).stop();
        }
    }

    // The queue is emptied first. If a slot-ended event follows the stop, the finished listener
    // finds nothing queued and resumes instead of playing the next slot.
    public void skipCurrentAds() {
        if (currentVideoAdSlots != null) {
            currentVideoAdSlots.clear();
        }
        skipCurrentAd();
    }

    /**
     * Releases the FreeWheel lock so the player can be controlled again.
     */
    public void unlock() {
        // Only a real state change emits freewheelUnlock, so repeated calls are harmless.
        if (isLocked) {
            Log.d(TAG, "Releasing Control from FreeWheel!");
            isLocked = false;
            eventEmitter.emit("freewheelUnlock");
        }
    }

    /**
     * Locks the player for FreeWheel ad playback.
     */
    public void lock() {
        // Only a real state change emits freewheelLock.
        if (!isLocked) {
            Log.d(TAG, "Locking FreeWheel");
            isLocked = true;
            eventEmitter.emit("freewheelLock");
        }
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Registers the slot listeners on the ad context and adds the cue points to the player.
     *
     * @param adContext the ad context
     */
    public void addCuePoints(IAdContext adContext) {
        this.adContext = adContext;

        adContext.addEventListener(adContext.getConstants().
                EVENT_SLOT_STARTED(), adSlotStartedListener);

        adContext.addEventListener(adContext.getConstants().
                EVENT_SLOT_ENDED(), adSlotFinishedListener);

        Log.d(TAG, "Creating cue points for " + adContext.getTemporalSlots() + " temporal ads");
        ArrayList<CuePoint> cuePoints = new ArrayList<>();

        /* Create the pre-roll cue point */
        preRollSlots.clear();
        // The list is cleared first, so calling addCuePoints again replaces the previous context's
        // slots instead of adding to them.
        preRollSlots.addAll(adContext.getSlotsByTimePositionClass(
                adContext.getConstants().TIME_POSITION_CLASS_PREROLL()
        ));

        Log.v(TAG, "preRollSlots: " + preRollSlots);

        // A BEFORE cue point is added only when pre-roll slots exist.
        if (preRollSlots.size() > 0) {
            cuePoints.add(createCuePoint(CuePoint.PositionType.BEFORE));
        }

        /* Create the post-roll cue point */
        postRollSlots.clear();
        postRollSlots.addAll(adContext.getSlotsByTimePositionClass(
                adContext.getConstants().TIME_POSITION_CLASS_POSTROLL()
        ));

        Log.v(TAG, "postRollSlots: " + postRollSlots);

        if (postRollSlots.size() > 0) {
            cuePoints.add(createCuePoint(CuePoint.PositionType.AFTER));
        }

        /* Create any temporal cue points.  E.g. Midrolls, overlays, etc. */
        List<ISlot> temporalSlots = new ArrayList<ISlot>(adContext.getTemporalSlots());
        int temporalSize = temporalSlots.size();
        for (int i = 0; i < temporalSize; i++) {
            ISlot slot = temporalSlots.get(i);

            // Overlays get cue points too, and isLinear later treats them as non-linear.
            if (slot.getTimePositionClass() == adContext.getConstants()
                    .TIME_POSITION_CLASS_MIDROLL()
                    || slot.getTimePositionClass() == adContext.getConstants()
                    .TIME_POSITION_CLASS_PAUSE_MIDROLL()
                    || slot.getTimePositionClass() == adContext.getConstants()
                    .TIME_POSITION_CLASS_OVERLAY()) {

                /* Create a midroll cue point at the position provided by FreeWheel. */

                Log.d(TAG, "*** Creating midroll cuepoint for position: " +
                        ((int) Math.round(slot.getTimePosition() * 1000)));
                // FreeWheel positions are in seconds and cue points in milliseconds, e.g. 12.5 s
                // gives 12500. The loop index i is stored so playTemporalAds can look the slot up
                // in getTemporalSlots() later. That only works while that list keeps the same
                // order.
                cuePoints.add(
                        createCuePoint(
                                (int) Math.round(slot.getTimePosition() * 1000),
                                i)
                );
            } else if (slot.getTimePositionClass() == adContext.getConstants()
                    .TIME_POSITION_CLASS_PREROLL()
                    || slot.getTimePositionClass() == adContext.getConstants()
                    .TIME_POSITION_CLASS_POSTROLL()) {
                // Pre-roll and post-roll slots already have their own cue points.
            } else {
                Log.i(TAG, "Ignoring temporal slot with TimePositionClass of:" + slot
                        .getTimePositionClass());
            }
        }

        // Slots played under a previous ad context must not filter out slots from this one.
        playedSlots.clear();

        emitCuePoints(cuePoints);
    }

    private CuePoint createCuePoint(CuePoint.PositionType position) {
        // Pre-roll and post-roll cue points carry -1, which the range check in playTemporalAds
        // always skips.
        return createCuePoint(position, -1);
    }

    private CuePoint createCuePoint(CuePoint.PositionType position, int slotPosition) {
        return new CuePoint(position, "ad", buildCuePointProperties(slotPosition));
    }

    private CuePoint createCuePoint(int position, int slotPosition) {
        return new CuePoint(position, "ad", buildCuePointProperties(slotPosition));
    }

    private Map<String, Object> buildCuePointProperties(int slotPosition) {
        Map<String, Object> cuePointProperties = new HashMap<String, Object>();
        cuePointProperties.put(TEMPORAL_POSITION_KEY, slotPosition);
        return cuePointProperties;
    }

    // The player reads the whole list from the "cue_points" property of setCuePoints.
    private void emitCuePoints(ArrayList<CuePoint> cuePoints) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("cue_points", cuePoints);
        eventEmitter.emit("setCuePoints", properties);
    }

    /**
     * For listening for certain events triggered by the main content.
     * That is, if the player is "locked" due to ad playback then these events will be briefly
     * stopped and then released once playback is resumed.
     */
    private class LockEventListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            // While locked, play and seekTo are swallowed. Otherwise, a play or seek means content
            // is active again, so the completed flag is reset.
            if (isLocked) {
                event.stopPropagation();
                event.preventDefault();
            } else {
                hasCompleted = false;
            }
        }
    }

    /**
     * Keeps a flag on whether or not the main content has completed.  This also resets the played
     * slots if appropriate.
     */
    private class OnCompletedListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            // Only the presence of the key matters; its value is never read.
            if (event.properties.containsKey(AdCuePointComponent.CLEAR_PLAYED_SLOTS)) {
                playedSlots.clear();
            }
            hasCompleted = true;
        }
    }

    /**
     * Restores playback of the content and unlocks the Freewheel plugin.
     */
    private void resume() {
        // freewheelUnlock is emitted before willResumeContent, so listeners see the player
        // unlocked when content resumes.
        unlock();

        Log.d(TAG, "Restoring playback of main video via event: " + originalEvent);
        Map<String, Object> properties = new HashMap<>();

        // The synthesized play sets skipCuePoints so resuming does not fire the same cue point
        // again. After a post-roll, hasCompleted is true, so "original" is emitted as null and
        // content is not restarted.
        if (originalEvent == null && !hasCompleted) {
            originalEvent = new Event("play");
            originalEvent.properties.put("skipCuePoints", true);
        }

        properties.put("original", originalEvent);
        properties.put("uuid", resumeKey);

        eventEmitter.emit("willResumeContent", properties);
        // Cleared so a later resume cannot replay an event from an earlier cue point.
        originalEvent = null;
        resumeKey = null;
    }

    /**
     * Whether or not the slot is a linear (preroll/midroll/postroll video)
     * or non-linear (overlay) slot.
     *
     * @param slot the slot to check
     * @return <code>true</code> if the ad is linear
     */
    private boolean isLinear(ISlot slot) {
        // Only pre-roll, mid-roll and post-roll count as linear. Pause mid-roll, overlay and any
        // other class are treated as non-linear.
        return slot.getTimePositionClass() == adContext.getConstants()
                .TIME_POSITION_CLASS_PREROLL()
                || slot.getTimePositionClass() == adContext.getConstants()
                .TIME_POSITION_CLASS_MIDROLL()
                || slot.getTimePositionClass() == adContext.getConstants()
                .TIME_POSITION_CLASS_POSTROLL();
    }

    /**
     * Emits the event that the ad has started playing.  The event object will reflect whether
     * or not the ad is linear (i.e. video) or non-linear (i.e. overlay).
     */
    IEventListener adSlotStartedListener = new IEventListener() {
        public void run(IEvent event) {
            Map<String, Object> properties = new HashMap<>();
            // The slot is resolved from FreeWheel's custom id to decide between LINEAR and
            // NONLINEAR.
            String slotCustomId = (String) event.getData().
                    get(adContext.getConstants().INFO_KEY_CUSTOM_ID());
            ISlot currentSlot = adContext.getSlotByCustomId(slotCustomId);

            if (isLinear(currentSlot)) {
                properties.put(AdCuePointComponent.TYPE, AdCuePointComponent.LINEAR);
            } else {
                properties.put(AdCuePointComponent.TYPE, AdCuePointComponent.NONLINEAR);
            }
            eventEmitter.emit(AD_START, properties);
        }
    };

    /**
     * Emits the event that the ad has completed playing.  The event object will reflect whether
     * or not the ad is linear (i.e. video) or non-linear (i.e. overlay).
     */
    IEventListener adSlotFinishedListener = new IEventListener() {
        public void run(IEvent event) {
            Map<String, Object> properties = new HashMap<>();
            String slotCustomId = (String) event.getData().
                    get(adContext.getConstants().INFO_KEY_CUSTOM_ID());
            ISlot currentSlot = adContext.getSlotByCustomId(slotCustomId);

            boolean linear = isLinear(currentSlot);
            if (linear) {
                properties.put(AdCuePointComponent.TYPE, AdCuePointComponent.LINEAR);
            } else {
                properties.put(AdCuePointComponent.TYPE, AdCuePointComponent.NONLINEAR);
            }

            eventEmitter.emit(AD_COMPLETE, properties);

            // The next queued slot plays before anything resumes. A non-linear slot ending with an
            // empty queue does not resume content, because content was never interrupted for it.
            if (currentVideoAdSlots != null &&
                    !currentVideoAdSlots.isEmpty()) {
                playNextSlot();
            } else if (linear) {
                resume();
            }
        }
    };

    private void playPostRollAds() {
        if (!postRollSlots.isEmpty()) {
            currentVideoAdSlots = postRollSlots;
            playNextSlot();
        } else {
            resume();
        }
    }

    /**
     * Handles playing the next ad for a list of video ad slots.
     */
    private void playNextSlot() {
        // Callers must ensure currentVideoAdSlots is non-null and non-empty. When it aliases
        // preRollSlots or postRollSlots, this removal drains that list itself, so those getters
        // shrink as ads play.
        final ISlot slot = currentVideoAdSlots.remove(0);
        // The slot is recorded before it plays. skipCurrentAd relies on the last entry being the
        // active slot, and playTemporalAds uses this list to avoid queuing a slot twice.
        playedSlots.add(slot);

        Log.v(TAG, "playNextSlot: slot = " + slot + ", isLocked = " + isLocked);

        if (!isLinear(slot)) {
            if (isLocked) {
                // Resume the content first and start the non-linear slot once it is resumed.
                final UUID uniqueKey = UUID.randomUUID();
                resumeKey = uniqueKey;
                eventEmitter.once("willResumeContent", new EventListener() {
                    @Default
                    public void processEvent(Event event) {
                        if (uniqueKey.equals(event.properties.get("uuid"))) {
                            slot.play();
                        }
                    }
                });
                resume();
            } else {
                slot.play();
            }
        } else {
            if (!isLocked) {

                // The UUID ties the listener to this emission only. A willInterruptContent emitted
                // elsewhere, without this uuid, neither locks nor plays the slot.
                final UUID uniqueKey = UUID.randomUUID();
                eventEmitter.once("willInterruptContent", new EventListener() {
                    @Default
                    public void processEvent(Event event) {
                        if (uniqueKey.equals(event.properties.get("uuid"))) {
                            lock();
                            slot.play();
                        }
                    }
                });

                Map<String, Object> properties = new HashMap<>();
                properties.put("uuid", uniqueKey);
                eventEmitter.emit("willInterruptContent", properties);
            } else {
                // Already locked for ad playback, so the content is already interrupted.
                slot.play();
            }
        }
    }

    private void playPreRollAds() {
        if (!preRollSlots.isEmpty()) {
            currentVideoAdSlots = preRollSlots;
            playNextSlot();
        } else {
            resume();
        }

    }


    /**
     * Gets any temporal slots and adds them to the queue.  After that's done, checks to see if there
     * are any slots in the list, and plays them.  If there are none, re-emits the original event.
     */
    private void playTemporalAds(List<CuePoint> cuePoints) {
        // A fresh list is used, so mid-roll removals never drain preRollSlots or postRollSlots.
        currentVideoAdSlots = new ArrayList<>();

        int temporalSlotsSize = 0;
        if (adContext.getTemporalSlots() != null) {
            temporalSlotsSize = adContext.getTemporalSlots().size();
        }

        for (CuePoint point : cuePoints) {
            Log.v(TAG, "playTemporalAds: cuePoint = " + point);
            if (point.getProperties().containsKey(TEMPORAL_POSITION_KEY)) {
                // Parsing through toString accepts the position whether it is stored as an Integer
                // or as a String.
                int position = Integer.parseInt(point.getProperties()
                        .get(TEMPORAL_POSITION_KEY).toString());
                Log.v(TAG, "playTemporalAds: position = " + position);

                // Rejects -1 and any index past the current temporal list, including every index
                // when that list is null.
                if (position > -1 && position < temporalSlotsSize) {
                    ISlot currentSlot =
                            adContext.getTemporalSlots().get(position);
                    // A cue point crossed again, for example after seeking back, does not replay a
                    // slot that already played.
                    if (!playedSlots.contains(currentSlot)) {
                        currentVideoAdSlots.add(currentSlot);
                    }
                }
            }
        }

        Log.v(TAG, "playTemporalAds: currentVideoAdSlots = " + currentVideoAdSlots);

        if (!currentVideoAdSlots.isEmpty()) {
            playNextSlot();
        } else if (originalEvent != null) {
            eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
        }
    }

    /**
     * A general purpose cue point listener for the video.
     * Stores the original event of the cue point and plays the relevant pre/mid/post ads.
     */
    private class OnCuePointListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Log.v(TAG, "OnCuePointListener: " + event);

            if (adContext != null) {
                // This may be null when the cue point event has no "original" property. resume()
                // then synthesizes a play event unless content has completed.
                originalEvent = (Event) event.properties.get("original");

                Log.v(TAG, "original event: " + originalEvent);

                if (event.properties.containsKey("cue_points")) {
                    List<CuePoint> cuePoints = (List<CuePoint>) event.properties.get("cue_points");
                    boolean playPreRoll = false;
                    boolean playPostRoll = false;

                    for (CuePoint cuePoint : cuePoints) {
                        if (cuePoint.getType().equals("ad")) {
                            if (cuePoint.getPositionType() == CuePoint.PositionType.BEFORE) {
                                playPreRoll = true;
                            } else if (cuePoint.getPositionType() == CuePoint.PositionType.AFTER) {
                                playPostRoll = true;
                            }
                        }
                    }

                    // Pre-roll takes precedence over post-roll, and both over mid-rolls.
                    // preventDefault holds back the player's own handling while ads play. The
                    // temporal path does not call it, and re-emits the original event itself when
                    // nothing is queued.
                    if (playPreRoll) {
                        event.preventDefault();
                        playPreRollAds();
                    } else if (playPostRoll) {
                        event.preventDefault();
                        playPostRollAds();
                    } else {
                        playTemporalAds(cuePoints);
                    }
                }
            } else {
                Log.w(TAG, "Cue point ignored, because the AdContext is null.");
            }
        }
    }
}
