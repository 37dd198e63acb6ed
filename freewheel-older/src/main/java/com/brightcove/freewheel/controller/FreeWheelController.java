package com.brightcove.freewheel.controller;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.brightcove.freewheel.cuepoint.AdCuePointComponent;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * <p>A component class for managing a FreeWheel ad workflow.</p>
 *
 * <p>The controller sets up the FreeWheel request handling for video and its
 * corresponding ad cue points.</p>
 *
 */
@Emits(events = {"didSetSource", "play", "registerPlugin",
        "didLoadAdManager", "freewheelDidSubmitAdRequest",
        "freewheelLock", "freewheelShowDisplayAd", "freewheelUnlock",
        "freewheelWillSubmitAdRequest"})
@ListensFor(events = {"completed", "didPause", "didPlay",
        "didSetSource", "stop", "didLoadAdManager",
        "freewheelLock", "freewheelUnlock",
        "freewheelWillSubmitAdRequest"})
public class FreeWheelController extends AbstractComponent {

    private static final String TAG = FreeWheelController.class.getSimpleName();
    private static final String HANDLED_BY_FREEWHEEL = "handledByFreeWheel";
    public static final String AD_CONTEXT_KEY = "adContextKey";
    public static final String AD_SLOTS_KEY = "adSlotsKey";

    private boolean adRequestingEnabled;
    private Activity activity;
    // -1 means no network ID has been set, and enable() checks for it.
    private int fwNetworkId = -1;
    private IAdManager adManager;
    private IAdContext adContext;
    private IConstants adConstants;
    private String fwProfile;
    private String fwSiteSectionId;
    private String fwAdUrl;
    private AdCuePointComponent adCuePointComponent;
    private SurfaceView surfaceView;
    private FrameLayout frameLayout;
    private Video currentVideo;
    private boolean active;
    // Passed unchanged to submitRequest.
    private double submissionTimeout = 3;

    /**
     * Creates a new controller.
     *
     * @param activity A reference to your current activity.
     * @param frameLayout The {@link FrameLayout} to be used to render the ads.
     * @param eventEmitter The player's event emitter.
     */
    public FreeWheelController(Activity activity, FrameLayout frameLayout, EventEmitter eventEmitter) {
        super(eventEmitter, FreeWheelController.class);
        this.frameLayout = frameLayout;
        setup(activity);
    }

    /**
     * Creates a new controller, using an already set up, existing ad manager.
     *
     * @param activity A reference to your current activity.
     * @param frameLayout The {@link FrameLayout} to be used to render the ads.
     * @param eventEmitter The player's event emitter.
     * @param adManager Initialized {@link IAdManager}.
     */
    public FreeWheelController(Activity activity, FrameLayout frameLayout,
            EventEmitter eventEmitter, IAdManager adManager) {
        super(eventEmitter, FreeWheelController.class);
        this.frameLayout = frameLayout;
        setAdManager(adManager);
        setup(activity);
    }

    /**
     * Creates a new controller.
     *
     * @param activity A reference to your current activity.
     * @param surfaceView The {@link SurfaceView} to be used to render the ads.
     * @param eventEmitter The player's event emitter.
     * @deprecated Use
     *      {@link FreeWheelController#FreeWheelController(android.app.Activity,
     *      android.widget.FrameLayout, com.brightcove.player.event.EventEmitter)} instead.
     */
    @Deprecated
    public FreeWheelController(Activity activity, SurfaceView surfaceView, EventEmitter eventEmitter) {
        super(eventEmitter, FreeWheelController.class);
        this.surfaceView = surfaceView;
        setup(activity);
    }

    /**
     * Creates a new controller, using an already set up, existing ad manager.
     *
     * @param activity A reference to your current activity.
     * @param surfaceView The {@link SurfaceView} to be used to render the ads.
     * @param eventEmitter The player's event emitter.
     * @param adManager Initialized {@link IAdManager}.
     * @deprecated Use
     *      {@link FreeWheelController#FreeWheelController(android.app.Activity,
     *      android.widget.FrameLayout, com.brightcove.player.event.EventEmitter, tv.freewheel.ad.interfaces.IAdManager)}
     *      instead.
     */
    @Deprecated
    public FreeWheelController(Activity activity, SurfaceView surfaceView, EventEmitter eventEmitter,
                               IAdManager adManager) {
        super(eventEmitter, FreeWheelController.class);
        this.surfaceView = surfaceView;
        setAdManager(adManager);
        setup(activity);
    }

    private void setup(Activity activity) {
        this.activity = activity;

        adCuePointComponent = new AdCuePointComponent(eventEmitter);

        // The controller stays inactive and adds no listeners until enable() is called.
        active = false;

        // Register plugin with the video core
        Map<String,Object> properties = new HashMap<String, Object>();
        properties.put("pluginName", "freewheel");
        eventEmitter.emit("registerPlugin", properties);
    }

    /**
     * Sets the timeout passed to the ad request submission.
     */
    public void setSubmissionTimeout(double timeout) {
        submissionTimeout = timeout;
    }

    /**
     * Sets the previously initialized {@link AdManager}.
     */
    public void setAdManager(IAdManager adManager) {
        this.adManager = adManager;
    }

    /**
     * @return the {@link AdManager} serving ads from this controller.
     * If you wish to use more than one controller on the page, use this method
     * to reuse the already initialized adManager for each one, instead of initializing
     * other adManagers.
     */
    public IAdManager getAdManager() {
        return adManager;
    }

    /**
     * Has no effect.
     */
    @Deprecated
    public void setAdManagerURL(String adURL) {

    }

    /**
     * Set the URL to send Ad requests to.
     * @param adURL URL to send Ad requests to.
     */
    public void setAdURL(String adURL) {
        this.fwAdUrl = adURL;
    }

    /**
     * Sets the ad network ID to use for this controller.
     * Used together with the URL set in setAdURL when a new ad manager is created.
     */
    public void setAdNetworkId(int id) {
        this.fwNetworkId = id;
    }

    /**
     * Sets the profile to use for this controller.
     */
    public void setProfile(String profile) {
        this.fwProfile = profile;
    }

    /**
     * Sets the site section ID to use for this controller.
     */
    public void setSiteSectionId(String id) {
        this.fwSiteSectionId = id;
    }

    /**
     * @return The currently playing video.
     */
    public Video getCurrentVideo() {
        return currentVideo;
    }

    /**
     * @return The current FreeWheel ad context.
     * This is only set after an ad request has completed successfully.
     */
    public IAdContext getCurrentContext() {
        return adContext;
    }

    /**
     * @return The currently active cue point component.
     */
    public AdCuePointComponent getAdCuePointComponent() {
        return adCuePointComponent;
    }

    /**
     * Enable the controller to listen and handle ads.
     * If no Ad Manager has been set, a new one is created from the ad URL and network ID.
     */
    public void enable() {
        // Existing listeners are removed first so that calling enable() twice does not register
        // handlers twice.
        removeListeners();
        addInitialListeners();
        active = true;
        adRequestingEnabled = true;

        if (adManager == null) {
            Log.i(TAG, "No existing AdManager found, creating a new one");
            // -1 is the unset value for the network ID, so both the URL and the ID must be set
            // before a new manager can be created.
            if (fwAdUrl == null || fwNetworkId == -1) {
                throw new IllegalArgumentException("The FreeWheel Ad URL and Network ID " +
                        "should be set before enabling.");
            }
            adManager = AdManager.getInstance(activity.getApplicationContext());
            adManager.setServer(fwAdUrl);
            adManager.setNetwork(fwNetworkId);
            // Releases any context setup that was waiting in OnDidSetSourceListener for a manager.
            eventEmitter.emit("didLoadAdManager");
        }
    }

    /**
     * Disable the FreeWheel controller from listening and handling ads.
     */
    public void disable() {
        // adRequestingEnabled and the current context are left unchanged, so a later enable()
        // starts from the same state.
        removeListeners();
        active = false;
        adCuePointComponent.disable();
    }

    /**
     * @return If this controller is actively listening and handling ads.
     */
    public boolean isActive() {
        return active;
    }

    public void setAdRequestingEnabled(boolean enabled) {
        this.adRequestingEnabled = enabled;
    }

    public boolean isAdRequestingEnabled() {
        return this.adRequestingEnabled;
    }

    private int random() {
        return (int) Math.floor(Math.random() * Integer.MAX_VALUE);
    }

    private void addInitialListeners() {
        addListener("didSetSource", new OnDidSetSourceListener());
        addListener("didPause", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // adConstants stays null until the first context is created, so state changes
                // before then are ignored.
                if (adConstants != null) {
                    setContextVideoState(adConstants.VIDEO_STATE_PAUSED());
                }
            }
        });

        addListener("didPlay", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if (adConstants != null) {
                    setContextVideoState(adConstants.VIDEO_STATE_PLAYING());
                }
            }
        });

        addListener("completed", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if (adConstants != null) {
                    setContextVideoState(adConstants.VIDEO_STATE_COMPLETED());
                }
            }
        });

        addListener("freewheelWillSubmitAdRequest", new OnPreparedToSubmitAdRequestListener());
    }

    private void emitDisplayAds(List<ISlot> nonTemporalSlots) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(AD_SLOTS_KEY, nonTemporalSlots);
        eventEmitter.emit("freewheelShowDisplayAd", properties);
    }

    // This has no effect until a request has succeeded and adContext is set.
    private void setContextVideoState(int state) {
        if (adContext != null) {
            adContext.setVideoState(state);
        }
    }

    private void registerVideoDisplay(IAdContext context) {
        // A FrameLayout takes precedence, and the SurfaceView is used only when no FrameLayout was
        // given.
        if (frameLayout != null) {
            context.registerVideoDisplayBase(frameLayout);
        } else {
            context.registerVideoDisplay(surfaceView);
        }
    }

    /**
     * Creates and sets up new context for this controller. Automatically called internally
     * when responding to new videos. See {@link FreeWheelController#setupContext(Event)}
     */
    public void setupContext() {
        // currentVideo must already be set by a didSetSource event before this is called.
        setupContext(null);
    }

    private void setupContext(Event didSetSourceEvent) {
        Log.v(TAG, "setupContext");
        // adConstants is replaced by each new context, but the adContext field changes only once a
        // request succeeds.
        IAdContext context = adManager.newContext();
        adConstants = context.getConstants();
        context.setActivity(activity);
        registerVideoDisplay(context);
        context.setProfile(fwProfile, null, null, null);
        // random() yields 0 to Integer.MAX_VALUE - 1, never negative.
        context.setSiteSection(fwSiteSectionId, random(), 0, adConstants.ID_TYPE_CUSTOM(), 0);
        // The duration is divided by 1000, so 90000 becomes 90.
        context.setVideoAsset(currentVideo.getId(),
                currentVideo.getDuration() / 1000,
                null,
                adConstants.VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED(),
                random(),
                0,
                adConstants.ID_TYPE_CUSTOM(),
                0,
                adConstants.VIDEO_ASSET_DURATION_TYPE_EXACT());
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put(AD_CONTEXT_KEY, context);
        props.put("video", currentVideo);
        // This is null when called through the public setupContext(), so no source event is
        // replayed afterwards.
        props.put("original", didSetSourceEvent);
        eventEmitter.emit("freewheelWillSubmitAdRequest", props);
    }

    private class OnDidSetSourceListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            // When ad requesting is disabled, every source event passes through untouched,
            // including any still carrying the marker.
            if (adRequestingEnabled) {
                final Video video = (Video) event.properties.get("video");
                // On the first pass the event is held back and marked with HANDLED_BY_FREEWHEEL.
                // It is re-emitted later with the same properties, so the second pass finds the
                // marker, removes it and lets the source load. A null video, or the video already
                // current, passes straight through with no new ad request.
                if (video == null || video.equals(currentVideo) || event.properties.containsKey(HANDLED_BY_FREEWHEEL)) {
                    event.properties.remove(HANDLED_BY_FREEWHEEL);
                } else {
                    event.preventDefault();
                    event.stopPropagation();
                    // Only the key's presence is checked, so a null value is enough to mark the
                    // event.
                    event.properties.put(HANDLED_BY_FREEWHEEL, null);

                    currentVideo = video;

                    if (adManager == null) {
                        // With no ad manager yet, the context setup waits for the next
                        // didLoadAdManager, which enable() emits. The null check guards against
                        // that event arriving without a manager set.
                        eventEmitter.once("didLoadAdManager", new EventListener() {
                            @Override
                            public void processEvent(Event adManagerLoadedEvent) {
                                if (adManager != null) {
                                    setupContext(event);
                                }
                            }
                        });
                    } else {
                        setupContext(event);
                    }
                }
            }
        }
    }

    private class OnPreparedToSubmitAdRequestListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            final IAdContext adContext = (IAdContext) event.properties.get(AD_CONTEXT_KEY);
            final Event didSetSourceEvent = (Event) event.properties.get("original");
            // If the context was removed from the event, no request is made and the original
            // source event is replayed right away.
            if (adContext == null) {
                // No context exists, continue video's loading
                Log.w(TAG, "No context found, returning control");
                if (didSetSourceEvent != null) {
                    eventEmitter.emit(didSetSourceEvent.getType(), didSetSourceEvent.properties);
                }
            } else {
                // The listener is registered before submitRequest below, so the completion event
                // cannot be missed.
                adContext.addEventListener(adContext.getConstants().EVENT_REQUEST_COMPLETE(), new IEventListener() {
                    @Override
                    public void run(IEvent e) {
                        Map<String,Object> properties = new HashMap<String, Object>();

                        // A request counts as successful only if the success key is present and
                        // its string value parses to true. Otherwise the event below carries no
                        // AD_CONTEXT_KEY and the field keeps its previous context, which the cue
                        // points and display ads below are not rebuilt from.
                        if(e.getData().containsKey(adContext.getConstants().INFO_KEY_SUCCESS())
                                && Boolean.valueOf(e.getData().get(adContext.getConstants().INFO_KEY_SUCCESS()).toString())) {
                            Log.d(TAG,"Request completed Successfully");

                            FreeWheelController.this.adContext = adContext;
                            properties.put(AD_CONTEXT_KEY, adContext);
                        } else{
                            Log.w(TAG,"Ad data Request Failed:");
                            Log.w(TAG,e.getData().toString());
                        }

                        eventEmitter.emit("freewheelDidSubmitAdRequest", properties);

                        // Update our cue points
                        if (FreeWheelController.this.adContext == adContext) {
                            // Cue points are disabled before being rebuilt from the context and
                            // enabled again afterwards, unless the controller was disabled meanwhile.
                            adCuePointComponent.disable();
                            adCuePointComponent.addCuePoints(FreeWheelController.this.adContext);
                            if (active) {
                                adCuePointComponent.enable();
                            }

                            // Display any non-temporal ads
                            List<ISlot> nonTemporalSlots = new ArrayList<ISlot>();
                            List<ISlot> siteSectionSlots = FreeWheelController.this.adContext.getSiteSectionNonTemporalSlots();
                            if (siteSectionSlots != null) {
                                nonTemporalSlots.addAll(siteSectionSlots);
                            }

                            List<ISlot> videoPlayerSlots = FreeWheelController.this.adContext.getVideoPlayerNonTemporalSlots();
                            if (videoPlayerSlots != null) {
                                nonTemporalSlots.addAll(videoPlayerSlots);
                            }

                            if (!nonTemporalSlots.isEmpty()) {
                                emitDisplayAds(nonTemporalSlots);
                            }
                        }

                        // The held-back didSetSource is replayed whether or not the request
                        // succeeded, so content loading always resumes. It still carries the
                        // marker, so it is not intercepted again.
                        if (didSetSourceEvent != null) {
                            eventEmitter.emit(didSetSourceEvent.getType(), didSetSourceEvent.properties);
                        }
                    }
                });

                // The context comes from the event, not the field, so a listener that replaced
                // AD_CONTEXT_KEY before this default handler runs changes what is submitted.
                adContext.submitRequest(submissionTimeout);
            }
        }
    }
}
