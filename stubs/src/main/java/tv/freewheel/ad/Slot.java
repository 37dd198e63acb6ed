// Stand-in for the ad server's client SDK (not served by any registry): an ad slot that plays its ads on the
// main looper's clock.
package tv.freewheel.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * This stub plays no media: each ad counts as finished when a callback posted on the context's
 * handler fires after the ad's duration, or when skipCurrentAd runs, unlike the SDK, whose
 * renderers play the ad.
 */
public class Slot implements ISlot {
    private final String customId;
    private final IConstants.TimePositionClass timePositionClass;
    private final double timePosition;
    private final List<IAdInstance> adInstances;
    private final Runnable completeCurrentAd = this::completeCurrentAd;
    private AdContext context;
    // The index of the ad that plays, or -1.
    private int current = -1;

    public Slot(String customId, IConstants.TimePositionClass timePositionClass, double timePosition,
                List<AdInstance> adInstances) {
        this.customId = customId;
        this.timePositionClass = timePositionClass;
        this.timePosition = timePosition;
        this.adInstances = new ArrayList<>(adInstances);
    }

    void attach(AdContext context) {
        this.context = context;
    }

    @Override
    public IConstants.TimePositionClass getSlotTimePositionClass() {
        return timePositionClass;
    }

    @Override
    public double getTimePosition() {
        return timePosition;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public List<IAdInstance> getAdInstances() {
        return adInstances;
    }

    @Override
    public double getTotalDuration() {
        double total = 0;
        for (IAdInstance adInstance : adInstances) {
            total += ((AdInstance) adInstance).getDuration();
        }
        return total;
    }

    @Override
    public IConstants.SlotType getSlotType() {
        return timePositionClass == IConstants.TimePositionClass.DISPLAY
                ? IConstants.SlotType.NON_TEMPORAL : IConstants.SlotType.TEMPORAL;
    }

    @Override
    public void preload() {
        // Preloading here only reports the slot as preloaded at once and loads nothing, unlike the
        // SDK, which fetches the slot's ads first.
        dispatch(context.getConstants().EVENT_SLOT_PRELOADED(), null);
    }

    @Override
    public void play() {
        dispatch(context.getConstants().EVENT_SLOT_STARTED(), null);
        playAd(0);
    }

    @Override
    public void skipCurrentAd() {
        if (current >= 0) {
            ((AdInstance) adInstances.get(current)).isSkipped = true;
            completeCurrentAd();
        }
    }

    @Override
    public void stop() {
        if (current >= 0) {
            context.handler.removeCallbacks(completeCurrentAd);
            ((AdInstance) adInstances.get(current)).state = null;
            end();
        }
    }

    private void end() {
        current = -1;
        dispatch(context.getConstants().EVENT_SLOT_ENDED(), null);
    }

    private void playAd(int index) {
        if (index >= adInstances.size()) {
            end();
            return;
        }
        current = index;
        AdInstance adInstance = (AdInstance) adInstances.get(index);
        adInstance.start();
        dispatch(context.getConstants().EVENT_AD_PREINIT(), adInstance);
        context.handler.postDelayed(completeCurrentAd, Math.round(adInstance.getDuration() * 1000));
    }

    private void completeCurrentAd() {
        context.handler.removeCallbacks(completeCurrentAd);
        AdInstance adInstance = (AdInstance) adInstances.get(current);
        adInstance.state = null;
        dispatch(context.getConstants().EVENT_AD_COMPLETE(), adInstance);
        playAd(current + 1);
    }

    private void dispatch(String name, AdInstance adInstance) {
        Map<String, Object> data = new HashMap<>();
        data.put(context.getConstants().INFO_KEY_SLOT_CUSTOM_ID(), customId);
        if (adInstance != null) {
            data.put(context.getConstants().INFO_KEY_ADINSTANCE(), adInstance);
        }
        context.dispatchEvent(name, data);
    }
}
