// Stand-in for the ad server's client SDK (not served by any registry): one ad request and its answer.
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

import tv.freewheel.ad.request.config.AdRequestConfiguration;

public interface IAdContext {
    IConstants getConstants();

    void addEventListener(String name, IEventListener listener);

    void removeEventListener(String name, IEventListener listener);

    void setActivity(Activity activity);

    void registerVideoDisplayBase(FrameLayout base);

    void setVideoState(IConstants.VideoState state);

    void setActivityState(IConstants.ActivityState state);

    void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds);

    List<ISlot> getTemporalSlots();

    List<ISlot> getNonTemporalSlots();

    List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass);

    ISlot getSlotByCustomId(String customId);
}
