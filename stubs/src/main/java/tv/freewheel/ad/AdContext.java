// Stand-in for the ad server's client SDK (not served by any registry): one ad request, answered as the
// server would from the slots that the request declares.
package tv.freewheel.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;

public class AdContext implements IAdContext {
    private static final IConstants CONSTANTS = new IConstants() { };

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<IEventListener>> listeners = new HashMap<>();
    private final List<ISlot> slots = new ArrayList<>();
    private FrameLayout temporalSlotBase;
    private IConstants.VideoState videoState;
    private IConstants.ActivityState activityState;
    private String serverUrl;
    private double requestTimeout;

    @Override
    public IConstants getConstants() {
        return CONSTANTS;
    }

    @Override
    public void addEventListener(String name, IEventListener listener) {
        listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeEventListener(String name, IEventListener listener) {
        listeners.getOrDefault(name, new ArrayList<>()).remove(listener);
    }

    /**
     * Dispatches an event to this context's listeners. The viewer and the renderer raise pause,
     * resume, click and error events this way.
     */
    public void dispatchEvent(String name, Map<String, Object> data) {
        List<IEventListener> registered = listeners.getOrDefault(name, new ArrayList<>());
        for (IEventListener listener : registered) {
            if (registered.contains(listener)) {
                listener.run(() -> data);
            }
        }
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void registerVideoDisplayBase(FrameLayout base) {
        temporalSlotBase = base;
    }

    public FrameLayout getTemporalSlotBase() {
        return temporalSlotBase;
    }

    @Override
    public void setVideoState(IConstants.VideoState state) {
        videoState = state;
    }

    public IConstants.VideoState getVideoState() {
        return videoState;
    }

    @Override
    public void setActivityState(IConstants.ActivityState state) {
        activityState = state;
    }

    public IConstants.ActivityState getActivityState() {
        return activityState;
    }

    /** The ad URL of the submitted request. */
    public String getServerUrl() {
        return serverUrl;
    }

    public double getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Answers on the main looper with the declared slots, or with none when the ad URL is not an
     * absolute http or https URL.
     */
    @Override
    public void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds) {
        serverUrl = configuration.getServerUrl();
        requestTimeout = timeoutSeconds;
        // No network request is made and the timeout is only recorded, unlike the FreeWheel SDK,
        // which sends the request to the ad server and fails it once the timeout passes.
        handler.post(() -> {
            boolean success = isHttpUrl(serverUrl);
            if (success) {
                for (Slot slot : configuration.getSlots()) {
                    slot.attach(this);
                    slots.add(slot);
                }
            }
            Map<String, Object> data = new HashMap<>();
            data.put(CONSTANTS.INFO_KEY_SUCCESS(), String.valueOf(success));
            dispatchEvent(CONSTANTS.EVENT_REQUEST_COMPLETE(), data);
        });
    }

    private static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<ISlot> getTemporalSlots() {
        return slotsWhere(slot -> slot.getSlotType() == IConstants.SlotType.TEMPORAL);
    }

    @Override
    public List<ISlot> getNonTemporalSlots() {
        return slotsWhere(slot -> slot.getSlotType() == IConstants.SlotType.NON_TEMPORAL);
    }

    @Override
    public List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
        return slotsWhere(slot -> slot.getSlotTimePositionClass() == timePositionClass);
    }

    /** The answer's slots that match, in declared order. */
    private List<ISlot> slotsWhere(Predicate<ISlot> matches) {
        List<ISlot> matching = new ArrayList<>();
        for (ISlot slot : slots) {
            if (matches.test(slot)) {
                matching.add(slot);
            }
        }
        return matching;
    }

    @Override
    public ISlot getSlotByCustomId(String customId) {
        for (ISlot slot : slots) {
            if (slot.getCustomId().equals(customId)) {
                return slot;
            }
        }
        return null;
    }
}
