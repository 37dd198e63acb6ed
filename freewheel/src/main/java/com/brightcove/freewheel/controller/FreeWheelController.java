package com.brightcove.freewheel.controller;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.brightcove.freewheel.analytics.FreeWheelAnalytics;
import com.brightcove.freewheel.cuepoint.AdCuePointComponent;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;
import tv.freewheel.ad.request.config.SiteSectionConfiguration;
import tv.freewheel.ad.request.config.VideoAssetConfiguration;

/**
 * Perform the necessary steps to retrieve ad data from FreeWheel and
 * hand control back to the player once the ad request completes.
 * Additionally provide FreeWheel reporting.
 */
@Emits(events = { "didSetSource", "play", "registerPlugin", "didLoadAdManager",
		"freewheelDidSubmitAdRequest", "freewheelLock", "freewheelShowDisplayAd", "freewheelUnlock",
		"freewheelWillSubmitAdRequest" })
@ListensFor(events = { "adBreakCompleted", "completed", "didPause", "didPlay", "didSetSource", "stop",
		"videoDurationChanged", "didLoadAdManager", "freewheelLock", "freewheelUnlock", "freewheelWillSubmitAdRequest" })

public class FreeWheelController extends AbstractComponent {

	private static final String TAG = FreeWheelController.class.getSimpleName();

	// This key marks a didSetSource event that this controller has already intercepted.
	private static final String HANDLED_BY_FREEWHEEL = "handledByFreeWheel";

	public static final String AD_CONTEXT_KEY = "adContextKey";
	public static final String AD_SLOTS_KEY = "adSlotsKey";
	public static final String AD_REQUEST_CONFIGURATION_KEY = "adRequestConfigurationKey";

	private FrameLayout frameLayout;
	private SurfaceView surfaceView;
	@Nullable
	private BaseVideoView baseVideoView;
	private Activity activity;
	private Video currentVideo;
	private AdCuePointComponent adCuePointComponent;
	private FreeWheelAnalytics analytics;
	// adManager: Represents the FreeWheel SDK and its runtime environment.
	private IAdManager adManager;
	// adContext: Encapsulates all of the current settings used for ad serving
	private IAdContext adContext;
	private IConstants adConstants;
	// Properties necessary to load Freewheel Ads
	private String fwAdUrl;
	// -1 means unset. enable() refuses to create an ad manager while it is -1 or the ad URL is
	// null.
	private int fwNetworkId = -1;
	private String fwProfile;
	private String fwSiteSectionId;
	// Submission timeout units are seconds
	private double submissionTimeout = 30.0;

	// -1 means no duration is known yet. Values are milliseconds.
	private long duration = -1;

	private boolean active;
	private boolean adRequestingEnabled;

	/**
	 * Creates a FreeWheelController with the default FreeWheelAdManager.
	 * Call {@link #setAdURL(String)}, {@link #setAdNetworkId(int)},
	 * {@link #setProfile(String)}, and {@link #setSiteSectionId(String)}
	 * after construction to configure it.
	 *
	 * @param activity The Activity to get context.
	 * @param frameLayout  A FrameLayout where we will render ads.
	 * @param eventEmitter An eventEmitter to send and receive events.
	 */
	public FreeWheelController(Activity activity, FrameLayout frameLayout, EventEmitter eventEmitter) {
		this(activity, frameLayout, eventEmitter, null);
	}

	/**
	 * Creates a FreeWheelController with a specified IAdManager.
	 * Call {@link #setAdURL(String)}, {@link #setAdNetworkId(int)},
	 * {@link #setProfile(String)}, and {@link #setSiteSectionId(String)}
	 * after construction to configure it.
	 *
	 * If adManager is null, the FreeWheelController will create and fill an
	 * FreeWheelAdManager for its lifecycle.
	 *
	 * @param activity The Activity to get context.
	 * @param frameLayout  A FrameLayout where we will render ads.
	 * @param eventEmitter An eventEmitter to send and receive events.
	 * @param adManager    The IAdManager used to load ads.
	 */
	public FreeWheelController(Activity activity, FrameLayout frameLayout,
							   EventEmitter eventEmitter, IAdManager adManager) {
		super(eventEmitter, FreeWheelController.class);
		this.frameLayout = frameLayout;

		// baseVideoView is only set when the layout is a BaseVideoView. Otherwise isLive() is
		// always false and live streams wait for a positive duration.
		if (frameLayout instanceof BaseVideoView) {
			this.baseVideoView = (BaseVideoView) frameLayout;
		}
		setAdManager(adManager);
		setup(activity);
	}

	/**
	 * Creates a FreeWheelController with the default FreeWheelAdManager.
	 * Call {@link #setAdURL(String)}, {@link #setAdNetworkId(int)},
	 * {@link #setProfile(String)}, and {@link #setSiteSectionId(String)}
	 * after construction to configure it.
	 * Set up this method to maintain back compatibility ads will not render over the
	 * {@link com.brightcove.player.view.BaseVideoView}
	 *
	 * @param activity The Activity to get context.
	 * @param surfaceView  A SurfaceView where we will render ads.
	 * @param eventEmitter An eventEmitter to send and receive events.
	 */
	@Deprecated
	public FreeWheelController(Activity activity, SurfaceView surfaceView, EventEmitter eventEmitter) {
		super(eventEmitter, FreeWheelController.class);
		this.surfaceView = surfaceView;
		setup(activity);
	}

	/**
	 * Creates a FreeWheelController with a specified FreeWheelAdManager.
	 * Call {@link #setAdURL(String)}, {@link #setAdNetworkId(int)},
	 * {@link #setProfile(String)}, and {@link #setSiteSectionId(String)}
	 * after construction to configure it.
	 * Set up this method to maintain back compatibility ads will not render over the
	 * {@link com.brightcove.player.view.BaseVideoView}
	 *
	 * If adManager is null, the FreeWheelController will create and fill an
	 * FreeWheelAdManager for its lifecycle.
	 *
	 * @param activity The Activity to get context.
	 * @param surfaceView  A SurfaceView where we will render ads.
	 * @param eventEmitter An eventEmitter to send and receive events.
	 * @param adManager    The IAdManager used to load ads.
	 */
	@Deprecated
	public FreeWheelController(Activity activity, SurfaceView surfaceView,
							   EventEmitter eventEmitter, IAdManager adManager) {
		super(eventEmitter, FreeWheelController.class);
		this.surfaceView = surfaceView;
		setAdManager(adManager);
		setup(activity);
	}

	private void setup(Activity activity) {
		this.activity = activity;
		adCuePointComponent = new AdCuePointComponent(eventEmitter);
		adCuePointComponent.setLiveVideoChecker(this::isLive);
		this.active = false;

		// registerPlugin is emitted from the constructor, before enable() is called.
		Map<String, Object> properties = new HashMap<>();
		properties.put("pluginName", "freewheel");
		eventEmitter.emit("registerPlugin", properties);
	}

	/**
	 * Sets the FreeWheel ad request submission timeout. This modifies the amount of
	 * time that FreeWheel waits to hear back from the ad server before moving on.
	 * Defaults to 30 seconds.
	 * @param timeout The desired timeout.
	 */
	public void setSubmissionTimeout(double timeout) {
		this.submissionTimeout = timeout;
	}

	/**
	 * Sets the IAdManager to use when requesting ads. This will be used instead of
	 * an internally generated FreeWheelAdManager.
	 *
	 * @param adManager The desired IAdManager.
	 */
	public void setAdManager(IAdManager adManager) {
		this.adManager = adManager;
	}

	public IAdManager getAdManager() { return adManager; }

	/**
	 * Deprecated. There is no longer a need to specify the adManager URL.
	 *
	 * @param adManagerUrl Ignored
	 */
	@Deprecated
	public void setAdManagerURL(String adManagerUrl) { }


	/**
	 * Set Ad URL to FreeWheel
	 */
	public void setAdURL(String adUrl) {
		this.fwAdUrl = adUrl;
	}

	/**
	 * Set Network ID to FreeWheel
	 * IE: 1234
	 */
	public void setAdNetworkId(int adNetworkId) { this.fwNetworkId = adNetworkId; }

	/**
	 * Set Profile to FreeWheel.
	 * IE: 1234:freewheel-profile
	 */
	public void setProfile(String profile) { this.fwProfile = profile; }

	/**
	 * Set Site Section Id to FreeWheel.
	 * IE: 1234:freewheel_site-section
	 */
	public void setSiteSectionId(String siteSectionId) { this.fwSiteSectionId = siteSectionId; }


	/**
	 * @return The most recently retrieved video.
	 */
	public Video getCurrentVideo() {
		return currentVideo;
	}

	public IAdContext getCurrentContext() {
		return adContext;
	}

	/**
	 * @return The AdCuePointComponent used internally by this component.
	 */
	public AdCuePointComponent getAdCuePointComponent() {
		return adCuePointComponent;
	}

	/**
	 * Enable interception of didSetSource events.
	 *
	 * This will obtain a new IAdManager if one has not already been created or set, and
	 * register listeners for didSetSource, didPause, didPlay, completed,
	 * freewheelWillSubmitAdRequest, videoDurationChanged and adBreakCompleted.
	 * These listeners allow the controller to usurp control from the player during ad playback.
	 *
	 * Calling this method again replaces the registered listeners and re-enables ad requesting.
	 */
	public void enable() {
		// Removing listeners first keeps repeated calls from registering each listener twice.
		removeListeners();
		addInitialListeners();
		active = true;
		adRequestingEnabled = true;
		if (adManager == null) {
			Log.i(TAG, "No existing AdManager found, creating a new one");
			// The listeners, active and adRequestingEnabled are already set when this throws.
			if (fwAdUrl != null && fwNetworkId != -1) {
				//Create new ad manager based on config
				adManager = AdManager.getInstance(activity.getApplicationContext());
				adManager.setNetwork(fwNetworkId);
				eventEmitter.emit("didLoadAdManager");
			} else {
				throw new IllegalArgumentException(
						"The FreeWheel Ad URL and Network ID should be set before enabling.");
			}
		}
	}

	/**
	 * Stop intercepting didSetSource
	 * and disable the AdCuePointComponent.
	 */
	public void disable() {
		removeListeners();
		active = false;
		// adRequestingEnabled is left unchanged, while enable() resets it to true.
		adCuePointComponent.disable();
	}

	/**
	 * @return The current intercept state, set by {@link #enable()} and {@link #disable()}.
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Controls the readiness to submit ad call requests to FreeWheel.
	 * For example disable to prevent unnecessary ad calls when ads are disabled
	 * from a non-Freewheel source, such as MediaSync.
	 */
	public void setAdRequestingEnabled(boolean adRequestingEnabled) {
		this.adRequestingEnabled = adRequestingEnabled;
	}

	public boolean isAdRequestingEnabled() {
		return adRequestingEnabled;
	}

	private void addInitialListeners() {
		addListener("didSetSource", new OnDidSetSourceListener());

		addListener("didPause", event -> {
			if (adConstants != null) {
				setContextVideoState(IConstants.VideoState.PAUSED);
			}
		});

		addListener("didPlay", event -> {
			if (adConstants != null) {
				setContextVideoState(IConstants.VideoState.PLAYING);
			}
		});

		addListener("completed", event -> {
			if(adConstants != null) {
				setContextVideoState(IConstants.VideoState.COMPLETED);
			}
		});

		addListener("freewheelWillSubmitAdRequest", new OnPreparedToSubmitAdRequestListener());

		// durationLong is preferred when present; otherwise the int duration is widened to long.
		addListener("videoDurationChanged", event ->
				duration = event.properties.containsKey("durationLong") ?
						event.getLongProperty("durationLong") :
						event.getIntegerProperty("duration"));

		addListener("adBreakCompleted", event -> {
			// isLive() is true only when baseVideoView is non-null, so this dereference cannot hit
			// null.
			if (isLive()) {
				baseVideoView.seekToLive();
			}
		});
	}

	/*
	 * Returns true if the BaseVideoView exists and the player is live.
	 */
	private boolean isLive() {
		return baseVideoView != null && baseVideoView.getVideoDisplay().isLive();
	}

	/*
	 * Emits the event for the display ads
	 */
	private void emitDisplayAds(List<ISlot> displayAdSlots) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(AD_SLOTS_KEY, displayAdSlots);

		eventEmitter.emit("freewheelShowDisplayAd", properties);
	}

	/*
	 * Sets the AdContext State of the player. Possible states for FreeWheel are:
	 * PLAYING, PAUSED and COMPLETED
	 */
	private void setContextVideoState(IConstants.VideoState state) {
		if (adContext != null) {
			adContext.setVideoState(state);
		}
	}

	private void registerVideoDisplay(IAdContext context) {
		// frameLayout is null for the SurfaceView constructors, so no display base is registered
		// for them.
		if (frameLayout != null) {
			context.registerVideoDisplayBase(frameLayout);
		}
	}

	/**
	 * Builds an IAdContext and submits an ad request to FreeWheel.
	 */
	public void setupContext() {
		// currentVideo and adManager are dereferenced without null checks, so a video must have
		// been set through didSetSource first.
		setupContext(null);
	}

	/*
	 * Builds an IAdContext and its ad request configuration, then emits
	 * freewheelWillSubmitAdRequest so the request can be submitted.
	 */
	private void setupContext(final Event didSetSourceEvent) {
		Log.v(TAG, "setupContext");
		// An on-demand video needs a positive duration in milliseconds. Until one arrives, the
		// same didSetSource event is retried once on the next videoDurationChanged. Live streams
		// skip this wait.
		if (duration <= 0 && !isLive()) {
			// We need a valid duration from videoDurationChanged event
			// or Freewheel can't request on demand ads.
			eventEmitter.once("videoDurationChanged", event -> setupContext(didSetSourceEvent));
			return;
		}
		// This requires that the IAdManager is already initialized
		IAdContext context = adManager.newContext();
		// didPause, didPlay and completed only forward video state after this is set.
		// setContextVideoState also requires a successful adContext.
		adConstants = context.getConstants();
		context.setActivity(activity);

		// Register the view that ads are rendered in
		registerVideoDisplay(context);

		// Initialize the AdRequestConfiguration with an adUrl
		AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration(fwAdUrl, fwProfile);

		SiteSectionConfiguration fwSiteSectionConfiguration =
				new SiteSectionConfiguration(fwSiteSectionId, IConstants.IdType.CUSTOM);
		adRequestConfiguration.setSiteSectionConfiguration(fwSiteSectionConfiguration);

		// The duration is converted from milliseconds to seconds by long division, which truncates
		// toward zero. For example, 95,500 ms becomes 95 and -1 becomes 0.
		VideoAssetConfiguration fwVideoAssetConfiguration = new VideoAssetConfiguration(currentVideo.getId(),
				IConstants.IdType.CUSTOM,
				// duration of content in seconds in Freewheel api
				duration / 1000,
				IConstants.VideoAssetDurationType.EXACT,
				IConstants.VideoAssetAutoPlayType.ATTENDED);

		adRequestConfiguration.setVideoAssetConfiguration(fwVideoAssetConfiguration);

		HashMap<String, Object> props = new HashMap<>();
		props.put(AD_CONTEXT_KEY, context);
		props.put(AD_REQUEST_CONFIGURATION_KEY, adRequestConfiguration);
		props.put("video", currentVideo);
		// This is null when the public setupContext() is used, so no didSetSource is re-emitted
		// after the request.
		props.put("original", didSetSourceEvent);

		eventEmitter.emit("freewheelWillSubmitAdRequest", props);
	}

	/*
	 * Listen for didSetSource event and preempt the Player from doing any Video loading.
	 * The FreeWheel Controller requests the ads for the video and re-emits the
	 * original event once the request has completed.
	 */
	private class OnDidSetSourceListener implements EventListener {

		@Override
		public void processEvent(Event event) {
			if (!adRequestingEnabled){
				return;
			}

			Video video = (Video) event.properties.get("video");
			// The listener's own re-emission arrives with the marker key still present. That key
			// is removed here so the player handles the event normally, and a later didSetSource
			// can be intercepted again. A null or already current video, or one whose economics is
			// "FREE", also passes through without an ad request.
			if (video == null
					|| video.equals(currentVideo)
					|| "FREE".equals(video.getProperties().get("economics"))
					|| event.properties.containsKey(HANDLED_BY_FREEWHEEL)) {
				/*
				Prevent endless processing loop when the event being processed is the
				one that this listener induced by emitting.
				 */
				event.properties.remove(HANDLED_BY_FREEWHEEL);
				return;
			}

			// Preempt the event
			event.preventDefault();
			// Stopping the event here holds back content loading until the ad request completes.
			// The marker is stored with a null value because only key presence is checked.
			event.stopPropagation();
			// Mark the event so that we can process it when it comes around again from freewheel
			event.properties.put(HANDLED_BY_FREEWHEEL, null);

			currentVideo = video;
			// A zero duration from a non-live video is not known yet, so it is unset rather than
			// left at the previous video's; setupContext then waits for videoDurationChanged.
			if (video.getDurationLong() != 0 || isLive()) {
				duration = video.getDurationLong();
			} else {
				duration = -1;
			}
			// If we need to produce ads, do that before
			// emitting the original event.
			if (adManager == null) {
				// enable() emits didLoadAdManager after creating the manager. The check guards
				// against the event being emitted by another source without a manager.
				eventEmitter.once("didLoadAdManager", adManagerLoadedEvent -> {
					if (adManager != null) {
						setupContext(event);
					}
				});
			} else {
				setupContext(event);
			}
		}
	}

	private class OnPreparedToSubmitAdRequestListener implements EventListener {
		/**
		 * This is the default handler for freewheelWillSubmitAdRequest. It reads the context and
		 * configuration from the event properties, which other listeners receive too.
		 */
		@Default
		@Override
		public void processEvent(Event event) {
			IAdContext context = (IAdContext) event.properties.get(AD_CONTEXT_KEY);
			AdRequestConfiguration adRequestConfiguration = (AdRequestConfiguration) event.properties.get(AD_REQUEST_CONFIGURATION_KEY);
			Event originalEvent = (Event) event.properties.get("original");

			if(context == null) {
				/*
				 * A context could not be retrieved so return control back to the player.
				 */
				Log.w(TAG, "No context found, returning control");
				if (originalEvent != null) {
					eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
				}
			} else {
				// Add Event listeners.
				context.addEventListener(context.getConstants().EVENT_REQUEST_COMPLETE(), e -> {

					Map<String, Object> properties = new HashMap<>();

					// A request counts as successful only when the success key is present and its
					// string form parses as "true", ignoring case. Any other result emits
					// freewheelDidSubmitAdRequest with empty properties.
					if (e.getData().containsKey(context.getConstants().INFO_KEY_SUCCESS()) &&
							Boolean.valueOf(e.getData().get(context.getConstants().INFO_KEY_SUCCESS()).toString())) {

						Log.d(TAG, "Request completed Successfully");
						// adContext only changes on success. After a failed request it still holds
						// the last successful context, if any, which the branch below leaves alone.
						adContext = context;
						analytics = new FreeWheelAnalytics(FreeWheelController.this).register();

						properties.put(AD_CONTEXT_KEY, context);
					} else {
						Log.w(TAG, "Ad data Request Failed:");
						Log.w(TAG, e.getData().toString());
					}

					eventEmitter.emit("freewheelDidSubmitAdRequest", properties);

					if (adContext == context) {
						// Add cuepoints only if the context was successfully created
						adCuePointComponent.disable();
						adCuePointComponent.addCuePoints(adContext);
						if (active) {
							adCuePointComponent.enable();
						}

						// Set up the display ad slot
						List<ISlot> slots = new ArrayList<>();

						List<ISlot> nonTemporals = adContext.getNonTemporalSlots();
						if (nonTemporals != null) {
							slots.addAll(nonTemporals);
						}

						if(!slots.isEmpty()) {
							emitDisplayAds(slots);
						}
					}
					// Emit the original event
					if (originalEvent != null) {
						eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
					}
				});
				// Without a configuration nothing is submitted. The completion listener above then
				// never runs and the original event is not re-emitted.
				if(adRequestConfiguration != null) {
					context.submitRequestWithConfiguration(adRequestConfiguration, submissionTimeout);
				}
			}
		}
	}
}
