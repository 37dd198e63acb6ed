// Stand-in for the player SDK (not served by any registry): the ad analytics data of one ad event.
package com.brightcove.player.analytics.insights;

import java.util.HashMap;
import java.util.Map;

public class AdInsight {
    public enum AdPodType { PRE, MID, POST }

    public enum AdsPodRequestMode { ON_LOAD }

    private final Map<String, Object> values;

    private AdInsight(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * @param name a builder setter's name without "set", such as "AdsPodIndex"
     * @return the value that the setter gave, or null when it was not called
     */
    public Object get(String name) {
        return values.get(name);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setEventName(String eventName) {
            return set("EventName", eventName);
        }

        public Builder setAdsPodIndex(int index) {
            return set("AdsPodIndex", index);
        }

        public Builder setAdsPodAdCount(int count) {
            return set("AdsPodAdCount", count);
        }

        public Builder setAdsPodDuration(double seconds) {
            return set("AdsPodDuration", seconds);
        }

        public Builder setAdsPodHost(String host) {
            return set("AdsPodHost", host);
        }

        public Builder setAdPodType(AdPodType type) {
            return set("AdPodType", type);
        }

        public Builder setAdsPodRequestMode(AdsPodRequestMode mode) {
            return set("AdsPodRequestMode", mode);
        }

        public Builder setAdsPodRequestMs(long millis) {
            return set("AdsPodRequestMs", millis);
        }

        public Builder setAdsPodTimeOffset(long seconds) {
            return set("AdsPodTimeOffset", seconds);
        }

        public Builder setAdsAdIndex(int index) {
            return set("AdsAdIndex", index);
        }

        public Builder setAdsAdDealId(String dealId) {
            return set("AdsAdDealId", dealId);
        }

        public Builder setAdsAdWrapperSystems(String[] wrapperSystems) {
            return set("AdsAdWrapperSystems", wrapperSystems);
        }

        public Builder setAdsAdStartMs(long millis) {
            return set("AdsAdStartMs", millis);
        }

        public Builder setAdsAdContentType(String contentType) {
            return set("AdsAdContentType", contentType);
        }

        public Builder setAdsAdCreativeId(String creativeId) {
            return set("AdsAdCreativeId", creativeId);
        }

        public Builder setAdsAdDuration(double seconds) {
            return set("AdsAdDuration", seconds);
        }

        public Builder setAdsAdTitle(String title) {
            return set("AdsAdTitle", title);
        }

        public Builder setAdsAdAudibleDuration(double seconds) {
            return set("AdsAdAudibleDuration", seconds);
        }

        public Builder setAdsAdPlayDuration(double seconds) {
            return set("AdsAdPlayDuration", seconds);
        }

        public Builder setAdsAdSkipped(boolean skipped) {
            return set("AdsAdSkipped", skipped);
        }

        public Builder setAdsAdInteraction(boolean interaction) {
            return set("AdsAdInteraction", interaction);
        }

        public AdInsight build() {
            return new AdInsight(new HashMap<>(values));
        }
    }
}
