// Stand-in for the ad server's client SDK (not served by any registry): the video an ad request is for.
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

public class VideoAssetConfiguration {
    private final String id;
    private final double duration;

    /**
     * @param duration the video's duration in seconds
     */
    public VideoAssetConfiguration(String id, IConstants.IdType idType, double duration,
                                   IConstants.VideoAssetDurationType durationType,
                                   IConstants.VideoAssetAutoPlayType autoPlayType) {
        this.id = id;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public double getDuration() {
        return duration;
    }
}
