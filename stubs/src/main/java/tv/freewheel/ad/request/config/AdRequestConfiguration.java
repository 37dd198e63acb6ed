// Stand-in for the ad server's client SDK (not served by any registry): an ad request and the slots it declares.
package tv.freewheel.ad.request.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.freewheel.ad.AdInstance;
import tv.freewheel.ad.Slot;
import tv.freewheel.ad.interfaces.IConstants;

public class AdRequestConfiguration {
    private final String serverUrl;
    private final String profile;
    private final List<Slot> slots = new ArrayList<>();
    private SiteSectionConfiguration siteSectionConfiguration;
    private VideoAssetConfiguration videoAssetConfiguration;

    public AdRequestConfiguration(String serverUrl, String profile) {
        this.serverUrl = serverUrl;
        this.profile = profile;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getProfile() {
        return profile;
    }

    public SiteSectionConfiguration getSiteSectionConfiguration() {
        return siteSectionConfiguration;
    }

    public void setSiteSectionConfiguration(SiteSectionConfiguration siteSectionConfiguration) {
        this.siteSectionConfiguration = siteSectionConfiguration;
    }

    public VideoAssetConfiguration getVideoAssetConfiguration() {
        return videoAssetConfiguration;
    }

    public void setVideoAssetConfiguration(VideoAssetConfiguration videoAssetConfiguration) {
        this.videoAssetConfiguration = videoAssetConfiguration;
    }

    /**
     * Declares a slot that the request wants filled.
     *
     * @param timePosition seconds into the content
     */
    public void addSlot(String customId, IConstants.TimePositionClass timePositionClass, double timePosition,
                        AdInstance... adInstances) {
        // The ads passed here make up the slot in this stub, while in the SDK a slot's ads come
        // from the ad server's answer to the request.
        slots.add(new Slot(customId, timePositionClass, timePosition, Arrays.asList(adInstances)));
    }

    public List<Slot> getSlots() {
        return slots;
    }
}
