package com.brightcove.freewheel.analytics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.brightcove.freewheel.controller.FreeWheelController;
import com.brightcove.player.analytics.insights.AdInsight;
import com.brightcove.player.analytics.insights.AdInsightsUtil;
import com.brightcove.player.broadcasts.VolumeChangeMonitor;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.view.BaseVideoView;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.freewheel.ad.AdContext;
import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.AdRenderer;
import tv.freewheel.ad.CreativeRendition;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.state.AdPlayingState;

/**
 * The {@link FreeWheelAnalytics} provides analytics data for FreeWheel events.
 */
@Emits(events = {
        "adBreakCompleted",
        "adBreakStarted",
        "adStarted",
        "adViewableImpression",
        "adCompleted",
        "adProgress",
        "adPaused",
        "adResumed",
        "adError"
})
@ListensFor(events = {
})
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FreeWheelAnalytics extends AbstractComponent {

    private static final String TYPE_KEY = "type";
    private static final String TYPE_NOT_LINEAR = "non-linear";
    private static final String TYPE_LINEAR = "linear";

    private static final String VIDEO_RESUMED_KEY = "sendVideoResumed";

    /**
     * Property key for the ad insights.
     */
    private static final String AD_INSIGHTS_KEY = "adInsights";

    private static final String HOST_NAME_FALLBACK = "freewheel.com";

    /**
     * Progress milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Types of ad analytics events.
     */
    private enum AnalyticsEvent {
        SLOT_STARTED("adBreakStarted", "ad_mode_begin"),
        SLOT_COMPLETED("adBreakCompleted", "ad_mode_complete"),
        AD_STARTED("adStarted", "ad_begin"),
        AD_IMPRESSION("adViewableImpression", "ad_viewable_impression"),
        AD_COMPLETED("adCompleted", "ad_complete"),
        AD_ERROR("adError", "ad_error");

        // Name of the emitted player event.
        final String name;

        // Event name used for the ad insight.
        final String type;

        AnalyticsEvent(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Executor used to schedule ad progress events, shared by all instances so that a discarded
     * instance leaves no thread of its own behind.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * {@link Handler} which posts ad progress events to the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * {@link ScheduledFuture} reference saved for later cancellation.
     *
     * @see #startProgressUpdater(IEvent)
     */
    private ScheduledFuture<?> adProgressFuture;

    private final IAdContext adContext;

    private final IConstants constants;

    /**
     * The parent {@link BaseVideoView} in which the ad is placed.
     */
    private BaseVideoView videoView;

    /**
     * Volume level change monitor.
     */
    private VolumeChangeMonitor volumeChangeMonitor;

    private AdInstance currentAdInstance;

    private ISlot currentSlot;

    private IEvent currentEvent;

    /**
     * Stores the {@link System#currentTimeMillis()} when the ad is started, used to calculate
     * the time between the ad pre-init and the ad start.
     */
    private long adStartTime;

    /**
     * The return value from the Java method {@link System#currentTimeMillis()} when the {@link ISlot} was preloaded.
     */
    private Long slotStartTime;

    /**
     * Milliseconds between the slot being preloaded and the slot starting.
     *
     * @see #onSlotPreloaded(IEvent)
     */
    private long slotRequestTime;

    private long adPreInitTime;

    /**
     * Milliseconds between the ad pre-init and the ad start.
     *
     * @see #onAdPreInit(IEvent)
     */
    private long adRequestTime;

    /**
     * True if the current ad was clicked.
     *
     * @see #onAdClicked(IEvent)
     */
    private boolean adsAdInteraction;

    /**
     * Field reference for the hidden {@code adRenderer} field of {@link AdInstance},
     * accessed by reflection.
     */
    private static Field adRendererField;

    /**
     * Sets up all information needed to create analytics data.
     *
     * @param controller from which data is captured
     */
    public FreeWheelAnalytics(FreeWheelController controller) {
        // The context and constants are fixed at construction, so a context the controller creates
        // later is never seen.
        super(controller.getEventEmitter(), FreeWheelAnalytics.class);
        adContext = controller.getCurrentContext();
        constants = adContext.getConstants();
    }

    /**
     * Register listeners for FreeWheel parts
     */
    public FreeWheelAnalytics register() {
        // Add basic listeners
        adContext.addEventListener(constants.EVENT_SLOT_STARTED(), this::onSlotStarted);
        adContext.addEventListener(constants.EVENT_SLOT_ENDED(), this::onSlotEnded);
        adContext.addEventListener(constants.EVENT_AD_PREINIT(), this::onAdPreInit);
        adContext.addEventListener(constants.EVENT_AD_COMPLETE(), this::onAdComplete);
        adContext.addEventListener(constants.EVENT_AD_PAUSE(), this::onAdPaused);
        adContext.addEventListener(constants.EVENT_AD_RESUME(), this::onAdResumed);

        adContext.addEventListener(constants.EVENT_AD_CLICK(), this::onAdClicked);
        adContext.addEventListener(constants.EVENT_SLOT_PRELOADED(), this::onSlotPreloaded);

        // Add error listener
        addErrorListener(adContext, this::onAdError);
        return this;
    }


    @VisibleForTesting
    public void setVideoView(BaseVideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Event listener for the slot preloaded event.
     */
    private void onSlotPreloaded(IEvent event) {
        // Only linear preloads are timed; other slots leave slotStartTime untouched.
        if (isLinearEvent(event)) {
            // Record the time when the linear ad break has been preloaded.
            slotStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Event listener for the slot started event.
     */
    private void onSlotStarted(IEvent event) {
        // Missing or non-temporal slots leave currentSlot and currentEvent unchanged. Non-linear
        // temporal slots still replace them but emit nothing.
        if (isNonTemporalEvent(event)) {
            return;
        }
        // Calculate the time between the slot being preloaded and the slot starting.
        if (slotStartTime != null) {
            // This is milliseconds from preload to start. For example, preloaded at 1000 and
            // started at 1350 gives 350. Without a recorded preload it is 0.
            slotRequestTime = System.currentTimeMillis() - slotStartTime;
        } else {
            slotRequestTime = 0;
        }
        // Copy the current slot and event for possible use in other event listeners
        currentSlot = getSlot(event);
        currentEvent = event;
        if (isLinearEvent(event)) {
            emit(AnalyticsEvent.SLOT_STARTED);
        }
    }

    /**
     * Event listener for the slot ended event.
     */
    private void onSlotEnded(IEvent event) {
        if (isLinearEvent(event)) {
            emit(AnalyticsEvent.SLOT_COMPLETED);
            // Clearing the time lets the next break's preload, or the pre-init fallback, set a
            // fresh start time.
            slotStartTime = null;
        }
    }

    /**
     * Event listener for the ad pre-init event.
     */
    private void onAdPreInit(IEvent event) {
        // The click flag resets on every pre-init, linear or not. It therefore covers only clicks
        // after the latest pre-init.
        adsAdInteraction = false;
        if (isLinearEvent(event)) {
            // In case the slot start was not detected
            if (slotStartTime == null) {
                slotStartTime = System.currentTimeMillis();
            }
            currentEvent = event;
            // Save the pre-init time, used for calculating the ad start time.
            adPreInitTime = System.currentTimeMillis();
            // Storing the instance here makes getCurrentAdInstance return this ad instead of
            // deriving one from currentEvent.
            currentAdInstance = (AdInstance) event.getData().get(constants.INFO_KEY_ADINSTANCE());
            // Start the progress beacon
            startProgressUpdater(event);
        }
    }

    private void onAdViewableImpression() {
        emit(AnalyticsEvent.AD_IMPRESSION);
    }

    private void onAdStarted() {
        adStartTime = System.currentTimeMillis();
        // This is milliseconds from pre-init to start. For example, pre-init at 5000 and start at
        // 5120 gives 120.
        adRequestTime = adStartTime - adPreInitTime;
        getVolumeChangeMonitor().startMonitoring();
        emit(AnalyticsEvent.AD_STARTED);
    }

    private void onAdComplete(IEvent event) {
        if (isLinearEvent(event)) {
            // Stop the progress beacon
            stopProgressUpdater();
            // Monitoring stops on completion and pause and restarts on resume, so muted time is
            // counted only while playing.
            getVolumeChangeMonitor().stopMonitoring();
            emit(AnalyticsEvent.AD_COMPLETED);
        }
    }

    private void onAdError(IEvent event) {
        if (isLinearEvent(event)) {
            // Stop the progress beacon
            stopProgressUpdater();
            getVolumeChangeMonitor().stopMonitoring();
            emit(AnalyticsEvent.AD_ERROR);
        }
    }

    /**
     * Emits the "adPaused" event for linear ads and stops monitoring the volume.
     */
    private void onAdPaused(IEvent event) {
        if (isLinearEvent(event)) {
            // Pause and resume carry only the basic properties, with no video or ad insight,
            // unlike emit().
            eventEmitter.emit("adPaused", getProperties());
            getVolumeChangeMonitor().stopMonitoring();
        }
    }

    /**
     * Emits the "adResumed" event for linear ads and resumes monitoring the volume.
     */
    private void onAdResumed(IEvent event) {
        if (isLinearEvent(event)) {
            eventEmitter.emit("adResumed", getProperties());
            getVolumeChangeMonitor().startMonitoring();
        }
    }

    private void onAdClicked(IEvent event) {
        adsAdInteraction = true;
    }

    /**
     * Creates an {@link AdInsight.Builder} filled with the ad pod data.
     *
     * @return builder for ad break insights
     */
    private AdInsight.Builder adPodInsightBuilder() {
        return new AdInsight.Builder()
                .setAdsPodIndex(getCurrentAdPodIndex())
                .setAdsPodAdCount(getAdPodCount())
                .setAdsPodDuration(getCurrentAdPodDuration())
                .setAdsPodHost(getAdPodHost())
                .setAdPodType(getCurrentAdPodType())
                .setAdsPodRequestMode(AdInsight.AdsPodRequestMode.ON_LOAD)
                .setAdsPodRequestMs(slotRequestTime)
                .setAdsPodTimeOffset((long) getAdPodTimeOffset());
    }

    /**
     * Creates an {@link AdInsight.Builder} filled with the current ad data.
     *
     * @return builder for ad insights
     */
    private AdInsight.Builder adInsightBuilder() {
        AdInstance adInstance = getCurrentAdInstance();
        return new AdInsight.Builder()
                .setAdsPodIndex(getCurrentAdPodIndex())
                .setAdsAdIndex(getCurrentAdIndex())
                .setAdsAdDealId(getCurrentSlot().getCustomId())
                .setAdsAdWrapperSystems(getAdWrapperSystems())
                .setAdsAdStartMs(adRequestTime)
                .setAdsPodRequestMode(AdInsight.AdsPodRequestMode.ON_LOAD)
                .setAdsAdContentType(getContentType())
                .setAdsAdCreativeId(Integer.toString(adInstance.creative.creativeId))
                .setAdsAdDuration(adInstance.getDuration())
                .setAdsAdTitle(getAdTitle(adInstance));
    }

    /**
     * A {@link Runnable} which emits ad progress update events.
     */
    private final class ProgressUpdater implements Runnable {
        /**
         * True if the impression event has been emitted. This is done at 2s of playback.
         */
        private final AtomicBoolean handledImpression;

        /**
         * True if the ad has started playback.
         */
        private final AtomicBoolean isStarted;

        private final AdInstance adInstance;

        private ProgressUpdater(AdInstance adInstance) {
            // Fresh flags for each ad instance keep start and impression to one emission per ad.
            handledImpression = new AtomicBoolean(false);
            isStarted = new AtomicBoolean(false);
            this.adInstance = adInstance;
        }

        @Override
        public void run() {
            // Ensure that the adInstance has started playing.
            if (adInstance.state instanceof AdPlayingState) {
                // If isStarted hasn't been set and has been playing then the ad has started playing.
                if (!isStarted.get()) {
                    // isStarted is set right after posting, so onAdStarted is posted at most once
                    // per ProgressUpdater, that is, once per ad. The start time is taken here too, so
                    // the impression check below does not measure from an earlier ad's start.
                    adStartTime = System.currentTimeMillis();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAdStarted();
                        }
                    });
                    isStarted.set(true);
                }
                // If the impression event hasn't been handled
                if (!handledImpression.get()) {
                    // Get the time since started
                    long timeSinceStarted = System.currentTimeMillis() - adStartTime;
                    // If the ad has been playing for at least 2 seconds.
                    if (timeSinceStarted >= 2000) {
                        // handle the event
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAdViewableImpression();
                            }
                        });
                        // The impression event has been handled.
                        handledImpression.set(true);
                    }
                }
                // If an ad position is available
                if (adInstance.getPlayheadTime() > 0) {
                    Map<String, Object> properties = getProperties();
                    // Playhead and duration come in seconds as doubles; scaling by 1000 and
                    // casting truncates to whole milliseconds, so 12.3456 s becomes 12345 ms.
                    final long position = (long) (adInstance.getPlayheadTime() * 1000);
                    final long duration = (long) (adInstance.getDuration() * 1000);
                    // Set the time values
                    properties.put("playheadPositionLong", position);
                    properties.put("durationLong", duration);
                    // Emit the event
                    eventEmitter.emit("adProgress", properties);
                }
            }
        }
    }

    /**
     * Starts scheduling of ad progress events.
     *
     * @param event an ad pre-init event
     */
    private void startProgressUpdater(IEvent event) {
        // The first run is immediate and later runs follow every PROGRESS_INTERVAL ms on the
        // executor's single thread. adProgress is emitted from that thread, while start and
        // impression are posted to the main thread. A previous ad's updater that is still
        // scheduled is cancelled first.
        stopProgressUpdater();
        adProgressFuture = executor.scheduleAtFixedRate(
                new ProgressUpdater(getAdInstance(event)),
                0, PROGRESS_INTERVAL,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Stops scheduling ad progress beacons.
     */
    private void stopProgressUpdater() {
        if (adProgressFuture != null) {
            // cancel(false) does not interrupt a tick already running, so one more adProgress can
            // still follow. The future is null before the first linear pre-init.
            adProgressFuture.cancel(false);
        }
    }

    /**
     * Gets the audible duration of the current ad: its duration in milliseconds minus the
     * time the volume was at zero.
     */
    private long getAudibleDuration() {
        long totalAdDuration = (long) (getCurrentAdInstance().getDuration() * 1000);
        long volumeZeroDuration = getVolumeChangeMonitor().getVolumeZeroDuration();
        // Seconds are scaled to milliseconds before subtracting the muted time, so a 30 s ad muted
        // for 4000 ms gives 26000 ms. The result can be negative when the muted time exceeds the
        // ad duration.
        return totalAdDuration - volumeZeroDuration;
    }

    /**
     * Gets the {@link AdInsight} which has all of the built state for the {@code ad_mode_begin},
     * {@code ad_begin}, {@code ad_mode_complete}, {@code ad_viewable_impression}, {@code ad_complete}
     * and {@code ad_error} events.
     *
     * @param event event Analytics event type
     * @return the {@link AdInsight} object, or null for any other {@link AnalyticsEvent}
     */
    private AdInsight getAdInsight(AnalyticsEvent event) {
        switch (event) {
            case SLOT_STARTED:
            case SLOT_COMPLETED:
                return adPodInsightBuilder()
                        .setEventName(event.type)
                        .build();
            case AD_STARTED:
            case AD_IMPRESSION:
            case AD_COMPLETED:
            case AD_ERROR:
                AdInsight.Builder adInsightBuilder = adInsightBuilder()
                        .setEventName(event.type);
                // Audible and play duration, skip and interaction are reported only on completion.
                if (event == AnalyticsEvent.AD_COMPLETED) {
                    long calculatedAudibleDuration = getAudibleDuration();
                    // A negative audible duration leaves all four completion fields unset, not
                    // just the audible one.
                    if (calculatedAudibleDuration >= 0) {
                        adInsightBuilder.setAdsAdAudibleDuration(AdInsightsUtil.millisToSeconds(calculatedAudibleDuration));
                        adInsightBuilder.setAdsAdPlayDuration(getCurrentAdInstance().getDuration());
                        adInsightBuilder.setAdsAdSkipped(getCurrentAdInstance().isSkipped);
                        adInsightBuilder.setAdsAdInteraction(adsAdInteraction);
                    }
                }
                return adInsightBuilder.build();
            default:
                return null;
        }
    }

    /**
     * Gets the {@link AdInstance} for the given {@link IEvent}.
     *
     * @param event {@link IEvent} for which to get the ad instance
     * @return the {@link AdInstance} of the event
     */
    private AdInstance getAdInstance(IEvent event) {
        return (AdInstance) event.getData().get(constants.INFO_KEY_ADINSTANCE());
    }

    /**
     * Gets the current ad pod count.
     *
     * @return number of ads in the slot
     */
    private int getAdPodCount() {
        return getCurrentSlot().getAdInstances().size();
    }

    /**
     * Gets the ad host.
     *
     * @return host of the ad server URL, or the fallback host name
     */
    private String getAdPodHost() {
        if (adContext instanceof AdContext) {
            try {
                // A URL that parses but has no host yields null here, not the fallback. Only a
                // syntax error or a context that is not an AdContext gives the fallback host.
                return new URI(((AdContext) adContext).getServerUrl()).getHost();
            } catch (URISyntaxException e) {
                return HOST_NAME_FALLBACK;
            }
        } else {
            return HOST_NAME_FALLBACK;
        }
    }

    /**
     * Returns the time offset of the slot. A time position of -1 is replaced by the
     * total duration of the slot.
     *
     * @return a value which represents the time offset of the slot.
     * @see ISlot#getTimePosition()
     */
    private double getAdPodTimeOffset() {
        ISlot currentSlot = getCurrentSlot();
        double timePosition = currentSlot.getTimePosition();
        return (timePosition == -1) ? currentSlot.getTotalDuration() : timePosition;
    }

    /**
     * Gets the title of the given ad.
     * <p>
     * Returns {@code AdRenderer.name} if set, {@code AdInstance.getAdUniqueId()}
     * otherwise.
     *
     * @param adInstance {@link AdInstance} for which to get the name
     * @return the title of the given {@link AdInstance}
     */
    private String getAdTitle(AdInstance adInstance) {
        try {
            // A missing field, a failed access or a wrong type all land in the catch. A null
            // renderer also falls through, so the unique id is the title in every failure case.
            AdRenderer adRenderer = (AdRenderer) getAdRendererField().get(adInstance);
            if (adRenderer != null) {
                return adRenderer.name;
            }
        } catch (Exception e) {
            // Fall back to the below
        }
        return adInstance.getAdUniqueId();
    }

    /**
     * Gets the hidden {@code adRenderer} field of {@link AdInstance}, made accessible
     * through reflection.
     *
     * @return {@link Field} reference for the {@code adRenderer} field
     * @throws NoSuchFieldException if the field is not found
     */
    private Field getAdRendererField() throws NoSuchFieldException {
        if (adRendererField == null) {
            // The field is cached statically and shared by every instance. It is stored only after
            // setAccessible succeeds, so a field that is not yet accessible is never cached.
            Field field = AdInstance.class.getDeclaredField("adRenderer");
            field.setAccessible(true);
            adRendererField = field;
        }
        return adRendererField;
    }

    /**
     * Gets the ad wrapper systems of the current ad.
     *
     * @return the ad wrapper system of the current ad instance, or null if the
     * currently configured {@link CreativeRendition} is missing or has an empty wrapper type.
     */
    private String[] getAdWrapperSystems() {
        final CreativeRendition activeCreativeRendition = getCurrentAdInstance().getActiveCreativeRendition();
        // A null or empty wrapper type gives a null array, not an empty one.
        final boolean isActiveCreativeRenditionWrapped = activeCreativeRendition != null && !TextUtils.isEmpty(activeCreativeRendition.getWrapperType());
        return isActiveCreativeRenditionWrapped ? new String[]{activeCreativeRendition.getWrapperType()} : null;
    }

    /**
     * Gets type of creative content.
     *
     * @return type of creative content for the current ad instance
     * @see AdInsight
     */
    private String getContentType() {
        return getCurrentAdInstance().getActiveCreativeRendition().getContentType();
    }

    /**
     * Gets the current ad index within a pod.
     *
     * @return the index of the current ad
     */
    private int getCurrentAdIndex() {
        // This is -1 when the current instance is not in the slot's list.
        return getCurrentSlot().getAdInstances().indexOf(getCurrentAdInstance());
    }

    /**
     * Gets the total duration of this ad break.
     *
     * @return the duration of this ad break
     * @see ISlot#getTotalDuration()
     */
    private double getCurrentAdPodDuration() {
        return getCurrentSlot().getTotalDuration();
    }

    /**
     * Gets the current ad break type.
     *
     * @return identifying type of this ad break
     * @see ISlot#getSlotTimePositionClass()
     * @see AdInsight.AdPodType
     */
    private AdInsight.AdPodType getCurrentAdPodType() {
        IConstants.TimePositionClass timePositionClass = getCurrentSlot().getSlotTimePositionClass();
        if (timePositionClass == IConstants.TimePositionClass.PREROLL) {
            return AdInsight.AdPodType.PRE;
        } else if (timePositionClass == IConstants.TimePositionClass.MIDROLL || timePositionClass == IConstants.TimePositionClass.PAUSE_MIDROLL) {
            return AdInsight.AdPodType.MID;
        } else if (timePositionClass == IConstants.TimePositionClass.POSTROLL) {
            return AdInsight.AdPodType.POST;
        }
        // Display, overlay and any other class give a null pod type.
        return null;
    }

    /**
     * Gets the index of the ad break among the temporal slots, or -1 for a postroll.
     *
     * @return index of the ad break in content
     */
    private int getCurrentAdPodIndex() {
        IConstants.TimePositionClass timePositionClass = getCurrentSlot().getSlotTimePositionClass();
        if (timePositionClass == IConstants.TimePositionClass.POSTROLL) {
            return -1;
        } else {
            // This is -1 when the slot is not among the temporal slots, the same value a postroll
            // returns.
            return adContext.getTemporalSlots().indexOf(getCurrentSlot());
        }
    }

    /**
     * Gets the current ad instance.
     *
     * @return with which to gather data
     */
    private AdInstance getCurrentAdInstance() {
        // Normally set on the ad pre-init event; otherwise taken from the current event.
        if (currentAdInstance == null) {
            // currentEvent must be set when no pre-init stored an instance. The result is cached
            // until the next linear pre-init replaces it.
            currentAdInstance = (AdInstance) currentEvent.getData().get(constants.INFO_KEY_ADINSTANCE());
        }
        return currentAdInstance;
    }

    /**
     * Gets the current ad slot.
     *
     * @return with which to gather data
     */
    private ISlot getCurrentSlot() {
        return currentSlot;
    }

    /**
     * Gets all of the properties for use in beacon event emissions.
     *
     * @return the property map
     */
    private Map<String, Object> getProperties() {
        final Map<String, Object> analyticsEventProperties = new HashMap<>();
        ISlot slot = getCurrentSlot();
        // A missing slot is reported as non-linear.
        if (slot != null && isLinear(slot)) {
            analyticsEventProperties.put(TYPE_KEY, TYPE_LINEAR);
            analyticsEventProperties.put("slot", slot);
            analyticsEventProperties.put("customId", slot.getCustomId());
        } else {
            analyticsEventProperties.put(TYPE_KEY, TYPE_NOT_LINEAR);
        }
        IAdInstance adInstance = getCurrentAdInstance();
        if (adInstance != null) {
            analyticsEventProperties.put("adId", adInstance.getAdId());
        }
        return analyticsEventProperties;
    }

    /**
     * Gets the slot from the given {@link IEvent}.
     *
     * @param event {@link IEvent} for which to get the slot
     * @return the slot with the event's custom identifier
     */
    private ISlot getSlot(IEvent event) {
        return adContext.getSlotByCustomId(getSlotId(event));
    }

    /**
     * Gets the slot's custom identifier.
     *
     * @param event {@link IEvent} for which to get the slot
     * @return the slot's custom identifier
     */
    private String getSlotId(IEvent event) {
        return (String) event.getData().get(constants.INFO_KEY_SLOT_CUSTOM_ID());
    }

    private VolumeChangeMonitor getVolumeChangeMonitor() {
        if (volumeChangeMonitor == null) {
            // The monitor is created once from the video view's context and reused for every later
            // ad.
            volumeChangeMonitor = new VolumeChangeMonitor(getVideoView().getContext());
        }
        return volumeChangeMonitor;
    }

    /**
     * Gets the {@link BaseVideoView} associated to the FreeWheel slot.
     */
    private BaseVideoView getVideoView() {
        if (videoView == null) {
            // Unless setVideoView was called, the context must be an AdContext whose temporal slot
            // base is a BaseVideoView.
            videoView = (BaseVideoView) ((AdContext) adContext).getTemporalSlotBase();
        }
        return videoView;
    }

    /**
     * Emits event with value map generated from the ads event.
     *
     * @param event type of the ad event
     */
    private void emit(AnalyticsEvent event) {
        Map<String, Object> properties = getProperties();
        // When no view was set, this resolves the view from the ad context, which must then be an
        // AdContext.
        properties.put("video", getVideoView().getCurrentVideo());
        ISlot slot = getCurrentSlot();
        // This needs a current slot. Ad insights are attached only for linear slots, and only a
        // plain MIDROLL completion, not PAUSE_MIDROLL, carries sendVideoResumed.
        if (isLinear(slot)) {
            if (event == AnalyticsEvent.SLOT_COMPLETED) {
                if (slot.getSlotTimePositionClass() == IConstants.TimePositionClass.MIDROLL) {
                    properties.put(VIDEO_RESUMED_KEY, true);
                }
            }
            // Put the AdInsight
            properties.put(AD_INSIGHTS_KEY, getAdInsight(event));
        }
        eventEmitter.emit(event.name, properties);
    }

    /**
     * Returns true if the event's slot exists and is linear.
     */
    private boolean isLinearEvent(IEvent event) {
        ISlot slot = getSlot(event);
        return slot != null && isLinear(slot);
    }

    /**
     * Returns true if the event's slot is missing or non temporal.
     */
    private boolean isNonTemporalEvent(IEvent event) {
        ISlot slot = getSlot(event);
        return slot == null || slot.getSlotType() == IConstants.SlotType.NON_TEMPORAL;
    }

    /**
     * Determines if the provided slot should be linear.
     *
     * @param slot {@link ISlot} to be assessed
     * @return false if the slot's time position class is display or overlay
     */
    private static boolean isLinear(ISlot slot) {
        IConstants.TimePositionClass timePositionClass = slot.getSlotTimePositionClass();
        return timePositionClass != IConstants.TimePositionClass.DISPLAY && timePositionClass != IConstants.TimePositionClass.OVERLAY;
    }

    /**
     * Adds error event listeners.
     *
     * @param context  for which to add listeners
     * @param listener to notify about the errors
     */
    private static void addErrorListener(IAdContext context, IEventListener listener) {
        IConstants constants = context.getConstants();
        // One handler serves every error type, and onAdError keeps only errors on linear slots.
        context.addEventListener(constants.ERROR_IO(), listener);
        context.addEventListener(constants.ERROR_TIMEOUT(), listener);
        context.addEventListener(constants.ERROR_NULL_ASSET(), listener);
        context.addEventListener(constants.ERROR_ADINSTANCE_UNAVAILABLE(), listener);
        context.addEventListener(constants.ERROR_UNKNOWN(), listener);
        context.addEventListener(constants.ERROR_MISSING_PARAMETER(), listener);
        context.addEventListener(constants.ERROR_NO_AD_AVAILABLE(), listener);
        context.addEventListener(constants.ERROR_PARSE(), listener);
        context.addEventListener(constants.ERROR_INVALID_VALUE(), listener);
        context.addEventListener(constants.ERROR_NO_RENDERER(), listener);
        context.addEventListener(constants.ERROR_INVALID_SLOT(), listener);
        context.addEventListener(constants.ERROR_UNSUPPORTED_3P_FEATURE(), listener);
        context.addEventListener(constants.ERROR_RENDERER_INIT(), listener);
        context.addEventListener(constants.ERROR_3P_COMPONENT(), listener);
    }

}
