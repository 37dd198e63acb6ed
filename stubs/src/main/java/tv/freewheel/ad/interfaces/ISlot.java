// Stand-in for the ad server's client SDK (not served by any registry): an ad slot of the answer.
package tv.freewheel.ad.interfaces;

import java.util.List;

public interface ISlot {
    IConstants.TimePositionClass getSlotTimePositionClass();

    /** Seconds into the content. */
    double getTimePosition();

    String getCustomId();

    List<IAdInstance> getAdInstances();

    /** The durations of its ads added, in seconds. */
    double getTotalDuration();

    IConstants.SlotType getSlotType();

    void preload();

    void play();

    void stop();

    void skipCurrentAd();
}
