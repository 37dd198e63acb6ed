// Stand-in for the ad server's client SDK (not served by any registry): one ad of a slot, as the server answers it.
package tv.freewheel.ad;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.state.AdPlayingState;

public class AdInstance implements IAdInstance {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static class Creative {
        public int creativeId;
    }

    public final Creative creative = new Creative();
    /** An {@link AdPlayingState} while the ad plays, null otherwise. */
    public volatile Object state;
    public boolean isSkipped;

    private final int adId = NEXT_ID.getAndIncrement();
    private final double duration;
    private final AdRenderer adRenderer;
    private final CreativeRendition activeCreativeRendition;
    private volatile long startedAt = -1;

    /**
     * An ad that a request declares.
     *
     * @param duration     seconds
     * @param rendererName the name of its renderer, or null for none
     * @param wrapperType  the ad system that wraps it, or null
     * @param contentType  the type of its media, or null
     */
    public AdInstance(double duration, String rendererName, String wrapperType, String contentType) {
        this.duration = duration;
        this.adRenderer = rendererName == null ? null : new AdRenderer(rendererName);
        this.activeCreativeRendition = new CreativeRendition(wrapperType, contentType);
        creative.creativeId = 1000 + adId;
    }

    void start() {
        startedAt = SystemClock.uptimeMillis();
        state = new AdPlayingState();
    }

    @Override
    public int getAdId() {
        return adId;
    }

    public String getAdUniqueId() {
        return "ad-" + adId;
    }

    public double getDuration() {
        return duration;
    }

    /** Seconds since the ad started, on the main looper's clock. */
    public double getPlayheadTime() {
        return startedAt < 0 ? 0 : (SystemClock.uptimeMillis() - startedAt) / 1000.0;
    }

    public CreativeRendition getActiveCreativeRendition() {
        return activeCreativeRendition;
    }
}
